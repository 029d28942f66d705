package com.google.firebase.database;

/**
 * What the stand-in database holds at a path, read at once, for the tests' checks.
 */
public class DatabaseContent {
    public static Object at(String path) {
        return FirebaseDatabase.getInstance().read(FirebaseDatabase.getInstance().getReference().child(path));
    }
}
