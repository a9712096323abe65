/*
 * Shows the chosen headset's name, the profiles it offers and whether each is connected, all read
 * from the default shared preferences, and edits four settings kept there. onCreateView caches the
 * three spinners and the switch, fills them through refresh and only then attaches listeners, so
 * the stored values are in place first. onResume, DeviceAdapter.chooseHeadset and
 * BluetoothReceiver call refresh again to show values written elsewhere. Spinner changes go
 * through SettingListener, which stores the position and then reschedules the alarm, recreates the
 * activity or broadcasts an icon update, depending on the key.
 */
package app.audio.headset.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.alarm.AlarmScheduler;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;
import mag.com.example.bluetoothwidget.batt.speak.SettingSpeak;

/**
 * The profile page: the chosen headset's HEADSET and A2DP profiles with their connection state,
 * and the settings the rest of the app reads: the battery timer (batt_time_up), the spoken level
 * (switchspeak), the theme (mytheme) and the notification icon style (batt_icon).
 */
public class ProfileFragment extends Fragment {

    /**
     * Set by MainActivity.onResume; a theme choice recreates it.
     */
    public static MainActivity activity;

    /**
     * Stays null until onCreateView runs; refresh checks it before touching any view.
     */
    public View rootView;
    public Spinner timerSpinner;
    public Spinner themeSpinner;
    public Spinner iconSpinner;
    public Switch speakSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frg_profile, container, false);

        timerSpinner = rootView.findViewById(R.id.spinTimer);
        themeSpinner = rootView.findViewById(R.id.spinTheme);
        iconSpinner = rootView.findViewById(R.id.spinIcon);
        speakSwitch = rootView.findViewById(R.id.switchSpeak);

        // refresh() sets the stored values before the listeners can see them.
        refresh();
        // Each listener's default must equal the default refresh reads for the same key (0, 0 and
        // 2). Otherwise, with nothing stored, the position refresh selects would differ from the
        // listener's default and would be saved as a change.
        timerSpinner.setOnItemSelectedListener(new SettingListener("batt_time_up", 0));
        themeSpinner.setOnItemSelectedListener(new SettingListener("mytheme", 0));
        iconSpinner.setOnItemSelectedListener(new SettingListener("batt_icon", 2));
        // When a later refresh flips the switch, this listener fires and writes back the value
        // just read, so the stored flag stays the same.
        speakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(buttonView.getContext()).edit()
                        .putBoolean("switchspeak", isChecked).apply();
            }
        });
        rootView.findViewById(R.id.btnSpeakSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), SettingSpeak.class));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up connection changes and settings written while the page was not resumed.
        refresh();
    }

    /**
     * Re-reads the headset, its connection state and the settings. Does nothing before the view
     * exists.
     */
    public void refresh() {
        if (rootView == null) {
            return;
        }
        // Every value below comes from the preferences that DeviceAdapter.chooseHeadset and
        // BluetoothReceiver write; the name reads "..." until a device is chosen in the devices
        // list.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        ((TextView) rootView.findViewById(R.id.textProfName)).setText(prefs.getString("btHeadName", "..."));
        // The rows follow the profile flags that chooseHeadset derived from the device's
        // profileType, so a device of type 0 shows neither row.
        rootView.findViewById(R.id.layProfHeadset).setVisibility(prefs.getBoolean("blPROFILE_HEADSET", false) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.layProfA2dp).setVisibility(prefs.getBoolean("blPROFILE_A2DP", false) ? View.VISIBLE : View.GONE);
        ((ImageView) rootView.findViewById(R.id.imgProfHeadset)).setImageResource(
                prefs.getBoolean("connectHeadset", false) ? R.drawable.headset_on : R.drawable.headset_off);
        ((ImageView) rootView.findViewById(R.id.imgProfA2dp)).setImageResource(
                prefs.getBoolean("connectPhone", false) ? R.drawable.headphone_on : R.drawable.headphone_off);

        // With nothing stored, batt_icon selects position 2; when the spinner reports it,
        // SettingListener compares 2 with its own default 2 and saves nothing.
        timerSpinner.setSelection(prefs.getInt("batt_time_up", 0));
        themeSpinner.setSelection(prefs.getInt("mytheme", 0));
        iconSpinner.setSelection(prefs.getInt("batt_icon", 2));
        speakSwitch.setChecked(prefs.getBoolean("switchspeak", false));
    }

    /**
     * Saves a choice that differs from the stored value (the spinner also reports the value set by
     * refresh), then applies it.
     */
    public class SettingListener implements AdapterView.OnItemSelectedListener {
        public final String key;
        /**
         * Returned for an unset key, so the first report of an unchanged selection matches it.
         */
        public final int defaultValue;

        public SettingListener(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Context context = parent.getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Without this check, the theme spinner's report after each recreate would recreate
            // the activity again without end. The timer and icon reports would also reschedule or
            // rebroadcast on every refresh.
            if (prefs.getInt(key, defaultValue) == position) {
                return;
            }
            // commit writes before returning, so the scheduler, the rebuilt screen and the
            // broadcast receiver that run next read the new value rather than the old one.
            prefs.edit().putInt(key, position).commit();

            // Any other key is taken to be batt_icon, the only other key a SettingListener is
            // built with here.
            if (key.equals("batt_time_up")) {
                new AlarmScheduler(context).schedule();
            } else if (key.equals("mytheme")) {
                // The rebuilt screen picks up the stored mytheme as it starts, the way Booster
                // reads it in onCreate.
                activity.recreate();
            } else {
                // The battery notification is rebuilt with the new icon style.
                context.sendBroadcast(new Intent("mag.com.batt.Message").putExtra("btMessage", 7578));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
