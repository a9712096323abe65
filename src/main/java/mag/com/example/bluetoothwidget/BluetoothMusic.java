/*
 * Runs a long-lived Android service that tracks a Bluetooth headset's battery level and keeps one
 * ongoing notification (id 101) showing that level, the connection state and shortcut buttons.
 * Battery broadcasts are parsed in batteryReceiver, stored under the "levelBT" preference and
 * rebroadcast with code 7576; messageReceiver picks these up and redraws the notification and
 * widgets. musicReceiver reacts to music-player metadata broadcasts by counting them down and,
 * once a timed gate opens, starting BatteryBTService for the saved headset. Most state lives in
 * static fields that loadSettings refills from default SharedPreferences, so readers must reload
 * before trusting them. onStartCommand registers the receivers and onDestroy unregisters them.
 */
package mag.com.example.bluetoothwidget;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import speech.SpeakTask;
import app.alarm.AlarmScheduler;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

@SuppressWarnings( "deprecation" )
public class BluetoothMusic extends Service {

	/**
	 * Twelve entries per icon table: index 0 is the empty outline, 1 to 9 the 10% to 90% steps, 10
	 * the full icon and 11 the unknown icon, so a level's tenth is used directly as the index.
	 */
	public static final int[] batteryIcons  = { R.drawable.battery_outline,
			R.drawable.battery_10,
			R.drawable.battery_20,
			R.drawable.battery_30,
			R.drawable.battery_40,
			R.drawable.battery_50,
			R.drawable.battery_60,
			R.drawable.battery_70,
			R.drawable.battery_80,
			R.drawable.battery_90,
			R.drawable.battery,
			R.drawable.battery_unknown};

	public static final int[] batteryIconsWhite  = { R.drawable.battery_outline_white,
			R.drawable.battery_10_white,
			R.drawable.battery_20_white,
			R.drawable.battery_30_white,
			R.drawable.battery_40_white,
			R.drawable.battery_50_white,
			R.drawable.battery_60_white,
			R.drawable.battery_70_white,
			R.drawable.battery_80_white,
			R.drawable.battery_90_white,
			R.drawable.battery_white,
			R.drawable.battery_unknown};

	public static final int[] iqIcons  = { R.drawable.battery_outline_white,
			R.drawable.iq10,
			R.drawable.iq20,
			R.drawable.iq30,
			R.drawable.iq40,
			R.drawable.iq50,
			R.drawable.iq60,
			R.drawable.iq70,
			R.drawable.iq80,
			R.drawable.iq90,
			R.drawable.iq100,
			R.drawable.battery_unknown};

	public static final int[] iwIcons  = { R.drawable.battery_outline_white,
			R.drawable.iw10,
			R.drawable.iw20,
			R.drawable.iw30,
			R.drawable.iw40,
			R.drawable.iw50,
			R.drawable.iw60,
			R.drawable.iw70,
			R.drawable.iw80,
			R.drawable.iw90,
			R.drawable.iw100,
			R.drawable.battery_unknown};

	/**
	 * Rebuilt on every notification update and shared by showNotification, updateNotification and
	 * onCreate; each of them overwrites the previous builder.
	 */
	public NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Static mirrors of stored preferences, filled by loadSettings; code on other threads or in
	 * receivers sees whatever the last loadSettings call or setter wrote.
	 */
	public static String headName;
	public static String headAddress;
	public static boolean headsetConnected = false;
	public static boolean mediaPlaying = false;
	public static boolean speakerReady = true;
	public static boolean running= false;
	public static boolean speakEnabled = false;
	public static int treakMinutes;
	public static boolean headsetProfile = false;
	public static boolean powerOn = true;
	public static boolean a2dpProfile = false;
	public static boolean phoneConnected = false;
	public static boolean connectSound = false;
	/**
	 * -1 means the level is unknown; the icon helpers map any negative value to an unknown-state
	 * drawable.
	 */
	public static int batteryLevel = -1;
	public BroadcastReceiver scoReceiver;
	/**
	 * Number of music metadata broadcasts still to skip before musicReceiver checks whether a
	 * report is due; persisted under "countTreak".
	 */
	public static int countTreak = 0;
	/**
	 * Charge progress shown as a bar in the notification; -1 switches the layout back to the
	 * percentage text.
	 */
	public static int progress = -1;

	public static int setBatteryLevel(int aBatteryLevel) {
		BluetoothMusic.batteryLevel = aBatteryLevel;
		return batteryLevel;
	}

