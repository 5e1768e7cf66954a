/*
 * Runs a small HTTP server with three routes: a JSON settings endpoint, a per-profile icon
 * endpoint and a fixed set of bundled static files. Each API request must carry the password
 * header, which is compared in constant time with the configured password. Settings and icon
 * changes go through the shared store, and icon cache updates are handed to the plugin as
 * main-thread tasks because requests run on a four-thread daemon pool. All responses pass through
 * one reply method that sets the content type, security and no-cache headers and then closes the
 * exchange.
 */
package com.elrono.simplemotd;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.plugin.java.JavaPlugin;

/** Password-protected web editor for MOTD lines, colors, profiles, and rotation. */
public final class WebEditor {
    private static final Gson GSON = new Gson();
    /**
     * Request body cap enforced by readLimited: 4 MiB.
     */
    private static final int MAX_BODY = 4 * 1024 * 1024;
    private final JavaPlugin plugin;
    private final SettingsStore store;
    private final File iconDirectory;
    /**
     * Kept as bytes for the constant-time comparison in authorized.
     */
    private final byte[] passwordBytes;
    /**
     * Null until start runs; stop checks it.
     */
    private HttpServer server;
    public WebEditor(JavaPlugin plugin, SettingsStore store, File iconDirectory, String password) {
        this.plugin = plugin; this.store = store; this.iconDirectory = iconDirectory;
        this.passwordBytes = password.getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Binds to the given host and port with a backlog of 16 pending connections, throwing
     * IOException if binding fails.
     */
    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 16);
        server.createContext("/api/settings", this::settings);
        server.createContext("/api/icon", this::icon);
        // The root context catches every path not claimed by the two longer API prefixes.
        server.createContext("/", this::staticFile);
        // Daemon threads do not keep the JVM alive; all four share one thread name.
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "SimpleMotd-Web"); thread.setDaemon(true); return thread;
        }));
        server.start();
    }
    /**
     * Waits up to one second for exchanges in progress, then ends the pool's threads.
     */
    public void stop() { if (server != null) { server.stop(1); ((ExecutorService) server.getExecutor()).shutdown(); } }
    /**
     * Handles GET and PUT of the whole settings document; any other method gets 405 with an Allow
     * header.
     */
    private void settings(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { unauthorized(exchange); return; }
        // GET returns the full current snapshot as JSON.
        if (exchange.getRequestMethod().equals("GET")) { json(exchange, 200, store.get()); return; }
        if (!exchange.getRequestMethod().equals("PUT")) { exchange.getResponseHeaders().set("Allow", "GET, PUT"); reply(exchange, 405, "Method not allowed", "text/plain; charset=utf-8"); return; }
        try {
            // A body over 4 MiB makes readLimited throw IllegalArgumentException, which becomes a
            // 400.
            MotdSettings settings = GSON.fromJson(new String(readLimited(exchange), StandardCharsets.UTF_8), MotdSettings.class);
            // Accepts 1 to 12 profiles; Gson returns null for an empty body, which is rejected
            // here.
            if (settings == null || settings.motds().isEmpty() || settings.motds().size() > 12) throw new IllegalArgumentException("Invalid MOTD settings");
            Set<String> ids = new HashSet<>();
            for (MotdProfile profile : settings.motds()) {
                // A malformed id throws IllegalArgumentException and so yields 400.
                UUID.fromString(profile.id());
                // Rejects duplicate ids, names over 32 characters and any line over 128
                // characters, counted in UTF-16 units.
                if (!ids.add(profile.id()) || profile.name().length() > 32 || profile.lines().stream().anyMatch(line -> line.length() > 128)) {
                    throw new IllegalArgumentException("Invalid profile data");
                }
            }
            // The snapshot taken before the update lets profiles dropped by this save be found
            // afterwards.
            MotdSettings previous = store.get();
            store.update(settings);
            for (MotdProfile profile : previous.motds()) {
                if (!ids.contains(profile.id())) {
                    // Each removed profile loses its icon file and, on the main thread, its cache
                    // entry.
                    Files.deleteIfExists(new File(iconDirectory, profile.id() + ".png").toPath());
                    plugin.getServer().getScheduler().runTask(plugin, () -> ((SimpleMotdPlugin) plugin).reloadProfileIcon(profile.id(), null));
                }
            }
            reply(exchange, 204, "", "text/plain");
        } catch (JsonParseException | IllegalArgumentException exception) {
            reply(exchange, 400, "Invalid settings", "text/plain; charset=utf-8");
        } catch (IOException exception) {
            reply(exchange, 500, "Could not save settings", "text/plain; charset=utf-8");
        }
    }
    /**
     * Handles GET, DELETE and POST for the icon of the one profile named by the id query
     * parameter.
     */
    private void icon(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) { unauthorized(exchange); return; }
        final String id;
        // Re-formatting the parsed id means the file name built from it is always a UUID followed
        // by .png; a missing id arrives as an empty string and fails here with 400.
        try { id = UUID.fromString(queryValue(exchange, "id")).toString(); }
        catch (Exception exception) { reply(exchange, 400, "Invalid profile", "text/plain; charset=utf-8"); return; }
        // Only ids of existing profiles are served; others get 404.
        MotdProfile profile = store.get().motds().stream().filter(item -> item.id().equals(id)).findFirst().orElse(null);
        if (profile == null) { reply(exchange, 404, "Profile not found", "text/plain; charset=utf-8"); return; }
        File target = new File(iconDirectory, id + ".png");
        if (exchange.getRequestMethod().equals("GET")) {
            // A file left on disk is not served while the profile's icon path is blank.
            if (profile.icon().isBlank() || !target.isFile()) { reply(exchange, 404, "No icon", "text/plain; charset=utf-8"); return; }
            reply(exchange, 200, Files.readAllBytes(target.toPath()), "image/png");
            return;
        }
        if (exchange.getRequestMethod().equals("DELETE")) {
            MotdSettings current = store.get();
            // Settings are cleared before the file is deleted, so a failed save leaves both the
            // file and the setting in place.
            try { store.update(current.withProfileIcon(id, "")); }
            catch (IOException exception) { reply(exchange, 500, "Could not save settings", "text/plain; charset=utf-8"); return; }
            Files.deleteIfExists(target.toPath());
            plugin.getServer().getScheduler().runTask(plugin, () -> ((SimpleMotdPlugin) plugin).reloadProfileIcon(id, null));
            reply(exchange, 204, "", "text/plain");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) { exchange.getResponseHeaders().set("Allow", "GET, POST, DELETE"); reply(exchange, 405, "Method not allowed", "text/plain; charset=utf-8"); return; }
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Only accepts a boundary given right after the media type, as in multipart/form-data;
            // boundary=XYZ.
            if (contentType == null || !contentType.startsWith("multipart/form-data; boundary=")) throw new IllegalArgumentException();
            // Adding 9 skips the text boundary= itself, and any quotes around the value are
            // stripped.
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            byte[] body = readLimited(exchange);
            byte[] imageBytes = multipartFile(body, boundary);
            BufferedImage source;
            // The reader is chosen from the image bytes themselves, not the declared type, and the
            // dimensions are read before the pixel data is decoded.
            try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(imageBytes))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
                if (!readers.hasNext()) throw new IllegalArgumentException();
                ImageReader reader = readers.next();
                try {
                    reader.setInput(stream, true, true);
                    int width = reader.getWidth(0), height = reader.getHeight(0);
                    // Each side must be 1 to 4096 pixels and the total at most 16,000,000 pixels,
                    // so 4000x4000 passes while 4096x4096, which is 16,777,216, is rejected.
                    if (width < 1 || height < 1 || width > 4096 || height > 4096 || (long) width * height > 16_000_000L) throw new IllegalArgumentException();
                    source = reader.read(0);
                } finally { reader.dispose(); }
            }
            if (source == null) throw new IllegalArgumentException();
            // Every upload is scaled to 64x64 ARGB with bicubic interpolation, ignoring aspect
            // ratio, and written as PNG.
            BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = icon.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(source, 0, 0, 64, 64, null);
            graphics.dispose();
            Files.createDirectories(iconDirectory.toPath());
            ImageIO.write(icon, "png", target);
            // The file is written before the settings point at it, and the cache reload is queued
            // on the main thread after both.
            store.update(store.get().withProfileIcon(id, "icons/" + id + ".png"));
            plugin.getServer().getScheduler().runTask(plugin, () -> ((SimpleMotdPlugin) plugin).reloadProfileIcon(id, target));
            json(exchange, 200, Map.of("icon", "icons/" + id + ".png"));
        } catch (IllegalArgumentException | IOException exception) {
            // Validation and I/O failures both map to the same 400 message.
            reply(exchange, 400, "Upload a valid image smaller than 4 MB", "text/plain; charset=utf-8");
        }
    }
    private String queryValue(HttpExchange exchange, String key) {
        // Uses the raw query and decodes only the matched value; the first matching key wins and a
        // missing key gives an empty string.
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].equals(key)) return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
        }
        return "";
    }
    private boolean authorized(HttpExchange exchange) {
        String supplied = exchange.getRequestHeaders().getFirst("X-SimpleMotd-Password");
        // A missing header is compared as an empty string; MessageDigest.isEqual takes time
        // independent of where the bytes differ.
        if (supplied == null) supplied = "";
        return MessageDigest.isEqual(passwordBytes, supplied.getBytes(StandardCharsets.UTF_8));
    }
    private void unauthorized(HttpExchange exchange) throws IOException {
        reply(exchange, 401, "Password required or incorrect", "text/plain; charset=utf-8");
    }
    /** Returns the content of the first multipart part, between its headers and the next boundary. */
    private byte[] multipartFile(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so binary image bytes survive the string
        // search unchanged.
        String marker = "--" + boundary, raw = new String(body, StandardCharsets.ISO_8859_1);
        // start is the first blank line, which ends the first part's headers; end is the next CRLF
        // followed by the boundary marker after it.
        int start = raw.indexOf("\r\n\r\n"), end = raw.indexOf("\r\n" + marker, start + 4);
        if (start < 0 || end < 0) throw new IllegalArgumentException();
        return raw.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }
    private byte[] readLimited(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Counts bytes as they arrive and throws once the total passes MAX_BODY, so at most
            // one buffer beyond the limit is read.
            byte[] buffer = new byte[8192]; int total = 0, count;
            while ((count = input.read(buffer)) != -1) {
                total += count; if (total > MAX_BODY) throw new IllegalArgumentException("Request too large"); output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
    private void staticFile(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) { reply(exchange, 405, "Method not allowed", "text/plain; charset=utf-8"); return; }
        // Only three paths map to bundled resources under web/; anything else is 404, so request
        // paths never name a file directly.
        String name = switch (exchange.getRequestURI().getPath()) {
            case "/", "/index.html" -> "index.html"; case "/style.css" -> "style.css"; case "/app.js" -> "app.js"; default -> null;
        };
        if (name == null) { reply(exchange, 404, "Not found", "text/plain; charset=utf-8"); return; }
        try (InputStream input = plugin.getResource("web/" + name)) {
            // A missing bundled resource throws IOException out of the handler.
            if (input == null) throw new IOException("Missing web resource " + name);
            byte[] content = input.readAllBytes();
            // The type is chosen by extension; anything that is not .css or .js is served as HTML.
            String type = name.endsWith(".css") ? "text/css; charset=utf-8" : name.endsWith(".js") ? "text/javascript; charset=utf-8" : "text/html; charset=utf-8";
            reply(exchange, 200, content, type);
        }
    }
    private void json(HttpExchange exchange, int status, Object value) throws IOException {
        reply(exchange, status, GSON.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
    private void reply(HttpExchange exchange, int status, String body, String type) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
    }
    private void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        // Every response, errors included, carries these headers.
        exchange.getResponseHeaders().set("Content-Type", type); exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        exchange.getResponseHeaders().set("Content-Security-Policy", "default-src 'self'; style-src 'self' 'unsafe-inline'; script-src 'self'; img-src 'self' data: blob:");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // A 204 must be sent with length -1, meaning no body; other statuses send a fixed length
        // and then write the body.
        if (status == 204) exchange.sendResponseHeaders(status, -1);
        else { exchange.sendResponseHeaders(status, body.length); try (OutputStream output = exchange.getResponseBody()) { output.write(body); } }
        // The body stream was already closed by try-with-resources; closing the exchange finishes
        // it, including the bodiless 204 case.
        exchange.close();
    }
}
