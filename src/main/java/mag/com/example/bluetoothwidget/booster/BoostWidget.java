/*
 * Home-screen widget with one button that opens the Booster activity. updateWidgets rebuilds one
 * RemoteViews: it tints the button from the "mytheme" preference, picks the on or off icon from
 * BoosterService.isRunning(), attaches a broadcast back to this provider with the show-booster
 * action, and pushes the views to the placed instances. onReceive handles that action by starting
 * Booster and refreshing the widget, and onUpdate also refreshes it.
 */
package mag.com.example.bluetoothwidget.booster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;

public class BoostWidget extends AppWidgetProvider{

    /**
     * Action string that marks the click broadcast; onReceive compares it to tell widget taps
     * apart from system widget broadcasts.
     */
    public static String showBoosterAction = "ActionShowBooster";

    static public void updateWidgets(final Context context) {
        try
        {

            ComponentName widgetComponent = new ComponentName(context, BoostWidget.class);

            AppWidgetManager AM =AppWidgetManager.getInstance(context);

            int[] appWidgetId = AM.getAppWidgetIds(widgetComponent);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_boost);

            SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(context);

            // Also writes the theme into MainActivity's static field. Index 0 or 3 gets a light
            // tint over custom_dwidget; any other index gets a dark tint over custom_button_wd.
            MainActivity.themeIndex =p.getInt("mytheme",0);
            if ( (MainActivity.themeIndex==0)||(MainActivity.themeIndex==3))
            {
                int c= Color.argb(250, 240, 240, 240);
                rv.setInt(R.id.img_boost_widget, "setBackgroundResource", R.drawable.custom_dwidget);
                rv.setInt(R.id.img_boost_widget,"setColorFilter",c);

            }
            else {
                int c= Color.argb(250, 80, 80, 80);
                rv.setInt(R.id.img_boost_widget,"setColorFilter",c);
                rv.setInt(R.id.img_boost_widget, "setBackgroundResource", R.drawable.custom_button_wd);

            }

            if (BoosterService.isRunning())
                rv.setImageViewResource(R.id.img_boost_widget, R.mipmap.ic_boost_on_widget_round);
            else
                rv.setImageViewResource(R.id.img_boost_widget, R.mipmap.ic_boost_widget_round);

            try {
                for (int widgetId : appWidgetId) {

                    try {
                        if (appWidgetId.length<widgetId) break;
                        AM.updateAppWidget(appWidgetId[widgetId], rv);
                    } catch (Exception ignored) {}

                }
            } catch (Exception ignored) {}


            // The click intent is set after the loop, so only the final update call below carries
            // it.
            Intent intent = new Intent(context, BoostWidget.class);
            intent.setAction(showBoosterAction);
            rv.setOnClickPendingIntent(R.id.img_boost_widget, PendingIntent.getBroadcast(context, 0, intent, 0));

            // Pushes the same views, now with the click handler, to every id returned for this
            // provider in one call.
            AM.updateAppWidget(appWidgetId, rv);
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetId) {
        super.onDeleted(context, appWidgetId);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts Booster with FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity
        // from a receiver context, then refreshes so the icon matches the service state.
        if (showBoosterAction.equals(intent.getAction()))
        {
            Intent i = new Intent();
            i.setClass(context, Booster.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);

            updateWidgets(context);
        }
        // Passing every intent to the base class lets it dispatch update, delete and enable
        // broadcasts to the overrides here.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetId) {
        super.onUpdate(context, appWidgetManager, appWidgetId);
        // Ignores the ids it is given and refreshes all instances that updateWidgets finds itself.
        updateWidgets(context);
    }
}
