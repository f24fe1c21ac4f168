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
        session.decoder = new SectorDecoder(tables.frameSize, 0);
        // setting must be assigned before setDepth, which reads setting.tables. Depth then starts
        // mid-frame, e.g. 128 for a frameSize of 256.
        session.setting = this;
        session.setDepth(tables.frameSize / 2);
        return session;
    }
}
