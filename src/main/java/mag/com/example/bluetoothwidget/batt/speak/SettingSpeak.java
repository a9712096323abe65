/*
 * Settings screen for spoken announcements. It loads the saved speech volume, sample text, theme
 * and two switch states from default shared preferences, and applies the theme before inflating
 * the layout. It writes the volume and switch states back on pause and on each seek-bar touch.
 * Pressing the say button builds a text-to-speech engine, speaks the typed text with " 50%"
 * appended at the stored volume, and fills two labels with the engine's language and the label of
 * the system default engine. onResume builds a separate engine only to fill those labels, and it
 * clears the "switchspeak" preference when that engine reports an error.
 */
package mag.com.example.bluetoothwidget.batt.speak;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;

import mag.com.example.bluetoothwidget.R;

public class SettingSpeak extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener {

    /**
     * Seek-bar position; savePreferences divides it by 10 to get volume, so 6 gives 0.6.
     * loadPreferences replaces this start value with the stored one, or with 10 if none is stored.
     */
    public int volumeLevel=6;
    /**
     * Speech volume passed to the engine as KEY_PARAM_VOLUME; it is read from preferences and
     * recomputed from volumeLevel on each save.
     */
    public float volume;
    public String speakText;
    /**
     * Text for the current utterance, read inside the engine's init callback, which runs after
     * onClick has returned.
     */
    public String speechText;
    /**
     * Engine currently held by the activity; onClick and onResume shut down the held one before
     * replacing it, and onDestroy shuts it down.
     */
    public TextToSpeech tts;
    /**
     * Boxed value; loadPreferences sets it before onCreate passes it to setChecked, which unboxes
     * it.
     */
    public Boolean voiceCommandEnabled;
    /**
     * Theme index read from "mytheme"; onCreate maps 0 to 3 to a style and keeps the manifest
     * theme for any other value.
     */
    public int theme=0;

    public boolean speakTrack =false;

    /**
     * Must run before setTheme and setContentView in onCreate, since the theme and the initial
     * widget states come from the fields it fills; the default speech text is a string resource.
     */
    public final void loadPreferences() {
        SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        theme =p.getInt("mytheme",0);
        volume=p.getFloat("flvolumSpeech",1.0f);
        volumeLevel=p.getInt("volumSpeech",10);
        speakText =p.getString("textspeak",getString(R.string.speakset1));
        voiceCommandEnabled=p.getBoolean("switchVolCom",false);
        speakTrack =p.getBoolean("speakTrek",false);
    }

    /**
     * Stores the level, the derived volume and both switch states, but not the theme or the speech
     * text; onClick saves the speech text separately.
     */
    public void savePreferences(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("volumSpeech", volumeLevel);

        // Converts the seek-bar level to a fraction, e.g. 7 gives 0.7; without the float casts,
        // 7/10 would be integer division and give 0.
        volume = (float) volumeLevel / (float) 10;
        editor.putFloat("flvolumSpeech", volume);
        editor.putBoolean("switchVolCom", voiceCommandEnabled);
        editor.putBoolean("speakTrek",speakTrack);
        editor.apply();
    }

    /**
     * Moves the seek bar to the loaded level each time the activity becomes visible; onCreate has
     * already filled volumeLevel.
     */
    public void onStart() {
        super.onStart();
        SeekBar mSeekBar = (SeekBar)findViewById(R.id.seekBar1);
        mSeekBar.setProgress(volumeLevel);
    }

