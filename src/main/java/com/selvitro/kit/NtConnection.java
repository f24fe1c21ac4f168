package com.selvitro.kit;

/**
 * The probe connection in the NT format, the base of WifiConnector, which hands frames and data to
 * its NtListener.
 */
public class NtConnection extends ConnectionManager {
    public NtListener ntListener;

    public interface NtListener {
        void onData(byte[] data);

        void onFrame(byte[] data);

        byte[] getBuffer(int i);

        void onToggle(boolean enabled);
    }

    /**
     * The source must also implement NtListener, or the cast throws. It stays the listener until
     * setListener replaces it.
     */
    public NtConnection(ImageSource source) {
        super(source);
        this.ntListener = (NtListener) source;
    }

    @Override
    public synchronized void startPolling() {
    }

    @Override
    public synchronized void stopPolling() {
    }

    @Override
    public String getFormat() {
        return "NT";
    }

    /**
     * Returns this so calls can chain.
     */
    public NtConnection setListener(NtListener listener) {
        this.ntListener = listener;
        return this;
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
