/*
 * Returns the same fixed file name whatever path, prefix or context is passed.
 */
package app.export;

import android.content.Context;

public class FileShareHelper {

        public static String getFileName(String filePath, String startsWith, Context context) {
            return "Filename";
        }
}
