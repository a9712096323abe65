/*
 * Contract for starting and cancelling a battery read of a tracked device.
 */
package app.battery;

import app.device.TrackedDevice;

public interface BatteryReader {
    void read(TrackedDevice device);
    void cancel(TrackedDevice device);
}
