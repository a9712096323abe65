/*
 * Sends a fixed broadcast action through a shared application context and resolves a readable name
 * for a Bluetooth device; appContext must be assigned before any broadcast is sent, and the
 * service-connection callback in the static block stores the remote interface and then fires that
 * same broadcast.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import remote.service.ServiceInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothHelper {
    public static Context appContext;
    public static ServiceInterface service;


    /**
     * Sends an intent that carries only the action string, with no extras or explicit target, so
     * any receiver registered for that action gets it.
     */
    public static void sendConnectBroadcast(){
        Intent intent = new Intent();
        intent.setAction("a2dp.connect.Connector.INTERFACE");
        appContext.sendBroadcast(intent);

    }
    static {
        new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                BluetoothHelper.service = ServiceInterface.Stub.asInterface(service);
                BluetoothHelper.notifyConnected();
            }
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }

    public static void notifyConnected(){
        sendConnectBroadcast();
    }
    /**
     * Prefers the result of a reflectively found getAliasName method and falls back to getName
     * when that method is missing or its call fails; any other exception, such as a null device or
     * a non-String result, yields "unknown".
     */
    public static String getDeviceName(BluetoothDevice dev) {
        try {
            String name = dev.getName();
            try {
                Method method = dev.getClass().getMethod("getAliasName");
                if (method != null) {
                    return (String) method.invoke(dev);
                } else {
                    return name;
                }
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
            return name;
        } catch (Exception e) {
            return "unknown";
        }
    }

}
