package app.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Returning null keeps the typed text as is; otherwise the whole inserted source is replaced by
 * its lowercase form in the default locale.
 */
public class LowercaseInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String lowercaseSource = source.toString().toLowerCase();
        if (TextUtils.equals(lowercaseSource, source.toString())) {
            // Text is already lowercase
            return null;
        } else {
            // Text is not lowercase, so return the lowercase version
            return lowercaseSource;

        }
    }
}
