/*
 * Main screen of the app. On creation it applies a saved theme, asks to turn Bluetooth on when the
 * adapter is off, builds the toolbar, the on/off switch and two volume seek bars, and starts or
 * stops the TWS service to match a saved option. Most state sits in the default SharedPreferences,
 * which this activity reads (theme, start tab, headset name and address, profile flags) and writes
 * (power flag, profile to connect, volume-command switch). onResume rebuilds the four-tab pager,
 * rereads the stream volumes into the bars, and starts the music service and, when enabled, the
 * booster service if their running flags are false. Static fields and getters let other classes
 * reach the activity, its tab layout, its profile page and its on/off switch, and onStart hands
 * the activity to several other classes.
 */
package mag.com.example.bluetoothwidget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import app.headset.ui.BluetoothDevicesFragment;
import app.headset.ui.HeadsetFragment;
import app.audio.headset.core.ProfileFragment;
import app.bluetooth.devices.ui.list.DeviceAdapter;
import app.audio.headset.core.adapter.SectionsPagerAdapter;
import app.battery.AtCommandHandler;
import app.bluetooth.ProfileController;
import app.tws.TwsFragment;

import java.io.File;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;
import mag.com.example.bluetoothwidget.booster.BoostWidget;
import mag.com.example.bluetoothwidget.booster.Booster;
import mag.com.example.bluetoothwidget.booster.BoosterService;
import mag.com.example.bluetoothwidget.tws.TWSService;
import mag.com.example.bluetoothwidget.tws.TWS_permiss;
import mag.com.example.bluetoothwidget.ui.CustomPager;

