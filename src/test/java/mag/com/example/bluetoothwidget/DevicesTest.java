/*
 * Checks the devices page of the main activity against bonded devices that are faked through
 * TestHost helpers. openDevicesTab builds the activity, switches the pager to the second page and
 * lays the list out, so rows exist. row then finds a row by its shown name, and icon and
 * description read what it shows. The tests check how each device is labelled and that a tap saves
 * the headset's address, name and profile flags. They also check that the widget and the
 * activity's other pages show the new headset at once.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: the devices tab lists the bonded devices, and a tap chooses the headset. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * The activity is kept so that tests can read headName and views on other pages after a tap.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        freshProcess();
    }

    RecyclerView openDevicesTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idle();
        RecyclerView list = activity.findViewById(R.id.list_catalog);
        // A RecyclerView creates its child rows only during layout, so without this measure and
        // layout getChildCount would stay 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 800);
        return list;
    }

    /**
     * Only rows attached as children are searched. A missing name throws AssertionError, so the
     * test fails with the name it was looking for.
     */
    View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textDeviceName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imgDevice)).getDrawable()).getCreatedFromResId();
    }

    static String description(View row) {
        return ((TextView) row.findViewById(R.id.textDeviceDesc)).getText().toString();
    }

    @Test
    public void bondedDevicesAreListedAndATapChoosesTheHeadset() {
        // The headset offers A2DP_SINK and HSP, and its description lists both, one per line.
        bonded(HEADSET, "Test Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, A2DP_SINK, HSP);
        bonded("66:55:44:33:22:11", "Phone", BluetoothClass.Device.PHONE_SMART);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int widget = shadowOf(widgets).createWidget(InfoWidget.class, R.layout.widgetmain);

        RecyclerView list = openDevicesTab();
        assertEquals(2, list.getChildCount());
        View headset = row(list, "Test Headset");
        assertEquals(R.mipmap.ic_bt_a2dp, icon(headset));
        assertEquals("A2DP (audio)\nHeadset", description(headset));
        assertEquals(HEADSET, ((TextView) headset.findViewById(R.id.textDeviceAddress)).getText().toString());
        View phone = row(list, "Phone");
        assertEquals(R.mipmap.ic_bt_phone, icon(phone));
        // A device with no listed profiles is described by its class name, here "PHONE".
        assertEquals("PHONE", description(phone));

        // One tap saves the address, the name and a flag for each profile the device offers, and
        // updates the widget made earlier.
        headset.performClick();
        assertEquals(HEADSET, prefs().getString("btHeadAddress", ""));
        assertEquals("Test Headset", prefs().getString("btHeadName", ""));
        assertTrue(prefs().getBoolean("blPROFILE_HEADSET", false));
        assertTrue(prefs().getBoolean("blPROFILE_A2DP", false));
        assertEquals("Test Headset", activity.headName);
        TextView widgetText = shadowOf(widgets).getViewFor(widget).findViewById(R.id.textWidget);
        assertEquals("Headset: Test Headset", widgetText.getText().toString());
        // the headset tab and the profile page beside this tab show it at once
        assertEquals("Headset: Test Headset", ((TextView) activity.findViewById(R.id.textViewheadset)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewHeadset).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewA2DP).getVisibility());
        assertEquals("Test Headset", ((TextView) activity.findViewById(R.id.textProfName)).getText().toString());
    }

    @Test
    public void aDeviceSavesOnlyTheProfilesItOffers() {
        bonded("0A:0A:0A:0A:0A:0A", "Speaker", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, A2DP_SINK);
        bonded("0B:0B:0B:0B:0B:0B", "Car kit", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE, HANDS_FREE);
        RecyclerView list = openDevicesTab();

        View speaker = row(list, "Speaker");
        speaker.performClick();
        // The default here is true, so the assert passes only if the tap actually wrote false for
        // a device without the headset profile.
        assertFalse(prefs().getBoolean("blPROFILE_HEADSET", true));
        assertTrue(prefs().getBoolean("blPROFILE_A2DP", false));

        View carKit = row(list, "Car kit");
        assertEquals(R.mipmap.ic_bt_speak, icon(carKit));
        // The second tap overwrites the flags from the first. A hands-free device sets the headset
        // flag and clears A2DP.
        carKit.performClick();
        assertTrue(prefs().getBoolean("blPROFILE_HEADSET", false));
        assertFalse(prefs().getBoolean("blPROFILE_A2DP", true));
    }

    @Test
    public void aDeviceWhoseInfoFailsIsLeftOutAndAPlainPeripheralKeepsItsLabel() {
        bonded(HEADSET, "Test Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, A2DP_SINK, HSP);
        bonded("0D:0D:0D:0D:0D:0D", "Remote", BluetoothClass.Device.Major.PERIPHERAL);
        // a device without a class: its info cannot be built
        BluetoothDevice unknown = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0C:0C:0C:0C:0C:0C");
        shadowOf(unknown).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> all = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        all.add(unknown);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(all);

        RecyclerView list = openDevicesTab();
        // Only two rows appear, because the classless device is left out rather than stopping the
        // list.
        assertEquals(2, list.getChildCount());
        row(list, "Test Headset");
        View remote = row(list, "Remote");
        // A peripheral with no profiles keeps its class label and gets the plain device icon.
        assertEquals("PERIPHERAL", description(remote));
        assertEquals(R.mipmap.ic_bt_device, icon(remote));
    }
}
