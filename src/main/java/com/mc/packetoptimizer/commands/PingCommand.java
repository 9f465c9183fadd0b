/*
 * Answers the ping subcommand for players by reading their current and base latency from the
 * plugin's latency tracker. The current value is rated into one of five bands with a matching
 * color. When the base latency exceeds the current one, the difference is shown as a reduction.
 * Tab completion offers "ping" as the first argument.
 */
package com.mc.packetoptimizer.commands;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.utils.LatencyTracker;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PingCommand implements CommandExecutor, TabCompleter {

    private final PacketOptimizer plugin;

    public PingCommand(PacketOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit print the command's configured usage message when the first
        // argument is missing or is not "ping".
        if (args.length == 0 || !args[0].equalsIgnoreCase("ping")) {
            return false;
        }

        // Only a Player has a tracked latency, so console and other senders are turned away here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        LatencyTracker latencyTracker = plugin.getLatencyTracker();
        
        int latency = latencyTracker.getPlayerLatency(player);
        
        String quality;
        ChatColor color;
        
        // Bands are less than 50 Excellent, 50 to 99 Good, 100 to 149 Average, 150 to 299 Poor,
        // and 300 or more Bad; for example 120 is shown as Average in yellow, and a negative value
        // counts as Excellent.
        if (latency < 50) {
            quality = "Excellent";
            color = ChatColor.GREEN;
        } else if (latency < 100) {
            quality = "Good";
            color = ChatColor.DARK_GREEN;
        } else if (latency < 150) {
            quality = "Average";
            color = ChatColor.YELLOW;
        } else if (latency < 300) {
            quality = "Poor";
            color = ChatColor.GOLD;
        } else {
            quality = "Bad";
            color = ChatColor.RED;
        }
        
        int baseLatency = latencyTracker.getPlayerBaseLatency(player);
        // Base minus current, for example base 180 and current 140 give "Reduced by 40ms"; zero or
        // a negative difference adds no suffix.
        int improvement = baseLatency - latency;
        
        String improvementMsg = "";
        if (improvement > 0) {
            improvementMsg = ChatColor.AQUA + " (Reduced by " + improvement + "ms)";
        }
        
        player.sendMessage(ChatColor.DARK_AQUA + "------------------------------------");
        player.sendMessage(ChatColor.AQUA + "Your current ping: " + color + latency + "ms " + 
                          ChatColor.GRAY + "(" + quality + ")" + improvementMsg);
        player.sendMessage(ChatColor.DARK_AQUA + "------------------------------------");
        
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // "ping" is offered for any typed prefix without filtering, and without a permission
        // check.
        if (args.length == 1) {
            completions.add("ping");
        }
        
        return completions;
    }
}
