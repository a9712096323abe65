/*
 * Shows the state of a Bluetooth LE earbud set and lets the user control the background scan
 * service that reports it. onCreateView inflates either a no-LE layout or the main layout. It then
 * loads saved settings through loadPreferences, which also starts or stops TWSService to match the
 * saved flag, and wires the switches, help icons and mode buttons to onClick and savePreferences.
 * onStart registers a receiver for the "mag.com.battery.tws" broadcast, and onStop unregisters it.
 * The receiver's handler fills the battery, case, name, address and signal views and collects raw
 * BLE packets into reportText, which the report button emails.
 */
package app.tws;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.Arrays;

import androidx.preference.PreferenceManager;
import mag.com.example.bluetoothwidget.BluetoothMusic;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;
import mag.com.example.bluetoothwidget.booster.BoosterService;
import mag.com.example.bluetoothwidget.tws.TWSService;

/**
 * Acts as its own click listener, so onClick tells the help icons, mode buttons, stop, unpair and
 * report apart by view id.
 */
public class TwsFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * A new receiver is made in each onStart. It stays null until the first onStart on a device
	 * that has LE.
	 */
	public BroadcastReceiver receiver; 
	/**
	 * At most one help popup exists at a time. showHelpPopup reuses it and sets the field to null
	 * when it is dismissed, so the next call builds a fresh one.
	 */
	public PopupWindow helpPopup;
	/**
	 * Set from the pairDev extra of each status broadcast; it decides whether the unpair button is
	 * visible.
	 */
	public boolean	pairDevice = false;
	public View rootView;
	/**
	 * reportText gains one formatted line per new BLE packet and is reset to null in each
	 * onCreateView. deviceAddress keeps the last non-empty address received, and the unpair button
	 * passes it to getRemoteDevice. deviceName is overwritten by every handled broadcast, even
	 * with null.
	 */
	public String reportText, deviceAddress = null, deviceName;
	public TextView reportButton, pairRemovButton;

	/**
	 * bleData is the latest packet. pr_bleData is the previous distinct one, compared by content,
	 * so a packet that repeats back to back is logged only once.
	 */
	public byte[] bleData = null, pr_bleData = null;

	/**
	 * Copies of persisted settings. loadPreferences fills them and savePreferences writes the
	 * first three back; leServiceOn is read here, but only the scan switch's own listener stores
	 * the startLEService key.
	 */
	public boolean	autoPair = false, popupWin = true, notifShow = true, leServiceOn;
	/**
	 * Selected mode 0, 1 or 2, matching textCheck1 to textCheck3. setMode changes it only for
	 * those three values.
	 */
	public int airMode = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		((BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		// Without the LE feature, or if the check itself throws, only the tws_no_le layout is
		// shown, and none of the listeners, preferences or service handling below are set up.
		try {
			if (!hasBleFeature()) {
				rootView = inflater.inflate(R.layout.tws_no_le, container, false);
				return rootView;
			}
		} catch (Exception e) {
			rootView = inflater.inflate(R.layout.tws_no_le, container, false);
			return rootView;
		}

		rootView = inflater.inflate(R.layout.tws_main, container, false);

		// Flag read through MainActivity. It is set here and in onStart, and cleared in onStop.
		MainActivity.twsFragmentActive = true;
		final Context context = getActivity();
		// Must run after rootView is inflated, because loadPreferences sets the scan switch found
		// in it. It also runs before that switch's listener is attached, so the initial setChecked
		// does not fire the listener.
		loadPreferences(context);

		Switch sw = (Switch) rootView.findViewById(R.id.switStartScan);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on starts TWSService only if its running flag is false.
				// Turning it off stops the service and cancels any discovery in progress. Either
				// way the new state is stored under startLEService, which loadPreferences reads on
				// the next view creation.
				if (isChecked) {
					if (!isServiceRunning(TWSService.class, getActivity())) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							getActivity().startService(new Intent(getActivity(), TWSService.class));
						}
						else {
							// On O and later the service is stopped first and then started as a
							// foreground service. Exceptions from either call are ignored, and the
							// preference below is still saved.
							try {
								getActivity().stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
								getActivity().startForegroundService(new Intent(getActivity(), TWSService.class));
							} catch (Exception e) {
							}
						}
					}
				}
				else {
					try {
						getActivity().stopService(new Intent(getActivity(), TWSService.class));
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					} catch (Exception e) {
					}
				}

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				editor.putBoolean("startLEService", isChecked);
				editor.apply();
			}
		});

		// Each help icon, including the start help icon, goes to onClick, which picks the help
		// text by id.
		ImageView ii0 = rootView.findViewById(R.id.imageHelp0);
		ii0.setOnClickListener(this);
		ImageView ii1 = rootView.findViewById(R.id.imageHelp1);
		ii1.setOnClickListener(this);
		ImageView ii2 = rootView.findViewById(R.id.imageHelp2);
		ii2.setOnClickListener(this);
		ImageView ii3 = rootView.findViewById(R.id.imageHelp3);
		ii3.setOnClickListener(this);
		ImageView ii4 = rootView.findViewById(R.id.imageHelp4);
		ii4.setOnClickListener(this);
		ImageView ii5 = rootView.findViewById(R.id.imageHelp5);
		ii5.setOnClickListener(this);
		ImageView ii6 = rootView.findViewById(R.id.imgHelpStart);
		ii6.setOnClickListener(this);

		// Highlights the mode button that matches the value restored by loadPreferences.
		setMode(context, airMode);
		// Each of the three settings switches is set from its loaded field before its listener is
		// attached. Every change updates that field and saves all settings at once.
		Switch swPair = (Switch) rootView.findViewById(R.id.switchPair);
		swPair.setChecked(autoPair);
		swPair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				autoPair = isChecked;
				savePreferences(context);
			}
		});

		Switch swPopup = (Switch) rootView.findViewById(R.id.switchPopup);
		swPopup.setChecked(popupWin);
		swPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				popupWin = isChecked;
				savePreferences(context);
			}
		});

		Switch swNotif = (Switch) rootView.findViewById(R.id.switchNotif);
		swNotif.setChecked(notifShow);
		swNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				notifShow = isChecked;
				savePreferences(context);
			}
		});

		// The three mode texts work as a single-choice group, handled in onClick.
		TextView tm1 = (TextView) rootView.findViewById(R.id.textCheck1);
		tm1.setOnClickListener(this);
		TextView tm2 = (TextView) rootView.findViewById(R.id.textCheck2);
		tm2.setOnClickListener(this);
		TextView tm3 = (TextView) rootView.findViewById(R.id.textCheck3);
		tm3.setOnClickListener(this);

		// If coarse location is already granted, LocationPermission.onGranted is called with the
		// application context. Nothing in this method asks for the permission.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationPermission.onGranted(getActivity().getApplicationContext());
		}

		// The report and unpair buttons start hidden. They appear only once a status broadcast
		// carries BLE data or sets the pairDev flag.
		reportButton = rootView.findViewById(R.id.btnReport);
		reportButton.setVisibility(View.GONE);
		reportText = null;
		reportButton.setOnClickListener(this);
		pairRemovButton = rootView.findViewById(R.id.btnPair_remov);
		pairRemovButton.setVisibility(View.GONE);
		pairRemovButton.setOnClickListener(this);
		Button btnStop = (Button) rootView.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);

		return rootView;
	}
	
	@Override
	public void onClick(View p_v) {
		// Each branch is a separate if, so the id is tested against every case in turn. Only the
		// branch whose id matches runs.
		int id = p_v.getId();
 		if (id == R.id.imageHelp0) {
			// Calling first with p_show false dismisses and drops any open popup, so the second
			// call always builds and shows a new one with the chosen text.
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.mode_tws), true);
		}

		if (id == R.id.imgHelpStart) {
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.tws6), true);
		}
		
		if (id == R.id.imageHelp1) {
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.fastpair), true);
		}
		
		if (id == R.id.imageHelp2) {
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.tws8), true);
		}
		
		if (id == R.id.imageHelp3) {
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.tws9), true);
		}

		if (id  == R.id.imageHelp4) {
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.tws7), true);
		}

		if (id == R.id.imageHelp5) {
			showHelpPopup(getActivity(), "", false);
			showHelpPopup(getActivity(), getActivity().getString(R.string.tws10), true);
		}

		// Mode buttons select 0, 1 or 2 and save it at once, together with the other settings.
		if (id == R.id.textCheck1) {
			setMode(getActivity(), 0);
			savePreferences(getActivity());
		}

		if (id == R.id.textCheck2) {
			setMode(getActivity(), 1);
			savePreferences(getActivity());
		}

		if (id == R.id.textCheck3) {
			setMode(getActivity(), 2);
			savePreferences(getActivity());
		}

		if (id == R.id.btnStop) {
			stopDiscovery();
		}

		// Hides the button, then unbonds the device at deviceAddress, the last non-empty address
		// the receiver saw. A null adapter, a null or invalid address, or any other exception ends
		// in the tws12 toast.
		if (id == R.id.btnPair_remov) {
			pairRemovButton.setVisibility(View.GONE);
			try {	
				final BluetoothAdapter mBAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				BluetoothDevice btDevice = mBAdapter.getRemoteDevice(deviceAddress);
				if (btDevice != null) {
					removeBond(btDevice);
				}
				else
					Toast.makeText(getActivity(), getActivity().getString(R.string.tws12), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.tws12), Toast.LENGTH_SHORT).show();
			}
		}
		
		if (id == R.id.btnReport) {

			// The report joins the device model, the SDK level, the last device name, the
			// collected packet log and a closing string resource. The button only becomes visible
			// after a packet arrives, so reportText is filled by the time it can be pressed.
			String report = getDeviceModelName() + 
										"\r\n Android SDK - " + Build.VERSION.SDK_INT +
										"\r\n BT device - " + deviceName + "\r\n" +
										reportText + getActivity().getString(R.string.tws13) ;

			// Offers the report to mail apps through a chooser for the message/rfc822 type. Any
			// exception from building or starting it is ignored.
			try {
				String E_MAIL = "reports@widget.example";
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { E_MAIL }); 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "\"Report TWS Airpod Bluetooth AudioWidget v2.6\"");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, report);		
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent,"Send email..."));	
			} catch (Exception e) {}
		}
	}	
	
	/**
	 * Cancels discovery only when the adapter exists and is discovering; otherwise it does
	 * nothing.
	 */
	public final void stopDiscovery() {   
		BluetoothAdapter mBAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (mBAdapter != null) {
			if (mBAdapter.isDiscovering()) {
				mBAdapter.cancelDiscovery();
			}
		}
	}

	// removeBond is a hidden API, so it is called via reflection
	public final void removeBond(BluetoothDevice device) {
	    try {
	        // Looks up a public no-argument removeBond method by name at run time. If it is
	        // missing or the call fails, the exception is ignored and the bond stays as it was.
	        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
	        m.invoke(device, (Object[]) null);
	    } catch (Exception e) {
	    }
	}

	/**
	 * Resets all three mode texts to the normal background and text colour, then highlights only
	 * the one for p_mode and stores p_mode in airMode. Any other value leaves all three plain and
	 * airMode unchanged.
	 */
	public void setMode(Context p_context, int p_mode) {
		TextView tm1 = (TextView) rootView.findViewById(R.id.textCheck1);
		TextView tm2 = (TextView) rootView.findViewById(R.id.textCheck2);
		TextView tm3 = (TextView) rootView.findViewById(R.id.textCheck3);
		tm1.setBackgroundDrawable(p_context.getResources().getDrawable(R.drawable.tws_buttons));
		tm1.setTextColor(getResources().getColor(R.color.airtext));
		tm2.setBackgroundDrawable(p_context.getResources().getDrawable(R.drawable.tws_buttons));
		tm2.setTextColor(getResources().getColor(R.color.airtext));
		tm3.setBackgroundDrawable(p_context.getResources().getDrawable(R.drawable.tws_buttons));
		tm3.setTextColor(getResources().getColor(R.color.airtext));
		switch (p_mode) {
			case 0 : {
				tm1.setBackgroundDrawable(p_context.getResources().getDrawable(R.drawable.tws_mode));
				tm1.setTextColor(getResources().getColor(R.color.colorAccent));
				airMode = 0;
				break;
			}	
			case 1 :
				tm2.setBackgroundDrawable(p_context.getResources().getDrawable(R.drawable.tws_mode));
				tm2.setTextColor(getResources().getColor(R.color.colorAccent));
				airMode = 1;
				break;
			case 2 :
				tm3.setBackgroundDrawable(p_context.getResources().getDrawable(R.drawable.tws_mode));
				tm3.setTextColor(getResources().getColor(R.color.colorAccent));
				airMode = 2;
				break;
		}
		try {
			// The sound plays on every call, including the initial one from onCreateView, and its
			// player is released when it ends. A failure to create or start it is ignored.
			MediaPlayer player = MediaPlayer.create(p_context, R.raw.m1);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reuses the single helpPopup or creates it with p_context, then always inflates a fresh
	 * tws_help view holding p_text. With p_show true the popup is shown centred over rootView,
	 * shifted 30 pixels down; with false it is dismissed and dropped. Tapping the text also
	 * dismisses it and clears the field.
	 */
	public void showHelpPopup(final Context p_context, final String p_text, boolean p_show) {
		if (helpPopup == null) {
 			helpPopup = new PopupWindow(p_context);
		}
		helpPopup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tws_shape));	
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.tws_help, null);
		TextView popupText = popupView.findViewById(R.id.textPopup);
		popupText.setText(p_text);
		helpPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		helpPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);	
		helpPopup.setContentView(popupView);
		popupText.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpPopup.dismiss();
				helpPopup = null;
			}
		});
		if (p_show)
			helpPopup.showAtLocation(rootView, Gravity.CENTER, 0, 30);
		else {
			helpPopup.dismiss();
			helpPopup = null;
		}
	}
	
	/**
	 * Answers from the static running flags of the three known services, matched by fully
	 * qualified class name. Any other class gives false, and p_context is not used. No system
	 * service is queried, so the answer is only as current as those flags.
	 */
	public final boolean isServiceRunning(Class<?> serviceClass, Context p_context) {
		String name = serviceClass.getName();
		if (name.equals("mag.com.example.bluetoothwidget.tws.TWSService")) {
			return TWSService.running;
		} 
		else if (name.equals("mag.com.example.bluetoothwidget.booster.BoosterService")) {
			return BoosterService.running;
		}
		else if (name.equals("mag.com.example.bluetoothwidget.BluetoothMusic")) {
			return BluetoothMusic.running;
		}
		else
			return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set again here because onStop clears it, and a fragment that is only restarted does not
		// run onCreateView again.
		MainActivity.twsFragmentActive = true;
		// Without LE the main layout was never inflated, so there are no views for a receiver to
		// update and none is registered.
		if (!hasBleFeature())
			return;
		// Drop any earlier registration before making a new receiver, so repeated calls never
		// leave two receivers delivering the same updates. onStop() unregisters without clearing the
		// field, so this unregister then throws, and the catch only nulls the reference.
		try {
			if (receiver != null)
				getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			receiver = null;
		}
		
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context p_context, Intent p_intent) { 
				
				// Only broadcasts whose btTWSMessage extra equals 4576 are handled. All others are
				// ignored, including those without the extra, which read as 0.
				int event = p_intent.getIntExtra("btTWSMessage", 0);	

				if (event == 4576) {
					// A missing level extra reads as 0, and a missing status flag reads as false.
					int levelR = p_intent.getIntExtra("levelR", 0); 	
					int levelL = p_intent.getIntExtra("levelL", 0);
					int levelC = p_intent.getIntExtra("levelC", 0);
					boolean statR = p_intent.getBooleanExtra("statR", false);
					boolean statL = p_intent.getBooleanExtra("statL", false);
					boolean statCas = p_intent.getBooleanExtra("statC", false);
					boolean caseOpen = p_intent.getBooleanExtra("caseStat", false);
					int caseParam = p_intent.getIntExtra("caseParam", 0);
					boolean airPods = p_intent.getBooleanExtra("isAirPods", false); 
					pairDevice = p_intent.getBooleanExtra("pairDev", false); 

					// A packet whose content differs from the previous one is added to reportText
					// as hex bytes followed by " |" and CRLF. Only the packet just before is
					// compared, so the sequence A, A, B, A logs A, then B, then A again.
					bleData = p_intent.getByteArrayExtra("ble_data"); // BLE data
					if (bleData != null) {
						reportButton.setVisibility(View.VISIBLE);
						boolean bleDataChanged = !Arrays.equals(bleData, pr_bleData);
						if (bleDataChanged) {
							pr_bleData = bleData;
							if (reportText != null)
								reportText = reportText  + formatBytes(bleData) + " |\r\n";
							else
								reportText = formatBytes(bleData) + " |\r\n";
						}
					}
					if (pairDevice)
						pairRemovButton.setVisibility(View.VISIBLE);
					else	
						pairRemovButton.setVisibility(View.GONE);
						
					ImageView podCaseImg = (ImageView) rootView.findViewById(R.id.podCaseImg);	
					// The mask keeps bit0 and bit3, so the result is 0, 1, 8 or 9. For example,
					// caseParam 0x0C gives 8 and selects a per-pod image, 0x09 gives 9 and shows
					// case0, and results of 0 or 1 leave the image as it was.
					int caseStat = caseParam & 0x09; // bit0 and bit3
					// When the masked value is 8, the image follows the two pod flags: case1 for
					// both, case2 for left only, case3 for right only and case4 for neither.
					// Exactly one of the four tests is true.
					if (caseStat == 8) {
						if (statL && statR) podCaseImg.setImageResource(R.drawable.case1);
						if (!statR && statL) podCaseImg.setImageResource(R.drawable.case2);
						if (!statL && statR) podCaseImg.setImageResource(R.drawable.case3);
						if (!(statL || statR)) podCaseImg.setImageResource(R.drawable.case4);
					}
					if (caseStat == 9) 
						podCaseImg.setImageResource(R.drawable.case0);
					
					// deviceName takes whatever the broadcast carries, including null.
					deviceName = p_intent.getStringExtra("leName");
					String address = p_intent.getStringExtra("leAddress");
					int rssi = p_intent.getIntExtra("levelRssi", 0);
					// An empty address shows the placeholder text and keeps deviceAddress at its
					// previous value, so unpair still targets the last known device.
					if (address.contentEquals(""))
						address = "Address";
					else
 						deviceAddress = address;
					
					TextView textL = (TextView) rootView.findViewById(R.id.leftPodText);
					TextView textR = (TextView) rootView.findViewById(R.id.rightPodText);
					TextView textC = (TextView) rootView.findViewById(R.id.podCaseText);
					TextView textName = (TextView) rootView.findViewById(R.id.textNameLE);
					TextView textMac = (TextView) rootView.findViewById(R.id.textMac);
					TextView textLevel = (TextView) rootView.findViewById(R.id.textLevel);
					TextView textMode = (TextView) rootView.findViewById(R.id.textMode);		
					// The mode label follows the isAirPods extra.
					textMode.setText(airPods ? "Mode = TwsWin" : "Mode = TWS");
					// With the case open, each battery icon and percentage comes from its level,
					// and a level of 127 shows "?". With the case closed, every icon is drawn as
					// unknown by passing 127 and the texts are blanked to one space, whatever the
					// levels.
					if (caseOpen) {
						ImageView imgL = (ImageView) rootView.findViewById(R.id.imgBatL);
						imgL.setImageDrawable(getBatteryDrawable(levelL, statL));
						ImageView imgR = (ImageView) rootView.findViewById(R.id.imgBatR);
						imgR.setImageDrawable(getBatteryDrawable(levelR, statR));
				        ImageView imgCase = (ImageView) rootView.findViewById(R.id.imgBatCas);
				        imgCase.setImageDrawable(getBatteryDrawable(levelC, statCas));
				        if (levelL != 127)
							textL.setText(levelL + "%");
						else
							textL.setText("?");
				        if (levelR != 127)
				        	textR.setText(levelR + "%");
				        else
				        	textR.setText("?");
				        if (levelC == 127)
				        	textC.setText("?");
				        else	
				        	textC.setText(levelC + "%");
					}
					else {
						ImageView imgL = (ImageView) rootView.findViewById(R.id.imgBatL);
						imgL.setImageDrawable(getBatteryDrawable(127, statL));
						ImageView imgR = (ImageView) rootView.findViewById(R.id.imgBatR);
						imgR.setImageDrawable(getBatteryDrawable(127, statR));
				        ImageView imgCase = (ImageView) rootView.findViewById(R.id.imgBatCas);
				        imgCase.setImageDrawable(getBatteryDrawable(127,  statCas));
						textL.setText(" ");
						textR.setText(" ");
						textC.setText(" ");
					}
					textName.setText(deviceName);
					textMac.setText(address);
					// A signal value of 0 is treated as no reading and shows a label instead of a
					// number.
					textLevel.setText(rssi == 0 ? "Signal level" : String.valueOf(rssi));
				}
 			}
		};
		// Listens only for the mag.com.battery.tws action. On TIRAMISU and later the receiver is
		// registered as not exported, so broadcasts from other apps are not delivered to it.
		IntentFilter intentFilter = new IntentFilter("mag.com.battery.tws");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
 			getActivity().registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Maps a percentage to an icon by tens: 45 gives 4 and the 30 icon, 72 gives 7 and the 60
	 * icon, and 105 gives 10 and the 100 icon. p_charging picks the charging variant. Integer
	 * division truncates toward zero, so -9 to 29 all give the 20 icon. 127, 110 and above, and
	 * -10 and below all fall through to the unknown icon.
	 */
	public final Drawable getBatteryDrawable(int level, boolean p_charging) {    
		if (level != 127) {
		    switch (level / 10) {
		        case 0 :
		        case 1:
		        case 2:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_20);
		        	else
		        		return getResources().getDrawable(R.drawable.ic_battery_20);
		        case 3 :
		        case 4:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_30);
		        	else	
		        		  return getResources().getDrawable(R.drawable.ic_battery_30);
		        case 5:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_50);
		        	else
		        		return getResources().getDrawable(R.drawable.ic_battery_50);
		        case 6:
		        case 7:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_60);
		        	else
		        		return getResources().getDrawable(R.drawable.ic_battery_60);
		        case 8:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_80);
		        	else
		        		return getResources().getDrawable(R.drawable.ic_battery_80);
		        case 9:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_90);
		        	else
		        		return getResources().getDrawable(R.drawable.ic_battery_90); 
		        case 10:
		        	if (p_charging)
		        		return getResources().getDrawable(R.drawable.ic_battery_charging_100);
		        	else
		        		return getResources().getDrawable(R.drawable.ic_battery_100);
		    }
		}
		return getResources().getDrawable(R.drawable.ic_battery_unknown);
	}
	
	/**
	 * Writes each byte as two lower-case hex digits plus "h, ". Negative bytes print as unsigned,
	 * so {0x1A, -1} gives "1ah, ffh, ". An empty array gives an empty string.
	 */
	public static String formatBytes(byte[] data) {
        final StringBuilder stringBuilder = new StringBuilder();
        for(byte byteChar : data)
            stringBuilder.append(String.format("%02x", byteChar) + "h, ");
        return stringBuilder.toString();
	}

	@Override
	public void onStop() {
		
		MainActivity.twsFragmentActive = false;
		// receiver is still null here when onStart found no LE feature, so the check skips
		// unregistering in that case.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
		// Resets keystart to 0 with a blocking commit; any failure is ignored.
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putInt("keystart", 0);
			editor.commit();
		} catch (Exception e) {
		}
		super.onStop();
	}
		
	/**
	 * Upper-cases only the first character, so "abc x" gives "Abc x". Null or empty input gives an
	 * empty string, and a string that already starts upper-case is returned unchanged.
	 */
	public final String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	      return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	      return s;
	    } else {
	      return Character.toUpperCase(first) + s.substring(1);
	    }
	}

 	/**
 	 * Needs rootView already set, since it sets the scan switch. It also makes the service follow
 	 * the saved startLEService flag: it starts TWSService when the flag is on and the running flag
 	 * is false, and stops it when the flag is off and the service is running. Unlike the switch
 	 * listener, it does not stop the service before a foreground start.
 	 */
 	public final void loadPreferences(final Context p_cont) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(p_cont);

		// On first run the defaults apply: mode 0, auto pairing off, popup and notification on,
		// scan service off.
		airMode = pref.getInt("modeAir", 0);
		autoPair = pref.getBoolean("auto_Pair", false);
		popupWin = pref.getBoolean("pop_upWin", true);	
		notifShow = pref.getBoolean("notifShow", true);	
		leServiceOn = pref.getBoolean("startLEService", false);	
		Switch swScan = (Switch) rootView.findViewById(R.id.switStartScan);
		swScan.setChecked(leServiceOn);
		if (leServiceOn) {
			if (!isServiceRunning(TWSService.class, p_cont)) 
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
					p_cont.startService(new Intent(getActivity().getApplicationContext(), TWSService.class));
				else {
					try {
						p_cont.startForegroundService(new Intent(p_cont, TWSService.class)); 
 					} catch (Exception ee) {
					} 
				}	
		}
		else {
			if (isServiceRunning(TWSService.class, p_cont)) {
				p_cont.stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
			}
		}
	}
	
 	/**
 	 * Writes the mode and the three switch settings in the background with apply. startLEService
 	 * is saved only by the scan switch listener.
 	 */
 	public void savePreferences(Context p_cont) {
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(p_cont).edit();
		editor.putInt("modeAir", airMode);
		editor.putBoolean("auto_Pair", autoPair);
		editor.putBoolean("pop_upWin", popupWin);
		editor.putBoolean("notifShow", notifShow);
		editor.apply();
	}
		
	/**
	 * Avoids repeating the maker when the model already starts with it, ignoring case. Maker
	 * "acme" with model "acme One" gives "Acme One", and maker "acme" with model "One" also gives
	 * "Acme One".
	 */
	public String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
	    if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
	      return capitalize(model);
	    } else {
	      return capitalize(manufacturer) + " " + model;
	    }
	}
	
	/**
	 * True when the platform reports Bluetooth LE support. It goes through getActivity, so the
	 * fragment must be attached.
	 */
	public boolean hasBleFeature() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
}
