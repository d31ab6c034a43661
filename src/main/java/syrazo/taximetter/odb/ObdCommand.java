/*
 * Runs one command as its own Thread. It writes the command text ending in a carriage return to an
 * output stream, then collects reply bytes from an input stream until a '>' byte or the end of the
 * stream. The streams must be set through the setters before start. After run finishes,
 * getResponse turns the collected bytes into a String, and it can do so only once.
 */
package syrazo.taximetter.odb;

import android.util.Log;

import app.util.StringPairHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * This class will run a certain ObdCommand
 */
class ObdCommand extends Thread {
    private final boolean running = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ArrayList<Byte> responseBytes = null;
    private String command = null;
    private String commandArgs = null;
    private String mode = null;
    private int commandId;
    private final Object lock = null;

    private HashMap<String, Object> values = null;
    private Thread callbackThread = null;
    private String label = null;

    public ObdCommand(String command, String commandArgs, String mode, String label) {
        StringPairHelper.handleFirst("BLUETOOTH-CMD", "SET COMMAND:" + command + " " + commandArgs);
        this.command = command;
        this.commandArgs = commandArgs;
        this.mode = mode;
        this.responseBytes = new ArrayList<Byte>();
        this.label = label;
        // nextInt(999900) yields 0 to 999899, so the id lies between 100 and 999999. Ids are
        // random, so two commands can share one.
        this.commandId=new Random().nextInt(999900)+100;
    }

    /**
     * Copies the buffer into an array, then clears it and sets it to null. A second call, or a
     * second readResponse, therefore throws NullPointerException.
     */
    private byte[] readBytes() {
        byte[] bytes = new byte[this.responseBytes.size()];
        for (int i = 0; i < this.responseBytes.size(); i++) {
            bytes[i] = this.responseBytes.get(i);
        }
        this.responseBytes.clear();
        this.responseBytes=null;
        return bytes;
    }

    /**
     * The '>' byte is not stored. On end of stream or an IOException the loop stops, and whatever
     * bytes were read so far stay in the buffer.
     */
    private void readResponse() {
        byte ch;
        // Cineva sa citeasca raspunsul pana se cani >
        try {
            while (true) {
                int r = this.inputStream.read();
                if (r == -1) {
                    break;
                }
                ch = (byte) r;
                if ((char) ch == '>') {
                    break;
                }
                this.responseBytes.add(ch);
            }
        } catch (IOException e) {
            Log.e("BLUETOOT-CMD", "ERROR WHILE READ" + e.toString());
        }
    }

    private void sendCommand(String command) {
        // Se trimite comanda
        try {
            // getBytes uses the platform default charset.
            String cmd = command + "\r";
            this.outputStream.write(cmd.getBytes());
            this.outputStream.flush();
        } catch (Exception e) {
            // Wrapping in RuntimeException sends the failure to run's catch, which logs it and
            // skips readResponse. A null outputStream ends the same way.
            throw new RuntimeException(e);
        }
    }



    public String getCommand() {
        return this.command;
    }

    public int getCommandId(){return  this.commandId;}
    /**
     * This method returns the collected response bytes as a String.
     */
    public String getResponse() {
        // Call this only once and only after run has finished, for example after join; the bytes
        // are decoded with the platform default charset.
        return new String(this.readBytes());
    }


    public void setCallbackThread(Thread callback) {
        this.callbackThread = callback;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }

    public void setInputStream(InputStream is) {
        this.inputStream = is;
    }

    public void setOutputStream(OutputStream os) {
        this.outputStream = os;
    }

    @Override
    public void run() {
        try {
            this.sendCommand(this.command);
            //read from the inputstream until we get ">"
            this.readResponse();
        } catch (Exception e) {
            Log.e("BTHSTART", e.toString());
        }
    }
}
