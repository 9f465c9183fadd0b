package com.mc.packetoptimizer.config;

import com.mc.packetoptimizer.PacketOptimizer;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages plugin configuration
 *
 * The configuration and its cached values are only populated by load(), so every getter
 * returns defaults (false, null, 0) and save() fails on a null config until load() has run
 * once.
 */
public class ConfigManager {
    private final PacketOptimizer plugin;
    private final File configFile;
    private FileConfiguration config;
    
    // Default configuration values
    private static final boolean DEFAULT_COMPRESSION_ENABLED = true;
    private static final String DEFAULT_COMPRESSION_ALGORITHM = "default";
    private static final boolean DEFAULT_WEB_SERVER_ENABLED = true;
    private static final int DEFAULT_WEB_SERVER_PORT = 25872;
    private static final boolean DEFAULT_METRICS_ENABLED = true;
    private static final int DEFAULT_PACKET_SIZE_THRESHOLD = 128;
    
    // Cached values
    private boolean compressionEnabled;
    private String compressionAlgorithm;
    private boolean webServerEnabled;
    private int webServerPort;
    private boolean metricsEnabled;
    private int packetSizeThreshold;
    
    /**
     * Constructor for ConfigManager
     * 
     * @param plugin The plugin instance
     */
    public ConfigManager(PacketOptimizer plugin) {
        this.plugin = plugin;
        // The path is fixed at construction; the data folder itself may not exist yet and is
        // created in load().
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }
    
    /**
     * Loads the configuration from disk, creating it if necessary
     */
    public void load() {
        // Create plugin directory if it doesn't exist
        if (!plugin.getDataFolder().exists()) {
            // A failed mkdirs only logs a warning; the following saveResource and load still run
            // against the missing folder.
            if (!plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Failed to create plugin directory!");
            }
        }
        
        // Save default config if it doesn't exist
        if (!configFile.exists()) {
            // Passing false never overwrites an existing file, so user edits survive; this branch
            // only runs when the file is absent.
            plugin.saveResource("config.yml", false);
        }
        
        // Load configuration
        config = YamlConfiguration.loadConfiguration(configFile);
        
        // Load values
        compressionEnabled = config.getBoolean("compression.enabled", DEFAULT_COMPRESSION_ENABLED);
        // The algorithm string is taken as written with no validation against known names; a
        // missing key yields "default".
        compressionAlgorithm = config.getString("compression.algorithm", DEFAULT_COMPRESSION_ALGORITHM);
        webServerEnabled = config.getBoolean("webserver.enabled", DEFAULT_WEB_SERVER_ENABLED);
        // No range check is applied, so a port outside 1-65535 from the file is kept as is.
        webServerPort = config.getInt("webserver.port", DEFAULT_WEB_SERVER_PORT);
        metricsEnabled = config.getBoolean("metrics.enabled", DEFAULT_METRICS_ENABLED);
        // The threshold key sits under the compression section, not at top level, and save()
        // writes it back under the same path.
        packetSizeThreshold = config.getInt("compression.packet_size_threshold", DEFAULT_PACKET_SIZE_THRESHOLD);
        
        // This message is logged even when the YAML was unreadable, since loadConfiguration falls
        // back to an empty configuration and every value then takes its default.
        plugin.getLogger().info("Configuration loaded successfully.");
    }
    
    /**
     * Reloads the configuration from disk
     */
    public void reload() {
        // Reload re-reads the file and replaces all cached values, discarding any setter changes
        // that were not saved first.
        load();
        plugin.getLogger().info("Configuration reloaded.");
    }
    
    /**
     * Saves the current configuration to disk
     */
    public void save() {
        // Update config values
        config.set("compression.enabled", compressionEnabled);
        // Every cached value is written back before saving, so setter changes persist only through
        // this method.
        config.set("compression.algorithm", compressionAlgorithm);
        config.set("webserver.enabled", webServerEnabled);
        config.set("webserver.port", webServerPort);
        config.set("metrics.enabled", metricsEnabled);
        config.set("compression.packet_size_threshold", packetSizeThreshold);
        
        // Save to disk
        try {
            config.save(configFile);
        } catch (IOException e) {
            // A save failure is logged, not rethrown, so callers cannot tell the write failed and
            // the in-memory values stay as set.
            plugin.getLogger().log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
    
    /**
     * Gets whether compression is enabled
     * 
     * @return True if compression is enabled, false otherwise
     */
    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }
    
    /**
     * Sets whether compression is enabled
     * 
     * @param enabled True to enable compression, false to disable
     */
    public void setCompressionEnabled(boolean enabled) {
        // Setters change only the cached value; nothing reaches disk until save() is called.
        this.compressionEnabled = enabled;
    }
    
    /**
     * Gets the compression algorithm to use
     * 
     * @return The compression algorithm
     */
    public String getCompressionAlgorithm() {
        return compressionAlgorithm;
    }
    
    /**
     * Sets the compression algorithm to use
     * 
     * @param algorithm The compression algorithm
     */
    public void setCompressionAlgorithm(String algorithm) {
        this.compressionAlgorithm = algorithm;
    }
    
    /**
     * Gets whether the web server is enabled
     * 
     * @return True if the web server is enabled, false otherwise
     */
    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }
    
    /**
     * Sets whether the web server is enabled
     * 
     * @param enabled True to enable the web server, false to disable
     */
    public void setWebServerEnabled(boolean enabled) {
        this.webServerEnabled = enabled;
    }
    
    /**
     * Gets the web server port
     * 
     * @return The web server port
     */
    public int getWebServerPort() {
        return webServerPort;
    }
    
    /**
     * Sets the web server port
     * 
     * @param port The web server port
     */
    public void setWebServerPort(int port) {
        this.webServerPort = port;
    }
    
    /**
     * Gets whether metrics collection is enabled
     * 
     * @return True if metrics collection is enabled, false otherwise
     */
    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }
    
    /**
     * Sets whether metrics collection is enabled
     * 
     * @param enabled True to enable metrics collection, false to disable
     */
    public void setMetricsEnabled(boolean enabled) {
        this.metricsEnabled = enabled;
    }
    
    /**
     * Gets the packet size threshold for compression
     * 
     * @return The packet size threshold in bytes
     */
    public int getPacketSizeThreshold() {
        return packetSizeThreshold;
    }
    
    /**
     * Sets the packet size threshold for compression
     * 
     * @param threshold The packet size threshold in bytes
     */
    public void setPacketSizeThreshold(int threshold) {
        this.packetSizeThreshold = threshold;
    }
}
