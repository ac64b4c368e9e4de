// Stand-in for Firebase Authentication, which no registry serves here: turns a Facebook access
// token into a credential for FirebaseAuth.signInWithCredential. The token is not checked
// here; an empty one makes the sign-in fail.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String token) {
        return new AuthCredential(PROVIDER_ID, token);
    }
}
