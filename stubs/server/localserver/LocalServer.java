/*
 * Local stand-in for the back ends of the two embedded SDKs, which are not reachable from here.
 * JDK only; it listens on loopback, on ports chosen at start. Run it alone with
 * `java -cp target/classes localserver.LocalServer`, or start it in-process from a test.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {

    public final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final LorraraEndpoints lorrara;
    public final PritavexEndpoints pritavex;
    public final QosEndpoints qos;

    public LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(executor);
        lorrara = new LorraraEndpoints(this);
        pritavex = new PritavexEndpoints(this);
        qos = new QosEndpoints(this);
        http.start();
    }

    /** The base of every HTTP endpoint, such as http://127.0.0.1:41234 */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        lorrara.close();
        pritavex.close();
        qos.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer();
        System.out.println("local server at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
