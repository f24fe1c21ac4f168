/*
 * Keeps two socket channels to the probe, driven by a PollThread whose onTick either retries
 * connecting or, once connected, sends the poll command and listener frames. SocketConnection
 * calls back into updateState, onDataReceived and onChannelClosed. The connected flag and the
 * SendThread are the state these callbacks share with the tick: the thread is created on the
 * connect transition and shut down on close. Received bytes are copied and queued, and SendThread
 * hands them to the listener on its own thread, so socket reads do not wait on the listener.
 */
package com.selvitro.kit;

import java.util.ArrayList;

/**
 * Keeps two sockets to the probe's host: the primary channel gets pollCommand on every tick, and the
 * secondary channel carries frames from the listener. Data read from the primary goes through
 * frameQueue to listener.writeData; data from the secondary goes through dataQueue to
 * listener.feedData.
 */
public class ConnectionManager {
    public static final int secondaryPort = 5003;
    public static final int primaryPort = 5002;
    /** The probe's address: the system property probe.host, else the probe's own 192.168.1.1. */
    public static String host = System.getProperty("probe.host", "192.168.1.1");

    /**
     * Incremented on every onTick, connected or not; it paces reconnect attempts and is passed to
     * listener.getData.
     */
    public int            tickCount = 0;
    public SocketConnection primaryChannel;
    public SocketConnection secondaryChannel;
    public PollThread pollThread = null;
    /**
     * Private and never written in this class, so the same bytes are sent on every connected tick.
     */
    private byte[]     pollCommand = new byte[4];

    /**
     * Set true only by updateState, once both channels report connected, and cleared only by
     * onChannelClosed.
     */
    public boolean connected = false;
    public ImageSource listener;
    /**
     * Guards creation and shutdown of sendThread, because updateState and onChannelClosed are not
     * synchronized on the manager.
     */
    private Object    lock = new Object();
    private SendThread sendThread = null;

    public ConnectionManager(ImageSource listener){
        this.listener = listener;
    }

    /**
     * Marks the manager connected only when both sockets are up, so the first channel to connect
     * leaves the flag false; clearing it is left to onChannelClosed.
     */
    public void updateState(SocketConnection connection){
        boolean preState = connected;
        if( secondaryChannel != null && secondaryChannel.isConnected() &&
                primaryChannel != null && primaryChannel.isConnected()){
            connected = true;
        }

        if(connected) {
            if(primaryChannel!=null){
                primaryChannel.setReadTimeout(0);
            }

            if(secondaryChannel!=null){
                secondaryChannel.setReadTimeout(5000);
            }
        }

        if(preState != connected){
            listener.setEnabled(connected);
        }

        // A SendThread is started on the false-to-true transition only, and the null check under
        // the lock keeps at most one alive.
        if(!preState && connected){
            synchronized(lock){
                if(sendThread==null){
                    sendThread = new SendThread();
                    sendThread.setPriority(Thread.NORM_PRIORITY);
                    sendThread.start();
                }
            }
        }
    }

    /**
     * Creates each channel lazily and tags it with status 2 (primary) or 3 (secondary);
     * onDataReceived tells the channels apart by that tag. A channel that is already connected is
     * left alone, so a repeat call retries only the missing one.
     */
    public void connect(){
        if( primaryChannel == null) {
            primaryChannel = new SocketConnection(this);
            primaryChannel.status = 2;
        }
        if (!primaryChannel.isConnected()) {
            primaryChannel.connect(host, primaryPort, 990);
        }

        if( secondaryChannel == null) {
            secondaryChannel = new SocketConnection(this);
            secondaryChannel.status = 3;
        }
        if (!secondaryChannel.isConnected()) {
            secondaryChannel.connect(host, secondaryPort, 990);
        }
    }

    /**
     * Both objects are dropped after closing, so the next connect builds fresh channels.
     */
    public void disconnect(){
        if( primaryChannel != null){
            primaryChannel.disconnect();
            primaryChannel = null;
        }

        if( secondaryChannel != null){
            secondaryChannel.disconnect();
            secondaryChannel = null;
        }
    }

    public synchronized boolean isConnected(){
        return connected;
    }

    /**
     * While disconnected only every tenth tick retries: ticks 10, 20 and 30 call connect, and
     * ticks 11 to 19 return at once, about one attempt a second at the poller's 100 ms pace.
     */
    public synchronized void onTick(){
        tickCount++;

        if (!isConnected()) {
            if (tickCount % 10 == 0) {
               this.connect();
			}
            return;
        }

        if(primaryChannel!=null) {
            primaryChannel.write(pollCommand, 2000);
        }
        // A null frame from the listener means nothing is sent on the secondary channel this tick.
        if(this.listener!=null){
            byte[] frame = this.listener.getData(tickCount);

            if(frame!=null){
                if(secondaryChannel!=null){
                    secondaryChannel.write(frame, 2000);
                }
            }
        }
    }

