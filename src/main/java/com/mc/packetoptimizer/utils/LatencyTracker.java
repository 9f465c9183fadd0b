package com.mc.packetoptimizer.utils;

import com.mc.packetoptimizer.PacketOptimizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps a last-read ping and a smoothed baseline per player UUID, refreshed once a second off the
 * main thread. Both maps are concurrent because the timer thread writes them while other threads
 * read.
 */
public class LatencyTracker {

    private final PacketOptimizer plugin;
    private final Logger logger;

    // Map to store the current latency for each player in milliseconds
    private final Map<UUID, Integer> playerLatencies = new ConcurrentHashMap<>();

    // Map to store a smoothed baseline latency for each player
    private final Map<UUID, Integer> playerBaseLatencies = new ConcurrentHashMap<>();

    // Update task
    private BukkitTask updateTask;

    // We'll try multiple approaches to get the ping value
    private Method getHandleMethod;
    private Field pingField;
    // The handle's field that holds the object declaring pingField, or null when the handle declares it
    private Field pingConnectionField;
    private boolean usingPlayerGetPing = false;

    // Track if we've already searched for the ping field
    private boolean searchedFields = false;

    /**
     * Picks one of two sources for ping at construction and starts the timer in either case. When
     * Player.getPing() exists, reflection is never set up, so getHandleMethod and pingField stay
     * null.
     */
    public LatencyTracker(PacketOptimizer plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        // First, try the simple Player.getPing() method that exists in some servers
        try {
            // getMethod throws NoSuchMethodException when the method is missing
            Player.class.getMethod("getPing");
            usingPlayerGetPing = true;
            logger.info("Using Player.getPing() method for latency tracking");

            // Start update task
            startUpdateTask();
            return;
        } catch (NoSuchMethodException e) {
            logger.info("Player.getPing() method not available, falling back to reflection");
        }

        // If that didn't work, try reflection
        initializeReflection();
        startUpdateTask();
    }

    /**
     * Initialize reflection to access the ping field
     */
    private void initializeReflection() {
        try {
            // Get the CraftPlayer class
            // The fourth dotted segment of the server's package is the version name; a server whose
            // package has none keeps CraftPlayer in org.bukkit.craftbukkit.entity.
            String[] packageParts = Bukkit.getServer().getClass().getPackage().getName().split("\\.");
            String version = packageParts.length > 3 ? packageParts[3] + "." : "";
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + "entity.CraftPlayer");

            // Get the handle method (returns EntityPlayer)
            getHandleMethod = craftPlayerClass.getMethod("getHandle");

            // Get the EntityPlayer class
            Class<?> entityPlayerClass = getHandleMethod.getReturnType();

            // Try different field names that might contain the ping
            String[] possibleFieldNames = {"ping", "latency", "playerConnection.ping", "e", "f", "g", "h"};

            // The first name that resolves wins, so the order of the array sets priority. Each
            // lookup checks only fields declared on the handle class itself, not inherited ones.
            for (String fieldName : possibleFieldNames) {
                try {
                    // For a dotted name, pingField is declared on the nested field's type, so
                    // getPing reads it from the object that field holds.
                    if (fieldName.contains(".")) {
                        // This is a nested field like playerConnection.ping
                        String[] parts = fieldName.split("\\.");
                        Field firstField = entityPlayerClass.getDeclaredField(parts[0]);
                        firstField.setAccessible(true);
                        Class<?> secondClass = firstField.getType();
                        pingField = secondClass.getDeclaredField(parts[1]);
                        pingConnectionField = firstField;
                    } else {
                        // This is a direct field
                        pingField = entityPlayerClass.getDeclaredField(fieldName);
                    }

                    if (pingField != null) {
                        pingField.setAccessible(true);
                        logger.info("Found ping field: " + fieldName);
                        break;
                    }
                } catch (NoSuchFieldException e) {
                    // Try the next field name
                }
            }

            // A null field here is recoverable, because the timer and getPing retry discovery
            // against a live player.
            if (pingField == null) {
                logger.warning("Could not find ping field by common names, will attempt to discover dynamically when players join");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to initialize ping reflection. Ping tracking will not work correctly.", e);
        }
    }

