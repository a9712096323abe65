package c.a.a.a.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Locale;


/**
 * One item per year, starting at the year of the model's first month; the item count comes from
 * the model.
 */
public class YearAdapter extends RecyclerView.Adapter<YearAdapter.YearViewHolder> {

  public final CalendarHost<?> host;

  /** A VewHolder that will manage the visuals for an item representing a year on the YearPicker. */
  public static class YearViewHolder extends RecyclerView.ViewHolder {

    public final TextView yearText;

    public YearViewHolder(TextView itemView) {
      super(itemView);
      this.yearText = itemView;
    }
  }

  public YearAdapter(CalendarHost<?> host) {
    this.host = host;
  }

  @Override
  public int getItemCount() {
    return host.getModel().getCount();
  }

  @Override
  public void onBindViewHolder(YearViewHolder holder, int position) {
    // The index maps to a year by offset: index 3 with a first-month year of Y binds year Y + 3.
    int year = toYear(position);

    String contentDescription =
        holder.yearText.getContext().getString(com.google.android.material.R.string.mtrl_picker_navigate_to_year_description);
    holder.yearText.setText(String.format(Locale.getDefault(), "%d", year));
    holder.yearText.setContentDescription(String.format(contentDescription, year));

    CalendarStyles styles = host.getStyles();
    // This calendar is reused as scratch for the selected dates, so the current year is read
    // before it is overwritten.
    Calendar today = CalendarUtils.today();
    DayStyle dayStyle = today.get(Calendar.YEAR) == year ? styles.todayStyle : styles.defaultStyle;
    // Selected beats today: one selected date anywhere in this year is enough for the selected
    // style.
    for (long selectedMilis : host.getSelection().getSelectedDates()) {
      today.setTimeInMillis(selectedMilis);
      if (today.get(Calendar.YEAR) == year) {
        dayStyle = styles.selectedStyle;
      }
    }

    dayStyle.apply(holder.yearText);

    // Holders are recycled, so each bind attaches a new listener for the year now shown.
    holder.yearText.setOnClickListener(createClickListener(year));
  }

  @Override
  public YearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    return new YearViewHolder((TextView)inflater.inflate(com.google.android.material.R.layout.mtrl_calendar_year, parent, false));
  }

  public final View.OnClickListener createClickListener(final int year) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Keeps the month from the constraints, swaps in the tapped year, then returns to the day
        // view.
        Month month = Month.of(year, host.getConstraints().month);
        host.setSelectedMonth(month);
        host.setViewMode(CalendarHost.ViewMode.DAY);
      }
    };
  }

  /**
   * Returns the position in the adapter that represents the given {@code year}
   */
  public int toIndex(int year) {
    // Takes a year and returns its adapter index; the inverse of toYear.
    return year - host.getModel().getFirstMonth().year;
  }

  /**
   * Returns the year that represents the item the given position in the adapter.
   *
   * @param index The index of the item in the adapter
   * @return A year value.
   */
  public int toYear(int index) {
    return host.getModel().getFirstMonth().year + index;
  }

}
