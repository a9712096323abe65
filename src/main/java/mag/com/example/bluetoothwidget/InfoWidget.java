/*
 * Drives the main home-screen widget, which shows and toggles two Bluetooth audio profile
 * connections for one stored headset and has a power switch. The state lives in static fields that
 * loadState refills from the default SharedPreferences. updateWidgets draws that state into one
 * RemoteViews, attaches click broadcasts that come back to this class, and then notifies other
 * receivers. onReceive handles each click action: it toggles a profile through ProfileController,
 * starts or stops the BluetoothMusic service, opens MainActivity or starts a battery check, and
 * redraws around each change. Switching the power off ends with updateWidgets scheduling a process
 * exit.
 */
package mag.com.example.bluetoothwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.alarm.AlarmScheduler;

import app.bluetooth.ProfileController;

import java.util.Timer;
import java.util.TimerTask;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

public class InfoWidget extends AppWidgetProvider {

    /**
     * These are the click action strings. The PendingIntents below differ only by action, which is
     * enough for the system to keep them as separate intents even though all of them use request
     * code 0.
     */
    public static String actionPhone = "ActionReceiverPhone";
    public static String actionHeadset = "ActionReceiverHeadset";
    public static String actionSetting = "ActionReceiverSetting";
    public static String actionTws = "ActionReceiverTWS";
    public static String actionPower = "ActionReceiverPower";
    public static String actionBattery = "ActionReceiverBarety";
    public static String actionBoosterM = "ActionReceiverBoosterM";
    public static String actionBoosterP = "ActionReceiverBoosterP";
    public static String actionBoosterOpen = "ActionReceiverBoosterOpen";
    public static String actionBoosterUpdate = "ActionReceiverBoosterUpdate";

    /**
     * Static state shared by every instance and by other classes. loadState overwrites most of it
     * from preferences, so a change made here lasts only until the next load unless it is also
     * saved.
     */
    public static boolean headsetConnected = false;
    /**
     * A tap sets this flag, and the next render clears it right after showing the spinner once.
     */
    public static boolean progressVisible = false;
    public static boolean headsetProfile = false;
    public static boolean powerOn = true;
    public static boolean a2dpProfile = false;
    public static boolean phoneConnected = false;
    public static String headName;
    /**
     * False marks that power was just switched off; updateWidgets reacts to it once and sets it
     * back to true.
     */
    public static boolean restartPending = true;
    public static String headAddress;
    /**
     * Per-instance reentry guard for onReceive.
     */
    public boolean receiving = false;

    /**
     * Copies the profile switches, the power flag, the headset name and address, and both
     * connection flags into the statics. Defaults apply when a key is absent; for example headName
     * becomes "..." and powerOn becomes true.
     */
    public static void loadState(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        headsetProfile = shared.getBoolean("blPROFILE_HEADSET", false);
        a2dpProfile = shared.getBoolean("blPROFILE_A2DP", false);
        powerOn = shared.getBoolean("flagPower", true);
        headName = shared.getString("btHeadName", "...");
        headAddress = shared.getString("btHeadAddress", "00:00:5E:00:53:01");

        headsetConnected = shared.getBoolean("connectHeadset", false);
        phoneConnected = shared.getBoolean("connectPhone", false);

        shared.getBoolean("startLEService", false);


    }

