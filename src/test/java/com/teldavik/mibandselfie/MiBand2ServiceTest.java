/*
 * Runs MiBand2Service against a BandStandIn band. Each test presses Start on MainActivity and
 * hands the intent it started to a ServiceController, so the service gets exactly the extras the
 * screen sends. A receiver registered before each test records every ServiceUpdate, ServiceDestroy
 * and CAMERA action in order, and count and waitFor read that list. Band events arrive through the
 * Bluetooth shadows, so idle() has to run before assertions for the work queued on the main
 * looper, broadcasts included, to happen.
 */
package com.teldavik.mibandselfie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teldavik.mibandselfie.MainActivityTest.MAC;
import static com.teldavik.mibandselfie.MainActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** The band link, started as the screen's Start button starts it. */
@RunWith(RobolectricTestRunner.class)
public class MiBand2ServiceTest {
    /**
     * Same single byte as Consts.VIBRATION_EMAIL, the value the band expects for one buzz.
     */
    static final byte[] ONE_BUZZ = {1};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends on the main looper, so the list only grows when the looper is drained.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.teldavik.action.ServiceUpdate");
        filter.addAction("com.teldavik.action.ServiceDestroy");
        filter.addAction("com.teldavik.action.CAMERA");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    ServiceController<MiBand2Service> startFromScreen(String mac) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.text1.setText(mac);
        a.btnStart.performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand passes flags 0 and start id 1; the following idle() delivers whatever the
        // connection attempt queued.
        ServiceController<MiBand2Service> service = Robolectric.buildService(MiBand2Service.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    int count(String action) {
        int n = 0;
        // Actions are matched in full after adding the prefix, so count("CAMERA") counts only
        // com.teldavik.action.CAMERA.
        for (String b : broadcasts) if (b.equals("com.teldavik.action." + action)) n++;
        return n;
    }

    void waitFor(String action, int n) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 seconds, for work done on the service's timer
        // thread; on timeout it returns quietly and leaves failure to the assertions that follow.
        for (int i = 0; i < 200 && count(action) < n; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void connectsSubscribesVibratesAndTurnsPressesIntoCamera() {
        BandStandIn band = new BandStandIn(MAC);
        ServiceController<MiBand2Service> service = startFromScreen(MAC);
        // Once the start command has run and the looper is idle, the service has connected,
        // enabled notifications and written one alert.
        assertTrue(band.subscribed());
        assertArrayEquals(ONE_BUZZ, band.takeAlert());
        assertEquals(1, count("ServiceUpdate"));

        // With sw1 never set, a press both broadcasts CAMERA and buzzes; takeAlert clears the
        // value, so the next check sees only new writes.
        band.press();
        idle();
        assertEquals(1, count("CAMERA"));
        assertArrayEquals(ONE_BUZZ, band.takeAlert());

        // The switch changes while the service runs and takes effect on the next press.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sw1", "off").commit();
        band.press();
        idle();
        assertEquals(2, count("CAMERA"));
        assertNull(band.takeAlert());
        service.destroy();
    }

    @Test
    public void unreachableBandOrMalformedAddressGivesUp() {
        // The well-formed address has no band in reach here and the malformed one fails when
        // resolved; each must end in exactly one ServiceDestroy and the incorrmac toast, and
        // clearing broadcasts keeps the count per address.
        for (String mac : new String[] {MAC, "not an address"}) {
            ShadowToast.reset();
            ServiceController<MiBand2Service> service = startFromScreen(mac);
            assertEquals(1, count("ServiceDestroy"));
            assertEquals(app.getString(R.string.incorrmac), ShadowToast.getTextOfLatestToast());
            service.destroy();
            broadcasts.clear();
        }
    }

    @Test
    public void droppedBandIsRetriedSilentlyAndStopClosesTheLink() throws Exception {
        BandStandIn band = new BandStandIn(MAC);
        ServiceController<MiBand2Service> service = startFromScreen(MAC);
        BluetoothGatt first = band.gatt;
        band.takeAlert();

        band.drop();
        // inReach is restored straight away, so the service's retry finds the band whenever its
        // timer fires.
        band.inReach = true;
        waitFor("ServiceUpdate", 2);
        // The retry opens a new gatt instead of reconnecting the old one, and the old one ends up
        // closed.
        assertNotSame(first, band.gatt);
        assertTrue(shadowOf(first).isClosed());
        assertTrue(band.subscribed());
        assertEquals(2, count("ServiceUpdate"));
        assertEquals(0, count("ServiceDestroy"));
        // A reconnection sends a second ServiceUpdate but, unlike the first connection, no alert.
        assertNull(band.takeAlert());

        service.destroy();
        assertTrue(shadowOf(band.gatt).isClosed());
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, so a
            // schedule that succeeds means destroy left the retry timer running.
            service.get().timer.schedule(new TimerTask() {
                public void run() {}
            }, 0);
            throw new AssertionError("the retry timer still runs");
        } catch (IllegalStateException cancelled) { }
    }
}
