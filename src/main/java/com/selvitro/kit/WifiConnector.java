/*
 * Keeps a TCP link to a configurable host and turns its byte stream into frames for the
 * ntListener. A 50 ms Timer drives onTick, which retries the connection while down and, while up,
 * writes the listener's outgoing buffer. SocketConnection callbacks flip connected2, start or stop
 * one WriteThread, and copy each received chunk into its queue. That thread feeds the
 * PacketFramer, which calls back onPacket on the same thread. setFramer has to run before data
 * arrives, since chunks received without a framer are dropped.
 */
package com.selvitro.kit;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wi-Fi transport over a TCP socket.
 *
 * Polls every 50 ms, reconnects to host2:PORT (default 192.168.1.1:52001)
 * while disconnected, and hands received bytes to a PacketFramer on a
 * background thread.
 */
public class WifiConnector extends NtConnection implements PacketFramer.PacketListener {

    /**
     * Set by startPolling after scheduling, so a tick that fires before the flag is set returns at
     * once; cleared by stopPolling.
     */
    public boolean running;
    private Timer timer;
    /**
     * Counts ticks while running and is passed to getBuffer; reset only when startPolling replaces
     * an existing timer.
     */
    private int tick;
    /**
     * Changed only by updateState and onChannelClosed, whose early returns make each change fire
     * onToggle exactly once.
     */
    public boolean connected2;
    public SocketConnection socket;
    public PacketFramer framer;

    /**
     * Static, so setHost on any connector changes the host for every instance; it is read on each
     * connect.
     */
    public static String host2 = System.getProperty("probe.host", "192.168.1.1");
    public static final int PORT = 52001;

    /**
     * Guards creation and teardown of the writer thread.
     */
    private Object lock2 = new Object();
    private WriteThread writer = null;

    /**
     * Background thread: queues received chunks via enqueue() and
     * feeds them to the PacketFramer.
     */
    public class WriteThread extends Thread {
        /**
         * Guarded by its own monitor; queuedBytes holds the total size of the chunks waiting in
         * it.
         */
        public ArrayList<byte[]> queue = new ArrayList<>();
        public int queuedBytes = 0;
        private boolean stopped = false;

        private WriteThread() {
        }

        /**
         * Never drops data: once more than 84000 bytes are queued, the calling receive thread
         * sleeps 10 ms after adding, slowing reads until the consumer catches up.
         */
        public void enqueue(byte[] data) {
            boolean needDelay = false;
            synchronized (queue) {
                queue.add(data);
                queuedBytes += data.length;
                if (queuedBytes > 84000) {
                    needDelay = true;
                }
            }
            if (needDelay) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            super.run();
            byte[] data;
            while (!stopped) {
                // The size is checked outside the lock and rechecked inside it; each chunk is fed
                // outside the lock, so enqueue is not blocked while the framer parses.
                while (queue.size() > 0) {
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            data = queue.get(0);
                            queue.remove(0);
                            queuedBytes -= data.length;
                        } else {
                            data = null;
                        }
                    }
                    if (data != null) {
                        framer.feed(data);
                    }
                }
                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Discards queued chunks; the loop exits after its current pass.
         */
        public void stopWriting() {
            queue.clear();
            stopped = true;
        }
    }

    public WifiConnector(ImageSource task) {
        super(task);
    }

    public void setFramer(PacketFramer framer) {
        // Registers this connector with the framer, so completed packets come back to onPacket.
        this.framer = framer;
        framer.listener = this;
    }

    // --- NtConnection overrides ---

    @Override
    public void connect() {
        // Reuses the existing socket and only starts a connect, with a 1000 timeout, when it is
        // not already connected.
        if (this.socket == null) {
            this.socket = new SocketConnection(this);
        }
        if (!this.socket.isConnected()) {
            this.socket.connect(host2, PORT, 1000);
        }
    }

    @Override
    public void disconnect() {
        if (this.socket != null) {
            this.socket.disconnect();
            this.socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return this.connected2;
    }

    @Override
    public void onTick() {
        if (!running) {
            return;
        }
        this.tick++;
        if (!isConnected()) {
            // Retry the connection every 20 ticks
            if (tick % 20 == 0) {
                connect();
            }
        } else {
            if (this.ntListener != null) {
                // While connected, each tick asks the listener for bytes for the current tick
                // number and writes any it returns.
                byte[] tmp = this.ntListener.getBuffer(tick);
                if (tmp != null) {
                    this.socket.write(tmp, 5000);
                }
            }
        }
    }

    @Override
    public void startPolling() {
        // Restarting cancels the old timer and resets tick, then disconnects so polling always
        // begins from a fresh socket.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
            this.tick = 0;
        }
        disconnect();
        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        };
        this.timer.schedule(task, 0, 50);
        this.running = true;
    }

    @Override
    public void stopPolling() {
        this.running = false;
        // A connector that no longer polls has no timer; it still disconnects.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        disconnect();
    }

    public void setHost(String host) {
        host2 = host;
    }

    // --- SocketConnection callbacks ---

    @Override
    public void updateState(SocketConnection usdsChannel) {
        // Repeated connect callbacks are ignored; the first one announces the link, starts the
        // single writer thread under lock2 and sets the read timeout.
        if (this.connected2) return;
        this.connected2 = true;
        if (this.ntListener != null) {
            this.ntListener.onToggle(true);
        }
        synchronized (this.lock2) {
            if (this.writer == null) {
                this.writer = new WriteThread();
                this.writer.setPriority(5);
                Thread thread = this.writer;
                if (!(thread instanceof Thread)) {
                    thread.start();
                } else {
                    AsynchronousInstrumentation.threadStart(thread);
                }
            }
        }
        this.socket.setReadTimeout(5000);
    }

    @Override
    public void onChannelClosed(SocketConnection usdsChannel) {
        // Symmetric to updateState: only the first close announces it and stops and forgets the
        // writer, so a later connect starts a new one.
        if (!this.connected2) return;
        this.connected2 = false;
        if (this.ntListener != null) {
            this.ntListener.onToggle(false);
        }
        synchronized (this.lock2) {
            if (this.writer != null) {
                this.writer.stopWriting();
                this.writer = null;
            }
        }
    }

    @Override
    public void onDataReceived(SocketConnection usdsChannel, byte[] data, int len) {
        // Only the first len bytes are copied into a new array that the queue owns; chunks are
        // dropped while no framer or writer exists.
        if (this.framer != null && len > 0) {
            byte[] queue = new byte[len];
            System.arraycopy(data, 0, queue, 0, len);
            if (this.writer != null) {
                this.writer.enqueue(queue);
            }
        }
        this.socket.setReadTimeout(5000);
    }

    // --- PacketFramer.PacketListener ---

    @Override
    public void onPacket(byte[] pkt) {
        // Packets under 525 bytes are ignored. When byte 8 is 0xFF, the 512 bytes at offsets 12 to
        // 523 go to onFrame; packets of 1050 bytes or more also go whole to onData, so one
        // 1050-byte packet with byte 8 at 0xFF reaches both.
        if (pkt.length < 525) return;
        if ((pkt[8] & 0xFF) == 0xFF) {
            byte[] frame = new byte[512];
            System.arraycopy(pkt, 12, frame, 0, 512);
            if (this.ntListener != null) {
                this.ntListener.onFrame(frame);
            }
        }
        if (pkt.length >= 1050) {
            if (this.ntListener != null) {
                this.ntListener.onData(pkt);
            }
        }
    }

    @Override
    public String getTransport() {
        return "WIFI";
    }
}
