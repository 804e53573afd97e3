/*
 * Picks the folder where the app stores its files and turns arbitrary names into file-safe ones.
 */
package app.valtenix.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The app's external files folder, else its files folder.
     */
    public static String getStorageDir(Context context) {
        // Passing null asks for the root of the app's external files folder. The result is null
        // when shared storage is unavailable.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String toSafeName(String name) {
        // Each character outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, e.g. "a b/c" gives "a_b_c". Different inputs can map to the same name.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
