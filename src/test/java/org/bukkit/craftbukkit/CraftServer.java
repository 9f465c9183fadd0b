package org.bukkit.craftbukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** A server whose package has no version segment; it hands every call on to the stand-in server. */
public class CraftServer implements Server {
    private final Server server;

    /**
     * Unlike the versioned server, building this one leaves Bukkit's current server unchanged; the
     * wrapped server must not be null.
     */
    public CraftServer(Server server) {
        this.server = server;
    }

    @Override
    public PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    @Override
    public Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }
}
