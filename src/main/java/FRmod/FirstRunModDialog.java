/*
 * ShowFRAlert reads the FRshown boolean from the default shared preferences, treating a missing
 * value as false, and only when it is unset stores true and then shows an alert whose single OK
 * button has no listener of its own.
 */
package FRmod;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.teldavik.mibandselfie.R;

/**
 * How-to alert shown on the first launch only. A preference remembers that it was shown.
 */
public class FirstRunModDialog {
    static final String SHOWN = "FRshown";

    public static void ShowFRAlert(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sharedPreferences.getBoolean(SHOWN, false))
            return;
        // commit() writes the flag synchronously before show(), so a later launch finds it even if
        // this one ends while the alert is still open.
        sharedPreferences.edit().putBoolean(SHOWN, true).commit();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.frtext)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
