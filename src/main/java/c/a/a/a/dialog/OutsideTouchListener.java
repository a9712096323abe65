/*
 * Detects touches outside a dialog's content area, shifted by the left and top cancel insets, and
 * passes the dialog a synthetic outside event so its own onTouchEvent decides whether to close.
 * Touches inside return false and are not consumed.
 */
package c.a.a.a.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** The touch listener that determine if the dialog will get closed when touch outside. */
public class OutsideTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    public final int touchSlop;
    public final int insetLeft;
    public final int insetTop;

    /**
     * Only the left and top insets are kept; they shift the content rectangle without changing its
     * size.
     */
    public OutsideTouchListener(Dialog dialog, Rect cancelInsets) {
        this.dialog = dialog;
        insetLeft = cancelInsets.left;
        insetTop = cancelInsets.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View container = v.findViewById(android.R.id.content);
        // Example: content at left 0 with width 300 and an inset of 24 gives x from 24 to 324.
        int left = container.getLeft() + insetLeft;
        int right = container.getWidth() + left;
        int top = container.getTop() + insetTop;
        int bottom = container.getHeight() + top;
        if (new RectF(left, top, right, bottom).contains(event.getX(), event.getY())) {
            return false;
        }
        MotionEvent obtain = MotionEvent.obtain(event);
        obtain.setAction(MotionEvent.ACTION_OUTSIDE);
        // Below API 28 the copy becomes a down event at minus touchSlop minus one on both axes,
        // beyond the slop past the window edge, so the dialog treats it as outside.
        if (Build.VERSION.SDK_INT < 28) {
            obtain.setAction(MotionEvent.ACTION_DOWN);
            obtain.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();

        return dialog.onTouchEvent(obtain);
    }

}
