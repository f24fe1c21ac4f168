/*
 * Keeps one TCP client connection whose connecting, writing and reading all happen on a
 * SocketIoThread. connect starts that thread, which opens the socket and calls
 * listener.updateState. It then loops: it sends bytes queued by write, reads only after
 * setReadTimeout has set readReady, and hands received data to listener.onDataReceived. When the
 * loop ends or the connect fails, the thread calls disconnect, which closes the socket, drops the
 * thread and calls listener.onChannelClosed. The socket is created under socketLock, readerThread
 * is changed under threadLock, and queued writes are guarded by the write buffer's own monitor.
 */
package com.selvitro.kit;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection {
    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;

    public Object socketLock = new Object();

    public SocketIoThread readerThread;
    public Object threadLock = new Object();

    /**
     * Receives every state, data and close callback; it must not be null, since disconnect calls
     * it without a check.
     */
    public ConnectionManager listener;
    public String host;
    public int port;
    public int timeout;

    public int status;

    public SocketConnection(ConnectionManager callback) {

        this.listener = callback;
        this.status = 0;
        this.socket = null;
    }

    /**
     * Returns before the socket is open; the new thread connects and reports through
     * listener.updateState, or through listener.onChannelClosed when the connect fails.
     */
    public synchronized void connect(String host, int port, int t) {
        synchronized (socketLock) {
            // Only a socket that is still connected is closed here; an unconnected one stays
            // referenced until the new thread replaces it.
            if (this.socket != null && this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.socket = null;
            }
        }

        synchronized (threadLock) {
            // A thread left from an earlier connect is stopped; it leaves the new socket alone.
            if (this.readerThread != null) {
                this.readerThread.interrupt();
            }
            this.host = host;
            this.port = port;
            this.timeout = t;

            // Host, port and timeout are stored before the thread starts because run reads them
            // from these fields. When the old thread ends, its final check finds that readerThread
            // is no longer itself, so it skips disconnect.
            this.readerThread = new SocketIoThread();
            this.readerThread.setPriority(Thread.NORM_PRIORITY);
            if(this.readerThread instanceof Thread) {
                AsynchronousInstrumentation.threadStart(this.readerThread);
            } else {
                this.readerThread.start();
            }
        }
    }

    /**
     * True only after the io thread has connected and until the socket is closed or set to null.
     */
    public synchronized boolean isConnected() {
        return this.socket != null
                && this.socket.isClosed() == false
                && this.socket.isConnected() == true;
    }

    /**
     * Bytes are only queued, and the io thread sends them on its next pass. With no thread the
     * data is dropped, and enqueue also drops data that would not fit.
     */
    public void write(byte[] data, int length) {
        synchronized (threadLock) {
            if (this.readerThread != null) {
                readerThread.enqueue(data, length);
            }
        }
    }

    /**
     * Besides setting the socket timeout, this is what lets the io thread do its next read, so a
     * caller that wants data must call it once per read. Before the socket exists it does nothing.
     */
    public void setReadTimeout(int timeout) {
        synchronized (threadLock) {
            if (this.readerThread != null) {
                readerThread.setSocketTimeout(timeout);
            }
        }
    }

    /**
     * Always calls onChannelClosed, even when nothing was open. The io thread also ends here
     * (unless a later connect replaced it), so the listener hears once per thread exit plus once
     * per explicit call.
     */
    public void disconnect() {

        synchronized (this) {
            if (this.socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.socket = null;
            }

            synchronized (threadLock) {
                if (this.readerThread != null) {
                    if (this.readerThread.isAlive()) {
                        // readerThread is cleared only while that thread is alive. When disconnect
                        // runs from the io thread itself the thread is still alive, so a later
                        // connect finds no old thread.
                        this.readerThread.interrupt();
                        this.readerThread = null;
                    }
                }
            }
        }

        // Called outside the lock here, but when disconnect runs from the io thread, that thread
        // already holds this object's monitor, so the listener runs while it is held.
        listener.onChannelClosed(this);
    }

    public class SocketIoThread extends Thread {
        /**
         * Limit for queued write bytes; enqueue keeps the total below it, at most 8191.
         */
        public static final int BUFFER_SIZE = 8192;
        public byte readBuffer[];
        /**
         * Set by setSocketTimeout and after a read timeout, and cleared before each read, so each
         * setReadTimeout call allows one completed read.
         */
        public volatile boolean readReady = false;
        /**
         * Stays -1 until setSocketTimeout first runs; the comparison there skips setSoTimeout when
         * the value is unchanged.
         */
        public volatile int soTimeout = -1;
        /**
         * Milliseconds of read timeouts in a row; reset after any read that returns.
         */
        public volatile int timeoutCount = 0;

        public byte writeBuffer[] = new byte[BUFFER_SIZE];
        public int pendingLength = 0;

        public void setSocketTimeout(int timeout) {
            synchronized (socketLock) {
                if (socket != null) {
                    if (soTimeout != timeout) {
                        soTimeout = timeout;
                        try {
                            socket.setSoTimeout(timeout);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    readReady = true;
                }
            }
        }

        @Override
        public void run() {
            boolean connOK = false;
            synchronized (socketLock) {
                socket = new Socket();
                InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
                try {
                    // The receive buffer is set before connecting, and the read buffer is sized to
                    // match at 14600 bytes. After the connect the socket buffer is raised to
                    // 29200, but readBuffer stays at 14600, so each read delivers at most that
                    // many bytes.
                    socket.setReceiveBufferSize(29200 / 2);

                    readBuffer = new byte[29200 / 2];
                    socket.connect(remoteAddress, timeout);

                    if (socket.getReceiveBufferSize() != 29200) {
                        socket.setReceiveBufferSize(29200);
                    }
                } catch (Exception ex) {
                    // A failed connect leaves socket null, so connOK stays false and the thread
                    // goes straight to the closing step: the listener hears onChannelClosed, never
                    // updateState.
                    ex.printStackTrace();

                    try {
                        socket.close();
                    } catch (Exception cEx) {
                        cEx.printStackTrace();
                    }

                    socket = null;
                }

                if (socket != null) {
                    if (socket.isConnected()) {
                        connOK = true;
                        try {
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        connOK = false;

                    }
                }
            }

            if (connOK) {
                // updateState runs on the io thread, after the streams are set and before the
                // first loop pass.
                listener.updateState(SocketConnection.this);

                boolean keepRun = false;
                synchronized (socketLock) {
                    // The loop runs until an interrupt, a socket set to null, or a break below;
                    // this is rechecked under socketLock at the end of every pass.
                    keepRun = !isInterrupted() && socket != null && socket.isConnected() == true;
                }

                byte[] writeData = null;

                while (keepRun) {
                    // A pending write is taken only after the previous one has gone out. Copying
                    // it and zeroing pendingLength under the buffer lock frees the whole buffer
                    // for later enqueue calls.
                    if (writeData == null) {
                        synchronized (writeBuffer) {
                            if (outputStream != null) {
                                if (pendingLength > 0) {
                                    writeData = new byte[pendingLength];
                                    System.arraycopy(writeBuffer,0,writeData,0,pendingLength);
                                    pendingLength = 0;
                                }
                            }
                        }
                    }

                    if (writeData != null) {
                        try {
                            if (outputStream != null) {
                                outputStream.write(writeData);
                                writeData = null;
                            }
                        } catch (SocketTimeoutException e1) {
                            // On a write timeout writeData is kept and sent again on the next
                            // pass; any other IO error ends the loop.
                            e1.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }

                    if (readReady) {
                        readReady = false;
                        try {
                            if (inputStream != null) {
                                // A read blocks for up to soTimeout milliseconds. The bytes are
                                // passed in readBuffer itself, which the next read overwrites, so
                                // the listener must copy whatever it keeps.
                                int dataLength = inputStream.read(readBuffer);
                                if (dataLength > 0) {
                                    listener.onDataReceived(SocketConnection.this, readBuffer, dataLength);
                                } else if (dataLength < 0) {
                                    // The peer closed the connection.
                                    break;
                                }
                                // A zero-length read also counts as progress and resets the
                                // timeout total.
                                timeoutCount = 0;
                            }
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();

                            // readReady is set again so the read is retried. With soTimeout at
                            // 500, eight timeouts in a row reach 4000 and end the loop; a
                            // soTimeout of 0 means reads never time out, so this case never
                            // arises.
                            readReady = true;
                            timeoutCount += soTimeout;
                            if (timeoutCount >= 4000) {
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }
                    } else {
                        try {
                            // With no read pending, the loop sleeps 5 ms per pass, which also
                            // limits how soon queued writes are sent; an interrupt during the
                            // sleep ends the loop.
                            Thread.sleep(5);
                        } catch (java.lang.InterruptedException ie) {
                            ie.printStackTrace();
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    synchronized (socketLock) {
                        keepRun = !isInterrupted() && socket != null && socket.isConnected() == true;
                    }
                }
            }

            // Any exit from the loop, and a failed connect, closes the socket and notifies the
            // listener, unless connect has since started a new thread on a new socket.
            synchronized (SocketConnection.this) {
                if (readerThread == null || readerThread == this) {
                    disconnect();
                }
            }
        }

        /**
         * Appends data.length bytes only when they fit. With 8000 bytes pending, a 200-byte array
         * makes 8200, which is not below 8192, so it is dropped without notice.
         */
        synchronized public void enqueue(byte[]data, int len) {
            synchronized (writeBuffer) {
                if (data.length + pendingLength < BUFFER_SIZE) {
                    System.arraycopy(data,0,writeBuffer,pendingLength, data.length);
                    pendingLength += data.length;
                }
            }
        }
    }

}
