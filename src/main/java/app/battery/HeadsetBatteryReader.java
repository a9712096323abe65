/*
 * Reads a headset's battery by first getting a BluetoothHeadset proxy asynchronously. It calls the
 * headset's disconnect and connect methods by reflection and hands the read to an AtCommandHandler
 * on the hands-free UUID. An inner listener receives the handler's results. It restores the
 * headset connection, releases the proxy and passes progress, success and failure on to the
 * caller's listener. activeTask keeps the latest handler so that cancel can close it.
 */
package app.battery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import app.device.TrackedDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

/**
 * Reads the level over the hands-free channel. It disconnects the headset profile first, then
 * reconnects it and closes the profile proxy once the read finishes.
 */
public class HeadsetBatteryReader implements BatteryReader {
    public final DeviceListener listener;
    public final Context context;
    /**
     * Replaced on each read, so cancel reaches only the most recent handler.
     */
    public AtCommandHandler activeTask;

    public HeadsetBatteryReader(Context context, DeviceListener listener,
                                boolean useFallback){
        this.context=context;
        this.listener=listener;

    }

    @Override
    public synchronized void read(final TrackedDevice device){
        BluetoothManager btMg=(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        btMg.getAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {

                // The cast holds because the proxy is requested for BluetoothProfile.HEADSET.
                BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;

                // drop the headset connection so the battery query can use the channel
                try {
                    // A failed disconnect is ignored, and the read goes on.
                    headset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class).invoke(headset,device.getDevice());
                }catch(Exception ex){}
                final Method connectMethod;
                try{
                    SystemClock.sleep(5);
                    // If connect cannot be found, the read ends here with no listener callback,
                    // and the proxy is not closed.
                    connectMethod=headset.getClass().getDeclaredMethod("connect",BluetoothDevice.class);
                }catch(Exception ex){
                    ex.printStackTrace();
                    return;
                }

                try {
                    activeTask = new AtCommandHandler(context, false, new DeviceListener() {
                        @Override
                        public void onProgress(TrackedDevice device, int progress) {
                            // Progress passes through unchanged.
                            listener.onProgress(device,progress);
                        }

                        @Override
                        public void onStart(TrackedDevice device) {
                            // The channel closed: a read that ends without a result frees the
                            // device for the next check and gives the headset back (a connect
                            // first closes with no device).
                            if (device != null) {
                                // Clears the reading flag so the device can be checked again.
                                device.setReading(false);
                                try {
                                    connectMethod.invoke(headset, device.getDevice());
                                } catch (Exception ex) {}
                                btMg.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            }
                        }

                        @Override
                        public void onSuccess(TrackedDevice device,int level) {
                            // Order: reconnect the headset, release the proxy, then report the
                            // level to the caller.
                            try {
                                connectMethod.invoke(headset,device.getDevice());
                            }catch(IllegalAccessException ex){} catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                            btMg.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            listener.onSuccess(device,level);
                        }

                        @Override
                        public void onFailure(TrackedDevice device,int reason) {
                            // Same order as onSuccess: reconnect, release the proxy, then pass the
                            // reason on.
                            try {
                                connectMethod.invoke(headset,device.getDevice());
                            }catch(IllegalAccessException ex){} catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                            btMg.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            listener.onFailure(device,reason);
                        }
                    });

                    // When connecting is not allowed, nothing is attempted: the headset is
                    // reconnected and the read fails as reason 1.
                    if(AtCommandHandler.connectAllowed)
                        activeTask.connect(device,BatteryBTService.HANDSFREE_UUID);
                    else
                        activeTask.listener.onFailure(device,1);
                }catch(Exception ex){}
            }

            @Override
            public void onServiceDisconnected(int i) {

            }
        },BluetoothProfile.HEADSET);

    }

    @Override
    public void cancel(TrackedDevice dev){
        // Does nothing before any read. Otherwise the latest handler is closed with code 2, the
        // value GattBatteryReader uses for a cancel.
        if(activeTask!=null)
            activeTask.closeConnection(2);
    }
}
