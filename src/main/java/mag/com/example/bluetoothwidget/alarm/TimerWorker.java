/*
 * Runs as a WorkManager job: when a battery check interval is set and a phone or headset counts as
 * connected, it starts BatteryBTService for the saved headset address and queues the next one-time
 * run of itself, so the checks form a chain that renews itself. The connection flags, the headset
 * address and the interval come from default shared preferences through loadPreferences, which
 * doWork calls before anything reads them. A run that finds the interval at 0 or neither flag set
 * schedules nothing, and the chain ends there.
 */
package mag.com.example.bluetoothwidget.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.alarm.AlarmScheduler;
import speech.SpeakTask;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

public class TimerWorker extends Worker {
    /**
     * Interval setting read from batt_time_up: 0 turns the chain off, and a positive value picks
     * the delay in doWork.
     */
    public int battTimeUp = 0;
    /**
     * Null until loadPreferences runs, which turns a missing preference into an empty string;
     * startBatteryService and stopBatteryService call equals on it, so loadPreferences must run
     * first.
     */
    public static String headsetAddress;

    /**
     * Static, so values loaded by one run stay visible to later runs in the same process; doWork
     * queries live Bluetooth state only while both flags are false.
     */
    public static boolean headsetConnected = false;
    public static boolean phoneConnected = false;

    public static Context appContext;

    public TimerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        TimerWorker.appContext = context;
    }

    public void saveConnectionState(Context context)
    {
        boolean phone = false;
        // Only STATE_CONNECTED sets the flag, so connecting or disconnecting counts as not
        // connected; the HEADSET profile below is checked the same way.
        int phoneState = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
        if (phoneState != BluetoothProfile.STATE_DISCONNECTED) {
            if (phoneState == BluetoothProfile.STATE_CONNECTED) {
                phone = true;
            }
        }

        boolean headset = false;
        int headsetState = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
        if (headsetState != BluetoothProfile.STATE_DISCONNECTED)
        {
            if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                headset = true;
            }
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the loadPreferences call that follows in doWork already sees these values.
        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("connectHeadset",headset);
        editor.putBoolean("connectPhone",phone);
        editor.apply();
    }

    public final void loadPreferences(Context context)
    {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        headsetAddress = prefs.getString("btHeadAddress", "");
        battTimeUp = prefs.getInt("batt_time_up", 0);
        phoneConnected = prefs.getBoolean("connectPhone", false);
        headsetConnected = prefs.getBoolean("connectHeadset",false);
    }

    public void startBatteryService(Context context)
    {
        // Any running instance is stopped first, so the start below sends a fresh intent with
        // device.new set; both calls do nothing when no headset address is saved.
        stopBatteryService(getApplicationContext());
        if (!headsetAddress.equals("")) {
            Intent batteryIntent;
            try {
                // getRemoteDevice throws on a malformed address, and the empty catch swallows it,
                // so no service starts and SpeakTask.enabled keeps its old value.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headsetAddress);
                batteryIntent = new Intent();
                // From API 26 a background start must go through startForegroundService, and the
                // service then has to call startForeground, which it does in onStartCommand once
                // the device extra is present.
                if (Build.VERSION.SDK_INT >= 26) {
                    ComponentName cn = new ComponentName(getApplicationContext().getPackageName(), BatteryBTService.class.getName());
                    batteryIntent.putExtra("device.extra", device);
                    batteryIntent.putExtra("device.new", true);
                    androidx.core.content.ContextCompat.startForegroundService(getApplicationContext(), batteryIntent.setComponent(cn));
                }
                else {
                    getApplicationContext().startService(new Intent(getApplicationContext(), BatteryBTService.class)
                            .putExtra("device.extra", device).putExtra("device.new", true));
                }
                SpeakTask.enabled = true;
            }
            catch (Exception e) { }
        }
    }

    public void stopBatteryService(Context context)
    {
        if (!headsetAddress.equals("")) {
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headsetAddress);
                context.stopService( new Intent(context, BatteryBTService.class)
                        .putExtra("device.extra", device).putExtra("device.new", true));
            }
            catch (Exception e) { }
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public ListenableWorker.Result doWork() {
        TimerWorker.appContext = getApplicationContext();
        // Once a run has loaded a true flag, later runs in the same process skip this query and
        // reuse the stored values.
        if (!(headsetConnected || phoneConnected)) {
            saveConnectionState(TimerWorker.appContext);
        }
        loadPreferences(TimerWorker.appContext);
        // The service starts and the next run is queued only with a positive interval and at least
        // one connected flag; otherwise the method just returns success.
        if ((battTimeUp>0) && (headsetConnected || phoneConnected)) {
            startBatteryService(TimerWorker.appContext);
            // delay in seconds until the next run
            int seconds;
            // For example, a setting of 3 gives 600 seconds; 1, 2, 4 and 5 give 180, 300, 1200 and
            // 1800, and any other positive value falls back to 1200.
            switch (battTimeUp) {
                case 5:
                    seconds = 30 * 60;
                    break;
                case 4:
                    seconds = 20 * 60;
                    break;
                case 3:
                    seconds = 10 * 60;
                    break;
                case 2:
                    seconds = 5 * 60;
                    break;
                case 1:
                    seconds = 3 * 60;
                    break;
                default:
                    seconds = 20 * 60;
            }
            WorkRequest workRequest = new OneTimeWorkRequest.Builder(TimerWorker.class)
                    .setInitialDelay(seconds, TimeUnit.SECONDS)
                    .build();
            // The id of the most recently queued run is kept in AlarmScheduler.workId and
            // overwritten on every reschedule.
            AlarmScheduler.workId = workRequest.getId();
            WorkManager.getInstance(getApplicationContext())
                    .enqueue(workRequest);
        }
        // Success is returned on every path, including runs that schedule nothing.
        return ListenableWorker.Result.success();
    }
}
