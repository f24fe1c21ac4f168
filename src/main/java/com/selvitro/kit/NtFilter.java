package com.selvitro.kit;

public class NtFilter extends ConnectionManager {
    public NtListener listener2;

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
    public NtFilter(ImageSource source) {
        super(source);
        this.listener2 = (NtListener) source;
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
    public NtFilter setListener(NtListener listener) {
        this.listener2 = listener;
        return this;
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
