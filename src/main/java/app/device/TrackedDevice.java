/*
 * Wraps a BluetoothDevice with flags for a battery check (reading, active, fallback, flagged and
 * skipped) plus an attached Timer. Readers update these flags: GattBatteryReader sets fallback,
 * and HeadsetBatteryReader clears reading. Equality and hashCode follow the wrapped device, so two
 * wrappers of one device count as the same key in sets and maps.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import bluetooth.BluetoothHelper;

import java.util.Timer;

import mag.com.example.bluetoothwidget.batt.service.BatteryBTService;

public class TrackedDevice {
    public Timer timer;
    public boolean reading=false;
    public boolean active=false;
    public boolean fallback=false;
    public boolean flagged=false;
    public boolean skipped=false;
    public BluetoothDevice device;

    public void onProgress(int percent){
    }

    public TrackedDevice(BluetoothDevice device){
        this.device=device;
    }

    public void setTimer(Timer timer){
        this.timer=timer;
    }

    public void setReading(boolean b){
        reading=b;
    }

    /**
     * Only DEVICE_TYPE_LE counts, so a dual-mode device returns false. Any exception also gives
     * false.
     */
    public boolean isLowEnergy(){
        boolean lowEnergy=false;
        try {
            lowEnergy = device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
        }catch(Exception ex){}
        return lowEnergy;
    }

    public void clearReading(int code){
        reading=false;
    }

    public void setFallback(boolean b){
        fallback=b;
    }

    public void setActive(boolean b){
        active=b;
    }

    public BluetoothDevice getDevice(){
        return device;
    }

    /**
     * A null UUID list, no match or any exception all give false.
     */
    public boolean hasHandsfreeService(){
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null)
                return false;
            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BatteryBTService.HANDSFREE_UUID)) return true;
            }
        }catch(Exception ex){}
        return false;
    }

    public void setFlagged(boolean b){
        flagged=b;
    }

    public String getName(){
        try {
            // Returns "UNKNOWN" if the lookup throws.
            return BluetoothHelper.getDeviceName(device);
        }catch(Exception ex){return "UNKNOWN";}
    }

    /**
     * Same check as hasHandsfreeService, but against HEADSET_UUID.
     */
    public boolean hasHeadsetService(){
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null)
                return false;
            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BatteryBTService.HEADSET_UUID)) return true;
            }
        }catch(Exception ex){}
        return false;
    }

    public boolean isReading(){
        return reading;
    }

    public boolean isActive(){
        return active;
    }

    public boolean isFlagged(){
        return flagged;
    }

    public void markSkipped(){
        skipped=true;
    }

    public boolean isSkipped(){
        // True once markSkipped is called or fallback is set. Nothing in this class resets
        // skipped.
        return skipped||isFallback();
    }

    public boolean isFallback(){
        return fallback;
    }

    public Timer getTimer(){
        return timer;
    }

    @Override
    public boolean equals(Object obj){
        // Compares the wrapped devices, not the flags, so wrappers with different states are still
        // equal.
        return obj instanceof TrackedDevice&&((TrackedDevice)obj).getDevice().equals(this.getDevice());
    }

    @Override
    public int hashCode(){
        // Hashes the wrapped device, matching equals.
        return device.hashCode();
    }
}
