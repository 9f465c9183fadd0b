package com.mc.packetoptimizer.network;

import com.mc.packetoptimizer.PacketOptimizer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages prioritization of network packets based on game events
 * 
 * This class analyzes game events and player actions to determine which
 * packets should be prioritized for least-latency transmission.
 *
 * Priorities are refreshed every five seconds on an async thread, so per-player settings may
 * be up to one interval stale.
 */
public class PacketPrioritizer {

    private final PacketOptimizer plugin;
    private final Logger logger;
    
    // Priority task
    private BukkitTask prioritizationTask;
    
    // Priority levels (higher = more important)
    public static final int PRIORITY_CRITICAL = 3;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_NORMAL = 1;
    /**
     * Levels run from 0 to 3; shouldPrioritizePacket returns false for any other level once a
     * player has settings.
     */
    public static final int PRIORITY_LOW = 0;
    
    // Per-player priority settings
    private final Map<UUID, Map<Integer, Boolean>> playerPrioritySettings = new ConcurrentHashMap<>();
    
    // Types of packets that should always be critically prioritized
    private final Set<String> criticalPacketTypes = new HashSet<>();
    
    /**
     * Constructor
     * 
     * @param plugin The plugin instance
     */
    public PacketPrioritizer(PacketOptimizer plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        
        // Initialize critical packet types
        initCriticalPacketTypes();
        
        // Start the prioritization task
        startPrioritizationTask();
    }
    
    /**
     * Initialize packet types that should always be critically prioritized
     */
    private void initCriticalPacketTypes() {
        // Critical movement packets
        criticalPacketTypes.add("PacketPlayInFlying");
        criticalPacketTypes.add("PacketPlayInPosition");
        criticalPacketTypes.add("PacketPlayInPositionLook");
        criticalPacketTypes.add("PacketPlayInLook");
        criticalPacketTypes.add("PacketPlayOutPosition");
        
        // Critical entity packets
        criticalPacketTypes.add("PacketPlayOutEntityStatus");
        criticalPacketTypes.add("PacketPlayOutEntityMetadata");
        
        // Critical combat packets
        criticalPacketTypes.add("PacketPlayOutUpdateHealth");
        criticalPacketTypes.add("PacketPlayOutCombatEvent");
        criticalPacketTypes.add("PacketPlayInUseEntity");
        criticalPacketTypes.add("PacketPlayInUseItem");
        
        logger.info("Initialized packet prioritization with " + criticalPacketTypes.size() + " critical packet types");
    }
    
    /**
     * Start the prioritization task
     */
    private void startPrioritizationTask() {
        // Run prioritization analysis every 5 seconds asynchronously
        prioritizationTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::updatePrioritization,
            20L, // 1 second initial delay
            100L // 5 seconds between analyses
        );
    }
    
    /**
     * Stop the prioritization task
     */
    public void stopPrioritizationTask() {
        if (prioritizationTask != null) {
            prioritizationTask.cancel();
            // Clearing the reference makes repeated stop calls harmless.
            prioritizationTask = null;
        }
    }
    
    /**
     * Update packet prioritization based on game state
     */
    private void updatePrioritization() {
        // Perform analysis of game state and update priorities
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            
            // Make sure player has priority settings
            Map<Integer, Boolean> playerSettings = playerPrioritySettings.computeIfAbsent(playerId, 
                k -> new ConcurrentHashMap<>());
            
            // Analyze player's current activities to determine priorities
            updatePlayerPrioritization(player, playerSettings);
        }
        
        // Clean up settings for offline players
        Set<UUID> onlinePlayers = new HashSet<>();
        // The online set is taken in a second pass, so a player who joins between the two loops is
        // kept without settings until the next run.
        for (Player player : Bukkit.getOnlinePlayers()) {
            onlinePlayers.add(player.getUniqueId());
        }
        
        // Entries for players no longer online are dropped, so the map only holds recently seen
        // players.
        playerPrioritySettings.keySet().removeIf(playerId -> !onlinePlayers.contains(playerId));
    }
    
    /**
     * Update prioritization for an individual player
     * 
     * @param player The player to analyze
     * @param settings The player's priority settings map to update
     */
    private void updatePlayerPrioritization(Player player, Map<Integer, Boolean> settings) {
        // Critical packets are always prioritized
        settings.put(PRIORITY_CRITICAL, true);
        
        // Analyze player's current state
        boolean isInCombat = player.getNoDamageTicks() > 0;
        // Compares squared speed to avoid a square root; 0.3 squared corresponds to about 0.55
        // blocks per tick.
        boolean isMovingFast = player.getVelocity().lengthSquared() > 0.3;
        // Above 150 ms, normal-priority packets lose their prioritization; low priority is always
        // false either way.
        boolean hasHighPing = player.getPing() > 150;
        
        // High priority if in combat or moving fast
        settings.put(PRIORITY_HIGH, isInCombat || isMovingFast);
        
        // For players with high ping, normal packets are no longer prioritized
        if (hasHighPing) {
            settings.put(PRIORITY_NORMAL, false);
            settings.put(PRIORITY_LOW, false);
        } else {
            settings.put(PRIORITY_NORMAL, true);
            settings.put(PRIORITY_LOW, false);
        }
    }
    
    /**
     * Check if a packet should be prioritized
     * 
     * @param playerId The player UUID
     * @param packetType The packet type
     * @param priorityLevel The priority level of the packet
     * @return True if the packet should be prioritized
     */
    public boolean shouldPrioritizePacket(UUID playerId, String packetType, int priorityLevel) {
        // Always prioritize critical packet types
        if (criticalPacketTypes.contains(packetType)) {
            // Listed packet types bypass per-player settings and are prioritized even for unknown
            // players.
            return true;
        }
        
        // Get player priority settings
        Map<Integer, Boolean> settings = playerPrioritySettings.get(playerId);
        if (settings == null) {
            // Players not yet analyzed, such as those who just joined, get only high and critical
            // levels prioritized.
            return priorityLevel >= PRIORITY_HIGH;
        }
        
        // Return setting for this priority level, defaulting to false for unknown levels
        return settings.getOrDefault(priorityLevel, false);
    }
    
    /**
     * Get the priority level for a packet type
     * 
     * @param packetType The packet type
     * @return The priority level
     */
    public int getPacketPriorityLevel(String packetType) {
        // Critical packets get highest priority
        if (criticalPacketTypes.contains(packetType)) {
            // Only the listed types are ever critical; every other name, including null-free
            // unknown ones, maps to normal.
            return PRIORITY_CRITICAL;
        }
        
        // All other packets get normal priority by default
        return PRIORITY_NORMAL;
    }
}
