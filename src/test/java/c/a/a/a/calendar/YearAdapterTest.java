/*
 * Builds a YearAdapter on a fake CalendarHost spanning 2020 to 2030 and binds single items into a
 * throwaway RecyclerView with a three-column grid. It then checks the item text, content
 * description, text colour and tap behaviour. Each style has its own text colour (gray, blue,
 * red), so getCurrentTextColor shows which style was chosen. Positions count years from the
 * model's first year, so position 3 is 2023.
 */
package c.a.a.a.calendar;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mag.com.example.bluetoothwidget.R;

/** The calendar's year list: one item per year of the host's span, styled by today and the selection. */
@RunWith(RobolectricTestRunner.class)
public class YearAdapterTest {

    static final int DEFAULT = Color.GRAY, TODAY = Color.BLUE, SELECTED = Color.RED;

    /** A calendar showing November 2020 to December 2030, open on June. */
    static class Host implements CalendarHost<DateSelection> {
        final DateSelection selection = new DateSelection();
        Month month;
        ViewMode mode = ViewMode.YEAR;

        public CalendarModel getModel() {
            return new CalendarModel(Month.of(2020, Calendar.NOVEMBER), Month.of(2030, Calendar.DECEMBER));
        }

        public CalendarStyles getStyles() {
            return new CalendarStyles(new DayStyle(DEFAULT, 0), new DayStyle(TODAY, 0), new DayStyle(SELECTED, 0));
        }

        public DateSelection getSelection() {
            return selection;
        }

        public CalendarConstraints getConstraints() {
            return new CalendarConstraints(Calendar.JUNE);
        }

        public void setSelectedMonth(Month month) {
            this.month = month;
        }

        public void setViewMode(ViewMode mode) {
            this.mode = mode;
        }
    }

    Context context;
    Host host;
    YearAdapter adapter;

    @Before
    public void setUp() {
        // Wrapping the app in a theme lets views inflated from this context resolve the app
        // theme's attributes.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        host = new Host();
        adapter = new YearAdapter(host);
    }

    /**
     * Midnight UTC of the given date, in milliseconds, the form DateSelection holds; clear() first
     * removes the current time and other fields.
     */
    static long utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    TextView bind(int position) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 3));
        // createViewHolder and bindViewHolder are the adapter's public entry points. They run
        // onCreateViewHolder and onBindViewHolder with the bookkeeping a RecyclerView would add.
        YearAdapter.YearViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.yearText;
    }

    @Test
    public void yearItemShowsItsYearAndTappingItOpensThatYearsMonth() {
        host.selection.selectedDates.add(utc(2023, Calendar.MARCH, 14));
        // Position 3 counted from 2020 is 2023, the year of the selected March date, so the item
        // takes the selected style.
        TextView item = bind(3);
        assertEquals("2023", item.getText().toString());
        assertEquals(context.getString(com.google.android.material.R.string.mtrl_picker_navigate_to_year_description, 2023),
                item.getContentDescription().toString());
        assertEquals(SELECTED, item.getCurrentTextColor());

        // A tap opens the tapped year at the constraints' month, June, and switches the host back
        // to the day view.
        item.performClick();
        assertEquals(2023, host.month.year);
        assertEquals(Calendar.JUNE, host.month.month);
        assertEquals(CalendarHost.ViewMode.DAY, host.mode);
    }

    @Test
    public void currentYearIsMarkedUnlessASelectionOutranksIt() {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The span starts in 2020, so this year's item sits at its distance from 2020.
        int position = thisYear - 2020;
        assertEquals(TODAY, bind(position).getCurrentTextColor());
        // Any other year shows the default style; position 1 is checked unless it is the current
        // year's, in which case 2 is used.
        assertEquals(DEFAULT, bind(position == 1 ? 2 : 1).getCurrentTextColor());

        host.selection.selectedDates.add(utc(thisYear, Calendar.JANUARY, 1));
        assertEquals(SELECTED, bind(position).getCurrentTextColor());
    }
}
