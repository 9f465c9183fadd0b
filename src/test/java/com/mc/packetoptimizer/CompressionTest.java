package com.mc.packetoptimizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.packetoptimizer.compression.algorithms.DefaultCompressor;
import com.mc.packetoptimizer.compression.algorithms.FastCompressor;
import com.mc.packetoptimizer.compression.algorithms.UltraCompressor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.server.PacketPlayOutChat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compression handler in the connections of players joined on the stand-in server. */
class CompressionTest {
    private static final String HANDLER = "packet_optimizer_handler";

    @TempDir
    Path root;
    TestServer server;
    EmbeddedChannel alice;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(root);
        server.run("join Alice 80");
        server.ticks(20);
        alice = server.server.player("Alice").channel();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private static byte[] payload(int size) {
        return "position update ".repeat(size / 16 + 1).substring(0, size).getBytes(StandardCharsets.US_ASCII);
    }

    /** Sends a packet out through Alice's connection and returns the bytes that leave it. */
    private byte[] send(byte[] data) {
        alice.writeOutbound(new PacketPlayOutChat(Unpooled.wrappedBuffer(data)));
        return ByteBufUtil.getBytes(alice.<PacketPlayOutChat>readOutbound().getData());
    }

    private byte[] receive(byte[] data) {
        alice.writeInbound(new PacketPlayOutChat(Unpooled.wrappedBuffer(data)));
        return ByteBufUtil.getBytes(alice.<PacketPlayOutChat>readInbound().getData());
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] out = new byte[65536];
        int size = inflater.inflate(out);
        assertTrue(inflater.finished());
        return Arrays.copyOf(out, size);
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[65536];
        return Arrays.copyOf(out, deflater.deflate(out));
    }

    @Test
    void handlerIsInjectedForEveryPlayerAndSwappedOnAlgorithmChange() {
        server.run("join Bob 90");
        server.ticks(20);
        EmbeddedChannel bob = server.server.player("Bob").channel();
        for (EmbeddedChannel channel : List.of(alice, bob)) {
            List<String> names = channel.pipeline().names();
            assertEquals(names.indexOf("packet_handler") - 1, names.indexOf(HANDLER), names.toString());
            assertInstanceOf(DefaultCompressor.class, channel.pipeline().get(HANDLER));
        }
        server.run("packetoptimizer algorithm ultra");
        server.run("packetoptimizer algorithm fast");
        assertInstanceOf(FastCompressor.class, alice.pipeline().get(HANDLER));
        assertSame(alice.pipeline().get(HANDLER), bob.pipeline().get(HANDLER));
        server.run("packetoptimizer algorithm default");
        assertInstanceOf(DefaultCompressor.class, bob.pipeline().get(HANDLER));
    }

    @Test
    void everyAlgorithmShrinksLargePacketsReversibly() throws Exception {
        byte[] original = payload(4000);
        for (String algorithm : new String[] {"default", "fast", "ultra"}) {
            server.run("packetoptimizer algorithm " + algorithm);
            byte[] sent = send(original);
            assertTrue(sent.length < original.length / 10, algorithm + " sent " + sent.length);
            assertArrayEquals(original, inflate(sent), algorithm);
        }
    }

    @Test
    void packetsUpToTheThresholdLeaveUnchanged() {
        assertArrayEquals(payload(64), send(payload(64)));
        assertTrue(send(payload(65)).length < 65);

        server.run("packetoptimizer algorithm fast");
        assertArrayEquals(payload(128), send(payload(128)));
        assertTrue(send(payload(129)).length < 129);
    }

    @Test
    void compressedInboundPacketsAreEachInflatedOnce() {
        byte[] first = payload(300);
        byte[] second = "chunk data ".repeat(40).getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(first, receive(deflate(first)));
        assertArrayEquals(second, receive(deflate(second)));
    }

    @Test
    void ultraAnswersARepeatedPayloadFromItsCache() {
        server.run("packetoptimizer algorithm ultra");
        byte[] compressed = send(payload(1000));
        alice.writeOutbound(new PacketPlayOutChat(Unpooled.wrappedBuffer(payload(1000))));
        ByteBuf repeat = alice.<PacketPlayOutChat>readOutbound().getData();
        // A fresh result wraps the compressor's scratch buffer; a cached one is its own copy
        assertEquals(compressed.length, repeat.array().length);
        assertArrayEquals(compressed, ByteBufUtil.getBytes(repeat));
    }

    @Test
    void trafficIsCountedInStats() {
        for (int i = 0; i < 3; i++) {
            server.server.player("Alice").sendMessage(new String(payload(2000), StandardCharsets.US_ASCII));
        }
        receive(deflate(payload(100)));
        String stats = server.run("packetoptimizer stats");
        Matcher packets = Pattern.compile("Packets Processed: (\\d+)").matcher(stats);
        assertTrue(packets.find());
        assertEquals(4, Integer.parseInt(packets.group(1)));
        assertTrue(stats.contains("Data Saved: 5 KB"), stats);
        assertTrue(server.plugin.getMetricsCollector().getAverageCompressionTime() > 0);
    }

    @Test
    void quittingRemovesTheHandlerBeforeTheConnectionCloses() {
        Object[] handlerAtQuit = {"not seen"};
        server.server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                handlerAtQuit[0] = alice.pipeline().get(HANDLER);
            }
        }, server.plugin);
        assertTrue(alice.pipeline().get(HANDLER) != null);
        server.run("quit Alice");
        assertNull(handlerAtQuit[0]);
    }
}
