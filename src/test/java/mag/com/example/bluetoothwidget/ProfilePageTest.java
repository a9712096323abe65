/*
 * Tests the profile page: the battery-check timer, the spoken battery level and the theme choice.
 * setUp opens MainActivity on page 2 through "keystart", with a saved headset and TimerWorker's
 * connection statics cleared. WorkManager is queried through futures with five-second timeouts.
 * Its stored records are read and rewritten on new threads through FutureTask. The timer test
 * makes a delay elapse by dating the stored start back, not by moving a clock, and then polls
 * until the real worker has finished.
 */
package mag.com.example.bluetoothwidget;

import static mag.com.example.bluetoothwidget.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.alarm.AlarmScheduler;
import app.audio.headset.core.ProfileFragment;
import mag.com.example.bluetoothwidget.alarm.TimerWorker;
import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;
import mag.com.example.bluetoothwidget.batt.speak.SettingSpeak;

/** J15, J16, J11, J12: the profile page's timer, spoken level and theme. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {

    /**
     * The controller lets tests drive the lifecycle; activity is the instance that setUp built.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        freshProcess();
        savedHeadset();
        // These statics outlive a test, so they are reset here.
        TimerWorker.headsetConnected = false;
        TimerWorker.phoneConnected = false;
        prefs().edit().putInt("keystart", 2).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    void choose(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    static WorkInfo.State state(UUID id) throws Exception {
        // The timeout makes a stuck future fail the test instead of hanging it.
        return WorkManager.getInstance(app()).getWorkInfoById(id).get(5, TimeUnit.SECONDS).getState();
    }

    /** WorkManager's record of a request; Room reads it off the main thread. */
    static WorkSpec spec(UUID id) throws Exception {
        // Runs the DAO query on a new thread and waits up to five seconds for its result.
        FutureTask<WorkSpec> read = new FutureTask<>(() ->
                WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao().getWorkSpec(id.toString()));
        new Thread(read).start();
        return read.get(5, TimeUnit.SECONDS);
    }

    /**
     * WorkManager runs a request once its delay has passed on the wall clock: the request is dated
     * back by its delay, and WorkManager schedules its work again, as after a restart.
     */
    static void delayPasses(UUID id) throws Exception {
        // Example: a request enqueued at 1,000,000 with a delay of 300,000 would run at 1,300,000.
        // Dated back to 700,000, it becomes due at 1,000,000, which has already passed.
        long start = spec(id).periodStartTime - spec(id).initialDelay;
        FutureTask<Void> dateBack = new FutureTask<>(() -> {
            WorkManagerImpl.getInstance(app()).getWorkDatabase().workSpecDao().setPeriodStartTime(id.toString(), start);
            // Hands the work to the scheduler again so that the new start time takes effect.
            WorkManagerImpl.getInstance(app()).rescheduleEligibleWork();
            return null;
        });
        new Thread(dateBack).start();
        dateBack.get(5, TimeUnit.SECONDS);
    }

    static long pendingTimers() throws Exception {
        // WorkManager tags each request with its worker's class name. Only ENQUEUED requests are
        // counted, so succeeded and cancelled ones are left out.
        return WorkManager.getInstance(app()).getWorkInfosByTag(TimerWorker.class.getName()).get(5, TimeUnit.SECONDS)
                .stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count();
    }

    @Test
    public void batteryTimerRunsChecksWhileTheHeadsetIsConnected() throws Exception {
        // Profile queries now report the headset as connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // Choosing another entry first makes the selection of position 2 a real change that
        // reaches the listener.
        choose(R.id.spinTimer, 5);
        choose(R.id.spinTimer, 2);
        assertEquals(2, prefs().getInt("batt_time_up", 0));
        // Two selections still leave exactly one enqueued request, so the earlier one was
        // replaced.
        assertEquals(1, pendingTimers());
        // the headset connects: still one chain
        app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEADSET))
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        idle();
        assertTrue(prefs().getBoolean("connectHeadset", false));
        assertEquals(1, pendingTimers());
        // AlarmScheduler.workId holds the id of the request that is currently scheduled.
        final UUID first = AlarmScheduler.workId;
        assertEquals(WorkInfo.State.ENQUEUED, state(first));
        // the first run comes after the chosen 5 minutes
        assertEquals(5 * 60_000, spec(first).initialDelay);

        // In the wait loop below, the real sleep gives WorkManager's background threads time to
        // run, while idleFor delivers whatever they posted to the main looper. The loop gives up
        // after 20 seconds.
        delayPasses(first);
        long end = System.currentTimeMillis() + 20000;
        while (state(first) != WorkInfo.State.SUCCEEDED) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The finished run started the battery check for the saved headset.
        Intent check = startedService(BatteryBTService.class);
        assertEquals(HEADSET, ((BluetoothDevice) check.getParcelableExtra("device.extra")).getAddress());
        UUID next = AlarmScheduler.workId;
        // After running, the worker enqueued a fresh request with a new id and the same delay.
        assertNotEquals(first, next);
        assertEquals(WorkInfo.State.ENQUEUED, state(next));
        assertEquals(5 * 60_000, spec(next).initialDelay);

        assertEquals(1, pendingTimers());

        // Position 0 turns the timer off and cancels the pending request.
        choose(R.id.spinTimer, 0);
        assertEquals(WorkInfo.State.CANCELLED, state(next));
        assertEquals(0, pendingTimers());
    }

    @Test
    public void batteryResultIsSpokenWithTheSpeechSettingsText() throws Exception {
        // Speaking is switched on before the settings screen is opened.
        activity.findViewById(R.id.switchSpeak).performClick();
        assertTrue(prefs().getBoolean("switchspeak", false));
        activity.findViewById(R.id.btnSpeakSettings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingSpeak.class.getName(), settings.getComponent().getClassName());
        SettingSpeak speak = Robolectric.buildActivity(SettingSpeak.class, settings).setup().get();
        ((EditText) speak.findViewById(R.id.text_settingsp)).setText("My buds");
        // The phrase entered here must later appear as the prefix of the spoken battery level.
        speak.findViewById(R.id.btn_say_settingsp).performClick();

        // The music service is created and started so that it is running when the battery
        // broadcast arrives.
        Robolectric.buildService(BluetoothMusic.class).create().startCommand(0, 1);
        app().sendBroadcast(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEADSET))
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 70));
        idle();
        // Waits until some TextToSpeech other than the settings screen's own has been created,
        // meaning the one made for the announcement.
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != speak.tts);
        // the engine's side: it is ready
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's successful start-up is simulated; the speaking happens only after it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The phrase "My buds" and a battery level of 70 combine into "My buds 70%".
        assertEquals("My buds 70%", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void speechSettingsSaveTheVolumeShownAndReleaseTheirEngines() {
        ActivityController<SettingSpeak> screen = Robolectric.buildActivity(SettingSpeak.class).setup();
        SettingSpeak speak = screen.get();
        TextToSpeech first = speak.tts;
        // Pausing and resuming shuts down the first engine and creates another one.
        screen.pause().resume();
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech resumed = speak.tts;

        // a tap near the volume bar's left end
        SeekBar bar = speak.findViewById(R.id.seekBar1);
        // With fresh preferences the bar starts at 10.
        assertEquals(10, bar.getProgress());
        // The tap lands 30% of the way along the track, between the paddings; on this bar that
        // comes out as progress 3.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.3f;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(3, bar.getProgress());
        // Releasing the touch saves the progress under "volumSpeech".
        assertEquals(3, prefs().getInt("volumSpeech", -1));

        // the test phrase gets an engine of its own
        speak.findViewById(R.id.btn_say_settingsp).performClick();
        // Saying the test phrase shuts down the engine that resume made and creates a new one.
        assertTrue(shadowOf(resumed).isShutdown());
        TextToSpeech saying = speak.tts;

        // Destroying the screen shuts down whichever engine it holds last.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(saying).isShutdown());
    }

    @Test
    public void themeChoiceRecreatesTheScreenInThatTheme() {
        // Position 2 is saved as "mytheme", and the choice recreates the screen.
        choose(R.id.spinTheme, 2);
        assertEquals(2, prefs().getInt("mytheme", 0));
        // ProfileFragment.activity points at the newest MainActivity; assertNotSame shows that
        // recreation produced a new instance.
        MainActivity recreated = ProfileFragment.activity;
        assertNotSame(activity, recreated);
        assertEquals(R.style.AppThemeWhite, (int) shadowOf(recreated).callGetThemeResId());
    }
}
