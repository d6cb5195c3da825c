/*
 * Keeps a BLE link to the band and turns button-touch notifications into CAMERA broadcasts,
 * vibrating the band in reply when "sw1" allows. onStartCommand stores the address, runs MainTask
 * once, then lets a Timer repeat it every 5 s. Each attempt replaces the BLEMiBand2Helper,
 * connects, waits up to 3 s and hands over to ConnectionStart. ConnectionStart either subscribes
 * and announces ServiceUpdate, or, on a first failure, announces ServiceDestroy. Helper callbacks
 * and short sleeper threads share startconn, alert and stopWaiting with the timer thread, both to
 * end busy-wait loops early and to choose between silent retry and giving up.
 */
package com.teldavik.mibandselfie;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Started service that connects to the band at macstr through BLEMiBand2Helper. It subscribes to
 * button-touch notifications and rebroadcasts each press as "com.teldavik.action.CAMERA".
 */
public class MiBand2Service extends Service implements BLEMiBand2Helper.BLEAction{
    final String TAG = "Service";

    BroadcastReceiver mReceiver;
    private BluetoothDevice activeDevice = null;
    final BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean isConnectedToGatt = false;
    private BluetoothGatt myGatBand = null;
    public int k = 0;
    Timer timer;
    /**
     * True once connected and subscribed. MainTask and ConnectionStart do nothing while it is set;
     * onDisconnect clears it.
     */
    public boolean startconn = false;
    /**
     * True until a disconnect. While it is true, ConnectionStart vibrates on success and gives up
     * on failure. onDisconnect clears it so that failed reconnects stay silent while the timer
     * retries, and a successful connection sets it back.
     */
    public boolean alert = true;
    public String macstr;
    /**
     * Bound to the main looper, so work posted through it runs on the main thread whatever thread
     * the helper calls back on.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onConnect, onDisconnect, stopWaitingAfter10s or stopWaitingAfter1500ms to end a
     * cool-down spin early. It is cleared before each spin.
     */
    public volatile boolean stopWaiting;

    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate");

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // A null intent throws here and leaves macstr empty.
        try { macstr = intent.getStringExtra("mac"); } catch (Exception e) { macstr = ""; }
        alert = true;
        // The timer is created before the first MainTask call, so an onDestroy triggered by a
        // failing first attempt has a timer to cancel.
        timer = new Timer();
        // This first attempt runs on the main thread, as onStartCommand does. Later attempts run
        // on the Timer's thread.
        try { MainTask(); } catch (Exception ex) { }

        // Retries MainTask every 5000 ms, with the first run immediate. Each retry returns at once
        // while startconn is true. A failed first attempt has already cancelled the timer through
        // onDestroy(), so schedule throws and nothing is retried.
        try { timer.schedule(new UpdateTimeTask(), 0, 5000); } catch (Exception ex) { }
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        // Closes the helper's GATT connection. ConnectionStart also calls onDestroy directly on
        // failure, which leaves the service itself running until the activity calls stopService.
        if (helper!=null)
            helper.DisconnectGatt();

        try { timer.cancel(); } catch (Exception ex) {}
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public IBinder onBind(Intent arg0) {
        Log.d(TAG, "onBind");
        return null;
    }

    BLEMiBand2Helper helper=null;

    void MainTask()
    {
        if (!startconn) {
            stopWaiting = false;
            // A fresh helper replaces the previous one on every attempt made while not connected;
            // the previous one's GATT client is closed first, so it neither lingers nor calls back.
            if (helper!=null)
                helper.DisconnectGatt();
            helper = new BLEMiBand2Helper(this, handler);
            helper.addListener(this);

            helper.findBluetoothDevice(myBluetoothAdapter, macstr); // find device
            helper.ConnectToGatt();
            Log.d(TAG, "CONNECT:" + helper.isConnected());

            // Busy-waits up to 3000 ms and ends early once onConnect sets stopWaiting. Because of
            // Math.abs, a backward clock step of 3 s also ends the wait.
            Long tsLong = Calendar.getInstance().getTimeInMillis();
            Long tsLong2 = Calendar.getInstance().getTimeInMillis();
            while (Math.abs(tsLong - tsLong2) < 3000 && !stopWaiting) {
                tsLong2 = Calendar.getInstance().getTimeInMillis();
            } // cool down

            ConnectionStart();


        }
    }


