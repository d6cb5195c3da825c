package com.teldavik.mibandselfie;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;

/**
 * Stand-in for the wrist band, a device that can't be had here. Under Robolectric's Bluetooth
 * shadows it accepts each GATT connection to its address while in reach, offers a fresh GATT table
 * (the band service with its button-touch characteristic and descriptor, and the Immediate Alert
 * service) and, once subscribed, notifies the button-touch characteristic on a press.
 */
public class BandStandIn {
    public final String address;
    public boolean inReach = true;
    /** The latest connection, and its characteristics. */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic button;
    public BluetoothGattCharacteristic alertLevel;

    public BandStandIn(String address) {
        this.address = address;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(g -> {
            if (!inReach)
                return;
            BluetoothGattService band = new BluetoothGattService(Consts.UUID_SERVICE_MIBAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            button = new BluetoothGattCharacteristic(Consts.UUID_BUTTON_TOUCH, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            button.addDescriptor(new BluetoothGattDescriptor(Consts.UUID_DESCRIPTOR_UPDATE_NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            band.addCharacteristic(button);
            BluetoothGattService vibrate = new BluetoothGattService(Consts.UUID_SERVICE_VIBRATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            alertLevel = new BluetoothGattCharacteristic(Consts.UUID_CHAR_ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            vibrate.addCharacteristic(alertLevel);
            shadowOf(g).addDiscoverableService(band);
            shadowOf(g).addDiscoverableService(vibrate);
            shadowOf(g).allowCharacteristicNotification(button);
            gatt = g;
            g.connect();
        });
    }

    public boolean subscribed() {
        return button != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                button.getDescriptor(Consts.UUID_DESCRIPTOR_UPDATE_NOTIFICATION).getValue());
    }

    /** The alert level written since the last call, or null: the band plays it once. */
    public byte[] takeAlert() {
        byte[] level = alertLevel.getValue();
        alertLevel.setValue((byte[]) null);
        return level;
    }

    public void press() {
        if (subscribed()) {
            button.setValue(new byte[] {4});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button);
        }
    }

    /** Goes out of reach: the connection drops. */
    public void drop() {
        inReach = false;
        shadowOf(gatt).notifyDisconnection(address);
    }
}
