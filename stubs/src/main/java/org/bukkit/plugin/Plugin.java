// Stand-in for the Bukkit API (no registry serves it here): what the server loads and owns tasks by.
package org.bukkit.plugin;

public interface Plugin {
}
