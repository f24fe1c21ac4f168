// Stand-in for the device's print server (part of the device, outside the app): listens on the
// local socket PrinterLocalServerSocket (through host.net.ShadowLocalSocketImpl), answers the status query 1D 99 with the 4 bytes
// [1D 99 status 00] (status bits 0x01 no paper, 0x02 cover open, 0x40 paper error), takes each job
// framed by GZIPFrame ("GZ", 4-byte length, gzip body) and prints the label it holds, one call of
// ZpPrinter's plain command format a line. The console starts one; its command is `printer`.
// Tests start their own.
package host.printer;

import host.Console;
import host.net.ShadowLocalSocketImpl;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class PrintServer implements Console.Command, AutoCloseable {
    public static final String NAME = "PrinterLocalServerSocket";
    public static final int NO_PAPER = 0x01;
    public static final int COVER_OPEN = 0x02;
    public static final int PAPER_ERROR = 0x40;
    private static final Pattern DATA = Pattern.compile("(cmd|data)=([0-9a-f]*)");

    /** The status byte of the reply to 1D 99. */
    public volatile int status;
    /** Each label received: its lines. */
    public final List<List<String>> labels = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final PrintStream out;

    public PrintServer(PrintStream out) throws IOException {
        this.out = out;
        server = ShadowLocalSocketImpl.listen(NAME);
        start(this::serve, "print-server");
    }

    /** The console's printer. main() loads the console class outside Robolectric too: none starts there. */
    public static Console.Command console() {
        if (RuntimeEnvironment.getApplication() == null) {
            return args -> { };
        }
        try {
            return new PrintServer(Console.out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** printer [paper ok|out|error] [cover open|closed]: sets the state, then prints it. */
    @Override
    public void run(String args) {
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        for (int i = 0; i + 1 < words.length; i += 2) {
            String state = words[i] + " " + words[i + 1];
            switch (state) {
                case "paper ok":
                    status &= ~(NO_PAPER | PAPER_ERROR);
                    break;
                case "paper out":
                    status = status & ~PAPER_ERROR | NO_PAPER;
                    break;
                case "paper error":
                    status = status & ~NO_PAPER | PAPER_ERROR;
                    break;
                case "cover open":
                    status |= COVER_OPEN;
                    break;
                case "cover closed":
                    status &= ~COVER_OPEN;
                    break;
                default:
                    throw new IllegalArgumentException("printer [paper ok|out|error] [cover open|closed]");
            }
        }
        out.println("<> printer: paper " + ((status & NO_PAPER) != 0 ? "out" : (status & PAPER_ERROR) != 0
                ? "error" : "ok") + ", cover " + ((status & COVER_OPEN) != 0 ? "open" : "closed") + ", "
                + labels.size() + " label(s) printed");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        try {
            while (true) {
                Socket client = server.accept();
                start(() -> session(client), "print-session");
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    /** One connection: status queries and framed jobs, until the client closes it. */
    private void session(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream reply = socket.getOutputStream();
            int first;
            while ((first = in.read()) >= 0) {
                int second = in.readUnsignedByte();
                if (first == 0x1D && second == 0x99) {
                    reply.write(new byte[]{0x1D, (byte) 0x99, (byte) status, 0});
                    reply.flush();
                } else if (first == 'G' && second == 'Z') {
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    print(new String(gunzip(body), StandardCharsets.UTF_8));
                } else {
                    out.println("<> printer: unknown data " + Integer.toHexString(first) + " "
                            + Integer.toHexString(second) + ", connection dropped");
                    return;
                }
            }
        } catch (IOException e) {
            out.println("<> printer: " + e);
        }
    }

    private void print(String job) {
        List<String> lines = Arrays.asList(job.split("\n"));
        labels.add(lines);
        StringBuilder text = new StringBuilder("<> printer: label " + labels.size() + "\n");
        for (String line : lines) {
            Matcher data = DATA.matcher(line);
            StringBuffer shown = new StringBuffer();
            while (data.find()) {
                data.appendReplacement(shown, data.group(1) + "=<" + data.group(2).length() / 2 + " bytes>");
            }
            text.append("<>   ").append(data.appendTail(shown)).append('\n');
        }
        out.print(text);
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    private static void start(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
