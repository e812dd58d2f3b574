/*
 * Manages one Bluetooth RFCOMM link to an OBD adapter. It connects either as a client within a
 * time limit or as a server that accepts a single incoming link, then exchanges text commands over
 * the socket streams. Each command is written with a trailing carriage return, and its reply is
 * read character by character up to a '>' prompt; both steps run through the one TimedExecutor
 * with a time limit. A successful connect stores the socket and both streams in fields that
 * sendCommand, flushIO and close rely on, so a connect must succeed before any I/O. Connect and
 * disconnect are announced as broadcast intents that carry the device.
 */
package com.solvenix.support;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.obd.ObdTimeOutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class ObdBluetoothConnection {
    /**
     * Intent actions broadcast on connect and on close; receivers find the device under
     * BluetoothDevice.EXTRA_DEVICE.
     */
    public static final String OBD_CONNECTED = "com.solvenix.obd2.CONNECTED";
    public static final String OBD_DISCONNECTED = "com.solvenix.obd2.DISCONNECTED";

    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothSocket bluetoothSocket;

    /**
     * Reply wait in ms for the sendCommand overloads that take no time, and the fixed length of
     * flushIO's drain loop.
     */
    private static final int TIMEOUT = 3000;
    private static final UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final TimedExecutor executor;
    private final Context context;
    private BluetoothDevice device;

    /**
     * Used only by the reflective fallback in createRfCommSocket; connectServer listens on channel
     * 1 whatever this holds.
     */
    private int rfChannel = 1;

    public ObdBluetoothConnection(Context context, BluetoothDevice device) {
        this.device = device;
        this.context = context;
        executor = new TimedExecutor(device.getName());
    }

    public BluetoothSocket getSocket() {
        return bluetoothSocket;
    }

    public String getName() {
        return device.getName();
    }

    /**
     * Listens once for an incoming connection and adopts it as this connection's socket and
     * streams.
     */
    public void connectServer() throws IOException {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // listenUsingRfcommOn is looked up and invoked by reflection, always on channel 1.
            Method m = adapter.getClass().getMethod("listenUsingRfcommOn", new Class[]{Integer.TYPE});
            BluetoothServerSocket btServerSocket = (BluetoothServerSocket) m.invoke(adapter, 1);

            if (btServerSocket == null) {
                throw new IOException("cannot connect as server - acceptSocket = null");
            } else {
                try {
                    // accept blocks until a remote device connects; the finally closes the server
                    // socket, so only this one connection is ever taken.
                    bluetoothSocket = btServerSocket.accept();
                    inputStream = bluetoothSocket.getInputStream();
                    outputStream = bluetoothSocket.getOutputStream();
                    broadCastConnected();
                } finally {
                    btServerSocket.close();
                }
            }
        } catch (Exception ex) {
            // Every failure, IOExceptions included, is wrapped in a new IOException; unlike
            // connectClient, nothing is closed here.
            throw new IOException(ex);
        }
    }

    /**
     * Records that a connect broadcast went out, so close sends a disconnect broadcast only after
     * a matching connect broadcast.
     */
    private boolean broadCastedConnected = false;

    private void broadCastConnected() {
        if (context != null) {
            Intent intent = new Intent(OBD_CONNECTED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            context.sendBroadcast(intent);
            // Set only when a broadcast was really sent, so with a null context close sends no
            // disconnect notice either.
            broadCastedConnected = true;
        }
    }

    private void broadCastDisconnected() {
        if (context != null) {
            Intent intent = new Intent(OBD_DISCONNECTED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Needs an open socket; logs each service UUID the remote device reports.
     */
    protected void showUUIDs() {
        BluetoothDevice remoteDevice = bluetoothSocket.getRemoteDevice();
        for (ParcelUuid uuid : remoteDevice.getUuids()) {
            Syslog.i(getName() + " UUID = " + uuid.getUuid().toString());
        }
    }

    public void connectClient(final int timeOut) throws IOException {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A disabled adapter fails at once with ObdTimeOutException instead of waiting out the
            // time limit.
            if (!adapter.isEnabled()) {
                Syslog.d("bluetooth not enabled");
                throw new ObdTimeOutException("disabled blue tooth");
            }

            if (adapter.isDiscovering()) {
                Syslog.w("Cancelling BT discovery");
                adapter.cancelDiscovery();
            }

            // Socket creation, connect and the stream lookups all run inside the time limit; when
            // it runs out, a TimeoutException reaches the catch below.
            executor.execute(timeOut, new TimedExecutor.TimedExecutorRunnable() {
                @Override
                public void run() throws Exception {
                    bluetoothSocket = createRfCommSocket();
                    bluetoothSocket.connect();
                    inputStream = bluetoothSocket.getInputStream();
                    outputStream = bluetoothSocket.getOutputStream();
                }
            });
            broadCastConnected();
        } catch (ObdTimeOutException ex) {
            close();
            throw ex;
        } catch (TimeoutException ex) {
            close();
            // Example: a 5000 ms limit yields a message ending "failed after 5000 ms".
            throw new ObdTimeOutException("cannot connect to device " + getName() + " failed after " + timeOut + " ms");
        } catch (Exception ex) {
            close();
            throw new IOException(ex);
        }
    }

    /**
     * These overloads default to no logging and the 3000 ms TIMEOUT.
     */
    public String sendCommand(String cmd) throws Exception {
        return sendCommand(false, TIMEOUT, cmd);
    }

    public String sendCommand(boolean log, String cmd) throws Exception {
        return sendCommand(log, TIMEOUT, cmd);
    }

    public String sendCommand(int timeOut, String cmd) throws Exception {
        return sendCommand(false, timeOut, cmd);
    }

    /**
     * Example: cmd "010C" is sent as "010C\r", and a reply "41 0C 1A F8\r\r>" returns "41 0C 1A
     * F8". The write has its own fixed 1000 ms limit, separate from timeOut.
     */
    public String sendCommand(boolean log, final int timeOut, final String cmd) throws Exception {
        final StringBuilder result = new StringBuilder();
        long timeStart1 = System.currentTimeMillis();

        long timeStart = timeStart1, timeStart2;
        try {
            executor.execute(1000, new TimedExecutor.TimedExecutorRunnable() {
                @Override
                public void run() throws Exception {
                    outputStream.write((cmd + "\r").getBytes());
                    outputStream.flush();
                }
            });
            timeStart2 = System.currentTimeMillis();
        } catch (Exception e) {
            // A failed or too slow write closes the connection and rethrows the original
            // exception.
            Syslog.w("closing connection because " + e);
            close();
            throw e;
        }

        long timeStart3;
        try {
            executor.execute(timeOut, new TimedExecutor.TimedExecutorRunnable() {
                @Override
                public void run() throws Exception {
                    long timeout = System.currentTimeMillis() + timeOut;
                    // Reading goes on past the deadline while bytes are still waiting, and
                    // otherwise spins until the deadline; '>' ends the read and is not added to
                    // the result.
                    while (inputStream.available() > 0 || System.currentTimeMillis() < timeout) {
                        if (inputStream.available() > 0) {
                            char chr = (char) inputStream.read();
                            if (chr == '>') {
                                return;
                            }
                            result.append(chr);
                        }

                    }
                    throw new TimeoutException("timeOut total " + timeOut + " ms");
                }
            });
            timeStart3 = System.currentTimeMillis();
        } catch (TimeoutException e) {
            String resp = formatResponse(result.toString().trim());
            throw new ObdTimeOutException("read failed [cmd=" + cmd + " resp=" + resp + "] exception=" + e);
        } catch (Exception e) {
            Syslog.w("closing connection because " + e);
            close();
            throw e;
        }

        final String trimmedResult = result.toString().trim();

        String msg = formatResponse(trimmedResult);

        // Example: a write finishing 5 ms after start and a read finishing at 120 ms log "write=5,
        // read=115, ttl=120".
        if (log) {
            long ttlMillis = System.currentTimeMillis() - timeStart1;
            String msgTime = String.format(Locale.US, "write=%d, read=%d, ttl=%d", (timeStart2 - timeStart), (timeStart3 - timeStart2), ttlMillis);
            Syslog.d("OBDCMD=[" + cmd + "] RESP (" + msgTime + ") ms=\"" + msg + "\"");
        }

        return trimmedResult;
    }

    /**
     * Drains and logs what the adapter still sends. The loop runs for the full 3000 ms even when
     * nothing arrives, polling every 10 ms, and runs longer while bytes keep coming.
     */
    public void flushIO() throws IOException {
        StringBuilder buffer = new StringBuilder();

        long timeOut = System.currentTimeMillis() + TIMEOUT;
        while (inputStream.available() > 0 || timeOut - System.currentTimeMillis() > 0) {
            if (inputStream.available() > 0) {
                buffer.append((char) inputStream.read());
            } else {
                sleep(10);
            }
        }
        Syslog.w("flushed input with the following [" + formatResponse(buffer.toString()) + "]");
    }


    /**
     * Waits on the executor's monitor for up to millis; an interrupt is logged and only ends the
     * wait early.
     */
    private void sleep(long millis) {
        synchronized (executor) {
            try {
                executor.wait(millis);
            } catch (InterruptedException e) {
                Syslog.e(e);
            }
        }
    }

    /**
     * Tries an insecure service-record socket first. Only if that throws IOException does it fall
     * back to createRfcommSocket on rfChannel via reflection, so setRfChannel must be called
     * before connectClient to take effect.
     */
    private BluetoothSocket createRfCommSocket() {
        BluetoothSocket sock = null;
        try {
            sock = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Syslog.e(e);
            try {
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                sock = (BluetoothSocket) m.invoke(device, rfChannel);
            } catch (Exception e1) {
                throw new IllegalStateException(e1);
            }
        }
        return sock;
    }

    public void setRfChannel(int rfChannel) {
        this.rfChannel = rfChannel;
    }

    /**
     * A null socket is skipped, so calling close again does nothing. A close failure is only
     * logged, and the field is cleared either way, so isConnected then reports false.
     */
    public void close() {
        try {
            if (bluetoothSocket != null) {
                if (broadCastedConnected) {
                    broadCastDisconnected();
                    broadCastedConnected = false;
                }
                bluetoothSocket.close();
            }
        } catch (IOException e) {
            Syslog.e(e);
        }
        bluetoothSocket = null;
    }

    public boolean isConnected() {
        return bluetoothSocket == null ? false : bluetoothSocket.isConnected();
    }

    /**
     * Makes replies printable for logs: CR and LF become \r and \n, and other non-printable
     * characters become a backslash plus hex.
     */
    private static String formatResponse(String resp) {
        StringBuilder builder = new StringBuilder();
        for (char chr : resp.toCharArray()) {
            if (chr == '\r') {
                builder.append("\\r");
            } else if (chr == '\n') {
                builder.append("\\n");
            } else if (chr < ' ' || chr > '~') {
                // %2x pads with a space, so char 0x07 becomes "\ 7" and 0x7f becomes "\7f".
                builder.append(String.format("\\%2x", (int) chr));
            } else {
                builder.append(chr);
            }
        }

        return builder.toString();
    }

    /**
     * Start and stop the executor that every timed step of this connection runs on.
     */
    public void start() {
        executor.start();
    }

    public void stop() {
        executor.stop();
    }
}