    /**
     * Reloads state, builds one RemoteViews for the widgetmain layout and pushes it to every
     * instance of this provider. Any exception in the drawing part is swallowed, but the two
     * status broadcasts at the end are still sent.
     */
    public static void updateWidgets(Context context) {

        try {
            loadState(context);

            ComponentName widget = new ComponentName(context, InfoWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(widget);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
            updateViews.setTextViewText(R.id.textWidget, context.getString(R.string.widgwt1) + headName);

            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            // The theme index read here is also written into MainActivity's static field, so
            // drawing the widget changes that shared value.
            MainActivity.themeIndex = shared.getInt("mytheme", 0);

            // Themes 0 and 3 use the custom_dwidget background with near-white text (240,240,240).
            // Any other index uses custom_button_wd with dark text (50,50,50). Both use alpha 250.
            boolean themeDefault = MainActivity.themeIndex == 0 || MainActivity.themeIndex == 3;
            if (themeDefault) {
                updateViews.setInt(R.id.textWidget, "setBackgroundResource", R.drawable.custom_dwidget);
                updateViews.setInt(R.id.imgphone, "setBackgroundResource", R.drawable.custom_dwidget);
                updateViews.setInt(R.id.imgheadset, "setBackgroundResource", R.drawable.custom_dwidget);
                updateViews.setInt(R.id.imagePow, "setBackgroundResource", R.drawable.custom_dwidget);

                int color = Color.argb(250, 240, 240, 240);
                updateViews.setTextColor(R.id.textWidget, color);

            } else {
                updateViews.setInt(R.id.textWidget, "setBackgroundResource", R.drawable.custom_button_wd);
                updateViews.setInt(R.id.imgphone, "setBackgroundResource", R.drawable.custom_button_wd);
                updateViews.setInt(R.id.imgheadset, "setBackgroundResource", R.drawable.custom_button_wd);
                updateViews.setInt(R.id.imagePow, "setBackgroundResource", R.drawable.custom_button_wd);

                int color = Color.argb(250, 50, 50, 50);
                updateViews.setTextColor(R.id.textWidget, color);

            }

            // The spinner shows the value a tap set. The connection branches below then reset it
            // to false, so a later render hides it.
            if (progressVisible) {
                updateViews.setViewVisibility(R.id.progressBar1, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.progressBar1, View.GONE);
            }

            // The profile switches decide icon visibility first; the power-off branch further down
            // can still hide the icons.
            if (headsetProfile) {
                updateViews.setViewVisibility(R.id.imgheadset, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.imgheadset, View.GONE);
            }

            if (a2dpProfile) {
                updateViews.setViewVisibility(R.id.imgphone, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.imgphone, View.GONE);
            }


            // The icon images follow the stored connection flags, whether or not the icon is
            // visible.
            if (headsetConnected) {
                progressVisible = false;
                updateViews.setImageViewResource(R.id.imgheadset, R.drawable.headset_on);
            } else {
                progressVisible = false;
                updateViews.setImageViewResource(R.id.imgheadset, R.drawable.headset_off);
            }
            if (phoneConnected) {
                progressVisible = false;
                updateViews.setImageViewResource(R.id.imgphone, R.drawable.headphone_on);
            } else {
                progressVisible = false;
                updateViews.setImageViewResource(R.id.imgphone, R.drawable.headphone_off);
            }

            // With power off, the profile icons, spinner and title are all hidden, even if the
            // switches above made them visible, and only the power icon stays.
            if (powerOn) {
                updateViews.setImageViewResource(R.id.imagePow, R.drawable.power_on);
                updateViews.setViewVisibility(R.id.textWidget, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.imgheadset, View.GONE);
                updateViews.setViewVisibility(R.id.imgphone, View.GONE);
                updateViews.setViewVisibility(R.id.progressBar1, View.GONE);
                updateViews.setViewVisibility(R.id.textWidget, View.GONE);
                updateViews.setImageViewResource(R.id.imagePow, R.drawable.power_off);
            }

            // Errors from single instances are swallowed here. The batch call further down is the
            // one that carries the click intents attached after this loop.
            try {
                for (int i : appWidgetIds) {
                    try {
                        if (i > appWidgetIds.length) {
                            break;
                        }
                        manager.updateAppWidget(appWidgetIds[i], updateViews);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }

            // Each tappable view sends a broadcast with its own action back to this provider, and
            // onReceive handles it.
            Intent intentPhone = new Intent(context, InfoWidget.class);
            intentPhone.setAction(actionPhone);
            PendingIntent pendingIntentPhone = PendingIntent.getBroadcast(context, 0, intentPhone, 0);
            updateViews.setOnClickPendingIntent(R.id.imgphone, pendingIntentPhone);

            Intent intenttxtBatery = new Intent(context, InfoWidget.class);
            intenttxtBatery.setAction(actionBattery);
            PendingIntent pendingIntenttxtBatery = PendingIntent.getBroadcast(context, 0, intenttxtBatery, 0);
            updateViews.setOnClickPendingIntent(R.id.txtNotifBat, pendingIntenttxtBatery);

            Intent intent = new Intent(context, InfoWidget.class);
            intent.setAction(actionHeadset);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            updateViews.setOnClickPendingIntent(R.id.imgheadset, pendingIntent);

            Intent intentPowerOn = new Intent(context, InfoWidget.class);
            intentPowerOn.setAction(actionPower);
            PendingIntent pendingIntentPowerOn = PendingIntent.getBroadcast(context, 0, intentPowerOn, 0);
            updateViews.setOnClickPendingIntent(R.id.imagePow, pendingIntentPowerOn);


            Intent intentSetting = new Intent(context, InfoWidget.class);
            intentSetting.setAction(actionSetting);
            PendingIntent pendingIntentSetting = PendingIntent.getBroadcast(context, 0, intentSetting, 0);
            updateViews.setOnClickPendingIntent(R.id.textWidget, pendingIntentSetting);

            // This call updates all instances with the full views, click handlers included.
            manager.updateAppWidget(appWidgetIds, updateViews);

            // After power was switched off: kill the process shortly and cancel scheduled work
            if (!restartPending) {
                // Resetting the flag first makes the exit fire only once per power-off.
                restartPending = true;
                // The exit runs on the calling thread's looper 500 ms later, after the alarm work
                // below has already been cancelled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        System.exit(0);
                    }
                }, 500);
                new AlarmScheduler(context);
                AlarmScheduler.cancelWork(context);

            }

        } catch (Exception e) {
        }

        // Both broadcasts go out on every call, even after a swallowed drawing error. Their
        // btMessage codes are read by whatever receivers listen for these actions.
        Intent notificationIntent = new Intent("BTNotificationReceiver");
        try {
            notificationIntent.putExtra("btMessage", 4546);
            notificationIntent.putExtra("progress", true);
            context.sendBroadcast(notificationIntent);
        } catch (Exception ignored) {
        }
        Intent batteryIntent = new Intent("mag.com.batt.Message");
        try {
            batteryIntent.putExtra("btMessage", 7578);
            context.sendBroadcast(batteryIntent);
        } catch (Exception ignored) {
        }

    }


