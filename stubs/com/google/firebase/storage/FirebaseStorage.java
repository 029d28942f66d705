/*
 * Stand-in for Firebase Storage, a server that can't be had here: objects are kept in memory for
 * the process, by bucket and path.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Map<String, byte[]> objects = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * Takes a "gs://bucket/path" address.
     */
    public StorageReference getReferenceFromUrl(String url) {
        String location = url.substring("gs://".length());
        int slash = location.indexOf('/');
        return slash < 0 ? new StorageReference(this, location, "")
                : new StorageReference(this, location.substring(0, slash), location.substring(slash + 1));
    }

    synchronized void put(String key, byte[] bytes) {
        objects.put(key, bytes);
    }

    synchronized byte[] get(String key) {
        return objects.get(key);
    }

    synchronized byte[] remove(String key) {
        return objects.remove(key);
    }
}
