// Stand-in for the Minecraft server's player entity (no registry serves it here): holds the connection.
package net.minecraft.server;

public class EntityPlayer {
    public final PlayerConnection playerConnection = new PlayerConnection();
}
