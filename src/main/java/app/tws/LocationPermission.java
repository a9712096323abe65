/*
 * Starts TWSService only when the stored startLEService flag is on and the service's static
 * running flag is false, so a grant that arrives while it runs sends no second start.
 */
package app.tws;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.tws.TWSService;

public class LocationPermission {

    /**
     * Called once location is granted, when BLE scans can run: starts the scan service if the
     * user turned it on (startLEService) and it is not running yet.
     */
    public static void onGranted(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startLEService", false) && !TWSService.running) {
            // A service started this way must call startForeground soon after it starts, on
            // Android 8 and later.
            ContextCompat.startForegroundService(context, new Intent(context, TWSService.class));
        }
    }
}
