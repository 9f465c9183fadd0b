// Stand-in for the Bukkit API (no registry serves it here): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Player extends CommandSender {
    UUID getUniqueId();

    int getPing();

    boolean isOnline();

    int getNoDamageTicks();

    Vector getVelocity();
}
