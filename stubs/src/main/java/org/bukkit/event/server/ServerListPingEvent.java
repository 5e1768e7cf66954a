package org.bukkit.event.server;

import net.kyori.adventure.text.Component;

import org.bukkit.util.CachedServerIcon;

/** Stand-in for Paper's ServerListPingEvent. */
public class ServerListPingEvent {
    private Component motd;
    /**
     * Paper's constructors also take the client address and the player counts.
     */
    public ServerListPingEvent(Component motd) { this.motd = motd; }
    public void motd(Component motd) { this.motd = motd; }
    public Component motd() { return motd; }
    /** As in Paper, the base event takes no icon; the server's own subclass does. */
    public void setServerIcon(CachedServerIcon icon) { throw new UnsupportedOperationException(); }
}
