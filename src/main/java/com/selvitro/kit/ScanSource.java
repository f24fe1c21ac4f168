package com.selvitro.kit;

public class ScanSource extends ScanDevice {

    public ScanSource() {
        super();
    }

    public ScanSource(String name) {
        super(name);
    }

    @Override
    public ImageSource createSession() {
        ImageSource session = new ScanSourceImpl();
        session.settings = new SectorDecoder(tables.frameSize, 0);
        // frame must be assigned before setDepth, which reads frame.tables. Depth then starts
        // mid-frame, e.g. 128 for a frameSize of 256.
        session.frame = this;
        session.setDepth(tables.frameSize / 2);
        return session;
    }
}
