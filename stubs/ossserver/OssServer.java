// Stand-in for the OSS object-storage server (a server that cannot be had here), run as its own
// program on loopback: `tools/oss-server [port] [dir]`. It speaks the part of the OSS REST API that
// the OSS SDK's uploads use, path style (/bucket/key): put, get and head an object; initiate, upload
// parts of, complete and abort a multipart upload. Objects are kept as files under dir/bucket/key.
// Requests are not authenticated.
package ossserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssServer {
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

    private final File root;
    private final ServerSocket server;
    /** uploadId → (part number → bytes) */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public OssServer(int port, File root) throws IOException {
        this.root = root;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** One HTTP/1.1 exchange a connection: the request line, headers and body, then the response. */
    private static final class Exchange {
        String method;
        URI uri;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        OutputStream out;
    }

    public static void main(String[] args) throws IOException {
        OssServer server = new OssServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                new File(args.length > 1 ? args[1] : "target/oss"));
        server.start();
        System.out.println("OSS stand-in on http://127.0.0.1:" + server.getPort() + ", objects in " + server.root);
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "oss-server");
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Exchange exchange = new Exchange();
            String[] request = line(in).split(" ");
            exchange.method = request[0];
            exchange.uri = URI.create(request[1]);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                exchange.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
            exchange.body = new byte[Integer.parseInt(exchange.headers.getOrDefault("content-length", "0"))];
            in.readFully(exchange.body);
            exchange.out = s.getOutputStream();
            handle(exchange);
        } catch (Exception e) {
            System.out.println("!! " + e);
        }
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    public File objectFile(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    private void handle(Exchange exchange) throws IOException {
        try {
            String path = exchange.uri.getRawPath();
            String[] parts = path.substring(1).split("/", 2);
            // A bucket-only request, such as a listing, gets 400 here though OSS serves it, and
            // buckets need not exist first, where OSS answers NoSuchBucket.
            if (parts.length < 2 || parts[1].isEmpty()) {
                error(exchange, 400, "InvalidObjectName", "a request names /bucket/key");
                return;
            }
            String bucket = URLDecoder.decode(parts[0], "UTF-8");
            String key = URLDecoder.decode(parts[1], "UTF-8");
            Map<String, String> query = query(exchange.uri.getRawQuery());
            File file = objectFile(bucket, key);
            byte[] body = exchange.body;
            String method = exchange.method;
            boolean forbidOverwrite = "true".equalsIgnoreCase(exchange.headers.get("x-oss-forbid-overwrite"));
            System.out.println(method + " " + exchange.uri);
            if (method.equals("POST") && query.containsKey("uploads")) {
                if (forbidOverwrite && file.exists()) {
                    error(exchange, 409, "FileAlreadyExists", "the object exists");
                    return;
                }
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, new TreeMap<>());
                xml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("PUT") && query.containsKey("uploadId")) {
                TreeMap<Integer, byte[]> upload = uploads.get(query.get("uploadId"));
                if (upload == null) {
                    error(exchange, 404, "NoSuchUpload", "no such upload");
                    return;
                }
                // Any integer is accepted as part number, where OSS allows only 1 to 10000; a
                // missing or non-numeric one gives 500 through the catch below.
                upload.put(Integer.parseInt(query.get("partNumber")), body);
                exchange.responseHeaders.put("ETag", etag(body));
                respond(exchange, 200, new byte[0], null);
            } else if (method.equals("POST") && query.containsKey("uploadId")) {
                TreeMap<Integer, byte[]> upload = uploads.remove(query.get("uploadId"));
                if (upload == null) {
                    error(exchange, 404, "NoSuchUpload", "no such upload");
                    return;
                }
                if (forbidOverwrite && file.exists()) {
                    error(exchange, 409, "FileAlreadyExists", "the object exists");
                    return;
                }
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                // Only the PartNumber values in the body are read; unlike OSS, listed ETags and
                // the part order go unchecked, and a number listed twice is appended twice.
                Matcher matcher = PART.matcher(new String(body, StandardCharsets.UTF_8));
                while (matcher.find()) {
                    byte[] part = upload.get(Integer.parseInt(matcher.group(1)));
                    if (part == null) {
                        error(exchange, 400, "InvalidPart", "part " + matcher.group(1) + " was not uploaded");
                        return;
                    }
                    whole.write(part);
                }
                // The ETag is the MD5 of the joined bytes, while OSS gives multipart objects an
                // ETag that is not their MD5.
                String etag = write(file, whole.toByteArray());
                xml(exchange, "<CompleteMultipartUploadResult><Location>" + path + "</Location><Bucket>" + bucket
                        + "</Bucket><Key>" + key + "</Key><ETag>" + etag + "</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE") && query.containsKey("uploadId")) {
                // Aborting an unknown upload still gives 204 here, where OSS answers 404
                // NoSuchUpload.
                uploads.remove(query.get("uploadId"));
                respond(exchange, 204, null, null);
            } else if (method.equals("PUT")) {
                if (forbidOverwrite && file.exists()) {
                    error(exchange, 409, "FileAlreadyExists", "the object exists");
                    return;
                }
                // Content-MD5, Content-Type and x-oss-meta headers of the request are not checked
                // or kept, unlike OSS.
                exchange.responseHeaders.put("ETag", write(file, body));
                respond(exchange, 200, new byte[0], null);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (!file.isFile()) {
                    error(exchange, 404, "NoSuchKey", "no such key");
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.responseHeaders.put("ETag", etag(data));
                // Range and conditional headers are ignored and the type is always
                // application/octet-stream, unlike OSS; a HEAD reply also carries Content-Length
                // 0, not the object's size, since respond counts only the body it sends.
                respond(exchange, 200, method.equals("GET") ? data : null, "application/octet-stream");
            } else {
                error(exchange, 405, "MethodNotAllowed", method + " is not supported here");
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return etag(data);
    }

    private static String etag(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void xml(Exchange exchange, String xml) throws IOException {
        respond(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8),
                "application/xml");
    }

    private static void error(Exchange exchange, int status, String code, String message) throws IOException {
        respond(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    private static void respond(Exchange exchange, int status, byte[] body, String type) throws IOException {
        Map<String, String> headers = exchange.responseHeaders;
        headers.put("x-oss-request-id", UUID.randomUUID().toString());
        if (type != null) {
            headers.put("Content-Type", type);
        }
        headers.put("Content-Length", String.valueOf(body == null ? 0 : body.length));
        headers.put("Connection", "close");
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        exchange.out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            exchange.out.write(body);
        }
        exchange.out.flush();
    }
}
