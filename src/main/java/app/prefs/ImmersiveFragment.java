/*
 * Keeps the host activity fullscreen while this fragment lives. onCreate hides the status and
 * navigation bars and installs a system UI listener. That listener hides them again whenever the
 * fullscreen flag is cleared, and onDestroy removes it and makes the bars visible again. run also
 * hides the bars, and onStop removes any queued runs of this fragment from its handler.
 */
package app.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

public class ImmersiveFragment extends Fragment implements Runnable
{

    private Handler handler;

    public ImmersiveFragment()
    {
        // A no-argument Handler binds to the Looper of the thread constructing the fragment, which
        // must have one.
        handler = new Handler();
    }

    private void addImmersiveListener()
    {
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // Re-hides only when the fullscreen flag is cleared, such as after the user
                // reveals the bars; other visibility changes are ignored.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    hideSystemBars();
                }
            }
        });

    }

    private void removeImmersiveListener()
    {
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    public void showSystemBars(final Activity activity)
    {

        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void hideSystemBars()
    {

        hideSystemBars(getActivity());
    }

    public static boolean isImmersiveEnabled()
    {
        return true;
    }


    public void hideSystemBars(final Activity activity)
    {

        // isImmersiveEnabled always returns true, so the sticky immersive set is used: a swipe
        // shows the bars briefly and they hide again on their own.
        int uiFlags = isImmersiveEnabled()
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideSystemBars();
        addImmersiveListener();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        removeImmersiveListener();
        showSystemBars(getActivity());
    }

    @Override
    public void onStop()
    {
        handler.removeCallbacks(this);
        super.onStop();
    }

    @Override
    public void run()
    {
        hideSystemBars();
    }
}
