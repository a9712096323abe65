/*
 * One row of the devices list; the constructor sets every field in argument order. Unlike
 * BluetoothDeviceInfo, index is a String here and there is no bond state.
 */
package app.bluetooth.devices.ui.list;

/**
 * One row of the devices list. profileType: 1 headset only, 2 headset and audio, 3 audio only,
 * 0 neither.
 */
public class DeviceItem {
    public String index;
    public String name;
    public String description;
    public int icon;
    public String address;
    public int profileType;

    public DeviceItem(String index, String name, String description, int icon, String address, int profileType) {
        this.index = index;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.address = address;
        this.profileType = profileType;
    }
}
