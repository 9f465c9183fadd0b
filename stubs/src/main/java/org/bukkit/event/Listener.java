// Stand-in for the Bukkit API (no registry serves it here): marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
