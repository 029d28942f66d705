/*
 * Stand-in for Firebase Storage's FileDownloadTask: only its snapshot type is used.
 */
package com.google.firebase.storage;

public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}