    /**
     * Sets stopWaiting after 10 s, ending whichever spin is running. stopWaitingAfter1500ms does
     * the same after 1.5 s.
     */
    public void stopWaitingAfter10s()
    {
        Log.d(TAG, "Thread");
        new Thread() {
            public void run() {
                Log.d(TAG, "Run");
                try {
                    Log.d(TAG, "wait 0");
                    Thread.sleep(10000);       // 10 sec;
                    Log.d(TAG, "wait 1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even when the sleep is interrupted.
                stopWaiting = true;
                Log.d(TAG, "Run off");
            }
        }.start();
    }

    public void stopWaitingAfter1500ms()
    {
        Log.d(TAG, "Thread");
        new Thread() {
            public void run() {
                Log.d(TAG, "Run2");
                try {
                    Log.d(TAG, "wait2 0");
                    Thread.sleep(1500);       // 1.5 sec;
                    Log.d(TAG, "wait2 1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopWaiting = true;
                Log.d(TAG, "Run off2");
            }
        }.start();
    }


    void ConnectionStart()
    {
        if (!startconn) {
            Log.d(TAG, "CONNECT:" + helper.isConnected());

            if (helper.isConnected()) {
                // startconn is set before the long waits, so timer runs that arrive meanwhile
                // return at once instead of building a new helper.
                startconn = true;
                stopWaiting = false;
                Long tsLong = Calendar.getInstance().getTimeInMillis();
                Long tsLong2 = Calendar.getInstance().getTimeInMillis();
                // The first two waits end early when stopWaiting is set; the 500 ms and 1000 ms
                // waits always run in full.
                while (Math.abs(tsLong - tsLong2) < 2500 && !stopWaiting) {
                    tsLong2 = Calendar.getInstance().getTimeInMillis();
                } // cool down

                // The subscription is requested three times, 1 s and then 0.5 s apart. Without
                // early wake-ups, the waits after connecting add up to 2500 + 1000 + 500 + 1000 =
                // 5000 ms before the vibration and the broadcast.
                helper.getNotificationsWithDescriptor(Consts.UUID_SERVICE_MIBAND_SERVICE, Consts.UUID_BUTTON_TOUCH, Consts.UUID_DESCRIPTOR_UPDATE_NOTIFICATION);

                stopWaiting = false;
                tsLong = Calendar.getInstance().getTimeInMillis();
                tsLong2 = Calendar.getInstance().getTimeInMillis();
                while (Math.abs(tsLong - tsLong2) < 1000 && !stopWaiting) {
                    tsLong2 = Calendar.getInstance().getTimeInMillis();
                } // cool down

                helper.getNotificationsWithDescriptor(Consts.UUID_SERVICE_MIBAND_SERVICE, Consts.UUID_BUTTON_TOUCH, Consts.UUID_DESCRIPTOR_UPDATE_NOTIFICATION);
                tsLong = Calendar.getInstance().getTimeInMillis();
                tsLong2 = Calendar.getInstance().getTimeInMillis();
                while (Math.abs(tsLong - tsLong2) < 500) {
                    tsLong2 = Calendar.getInstance().getTimeInMillis();
                } // cool down
                helper.getNotificationsWithDescriptor(Consts.UUID_SERVICE_MIBAND_SERVICE, Consts.UUID_BUTTON_TOUCH, Consts.UUID_DESCRIPTOR_UPDATE_NOTIFICATION);

                tsLong = Calendar.getInstance().getTimeInMillis();
                tsLong2 = Calendar.getInstance().getTimeInMillis();
                while (Math.abs(tsLong - tsLong2) < 1000) {
                    tsLong2 = Calendar.getInstance().getTimeInMillis();
                } // cool down


                // Vibrates only when this is not a reconnect after a disconnect; alert is restored
                // right after.
                if (alert)
                    helper.writeData(Consts.UUID_SERVICE_VIBRATE, Consts.UUID_CHAR_ALERT_LEVEL, Consts.VIBRATION_EMAIL);

                Intent intent
                        = new Intent();
                intent.setAction("com.teldavik.action.ServiceUpdate");
                sendBroadcast(intent);
                alert = true;
            } else {
                Log.d(TAG, "NOT CONNECT. DESTROY. ");
                // Only a first attempt, with alert still true, gives up: it broadcasts
                // ServiceDestroy and disconnects. After a disconnect alert is false, so a failure
                // does nothing and the timer tries again 5 s later.
                if (alert)
                {
                    Intent intent
                            = new Intent();
                    intent.setAction("com.teldavik.action.ServiceDestroy");
                    sendBroadcast(intent);
                    onDestroy();
                }
            }
        }
    }

    public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    /**
     * Wakes any running spin, clears startconn so timer runs reconnect, and clears alert. After a
     * 500 ms spin, ConnectionStart resubscribes if the helper still reports a connection;
     * otherwise nothing happens until the next timer run.
     */
    public void onDisconnect() {
        stopWaiting = true;
        Log.d(TAG, "ON DISCONNECT.");
        startconn = false;
        alert = false;
        Long tsLong = Calendar.getInstance().getTimeInMillis();
        Long tsLong2 = Calendar.getInstance().getTimeInMillis();
        while (Math.abs(tsLong - tsLong2) < 500)
            tsLong2 = Calendar.getInstance().getTimeInMillis();


        ConnectionStart();
    }
    /**
     * Only wakes the spin in MainTask, so ConnectionStart can run before the full 3 s have passed.
     */
    public void onConnect() {
        stopWaiting = true;
        Log.d(TAG, "ON CONNECT.");
    }
    /**
     * Only button-touch changes are handled. The broadcast and the reply vibration are posted to
     * the main handler, and a missing "sw1" key counts as on.
     */
    public void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final UUID alertUUID = characteristic.getUuid();
        if (alertUUID.equals(Consts.UUID_BUTTON_TOUCH)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Press Key. " + alertUUID.toString());
                    Intent intent = new Intent();
                    intent.setAction("com.teldavik.action.CAMERA");
                    sendBroadcast(intent);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String sw1 = sharedPreferences.getString("sw1", "on");

                    if (sw1.equals("on"))
                        helper.writeData(Consts.UUID_SERVICE_VIBRATE, Consts.UUID_CHAR_ALERT_LEVEL, Consts.VIBRATION_EMAIL);
                }
            });
        }
    }
    public void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }


    /**
     * Timer runs its tasks one at a time on a single thread, so attempts never overlap. The
     * exception is swallowed because an exception escaping a TimerTask would end the Timer and
     * stop all retries.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            Log.d(TAG, "TIMER");
            try { MainTask(); } catch (Exception ex) {
           }
        }
    }

}
