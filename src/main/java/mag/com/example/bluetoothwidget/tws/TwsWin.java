/*
 * Popup window pinned near the bottom of the screen that shows battery state for a pair of
 * wireless earbuds and their case. onCreate registers a receiver for the mag.com.battery.tws
 * broadcast and onDestroy unregisters it; each matching broadcast updates the case image, plays an
 * open or close sound, and sets the device name and per-part icons and percentages through
 * getBatteryIcon, closing the window when caseStatus is false. The settings icon opens
 * MainActivity and the close icon turns the popup preference off.
 */
package mag.com.example.bluetoothwidget.tws;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;

public class TwsWin extends AppCompatActivity {
	/**
	 * Static, so it can be read without an instance: set true in onCreate and onStart, and false
	 * only in onDestroy.
	 */
	public static boolean isWindowShowing = false;
	/**
	 * Walks down ContextWrapper base contexts until it reaches an Activity; returns null when the
	 * context is null or the chain ends without one.
	 */
	public static Activity getActivityFromContext(Context cont) {
		if (cont == null) return null;
		else if(cont instanceof Activity) return (Activity)cont;
		else if (cont instanceof ContextWrapper) return getActivityFromContext(((ContextWrapper)cont).getBaseContext());

		return null;
	}
	
	public BroadcastReceiver mReceiver;
	/**
	 * Copied from the pairDev extra on each handled broadcast.
	 */
	public boolean isPaired;
	public String deviceName;
	/**
	 * Lets each sound play once per transition: cleared when the open sound plays, set again when
	 * the close sound plays. Starting true means an open seen first plays its sound, while a close
	 * seen first plays nothing.
	 */
	public boolean caseSoundReady = true;
	
	/**
	 * Maps a 0 to 100 level to a drawable by integer tens, with separate charging and discharging
	 * sets; some decades share an icon (60s and 70s, 30s and 40s, 0 to 29). For example 73 / 10 =
	 * 7 gives the 60 icon, 100 gives the 100 icon and 5 gives the 20 icon. 127, and any level
	 * whose tens fall outside 0 to 10 such as 110 or -15, gives the unknown icon.
	 */
	public final Drawable getBatteryIcon(int batteryLevel, boolean charging) {
		if (batteryLevel == 127) {
			return getResources().getDrawable(R.drawable.ic_battery_unknown);
		}

		int iconLevel = batteryLevel / 10;

		if (!charging) {
			switch (iconLevel) {
				case 10:
					return getResources().getDrawable(R.drawable.ic_battery_100);
				case 9:
					return getResources().getDrawable(R.drawable.ic_battery_90);
				case 8:
					return getResources().getDrawable(R.drawable.ic_battery_80);
				case 7:
				case 6:
					return getResources().getDrawable(R.drawable.ic_battery_60);
				case 5:
					return getResources().getDrawable(R.drawable.ic_battery_50);
				case 4:
				case 3:
					return getResources().getDrawable(R.drawable.ic_battery_30);
				case 2:
				case 1:
				case 0:
					return getResources().getDrawable(R.drawable.ic_battery_20);
				default:
					break;
			}
		} else {
			switch (iconLevel) {
				case 10:
					return getResources().getDrawable(R.drawable.ic_battery_charging_100);
				case 9:
					return getResources().getDrawable(R.drawable.ic_battery_charging_90);
				case 8:
					return getResources().getDrawable(R.drawable.ic_battery_charging_80);
				case 7:
				case 6:
					return getResources().getDrawable(R.drawable.ic_battery_charging_60);
				case 5:
					return getResources().getDrawable(R.drawable.ic_battery_charging_50);
				case 4:
				case 3:
					return getResources().getDrawable(R.drawable.ic_battery_charging_30);
				case 2:
				case 1:
				case 0:
					return getResources().getDrawable(R.drawable.ic_battery_charging_20);
				default:
					break;
			}
		}

		// levels with no matching icon
		return getResources().getDrawable(R.drawable.ic_battery_unknown);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
            
        super.onCreate(savedInstanceState);
        
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.tws_window);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
            