	/**
	 * Returns the drawable for a level. Level 0 gives index 0 (outline), 100 or more gives index
	 * 10 (full), and any negative level overrides the table result with battery_unknown, e.g. -1
	 * gives battery_unknown while 0 gives the outline icon.
	 */
	public static int getBatteryIcon(int batteryLevel, boolean white) {
		int result;
		int battery[];
		if(white){
			battery= batteryIcons;
		}else{
			battery=batteryIconsWhite;
		}
		if (batteryLevel <= 0) {
			result= battery[0];
		} else if (batteryLevel >= 100) {
			result= battery[10];
		} else {
			// Rounds to the nearest tenth, so 45 gives index 5 (the 50 icon), 94 gives 9 and 96
			// gives 10. Levels 1 to 99 can only reach indices 0 to 10, so the last entry (unknown)
			// is never picked here.
			result = battery[Math.round(batteryLevel/10f)];
		}
		// Checked after the lookup: negative levels already fell into the "<= 0" branch above, and
		// this replaces that outline icon with the unknown one.
		if (batteryLevel < 0) {
			return R.drawable.battery_unknown;
		}
		else {
			return result;
		}
	}

	/**
	 * Like getBatteryIcon, but the icon table comes from the "batt_icon" preference, and a
	 * negative level gives ic_notbt_a2dp instead of an unknown icon. Any exception in the lookup
	 * ends in a return of 0.
	 */
	public static int getBatteryIconForPrefs(Context context,int batteryLevel, boolean white) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// Style 0 selects the plain white table, 1 the iq table and 2, the default when
			// nothing is stored, the iw table.
			int battIconStyle = settings.getInt("batt_icon", 2);