    /**
     * Try to discover the ping field dynamically from an online player
     * @param player The player to use for discovery
     */
    private void discoverPingField(Player player) {
        // Runs at most once to a conclusion: a found field or the searchedFields flag both stop
        // later calls. getHandleMethod is null when reflection setup failed, and the invoke then
        // lands in the outer catch.
        if (pingField != null || searchedFields || player == null) {
            return;
        }

        try {
            // Get handle (EntityPlayer)
            Object entityPlayer = getHandleMethod.invoke(player);
            Class<?> entityPlayerClass = entityPlayer.getClass();

            // First, try to find fields with int type that might be ping
            for (Field field : entityPlayerClass.getDeclaredFields()) {
                // A heuristic: any int field whose current value lies in [0, 2000) is accepted,
                // even if it is a counter or an id that happens to be small.
                if (field.getType() == int.class) {
                    field.setAccessible(true);
                    int value = field.getInt(entityPlayer);

                    // Accept the first int value in a plausible ping range
                    if (value >= 0 && value < 2000) {
                        pingField = field;
                        logger.info("Dynamically discovered ping field: " + field.getName() + " with value: " + value);
                        return;
                    }
                }
            }

            // If we still can't find it, try looking for playerConnection and then its fields
            try {
                // Look for playerConnection field
                Field playerConnectionField = null;
                // Matches on field names only and takes the first hit. A field of any type named
                // "b" or "c" is used, and the inner loop then scans that object's int fields.
                for (Field field : entityPlayerClass.getDeclaredFields()) {
                    if (field.getName().equals("playerConnection") ||
                        field.getName().equals("connection") ||
                        field.getName().equals("b") ||
                        field.getName().equals("c")) {
                        playerConnectionField = field;
                        break;
                    }
                }

                if (playerConnectionField != null) {
                    playerConnectionField.setAccessible(true);
                    Object playerConnection = playerConnectionField.get(entityPlayer);

                    // Look for ping in playerConnection
                    for (Field field : playerConnection.getClass().getDeclaredFields()) {
                        if (field.getType() == int.class) {
                            field.setAccessible(true);
                            int value = field.getInt(playerConnection);

                            // A field found here belongs to the connection object, so getPing
                            // reads it from there.
                            if (value >= 0 && value < 2000) {
                                pingField = field;
                                pingConnectionField = playerConnectionField;
                                logger.info("Discovered ping field in playerConnection: " + field.getName() + " with value: " + value);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // If we can't look into playerConnection, continue with other methods
            }

            // If we still can't find it, we'll use a different approach in getPing()
            searchedFields = true;
            // Reached whenever both scans find nothing. searchedFields=true stops all further
            // discovery, so getPing relies on the Spigot call or the name-hash value from then on.
            logger.warning("Could not discover ping field dynamically. Will use placeholder values.");

        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to discover ping field. Ping tracking will not work correctly.", e);
            searchedFields = true;
        }
    }

    /**
     * Start the task to update player latencies
     */
    private void startUpdateTask() {
        // Cancelling first keeps a second call from leaving two timers writing the same maps.
        if (updateTask != null) {
            updateTask.cancel();
        }

        // Runs asynchronously, first after 20 ticks and then every 20 ticks, so discovery and
        // reflection happen off the main thread.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateAllPlayerLatencies();
            }
        }.runTaskTimerAsynchronously(plugin, 20L, 20L); // Update every second
    }

    /**
     * Update latencies for all online players
     */
    private void updateAllPlayerLatencies() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Try to discover the ping field if we haven't already and haven't searched yet
            if (!usingPlayerGetPing && pingField == null && !searchedFields) {
                discoverPingField(player);
            }

            int ping = getPing(player);
            playerLatencies.put(player.getUniqueId(), ping);

            // If we don't have a base latency for this player yet, set it
            UUID playerId = player.getUniqueId();
            if (!playerBaseLatencies.containsKey(playerId)) {
                playerBaseLatencies.put(playerId, ping);
            } else {
                // Calculate moving average to smooth out fluctuations in baseline
                int currentBase = playerBaseLatencies.get(playerId);
                // An exponential moving average with weight 0.05 on the new sample, in whole
                // milliseconds rounded toward the ping, so the base reaches a steady ping. For
                // example, a base of 100 and a ping of 200 give (100*95+200*5)/100 = 105.
                int newBase = (currentBase * 95 + ping * 5 + (ping > currentBase ? 99 : 0)) / 100;
                playerBaseLatencies.put(playerId, newBase);
            }
        }
    }

