/*
 * Checks the home-screen widgets by sending their actions and reading the views the widget manager
 * keeps. InfoWidget actions are explicit broadcasts, and the test reads back the services stopped,
 * the activities started and the preferences written. InfoWidgetBatsmall shows the levelBT
 * preference, or "??" when it is not set, and its text opens MainActivity on page 2. Each test
 * starts from a fresh process with a saved headset.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17, J18: the info widget's power and settings actions, the small widget's level and its way to the profile page. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Before
    public void setUp() {
        freshProcess();
        savedHeadset();
    }

    static void widgetAction(String action) {
        // An explicit broadcast to InfoWidget, with the action set, the same way a tap on the
        // widget reaches its receiver.
        app().sendBroadcast(new Intent(app(), InfoWidget.class).setAction(action));
        idle();
    }

    @Test
    public void infoWidgetPowerActionStopsTheService() {
        // The app then exits after 500 ms (restartPending); the test never lets that time pass.
        widgetAction(InfoWidget.actionPower);
        // The power action stops BluetoothMusic and writes flagPower false, so the off state is
        // kept.
        assertEquals(BluetoothMusic.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("flagPower", true));
    }

    @Test
    public void infoWidgetSettingsActionOpensTheMainScreen() {
        widgetAction(InfoWidget.actionSetting);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from a broadcast receiver, not from an
        // activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void smallWidgetShowsTheSavedLevelOrQuestionMarks() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // placed before the app has run: the system's update fills it
        int widget = shadowOf(widgets).createWidget(InfoWidgetBatsmall.class, R.layout.widgetsmall);
        TextView level = shadowOf(widgets).getViewFor(widget).findViewById(R.id.textProcent);
        // With no levelBT saved, the text shows "??".
        assertEquals("??", level.getText().toString());

        prefs().edit().putInt("levelBT", 45).commit();
        // A write to the preference alone does not change the widget. updateWidgets must be called
        // to push the new RemoteViews.
        InfoWidgetBatsmall.updateWidgets(app());
        level = shadowOf(widgets).getViewFor(widget).findViewById(R.id.textProcent);
        assertEquals("45%", level.getText().toString());

        // the level opens the main screen on the profile page, where the battery timer is
        level.performClick();
        idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // keystart 2 is the page index that MainActivity opens on.
        assertEquals(2, opened.getIntExtra("keystart", -1));
        // with the app closed, the screen it starts opens there
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        idle();
        // A new MainActivity built from that intent shows ViewPager page 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
    }
}
