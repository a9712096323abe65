/*
 * Speaks a configured phrase followed by a percentage through Android text-to-speech on a
 * background task. prepare must set the context and percent before execute. doInBackground then
 * reads the phrase and speech volume from default shared preferences, creates the engine and
 * speaks from its init callback once the engine reports success. A progress listener stops the
 * engine and shuts it down when the utterance finishes.
 */
package speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.preference.PreferenceManager;

import java.util.HashMap;

import mag.com.example.bluetoothwidget.R;

public class SpeakTask extends AsyncTask<Void, Void, Void> {
	
	public Context context;
    public int percent;
    public TextToSpeech tts;
    public String text;
    public static boolean enabled = true;
    
	@SuppressWarnings("deprecation")
	@Override
	public Void doInBackground(Void... arg0) {
		
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The phrase defaults to the speakset1 string resource and the volume to 1.0; for example,
        // the phrase "Volume" with percent 40 yields "Volume 40%".
        String textspeak = pref.getString("textspeak", context.getString(R.string.speakset1));
        final float flvolumSpeech = pref.getFloat("flvolumSpeech", 1.0f);
        text = "";
        text = textspeak + " " + percent + "%";
        try {
        	tts = null;
        	tts = new TextToSpeech(context,new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On API 21 and up the volume travels in a Bundle, while older releases get a
                    // HashMap holding only the utterance id. In both cases the utterance id is the
                    // ACTION_TTS_QUEUE_PROCESSING_COMPLETED constant, which onDone later receives.
                    if(status == TextToSpeech.SUCCESS) {
                        try {
                            Bundle params = new Bundle();
                            params.putFloat("volume", flvolumSpeech);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                            else

                                tts.speak(text, TextToSpeech.QUEUE_FLUSH,new HashMap<String,String>(){{put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);}});

                        }
                        catch (Exception e) {
                            // If the speak call throws, API 21 and up retry with no parameters, so
                            // the volume setting is dropped; older releases stay silent.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH,  null, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                        }
                    }
                }
            });

             tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            	 @Override
            	    public void onDone(String utteranceId) {
            	        // Stopping and shutting down after the utterance releases the engine that
            	        // was created for this single phrase.
            	        tts.stop();
            	        tts.shutdown();
            	    }

            	    @Override
            	    public void onError(String utteranceId) {

            	    }

            	    @Override
            	    public void onStart(String utteranceId) {

            	    }
            });
             if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                 // Tagging the output as game usage with speech content selects how the platform
                 // routes the phrase; this is only available from API 21.
                 AudioAttributes attributes = new AudioAttributes.Builder()
                         .setUsage(AudioAttributes.USAGE_GAME)
                         .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                         .build();
                 tts.setAudioAttributes(attributes);
             }
        }
        catch (Exception e) {
        }
    	
        return null;
	}
	
	/**
	 * Must run before execute, because doInBackground reads context and percent; it also clears
	 * the reference to any earlier engine.
	 */
	public void prepare(Context context, int percent) {
		this.context = context;
        this.percent = percent; 
        try {
        	if (tts != null) {
                tts= null;
        	}
    	}
    	catch (Exception e) {
    		
    	}
	}
	
	/**
	 * Returns the engine that doInBackground created, which stays null until that runs.
	 */
	public static TextToSpeech getTts(SpeakTask task) {
		return task.tts;
	}
	
	/**
	 * These lifecycle overrides only defer to AsyncTask's default behaviour.
	 */
	@Override
    public void onPreExecute()
    {

		super.onPreExecute();   
    }

    @Override
    public void onCancelled()
    {
        super.onCancelled();   
    }

    @Override
    public void onCancelled(Void result)
    {
        super.onCancelled(result);   
    }

    @Override
    public void onProgressUpdate(Void... values)
    {
        super.onProgressUpdate(values);   
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);   
    }

}