    /**
     * Returns early while a running PollThread exists, so repeated calls start only one poller.
     */
    public synchronized void startPolling() {
        if (pollThread != null && pollThread.isRunning()) {
            return;
        }

        pollThread = new PollThread();
        pollThread.start();
    }

    /**
     * Clears the flag rather than interrupting, so the poller exits after its current tick and
     * sleep; both channels are then closed and dropped.
     */
    public synchronized void stopPolling() {
        if (pollThread != null) {
            pollThread.stopRunning();
        }
        pollThread = null;
        this.disconnect();
    }

    /**
     * Either channel closing ends the session. Queued data is discarded with the SendThread, so
     * the next connect transition in updateState starts a new one.
     */
    public void onChannelClosed(SocketConnection connection){
        boolean preConn = connected;
        connected = false;
        if( preConn ){
            listener.setEnabled(connected);
        }

        if( !connected ){
            synchronized (lock){
                if(sendThread!=null){
                    sendThread.shutdown();
                    sendThread = null;
                }
            }
        }
    }

    public void onDataReceived(SocketConnection connection, byte[] data, int size){
        byte[] compressFrame = null;
        // The frame is copied out, trimmed to size, since the next read reuses the buffer. A size of
        // zero or less queues nothing, but the read timeout is still reset.
        if(size>0){
            if(data.length>=size){
                compressFrame = new byte[size];
                System.arraycopy(data, 0, compressFrame, 0, size);
            }else{
                // If data is shorter than size, the array itself is queued uncopied.
                compressFrame = data;
            }
        }

        // 第一路数据
        if (primaryChannel != null && connection.status == primaryChannel.status) {

            if( listener!=null && sendThread!=null && compressFrame!=null ) {
                sendThread.enqueueFrame(compressFrame);
            }

            // Timeouts are re-armed after every read with the same values updateState sets: 0 for
            // the primary, 5000 for the secondary.
            connection.setReadTimeout(0);
        }
        // 第二路数据
        else if (secondaryChannel != null && connection.status == secondaryChannel.status) {

            if(listener!=null && sendThread!=null && compressFrame!=null) {
                sendThread.enqueueData(compressFrame);
            }
            connection.setReadTimeout(5000);
        }
    }

    public String getTransport(){
        return "WIFI";
    }

    public String getFormat(){
        return "DF";
    }

    public class SendThread extends Thread{

        public ArrayList<byte[]> frameQueue = new ArrayList<byte[]>();
        /**
         * Bytes waiting in frameQueue, changed only under the frameQueue lock and read for the
         * back-pressure check below.
         */
        public int queuedBytes = 0;
        public ArrayList<byte[]> dataQueue = new ArrayList<byte[]>();
        private boolean stopped = false;

        private SendThread() {}

        public void enqueueFrame(byte[] frame){
            boolean delay = false;
            synchronized (frameQueue){
                frameQueue.add(frame);
                queuedBytes += frame.length;
                // Past 84000 queued bytes the caller pauses 10 ms. sleep is static, so it is the
                // socket reader that waits, not this thread. Example: 80000 queued plus a
                // 5000-byte frame makes 85000 and triggers the delay.
                if(queuedBytes>84000){
                    delay = true;
                }
            }

            if( delay ) {
                try {
                    sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        public void enqueueData(byte[] data){
            synchronized (dataQueue){
                dataQueue.add(data);
            }
        }

        @Override
        public void run() {
            super.run();

            while(!stopped) {
                // Each pass moves at most one frame and one data item, so neither queue starves
                // the other. The size checks here are unlocked, and the locked re-checks below
                // cover a queue emptied in between.
                while (frameQueue.size() > 0 || dataQueue.size() > 0) {
                    byte[] frame = null;
                    synchronized (frameQueue) {
                        if(frameQueue.size()>0) {
                            frame = frameQueue.get(0);
                            frameQueue.remove(0);
                            queuedBytes -= frame.length;
                        }
                    }

                    if (frame != null) {
                       listener.writeData(frame);
                    }

                    byte[] info = null;
                    synchronized (dataQueue){
                        if(dataQueue.size()>0) {
                            info = dataQueue.get(0);
                            dataQueue.remove(0);
                        }
                    }

                    if (info != null) {
                        listener.feedData(info);
                    }
                }

                // With both queues empty the thread polls every 5 ms; stopped is seen only between
                // drain rounds.
                try {
                    sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Queues are cleared first so nothing pending reaches the listener, then the loop ends
         * after its current pass.
         */
        public void shutdown(){
            synchronized (frameQueue) {
                frameQueue.clear();
            }
            synchronized (dataQueue) {
                dataQueue.clear();
            }
            stopped = true;
        }
    }

    public class PollThread extends Thread {
        private boolean running;

        public PollThread() {
            running = true;
        }

        public void stopRunning() {
            running = false;
        }

        public boolean isRunning(){
            return running;
        }

        @Override
        public void run() {
            // Calls onTick, then sleeps 100 ms, until stopRunning clears the flag.
            while (running) {
                onTick();

                try {
                    sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
