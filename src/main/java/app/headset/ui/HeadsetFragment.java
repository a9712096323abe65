/*
 * Shows and controls a Bluetooth headset's connection and battery state in a fragment hosted by
 * MainActivity. loadSettings fills the connection flags, stored address and battery level from
 * preferences. onCreate, onCreateView and onResume each reload them and redraw icons, text and
 * progress bars. Two broadcast receivers, registered on the activity in onCreate, push later
 * updates: one refreshes the connection icons and the main spinner, and the other shows a battery
 * level or the progress of a battery check. Buttons ask the activity to connect or disconnect
 * profiles, or start BatteryBTService for the saved address after a one-second delay; onCreate
 * must run before onCreateView because loadSettings reads the context field it sets.
 */
package app.headset.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import androidx.preference.PreferenceManager;
import mag.com.example.bluetoothwidget.BluetoothMusic;
import mag.com.example.bluetoothwidget.InfoWidget;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;
import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

/**
 * Implements OnClickListener itself, so one onClick handles all five buttons by view id.
 */
public class HeadsetFragment extends Fragment implements View.OnClickListener {
    public View rootView;
    public BroadcastReceiver messageReceiver;
    public BroadcastReceiver levelReceiver;
    /**
     * headsetConnected and phoneConnected mirror the "connectHeadset" and "connectPhone"
     * preferences and drive the two icons in updateHeadsetIcons.
     */
    public boolean headsetConnected;
    public boolean phoneConnected;
    /**
     * Static, so it is shared by every instance and kept across fragment recreation;
     * messageReceiver sets it from the "progress" extra.
     */
    public static boolean showProgress;
    /**
     * Mirrors the "levelBT" preference; -1 means no level is stored, which is also the value the
     * battery button writes before a new check.
     */
    public int batteryLevel;
    /**
     * Holds the last value from a 7577 broadcast; -1 means the check failed, and any other value
     * is shown on progressBatt.
     */
    public int batteryProgress;
    public Button battButton;
    public ProgressBar progressMain;
    public ProgressBar progressBatt;
    public ImageView headsetImage;
    public ImageView a2dpImage;
    /**
     * Read from "btHeadAddress" with default "", and passed to getRemoteDevice when a battery
     * check starts.
     */
    public String headsetAddress;
    /**
     * Set once in onCreate from getContext(); loadSettings reads this field, not its parameter.
     */
    public Context context;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each unregister sits in its own try, so a failure on the first receiver does not skip
        // the second; any exception, such as one for a receiver that is not registered, is
        // ignored.
        try {
            if (levelReceiver != null)
                getActivity().unregisterReceiver(levelReceiver);
        } catch (Exception ignored) {
        }

