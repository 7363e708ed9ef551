/*
 * Stand-in for the shop's web services (service_annonce.php, service_evenement.php,
 * service_emploi.php), which can't be reached from here. It reads each multipart/form-data POST
 * and stores the submission under a data folder: <folder>/<service>/<n>/ holds one file per text
 * part (its value) and one folder per file part holding that file. JDK only.
 *
 * Alone: java stubs/ShopServices.java <data folder> <PKCS12 key store> <store password>
 * serves HTTP on port 80 and HTTPS on port 443.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServices {
    private static final String[] SERVICES = {"service_annonce", "service_evenement", "service_emploi"};
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Path data;
    private final HttpServer http;
    private final HttpsServer https;

    public ShopServices(Path data, int httpPort, int httpsPort, String keyStore, String password) throws Exception {
        this.data = data;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String service = path.startsWith("/") && path.endsWith(".php") ? path.substring(1, path.length() - 4) : "";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!Arrays.asList(SERVICES).contains(service)) {
            reply(exchange, 404, "no service at " + path);
        } else if (!"POST".equals(exchange.getRequestMethod()) || !type.startsWith("multipart/form-data") || !boundary.find()) {
            reply(exchange, 400, "expected a multipart/form-data POST");
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String stored;
            try {
                stored = store(service, body, boundary.group(1));
            } catch (IOException e) {
                reply(exchange, 500, "could not store the submission: " + e);
                return;
            }
            reply(exchange, 200, stored);
        }
    }

    private synchronized String store(String service, byte[] body, String boundary) throws IOException {
        Path folder = data.resolve(service);
        Files.createDirectories(folder);
        int number = 1;
        while (Files.exists(folder.resolve(String.valueOf(number)))) {
            number++;
        }
        folder = Files.createDirectory(folder.resolve(String.valueOf(number)));
        StringBuilder stored = new StringBuilder("stored " + service + "/" + number + ":");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the body starts with "--boundary"; prefixing CRLF makes every delimiter alike
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int start = indexOf(all, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(all, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(all, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headersEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    Path part = Files.createDirectory(folder.resolve(name.group(1)));
                    Files.write(part.resolve(filename.group(1)), content);
                    stored.append(" ").append(name.group(1)).append("=").append(filename.group(1))
                            .append(" (").append(content.length).append(" bytes)");
                } else {
                    Files.write(folder.resolve(name.group(1)), content);
                    stored.append(" ").append(name.group(1));
                }
            }
            start = next;
        }
        return stored.toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        new ShopServices(Path.of(args[0]), 80, 443, args[1], args[2]);
        System.out.println("shop services on ports 80 and 443, storing under " + args[0]);
    }
}
