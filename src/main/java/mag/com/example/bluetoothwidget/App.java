/*
 * instance is set in onCreate, which runs before any of the app's activities, services or
 * receivers are created, so static callers in them find it. activity holds whatever setActivity
 * was last given.
 */
package mag.com.example.bluetoothwidget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application object named in the manifest. It keeps the running instance so that services
 * can reach the application context, and the activity last started.
 */
public class App extends Application {

    public static App instance;
    public Activity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Null until the application has been created.
     */
    public static Context getContext() {
        // The application context lives as long as the process, so callers may keep it.
        return instance != null ? instance.getApplicationContext() : null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
