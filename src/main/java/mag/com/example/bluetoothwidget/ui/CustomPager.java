/*
 * A ViewPager with only the two basic constructors; layout inflation uses the one that takes the
 * XML attributes.
 */
package mag.com.example.bluetoothwidget.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the main screen (activity_main, R.id.container).
 */
public class CustomPager extends ViewPager {

    public CustomPager(Context context) {
        super(context);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
