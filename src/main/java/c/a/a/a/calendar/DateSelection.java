/*
 * getSelectedDates returns the live list itself, so adds made to it, as the test makes, show up in
 * the selection.
 */
package c.a.a.a.calendar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The dates chosen in the calendar, as UTC milliseconds. */
public class DateSelection {

  public final List<Long> selectedDates = new ArrayList<>();

  public Collection<Long> getSelectedDates() {
    return selectedDates;
  }
}
