package app.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.util.StringPairHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiverRegistry {

    /**
     * Static, so all instances share one list; each receiver is unregistered through the context it was registered on.
     */
    private static final List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private static final Map<BroadcastReceiver, Context> receiverContexts = new HashMap<>();
    private final Context context;

    public ReceiverRegistry(Context context) {
        this.context = context;
    }

    public boolean isRegistered(BroadcastReceiver receiver) {
        boolean registered = registeredReceivers.contains(receiver);
        String reg = "is receiver " + receiver + " registered? " + registered;
        return registered;
    }

    public void register(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (receiver != null) {
            try
            {
                // Added after registering, so the receiver is listed only if registerReceiver
                // succeeds. Adding it twice lists it twice.
                // Not exported: the app's own actions come from the app, and Android 14 refuses
                // a registration for them without the flag.
                Intent rec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? this.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
                        : this.context.registerReceiver(receiver, intentFilter);
                registeredReceivers.add(receiver);
                receiverContexts.put(receiver, this.context);
                Log.e("POLLREG","REGISTERED RECEIVER: "+receiver+"  with filter: "+intentFilter);
                StringPairHelper.handleThird(this.getClass().getSimpleName(),"receiver Intent: "+rec);
            }catch (Exception ex)
            {
                Log.e("POLL", ex.toString());
            }
        }
    }

    public void unregisterAll() {
        try {
            // Iterates over a copy because unregister removes from the list.
            for (BroadcastReceiver receiver : new ArrayList<>(registeredReceivers)) {
                unregister(receiver);
            }
        }
        catch (Exception ex) {
            Log.e("POLL",ex.toString());
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        // Unlisted receivers are skipped, since unregistering one that was never registered
        // throws.
        if (receiver != null && isRegistered(receiver)) {
            try {
                String d = "Unregistered receiver: " + receiver;
                registeredReceivers.remove(receiver);
                Context owner = receiverContexts.get(receiver);
                if (!registeredReceivers.contains(receiver)) {
                    receiverContexts.remove(receiver);
                }
                // Receivers are unregistered on the context they were registered on
                owner.unregisterReceiver(receiver);
            } catch (Exception ex)
            {
                Log.e("POLL",ex.toString());
            }
        }
    }


}
