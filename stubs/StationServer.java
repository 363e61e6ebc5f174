/*
 * Stand-in for the radio station's servers, which can't be had here. Run it on this machine with
 *
 *     java stubs/StationServer.java stubs/songs.txt target/station.p12
 *
 * The songs file holds one "Artist - Title" a line, kept as written (a title may hold the
 * separator, or be missing after it), in the order they were played; line i was
 * played on station i mod 5, in the order of PORTS. On 127.0.0.1 each station's port serves the
 * songs it played, newest first, at /played?sid=0&type=json (a JSON array of {playedat, title})
 * and at /played.html (a page whose first font element holds three tables, the third listing the
 * songs after a header row). Port 443 serves /send_email.php over HTTPS, with the key and
 * certificate for www.station.example in the given PKCS12 key store (password "station", made by
 * the build); it takes the multipart fields name, cellphone and comment, prints each comment it
 * accepts and answers {"success":true}, or {"success":false} when a field is missing or blank.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {
    /** Mainstream, Vocal, Retro, Worship and Southern Gospel. */
    static final int[] PORTS = {8000, 8018, 8006, 8024, 8012};
    /** How long a song is taken to play, in seconds, for the playedat times. */
    static final int SONG_SECONDS = 240;

    public static void main(String[] args) throws Exception {
        List<String> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8))
            if (!line.isBlank())
                songs.add(line);
        long now = System.currentTimeMillis() / 1000;

        for (int station = 0; station < PORTS.length; station++) {
            List<String> played = new ArrayList<>();
            for (int i = station; i < songs.size(); i += PORTS.length)
                played.add(0, songs.get(i));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORTS[station]), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                if (path.equals("/played") && query != null && query.contains("type=json"))
                    answer(exchange, 200, "application/json", json(played, now));
                else if (path.equals("/played.html"))
                    answer(exchange, 200, "text/html", html(played, now));
                else
                    answer(exchange, 404, "text/plain", "not found");
            });
            server.start();
            System.out.println("Station on 127.0.0.1:" + PORTS[station] + " with " + played.size() + " songs");
        }

        char[] password = "station".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(tls));
        web.createContext("/send_email.php", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "text/plain", "POST only");
                return;
            }
            Map<String, String> fields = multipart(exchange);
            boolean complete = true;
            for (String name : List.of("name", "cellphone", "comment"))
                complete &= fields.containsKey(name) && !fields.get(name).isBlank();
            if (complete)
                System.out.println("Comment: name=" + fields.get("name") + " | cellphone="
                        + fields.get("cellphone") + " | comment=" + fields.get("comment"));
            answer(exchange, 200, "application/json", "{\"success\":" + complete + "}");
        });
        web.start();
        System.out.println("Contact form on https://127.0.0.1:443/send_email.php");
    }

    static String json(List<String> played, long now) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < played.size(); i++) {
            String title = played.get(i).replace("\\", "\\\\").replace("\"", "\\\"");
            out.append(i == 0 ? "" : ",").append("{\"playedat\":").append(now - (long) i * SONG_SECONDS)
                    .append(",\"title\":\"").append(title).append("\"}");
        }
        return out.append("]").toString();
    }

    static String html(List<String> played, long now) {
        StringBuilder out = new StringBuilder("<html><body><font face=\"arial\">"
                + "<table><tr><td>Station</td></tr></table>"
                + "<table><tr><td>Song history</td></tr></table>"
                + "<table><tr><td>Played @</td><td>Song Title</td></tr>");
        for (int i = 0; i < played.size(); i++) {
            String song = played.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            out.append("<tr><td>").append(java.time.Instant.ofEpochSecond(now - (long) i * SONG_SECONDS))
                    .append("</td><td>").append(song).append("</td></tr>");
        }
        return out.append("</table></font></body></html>").toString();
    }

    /** The fields of a multipart/form-data body, each part's value by its name. */
    static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary="))
            return fields;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split)
                continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
