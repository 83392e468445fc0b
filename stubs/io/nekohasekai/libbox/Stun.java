// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
// The STUN test: a binding request (RFC 5389, over UDP) gives the external address and the round
// trip. When the server names another address of its own (OTHER-ADDRESS, RFC 5780), the NAT is
// probed with its help: mapping by asking that other port, filtering by asking for the answer to come
// from it (CHANGE-REQUEST, change port). Values: 0 unknown, 1 endpoint independent, 2 address
// dependent, 3 address and port dependent. Phases: 0 binding, 1 NAT mapping, 2 NAT filtering.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

final class Stun {
    static final int MAGIC = 0x2112A442;
    private final CommandServer server;
    private String outbound;
    private volatile Net.Conn conn;
    private volatile boolean canceled;
    private final SecureRandom random = new SecureRandom();

    Stun(CommandServer server, String outbound) {
        this.server = server;
        this.outbound = outbound == null ? "" : outbound;
    }

    void cancel() {
        canceled = true;
        Net.Conn c = conn;
        if (c != null) c.close();
    }

    /** One answer: the mapped address, the server's other address (or null), and the round trip. */
    record Answer(InetSocketAddress mapped, InetSocketAddress other, long nanos) {}

    void run(String server, STUNTestHandler handler) {
        try {
            int colon = server.lastIndexOf(':');
            boolean hasPort = colon > 0 && server.indexOf(':') == colon || server.startsWith("[") && server.contains("]:");
            String host = hasPort ? server.substring(0, colon).replace("[", "").replace("]", "") : server;
            int port = hasPort ? Integer.parseInt(server.substring(colon + 1)) : 3478;
            if (this.server != null) outbound = this.server.direct(outbound);
            conn = Net.udp(this.server, outbound, host, port);
            if (canceled) conn.close();
            InetSocketAddress target = new InetSocketAddress(InetAddress.getByName(conn.destination.substring(0, conn.destination.lastIndexOf(':'))), port);
            Answer first = ask(target, false, 3);
            if (first == null) throw new IOException("no answer from " + server);
            STUNTestResult result = new STUNTestResult();
            result.setExternalAddr(text(first.mapped));
            result.setLatencyMs((int) Math.max(1, first.nanos / 1_000_000));
            progress(handler, 0, result);
            if (first.other != null) {
                result.setNATTypeSupported(true);
                // Ask the other port of the server too: the same mapping means it does not depend on where to.
                conn.udp.disconnect();
                Answer second = ask(new InetSocketAddress(target.getAddress(), first.other.getPort()), false, 2);
                result.setNATMapping(second == null ? 0 : second.mapped.equals(first.mapped) ? 1 : 3);
                progress(handler, 1, result);
                // An answer sent from the other port gets in only if filtering lets in what was not asked.
                Answer changed = ask(target, true, 2);
                result.setNATFiltering(changed != null ? 1 : 3);
                progress(handler, 2, result);
            }
            if (canceled) return;
            if (this.server != null) this.server.log(CommandServer.INFO, "stun: external address " + result.getExternalAddr() + ", " + result.getLatencyMs() + " ms");
            handler.onResult(result);
        } catch (Exception e) {
            if (!canceled) handler.onError("stun: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            if (conn != null) conn.close();
        }
    }

    private void progress(STUNTestHandler handler, int phase, STUNTestResult result) {
        if (canceled) return;
        STUNTestProgress progress = new STUNTestProgress();
        progress.setPhase(phase);
        progress.setExternalAddr(result.getExternalAddr());
        progress.setLatencyMs(result.getLatencyMs());
        progress.setNATMapping(result.getNATMapping());
        progress.setNATFiltering(result.getNATFiltering());
        handler.onProgress(progress);
    }

    private static String text(InetSocketAddress address) {
        String host = address.getAddress().getHostAddress();
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    /** Sends a binding request (tries times, 500 ms apart) and returns the answer, or null without one. */
    private Answer ask(InetSocketAddress target, boolean changePort, int tries) throws IOException {
        byte[] id = new byte[12];
        random.nextBytes(id);
        ByteBuffer request = ByteBuffer.allocate(changePort ? 28 : 20);
        request.putShort((short) 0x0001).putShort((short) (changePort ? 8 : 0)).putInt(MAGIC).put(id);
        if (changePort) request.putShort((short) 0x0003).putShort((short) 4).putInt(0x02);
        byte[] buffer = new byte[1500];
        for (int i = 0; i < tries; i++) {
            long start = System.nanoTime();
            conn.send(new DatagramPacket(request.array(), request.capacity(), target));
            conn.udp.setSoTimeout(500);
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    conn.receive(packet);
                    Answer answer = parse(Arrays.copyOf(buffer, packet.getLength()), id, System.nanoTime() - start);
                    if (answer != null) return answer;
                }
            } catch (SocketTimeoutException e) {
                // try again
            }
        }
        return null;
    }

    /** The answer in a response to the request with this id; null for a packet meant for another. */
    private static Answer parse(byte[] data, byte[] id, long nanos) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        if (data.length < 20 || in.getInt(4) != MAGIC || (data[0] & 0xC0) != 0) throw new IOException("bad response: not a STUN message");
        if (!Arrays.equals(Arrays.copyOfRange(data, 8, 20), id)) return null;
        int type = in.getShort(0) & 0xFFFF;
        if (type == 0x0111) throw new IOException("server answered with an error");
        if (type != 0x0101) throw new IOException("bad response: message type " + Integer.toHexString(type));
        InetSocketAddress mapped = null, plain = null, other = null;
        for (int at = 20; at + 4 <= data.length; ) {
            int kind = in.getShort(at) & 0xFFFF, length = in.getShort(at + 2) & 0xFFFF;
            if (at + 4 + length > data.length) throw new IOException("bad response: truncated attribute");
            if (kind == 0x0020) mapped = address(data, at + 4, true, id);
            else if (kind == 0x0001) plain = address(data, at + 4, false, id);
            else if (kind == 0x802C || kind == 0x0005) other = address(data, at + 4, false, id);
            at += 4 + (length + 3) / 4 * 4;
        }
        if (mapped == null) mapped = plain;
        if (mapped == null) throw new IOException("bad response: no mapped address");
        return new Answer(mapped, other, nanos);
    }

    private static InetSocketAddress address(byte[] data, int at, boolean xor, byte[] id) throws IOException {
        int family = data[at + 1];
        int size = family == 1 ? 4 : family == 2 ? 16 : -1;
        if (size < 0 || at + 4 + size > data.length) throw new IOException("bad response: bad address attribute");
        int port = ((data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF)) ^ (xor ? MAGIC >>> 16 : 0);
        byte[] key = ByteBuffer.allocate(16).putInt(MAGIC).put(id).array();
        byte[] raw = Arrays.copyOfRange(data, at + 4, at + 4 + size);
        if (xor) for (int i = 0; i < size; i++) raw[i] ^= key[i];
        return new InetSocketAddress(InetAddress.getByAddress(raw), port);
    }
}
