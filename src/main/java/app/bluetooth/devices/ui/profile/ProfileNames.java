/*
 * Finds a profile id by linear search of ProfileUtils.IDS and returns the name at the same index
 * of NAMES.
 */
package app.bluetooth.devices.ui.profile;

public class ProfileNames {

    /**
     * The name of a profile id from ProfileUtils' table, or null for an id outside it.
     */
    public static String getName(int profileId) {
        for (int i = 0; i < ProfileUtils.IDS.length; i++) {
            if (ProfileUtils.IDS[i] == profileId) return ProfileUtils.NAMES[i];
        }
        return null;
    }
}
