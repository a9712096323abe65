/*
 * Drives the battery checks end to end on Robolectric. A widget tap, the main screen's battery
 * label, a voice command or a track change makes the app start BatteryBTService. The test then
 * plays the device's side, over a shadow RFCOMM socket or shadow GATT clients, and asserts where
 * the level lands: levelBT, the widgets, the tab and the notification. TestHost's helpers supply
 * bonded devices, preferences and waiting, and HandsFree feeds and drains the socket's streams.
 * The later tests pin the rules these flows rest on: the shared connectAllowed gate, timeouts,
 * proxy release, icon rounding, vendor event parsing and report intervals.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSharedPreferences;
import org.robolectric.util.ReflectionHelpers;

import app.battery.AtCommandHandler;
import app.battery.DeviceListener;
import app.device.TrackedDevice;
import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;
import mag.com.example.bluetoothwidget.tws.NoBTActivity;
import speech.SpeakTask;

/** J8, J9, J10, J13, J14, J27: battery checks and where their level goes, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BatteryCheckTest.ApplyKeepsInterrupt.class)
public class BatteryCheckTest {

    /**
     * Robolectric's apply() waits for the disk write (QueuedWork.waitToFinish), which swallows the
     * calling thread's interrupt; Android's apply() does not wait. The hands-free reader thread
     * interrupts itself to stop after a result, and onSuccess applies levelBT in between, so
     * without this the reader would spin forever on its closed stream in the tests only.
     */
    @Implements(className = "android.app.SharedPreferencesImpl$EditorImpl", isInAndroidSdk = false)
    public static class ApplyKeepsInterrupt extends ShadowSharedPreferences.ShadowSharedPreferencesEditorImpl {
        @Implementation
        @Override
        protected void apply() {
            // The flag is read before super.apply and restored after it, so an interrupt the
            // reader thread set on itself before onSuccess survives the wait.
            boolean interrupted = Thread.currentThread().isInterrupted();
            super.apply();
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * serveBatteryLevel builds its service and characteristic with these UUIDs; the GATT check has
     * to find them to read the level.
     */
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * The HEADSET proxy now offered to the app; offerHeadsetProxy replaces it before each check
     * that will close its proxy.
     */
    BluetoothHeadset proxy;

    @Before
    public void setUp() {
        freshProcess();
        SpeakTask.enabled = true;
        offerHeadsetProxy();
    }

    /**
     * Android hands each getProfileProxy a proxy of its own, which the app closes after a check;
     * the shadow keeps one and drops it on that close, so a new one is offered for the next check.
     */
    void offerHeadsetProxy() {
        // Shadow.newInstanceOf builds the proxy without calling its constructor, and
        // setProfileProxy makes the adapter's shadow hand this proxy to getProfileProxy.
        proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, proxy);
    }

    /** The headset's end of the hands-free channel (Robolectric hands the app the same socket). */
    static final class HandsFree {
        /**
         * Bytes written to this socket's feeder become the app's input, and what the app writes
         * collects in the output sink.
         */
        final BluetoothSocket socket;
        /**
         * Holds everything drained so far, since reading the pipe consumes its bytes.
         */
        final StringBuilder heard = new StringBuilder();

        HandsFree(BluetoothDevice device) throws IOException {
            // a new channel: the shadow keeps one socket for all, and the last check closed it
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
            socket = device.createRfcommSocketToServiceRecord(BatteryBTService.HANDSFREE_UUID);
        }

        void say(String line) throws IOException {
            // Each line ends in a carriage return, the way AT commands are terminated.
            shadowOf(socket).getInputStreamFeeder().write((line + "\r").getBytes());
            shadowOf(socket).getInputStreamFeeder().flush(); // wakes the app's reader at once
        }

        String heard() throws IOException {
            // Only bytes already available are drained, so heard() never blocks; callers poll it
            // inside await until the expected text appears.
            PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
            while (sink.available() > 0) heard.append((char) sink.read());
            return heard.toString();
        }
    }

    /** A bonded Bluetooth LE device without hands-free services. */
    static BluetoothDevice leDevice(String address) {
        BluetoothDevice device = bonded(address, "LE Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        // Setting the LE type sends the check down the GATT path rather than hands-free, as the J9
        // and J27 tests expect.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    /** Waits (in real time: the app starts it from a Timer) for a battery check start that names a device. */
    static Intent checkStarted() throws Exception {
        // A one-slot array lets the lambda store the intent it finds.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            // startedService is called until it returns null, taking started intents in turn;
            // those without device.extra are skipped.
            while (found[0] == null && (next = startedService(BatteryBTService.class)) != null) {
                if (next.hasExtra("device.extra")) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The host runs the service the app started. */
    static BatteryBTService run(Intent start) {
        // Delivers start id 1 with no flags and returns the running instance, which the tests
        // inspect.
        return Robolectric.buildService(BatteryBTService.class, start).create().startCommand(0, 1).get();
    }

    static void tapSmallWidgetBattery() {
        // The explicit component sends the actionBattery broadcast straight to the small widget's
        // provider.
        app().sendBroadcast(new Intent(app(), InfoWidgetBatsmall.class).setAction(InfoWidgetBatsmall.actionBattery));
        idle();
    }

    static MainActivity startMain() {
        // setup() runs create, start, postCreate, resume and visible, so the pages and their
        // labels exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int gatts(BluetoothDevice device) {
        // Counts the GATT clients the app has opened to this device; closed ones stay in the list,
        // as the tests that check isClosed show.
        return shadowOf(device).getBluetoothGatts().size();
    }

    // ---- J8: battery check over hands-free

    @Test
    public void handsFreeCheckFromTheSmallWidgetShowsTheLevelEverywhere() throws Exception {
        BluetoothDevice headset = savedHeadset();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // A small widget is placed so that its remote views can be read after the check.
        int widget = shadowOf(widgets).createWidget(InfoWidgetBatsmall.class, R.layout.widgetsmall);
        // The main screen is started before the tap so that its battery label can be watched.
        MainActivity activity = startMain();

        tapSmallWidgetBattery();
        Intent start = checkStarted();
        assertEquals(headset, start.getParcelableExtra("device.extra"));
        // The channel is made before the service runs, so the app's connect reaches this fresh
        // socket.
        HandsFree side = new HandsFree(headset);
        BatteryBTService service = run(start);

        await(side.socket::isConnected);
        // The headset opens with its supported-features command, and the app has to answer +BRSF:0
        // and OK before the battery report follows.
        side.say("AT+BRSF=191");
        await(() -> side.heard().contains("+BRSF:0\r\n\r\nOK\r\n"));
        // Key 1 is the battery, at level 5 of 0..9, which becomes (5 + 1) * 10 = 60 percent.
        side.say("AT+IPHONEACCEV=1,1,5");
        // Waiting on the label proves that the level reached the main screen.
        await(() -> text(activity.getWindow().getDecorView(), R.id.bt_on_Batt).equals("60%"));
        idle();

        assertEquals(60, prefs().getInt("levelBT", -1));
        assertEquals("60%", text(shadowOf(widgets).getViewFor(widget), R.id.textProcent));
        // The last OK answers the battery report; the one before it ends the +BRSF reply.
        assertTrue(side.heard().endsWith("\r\nOK\r\n\r\nOK\r\n"));
        assertFalse(side.socket.isConnected());
        // the headset profile the read took over is connected again, and a next check may connect
        assertTrue(proxy.getConnectedDevices().contains(headset));
        // connectAllowed is a static gate shared by all checks, and it opens only some time after
        // the channel closes, hence the wait.
        await(() -> AtCommandHandler.connectAllowed);
        // isReading is false on the service's entry for this headset, so a further check is not
        // refused as already running.
        assertFalse("the running service takes the next check", service.getOrAddDevice(headset).isReading());
        // and the widget takes the next tap
        tapSmallWidgetBattery();
        assertNotNull(checkStarted());
    }

    /** The headset answers a CSR battery query with the given level. */
    static void csrAnswer(HandsFree side, String level) throws Exception {
        await(side.socket::isConnected);
        // The headset announces CSR battery support; the app replies with a +CSRBATT? query, which
        // the headset answers with the level.
        side.say("AT+CSRSF=0,0,0,0,0,7");
        await(() -> side.heard().contains("+CSRBATT?"));
        side.say("AT+CSRBATT=" + level);
        // The app closes the channel once it has the answer, whether the level was readable or
        // not.
        await(() -> !side.socket.isConnected());
    }

    @Test
    public void unreadableCsrLevelFromTheTabEndsTheCheckAndTheNextChecksGiveTheirLevels() throws Exception {
        BluetoothDevice headset = savedHeadset();
        // A stored 40 lets the label be seen before and after the check.
        prefs().edit().putInt("levelBT", 40).commit();
        MainActivity activity = startMain();
        TextView batt = activity.findViewById(R.id.bt_on_Batt);
        assertEquals("40%", batt.getText().toString());

        batt.performClick();
        HandsFree side = new HandsFree(headset);
        ServiceController<BatteryBTService> service =
                Robolectric.buildService(BatteryBTService.class, checkStarted()).create().startCommand(0, 1);
        csrAnswer(side, "full");
        idle();
        // The unreadable level is stored as -1 right away, even before the watchdog ends the
        // check.
        assertEquals(-1, prefs().getInt("levelBT", 0));

        // nothing reports the end at once; the check's 20 s watchdog does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // After the watchdog, the label shows ??? for the unknown level and the gate is open
        // again.
        assertEquals("???", batt.getText().toString());
        assertTrue(AtCommandHandler.connectAllowed);
        assertEquals(-1, prefs().getInt("levelBT", 0));

        // the running service takes the next checks of the same headset, one after the other
        for (int level = 6; level >= 3; level -= 3) {
            offerHeadsetProxy();
            batt.performClick();
            HandsFree next = new HandsFree(headset);
            // withIntent sends the next start to the service already running, with start id 2.
            service.withIntent(checkStarted()).startCommand(0, 2);
            csrAnswer(next, String.valueOf(level));
            // A CSR level L becomes (L + 1) * 10 percent: 6 gives 70 and 3 gives 40.
            int percent = (level + 1) * 10;
            await(() -> prefs().getInt("levelBT", -1) == percent);
        }
    }

    // ---- J9: battery check over GATT

    @Test
    public void gattCheckOfAnLeDeviceStoresItsBatteryLevelCharacteristic() throws Exception {
        BluetoothDevice buds = leDevice("66:77:88:99:AA:BB");
        // Saving the LE device's address makes it the headset that the widget tap checks.
        prefs().edit().putString("btHeadAddress", buds.getAddress()).commit();
        tapSmallWidgetBattery();
        run(checkStarted());

        // The device reports a one-byte value of 55 as its level.
        serveBatteryLevel(buds, new byte[] {55});

        assertEquals(55, prefs().getInt("levelBT", -1));
        // every GATT client the check opened is closed again
        for (BluetoothGatt gatt : shadowOf(buds).getBluetoothGatts()) assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void gattReadWithoutALevelFailsTheCheck() throws Exception {
        BluetoothDevice buds = leDevice("66:77:88:99:AA:BC");
        prefs().edit().putString("btHeadAddress", buds.getAddress()).commit();
        tapSmallWidgetBattery();
        BatteryBTService service = run(checkStarted());

        // An empty value carries no level, so the check has to end as a failure.
        serveBatteryLevel(buds, new byte[0]);

        assertFalse("the next check may start", service.getOrAddDevice(buds).isReading());
        for (BluetoothGatt gatt : shadowOf(buds).getBluetoothGatts()) assertTrue(shadowOf(gatt).isClosed());
    }

    /** The LE device's side: it offers the battery service to every GATT client and answers the level read. */
    static void serveBatteryLevel(BluetoothDevice device, byte[] value) {
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(value);
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(level);
        // the device accepts every open GATT client and answers the level read; the shadow does not
        // pass readCharacteristic on, so the answer is delivered as an incoming read
        Set<BluetoothGatt> served = new HashSet<>();
        // Repeats passes until one finds no new client; served records clients already answered,
        // so a client the app opens in response, such as a retry, is served on the next pass.
        for (boolean more = true; more; ) {
            more = false;
            for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
                // Closed clients leave more unset, so they never keep the loop going.
                if (!served.add(gatt) || shadowOf(gatt).isClosed()) continue;
                more = true;
                shadowOf(gatt).addDiscoverableService(battery);
                // Reporting the client connected lets the app discover services and find the
                // battery service.
                shadowOf(gatt).notifyConnection(device.getAddress());
                shadowOf(gatt).readIncomingCharacteristic(level);
            }
        }
        idle();
    }

    // ---- J10: the system's battery level broadcast

    @Test
    public void batteryLevelBroadcastReachesThePreferenceAndTheNotification() {
        BluetoothDevice headset = savedHeadset();
        // BluetoothMusic holds the battery-level receiver and posts the notification, so it has to
        // be running before the broadcast.
        Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1);

        // The system's battery-level action and extra, given by their string values.
        app().sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70));
        idle();

        assertEquals(70, prefs().getInt("levelBT", -1));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(101);
        // The notification's custom content view is inflated into a throwaway parent so that its
        // label can be read.
        assertEquals("70%", text(shown.contentView.apply(app(), new FrameLayout(app())), R.id.txtNotifBat));
        // a tap on it opens the main screen
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    static long receiversFor(String action) {
        // Counts the registered receivers whose filter names the action; one per action means a
        // restart registered nothing twice.
        return shadowOf(app()).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(action)).count();
    }

    @Test
    public void aRestartedMusicServiceKeepsOneOfEachReceiverAndItsStopDropsThem() {
        // Two start commands on one created instance stand for a restart without a new create.
        ServiceController<BluetoothMusic> music =
                Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, receiversFor(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        assertEquals(1, receiversFor("mag.com.batt.Message"));
        assertEquals(1, receiversFor("BTNotificationReceiver"));

        music.destroy();
        assertEquals(0, receiversFor(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        // After destroy, none of the service's receivers remain, the battery-level one included.
        assertEquals(0, receiversFor("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"));
    }

    // ---- J13: voice command

    @Test
    public void voiceCommandStartsACheckOfTheSavedHeadset() {
        BluetoothDevice headset = savedHeadset();
        // create() is enough: the voice-command intent starts the check while the activity is
        // being created.
        Robolectric.buildActivity(NoBTActivity.class, new Intent("android.intent.action.VOICE_COMMAND")).create();

        Intent start = startedService(BatteryBTService.class);
        assertNotNull(start);
        assertEquals(headset, start.getParcelableExtra("device.extra"));
        assertTrue(start.getBooleanExtra("device.new", false));
    }

    // ---- J14: spoken report on a track change

    @Test
    public void trackChangeWithSpokenReportsOnStartsACheck() throws Exception {
        BluetoothDevice headset = savedHeadset();
        // speakTrek and connectHeadset are both set so that the track change below leads to a
        // check.
        prefs().edit().putBoolean("speakTrek", true).putBoolean("connectHeadset", true).commit();
        Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1);

        // The common music metadata broadcast, which the running BluetoothMusic hears.
        app().sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song"));
        idle();

        assertEquals(headset, checkStarted().getParcelableExtra("device.extra"));
    }

    // ---- J27: the service's poll

    @Test
    public void pollRefreshesActiveAndListedDevicesOnly() {
        BluetoothDevice active = leDevice("66:77:88:99:AA:01");
        BluetoothDevice idle = leDevice("66:77:88:99:AA:02");
        BluetoothDevice listed = leDevice("66:77:88:99:AA:03");
        // devices.lesm lists addresses that the poll visits even when they are not connected.
        prefs().edit().putStringSet("devices.lesm", Set.of(listed.getAddress())).commit();
        // Only active shows as connected on the headset proxy; idle is neither connected nor
        // listed.
        shadowOf(proxy).addConnectedDevice(active);
        ServiceController<BatteryBTService> controller = Robolectric.buildService(BatteryBTService.class).create();
        BatteryBTService service = controller.get();
        // the connected device is read at once, and that read fails to connect
        assertEquals(1, gatts(active));
        // The failed connection ends active's first read, so the poll may read it again.
        shadowOf(active).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        // PollTask is an inner class, so it is built through the service instance and run by hand
        // instead of waiting for the scheduler.
        service.new PollTask(service).run();

        // The expected counts: active read again (1 to 2), listed read once, idle never.
        assertEquals(2, gatts(active));
        assertEquals(0, gatts(idle));
        assertEquals(1, gatts(listed));
        // the poll loop ends with the service
        controller.destroy();
        assertTrue(service.scheduler.isShutdown());
    }

    // ---- rules these rest on

    @Test
    public void handsFreeIndicatorAnswersAgreeAndAnErrorFreesTheChannel() throws Exception {
        BluetoothDevice headset = savedHeadset();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Progress values and successes share one list; successes are offset by 1000 so the two
        // cannot be mistaken for each other.
        DeviceListener listener = new DeviceListener() {
            public void onProgress(TrackedDevice d, int p) { progress.add(p); }
            public void onStart(TrackedDevice d) { }
            public void onSuccess(TrackedDevice d, int level) { progress.add(1000 + level); }
            public void onFailure(TrackedDevice d, int reason) { }
        };
        HandsFree side = new HandsFree(headset);
        // Connecting through the handler directly, without the service, isolates the handler's own
        // rules.
        new AtCommandHandler(app(), false, listener).connect(new TrackedDevice(headset), BatteryBTService.HANDSFREE_UUID);
        await(side.socket::isConnected);
        // While this channel is open, the static gate stays closed for every other check.
        assertFalse(AtCommandHandler.connectAllowed);

        side.say("AT+CIND=?");
        await(() -> side.heard().endsWith("OK\r\n"));
        // Counting each opening ("( + quote") of an indicator description gives the number of
        // indicators the app declared.
        int indicators = side.heard().split("\\(\"", -1).length - 1;
        side.say("AT+CIND?");
        await(() -> side.heard().matches("(?s).*\\+CIND: [0-9,]+\r\n\r\nOK\r\n"));
        Matcher values = Pattern.compile("\\+CIND: ([0-9,]+)").matcher(side.heard());
        assertTrue(values.find());
        // The app declares 7 indicators, and its AT+CIND? answer lists exactly as many values.
        assertEquals(7, indicators);
        assertEquals(indicators, values.group(1).split(",").length);

        // An ERROR from the headset makes the app send AT+RESET, close the channel, report
        // progress -1 and open the gate again.
        side.say("ERROR");
        await(() -> !side.socket.isConnected() && progress.contains(-1));
        assertTrue(side.heard().endsWith("\r\nAT+RESET\r\n\r\nOK\r\n"));
        assertTrue(AtCommandHandler.connectAllowed);
        assertEquals(Integer.valueOf(-1), progress.get(progress.size() - 1));
        // the channel's 14 s watchdog is gone with it, so the next channel arms its own
        assertFalse(MainActivity.loaded);
    }

    @Test
    public void aConnectThatHangsFailsByItsOwnTimeoutEvenRightAfterAnotherCheck() throws Exception {
        BluetoothDevice headset = savedHeadset();
        List<Integer> failures = new CopyOnWriteArrayList<>();
        DeviceListener listener = new DeviceListener() {
            public void onProgress(TrackedDevice d, int p) { }
            public void onStart(TrackedDevice d) { }
            public void onSuccess(TrackedDevice d, int level) { }
            public void onFailure(TrackedDevice d, int reason) { failures.add(reason); }
        };
        // The first channel ends with an error, so the second connect comes right after a finished
        // check.
        HandsFree first = new HandsFree(headset);
        new AtCommandHandler(app(), false, listener).connect(new TrackedDevice(headset), BatteryBTService.HANDSFREE_UUID);
        await(first.socket::isConnected);
        first.say("ERROR");
        await(() -> !first.socket.isConnected() && AtCommandHandler.connectAllowed);

        // the next channel's connect hangs; five seconds on, its timeout ends it as a failure
        HandsFree second = new HandsFree(headset);
        // blockConnect keeps the app's connect call on this socket from returning.
        shadowOf(second.socket).blockConnect();
        new AtCommandHandler(app(), false, listener).connect(new TrackedDevice(headset), BatteryBTService.HANDSFREE_UUID);
        await(second.socket::isConnected);
        // Advancing the main looper five seconds fires the connect timeout, which reports failure
        // reason 9.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> failures.contains(9));
        // Exactly one failure: the first channel's ERROR reported nothing through onFailure, and
        // the timeout fired once.
        assertEquals(List.of(9), failures);
    }

    @Test
    public void aCheckThatReadsNothingGivesTheHeadsetBackAndClosesItsProxy() throws Exception {
        BluetoothDevice headset = savedHeadset();
        Intent check = new Intent(app(), BatteryBTService.class).putExtra("device.extra", headset);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // another check holds the channel: this one fails at once
        AtCommandHandler.connectAllowed = false;
        ServiceController<BatteryBTService> service =
                Robolectric.buildService(BatteryBTService.class, check).create().startCommand(0, 1);
        idle();
        // Even a check that fails at once hands the headset back to its HEADSET profile and closes
        // the proxy.
        assertTrue(proxy.getConnectedDevices().contains(headset));
        assertFalse(service.get().getOrAddDevice(headset).isReading());
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));

        // the headset refuses the channel
        AtCommandHandler.connectAllowed = true;
        // A new proxy is offered because the failed check closed the previous one.
        offerHeadsetProxy();
        HandsFree side = new HandsFree(headset);
        service.withIntent(check).startCommand(0, 2);
        await(side.socket::isConnected);
        // While the channel is open, the headset is off the HEADSET profile that the check took
        // over.
        assertFalse(proxy.getConnectedDevices().contains(headset));
        side.say("ERROR");
        // the reader thread gives the headset back and closes the proxy after the channel closes
        await(() -> !side.socket.isConnected() && !shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertTrue(proxy.getConnectedDevices().contains(headset));
        assertFalse(service.get().getOrAddDevice(headset).isReading());
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void notificationBatteryIconRoundsToTheNearestTenthWithinBounds() {
        // -1 is the unknown level; other levels round to the nearest ten. 4 shows the outline, 5
        // the 10 icon, 45 the 50 icon, 94 the 90 icon, and 96 the full one. 150 is held at full,
        // and false selects the white set.
        assertEquals(R.drawable.battery_unknown, BluetoothMusic.getBatteryIcon(-1, true));
        assertEquals(R.drawable.battery_outline, BluetoothMusic.getBatteryIcon(0, true));
        assertEquals(R.drawable.battery_outline, BluetoothMusic.getBatteryIcon(4, true));
        assertEquals(R.drawable.battery_10, BluetoothMusic.getBatteryIcon(5, true));
        assertEquals(R.drawable.battery_50, BluetoothMusic.getBatteryIcon(45, true));
        assertEquals(R.drawable.battery_90, BluetoothMusic.getBatteryIcon(94, true));
        assertEquals(R.drawable.battery, BluetoothMusic.getBatteryIcon(96, true));
        assertEquals(R.drawable.battery, BluetoothMusic.getBatteryIcon(150, true));
        assertEquals(R.drawable.battery_60_white, BluetoothMusic.getBatteryIcon(60, false));
    }

    @Test
    public void vendorHeadsetEventsGiveTheirLevel() {
        // The service is built but not created; only parseBatteryLevel runs on it.
        BluetoothMusic music = Robolectric.buildService(BluetoothMusic.class).get();
        String args = BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS;
        // +IPHONEACCEV=1,1,5: one pair, key 1 (battery) at level 5 of 0..9
        assertEquals(60, music.parseBatteryLevel(new Intent().putExtra(args, (java.io.Serializable) new Object[] {1, 1, 5})));
        // a vendor BATTERY_LEVEL extra counts in fifths
        assertEquals(60, music.parseBatteryLevel(new Intent().putExtra("com.vendor.BATTERY_LEVEL", 3)));
        // A level that is not a number, a pair missing its value and an intent with neither extra
        // all give -1.
        assertEquals(-1, music.parseBatteryLevel(new Intent().putExtra("com.vendor.BATTERY_LEVEL", "high")));
        assertEquals(-1, music.parseBatteryLevel(new Intent().putExtra(args, (java.io.Serializable) new Object[] {1, 1})));
        assertEquals(-1, music.parseBatteryLevel(new Intent()));
    }

    @Test
    public void reportIntervalsFollowTheChosenSetting() {
        long now = System.currentTimeMillis();
        // treak_time picks the interval, and timeTreakRepit holds the last report time in
        // milliseconds.
        prefs().edit().putInt("treak_time", 0).putLong("timeTreakRepit", now - 7_000).commit();
        // The second argument chooses the kind of event; with 0, a report made 7 s ago is already
        // due.
        assertTrue(BluetoothMusic.isTreakDue(app(), 0));
        // track changes wait at least 20 s
        assertFalse(BluetoothMusic.isTreakDue(app(), 1));
        prefs().edit().putLong("timeTreakRepit", now - 22_000).commit();
        assertTrue(BluetoothMusic.isTreakDue(app(), 1));
        // Setting 3 needs more than the 22 s that have passed, and 182 s is enough. Setting 6 is
        // not due after 182 s, even for argument 0.
        prefs().edit().putInt("treak_time", 3).commit();
        assertFalse(BluetoothMusic.isTreakDue(app(), 1));
        prefs().edit().putLong("timeTreakRepit", now - 182_000).commit();
        assertTrue(BluetoothMusic.isTreakDue(app(), 1));
        prefs().edit().putInt("treak_time", 6).commit();
        assertFalse(BluetoothMusic.isTreakDue(app(), 0));
    }

    @Test
    public void onlyACachedHandsFreeServiceMakesAHandsFreeBatteryDevice() {
        assertTrue(new TrackedDevice(savedHeadset()).hasHandsfreeService());
        // Only cached hands-free services count: the HSP-only device is a headset but not
        // hands-free, and an address with nothing cached is not hands-free either.
        BluetoothDevice hspOnly = bonded("66:77:88:99:AA:04", "Old", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, HSP);
        assertFalse(new TrackedDevice(hspOnly).hasHandsfreeService());
        assertTrue(new TrackedDevice(hspOnly).hasHeadsetService());
        BluetoothDevice unresolved = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:05");
        assertFalse(new TrackedDevice(unresolved).hasHandsfreeService());
    }
}
