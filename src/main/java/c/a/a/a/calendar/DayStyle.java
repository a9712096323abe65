/*
 * Two colour ints that apply sets on a TextView together; a background of 0 is transparent.
 */
package c.a.a.a.calendar;

import android.widget.TextView;

/** Text and background colours of one calendar item. */
public class DayStyle {

  public final int textColor;
  public final int backgroundColor;

  public DayStyle(int textColor, int backgroundColor) {
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
  }

  public void apply(TextView view) {
    view.setTextColor(textColor);
    view.setBackgroundColor(backgroundColor);
  }
}
