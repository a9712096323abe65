/*
 * Drives the booster screen, its foreground service and its widget under Robolectric, checking the
 * gain that the loudness enhancer is given. The helpers turn the rotor with synthetic touches,
 * read the widget image and the notification panel that the service posts under id 131, and start
 * the service through a ServiceController. Every test starts from freshProcess, so saved settings
 * and the static service state do not carry over. Across the tests the target gain is always the
 * saved boost times 80.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import mag.com.example.bluetoothwidget.booster.BoostWidget;
import mag.com.example.bluetoothwidget.booster.Booster;
import mag.com.example.bluetoothwidget.booster.BoosterService;
import rotor.RotorView;

/** The booster: the rotor sets the loudness gain, the notification steps it, the widget shows the service. */
@RunWith(RobolectricTestRunner.class)
public class BoosterTest {

    @Before
    public void setUp() {
        freshProcess();
    }

    /** A drag from the rotor's centre to the point at the given clockwise angle from the top. */
    static void turn(RotorView rotor, double degrees) {
        // The touch point lies on the largest circle that fits the view: x uses sin and y
        // subtracts cos, because screen y grows downward, so 0 degrees is straight up at (cx, cy -
        // r) and 90 degrees is (cx + r, cy).
        float cx = rotor.getWidth() / 2f, cy = rotor.getHeight() / 2f, r = Math.min(cx, cy);
        float x = cx + (float) (r * Math.sin(Math.toRadians(degrees)));
        float y = cy - (float) (r * Math.cos(Math.toRadians(degrees)));
        long t = SystemClock.uptimeMillis();
        // The gesture is down at the centre, a move to the edge point, then up. Only the angle of
        // the edge point sets the value.
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        rotor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static int widgetImage(int widget) {
        // This is the drawable resource id that the widget's remote views currently show for this
        // widget id, which tells whether the on or off icon is set.
        ImageView image = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget)
                .findViewById(R.id.img_boost_widget);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static View notificationPanel() {
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(131);
        // Inflates the expanded remote views with no parent, so the test can read the level text
        // and click the plus and minus buttons as the user would.
        return shown.bigContentView.apply(app(), null);
    }

    static String notificationLevel() {
        return ((TextView) notificationPanel().findViewById(R.id.textBoosterVol)).getText().toString();
    }

    static float gain() {
        return BoosterService.loudness.getTargetGain();
    }

    static ServiceController<BoosterService> runService(Intent intent) {
        ServiceController<BoosterService> service = Robolectric.buildService(BoosterService.class, intent);
        // Calls create and then startCommand with flags 0 and start id 1, as the system would for
        // a first start.
        service.create().startCommand(0, 1);
        idle();
        return service;
    }

    @Test
    public void rotorSetsTheBoostAndTheRunningServiceStepsItAndShowsOnTheWidget() {
        // The widget is created before anything changes, so the later service updates have a
        // widget to reach.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(BoostWidget.class, R.layout.widget_boost);
        Booster booster = Robolectric.buildActivity(Booster.class).setup().get();
        idle();
        View rotor = ((android.view.ViewGroup) booster.findViewById(R.id.layRotor)).getChildAt(0);
        // A zero width would make the radius in turn zero, and every touch would land on the
        // centre.
        assertTrue(rotor.getWidth() > 0);

        // At the top (0 degrees) the rotor gives 50, so the gain is 50 * 80 = 4000.
        turn((RotorView) rotor, 0);
        assertEquals(4000f, gain(), 0);
        assertEquals(50, prefs().getInt("boost", 0));
        assertEquals("50%", ((TextView) booster.findViewById(R.id.textBoost)).getText().toString());

        booster.findViewById(R.id.switchBoost).performClick();
        assertTrue(prefs().getBoolean("bboost", false));
        ServiceController<BoosterService> service = runService(startedService(BoosterService.class));
        assertEquals(R.mipmap.ic_boost_on_widget_round, widgetImage(widget));

        assertEquals("50", notificationLevel());
        notificationPanel().findViewById(R.id.buttonBoostP).performClick();
        idle();
        // Plus steps 50 to 55, and the gain follows at once: 55 * 80 = 4400.
        assertEquals(55, prefs().getInt("boost", 0));
        assertEquals(55 * 80f, gain(), 0);
        assertEquals("55", notificationLevel());

        booster.findViewById(R.id.switchBoost).performClick();
        assertFalse(prefs().getBoolean("bboost", true));
        // Robolectric only records the stop request, so the test destroys the service itself
        // before checking that it no longer runs.
        assertEquals(BoosterService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle();
        assertFalse(BoosterService.isRunning());
        assertEquals(R.mipmap.ic_boost_widget_round, widgetImage(widget));
    }

    @Test
    public void plusAndMinusStepToMultiplesOfFiveWithinZeroToHundred() {
        ServiceController<BoosterService> service = runService(new Intent(app(), BoosterService.class));
        // started first in a new process, it is in the foreground with its notification
        assertEquals(131, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("0", notificationLevel());
        // a second start releases the enhancer of the first
        android.media.audiofx.LoudnessEnhancer first = BoosterService.loudness;
        // The second start, with start id 2, makes a new enhancer. Reading the released one throws
        // IllegalStateException.
        service.startCommand(0, 2);
        assertThrows(IllegalStateException.class, first::getEnabled);
        // Each row is stored as ints, so '+' and '-' are their character codes. Plus rounds up to
        // the next multiple of 5 (12 to 15) and minus rounds down (12 to 10), clamped at 100 and
        // 0.
        int[][] steps = {
                // action, boost before, boost after
                {'+', 12, 15}, {'+', 15, 20}, {'+', 100, 100},
                {'-', 12, 10}, {'-', 10, 5}, {'-', 0, 0},
        };
        for (int[] step : steps) {
            // commit writes synchronously, so the receiver reads the new start value.
            prefs().edit().putInt("boost", step[1]).commit();
            app().sendBroadcast(new Intent(step[0] == '+' ? InfoWidget.actionBoosterP : InfoWidget.actionBoosterM));
            idle();
            // The failure message reads, for example, "+ from 12".
            assertEquals((char) step[0] + " from " + step[1], step[2], prefs().getInt("boost", -1));
            assertEquals(step[2] * 80f, gain(), 0);
        }
    }

    @Test
    public void rotorIgnoresTheDeadZoneAtTheBottom() {
        RotorView rotor = new RotorView(app(), R.drawable.rotor_scale, R.drawable.rotor_knob, 240, 240);
        // A detached view has no size until it is measured and laid out. At 240 by 240 the touch
        // radius in turn is 120.
        rotor.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        rotor.layout(0, 0, 240, 240);
        List<Integer> reported = new ArrayList<>();
        rotor.setListener(reported::add);

        // Straight down, and 25 degrees to either side of it, fall in the dead zone and report
        // nothing.
        turn(rotor, 180);
        turn(rotor, 155);
        turn(rotor, -155);
        assertEquals(List.of(), reported);
        // At 145 degrees clockwise the rotor reports 98, and at -145 (that is, 215) it reports 1,
        // which are the two ends of the live arc.
        turn(rotor, 145);
        turn(rotor, -145);
        assertEquals(List.of(98, 1), reported);
    }
}
