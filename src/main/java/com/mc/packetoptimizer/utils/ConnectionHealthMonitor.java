package com.mc.packetoptimizer.utils;

import com.mc.packetoptimizer.PacketOptimizer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Monitors connection health metrics for all players
 * 
 * This class collects metrics like ping, jitter, and packet loss.
 *
 * All maps are keyed by player UUID and written from the async monitor task, hence the
 * concurrent maps.
 */
public class ConnectionHealthMonitor {

    private final PacketOptimizer plugin;
    
    // Monitoring task
    private BukkitTask monitorTask;
    
    // Player ping history (last 10 measurements)
    private final Map<UUID, int[]> pingHistory = new ConcurrentHashMap<>();
    
    // Current player pings
    private final Map<UUID, Integer> playerPings = new ConcurrentHashMap<>();
    
    // Current player jitter values
    private final Map<UUID, Double> playerJitters = new ConcurrentHashMap<>();
    
    // Current player packet loss values
    private final Map<UUID, Double> playerPacketLoss = new ConcurrentHashMap<>();
    
    // Size of ping history to keep
    private static final int HISTORY_SIZE = 10;
    
    /**
     * Constructor
     * 
     * @param plugin The plugin instance
     */
    public ConnectionHealthMonitor(PacketOptimizer plugin) {
        // Nothing is collected until startMonitoring is called.
        this.plugin = plugin;
    }
    
    /**
     * Start monitoring connection health
     */
    public void startMonitoring() {
        // Stop any existing task
        stopMonitoring();
        
        // Start new monitoring task - run every 5 seconds
        monitorTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateConnectionHealth, 
            20L, 100L);
    }
    
    /**
     * Stop monitoring connection health
     */
    public void stopMonitoring() {
        // Clearing the reference lets startMonitoring call this first without double-cancelling.
        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
    }
    
    /**
     * Update connection health metrics for all online players
     */
    private void updateConnectionHealth() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            // getPing is read asynchronously each run and may be 0 before the first measurement.
            int currentPing = player.getPing();
            
            // Update current ping
            playerPings.put(playerId, currentPing);
            
            // Update ping history
            int[] history = pingHistory.computeIfAbsent(playerId, id -> new int[HISTORY_SIZE]);
            
            // Shift history and add new value
            System.arraycopy(history, 1, history, 0, HISTORY_SIZE - 1);
            history[HISTORY_SIZE - 1] = currentPing;
            
            // Calculate jitter (standard deviation of ping)
            double jitter = calculateJitter(history);
            playerJitters.put(playerId, jitter);
            
            // Estimate packet loss based on jitter and ping
            double packetLoss = estimatePacketLoss(playerId, jitter);
            playerPacketLoss.put(playerId, packetLoss);
        }
        
        // Clean up data for players who are no longer online
        Map<UUID, Integer> pingsCopy = new HashMap<>(playerPings);
        for (UUID playerId : pingsCopy.keySet()) {
            if (Bukkit.getPlayer(playerId) == null) {
                playerPings.remove(playerId);
                playerJitters.remove(playerId);
                playerPacketLoss.remove(playerId);
                pingHistory.remove(playerId);
            }
        }
    }
    
    /**
     * Calculate jitter from ping history
     * 
     * @param history The ping history
     * @return The jitter value (standard deviation)
     */
    private double calculateJitter(int[] history) {
        // Check if we have enough data
        boolean hasValidData = false;
        for (int ping : history) {
            if (ping > 0) {
                hasValidData = true;
                break;
            }
        }
        
        if (!hasValidData) {
            // All-zero history, as for a brand new player, yields zero jitter.
            return 0.0;
        }
        
        // Calculate mean
        int validCount = 0;
        double sum = 0.0;
        
        for (int ping : history) {
            if (ping > 0) {
                sum += ping;
                validCount++;
            }
        }
        
        if (validCount < 2) {
            // A single positive sample gives no spread, so jitter stays 0 until two real pings
            // exist.
            return 0.0;
        }
        
        double mean = sum / validCount;
        
        // Calculate variance
        double variance = 0.0;
        
        for (int ping : history) {
            if (ping > 0) {
                variance += Math.pow(ping - mean, 2);
            }
        }
        
        // Calculate standard deviation (jitter)
        return Math.sqrt(variance / validCount);
    }
    
    /**
     * Estimate packet loss based on ping and jitter
     * 
     * @param playerId The player UUID
     * @param jitter The jitter value
     * @return Estimated packet loss percentage (0-100)
     */
    private double estimatePacketLoss(UUID playerId, double jitter) {
        // Falls back to 0 ms, which selects the lowest bracket.
        int ping = playerPings.getOrDefault(playerId, 0);
        
        // Simple estimation model
        if (ping < 50) {
            // Low ping players
            return Math.min(jitter / 20.0, 0.5);
        } else if (ping < 150) {
            // Medium ping players
            return Math.min(jitter / 10.0, 2.0);
        } else if (ping < 300) {
            // High ping players
            return Math.min(jitter / 5.0, 5.0);
        } else {
            // Very high ping players
            return Math.min(jitter / 3.0, 15.0);
        }
    }
    
    /**
     * Get the current ping for a player
     * 
     * @param playerId The player UUID
     * @return The ping in milliseconds
     */
    public int getPlayerPing(UUID playerId) {
        // Unknown or removed players report 0, not an error.
        return playerPings.getOrDefault(playerId, 0);
    }
    
    /**
     * Get the current jitter for a player
     * 
     * @param playerId The player UUID
     * @return The jitter value in milliseconds
     */
    public double getPlayerJitter(UUID playerId) {
        return playerJitters.getOrDefault(playerId, 0.0);
    }
    
    /**
     * Get the current packet loss for a player
     * 
     * @param playerId The player UUID
     * @return The packet loss percentage (0-100)
     */
    public double getPlayerPacketLoss(UUID playerId) {
        return playerPacketLoss.getOrDefault(playerId, 0.0);
    }
    
    /**
     * Get the average ping for all players
     * 
     * @return The average ping in milliseconds
     */
    public double getAveragePing() {
        if (playerPings.isEmpty()) {
            return 0.0;
        }
        
        double sum = 0;
        
        for (int ping : playerPings.values()) {
            sum += ping;
        }
        
        // Averages only players recorded at the last run, up to five seconds old.
        return sum / playerPings.size();
    }
    
    /**
     * Get the average jitter for all players
     * 
     * @return The average jitter in milliseconds
     */
    public double getAverageJitter() {
        if (playerJitters.isEmpty()) {
            return 0.0;
        }
        
        double sum = 0;
        
        for (double jitter : playerJitters.values()) {
            sum += jitter;
        }
        
        return sum / playerJitters.size();
    }
    
    /**
     * Get the average packet loss for all players
     * 
     * @return The average packet loss percentage (0-100)
     */
    public double getAveragePacketLoss() {
        if (playerPacketLoss.isEmpty()) {
            return 0.0;
        }
        
        double sum = 0;
        
        for (double loss : playerPacketLoss.values()) {
            sum += loss;
        }
        
        return sum / playerPacketLoss.size();
    }
}
