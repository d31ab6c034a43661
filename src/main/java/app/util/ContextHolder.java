/*
 * Keeps a Context given at construction; nothing here reads it.
 */
package app.util;

import android.content.Context;

public class ContextHolder {
    private Context context = null;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
