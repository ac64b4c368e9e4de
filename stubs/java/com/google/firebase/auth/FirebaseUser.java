// Stand-in for Firebase Authentication, which no registry serves here: the signed-in user.
// The uid is made by FirebaseAuth from the credential; e-mail and name stay null because the
// app never gives them.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
