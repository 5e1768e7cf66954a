/*
 * Serves a per-profile server-list message and icon. On enable it fills in missing config
 * switches, loads the settings store, caches each profile's icon, registers the ping listener,
 * schedules rotation and starts the password-protected web editor. Each ping reads the store's
 * current snapshot, picks a profile, renders its lines into colored text components and attaches
 * the cached icon stored under that profile's id. The icon cache is shared with the editor, which
 * asks for reloads through scheduled tasks, and the rotation timer advances the active index
 * through the same store.
 */
package com.elrono.simplemotd;

import org.bstats.bukkit.Metrics;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;

/** Entry point for SimpleMotd's profile management, rendering, and web editor. */
public final class SimpleMotdPlugin extends JavaPlugin implements Listener {
    private SettingsStore settings;
    private WebEditor editor;
    private ModrinthUpdater updater;
    /**
     * Keyed by profile id and read on each ping; when a profile has no entry, the ping's icon is
     * left unchanged.
     */
    private final Map<String, CachedServerIcon> iconCache = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        boolean configChanged = false;
        // Adds the two switches to config files that lack them, defaulting to on, and saves once
        // only if either was added.
        if (!getConfig().contains("updater.enabled")) {
            getConfig().set("updater.enabled", true);
            configChanged = true;
        }
        if (!getConfig().contains("metrics.enabled")) {
            getConfig().set("metrics.enabled", true);
            configChanged = true;
        }
        if (configChanged) saveConfig();
        // The store gets both the config file path and the live configuration object.
        settings = new SettingsStore(new File(getDataFolder(), "config.yml"), getConfig());
        if (getConfig().getBoolean("metrics.enabled", true)) new Metrics(this, 35718);
        for (MotdProfile profile : settings.get().motds()) {
            // Profiles with a blank icon path get no cache entry.
            if (profile.icon().isBlank()) continue;
            File iconFile = new File(getDataFolder(), "icons/" + profile.id() + ".png");
            File previousIcon = new File(getDataFolder(), "icons/server-icon.png");
            // Copy the old shared icon into the profile's own icon file
            if (!iconFile.isFile() && profile.icon().equals("icons/server-icon.png") && previousIcon.isFile()) {
                try {
                    Files.copy(previousIcon.toPath(), iconFile.toPath());
                } catch (IOException exception) {
                    getLogger().warning("Could not migrate the previous server icon: " + exception.getMessage());
                }
            }
            // Also runs when the copy failed; reloadProfileIcon then finds no file and leaves no
            // entry.
            reloadProfileIcon(profile.id(), iconFile);
        }
        // Registers onServerPing, which relies on settings already being loaded above.
        getServer().getPluginManager().registerEvents(this, this);
        startRotation();
        String host = getConfig().getString("web.host", "127.0.0.1");
        int port = getConfig().getInt("web.port", 8765);
        String password = getConfig().getString("web.password", "");
        // A blank or missing password is replaced by 24 random bytes encoded as 32 URL-safe Base64
        // characters without padding, and saved so it stays the same across restarts.
        if (password.isBlank()) {
            byte[] secret = new byte[24];
            new SecureRandom().nextBytes(secret);
            password = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            getConfig().set("web.password", password);
            saveConfig();
        }
        // If building or starting the editor throws, the failure is only logged, and pings and
        // rotation keep running.
        try {
            editor = new WebEditor(this, settings, new File(getDataFolder(), "icons"), password);
            editor.start(host, port);
            getLogger().info("MOTD editor available at http://" + host + ":" + port);
        } catch (Exception exception) {
            getLogger().severe("Could not start the web editor: " + exception.getMessage());
        }
        if (getConfig().getBoolean("updater.enabled", true)) {
            updater = new ModrinthUpdater(this);
            updater.checkAsync();
        }
    }

    /** Stops the embedded editor and the updater. */
    @Override
    public void onDisable() {
        if (editor != null) editor.stop();
        if (updater != null) updater.stop();
    }

    /** Renders the active profile into the server-list response. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerPing(ServerListPingEvent event) {
        MotdSettings current = settings.get();
        // Picks the profile from the current snapshot, passing its rotation flag and active index.
        MotdProfile profile = current.selected(current.rotation(), current.active());
        event.motd(render(profile));
        CachedServerIcon icon = iconCache.get(profile.id());
        if (icon != null) {
            // Setting the icon may throw UnsupportedOperationException on some ping events; it is
            // ignored so the message is still sent.
            try { event.setServerIcon(icon); } catch (UnsupportedOperationException ignored) { }
        }
    }

    /** Loads or removes the cached server icon for a profile. */
    public void reloadProfileIcon(String profileId, File file) {
        // A null or non-regular file drops the profile's entry, which is how deleted icons stop
        // being sent.
        if (file == null || !file.isFile()) {
            iconCache.remove(profileId);
            return;
        }
        try {
            iconCache.put(profileId, getServer().loadServerIcon(file));
        } catch (Exception exception) {
            getLogger().warning("Could not load the icon for " + profileId + ": " + exception.getMessage());
        }
    }

    /**
     * Joins lines with newline components and reads color, gradient flag and both gradient ends at
     * the same index from five parallel lists, so each list needs at least as many entries as
     * there are lines.
     */
    private Component render(MotdProfile profile) {
        Component result = Component.empty();
        for (int index = 0; index < profile.lines().size(); index++) {
            if (index > 0) result = result.append(Component.text("\n"));
            result = result.append(renderLine(profile.lines().get(index), profile.colors().get(index),
                    profile.gradients().get(index), profile.gradientStarts().get(index), profile.gradientEnds().get(index)));
        }
        return result;
    }

    private Component renderLine(String text, String solidColor, boolean gradient, String gradientStart, String gradientEnd) {
        if (!gradient || text.isEmpty()) {
            // getRGB includes alpha, so the mask keeps only the 24 color bits; for example #FF8000
            // gives 0xFF8000.
            return Component.text(text).color(TextColor.color(Color.decode(solidColor).getRGB() & 0xFFFFFF));
        }
        // Works on code points so a character outside the basic plane gets one color instead of
        // being split into two surrogate halves.
        int[] points = text.codePoints().toArray();
        Color start = Color.decode(gradientStart);
        Color end = Color.decode(gradientEnd);
        Component result = Component.empty();
        for (int index = 0; index < points.length; index++) {
            // position runs from 0 to 1 across the text; with five code points the third gets 2/4
            // = 0.5, so from #000000 to #FF0000 its red is round(255 * 0.5) = 128. A single code
            // point takes the start color.
            float position = points.length < 2 ? 0 : (float) index / (points.length - 1);
            int red = Math.round(start.getRed() + (end.getRed() - start.getRed()) * position);
            int green = Math.round(start.getGreen() + (end.getGreen() - start.getGreen()) * position);
            int blue = Math.round(start.getBlue() + (end.getBlue() - start.getBlue()) * position);
            TextColor color = TextColor.color((red << 16) | (green << 8) | blue);
            result = result.append(Component.text(new String(Character.toChars(points[index]))).color(color));
        }
        return result;
    }

    private void startRotation() {
        // Converts seconds to ticks at 20 per second, with a floor of 5 seconds; 30 seconds gives
        // 600 ticks, used both as the first delay and as the period.
        long interval = Math.max(5, settings.intervalSeconds()) * 20L;
        // The store's lock spans the read and the write, so an editor save between them is not overwritten.
        getServer().getScheduler().runTaskTimer(this, () -> { synchronized (settings) {
            MotdSettings current = settings.get();
            // With rotation off or fewer than two profiles, the active index is left alone.
            if (!current.rotation() || current.motds().size() < 2) return;
            // Wraps to the first profile; with three profiles, index 2 moves to 0.
            int next = (current.active() + 1) % current.motds().size();
            // Keeps the profiles and icon and only replaces the active index, with rotation still
            // on.
            try { settings.update(new MotdSettings(true, next, current.motds(), current.icon())); }
            catch (Exception exception) { getLogger().warning("Could not save the active MOTD: " + exception.getMessage()); }
        } }, interval, interval);
    }
}