/**
 * Registers itself as the click listener for the toolbar and volume icons and as the touch
 * listener for both seek bars, so onClick and onTouch dispatch on the view id.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnTouchListener, View.OnClickListener {

    /**
     * setupPager creates new fragments on each call and stores them here, so these point at the
     * pages of the latest pager; nothing assigns them before the first onResume.
     */
    public BluetoothDevicesFragment secondPage;
    public ProfileFragment thirdPage;
    public TwsFragment twsPage;

    /**
     * Assigned only by loadHeadAddress, from btHeadAddress with an empty default; the empty string
     * makes both battery-service methods do nothing.
     */
    public String headAddress;
    public String headName;
    /**
     * Page for the pager to open; onCreate sets it from the intent or the saved value, onNewIntent
     * from a new intent, and setupPager applies it on the next resume.
     */
    public static int startTab;
    /**
     * Assigned in setupPager and linked there to the current pager.
     */
    public static TabLayout tabLayout;
    /**
     * Stays true until the first onResume finishes; recreate also clears it.
     */
    public static boolean firstLaunch = true;

    /**
     * Values 0 to 3 select the dark, default, white and bleak styles in onCreate; any other value
     * leaves the theme from the manifest.
     */
    public static int themeIndex;
    /**
     * From the startLEService preference; onCreate starts TWSService when true and stops it when
     * false.
     */
    public boolean leServiceEnabled;

    public Switch onOffSwitch;

    public static boolean pendingRestart;

    /**
     * The activity itself, stored in onCreate so the anonymous listeners can pass it wherever a
     * Context is needed.
     */
    public Context appContext;
    /**
     * Mirrors the on/off switch and is persisted as flagPower by savePowerFlag; onCreate sets it
     * to true on every creation.
     */
    public boolean powerOn;

    /**
     * Both profile flags are loaded by loadPreferences from blPROFILE_A2DP and blPROFILE_HEADSET,
     * false when absent.
     */
    public boolean a2dpProfile;
    public boolean headsetProfile;

    public static boolean loaded;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // very high priority level
        // danger, MUST use wisely !
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        super.onCreate(savedInstanceState);

        // load the headphone address
        final String action = getIntent().getAction();
        // Voice-command launch: load the saved headset address, restart the battery service, then
        // finish(). finish() does not end onCreate, which continues below.
        if (action != null && action.equals("android.intent.action.VOICE_COMMAND")) {
            // Must run before startBatteryService, which reads headAddress.
            loadHeadAddress(this);
            startBatteryService(MainActivity.this);
            finish();
        }

        // set theme
        themeIndex = loadTheme();
        // The theme has to be set before setContentView so the inflated views take its attributes.
        switch (themeIndex) {
            case 0:
                setTheme(R.style.AppThemeDark);
                break;
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppThemeWhite);
                break;
            case 3:
                setTheme(R.style.AppThemeBleak);
                break;
        }

        // set content
        setContentView(R.layout.activity_main);

        // Without a Bluetooth adapter getDefaultAdapter returns null and the catch absorbs the
        // NullPointerException; when the adapter is off, the system enable dialog is launched with
        // request code 1.
        try {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        } catch (Exception e) {

        }

        AtCommandHandler.connectAllowed = true;
        // ---- load the start tab
        try {
            // The start tab is the intent's keystart extra, else the saved one, which is read once
            // and reset to 0 with commit(), so a requested tab applies to one launch only. Any
            // failure falls back to tab 0.
            final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            final int oldVal = prefs.getInt("keystart", 0);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("keystart", 0);
            editor.commit();

            // Example: a saved value of 2 and an intent without the extra open tab 2 now, and
            // because 0 was just committed, the next plain launch opens tab 0.
            startTab = getIntent().getIntExtra("keystart", oldVal);
        } catch (Exception e2) {
            startTab = 0;
        }

        // ---- toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The subtitle is empty; setToolbarTitle also installs the toolbar again as the action
        // bar.
        setToolbarTitle(getString(R.string.app_name), "");

        setupActionBar();

        // ---- utils
        appContext = this;
        // powerOn is set and saved before the widgets below are refreshed.
        powerOn = true;
        savePowerFlag(this);

        // auto detect "google volume commands"
        try {
            // Finds the activity that handles the voice-command action and turns the switchVolCom
            // preference on only when that activity's app label equals the fixed name; if nothing
            // resolves, resolveActivity returns null and the catch leaves the preference as it
            // was.
            final Intent intent = new Intent("android.intent.action.VOICE_COMMAND");

            final PackageManager pm = getPackageManager();
            final ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            String appName = pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString();
            if (appName.equals("Bluetooth AudioWidget Free")) {
                saveVolumeSwitch(this, true);
            } else {
                saveVolumeSwitch(this, false);
            }
        } catch (Exception e) {

        }

        // Refreshes all three widget kinds after the power flag has been written.
        InfoWidget.updateWidgets(this);
        BoostWidget.updateWidgets(this);
        InfoWidgetBatsmall.updateWidgets(this);

        // ---- on off service
        onOffSwitch = (Switch) findViewById(R.id.switchOn);
        // powerOn is always true at this point, so the switch starts checked with the first label.
        onOffSwitch.setText(powerOn ? R.string.onoff1 : R.string.onoff2);
        onOffSwitch.setChecked(powerOn);

        // Attached after setChecked, so setting the initial state does not run this listener.
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                if (isChecked) {

                    powerOn = true;
                    savePowerFlag(appContext);
                    InfoWidget.updateWidgets(appContext);
                    onOffSwitch.setText(R.string.onoff1);

                    // From Android 8.0 the music service is started as a foreground service;
                    // earlier versions use a plain start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        startForegroundService(new Intent(getApplicationContext(), BluetoothMusic.class));
                    } else

                        startService(new Intent(getApplicationContext(), BluetoothMusic.class));

                } else {

                    powerOn = false;
                    savePowerFlag(appContext);
                    InfoWidget.updateWidgets(appContext);

                    onOffSwitch.setText(R.string.onoff2);

                    // Stops the service through the application context and again through the base
                    // context; a failure in either is swallowed.
                    try {
                        stopService(new Intent(getApplicationContext(), BluetoothMusic.class));

                        stopService(new Intent(getBaseContext(), BluetoothMusic.class));

                    } catch (final Exception e) {

                    }

                    // Cleared here directly because isServiceRunning answers from this static
                    // flag, not from the system.
                    BluetoothMusic.running = false;

                    // A2DP is dropped first, then after a 100 ms pause on the UI thread the
                    // HEADSET profile; the connectHeadset and connectPhone flags are then cleared.
                    final ProfileController pc = new ProfileController(appContext);
                    pc.disconnect(BluetoothProfile.A2DP);
                    SystemClock.sleep(100);
                    pc.disconnect(BluetoothProfile.HEADSET);

                    SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                    editor.putBoolean("connectHeadset", false);
                    editor.putBoolean("connectPhone", false);
                    editor.apply();

                    // Sends the progress broadcast with false, then blocks the UI thread for 200
                    // ms.
                    sendProgressBroadcast(appContext, false);
                    SystemClock.sleep(200);

                }

                // Runs on both branches: 500 ms after the switch changes, the profile page is
                // asked to refresh.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Update profile list
                        getThirdPage(MainActivity.this).refresh();
                    }
                }, 500);
            }

        });

        // ---- load requested preferences
        loadPreferences();

        // With the LE option on and the running flag false, a stop is sent first and then a fresh
        // start; with it off, a stop is sent only when the flag says running.
        if (leServiceEnabled) {

            if (!isServiceRunning(TWSService.class)) {

                try {
                    stopService(new Intent(getApplicationContext(), TWSService.class));
                } catch (Exception e) {

                }

                startService(new Intent(getApplicationContext(), TWSService.class));
            }
        } else {

            if (isServiceRunning(TWSService.class)) {

                stopService(new Intent(this, TWSService.class));
            }
        }

        // ---- events on volume controls
        findViewById(R.id.seekBarBT).setOnTouchListener(this);
        findViewById(R.id.seekBarVolume).setOnTouchListener(this);

        // ---- display bt and device volume
        readVolumes();
        ((SeekBar) findViewById(R.id.seekBarBT)).setMax(btMaxVolume);
        ((SeekBar) findViewById(R.id.seekBarVolume)).setMax(volume);

        // The volume, booster and help icons all route to onClick.
        final ImageView imgVolume = (ImageView) findViewById(R.id.imageVolume);
        imgVolume.setOnClickListener(this);

        final ImageView img_on_off_booster = (ImageView) findViewById(R.id.img_on_off_booster);
        img_on_off_booster.setOnClickListener(this);

        final ImageView imageHelpA = (ImageView) findViewById(R.id.imageHelpA);
        imageHelpA.setOnClickListener(this);

    }

    /**
     * The home arrow closes the activity, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            closeActivity();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the title and shows a custom view from the action_bar layout, aligned right and
     * centred vertically; its reset and Bluetooth icons route to onClick.
     */
    public final void setupActionBar() {
        final androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        final androidx.appcompat.app.ActionBar.LayoutParams customNav = new androidx.appcompat.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View customNavigationView = inflater.inflate(R.layout.action_bar, null);
        customNavigationView.setRight(50);
        bar.setCustomView(customNavigationView, customNav);

        final ImageView imgReset = (ImageView) customNavigationView.findViewById(R.id.imgActReset);
        imgReset.setOnClickListener(this);

        final ImageView imgOpenBt = (ImageView) customNavigationView.findViewById(R.id.imgActBt);
        imgOpenBt.setOnClickListener(this);

        invalidateOptionsMenu();

    }

    /**
     * Takes keystart from the new intent's extras, 0 when missing, then sets that extra to 0;
     * getIntent still returns the launch intent because setIntent is not called, and setupPager
     * applies the tab on the next resume.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            startTab = bundle.getInt("keystart");
            intent.putExtra("keystart", 0);
        }
    }

    /**
     * Each id is tested in turn; only the block for the clicked view's id runs.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        if (id == R.id.imgActReset) {
            showResetDialog();
        }

        if (id == R.id.imgActBt) {
            openBluetoothSettings();
        }

        if (id == R.id.imageHelpA) {
            startActivity(new Intent(this, Help.class));
        }

        if (id == R.id.imageVolume) {
            // The catch covers devices with no activity for the sound settings action.
            try {
                final Intent openSettings = new Intent();
                openSettings.setAction(android.provider.Settings.ACTION_SOUND_SETTINGS);
                startActivity(openSettings);
            } catch (final Exception e) {

            }

        }

        // Opens the booster screen in a new task and refreshes the booster widget whether or not
        // the start succeeded.
        if (id == R.id.img_on_off_booster) {
            try {
                Intent boosterIntent = new Intent();
                boosterIntent.setClass(this, Booster.class);
                boosterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(boosterIntent);
            } catch (Exception ex) {
            }
            BoostWidget.updateWidgets(MainActivity.this);
        }

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(final View view, final MotionEvent motion) {

        // Only DOWN and MOVE push the bar's progress to the stream.
        switch (view.getId()) {
            case R.id.seekBarBT:
                if ((motion.getAction() == MotionEvent.ACTION_MOVE) || (motion.getAction() == MotionEvent.ACTION_DOWN)) {
                    btVolume = ((SeekBar) findViewById(R.id.seekBarBT)).getProgress();
                    applyBtVolume();

                }
                break;

            case R.id.seekBarVolume:
                if ((motion.getAction() == MotionEvent.ACTION_MOVE) || (motion.getAction() == MotionEvent.ACTION_DOWN)) {
                    volume = ((SeekBar) findViewById(R.id.seekBarVolume)).getProgress();
                    applyVolume();
                }
                break;
        }

        // Returning false leaves the event to the SeekBar itself.
        return false;
    }

    /**
     * apply writes in the background; saveProfileConnect uses commit, which writes before
     * returning.
     */
    public void savePowerFlag(final Context context) {
        final SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("flagPower", powerOn);
        editor.apply();
    }

    /**
     * Stores a BluetoothProfile constant such as A2DP or HEADSET under profileConnect.
     */
    public void saveProfileConnect(final Context context, final int profile) {
        final SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("profileConnect", profile);
        editor.commit();
    }

    /**
     * Written by onCreate after resolving the voice-command handler.
     */
    public void saveVolumeSwitch(final Context context, final boolean enabled) {
        final SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("switchVolCom", enabled);
        editor.apply();
    }

    /**
     * Answers from each service's static running flag, matched by fully qualified class name; any
     * other class gives false.
     */
    public final boolean isServiceRunning(final Class<?> serviceClass) {

        String serviceName = serviceClass.getName();

        if (serviceName.equals("mag.com.example.bluetoothwidget.tws.TWSService"))
            return TWSService.running;
        else if (serviceName.equals("mag.com.example.bluetoothwidget.booster.BoosterService"))
            return BoosterService.running;

        else if (serviceName.equals("mag.com.example.bluetoothwidget.BluetoothMusic"))
            return BluetoothMusic.running;

        else
            return false;
    }

    /**
     * Saves HEADSET as the profile to connect through this activity's preferences, then
     * disconnects and reconnects it with a new ProfileController built on the given context.
     */
    public void connectHeadsetProfile(final Context context) {

        saveProfileConnect(this, BluetoothProfile.HEADSET);

        final ProfileController pc = new ProfileController(context);
        pc.disconnect(BluetoothProfile.HEADSET);
        pc.connect(BluetoothProfile.HEADSET);
    }

    /**
     * Same sequence as connectHeadsetProfile, for A2DP.
     */
    public void connectA2dpProfile(final Context context) {

        saveProfileConnect(this, BluetoothProfile.A2DP);

        final ProfileController pc = new ProfileController(context);
        pc.disconnect(BluetoothProfile.A2DP);
        pc.connect(BluetoothProfile.A2DP);
    }

    /**
     * Drops HEADSET before A2DP; disconnectA2dpFirst does the reverse order.
     */
    public void disconnectHeadsetFirst(final Context context) {
        final ProfileController pc = new ProfileController(context);
        pc.disconnect(BluetoothProfile.HEADSET);
        pc.disconnect(BluetoothProfile.A2DP);

    }

    /**
     * Drops A2DP before HEADSET.
     */
    public void disconnectA2dpFirst(final Context context) {
        final ProfileController pc = new ProfileController(context);
        pc.disconnect(BluetoothProfile.A2DP);
        pc.disconnect(BluetoothProfile.HEADSET);

    }

    /**
     * Sends an implicit broadcast with the fixed action, the btMessage code 4546 and the progress
     * flag; a failure to send is swallowed.
     */
    public void sendProgressBroadcast(final Context context, final boolean on) {

        final Intent myIntent = new Intent("mag.com.net.auto_bt.Message");
        try {

            myIntent.putExtra("btMessage", 4546);
            myIntent.putExtra("progress", on);

            context.sendBroadcast(myIntent);
        } catch (final Exception e) {

        }
    }

    // ---- just read address
    public final void loadHeadAddress(final Context context) {

        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        headAddress = prefs.getString("btHeadAddress", "");
    }

    /**
     * Stops any running instance, then with a saved address starts BatteryBTService with the
     * device and device.new set to true; an address the adapter rejects makes getRemoteDevice
     * throw, and the catch drops it.
     */
    public void startBatteryService(final Context context) {

        stopBatteryService(context);

        if (!headAddress.equals("")) {

            try {

                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                final BluetoothDevice device = adapter.getRemoteDevice(headAddress);

                context.startService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
            } catch (final Exception e) {

            }

        }
    }

    /**
     * The extras do not affect which service is stopped; the component alone selects it.
     */
    public void stopBatteryService(final Context context) {
        if (!headAddress.equals("")) {

            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            final BluetoothDevice device = adapter.getRemoteDevice(headAddress);

            context.stopService(new Intent(context, BatteryBTService.class).putExtra("device.extra", device).putExtra("device.new", true));
        }
    }

    // checks location permission, location settings and overlay permission
    public final boolean isLocationEnabled() {
        // Before Android 6.0 there are no runtime permissions, so permissionGranted stays true.
        boolean permissionGranted = true;
        boolean locationOn = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionGranted = checkLocationPermission == PackageManager.PERMISSION_GRANTED;

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // This is a whole lot simpler starting with API 28
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            locationOn = (lm != null && lm.isLocationEnabled());

        } else {
            try {
                // Reading LOCATION_MODE can throw when the setting is absent; locationOn then stays
                // false.
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationOn = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Throwable e) {
            }
        }
        // finally evaluate the location providers
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True when the network or the GPS provider is on.
        boolean providerOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The overlay permission is checked only from Android 10; earlier versions count as
        // allowed.
        boolean overlayAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overlayAllowed = Settings.canDrawOverlays(this);
        }

        // Example: permission granted, location on, only GPS enabled and overlay denied on Android
        // 10 gives false, since all four must hold.
        return permissionGranted && locationOn && providerOn && overlayAllowed;
    }

    /**
     * Clears every file in the app's shared_prefs directory through commit, so the in-memory
     * copies empty too, waits 100 ms and then deletes the files; a missing directory makes list
     * return null, and the resulting exception is swallowed.
     */
    public static void clearPreferences(final Context context) {
        try {
            final File prefsDirectory = new File(context.getFilesDir().getParent() + "/shared_prefs/");
            final String[] fileNames = prefsDirectory.list();
            for (int i = 0; i < fileNames.length; i++) {
                context.getSharedPreferences(fileNames[i].replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
            }
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
            }

            for (int i = 0; i < fileNames.length; i++) {
                new File(prefsDirectory, fileNames[i]).delete();
            }
        } catch (final Exception e) {

        }
    }

    /**
     * Finishes the activity and then asks the runtime for a garbage collection.
     */
    public void closeActivity() {
        finish();
        System.gc();
    }

    public void openBluetoothSettings() {

        try {
            Intent blueSettings = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(blueSettings);
        } catch (Exception e) {

        }

    }

    /**
     * The catch covers a missing adapter and any exception from enable.
     */
    public void enableBluetooth() {

        try {
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } catch (final Exception e) {

        }
    }

    /**
     * Mirror of enableBluetooth: turns the adapter off only when it is on.
     */
    public void disableBluetooth() {

        try {
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
        } catch (final Exception e) {

        }
    }

    @Override
    public void onPause() {

        // inForeground is set back to true only in onStart.
        inForeground = false;

        super.onPause();
    }

    /**
     * All steps before super.onResume share one try, so an exception at any step skips the rest
     * without notice.
     */
    @Override
    public void onResume() {

        try {

            setupPager();
            readVolumes();
            // Gives the profile fragment class this activity before the pages run.
            ProfileFragment.activity = this;

            ((SeekBar) findViewById(R.id.seekBarBT)).setMax(btMaxVolume);
            ((SeekBar) findViewById(R.id.seekBarBT)).setProgress(btVolume);

            ((SeekBar) findViewById(R.id.seekBarVolume)).setMax(volumeMax);
            ((SeekBar) findViewById(R.id.seekBarVolume)).setProgress(volume);

            // ---- load requested preferences
            loadPreferences();

            // Decided only by BluetoothMusic's static running flag.
            if (!isServiceRunning(BluetoothMusic.class)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), BluetoothMusic.class));
                } else
                    startService(new Intent(getApplicationContext(), BluetoothMusic.class));
            }

            // BoosterService
            if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bboost", false)) {

                // With the bboost preference on and the booster not running, its effects are set
                // up before the service starts.
                if (!isServiceRunning(BoosterService.class)) {
                    BoosterService.initEffects(this);
                    startService(new Intent(this, BoosterService.class));
                }
            }

        } catch (final Exception e) {

        }

        super.onResume();

        // Cleared after the first resume, so it is true only during the first creation.
        firstLaunch = false;
    }

    /**
     * Publishes this activity to the receiver, the device list adapter and the App singleton each
     * time it becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        inForeground = true;

        BluetoothReceiver.activity = this;
        DeviceAdapter.mainActivity = this;

        App.getInstance().setActivity(this);

    }

    @Override
    public void onDestroy() {

        // Cleared before the superclass teardown, then a garbage collection is requested.
        inForeground = false;

        super.onDestroy();

        System.gc();
    }

    /**
     * Rereads four fields from the default preferences; headName falls back to "..." when nothing
     * is saved.
     */
    public final void loadPreferences() {

        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        headName = prefs.getString("btHeadName", "...");
        headsetProfile = prefs.getBoolean("blPROFILE_HEADSET", false);
        a2dpProfile = prefs.getBoolean("blPROFILE_A2DP", false);
        leServiceEnabled = prefs.getBoolean("startLEService", false);

    }

    // ---- bt headset profile volume
    public int btVolume = 0;
    /**
     * All four are filled by readVolumes; btVolume and volume are also written from the seek bars
     * in onTouch.
     */
    public int btMaxVolume = 0;

    public int volumeMax = 0;
    public int volume = 0;

    /**
     * Returns 0, the dark theme, when no theme has been saved.
     */
    public final int loadTheme() {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getInt("mytheme", 0);
    }

    @Override
    public void recreate() {

        // A recreated activity does not count as a first launch.
        if (firstLaunch) {

            firstLaunch = false;

        }

        super.recreate();

    }

    /**
     * OK clears all preference files, stops the music and booster services, runs resetBluetooth,
     * hides the widget progress and refreshes both widget kinds; Cancel does nothing.
     */
    public void showResetDialog() {
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                clearPreferences(appContext);

                stopService(new Intent(appContext, BluetoothMusic.class));
                stopService(new Intent(appContext, BoosterService.class));

                resetBluetooth();

                InfoWidget.progressVisible = false;
                InfoWidget.updateWidgets(appContext);
                BoostWidget.updateWidgets(appContext);

            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        };

        // Falls back to the default dialog theme if building with the AppCompat style throws.
        AlertDialog.Builder builder;
        try {
            builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        } catch (Exception e) {
            builder = new AlertDialog.Builder(this);
        }

        final String message = getString(R.string.messag1);

        builder.setTitle("Reset").setMessage(message).setNegativeButton(android.R.string.cancel, cancelListener).setPositiveButton(android.R.string.ok, okListener).create();
        builder.show();
    }

    /**
     * Turns the adapter off and shows a toast; 4 s later on the main thread it turns the adapter
     * on, blocks for 1.5 s and calls System.exit(0), which ends the whole app process.
     */
    public void resetBluetooth() {

        disableBluetooth();

        Toast.makeText(appContext, "Reset Bluetooth", Toast.LENGTH_LONG).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                enableBluetooth();

                SystemClock.sleep(1500);

                System.exit(0);
            }

        }, 4000);
    }

    /**
     * Moves the bar to btVolume, sets the Bluetooth SCO stream with the volume panel and a sound,
     * then calls ADJUST_SAME to show the panel without changing the level; any exception is
     * swallowed.
     */
    public void applyBtVolume() {

        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ((SeekBar) findViewById(R.id.seekBarBT)).setProgress(btVolume);
            // The value must lie in 0..getStreamMaxVolume; the seek bar max is set from that, which
            // keeps progress in range.
            audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, btVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND); // Modify Volume
            audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI); // Display On Screen
        } catch (final Exception e) {

        }

    }

    /**
     * Same sequence as applyBtVolume, for the music stream and its bar.
     */
    public void applyVolume() {

        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ((SeekBar) findViewById(R.id.seekBarVolume)).setProgress(volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND); // Modify Volume
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI); // Display On Screen
        } catch (final Exception e) {

        }

    }

    /**
     * Ranges differ by device; for example, a music maximum of 15 makes the music bar run from 0
     * to 15 once onResume sets its max.
     */
    public void readVolumes() {

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        btVolume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        btMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);

        volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    /**
     * A null title changes nothing; otherwise the toolbar gets the title and subtitle and is
     * installed again as the action bar.
     */
    public void setToolbarTitle(final String title, final String autor) {

        if (title != null) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(title);
            toolbar.setSubtitle(autor);
            setSupportActionBar(toolbar);
        }

    }

    /**
     * Only the onPageSelected override acts. Position 3 is the TWS tab, given the order the
     * fragments are added below.
     */
    public void setupPager() {

        try {
            final androidx.viewpager.widget.ViewPager.OnPageChangeListener pageChanger = new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(final int state) {

                }

                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(final int position) {

                    try {

                        // Selecting page 3 while any of isLocationEnabled's checks fails clears
                        // TWSService.running and opens the permission screen in a new task.
                        if (position == 3 && !isLocationEnabled()) {

                            TWSService.running = false;

                            final Intent myIntent = new Intent();
                            myIntent.setClass(MainActivity.this, TWS_permiss.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(myIntent);

                        }
                    } catch (final Exception e) {

                    }
                }
            };

            final CustomPager viewPager = findViewById(R.id.container);
            // The listeners of the last resume go; the tabs add theirs again below.
            viewPager.clearOnPageChangeListeners();

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            // A new adapter and four new fragments are built on every resume; pages 0 to 3 follow
            // the addFragment order.
            final SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(new HeadsetFragment(), getString(R.string.pfam1));
            adapter.addFragment(secondPage = new BluetoothDevicesFragment(), getString(R.string.pfam2));
            adapter.addFragment(thirdPage = new ProfileFragment(), getString(R.string.pfam3));
            adapter.addFragment(twsPage = new TwsFragment(), "TWS or AirPods");

            viewPager.setAdapter(adapter);

            // ViewPager clamps a startTab outside 0 to 3 to the nearest valid page.
            viewPager.setCurrentItem(startTab);

            // Added after setCurrentItem, so the initial page does not trigger the TWS check.
            viewPager.addOnPageChangeListener(pageChanger);
        } catch (final Exception e) {

        }
    }

    /**
     * Closes through finish and does not call the superclass.
     */
    @Override
    public void onBackPressed() {

        closeActivity();
    }

    /**
     * Static access to the switch of the given activity.
     */
    public static Switch getOnOffSwitch(final MainActivity caller) {
        return caller.onOffSwitch;
    }

    /**
     * Returns the profile page from the latest setupPager, used by the switch listener.
     */
    public static ProfileFragment getThirdPage(final MainActivity caller) {
        return caller.thirdPage;
    }

    /**
     * Runs the full permission, location and overlay check on the given activity.
     */
    public static boolean loadReady(MainActivity activity){
        return activity.isLocationEnabled();
    }

    /**
     * True from onStart until onPause or onDestroy.
     */
    public static boolean inForeground = false;

    public static boolean twsFragmentActive;
}
