package com.mc.packetoptimizer.listeners;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.compression.CompressionManager;
import com.mc.packetoptimizer.utils.LatencyTracker;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listener for player-related events
 *
 * Registration is deferred to a scheduled task, while unregistration happens immediately on
 * quit.
 */
public class PlayerListener implements Listener {
    private final PacketOptimizer plugin;
    
    /**
     * Constructor for PlayerListener
     * 
     * @param plugin The plugin instance
     */
    public PlayerListener(PacketOptimizer plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Handle player join events
     * 
     * @param event The player join event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Register the player with the compression manager
        final CompressionManager compressionManager = plugin.getCompressionManager();
        final LatencyTracker latencyTracker = plugin.getLatencyTracker();
        
        // Delay registration slightly to ensure player is fully loaded
        new BukkitRunnable() {
            @Override
            public void run() {
                // Skip a player who left before this ran; the quit was handled already
                if (!player.isOnline()) {
                    return;
                }
                
                // Register the player with the compression manager
                compressionManager.registerPlayer(player);
                
                // Start tracking latency for this player
                latencyTracker.startTracking(player);
                
                // Log registration
                plugin.getLogger().fine("Player registered for packet optimization: " + player.getName());
            }
        }.runTaskLater(plugin, 20L); // 1 second delay (20 ticks)
        
        // Tell the player about packet optimization when compression is enabled
        if (plugin.getConfigManager().isCompressionEnabled()) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Only message players who are still online
                    if (player.isOnline()) {
                        player.sendMessage("§a[PacketOptimizer] §fThis server uses packet optimization to reduce latency.");
                        player.sendMessage("§a[PacketOptimizer] §fUse §e/po ping §fto check your current latency.");
                    }
                }
            }.runTaskLater(plugin, 40L); // 2 second delay
        }
    }
    
    /**
     * Handle player quit events
     * 
     * @param event The player quit event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Unregister the player from the compression manager
        plugin.getCompressionManager().unregisterPlayer(player);
        
        // Stop tracking latency for this player
        plugin.getLatencyTracker().stopTracking(player);
        
        // Forget whether the player was on Bedrock
        plugin.getGeyserSupport().clearCacheForPlayer(player.getUniqueId());
        
        // Log unregistration
        plugin.getLogger().fine("Player unregistered from packet optimization: " + player.getName());
    }
}
