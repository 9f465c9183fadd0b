package org.bukkit.craftbukkit.entity;

/** Where a server whose package has no version segment keeps its player class. */
public class CraftPlayer extends org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer {
    private CraftPlayer() {
        // Empty name, ping 0, Java edition, every permission denied.
        super("", 0, false, System.out, permission -> false);
    }
}
