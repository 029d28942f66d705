/*
 * Base for settings holders. The constructor opens the default SharedPreferences with one shared
 * editor and then works out an external storage path. writeStoragePath lists vfat mounts from
 * /proc/mounts and prefers a secondary card over the primary external storage. It keeps that card
 * only if it can be read and written, and otherwise falls back to the primary directory.
 * Subclasses read through preferences and write through editor, and their changes persist only
 * after a commit.
 */
package com.cysalia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PropertiesBase {
    private static final String PROC_MOUNTS = "/proc/mounts";

    protected SharedPreferences preferences;
    /**
     * Created once and shared by all writes, so edits from different methods are committed
     * together.
     */
    protected SharedPreferences.Editor editor;
    private String externalPath;

    protected PropertiesBase(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        // Runs in the constructor so getExternalPath is set before any subclass code uses it.
        writeStoragePath();
    }

    public String getExternalPath() {
        return externalPath;
    }

    public void writeStoragePath() {
        String path = null;

        File f = new File(PROC_MOUNTS);
        if (f.exists()) {
            // read all vfat storages
            List<String> storages = new ArrayList<String>();

            try {
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf("vfat") != -1) {
                        // The second whitespace-separated field of a mounts line is the mount
                        // point, e.g. "dev /mnt/ext vfat rw 0 0" yields "/mnt/ext".
                        storages.add(line.split("\\s")[1]);
                    }
                }
                reader.close();
            } catch (FileNotFoundException e) {
                Log.e("myLog", "PropertiesMS.writeStoragePath(). file not found");
            } catch (IOException e) {
                Log.e("myLog", "PropertiesMS.writeStoragePath(). io exception");
            }

            String tempPath = Environment.getExternalStorageDirectory().getPath();

            if (storages.size() == 1) {
                // only one storage found. use it unless it is the primary external storage
                path = storages.get(0);
                // A single vfat mount equal to the primary storage gives no secondary path.
                if (tempPath.equals(path)) {
                    path = null;
                }
            } else {
                // With zero or several mounts, this picks one that contains the primary path
                // without equalling it, and the last match wins; primary "/mnt/sdcard" with mounts
                // "/mnt/sdcard" and "/mnt/sdcard/ext" picks "/mnt/sdcard/ext".
                for (String storagePath : storages) {
                    if (!tempPath.equals(storagePath) && (storagePath.indexOf(tempPath) != -1)) {
                        path = storagePath;
                    }
                }
            }
        }

        if (path != null) {
            File test = new File(path);
            // A candidate the app cannot both read and write is dropped, which sends the method to
            // the fallback.
            if (!test.canRead() || !test.canWrite()) {
                path = null;
            }
        }

        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        externalPath = path;
    }

    protected void commit() {
        // Writes synchronously everything staged on the shared editor.
        editor.commit();
    }


}
