/*
 * Bukkit plugin entry point that builds every component in a fixed order on enable, handing each a
 * reference to this plugin, and tears down the ones with running work on disable. Config is
 * created and loaded first, so any component that reads it through getConfigManager while being
 * built sees loaded values. The listener and commands are registered only after the compression
 * manager and prioritizer exist. Other classes reach the shared components through the static
 * instance and the getters, which hold whatever onEnable assigned.
 */
package com.mc.packetoptimizer;

import com.mc.packetoptimizer.commands.CommandManager;
import com.mc.packetoptimizer.compression.CompressionManager;
import com.mc.packetoptimizer.config.ConfigManager;
import com.mc.packetoptimizer.listeners.PlayerListener;
import com.mc.packetoptimizer.network.PacketPrioritizer;
import com.mc.packetoptimizer.utils.ConnectionHealthMonitor;
import com.mc.packetoptimizer.utils.GeyserSupport;
import com.mc.packetoptimizer.utils.LatencyTracker;
import com.mc.packetoptimizer.utils.MetricsCollector;
import com.mc.packetoptimizer.web.WebServer;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PacketOptimizer extends JavaPlugin {

    /**
     * Set at the start of onEnable, so it is null until the plugin has been enabled once.
     */
    private static PacketOptimizer instance;
    private ConfigManager configManager;
    private CompressionManager compressionManager;
    private LatencyTracker latencyTracker;
    private MetricsCollector metricsCollector;
    private WebServer webServer;
    private CommandManager commandManager;
    private GeyserSupport geyserSupport;
    private ConnectionHealthMonitor connectionMonitor;
    private PacketPrioritizer packetPrioritizer;

    @Override
    public void onEnable() {
        // Assigned before any component is constructed, so getInstance already returns this plugin
        // to code running inside those constructors.
        instance = this;
        Logger logger = getLogger();
        
        logger.info("==============================================");
        logger.info("PacketOptimizer v1.0 - Initializing...");
        logger.info("==============================================");
        
        configManager = new ConfigManager(this);
        // Loaded before every other component is created, because later steps such as reading the
        // web server port depend on it.
        configManager.load();
        
        latencyTracker = new LatencyTracker(this);
        metricsCollector = new MetricsCollector(this);
        
        // Initialize GeyserMC support
        geyserSupport = new GeyserSupport(this);
        if (geyserSupport.isGeyserDetected()) {
            logger.info("GeyserMC detected! Enabling Bedrock player support.");
        }
        
        // Initialize connection health monitoring
        connectionMonitor = new ConnectionHealthMonitor(this);
        // Monitoring starts before compression is initialized, and onDisable stops it in the same
        // early-to-late order after the web server.
        connectionMonitor.startMonitoring();
        logger.info("Connection health monitoring enabled");
        
        compressionManager = new CompressionManager(this);
        compressionManager.initialize();
        
        packetPrioritizer = new PacketPrioritizer(this);
        logger.info("Packet prioritization for critical game elements enabled");
        
        // Registered after all components are built, so events handled by the listener can use any
        // getter without meeting an unassigned field.
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        
        commandManager = new CommandManager(this);
        commandManager.registerCommands();
        
        // The web server object always exists, so that a command can start it later; it is started
        // here only when enabled at startup.
        int port = configManager.getWebServerPort();
        webServer = new WebServer(this, port);
        if (configManager.isWebServerEnabled()) {
            webServer.start();
            logger.info("Web interface started on port " + port);
        }
        
        logger.info("PacketOptimizer has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        Logger logger = getLogger();
        logger.info("Shutting down PacketOptimizer...");
        
        // Each component is null-checked because onDisable can run after a partial enable.
        if (webServer != null && webServer.isRunning()) {
            webServer.stop();
            logger.info("Web server stopped.");
        }
        
        // Stop connection health monitoring
        if (connectionMonitor != null) {
            connectionMonitor.stopMonitoring();
            logger.info("Connection health monitoring stopped.");
        }
        
        // Compression shuts down last, after the web server and monitor that may still report on
        // it.
        if (compressionManager != null) {
            compressionManager.shutdown();
        }
        
        logger.info("PacketOptimizer disabled successfully.");
    }

    /**
     * Returns null before the first onEnable; callers running earlier than that get no plugin.
     */
    public static PacketOptimizer getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public CompressionManager getCompressionManager() {
        return compressionManager;
    }

    public LatencyTracker getLatencyTracker() {
        return latencyTracker;
    }

    public MetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    public WebServer getWebServer() {
        return webServer;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }
    
    public GeyserSupport getGeyserSupport() {
        return geyserSupport;
    }
    
    public ConnectionHealthMonitor getConnectionMonitor() {
        return connectionMonitor;
    }
    
    public PacketPrioritizer getPacketPrioritizer() {
        return packetPrioritizer;
    }
}
