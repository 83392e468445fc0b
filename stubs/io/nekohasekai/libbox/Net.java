// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
// The sockets the stand-in core opens for its own tests, and a small HTTP/1.1 client over them. With
// a server, each socket is made through the platform (interface control, local DNS, connection owner)
// and listed in the server's connection table while open, its bytes counted in the traffic totals.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocketFactory;

final class Net {
    private Net() {}

    /** One connection the core opened. */
    static final class Conn implements Closeable {
        final CommandServer server;
        final String network, domain, outbound, destination;
        String id = "", source = "";
        Socket socket;
        DatagramSocket udp;
        InputStream in;
        OutputStream out;
        long length = -1;
        final AtomicLong up = new AtomicLong(), down = new AtomicLong();
        /** The counts last sent to connection clients (guarded by the server). */
        long shownUp, shownDown;
        private volatile boolean closed;

        Conn(CommandServer server, String outbound, String network, String host, InetAddress address, int port) {
            this.server = server;
            this.outbound = outbound;
            this.network = network;
            this.domain = isLiteral(host) ? "" : host;
            this.destination = new InetSocketAddress(address, port).getAddress().getHostAddress() + ":" + port;
        }

        void sent(long n) {
            up.addAndGet(n);
            if (server != null) server.uplink.addAndGet(n);
        }

        void received(long n) {
            down.addAndGet(n);
            if (server != null) server.downlink.addAndGet(n);
        }

        Connection snapshot() {
            Connection c = new Connection();
            c.id = id;
            c.network = network;
            c.source = source;
            c.destination = destination;
            c.domain = domain;
            c.outbound = outbound;
            c.upload = up.get();
            c.download = down.get();
            return c;
        }

        boolean isClosed() { return closed; }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            try {
                if (socket != null) socket.close();
                if (udp != null) udp.close();
            } catch (IOException ignored) {
                // already gone
            }
            if (server != null) server.untrack(this);
        }

        void send(DatagramPacket packet) throws IOException {
            udp.send(packet);
            sent(packet.getLength());
        }

        void receive(DatagramPacket packet) throws IOException {
            udp.receive(packet);
            received(packet.getLength());
        }
    }

    static boolean isLiteral(String host) {
        return host.matches("[0-9]+(\\.[0-9]+){3}") || host.contains(":");
    }

    static InetAddress resolve(CommandServer server, String host) throws IOException {
        if (isLiteral(host) || server == null) return InetAddress.getByName(host);
        return server.resolve(host);
    }

    static Conn tcp(CommandServer server, String outbound, String host, int port, boolean tls, int timeoutMs) throws IOException {
        InetAddress address = resolve(server, host);
        Conn conn = new Conn(server, outbound, "tcp", host, address, port);
        Socket socket = new Socket();
        try {
            if (server != null) server.control();
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            conn.source = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
            conn.socket = tls ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true) : socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        conn.in = new FilterInputStream(conn.socket.getInputStream()) {
            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) conn.received(1);
                return b;
            }

            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                int n = super.read(buffer, offset, count);
                if (n > 0) conn.received(n);
                return n;
            }
        };
        conn.out = new FilterOutputStream(conn.socket.getOutputStream()) {
            @Override public void write(int b) throws IOException {
                out.write(b);
                conn.sent(1);
            }

            @Override public void write(byte[] buffer, int offset, int count) throws IOException {
                out.write(buffer, offset, count);
                conn.sent(count);
            }
        };
        if (server != null) server.track(conn, 6, socket.getLocalAddress().getHostAddress(), socket.getLocalPort(), address.getHostAddress(), port);
        return conn;
    }

    static Conn udp(CommandServer server, String outbound, String host, int port) throws IOException {
        InetAddress address = resolve(server, host);
        Conn conn = new Conn(server, outbound, "udp", host, address, port);
        if (server != null) server.control();
        conn.udp = new DatagramSocket();
        conn.udp.connect(address, port);
        conn.source = conn.udp.getLocalAddress().getHostAddress() + ":" + conn.udp.getLocalPort();
        if (server != null) server.track(conn, 17, conn.udp.getLocalAddress().getHostAddress(), conn.udp.getLocalPort(), address.getHostAddress(), port);
        return conn;
    }

    /** Opens a connection for url and sends the request head; a body of contentLength bytes may follow. */
    static Conn request(CommandServer server, String outbound, String method, String url, long contentLength, int timeoutMs) throws IOException {
        URI uri = URI.create(url);
        String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) throw new IOException("unsupported URL: " + url);
        boolean tls = scheme.equals("https");
        int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
        Conn conn = tcp(server, outbound, uri.getHost(), port, tls, timeoutMs);
        try {
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
            String head = method + " " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + (uri.getPort() > 0 ? ":" + port : "")
                    + "\r\nUser-Agent: core-stand-in\r\nConnection: close\r\n"
                    + (contentLength >= 0 ? "Content-Length: " + contentLength + "\r\n" : "") + "\r\n";
            conn.out.write(head.getBytes(StandardCharsets.US_ASCII));
            conn.out.flush();
            return conn;
        } catch (IOException e) {
            conn.close();
            throw e;
        }
    }

    /** Reads the response head; returns the status code and keeps the body length in conn.length. */
    static int readHead(Conn conn) throws IOException {
        String status = line(conn.in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) throw new IOException("bad HTTP response: " + status);
        for (String header; !(header = line(conn.in)).isEmpty(); ) {
            int colon = header.indexOf(':');
            if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("content-length")) conn.length = Long.parseLong(header.substring(colon + 1).trim());
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad HTTP response: " + status);
        }
    }

    /** A whole small response body (up to max bytes). */
    static byte[] readBody(Conn conn, int max) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long left = conn.length >= 0 ? conn.length : Long.MAX_VALUE;
        for (int n; left > 0 && (n = conn.in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
            body.write(buffer, 0, n);
            if (body.size() > max) throw new IOException("response too large");
        }
        return body.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException(line.length() == 0 ? "connection closed before a response" : "truncated HTTP response");
            if (c != '\r') line.append((char) c);
            if (line.length() > 8192) throw new IOException("HTTP header too long");
        }
        return line.toString();
    }
}
