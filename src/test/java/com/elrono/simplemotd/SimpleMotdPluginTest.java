/*
 * Runs each scenario end to end. start writes config.yml with a free editor port, the password and
 * the updater address; a fresh StandInServer then loads the built plugin from target/classes, and
 * the tests drive it through ping, tick and HTTP requests. Binary data travels as ISO-8859-1
 * strings, and every test must call start because @AfterEach stops the server it made.
 */
package com.elrono.simplemotd;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.imageio.ImageIO;

import modrinth.ModrinthStandIn;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the stand-in server enabling the real plugin from target/classes. */
class SimpleMotdPluginTest {
    @TempDir Path folder;
    StandInServer server;
    int port;
    String password = "secret", updaterUrl = "http://127.0.0.1:9"; // port 9 refuses at once: no check leaves this machine
    /**
     * Random profile ids keep icon file names apart within a test.
     */
    final String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString();

    /**
     * Disables the plugin, which closes its editor port and clears its tasks before the next test.
     */
    @AfterEach
    void stop() { server.stop(); }

    /** Starts with a free editor port, the password, the updater's address and the given config.yml lines. */
    JavaPlugin start(String config) throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so that
        // the editor can bind it.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // bStats registers but never sends.
        Files.writeString(Files.createDirectories(folder.resolve("plugins/bStats")).resolve("config.yml"), "enabled: false\n");
        Files.writeString(file("config.yml"), "web: {port: " + port + ", password: " + password + "}\nupdater: {url: '" + updaterUrl + "'}\n" + config);
        return restart();
    }

    /**
     * Loads the plugin again over the same folder, so files saved by the last run are read back;
     * target/classes must hold the built plugin and its plugin.yml.
     */
    JavaPlugin restart() throws Exception {
        if (server != null) server.stop();
        server = new StandInServer(folder.toFile());
        return server.load(new File("target/classes"));
    }

    /**
     * Creating icons also creates the data folder, and the name resolves beside icons:
     * file("icons/x.png") gives plugins/SimpleMotd/icons/x.png.
     */
    Path file(String name) throws Exception { return Files.createDirectories(folder.resolve("plugins/SimpleMotd/icons")).resolveSibling(name); }

    String config() throws Exception { return Files.readString(file("config.yml")); }

    /** A profile as JSON, which is also YAML. */
    static String profile(String id, String line, String icon) {
        // Quotes are swapped after formatting, so the id, line and icon must not contain a quote.
        return "{'id': '%s', 'lines': ['%s'], 'colors': ['#FF8800'], 'gradients': [false], 'gradientStarts': ['#000000'], 'gradientEnds': ['#FF0000'], 'icon': '%s'}"
                .formatted(id, line, icon).replace('\'', '"');
    }

    /** A PNG, one character a byte. */
    static String png(int width, int height) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", output);
        // ISO-8859-1 maps each byte from 0 to 255 to one character and back, so writing or sending
        // the string with the same charset restores the PNG bytes.
        return output.toString(ISO_8859_1);
    }

    HttpResponse<String> send(String method, String path, String body) throws Exception {
        // Every request carries the password and a multipart content type with boundary XyZ, even
        // GET and JSON PUT; answers are decoded as ISO-8859-1, so a served icon compares byte for
        // byte.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("X-SimpleMotd-Password", password)
                .header("Content-Type", "multipart/form-data; boundary=XyZ").method(method, HttpRequest.BodyPublishers.ofString(body, ISO_8859_1)).build(),
                HttpResponse.BodyHandlers.ofString(ISO_8859_1));
    }

    @Test
    void startMakesAPasswordThatStaysAndAddsTheSwitches() throws Exception {
        // '' is YAML for an empty password, which the test expects the plugin to replace with a
        // 32-character one.
        password = "''";
        String made = start("").getConfig().getString("web.password");
        assertEquals(32, made.length());
        assertTrue(config().contains("password: " + made) && config().contains("enabled: true\nmetrics:\n  enabled: true"), config());
        // A restart must read the saved password back instead of making a new one.
        assertEquals(made, restart().getConfig().getString("web.password"));
    }

    @Test
    void pingSendsSolidAndGradientLinesAndTheIcon() throws Exception {
        Files.writeString(file("icons/" + a + ".png"), png(64, 64), ISO_8859_1);
        start("motds: [{id: " + a + ", lines: [Hi, abc], colors: ['#FF8800', '#FFFFFF'], gradients: [false, true],"
                + " gradientStarts: ['#000000', '#000000'], gradientEnds: ['#000000', '#FF0000'], icon: icons/" + a + ".png}]");
        // The answer holds the MOTD as Adventure JSON and the icon as a data URL, or none.
        String answer = server.ping();
        // Three characters from #000000 to #FF0000 give red 0, 128, 255.
        for (String part : List.of("#FF8800\",\"text\":\"Hi", "black\",\"text\":\"a", "#800000\",\"text\":\"b", "#FF0000\",\"text\":\"c", "icon: data:image/png;base64,")) {
            assertTrue(answer.contains(part), answer);
        }
    }

    @Test
    void startCopiesTheSharedIconToEachProfileThatNamesIt() throws Exception {
        Files.writeString(file("icons/server-icon.png"), png(64, 64), ISO_8859_1);
        start("motds: [" + profile(a, "A", "icons/server-icon.png") + "]");
        // The copy under the profile's own id must exist on disk, and the ping serves it.
        assertTrue(Files.isRegularFile(file("icons/" + a + ".png")) && server.ping().contains("icon: data:image/png"));
    }

    @Test
    void rotationStepsAfterTheIntervalWrapsAndStaysWhenOff() throws Exception {
        // An interval under 5 s is raised to 5 s, 100 ticks.
        String profiles = "interval: 1\nactive: 1\nmotds: [" + profile(a, "First", "") + ", " + profile(b, "Second", "") + "]";
        // Starting at active 1 shows Second; the test expects the 100th tick to step past the last
        // profile back to First and to save active: 0.
        start("rotation: true\n" + profiles);
        for (int tick = 0; tick < 99; tick++) server.tick();
        assertTrue(server.ping().contains("Second"));
        server.tick();
        assertTrue(server.ping().contains("First") && config().contains("active: 0"));
        // start rewrites config.yml and restarts, so the tick count begins again; with rotation
        // off, 200 ticks still show Second.
        start("rotation: false\n" + profiles);
        for (int tick = 0; tick < 200; tick++) server.tick();
        assertTrue(server.ping().contains("Second"));
    }

    @Test
    void editorServesThePageAndNothingElse() throws Exception {
        start("");
        // Only the page's three files answer 200; config.yml must not be served.
        for (String path : List.of("/", "/app.js", "/style.css")) assertEquals(200, send("GET", path, "").statusCode(), path);
        assertEquals(404, send("GET", "/config.yml", "").statusCode());
    }

    @Test
    void settingsApiChecksThePasswordAndTheDataThenSaves() throws Exception {
        Files.writeString(file("icons/" + b + ".png"), png(64, 64), ISO_8859_1);
        start("motds: [" + profile(a, "First", "") + ", " + profile(b, "Second", "icons/" + b + ".png") + "]");
        assertTrue(send("GET", "/api/settings", "").body().contains(b));
        // The PUT keeps only profile a, renamed; the top-level icon it leaves out becomes empty
        // through MotdSettings.
        assertEquals(204, send("PUT", "/api/settings", "{\"rotation\": true, \"motds\": [" + profile(a, "Renamed", "") + "]}").statusCode());
        assertTrue(config().contains("Renamed") && config().contains("rotation: true") && !config().contains(b), config());
        // Dropping profile b must also delete b's icon file.
        assertFalse(Files.exists(file("icons/" + b + ".png")));
        // A profile with no id is refused, not failed on, and nothing is saved.
        assertEquals(400, send("PUT", "/api/settings", "{\"motds\": [{\"name\": \"x\"}]}").statusCode());
        // A wrong password gets 401, and config.yml still holds the last good save, so neither
        // refused request wrote anything.
        password = "wrong";
        assertEquals(401, send("GET", "/api/settings", "").statusCode());
        assertTrue(config().contains("Renamed"));
    }

    @Test
    void iconApiScalesAnUploadServesAndDeletesIt() throws Exception {
        start("motds: [" + profile(a, "A", "") + "]");
        // A multipart body with one part named file; the PNG bytes go between this header and the
        // closing boundary.
        String path = "/api/icon?id=" + a, head = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"\r\n\r\n";
        assertEquals(200, send("POST", path, head + png(10, 30) + "\r\n--XyZ--\r\n").statusCode());
        BufferedImage stored = ImageIO.read(file("icons/" + a + ".png").toFile());
        // The 10x30 upload must be stored at 64x64, the only size loadServerIcon accepts.
        assertEquals(List.of(64, 64), List.of(stored.getWidth(), stored.getHeight()));
        assertEquals(Files.readString(file("icons/" + a + ".png"), ISO_8859_1), send("GET", path, "").body());
        // One tick runs the server-thread work before config.yml and the ping are checked.
        server.tick();
        assertTrue(config().contains("icon: icons/" + a + ".png") && server.ping().contains("icon: data:image/png"));
        assertEquals(204, send("DELETE", path, "").statusCode());
        server.tick();
        // After the delete and a tick, the icon must be gone from the API, the disk and the ping.
        assertTrue(send("GET", path, "").statusCode() == 404 && !Files.exists(file("icons/" + a + ".png")) && server.ping().endsWith("icon: none"));
        assertEquals(400, send("POST", path, head + "not an image\r\n--XyZ--").statusCode());
    }

    @Test
    void updateCheckLogsOnlyANewerVersion() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // StreamHandler buffers its output, so the log is flushed before each read.
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger("SimpleMotd");
        logger.addHandler(handler);
        // One server lists 0.9.0 and 9.9.9, the other only 1.0.0, the version the test expects the
        // plugin to run.
        HttpServer newer = ModrinthStandIn.start(0, "simplemotd", List.of("0.9.0", "9.9.9")), same = ModrinthStandIn.start(0, "simplemotd", List.of("1.0.0"));
        updaterUrl = "http://127.0.0.1:" + newer.getAddress().getPort();
        JavaPlugin plugin = start("");
        // Polls for up to 100 times 50 ms, since the check that enabling starts runs on another
        // thread.
        for (int wait = 0; wait < 100 && !log.toString().contains("9.9.9"); wait++) { Thread.sleep(50); handler.flush(); }
        assertTrue(log.toString().contains("SimpleMotd 9.9.9 is available; this server runs 1.0.0"), log.toString());
        // Only the in-memory config changes, and checkAsync reads it on each call; join waits
        // until the logging stage has run.
        plugin.getConfig().set("updater.url", "http://127.0.0.1:" + same.getAddress().getPort());
        new ModrinthUpdater(plugin).checkAsync().join();
        handler.flush();
        assertFalse(log.toString().contains("1.0.0 is available"), log.toString());
        logger.removeHandler(handler); newer.stop(0); same.stop(0);
    }

    @Test
    void metricsRegister() throws Exception {
        start("");
        // The test expects bStats to write serverUuid into its config even with sending disabled.
        assertTrue(Files.readString(folder.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
    }

    @Test
    void stopClosesTheEditor() throws Exception {
        start("");
        assertEquals(200, send("GET", "/", "").statusCode());
        server.stop();
        // The editor's port must refuse connections now; the second stop in @AfterEach finds no
        // plugins left.
        assertThrows(ConnectException.class, () -> send("GET", "/", ""));
    }
}
