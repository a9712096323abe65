/*
 * Drives the TWS tab, TWSService, the TwsWin popup, the notification with id 117 and the
 * TWS_permiss screen by feeding fake Bluetooth LE advertisements to the scan callback that the
 * service registers. The helpers build a manufacturer-data record, hand it to that single callback
 * and then read the percentages and battery icons back from any view tree. Robolectric does not
 * run a service that the app starts, so each test builds TWSService itself from the start intent
 * the app sent. Preferences such as startLEService, pop_upWin and modeAir are written before the
 * screen is built, so the screen and the service read them from the start.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import mag.com.example.bluetoothwidget.tws.TWSService;
import mag.com.example.bluetoothwidget.tws.TWS_permiss;
import mag.com.example.bluetoothwidget.tws.TwsWin;

/** The TWS tab, its scan service, the popup, the notification and the location screen. */
@RunWith(RobolectricTestRunner.class)
public class TwsTest {

    /**
     * Address of the fake earbuds. Every advertisement, from either scan path, comes from this
     * device.
     */
    static final String PODS = "11:22:33:44:55:66";

    /**
     * Set by tab(), so a test can pause the same MainActivity after the TWS page is showing.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        freshProcess();
        // Marks Bluetooth LE as present on the shadowed package manager before any screen or
        // service is built.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** MainActivity on the TWS tab. */
    Activity tab() {
        // The TWS tab is page index 3 of the container ViewPager. Each idle() runs the posted
        // work, so the page's views exist before anything is clicked or read.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ((ViewPager) main.get().findViewById(R.id.container)).setCurrentItem(3);
        idle();
        return main.get();
    }

    /** The host runs the service start the app asked for. */
    static ServiceController<TWSService> runService() {
        // The start intent that the app sent. Robolectric only records it, so the service is
        // created from it below.
        Intent start = startedService(TWSService.class);
        assertNotNull(start);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // after startService.
        return Robolectric.buildService(TWSService.class, start).create().startCommand(0, 1);
    }

