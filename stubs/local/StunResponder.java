// Stand-in for a public STUN server: answers binding requests (RFC 5389) over UDP on 127.0.0.1 (a
// free port), run in-process by the tests and the host example.
package local;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Each answer carries the sender's address (XOR-MAPPED-ADDRESS) and names a second port of this
 * server (OTHER-ADDRESS, RFC 5780); a request with CHANGE-REQUEST (change port) is answered from
 * that second port. With garbage set, every request gets bytes that are not STUN.
 */
public final class StunResponder implements Closeable {
    private static final int MAGIC = 0x2112A442;
    private final DatagramSocket primary, other;
    public volatile boolean garbage;

    public StunResponder() throws java.io.IOException {
        primary = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        other = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        for (DatagramSocket socket : new DatagramSocket[] {primary, other}) {
            Thread thread = new Thread(() -> serve(socket), "stun-responder");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** host:port of the server, as a STUN test takes it. */
    public String address() {
        return "127.0.0.1:" + primary.getLocalPort();
    }

    private void serve(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
                if (packet.getLength() < 20 || in.getShort(0) != 0x0001 || in.getInt(4) != MAGIC) continue;
                if (garbage) {
                    socket.send(new DatagramPacket(new byte[] {'n', 'o', 't', ' ', 's', 't', 'u', 'n'}, 8, packet.getSocketAddress()));
                    continue;
                }
                boolean changePort = packet.getLength() >= 28 && in.getShort(20) == 0x0003 && (in.getInt(24) & 0x02) != 0;
                byte[] id = new byte[12];
                in.position(8);
                in.get(id);
                byte[] address = packet.getAddress().getAddress();
                ByteBuffer key = ByteBuffer.allocate(16).putInt(MAGIC).put(id);
                ByteBuffer out = ByteBuffer.allocate(20 + 8 + address.length + 12);
                out.putShort((short) 0x0101).putShort((short) (8 + address.length + 12)).putInt(MAGIC).put(id);
                out.putShort((short) 0x0020).putShort((short) (4 + address.length)).put((byte) 0).put((byte) (address.length == 4 ? 1 : 2));
                out.putShort((short) (packet.getPort() ^ (MAGIC >>> 16)));
                for (int i = 0; i < address.length; i++) out.put((byte) (address[i] ^ key.get(i)));
                byte[] otherAddress = InetAddress.getLoopbackAddress().getAddress();
                out.putShort((short) 0x802C).putShort((short) 8).put((byte) 0).put((byte) 1).putShort((short) other.getLocalPort()).put(otherAddress);
                DatagramSocket from = changePort ? (socket == primary ? other : primary) : socket;
                from.send(new DatagramPacket(out.array(), out.position(), packet.getSocketAddress()));
            } catch (java.io.IOException e) {
                // closed, or one bad packet
            }
        }
    }

    @Override
    public void close() {
        primary.close();
        other.close();
    }
}
