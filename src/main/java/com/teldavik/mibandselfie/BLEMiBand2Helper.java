/*
 * Keeps at most one GATT connection to one band and passes each connection, read, write and
 * notification callback to every registered listener, in the order they were added. Callers first
 * resolve the device with findBluetoothDevice and then call ConnectToGatt. The callback keeps the
 * shared connected flag and asks for service discovery on connect. getNotificationsWithDescriptor
 * and writeData look up their characteristic through the current gatt and do nothing when any part
 * of it is missing. DisconnectGatt closes and forgets the gatt, so a later ConnectToGatt opens a
 * fresh one.
 */
package com.teldavik.mibandselfie;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT link to one band. Callbacks reach the listeners on the thread that delivers them; a
 * listener posts to the main thread itself what must run there.
 */
public class BLEMiBand2Helper {
    final String TAG = "Helper";

    /**
     * Each method mirrors one platform callback with the same arguments; onConnect and
     * onDisconnect carry none, and at that moment isConnected already reports the new state.
     */
    public interface BLEAction {
        void onConnect();
        void onDisconnect();
        void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final Context context;
    /**
     * Nothing removes a listener, so each one added receives every later callback.
     */
    private final List<BLEAction> listeners = new ArrayList<BLEAction>();
    /**
     * device is null until an address resolves, and again after one fails; gatt is null before
     * ConnectToGatt and after DisconnectGatt.
     */
    private BluetoothDevice device = null;
    private BluetoothGatt gatt = null;
    private boolean connected = false;

    public BLEMiBand2Helper(Context context, Handler handler) {
        this.context = context;
    }

    public void addListener(BLEAction listener) {
        listeners.add(listener);
    }

    /**
     * An address that names no device leaves the helper without one, so the connection fails as
     * it does for a band out of reach.
     */
    public void findBluetoothDevice(BluetoothAdapter adapter, String address) {
        // getRemoteDevice throws IllegalArgumentException on a malformed address such as "not an
        // address"; a well-formed one yields a device whether or not it is in reach.
        try {
            device = adapter.getRemoteDevice(address);
        } catch (Exception ex) {
            Log.d(TAG, "No device at " + address);
            // Clearing a device left by an earlier call makes ConnectToGatt a no-op, so no
            // callback and no onConnect follow.
            device = null;
        }
    }

    public void ConnectToGatt() {
        // autoConnect is false, so the platform makes one direct attempt rather than waiting in
        // the background for the band to appear.
        if (device != null)
            gatt = device.connectGatt(context, false, callback);
    }

    public boolean isConnected() {
        return connected;
    }

    public void DisconnectGatt() {
        // The flag is cleared here rather than left to the callback, because after close() the
        // platform may not report the disconnection.
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // With gatt null, find returns null, so notification requests and writes after a
            // disconnect are ignored.
            gatt = null;
        }
    }

    /**
     * One null result covers no connection, a service that is absent or not yet discovered, and a
     * missing characteristic.
     */
    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    public void getNotificationsWithDescriptor(UUID service, UUID characteristic, UUID descriptor) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        if (c == null)
            return;
        // This turns on local delivery to onCharacteristicChanged; the band itself only starts
        // sending once the descriptor write below stores ENABLE_NOTIFICATION_VALUE in its Client
        // Characteristic Configuration.
        gatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor d = c.getDescriptor(descriptor);
        // Without the descriptor, local delivery stays on but nothing is written to the band.
        if (d == null)
            return;
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(d);
    }

    public void writeData(UUID service, UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        if (c == null)
            return;
        // The bytes go into the characteristic object and are sent with its own write type; the
        // outcome arrives later through onWrite.
        c.setValue(data);
        gatt.writeCharacteristic(c);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // status is not consulted, and states other than connected and disconnected are
            // ignored, so a failed attempt shows up only as STATE_DISCONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                // Discovery is only requested here; listeners are told of the connection without
                // waiting for its result.
                g.discoverServices();
                for (BLEAction l : listeners) l.onConnect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt stays assigned and open on a drop; only DisconnectGatt closes it.
                connected = false;
                for (BLEAction l : listeners) l.onDisconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            for (BLEAction l : listeners) l.onNotification(g, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            for (BLEAction l : listeners) l.onRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            for (BLEAction l : listeners) l.onWrite(g, characteristic, status);
        }
    };
}
