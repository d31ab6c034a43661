// Stand-in for an ELM327 OBD-II Bluetooth adapter plugged into a car (a device that isn't here).
// It serves the adapter's side of an RFCOMM link: reads the commands the app writes (each ending
// in a carriage return) and answers like the chip does, AT setup commands and mode 01/09 PIDs,
// from a simulated car whose state (speed, rpm, temperatures, manifold pressure) the caller sets.
// Replies end with the '>' prompt; echo, linefeeds, spaces and headers follow the AT settings.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Elm327Adapter {

    /** The simulated car the adapter reads. Fields may be changed while the adapter serves. */
    public static class Car {
        public volatile int speedKmh = 0;
        public volatile int rpm = 800;
        public volatile int coolantC = 90;
        public volatile int intakeC = 25;
        public volatile int mapKpa = 35;
        /** Engine displacement in litres, for the mass air flow. */
        public volatile double displacementL = 1.6;
        public volatile String vin = "WVWZZZ1JZXW000001";
        /** PID 0x51 fuel type: 1 gasoline, 4 diesel. */
        public volatile int fuelType = 1;

        /** Mass air flow in g/s by speed density: rpm/120 intake strokes of displacement air at MAP and intake temperature, 85 % filled. */
        double massAirFlow() {
            double litresPerSecond = rpm / 120.0 * displacementL * 0.85;
            double molesPerLitre = mapKpa / (8.314 * (intakeC + 273.15));
            return litresPerSecond * molesPerLitre * 28.97;
        }
    }

    private final Car car;
    private boolean echo = true;
    private boolean linefeeds = true;
    private boolean spaces = true;
    private boolean headers = false;
    private boolean protocolFound = false;
    private volatile boolean stopped = false;
    private Thread worker;

    public Elm327Adapter(Car car) {
        this.car = car;
    }

    /**
     * Serves on its own thread: commands come from fromApp (what the app writes to the socket),
     * replies go to toApp (what the app reads).
     */
    public void start(final InputStream fromApp, final OutputStream toApp) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(fromApp, toApp);
            }
        }, "elm327");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        stopped = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void serve(InputStream in, OutputStream out) {
        StringBuilder line = new StringBuilder();
        while (!stopped) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                // A pipe reports a broken link while its last writer thread is gone; the app
                // writes each command from a new thread, so wait for the next one.
                if (!sleep(20)) {
                    return;
                }
                continue;
            }
            if (b < 0) {
                return;
            }
            if (b == '\r' || b == '\n') {
                if (line.length() == 0) {
                    continue;
                }
                String command = line.toString();
                line.setLength(0);
                String reply = (echo ? command + "\r" : "") + answer(command.trim().toUpperCase(Locale.ROOT));
                if (!write(out, reply)) {
                    return;
                }
            } else {
                line.append((char) b);
            }
        }
    }

    /** Writes the reply, waiting while the app's reading thread for this command comes up. */
    private boolean write(OutputStream out, String reply) {
        byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
        for (int tries = 0; tries < 100 && !stopped; tries++) {
            try {
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                if (!sleep(20)) {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return !stopped;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private String eol() {
        return linefeeds ? "\r\n" : "\r";
    }

    private String prompt(String body) {
        return body + eol() + eol() + ">";
    }

    /** The adapter's reply (without echo) to one command, prompt included. */
    String answer(String command) {
        String cmd = command.replace(" ", "");
        if (cmd.startsWith("AT")) {
            return prompt(answerAt(cmd.substring(2)));
        }
        if (!cmd.matches("[0-9A-F]{4,}")) {
            return prompt("?");
        }
        String data = answerPid(cmd.substring(0, 2), cmd.substring(2, 4));
        String reply = data;
        if (!protocolFound) {
            // The first request after ATSP0 makes the chip search for the car's protocol.
            protocolFound = true;
            reply = "SEARCHING..." + eol() + data;
        }
        return prompt(reply);
    }

    private String answerAt(String at) {
        if (at.equals("Z")) {
            echo = true;
            linefeeds = true;
            spaces = true;
            headers = false;
            protocolFound = false;
            return eol() + "ELM327 v1.5";
        }
        if (at.equals("D")) {
            echo = true;
            linefeeds = true;
            spaces = true;
            headers = false;
            return "OK";
        }
        if (at.matches("E[01]")) {
            echo = at.endsWith("1");
            return "OK";
        }
        if (at.matches("L[01]")) {
            linefeeds = at.endsWith("1");
            return "OK";
        }
        if (at.matches("S[01]")) {
            spaces = at.endsWith("1");
            return "OK";
        }
        if (at.matches("H[01]")) {
            headers = at.endsWith("1");
            return "OK";
        }
        if (at.matches("AT[012]") || at.matches("SP[0-9A-C]")) {
            if (at.startsWith("SP")) {
                protocolFound = false;
            }
            return "OK";
        }
        return "?";
    }

    /** Mode 01 current data and mode 09 VIN of the simulated car; NO DATA for anything else. */
    private String answerPid(String mode, String pid) {
        if (mode.equals("01")) {
            switch (pid) {
                case "00":
                    // PIDs 01-20 supported: 05, 0B, 0C, 0D, 0F, 10.
                    return frame("41", "00", 0x08, 0x3B, 0x00, 0x00);
                case "05":
                    return frame("41", pid, clampByte(car.coolantC + 40));
                case "0B":
                    return frame("41", pid, clampByte(car.mapKpa));
                case "0C": {
                    int quarterRpm = Math.max(0, Math.min(0xFFFF, car.rpm * 4));
                    return frame("41", pid, quarterRpm >> 8, quarterRpm & 0xFF);
                }
                case "0D":
                    return frame("41", pid, clampByte(car.speedKmh));
                case "0F":
                    return frame("41", pid, clampByte(car.intakeC + 40));
                case "10": {
                    int maf = (int) Math.round(car.massAirFlow() * 100);
                    maf = Math.max(0, Math.min(0xFFFF, maf));
                    return frame("41", pid, maf >> 8, maf & 0xFF);
                }
                case "51":
                    return frame("41", pid, clampByte(car.fuelType));
                default:
                    return "NO DATA";
            }
        }
        if (mode.equals("09") && pid.equals("02")) {
            // ISO 9141 style: five messages, the VIN padded in front to 20 bytes.
            byte[] vin = car.vin.getBytes(StandardCharsets.US_ASCII);
            int[] padded = new int[20];
            for (int i = 0; i < vin.length && i < 20; i++) {
                padded[20 - vin.length + i] = vin[i] & 0xFF;
            }
            StringBuilder sb = new StringBuilder();
            for (int msg = 0; msg < 5; msg++) {
                if (msg > 0) {
                    sb.append(eol());
                }
                sb.append(frame("49", "02", msg + 1, padded[msg * 4], padded[msg * 4 + 1],
                        padded[msg * 4 + 2], padded[msg * 4 + 3]));
            }
            return sb.toString();
        }
        return "NO DATA";
    }

    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private String frame(String service, String pid, int... bytes) {
        String sep = spaces ? " " : "";
        StringBuilder sb = new StringBuilder();
        if (headers) {
            sb.append("48").append(sep).append("6B").append(sep).append("10").append(sep);
        }
        sb.append(service).append(sep).append(pid);
        for (int b : bytes) {
            sb.append(sep).append(String.format(Locale.ROOT, "%02X", b));
        }
        if (spaces) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
