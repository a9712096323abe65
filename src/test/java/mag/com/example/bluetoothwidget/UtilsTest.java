/*
 * Checks three small helpers in isolation. TintUtils.createTintFilter picks the tint colour that
 * matches the drawable's current state and gives null when the tint or the mode is missing.
 * OutsideTouchListener treats the dialog content as shifted by the insets it is given and cancels
 * the dialog on a touch outside that area. BluetoothHelper.getDeviceName reports a device's name,
 * or "unknown" for null.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bluetooth.BluetoothHelper;
import c.a.a.a.dialog.OutsideTouchListener;
import c.a.a.a.tint.TintUtils;

/** J26: the tint filter, the dialog's outside-touch listener and the device name. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void tintFilterTakesTheColourOfTheDrawablesStateAndNeedsTintAndMode() {
        ColorStateList tint = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        Drawable pressed = new ColorDrawable();
        // In the pressed state the first entry of the ColorStateList matches, so the filter should
        // carry RED. BLUE, from the empty state set, would be the fallback.
        pressed.setState(new int[] {android.R.attr.state_pressed});

        assertNull(TintUtils.createTintFilter(pressed, null, PorterDuff.Mode.SRC_IN));
        assertNull(TintUtils.createTintFilter(pressed, tint, null));
        PorterDuffColorFilter filter = TintUtils.createTintFilter(pressed, tint, PorterDuff.Mode.SRC_IN);
        assertEquals(Color.RED, filter.getColor());
        assertEquals(PorterDuff.Mode.SRC_IN, filter.getMode());
    }

    static MotionEvent down(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // An ACTION_DOWN with the same down time and event time, at the given coordinates.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void touchOutsideTheShiftedContentCancelsTheDialog() {
        Dialog dialog = new Dialog(new ContextThemeWrapper(app(), R.style.AppTheme));
        // A fixed 200 by 200 content view, so both test points below fall inside the view as it is
        // laid out.
        dialog.setContentView(new View(dialog.getContext()), new ViewGroup.LayoutParams(200, 200));
        dialog.setCanceledOnTouchOutside(true);
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.setOnCancelListener(d -> cancelled.set(true));
        dialog.show();
        idle();
        View decor = dialog.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);
        // Guards the arithmetic below: offsets of 35 and 45 must still lie inside the content.
        assertTrue(content.getWidth() >= 100 && content.getHeight() >= 100);
        // Rect(30, 40, 0, 0) is read as insets. The content is taken to start 30 px further right
        // and 40 px further down.
        OutsideTouchListener listener = new OutsideTouchListener(dialog, new Rect(30, 40, 0, 0));

        // An offset of (35, 45) is past the inset edge of (30, 40), so the touch counts as inside:
        // onTouch returns false and the dialog stays open.
        assertFalse(listener.onTouch(decor, down(content.getLeft() + 35, content.getTop() + 45)));
        idle();
        assertTrue(dialog.isShowing());

        // Inside the content as laid out, but left of and above it once shifted by the insets.
        assertTrue(listener.onTouch(decor, down(content.getLeft() + 5, content.getTop() + 5)));
        idle();
        assertTrue(cancelled.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deviceNameIsTheNameOrUnknownWithoutADevice() {
        // savedHeadset() supplies the device that the expected name "Test Headset" belongs to.
        assertEquals("Test Headset", BluetoothHelper.getDeviceName(savedHeadset()));
        assertEquals("unknown", BluetoothHelper.getDeviceName(null));
    }
}
