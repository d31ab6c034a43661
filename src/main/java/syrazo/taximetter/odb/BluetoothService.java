/*
 * Wraps a single ObdTaxiThread, held in connection, behind a simple API for starting, stopping and
 * feeding it. connect stops any existing thread and then runs a ConnectTask, which builds and
 * starts the new thread on a background thread. disconnect runs a DisconnectTask that tears the
 * thread down the same way. Nearly all other public methods just forward a value or an event to
 * the thread and do nothing while connection is null. The lookup methods search the adapter's
 * bonded devices by name or address.
 */
package syrazo.taximetter.odb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import app.util.StringPairHelper;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices.
 */
public class BluetoothService {
    public int port = 100123;
    /**
     * Fetched once in the constructor; every device lookup below queries its bonded set.
     */
    private final BluetoothAdapter adapter;
    /**
     * The one live worker thread, or null before connect's task has run and after a successful
     * disconnect. It is written from background tasks and read by every forwarder.
     */
    private ObdTaxiThread connection;
    private final int state;
    private final Context context;

    public BluetoothService(Context context) {
        StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "Init bluetooth");
        this.state = 0;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;
    }

    /**
     * Like most forwarders here, this does nothing until ConnectTask has created the thread, so
     * values sent before then are dropped without notice.
     */
    public void setDistance(double distance) {
        if (this.connection != null) {
            this.connection.subtractFare(distance);
        }
    }

    public void setMode(int i) {
        if (this.connection != null) {
            this.connection.setOdometer(i);
        }
    }

    public void setSpeed(double speed) {
        if (this.connection != null) {
            this.connection.addFare(speed);
        }
    }

    public void setFare(double fare) {
        // Exceptions from syncOdometer are caught and logged, so the caller cannot tell whether
        // the value reached the thread.
        try {
            if (this.connection != null) {
                this.connection.syncOdometer(fare);
            }
        } catch (Exception e) {
            Log.e("BLUETOOTH-SERVICE", "setFare Exception" + e.toString());
        }
    }

    

    /**
     * The old thread is stopped with stopConnection(true) and its reference is cleared before the
     * new task is queued. The new thread is assigned only when the task runs in the background, so
     * for a short time connection is null and forwarders ignore calls. Arguments are handed to
     * ConnectTask by position, and its field names differ from these parameter names, so map them
     * by position, not by name.
     */
    public synchronized void connect(BluetoothDevice device,Messenger messenger, float rate,boolean isSecure,boolean reconnect,boolean keepAlive,float reconnectInterval,int reconnectTime,boolean reconnectRand,int max_reinit,Context context,boolean testing,boolean auxMode,double costFromAux,final ObdTaxiThread.SaveListener saveListener,boolean overGPS,boolean autoPowerOff,boolean hasBluetooth,boolean autoOdo,boolean avoidApps,boolean debug,boolean realTime,boolean online,boolean shortBroadcast,boolean autoRefresh) {
        // Se verifica daca avem deja un proces rulant
        if (this.state == 2 || this.connection != null) {
            StringPairHelper.handleFirst("BLUETOOTH-START", "connect Connecting");
            // Trebuie eliminat thread existent
            if (this.connection != null) {
                boolean reinitEnabled=true;
                this.connection.stopConnection(reinitEnabled);
                this.connection = null;
            }
        }

        ConnectTask task = new ConnectTask(device, messenger, rate, isSecure,reconnect,keepAlive,reconnectInterval,reconnectTime,reconnectRand,max_reinit,context,testing,auxMode,costFromAux,saveListener,overGPS,autoPowerOff,hasBluetooth,autoOdo,avoidApps,debug,realTime,online,shortBroadcast,autoRefresh);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            // The empty string argument is ignored by doInBackground.
            task.execute("");
        } else {
            Log.e("QuaneTro", "We areallready running");
        }

    }

    /**
     * Matches the exact, case-sensitive bonded name and skips devices whose name is null. When
     * nothing matches it returns the string "0" rather than null, so callers must test for "0".
     */
    public String findAddressByName(String btName) {
        Set<BluetoothDevice> results = adapter.getBondedDevices();
        if (results.size() > 0) {

            for (BluetoothDevice ble : results) {
                if (ble.getName() != null && ble.getName().compareTo(btName) == 0) {
                    return ble.getAddress();
                }
            }
        }
        return "0";
    }

    /**
     * Returns the first bonded device whose name equals btName or whose address equals btAddr, and
     * null when none does. btAddr must be non-null because it is passed to compareTo. For example,
     * passing the "0" returned by findAddressByName as btAddr lets only the name match.
     */
    public BluetoothDevice findDevice(String btName, String btAddr) {
        Set<BluetoothDevice> results = adapter.getBondedDevices();
        if (results.size() > 0) {
            for (BluetoothDevice ble : results) {
                StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "BTHD:" + ble.getName() + " ADDR:" + ble.getAddress());
                if ((ble.getName() != null && ble.getName().compareTo(btName) == 0) || ble.getAddress().compareTo(btAddr) == 0) {
                    return ble;
                }
            }
        }
        return null;
    }

    /**
     * DISCONEECT.
     */
    public synchronized void disconnect() {
        // Returns at once; the thread is stopped and connection cleared later on a background
        // thread.
        new DisconnectTask().execute("");
    }

    /**
     * Copies the bonded set into a new list, which is empty when no device is paired.
     */
    public ArrayList<BluetoothDevice> getPairedDevices() {
        Set<BluetoothDevice> results = adapter.getBondedDevices();
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        if (results.size() > 0) {
            for (BluetoothDevice ble : results) {
                StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "BTHD:" + ble.getName());
                devices.add(ble);
            }
        }
        return devices;
    }

    private class DisconnectTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Steps run in order: interrupt, stop with true, close, then clear the reference. If any
         * step throws, including when connection is already null, the exception is only logged,
         * the later steps are skipped and connection keeps its value.
         */
        synchronized void disconnect() {

            try {
                connection.interrupt();
                connection.stopConnection(true);
                connection.closeConnection();
                connection = null;
            } catch (Exception e) {
                Log.e("BLUETOOTH-SERVICE", "disconnect Expection" + e.toString());
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            disconnect();
            return null;
        }
    }

    /**
     * BLUETOOTH CONECTION Connecting .
     */
    private class ConnectTask extends AsyncTask<String, Void, Boolean> {
        private final BluetoothDevice device;
        private final Messenger messenger;
        private final float rate;
        private final boolean secure;
        private final boolean reconnect;
        private final boolean keepAlive;
        private final float tolerance;
        private final int retries;
        private final boolean aux;
        private final int port;
        private final Context appContext;
        private boolean debugMode;
        private boolean simulate;
        private double distanceLimit;
        private ObdTaxiThread.SaveListener listener;
        private boolean useGps;
        private boolean useNetwork;
        private boolean useBluetooth;
        private boolean playSound;
        private boolean vibrate;
        private boolean showMap;
        private boolean saveTrack;
        private boolean uploadData;
        private boolean verbose;
        private boolean autoRefresh;

        /**
         * Only stores the values; doInBackground passes them to ObdTaxiThread in the same order.
         */
        public ConnectTask(BluetoothDevice device, Messenger messenger, float rate, boolean secure, boolean reconnect, boolean keepAlive, float tolerance, int retries, boolean aux, int port, Context appContext, boolean debugMode, boolean simulate, double distanceLimit, ObdTaxiThread.SaveListener listener, boolean useGps, boolean useNetwork, boolean useBluetooth, boolean playSound, boolean vibrate, boolean showMap, boolean saveTrack, boolean uploadData, boolean verbose,boolean autoRefresh) {
            this.device = device;
            this.messenger = messenger;
            this.rate = rate;
            this.secure = secure;
            this.reconnect = reconnect;
            this.keepAlive = keepAlive;
            this.tolerance = tolerance;
            this.retries = retries;
            this.aux = aux;
            this.port = port;
            this.appContext = appContext;
            this.debugMode = debugMode;
            this.simulate = simulate;
            this.distanceLimit = distanceLimit;
            this.listener = listener;
            this.useGps = useGps;
            this.useNetwork = useNetwork;
            this.useBluetooth = useBluetooth;
            this.playSound = playSound;
            this.vibrate = vibrate;
            this.showMap = showMap;
            this.saveTrack = saveTrack;
            this.uploadData = uploadData;
            this.verbose = verbose;
            this.autoRefresh = autoRefresh;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // If the constructor throws, connection stays null. If start throws, connection
                // holds an unstarted thread. In both cases the error is only logged.
                connection = new ObdTaxiThread(device, adapter, messenger, rate, secure, reconnect, keepAlive, tolerance, retries, aux, port, appContext, debugMode, simulate, distanceLimit, listener, useGps, useNetwork, useBluetooth, playSound, vibrate, showMap, saveTrack, uploadData, verbose,autoRefresh);
                connection.start();
            } catch (Exception e) {
                Log.e("BLUETOOTH-SERVICE", "conntecting Expection" + e.toString());
            }
            StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "connect Connecting 2");
            return null;
        }
    }


    public final BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reports false when no thread exists; otherwise the answer is the thread's own checkConnected
     * result.
     */
    public boolean isConnected() {
        if (connection != null) {
            return connection.checkConnected();
        }
        return false;
    }

    public void reset() {
        try {
            // There is no null check here: with no thread, the resulting NullPointerException is
            // caught and logged.
            connection.broadcastTime();
        } catch (Exception e) {
            StringPairHelper.handleFirst("BLUETOOTH-SERVICE", "Error" + e.toString());
        }
    }

    public void stopTrip() {
        try {
            if(this.connection!=null){
                // Any exception from reloadRate is caught and dropped without logging.
                connection.reloadRate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * This and the other one-line methods below only call the named thread method when a thread
     * exists, and none of them tells the caller whether the call happened.
     */
    public void pause() {
        if(connection!=null) connection.toggleAirport();
    }

    public void setStatus(String s) {
        if(connection!=null)connection.toggleExtraCharge(s);
    }

    public void updateLocation(Location location) {
        try {
            // Unlike its neighbours, this wraps the forward in a catch, so a failure inside
            // setLocation is logged instead of reaching the caller.
            if(connection!=null)connection.setLocation(location);
        } catch (Exception e) {
            Log.e("BLUETOOTH-SERVICE", "updateLocation Exception" + e.toString());
        }
    }

    public void sendJson(JSONObject msg) {
        if(connection!=null)connection.appendStageInfo(msg);
    }

    public void setActive(boolean status) {
        if(connection!=null)connection.setPaused(status);
    }

    public void setTag(String address) {
        if(connection!=null) connection.appendAddress(address);
    }

    public void startCounting() {
        if(connection!=null)connection.toggleWaiting();
    }

    public void setRecording(boolean status) {
        if(connection!=null)connection.setWaiting(status);
    }

    public void recordPoint(double pos, String trackStatus) {
        if(connection!=null)connection.splitWithFare(pos,trackStatus);
    }

    public void stopCounting() {
        if(connection!=null) connection.splitTrip();
    }
}
