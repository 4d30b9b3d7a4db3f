// Stand-in for the app's servers (api.example, content.example, onboarding.example), which can't
// be had here: a local HTTPS server on port 443 that answers each path from a data file under
// server/data/ on the class path, and makes the generator's pictures. Runs point those host names
// at this machine with -Djdk.net.hosts.file=stubs/server/hosts; start() makes a certificate and
// has this JVM trust it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalApiServer {

    private static final String LOGIN = "api.example/jwtimage/verification2.php";
    private static final String GENERATE = "api.example/jwtimage/generate-image.php";

    private static boolean started;

    private LocalApiServer() {
    }

    /** Starts the server once per JVM; later calls, from any class loader, find it running. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            } catch (BindException e) {
                // Another class loader of this JVM (a Robolectric sandbox) started it and set up trust.
                started = true;
                return;
            }
            server.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
            server.createContext("/", LocalApiServer::answer);
            server.start();
            started = true;
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("local API server did not start", e);
        }
    }

    /**
     * Makes a key pair for the three host names with the JDK's keytool and makes it the JVM's
     * only trusted certificate, for HttpsURLConnection and for clients that build their own
     * SSLContext from the default trust store (android-async-http's client).
     */
    private static SSLContext trustedContext()
            throws IOException, GeneralSecurityException, InterruptedException {
        Path dir = Files.createTempDirectory("local-api");
        Path keyFile = dir.resolve("server.p12");
        Path trustFile = dir.resolve("trust.p12");
        String password = Long.toHexString(new SecureRandom().nextLong());
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=api.example",
                "-ext", "SAN=dns:api.example,dns:content.example,dns:onboarding.example",
                "-storetype", "PKCS12", "-keystore", keyFile.toString(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }

        char[] secret = password.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyFile)) {
            keys.load(in, secret);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trusted.store(out, secret);
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, secret);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        dir.toFile().deleteOnExit();
        keyFile.toFile().deleteOnExit();
        trustFile.toFile().deleteOnExit();
        return context;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String key = host + exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        byte[] body;
        if (key.equals(LOGIN) && exchange.getRequestMethod().equals("POST")) {
            try {
                body = loginAnswer(exchange.getRequestBody().readAllBytes());
            } catch (JSONException e) {
                status = 400;
                body = new byte[0];
            }
        } else if (key.equals(GENERATE)) {
            body = picture(exchange.getRequestURI().getRawQuery());
            type = "image/png";
            // The prompt page, a file:// page, reads the picture to save it as a favourite.
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        } else {
            String name = dataFile(key);
            if (name == null) {
                status = 404;
                body = new byte[0];
            } else {
                try (InputStream in = LocalApiServer.class.getResourceAsStream(name)) {
                    body = in.readAllBytes();
                }
                type = contentType(name);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The login token is made from the posted username and the time of the login. */
    private static byte[] loginAnswer(byte[] request) throws JSONException {
        String username = new JSONObject(new String(request, StandardCharsets.UTF_8)).get("username").toString();
        String token = Base64.getEncoder().encodeToString(
                ("user:" + username + ":" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The generator's picture for the query's prompt and model: a background whose colour comes
     * from the prompt and a disc whose colour and size come from the model.
     */
    private static byte[] picture(String query) throws IOException {
        String prompt = "";
        String model = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            if (parts[0].equals("prompt")) {
                prompt = value;
            } else if (parts[0].equals("model")) {
                model = value;
            }
        }
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((prompt.hashCode() & 0xffff) / 65536f, 0.6f, 0.7f));
        g.fillRect(0, 0, 256, 256);
        int size = 64 + (model.hashCode() & 0x7f);
        g.setColor(Color.getHSBColor((model.hashCode() & 0xffff) / 65536f, 0.4f, 0.95f));
        g.fillOval((256 - size) / 2, (256 - size) / 2, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * "host/path" is served by data/host/path, or by that name with ".json" or ".html" added (the
     * app's paths end in ".php" or in nothing). Only names with an extension are tried as they
     * are, so that a folder is never served.
     */
    private static String dataFile(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1);
        String[] names = last.contains(".")
                ? new String[] {key, key + ".json", key + ".html"}
                : new String[] {key + ".json", key + ".html"};
        for (String name : names) {
            if (LocalApiServer.class.getResource("/server/data/" + name) != null) {
                return "/server/data/" + name;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
