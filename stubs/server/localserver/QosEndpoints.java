/*
 * Local stand-in for the QoS test servers of the measurement SDK (com.pritavex.qos), which are not
 * reachable from here. JDK only. A UDP echo on loopback port 10050, the port the SDK fixes, sends
 * each datagram back to its sender; GET /qos/download?bytes=N answers N bytes; PUT /qos/upload
 * takes its fixed-length body and answers 200. It counts the body bytes it really sends and
 * receives, which tests can give the device as its traffic counters.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public final class QosEndpoints {

    public static final String DOWNLOAD = "/qos/download";
    public static final String UPLOAD = "/qos/upload";
    static final int ECHO_PORT = 10050;

    /** Body bytes sent by downloads and received by uploads, since the server started. */
    public final AtomicLong sent = new AtomicLong();
    public final AtomicLong received = new AtomicLong();
    private DatagramSocket echo;
    private Thread echoThread;

    QosEndpoints(LocalServer server) {
        server.http.createContext(DOWNLOAD, this::download);
        server.http.createContext(UPLOAD, this::upload);
        try {
            echo = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ECHO_PORT));
            echoThread = new Thread(this::echo, "qos-echo");
            echoThread.setDaemon(true);
            echoThread.start();
        } catch (IOException e) {
            System.err.println("qos echo port " + ECHO_PORT + " not bound: " + e);
        }
    }

    private void echo() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                echo.receive(packet);
                echo.send(packet);
            }
        } catch (IOException e) {
            // closed by close()
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        long size = query != null && query.startsWith("bytes=") ? Long.parseLong(query.substring(6)) : 0;
        LocalServer.readAll(exchange.getRequestBody());
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] chunk = new byte[8192];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                int n = (int) Math.min(chunk.length, left);
                sent.addAndGet(n);
                out.write(chunk, 0, n);
            }
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            LocalServer.respond(exchange, 405, new byte[0]);
            return;
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                received.addAndGet(n);
            }
        }
        LocalServer.respond(exchange, 200, new byte[0]);
    }

    /** Closes the echo; the port is free once its thread has left the receive it was blocked in. */
    void close() {
        if (echo != null) {
            echo.close();
            try {
                echoThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
