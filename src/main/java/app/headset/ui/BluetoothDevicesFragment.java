/*
 * Lists the adapter's bonded Bluetooth devices in a RecyclerView. Each onResume calls
 * refreshDevices, which runs loadBondedDevices to turn every bonded device into a
 * BluetoothDeviceInfo via createDeviceInfo, resolveDeviceInfo and hasProfile, stores the array in
 * the static devices field, and sends handler a message with arg1 10. The handler callback then
 * wraps each entry in a DeviceItem and sets a new DeviceAdapter. The view must exist before that
 * message is handled, since the callback writes to deviceList.
 */
package app.headset.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Set;

import app.bluetooth.devices.ui.list.BluetoothDeviceInfo;
import app.bluetooth.devices.ui.list.DeviceAdapter;
import app.bluetooth.devices.ui.list.DeviceItem;
import app.bluetooth.devices.ui.profile.ProfileNames;
import app.bluetooth.devices.ui.profile.ProfileUtils;
import bluetooth.BluetoothHelper;
import mag.com.example.bluetoothwidget.MainActivity;
import mag.com.example.bluetoothwidget.R;

public class BluetoothDevicesFragment extends Fragment
{

    public View rootView;
    public RecyclerView deviceList;

    /**
     * Static, so every instance of this fragment shares it; refreshDevices overwrites it and the
     * handler reads it, with null standing for no bonded devices or a failed load.
     */
    public static BluetoothDeviceInfo[] devices = null;

