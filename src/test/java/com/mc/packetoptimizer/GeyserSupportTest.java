/*
 * Checks Bedrock detection on a TestServer built with and without Geyser present. A join line
 * ending in "bedrock" marks that player as a Bedrock client. With Geyser detected, the counts
 * split online players into Bedrock and Java. Without it, every player counts as Java, even one
 * who joined as Bedrock.
 */
package com.mc.packetoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.packetoptimizer.utils.GeyserSupport;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bedrock detection as the plug-in sets it up, with and without the Geyser-Spigot plug-in. */
class GeyserSupportTest {
    @TempDir
    Path root;

    @Test
    void withGeyserBedrockPlayersAreDetectedAndCounted() throws Exception {
        // The trailing true is what sets Geyser up here. The single-argument constructor used
        // below leaves it out.
        try (TestServer server = new TestServer(root, TestServer.NO_WEB, true)) {
            server.run("join Steve 60 bedrock");
            server.run("join Alex 60");
            GeyserSupport geyser = server.plugin.getGeyserSupport();
            assertTrue(geyser.isGeyserDetected());
            assertTrue(geyser.isBedrockPlayer(server.server.player("Steve")));
            assertFalse(geyser.isBedrockPlayer(server.server.player("Alex")));
            assertEquals(1, geyser.getBedrockPlayerCount());
            assertEquals(1, geyser.getJavaPlayerCount());

            UUID steve = server.server.player("Steve").getUniqueId();
            server.run("quit Steve");
            // After the quit, the UUID is no longer reported as Bedrock, so the player's record
            // does not outlive the session.
            assertFalse(geyser.isBedrockPlayer(steve));
        }
    }

    @Test
    void withoutGeyserEveryPlayerCountsAsJava() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Steve 60 bedrock");
            server.run("join Alex 60");
            GeyserSupport geyser = server.plugin.getGeyserSupport();
            assertFalse(geyser.isGeyserDetected());
            assertFalse(geyser.isBedrockPlayer(server.server.player("Steve")));
            assertEquals(0, geyser.getBedrockPlayerCount());
            // Without Geyser, Steve's Bedrock join still counts toward the Java total of 2.
            assertEquals(2, geyser.getJavaPlayerCount());
        }
    }
}