    /** An advertisement with the given manufacturer data of company 76, as the LE scanner reports it. */
    static void advertise(int rssi, int... data) throws Exception {
        // Room for a 3-byte flags structure, then a manufacturer structure of length byte, type
        // byte and two company-id bytes, then the data.
        byte[] raw = new byte[3 + 4 + data.length];
        // Flags AD structure: length 2, type 0x01, value 0x06.
        raw[0] = 2; raw[1] = 0x01; raw[2] = 0x06;
        // The length byte counts the type byte and the two company bytes as well as the data, so
        // it is data.length + 3. The company id is little-endian: 0x4C, 0x00 gives 76.
        raw[3] = (byte) (data.length + 3); raw[4] = (byte) 0xFF; raw[5] = 0x4C; raw[6] = 0x00;
        for (int i = 0; i < data.length; i++) raw[7 + i] = (byte) data[i];
        // parseFromBytes is not public in the Android SDK, so it is reached by reflection as a
        // static call on a null receiver.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, raw);
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PODS), record, rssi, 1L);
        java.util.Set<ScanCallback> callbacks = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        // Exactly one registered callback means the result reaches the service's current scan and
        // not one left over from an earlier start.
        assertEquals(1, callbacks.size());
        // Delivered as a normal match, and then idle() lets the service's UI and notification
        // updates run.
        callbacks.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
    }

    /**
     * Left, right and case text joined by spaces, for example "85% 60% 100%", so one assertion
     * checks all three.
     */
    static String levels(View root) {
        return text(root, R.id.leftPodText) + " " + text(root, R.id.rightPodText) + " " + text(root, R.id.podCaseText);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int icon(View root, int id) {
        // The resource id that the ImageView's drawable was inflated from, compared with
        // R.drawable values.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static View notificationView() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(117);
        assertNotNull(n);
        // Inflates the notification's RemoteViews, so the same levels() and icon() helpers work on
        // it.
        return n.contentView.apply(app(), null);
    }

    @Test
    public void scanSwitchStartsAndStopsTheService() {
        Activity activity = tab();
        startedService(TWSService.class);
        // The first click turns scanning on. It sends the start that runService() then consumes.
        activity.findViewById(R.id.switStartScan).performClick();
        idle();
        ServiceController<TWSService> service = runService();
        assertTrue(TWSService.running);
        // The switch state is kept in startLEService, which the other tests set directly to start
        // with scanning on.
        assertTrue(prefs().getBoolean("startLEService", false));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // Drains every stop recorded so far, so the stop read after the second click can only come
        // from that click.
        while (shadowOf(app()).getNextStoppedService() != null) { }
        activity.findViewById(R.id.switStartScan).performClick();
        idle();
        Intent stop = shadowOf(app()).getNextStoppedService();
        assertEquals(TWSService.class.getName(), stop.getComponent().getClassName());
        assertFalse(prefs().getBoolean("startLEService", true));
        // Robolectric does not destroy a service on stopService, so onDestroy is run here to check
        // that it clears running and removes the scan callback.
        service.destroy();
        assertFalse(TWSService.running);
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void byteLayoutAdvertisementShowsOnTabPopupAndNotification() throws Exception {
        // With startLEService already true, the tab starts the service itself, without a click on
        // the switch.
        prefs().edit().putBoolean("startLEService", true).commit();
        Activity activity = tab();
        runService();
        // The main screen is paused before the advertisement comes in. The popup start checked
        // below is made while it is in the background.
        main.pause();
        // Drains the activity starts recorded so far, so the next one read comes from the
        // advertisement.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        // left 85 charging, right 60, case 100 charging, case open (flags & 9 == 8)
        int[] pods = {7, 0x19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 0x80 | 85, 0x80 | 100, 0x08, 0, 0};
        // In this layout the high bit 0x80 marks charging and the low seven bits hold the
        // percentage: 0x80|85 reads as 85% charging.
        advertise(-50, pods);

        View root = activity.findViewById(R.id.leftPodText).getRootView();
        assertEquals("85% 60% 100%", levels(root));
        // 85% charging shows ic_battery_charging_80, 60% shows ic_battery_60, and a charging case
        // at 100% shows ic_battery_charging_100.
        assertEquals(R.drawable.ic_battery_charging_80, icon(root, R.id.imgBatL));
        assertEquals(R.drawable.ic_battery_60, icon(root, R.id.imgBatR));
        assertEquals(R.drawable.ic_battery_charging_100, icon(root, R.id.imgBatCas));
        assertEquals(R.drawable.case2, icon(root, R.id.podCaseImg));

        View notif = notificationView();
        assertEquals("85% 60% 100%", levels(notif));
        assertEquals(R.drawable.case2, icon(notif, R.id.podCaseImg));

        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(TwsWin.class.getName(), popup.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from the service, not from an activity.
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        TwsWin win = Robolectric.buildActivity(TwsWin.class, popup).setup().get();
        // A second, identical packet while the popup is open fills the popup's own views.
        advertise(-50, pods);
        View w = win.getWindow().getDecorView();
        assertEquals("85% 60% 100%", levels(w));
        assertEquals(R.drawable.ic_battery_charging_80, icon(w, R.id.imgBatL));
        assertEquals(R.drawable.ic_battery_60, icon(w, R.id.imgBatR));
        assertEquals(R.drawable.ic_battery_charging_100, icon(w, R.id.imgBatCas));
        // No further popup is started while one is already showing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void hexDigitLayoutAdvertisementShowsOnTabAndNotification() throws Exception {
        // pop_upWin false keeps the popup from starting, so only the tab and the notification
        // update.
        prefs().edit().putBoolean("startLEService", true).putBoolean("pop_upWin", false).commit();
        Activity activity = tab();
        // The click on textCheck3 does what modeAir 2 does in the last test: in both, the
        // hex-digit layout is parsed.
        activity.findViewById(R.id.textCheck3).performClick();
        idle();
        TWSService service = runService().get();
        // char 10 '5': left first; chars 12/13 '7','3'; char 14 '5': left and case charging; char 15 'A'
        advertise(-60, 7, 0x19, 0, 0, 0, 0x50, 0x73, 0x5A, 0, 0);

        View root = activity.findViewById(R.id.leftPodText).getRootView();
        assertEquals("70% 30% 100%", levels(root));
        // 70% charging gives ic_battery_charging_60, and the right bud at 30% gives ic_battery_30.
        assertEquals(R.drawable.ic_battery_charging_60, icon(root, R.id.imgBatL));
        assertEquals(R.drawable.ic_battery_30, icon(root, R.id.imgBatR));
        assertEquals(R.drawable.ic_battery_charging_100, icon(root, R.id.imgBatCas));
        assertEquals("70% 30% 100%", levels(notificationView()));

        // the older scan reports the whole record, the manufacturer data after its 4-byte header
        service.setLeScan(true);
        // Length 13 covers type 0xFF, the company bytes 0x4C 0x00 and ten data bytes. 0x48 then
        // gives digits '4' and '8', so left 40% and right 80%, and 0x1A ends in 'A', so the case
        // reads 100%.
        service.leScanCallback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PODS), -60,
                new byte[] {13, (byte) 0xFF, 0x4C, 0, 7, 0x19, 0, 0, 0, 0x50, 0x48, 0x1A, 0, 0});
        idle();
        assertEquals("40% 80% 100%", levels(root));
    }

    @Test
    public void theTwsTabOpensTheLocationScreenOnceAfterTheMainScreenResumes() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Two pause and resume cycles before the tab is opened. The location screen must still
        // open only once, not once per resume.
        main.pause().resume().pause().resume();
        idle();
        ((ViewPager) main.get().findViewById(R.id.container)).setCurrentItem(3);
        idle();
        int opened = 0;
        // Reads every recorded start and counts only the starts of TWS_permiss.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (TWS_permiss.class.getName().equals(next.getComponent().getClassName())) opened++;
        }
        assertEquals(1, opened);
    }

    @Test
    public void popupCloseTurnsThePopupOff() {
        // Built without an intent, so the popup is tested on its own, without the service.
        TwsWin win = Robolectric.buildActivity(TwsWin.class).setup().get();
        win.findViewById(R.id.imageClose).performClick();
        idle();
        // The close button writes pop_upWin false, so later advertisements do not open the popup
        // again.
        assertFalse(prefs().getBoolean("pop_upWin", true));
        assertTrue(win.isFinishing());
    }

    @Test
    public void permissionScreenClosesOnceLocationIsGrantedAndOn() {
        // Overlay permission is granted from the start, so only the location checks decide whether
        // the screen closes.
        ShadowSettings.setCanDrawOverlays(true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        ActivityController<TWS_permiss> screen = Robolectric.buildActivity(TWS_permiss.class).setup();
        assertFalse(screen.get().isFinishing());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The screen checks again on resume. It stays open because location is still switched off.
        screen.pause().resume();
        assertFalse(screen.get().isFinishing());

        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // It closes only once both permissions are granted and location is on with the network
        // provider enabled.
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void weakOrForeignPacketsAreIgnoredAndTheHexLayoutRules() throws Exception {
        prefs().edit().putBoolean("startLEService", true).putBoolean("pop_upWin", false).putInt("modeAir", 2).commit();
        Activity activity = tab();
        runService();
        View root = activity.findViewById(R.id.leftPodText).getRootView();
        String before = levels(root);
        // At -70 the packet is dropped, while the -67 packet below is accepted, so with these
        // preferences the signal cutoff lies between the two.
        advertise(-70, 7, 0x19, 0, 0, 0, 0x50, 0x73, 0x5A, 0, 0);
        // A strong signal but a first data byte of 6 instead of 7, so this packet is dropped as
        // foreign.
        advertise(-50, 6, 0x19, 0, 0, 0, 0x50, 0x73, 0x5A, 0, 0);
        assertEquals(before, levels(root));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Dropped packets leave the notification either unposted or without a content view.
        assertTrue(shadowOf(nm).getNotification(117) == null || shadowOf(nm).getNotification(117).contentView == null);

        // char 10 'A': right first, so chars 12/13 are right/left; digit 'F' is unknown, shown as "?"
        advertise(-67, 7, 0x19, 0, 0, 0, 0xA0, 0xF4, 0x12, 0, 0);
        assertEquals("40% ? 20%", levels(root));
        // The left bud at 40% shows ic_battery_charging_30, and the unknown right bud shows
        // ic_battery_unknown.
        assertEquals(R.drawable.ic_battery_charging_30, icon(root, R.id.imgBatL));
        assertEquals(R.drawable.ic_battery_unknown, icon(root, R.id.imgBatR));
    }
}