        WindowManager.LayoutParams wlp ;
        wlp = window.getAttributes();
        // With BOTTOM gravity this y value lifts the window 60 pixels above the bottom edge.
        wlp.y = 60;
        window.setAttributes(wlp);
        
	isWindowShowing = true;
        	
        // Lets the popup show over the lock screen and wake the display; this activity is passed
        // in, so the lookup returns it directly.
        getActivityFromContext(this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON         |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED       |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON         |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            
        
        // On a fresh instance mReceiver is still null, so nothing is unregistered; if
        // unregistering throws, the field is just cleared.
        try {
		if (mReceiver != null)
		unregisterReceiver(mReceiver);
        } catch(Exception e) {
        	mReceiver = null;
        }
        
        ImageView imgSetting =(ImageView)findViewById(R.id.imgSetting);
        
        final Activity twsWin = this;
        
        // Opens MainActivity in a new task with keystart set to 3, then closes the popup.
        imgSetting.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                Intent intent1 = new Intent();
							intent1.setClass(twsWin, MainActivity.class);
							intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent1.putExtra("keystart", 3);
                startActivity(intent1);
							finish();
						}
        });
		        
        ImageView imgClose =(ImageView)findViewById(R.id.imageClose);
        
        // Stores pop_upWin as false before showing the tws0 message, so the choice outlasts this
        // window.
        imgClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences.Editor prefEditor;
                prefEditor = PreferenceManager.getDefaultSharedPreferences(twsWin).edit();
							prefEditor.putBoolean("pop_upWin", false);
							prefEditor.apply();
							Toast toast = Toast.makeText(twsWin, getString(R.string.tws0), Toast.LENGTH_LONG);
				toast.show();
							finish();
						}
        });
		        
        mReceiver = new BroadcastReceiver()
        {
        		@Override
        		public void onReceive(Context context, Intent intent) {
        	
        		// Only broadcasts whose btTWSMessage extra equals 4576 are handled; absent extras
        		// default to 0 or false, so a bare broadcast on this action is ignored.
        		if (intent.getIntExtra("btTWSMessage", 0) == 4576) {
            	//BroadcastReceiver start

            	int levelRig = intent.getIntExtra("levelR", 0),
        		levelLeft = intent.getIntExtra("levelL", 0),
				    	levelCase =intent.getIntExtra("levelC", 0);
            	boolean statRig =intent.getBooleanExtra("statR", false),
				    	statLeft=intent.getBooleanExtra("statL", false),
				    	statCase=intent.getBooleanExtra("statC", false),
				    	caseStatus=intent.getBooleanExtra("caseStat", false);
            	int caseParam = intent.getIntExtra("caseParam", 0);
        		
            	isPaired = intent.getBooleanExtra("pairDev", false); //пара наушников подключена?
        		
            	// Below O_MR1 the lock-screen and wake flags are added again on every update.
            	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
        			Window window=getWindow();
				    window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
	                	    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON         |
	                	    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED       |
	                	    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON         |
	                		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        		} 
            
				    ImageView imgPodCase =(ImageView)findViewById(R.id.podCaseImg);
                    
				    // Only bits 0 and 3 of caseParam are kept: 8 is handled as open and 9 as
				    // closed, while 0 and 1 leave the case image and sounds unchanged. For example
				    // caseParam 0x1A masks to 0x08, so it counts as open.
				    int flagOpen = caseParam & 0x09;
                    
            if (flagOpen == 8) {  //case open
                // With both stat flags true the case1 image shows and the open sound plays once
                // per opening; the other three combinations pick case2, case3 or case4 without
                // sound.
                if (statLeft && statRig) {
					    imgPodCase.setImageResource(R.drawable.case1);
                    
                    if (caseSoundReady) {
                        caseSoundReady = false;
                        // MediaPlayer.create and start run on a new thread for each sound.
                        new Thread(new Runnable() {
                            public void run() {
							    MediaPlayer.create(twsWin, R.raw.m1).start(); 
			}
                        }).start();
                    }	
					    }
                if (!statRig && statLeft)
						            imgPodCase.setImageResource(R.drawable.case2);
                if (!statLeft && statRig)
						            imgPodCase.setImageResource(R.drawable.case3);
                if (!statLeft && !statRig)
						            imgPodCase.setImageResource(R.drawable.case4);
					        }
                    
                    
            if (flagOpen == 0x09)  { //case close
					          imgPodCase.setImageResource(R.drawable.case0);
                    
                    // The close sound plays only if the open sound played since the previous
                    // close.
                    if (!caseSoundReady) {
                        caseSoundReady = true;
                        new Thread(new Runnable() {
                            public void run() {
							    MediaPlayer.create(twsWin, R.raw.m2).start(); 
			}
                        }).start();
                    }
                    
                }


            // When the leName extra is absent this is null, and the name view then shows empty
            // text.
            deviceName = intent.getStringExtra("leName");
            TextView tLeftL =(TextView)findViewById(R.id.leftPodText);
            TextView tRightL =(TextView)findViewById(R.id.rightPodText);
            TextView tCaseL =(TextView)findViewById(R.id.podCaseText);
                    
            TextView textName =(TextView)findViewById(R.id.textNameLE);
            textName.setText(deviceName);
            
            // With caseStatus true each part gets its own icon and a percentage, 127 showing the
            // unknown icon and "?"; otherwise all three get the unknown icon with blank text and
            // the window closes.
            if (caseStatus) {
				            ImageView imgLeft =(ImageView)findViewById(R.id.imgBatL);
				            imgLeft.setImageDrawable(getBatteryIcon(levelLeft, statLeft));
                    
				            ImageView imgRight =(ImageView)findViewById(R.id.imgBatR);
				            imgRight.setImageDrawable(getBatteryIcon(levelRig, statRig));
                    
				            ImageView imgCase =(ImageView)findViewById(R.id.imgBatCas);
				            imgCase.setImageDrawable(getBatteryIcon(levelCase, statCase));
                    
				            // For example levelLeft 85 shows "85%" next to the 80 icon.
				            if (levelLeft != 127) tLeftL.setText(levelLeft +"%");
				            else tLeftL.setText("?");
                    
				            if (levelRig != 127) tRightL.setText(levelRig +"%");
				            else tRightL.setText("?");
                    
				            if (levelCase != 127) tCaseL.setText(levelCase +"%");
				            else tCaseL.setText("?");
				        } else {
				            ImageView imgLeft =(ImageView)findViewById(R.id.imgBatL);
				            imgLeft.setImageDrawable(getBatteryIcon(127, statLeft));
                    
				            ImageView imgRight =(ImageView)findViewById(R.id.imgBatR);
				            imgRight.setImageDrawable(getBatteryIcon(127, statRig));
                    
				            ImageView imgCase =(ImageView)findViewById(R.id.imgBatCas);
				            imgCase.setImageDrawable(getBatteryIcon(127, statCase));
                    
				            tLeftL.setText(" ");
				            tRightL.setText(" ");
				            tCaseL.setText(" ");
					            
				            finish(); //IS NO BATT 
					        }
			       }
			    }
        };
            
		// Registered last, once the views and listeners are wired, so updates only arrive after
		// setup; the matching unregister is in onDestroy.
		IntentFilter mFilter = new IntentFilter("mag.com.battery.tws");
		registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	public void onDestroy() {
		// Cleared before unregistering; an unregister failure is ignored so super.onDestroy still
		// runs.
		isWindowShowing = false;
        	try {
		if (mReceiver != null)
		unregisterReceiver(mReceiver);
	        } catch(Exception ignored) {
		}
		super.onDestroy();
		System.gc();
	}

        @Override
        public void onStart() {
		super.onStart();
            // Set again on every start, so the flag is true whenever the window returns to view
            // after being stopped.
            isWindowShowing = true;
        }

        @Override
        public void onStop() {
		super.onStop();
	}
}
