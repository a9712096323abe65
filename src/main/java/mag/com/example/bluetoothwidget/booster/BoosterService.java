/*
 * Runs a service that raises playback loudness with a LoudnessEnhancer, plus an optional
 * BassBoost, and keeps an ongoing notification with minus, plus and open buttons. The effects, the
 * preference handle and the current level are static, so widgets and activities can call setBoost,
 * reapplyBoost or stopLoudness without holding the service object. onCreate builds the
 * notification and registers four broadcast receivers, then initEffects creates the effects.
 * onStartCommand rebuilds them and applies the level stored under "boost"; each button press moves
 * that level in steps of 5, applies it as gain*80 and saves it. onDestroy releases the effects,
 * unregisters the receivers and cancels notification 131.
 */
package mag.com.example.bluetoothwidget.booster;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.App;
import mag.com.example.bluetoothwidget.InfoWidget;
import mag.com.example.bluetoothwidget.R;

public class BoosterService extends Service {
    /**
     * Last boost level read from preferences, shown in the notification text; the receivers
     * overwrite it on every press.
     */
    public static int boostVolume;
    /**
     * Created only when the "bmixser" preference is false, on output session 0 with priority 3.
     */
    public static BassBoost bassBoost = null;
    /**
     * The single shared enhancer; applyGain and initEffects create it, while releaseLoudness and
     * reapplyBoost release it and set it back to null.
     */
    public static LoudnessEnhancer loudness;
    /**
     * Set by initEffects; setBoost, onStart and createLoudness read it without a null check, so
     * initEffects must run first.
     */
    public static SharedPreferences prefs = null;
    /**
     * True only after the listener reports the enhancer enabled. While it is false, reapplyBoost
     * throws away the current enhancer and builds a fresh one.
     */
    public static boolean effectEnabled;
    /**
     * Chosen by initEffects: App.getContext() when it is non-null, otherwise the context passed
     * in.
     */
    public static Context appContext;
    public BroadcastReceiver minusReceiver;
    public BroadcastReceiver plusReceiver;
    public BroadcastReceiver openReceiver;
    public BroadcastReceiver updateReceiver;
    /**
     * Replaced on every show or update call, so it only ever holds the builder of the latest
     * posted notification.
     */
    public NotificationCompat.Builder notificationBuilder = null;
    // Re-enables the loudness enhancer whenever something else disables it
    public static AudioEffect.OnEnableStatusChangeListener enableStatusListener = new AudioEffect.OnEnableStatusChangeListener() {
        @Override
        public void onEnableStatusChange(AudioEffect audioEffect, boolean enabled) {
            // The static loudness is re-enabled, not the audioEffect argument; if loudness is null
            // the exception is swallowed.
            try {
                if (!enabled) {
                    effectEnabled = false;
                    loudness.setEnabled(true);
                } else {
                    effectEnabled = true;
                }
            } catch (Exception localException) {
            }
        }
    };
    /**
     * Non-null from onCreate or onStartCommand until onDestroy or onTaskRemoved; isRunning reads
     * this, not the running flag.
     */
    public static BoosterService instance;
    /**
     * Set in onStartCommand and cleared in onDestroy only, so it can differ from isRunning after
     * onTaskRemoved.
     */
    public static boolean running;

    @SuppressLint("NewApi")
    public static void stopLoudness() {
        releaseLoudness();
    }

