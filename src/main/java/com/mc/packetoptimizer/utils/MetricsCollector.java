package com.mc.packetoptimizer.utils;

import com.mc.packetoptimizer.PacketOptimizer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Keeps cumulative totals in atomics, plus one snapshot per minute of those totals and of the
 * average latency, capped at about MAX_HISTORY_ENTRIES.
 */
public class MetricsCollector {

    private final PacketOptimizer plugin;

    // Metrics counters
    private final AtomicLong packetsProcessed = new AtomicLong(0);
    private final AtomicLong dataSaved = new AtomicLong(0);
    private final AtomicLong compressionTime = new AtomicLong(0);

    // Historical data for charts and reports, in concurrent maps, because the async timer writes
    // them while the getters copy them from caller threads
    private final Map<Long, Integer> historicalLatency = new ConcurrentHashMap<>();
    private final Map<Long, Long> historicalPacketsProcessed = new ConcurrentHashMap<>();
    private final Map<Long, Long> historicalDataSaved = new ConcurrentHashMap<>();

    // Maximum number of historical data points to keep (1 hour at 1 minute intervals)
    private static final int MAX_HISTORY_ENTRIES = 60;

    public MetricsCollector(PacketOptimizer plugin) {
        this.plugin = plugin;

        // Start collecting historical data every minute
        startHistoricalDataCollection();
    }

    /**
     * Start collecting historical data
     */
    private void startHistoricalDataCollection() {
        new BukkitRunnable() {
            @Override
            public void run() {
                collectHistoricalData();
            }
        }.runTaskTimerAsynchronously(plugin, 20 * 60L, 20 * 60L); // Run every minute (20 ticks/sec * 60 sec)
    }

    /**
     * Collect historical data points
     */
    private void collectHistoricalData() {
        long timestamp = System.currentTimeMillis();

        // Store current latency
        int latency = plugin.getLatencyTracker().getAverageLatency();
        // Keyed by wall-clock milliseconds, so two runs in the same millisecond overwrite one
        // entry.
        historicalLatency.put(timestamp, latency);

        // Store current packets processed
        long packets = packetsProcessed.get();
        // Stores the running total, not the count for this interval. A per-minute rate is the
        // difference between neighbouring entries.
        historicalPacketsProcessed.put(timestamp, packets);

        // Store current data saved
        long saved = dataSaved.get();
        historicalDataSaved.put(timestamp, saved);

        // Trim historical data if needed
        trimHistoricalData();
    }

    /**
     * Trim historical data to keep only the most recent entries
     */
    private void trimHistoricalData() {
        // Removes one entry per call. That is enough, because each collection adds exactly one
        // entry to each map.
        if (historicalLatency.size() > MAX_HISTORY_ENTRIES) {
            // Find the oldest timestamp
            Long oldestKey = historicalLatency.keySet().stream().min(Long::compareTo).orElse(null);
            if (oldestKey != null) {
                historicalLatency.remove(oldestKey);
            }
        }

        if (historicalPacketsProcessed.size() > MAX_HISTORY_ENTRIES) {
            // Find the oldest timestamp
            Long oldestKey = historicalPacketsProcessed.keySet().stream().min(Long::compareTo).orElse(null);
            if (oldestKey != null) {
                historicalPacketsProcessed.remove(oldestKey);
            }
        }

        if (historicalDataSaved.size() > MAX_HISTORY_ENTRIES) {
            // Find the oldest timestamp
            Long oldestKey = historicalDataSaved.keySet().stream().min(Long::compareTo).orElse(null);
            if (oldestKey != null) {
                historicalDataSaved.remove(oldestKey);
            }
        }
    }

    /**
     * Increment the number of packets processed
     * @param count The number of packets to add
     */
    public void incrementPacketsProcessed(long count) {
        packetsProcessed.addAndGet(count);
    }

    /**
     * Increment the amount of data saved through compression
     * @param bytes The number of bytes saved
     */
    public void incrementDataSaved(long bytes) {
        dataSaved.addAndGet(bytes);
    }

    /**
     * Add time spent compressing data
     * @param nanos The time in nanoseconds
     */
    public void addCompressionTime(long nanos) {
        compressionTime.addAndGet(nanos);
    }

    /**
     * Get the total number of packets processed
     * @return The number of packets processed
     */
    public long getPacketsProcessed() {
        return packetsProcessed.get();
    }

    /**
     * Get the total amount of data saved through compression
     * @return The number of KB saved
     */
    public long getDataSaved() {
        // Integer division truncates, so anything below 1024 bytes reports as 0 KB.
        return dataSaved.get() / 1024; // Convert to KB
    }

    /**
     * Get the average compression time per packet
     * @return The average time in milliseconds
     */
    public double getAverageCompressionTime() {
        long packets = packetsProcessed.get();
        if (packets == 0) {
            return 0.0;
        }

        // Averages over every processed packet, including any that never added compression time.
        return (double) compressionTime.get() / packets / 1_000_000.0; // Convert ns to ms
    }

    /**
     * Get the current average player latency
     * @return The average latency in milliseconds
     */
    public int getAverageLatency() {
        return plugin.getLatencyTracker().getAverageLatency();
    }

    /**
     * Get the latency improvement as a percentage
     * @return The percentage improvement in latency
     */
    public double getLatencyImprovement() {
        int baseLatency = plugin.getLatencyTracker().getAverageBaseLatency();
        int currentLatency = plugin.getLatencyTracker().getAverageLatency();

        // Guards division by zero when nothing is tracked. Positive results mean current latency
        // is below baseline, and negative results mean it is above.
        if (baseLatency <= 0) {
            return 0.0;
        }

        return 100.0 * (baseLatency - currentLatency) / baseLatency;
    }

    /**
     * Get the server TPS (ticks per second)
     * @return The server TPS
     */
    public double getServerTPS() {
        try {
            // Try to get TPS using reflection to handle different server implementations
            Object server = Bukkit.getServer();
            Object minecraftServer = server.getClass().getMethod("getServer").invoke(server);
            // recentTps is read reflectively. Any failure, including a missing field or method,
            // yields the assumed 20.0.
            double[] recentTps = (double[]) minecraftServer.getClass().getField("recentTps").get(minecraftServer);
            return recentTps[0]; // Return current TPS
        } catch (Exception e) {
            // Fallback method for other server implementations
            return 20.0; // Assume 20 TPS if we can't get actual TPS
        }
    }

    /**
     * Get historical latency data
     * @return Map of timestamps to latency values
     */
    public Map<Long, Integer> getHistoricalLatency() {
        return new HashMap<>(historicalLatency);
    }

    /**
     * Get historical packets processed data
     * @return Map of timestamps to packet counts
     */
    public Map<Long, Long> getHistoricalPacketsProcessed() {
        return new HashMap<>(historicalPacketsProcessed);
    }

    /**
     * Get historical data saved
     * @return Map of timestamps to bytes saved
     */
    public Map<Long, Long> getHistoricalDataSaved() {
        return new HashMap<>(historicalDataSaved);
    }
}
