/*
 * Maps the HEADSET and A2DP connection-state broadcasts to one preference key each, and stores for
 * the saved headset whether the new state is CONNECTED. After the synchronous commit it redraws
 * both widget kinds and, when the main activity has registered, updates its headset tab and
 * profile page. It starts the battery alarm only on a connection.
 */
package mag.com.example.bluetoothwidget;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.alarm.AlarmScheduler;

/**
 * Tracks the saved headset's HEADSET and A2DP connections (connectHeadset, connectPhone), which
 * the widgets, the notification and the headset tab show. Broadcasts for other devices are
 * ignored.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Set by MainActivity.onStart; its profile page is refreshed on every change.
     */
    public static MainActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String key;
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            key = "connectHeadset";
        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            key = "connectPhone";
        } else {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (device == null || !device.getAddress().equals(prefs.getString("btHeadAddress", ""))) {
            return;
        }
        // Every other state, including CONNECTING, DISCONNECTING or a missing extra read as -1, is
        // stored as false.
        boolean connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED;
        // commit writes before returning, so the widget updates and page refresh that follow read
        // the new flag.
        prefs.edit().putBoolean(key, connected).commit();

        InfoWidget.updateWidgets(context);
        InfoWidgetBatsmall.updateWidgets(context);

        if (activity != null) {
            // 4546 makes the headset tab reload the connection flags and hide its progress.
            activity.sendProgressBroadcast(context, false);
            if (MainActivity.getThirdPage(activity) != null) {
                MainActivity.getThirdPage(activity).refresh();
            }
        }
        // A connection starts the battery timer chain (batt_time_up); OFF schedules nothing.
        if (connected) {
            new AlarmScheduler(context).schedule();
        }
    }
}
