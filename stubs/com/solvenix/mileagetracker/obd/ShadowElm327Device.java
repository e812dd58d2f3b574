package com.solvenix.mileagetracker.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth adapter's socket to a paired OBD-II adapter: a Bluetooth device shadow
 * whose RFCOMM sockets are answered by stubs/Elm327Stub.java (an ELM327 adapter with a simulated
 * engine). Use with @Config(shadows = ShadowElm327Device.class); engine(...) sets the simulated engine.
 */
@Implements(BluetoothDevice.class)
public class ShadowElm327Device extends ShadowBluetoothDevice {
    private static Object adapter;

    /** Sets the engine every adapter socket answers from: the car's VIN, rpm (0 = off), km/h, km since codes cleared. */
    public static synchronized void engine(String vin, int rpm, int speedKmh, int distanceKm) throws Exception {
        if (adapter == null) {
            adapter = Class.forName("Elm327Stub").getConstructor().newInstance();
        }
        adapter.getClass().getField("vin").set(adapter, vin);
        adapter.getClass().getField("rpm").setInt(adapter, rpm);
        adapter.getClass().getField("speedKmh").setInt(adapter, speedKmh);
        adapter.getClass().getField("distanceKm").setInt(adapter, distanceKm);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket streams = Shadow.extract(socket);
        try {
            adapter.getClass().getMethod("serve", InputStream.class, OutputStream.class)
                    .invoke(adapter, streams.getOutputStreamSink(), streams.getInputStreamFeeder());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        return socket;
    }
}
