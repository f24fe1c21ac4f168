// Stand-in for the wireless ultrasound probe (a device): a separate program on loopback that
// announces itself by UDP beacon to port 52012 and speaks the DF protocol (TCP 5002 images, 5003
// status and commands) and the NT protocol (TCP 52001). A DF probe's beacon carries its name and
// serial; an NT probe's beacon also tells its Wi-Fi mode, which makes the app use NT. Its frames are 128 lines of 512 samples
// scanned from a phantom (skin, two fat layers between fasciae, muscle) under a 20 mm convex array
// spanning 60 degrees: the echo depth follows the zoom (40, 60, 80 or 100 mm), the brightness the
// gain. It honours the app's run request (live/freeze) and prints the commands it receives.
// Start: tools/probe [nt] [serial]; in the console: probe start [nt] [serial] | probe stop | probe.
package probe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UltrasoundProbe {
    public static final String HOST = "127.0.0.1";
    public static final int BEACON_PORT = 52012;
    public static final int IMAGE_PORT = 5002;
    public static final int STATUS_PORT = 5003;
    public static final int NT_PORT = 52001;
    public static final int LINES = 128;
    public static final int SAMPLES = 512;
    private static final byte[] SYNC = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
    private static final int[] DEPTH_MM = {40, 60, 80, 100};

    public static PrintStream out = System.out;
    private static UltrasoundProbe instance;

    public final String serial;
    public final boolean nt;
    public volatile boolean running = false;
    /** Gain 30..105 and zoom index 0..3 as the probe runs them. */
    public volatile int gain = 80;
    public volatile int zoom = 2;
    /** The last channel and NT commands received, in order, e.g. "channel 6", "wifi-mode 1". */
    public final List<String> commands = new ArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private volatile boolean stopped = false;
    private String lastHeader = "";

    public UltrasoundProbe(String serial) {
        this(serial, false);
    }

    public UltrasoundProbe(String serial, boolean nt) {
        this.serial = serial;
        this.nt = nt;
    }

    public static void main(String[] args) throws Exception {
        create(String.join(" ", args)).start();
        Thread.currentThread().join();
    }

    /** "[nt] [serial]", the serial "EX-32 AF0001" by default. */
    private static UltrasoundProbe create(String args) {
        boolean nt = args.equals("nt") || args.startsWith("nt ");
        String serial = (nt ? args.substring(2) : args).trim();
        return new UltrasoundProbe(serial.isEmpty() ? "EX-32 AF0001" : serial, nt);
    }

    /** The console's "probe" command. */
    public static synchronized void command(String args) throws IOException, InterruptedException {
        String[] words = args.trim().split("\\s+", 2);
        if (words[0].equals("start")) {
            if (instance == null) {
                instance = create(words.length > 1 ? words[1] : "");
                instance.start();
            }
        } else if (words[0].equals("stop")) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
        } else if (instance == null) {
            out.println("probe: stopped");
        } else {
            out.println("probe: " + instance.serial + (instance.running ? " live" : " frozen")
                    + " gain " + instance.gain + " zoom " + instance.zoom + " commands " + instance.commands);
        }
    }

    public void start() throws IOException, InterruptedException {
        listen(IMAGE_PORT, this::serveImages);
        listen(STATUS_PORT, this::serveStatus);
        listen(NT_PORT, this::serveNt);
        thread("beacon", this::beacon);
        out.println("probe: " + serial + (nt ? " (NT)" : "") + " on " + HOST + " (" + IMAGE_PORT + ", " + STATUS_PORT + ", " + NT_PORT
                + "), beacon to " + BEACON_PORT);
    }

    /** The probe goes away: beacon off, every connection closed. */
    public synchronized void stop() {
        stopped = true;
        for (ServerSocket server : servers) {
            close(server);
        }
        for (Socket client : clients) {
            close(client);
        }
        out.println("probe: stopped");
    }

    /**
     * One line of echoes: the phantom's layers lie flat below the skin, so along a line steered
     * by angle a from the array's centre a sample at depth t lies (20 + t) cos a - 20 mm deep.
     */
    public static byte[] line(int line, int zoom, int gain) {
        byte[] samples = new byte[SAMPLES];
        Random speckle = new Random(line);
        double angle = Math.toRadians(60) * (line / (LINES - 1.0) - 0.5);
        double mmPerSample = DEPTH_MM[zoom & 3] / (double) SAMPLES;
        for (int s = 0; s < SAMPLES; s++) {
            double depth = (20 + s * mmPerSample) * Math.cos(angle) - 20;
            double echo;
            if (depth < 1.5) {
                echo = 200;
            } else if (depth < 12 || (depth >= 13 && depth < 22)) {
                echo = 30 + 40 * speckle.nextDouble();
            } else if (depth < 23.5) {
                echo = 230;
            } else {
                echo = 60 + 90 * speckle.nextDouble();
            }
            echo *= Math.exp(-depth / 150) * gain / 80.0;
            samples[s] = (byte) Math.min(255, (int) echo);
        }
        return samples;
    }

    /** A whole frame, line after line. */
    public static byte[] frame(int zoom, int gain) {
        byte[] frame = new byte[LINES * SAMPLES];
        for (int i = 0; i < LINES; i++) {
            System.arraycopy(line(i, zoom, gain), 0, frame, i * SAMPLES, SAMPLES);
        }
        return frame;
    }

    private void beacon() {
        byte[] packet = new byte[96];
        packet[0] = 0x55;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) 0xFF;
        put(packet, 16, 16, "EX-32");
        if (nt) {
            packet[11] = 1; // Wi-Fi mode
            put(packet, 32, 16, "B");
            put(packet, 48, 16, serial.split(" ")[0]);
            put(packet, 64, 32, serial);
        } else {
            packet[7] = (byte) 0x80; // name and serial only
            put(packet, 32, 24, serial);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            while (!stopped) {
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(HOST), BEACON_PORT));
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            out.println("probe: beacon " + e);
        }
    }

    /** DF 5002: a frame of 525-byte sectors every 100 ms while live; the app's polls are read and dropped. */
    private void serveImages(Socket client) throws Exception {
        drain(client.getInputStream());
        OutputStream output = client.getOutputStream();
        for (int count = 0; !stopped; count++) {
            if (running) {
                int zoom = this.zoom;
                int gain = this.gain;
                byte[] frame = new byte[LINES * 525];
                for (int i = 0; i < LINES; i++) {
                    System.arraycopy(SYNC, 0, frame, i * 525, 8);
                    frame[i * 525 + 8] = (byte) (count & 0x7F);
                    frame[i * 525 + 9] = (byte) i;
                    System.arraycopy(line(i, zoom, gain), 0, frame, i * 525 + 10, SAMPLES);
                }
                output.write(frame);
            }
            Thread.sleep(100);
        }
    }

    /** DF 5003: status 5A A5 s2 s3 every 100 ms; reads headers 5A A5 b2 b3 and channel commands 5C C5. */
    private void serveStatus(Socket client) throws Exception {
        OutputStream output = client.getOutputStream();
        thread("probe-status", () -> {
            try {
                while (!stopped) {
                    output.write(new byte[] {0x5A, (byte) 0xA5, (byte) ((running ? 0x80 : 0) | zoom),
                            (byte) (Math.round((gain - 30) / 75.0 * 127) & 0x7F)});
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                close(client);
            }
        });
        DataInputStream input = new DataInputStream(client.getInputStream());
        int first = input.readUnsignedByte();
        while (!stopped) {
            int second = input.readUnsignedByte();
            if ((first == 0x5A && second == 0xA5) || (first == 0x5C && second == 0xC5)) {
                int b2 = input.readUnsignedByte();
                int b3 = input.readUnsignedByte();
                if (first == 0x5C) {
                    received("channel " + b2);
                } else {
                    // The run bit is a request only while the app counts down (bit 5 clear).
                    header((int) (b3 / 127.0 * 75 + 30 + 0.5), b2 & 3, (b2 & 0x20) == 0 ? (b2 & 0x80) != 0 : null);
                }
                first = input.readUnsignedByte();
            } else {
                first = second;
            }
        }
    }

    /**
     * NT 52001: a status block (525 bytes, byte 8 = FF) every 100 ms, followed while live by an
     * image (the status block and 128 blocks of one row each). Reads the app's 55 AA FF 00 packets:
     * 16-byte commands and 24-byte status (countdown at 14, run request at 15, gain 17, zoom 19).
     */
    private void serveNt(Socket client) throws Exception {
        OutputStream output = client.getOutputStream();
        thread("probe-nt", () -> {
            try {
                while (!stopped) {
                    byte[] status = block(0xFF, null);
                    output.write(status);
                    if (running) {
                        byte[] frame = frame(zoom, gain);
                        byte[] image = new byte[129 * 525];
                        System.arraycopy(status, 0, image, 0, 525);
                        for (int i = 0; i < LINES; i++) {
                            byte[] row = new byte[SAMPLES];
                            System.arraycopy(frame, i * SAMPLES, row, 0, SAMPLES);
                            System.arraycopy(block(i + 1, row), 0, image, (i + 1) * 525, 525);
                        }
                        output.write(image);
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                close(client);
            }
        });
        DataInputStream input = new DataInputStream(client.getInputStream());
        byte[] packet = new byte[24];
        while (!stopped) {
            input.readFully(packet, 0, 5);
            while (!(packet[0] == 0x55 && packet[1] == (byte) 0xAA && packet[2] == (byte) 0xFF && packet[3] == 0)) {
                System.arraycopy(packet, 1, packet, 0, 4);
                packet[4] = input.readByte();
            }
            int length = packet[4] == 24 ? 24 : 16;
            input.readFully(packet, 5, length - 5);
            if (length == 24) {
                header(packet[17] & 0xFF, packet[19] & 3, packet[14] != 0 ? packet[15] == 1 : null);
            } else {
                int op = packet[6] & 0xFF;
                String name = op == 0x81 ? "channel" : op == 0x82 ? "wifi-mode" : op == 0xF2 ? "boost" : op == 0x84 ? "mode" : "probe";
                received(name + " " + (packet[8] & 0xFF));
            }
        }
    }

    private byte[] block(int flag, byte[] row) {
        byte[] block = new byte[525];
        System.arraycopy(SYNC, 0, block, 0, 8);
        block[8] = (byte) flag;
        if (row != null) {
            System.arraycopy(row, 0, block, 12, SAMPLES);
        } else {
            block[22] = (byte) (running ? 1 : 0);
            block[23] = (byte) gain;
            block[24] = (byte) zoom;
        }
        return block;
    }

    private synchronized void header(int gain, int zoom, Boolean run) {
        this.gain = gain;
        this.zoom = zoom;
        if (run != null) {
            running = run;
        }
        String header = "header gain " + gain + " zoom " + zoom + (running ? " live" : " frozen");
        if (!header.equals(lastHeader)) {
            lastHeader = header;
            out.println("probe: " + header);
        }
    }

    private synchronized void received(String command) {
        commands.add(command);
        out.println("probe: " + command);
    }

    private interface Serve {
        void run(Socket client) throws Exception;
    }

    private interface Task {
        void run() throws Exception;
    }

    private void listen(int port, Serve serve) throws IOException, InterruptedException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // A probe stopped just now frees its ports once its accept threads have ended.
        for (int tries = 1; ; tries++) {
            try {
                server.bind(new InetSocketAddress(HOST, port));
                break;
            } catch (BindException e) {
                if (tries == 20) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        servers.add(server);
        thread("probe-" + port, () -> {
            while (!stopped) {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                out.println("probe: app connected on " + port);
                thread("probe-" + port + "-client", () -> {
                    try {
                        serve.run(client);
                    } finally {
                        close(client);
                    }
                });
            }
        });
    }

    private void drain(InputStream input) {
        thread("probe-drain", () -> {
            byte[] buffer = new byte[256];
            while (input.read(buffer) >= 0) {
                // polls carry nothing
            }
        });
    }

    private void thread(String name, Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // the socket closed: the app or the probe went away
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void put(byte[] packet, int offset, int length, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, packet, offset, Math.min(bytes.length, length));
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
