/*
 * Launched with the voice-command action, it reads the stored headset address from default shared
 * preferences, stops any running BatteryBTService and restarts it with that device as an extra,
 * then shows a short toast and closes. loadHeadAddress must run before startBatteryService or
 * stopBatteryService, since both read headAddress.
 */
package mag.com.example.bluetoothwidget.tws;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.R;
import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

public class NoBTActivity extends AppCompatActivity {
    /**
     * Holds the saved headset address; when it is empty both service methods skip all work.
     */
    public String headAddress;

    public final void loadHeadAddress(Context context)
    {
        SharedPreferences settings;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        headAddress = settings.getString("btHeadAddress", "");
    }

    public void startBatteryService(Context context) {
        // Stopping first means the start below reaches a fresh service with device.new set to
        // true.
        stopBatteryService(context);
        // Any exception, such as getRemoteDevice rejecting a malformed address, is swallowed
        // without notice.
        if (!headAddress.equals("")) try {
            BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
            Intent intent = null;
            // From Android O the service is started as a foreground service by explicit component,
            // and then also through context.startService with a fresh intent carrying the same two
            // extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName name = new ComponentName(context.getPackageName(), BatteryBTService.class.getName());
                intent = new Intent();
                intent.putExtra("device.extra", bluetoothDevice);
                intent.putExtra("device.new", true);
                intent.setComponent(name);
                startForegroundService(intent);

                intent = new Intent(context, BatteryBTService.class).putExtra("device.extra", bluetoothDevice);
            } else {
                intent = new Intent(context, BatteryBTService.class).putExtra("device.extra", bluetoothDevice);
            }
            context.startService(intent.putExtra("device.new", true));
        } catch (Exception ignored) {}
    }

    public void stopBatteryService(Context context) {
        if (!headAddress.equals("")) {
            BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headAddress);
            context.stopService(new Intent(context, BatteryBTService.class).putExtra("device.extra", bluetoothDevice).putExtra("device.new", true));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String  action = getIntent().getAction();
        if (action != null)
            if (action.equals("android.intent.action.VOICE_COMMAND")) {
                loadHeadAddress(this);
                startBatteryService(this);
                finish();
            }

        // Runs on every launch, including after the voice-command branch, because finish only
        // schedules the close and does not return.
        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.batvolice), Toast.LENGTH_SHORT).show();

        finish();
    }
}
