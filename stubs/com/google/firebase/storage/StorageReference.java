/*
 * Stand-in for Firebase Storage's StorageReference. Each operation returns a play-services Task
 * completed on the main thread, as the real service's are.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String bucket;
    private final String path;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        this.storage = storage;
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, bucket, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    /**
     * Returns a plain Task here, unlike Firebase, whose putBytes returns an UploadTask that can
     * also be paused, cancelled and watched for progress.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(final byte[] bytes) {
        return complete(new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() {
                storage.put(key(), bytes.clone());
                return new UploadTask.TaskSnapshot();
            }
        });
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(final File destination) {
        return complete(new Callable<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot call() throws Exception {
                byte[] bytes = existing();
                FileOutputStream out = new FileOutputStream(destination);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                return new FileDownloadTask.TaskSnapshot();
            }
        });
    }

    public Task<Void> delete() {
        return complete(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                existing();
                storage.remove(key());
                return null;
            }
        });
    }

    private String key() {
        return bucket + "/" + path;
    }

    private byte[] existing() throws FileNotFoundException {
        byte[] bytes = storage.get(key());
        if (bytes == null) {
            // A missing object fails with FileNotFoundException here, while Firebase fails the
            // task with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
            throw new FileNotFoundException("Object does not exist at location " + getPath());
        }
        return bytes;
    }

    private static <T> Task<T> complete(final Callable<T> operation) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(operation.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}
