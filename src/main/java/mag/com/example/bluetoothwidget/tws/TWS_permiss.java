/*
 * Screen that checks what the TWS battery popup needs: coarse location permission, location turned
 * on and, from Android Q, drawing over other apps. Each time it resumes, onPostResume rechecks all
 * three, shows the layout row for each missing location item, wires its button, and closes itself
 * once all pass. The buttons request the location permissions or open location settings, and
 * coming back from those screens triggers the next check. Closing always stores startLEService as
 * true, whatever was granted.
 */
package mag.com.example.bluetoothwidget.tws;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.R;

public class TWS_permiss extends AppCompatActivity implements View.OnClickListener {
	/**
	 * From Android P it asks LocationManager directly; earlier it reads the secure LOCATION_MODE
	 * setting, where 0 means off. The result must also pass the provider test that follows.
	 */
	public final boolean isLocationOn()
	{	
		boolean locationMode = false;
		if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	            LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
	            if (locationManager != null)
	                locationMode = locationManager.isLocationEnabled();
	            else
	                locationMode = false;
			} else {
				try {
					// A failed read leaves locationMode false, so location counts as off.
					int locationModeInt = Secure.getInt(this.getContentResolver(), Secure.LOCATION_MODE);
					locationMode = locationModeInt != 0;
			} catch (Throwable ignored) {}
		}
	
		LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		boolean gpsext;
		gpsext = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		gpsext |= !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
		return (gpsext && locationMode);
	}
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.tws_permiss);
	 }
	 
	 @Override
	 public void onClick(View v) {
		 switch(v.getId()) 
		 {
		 	case R.id.permisBtn:
		 		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
		 			// Fine, coarse and background location are asked for in one dialog with
		 			// request code 1; the outcome shows on the next onPostResume, which checks
		 			// only coarse.
		 			requestPermissions(new String[] {
		                     Manifest.permission.ACCESS_FINE_LOCATION,
		                     Manifest.permission.ACCESS_COARSE_LOCATION,
		                     Manifest.permission.ACCESS_BACKGROUND_LOCATION},
		                     1);
				}
	            break;

		 	case R.id.locatBtn:
	            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	            break;
		 }

	 }
	 
	 @Override
	 public void onPostResume() {
		 super.onPostResume();
		 // Listeners are attached here rather than in onCreate, so they are set again on every
		 // resume.
		 Button setBtn = (Button)findViewById(R.id.permisBtn);
		 setBtn.setOnClickListener(this);
		LinearLayout laySet = (LinearLayout)findViewById(R.id.layPermis);

		 Button setBtn2 = (Button)findViewById(R.id.locatBtn);
		 setBtn2.setOnClickListener(this);
		LinearLayout laySet2 = (LinearLayout)findViewById(R.id.layLocal);
		
		boolean ok1 = false, ok2 = false, ok3 = false;
		
		int coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

		// A missing coarse permission keeps the permission row visible with its button; once
		// granted the row is removed from layout.
		if ( coarse != PackageManager.PERMISSION_GRANTED) {
				ok1 = false;
				laySet.setVisibility(View.VISIBLE);
		}
		else {
			ok1 = true;
			laySet.setVisibility(View.GONE);
		}
		
		if (!isLocationOn()) {
			laySet2.setVisibility(View.VISIBLE);
			ok2 = false;
		}
		else {
			ok2 = true;
			laySet2.setVisibility(View.GONE);
		}

		// On Q and above a missing overlay permission opens its settings page for this package on
		// every resume until granted; below Q this check counts as passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		if (!Settings.canDrawOverlays(this)) {
            // now answer -  can not drawOverlays
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
        } else
        	ok3 = true;
		else
			ok3 = true;

			// Finishing only when all three pass keeps the screen open, with its rows showing,
			// while anything is still missing.
			if (ok1 && ok2 && ok3)
				finish();
	 }
	 
	 @Override
	 public void onDestroy() {
		 try {
		 android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		 android.content.SharedPreferences.Editor prefEditor;
		 	prefEditor = settings.edit();
		 	// Written even when permissions were refused; a failure while writing is ignored so
		 	// super.onDestroy still runs.
		 	prefEditor.putBoolean("startLEService", true);
		 	prefEditor.apply();
		 } catch(Exception ignored) {
		 }
		 super.onDestroy();
	 }
}
