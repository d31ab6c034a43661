/*
 * Shows and hides the activity's progressBar view. show looks the view up on every call and keeps
 * it; hide before any show, or when the view is absent, does nothing.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.syrazo.trippi.quarotec.R;

public class ProgressHelper  {



    private ProgressBar mProgressBar;

    public void hide() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void show(Activity activity) {
        mProgressBar = activity.findViewById(R.id.progressBar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
