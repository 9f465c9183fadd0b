package com.mc.packetoptimizer.commands;

import com.mc.packetoptimizer.PacketOptimizer;

import org.bukkit.command.PluginCommand;

/**
 * Hands the commands that plugin.yml declares to their executors and tab completers
 */
public class CommandManager {

    private final PacketOptimizer plugin;

    public CommandManager(PacketOptimizer plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers /packetoptimizer with AdminCommands and /po with PingCommand
     */
    public void registerCommands() {
        // One instance serves as both executor and tab completer.
        AdminCommands adminCommands = new AdminCommands(plugin);
        // getCommand returns null for a command that plugin.yml does not declare, and the next
        // line would then throw. So both names must stay declared there.
        PluginCommand adminCommand = plugin.getCommand("packetoptimizer");
        adminCommand.setExecutor(adminCommands);
        adminCommand.setTabCompleter(adminCommands);

        PingCommand pingCommand = new PingCommand(plugin);
        PluginCommand poCommand = plugin.getCommand("po");
        poCommand.setExecutor(pingCommand);
        poCommand.setTabCompleter(pingCommand);
    }
}
