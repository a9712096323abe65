/*
 * Holds two fixed endpoint months. getCount counts calendar years and ignores the month fields, so
 * a span inside one year gives 1.
 */
package c.a.a.a.calendar;

/** The span of months the calendar can show, from its first to its last month. */
public class CalendarModel {

  public final Month firstMonth;
  public final Month lastMonth;

  public CalendarModel(Month firstMonth, Month lastMonth) {
    this.firstMonth = firstMonth;
    this.lastMonth = lastMonth;
  }

  public Month getFirstMonth() {
    return firstMonth;
  }

  /** The number of years the span touches: 2020-11 to 2023-01 gives 4. */
  public int getCount() {
    return lastMonth.year - firstMonth.year + 1;
  }
}
