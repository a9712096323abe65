/*
 * Static helpers that every test imports. freshProcess resets the app's cross-component statics,
 * turns Bluetooth on and recreates WorkManager, so it must run before anything is built. bonded
 * and savedHeadset set up the device side, including the bonded set and the preferences the app
 * reads. startedService and await consume what the host recorded, and poll for work on the app's
 * own threads.
 */
package mag.com.example.bluetoothwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.battery.AtCommandHandler;
import mag.com.example.bluetoothwidget.booster.BoosterService;
import mag.com.example.bluetoothwidget.tws.TWSService;
import mag.com.example.bluetoothwidget.tws.TwsWin;

/**
 * The host's side for the tests: what Android would do (start providers, run a started service)
 * and the device's side (a bonded headset).
 */
public final class TestHost {

    /**
     * The saved headset's address, shared by every test that uses it.
     */
    public static final String HEADSET = "00:11:22:33:44:55";
    /**
     * These service UUIDs are what the saved headset advertises.
     */
    public static final ParcelUuid A2DP_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid HSP = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid HANDS_FREE = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void idle() {
        // Runs the main looper's pending tasks, so posted work and broadcasts are delivered before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's process starts in a fresh state: the statics the code keeps between components
     * are cleared, Bluetooth is on, and WorkManager is initialized.
     */
    public static void freshProcess() {
        BluetoothMusic.running = false;
        TWSService.running = false;
        BoosterService.running = false;
        BoosterService.instance = null;
        BoosterService.appContext = null;
        TwsWin.isWindowShowing = false;
        MainActivity.firstLaunch = true;
        MainActivity.inForeground = false;
        MainActivity.loaded = false;
        MainActivity.pendingRestart = false;
        AtCommandHandler.connectAllowed = true;
        InfoWidget.restartPending = true;
        InfoWidget.progressVisible = false;
        InfoWidgetBatsmall.startPending = true;
        InfoWidgetBatsmall.suppressCount = 0;
        // Both the enabled flag and the state are set, so either check the app makes sees
        // Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // A new process has no WorkManager yet; its start-up provider's initializer makes one. The
        // test JVM keeps the last test's, so it is dropped and made the way the initializer does.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        androidx.work.WorkManager.initialize(app(), new androidx.work.Configuration.Builder().build());
    }

    /** A bonded device of the given class and services, known to the adapter. */
    public static BluetoothDevice bonded(String address, String name, int deviceClass, ParcelUuid... uuids) {
        // getRemoteDevice returns the device for this address, and its shadow holds the properties
        // set below.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setUuids(uuids);
        shadow.setBluetoothClass(newBluetoothClass(deviceClass));
        // The current bonded set is copied so that devices bonded earlier stay bonded.
        // BluetoothDevice equality is by address, so bonding the same address again adds no
        // duplicate.
        HashSet<BluetoothDevice> all = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        all.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(all);
        return device;
    }

    public static BluetoothClass newBluetoothClass(int deviceClass) {
        // BluetoothClass has no public constructor, so it is read from a parcel holding the single
        // int, rewound to position 0 before reading and recycled afterwards.
        android.os.Parcel p = android.os.Parcel.obtain();
        p.writeInt(deviceClass);
        p.setDataPosition(0);
        BluetoothClass c = BluetoothClass.CREATOR.createFromParcel(p);
        p.recycle();
        return c;
    }

    /** The saved headset, as the devices tab leaves it. */
    public static BluetoothDevice savedHeadset() {
        BluetoothDevice device = bonded(HEADSET, "Test Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
                A2DP_SINK, HSP, HANDS_FREE);
        // commit() stores the headset before any activity or service reads it.
        prefs().edit().putString("btHeadAddress", HEADSET).putString("btHeadName", "Test Headset")
                .putBoolean("blPROFILE_HEADSET", true).putBoolean("blPROFILE_A2DP", true).commit();
        return device;
    }

    /** The next service start the app asked for, of the given class, or null. */
    public static Intent startedService(Class<?> service) {
        Intent intent;
        // Each call pops one record, so starts of other classes ahead of the match are discarded
        // and later calls will not see them.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits up to five seconds for work on the app's own threads; the main looper keeps running. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms and idles the main looper between polls so that results the app's
        // threads posted are delivered. It throws AssertionError after five seconds.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /** Every text shown in a view tree, one per line. */
    public static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        // Unlike StartApp.printTexts, this includes hidden views and empty texts, which come out
        // as blank lines.
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private TestHost() {
    }
}
