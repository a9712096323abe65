/*
 * Tests connecting the headset profile from the tab buttons and the widget, and tracking its state
 * from connection broadcasts. setUp bonds the saved headset and installs a shadow BluetoothHeadset
 * as the adapter's HEADSET proxy, so the app's connect and disconnect requests show up in the
 * proxy's connected devices. Each helper sends its broadcast through the application and then
 * drains the main looper, so receivers have run before the test asserts. The "connectHeadset"
 * preference and the headset icons are the state the app records.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** J6, J7, J17: headset profile control from the tab and the widget, and tracking its state. */
@RunWith(RobolectricTestRunner.class)
public class ProfileControlTest {

    /**
     * Both fields are created again for every test by setUp.
     */
    BluetoothDevice headset;
    BluetoothHeadset proxy;

    @Before
    public void setUp() {
        freshProcess();
        headset = savedHeadset();
        proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Any getProfileProxy call for HEADSET now hands the app this proxy.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, proxy);
    }

    static int image(ImageView view) {
        // Compares icons by the resource id the drawable was created from, not by bitmap.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void widgetAction(String action) {
        // The explicit component delivers the action only to InfoWidget.
        app().sendBroadcast(new Intent(app(), InfoWidget.class).setAction(action));
        idle();
    }

    static void headsetState(String address, int state) {
        // The device is looked up through the adapter, so for HEADSET it is the same bonded device
        // that setUp configured.
        app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void headsetTabButtonsConnectAndDisconnectTheSavedHeadset() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.bt_on_Headset).performClick();
        idle();
        assertTrue(proxy.getConnectedDevices().contains(headset));
        activity.findViewById(R.id.bt_off_Headset).performClick();
        idle();
        assertFalse(proxy.getConnectedDevices().contains(headset));
    }

    @Test
    public void widgetHeadsetActionTogglesTheHeadset() {
        // With "connectHeadset" unset, the action connects. Once the preference is true, the same
        // action disconnects, so the toggle follows the preference rather than the proxy.
        widgetAction(InfoWidget.actionHeadset);
        assertTrue(proxy.getConnectedDevices().contains(headset));
        prefs().edit().putBoolean("connectHeadset", true).commit();
        widgetAction(InfoWidget.actionHeadset);
        assertFalse(proxy.getConnectedDevices().contains(headset));
    }

    @Test
    public void connectionBroadcastsOfTheSavedHeadsetAreTracked() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // A registered widget instance makes the app's widget updates produce a view that can be
        // inspected.
        int widget = shadowOf(widgets).createWidget(InfoWidget.class, R.layout.widgetmain);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ImageView tabIcon = activity.findViewById(R.id.imageHSB);

        // A connection from an address other than the saved one is ignored: the preference stays
        // false and the icon stays off.
        headsetState("66:55:44:33:22:11", BluetoothProfile.STATE_CONNECTED);
        assertFalse(prefs().getBoolean("connectHeadset", false));
        assertEquals(R.drawable.headset_off, image(tabIcon));

        headsetState(HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertTrue(prefs().getBoolean("connectHeadset", false));
        assertEquals(R.drawable.headset_on, image(tabIcon));
        // getViewFor returns the widget's view as the app's latest update left it.
        ImageView widgetIcon = shadowOf(widgets).getViewFor(widget).findViewById(R.id.imgheadset);
        assertEquals(R.drawable.headset_on, image(widgetIcon));

        headsetState(HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(prefs().getBoolean("connectHeadset", true));
        assertEquals(R.drawable.headset_off, image(tabIcon));
    }
}
