/*
 * Runs a foreground Android service that scans for Bluetooth LE advertisements, keeps those whose
 * manufacturer data starts with the byte 7, and decodes left pod, right pod and case battery
 * levels and charging flags from them. It then republishes the results as an app-local broadcast
 * and as an ongoing notification built from a custom layout. onStartCommand calls startScan, which
 * uses setBleScan (BluetoothLeScanner) on API 21 and up and setLeScan (LeScanCallback) below that;
 * both callbacks decode into the same instance fields. A receiver registered in onCreate stops or
 * restarts scanning on ACL and adapter state changes. Each decoded result re-arms a 3.5 s timeout
 * on the static handler, and when results stop, ScanResetTask broadcasts zeroed levels from a
 * background thread.
 */
package mag.com.example.bluetoothwidget.tws;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import bluetooth.BluetoothHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mag.com.example.bluetoothwidget.InfoWidget;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;

/**
 * Both scan callbacks are anonymous inner classes, so they read and write this service's fields
 * through the static accessors below, which take the service as their first argument.
 */
public final class TWSService extends Service {

    /**
     * Built during class initialization, so it is bound to the Looper of the thread that first
     * loads the class; timeoutTask is posted to and removed from this one handler.
     */
    public static Handler handler = new Handler();
    /**
     * Set in onStartCommand. Both scan callbacks drop every result while it is still null.
     */
    public Context appContext;
    /**
     * Set to true for 2.5 s after a bond request, so both callbacks ignore advertisements while
     * pairing starts.
     */
    public boolean ignoreScans;
    /**
     * Created lazily on the first setLeScan call and then reused, so the stop call passes the same
     * object that started the scan.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Created lazily on the first setBleScan call and reused, for the same reason: stopScan and
     * flushPendingScanResults must get the callback instance that was passed to startScan.
     */
    public ScanCallback scanCallback;
    /**
     * Chooses how a result is decoded: false selects the raw byte layout, true the hex-digit
     * layout. It is set again on each result according to modeAir.
     */
    public boolean airPods;
    /**
     * Payload of the last result that got past the duplicate check. An identical payload is still
     * broadcast but does not rebuild the notification.
     */
    public byte[] lastBleData;
    /**
     * Bond state of the last decoded device: true only when it reported BOND_BONDED and no pairing
     * branch below cleared it.
     */
    public boolean bonded;
    /**
     * Loaded from the "auto_Pair" preference, default false. It enables the automatic createBond
     * call for very close devices.
     */
    public boolean autoPair;
    /**
     * Loaded from "pop_upWin", default true. It lets a result launch the TwsWin activity.
     */
    public boolean popUpWin;
    /**
     * Loaded from "notifShow", default true. When false, showNotification and notifyUpdate post
     * nothing.
     */
    public boolean notifShow;
    /**
     * Loaded from "modeAir": 0 detects the layout from the device's service UUIDs, 1 forces the
     * byte layout, 2 forces the hex-digit layout. Any other value leaves airPods as it was on the
     * previous result.
     */
    public int modeAir;
    /**
     * Handles the InfoWidget.actionTws broadcast. It is re-created and registered on each onCreate
     * and unregistered in onDestroy.
     */
    public BroadcastReceiver closeReceiver;
    /**
     * Cleared by ScanResetTask.
     */
    public boolean busy;
    /**
     * True until a changed payload arrives and triggers showStartNotification. It is set back to
     * true by onStartCommand and by ScanResetTask, so the start notification is posted again after
     * a restart or a timeout.
     */
    public boolean firstScan = true;
    /**
     * Charging flags per pod and for the case. They are rewritten by whichever decoding path
     * handles the result.
     */
    public boolean leftCharging = false;
    public boolean rightCharging = false;
    public boolean caseCharging = false;
    /**
     * Set to true on every decoded result and sent as the "caseStat" extra. ScanResetTask reports
     * false instead.
     */
    public boolean caseSeen = false;
    /**
     * Guards the "Pairing" toast, so at most one is pending at a time. It is re-enabled when the
     * delayed toast is shown.
     */
    public boolean pairingToastAllowed = true;
    /**
     * Lookup table for toHex; a nibble value from 0 to 15 is the index of its uppercase digit.
     */
    public final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Assigned in startScan. setLeScan and setBleScan dereference it, so startScan must succeed
     * before either is called.
     */
    public BluetoothAdapter bluetoothAdapter;
    // Battery levels in percent; 127 marks an unknown level
    public int leftLevel;
    /**
     * Uses the same encoding as leftLevel. resetState sets all three levels to 0, not 127, so
     * after a reset they show as "0%" rather than "?".
     */
    public int rightLevel;
    public int caseLevel;
    /**
     * Raw byte 15 of the manufacturer data, written only by the byte-layout path; the hex-digit
     * path leaves it unchanged. Notifications test bits 0 and 3 with mask 9: a result of 8 picks a
     * case image from the pod charging flags, and 9 picks case0.
     */
    public int caseFlags;
    /**
     * Manufacturer data byte 1 in the byte-layout path. A value below 15 ends handling of that
     * result.
     */
    public int protocolVersion;
    /**
     * Listens for adapter state and ACL connect/disconnect broadcasts. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver stateReceiver;
    /**
     * Each decoded result removes this task and posts it again with a 3500 ms delay, so it runs
     * only after 3.5 s pass with no decoded result.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            scheduleReset(TWSService.this, 20);
        }
    };

    /**
     * bluetoothOn is static, so creating a service instance sets it to true for the whole class
     * before onCreate reads the real adapter state.
     */
    public TWSService() {
        ignoreScans = false;
        leScanCallback = null;
        scanCallback = null;
        airPods = false;
        lastBleData = null;
        bonded = false;
        autoPair = false;
        popUpWin = true;
        notifShow = true;
        modeAir = 0;
        stateReceiver = null;
        bluetoothOn = true;
    }

