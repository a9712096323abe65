/*
 * Three parallel arrays: the UUID at index i belongs to IDS[i] and NAMES[i], so an entry must go
 * in at the same position in all three.
 */
package app.bluetooth.devices.ui.profile;

import android.os.ParcelUuid;

/**
 * The service UUIDs the devices tab knows, with their profile ids and names. Id 2 (audio source)
 * is one the tab skips.
 */
public class ProfileUtils {

    /**
     * Any UUID outside the table; above 14, so the tab skips it.
     */
    public static final int UNKNOWN = 100;

    public static final ParcelUuid[] UUIDS = {
            ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"),
            ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB")
    };
    public static final int[] IDS = {1, 2, 10, 13};
    public static final String[] NAMES = {"A2DP (audio)", "A2DP source", "Hands-free", "Headset"};

    /**
     * ParcelUuid.equals compares the wrapped UUID values, so a UUID built elsewhere still matches
     * its table entry; any other UUID yields UNKNOWN.
     */
    public static int getProfileId(ParcelUuid uuid) {
        for (int i = 0; i < UUIDS.length; i++) {
            if (UUIDS[i].equals(uuid)) return IDS[i];
        }
        return UNKNOWN;
    }
}
