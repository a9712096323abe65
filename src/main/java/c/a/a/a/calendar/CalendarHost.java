/*
 * The year list reads the model, styles, selection and constraints from its host. When a year is
 * tapped, it writes back through setSelectedMonth and setViewMode.
 */
package c.a.a.a.calendar;

/**
 * What the year list needs of the calendar that shows it; the calendar hands itself in to
 * YearAdapter.
 *
 * @param <S> the calendar's selection
 */
public interface CalendarHost<S extends DateSelection> {

  enum ViewMode { DAY, YEAR }

  CalendarModel getModel();

  CalendarStyles getStyles();

  S getSelection();

  CalendarConstraints getConstraints();

  void setSelectedMonth(Month month);

  void setViewMode(ViewMode mode);
}
