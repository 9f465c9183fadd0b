/*
 * Selects one shared compression handler by name and inserts it into the Netty pipeline of each
 * registered player. initialize reads the config and calls setAlgorithm, which stores the choice,
 * saves it back to the config and re-injects the handler into every channel recorded so far.
 * registerPlayer reaches a player's Channel by reflection from the server-side player object,
 * records it by UUID and injects the handler. unregisterPlayer and shutdown take the handler out
 * again. Until an algorithm has been selected, registration does nothing, so initialize has to run
 * before players join if they are to get a handler.
 */
package com.mc.packetoptimizer.compression;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.compression.algorithms.DefaultCompressor;
import com.mc.packetoptimizer.compression.algorithms.FastCompressor;
import com.mc.packetoptimizer.compression.algorithms.UltraCompressor;
import com.mc.packetoptimizer.config.ConfigManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CompressionManager {
    private final PacketOptimizer plugin;
    private final Logger logger;
    /**
     * Keys are lowercase names. Each value is a single handler instance that is added to every
     * player's pipeline at once, which is why PacketHandler is marked sharable.
     */
    private final Map<String, PacketHandler> compressors;
    /**
     * Holds the channel found at registration for each player UUID. An entry stays until
     * unregisterPlayer or shutdown removes it.
     */
    private final Map<UUID, Channel> playerChannels;
    
    /**
     * Stays null until setAlgorithm succeeds. While it is null, registration and injection return
     * early and getCurrentAlgorithm reports "none".
     */
    private PacketHandler currentCompressor;
    
    public CompressionManager(PacketOptimizer plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.compressors = new HashMap<>();
        this.playerChannels = new HashMap<>();
        
        // Register compression algorithms
        compressors.put("default", new DefaultCompressor());
        compressors.put("fast", new FastCompressor());
        compressors.put("ultra", new UltraCompressor());
    }
    
    /**
     * Initialize the compression system
     */
    public void initialize() {
        ConfigManager configManager = plugin.getConfigManager();
        
        // Returning here leaves no algorithm selected, so registerPlayer later skips every player.
        if (!configManager.isCompressionEnabled()) {
            logger.info("Packet compression is disabled in config.");
            return;
        }
        
        String algorithmName = configManager.getCompressionAlgorithm();
        // The fallback always succeeds because "default" is registered in the constructor, and its
        // save writes "default" over the invalid name in the config.
        if (!setAlgorithm(algorithmName)) {
            logger.warning("Invalid compression algorithm in config: " + algorithmName);
            logger.warning("Defaulting to 'default' algorithm.");
            setAlgorithm("default");
        }
        
        logger.info("Compression manager initialized with algorithm: " + algorithmName);
    }
    
    /**
     * Set the compression algorithm
     * 
     * @param algorithmName Name of the algorithm to use
     * @return True if successful, false if algorithm not found
     */
    public boolean setAlgorithm(String algorithmName) {
        if (!compressors.containsKey(algorithmName.toLowerCase())) {
            return false;
        }
        
        currentCompressor = compressors.get(algorithmName.toLowerCase());
        
        // Update config
        ConfigManager configManager = plugin.getConfigManager();
        configManager.setCompressionAlgorithm(algorithmName);
        // Each successful call saves the config, including the call from initialize with the value
        // it has just read.
        configManager.save();
        
        // Inject to existing player channels
        for (Map.Entry<UUID, Channel> entry : playerChannels.entrySet()) {
            injectPlayerChannel(entry.getValue());
        }
        
        logger.info("Compression algorithm set to: " + algorithmName);
        return true;
    }
    
    /**
     * Get the current compression algorithm
     * 
     * @return Current algorithm name
     */
    public String getCurrentAlgorithm() {
        if (currentCompressor == null) {
            return "none";
        }
        
        // This is a reverse lookup by identity, so it returns the registered key, such as "fast",
        // not the capitalised value from getName, such as "Fast".
        for (Map.Entry<String, PacketHandler> entry : compressors.entrySet()) {
            if (entry.getValue() == currentCompressor) {
                return entry.getKey();
            }
        }
        
        return "unknown";
    }
    
    /**
     * Register a player when they join
     * 
     * @param player The player to register
     */
    public void registerPlayer(Player player) {
        if (!plugin.getConfigManager().isCompressionEnabled() || currentCompressor == null) {
            return;
        }
        
        try {
            // Get channel using reflection
            // A server whose package has no version segment keeps CraftPlayer in org.bukkit.craftbukkit.entity
            String[] packageParts = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
            // The server class's package is split on dots. A fourth segment X produces
            // "org.bukkit.craftbukkit.X.entity.CraftPlayer"; with three segments the version part
            // is empty.
            String version = packageParts.length > 3 ? packageParts[3] + "." : "";
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + "entity.CraftPlayer");
            Method getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // getHandle returns the server-side player object. The connection chain is searched
            // from there.
            Object entityPlayer = getHandleMethod.invoke(player);
            Channel channel = findPlayerChannel(entityPlayer);
            
            if (channel == null) {
                logger.warning("Could not find network channel for player: " + player.getName());
                return;
            }
            
            // Store player channel and inject compression handler
            playerChannels.put(player.getUniqueId(), channel);
            injectPlayerChannel(channel);
            
            logger.info("Registered player channel for: " + player.getName());
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace, and the player stays
            // unregistered.
            logger.log(Level.WARNING, "Failed to register player channel for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Find the Channel for a player handle
     * 
     * @param entityPlayer The EntityPlayer handle
     * @return The Channel, or null if not found
     */
    private Channel findPlayerChannel(Object entityPlayer) {
        try {
            // The search makes three hops: player object to connection, connection to network
            // manager, network manager to Channel. Each hop tries the listed field names first and
            // then scans the fields.
            Object connection = null;
            
            // Try different field names for playerConnection
            for (String fieldName : new String[]{"playerConnection", "connection", "b", "c", "connectionSource"}) {
                try {
                    Field connectionField = entityPlayer.getClass().getDeclaredField(fieldName);
                    connectionField.setAccessible(true);
                    connection = connectionField.get(entityPlayer);
                    if (connection != null) {
                        logger.fine("Found connection field: " + fieldName);
                        break;
                    }
                } catch (NoSuchFieldException e) {
                    // Continue to next field name
                }
            }
            
            // Try finding by class name instead
            if (connection == null) {
                // As a fallback, this takes the first non-null declared field whose class name
                // contains "Connection". The order of getDeclaredFields is unspecified, so when
                // several fields match, the one chosen is not fixed.
                for (Field field : entityPlayer.getClass().getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(entityPlayer);
                    if (obj != null && obj.getClass().getName().contains("Connection")) {
                        connection = obj;
                        logger.fine("Found connection via class name match: " + field.getName());
                        break;
                    }
                }
            }
            
            if (connection == null) {
                return null;
            }
            
            Object networkManager = null;
            
            // Try different field names for network manager
            for (String fieldName : new String[]{"networkManager", "netManager", "a", "b", "conn"}) {
                try {
                    Field netField = connection.getClass().getDeclaredField(fieldName);
                    netField.setAccessible(true);
                    networkManager = netField.get(connection);
                    if (networkManager != null) {
                        logger.fine("Found network manager field: " + fieldName);
                        break;
                    }
                } catch (NoSuchFieldException e) {
                    // Continue to next field name
                }
            }
            
            // Try finding by class name instead
            if (networkManager == null) {
                for (Field field : connection.getClass().getDeclaredFields()) {
                    field.setAccessible(true);
                    Object obj = field.get(connection);
                    // The match here is wider than at the first hop. It accepts any class name
                    // containing "NetworkManager", "Connection" or "Channel".
                    if (obj != null && (obj.getClass().getName().contains("NetworkManager") || 
                                       obj.getClass().getName().contains("Connection") ||
                                       obj.getClass().getName().contains("Channel"))) {
                        networkManager = obj;
                        logger.fine("Found network manager via class name match: " + field.getName());
                        break;
                    }
                }
            }
            
            if (networkManager == null) {
                return null;
            }
            
            // Try different field names for the channel
            for (String fieldName : new String[]{"channel", "k", "m", "socketChannel"}) {
                try {
                    Field channelField = networkManager.getClass().getDeclaredField(fieldName);
                    channelField.setAccessible(true);
                    Object obj = channelField.get(networkManager);
                    if (obj instanceof Channel) {
                        logger.fine("Found channel field: " + fieldName);
                        return (Channel) obj;
                    }
                } catch (NoSuchFieldException e) {
                    // Continue to next field name
                }
            }
            
            // Try finding Channel instance directly
            for (Field field : networkManager.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object obj = field.get(networkManager);
                if (obj instanceof Channel) {
                    logger.fine("Found channel by type: " + field.getName());
                    return (Channel) obj;
                }
            }
            
            return null;
        } catch (Exception e) {
            // Reflection errors are logged only at FINE. Returning null makes registerPlayer log
            // its own warning.
            logger.log(Level.FINE, "Error finding player channel", e);
            return null;
        }
    }
    
    /**
     * Unregister a player when they leave
     * 
     * @param player The player to unregister
     */
    public void unregisterPlayer(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Players who were never registered have no entry here and are ignored, for example when
        // compression was disabled or the channel lookup failed.
        if (playerChannels.containsKey(playerId)) {
            try {
                Channel channel = playerChannels.get(playerId);
                // The handler is removed before the map entry. If that removal throws, the entry
                // stays in the map.
                removePlayerChannel(channel);
                playerChannels.remove(playerId);
                
                logger.fine("Unregistered player channel: " + player.getName());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to unregister player channel for " + player.getName(), e);
            }
        }
    }
    
    /**
     * Inject the compression handler into a player's channel
     * 
     * @param channel The channel to inject
     */
    private void injectPlayerChannel(Channel channel) {
        // Channels that are closed are skipped, as is any call made before an algorithm has been
        // selected.
        if (channel == null || !channel.isActive() || currentCompressor == null) {
            return;
        }
        
        ChannelPipeline pipeline = channel.pipeline();
        // A single fixed name lets re-injection and removal find the handler. It must match the
        // name used in removePlayerChannel.
        String handlerName = "packet_optimizer_handler";
        
        // Remove existing handler if present
        if (pipeline.get(handlerName) != null) {
            // Removing first is needed because Netty's addBefore throws when the pipeline already
            // contains a handler with the same name.
            pipeline.remove(handlerName);
        }
        
        // Add new handler before the packet handler
        pipeline.addBefore("packet_handler", handlerName, currentCompressor);
    }
    
    /**
     * Remove the compression handler from a player's channel
     * 
     * @param channel The channel to remove the handler from
     */
    private void removePlayerChannel(Channel channel) {
        // An inactive channel is skipped, and its pipeline keeps the handler.
        if (channel == null || !channel.isActive()) {
            return;
        }
        
        ChannelPipeline pipeline = channel.pipeline();
        String handlerName = "packet_optimizer_handler";
        
        if (pipeline.get(handlerName) != null) {
            pipeline.remove(handlerName);
        }
    }
    
    /**
     * Clean up when plugin is disabled
     */
    public void shutdown() {
        // Remove handlers from all player channels
        for (Channel channel : playerChannels.values()) {
            // Each removal has its own try, so one failing channel does not stop the handler being
            // removed from the rest.
            try {
                removePlayerChannel(channel);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error removing player channel during shutdown", e);
            }
        }
        
        // currentCompressor is left as it is, so a registerPlayer call after this would inject the
        // handler again.
        playerChannels.clear();
        logger.info("Compression manager shut down.");
    }
}
