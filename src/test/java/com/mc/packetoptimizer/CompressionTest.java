/*
 * Checks the compression handler that the plugin inserts into each joined player's Netty pipeline.
 * It uses the EmbeddedChannel that TestServer gives every player, so a packet written outbound or
 * inbound passes the handler synchronously and can be read back at once. Payloads travel in
 * PacketPlayOutChat buffers. Outbound results are verified by inflating them with java.util.zip,
 * and inbound handling by feeding deflated data. Every test starts with Alice joined and 20 ticks
 * run, so her handler is already in place.
 */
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
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.bukkit.Bukkit;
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
    /**
     * Pipeline name under which the plugin's handler is expected.
     */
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
        // Repeats a 16-character phrase and cuts it to exactly size bytes, which makes the data
        // highly compressible. size / 16 + 1 copies never run short; size 65 takes 5 copies, 80
        // characters.
        return "position update ".repeat(size / 16 + 1).substring(0, size).getBytes(StandardCharsets.US_ASCII);
    }

    /** 30,000 bytes, every other one random: deflate output too large for any compressor's buffer. */
    private static byte[] poorlyCompressible() {
        byte[] data = payload(30000);
        // The fixed seed makes the random bytes the same on every run.
        Random random = new Random(1);
        for (int i = 0; i < data.length; i += 2) {
            data[i] = (byte) random.nextInt();
        }
        return data;
    }

    private static PacketPlayOutChat chat(byte[] data) {
        return new PacketPlayOutChat(Unpooled.wrappedBuffer(data));
    }

    private static byte[] bytes(Object packet) {
        return ByteBufUtil.getBytes(((PacketPlayOutChat) packet).getData());
    }

    /** Sends a packet out through Alice's connection and returns the bytes that leave it. */
    private byte[] send(byte[] data) {
        alice.writeOutbound(chat(data));
        return bytes(alice.readOutbound());
    }

    private byte[] receive(byte[] data) {
        alice.writeInbound(chat(data));
        return bytes(alice.readInbound());
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The 65536-byte buffer bounds the inflated size. The finished check makes larger output
        // fail the assertion instead of being silently cut.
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
        // deflate returns the number of bytes written, so the copy keeps just the compressed
        // stream.
        return Arrays.copyOf(out, deflater.deflate(out));
    }

    @Test
    void handlerIsInjectedForEveryPlayerAndSwappedOnAlgorithmChange() {
        server.run("join Bob 90");
        server.ticks(20);
        EmbeddedChannel bob = server.server.player("Bob").channel();
        for (EmbeddedChannel channel : List.of(alice, bob)) {
            List<String> names = channel.pipeline().names();
            // The handler must sit directly before packet_handler in each pipeline.
            assertEquals(names.indexOf("packet_handler") - 1, names.indexOf(HANDLER), names.toString());
            assertInstanceOf(DefaultCompressor.class, channel.pipeline().get(HANDLER));
        }
        server.run("packetoptimizer algorithm ultra");
        server.run("packetoptimizer algorithm fast");
        assertInstanceOf(FastCompressor.class, alice.pipeline().get(HANDLER));
        // After a switch, one handler object serves every connection.
        assertSame(alice.pipeline().get(HANDLER), bob.pipeline().get(HANDLER));
        server.run("packetoptimizer algorithm default");
        assertInstanceOf(DefaultCompressor.class, bob.pipeline().get(HANDLER));
    }

    @Test
    void handlerIsInjectedOnAServerWithoutAVersionInItsPackage() {
        // Replaces Bukkit's server with a CraftServer whose package name carries no version
        // suffix, so injection must cope without one.
        Bukkit.setServer(new org.bukkit.craftbukkit.CraftServer(server.server));
        server.run("join Bob 90");
        server.ticks(20);
        assertInstanceOf(DefaultCompressor.class, server.server.player("Bob").channel().pipeline().get(HANDLER));
    }

    @Test
    void everyAlgorithmShrinksLargePacketsReversibly() throws Exception {
        byte[] original = payload(4000);
        byte[] other = "chunk data ".repeat(40).getBytes(StandardCharsets.US_ASCII);
        for (String algorithm : new String[] {"default", "fast", "ultra"}) {
            server.run("packetoptimizer algorithm " + algorithm);
            byte[] sent = send(original);
            // The output must be under a tenth of the 4000-byte input, that is, fewer than 400
            // bytes.
            assertTrue(sent.length < original.length / 10, algorithm + " sent " + sent.length);
            assertArrayEquals(original, inflate(sent), algorithm);

            // Two packets queued before one flush each keep their own bytes
            alice.write(chat(other));
            alice.write(chat(original));
            alice.flush();
            // Packets come out in write order. The first is the 440-byte "chunk data" payload, and
            // each is inflated separately.
            byte[] first = bytes(alice.readOutbound());
            assertTrue(first.length < other.length, algorithm);
            assertArrayEquals(other, inflate(first), algorithm);
            assertArrayEquals(original, inflate(bytes(alice.readOutbound())), algorithm);

            // Deflate output that does not fit in the buffer is not used
            assertArrayEquals(poorlyCompressible(), send(poorlyCompressible()), algorithm);
        }
    }

    /** Sends and receives packets of the player's own through a connection, checking that each keeps its bytes. */
    private static Void exchange(EmbeddedChannel channel, String name) throws Exception {
        // 500 rounds each way. Every payload names the player and round, so a packet crossing to
        // the other connection would fail the comparison.
        for (int i = 0; i < 500; i++) {
            byte[] data = (name + " moved " + i + " ").repeat(50).getBytes(StandardCharsets.US_ASCII);
            channel.writeOutbound(chat(data));
            assertArrayEquals(data, inflate(bytes(channel.readOutbound())), name);
            // Inbound, a deflated packet must come out as its original bytes.
            channel.writeInbound(chat(deflate(data)));
            assertArrayEquals(data, bytes(channel.readInbound()), name);
        }
        return null;
    }

    @Test
    void playersOnTwoThreadsEachKeepTheirOwnPackets() throws Exception {
        server.run("join Bob 90");
        server.ticks(20);
        EmbeddedChannel bob = server.server.player("Bob").channel();
        for (String algorithm : new String[] {"default", "fast", "ultra"}) {
            server.run("packetoptimizer algorithm " + algorithm);
            // Each connection runs on a thread of its own, through the one handler they share
            FutureTask<Void> bobsTraffic = new FutureTask<>(() -> exchange(bob, "Bob"));
            // A failure on Bob's thread surfaces through get, which rethrows it wrapped in an
            // ExecutionException.
            new Thread(bobsTraffic).start();
            exchange(alice, "Alice");
            bobsTraffic.get();
        }
    }

    @Test
    void packetsUpToTheThresholdLeaveUnchanged() {
        // Under default the threshold is 64 bytes: 64 passes untouched and 65 is compressed. Under
        // fast it is 128.
        assertArrayEquals(payload(64), send(payload(64)));
        assertTrue(send(payload(65)).length < 65);

        server.run("packetoptimizer algorithm fast");
        assertArrayEquals(payload(128), send(payload(128)));
        assertTrue(send(payload(129)).length < 129);
    }

    @Test
    void compressedInboundPacketsAreEachInflatedOnceAndOthersPassAsTheyCame() {
        byte[] first = payload(300);
        byte[] second = "chunk data ".repeat(40).getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "plain text".getBytes(StandardCharsets.US_ASCII);
        byte[] tooLarge = deflate(payload(20000));
        for (String algorithm : new String[] {"default", "fast", "ultra"}) {
            server.run("packetoptimizer algorithm " + algorithm);
            // Two packets in one writeInbound call are each inflated and read back in order.
            alice.writeInbound(chat(deflate(first)), chat(deflate(second)));
            assertArrayEquals(first, bytes(alice.readInbound()), algorithm);
            assertArrayEquals(second, bytes(alice.readInbound()), algorithm);
            // A plain packet fails to inflate, and leaves the next one unharmed
            assertArrayEquals(plain, receive(plain), algorithm);
            assertArrayEquals(first, receive(deflate(first)), algorithm);
            // Inflated output that does not fit in the buffer is not used
            assertArrayEquals(tooLarge, receive(tooLarge), algorithm);
        }
    }

    @Test
    void ultraAnswersOnlyTheSamePayloadFromItsCache() throws Exception {
        server.run("packetoptimizer algorithm ultra");
        // The first and third messages are identical, and the second differs only in its last
        // byte. Only the exact repeat may be answered from the cache.
        String[] messages = {"A".repeat(63) + "1", "A".repeat(63) + "2", "A".repeat(63) + "1"};
        ByteBuf[] sent = new ByteBuf[messages.length];
        for (int i = 0; i < messages.length; i++) {
            alice.writeOutbound(chat(messages[i].getBytes(StandardCharsets.US_ASCII)));
            sent[i] = alice.<PacketPlayOutChat>readOutbound().getData();
            // Each reply must inflate back to its own message, the second included.
            assertEquals(messages[i], new String(inflate(ByteBufUtil.getBytes(sent[i])), StandardCharsets.US_ASCII));
        }
        // The repeat gets the cached copy that the first one carried
        assertSame(sent[0].array(), sent[2].array());
    }

    @Test
    void trafficIsCountedInStats() {
        // Sent as it was, so it saves nothing
        send(poorlyCompressible());
        for (int i = 0; i < 3; i++) {
            // sendMessage also passes Alice's handler. One send, three messages and one inbound
            // packet make the 5 packets counted.
            server.server.player("Alice").sendMessage(new String(payload(2000), StandardCharsets.US_ASCII));
        }
        receive(deflate(payload(100)));
        String stats = server.run("packetoptimizer stats");
        Matcher packets = Pattern.compile("Packets Processed: (\\d+)").matcher(stats);
        assertTrue(packets.find());
        assertEquals(5, Integer.parseInt(packets.group(1)));
        assertTrue(stats.contains("Data Saved: 5 KB"), stats);
        // The average time is only checked to be positive, because its value depends on the
        // machine.
        assertTrue(server.plugin.getMetricsCollector().getAverageCompressionTime() > 0);
    }

    @Test
    void quittingRemovesTheHandlerBeforeTheConnectionCloses() {
        // A one-element array lets the anonymous listener store its result. The initial string
        // tells "never ran" apart from null.
        Object[] handlerAtQuit = {"not seen"};
        server.server.registerEvents(new Listener() {
            // MONITOR listeners run after those of every other priority, so the pipeline is seen
            // as the plugin's quit handling left it.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                handlerAtQuit[0] = alice.pipeline().get(HANDLER);
            }
        }, server.plugin);
        assertTrue(alice.pipeline().get(HANDLER) != null);
        server.run("quit Alice");
        // Null shows the handler was already removed by the time quit listeners ran.
        assertNull(handlerAtQuit[0]);
    }
}
