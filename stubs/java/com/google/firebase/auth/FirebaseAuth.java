// Stand-in for Firebase Authentication, which no registry serves here: a local sign-in that
// reaches no network and needs no FirebaseApp. A Facebook credential signs in a user whose uid
// is a name-based UUID of the token, so the same token always gives the same uid. The result
// is a real play-services Task, so listeners added with an Activity run on the main looper.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null) {
            return Tasks.forException(new IllegalArgumentException("The credential is null."));
        }
        String token = credential.getToken();
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException(
                    "The " + credential.getProvider() + " access token is empty."));
        }
        String name = credential.getProvider() + ":" + token;
        String uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        // Set before the task is handed back, so getCurrentUser() is ready in the listener.
        currentUser = new FirebaseUser(uid, null, null);
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
