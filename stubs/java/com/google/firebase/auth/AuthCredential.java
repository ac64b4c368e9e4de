// Stand-in for Firebase Authentication, which no registry serves here: a credential is only
// the name of its provider and the token the provider gave the app. Nothing is checked with
// any server.
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    String getProvider() {
        return provider;
    }

    String getToken() {
        return token;
    }
}
