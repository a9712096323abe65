/*
 * Turns the local date into midnight UTC, the form in which DateSelection keeps dates.
 */
package c.a.a.a.calendar;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtils {

  /** A new UTC calendar at the start of today's date in the local time zone. */
  public static Calendar today() {
    Calendar local = Calendar.getInstance();
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // clear() drops the current time fields first, so only the date set next remains.
    utc.clear();
    utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
    return utc;
  }
}
