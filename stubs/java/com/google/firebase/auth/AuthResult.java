// Stand-in for Firebase Authentication, which no registry serves here: the result of a
// sign-in. The app reads nothing of it (it asks FirebaseAuth.getCurrentUser() instead), so it
// has no members.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
