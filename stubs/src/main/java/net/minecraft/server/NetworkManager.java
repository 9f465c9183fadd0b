// Stand-in for the Minecraft server's network manager (no registry serves it here): it owns the player's
// Netty channel and is that channel's last handler, "packet_handler", passing packets on unchanged.
package net.minecraft.server;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;

public class NetworkManager extends ChannelDuplexHandler {
    public final EmbeddedChannel channel = new EmbeddedChannel();

    public NetworkManager() {
        channel.pipeline().addLast("packet_handler", this);
    }
}
