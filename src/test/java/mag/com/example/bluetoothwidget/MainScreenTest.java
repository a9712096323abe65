/*
 * Checks the main screen under Robolectric. Each test first calls freshProcess, then builds
 * MainActivity through start(), which drains the main looper so that posted work has settled
 * before any assertion runs. The tests drive the screen with real clicks and touch events. They
 * read results back from the default shared preferences, from the shadow application's records of
 * started and stopped services, and from the shadow system services. Preference keys such as
 * "keystart", "flagPower" and "connectHeadset" are what tie the test's expectations to the app's
 * behaviour.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.audio.headset.core.ProfileFragment;
import app.audio.headset.core.adapter.SectionsPagerAdapter;
import app.headset.ui.BluetoothDevicesFragment;
import app.headset.ui.HeadsetFragment;
import app.tws.TwsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Runs before every test, because statics, Bluetooth state and WorkManager left behind by
        // an earlier test in the same JVM would otherwise carry into this one.
        freshProcess();
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, and the idle call that
        // follows delivers whatever those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void mainScreenShowsFourTabsAndThePowerSwitch() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tab labels are checked by position, so a change to the pager adapter's order breaks
        // this test and the page-order test below together.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Headset", tabs.getTabAt(0).getText().toString());
        assertEquals("Devices", tabs.getTabAt(1).getText().toString());
        assertEquals("Profiles", tabs.getTabAt(2).getText().toString());
        assertEquals("TWS or AirPods", tabs.getTabAt(3).getText().toString());
        Switch power = activity.findViewById(R.id.switchOn);
        // With fresh preferences the service switch starts out on.
        assertTrue(power.isChecked());
        assertEquals("Service on", power.getText().toString());
    }

    @Test
    public void pagesInTabOrderAndTheSavedStartTabOpens() {
        // commit() writes synchronously, so the start tab is stored before the activity reads it
        // during setup.
        prefs().edit().putInt("keystart", 2).commit();
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.container);
        SectionsPagerAdapter adapter = (SectionsPagerAdapter) pager.getAdapter();
        // getItem creates a fragment for each position; the expected types follow the same order
        // as the tab labels.
        assertTrue(adapter.getItem(0) instanceof HeadsetFragment);
        assertTrue(adapter.getItem(1) instanceof BluetoothDevicesFragment);
        assertTrue(adapter.getItem(2) instanceof ProfileFragment);
        assertTrue(adapter.getItem(3) instanceof TwsFragment);
        assertEquals(2, pager.getCurrentItem());
        // the start tab applies to one launch only
        assertEquals(0, prefs().getInt("keystart", -1));
    }

    @Test
    public void aNewIntentOpensTheTabItAsksFor() {
        // The controller is kept so that the test can drive pause, new intent and resume on the
        // same instance.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // the host pauses the running screen, hands it the intent, and resumes it
        controller.pause().newIntent(new Intent(app(), MainActivity.class).putExtra("keystart", 2)).resume();
        idle();
        // The "keystart" extra of 2 selects the third page, Profiles.
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void helpIconOpensTheHelpText() {
        MainActivity activity = start();
        activity.findViewById(R.id.imageHelpA).performClick();
        // getNextStartedActivity pops the intent the click recorded. Help is then built from that
        // intent so that it sees the same extras.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Help.class.getName(), next.getComponent().getClassName());
        Help help = Robolectric.buildActivity(Help.class, next).setup().get();
        // texts() concatenates the text of every TextView, so contains() finds the help string
        // wherever the layout places it.
        assertTrue(texts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
    }

    @Test
    public void powerSwitchStopsAndStartsTheService() {
        MainActivity activity = start();
        // Both flags are set to true so that the assertions below show that switching off clears
        // them.
        prefs().edit().putBoolean("connectHeadset", true).putBoolean("connectPhone", true).commit();
        Switch power = activity.findViewById(R.id.switchOn);

        power.performClick();
        // The first click turns the service off, so a stop request for BluetoothMusic must have
        // been recorded.
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("flagPower", true));
        assertFalse(prefs().getBoolean("connectHeadset", true));
        assertFalse(prefs().getBoolean("connectPhone", true));
        assertEquals("Service off", power.getText().toString());

        // Clears the recorded starts so that startedService finds only the one caused by the
        // second click.
        shadowOf(app()).clearStartedServices();
        power.performClick();
        assertTrue(prefs().getBoolean("flagPower", false));
        Intent started = startedService(BluetoothMusic.class);
        assertNotNull(started);
        // Robolectric only records service starts, so the service is built from the recorded
        // intent and given one onStartCommand call with flags 0 and start id 1.
        Robolectric.buildService(BluetoothMusic.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The started service is expected to have posted its notification under id 101.
        assertNotNull(shadowOf(nm).getNotification(101));
    }

    @Test
    public void touchingTheHeadsetBarSetsTheScoVolume() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // the phone's side: a headset (SCO) stream of 0..15, which Robolectric's audio leaves out
        java.util.HashMap<Integer, Object> streams = ReflectionHelpers.getField(shadowOf(audio), "streamStatus");
        // The shadow's stream class is not public, so it is loaded by name and built by
        // reflection, and it goes straight into the map that getField returned.
        streams.put(AudioManager.STREAM_BLUETOOTH_SCO, ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "org.robolectric.shadows.ShadowAudioManager$AudioStream"),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 15), ReflectionHelpers.ClassParameter.from(int.class, 0)));
        MainActivity activity = start();
        SeekBar bar = activity.findViewById(R.id.seekBarBT);
        long t = SystemClock.uptimeMillis();
        // Touching at 60% of the width gives a progress of about 0.6 of the bar's max, which is
        // well above 0 whatever the max is.
        float x = bar.getWidth() * 0.6f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // A DOWN followed by a MOVE at the same x lets the SeekBar set its progress from the touch
        // position; no UP is needed for the volume to change.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
        assertTrue(bar.getProgress() > 0);
        // Equality shows that the bar's progress is used as the SCO stream index directly.
        assertEquals(bar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO));
    }

    @Test
    public void resetEmptiesThePreferencesAndTurnsBluetoothOff() {
        MainActivity activity = start();
        // The address is saved after start so that only the reset can remove it.
        prefs().edit().putString("btHeadAddress", HEADSET).commit();
        activity.showResetDialog();
        // The latest dialog is the confirmation that showResetDialog just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers anything the positive button posted before the checks run.
        idle();
        assertFalse(prefs().contains("btHeadAddress"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