    /**
     * Built with the callback-only Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment and messages are handled there.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                // posted by refreshDevices once the bonded devices are loaded
                case 10:
                    // Any exception while building leaves the previous adapter in place and is
                    // dropped silently.
                    try {
                        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        deviceList.setLayoutManager(llm);

                        ArrayList<DeviceItem> deviceArrayList = new ArrayList<>();

                        // A null array clears the list by removing the adapter and returns true;
                        // the non-null path returns false.
                        if (devices == null) {
                            deviceList.setAdapter(null);
                            return true;
                        }

                        for (int i = 0, ln = devices.length; i < ln; i++) {
                            deviceArrayList.add(new DeviceItem(String.valueOf(devices[i].index), devices[i].name,
                                    devices[i].description, devices[i].icon, devices[i].address, devices[i].profileType));
                        }
                        DeviceAdapter adapter = new DeviceAdapter(BluetoothDevicesFragment.this.getActivity(), deviceArrayList);
                        deviceList.setAdapter(adapter);

                    } catch (Exception ex) {
                    }
                    break;
            }
            return false;
        }
    });


    @Override
    public void onResume() {
        super.onResume();
        // The bonded list is reloaded and rebuilt on every onResume call.
        refreshDevices("");
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.inForeground = true;

        rootView = inflater.inflate(R.layout.frg_bt_list, container, false);

        deviceList = (RecyclerView) rootView.findViewById(R.id.list_catalog);
        deviceList.setHasFixedSize(false);

        return rootView;
    }


    /**
     * Picks the description and icon from the device's major class: AUDIO_VIDEO reads service
     * UUIDs, PERIPHERAL goes through resolveDeviceInfo with a category fallback, and other classes
     * get a fixed label. index, name, address and profileType are filled later by
     * loadBondedDevices.
     */
    public final BluetoothDeviceInfo createDeviceInfo(BluetoothDevice device)
    {

        BluetoothDeviceInfo ret = new BluetoothDeviceInfo();

        BluetoothClass bc = device.getBluetoothClass();

        int major = bc.getMajorDeviceClass();

        // Default icon, kept by classes that set none and by AUDIO_VIDEO devices with no ranked
        // UUID.
        ret.icon = R.mipmap.ic_bt_device;

        switch (major) {

            case BluetoothClass.Device.Major.AUDIO_VIDEO:

                ParcelUuid[] ids = device.getUuids();

                // icon priority: A2DP over headset over speaker
                int top_id = 100;
                if (ids == null) break;

                for (ParcelUuid id : ids)
                {

                    try {

                        if (id.getUuid() == null) continue;

                        int p_id = ProfileUtils.getProfileId(ParcelUuid.fromString(id.getUuid().toString()));

                        // Ids above 14 and id 2 are skipped, adding neither an icon nor a name.
                        if (p_id > 14 || p_id == 2) {
                            continue;
                        }

                        // top_id is a rank, not the id: id 1 stores 1, id 10 stores 14, id 13
                        // stores 9. For ids 10 then 13, the speaker icon is set (rank 14), then 13
                        // < 14 sets the headset icon. In reverse, 10 < 9 fails and the headset
                        // icon stays. Id 1 is never overridden.
                        if (p_id == 1 && p_id < top_id) {
                            ret.icon = R.mipmap.ic_bt_a2dp;
                            top_id = p_id;
                        }

                        if (p_id == 10 && p_id < top_id) {
                            ret.icon = R.mipmap.ic_bt_speak;
                            top_id = 14;
                        }

                        if (p_id == 13 && p_id < top_id) {
                            ret.icon = R.mipmap.ic_bt_head;
                            top_id = 9;
                        }

                        // Names are joined with newlines in UUID order; an id with no name adds
                        // nothing, and an id that throws is skipped while earlier text stays.
                        String name = ProfileNames.getName(p_id);

                        if (name != null) {
                            if (ret.description != null) name = ret.description + "\n" + name;
                            ret.description = name;
                        }

                    } catch (Exception ex) {
                    }
                }

                break;    // AUDIO_VIDEO

            case BluetoothClass.Device.Major.COMPUTER:
                ret.description = "COMPUTER";
                ret.icon = R.mipmap.ic_bt_comp;
                break;

            case BluetoothClass.Device.Major.PHONE:
                ret.description = "PHONE";
                ret.icon = R.mipmap.ic_bt_phone;
                break;

            case BluetoothClass.Device.Major.NETWORKING:
                ret.description = "NETWORKING";
                break;

            case BluetoothClass.Device.Major.PERIPHERAL:
                // The masked class value is matched against three values, each with its own
                // fallback label and icon; any other value takes the generic PERIPHERAL fallback.
                int deviceVal = (bc.getDeviceClass() & 0x05C0);

                switch(deviceVal) {

                    case 0x0540:
                        ret = resolveDeviceInfo(device);

                        // resolveDeviceInfo replaces ret, so any profile icon and names it found
                        // take precedence; the category label and icon are used only when the
                        // returned icon is 0.
                        if (ret.icon == 0) {
                            ret.description = "KEYBOARD";
                            ret.icon = R.mipmap.ic_bt_keyboard;
                        }
                        break;

                    case 0x05C0:
                        ret = resolveDeviceInfo(device);

                        if (ret.icon == 0) {
                            ret.description = "KEYBOARD + MOUSE";
                            ret.icon = R.mipmap.ic_bt_keyboard;
                        }
                        break;

                    case 0x0580:
                        ret = resolveDeviceInfo(device);
                        if (ret.icon == 0) {
                            ret.description = "MOUSE";
                            ret.icon = R.mipmap.ic_bt_mous;
                        }
                        break;

                    default:
                        ret = resolveDeviceInfo(device);
                        if (ret.icon == 0) {
                            ret.description = "PERIPHERAL";
                            ret.icon = R.mipmap.ic_bt_device;
                        }
                        break;
                }
                break;

            case BluetoothClass.Device.Major.IMAGING:
                ret.description = "IMAGING";
                break;

            case BluetoothClass.Device.Major.WEARABLE:
                ret.description = "WEARABLE";
                ret.icon = R.mipmap.ic_bt_watch;
                break;

            case BluetoothClass.Device.Major.TOY:
                ret.description = "TOY";
                break;

            case BluetoothClass.Device.Major.HEALTH:
                ret.description = "HEALTH";
                ret.icon = R.mipmap.ic_bt_medic;
                break;

            case BluetoothClass.Device.Major.UNCATEGORIZED:
                ret.description = "UNCATEGORIZED";
                break;

            case BluetoothClass.Device.Major.MISC:
                ret.description = "MISC";
                break;

            default:
                ret.description = "unknown!";
                break;
        }
        return ret;
    }


    /**
     * Reports whether the device advertises an id in the group pr_type selects: 10 or 13 for 0, 1
     * for 1. PHONE-class devices and devices with no cached UUIDs give false.
     */
    public final boolean hasProfile(int pr_type, BluetoothDevice device)
    {
        // pr_type: 0 = head, 1 = audio

        boolean ret = false;
        BluetoothClass bc = device.getBluetoothClass();

        int major = bc.getMajorDeviceClass();

        if (major != BluetoothClass.Device.Major.PHONE) {

            ParcelUuid[] ids = device.getUuids();
            if (ids == null) return false;

            for (ParcelUuid id : ids)
            {

                try {

                    if (id.getUuid() == null) continue;

                    int p_id = ProfileUtils.getProfileId(ParcelUuid.fromString(id.getUuid().toString()));

                    if (p_id > 14 || p_id == 2) {
                        continue;
                    }

                    if (p_id == 1 && (pr_type == 1)) {
                        ret = true;
                    }

                    if (p_id == 10 && (pr_type == 0)) {
                        ret = true;
                    }

                    if (p_id == 13 && (pr_type == 0)) {
                        ret = true;
                    }

                } catch (Exception ex) {
                    // A failing id resets the result, but the loop goes on, so a later matching id
                    // can set it true again.
                    ret = false;
                }
            }

        }

        return ret;
    }


