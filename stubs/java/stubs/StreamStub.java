/*
 * Stand-in for the stream hosts that a channel's links name (the HLS, progressive and ClearKey
 * servers, and a multicast IPTV head-end): GET /streams/<name> answers the file <name> of
 * stubs/data/streams (tiny H.264 media made for this: an HLS playlist with TS segments, an MP4, a
 * ClearKey-encrypted (CENC, with a pssh) fragmented MP4, a TS for multicast, JSON channel data) as it is on disk, or 404. multicast(group,
 * port) sends udp.ts as UDP datagrams to a multicast group on this machine only (TTL 0), over
 * and over, until stopMulticast(). Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;

public final class StreamStub {
    public static final File folder = new File(StubServer.dir(), "data/streams");
    private static volatile Thread sender;

    private StreamStub() {
    }

    /** Registers /streams/ on the started servers; a second call leaves it as it is. */
    public static synchronized void register() {
        StubServer.route("/streams/", StreamStub::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            StubServer.reply(exchange, 404, "text/plain", "no such stream");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".json") ? "application/json" : "video/mp4";
        StubServer.reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** Starts sending udp.ts to group:port on this machine (7 TS packets a datagram). */
    public static synchronized void multicast(String group, int port) throws IOException {
        if (sender != null) return;
        byte[] data = Files.readAllBytes(new File(folder, "udp.ts").toPath());
        MulticastSocket socket = new MulticastSocket();
        // Time to live 0: the datagrams are looped back to this machine's members and never leave it.
        socket.setTimeToLive(0);
        InetAddress address = InetAddress.getByName(group);
        Thread thread = new Thread(() -> {
            try {
                while (sender == Thread.currentThread()) {
                    for (int offset = 0; offset < data.length; offset += 1316) {
                        socket.send(new DatagramPacket(data, offset, Math.min(1316, data.length - offset), address, port));
                        Thread.sleep(2);
                    }
                    // A pause between passes of the 10 s stream, whose timestamps start again each pass.
                    Thread.sleep(3000);
                }
            } catch (Exception stopped) {
                // The socket was closed or the thread interrupted.
            } finally {
                socket.close();
            }
        }, "multicast-sender");
        thread.setDaemon(true);
        sender = thread;
        thread.start();
    }

    public static synchronized void stopMulticast() {
        Thread thread = sender;
        sender = null;
        if (thread != null) thread.interrupt();
    }
}