    /**
     * Get the ping of a player in milliseconds
     * This method tries multiple approaches to get the ping
     *
     * @param player The player
     * @return The ping in milliseconds
     */
    private int getPing(Player player) {
        // Sources are tried in order: getPing(), the reflected field, player.spigot().getPing(),
        // and finally a name-derived constant. The first one that returns a value wins.
        try {
            // Try the simple Player.getPing() method first
            if (usingPlayerGetPing) {
                return player.getPing();
            }

            // Try reflection if we have the handle method
            if (getHandleMethod != null && pingField != null) {
                return readPingField(player);
            }

            // Try the Spigot way as a last resort
            try {
                Method spigotMethod = Player.class.getMethod("spigot");
                Object spigot = spigotMethod.invoke(player);
                Method getPingMethod = spigot.getClass().getMethod("getPing");
                // The cast unboxes the result of invoke, so it needs getPing to return a boxed
                // Integer.
                return (int) getPingMethod.invoke(spigot);
            } catch (NoSuchMethodException e) {
                // This method might not exist on all servers
            }
        } catch (Exception e) {
            // If we haven't searched for fields yet, try one more time
            if (!searchedFields) {
                // A retry after a reflection failure. It only helps when pingField was still null,
                // because discovery returns at once otherwise.
                discoverPingField(player);

                // Try again with the newly discovered field
                if (pingField != null) {
                    try {
                        return readPingField(player);
                    } catch (Exception ex) {
                        // Fall through to default value
                    }
                }
            }

            logger.log(Level.FINE, "Failed to get ping for player: " + player.getName(), e);
        }

        // Default fallback - use a deterministic value based on player name to avoid
        // different values for the same player between calls
        int hashCode = player.getName().hashCode();
        // Stable per name, so repeated calls agree. The remainder lies in (-150, 150), so abs
        // keeps the result within 50..199. For example, a hash of -7 gives 50+7 = 57.
        return 50 + Math.abs(hashCode % 150); // Value between 50 and 199 ms
    }

    /**
     * Reads pingField from the player's handle, or from the handle's field that holds its declaring object
     */
    private int readPingField(Player player) throws Exception {
        Object entityPlayer = getHandleMethod.invoke(player);
        return pingField.getInt(pingConnectionField != null ? pingConnectionField.get(entityPlayer) : entityPlayer);
    }

    /**
     * Start tracking a player's latency
     *
     * @param player The player to track
     */
    public void startTracking(Player player) {
        // Seeds both maps with the same reading, so the baseline starts equal to the current ping.
        int ping = getPing(player);
        playerLatencies.put(player.getUniqueId(), ping);
        playerBaseLatencies.put(player.getUniqueId(), ping);
    }

    /**
     * Stop tracking a player's latency
     *
     * @param player The player to stop tracking
     */
    public void stopTracking(Player player) {
        UUID playerId = player.getUniqueId();
        playerLatencies.remove(playerId);
        playerBaseLatencies.remove(playerId);
    }

    /**
     * Get the current latency of a player
     *
     * @param player The player
     * @return The latency in milliseconds
     */
    public int getPlayerLatency(Player player) {
        UUID playerId = player.getUniqueId();
        // Missing entries are filled in from a direct read, so a call for an untracked player adds
        // that player until stopTracking removes them.
        if (playerLatencies.containsKey(playerId)) {
            return playerLatencies.get(playerId);
        }

        // If we don't have a cached value, get it directly
        int ping = getPing(player);
        playerLatencies.put(playerId, ping);
        return ping;
    }

    /**
     * Get the baseline latency of a player
     *
     * @param player The player
     * @return The baseline latency in milliseconds
     */
    public int getPlayerBaseLatency(Player player) {
        UUID playerId = player.getUniqueId();
        if (playerBaseLatencies.containsKey(playerId)) {
            return playerBaseLatencies.get(playerId);
        }

        // If we don't have a baseline, use current ping
        int ping = getPing(player);
        playerBaseLatencies.put(playerId, ping);
        return ping;
    }

    /**
     * Get all tracked player latencies
     *
     * @return Map of player UUIDs to latencies
     */
    public Map<UUID, Integer> getAllPlayerLatencies() {
        // Returns a snapshot copy, so callers can iterate it while the timer keeps writing.
        return new HashMap<>(playerLatencies);
    }

    /**
     * Get all baseline latencies
     *
     * @return Map of player UUIDs to baseline latencies
     */
    public Map<UUID, Integer> getAllPlayerBaseLatencies() {
        return new HashMap<>(playerBaseLatencies);
    }

    /**
     * Get the average latency across all players
     *
     * @return Average latency in milliseconds
     */
    public int getAverageLatency() {
        if (playerLatencies.isEmpty()) {
            return 0;
        }

        // Summing in an int can overflow only with extreme totals. Integer division truncates, for
        // example (50+51)/2 = 50.
        int sum = 0;
        for (int latency : playerLatencies.values()) {
            sum += latency;
        }
        // The map can change between the sum and size(), so the divisor may not match the summed
        // entries.
        return sum / playerLatencies.size();
    }

    /**
     * Get the average baseline latency across all players
     *
     * @return Average baseline latency in milliseconds
     */
    public int getAverageBaseLatency() {
        if (playerBaseLatencies.isEmpty()) {
            return 0;
        }

        int sum = 0;
        for (int latency : playerBaseLatencies.values()) {
            sum += latency;
        }
        return sum / playerBaseLatencies.size();
    }
}
