// Stand-in for the server's player (no registry serves it here): a connected client with its own
// Netty channel, reached as getHandle().playerConnection.networkManager.channel.
package org.bukkit.craftbukkit.v1_20_R3.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Predicate;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;
import net.minecraft.server.EntityPlayer;
import net.minecraft.server.PacketPlayOutChat;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class CraftPlayer implements Player {
    private final String name;
    private final UUID id;
    private final boolean bedrock;
    private final EntityPlayer handle = new EntityPlayer();
    private final PrintStream out;
    private final Predicate<String> permissions;
    private volatile int ping;
    /**
     * False until setOnline is called, whereas a real joined player reports true.
     */
    private volatile boolean online;
    private volatile int noDamageTicks;
    private volatile Vector velocity = new Vector(0, 0, 0);

    public CraftPlayer(String name, int ping, boolean bedrock, PrintStream out, Predicate<String> permissions) {
        this.name = name;
        // Always the offline-mode UUID built from the name, even where a real online-mode server
        // gives the account's UUID.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.ping = ping;
        this.bedrock = bedrock;
        this.out = out;
        this.permissions = permissions;
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    public EmbeddedChannel channel() {
        return handle.playerConnection.networkManager.channel;
    }

    /** Prints the message and sends it over the player's connection, as a chat packet. */
    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
        EmbeddedChannel channel = channel();
        if (channel.isActive()) {
            channel.writeAndFlush(new PacketPlayOutChat(Unpooled.wrappedBuffer(message.getBytes(StandardCharsets.UTF_8))));
            // Unlike a real connection, nothing leaves this channel: each written packet is read
            // back and its buffer released.
            for (Object sent; (sent = channel.readOutbound()) != null; ) {
                ReferenceCountUtil.release(sent instanceof PacketPlayOutChat chat ? chat.getData() : sent);
            }
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.test(permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isBedrock() {
        return bedrock;
    }

    @Override
    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    /** Above 0 while the player has just been hurt, as in combat. */
    public void setNoDamageTicks(int ticks) {
        this.noDamageTicks = ticks;
    }

    @Override
    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }
}
