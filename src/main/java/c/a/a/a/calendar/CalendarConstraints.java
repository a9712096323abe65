/*
 * Holds one fixed month value; a tapped year opens at this month.
 */
package c.a.a.a.calendar;

/** The calendar's open month (Calendar.MONTH); a year picked in the list keeps it. */
public class CalendarConstraints {

  public final int month;

  public CalendarConstraints(int month) {
    this.month = month;
  }
}
