/*
 * Drives a small widget that shows the stored headset's battery as a percentage and a bar, and
 * starts a battery check on demand. updateWidgets draws static state loaded from the default
 * preferences and wires three click broadcasts back to this class. A battery tap registers for
 * level broadcasts, marks a check as running through saveStartWidget, and starts BatteryBTService
 * with the device. levelReceiver then draws the reported level or progress and clears the running
 * mark so the next tap is accepted. Every broadcast this provider receives also asks the adapter
 * to start discovery.
 */
package mag.com.example.bluetoothwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

public class InfoWidgetBatsmall extends AppWidgetProvider {


    /**
     * True while no battery check is running; a battery tap is ignored while it is false.
     */
    public static boolean startPending = true;
    public static String actionSetting = "ActionReceiversmSetting";
    public static String actionTimer = "ActionReceiversmTimer";
    public static String actionBattery = "ActionReceiversmBarety";


    /**
     * A nonzero value makes the next render skip the percentage once.
     */
    public static int suppressCount = 0;
    public static String headName, headAddress;
    /**
     * A batteryLevel of 110 or -1 is drawn as "??" with an empty bar. 110 is also the default when
     * levelBT is absent.
     */
    public static int batteryLevel;
    /**
     * The last progress value reported through levelReceiver.
     */
    public int lastProgress;


    /**
     * Returns the name from the last loadPrefs, or null before any load.
     */
    public static String getHeadName() {
        return headName;
    }

    /**
     * Refreshes the name, address and batteryLevel from preferences. Every render calls this, so a
     * level stored in the static elsewhere is replaced by levelBT.
     */
    public static void loadPrefs(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        headName = shared.getString("btHeadName", "...");
        headAddress = shared.getString("btHeadAddress", "00:00:5E:00:53:01");
        batteryLevel = shared.getInt("levelBT", 110);

        shared.getBoolean("connectHeadset", false);
        shared.getBoolean("connectPhone", false);

    }