    /**
     * Requests bonding through the reflective createBond; any failure is swallowed there.
     */
    public static void bondDevice(TWSService service, BluetoothDevice bluetoothDevice) {
        service.createBond(bluetoothDevice);
    }

    /**
     * Rereads all four preferences into the fields. Both callbacks call it on every result, so
     * preference changes apply to the next advertisement without restarting the service.
     */
    public static void refreshSettings(TWSService target, Context context) {
        target.loadPreferences(context);
    }

    public static boolean isIgnoreScans(TWSService target) {
        return target.ignoreScans;
    }

    /**
     * Passes the hex string of the manufacturer data to parseLeftFirst, which reads the digit at
     * index 10.
     */
    public static boolean isLeftFirst(TWSService service, String hex) {
        return service.parseLeftFirst(hex);
    }

    /**
     * Setters in this group store the value and return it, so a caller can chain or test the
     * result.
     */
    public static boolean setIgnoreScans(TWSService target, boolean value) {
        target.ignoreScans = value;
        return target.ignoreScans;
    }

    public static byte[] setLastBleData(TWSService service, byte[] data) {
        service.lastBleData = data;
        return service.lastBleData;
    }

    public static String bytesToHex(TWSService service, byte[] data) {
        return service.toHex(data);
    }

    public static boolean isAirPodsDevice(TWSService target, BluetoothDevice bluetoothDevice) {
        return target.hasAirPodsUuid(bluetoothDevice);
    }

    public static boolean setAirPods(TWSService target, boolean value) {
        target.airPods = value;
        return target.airPods;
    }

    public static byte[] getLastBleData(TWSService target) {
        return target.lastBleData;
    }

    /**
     * Besides stopping the scan, resetState zeroes the three levels and sets bluetoothOn to false.
     */
    public static void stopScanning(TWSService target) {
        target.resetState();
    }

    /**
     * Read by stateReceiver to decide whether STATE_ON should restart the scan.
     */
    public static boolean isBluetoothOn() {
        return bluetoothOn;
    }

    public static boolean setBonded(TWSService target, boolean value) {
        target.bonded = value;
        return target.bonded;
    }

    public static boolean setBluetoothOn(boolean value) {
        bluetoothOn = value;
        return bluetoothOn;
    }

    /**
     * Does nothing visible when the adapter is missing or off, because startScan swallows that
     * failure.
     */
    public static void startScanning(TWSService target) {
        target.startScan();
    }

    public static boolean isPopUpWin(TWSService target) {
        return target.popUpWin;
    }

    public static int getModeAir(TWSService target) {
        return target.modeAir;
    }

    public static boolean isAirPods(TWSService target) {
        return target.airPods;
    }

    public static boolean isBonded(TWSService target) {
        return target.bonded;
    }

    public static boolean isAutoPair(TWSService target) {
        return target.autoPair;
    }

