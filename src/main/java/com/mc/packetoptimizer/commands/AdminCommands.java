/*
 * Runs the admin command by matching its first argument case-insensitively against help, reload,
 * stats, algorithm, toggle and webserver. Every subcommand except help needs the admin permission.
 * Reload, algorithm and toggle act through the plugin's config and compression managers, and
 * webserver both saves the enabled flag and starts or stops the plugin's web server. Tab
 * completion shows the same names to admins only, filtered by the text typed so far. onCommand
 * returns true on every path, so Bukkit never prints the command's usage line.
 */
package com.mc.packetoptimizer.commands;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.compression.CompressionManager;
import com.mc.packetoptimizer.config.ConfigManager;
import com.mc.packetoptimizer.utils.MetricsCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class AdminCommands implements CommandExecutor, TabCompleter {

    private final PacketOptimizer plugin;
    /**
     * Guards every subcommand except help, and is also the only check used for tab completion.
     */
    private static final String PERMISSION_ADMIN = "packetoptimizer.admin";

    public AdminCommands(PacketOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments help is shown without any permission check; the help text itself hides
        // the admin lines.
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }
        
        // Help is compared case-insensitively, so "HELP" also skips the permission check, and it
        // then matches the "help" case after lowercasing.
        if (!args[0].equalsIgnoreCase("help") && !sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }
        
        switch (args[0].toLowerCase()) {
            case "help":
                sendHelpMessage(sender);
                break;
                
            case "reload":
                plugin.getConfigManager().reload();
                sender.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully!");
                break;
                
            case "stats":
                sendStatsMessage(sender);
                break;
                
            case "algorithm":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /packetoptimizer algorithm <algorithm_name>");
                    sender.sendMessage(ChatColor.YELLOW + "Available algorithms: default, fast, ultra");
                    return true;
                }
                
                // Lowercased before validation, so "FAST" is passed as "fast"; setAlgorithm's
                // boolean alone decides whether the name is accepted.
                String algorithm = args[1].toLowerCase();
                CompressionManager compressionManager = plugin.getCompressionManager();
                
                if (compressionManager.setAlgorithm(algorithm)) {
                    sender.sendMessage(ChatColor.GREEN + "Compression algorithm set to: " + algorithm);
                } else {
                    sender.sendMessage(ChatColor.RED + "Invalid algorithm. Available options: default, fast, ultra");
                }
                break;
                
            case "toggle":
                ConfigManager configManager = plugin.getConfigManager();
                // Flips the current config value and saves it at once, so enabled becomes disabled
                // and the change survives a restart.
                boolean newState = !configManager.isCompressionEnabled();
                configManager.setCompressionEnabled(newState);
                configManager.save();
                
                if (newState) {
                    sender.sendMessage(ChatColor.GREEN + "Packet compression has been enabled.");
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Packet compression has been disabled.");
                }
                break;
                
            case "webserver":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /packetoptimizer webserver <enable|disable>");
                    return true;
                }
                
                // Any word other than "enable", in any case, is treated as disable, so "on" or
                // "start" turns the server off.
                boolean enable = args[1].equalsIgnoreCase("enable");
                ConfigManager config = plugin.getConfigManager();
                
                if (enable) {
                    // The enabled flag is saved before checking whether the server runs, so it is
                    // persisted even when the server was already running.
                    config.setWebServerEnabled(true);
                    config.save();
                    
                    if (plugin.getWebServer() != null && plugin.getWebServer().isRunning()) {
                        sender.sendMessage(ChatColor.YELLOW + "Web server is already running.");
                        return true;
                    }
                    
                    int port = config.getWebServerPort();
                    // The port shown here is read from config, not from the running server.
                    plugin.getWebServer().start();
                    sender.sendMessage(ChatColor.GREEN + "Web server started on port " + port);
                } else {
                    // The disabled flag is saved whether or not a server was running to stop.
                    config.setWebServerEnabled(false);
                    config.save();
                    
                    if (plugin.getWebServer() != null && plugin.getWebServer().isRunning()) {
                        plugin.getWebServer().stop();
                        sender.sendMessage(ChatColor.GREEN + "Web server stopped successfully.");
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "Web server is not running.");
                    }
                }
                break;
                
            default:
                sender.sendMessage(ChatColor.RED + "Unknown command. Use /packetoptimizer help for a list of commands.");
                break;
        }
        
        // Returning true for unknown or failed subcommands keeps Bukkit from adding its usage
        // message to the ones sent above.
        return true;
    }
    
    /**
     * The ping line is shown to every sender; the admin lines need the same permission that
     * onCommand checks.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "---- PacketOptimizer Commands ----");
        
        sender.sendMessage(ChatColor.YELLOW + "/po ping " + ChatColor.WHITE + "- Check your current latency");
        
        if (sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage(ChatColor.YELLOW + "/packetoptimizer reload " + ChatColor.WHITE + "- Reload the configuration");
            sender.sendMessage(ChatColor.YELLOW + "/packetoptimizer stats " + ChatColor.WHITE + "- View server latency statistics");
            sender.sendMessage(ChatColor.YELLOW + "/packetoptimizer algorithm <algorithm> " + ChatColor.WHITE + "- Set compression algorithm");
            sender.sendMessage(ChatColor.YELLOW + "/packetoptimizer toggle " + ChatColor.WHITE + "- Toggle packet compression");
            sender.sendMessage(ChatColor.YELLOW + "/packetoptimizer webserver <enable|disable> " + ChatColor.WHITE + "- Control web server");
        }
    }
    
    /**
     * Compression state, algorithm and web settings come from config, not from the running
     * managers, so they show stored values.
     */
    private void sendStatsMessage(CommandSender sender) {
        MetricsCollector metricsCollector = plugin.getMetricsCollector();
        ConfigManager configManager = plugin.getConfigManager();
        
        sender.sendMessage(ChatColor.GOLD + "---- PacketOptimizer Statistics ----");
        sender.sendMessage(ChatColor.YELLOW + "Compression: " + (configManager.isCompressionEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sender.sendMessage(ChatColor.YELLOW + "Algorithm: " + ChatColor.AQUA + configManager.getCompressionAlgorithm());
        sender.sendMessage(ChatColor.YELLOW + "Average Latency: " + ChatColor.WHITE + metricsCollector.getAverageLatency() + "ms");
        sender.sendMessage(ChatColor.YELLOW + "Packets Processed: " + ChatColor.WHITE + metricsCollector.getPacketsProcessed());
        sender.sendMessage(ChatColor.YELLOW + "Data Saved: " + ChatColor.WHITE + metricsCollector.getDataSaved() + " KB");
        // The port comes from config and is shown whenever the flag is enabled, whether or not the
        // server is actually running.
        sender.sendMessage(ChatColor.YELLOW + "Web Interface: " + (configManager.isWebServerEnabled() ? ChatColor.GREEN + "Enabled (Port: " + configManager.getWebServerPort() + ")" : ChatColor.RED + "Disabled"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions at all, even for help, which they are allowed to run.
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            return new ArrayList<>();
        }
        
        if (args.length == 1) {
            List<String> completions = Arrays.asList("help", "reload", "stats", "algorithm", "toggle", "webserver");
            return filterCompletions(completions, args[0]);
        }
        
        // Only algorithm and webserver have second-argument suggestions; other subcommands and any
        // third argument return an empty list.
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("algorithm")) {
                List<String> algorithms = Arrays.asList("default", "fast", "ultra");
                return filterCompletions(algorithms, args[1]);
            }
            
            if (args[0].equalsIgnoreCase("webserver")) {
                List<String> options = Arrays.asList("enable", "disable");
                return filterCompletions(options, args[1]);
            }
        }
        
        return new ArrayList<>();
    }
    
    /**
     * Case-insensitive prefix match, for example "Re" keeps only "reload"; an empty current string
     * keeps every entry.
     */
    private List<String> filterCompletions(List<String> completions, String current) {
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(current.toLowerCase()))
            .collect(Collectors.toList());
    }
}
