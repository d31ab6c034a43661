/*
 * Tracks a Bluetooth headset and its SCO audio link for a subclass, through four abstract
 * callbacks. The constructor asks for the headset profile proxy. When the proxy arrives,
 * onServiceConnected stores it in the headset field and registers the broadcast receiver. It also
 * reports the first device that is already connected. The receiver then turns connection-state and
 * audio-state broadcasts into the callbacks and passes the stored proxy along. When the proxy goes
 * away, the receiver is unregistered and the field is cleared, so callbacks stop until the proxy
 * connects again.
 */
package syrazo.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

/**
 * Follows a Bluetooth headset and its SCO audio link. On creation it asks for the headset profile
 * proxy; a headset already connected is reported at once, and later connects and disconnects of
 * the headset and of its SCO audio arrive through the profile's broadcasts. Without Bluetooth, or
 * without the permission to use it, nothing is reported.
 */
public abstract class BluetoothHeadsetUtils {

    private final Context context;
    private BluetoothHeadset headset;

    public BluetoothHeadsetUtils(Context context) {
        // The application context is used so that the registered receiver and the proxy listener
        // keep no Activity alive.
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, no proxy is requested, so the listener and the receiver never run.
        if (adapter == null) {
            return;
        }
        try {
            adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            // No Bluetooth permission: the headset can't be followed.
        }
    }

    /**
     * The headset argument of each callback is the stored profile proxy.
     */
    public abstract void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset headset);

    public abstract void onScoConnected(BluetoothDevice device, BluetoothHeadset headset);

    public abstract void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset headset);

    public abstract void onScoDisconnected(BluetoothDevice device, BluetoothHeadset headset);

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Proxies of any other profile are ignored.
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            headset = (BluetoothHeadset) proxy;
            // The receiver is registered only after the proxy is stored, so broadcasts reach the
            // callbacks with a non-null headset.
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            context.registerReceiver(headsetReceiver, filter);
            try {
                List<BluetoothDevice> devices = headset.getConnectedDevices();
                // Only the first connected device is reported; any others are left out.
                if (!devices.isEmpty()) {
                    onHeadsetConnected(devices.get(0), headset);
                }
            } catch (SecurityException e) {
                // Connected devices can't be listed without the permission.
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // The null check makes sure the receiver is unregistered only when it was registered,
            // because unregistering an unknown receiver throws.
            if (profile == BluetoothProfile.HEADSET && headset != null) {
                context.unregisterReceiver(headsetReceiver);
                headset = null;
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 stands for a missing state extra; it matches none of the checked states, so such
            // a broadcast is ignored.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // Connecting and disconnecting states fall through and are not reported.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected(device, headset);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected(device, headset);
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                // STATE_AUDIO_CONNECTING is not handled, so only completed SCO changes reach the
                // callbacks.
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    onScoConnected(device, headset);
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    onScoDisconnected(device, headset);
                }
            }
        }
    };
}
