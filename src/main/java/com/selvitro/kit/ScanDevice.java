package com.selvitro.kit;

/**
 * A probe setting that makes its own scan sessions: the session it creates is the task DeviceHub
 * runs for it.
 */
public abstract class ScanDevice extends ImagingSetting {

    public ScanDevice() {
        super();
    }

    public ScanDevice(String name) {
        super(name);
    }

    public abstract ImageSource createSession();

    @Override
    public ImageSource getFilter() {
        return createSession();
    }
}
