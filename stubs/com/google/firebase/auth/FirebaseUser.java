/*
 * Stand-in for Firebase Authentication's FirebaseUser.
 */
package com.google.firebase.auth;

/**
 * Holds only a name and e-mail, unlike Firebase's abstract FirebaseUser.
 */
public class FirebaseUser {
    private final String displayName;
    private final String email;

    FirebaseUser(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