			int result;
			int battery[] = null;
			switch (battIconStyle) {
				case 0:{
					battery = batteryIconsWhite;
					break;
				}
				case 1:{
					battery = iqIcons;
					break;
				}
				case 2:{
					battery = iwIcons;
					break;
				}
			}
			// Same rounding as getBatteryIcon: 45 becomes index 5, 94 becomes 9 and 96 becomes 10.
			if (batteryLevel <= 0) {
				result = battery[0];
			} else if (batteryLevel >= 100) {
				result = battery[10];
			} else {
				result = battery[Math.round(batteryLevel / 10f)];
			}
			if (batteryLevel < 0) {
				return R.drawable.ic_notbt_a2dp;
			} else {
				return result;
			}
		}catch (Exception ex){
		}
		// Reached only through the catch above, so callers receive resource id 0 when the lookup
		// fails.
		return 0;
	}

	public static int setCountTreak(int value) {
		countTreak = value;
		return countTreak;
	}

	/**
	 * Reloads every static setting field from preferences; receivers call this first so they act
	 * on the latest stored values.
	 */
	public static void refreshSettings(Context ctx) {
		loadSettings(ctx);

	}

	public static boolean isPhoneConnected() {
		return phoneConnected;
	}

	/**
	 * Tells whether enough time has passed since the last report time stored under
	 * "timeTreakRepit". When nothing is stored, the time is 0, so delta is the full epoch time and
	 * every case returns true.
	 */
	public static boolean isTreakDue(Context context, int i) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long timeTreakRepit = settings.getLong("timeTreakRepit", 0);
		int timeType = settings.getInt("treak_time", 0);

		long delta = 0;
		boolean result = false;
		// With i == 1 the two shortest intervals (5 s and 10 s) are raised to the 20 second case
		// 5; types 2 to 4 are kept.
		if ((timeType < 2)&&(i == 1)) {
			timeType = 5;
		}

		// Milliseconds since the last stamp. Example: stamped 30 000 ms ago with type 0 and i ==
		// 1, the type becomes 5 and 30 000 > 20 000, so the result is true.
		delta = new Date().getTime() - timeTreakRepit;
		// Thresholds: 0 is 5 s, 1 is 10 s, 2 is 1 min, 3 is 3 min, 4 is 10 min and 5 is 20 s; the
		// comparison is strict, so exactly the threshold is still not due.
		switch (timeType) {
			case 0:{
				if (delta > 1000 * 5) {
					result = true;
				}
				break;
			}case 1: {
				if (delta > 1000 * 10) {
					result = true;
				}
				break;
			}

			case 2:
				if (delta > 1000 * 60) {
					result = true;
				}
				break;

			case 3:
				if (delta > 1000 * 60 * 3) {
					result = true;
				}
				break;

			case 4:
				if (delta > 1000 * 60 * 10) {
					result = true;
				}
				break;

			case 5:
				if (delta > 1000 * 20) {
					result = true;
				}
				break;

			// Any stored type outside 0 to 5 never reports as due.
			default:
				break;

		}
		return result;
	}

	public static int getCountTreak() {
		return countTreak;
	}

	public static int setProgress(int value){
		progress = value;
		return progress;
	}

	/**
	 * Copies the stored preferences into the static fields; each preference key has its own
	 * default, e.g. power defaults to on, the connect sound to on and the level to -1.
	 */
	public static void loadSettings(Context ctx) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean blPROFILE_HEADSET = settings.getBoolean("blPROFILE_HEADSET", false);
		boolean blPROFILE_A2DP = settings.getBoolean("blPROFILE_A2DP", false);
		boolean flagPower = settings.getBoolean("flagPower", true);
		String btHeadName = settings.getString("btHeadName", "...");
		String btHeadAddress = settings.getString("btHeadAddress", "");
		boolean connectHeadset = settings.getBoolean("connectHeadset", false);
		boolean connectPhone = settings.getBoolean("connectPhone", false);
		int levelBT = settings.getInt("levelBT", -1);
		int  timetreak = settings.getInt("eventtreak",0);
		// Maps the "eventtreak" choice to a skip count of 0, 4, 10 or 20; any other stored value
		// leaves treakMinutes as it was.
		switch (timetreak) {
			case 0:{
				treakMinutes = 0;
				break;
			}
			case 1: {
				treakMinutes = 4;
				break;
			}
			case 2:
				treakMinutes = 10;
				break;
			case 3:
				treakMinutes = 20;
				break;
		}

		// The count is read back here, so a value saved by saveCountTreak or storeTreak replaces
		// the in-memory countdown on the next reload.
		countTreak = settings.getInt("countTreak", 0);
		boolean conectsound = settings.getBoolean("conectsound", true);
		boolean speakTrek = settings.getBoolean("speakTrek", false);

		headsetProfile = blPROFILE_HEADSET;
		a2dpProfile = blPROFILE_A2DP;
		powerOn = flagPower;
		headName = btHeadName;
		headAddress=btHeadAddress;
		headsetConnected=connectHeadset;
		phoneConnected=connectPhone;
		batteryLevel = levelBT;
		connectSound = conectsound;
		speakEnabled =speakTrek;
	}

	public static int getTreakMinutes() {
		return treakMinutes;
	}

	// Reads the battery level from vendor-specific headset event extras; -1 if none was found.
	@SuppressWarnings("deprecation")
	public int parseBatteryLevel(Intent i){
		// Stays -1 unless a level is found and every extra is read without an exception; any
		// exception, including a non-numeric value, also leaves -1.
		int result = -1;

		EphemeralEventExtras eventExtras = new EphemeralEventExtras() ;
		Bundle extras = i.getExtras();

		if (extras != null) {
			try {
				int index = 0;
				int level = -1;
				// Each key's string form is also copied into eventExtras, which has room for
				// twelve entries.
				for (String key : extras.keySet()) {
					eventExtras.keys[index] = key;

					if(key.contentEquals("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS")){
						Object args[] =(Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
						// The vendor argument at position 2 is treated as a 0-based step: 4 gives
						// (4 + 1) * 10 = 50.
						if(args.length>2)
							level = (Integer.parseInt(args[2].toString())+1)*10;
					}
					// A key that contains BATTERY_LEVEL after its first character is scaled by 20,
					// e.g. 3 gives 60; it only applies if the vendor arguments did not already set
					// a level.
					if((key.indexOf("BATTERY_LEVEL")>0)&&(level==-1)){
						level = Integer.parseInt(extras.get(key).toString()) * 20;
					}
					eventExtras.values[index] = extras.get(key).toString();
					index++;
				}
				result = level;
			}catch (Exception ex){}
		}
		return result;
	}
	public static String getHeadAddress() {
		return headAddress;
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static int getProgress() {
		return progress;
	}

	public static boolean isConnectSound() {
		return connectSound;
	}

	/**
	 * Maps the "batt_time_up" choice 0 to 5 onto a display label for the notification timer text;
	 * other values give an empty string.
	 */
	public String getTreakTimeText(Context context) {
		String treakTime = "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int timeType = settings.getInt("batt_time_up", 0);
		// The labels here are separate from the intervals in isTreakDue, which reads a different
		// preference key.
		switch (timeType) {
			case 0: {
				treakTime = "OFF";
				break;
			}
			case 1: {
				treakTime = "3 min.";
				break;
			}
			case 2: {
				treakTime = "5 min.";
				break;
			}
			case 3: {
				treakTime = "10 min.";
				break;
			}
			case 4: {
				treakTime = "20 min.";
				break;
			}
			case 5: {
				treakTime = "30 min.";
				break;
			}
		}
		return treakTime;
	}

	/**
	 * Listens for the standard battery-level action and for vendor-specific headset events in
	 * three company-id categories.
	 */
	public final void registerBatteryReceiver() {

		IntentFilter lowBatteryFilter = new IntentFilter();
		lowBatteryFilter.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");
		lowBatteryFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
		lowBatteryFilter.addCategory("android.bluetooth.headset.intent.category.companyid.76");
		lowBatteryFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		lowBatteryFilter.addCategory("android.bluetooth.headset.intent.category.companyid.224");
		// Unregistering first keeps repeated calls from onCreate and onStartCommand from
		// registering the same receiver twice; the exception thrown when it was not registered is
		// ignored.
		try {
			getApplicationContext().unregisterReceiver(batteryReceiver);
		}catch (Exception ex){}
		try {
			// From API 26 the flag overload is used; older releases only have the two-argument
			// registerReceiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getApplicationContext().registerReceiver(batteryReceiver, lowBatteryFilter, Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
			} else {
				getApplicationContext().registerReceiver(batteryReceiver, lowBatteryFilter);
			}
		}catch (Exception ex){}

	}

	/**
	 * Turns a battery broadcast into a stored level, two app-level broadcasts and, when enabled
	 * and due, a spoken report.
	 */
	public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {

			// Below API 24 every battery broadcast is ignored.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
				return;
			}
			String action = i.getAction();
			if (action == null) {
				return;
			}
			int level=1;
			BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device!= null){
				// The level extra is read only when the intent names a device.
				level = i.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1);
			}
			// Only vendor-specific headset events fall back to parseBatteryLevel, and only when
			// the standard extra gave -1.
			if( (action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT))&&(level==-1)){
				level=parseBatteryLevel(i);
			}

			// The level is saved before broadcasting, so a receiver that reloads settings (as
			// showMainNotification does through loadSettings) sees the same value.
			if (level != -1) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putInt("levelBT", level);
				prefsEditor.apply();

				// Code 7576 on this action is handled by messageReceiver in this service; the same
				// payload also goes out on "mag.com.battery.Level".
				Intent intent = new Intent("mag.com.batt.Message");
				try {
					intent.putExtra("btMessage", 7576);
					intent.putExtra("level", level);
					sendBroadcast(intent);
				}catch (Exception ex){
				}

				intent = new Intent("mag.com.battery.Level");
				try {
					intent.putExtra("btMessage", 7576);
					intent.putExtra("level", level);
					sendBroadcast(intent);
				}catch (Exception ex){
				}

				// Resets the SpeakTask gate that musicReceiver closes while its delayed service
				// start is pending.
				SpeakTask.enabled = true;
				if (preferences.getBoolean("switchspeak", false)) {

					// Passing 1 uses the 20 second minimum interval; storeTreak(-1) stamps the
					// time before speaking so the next broadcast within the interval is skipped.
					if (BluetoothMusic.isTreakDue(getApplicationContext(), 1)) {
						BluetoothMusic.storeTreak(getApplicationContext(), -1);
						SpeakTask speakTask = new SpeakTask();
						speakTask.prepare(getApplicationContext(), level);
						speakTask.execute();
					}
				}
			}
		}
	};

	public BroadcastReceiver messageReceiver;

	@SuppressWarnings("unused")
	public class EphemeralEventExtras {
		public String keys[] = new String[12];
		public String values[] = new String[12];
	}

	/**
	 * Static route to the instance method saveCountTreak, used from the anonymous musicReceiver.
	 */
	public static void saveCountTreakOf(BluetoothMusic bluetoothMusic, Context context, int cout) {
		bluetoothMusic.saveCountTreak(context,cout);
	}
	/**
	 * Persists the skip count under "countTreak"; apply writes asynchronously, so a read in the
	 * same moment may still see the old value in memory only if loadSettings ran first.
	 */
	public final void saveCountTreak(Context ctx,int i) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = settings.edit();

		prefsEditor.putInt("countTreak", i);
		prefsEditor.apply();
	}

	// -1 stores the current time as the last report time, any other value is stored as the count.
	public static void storeTreak(Context ctx,int i) {

		Date now = new Date();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = settings.edit();
		// -1 stamps only the time and leaves the count alone; any other value stores only the
		// count and leaves the time stamp alone.
		if(i==-1){
			prefsEditor.putLong("timeTreakRepit", now.getTime());

		}else{
			prefsEditor.putInt("countTreak", i);
		}
		prefsEditor.apply();
	}
	
	/**
	 * Builds the full notification layout from freshly loaded settings and posts it under id 101,
	 * replacing any earlier notification with that id.
	 */
	public void showNotification(Context context,String message, String subtext, Intent i) {
		 loadSettings(context);

		RemoteViews layoutNotif = new RemoteViews(getPackageName(), R.layout.notiflayout);

		layoutNotif.setTextViewText(R.id.ntextWidget, headName);
		layoutNotif.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);

		if (headsetProfile) {
			layoutNotif.setViewVisibility(R.id.nimgheadset, View.VISIBLE);
		} else {
			layoutNotif.setViewVisibility(R.id.nimgheadset, View.GONE);
		}
		if (a2dpProfile) {
			layoutNotif.setViewVisibility(R.id.nimgphone, View.VISIBLE);
		} else {
			layoutNotif.setViewVisibility(R.id.nimgphone, View.GONE);
		}
		
		// A known level shows "N%" and its icon; an unknown level keeps the unknown icon and shows
		// the time30 string.
		if(getBatteryLevel() >= 0){
			layoutNotif.setTextViewText(R.id.txtNotifBat, getBatteryLevel()+"%");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				layoutNotif.setImageViewResource(R.id.imgNotifBat,getBatteryIcon(getBatteryLevel(),true));
			}else {
				layoutNotif.setImageViewResource(R.id.imgNotifBat,getBatteryIcon(getBatteryLevel(),false));
			}
		}else{
			layoutNotif.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);
			layoutNotif.setTextViewText(R.id.txtNotifBat, context.getString(R.string.time30));
		}

		if (headsetConnected) {
			layoutNotif.setImageViewResource(R.id.nimgheadset, R.drawable.headset_on);
			layoutNotif.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
		} else {
			layoutNotif.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);
		}

		// ntextWidget visibility is set several times; the later steps win, so after the power
		// check it ends up visible when power is on and hidden when it is off.
		if (phoneConnected) {
			layoutNotif.setImageViewResource(R.id.nimgphone, R.drawable.headphone_on);
			layoutNotif.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
		} else {
			layoutNotif.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);
			layoutNotif.setViewVisibility(R.id.ntextWidget, View.GONE);
		}
		if(powerOn){
			layoutNotif.setImageViewResource(R.id.nimagePow, R.drawable.power_on);
			layoutNotif.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
		}else{
			layoutNotif.setViewVisibility(R.id.nimgheadset, View.GONE);
			layoutNotif.setViewVisibility(R.id.nimgphone, View.GONE);
			layoutNotif.setViewVisibility(R.id.ntextWidget, View.GONE);
			layoutNotif.setImageViewResource(R.id.nimagePow, R.drawable.power_off);
		}
		layoutNotif.setTextViewText(R.id.textTimer, getTreakTimeText(context));
		// Each button gets its own broadcast to InfoWidget. All use request code 0, and they stay
		// distinct PendingIntents because their actions differ.
		Intent active = new Intent(context,InfoWidget.class);
		active.setAction(InfoWidget.actionPhone);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context,0,active,0);
		layoutNotif.setOnClickPendingIntent(R.id.nimgphone, actionPendingIntent);

		active = new Intent(context,InfoWidget.class);
		active.setAction(InfoWidget.actionHeadset);
		actionPendingIntent = PendingIntent.getBroadcast(context,0,active,0);
		layoutNotif.setOnClickPendingIntent(R.id.nimgheadset, actionPendingIntent);

		active = new Intent(context,InfoWidget.class);
		active.setAction(InfoWidget.actionBattery);
		actionPendingIntent = PendingIntent.getBroadcast(context,0,active,0);
		layoutNotif.setOnClickPendingIntent(R.id.txtNotifBat, actionPendingIntent);

		active = new Intent(context,InfoWidget.class);
		active.setAction(InfoWidget.actionPower);
		actionPendingIntent = PendingIntent.getBroadcast(context,0,active,0);
		layoutNotif.setOnClickPendingIntent(R.id.nimagePow, actionPendingIntent);

		active = new Intent(context,InfoWidget.class);
		active.setAction(InfoWidget.actionSetting);
		actionPendingIntent = PendingIntent.getBroadcast(context,0,active,0);
		layoutNotif.setOnClickPendingIntent(R.id.ntextWidget, actionPendingIntent);

		NotificationManager notificationManager =  (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );


		// On API 26 and later the "btmusic" channel must exist before posting; creating it again
		// with the same id does not reset a channel that already exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "btmusic";
			String channelName = "Bluetooth AudioWidget";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(chan);
			int batLevel = getBatteryLevel();
			int batteryId;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, true);
			} else {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, false);
			}
			// If building with the chosen icon throws, a second builder uses the fixed
			// ic_notbt_a2dp icon so a notification is still posted.
			try {
				notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
				notificationBuilder.setOngoing(true);
				notificationBuilder.setSmallIcon(batteryId);
				notificationBuilder.setContentTitle(message);
				notificationBuilder.setContentText(subtext);
			} catch (Exception ex) {
					notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
					notificationBuilder.setOngoing(true);
					notificationBuilder.setSmallIcon(R.drawable.ic_notbt_a2dp);
					notificationBuilder.setContentTitle(message);
					notificationBuilder.setContentText(subtext);
			}
		} else {// sdk < 26
			int batLevel =getBatteryLevel();
			int batteryId;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, true);
			} else {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, false);
			}
			try {
				notificationBuilder = new NotificationCompat.Builder(context);
				notificationBuilder.setOngoing(true);
				notificationBuilder.setSmallIcon(batteryId);
				notificationBuilder.setContentTitle(message);
				notificationBuilder.setContentText(subtext);
			} catch (Exception ex) {
				notificationBuilder = new NotificationCompat.Builder(context);
					notificationBuilder.setOngoing(true);
					notificationBuilder.setSmallIcon(R.drawable.ic_notbt_a2dp);
					notificationBuilder.setContentTitle(message);
					notificationBuilder.setContentText(subtext);
			}
		}

		// Tapping the notification starts the given intent through a back stack;
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
		// 0.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(i);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
		// The same layout serves as both the collapsed and the expanded view.
		notificationBuilder.setCustomContentView(layoutNotif);
		notificationBuilder.setCustomBigContentView(layoutNotif);
		// Id 101 is shared with updateNotification, onCreate and startForeground, so each post
		// replaces the single service notification.
		notificationManager.notify(101, notificationBuilder.build());
	}

	/**
	 * Posts id 101 with a layout prepared by the caller and a fixed title and subtitle; unlike
	 * showNotification it does not reload settings and does not attach button intents to the
	 * layout.
	 */
	public void updateNotification(Intent i, Context context,RemoteViews remoteView){
		NotificationManager notificationManager =  (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		String title ="Bluetooth AudioWidget";
		String subTitle ="Battery level";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "btmusic";
			String channelName = "Bluetooth AudioWidget";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(chan);
			int batLevel = getBatteryLevel();
			int batteryId;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, true);
			} else {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, false);
			}
			try {
				notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
				notificationBuilder.setOngoing(true);
				notificationBuilder.setSmallIcon(batteryId);
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(subTitle);
			} catch (Exception ex) {
				notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
				notificationBuilder.setOngoing(true);
				// The fallback icon differs from showNotification's fallback.
				notificationBuilder.setSmallIcon(R.drawable.battery_outline_white);
				notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(subTitle);
			}
		} else {// sdk < 26
			int batLevel =getBatteryLevel();
			int batteryId;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, true);
			} else {
				batteryId = BluetoothMusic.getBatteryIconForPrefs(context, batLevel, false);
			}
			notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setSmallIcon(batteryId);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(subTitle);
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(i);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
		notificationBuilder.setCustomContentView(remoteView);
		notificationBuilder.setCustomBigContentView(remoteView);
		notificationManager.notify(101, notificationBuilder.build());
	}

	/**
	 * Opens MainActivity as a launcher entry when the notification is tapped; the title and
	 * subtext become the notification text.
	 */
	public void showMainNotification(String message, String title,String subtext){
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		showNotification(this,title,subtext,intent);
	}
	
	/**
	 * Counts music metadata broadcasts down and, when the count runs out and the report is due,
	 * starts BatteryBTService for the saved headset.
	 */
	public BroadcastReceiver musicReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {

			// Settings are reloaded first, so countTreak below starts from the stored value, not
			// from an earlier in-memory decrement.
			refreshSettings(getApplicationContext());

			if (!speakEnabled) {
				return;
			}
			// Nothing happens unless at least one of the two connection flags is set.
			if(!headsetConnected && !BluetoothMusic.isPhoneConnected()){
				return;
			}
			// Example with a stored count of 4: broadcasts bring it to 3, 2 and 1 and save it each
			// time; the next one reaches 0 and goes on to the due check.
			BluetoothMusic.setCountTreak(BluetoothMusic.getCountTreak() - 1);
			boolean work = false;
			if (BluetoothMusic.getCountTreak() > 0) {
				BluetoothMusic.saveCountTreakOf(BluetoothMusic.this, context, BluetoothMusic.getCountTreak());
				work = true;
			}
			if ((!work)&&(BluetoothMusic.isTreakDue(context, 1))) {

				// Restarts the countdown at treakMinutes (0, 4, 10 or 20); this does not update
				// the time stamp, which only storeTreak(-1) in batteryReceiver writes.
				BluetoothMusic.storeTreak(context,BluetoothMusic.getTreakMinutes());
				String action = intent.getAction();
				String cmd = intent.getStringExtra("command");
				String artist = intent.getStringExtra("artist");
				String album = intent.getStringExtra("album");
				String track = intent.getStringExtra("track");
				// The flag lets only one delayed start be pending; it is set back to true when the
				// timer runs or the device lookup fails.
				if (SpeakTask.enabled) {
					SpeakTask.enabled = false;
					Toast.makeText(getApplicationContext(), getString(R.string.battreak), Toast.LENGTH_SHORT).show();
					final BluetoothDevice device;
					try {
						// getRemoteDevice throws for an address that is not a valid Bluetooth
						// address, which lands in the catch and reopens the gate.
						device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothMusic.getHeadAddress());
						// The service start runs 500 ms later on a Timer thread.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								startService(new Intent(getApplicationContext(), BatteryBTService.class)
										.putExtra("device.extra", device)
										.putExtra("device.new", true));
								SpeakTask.enabled = true;
							}
						}, 500);
					}catch (Exception ex){
						SpeakTask.enabled = true;
					}
				}
			}
		}
	};

	/**
	 * Redraws the notification when the "BTNotificationReceiver" action arrives, using "1" and "2"
	 * as title and subtext.
	 */
	public BroadcastReceiver notificationClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i = new Intent(getBaseContext(), MainActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			showNotification(context, "1", "2", i);
		}
	};

	/**
	 * Only started, never bound, so binding returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		// Raises the priority of the thread running onCreate, which is the main thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The level is still the static default unless settings were loaded earlier, so the
			// first icon is usually the unknown one.
			notificationBuilder = new NotificationCompat.Builder(this, "btmusic");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String NOTIFICATION_CHANNEL_ID = "btmusic";
				String channelName = "Bluetooth AudioWidget";
				NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(chan);
				int batterId;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					batterId = BluetoothMusic.getBatteryIcon(batteryLevel, true);
				} else {
					batterId = BluetoothMusic.getBatteryIcon(batteryLevel, false);
				}
				try {
					notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
					notificationBuilder.setOngoing(true);
					notificationBuilder.setSmallIcon(batterId);
				} catch (Exception ex) {
					notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
					notificationBuilder.setOngoing(true);
					notificationBuilder.setSmallIcon(R.drawable.battery_unknown);

				}

				notificationManager.notify(101, notificationBuilder.build());
				// On API 26 and later the service is promoted to the foreground with notification
				// 101.
				startForeground(101, notificationBuilder.build());
			} else {// sdk < 26
				int batterId;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					batterId = BluetoothMusic.getBatteryIcon(batteryLevel, true);
				} else {
					batterId = BluetoothMusic.getBatteryIcon(batteryLevel, false);
				}
				notificationBuilder = new NotificationCompat.Builder(this);
				notificationBuilder.setOngoing(true);
				notificationBuilder.setSmallIcon(batterId);
			}

			// Replaces the minimal notification with the full layout right away.
			showMainNotification("Bluetooth AudioWidget", "Bluetooth AudioWidget", "stating");
		}catch (Exception ex){}

		// Outside the try, so the battery receiver is registered even if notification setup fails.
		registerBatteryReceiver();
	}

	/**
	 * Each receiver is unregistered in its own try, so one that was never registered does not stop
	 * the others from being removed.
	 */
	@Override
	public void onDestroy() {

		try {
			// Stops the scheduled work set up through AlarmScheduler.
			AlarmScheduler.cancelWork(this);

			try {
				getApplicationContext().unregisterReceiver(batteryReceiver);
			} catch (Exception ex) {
			}

			try {

				if (scoReceiver != null) {
					// registered on the application context in onStartCommand
					getApplicationContext().unregisterReceiver(scoReceiver);
				}
			} catch (Exception ex) {
			}
			try {
				if (messageReceiver != null) {
					// messageReceiver was registered on this service context, so it is
					// unregistered there too.
					unregisterReceiver(messageReceiver);
				}
			} catch (Exception ex) {}

			BluetoothMusic.loadSettings(getApplicationContext());
			if (musicReceiver != null) {
				unregisterReceiver(musicReceiver);
			}
		}catch (Exception ex){}
		try{
			NotificationManager notificationManager =  (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
			// Removes notification 101 and sets the audio mode back to normal.
			notificationManager.cancel( 101);

			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setMode(AudioManager.MODE_NORMAL);
		}catch (Exception ex){}

		// Clears the static flag that onStartCommand sets.
		running = false;
		super.onDestroy();
		stopSelf();
	}

	/**
	 * Can run many times for one instance; each run reloads settings and replaces the previous
	 * receivers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Reset on each start; scoReceiver sets it to false when SCO audio connects.
		speakerReady = true;

		showMainNotification("Bluetooth AudioWidget", "Bluetooth AudioWidget", "stating");

		loadSettings(getApplicationContext());
		registerBatteryReceiver();

		// Metadata and play-state actions sent by various music players; any of them triggers
		// musicReceiver.
		IntentFilter musicFilter = new IntentFilter();
		musicFilter.addAction("com.android.music.metachanged");
		musicFilter.addAction("cn.zte.music.metachanged");
		musicFilter.addAction("com.android.mediacenter.metachanged");
		musicFilter.addAction("com.android.mediacenter.playstatechanged");
		musicFilter.addAction("com.htc.music.metachanged");
		musicFilter.addAction("fm.last.android.metachanged");
		musicFilter.addAction("com.sec.android.app.music.metachanged");
		musicFilter.addAction("com.nullsoft.winamp.metachanged");
		musicFilter.addAction("com.amazon.mp3.metachanged");
		musicFilter.addAction("com.miui.player.metachanged");
		musicFilter.addAction("com.real.IMP.metachanged");
		musicFilter.addAction("com.sonyericsson.music.metachanged");
		musicFilter.addAction("com.rdio.android.metachanged");
		musicFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
		musicFilter.addAction("com.andrew.apollo.metachanged");
		musicFilter.addAction("com.jrtstudio.music.metachanged");

		try {
			if (musicReceiver != null) {
				unregisterReceiver(musicReceiver);
			}
		}catch (Exception ex){}
		registerReceiver(musicReceiver, musicFilter);

		// Forces the normal audio mode on each start.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);

		// The receivers of an earlier start are dropped first, so each broadcast is handled once.
		try {
			if (messageReceiver != null) {
				unregisterReceiver(messageReceiver);
			}
		} catch (Exception ex) {}
		try {
			unregisterReceiver(notificationClickReceiver);
		} catch (Exception ex) {}
		try {
			if (scoReceiver != null) {
				getApplicationContext().unregisterReceiver(scoReceiver);
			}
		} catch (Exception ex) {}

		// Handles the app's internal messages: 7576 carries a new level, 7577 a charge progress
		// and 7578 asks for a redraw.
		messageReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				int message = intent.getIntExtra("btMessage", 0);
				if (message == 7576) {
					// A message without a level extra sets 100.
					setBatteryLevel(intent.getIntExtra("level", 100));
					RemoteViews layoutNotif = null;
					try {
						// Any failure while building the layout leaves layoutNotif null, and that
						// null is passed to updateNotification.
						layoutNotif = new RemoteViews(getPackageName(), R.layout.notiflayout);
						 try {
							 layoutNotif.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
							 layoutNotif.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
							 layoutNotif.setViewVisibility(R.id.textTimer, View.VISIBLE);
							 layoutNotif.setViewVisibility(R.id.progressBattNotif,View.GONE );
							 layoutNotif.setTextViewText(R.id.txtNotifBat, getBatteryLevel()+"%");
							 if (headsetConnected) {
								 layoutNotif.setImageViewResource(R.id.nimgheadset, R.drawable.headset_on);
							 } else {
								 layoutNotif.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);
							 }
							 if (isPhoneConnected()) {
								 layoutNotif.setImageViewResource(R.id.nimgphone, R.drawable.headphone_on);
							 } else {
								 layoutNotif.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);
							 }
						 } catch (Exception ex) {

						 }
					}catch (Exception ex){
						layoutNotif = null;
					}
					try {
						InfoWidgetBatsmall.updateWidgets(context);
					}catch (Exception ex){
						}
					// showMainNotification posts first, then updateNotification posts the smaller
					// layout under the same id 101 and replaces it.
					showMainNotification("Bluetooth AudioWidget", "Bluetooth AudioWidget", "starting");
					updateNotification(new Intent(context, MainActivity.class), context, layoutNotif);

					}

				// A progress of -1 shows "???" in place of the percentage and writes the current
				// level back to "levelBT"; any other value hides the text and shows a 0 to 100
				// progress bar.
				if (message == 7577) {
					setProgress(intent.getIntExtra("progress", -1));
					RemoteViews layoutNotif = null;
					try {
						if (getProgress() == -1) {
							layoutNotif = new RemoteViews(getPackageName(), R.layout.notiflayout);
							layoutNotif.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
							layoutNotif.setViewVisibility(R.id.txtNotifBat, View.VISIBLE);
							layoutNotif.setViewVisibility(R.id.textTimer, View.VISIBLE);
							layoutNotif.setViewVisibility(R.id.progressBattNotif, View.GONE);
							layoutNotif.setTextViewText(R.id.txtNotifBat, "???");
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor prefsEditor = preferences.edit();
							prefsEditor.putInt("levelBT", getBatteryLevel());
							prefsEditor.apply();
						} else {
							layoutNotif = new RemoteViews(getPackageName(), R.layout.notiflayout);
							layoutNotif.setViewVisibility(R.id.txtNotifBat, View.GONE);
							layoutNotif.setViewVisibility(R.id.textTimer, View.GONE);
							layoutNotif.setViewVisibility(R.id.progressBattNotif, View.VISIBLE);
							layoutNotif.setProgressBar(R.id.progressBattNotif , 100, getProgress(), false);
						}
					}catch (Exception ex){}
					updateNotification(new Intent(context, MainActivity.class),context,layoutNotif);

				}

				// Refreshes the small widgets and the full notification without changing any
				// stored value.
				if (message == 7578) {
					try {
						InfoWidgetBatsmall.updateWidgets(context);
					}catch (Exception ex){
					}
						showMainNotification("Bluetooth AudioWidget", "Bluetooth AudioWidget", "");
				}
			}
		};
		
		IntentFilter messageFilter = new IntentFilter("mag.com.batt.Message");
		// Not exported, so only broadcasts from this app reach the message and notification-click
		// receivers.
		ContextCompat.registerReceiver(this, messageReceiver, messageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);




		IntentFilter notificationPressedFilter = new IntentFilter("BTNotificationReceiver");
		ContextCompat.registerReceiver(this, notificationClickReceiver, notificationPressedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// Marks the speaker as busy when SCO audio connects and, if the connect sound is enabled,
		// plays it after 1.5 s.
		scoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					BluetoothMusic.speakerReady = false;

					if (BluetoothMusic.isConnectSound()) {

						try {
							// The player is released from its completion listener, after playback
							// ends.
							final MediaPlayer mp = MediaPlayer.create(context, R.raw.plucky);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer player) {
											player.release();
										}
									});
									mp.start();
								}
							}, 1500);
						}catch (Exception ex){}
					}
				}
			}
		};
		IntentFilter sco = new IntentFilter();
		sco.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// Registered on the application context, so onDestroy has to unregister it through the
		// same context.
		getApplicationContext().registerReceiver(scoReceiver, sco);
		running = true;
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Delegates straight to the Service implementation.
	 */
	@Override
	public ComponentName startForegroundService(Intent service) {
		return super.startForegroundService(service);
	}
}
