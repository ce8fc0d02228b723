/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * The S3 image store: objects under "<bucket>/<key>", PUT as the AWS Android SDK 2.2.22 sends it
 * (Expect: 100-continue, a plain or an aws-chunked body) and GET. It listens on a raw socket because
 * the SDK reads the reply header "ETag" by its exact spelling (backend-contract.md 4.1).
 */
package com.rentetia.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ObjectStore {

    public static class Blob {
        public final byte[] bytes;
        public final String contentType;

        Blob(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final Map<String, Blob> blobs = new HashMap<>();

    /** The object at "<bucket>/<key>", or null. */
    public synchronized Blob get(String path) {
        return blobs.get(path);
    }

    /**
     * Stores the object. A profile picture "<bucket>/<userId>/mobile/img600.jpg" is also stored as the
     * 300, 120 and 60 sizes the app reads (the same bytes: no scaling here).
     */
    public synchronized void put(String path, byte[] bytes, String contentType) {
        if (contentType == null || !contentType.startsWith("image/")) {
            contentType = path.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
        }
        blobs.put(path, new Blob(bytes, contentType));
        if (path.matches("[^/]+/\\d+/mobile/img600\\.jpg")) deriveProfileSizes(path.substring(0, path.indexOf("/mobile/")));
    }

    /** Copies "<bucket>/<userId>/mobile/img600.jpg" to img300, img120 and img60 (userId alone: any bucket). */
    public synchronized void deriveProfileSizes(String bucketAndUser) {
        for (Map.Entry<String, Blob> e : new HashMap<>(blobs).entrySet()) {
            String p = e.getKey();
            if (p.endsWith("/" + bucketAndUser + "/mobile/img600.jpg") || p.equals(bucketAndUser + "/mobile/img600.jpg")) {
                String base = p.substring(0, p.length() - "img600.jpg".length());
                for (String size : new String[]{"img300.jpg", "img120.jpg", "img60.jpg"}) blobs.put(base + size, e.getValue());
            }
        }
    }

    void listen(String host, int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "backend-s3");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "backend-s3-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** One request per connection (answered with Connection: close). */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            String method = request[0], path = objectPath(request[1], headers.get("host"));
            if (method.equals("PUT")) {
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"))
                        ? chunks(in, false) : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String encoding = headers.getOrDefault("content-encoding", "");
                if (encoding.contains("aws-chunked") || headers.getOrDefault("x-amz-content-sha256", "").startsWith("STREAMING-")) {
                    body = chunks(new java.io.ByteArrayInputStream(body), true);
                }
                put(path, body, headers.get("content-type"));
                reply(out, "200 OK", "ETag: \"" + Store.hex(MessageDigest.getInstance("MD5").digest(body)) + "\"\r\n", new byte[0], false);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                Blob blob = get(path);
                if (blob == null) {
                    reply(out, "404 Not Found", "Content-Type: text/plain\r\n", "no such object\n".getBytes(StandardCharsets.US_ASCII), false);
                } else {
                    reply(out, "200 OK", "Content-Type: " + blob.contentType + "\r\n", blob.bytes, method.equals("HEAD"));
                }
            } else {
                reply(out, "405 Method Not Allowed", "", new byte[0], false);
            }
        } catch (Exception e) {
            // a broken upload is dropped with its connection
        }
    }

    /** "<bucket>/<key>" from a path-style path, or from a virtual-host style Host "<bucket>.<host>". */
    private static String objectPath(String target, String host) {
        String path = target.replaceFirst("^https?://[^/]*", "");
        int q = path.indexOf('?');
        path = java.net.URLDecoder.decode(q < 0 ? path : path.substring(0, q), StandardCharsets.UTF_8).substring(1);
        String name = host == null ? "" : host.replaceFirst(":\\d+$", "");
        boolean virtualHost = name.contains(".") && !name.matches("[\\d.]+") && !name.startsWith("s3");
        return virtualHost ? name.substring(0, name.indexOf('.')) + "/" + path : path;
    }

    private static void reply(OutputStream out, String status, String headers, byte[] body, boolean head) throws IOException {
        String head0 = "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head0.getBytes(StandardCharsets.US_ASCII));
        if (!head) out.write(body);
        out.flush();
    }

    /** Reads "<hex size>[;extensions]\r\n<bytes>\r\n" chunks up to the size-0 chunk (HTTP chunked or aws-chunked). */
    private static byte[] chunks(InputStream in, boolean aws) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String header = line(in);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            body.write(in.readNBytes(size));
            line(in);
        }
        if (!aws) {
            while (!line(in).isEmpty()) {
                // trailers
            }
        }
        return body.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) break;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
