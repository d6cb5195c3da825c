/*
 * Lets the user enter a band's hardware address and start or stop MiBand2Service, with the Start
 * and Stop buttons mirroring whether that service is running. onCreate restores the saved address
 * and vibration checkbox from default shared preferences and counts launches. If the address field
 * is still empty, it tries to fill it from already-connected GATT devices and then from a BLE
 * scan, matching on device name. It also starts an external health app's core service when that
 * app's process is absent, and builds a rating dialog that onClickStop shows on the fourth launch.
 * The service reports back through the ServiceDestroy and ServiceUpdate broadcasts, and both
 * receivers re-sync the buttons by asking ActivityManager whether the service is running.
 */
package com.teldavik.mibandselfie;

import FRmod.FirstRunModDialog;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    final String TAG="APP";
    public EditText text1;
    public CheckBox switch1;
    public TextView textInfo;
    /**
     * btnStart and btnStop are looked up only in ButtonsVisible and onClickStart, so they stay
     * null until one of those runs; onStart's call does this after onCreate.
     */
    public Button btnStart;
    public Button btnStop;
    public boolean CloseService=false;
    /**
     * Set true just before a Stop press so ServiceDestroyReceiver can tell a requested stop from a
     * failed connection. Only ServiceDestroyReceiver clears it, so a Stop press suppresses the
     * toast for the next destroy broadcast.
     */
    public boolean SendStopService=false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Launch counter, persisted as a decimal string under "KolRuns". After onCreate it holds this
     * launch's number, e.g. 4 on the fourth start, which is the value onClickStop checks for.
     */
    int KolRuns=0;

    /**
     * Both receivers are registered before the permission check can return early, so the
     * unregister calls in onDestroy always have something to remove.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FirstRunModDialog.ShowFRAlert(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        text1 = findViewById(R.id.editText);
        switch1 = findViewById(R.id.switch1);
        textInfo = findViewById(R.id.textViewInfo);

        IntentFilter ServiceDestroyFilter = new IntentFilter("com.teldavik.action.ServiceDestroy");
        this.registerReceiver(ServiceDestroyReceiver, ServiceDestroyFilter);
        IntentFilter ServiceUpdateFilter = new IntentFilter("com.teldavik.action.ServiceUpdate");
        this.registerReceiver(ServiceUpdateReceiver, ServiceUpdateFilter);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe;
        String mac = sharedPreferences.getString("mac", "");
        String sw1 = sharedPreferences.getString("sw1", "off");
        sharedPreferences.getString("Ver", "3");
        // The counter is read, incremented and committed before any other work, so every launch is
        // counted even when onCreate returns early below.
        KolRuns = Integer.parseInt(sharedPreferences.getString("KolRuns", "0"));
        spe = sharedPreferences.edit();
        KolRuns++;
        spe.putString("KolRuns", KolRuns+"");
        spe.commit();

        if (mac == null) mac = "";
        text1.setText(mac);

        // Only the exact string "on" checks the box. A missing key defaults to "off" here, while
        // the service treats a missing key as "on".
        if (sw1.equals("on")) {
            switch1.setChecked(true);
        } else
            switch1.setChecked(false);

        // Each toggle is committed at once, and the service reads "sw1" on every button press, so
        // a change applies to the next press without restarting the service.
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor spe;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (getApplicationContext());
                spe = sharedPreferences.edit();
                if (switch1.isChecked())
                    spe.putString("sw1", "on");
                else
                    spe.putString("sw1", "off");
                spe.commit();
            }
        });


        // Prefill step. It runs only while the address field is still empty, i.e. no address was
        // saved. A connected GATT device whose upper-cased name contains either matched substring
        // supplies the address, and its upper-cased name is saved under "Ver".
        BluetoothManager manager =(BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();

        try {
            List<BluetoothDevice> connectedDevices = manager.getConnectedDevices(BluetoothProfile.GATT_SERVER);

            for (BluetoothDevice device: connectedDevices) {
                Log.d(TAG, "Found connected device: " + device.getName() + "    " + device.getAddress());
                if (text1.getText().toString().equals("")) {
                    try {
                        // A device with no name throws here, and the inner catch skips it. The
                        // outer catch covers getConnectedDevices itself failing.
                        if (device.getName().toUpperCase().contains("BAND") || device.getName().toUpperCase().contains("AMAZFIT")) {
                            text1.setText(device.getAddress());
                            spe.putString("Ver", device.getName().toUpperCase());
                            spe.commit();
                        }
                    } catch (Exception ex) { }
                }
            }
        } catch (Exception ex) { }

        // Scan Bluetooth Devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // On Android 6 or later with neither location permission granted, onCreate ends here:
            // no scan starts, the external service is not started and builderYN is never built.
            return;
        }

        if (adapter != null && adapter.isEnabled()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                // The callback fires for as long as the scan runs and only fills the field while
                // it is empty, so the first matching address wins. The callback object is kept in
                // scanCallback because onDestroy must pass that same object to stopScan.
                mLEScanner = adapter.getBluetoothLeScanner();
                Log.d(TAG, "Scan Bluetooth Devices");

                mLEScanner.startScan(scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        text1 = findViewById(R.id.editText);
                        BluetoothDevice btDevice = result.getDevice();
                        try {
                            Log.d(TAG, btDevice.getName() + "   " + btDevice.getAddress());
                            if (text1.getText().toString().equals("")) {
                                if (btDevice.getName().toUpperCase().contains("BAND") || btDevice.getName().toUpperCase().contains("AMAZFIT"))
                                    text1.setText(btDevice.getAddress());
                            }
                        } catch (Exception ex) { }
                    }

                });
            }
        }


        // When the external app's process is missing, its core service is started by explicit
        // component name. The main thread then spins for 400 ms to give the process time to appear
        // before the second check. A failure to start is swallowed and ends in the toast.
        if (!isMiFitRunning()) {
            try {
                Intent miFitService = new Intent();
                miFitService.setComponent(new ComponentName("com.xiaomi.hm.health", "com.xiaomi.hm.health.device.service.HMCoreService"));
                startService(miFitService);
                Long tsLong = Calendar.getInstance().getTimeInMillis();
                Long tsLong2 = Calendar.getInstance().getTimeInMillis();
                while (Math.abs(tsLong - tsLong2) < 400) {
                    tsLong2 = Calendar.getInstance().getTimeInMillis();
                }
            } catch (Exception ex) { }

            if (!isMiFitRunning())
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.runMiFit), Toast.LENGTH_LONG).show();

        }

        // Rate
        builderYN = new AlertDialog.Builder(this);
        // The rating dialog is built here but shown only from onClickStop. Because of
        // setCancelable(false), back and outside touches do not dismiss it, so one of its two
        // buttons must be pressed.
        builderYN.setTitle("");
        builderYN.setMessage(getResources().getString(R.string.ratetext));
        builderYN.setPositiveButton(getResources().getString(R.string.rateyes),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        // Tries the store app's market scheme first. When no activity handles that
                        // scheme, it opens the same listing as a web page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.teldavik.mibandselfie")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.teldavik.mibandselfie")));
                    }
                }
            });
        builderYN.setNegativeButton(getResources().getString(R.string.rateno), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builderYN.setCancelable(false);

    }

    AlertDialog.Builder builderYN;
    /** The scan that onCreate starts, stopped in onDestroy. */
    BluetoothLeScanner mLEScanner;
    ScanCallback scanCallback;

    /**
     * Runs when the service broadcasts that its first connection attempt failed. By then the
     * service has only disconnected and cancelled its own timer, so stopService here is what
     * actually ends it.
     */
    private final BroadcastReceiver ServiceDestroyReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopService(new Intent(getApplicationContext(), MiBand2Service.class));
            ButtonsVisible();
            if (!SendStopService)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.incorrmac), Toast.LENGTH_LONG).show();
            SendStopService = false;
            Log.d(TAG, "Recive onDestroy");
        }
    };

    /**
     * Sent once the service has subscribed to button notifications. ButtonsVisible also replaces
     * the connecting label that onClickStart put on Stop.
     */
    private final BroadcastReceiver ServiceUpdateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ButtonsVisible();
            Log.d(TAG, "Recive update");
        }
    };


    @Override
    protected void onDestroy()
    {
        unregisterReceiver(ServiceDestroyReceiver);
        unregisterReceiver(ServiceUpdateReceiver);
        // stopScan throws when Bluetooth has been switched off meanwhile, which ended the scan.
        if (mLEScanner != null)
            try { mLEScanner.stopScan(scanCallback); } catch (Exception ex) { }
        super.onDestroy();
    }

    /**
     * Re-syncs the buttons each time the activity becomes visible, since the service can start or
     * stop while the activity is away.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ButtonsVisible();
    }


    /**
     * The field's text is saved as the address before the empty check, so an empty field also
     * clears the stored address.
     */
    public void onClickStart(View v)
    {
        try {
            btnStop = findViewById(R.id.btnStop);
            text1 = findViewById(R.id.editText);

            SharedPreferences.Editor spe;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (this);
            spe = sharedPreferences.edit();
            spe.putString("mac", text1.getText().toString());
            spe.commit();

            if (!text1.getText().toString().equals("")) {
                // ButtonsVisible must run before setText, because it resets the Stop label. The
                // connecting label then stays until the next ButtonsVisible call, typically from
                // ServiceUpdateReceiver.
                startService(new Intent(this, MiBand2Service.class).putExtra("mac", text1.getText().toString()));
                ButtonsVisible();
                btnStop.setText(getResources().getString(R.string.ctng));
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.entwait), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) { }
    }

    public void onClickStop(View v)
    {
        try {
            SendStopService = true;
            stopService(new Intent(this, MiBand2Service.class));
            ButtonsVisible();
            // KolRuns equals 4 only on the fourth launch. Setting it to 5 limits the dialog to one
            // showing per launch. On the next launch, 4 is read from storage and incremented to 5,
            // so the check no longer matches.
            if (KolRuns == 4) {
                builderYN.show();
                KolRuns = 5;
            }
        } catch (Exception ex) { }
    }


    /**
     * Matches by fully qualified class name against every service ActivityManager reports.
     * ButtonsVisible relies on this rather than tracking the service state itself.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a running process whose name equals the external app's package name, logging each
     * process name while searching.
     */
    private boolean isMiFitRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo service : manager.getRunningAppProcesses()) {
            Log.d(TAG, service.processName);
            if (service.processName.equals("com.xiaomi.hm.health")) {
                return true;
            }
        }

        return false;
    }


    /**
     * Shows exactly one of Start and Stop, and always resets the Stop label to the plain stop
     * text.
     */
    void ButtonsVisible()
    {
        btnStop = findViewById(R.id.btnStop);
        btnStart = findViewById(R.id.btnStart);
        btnStop.setText(getResources().getString(R.string.stop));

        if (isMyServiceRunning(MiBand2Service.class)) {
            btnStart.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
        } else {
            btnStart.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a store listing with the same app-then-web fallback as the rating dialog. openLink2 to
     * openLink4 differ only in the package id.
     */
    public void openLink1(View v)
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=net.sourceforge.freecamera")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=net.sourceforge.freecamera")));
        }
    }

    public void openLink2(View v)
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.fgnm.baconcamera")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.fgnm.baconcamera")));
        }
    }

    public void openLink3(View v)
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=hu.kiti.development.camerademo")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=hu.kiti.development.camerademo")));
        }
    }

    public void openLink4(View v)
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.camera.at.circle")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.camera.at.circle")));
        }
    }
}
