// Stand-in for the Minecraft server's chat packet (no registry serves it here): the text in UTF-8.
package net.minecraft.server;

import io.netty.buffer.ByteBuf;

public class PacketPlayOutChat {
    private ByteBuf data;

    public PacketPlayOutChat(ByteBuf data) {
        this.data = data;
    }

    public ByteBuf getData() {
        return data;
    }
}
