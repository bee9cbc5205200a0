/*
 * Local stand-in for the back end of the network-connectivity library (jp.co.lorrara), which is
 * not reachable from here. Point the library at it with the base URL baseUrl() + BASE and the
 * download URL baseUrl() + DOWNLOAD. The daily authentication check is a licence check: this
 * stand-in always answers that the key is not available. The speed API (baseUrl() + SPEED) and
 * its data port serve the speed engine's replacement (stubs/native/SpmsToolsLib.c); the download
 * file also serves the speed log's lower-limit retry.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LorraraEndpoints {

    public static final String BASE = "/lorrara";
    public static final String DOWNLOAD = BASE + "/download";
    /** The library's ping is a TCP connect to port 80 of the download host. */
    static final int PING_PORT = 80;
    static final byte[] FILE = new byte[64 * 1024];
    public static final String SPEED = BASE + "/speed";
    /** What the data port sends for one download measurement. */
    static final byte[] SPEED_DOWNLOAD = new byte[4 * 1024 * 1024];

    /** Each batch of action logs posted, a JSON array as received. */
    public final List<String> actionLogs = new CopyOnWriteArrayList<>();
    public final AtomicInteger authenticationChecks = new AtomicInteger();
    private ServerSocket ping;
    /** The API key the speed API accepts: the one the library sends. */
    public volatile String speedApiKey = "YOUR_SPMS_SECRET_KEY";
    /** The speed measurements' data port, on loopback. */
    public final ServerSocket speedData;
    private final Set<String> connectionKeys = ConcurrentHashMap.newKeySet();

    LorraraEndpoints(LocalServer server) throws IOException {
        server.http.createContext(SPEED, this::speedApi);
        speedData = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread measure = new Thread(this::acceptMeasurements, "lorrara-speed");
        measure.setDaemon(true);
        measure.start();
        server.http.createContext(BASE + "/log/action", this::actionLog);
        server.http.createContext(BASE + "/log/authenticationkey", this::authenticationKey);
        server.http.createContext(DOWNLOAD, exchange -> {
            LocalServer.readAll(exchange.getRequestBody());
            LocalServer.respond(exchange, 200, FILE);
        });
        try {
            ping = new ServerSocket();
            // another server process may hold the port too; both accept
            ping.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            ping.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PING_PORT));
            Thread accept = new Thread(this::acceptPings, "lorrara-ping");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException | UnsupportedOperationException e) {
            System.err.println("lorrara ping port " + PING_PORT + " not bound: " + e);
        }
    }

    /** Keeps a JSON array of logs and answers 201 Created; anything else is refused. */
    private void actionLog(HttpExchange exchange) throws IOException {
        String body = new String(LocalServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("[") || !body.endsWith("]")) {
            LocalServer.respond(exchange, 400, new byte[0]);
            return;
        }
        actionLogs.add(body);
        LocalServer.respond(exchange, 201, new byte[0]);
    }

    /** The licence check: no key is ever available here. */
    private void authenticationKey(HttpExchange exchange) throws IOException {
        authenticationChecks.incrementAndGet();
        LocalServer.readAll(exchange.getRequestBody());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        LocalServer.respond(exchange, 200, "{\"isAvailable\":false}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The API key is the POST body. For the accepted key it answers host:port/key: the data port
     * and a new connection key, good for one measurement; any other key is refused with 401.
     */
    private void speedApi(HttpExchange exchange) throws IOException {
        String apiKey = new String(LocalServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !apiKey.equals(speedApiKey)) {
            LocalServer.respond(exchange, 401, new byte[0]);
            return;
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        connectionKeys.add(key);
        String answer = speedData.getInetAddress().getHostAddress() + ":" + speedData.getLocalPort() + "/" + key;
        LocalServer.respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One measurement a connection: the line "type key" (type 1 download, 2 upload), answered
     * "NG" for a key not given out and "OK" otherwise. A download then gets SPEED_DOWNLOAD and the
     * close; an upload is read to its end and answered with the count of bytes received.
     */
    private void acceptMeasurements() {
        while (!speedData.isClosed()) {
            try (Socket socket = speedData.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != -1 && c != '\n'; ) {
                    line.append((char) c);
                }
                String[] request = line.toString().split(" ");
                if (request.length != 2 || !connectionKeys.remove(request[1])) {
                    out.write("NG\n".getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
                if ("1".equals(request[0])) {
                    out.write(SPEED_DOWNLOAD);
                } else {
                    long received = LocalServer.readAll(in).length;
                    out.write((received + "\n").getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException e) {
                // closed by close(), or one failed measurement
            }
        }
    }

    private void acceptPings() {
        while (!ping.isClosed()) {
            try (Socket socket = ping.accept()) {
                // the connect itself is the answer
            } catch (IOException e) {
                // closed by close(), or one failed connection
            }
        }
    }

    void close() {
        try {
            if (ping != null) {
                ping.close();
            }
            speedData.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