    /**
     * Returns false so the seek bar still handles the touch and moves. Each press, drag step and
     * release saves once the bar has applied it.
     */
    public boolean onTouch(View v, MotionEvent motionEvent) {

        // Other actions such as ACTION_CANCEL fall through without saving.
        if ((v.getId() == R.id.seekBar1) && ((motionEvent.getAction() == MotionEvent.ACTION_MOVE)||(motionEvent.getAction() == MotionEvent.ACTION_DOWN)||(motionEvent.getAction() == MotionEvent.ACTION_UP)))
        {
            final SeekBar mSeekBar = findViewById(R.id.seekBar1);
            // The Runnable runs on the UI thread after this touch event has been dispatched, so
            // getProgress already reflects the event; reading it directly here would return the
            // previous position.
            mSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    volumeLevel=mSeekBar.getProgress();
                    savePreferences(getApplicationContext());
                }
            });
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_say_settingsp:
                String editTextStr = ((EditText)findViewById(R.id.text_settingsp)).getText().toString();
                // This marker is shown while the engine starts. It is hidden when speech starts or
                // finishes, on an init error, or if building the engine throws.
                findViewById(R.id.markerBar).setVisibility(View.VISIBLE);
                speechText = editTextStr;
                // A fresh engine is built on every press, because the previous one is shut down
                // once its utterance is done; one still held is shut down here.
                try {
                    if (tts != null) tts.shutdown();
                    // engine init and set the listeners
                    tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {

                            if (status == TextToSpeech.SUCCESS) {
                                Bundle p = new Bundle();
                                // Volume from the last load or save, e.g. 0.6 for level 6.
                                p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

                                // API 21 and above use the Bundle overload with the
                                // queue-completed action string as utterance id. Older versions
                                // pass stream, id and volume as strings in a map and route speech
                                // to the alarm stream.
                                if (Build.VERSION.SDK_INT >= 21)
                                    tts.speak(speechText + " 50%", TextToSpeech.QUEUE_FLUSH, p, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                                else
                                {
                                    HashMap<String, String> p3 =new HashMap<>();
                                    p3.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
                                    p3.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                                    p3.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
                                    tts.speak(speechText + " 50%", TextToSpeech.QUEUE_FLUSH, p3);
                                }

                                // Display name of the engine's locale, or a single space if the
                                // engine reports no locale.
                                String lang;
                                if (tts!=null)
                                {
                                    Locale l = tts.getLanguage();
                                    if (l != null) lang = l.getDisplayLanguage();else lang=" ";
                                } else  lang ="";

                                String txt=getDefaultEngineLabel();
                                ((TextView) findViewById(R.id.textTTS3)).setText(lang);
                                ((TextView) findViewById(R.id.textTTS1)).setText(txt);
                            }
                            // On an init error, nothing is spoken and the labels stay as they are;
                            // only the marker is hidden.
                            if (status ==TextToSpeech.ERROR)
                                findViewById(R.id.markerBar).setVisibility(View.GONE);
                        }

                    });
                    // The engine reports progress on its own thread; the views change on the UI thread.
                    final TextToSpeech engine = tts;
                    final Runnable hideMarker = new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.markerBar).setVisibility(View.GONE);
                        }
                    };
                    // onStart and onDone both hide the marker; onDone also releases this engine,
                    // so the next press must build a new one.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            runOnUiThread(hideMarker);
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            runOnUiThread(hideMarker);
                            // Uses the captured engine rather than the tts field, so a newer
                            // engine created by a later press or by onResume is not shut down
                            // here.
                            engine.stop();
                            engine.shutdown();
                        }

                        @Override
                        public void onError(String utteranceId) {

                        }
                    });

                    // Plays this sample as media speech; the engine built in onResume is tagged as
                    // notification speech instead.
                    if (Build.VERSION.SDK_INT >=21)
                    {
                        AudioAttributes.Builder ab = new AudioAttributes.Builder();
                        ab.setUsage(AudioAttributes.USAGE_MEDIA);
                        ab.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
                        AudioAttributes a=ab.build();
                        tts.setAudioAttributes(a);
                    }


                } catch (Exception ignored)
                {
                    findViewById(R.id.markerBar).setVisibility(View.GONE);
                }
                // Saved even if building the engine failed, so the typed text returns as the
                // default on the next load.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString("textspeak", editTextStr);
                editor.apply();
                break;

            case R.id.btn_setting:
                try {

                    Intent intent = new Intent();
                    // Opens the system TTS settings screen by action string; any failure, such as
                    // no matching activity, is swallowed.
                    intent.setAction("com.android.settings.TTS_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored)
                {}
                break;
            case R.id.tts:
                try {
                    Intent i= new Intent(Intent.ACTION_VIEW);
                    // Opens the store listing of the Google text-to-speech engine; if nothing
                    // handles market links, the exception is dropped and nothing happens.
                    i.setData(Uri.parse("market://details?id=com.google.android.tts"));
                    startActivity(i);
                } catch (Exception ignored) {}
                break;
        }
    }

    @Override
    public void onPause() {
        // Saving before super.onPause stores the switch and volume states whenever the screen
        // leaves the foreground.
        savePreferences(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the engine on each resume only to refresh the language and engine labels; it
        // speaks nothing.
        invalidateOptionsMenu();
        try {
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {

                    if (status == TextToSpeech.SUCCESS)
                    {
                        String lang;
                        if (tts!=null)
                        {
                            Locale l = tts.getLanguage();
                            if (l != null) lang = l.getDisplayLanguage();else lang=" ";
                        } else  lang ="";


                        String txt=getDefaultEngineLabel();


                        ((TextView) findViewById(R.id.textTTS3)).setText(lang);
                        ((TextView) findViewById(R.id.textTTS1)).setText(txt);
                    }

                    if (status ==TextToSpeech.ERROR)
                    {
                        ((TextView) findViewById(R.id.textTTS3)).setText("not support");
                        ((TextView) findViewById(R.id.textTTS1)).setText("Error");

                        // Turns off the stored "switchspeak" flag when the engine cannot start.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putBoolean("switchspeak", false);
                        editor.apply();
                    }

                }

            });
            if (Build.VERSION.SDK_INT >=21)
            {
                AudioAttributes.Builder ab = new AudioAttributes.Builder();

                ab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                ab.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
                AudioAttributes a=ab.build();
                tts.setAudioAttributes(a);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Switches that manifest component by class name without killing the process; any failure,
     * such as the component not being declared, is ignored.
     */
    public final void enableNoBtActivity(Context context,boolean enabled)
    {
        try {
            ComponentName component =new ComponentName(context, "mag.com.example.bluetoothwidget.tws.NoBTActivity");

            android.content.pm.PackageManager p = getPackageManager();

            if (enabled)
                p.setComponentEnabledSetting(component,android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            else
                p.setComponentEnabledSetting(component,android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
        } catch (Exception ignored)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
        // setTheme must come before setContentView so that the inflated views take the chosen
        // style.
        switch (theme) {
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
        setContentView(R.layout.setting_speak);
        ((Button) findViewById(R.id.btn_setting)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_say_settingsp)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.tts)).setOnClickListener(this);
        ((EditText)findViewById(R.id.text_settingsp)).setText(speakText);
        findViewById(R.id.seekBar1).setOnTouchListener(this);

        // setChecked runs before the listener is attached, so restoring the saved state does not
        // launch the voice-command activity.
        Switch switchButton = (Switch)findViewById(R.id.switchVolice);
        switchButton.setChecked(voiceCommandEnabled);

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1)
                {
                    voiceCommandEnabled=true;

                   // The component is toggled at once, while the field reaches preferences only on
                   // the next save.
                   enableNoBtActivity(getApplicationContext(),true);

                    try {
                        // Launches the voice-command handler each time the switch turns on; if
                        // none is installed, the switch stays on anyway.
                        Intent vrIntent = new Intent("android.intent.action.VOICE_COMMAND");
                        vrIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(vrIntent);
                    }
                    catch (ActivityNotFoundException e) {
                    }

                }
                else {
                    voiceCommandEnabled=false;

                    enableNoBtActivity(getApplicationContext(),false);

                }
            }
        });


        Switch switchTrack = (Switch)findViewById(R.id.switchTreak);
        switchTrack.setChecked(speakTrack);

        switchTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Reaches preferences only through the next savePreferences call, e.g. on pause.
                speakTrack =arg1;
            }
        });
    }

    /**
     * Reads the package name of the default engine from a secure setting and returns its app
     * label. It returns "unknown" when the setting is unset, "(unknown)" when that package is not
     * installed, and a single space on any other exception.
     */
    public final String getDefaultEngineLabel() {
        try {
            String engine = android.provider.Settings.Secure.getString(getContentResolver(), "tts_default_synth");
            if (engine == null)
                return "unknown";
            final PackageManager pm = getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(engine, 0);
            } catch (final PackageManager.NameNotFoundException ignored) {
                ai = null;
            }
            final String label = (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
            return label;
        } catch (Exception ignored) {
            return " ";
        }
    }

    /**
     * Releases whichever engine is still held when the activity is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) tts.shutdown();
    }

}
