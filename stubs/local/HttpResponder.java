// Stand-in for the web servers a VPN core reaches in its URL tests and network quality tests: a small
// HTTP/1.1 server on 127.0.0.1 (a free port), run in-process by the tests and the host example.
package local;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Paths: /config (a network quality test config naming /small, /large and /upload on this server),
 * /small (a short body), /large (an endless download, until the client closes), /upload (takes a
 * body of any size), /generate_204 (no content), /delay/MS (no content after MS milliseconds);
 * anything else is 404. One request per connection.
 */
public final class HttpResponder implements Closeable {
    private final ServerSocket socket;
    /** Requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();

    public HttpResponder() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "http-responder");
        accept.setDaemon(true);
        accept.start();
    }

    /** The URL of a path on this server, e.g. url("/config"). */
    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread serve = new Thread(() -> serve(client), "http-responder-connection");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            String[] request = line(in).split(" ");
            long length = 0;
            for (String header; !(header = line(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) length = Long.parseLong(header.substring(15).trim());
            }
            String path = request.length > 1 ? request[1] : "/";
            requests.incrementAndGet();
            if (path.equals("/config")) {
                respond(out, 200, "{\"version\":1,\"urls\":{\"small_https_download_url\":\"" + url("/small") + "\",\"large_https_download_url\":\""
                        + url("/large") + "\",\"https_upload_url\":\"" + url("/upload") + "\"}}");
            } else if (path.equals("/small")) {
                respond(out, 200, "x");
            } else if (path.equals("/large")) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (1L << 40) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                byte[] chunk = new byte[65536];
                while (true) out.write(chunk);
            } else if (path.equals("/upload")) {
                byte[] chunk = new byte[65536];
                for (int n; length > 0 && (n = in.read(chunk, 0, (int) Math.min(chunk.length, length))) > 0; ) length -= n;
                respond(out, 200, "");
            } else if (path.equals("/generate_204") || path.startsWith("/delay/")) {
                if (path.startsWith("/delay/")) Thread.sleep(Long.parseLong(path.substring(7)));
                out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                respond(out, 404, "not found");
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the client went away
        }
    }

    private static void respond(OutputStream out, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + bytes.length
                + "\r\nContent-Type: " + (body.startsWith("{") ? "application/json" : "text/plain") + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
