package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the studio's server, which can't be had here. It serves /radars/app_resource.php
 * on 127.0.0.1: t=1 stores a form-posted word (w, la, lo, a, p); t=2&a=ID
 * answers the words stored for radar ID, newest first, one a line as word, latitude and
 * longitude, tab-separated. Words are kept in memory. The app reaches it through the proxy
 * settings http.proxyHost and http.proxyPort.
 * Start: java stubs/studio/StudioServer.java PORT (Ctrl-C stops it).
 */
public class StudioServer {
    private final List<Map<String, String>> words = new ArrayList<>();
    private final HttpServer server;

    public StudioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/radars/app_resource.php", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The stored words, newest first, each with every field posted.
     */
    public List<Map<String, String>> getWords() {
        synchronized (words) {
            return new ArrayList<>(words);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String type = query.getOrDefault("t", "");
        StringBuilder answer = new StringBuilder();
        int status = 200;
        if (type.equals("1") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> word = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (words) {
                words.add(0, word);
            }
            answer.append("OK");
        } else if (type.equals("2")) {
            for (Map<String, String> word : getWords()) {
                if (word.getOrDefault("a", "").equals(query.get("a"))) {
                    answer.append(word.get("w")).append('\t').append(word.get("la")).append('\t')
                            .append(word.get("lo")).append('\n');
                }
            }
        } else {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        StudioServer server = new StudioServer(Integer.parseInt(args[0]));
        System.out.println("Studio server stand-in on 127.0.0.1:" + server.getPort());
    }
}