    /**
     * Runs the same UUID scan, icon ranking and name joining as the AUDIO_VIDEO branch of
     * createDeviceInfo, but starts from a new BluetoothDeviceInfo without the default icon, which
     * is why the peripheral cases test for icon 0.
     */
    public final BluetoothDeviceInfo resolveDeviceInfo(BluetoothDevice device)
    {

        BluetoothDeviceInfo ret = new BluetoothDeviceInfo();

        // icon priority: A2DP over headset over speaker
        int top_id = 100;

        ParcelUuid[] ids = device.getUuids();

        if (ids == null) return ret;

        for (ParcelUuid id : ids)
        {

            try {

                if (id.getUuid() == null) continue;

                int p_id = ProfileUtils.getProfileId(ParcelUuid.fromString(id.getUuid().toString()));

                if (p_id > 14 || p_id == 2) {
                    continue;
                }

                if (p_id == 1 && p_id < top_id) {
                    ret.icon = R.mipmap.ic_bt_a2dp;
                    top_id = p_id;
                }

                if (p_id == 10 && p_id < top_id) {
                    ret.icon = R.mipmap.ic_bt_speak;
                    top_id = 14;
                }

                if (p_id == 13 && p_id < top_id) {
                    ret.icon = R.mipmap.ic_bt_head;
                    top_id = 9;
                }


                String name = ProfileNames.getName(p_id);

                if (name != null) {
                    if (ret.description != null) name = ret.description + "\n" + name;
                    ret.description = name;
                }

            } catch (Exception ex) {
                // Here an exception on one id discards the whole result and returns null, where
                // createDeviceInfo only skips that id.
                return null;
            }
        }

        return ret;
    }

    /**
     * Builds one entry per bonded device in the set's iteration order, with index equal to its
     * array position. Returns null when nothing is bonded or the outer block throws.
     */
    public BluetoothDeviceInfo[] loadBondedDevices(String ignore_device_name) {

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        if (pairedDevices.size() <= 0) return null;

        int lim = pairedDevices.size();

        try {

            BluetoothDeviceInfo[] ret = new BluetoothDeviceInfo[lim];

            int i = 0;

            for (BluetoothDevice device : pairedDevices)
            {

                try {
                    ret[i] = new BluetoothDeviceInfo();

                    ret[i] = createDeviceInfo(device);

                    ret[i].index = i;

                    ret[i].name = BluetoothHelper.getDeviceName(device);
                    ret[i].bondState = String.valueOf(device.getBondState());
                    ret[i].address = device.getAddress();

                    BluetoothDevice device2 = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ret[i].address);

                    device2.getBluetoothClass();

                    // Headset group only gives 1; the audio check then overwrites with 2, and with
                    // 3 when there is no headset group. So both give 2, audio alone 3, and neither
                    // keeps the value createDeviceInfo left.
                    boolean hasHeadSet = hasProfile(0, device2);

                    if (hasHeadSet) {
                        ret[i].profileType = 1;
                    }

                    if (hasProfile(1, device2)) {
                        ret[i].profileType = 2;
                    }

                    if (hasProfile(1, device2) && !hasHeadSet) {
                        ret[i].profileType = 3;
                    }

                    // i advances only when a device completes, so the next device reuses a failed
                    // device's slot; the slots left over are cut off below.
                    i++;
                } catch (Exception ex) {
                }
            }

            // Trims to the i entries that completed. Example: with 4 bonded devices and the second
            // throwing, the third and fourth fill slots 1 and 2 with index 1 and 2, giving a
            // length-3 array.
            return java.util.Arrays.copyOf(ret, i);
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Returns 0 once the message is sent, or 1 if loading throws first, as when getDefaultAdapter
     * gives null; devices then keeps its old value and the list is not rebuilt.
     */
    public int refreshDevices(String ignore_device_name)
    {

        try {
            devices = loadBondedDevices(ignore_device_name);

            Message myMessage = new Message();
            myMessage.arg1 = 10;

            // The list is built in the handler callback, so the view update runs on the handler's
            // thread.
            handler.sendMessage(myMessage);

            return 0;
        } catch (Exception ex) {
            return 1;
        }
    }


}
