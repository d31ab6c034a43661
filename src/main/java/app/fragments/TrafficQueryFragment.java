/*
 * Shows an overlay where the user reports a traffic hazard: reindeer, moose or a speed camera. A
 * hazard button stores category and option and starts a ten-second countdown. When it finishes,
 * the host gets onTypeSelected, a thank-you toast appears and the fragment closes. Continue or
 * back closes at once, without reporting. Every close path goes through closeFragment, which
 * cancels the timer and calls onQueryFinished, so a completed report triggers both callbacks in
 * that order.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import app.util.StringPairHelper;

public class TrafficQueryFragment extends Fragment {

    private View rootView;
    private TrafficQueryListener listener;
    private CountDownTimer countDownTimer;
    /**
     * Set when a countdown starts and never cleared, so only the first hazard choice counts; later
     * presses are ignored until the fragment closes.
     */
    private boolean countingDown = false;
    /**
     * Public defaults that are sent only if a countdown finishes without a button having set them,
     * which the button handlers do not allow.
     */
    public String category = "default";
    public String option = "none";

    private void setupButtons() {

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                StringPairHelper.handleThird("TaxiMEtter", "keyCode: " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    StringPairHelper.handleThird("TaxiMEtter", "onKey Back listener is working!!!");
                    // Closing happens on ACTION_DOWN, but true is returned for every back event,
                    // so the activity never receives it.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) closeFragment();
                    return true;
                } else {
                    return false;
                }
            }
        });

        Button continueButton = rootView.findViewById(R.id.cont_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        Button reindeerButton = rootView.findViewById(R.id.reindeerButton);
        reindeerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!countingDown) {
                    category = "animals";
                    option = "reindeer";
                    startCountdown();
                }
            }
        });

        Button mooseButton = rootView.findViewById(R.id.mooseButton);
        mooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!countingDown) {
                    category = "animals";
                    option = "moose";
                    startCountdown();
                }
            }
        });

        Button policeButton = rootView.findViewById(R.id.policeButton);
        policeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!countingDown) {
                    category = "speedcam";
                    option = "speedcamera";
                    startCountdown();
                }
            }
        });
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement TrafficQueryListener; otherwise attaching throws a
            // ClassCastException.
            listener = (TrafficQueryListener) (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    getActivity().toString() + " must implement SellFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Taxi_Transparent);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.trafic_query, container, false);
        setupButtons();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here prevents onFinish from running against a view that has been destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
        rootView = null;
    }

    private void closeFragment() {
        // The remove is committed before the timer is cancelled. Cancelling from inside onFinish
        // is allowed, and the timer has already finished by then.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (countDownTimer != null) countDownTimer.cancel();
        listener.onQueryFinished();
    }

    public void startCountdown() {
        final TextView countdown = rootView.findViewById(R.id.countdown);
        countdown.setVisibility(View.VISIBLE);
        countingDown = true;
        // The timer runs for 10 seconds with 1-second ticks. Integer division truncates the
        // display, so 9400 ms left shows as "9".
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdown.setText(String.valueOf(millisUntilFinished / 1000));
            }
            @Override
            public void onFinish() {
                showToast(getString(R.string.thanks_notification));
                // The report is sent before closeFragment, which then also calls onQueryFinished.
                listener.onTypeSelected(category, option);
                countdown.setVisibility(View.INVISIBLE);
                closeFragment();
            }
        }.start();
    }

    public interface TrafficQueryListener {
        void onTypeSelected(String category, String option);
        void onQueryFinished();
    }

}
