/*
 * Time moves only when tick() is called, either directly by tests or every 50 ms on main's thread,
 * so task delays count calls rather than real time, unlike Paper's own tick loop.
 */
package org.bukkit.plugin.java;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.CachedServerIcon;

/** Stand-in for a Paper server with no game: loads plugins, ticks their tasks 20 times a second, takes ping and stop. */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    /** due[0] is the next tick it runs in; a period of 0 runs it once. */
    private record Task(Runnable runnable, long period, long[] due) implements BukkitTask { }

    public StandInServer(File folder) { this.folder = folder; Bukkit.setServer(this); }

    /** Loads a plugin jar (or class folder) by its plugin.yml, as Paper does, and enables it. */
    public JavaPlugin load(File source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream input = loader.findResource("plugin.yml").openStream()) { description = new PluginDescriptionFile(input); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
        // Enables the plugin at once with no onLoad call, while Paper calls each plugin's onLoad
        // before enabling any.
        plugin.setEnabled(true);
        return plugin;
    }

    /** Fires a server-list ping; returns what a client receives: the MOTD as JSON, and the icon. */
    public String ping() throws Exception {
        CachedServerIcon[] icon = {null};
        ServerListPingEvent event = new ServerListPingEvent(Component.text("A Minecraft Server")) {
            @Override public void setServerIcon(CachedServerIcon value) { icon[0] = value; }
        };
        // A handler's exception leaves ping as an InvocationTargetException and skips the later
        // handlers, while Paper logs it and goes on.
        for (Map.Entry<Listener, Method> handler : handlers) handler.getValue().invoke(handler.getKey(), event);
        return "motd: " + GsonComponentSerializer.gson().serialize(event.motd()) + "\nicon: " + (icon[0] == null ? "none" : icon[0].getData());
    }

    /** Runs the tasks due in one tick; tests call it to skip the clock. */
    public void tick() {
        List<Task> due;
        synchronized (tasks) {
            long now = ++currentTick;
            due = tasks.stream().filter(task -> task.due[0] <= now).toList();
            due.forEach(task -> task.due[0] += task.period);
            tasks.removeIf(task -> task.due[0] <= now);
        }
        due.forEach(task -> task.runnable.run());
    }

    public void stop() {
        plugins.forEach(plugin -> plugin.setEnabled(false));
        plugins.clear(); handlers.clear();
        synchronized (tasks) { tasks.clear(); }
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }

    /** Refuses an image that is not 64x64, as Paper does. */
    @Override
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null || image.getWidth() != 64 || image.getHeight() != 64) throw new IllegalArgumentException("Must be a 64x64 image");
        // Encodes the file's own bytes, so another image format is still labelled image/png, while
        // Paper re-encodes the image as PNG first.
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        return () -> data;
    }

    /** Handlers run by priority; the ping is the only event, so each takes it. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Takes only public methods, while Paper also registers a listener class's own non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, Math.max(0, period), new long[] {Math.max(1, delay)});
        synchronized (tasks) { task.due[0] += currentTick; tasks.add(task); }
        return task;
    }

    /** Starts in the current folder. Loading, ticks and commands run on one thread, as in Paper. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        File[] jars = new File("plugins").listFiles((directory, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) thread.execute(() -> run(() -> server.load(jar)));
        thread.scheduleAtFixedRate(() -> run(() -> { server.tick(); return null; }), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("stop")) { thread.submit(server::stop).get(); System.exit(0); }
            boolean ping = line.trim().equals("ping");
            thread.execute(() -> run(() -> { System.out.println(ping ? server.ping() : "Unknown command; use ping or stop"); return null; }));
        }
    }

    /** A failure on the server thread is logged and the server goes on. */
    private static void run(Callable<?> work) {
        try { work.call(); } catch (Exception exception) { Logger.getLogger("StandInServer").log(Level.SEVERE, "Error on the server thread", exception); }
    }
}
