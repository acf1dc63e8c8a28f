package cn.ralnolor.xiaozhi;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The computer side of the Wi-Fi remote (WifiRemoteService's protocol) at 10.86.0.1, reached
 * without leaving the test JVM's loopback: install() answers every datagram of this JVM in memory
 * (no broadcast is ever sent), and a SOCKS answer routes TCP for 10.86.0.1:8944 to a loopback
 * TLS server with the test certificate.
 */
final class WifiPeer implements Closeable {
    static final String HOST = "10.86.0.1";
    /**
     * The most recently constructed peer, read by Datagrams on the client's thread; null after
     * close(), so discovery datagrams then go unanswered.
     */
    private static volatile WifiPeer current;
    private static boolean installed;

    final String fingerprint;
    /**
     * Fixed for this peer's lifetime: pairing hands it out and auth accepts only it, so a new
     * WifiPeer rejects tokens issued by an earlier one.
     */
    final String token = WifiProtocol.random();
    /**
     * Payloads of type-2 frames, with the type byte stripped, in arrival order, for tests to take.
     */
    final BlockingQueue<byte[]> pointer = new LinkedBlockingQueue<>();
    /** When set, the confirmation carries this code instead of the computed one. */
    volatile String confirmCode;
    /**
     * Port 0 picks a free port on loopback; the client reaches it only through the SOCKS route set
     * up in the constructor.
     */
    private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    /**
     * Captured at construction so select() can delegate every other URI and close() can restore
     * it.
     */
    private final ProxySelector previous = ProxySelector.getDefault();

    /** Datagram sockets of this JVM: every sent datagram stays here, nothing reaches a network. */
    static synchronized void install() {
        if (installed) return;
        // The JDK allows the factory once per JVM and throws SocketException, an IOException, if
        // one is already set; that is swallowed. Only sockets created after this call use
        // Datagrams.
        try { DatagramSocket.setDatagramSocketImplFactory(Datagrams::new); } catch (IOException alreadySet) {}
        installed = true;
    }

    WifiPeer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = WifiPeer.class.getResourceAsStream("/tls/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        // Only the first alias is used; the DER encoding of its certificate yields the fingerprint
        // announced in discovery and pairing replies.
        Certificate leaf = store.getCertificate(store.aliases().nextElement());
        fingerprint = WifiProtocol.sha(leaf.getEncoded());
        int port = server.getLocalPort();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return "socket".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                        ? List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)))
                        : previous.select(uri);
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
        // The accept loop runs on its own thread until the server socket closes.
        new Thread(this::accept, "WifiPeer").start();
        // Set last, so datagrams are answered only once the server, the proxy route and the accept
        // thread are in place.
        current = this;
    }

    /** Ends every open session, as a computer that drops off the network. */
    void hangUp() throws IOException { for (Socket socket : sessions) socket.close(); }

    @Override public void close() {
        // Cleared first so no discovery reply is produced during teardown; closing the server
        // makes accept() throw and end its thread, and hangUp() ends the session threads' reads.
        current = null;
        ProxySelector.setDefault(previous);
        try { server.close(); hangUp(); } catch (IOException ignored) {}
    }

    private byte[] discovery(byte[] request) throws Exception {
        JSONObject json = new JSONObject(new String(request, StandardCharsets.UTF_8));
        // Any other service yields null, and Datagrams.send then drops the datagram without a
        // reply; invalid JSON or a missing nonce throws, and that is swallowed there too.
        if (!"ralnolor-wifi-discover".equals(json.optString("service"))) return null;
        return new JSONObject().put("service", "ralnolor-wifi").put("version", 1)
                .put("nonce", json.getString("nonce")).put("port", WifiProtocol.PORT)
                .put("fingerprint", fingerprint).put("name", "测试电脑").toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Recorded before the session thread starts, so hangUp() can close it even during
                // the handshake.
                sessions.add(socket);
                new Thread(() -> session(socket), "WifiPeerSession").start();
            } catch (IOException closed) { return; }
        }
    }

    private void session(Socket socket) {
        try {
            // The client's JDK speaks SOCKS5 on the raw connection first, so that exchange must
            // finish before TLS is layered on the same socket.
            socks(socket);
            // autoClose is true, so closing the TLS socket also closes the raw one; host and port
            // here only name the peer for the layered socket.
            SSLSocket tls = (SSLSocket) TestServers.context().getSocketFactory()
                    .createSocket(socket, HOST, WifiProtocol.PORT, true);
            // Server mode must be set before the first read, because that read starts the
            // handshake.
            tls.setUseClientMode(false);
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            while (true) {
                byte[] frame = WifiProtocol.read(in);
                // An empty frame throws at frame[0] and ends the session like any read failure.
                if (frame[0] == 2) { pointer.add(Arrays.copyOfRange(frame, 1, frame.length)); continue; }
                // Frames other than types 1 and 2 are skipped without a reply.
                if (frame[0] != 1) continue;
                JSONObject message = WifiProtocol.message(frame);
                String type = message.optString("type");
                if ("pair".equals(type)) {
                    send(out, new JSONObject().put("type", "pair").put("version", 1)
                            .put("fingerprint", fingerprint).put("name", "测试电脑"));
                    String code = WifiProtocol.code(message.getString("device"), fingerprint, message.getString("nonce"));
                    // The computed code comes from the request's device and nonce plus this
                    // fingerprint; a set confirmCode replaces it, so a test can send a code that
                    // does not match.
                    send(out, new JSONObject().put("type", "paired").put("token", token)
                            .put("code", confirmCode != null ? confirmCode : code));
                } else if ("auth".equals(type)) {
                    // Only this peer's own token passes; anything else, a missing token included,
                    // gets an error message and the session stays open.
                    send(out, token.equals(message.optString("token")) ? new JSONObject().put("type", "auth").put("ok", true)
                            : new JSONObject().put("type", "error").put("error", "电脑不认识这个配对"));
                } else if ("hello".equals(type)) {
                    send(out, new JSONObject().put("type", "hello").put("version", 1).put("computer", "测试电脑")
                            .put("touchpad", true).put("drag", false).put("hotkeys", false)
                            .put("actions", new JSONArray().put(new JSONObject().put("id", "volume_up").put("label", "音量 +"))));
                }
            }
        } catch (Exception ended) {
            // The loop has no other exit: EOF, a closed socket or a malformed message lands here
            // and closes the raw socket.
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    private static void send(OutputStream out, JSONObject message) throws IOException {
        WifiProtocol.write(out, WifiProtocol.json(message));
    }

    /** Answers the SOCKS5 greeting and connect request that the JDK sends for the proxy above. */
    private static void socks(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // SOCKS5 greeting: a version byte, a method count, then that many methods, all ignored;
        // the reply 5,0 selects no authentication.
        in.read();
        in.readFully(new byte[in.read()]);
        out.write(new byte[]{5, 0});
        // Connect request header: version, command, reserved, address type.
        byte[] head = new byte[4];
        in.readFully(head);
        in.readFully(new byte[(head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.read()) + 2]);
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** A datagram socket whose sends are answered by the current peer from 10.86.0.1:8944. */
    private static final class Datagrams extends DatagramSocketImpl {
        /**
         * Filled by send() and drained by receive(), so a reply waits until the caller receives
         * it.
         */
        private final BlockingQueue<DatagramPacket> replies = new LinkedBlockingQueue<>();
        private int timeout;

        @Override protected void create() {}
        /**
         * Nothing is bound; the socket just reports local port 1.
         */
        @Override protected void bind(int port, InetAddress address) { localPort = 1; }
        @Override protected void send(DatagramPacket packet) throws IOException {
            WifiPeer peer = current;
            // With no current peer the datagram vanishes, as on a network where nobody answers.
            if (peer == null) return;
            try {
                // Only the packet's own slice of its buffer is parsed.
                byte[] reply = peer.discovery(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                        packet.getOffset() + packet.getLength()));
                if (reply != null) replies.add(new DatagramPacket(reply, reply.length, InetAddress.getByName(HOST), WifiProtocol.PORT));
            } catch (Exception malformed) {}
        }
        @Override protected void receive(DatagramPacket packet) throws IOException {
            DatagramPacket reply;
            // An SO_TIMEOUT of 0 waits indefinitely, as on a real socket; otherwise, once that
            // many milliseconds pass, an empty queue gives null.
            try { reply = replies.poll(timeout == 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS); }
            catch (InterruptedException interrupted) { throw new InterruptedIOException(); }
            if (reply == null) throw new SocketTimeoutException();
            // Fills the caller's buffer at its offset and sets length, source address and port, as
            // a network receive would.
            System.arraycopy(reply.getData(), 0, packet.getData(), packet.getOffset(), reply.getLength());
            packet.setLength(reply.getLength());
            packet.setAddress(reply.getAddress());
            packet.setPort(reply.getPort());
        }
        @Override protected int peek(InetAddress address) { throw new UnsupportedOperationException(); }
        @Override protected int peekData(DatagramPacket packet) { throw new UnsupportedOperationException(); }
        @Override protected void setTTL(byte ttl) {}
        @Override protected byte getTTL() { return 1; }
        @Override protected void setTimeToLive(int ttl) {}
        @Override protected int getTimeToLive() { return 1; }
        @Override protected void join(InetAddress address) {}
        @Override protected void leave(InetAddress address) {}
        @Override protected void joinGroup(SocketAddress address, NetworkInterface network) {}
        @Override protected void leaveGroup(SocketAddress address, NetworkInterface network) {}
        @Override protected void close() {}
        /**
         * Only SO_TIMEOUT is kept; other options are ignored and read back as null.
         */
        @Override public void setOption(int id, Object value) { if (id == SO_TIMEOUT) timeout = (Integer) value; }
        @Override public Object getOption(int id) { return id == SO_TIMEOUT ? timeout : null; }
    }
}
