/*
 * Stand-in for Firebase Authentication, a sign-in service that isn't rebuilt here: the user that
 * LoginActivity signs in, with no password and no token check.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signIn(String displayName, String email) {
        currentUser = new FirebaseUser(displayName, email);
    }
}
