package com.selvitro.kit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A handler for DeviceHub.addHandler: turns the hub's messages into calls on the main thread.
 * Subclasses override the calls they need.
 */
public class BaseProbeListener extends Handler {

    public BaseProbeListener() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DeviceHub.MSG_PROBE_CHANGED:
                onProbeChanged((ImagingSetting) msg.obj);
                break;
            case DeviceHub.MSG_CONNECTION_CHANGED:
                onConnectionChanged(msg.arg1 == 1);
                break;
            case DeviceHub.MSG_LIVE_CHANGED:
                onLiveChanged(msg.arg1 == 1);
                break;
            case DeviceHub.MSG_REPORT:
                onRawImage((RawImage) msg.obj);
                break;
            default:
                break;
        }
    }

    /** The probe found (its setting), or lost (null). */
    public void onProbeChanged(ImagingSetting setting) {
    }

    /** Both channels to the probe up, or one of them closed. */
    public void onConnectionChanged(boolean isConnected) {
    }

    /** The probe scanning (live) or frozen. */
    public void onLiveChanged(boolean isLive) {
    }

    public void onRawImage(RawImage image) {
    }
}