    /**
     * Saves the current powerOn and clears both connection flags with a blocking commit, so the
     * next loadState sees both profiles as disconnected.
     */
    public void resetConnections(Context context) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("flagPower", powerOn);
        editor.putBoolean("connectHeadset", false);
        editor.putBoolean("connectPhone", false);

        editor.commit();
    }

    /**
     * Stores the profile id of the last toggle; the callers here pass BluetoothProfile.A2DP or
     * BluetoothProfile.HEADSET.
     */
    public void saveProfileConnect(Context context, int data) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("profileConnect", data);
        editor.commit();
    }

    /**
     * Stores headset_status with a blocking commit. The phone branch writes true when it connects,
     * while the headset branch writes false when it connects.
     */
    public void saveHeadsetStatus(Context context, boolean data) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("headset_status", data);

        editor.commit();
    }

    /**
     * Returns true only for STATE_ON. A missing adapter, or a turning-on or turning-off state,
     * gives false.
     */
    public final boolean isBluetoothOn() {

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta == null) {
            return false;
        }
        if (bta.getState() == BluetoothAdapter.STATE_ON) {
            return true;
        } else {
            return false;
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Skips a broadcast that arrives while this instance is still inside onReceive; the flag
        // is cleared near the end.
        if (receiving) {
            return;
        }

        receiving = true;
        SystemClock.sleep(100);
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        ProfileController profileController;

        // Phone icon: the first redraw reloads the connection flags. The toggle runs only when
        // Bluetooth is on and the headset flag is false.
        if (intent.getAction().equals(actionPhone)) {
            updateWidgets(context);

            if (isBluetoothOn()) {

                if (!headsetConnected) {
                    progressVisible = true;
                    saveProfileConnect(context, BluetoothProfile.A2DP);

                    // The flag is re-read from preferences to choose the direction. False connects
                    // A2DP. True disconnects A2DP, then HEADSET, then profile 3, with 200 ms
                    // pauses and alarm work cancelled in between.
                    phoneConnected = shared.getBoolean("connectPhone", false);

                    profileController = new ProfileController(context);
                    if (!phoneConnected) {
                        BluetoothMusic.mediaPlaying = true;
                        saveHeadsetStatus(context, true);
                        profileController.connect(BluetoothProfile.A2DP);
                    } else {
                        BluetoothMusic.mediaPlaying = false;
                        saveHeadsetStatus(context, false);
                        profileController.disconnect(BluetoothProfile.A2DP);
                        SystemClock.sleep(200);
                        profileController.disconnect(BluetoothProfile.HEADSET);
                        AlarmScheduler mAlarmScheduler = new AlarmScheduler(context);
                        mAlarmScheduler.cancelWork(context);
                        SystemClock.sleep(200);
                        profileController.disconnect(3);

                    }


                }

            } else {
                // With Bluetooth off, the spinner is cleared and a toast is shown, and no profile
                // call is made.
                progressVisible = false;
                Toast.makeText(context, R.string.toast1, Toast.LENGTH_SHORT).show();
            }
            // This redraw shows the spinner if a toggle set it above.
            updateWidgets(context);
        }

        // Headset icon: mirrors the phone branch with the roles swapped. It acts only while the
        // phone flag is false and either connects HEADSET or disconnects HEADSET, then A2DP, then
        // profile 3.
        if (intent.getAction().equals(actionHeadset)) {
            updateWidgets(context);

            if (isBluetoothOn()) {

                if (!phoneConnected) {
                    saveProfileConnect(context, BluetoothProfile.HEADSET);
                    progressVisible = true;

                    headsetConnected = shared.getBoolean("connectHeadset", false);
                    profileController = new ProfileController(context);
                    if (!headsetConnected) {
                        saveHeadsetStatus(context, false);
                        profileController.connect(BluetoothProfile.HEADSET);
                    } else {
                        saveHeadsetStatus(context, true);
                        profileController.disconnect(BluetoothProfile.HEADSET);
                        SystemClock.sleep(200);
                        profileController.disconnect(BluetoothProfile.A2DP);
                        profileController.disconnect(3);
                    }
                }
            } else {
                progressVisible = false;
                Toast.makeText(context, R.string.toast1, Toast.LENGTH_SHORT).show();
            }
            updateWidgets(context);
        }

        if (intent.getAction().equals(actionPower)) {
            // Loading first makes powerOn reflect the stored flagPower rather than a stale static
            // value.
            loadState(context);

            // Power off: stops the music service, drops both profiles, saves flagPower false with
            // cleared connection flags, and then sets restartPending false so the redraw below
            // schedules the process exit.
            if (powerOn) {
                powerOn = false;
                Log.wtf("BluetoothMusic", "InfoWidget Stop service BluetoothMusic l-359");

                Intent intentStop = new Intent(context, BluetoothMusic.class);
                context.stopService(intentStop);

                ProfileController sPrStop = new ProfileController(context);
                sPrStop.disconnect(BluetoothProfile.HEADSET);
                SystemClock.sleep(200);
                sPrStop.disconnect(BluetoothProfile.A2DP);

                resetConnections(context);

                SharedPreferences shared2 = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = shared2.edit();

                editor.putBoolean("connectHeadset", false);
                editor.putBoolean("connectPhone", false);

                editor.apply();
                restartPending = false;

            } else {
                restartPending = true;
                powerOn = true;

                // From Android O on, this service is started through startForegroundService
                // instead of startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, BluetoothMusic.class));
                } else {
                    context.startService(new Intent(context, BluetoothMusic.class));
                }

                // Power on also disconnects both profiles and clears the connection flags, so the
                // widget starts from a disconnected state.
                profileController = new ProfileController(context);
                profileController.disconnect(BluetoothProfile.HEADSET);
                SystemClock.sleep(200);
                profileController.disconnect(BluetoothProfile.A2DP);
                resetConnections(context);

            }
            updateWidgets(context);
        }

        if (intent.getAction().equals(actionSetting)) {

            // Closing system dialogs collapses the notification shade before MainActivity opens
            // with keystart 0.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent intent1 = new Intent();
            intent1.setClass(context, MainActivity.class);
            intent1.putExtra("keystart", 0);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
            updateWidgets(context);
        }

        // Battery tap: resolves the stored headset address to a device and, one second later on a
        // Timer thread, starts BatteryBTService with that device and device.new set to true. A
        // null adapter, or an address that getRemoteDevice rejects, throws inside the try and
        // skips the check.
        if (intent.getAction().equals(actionBattery)) {

            loadState(context);
            try {
                final BluetoothDevice device;
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                device = bluetoothAdapter.getRemoteDevice(headAddress);

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device)
                                .putExtra("device.new", true));
                        // Cancelling inside the task ends the thread of this one-shot timer.
                        timer.cancel();
                    }
                }, 1000);

            } catch (Exception ignored) {
            }

            updateWidgets(context);
        }

        // super.onReceive then routes the standard widget broadcasts, such as updates, to
        // onUpdate.
        receiving = false;
        super.onReceive(context, intent);
    }

    /**
     * System-driven updates ignore the passed ids and redraw every instance through updateWidgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgets(context);
    }

}
