/*
 * A stand-in for the crag search server's autocomplete (https://27crags.com/autocomplete/search?query=...),
 * which can't be reached here. It searches the names in a TSV data file (see crags.tsv next to this file),
 * case-insensitively, and answers {"suggestions": [...]} with the fields ChooseLocationActivity reads.
 * A sector row has its own searchable_id and its crag's crag_id.
 *
 * Standalone: java stubs/org/solovyev/android/topomaker/stub/CragSearchServer.java PORT DATAFILE
 * Then point the app's "crag_search_url" preference at http://HOST:PORT/autocomplete/search?query=
 */
package org.solovyev.android.topomaker.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class CragSearchServer {

    private static final String[] FIELDS = {"searchable_id", "crag_id", "value", "location_name", "country_name", "latitude", "longitude", "path"};

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Crag search stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/autocomplete/search?query=");
    }

    /** Binds 127.0.0.1; port 0 picks a free port (see getAddress().getPort()). */
    public static HttpServer start(int port, Path data) throws IOException {
        final List<String[]> rows = Files.readAllLines(data, StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t")).collect(Collectors.toList());
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/autocomplete/search", exchange -> answer(exchange, rows));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> rows) throws IOException {
        String query = "";
        final String raw = exchange.getRequestURI().getRawQuery();
        for (String param : raw == null ? new String[0] : raw.split("&")) {
            if (param.startsWith("query=")) {
                query = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
            }
        }
        final StringBuilder json = new StringBuilder("{\"suggestions\": [");
        for (String[] row : rows) {
            if (row[2].toLowerCase(Locale.ROOT).contains(query)) {
                json.append(json.charAt(json.length() - 1) == '[' ? "{" : ", {");
                for (int i = 0; i < FIELDS.length; i++) {
                    final boolean number = i < 2 || i == 5 || i == 6; // ids, latitude and longitude
                    final String value = number ? row[i] : '"' + row[i].replace("\\", "\\\\").replace("\"", "\\\"") + '"';
                    json.append(i == 0 ? "" : ", ").append('"').append(FIELDS[i]).append("\": ").append(value);
                }
                json.append('}');
            }
        }
        final byte[] bytes = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
