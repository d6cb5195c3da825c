package com.teldavik.mibandselfie;

import java.util.UUID;

/**
 * The band's GATT services, characteristics and values that MiBand2Service uses.
 */
public class Consts {
    public static final UUID UUID_SERVICE_MIBAND_SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    /** The band's event characteristic: a button press notifies it. */
    public static final UUID UUID_BUTTON_TOUCH = UUID.fromString("00000010-0000-3512-2118-0009af100700");
    /** Client Characteristic Configuration. */
    public static final UUID UUID_DESCRIPTOR_UPDATE_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Immediate Alert service and its Alert Level characteristic. */
    public static final UUID UUID_SERVICE_VIBRATE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    /** A mild alert: one short buzz. */
    public static final byte[] VIBRATION_EMAIL = {1};
}
