/*
 * Stand-in for Firebase's DatabaseException: a value that the stand-in database can't store.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
