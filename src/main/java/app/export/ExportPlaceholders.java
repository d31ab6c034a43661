/*
 * Two static hooks for export events that accept their arguments and do nothing.
 */
package app.export;

import android.content.Context;

public class ExportPlaceholders {
    public static void notifyExport(String tripId, Context context) {
        // no-op
    }

    public static void notifyReady(Context context) {
        // no-op
    }
}