    /**
     * Builds the widgetsmall views from preferences and the theme, then pushes them to every
     * instance with three click broadcasts attached. Any exception drops the whole update
     * silently.
     */
    public static void updateWidgets(Context context) {

        try {

            loadPrefs(context);

            ComponentName widget = new ComponentName(context, InfoWidgetBatsmall.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = manager.getAppWidgetIds(widget);
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetsmall);

            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            MainActivity.themeIndex = shared.getInt("mytheme", 0);

            // Themes 0 and 3 use the custom_dwidget background with light text; any other index
            // uses custom_button_wd with dark text.
            boolean themeDefault = MainActivity.themeIndex == 0 || MainActivity.themeIndex == 3;
            if (themeDefault) {
                updateViews.setInt(R.id.relativclick, "setBackgroundResource", R.drawable.custom_dwidget);
                int color = Color.argb(250, 240, 240, 240);
                updateViews.setTextColor(R.id.textProcent, color);

            } else {
                updateViews.setInt(R.id.relativclick, "setBackgroundResource", R.drawable.custom_button_wd);
                int color = Color.argb(250, 50, 50, 50);
                updateViews.setTextColor(R.id.textProcent, color);
            }

            // Example: a check that just started sets suppressCount to 120. This render then skips
            // the text and bar, leaving the layout defaults, and resets the count to 0, so any
            // nonzero value skips exactly one render. Otherwise a level of 57 shows "57%" and a
            // bar at 57 of 100.
            if (suppressCount == 0) {
                if (batteryLevel != 110 && batteryLevel != -1) {
                    updateViews.setTextViewText(R.id.textProcent, batteryLevel + "%");
                    updateViews.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false);
                } else {
                    updateViews.setTextViewText(R.id.textProcent, "??");
                    updateViews.setProgressBar(R.id.progressBarToday, 100, 0, false);
                }
            } else {
                suppressCount = 0;
            }

            try {

                // Errors from single instances are swallowed; the batch call below carries the
                // click intents.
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

            // txtNotifBat starts a battery check, the background opens MainActivity with keystart
            // 0, and the percentage text opens it with keystart 2. The actions differ, so the
            // three intents with request code 0 stay distinct.
            Intent intenttxtBatery = new Intent(context, InfoWidgetBatsmall.class);
            intenttxtBatery.setAction(actionBattery);
            PendingIntent pendingIntenttxtBatery = PendingIntent.getBroadcast(context, 0, intenttxtBatery, 0);
            updateViews.setOnClickPendingIntent(R.id.txtNotifBat, pendingIntenttxtBatery);

            Intent intentSetting = new Intent(context, InfoWidgetBatsmall.class);
            intentSetting.setAction(actionSetting);
            PendingIntent pendingIntentSetting = PendingIntent.getBroadcast(context, 0, intentSetting, 0);
            updateViews.setOnClickPendingIntent(R.id.relativclick, pendingIntentSetting);

            Intent intentTimer = new Intent(context, InfoWidgetBatsmall.class);
            intentTimer.setAction(actionTimer);
            PendingIntent pendingIntentTimer = PendingIntent.getBroadcast(context, 0, intentTimer, 0);
            updateViews.setOnClickPendingIntent(R.id.textProcent, pendingIntentTimer);

            manager.updateAppWidget(appWidgetIds, updateViews);

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgets(context);
    }

    @Override
    public void onDeleted(final Context context, final int[] ids) {
        // Removing instances drops the level receiver from the application context. An
        // IllegalArgumentException for a receiver that isn't registered is swallowed.
        try {
            if (levelReceiver != null) {
                context.getApplicationContext().unregisterReceiver(levelReceiver);
                levelReceiver = null;
            }
        } catch (IllegalArgumentException ignored) {
        }

        super.onDeleted(context, ids);
    }

    @Override
    public void onDisabled(Context context) {
        // Same release as in onDeleted, run when the last instance goes away.
        try {
            if (levelReceiver != null) {
                context.getApplicationContext().unregisterReceiver(levelReceiver);
                levelReceiver = null;
            }
        } catch (IllegalArgumentException ignored) {
        }

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Drops any earlier registration held by this instance, then registers the field's current
        // value for mag.com.battery.Level on the application context. An IllegalArgumentException
        // from either call ends the block silently.
        try {
            if (levelReceiver != null) {
                context.getApplicationContext().unregisterReceiver(levelReceiver);
                levelReceiver = null;
            }
            IntentFilter f = new IntentFilter("mag.com.battery.Level");
            context.getApplicationContext().registerReceiver(levelReceiver, f);
        } catch (IllegalArgumentException ignored) {
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // Runs on every broadcast, updates included. The toast appears only when the call
            // throws, for example when the default adapter is null, and not when startDiscovery
            // merely returns false.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.startDiscovery();
        } catch (Exception e) {
            Toast.makeText(context, "turn on the bluetooth", Toast.LENGTH_SHORT).show();
        }

        if (actionTimer.equals(intent.getAction())) {

            Intent intent1 = new Intent();
            intent1.setClass(context, MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("keystart", 2);
            context.startActivity(intent1);

            updateWidgets(context);

        }
        if (actionSetting.equals(intent.getAction())) {

            Intent intent1 = new Intent();
            intent1.setClass(context, MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("keystart", 0);
            context.startActivity(intent1);

            updateWidgets(context);

        }

        if (actionBattery.equals(intent.getAction())) {

            // While a check is running the tap is swallowed; this return also skips
            // super.onReceive.
            if (!startPending) {
                return;
            }
            // An IllegalArgumentException from unregistering a receiver that isn't registered is
            // swallowed.
            try {
                if (levelReceiver != null) {
                    context.getApplicationContext().unregisterReceiver(levelReceiver);
                    levelReceiver = null;
                }
            } catch (IllegalArgumentException ignored) {
            }
            IntentFilter f = new IntentFilter("mag.com.battery.Level");
            context.getApplicationContext().registerReceiver(levelReceiver, f);

            // Marks the check as running, both in memory and in startwidget, and makes the next
            // render skip the percentage.
            startPending = false;
            saveStartWidget(context, true);
            loadPrefs(context);
            suppressCount = 120;
            try {
                final BluetoothDevice device;
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                device = bluetoothAdapter.getRemoteDevice(headAddress);

                // One second later, on a Timer thread, the service is started again, this time
                // with the device and device.new set to true. The start just below runs first and
                // carries no extras.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {

                        Intent runningIntent = new Intent();
                        Intent serviceIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            runningIntent.putExtra("device.extra", device);
                            runningIntent.putExtra("device.new", true);
                            serviceIntent = new Intent(context, BatteryBTService.class);
                        } else {
                            serviceIntent = new Intent(context, BatteryBTService.class);
                        }
                        context.startService(serviceIntent.putExtra("device.extra", device)
                                .putExtra("device.new", true));
                        timer.cancel();
                    }
                }, 1000);

                Intent runningIntent = new Intent(context, BatteryBTService.class);
                context.startService(runningIntent);

            } catch (Exception ignored) {
            }

            // This is the redraw that suppressCount skips.
            updateWidgets(context);

        }
        super.onReceive(context, intent);


    }

    /**
     * Writes startwidget with a blocking commit before flipping startPending.
     */
    public void saveStartWidget(Context context, boolean data) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("startwidget", data);
        editor.commit();
        // A battery tap waits while a check is running (startwidget true), and taps work again
        // once its result or failure has arrived.
        startPending = !data;
    }

    /**
     * Receives mag.com.battery.Level broadcasts and acts on btMessage: 7576 carries a level and
     * 7577 a progress value. Other codes are ignored.
     */
    public BroadcastReceiver levelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryIntent) {

            RemoteViews updateViews2 = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widgetsmall);
            updateViews2.setTextViewText(R.id.textWidget, getHeadName());

            int btMessage = batteryIntent.getIntExtra("btMessage", 0);

            if (btMessage == 7576) {

                // The level defaults to 0 when the extra is missing. Clearing the running mark
                // re-enables taps, and the full redraw then reads levelBT from preferences.
                batteryLevel = batteryIntent.getIntExtra("level", 0);
                try {
                    if (batteryLevel != 110 && batteryLevel != -1) {
                        updateViews2.setTextViewText(R.id.textProcent, batteryLevel + "%");
                        updateViews2.setProgressBar(R.id.progressBarToday, 100, batteryLevel, false);
                    } else {
                        updateViews2.setTextViewText(R.id.textProcent, "??");
                        updateViews2.setProgressBar(R.id.progressBarToday, 100, 0, false);
                    }
                } catch (Exception ignored) {
                }
                saveStartWidget(context, false);
                updateWidgets(context.getApplicationContext());
            }
            if (btMessage == 7577) {

                // A progress of -1 ends the check: taps are re-enabled and the widget is redrawn.
                // Any other value keeps "??" and an empty bar while the check goes on.
                lastProgress = batteryIntent.getIntExtra("progress", 0);
                try {
                    if (lastProgress == -1) {
                        updateViews2.setTextViewText(R.id.textProcent, "??");
                        updateViews2.setProgressBar(R.id.progressBarToday, 100, 0, false);
                        saveStartWidget(context, false);
                        updateWidgets(context.getApplicationContext());
                    } else {
                        updateViews2.setTextViewText(R.id.textProcent, "??");
                        updateViews2.setProgressBar(R.id.progressBarToday, 100, 0, false);
                    }
                } catch (Exception ignored) {
                }
                // Both progress cases end here. So even after a -1 redraw, the partial update
                // still sets "??" and the empty bar over it, along with the head name in
                // textWidget.
                ComponentName widget = new ComponentName(context, InfoWidgetBatsmall.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // A partial update keeps the background and click handlers the full one set.
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(widget), updateViews2);

            }

        }
    };

}
