/*
 * Asks the system for a proxy of the given profile id (such as BluetoothProfile.HEADSET or A2DP).
 * Once the proxy arrives on the service listener, it invokes the proxy's connect or disconnect
 * method with the saved headset. connect and disconnect only choose the method name; the work
 * happens asynchronously, so both return before anything has changed.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Connects or disconnects one profile of the saved headset (btHeadAddress). The profile proxy's
 * connect and disconnect are hidden, so they are found by reflection. Every failure (no adapter,
 * no saved address, an unknown profile, a missing method) is swallowed, and nothing happens.
 */
public class ProfileController {
    public final Context context;

    public ProfileController(Context context) {
        this.context = context;
    }

    public void connect(int profile) {
        callOnProxy(profile, "connect");
    }

    public void disconnect(int profile) {
        callOnProxy(profile, "disconnect");
    }

    /**
     * The call runs once the proxy is connected. The proxy is left open, as HeadsetBatteryReader
     * leaves its own.
     */
    public final void callOnProxy(final int profile, final String method) {
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // An empty or malformed address makes getRemoteDevice throw IllegalArgumentException,
            // which ends the call in the outer catch.
            String address = PreferenceManager.getDefaultSharedPreferences(context).getString("btHeadAddress", "");
            final BluetoothDevice device = adapter.getRemoteDevice(address);
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int p, BluetoothProfile proxy) {
                    try {
                        // getDeclaredMethod searches only the proxy's own class, not its
                        // superclasses, and needs the exact parameter type BluetoothDevice.
                        proxy.getClass().getDeclaredMethod(method, BluetoothDevice.class).invoke(proxy, device);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onServiceDisconnected(int p) {
                }
            }, profile);
        } catch (Exception ignored) {
        }
    }
}
