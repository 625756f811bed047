// Stand-in for the servers behind the fixed *.example host names that code reaches over a raw Socket
// (a hand-written HTTP request to port 80), which the HTTP proxy setting of ExampleHosts does not
// reach. One local SOCKS server on 127.0.0.1 takes those connections: the JVM's default ProxySelector
// is set to send socket connections for the registered host names to it and leaves every other
// connection to the selector it had, so no host name in the code changes and nothing else is routed.
// It reads the HTTP request and answers 200 with the body that the host's handler gives.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SocketHosts {
    /** Answers one request: its path with the query and its body give the response body. */
    public interface Handler {
        String answer(String path, String body) throws IOException;
    }

    private static ServerSocket server;
    private static final Map<String, Handler> hosts = new ConcurrentHashMap<>();

    private SocketHosts() {
    }

    /** Starts the server once per JVM and routes socket connections for the registered names to it. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Proxy socks = new Proxy(Proxy.Type.SOCKS, server.getLocalSocketAddress());
        ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "socket".equals(uri.getScheme()) && hosts.containsKey(uri.getHost()) ? List.of(socks) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                others.connectFailed(uri, address, e);
            }
        });
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> connect(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static void serve(String host, Handler handler) {
        start();
        hosts.put(host, handler);
    }

    private static void connect(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // SOCKS 5: the greeting (version, methods) is answered with "no authentication"; the
            // CONNECT request names the host (address type 3), which the reply accepts or refuses.
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            // The version byte and the offered methods are read but never checked, and no
            // authentication is always chosen, where a SOCKS 5 server answers 0xFF when it accepts
            // none of the offered methods.
            out.write(new byte[] {5, 0});
            in.readFully(new byte[3]);
            Handler handler = null;
            // A CONNECT that names an IPv4 or IPv6 address, not a host name, is refused with reply
            // 4 and its address bytes stay unread, where a SOCKS 5 server would connect to it.
            if (in.readUnsignedByte() == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                in.readUnsignedShort();
                handler = hosts.get(new String(name, StandardCharsets.ISO_8859_1));
            }
            out.write(new byte[] {5, (byte) (handler == null ? 4 : 0), 0, 1, 0, 0, 0, 0, 0, 0});
            if (handler == null) {
                return;
            }
            // HTTP: the request line, the headers up to a blank line, then Content-Length bytes.
            String path = line(in).split(" ")[1];
            int length = 0;
            // Only Content-Length gives the body, so a chunked request body, which HTTP/1.1
            // servers must accept, is not read, and every method gets the same 200 answer.
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            byte[] answer = handler.answer(path, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (IOException e) {
            // The client went away; it sees the failure itself.
        }
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed in a line");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
