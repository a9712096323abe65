/*
 * Reads the battery checker's settings from the default shared preferences: the sync frequency and
 * the devices.ignored and devices.lesm string sets.
 */
package app.battery;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SettingsStore {
    public Context context;

    public SettingsStore(Context context){
        this.context=context;
    }

    public int getSyncFrequency(){
        SharedPreferences sp=getPreferences();
        String value=sp.getString("sync_frequency","180");
        // The frequency is stored as a string, so the default "180" parses to 180. A stored value
        // that is not a number throws NumberFormatException.
        return Integer.parseInt(value);
    }

    public Set<String> getIgnoredDevices(){
        SharedPreferences sp=getPreferences();
        // A missing key yields a new empty set.
        return sp.getStringSet("devices.ignored",new HashSet<String>());
    }

    public Set<String> getLesmDevices(){
        SharedPreferences sp=getPreferences();
        return sp.getStringSet("devices.lesm",new HashSet<String>());
    }

    public final SharedPreferences getPreferences(){
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
