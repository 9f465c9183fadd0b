package com.mc.packetoptimizer.utils;

import com.mc.packetoptimizer.PacketOptimizer;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Provides integration with GeyserMC to detect Bedrock players
 * 
 * This class is responsible for detecting if a player is using Bedrock Edition
 * through GeyserMC.
 *
 * Geyser is reached only by reflection, so the plugin loads with or without it present.
 */
public class GeyserSupport {

    private final PacketOptimizer plugin;
    private final Logger logger;
    
    // Cache of known Bedrock players
    private final Set<UUID> cachedBedrockPlayers = new HashSet<>();
    
    // GeyserMC API instance (initialized if Geyser is available)
    private Object geyserApi = null;
    
    // Flag indicating if Geyser is detected
    private boolean geyserDetected = false;
    
    // Methods from Geyser API (stored as reflection objects)
    private Method isBedrockPlayerMethod = null;
    
    /**
     * Constructor
     * 
     * @param plugin The plugin instance
     */
    public GeyserSupport(PacketOptimizer plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        
        // Try to initialize Geyser support
        initGeyserSupport();
    }
    
    /**
     * Initialize GeyserMC support if available
     */
    private void initGeyserSupport() {
        // Check if GeyserMC is present
        if (Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null) {
            // The flag is set before API access and reset if reflection fails, leaving detection
            // off.
            logger.info("GeyserMC detected! Enabling Bedrock player support.");
            geyserDetected = true;
            
            try {
                // Get access to the Geyser API using reflection
                // This avoids direct dependency on Geyser
                Class<?> geyserApiClass = Class.forName("org.geysermc.api.Geyser");
                Method getApiMethod = geyserApiClass.getDeclaredMethod("api");
                // api() is static, so it is invoked with a null target.
                geyserApi = getApiMethod.invoke(null);
                
                // Get the method to check if a player is Bedrock
                isBedrockPlayerMethod = geyserApi.getClass().getMethod("isBedrockPlayer", UUID.class);
                
                logger.info("Successfully connected to Geyser API for Bedrock player detection.");
            } catch (Exception e) {
                logger.warning("Found GeyserMC plugin, but failed to access its API: " + e.getMessage());
                logger.warning("Bedrock player detection will be limited.");
                // Any reflection failure disables detection entirely, so every player then counts
                // as Java.
                geyserDetected = false;
            }
        } else {
            logger.info("GeyserMC not detected. Bedrock player support disabled.");
        }
    }
    
    /**
     * Check if GeyserMC is detected and available
     * 
     * @return True if GeyserMC is detected, false otherwise
     */
    public boolean isGeyserDetected() {
        // All three must hold; a partial setup counts as not detected.
        return geyserDetected && geyserApi != null && isBedrockPlayerMethod != null;
    }
    
    /**
     * Check if a player is connecting from Bedrock Edition via Geyser
     * 
     * @param playerId The player's UUID
     * @return True if the player is from Bedrock, false otherwise
     */
    public boolean isBedrockPlayer(UUID playerId) {
        if (!isGeyserDetected()) {
            return false;
        }
        
        // Check cache first
        if (cachedBedrockPlayers.contains(playerId)) {
            // Cached players stay Bedrock until clearCacheForPlayer is called, so the API is not
            // queried again.
            return true;
        }
        
        try {
            // Use reflection to call the API method
            boolean isBedrockPlayer = (Boolean) isBedrockPlayerMethod.invoke(geyserApi, playerId);
            
            // Cache the result if true
            if (isBedrockPlayer) {
                cachedBedrockPlayers.add(playerId);
            }
            
            return isBedrockPlayer;
        } catch (Exception e) {
            logger.warning("Error checking if player is from Bedrock: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if a player is connecting from Bedrock Edition via Geyser
     * 
     * @param player The player instance
     * @return True if the player is from Bedrock, false otherwise
     */
    public boolean isBedrockPlayer(Player player) {
        return isBedrockPlayer(player.getUniqueId());
    }
    
    /**
     * Clear cache entry for a player who has disconnected
     * 
     * @param playerId The player's UUID
     */
    public void clearCacheForPlayer(UUID playerId) {
        // Must be called on disconnect, otherwise the cache keeps stale UUIDs.
        cachedBedrockPlayers.remove(playerId);
    }
    
    /**
     * Count the currently online Bedrock players
     * 
     * @return Number of online Bedrock players
     */
    public int getBedrockPlayerCount() {
        if (!isGeyserDetected()) {
            return 0;
        }
        
        int count = 0;
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each uncached Java player triggers a reflective call on every count.
            if (isBedrockPlayer(player.getUniqueId())) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Get the number of Java Edition players
     * 
     * @return Number of online Java Edition players
     */
    public int getJavaPlayerCount() {
        // If detection is off, every online player counts as Java.
        return Bukkit.getOnlinePlayers().size() - getBedrockPlayerCount();
    }
}