    @SuppressLint("NewApi")
    public static void applyGain(int gain) {
        try {
            if (loudness == null) {
                loudness = createLoudness();
                if (loudness != null) {
                    loudness.setEnableStatusListener(enableStatusListener);
                }
            }
            // createLoudness returns null when construction fails, so there is nothing to set.
            if (loudness == null) {
                return;
            }
            try {
                loudness.setTargetGain(gain * 80);
                loudness.setEnabled(true);
            } catch (Exception localException) {
                return;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Applies the second level and saves it under "boost"; the first level and the context are not
     * read. prefs must already be set by initEffects.
     */
    public static void setBoost(int boostVolume, int boostVolume2, final Context context) {
        reapplyBoost(boostVolume2);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("boost", boostVolume2);
        edit.apply();
    }

    /**
     * Rebuilds both effects from the current preferences and swallows any exception, which can
     * leave loudness null.
     */
    public static void initEffects(Context context) {
        try {
            appContext = (App.getContext() != null ? App.getContext() : context);
            SharedPreferences shres = PreferenceManager.getDefaultSharedPreferences(appContext);
            prefs = shres;
            if (!shres.getBoolean("bmixser", true)) {
                if (bassBoost != null) {
                    bassBoost.setEnabled(false);
                    bassBoost.release();
                    bassBoost = null;
                }
                // Any earlier BassBoost has been released above, so at most one instance exists.
                bassBoost = new BassBoost(3, 0);
                bassBoost.setEnabled(true);
            }
            // Clearing this makes the next reapplyBoost recreate the enhancer. Any enhancer from
            // an earlier call is released first.
            effectEnabled = false;
            releaseLoudness();
            loudness = createLoudness();
            if (loudness != null) {
                loudness.setEnableStatusListener(enableStatusListener);
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Picks the session to attach to: on Android 9 and later the stored "audioSession" is used
     * unless "bmixser" is false; otherwise session 0. Returns null when the constructor throws.
     */
    public static LoudnessEnhancer createLoudness() {
        try {
            int sessionId = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sessionId = prefs.getInt("audioSession", 0);
                if (!prefs.getBoolean("bmixser", true)) {
                    // With "bmixser" false the enhancer goes to session 0, and the cleared flag
                    // makes the next reapplyBoost rebuild it.
                    effectEnabled = false;
                    return new LoudnessEnhancer(0);

                } else {
                    return new LoudnessEnhancer(sessionId);
                }

            }
            return new LoudnessEnhancer(0);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static void reapplyBoost(int boost) {
        if (boost >= 0) {
            try {
                // A negative boost does nothing here, so the current enhancer and its gain stay
                // as they are; 0 sets no gain.
                if (loudness != null && !effectEnabled) {
                    // Enabling and then disabling before release follows the same teardown order
                    // as releaseLoudness, with one extra enable.
                    loudness.setEnabled(true);
                    loudness.setEnabled(false);
                    loudness.release();
                    loudness = null;
                }
                applyGain(boost);
            } catch (Exception localException) {
            }
        }
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Safe to call repeatedly: once loudness is null it does nothing, and errors during release
     * are swallowed.
     */
    public static void releaseLoudness() {
        try {
            if (loudness != null) {
                loudness.setEnabled(false);
                loudness.release();
                loudness = null;
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Posts or replaces notification 131 with the given title and text, a launch intent as the
     * content intent, and an expanded view holding the level and three buttons.
     */
    public void showNotification(Context context, String title, String message, Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            RemoteViews contentViews = new RemoteViews(getPackageName(), R.layout.notif_layout);
            contentViews.setTextViewText(R.id.textBoosterVol, String.valueOf(boostVolume));

            Intent widget = new Intent();
            widget.setAction(InfoWidget.actionBoosterM);
            // All three button intents use request code 0 and differ only by action, so none of
            // these PendingIntents replaces another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, widget, 0);
            contentViews.setOnClickPendingIntent(R.id.buttonBoostM, pendingIntent);

            widget = new Intent();
            widget.setAction(InfoWidget.actionBoosterP);
            pendingIntent = PendingIntent.getBroadcast(context, 0, widget, 0);
            contentViews.setOnClickPendingIntent(R.id.buttonBoostP, pendingIntent);

            widget = new Intent();
            widget.setAction(InfoWidget.actionBoosterOpen);
            pendingIntent = PendingIntent.getBroadcast(context, 0, widget, 0);
            contentViews.setOnClickPendingIntent(R.id.img12ty, pendingIntent);

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                // The same "boostmusic" channel id is used by every notification path here, at low
                // importance.
                NotificationChannel channel = new NotificationChannel("boostmusic", "Booster sound", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder = new NotificationCompat.Builder(context, "boostmusic")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_booster)
                        .setContentTitle(title)
                        .setContentText(message);
            } else {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_booster)
                        .setContentTitle(title)
                        .setContentText(message);
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // FLAG_UPDATE_CURRENT keeps one content PendingIntent and refreshes its extras on each
            // call.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setCustomBigContentView(contentViews);
            int mId = 131;
            notificationManager.notify(mId, notificationBuilder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Reposts notification 131 with fixed title text and the caller's prepared view; the receivers
     * use it after changing the level text.
     */
    public void updateNotification(Intent intent, Context context, RemoteViews view) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                NotificationChannel channel = new NotificationChannel("boostmusic", "Booster sound", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder = new NotificationCompat.Builder(context, "boostmusic")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_booster)
                        .setContentTitle("Booster Music")
                        .setContentText("Boostar level");
            } else {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_booster)
                        .setContentTitle("Booster Music")
                        .setContentText("Boostar level");
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setCustomBigContentView(view);
            int mId = 131;
            notificationManager.notify(mId, notificationBuilder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Builds a launcher-style intent for the Booster activity so a tap on the notification opens
     * it.
     */
    public void startNotification(String tt, String title, String message) {
        Intent intent = new Intent(this, Booster.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        showNotification(this, title, message, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients work through the static members or broadcasts.
        return null;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The same context initEffects sets at the end of onCreate; the notification needs it now.
        appContext = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from this context's default preferences, because the static prefs field is not set
        // until initEffects runs below.
        boostVolume = sharedPreferences.getInt("boost", 0);

        RemoteViews contentViews = null;
        try {
            contentViews = new RemoteViews(getPackageName(), R.layout.notif_layout);
            Intent widget = new Intent();
            widget.setAction(InfoWidget.actionBoosterM);
            // Any exception in this block skips the remaining notification steps, startForeground
            // included.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, widget, 0);
            contentViews.setOnClickPendingIntent(R.id.buttonBoostM, pendingIntent);

            widget = new Intent();
            widget.setAction(InfoWidget.actionBoosterP);
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, widget, 0);
            contentViews.setOnClickPendingIntent(R.id.buttonBoostP, pendingIntent);

            widget = new Intent();
            widget.setAction(InfoWidget.actionBoosterOpen);
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, widget, 0);
            contentViews.setOnClickPendingIntent(R.id.img12ty, pendingIntent);

            contentViews.setTextViewText(R.id.textBoosterVol, String.valueOf(boostVolume));

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this, "boostmusic");
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                NotificationChannel channel = new NotificationChannel("boostmusic", "Booster sound", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                // On Android 8 and later a minimal notification is posted and handed to
                // startForeground first, then startNotification replaces notification 131 with the
                // full one.
                notificationBuilder = new NotificationCompat.Builder(this, "boostmusic")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_booster);
                int mId = 131;
                notificationManager.notify(mId, notificationBuilder.build());
                startForeground(mId, notificationBuilder.build());
                startNotification(appContext.getString(R.string.booster1), appContext.getString(R.string.booster1), appContext.getString(R.string.booster2));
                notificationBuilder.setCustomBigContentView(contentViews);

            } else {
                // Below Android 8 no startForeground call is made; only the full notification is
                // shown.
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_booster);
                startNotification(appContext.getString(R.string.booster1), appContext.getString(R.string.booster1), appContext.getString(R.string.booster2));
                notificationBuilder.setCustomBigContentView(contentViews);
            }

        } catch (Exception e) {

        }

        if (plusReceiver != null) {
            unregisterReceiver(plusReceiver);
        }
        SystemClock.sleep(100);
        // Captured by all three updating receivers; it stays null when building the view threw
        // above.
        final RemoteViews finalContentViews = contentViews;
        plusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The stored value is read again instead of the static field, so a change made
                // elsewhere is picked up before rounding.
                boostVolume = sharedPreferences.getInt("boost", 0);
                // Round up to the next multiple of 5
                if (boostVolume < 100) {
                    // For example 23 becomes 25, 25 becomes 30 and 98 becomes 100; at 100 or above
                    // nothing changes.
                    boostVolume -= (boostVolume % 5 - 5);
                }
                // setBoost saves the level too, so the save just below writes the same value
                // again.
                setBoost(boostVolume, boostVolume, context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("boost", boostVolume);
                editor.apply();
                finalContentViews.setTextViewText(R.id.textBoosterVol, String.valueOf(boostVolume));
                // The received broadcast intent is passed through and becomes the notification's
                // content intent.
                if (finalContentViews != null) updateNotification(intent, context, finalContentViews);
            }
        };

        // Setup the intent filter i.e specific action
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(InfoWidget.actionBoosterP);
        registerReceiver(plusReceiver, localFilter);
        if (minusReceiver != null) {
            unregisterReceiver(minusReceiver);

        }
        SystemClock.sleep(100);
        minusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boostVolume = sharedPreferences.getInt("boost", 0);
                // Round down to the previous multiple of 5
                if (boostVolume > 0) {
                    if (boostVolume % 5 > 0) {
                        boostVolume -= (boostVolume % 5);
                    } else {
                        boostVolume -= 5;
                    }
                }
                setBoost(boostVolume, boostVolume, context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("boost", boostVolume);
                editor.apply();
                finalContentViews.setTextViewText(R.id.textBoosterVol, String.valueOf(boostVolume));
                if (finalContentViews != null) updateNotification(intent, context, finalContentViews);
            }
        };

        // Setup the intent filter i.e specific action
        IntentFilter localFilter1 = new IntentFilter();
        localFilter1.addAction(InfoWidget.actionBoosterM);
        registerReceiver(minusReceiver, localFilter1);
        openReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Intent in = new Intent();
                in.setClass(context, Booster.class);
                // A receiver context is not an activity, so the new-task flag is needed to start
                // the activity.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
            }
        };
        IntentFilter localFilterOpen = new IntentFilter();
        localFilterOpen.addAction(InfoWidget.actionBoosterOpen);
        registerReceiver(openReceiver, localFilterOpen);

        // Only refreshes the shown level from preferences; the gain itself is left unchanged.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boostVolume = sharedPreferences.getInt("boost", 0);
                finalContentViews.setTextViewText(R.id.textBoosterVol, String.valueOf(boostVolume));
                if (finalContentViews != null) updateNotification(intent, context, finalContentViews);
            }

        };
        IntentFilter localFilterUpdate = new IntentFilter();
        localFilterUpdate.addAction(InfoWidget.actionBoosterUpdate);
        registerReceiver(updateReceiver, localFilterUpdate);

        // Runs last, after the receivers are registered, so that presses use prefs and the
        // enhancer created here.
        initEffects(this);
        BoostWidget.updateWidgets(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so isRunning turns false even if a later step throws.
        instance = null;
        try {
            if (loudness != null) {
                // The enhancer is released but the field is not set to null; initEffects releases
                // it again before making a new one.
                loudness.release();
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
        } catch (Exception localException) {
        }
        // All four receivers were registered in onCreate; unregistering one that was not
        // registered would throw.
        unregisterReceiver(minusReceiver);
        unregisterReceiver(plusReceiver);
        unregisterReceiver(openReceiver);
        unregisterReceiver(updateReceiver);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int mId = 131;
        // Same id 131 used by every notification path, so this removes the ongoing notification.
        notificationManager.cancel(mId);
        notificationBuilder = null;
        BoostWidget.updateWidgets(this);
        running = false;
        stopSelf();
        System.gc();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BoostWidget.updateWidgets(this);
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        int resVol = prefs.getInt("boost", 0);
        reapplyBoost(resVol);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Raises the priority of the thread that runs this callback to the urgent audio level.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        instance = this;
        // Rebuilds the effects on every start command, so the enhancer attaches to the session
        // currently stored in preferences.
        initEffects(getApplicationContext());
        int resVol = prefs.getInt("boost", 0);
        reapplyBoost(resVol);
        running = true;
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clearing instance makes isRunning false before the widgets are redrawn, so they show the
        // stopped state.
        instance = null;
        BoostWidget.updateWidgets(this);
        stopSelf();
    }
}
