/*
 * Reads a Bluetooth LE device's battery level over GATT. read connects. The callback then
 * discovers services, takes the standard battery service or a fallback one, picks the first of
 * three level characteristics that exists, reads it, and reports progress 20, 40, 60 and 80 along
 * the way. The static gatt holds the current connection for all instances. finish closes that
 * connection and reports onStart for reason 0, or onFailure with the reason code for any other
 * value.
 */
package app.battery;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import app.device.TrackedDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GattBatteryReader implements BatteryReader {
    public static final UUID batteryServiceUuid= UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID fallbackServiceUuid=UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelUuid=UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID fallbackLevelUuid=UUID.fromString("0000FF0C-0000-1000-8000-00805f9b34fb");
    public static final UUID fallbackCharUuid=UUID.fromString("00000006-0000-3512-2118-0009af100700");
    public Context context;
    public DeviceListener listener;
    /**
     * Each read replaces this, and the callbacks close this shared field, not their own g, so they
     * act on the most recently started connection.
     */
    public static BluetoothGatt gatt;
    // byte offset of the level value inside characteristics that do not start with it
    public static final Map<UUID,Integer> uuidOffsets=new GattLevelMap();

    public GattBatteryReader(Context context,DeviceListener listener){
        this.context=context;

        this.listener=listener;
    }

    @Override
    public void read(final TrackedDevice device){

        // Closes any earlier connection and reports onStart before the new connect begins.
        finish(device,0);
        listener.onProgress(device,20);
        // With autoConnect false, this makes one direct connection attempt instead of waiting for
        // the device to appear.
        gatt=device.getDevice().connectGatt(context,false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g,int status,int newState){
                try {
                    // Any state other than connected is handled as a failed connection, reason 1.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        listener.onProgress(device,40);
                        g.discoverServices();
                    } else {
                        Log.d("GattBatteryReader", "Сбой соединения");
                        finish(device,1);
                        gatt.disconnect();
                        gatt.close();
                    }
                }catch(Exception ex){}
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g,int status){
                try {

                    listener.onProgress(device,60);
                    // These two statuses are reported as reason 3. Failure reasons here are 1 for
                    // no connection or no level read, 2 for cancel, 4 for no service and 5 for no
                    // characteristic.
                    if (status == 129 || status == 133) {
                        finish(device,3);
                        gatt.disconnect();
                        gatt.close();
                    } else {
                        // The standard battery service is tried first. The fallback service is
                        // used only when the device lacks it.
                        BluetoothGattService service = g.getService(batteryServiceUuid);
                        if (service == null) {
                            service = g.getService(fallbackServiceUuid);
                        }
                        if (service == null) {
                            Log.d("GattBatteryReader", "Устройство не поддерживает аккумулятор");
                            finish(device,4);
                            gatt.disconnect();
                            gatt.close();
                        } else {
                            // Set whenever either service is found. From then on,
                            // TrackedDevice.isSkipped returns true for this device.
                            device.setFallback(true);
                            // Candidates in order: standard level, fallback level, then
                            // fallbackCharUuid. Only fallbackCharUuid has an offset in
                            // uuidOffsets.
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(batteryLevelUuid);
                            if (characteristic == null) {
                                characteristic = service.getCharacteristic(fallbackLevelUuid);
                            }
                            if (characteristic == null)
                                characteristic = service.getCharacteristic(fallbackCharUuid);

                            if (characteristic == null) {
                                Log.d("GattBatteryReader", "Устройство не имеет характеристики батареи");
                                finish(device,5);
                                gatt.disconnect();
                                gatt.close();
                            } else
                                g.readCharacteristic(characteristic);
                        }
                    }
                }catch(Exception ex){}
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status){
                try {
                    listener.onProgress(device,80);
                    // Null for any UUID not in the map.
                    Integer offset = uuidOffsets.get(characteristic.getUuid());

                    // The value is read as unsigned 8 bits at the mapped offset, or 0 if there is
                    // none. For example, bytes 0x01 0x55 read from fallbackCharUuid at offset 1
                    // give 85. A failed read, or a value too short for the offset, fails as reason 1.
                    Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (offset == null ? 0 : offset.intValue()));
                    if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                        finish(device,1);
                        return;
                    }
                    // The level is reported before finish(device,0), so the listener receives
                    // onSuccess and then onStart.
                    listener.onSuccess(device,value);
                    finish(device,0);
                    Log.d("GattBatteryReader", "Уровень = " + value + "%");
                    gatt.disconnect();
                    gatt.close();
                }catch(Exception ex){}
            }
        });
    }

    /**
     * Closing errors are ignored, so the listener is always called. A null gatt just skips the
     * close.
     */
    public final void finish(TrackedDevice device,int reason){
        try {
            if (gatt != null) {
                gatt.close();
                gatt.disconnect();
            }
        }catch(Exception ex){}
        if(reason!=0){
            listener.onFailure(device,reason);
        }else
            listener.onStart(device);
    }

    /**
     * Preloaded with the one entry for fallbackCharUuid at offset 1. Every other characteristic is
     * read from byte 0.
     */
    public static class GattLevelMap extends HashMap<UUID,Integer>{

        public GattLevelMap(){
            put(fallbackCharUuid,1);
        }
    }

    @Override
    public void cancel(TrackedDevice device){
        // Reports reason 2 and closes the current connection.
        finish(device,2);
    }
}
