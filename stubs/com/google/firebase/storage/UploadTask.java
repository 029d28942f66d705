/*
 * Stand-in for Firebase Storage's UploadTask: only its snapshot type is used.
 */
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
