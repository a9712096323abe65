/*
 * Keeps a list of Bluetooth devices and reads each one's battery level, sends progress and results
 * as broadcasts, and stores the last level in default shared preferences. onCreate calls
 * initialize, which fills the list from bonded devices, connects the HEADSET profile proxy, adds
 * GATT-connected devices and starts the periodic poll; onStartCommand posts the foreground
 * notification and asks for one device to be read. refreshDevice picks a reader and marks the
 * device as reading, and ReadCallback clears that mark on success or failure, so a device already
 * being read is skipped. The list and device state are guarded by the shared read-write lock.
 */
package mag.com.example.bluetoothwidget.batt.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.core.app.NotificationCompat;

import app.device.TrackedDevice;
import app.battery.AtCommandHandler;
import app.battery.BatteryReader;
import app.battery.DeviceListener;
import app.battery.GattBatteryReader;
import app.battery.HeadsetBatteryReader;
import app.battery.SettingsStore;
import speech.SpeakTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mag.com.example.bluetoothwidget.BluetoothMusic;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;

public final class BatteryBTService extends Service {

    public static final UUID HEADSET_UUID = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID HANDSFREE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    // profile UUIDs are parsed at class load; the results are not kept
    static {
        ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Set when the HEADSET proxy connects; it is closed before a new proxy is requested and again
     * in onDestroy.
     */
    public BluetoothProfile headsetProfile;
    /**
     * Volatile so the unlocked null check in initialize sees a list published under the write lock
     * by another thread.
     */
    public volatile List<TrackedDevice> devices;
    public ScheduledThreadPoolExecutor scheduler;
    public SettingsStore settings;
    /**
     * Filled in onStartCommand on API 26 and later, then reused by startForeground for
     * notification 154.
     */
    public NotificationCompat.Builder notificationBuilder = null;           // foreground service
    /**
     * Shared with ReadCallback through getLock; it is reentrant, so a thread holding the write
     * lock can take the read lock or the write lock again, as initialize and refreshDevice do.
     */
    public ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Assigned by every ReadCallback constructor to the service it is given, and read by the
     * callbacks for the lock and for refreshDevice.
     */
    public BatteryBTService service;

    public final BluetoothManager getBluetoothManager() { return (BluetoothManager)getSystemService(BLUETOOTH_SERVICE); }

    /**
     * Finds the tracked entry whose BluetoothDevice equals the argument, or creates one and
     * appends it to the list.
     */
    public final TrackedDevice getOrAddDevice(BluetoothDevice device) {

        lock.readLock().lock();
        for (final TrackedDevice dev : devices) {
            if (device.equals(dev.getDevice())) {
                lock.readLock().unlock();
                return dev;
            }
        }
        // A read lock cannot be upgraded to a write lock, so it is released before the write lock
        // is taken; between the two steps another thread may change the list.
        lock.readLock().unlock();

        lock.writeLock().lock();
        TrackedDevice dev = new TrackedDevice(device);
        try {
            if (!devices.contains(dev)) {
                devices.add(dev);

                /* Keep track of ignored devices */
                Set<String> ignored = settings.getIgnoredDevices();
                // A new entry whose address is in the ignored set is flagged, and refreshDevice
                // then never reads it.
                if (ignored.contains(device.getAddress())) dev.setFlagged(true);

            }
        }
        catch (Throwable t) { }
        finally { lock.writeLock().unlock(); }

        return dev;
    }

        /* classic (profile) connection events */

    public class ProfileListener implements BluetoothProfile.ServiceListener {
            public final BatteryBTService service;

            public ProfileListener(BatteryBTService service) {
                this.service = service;
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Each connected device of the profile is marked active, so the poll task keeps
                // refreshing it, and is read at once.
                headsetProfile = proxy;

                for (BluetoothDevice device : headsetProfile.getConnectedDevices()) {
                    TrackedDevice dev = getOrAddDevice(service, device);

                    dev.setActive(true);
                    refreshDevice(service, device);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (headsetProfile != null)
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            }

    };

    public static TrackedDevice getOrAddDevice(BatteryBTService service, BluetoothDevice device) {
        return service.getOrAddDevice(device);
    }

    public final BatteryReader createHeadsetReader(TrackedDevice device) {
        // Each reader gets its own ReadCallback, which reports back into this service.
        return new HeadsetBatteryReader(getApplicationContext(), new ReadCallback(this), false);
    }

    public final BatteryReader createGattReader(TrackedDevice device) {
        return new GattBatteryReader(getApplicationContext(), new ReadCallback(this));
    }

    public class ReadCallback implements DeviceListener {

        public ReadCallback(final BatteryBTService _service) {

            // Raises the priority of whichever thread constructs the callback, which is the thread
            // calling refreshDevice.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            service = _service;
        }

        @Override
        public void onStart(TrackedDevice device) {
        }
        @Override
        public void onProgress(TrackedDevice device, int progress) {
            device.onProgress(progress);
            // Only the first progress report after the flag is cleared schedules the 20-second
            // check; later reports just broadcast.
            if (!MainActivity.pendingRestart) {
                MainActivity.pendingRestart = true;

                Looper mainLooper = Looper.getMainLooper();
                Handler mainHandler = new Handler(mainLooper);
                Runnable reset = new Runnable() {
                    @Override
                    public void run() {
                        // If no success cleared the flag within 20 seconds, connectAllowed is set
                        // and progress -1 is broadcast. For example, progress at 0 s and success
                        // at 8 s leave the flag false, so nothing happens at 20 s.
                        if (MainActivity.pendingRestart) {
                            MainActivity.pendingRestart = false;
                            AtCommandHandler.connectAllowed = true;
                            try {
                                Intent intent = new Intent("mag.com.batt.Message");
                                intent.putExtra("btMessage", 7577);
                                intent.putExtra("progress", -1);
                                BatteryBTService.this.sendBroadcast(intent);
                            } catch (Exception ex) {
                                ;
                            }
                            try {
                                Intent intent = new Intent("mag.com.battery.Level");
                                intent.putExtra("btMessage", 7577);
                                intent.putExtra("progress", -1);
                                BatteryBTService.this.sendBroadcast(intent);
                            } catch (Exception ex) {

                            }
                        }
                    }
                };
                mainHandler.postDelayed(reset, 20000);  // after 20 seconds
            }

            {
                // Every progress value goes out on both actions with btMessage 7577.
                Intent intent = new Intent("mag.com.batt.Message");
                try {
                    intent.putExtra("btMessage", 7577);
                    intent.putExtra("progress", progress);
                    BatteryBTService.this.sendBroadcast(intent);
                } catch (Exception ex) {
                    ;
                }
            }

            {
                Intent intent = new Intent("mag.com.battery.Level");
                try
                {
                    intent.putExtra("btMessage", 7577);
                    intent.putExtra("progress", progress);
                    BatteryBTService.this.sendBroadcast(intent);
                }
                catch (Exception ex) { ; }
            }
        }

        @Override
        public void onFailure(TrackedDevice device, int event) {
            // The device state is reset under the write lock, so a concurrent refreshDevice cannot
            // start a read halfway through the reset.
            BatteryBTService.getLock(service).writeLock().lock();
            try {
                device.clearReading(-1);

                device.onProgress(0);
                device.setReading(false);

                // Events 3, 4 and 5 clear fallback and start a new read at once; other event codes
                // only reset the device.
                switch (event) {
                    case 3:
                    case 5:
                    case 4: {
                        device.setFallback(false);
                        refreshDevice(service, device.getDevice());
                        break;
                    }
                }
            }
            catch (Throwable t) { }
            finally { getLock(service).writeLock().unlock(); }
        }

        @Override
        public void onSuccess(TrackedDevice device, int level) {
            // The read is over, so refreshDevice may start the next one.
            device.setReading(false);
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(BatteryBTService.this.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // The last level is kept under levelBT in default shared preferences.
            editor.putInt("levelBT",level);
            editor.apply();

            BluetoothMusic.speakerReady = false;

            // Clearing this makes the pending 20-second check from onProgress do nothing.
            MainActivity.pendingRestart = false;
            {
                // The result goes out on both actions with btMessage 7576 and the level.
                Intent intent = new Intent("mag.com.batt.Message");
                try {
                    intent.putExtra("btMessage", 7576);
                    intent.putExtra("level", level);
                    BatteryBTService.this.sendBroadcast(intent);
                }
                catch (Exception ex) { ; }
            }

            {
                Intent intent = new Intent("mag.com.battery.Level");
                try {
                    intent.putExtra("btMessage", 7576);
                    intent.putExtra("level", level);
                    BatteryBTService.this.sendBroadcast(intent);
                }
                catch (Exception ex) { ; }
            }

            SpeakTask.enabled = true;

            // The level is spoken only when switchspeak is on and isTreakDue allows it, and
            // storeTreak is called first with -1.
            if (prefs.getBoolean("switchspeak",false)) {
                if (BluetoothMusic.isTreakDue(BatteryBTService.this.getApplicationContext(),0)) {
                    BluetoothMusic.storeTreak(BatteryBTService.this.getApplicationContext(), -1);
                    SpeakTask speech = new SpeakTask();
                    speech.prepare(BatteryBTService.this.getApplicationContext(), level);
                    speech.execute(new Void[0]);
                }
            }
            // Removes notification 154 and, on API 26 and later, also leaves the foreground state.
            BatteryBTService.this.cancelNotification(BatteryBTService.this.getApplicationContext(),154);
        }
    }


    public static void refreshDevice(BatteryBTService service, BluetoothDevice device) {
        service.refreshDevice(device);
    }

    public final void refreshDevice(BluetoothDevice device) {
        final TrackedDevice dev = getOrAddDevice(device);
        // This unlocked check skips most calls cheaply; it is repeated under the write lock
        // because another thread may start a read between the two checks.
        if (dev.isReading() || dev.isFlagged()) return; // already reading or ignored

        lock.writeLock().lock();
        try {
            if (dev.isReading()) { return;}

            // The device shows progress 5 as soon as a read is chosen, before any reader runs.
            dev.onProgress(5);
            dev.clearReading(-1);
            dev.setReading(true);

            BatteryReader reader = null;

            // A hands-free or headset service selects createHeadsetReader, an LE device without
            // them selects createGattReader, and anything else gets no reader.
            if (dev.hasHandsfreeService() || dev.hasHeadsetService()) {
                reader = createHeadsetReader(dev);
            } else if (dev.isLowEnergy()) {
                reader = createGattReader(dev);
            }
            if (reader != null) {
                cancelTimer(dev);
                // Any earlier timer is cancelled and replaced, so at most one timer is held per
                // device.
                dev.setTimer(new Timer());

                if (dev.isReading()) {
                    lock.writeLock().lock();
                    try {
                        if (dev.isReading()) reader.cancel(dev);
                    } catch (Throwable t) {
                    } finally {
                        lock.writeLock().unlock();
                    }
                }
                reader.read(dev);
            }
            else {
                // With no usable reader, progress and the reading mark are reset, so a later poll
                // or start can try again.
                dev.onProgress(0);
                dev.setReading(false);
            }
        }
        catch (Throwable t) { }
        finally {
            lock.writeLock().unlock();
        }
    }

    public final void addConnectedDevices(BluetoothManager service) {
        // Devices connected through the GATT server profile are marked active and fallback, then
        // read.
        for (BluetoothDevice device: service.getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
            TrackedDevice dev = getOrAddDevice(device);

            dev.setActive(true);
            dev.setFallback(true);
            refreshDevice(device);
        }
    }

    public static ReadWriteLock getLock(BatteryBTService service) {
        return service.lock;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start command drops any pending 20-second check.
        MainActivity.pendingRestart = false;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager mNotificationService =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The channel and ongoing notification 154 must exist before startForeground can
                // use notificationBuilder below.
                mNotificationService.createNotificationChannel(
                        new NotificationChannel("btbattery",
                                "Bluetooth Battery", NotificationManager.IMPORTANCE_LOW));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"btbattery");
                builder.setOngoing(true);
                builder.setSmallIcon(R.drawable.notifspeak);
                builder.setContentTitle("Bluetooth Battery level");
                builder.setContentText("Check battery");
                notificationBuilder = builder;
                mNotificationService.notify(154, builder.build());

            }
            catch (Exception e) {         }
        }

        // The device comes from the extra that TimerWorker sets; without it the command only posts
        // the notification.
        BluetoothDevice device = intent.getParcelableExtra("device.extra");
        if (device != null)
        {
            if (Build.VERSION.SDK_INT >= 26){
                startForeground(154, notificationBuilder.build());
            }

            // When device.new is set, a direct GATT connection runs as well as the normal refresh.
            if (intent.getBooleanExtra("device.new",false)) {
                readBatteryViaGatt(device);
            }

            refreshDevice(device);
        }
        // START_NOT_STICKY means the system does not restart the service on its own after it is
        // killed.
        return android.app.Service.START_NOT_STICKY;
    }

