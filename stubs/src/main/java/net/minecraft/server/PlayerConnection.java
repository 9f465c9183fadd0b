// Stand-in for the Minecraft server's play connection (no registry serves it here): holds the network manager.
package net.minecraft.server;

public class PlayerConnection {
    public final NetworkManager networkManager = new NetworkManager();
}
