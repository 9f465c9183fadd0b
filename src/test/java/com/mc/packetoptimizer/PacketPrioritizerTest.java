/*
 * Checks PacketPrioritizer through the instance the plugin runs, with Alice at 80 ms and Bob at
 * 180 ms joined before each test. Each packet type name has a base priority level.
 * shouldPrioritizePacket decides, for each player, whether a packet of a given level goes first.
 * The levels that qualify come from that player's latest analysis, which server ticks drive.
 */
package com.mc.packetoptimizer;

import static com.mc.packetoptimizer.network.PacketPrioritizer.PRIORITY_CRITICAL;
import static com.mc.packetoptimizer.network.PacketPrioritizer.PRIORITY_HIGH;
import static com.mc.packetoptimizer.network.PacketPrioritizer.PRIORITY_LOW;
import static com.mc.packetoptimizer.network.PacketPrioritizer.PRIORITY_NORMAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.packetoptimizer.network.PacketPrioritizer;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Packet priorities as the plug-in analyses the online players every 100 ticks, from tick 20. */
class PacketPrioritizerTest {
    private static final String CHAT = "PacketPlayOutChat";

    @TempDir
    Path root;
    TestServer server;
    PacketPrioritizer prioritizer;
    UUID alice;
    UUID bob;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(root);
        server.run("join Alice 80");
        server.run("join Bob 180");
        prioritizer = server.plugin.getPacketPrioritizer();
        alice = server.server.player("Alice").getUniqueId();
        bob = server.server.player("Bob").getUniqueId();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void listedTypesAreCriticalForAnyoneAndUnanalysedPlayersGetHighAndCriticalOnly() {
        // Listed type names map to CRITICAL, while an unlisted one such as the chat type gets
        // NORMAL.
        assertEquals(PRIORITY_CRITICAL, prioritizer.getPacketPriorityLevel("PacketPlayInFlying"));
        assertEquals(PRIORITY_NORMAL, prioritizer.getPacketPriorityLevel(CHAT));
        // A random UUID was never analysed, yet the listed health packet is prioritised even at
        // LOW.
        assertTrue(prioritizer.shouldPrioritizePacket(UUID.randomUUID(), "PacketPlayOutUpdateHealth", PRIORITY_LOW));
        assertTrue(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_HIGH));
        // Before any analysis, HIGH and CRITICAL are prioritised and NORMAL is not.
        assertFalse(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_NORMAL));
    }

    @Test
    void analysisFollowsCombatMovementAndPingAndForgetsPlayersWhoLeft() {
        // Twenty ticks run the first analysis.
        server.ticks(20);
        assertTrue(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_CRITICAL));
        assertFalse(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_HIGH));
        // After it, Alice at 80 ms has CRITICAL and NORMAL prioritised but not HIGH or LOW, and
        // Bob at 180 ms does not even get NORMAL.
        assertTrue(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_NORMAL));
        assertFalse(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_LOW));
        assertFalse(prioritizer.shouldPrioritizePacket(bob, CHAT, PRIORITY_NORMAL));

        CraftPlayer bobPlayer = server.server.player("Bob");
        // Damage immunity ticks mark Alice as in combat for the next analysis.
        server.server.player("Alice").setNoDamageTicks(10);
        // 0.6 squared is 0.36, above the 0.3 of a fast move
        bobPlayer.setVelocity(new Vector(0.6, 0, 0));
        server.run("latency Bob 150");
        // The analysis 100 ticks later sees the combat, the fast move and Bob's lower ping. It now
        // admits HIGH for both players and NORMAL for Bob.
        server.ticks(100);
        assertTrue(prioritizer.shouldPrioritizePacket(alice, CHAT, PRIORITY_HIGH));
        assertTrue(prioritizer.shouldPrioritizePacket(bob, CHAT, PRIORITY_HIGH));
        assertTrue(prioritizer.shouldPrioritizePacket(bob, CHAT, PRIORITY_NORMAL));

        server.run("quit Bob");
        // The analysis after Bob quits drops his stored settings.
        server.ticks(100);
        // Bob's settings are gone: he counts as not yet analysed
        assertFalse(prioritizer.shouldPrioritizePacket(bob, CHAT, PRIORITY_NORMAL));
    }
}