    public void cancelNotification(Context ctx, int notifyId) {
    if (Build.VERSION.SDK_INT >= 26) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // stopForeground(true) also removes the foreground notification; the explicit cancel
        // covers the case where it was only posted.
        stopForeground(true);
        nMgr.cancel(notifyId);
    }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initialize();

    }
    @Override
    public void onDestroy() {
        // The poll loop ends with the service.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        try {
            if (headsetProfile != null) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            }
        } catch (Exception ex) {
            ;
        }
        super.onDestroy();
        stopSelf();
        System.gc();

    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return super.startForegroundService(intent);
    }

    public final void initialize() {
        settings = new SettingsStore(getApplicationContext());

        // Double-checked creation: the list is built once, under the write lock, even if
        // initialize runs concurrently.
        if (devices == null) {
            getLock(this).writeLock().lock();
            try {
                if (devices == null) {
                    BluetoothManager manager = getBluetoothManager();
                    // Turns the adapter on before listing bonded devices.
                    manager.getAdapter().enable();
                    devices = new ArrayList<>();

                    Set<String> ignored = settings.getIgnoredDevices();

                    Set<String> lesm = settings.getLesmDevices();

                    for (BluetoothDevice bonded : manager.getAdapter().getBondedDevices()) {
                        TrackedDevice dev = new TrackedDevice(bonded);
                        devices.add(dev);

                        /* Keep track of ignored devices */
                        if (ignored.contains(bonded.getAddress())) dev.setFlagged(true);


                        // Devices in the LE set are marked skipped, which PollTask treats like
                        // active devices.
                        if (lesm.contains(bonded.getAddress())) { dev.markSkipped(); }
                    }

                    // Runs after the list exists, because the profile listener and
                    // addConnectedDevices both call getOrAddDevice, which iterates it.
                    connectProfileProxy(manager);
                    addConnectedDevices(manager);

                    startPolling();
                }

            }
            catch (Throwable t) { }
            finally {
                getLock(this).writeLock().unlock();
            }

        }
    }

    public final void connectProfileProxy(BluetoothManager service) {
        try {
            // Connect bluetooth headset proxy
            if (headsetProfile != null)
                service.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            // The listener fills headsetProfile when the system binds the proxy, which happens
            // later than this call.
            service.getAdapter().getProfileProxy(this, new ProfileListener(this), BluetoothProfile.HEADSET);
        } catch (Exception ex) {
            ;
        }
    }
    public class PollTask implements Runnable {

        public final BatteryBTService service;

        public PollTask(BatteryBTService service) {
            this.service = service;
        }

        @Override
        public void run() {
            for (TrackedDevice dev : (List<TrackedDevice>) getDevices(service)) {
                // Only devices that are active or skipped are refreshed; refreshDevice still
                // returns early for flagged or already-reading ones.
                if (!dev.isActive() && !dev.isSkipped()) continue;

                refreshDevice(service, dev.getDevice());
            }
        }
    }

    public static List getDevices(BatteryBTService service) {
        return service.devices;
    }

    public final void cancelTimer(TrackedDevice device) {
        Timer timer = device.getTimer();
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled tasks from the timer's queue.
            timer.purge();
        }
    }

    public final void startPolling() {
        if (scheduler != null) {
            scheduler.shutdown();
        }

        // The first poll runs one interval after start and then every interval; for example, 15
        // polls at 15, 30 and 45 minutes. A value of 0 or less starts no poll.
        if (settings.getSyncFrequency() > 0) {
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new PollTask(this),
                    settings.getSyncFrequency(),
                    settings.getSyncFrequency(),
                    TimeUnit.MINUTES);
        }
    }

    public final void readBatteryViaGatt(final BluetoothDevice device) {
        // autoConnect false requests a direct connection. A successful discovery marks the device
        // fallback and active, then refreshes it; the client is closed once discovery ends.
        device.connectGatt(this, false, new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    if (BluetoothProfile.STATE_CONNECTED == newState) {
                        gatt.discoverServices();
                    } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                        gatt.close();
                    }
                } else {
                    // A failed connection attempt closes the client too.
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    // This device is marked fallback and active, which keeps it in the poll cycle,
                    // before it is read.
                    TrackedDevice dev = getOrAddDevice(BatteryBTService.this, device);
                    dev.setFallback(true);
                    dev.setActive(true);

                    refreshDevice(BatteryBTService.this, device);
                }
                gatt.close();
            }
        });
    }

}
