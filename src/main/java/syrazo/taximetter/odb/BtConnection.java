package syrazo.taximetter.odb;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM connection to a Bluetooth device such as an ELM327 adapter. Each candidate
 * service UUID is tried in turn until one connects; without candidates the Serial Port Profile
 * UUID is used.
 */
public class BtConnection {

    private static final String TAG = "BLUETOOTH-CONN";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuidCandidates;

    /**
     * secure chooses an authenticated (paired) RFCOMM socket; false an insecure one. adapter is
     * used to stop a running discovery, which slows connecting down; it may be null.
     */
    public BtConnection(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        this.uuidCandidates = new ArrayList<>();
        if (uuidCandidates != null) {
            this.uuidCandidates.addAll(uuidCandidates);
        }
        if (this.uuidCandidates.isEmpty()) {
            this.uuidCandidates.add(SPP_UUID);
        }
    }

    /**
     * Blocks until a socket connects. Throws IOException when no candidate UUID connects, with
     * the last failure as its cause.
     */
    @SuppressLint("MissingPermission")
    public BtSocket connect() throws IOException {
        if (device == null) {
            throw new IOException("No Bluetooth device");
        }
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        IOException lastFailure = null;
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket socket = null;
            try {
                if (secure) {
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                } else {
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                }
                socket.connect();
                return new BtSocket(socket);
            } catch (IOException e) {
                Log.e(TAG, "connect " + uuid + " failed: " + e);
                lastFailure = e;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeFailure) {
                        Log.e(TAG, closeFailure.toString());
                    }
                }
            }
        }
        throw new IOException("Could not connect to " + device.getAddress(), lastFailure);
    }

    /**
     * A connected socket: its streams, and close.
     */
    public static class BtSocket {
        private final BluetoothSocket socket;

        BtSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