        try {
            if (messageReceiver != null)
                getActivity().unregisterReceiver(messageReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = ((MainActivity) getActivity());
        // Preferences may have changed while the fragment was paused, so they are reread before
        // the views are redrawn from the fields and from the activity's profile flags and head
        // name.
        loadSettings(context);
        setProgressVisible(showProgress);
        updateHeadsetIcons(headsetConnected, phoneConnected);
        updateStatus(activity.headsetProfile, activity.a2dpProfile, activity.headName);
    }

    /**
     * Indexed by level / 10, so 0–9 picks b0, 10–19 picks b10, and so on up to 100 picking b100;
     * index 11 serves levels above 100, and b110 is also the fallback for a negative level or a
     * failed check.
     */
    public static final int[] batteryIcons = new int[]{
            R.drawable.b0, R.drawable.b10, R.drawable.b20,
            R.drawable.b30, R.drawable.b40, R.drawable.b50,
            R.drawable.b60, R.drawable.b70, R.drawable.b80,
            R.drawable.b90, R.drawable.b100, R.drawable.b110
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Button button;
        rootView = inflater.inflate(R.layout.frg_main, container, false);

        // loadSettings reads this.context, so this relies on onCreate() having already set context.
        loadSettings(context);

        MainActivity.inForeground = true;
        button = rootView.findViewById(R.id.bt_on_Headset);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.bt_off_Headset);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.bt_on_A2DP);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.bt_off_A2DP);
        button.setOnClickListener(this);
        battButton = rootView.findViewById(R.id.bt_on_Batt);
        battButton.setOnClickListener(this);

        progressMain = rootView.findViewById(R.id.progressMain);
        progressBatt = rootView.findViewById(R.id.progressBattFrg);
        headsetImage = rootView.findViewById(R.id.imageHSB);
        a2dpImage = rootView.findViewById(R.id.imageA2DP);
        int drawable = R.drawable.b110;


        try {
            ImageView i = rootView.findViewById(R.id.imageBattbt);
            // Uses the same mapping as iconForLevel: for example, 47 gives index 4, 100 gives
            // index 10 and 130 gives index 11. For -1 the division yields index 0, and the next
            // check then switches the icon to b110.
            if (batteryLevel == 0)
                drawable = batteryIcons[0];
            else if (batteryLevel > 100)
                drawable = batteryIcons[11];
            else
                drawable = batteryIcons[batteryLevel / 10];
            if (batteryLevel < 0)
                drawable = R.drawable.b110;

            i.setImageResource(drawable);
            // With -1 (no stored level), the button shows the time30 text instead of a percentage
            // and both progress bars are hidden; a known level shows "N%" and leaves progressMain
            // as it is.
            if (batteryLevel == -1) {
                battButton.setVisibility(View.VISIBLE);
                progressMain.setVisibility(View.GONE);
                progressBatt.setVisibility(View.GONE);
                battButton.setText(getString(R.string.time30));
            } else {
                battButton.setVisibility(View.VISIBLE);
                progressBatt.setVisibility(View.GONE);
                battButton.setText(String.valueOf(batteryLevel) + "%");
            }
        } catch (Exception ignored) {
        }


        return rootView;
    }

    /**
     * These static accessors take the fragment explicitly and return the value written, so the
     * receivers read and write the fields through HeadsetFragment.this.
     */
    public static int getBatteryLevel(HeadsetFragment headsetFragment) {
        return headsetFragment.batteryLevel;
    }

    public static int setBatteryLevel(HeadsetFragment headsetFragment, int level) {
        headsetFragment.batteryLevel = level;
        return level;
    }

    /**
     * Stores the flag under "headset_status": the connect buttons write false and the disconnect
     * buttons write true. commit() writes synchronously, before the connect or disconnect call
     * that follows it.
     */
    public void saveHeadsetStatus(Context context, boolean disconnected) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("headset_status", disconnected);
        editor.commit();
    }

    public void updateHeadsetIcons(boolean headsetConnected, boolean a2dpConnected) {
        headsetImage.setImageResource(headsetConnected ? R.drawable.headset_on : R.drawable.headset_off);
        a2dpImage.setImageResource(a2dpConnected ? R.drawable.headphone_on : R.drawable.headphone_off);
    }

    /**
     * Each profile panel is shown only when its flag is true. The device name follows the message4
     * prefix, so a null name appears as "null".
     */
    public void updateStatus(boolean headsetVisible, boolean a2dpVisible, String deviceName) {
        if (headsetVisible)
            rootView.findViewById(R.id.viewHeadset).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.viewHeadset).setVisibility(View.GONE);
        if (a2dpVisible)
            rootView.findViewById(R.id.viewA2DP).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.viewA2DP).setVisibility(View.GONE);

        deviceName = getString(R.string.message4) + deviceName;

        TextView tv = rootView.findViewById(R.id.textViewheadset);
        tv.setText(deviceName);
    }

    /**
     * The passed context is handed on, but loadSettings ignores it.
     */
    public static void reloadSettings(HeadsetFragment headsetFragment, Context context) {
        headsetFragment.loadSettings(context);
    }

    // Always reads from the fragment's own context, not the one passed in
    public final void loadSettings(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean headsetProfile = sharedPref.getBoolean("blPROFILE_HEADSET", false);
        boolean a2dpProfile = sharedPref.getBoolean("blPROFILE_A2DP", false);
        String headName = sharedPref.getString("btHeadName", "...");
        headsetAddress = sharedPref.getString("btHeadAddress", "");
        headsetConnected = sharedPref.getBoolean("connectHeadset", false);
        phoneConnected = sharedPref.getBoolean("connectPhone", false);
        // The -1 default means the battery area starts in its "no level" state until a check has
        // stored a value.
        batteryLevel = sharedPref.getInt("levelBT", -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context must be set before loadSettings, which uses this field.
        context = getContext();
        loadSettings(context);

        // Acts only on btMessage 4546; any other value, including a missing extra (read as 0), is
        // ignored.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message;
                message = intent.getIntExtra("btMessage", 0);
                if (message == 4546) {
                    showProgress = intent.getBooleanExtra("progress", false);
                    // The connection flags are reread from preferences rather than taken from the
                    // intent, so the icons show whatever the preferences hold when the broadcast
                    // arrives.
                    reloadSettings(HeadsetFragment.this, context);
                    setProgressVisible(showProgress);
                    updateHeadsetIcons(headsetConnected, phoneConnected);
                }
            }
        };

        // Registered on the activity, not the fragment, so onDestroy unregisters it through
        // getActivity().
        IntentFilter intentFilter = new IntentFilter("mag.com.net.auto_bt.Message");
        getActivity().registerReceiver(messageReceiver, intentFilter);

        // Handles two codes on the mag.com.battery.Level action: 7576 carries a finished level in
        // "level", and 7577 carries the progress of a check in "progress".
        levelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message;
                message = intent.getIntExtra("btMessage", 0);
                // battery level result
                if (message == 7576) {
                    // A missing "level" extra stores 0, which shows "0%" and the b0 icon.
                    setBatteryLevel(HeadsetFragment.this, intent.getIntExtra("level", 0));
                    // The views are still null if a broadcast arrives before onCreateView; the
                    // resulting exception is swallowed by this try.
                    try {
                        ImageView i;
                        int drawable;
                        battButton.setVisibility(View.VISIBLE);
                        progressMain.setVisibility(View.GONE);
                        progressBatt.setVisibility(View.GONE);
                        battButton.setText(String.valueOf(getBatteryLevel(HeadsetFragment.this)) + "%");
                        if (rootView != null) {
                            i = rootView.findViewById(R.id.imageBattbt);
                            drawable = iconForLevel(getBatteryLevel(HeadsetFragment.this));
                            i.setImageResource(drawable);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // battery check progress
                if (message == 7577) {
                    setBatteryProgress(HeadsetFragment.this, intent.getIntExtra("progress", 0));
                    try {
                        ImageView i;
                        int drawable;
                        // -1 marks a failed check: the button returns with "???" and the b110
                        // icon.
                        if (getBatteryProgress(HeadsetFragment.this) == -1) {
                            battButton.setVisibility(View.VISIBLE);
                            progressMain.setVisibility(View.GONE);
                            progressBatt.setVisibility(View.GONE);
                            battButton.setText("???");
                            if (rootView != null) {
                                i = rootView.findViewById(R.id.imageBattbt);
                                // 110 is above 100, so iconForLevel picks batteryIcons[11].
                                drawable = iconForLevel(110);
                                i.setImageResource(drawable);
                            }
                        } else {
                            // While a check runs, the button is hidden and progressBatt shows the
                            // value; only 20, 25, 70 and 90 change the label, and other values
                            // leave the previous text.
                            battButton.setVisibility(View.GONE);
                            progressMain.setVisibility(View.GONE);
                            progressBatt.setVisibility(View.VISIBLE);
                            progressBatt.setProgress(getBatteryProgress(HeadsetFragment.this));
                            TextView tv = rootView.findViewById(R.id.textViewBattery);
                            switch (getBatteryProgress(HeadsetFragment.this)) {
                                case 20:
                                    tv.setText(R.string.bat1);
                                    break;
                                case 25:
                                    tv.setText(R.string.bat2);
                                    break;
                                case 70:
                                    tv.setText(R.string.bat3);
                                    break;
                                case 90:
                                    tv.setText(R.string.bat5);
                                    break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        };

        if (levelReceiver != null) {
            try {
                getActivity().unregisterReceiver(levelReceiver);
            } catch (Exception ignored) {
            }
        }

        try {
            IntentFilter filter = new IntentFilter("mag.com.battery.Level");
            // Priority 9 orders this receiver against other receivers for the same action when the
            // broadcast is ordered.
            filter.setPriority(9);
            getActivity().registerReceiver(levelReceiver, filter);
        } catch (Exception ignored) {
        }

    }

    /**
     * showProgress is static, so the last state survives recreation of the fragment and is
     * reapplied in onResume().
     */
    public void setProgressVisible(boolean visible) {
        progressMain.setVisibility(visible ? View.VISIBLE : View.GONE);
        showProgress = visible;
    }

    public static int setBatteryProgress(HeadsetFragment headsetFragment, int batteryProgress) {
        headsetFragment.batteryProgress = batteryProgress;
        return batteryProgress;
    }

    public static int getBatteryProgress(HeadsetFragment headsetFragment) {
        return headsetFragment.batteryProgress;
    }

    /**
     * Exposes the battery button to callers that hold the fragment.
     */
    public static Button getBattButton(HeadsetFragment headsetFragment) {
        return headsetFragment.battButton;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        MainActivity activity = ((MainActivity) getActivity());
        switch (id) {
            // The connect cases return at once and leave progressMain as it is; the disconnect and
            // battery cases break and reach the line that hides it.
            case R.id.bt_on_Headset:
                saveHeadsetStatus(getActivity(), false);
                activity.connectHeadsetProfile(activity);
                return;
            case R.id.bt_on_A2DP:
                try {
                    BluetoothMusic.mediaPlaying = true;
                } catch (Exception ignored) {
                }
                saveHeadsetStatus(getActivity(), false);
                activity.connectA2dpProfile(activity);
                return;
            case R.id.bt_off_A2DP:
                try {
                    BluetoothMusic.mediaPlaying = false;
                } catch (Exception ignored) {
                }
                saveHeadsetStatus(getActivity(), true);
                activity.disconnectA2dpFirst(activity);
                break;
            case R.id.bt_off_Headset:
                saveHeadsetStatus(getActivity(), true);
                activity.disconnectHeadsetFirst(activity);
                break;
            case R.id.bt_on_Batt:
                final Context context = getActivity();

                // Refreshes headsetAddress from preferences before it is used. The stored level is
                // then reset to -1, so a redraw shows no level until the service reports one.
                loadSettings(getActivity());
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("levelBT", -1);
                editor.apply();

                try {
                    // If the saved address is not a valid Bluetooth address, getRemoteDevice
                    // throws, the service is never started and the button stays.
                    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headsetAddress);
                    // The service starts after 1000 ms on the timer's own thread, and run()
                    // cancels the timer so its thread ends after one use.
                    final Timer timer = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, BatteryBTService.class)
                                    .putExtra("device.extra", device)
                                    .putExtra("device.new", true);
                            context.startService(intent);
                            timer.cancel();
                        }
                    };

                    timer.schedule(tt, 1000);
                } catch (Exception ignored) {
                    break;
                }
                InfoWidget.updateWidgets(getActivity());

                // The battery button gives way to progressBatt, set to 0, until level or progress
                // broadcasts arrive.
                rootView.findViewById(R.id.bt_on_Batt).setVisibility(View.GONE);
                progressBatt.setVisibility(View.VISIBLE);
                progressBatt.setProgress(0);
                break;
            default:
                return;
        }
        // Reached after the disconnect and battery cases, including a battery check that failed to
        // start.
        progressMain.setVisibility(View.GONE);
    }

    /**
     * Maps a level to its icon: 0 gives b0, 1 to 100 give batteryIcons[level / 10], and anything
     * above 100 gives batteryIcons[11]. For example, 73 gives index 7 and 100 gives index 10; for
     * -1 the division gives index 0 before the override to b110.
     */
    public static int iconForLevel(int level) {
        int result = level == 0 ? HeadsetFragment.batteryIcons[0] : level > 100 ? HeadsetFragment.batteryIcons[11] : HeadsetFragment.batteryIcons[level / 10];
        if (level < 0)
            result = R.drawable.b110;
        return result;
    }
}
