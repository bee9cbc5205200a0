/*
 * Local stand-in for the back end of the network-connectivity library (jp.co.lorrara), which is
 * not reachable from here. Point the library at it with the base URL baseUrl() + BASE and the
 * download URL baseUrl() + DOWNLOAD. The daily authentication check is a licence check: this
 * stand-in always answers that the key is not available.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LorraraEndpoints {

    public static final String BASE = "/lorrara";
    public static final String DOWNLOAD = BASE + "/download";
    /** The library's ping is a TCP connect to port 80 of the download host. */
    static final int PING_PORT = 80;
    static final byte[] FILE = new byte[64 * 1024];

    /** Each batch of action logs posted, a JSON array as received. */
    public final List<String> actionLogs = new CopyOnWriteArrayList<>();
    public final AtomicInteger authenticationChecks = new AtomicInteger();
    private ServerSocket ping;

    LorraraEndpoints(LocalServer server) {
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
        } catch (IOException e) {
            // already closed
        }
    }
}
