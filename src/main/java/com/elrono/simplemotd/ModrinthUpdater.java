/*
 * Checks off the server thread whether a newer plugin version is published: checkAsync reads the
 * running version and updater.url, sends one GET, and a dependent stage parses the version list
 * and logs at most one line. The in-flight future sits in a volatile field so that stop(), called
 * from another thread, can cancel it, and the failure stage then stays silent.
 */
package com.elrono.simplemotd;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.module.ModuleDescriptor.Version;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

/** Asks Modrinth off the server thread whether a newer version of the plugin is published, and logs it. */
public final class ModrinthUpdater {
    private final JavaPlugin plugin;
    private volatile CompletableFuture<HttpResponse<String>> request;

    public ModrinthUpdater(JavaPlugin plugin) { this.plugin = plugin; }

    /** The returned future ends once the check's line, if any, is logged. */
    public CompletableFuture<Void> checkAsync() {
        String running = plugin.getDescription().getVersion();
        String base = plugin.getConfig().getString("updater.url", "https://api.modrinth.com");
        request = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(base + "/v2/project/simplemotd/version"))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "SimpleMotd/" + running).build(), HttpResponse.BodyHandlers.ofString());
        return request.thenAccept(response -> {
            // Any other status becomes an exception, so the warning below reports it instead of
            // parsing an error body.
            if (response.statusCode() != 200) throw new IllegalStateException("Modrinth answered " + response.statusCode());
            Version newest = Version.parse(running);
            // Only a strictly greater version replaces newest: on 1.0.0 with 0.9.0 and 9.9.9
            // listed, newest ends at 9.9.9, while an empty list leaves the running version.
            for (JsonElement version : JsonParser.parseString(response.body()).getAsJsonArray()) {
                Version listed = Version.parse(version.getAsJsonObject().get("version_number").getAsString());
                if (listed.compareTo(newest) > 0) newest = listed;
            }
            // Version.toString gives back the text it was parsed from, so when nothing is newer
            // the comparison is equal and nothing is logged.
            if (!newest.toString().equals(running)) plugin.getLogger().info("SimpleMotd " + newest + " is available; this server runs " + running);
        }).exceptionally(failure -> {
            // A cancel by stop() also lands here, and this check keeps it out of the log.
            if (!request.isCancelled()) plugin.getLogger().warning("Could not check for updates: " + failure.getMessage());
            return null;
        });
    }

    /** Ends a check still under way. */
    public void stop() { if (request != null) request.cancel(true); }
}
