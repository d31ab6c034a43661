package app.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.util.StringPairHelper;

import java.util.ArrayList;
import java.util.List;

public class ReceiverRegistry {

    /**
     * Static, so all instances share one list, but each unregisters through its own context.
     */
    private static final List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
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
                // Added before registering, so the receiver stays listed even if registerReceiver
                // throws. Adding it twice lists it twice.
                registeredReceivers.add(receiver);
                // Not exported: the app's own actions come from the app, and Android 14 refuses
                // a registration for them without the flag.
                Intent rec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? this.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
                        : this.context.registerReceiver(receiver, intentFilter);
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
                // Receivers are registered on the context, so they are unregistered there too
                this.context.unregisterReceiver(receiver);
            } catch (Exception ex)
            {
                Log.e("POLL",ex.toString());
            }
        }
    }


}
