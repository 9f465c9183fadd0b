// Stand-in for the GeyserMC API (no registry serves it here): knows which players joined as Bedrock.
package org.geysermc.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;

public class Geyser {
    private static final Geyser API = new Geyser();

    public static Geyser api() {
        return API;
    }

    public boolean isBedrockPlayer(UUID id) {
        return Bukkit.getPlayer(id) instanceof CraftPlayer player && player.isBedrock();
    }
}
