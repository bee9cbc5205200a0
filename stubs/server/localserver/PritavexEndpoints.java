/*
 * Local stand-in for the back end of the measurement SDK (com.pritavex), which is not reachable
 * from here. JDK only. It serves the configuration lookup from pritavex-config.json beside this
 * file, signed with pritavex-dsc-key.pem (its certificate is pritavex-dsc-cert.pem), with
 * "${base}" replaced by the server's base URL; it stores every upload it receives in a temporary
 * folder; and its deployment-key check and registration, which are licence checks, always refuse.
 * Paths are taken from the working directory, the project's root.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public final class PritavexEndpoints {

    static final Path DIR = Paths.get("stubs", "server", "localserver");

    private final LocalServer server;
    private final PrivateKey signingKey;
    /** Where the upload sink stores each body it receives, under the file name the query gives. */
    public final Path uploads;
    /** How many licence checks it has refused. */
    public final AtomicInteger refusals = new AtomicInteger();

    PritavexEndpoints(LocalServer server) throws IOException {
        this.server = server;
        String pem = new String(Files.readAllBytes(DIR.resolve("pritavex-dsc-key.pem")), StandardCharsets.US_ASCII);
        try {
            signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        uploads = Files.createTempDirectory("pritavex-uploads");
        server.http.createContext("/config/configlookup", this::configLookup);
        server.http.createContext("/upload.php", this::upload);
        server.http.createContext("/tokenCheck.php", this::refuse);
        server.http.createContext("/register.php", this::refuse);
    }

    private void configLookup(HttpExchange exchange) throws IOException {
        byte[] body = new String(Files.readAllBytes(DIR.resolve("pritavex-config.json")), StandardCharsets.UTF_8)
            .replace("${base}", server.baseUrl()).getBytes(StandardCharsets.UTF_8);
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signingKey);
            signer.update(body);
            exchange.getResponseHeaders().set("Signature", Base64.getEncoder().encodeToString(signer.sign()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        LocalServer.respond(exchange, 200, body);
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.respond(exchange, 405, new byte[0]);
            return;
        }
        String name = "upload";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("file=")) {
                name = Paths.get(URLDecoder.decode(pair.substring(5), "UTF-8")).getFileName().toString();
            }
        }
        Files.write(uploads.resolve(name), LocalServer.readAll(exchange.getRequestBody()));
        LocalServer.respond(exchange, 200, "stored".getBytes(StandardCharsets.UTF_8));
    }

    /** A licence server that knows no key. */
    private void refuse(HttpExchange exchange) throws IOException {
        LocalServer.readAll(exchange.getRequestBody());
        refusals.incrementAndGet();
        LocalServer.respond(exchange, 403, "refused".getBytes(StandardCharsets.UTF_8));
    }

    /** Drops what the sink stored. */
    void close() {
        File[] stored = uploads.toFile().listFiles();
        for (File f : stored == null ? new File[0] : stored) {
            f.delete();
        }
        uploads.toFile().delete();
    }
}
