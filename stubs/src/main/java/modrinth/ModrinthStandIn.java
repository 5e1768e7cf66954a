/*
 * Each version in the list carries only version_number, whereas Modrinth's own version objects
 * carry many more fields.
 */
package modrinth;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

/** Stand-in for Modrinth's API on this machine: GET /v2/project/<slug>/version lists the versions it was started with. */
public final class ModrinthStandIn {
    /** Serves on 127.0.0.1:port (0 picks a free one); other paths answer 404. */
    public static HttpServer start(int port, String slug, List<String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] list = new Gson().toJson(versions.stream().map(version -> Map.of("version_number", version)).toList()).getBytes();
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/v2/project/" + slug + "/version");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? list.length : -1);
            if (found) exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
    }
}
