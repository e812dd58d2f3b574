// Stand-in for a device: a Bluetooth OBD-II adapter (ELM327) plugged into a car, as the app's obd/ package
// and support/ObdBluetoothConnection talk to it over the RFCOMM socket's streams. It answers the AT set-up
// commands (ATZ, ATE, ATS, ATH, ATST, ATSP) and the PIDs the app asks for (01 00, 01 20, 01 0C rpm, 01 0D speed,
// 01 31 distance since codes cleared, 09 00, 09 02 VIN) from a simulated engine whose VIN, rpm, speed and
// distance the tests set.
// Replies are ELM327 text: optional echo, data lines ended by CR, then the '>' prompt.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Elm327Stub {
    /** The simulated engine the tests set: the car's VIN, rpm (0 = engine off), speed in km/h, distance since codes cleared in km. */
    public volatile String vin;
    public volatile int rpm;
    public volatile int speedKmh;
    public volatile int distanceKm;

    /** Answers the commands read from fromApp on toApp, on a daemon thread, until a stream closes. */
    public void serve(final InputStream fromApp, final OutputStream toApp) {
        Thread thread = new Thread(() -> {
            boolean[] echoSpaces = {true, true};
            StringBuilder line = new StringBuilder();
            try {
                for (int c = fromApp.read(); c >= 0; c = fromApp.read()) {
                    if (c != '\r') {
                        line.append((char) c);
                        continue;
                    }
                    String reply = (echoSpaces[0] ? line + "\r" : "") + answer(line.toString(), echoSpaces) + "\r\r>";
                    line.setLength(0);
                    toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
                    toApp.flush();
                }
            } catch (IOException e) {
                // the app closed the socket
            }
        }, "elm327-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private String answer(String line, boolean[] echoSpaces) {
        String cmd = line.replace(" ", "").toUpperCase();
        if (cmd.equals("ATZ")) {
            echoSpaces[0] = true;
            echoSpaces[1] = true;
            return "\rELM327 v1.5";
        }
        if (cmd.matches("AT[ES][01]")) {
            echoSpaces[cmd.charAt(2) == 'E' ? 0 : 1] = cmd.endsWith("1");
            return "OK";
        }
        if (cmd.startsWith("AT")) {
            return cmd.matches("AT(H[01]|ST[0-9A-F]{1,2}|SP[0-9A-C])") ? "OK" : "?";
        }
        boolean spaces = echoSpaces[1];
        switch (cmd) {
            case "0100":
                return bytes(spaces, 0x41, 0x00, 0x00, 0x18, 0x00, 0x01); // 0C, 0D, 20 supported
            case "0120":
                return bytes(spaces, 0x41, 0x20, 0x00, 0x00, 0x80, 0x00); // 31 supported
            case "010C":
                int quarterRpm = rpm * 4;
                return bytes(spaces, 0x41, 0x0C, quarterRpm >> 8, quarterRpm & 0xFF);
            case "010D":
                return bytes(spaces, 0x41, 0x0D, speedKmh);
            case "0131":
                return bytes(spaces, 0x41, 0x31, distanceKm >> 8, distanceKm & 0xFF);
            case "0900":
                return bytes(spaces, 0x49, 0x00, 0x40, 0x00, 0x00, 0x00); // 02 supported
            case "0902":
                return vinLines(spaces);
            default:
                return "NO DATA";
        }
    }

    /** ISO 15765 multi-frame reply: byte count, then numbered lines holding 49 02 01 and the 17 VIN characters. */
    private String vinLines(boolean spaces) {
        byte[] text = vin.getBytes(StandardCharsets.US_ASCII);
        int[] data = new int[text.length + 3];
        data[0] = 0x49;
        data[1] = 0x02;
        data[2] = 0x01;
        for (int i = 0; i < text.length; i++) {
            data[i + 3] = text[i];
        }
        StringBuilder out = new StringBuilder(String.format("%03X", data.length));
        for (int start = 0, frame = 0; start < data.length; start += frame == 0 ? 6 : 7, frame++) {
            int end = Math.min(data.length, start + (frame == 0 ? 6 : 7));
            int[] part = new int[end - start];
            System.arraycopy(data, start, part, 0, part.length);
            out.append('\r').append(frame).append(spaces ? ": " : ":").append(bytes(spaces, part));
        }
        return out.toString();
    }

    private static String bytes(boolean spaces, int... values) {
        StringBuilder out = new StringBuilder();
        for (int value : values) {
            if (spaces && out.length() > 0) {
                out.append(' ');
            }
            out.append(String.format("%02X", value & 0xFF));
        }
        return out.toString();
    }
}