    /**
     * Masking with 0xFF removes sign extension before the nibbles are split. For example, byte -79
     * becomes 177 (0xB1), so 177 >>> 4 = 11 gives 'B' and 177 & 15 = 1 gives '1', producing "B1".
     * The output is always twice the input length and uppercase.
     */
    public final String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int i1 = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[i1 >>> 4];
            hexChars[i * 2 + 1] = hexArray[i1 & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        // Clears any notification left under id 117 before a new one is posted.
        notificationManager.cancel(117);
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "bttws";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.tws_notification_icon);
            notificationBuilder.setPriority(5);
            notificationBuilder.setContentTitle("TWS - AirPods");
            startForeground(117, notificationBuilder.build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.tws_notification_icon);
            notificationBuilder.setContentTitle("TWS - AirPods");
            notificationBuilder.setPriority(2);
        }

        try {
            // A fresh instance has no receiver yet; this only matters if onCreate runs with
            // closeReceiver already set.
            if (closeReceiver != null) {
                unregisterReceiver(closeReceiver);
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.tws_notif);
            Intent intent = new Intent();
            intent.setAction(InfoWidget.actionTws);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.laytws_notif, pendingIntent);
            // Handles a tap routed through InfoWidget.actionTws. It closes system dialogs, stores
            // keystart=3 both in preferences and as an extra, and opens MainActivity.
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver context,
            // not an activity.
            closeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    edit.putInt("keystart", 3);
                    edit.apply();
                    Intent activityIntent = new Intent(context, MainActivity.class);
                    activityIntent.putExtra("keystart", 3);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(InfoWidget.actionTws);
            registerReceiver(closeReceiver, intentFilter);

        } catch (Exception ignored) {
        }
        // Adapter on/off and ACL connect/disconnect are the events that can make the current scan
        // stale.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // On the first onCreate, stateReceiver is null and not registered, so the call throws; the
        // Throwable catch swallows that.
        try {
            unregisterReceiver(stateReceiver);
        } catch (Throwable ignored) {
        }

        stateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                String action = intent.getAction();
                if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {

                    // The MIN_VALUE default makes a missing extra match none of the state checks
                    // below.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);

                    // The scan is stopped as soon as the adapter starts going down.
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        TWSService.stopScanning(TWSService.this);
                        TWSService.setBluetoothOn(false);
                    }
                    // The scan restarts only if the service last saw Bluetooth off, which avoids a
                    // second start.
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (!TWSService.isBluetoothOn()) {
                            TWSService.startScanning(TWSService.this);
                        }
                        TWSService.setBluetoothOn(true);
                    }
                }
                // A restart is stop then start. stopScanning zeroes the levels and sets
                // bluetoothOn to false; startScan then starts a new scan only if the adapter is
                // on.
                if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                    TWSService.stopScanning(TWSService.this);
                    TWSService.startScanning(TWSService.this);
                }
                // ACL_DISCONNECT_REQUESTED is compared here but is not among the actions added to
                // intentFilter above.
                if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED") || action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED")) {
                    TWSService.stopScanning(TWSService.this);
                    TWSService.startScanning(TWSService.this);
                }
            }
        };
        try {
            registerReceiver(stateReceiver, intentFilter);
        } catch (Throwable ignored) {
        }
        try {
            // Seeds the flag from the real adapter state. If there is no adapter, the exception is
            // caught and the constructor's value stays.
            bluetoothOn = ((BluetoothManager) getSystemService("bluetooth")).getAdapter().isEnabled();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (stateReceiver != null) {
                unregisterReceiver(stateReceiver);
            }
        } catch (Exception ignored) {
        }

        try {
            if (closeReceiver != null) {
                unregisterReceiver(closeReceiver);
            }
        } catch (Exception ignored) {
        }
        // Set to true before resetState, which assigns false again on both of its paths.
        bluetoothOn = true;
        resetState();
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        notificationManager.cancel(117);
        // Static, so other classes can check whether the service is alive without holding a
        // reference to it.
        running = false;
        super.onDestroy();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed. appContext
        // must be set before scanning, because the callbacks drop every result while it is null.
        firstScan = true;
        appContext = getApplicationContext();
        running = true;
        // If Bluetooth is off, this start quietly fails. stateReceiver restarts the scan on
        // STATE_ON only while bluetoothOn is false.
        startScan();
        return START_STICKY;
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return super.startForegroundService(intent);
    }

    /**
     * Throws inside its own try when there is no adapter or it is disabled, so the call becomes a
     * no-op and the error is swallowed. Otherwise it stores the default adapter and starts the
     * scan path that fits the API level.
     */
    public final void startScan() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
            BluetoothAdapter bta = bluetoothManager.getAdapter();
            if (bta == null) {
                throw new Exception("No BT");
            }
            if (!bta.isEnabled()) {
                throw new Exception("BT Off");
            }
            // setLeScan and setBleScan use this field, not the local bta.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (Build.VERSION.SDK_INT >= 21) {
                setBleScan(true);
            } else {
                setLeScan(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keys and defaults: modeAir 0, auto_Pair false, pop_upWin true, notifShow true. The given
     * context's default SharedPreferences are read on each call.
     */
    public final void loadPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        modeAir = sp.getInt("modeAir", 0);
        autoPair = sp.getBoolean("auto_Pair", false);
        popUpWin = sp.getBoolean("pop_upWin", true);
        notifShow = sp.getBoolean("notifShow", true);
    }

    /**
     * Runs ScanResetTask on a new thread, so its raised thread priority and its broadcast do not
     * run on the handler's thread.
     */
    public void scheduleReset(final Context context, int timeout) {
        new Thread(new ScanResetTask(timeout)).start();
    }

    /**
     * Reloads preferences first, so a notifShow change takes effect at once. A level of 127 is
     * shown as "?", anything else as a percentage. For the case image, (caseFlags & 9) == 8
     * chooses by pod charging: both charging gives case1, only left gives case2, only right gives
     * case3, neither gives case4. A value of 9 gives case0, and 0 or 1 leave the layout's default
     * image. For example, caseFlags 40 gives 40 & 9 = 8, and 41 gives 9.
     */
    public void showNotification(Context context, String title, String text, Intent intent) {
        loadPreferences(context);
        if (!notifShow) {
            return;
        }
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.tws_notif);
        if (leftLevel != 127) {
            remoteViews.setTextViewText(R.id.leftPodText, leftLevel + "%");
        } else {
            remoteViews.setTextViewText(R.id.leftPodText, "?");
        }
        if (rightLevel != 127) {
            remoteViews.setTextViewText(R.id.rightPodText, rightLevel + "%");
        } else {
            remoteViews.setTextViewText(R.id.rightPodText, "?");
        }
        if (caseLevel != 127) {
            remoteViews.setTextViewText(R.id.podCaseText, caseLevel + "%");
        } else {
            remoteViews.setTextViewText(R.id.podCaseText, "?");
        }
        // The four checks are mutually exclusive, so exactly one image is set whenever this branch
        // runs.
        if ((caseFlags & 9) == 8) {
            if (leftCharging & rightCharging) {
                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case1);
            }
            if (leftCharging & !rightCharging) {
                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case2);
            }
            if (!leftCharging & rightCharging) {
                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case3);
            }
            if (!leftCharging & !rightCharging) {
                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case4);
            }
        }
        if ((caseFlags & 9) == 9) {
            remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case0);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "bttws";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.tws_notification_icon);
            notificationBuilder.setPriority(5);
            notificationBuilder.setContentTitle(title);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.tws_notification_icon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setPriority(2);
        }
        notificationBuilder.setContentText(text);
        // A single-intent back stack with request code 0 and FLAG_UPDATE_CURRENT. Later posts
        // reuse the same PendingIntent slot and replace its extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        // The same RemoteViews is used for the collapsed and expanded layouts, so both show
        // identical content.
        notificationBuilder.setCustomContentView(remoteViews);
        notificationBuilder.setCustomBigContentView(remoteViews);
        // Reuses id 117, replacing the foreground notification posted in onCreate.
        notificationManager.notify(117, notificationBuilder.build());

    }

    /**
     * Stores keystart=3 in the given context's preferences and on the launch intent, then posts
     * through showNotification. The notification text comes from contentTitle and contentText.
     */
    public void showStartNotification(Context context, String tickerText, String contentTitle, String contentText) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("keystart", 3);
        edit.apply();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("keystart", 3);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        showNotification(this, contentTitle, contentText, intent);
    }

    /**
     * Like showNotification, but it takes a RemoteViews already filled by a scan callback and uses
     * fixed title and text. It also returns early when notifShow is false and posts under id 117.
     */
    public void notifyUpdate(Intent intent, Context context, RemoteViews remoteViews) {
        loadPreferences(context);
        if (!notifShow) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "bttws";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.tws_notification_icon);
        notificationBuilder.setContentTitle("TWS or TwsWin");
        notificationBuilder.setContentText("get battery level");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationBuilder.setCustomContentView(remoteViews);
        notificationBuilder.setCustomBigContentView(remoteViews);
        notificationManager.notify(117, notificationBuilder.build());
    }

    /**
     * Starts or stops the pre-API-21 scan with a single lazily created callback. It needs
     * bluetoothAdapter to be set; when it is null, the call throws to the caller, and resetState
     * catches that.
     */
    public final void setLeScan(final boolean enable) {
        if (leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    // Results are dropped during the 2.5 s window after an auto-bond request.
                    if (TWSService.isIgnoreScans(TWSService.this)) {
                        return;
                    }
                    if (appContext == null) {
                        return;
                    }
                    refreshSettings(TWSService.this, TWSService.this.appContext);
                    // Every result blocks the delivering thread for 50 ms before it is processed.
                    SystemClock.sleep(50);
                    String deviceName = bluetoothDevice.getName();
                    try {
                        // Logs every record byte as a signed decimal under the tag "bLE" before
                        // any filtering.
                        String dump = "";
                        int index = 0;
                        int length = scanRecord.length;
                        while (index < length) {
                            dump = dump + " " + String.valueOf(scanRecord[index]);
                            index++;
                        }
                        Log.i("bLE", dump);
                        if (scanRecord == null) {
                            return;
                        }
                        // Weak signals are ignored: for example, -70 dBm is dropped and -60 dBm is
                        // kept.
                        if (rssi < -67) {
                            return;
                        }
                        // With the record layout described in the comment below, index 4 is the
                        // first manufacturer data byte, the same byte the newer path checks as
                        // manufacturerData[0].
                        if (scanRecord[4] != 7) {
                            return;
                        }
                        // Opens the pop-up only when it is enabled, not already showing, and
                        // MainActivity is not in the foreground. The activity is started from a
                        // service, so it needs FLAG_ACTIVITY_NEW_TASK.
                        if (TWSService.isPopUpWin(TWSService.this) && !TwsWin.isWindowShowing && !MainActivity.inForeground) {
                            Intent intent = new Intent(TWSService.this.appContext, TwsWin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            TWSService.this.startActivity(intent);
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                    // Mode 0 decides the layout per device from its cached service UUIDs, while
                    // modes 1 and 2 force a layout regardless of the device.
                    if (TWSService.getModeAir(TWSService.this) == 0) {
                        TWSService.setAirPods(TWSService.this, TWSService.isAirPodsDevice(TWSService.this, bluetoothDevice));
                    } else if (TWSService.getModeAir(TWSService.this) == 1) {
                        TWSService.setAirPods(TWSService.this, false);
                    } else if (TWSService.getModeAir(TWSService.this) == 2) {
                        TWSService.setAirPods(TWSService.this, true);
                    }
                    if (!TWSService.isAirPods(TWSService.this)) {
                        TWSService.setAirPods(TWSService.this, false);
                        try {
                            // A version below 15 returns from the whole callback. The timeout is
                            // then not re-armed and nothing is broadcast or shown for this result.
                            protocolVersion = scanRecord[5];
                            if (protocolVersion < 15) {
                                return;
                            }
                            // These are manufacturer data bytes 13, 12, 14 and 15 shifted by the
                            // four leading record bytes; the right pod comes before the left in
                            // the data.
                            leftLevel = scanRecord[17];
                            rightLevel = scanRecord[16];
                            caseLevel = scanRecord[18];
                            caseFlags = scanRecord[19];
                            // The high bit of each level byte flags charging
                            if (leftLevel < 0) {
                                leftCharging = true;
                                // Addition binds before &, so a negative byte is first made
                                // unsigned and then its high bit is dropped. For example, -100
                                // gives -100 + 256 = 156, and 156 & 127 = 28, so the level is 28%
                                // and charging is true. Non-negative bytes are used unchanged, and
                                // 127 displays as "?".
                                leftLevel = leftLevel + 256 & 127;
                            } else {
                                leftCharging = false;
                            }
                            if (rightLevel < 0) {
                                rightCharging = true;
                                rightLevel = rightLevel + 256 & 127;
                            } else {
                                rightCharging = false;
                            }
                            if (caseLevel < 0) {
                                caseCharging = true;
                                caseLevel = caseLevel + 256 & 127;
                            } else {
                                caseCharging = false;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    } else {
                        // This path does not update caseFlags, so the case image keeps the flags
                        // from the last byte-layout result.
                        TWSService.setAirPods(TWSService.this, true);
                        try {
                            // Levels are single hex digits in tens of percent
                            // The string drops the record's first four bytes (length, type and
                            // company id), so it holds the manufacturer data with the same indices
                            // as the newer path: 12 and 13 are the nibbles of scanRecord[10], 14
                            // and 15 those of scanRecord[11], and index 10, read by
                            // parseLeftFirst, is the high nibble of scanRecord[9].
                            String hex = TWSService.bytesToHex(TWSService.this, scanRecord).substring(8);
                            boolean leftFirst = TWSService.isLeftFirst(TWSService.this, hex);
                            // When parseLeftFirst is true, digit 12 is the left pod and digit 13
                            // the right; otherwise the two are swapped.
                            String leftDigit = leftFirst ? "" + hex.charAt(12) : "" + hex.charAt(13);
                            String rightDigit = TWSService.isLeftFirst(TWSService.this, hex) ? "" + hex.charAt(13) : "" + hex.charAt(12);
                            String caseDigit = "" + hex.charAt(15);
                            String chargeDigit = "" + hex.charAt(14);
                            // Each digit counts tens of percent, and anything above 100 becomes
                            // the 127 unknown marker. For example, '7' gives 70, 'A' gives 100,
                            // and 'B' gives 110, which becomes 127.
                            leftLevel = Integer.parseInt(leftDigit, 16) * 10;
                            if (leftLevel > 100) {
                                leftLevel = 127;
                            }
                            rightLevel = Integer.parseInt(rightDigit, 16) * 10;
                            if (rightLevel > 100) {
                                rightLevel = 127;
                            }
                            caseLevel = Integer.parseInt(caseDigit, 16) * 10;
                            if (caseLevel > 100) {
                                caseLevel = 127;
                            }
                            // The charge digit holds one bit each: bit 0 is left, bit 1 is right,
                            // bit 2 is case. For example, '5' (binary 101) means left and case are
                            // charging and right is not.
                            leftCharging = (Integer.parseInt(chargeDigit, 16) & 1) != 0;
                            rightCharging = (Integer.parseInt(chargeDigit, 16) & 2) != 0;
                            caseCharging = (Integer.parseInt(chargeDigit, 16) & 4) != 0;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                    // Removing before posting keeps a single pending timeout, so ScanResetTask
                    // fires only 3.5 s after the most recent decoded result.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 3500L);
                    try {
                        // A non-null name from BluetoothHelper replaces the name read from the
                        // device.
                        String resolvedName = BluetoothHelper.getDeviceName(bluetoothDevice);
                        if (resolvedName != null) {
                            deviceName = resolvedName;
                        }
                        String address = bluetoothDevice.getAddress();
                        int bondState = bluetoothDevice.getBondState();
                        boolean isBondedNow = false;
                        // Any state other than BOND_BONDED reports the device as not bonded.
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            isBondedNow = true;
                        }
                        TWSService.setBonded(TWSService.this, isBondedNow);
                        // Bonding is requested only for a very close device (above -40 dBm), with
                        // auto-pair on, a known name and no existing bond. Scans are then ignored
                        // for 2.5 s so repeated advertisements do not call createBond again.
                        if (rssi > -40 && isAutoPair(TWSService.this) && deviceName != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            Toast.makeText(TWSService.this, "Pairing canceled  " + deviceName, Toast.LENGTH_LONG).show();
                            bondDevice(TWSService.this, bluetoothDevice);
                            setBonded(TWSService.this, false);
                            setIgnoreScans(TWSService.this, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TWSService.setIgnoreScans(TWSService.this, false);
                                }
                            }, 2500L);
                        }
                        // While bonding is in progress, the device is reported as not bonded, and
                        // the toast is delayed 2.5 s with at most one pending.
                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                            if (pairingToastAllowed) {
                                pairingToastAllowed = false;
                                final String pairingName = deviceName;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TWSService.this, "Pairing  " + pairingName, Toast.LENGTH_LONG).show();
                                        pairingToastAllowed = true;
                                    }
                                }, 2500L);
                            }
                            TWSService.setBonded(TWSService.this, false);
                        }
                        caseSeen = true;
                        // The package restriction keeps the broadcast inside this app. Every
                        // decoded result is broadcast, including duplicates.
                        Intent intent = new Intent("mag.com.battery.tws");
                        try {
                            Intent intent2 = intent.putExtra("btTWSMessage", 4576);
                            intent2 = intent2.putExtra("levelR", rightLevel);
                            intent2 = intent2.putExtra("levelL", leftLevel);
                            intent2 = intent2.putExtra("levelC", caseLevel);
                            intent2 = intent2.putExtra("statR", rightCharging);
                            intent2 = intent2.putExtra("statL", leftCharging);
                            intent2 = intent2.putExtra("statC", caseCharging);
                            intent2 = intent2.putExtra("levelRssi", rssi);
                            intent2 = intent2.putExtra("leName", deviceName);
                            intent2 = intent2.putExtra("leAddress", address);
                            intent2 = intent2.putExtra("caseStat", caseSeen);
                            intent2 = intent2.putExtra("caseParam", caseFlags);
                            intent2 = intent2.putExtra("pairDev", TWSService.isBonded(TWSService.this));
                            intent2 = intent2.putExtra("isAirPods", TWSService.isAirPods(TWSService.this));
                            // On this path the extra carries the whole scan record; the API 21
                            // path sends only the manufacturer data.
                            intent2 = intent2.putExtra("ble_data", scanRecord);
                            intent2.setPackage(TWSService.this.getPackageName());
                            sendBroadcast(intent2);
                            // An identical payload ends handling here, so the notification is
                            // rebuilt only when the advertised bytes change. The first result is
                            // compared with null and always counts as new.
                            if (Arrays.equals(scanRecord, TWSService.getLastBleData(TWSService.this))) {
                                return;
                            }
                            TWSService.setLastBleData(TWSService.this, scanRecord);
                        } catch (Exception ignored) {
                            return;
                        }
                        // The first changed payload posts the start notification, which
                        // notifyUpdate then immediately replaces under the same id 117.
                        if (firstScan) {
                            TWSService.this.firstScan = false;
                            showStartNotification(TWSService.this, "TWS", "battery level", "starting");
                        }
                        Intent mainIntent = new Intent(TWSService.this, MainActivity.class);
                        mainIntent.setAction(Intent.ACTION_MAIN);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Repeats showNotification's level and case-image rules on a fresh
                        // RemoteViews, which is passed to notifyUpdate rather than built there.
                        RemoteViews remoteViews = new RemoteViews(TWSService.this.getPackageName(), R.layout.tws_notif);
                        if (TWSService.this.leftLevel != 127) {
                            remoteViews.setTextViewText(R.id.leftPodText, TWSService.this.leftLevel + "%");
                        } else {
                            remoteViews.setTextViewText(R.id.leftPodText, "?");
                        }
                        if (TWSService.this.rightLevel != 127) {
                            remoteViews.setTextViewText(R.id.rightPodText, TWSService.this.rightLevel + "%");
                        } else {
                            remoteViews.setTextViewText(R.id.rightPodText, "?");
                        }
                        if (TWSService.this.caseLevel != 127) {
                            remoteViews.setTextViewText(R.id.podCaseText, TWSService.this.caseLevel  + "%");
                        } else {
                            remoteViews.setTextViewText(R.id.podCaseText, "?");
                        }
                        if ((TWSService.this.caseFlags & 9) == 8) {
                            if (TWSService.this.leftCharging & TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case1);
                            }
                            if (TWSService.this.leftCharging & !TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case2);
                            }
                            if (!TWSService.this.leftCharging & TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case3);
                            }
                            if (!TWSService.this.leftCharging & !TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case4);
                            }
                        }
                        if ((TWSService.this.caseFlags & 9) == 9) {
                            remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case0);
                        }
                        TWSService.this.notifyUpdate(mainIntent, TWSService.this, remoteViews);
                    } catch (Throwable ignored) {
                    }
                }
            };
        }
        // The same callback object starts and stops the scan, which is what lets stopLeScan find
        // the running scan.
        if (enable) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Compares each service UUID the device reported against the two fixed UUIDs and returns at
     * the first match. getUuids returns null when the device has no cached service UUIDs, and that
     * case counts as no match.
     */
    public final boolean hasAirPodsUuid(BluetoothDevice bluetoothDevice) {
        ParcelUuid[] knownUuids = new ParcelUuid[]{
                ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"),
                ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")
        };
        ParcelUuid[] deviceUuids = bluetoothDevice.getUuids();
        if (deviceUuids == null) {
            return false;
        }
        int deviceCount = deviceUuids.length;
        for (int i = 0; i < deviceCount; ++i) {
            ParcelUuid target = deviceUuids[i];
            int knownIndex = 0;
            int knownCount = knownUuids.length;
            while (knownIndex < knownCount) {
                if (target.equals(knownUuids[knownIndex])) {
                    return true;
                }
                ++knownIndex;
            }
        }
        return false;
    }

    // Bit 1 of the hex digit at index 10 tells which pod is reported first
    public final boolean parseLeftFirst(String string) {
        // Adding 16 makes the binary string exactly five characters, so charAt(3) is bit 1 of the
        // digit. For example, digit '5' gives 21, "10101", charAt(3) '0', so true means left
        // first; digit '6' gives 22, "10110", charAt(3) '1', so false.
        String s = "" + string.charAt(10);
        return Integer.toString(16 + Integer.parseInt(s, 16), 2).charAt(3) == '0';
    }

    /**
     * Cancels any running discovery, stops the scan path that fits the API level, zeroes the
     * levels and sets bluetoothOn to false. If stopping throws, for example because
     * bluetoothAdapter is still null, the levels keep their values but bluetoothOn is still
     * cleared.
     */
    public final void resetState() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                setBleScan(false);
            } else {
                setLeScan(false);
            }
            leftLevel = 0;
            rightLevel = 0;
            caseLevel = 0;
            bluetoothOn = false;
        } catch (Throwable ignored) {
            bluetoothOn = false;
        }
    }

    /**
     * Looks up createBond by name and invokes it on the device. Any exception, such as a missing
     * method or a refused call, is swallowed, so the caller gets no result.
     */
    public final void createBond(BluetoothDevice bluetoothDevice) {
        try {
            Method method = bluetoothDevice.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts or stops the API 21+ scan through BluetoothLeScanner with a single lazily created
     * callback. Its onScanResult mirrors the legacy callback, but it reads manufacturer data
     * directly, so its indices run four lower.
     */
    public final void setBleScan(final boolean enable) {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {

                @Override
                public void onBatchScanResults(List<ScanResult> list) {
                    super.onBatchScanResults(list);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (TWSService.isIgnoreScans(TWSService.this)) {
                        return;
                    }
                    if (appContext == null) {
                        return;
                    }
                    TWSService.refreshSettings(TWSService.this, TWSService.this.appContext);
                    SystemClock.sleep(50);
                    // Starts from the advertised local name; a name from BluetoothHelper may
                    // replace it later.
                    String deviceName = result.getScanRecord().getDeviceName();
                    byte[] manufacturerData;
                    try {
                        // 76 is Apple's company identifier
                        manufacturerData = result.getScanRecord().getManufacturerSpecificData(76);
                        // Advertisements without this company's data are skipped.
                        if (manufacturerData == null) {
                            return;
                        }
                        if (result.getRssi() < -67) {
                            return;
                        }
                        // Only payloads whose first byte is 7 are decoded.
                        if (manufacturerData[0] != 7) {
                            return;
                        }
                        if (TWSService.isPopUpWin(TWSService.this) && !TwsWin.isWindowShowing && !MainActivity.inForeground) {
                            Intent intent = new Intent(TWSService.this.appContext, TwsWin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            TWSService.this.startActivity(intent);
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                    if (TWSService.getModeAir(TWSService.this) == 0) {
                        TWSService.setAirPods(TWSService.this, TWSService.isAirPodsDevice(TWSService.this, result.getDevice()));
                    } else if (TWSService.getModeAir(TWSService.this) == 1) {
                        TWSService.setAirPods(TWSService.this, false);
                    } else if (TWSService.getModeAir(TWSService.this) == 2) {
                        TWSService.setAirPods(TWSService.this, true);
                    }
                    if (!TWSService.isAirPods(TWSService.this)) {
                        TWSService.setAirPods(TWSService.this, false);
                        try {
                            // A version below 15 returns from the callback, so the timeout is not
                            // re-armed and nothing is broadcast for this result.
                            protocolVersion = manufacturerData[1];
                            if (protocolVersion < 15) {
                                return;
                            }
                            // The right pod level is byte 12 and the left is byte 13; the high bit
                            // of each level byte is the charging flag, decoded as in the legacy
                            // path.
                            leftLevel = manufacturerData[13];
                            rightLevel = manufacturerData[12];
                            caseLevel = manufacturerData[14];
                            caseFlags = manufacturerData[15];
                            if (leftLevel < 0) {
                                leftCharging = true;
                                leftLevel = leftLevel + 256 & 127;
                            } else {
                                leftCharging = false;
                            }
                            if (rightLevel < 0) {
                                rightCharging = true;
                                rightLevel = rightLevel + 256 & 127;
                            } else {
                                rightCharging = false;
                            }
                            if (caseLevel < 0) {
                                caseCharging = true;
                                caseLevel = caseLevel + 256 & 127;
                            } else {
                                caseCharging = false;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    } else {
                        TWSService.setAirPods(TWSService.this, true);
                        try {

                            // The hex string covers the manufacturer data from byte 0, so digit 10
                            // is the high nibble of byte 5, digits 12 and 13 are byte 6, and
                            // digits 14 and 15 are byte 7.
                            String hex = TWSService.bytesToHex(TWSService.this, result.getScanRecord().getManufacturerSpecificData(76));
                            String leftDigit = TWSService.this.parseLeftFirst(hex) ? "" + hex.charAt(12) : "" + hex.charAt(13);
                            String rightDigit = TWSService.this.parseLeftFirst(hex) ? "" + hex.charAt(13) : "" + hex.charAt(12);
                            String caseDigit = "" + hex.charAt(15);
                            String chargeDigit = "" + hex.charAt(14);
                            // Digits are tens of percent, and any value above 100 becomes the 127
                            // unknown marker; for example, 'C' gives 120, which becomes 127.
                            leftLevel = Integer.parseInt(leftDigit, 16) * 10;
                            if (leftLevel > 100) {
                                leftLevel = 127;
                            }
                            rightLevel = Integer.parseInt(rightDigit, 16) * 10;
                            if (rightLevel > 100) {
                                rightLevel = 127;
                            }
                            caseLevel = Integer.parseInt(caseDigit, 16) * 10;
                            if (caseLevel > 100) {
                                caseLevel = 127;
                            }
                            // Bit 0 is left, bit 1 is right and bit 2 is case; for example, '3'
                            // means both pods are charging and the case is not.
                            leftCharging = (Integer.parseInt(chargeDigit, 16) & 1) != 0;
                            rightCharging = (Integer.parseInt(chargeDigit, 16) & 2) != 0;
                            caseCharging = (Integer.parseInt(chargeDigit, 16) & 4) != 0;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                    // Re-arms the single 3.5 s timeout that triggers ScanResetTask when results
                    // stop.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 3500L);
                    try {
                        // The RSSI is read once and used for both the auto-bond threshold and the
                        // broadcast.
                        int rssi = result.getRssi();
                        String resolvedName = BluetoothHelper.getDeviceName(result.getDevice());
                        if (resolvedName != null) {
                            deviceName = resolvedName;
                        }
                        String address = result.getDevice().getAddress();
                        boolean isBondedNow = false;
                        int bondState = result.getDevice().getBondState();
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            isBondedNow = true;
                        }
                        TWSService.setBonded(TWSService.this, isBondedNow);
                        // Bonds only when the device is closer than -40 dBm, auto-pair is on, the
                        // name is known and the device is unbonded, then ignores scans for 2.5 s.
                        if (rssi > -40 && TWSService.isAutoPair(TWSService.this) && deviceName != null && result.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                            Toast.makeText(TWSService.this, "Pairing canceled  " + deviceName, Toast.LENGTH_LONG).show();
                            TWSService.bondDevice(TWSService.this, result.getDevice());
                            TWSService.setBonded(TWSService.this, false);
                            TWSService.setIgnoreScans(TWSService.this, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TWSService.setIgnoreScans(TWSService.this, false);
                                }
                            }, 2500L);
                        }
                        // Reports the device as not bonded while bonding, with at most one delayed
                        // "Pairing" toast pending.
                        if (result.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                            if (pairingToastAllowed) {
                                pairingToastAllowed = false;
                                final String pairingName = deviceName;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TWSService.this, "Pairing  " + pairingName, Toast.LENGTH_LONG).show();
                                        pairingToastAllowed = true;
                                    }
                                }, 2500L);
                            }
                            TWSService.setBonded(TWSService.this, false);
                        }
                        caseSeen = true;
                        // Sent for every decoded result, duplicates included; setPackage limits
                        // delivery to this app.
                        Intent intent = new Intent("mag.com.battery.tws");
                        try {
                            Intent intent2 = intent.putExtra("btTWSMessage", 4576);
                            intent2 = intent2.putExtra("levelR", rightLevel);
                            intent2 = intent2.putExtra("levelL", leftLevel);
                            intent2 = intent2.putExtra("levelC", caseLevel);
                            intent2 = intent2.putExtra("statR", rightCharging);
                            intent2 = intent2.putExtra("statL", leftCharging);
                            intent2 = intent2.putExtra("statC", caseCharging);
                            intent2 = intent2.putExtra("levelRssi", rssi);
                            intent2 = intent2.putExtra("leName", deviceName);
                            intent2 = intent2.putExtra("leAddress", address);
                            intent2 = intent2.putExtra("caseStat", caseSeen);
                            intent2 = intent2.putExtra("caseParam", caseFlags);
                            intent2 = intent2.putExtra("pairDev", TWSService.isBonded(TWSService.this));
                            intent2 = intent2.putExtra("isAirPods", TWSService.isAirPods(TWSService.this));
                            intent2 = intent2.putExtra("ble_data", manufacturerData);
                            intent2.setPackage(TWSService.this.getPackageName());
                            sendBroadcast(intent2);
                            // The comparison is made after the broadcast, so duplicates reach
                            // receivers but skip the notification rebuild below.
                            if (Arrays.equals(manufacturerData, TWSService.getLastBleData(TWSService.this))) {
                                return;
                            }
                            TWSService.setLastBleData(TWSService.this, manufacturerData);
                        } catch (Exception ignored) {
                            return;
                        }
                        // Cleared by the first changed payload and set again by onStartCommand or
                        // ScanResetTask.
                        if (firstScan) {
                            TWSService.this.firstScan = false;
                            showStartNotification(TWSService.this, "TWS", "battery level", "starting");
                        }

                        Intent mainIntent = new Intent(TWSService.this, MainActivity.class);
                        mainIntent.setAction(Intent.ACTION_MAIN);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Same level text and case-image rules as showNotification: 127 shows "?",
                        // mask 9 equal to 8 picks case1 to case4, and 9 picks case0.
                        RemoteViews remoteViews = new RemoteViews(TWSService.this.getPackageName(), R.layout.tws_notif);
                        if (TWSService.this.leftLevel != 127) {
                            remoteViews.setTextViewText(R.id.leftPodText, TWSService.this.leftLevel + "%");
                        } else {
                            remoteViews.setTextViewText(R.id.leftPodText, "?");
                        }
                        if (TWSService.this.rightLevel != 127) {
                            remoteViews.setTextViewText(R.id.rightPodText, TWSService.this.rightLevel + "%");
                        } else {
                            remoteViews.setTextViewText(R.id.rightPodText, "?");
                        }
                        if (TWSService.this.caseLevel != 127) {
                            remoteViews.setTextViewText(R.id.podCaseText, TWSService.this.caseLevel + "%");
                        } else {
                            remoteViews.setTextViewText(R.id.podCaseText, "?");
                        }
                        if ((TWSService.this.caseFlags & 9) == 8) {
                            if (TWSService.this.leftCharging & TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case1);
                            }
                            if (TWSService.this.leftCharging & !TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case2);
                            }
                            if (!TWSService.this.leftCharging & TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case3);
                            }
                            if (!TWSService.this.leftCharging & !TWSService.this.rightCharging) {
                                remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case4);
                            }
                        }
                        if ((TWSService.this.caseFlags & 9) == 9) {
                            remoteViews.setImageViewResource(R.id.podCaseImg, R.drawable.case0);
                        }
                        TWSService.this.notifyUpdate(mainIntent, TWSService.this, remoteViews);
                    } catch (Throwable ignored) {
                    }
                }
            };
        }
        // Can be null when the adapter is off; the calls below are in try blocks, so that failure
        // is swallowed.
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            try {
                // Stops any earlier scan that uses the same callback first; otherwise the platform
                // would report the new start as already started.
                bluetoothLeScanner.flushPendingScanResults(scanCallback);
                bluetoothLeScanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
            // SCAN_MODE_LOW_POWER delivers results less often in exchange for lower battery use;
            // the 3.5 s timeout has to span the gaps between results.
            try {
                // An empty filter list reports every advertisement.
                bluetoothLeScanner.startScan(new ArrayList(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), scanCallback);
            } catch (Exception ignored) {
            }
        } else {
            try {
                bluetoothLeScanner.flushPendingScanResults(scanCallback);
                bluetoothLeScanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True from onStartCommand until onDestroy.
     */
    public static boolean running = false;
    /**
     * Last adapter state as tracked by stateReceiver and onCreate; resetState and stopScanning
     * also clear it.
     */
    public static boolean bluetoothOn = true;

    /**
     * Broadcasts a reset state once results have stopped for 3.5 s. Levels, RSSI and flags are
     * sent as zero or false, name and address as empty strings. caseParam, pairDev, isAirPods and
     * ble_data are not sent, so receivers fall back to their own defaults for those.
     */
    public class ScanResetTask implements Runnable {
        public ScanResetTask(int timeout) {
        }

        @Override
        public void run() {
            // On Android's -20 to 19 scale, where lower values mean higher priority, -19 is near
            // the top.
            android.os.Process.setThreadPriority(-19);
            // The next changed payload will post the start notification again.
            TWSService.this.firstScan = true;
            TWSService.this.busy = false;
            Intent intent = new Intent("mag.com.battery.tws");
            try {
                intent.putExtra("btTWSMessage", 4576);
                intent.putExtra("levelR", 0);
                intent.putExtra("levelL", 0);
                intent.putExtra("levelC", 0);
                intent.putExtra("statR", false);
                intent.putExtra("statL", false);
                intent.putExtra("statC", false);
                intent.putExtra("levelRssi", 0);
                intent.putExtra("leName", "");
                intent.putExtra("leAddress", "");
                intent.putExtra("caseStat", false);
                intent.setPackage(TWSService.this.getPackageName());
                sendBroadcast(intent);
                // Marks the pop-up as closed, so the next qualifying result can open TwsWin again.
                TwsWin.isWindowShowing = false;
            } catch (Exception ignored) {
            }
        }
    }
}
