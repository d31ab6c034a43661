/*
 * Lists the paired Bluetooth devices and lets the user pick the receipt printer. A tap on a list
 * row takes the device at that position and connects to it on a background thread. When the
 * connection succeeds, the new socket replaces the one in the static field and the earlier socket
 * is closed. The screen then finishes with RESULT_OK. When the connection fails, the new socket is
 * closed, a toast is shown and the screen stays open. The static field outlives the activity, so
 * other code reads the printer socket through getBluetoothSocket.
 */
package syrazo.thermalprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the paired Bluetooth devices for choosing the receipt printer. The chosen printer is
 * connected over the serial port profile; on success the screen closes with RESULT_OK and the open
 * socket is kept for getBluetoothSocket.
 */
public class PrinterList extends Activity {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Static, so the connection stays reachable after finish; it is written on the connect thread
     * and read from the caller's thread.
     */
    private static BluetoothSocket bluetoothSocket;

    /**
     * Filled in the same loop step as names, so row position i of the list view selects
     * devices.get(i).
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * The socket of the printer chosen last, or null when none is connected.
     */
    public static BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // A missing or disabled adapter leaves both lists empty, and the screen shows an empty
            // list.
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    devices.add(device);
                    names.add(device.getName() + "\n" + device.getAddress());
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "Bluetooth permission is missing", Toast.LENGTH_LONG).show();
        }
        // The screen stays open even with no devices, so the user has to leave it by going back.
        if (devices.isEmpty()) {
            Toast.makeText(this, "No paired printers", Toast.LENGTH_LONG).show();
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices.get(position));
            }
        });
    }

    // Connecting blocks, so it runs off the main thread.
    private void connect(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    // The earlier printer socket is replaced and closed only after the new socket
                    // connects, so a failed attempt leaves the earlier connection in place.
                    BluetoothSocket previous = bluetoothSocket;
                    bluetoothSocket = socket;
                    closeQuietly(previous);
                    // setResult and finish run on the UI thread, because this code runs on the
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (IOException | SecurityException e) {
                    // The socket is null when creating it threw; closeQuietly does nothing in that
                    // case.
                    closeQuietly(socket);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PrinterList.this, "Unable to connect the printer", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Close failures are swallowed because the socket is being discarded anyway.
     */
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
