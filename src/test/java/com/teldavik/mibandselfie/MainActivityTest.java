/*
 * Drives MainActivity under Robolectric and checks what the screen stores in the default shared
 * preferences, which services and activities it starts or stops, and which dialogs and toasts it
 * shows. Each test first arranges shadows (preferences, granted permissions, connected or scanned
 * devices, running services or processes, resolvable intents) and then builds the activity afresh.
 * Started and stopped services and started activities are read back in order from the application
 * shadow's queues. Broadcasts sent to the activity take effect only after idle() drains the main
 * looper.
 */
package com.teldavik.mibandselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MiBand2ServiceTest imports this address too, so both test classes name the same remote
     * device.
     */
    static final String MAC = "C8:0F:10:00:00:01";
    final Application app = RuntimeEnvironment.getApplication();

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so everything the activity
        // does at launch has happened by the time it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    BluetoothDevice device(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        return device;
    }

    static void idle() {
        // Runs every task queued on the main looper, including broadcast delivery to registered
        // receivers and work posted there from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the running-service list that the activity manager reports; called with no
     * arguments, it reports none.
     */
    void setRunning(ActivityManager.RunningServiceInfo... services) {
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        Collections.addAll(list, services);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    View link(MainActivity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Links are found by their visible label text, not by id; found.get(0) throws
        // IndexOutOfBoundsException if no view shows the label.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void launchShowsSavedSettingsCountsRunsAndFirstRunAlertOnce() {
        // sw1 holds the strings "on" and "off", not a boolean.
        prefs().edit().putString("mac", MAC).putString("sw1", "on").commit();
        MainActivity a = launch();
        Dialog firstRun = ShadowDialog.getLatestDialog();
        assertTrue(firstRun.isShowing());
        assertEquals(MAC, a.text1.getText().toString());
        assertTrue(a.switch1.isChecked());
        // KolRuns is a launch counter kept as a string: the first launch stores "1" and the second
        // "2".
        assertEquals("1", prefs().getString("KolRuns", null));

        launch();
        // The second launch shows no new dialog, because FRshown was already committed by the
        // first.
        assertSame(firstRun, ShadowDialog.getLatestDialog());
        assertEquals("2", prefs().getString("KolRuns", null));
    }

    @Test
    public void vibrateCheckboxSavesAtOnce() {
        MainActivity a = launch();
        assertFalse(a.switch1.isChecked());
        // Each click writes at once, without pressing Start: from unchecked, one click stores "on"
        // and the next stores "off".
        a.switch1.performClick();
        assertEquals("on", prefs().getString("sw1", null));
        a.switch1.performClick();
        assertEquals("off", prefs().getString("sw1", null));
    }

    @Test
    public void connectedBandFillsEmptyFieldAndSavesItsName() {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device already connected in the GATT server profile fills the field without any scan,
        // and Ver stores the device's name in upper case.
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device("Mi Band 2"));
        assertEquals(MAC, launch().text1.getText().toString());
        assertEquals("MI BAND 2", prefs().getString("Ver", null));
    }

    @Test
    public void scannedBandFillsEmptyFieldOnlyWithLocationAndBluetoothUntilScreenCloses() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device("Amazfit Bip"), null, -50, 0));
        // With Bluetooth on but no location permission, the scan result is not used and the field
        // stays empty.
        assertEquals("", launch().text1.getText().toString());

        grantLocation();
        // The permission granted just above is held by the application shadow, so this second
        // activity sees it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MAC, controller.get().text1.getText().toString());
        controller.pause().stop().destroy();
        // Pausing, stopping and destroying the screen must leave no scan callback registered with
        // the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void miFitCoreServiceIsStartedWhenNotRunning() {
        grantLocation();
        launch();
        // With location granted and no matching process running, the screen starts the other app's
        // core service by its explicit component and shows the runMiFit toast.
        assertEquals(new ComponentName("com.xiaomi.hm.health", "com.xiaomi.hm.health.device.service.HMCoreService"),
                shadowOf(app).getNextStartedService().getComponent());
        assertEquals(app.getString(R.string.runMiFit), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A running process with that package name counts as already running.
        ActivityManager.RunningAppProcessInfo miFit = new ActivityManager.RunningAppProcessInfo();
        miFit.processName = "com.xiaomi.hm.health";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(miFit));
        launch();
        // The first read emptied the queue, so null here means the second launch started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void startSavesAddressAndStartsServiceWithIt() {
        MainActivity a = launch();
        a.text1.setText(MAC);
        a.btnStart.performClick();
        assertEquals(MAC, prefs().getString("mac", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MiBand2Service.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra("mac"));
        // Once the service has been requested, the Stop button shows the connecting text.
        assertEquals(a.getString(R.string.ctng), a.btnStop.getText().toString());
    }

    @Test
    public void startWithEmptyFieldClearsAddressAndAsksForOne() {
        prefs().edit().putString("mac", MAC).commit();
        MainActivity a = launch();
        a.text1.setText("");
        a.btnStart.performClick();
        // An empty field overwrites the saved address with an empty string rather than keeping the
        // old one.
        assertEquals("", prefs().getString("mac", null));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(a.getString(R.string.entwait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopOnFourthLaunchAsksOnceForRatingAndOpensStore() {
        // A stored "3" is raised on this launch to "4", the count at which Stop asks for a rating.
        prefs().edit().putString("KolRuns", "3").commit();
        grantLocation();
        MainActivity a = launch();
        a.btnStop.performClick();
        assertEquals(MiBand2Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() lets whatever the click queued on the main looper run before the started activity
        // is read.
        idle();
        assertEquals(Uri.parse("market://details?id=com.teldavik.mibandselfie"), shadowOf(app).getNextStartedActivity().getData());

        a.btnStop.performClick();
        // A second Stop press shows no second rating dialog.
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void buttonsFollowServiceStateOnUpdateAndOnStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertEquals(View.VISIBLE, a.btnStart.getVisibility());
        assertEquals(View.GONE, a.btnStop.getVisibility());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MiBand2Service.class);
        // The service counts as running when the activity manager lists its component;
        // ServiceUpdate makes the screen check again and swap the buttons.
        setRunning(running);
        app.sendBroadcast(new Intent("com.teldavik.action.ServiceUpdate"));
        idle();
        assertEquals(View.GONE, a.btnStart.getVisibility());
        assertEquals(View.VISIBLE, a.btnStop.getVisibility());

        setRunning();
        // Restarting runs onStart, which checks again against the now empty list and brings Start
        // back with no broadcast.
        controller.pause().stop().restart().start();
        assertEquals(View.VISIBLE, a.btnStart.getVisibility());
    }

    @Test
    public void failedConnectionStopsServiceAndToastsUnlessStopWasPressed() {
        MainActivity a = launch();
        // ServiceDestroy with no Stop press counts as a failed connection: the service is stopped
        // and the incorrmac toast is shown.
        app.sendBroadcast(new Intent("com.teldavik.action.ServiceDestroy"));
        idle();
        assertEquals(MiBand2Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(a.getString(R.string.incorrmac), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        a.btnStop.performClick();
        // After Stop, the same broadcast is taken as an ordinary end and shows no toast.
        app.sendBroadcast(new Intent("com.teldavik.action.ServiceDestroy"));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraLinksOpenTheirStorePages() {
        MainActivity a = launch();
        int[] labels = {R.string.link1, R.string.link2, R.string.link3, R.string.link4};
        // Labels and package ids pair by index.
        String[] ids = {"net.sourceforge.freecamera", "com.fgnm.baconcamera", "hu.kiti.development.camerademo", "com.camera.at.circle"};
        for (int i = 0; i < labels.length; i++) {
            link(a, labels[i]).performClick();
            assertEquals(Uri.parse("market://details?id=" + ids[i]), shadowOf(app).getNextStartedActivity().getData());
        }
    }

    @Test
    public void cameraLinkFallsBackToHttpsWithoutMarket() {
        Uri https = Uri.parse("https://play.google.com/store/apps/details?id=net.sourceforge.freecamera");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https form resolves, to this browser entry; the market form resolves to
        // nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, https), browser);
        MainActivity a = launch();
        // With checkActivities(true), startActivity throws for an intent that no activity
        // resolves, so the market link fails and the https fallback is what gets started.
        shadowOf(app).checkActivities(true);
        link(a, R.string.link1).performClick();
        assertEquals(https, shadowOf(app).getNextStartedActivity().getData());
    }
}
