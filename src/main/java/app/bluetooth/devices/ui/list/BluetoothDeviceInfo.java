/*
 * A plain holder of public fields with no logic; a field left unset stays 0 or null.
 */
package app.bluetooth.devices.ui.list;

/**
 * What the devices tab shows of one bonded device. An icon of 0 means none was chosen.
 */
public class BluetoothDeviceInfo {
    public int index;
    public String name;
    public String description;
    public int icon;
    public String address;
    public int profileType;
    public String bondState;
}
