/*
 * A year and month pair that never changes after construction; of just calls the constructor.
 */
package c.a.a.a.calendar;

/** A month of a year; month counts as Calendar.MONTH does, 0 for January. */
public class Month {

  public final int year;
  public final int month;

  public Month(int year, int month) {
    this.year = year;
    this.month = month;
  }

  public static Month of(int year, int month) {
    return new Month(year, month);
  }
}
