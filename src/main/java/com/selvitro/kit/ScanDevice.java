package com.selvitro.kit;

/**
 * A probe setting that makes its own scan sessions: the session it creates is the task DeviceHub
 * runs for it.
 */
public abstract class ScanDevice extends ImagingSetting {
    /** The transducer's frequencies in MHz, base and harmonic. */
    public Transducer probe = new Transducer();

    public static class Transducer {
        public float frequency;
        public float harmonicFrequency;
    }

    public ScanDevice() {
        super();
    }

    public ScanDevice(String name) {
        super(name);
    }

    public abstract ImageSource createSession();

    @Override
    public ImageSource createTask() {
        return createSession();
    }
}
