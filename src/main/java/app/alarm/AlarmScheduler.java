/*
 * Reads a battery timer setting from the default shared preferences and turns it into one delayed
 * WorkManager run of TimerWorker. schedule maps the setting to a delay in seconds and then either
 * cancels the pending run or calls enqueue. enqueue cancels the earlier request first and stores
 * the new request id in the static workId, so every instance cancels the same pending run.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mag.com.example.bluetoothwidget.alarm.TimerWorker;

public class AlarmScheduler {
    public Context context;
    /**
     * Static and overwritten by every enqueue, which cancels the request before it, so one run is
     * pending at a time.
     */
    public static UUID workId;

    public AlarmScheduler(Context context){
        this.context=context;
    }

    public void schedule(){
        int setting=getTimeUpSetting(context);
        boolean exit=false;
        // Settings 1 to 5 give 3, 5, 10, 20 or 30 minutes in seconds, so setting 3 gives 10*60 =
        // 600. Any value outside 0 to 5 keeps this default of 65000 seconds.
        int time=65000;
        // setting 0 switches the timer off
        switch(setting){
            case 0:
                exit=true;
                cancelWork(context);break;
            case 1:
                time=3*60;break;
            case 2:
                time=5*60;break;
            case 3:
                time=10*60;break;
            case 4:
                time=20*60;break;
            case 5:
                time=30*60;break;
        }
        if(exit) return;
        enqueue(context,time);
    }

    public static void cancelWork(Context context){
        try {
            // Any exception from WorkManager is swallowed, so a failed cancel does not stop
            // schedule or enqueue.
            WorkManager.getInstance(context).cancelWorkById(workId);
        }catch(Exception e){}
    }

    public final int getTimeUpSetting(Context context){
        SharedPreferences mp=PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, which schedule treats as off.
        return mp.getInt("batt_time_up",0);
    }

    public final void enqueue(Context context, int time){
        try {
            cancelWork(context);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TimerWorker.class)
                    .setInitialDelay(time, TimeUnit.SECONDS)
                    .build();
            // The id is stored before enqueueing, so the next cancelWork targets this request.
            workId = request.getId();
            WorkManager.getInstance(context).enqueue(request);
        }catch(Exception ex){

        }
    }
}
