/*
 * Callbacks for a battery read: progress percent, start, the level on success, or a failure reason
 * code.
 */
package app.battery;

import app.device.TrackedDevice;

public interface DeviceListener {
    void onProgress(TrackedDevice device,int progress);
    void onStart(TrackedDevice device);
    void onSuccess(TrackedDevice device,int level);
    void onFailure(TrackedDevice device,int reason);
}
