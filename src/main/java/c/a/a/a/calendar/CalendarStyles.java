/*
 * Groups the three DayStyle values from which a year item takes one. In YearAdapterTest the
 * selected style wins over today's when both apply.
 */
package c.a.a.a.calendar;

/** How a year item looks: by default, as the current year, or as a year holding a selection. */
public class CalendarStyles {

  public final DayStyle defaultStyle;
  public final DayStyle todayStyle;
  public final DayStyle selectedStyle;

  public CalendarStyles(DayStyle defaultStyle, DayStyle todayStyle, DayStyle selectedStyle) {
    this.defaultStyle = defaultStyle;
    this.todayStyle = todayStyle;
    this.selectedStyle = selectedStyle;
  }
}
