/*
 * Stand-in for the maker's server (apps-host.example, tracker.example, errors.example), which
 * can't be reached here. The app's URLs stay as they are: the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT send them here.
 * - GET /rkr/apps.php?p=PKG answers the apps list, read from a tab-separated file
 *   (name, link, icon URL a line), as the XML that AppsXmlDataParser reads.
 * - GET /rkr/icons/NAME serves the icons in the folder icons/ beside that file.
 * - POST to view.php, click.php and error2019.php prints one line: the endpoint and its fields.
 * Standalone: java stubs/server/makerserver/MakerServer.java PORT [apps file]
 */
package makerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MakerServer {

    /** Each post's line, as printed, for a caller in the same process. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private final Path appsFile;
    private final HttpServer server;

    public MakerServer(int port, Path appsFile) throws IOException {
        this.appsFile = appsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rkr/apps.php", this::apps);
        server.createContext("/rkr/icons/", this::icon);
        server.createContext("/rkr/view.php", this::post);
        server.createContext("/click.php", this::post);
        server.createContext("/reports/error2019.php", this::post);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void apps(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
        for (String line : Files.readAllLines(appsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length < 3) continue;
            xml.append("<app><appname>").append(escape(fields[0])).append("</appname><appurl>")
                    .append(escape(fields[1])).append("</appurl><iconurl>").append(escape(fields[2]))
                    .append("</iconurl></app>\n");
        }
        answer(exchange, 200, "text/xml; charset=utf-8", xml.append("</apps>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange exchange) throws IOException {
        Path icon = appsFile.toAbsolutePath().resolveSibling("icons")
                .resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(icon)) {
            answer(exchange, 200, "image/png", Files.readAllBytes(icon));
        } else {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void post(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + fields;
        System.out.println(line);
        posts.add(line);
        answer(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        MakerServer server = new MakerServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/server/apps.tsv"));
        System.out.println("Maker's server stand-in on 127.0.0.1:" + server.port());
    }
}
