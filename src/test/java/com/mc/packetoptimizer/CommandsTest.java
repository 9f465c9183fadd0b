/*
 * Exercises both plugin commands by running command lines through TestServer, which returns the
 * output of each line as text. A leading "@Name" runs the line as that joined player. Without it,
 * the sender is not a player but passes the admin checks. The lines "join", "latency", "quit" and
 * "tab" drive players and completion, and ticks advances the server. Each test gets a fresh
 * TestServer in its own temporary folder, created before the test and closed after it.
 */
package com.mc.packetoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /packetoptimizer and /po commands, dispatched as real command lines on the stand-in server. */
class CommandsTest {
    /**
     * JUnit makes a new directory for each test, so a config saved by one test never reaches
     * another.
     */
    @TempDir
    Path root;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(root);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void helpListsEveryCommandToAdminsAndOnlyPingToPlayers() {
        String help = server.run("packetoptimizer help");
        // A bare /packetoptimizer must print exactly what its help subcommand prints.
        assertEquals(help, server.run("packetoptimizer"));
        for (String command : new String[] {"/po ping", "reload", "stats", "algorithm <algorithm>", "toggle", "webserver <enable|disable>"}) {
            assertTrue(help.contains(command), help);
        }
        // join takes a name and a ping in milliseconds. The joined player holds no admin
        // permission.
        server.run("join Bob 180");
        String playerHelp = server.run("@Bob packetoptimizer help");
        // Replies to a player are prefixed with the player's name in brackets.
        assertTrue(playerHelp.contains("[Bob] /po ping - Check your current latency"), playerHelp);
        assertFalse(playerHelp.contains("/packetoptimizer"), playerHelp);
    }

    @Test
    void adminCommandsAreRefusedWithoutPermission() {
        server.run("join Bob 180");
        assertEquals("[Bob] You don't have permission to use this command!\n", server.run("@Bob packetoptimizer stats"));
        assertEquals("[Bob] You don't have permission to use this command!\n", server.run("@Bob packetoptimizer toggle"));
        // The refused toggle must leave compression as it was.
        assertTrue(server.plugin.getConfigManager().isCompressionEnabled());
    }

    @Test
    void statsReportsCompressionLatencyPacketsSavingsAndWebInterface() {
        server.run("join Alice 80");
        server.run("join Bob 180");
        // Twenty ticks let the delayed registration of both players run, so the average becomes
        // (80 + 180) / 2 = 130.
        server.ticks(20);
        String stats = server.run("packetoptimizer stats");
        for (String line : new String[] {"Compression: Enabled", "Algorithm: default", "Average Latency: 130ms",
            "Packets Processed: 0", "Data Saved: 0 KB", "Web Interface: Disabled"}) {
            assertTrue(stats.contains(line + "\n"), stats);
        }
    }

    @Test
    void algorithmSwitchesAndSavesAndRefusesUnknownNames() {
        // The name is matched case-insensitively and stored lower-case. It is both applied to the
        // compression manager and saved to config.yml.
        assertEquals("Compression algorithm set to: fast\n", server.run("packetoptimizer algorithm FAST"));
        assertEquals("fast", server.plugin.getCompressionManager().getCurrentAlgorithm());
        assertEquals("fast", server.savedConfig().getString("compression.algorithm", null));

        assertEquals("Usage: /packetoptimizer algorithm <algorithm_name>\nAvailable algorithms: default, fast, ultra\n",
            server.run("packetoptimizer algorithm"));
        // An unknown name is refused, and the previous algorithm stays in force.
        assertEquals("Invalid algorithm. Available options: default, fast, ultra\n", server.run("packetoptimizer algorithm zip"));
        assertEquals("fast", server.plugin.getCompressionManager().getCurrentAlgorithm());
    }

    @Test
    void toggleFlipsAndSavesCompression() {
        // Every toggle flips the flag and saves it. The defaults passed to getBoolean are the
        // opposite of the expected value, so a missing key fails the check.
        assertEquals("Packet compression has been disabled.\n", server.run("packetoptimizer toggle"));
        assertFalse(server.savedConfig().getBoolean("compression.enabled", true));
        assertEquals("Packet compression has been enabled.\n", server.run("packetoptimizer toggle"));
        assertTrue(server.savedConfig().getBoolean("compression.enabled", false));
    }

    @Test
    void reloadRereadsTheEditedConfig() throws Exception {
        // The file is rewritten on disk directly, so only the reload can make stats show the new
        // values.
        Files.writeString(server.configFile.toPath(), "compression:\n  algorithm: ultra\n  enabled: false\nwebserver:\n  enabled: false\n");
        assertEquals("Configuration reloaded successfully!\n", server.run("packetoptimizer reload"));
        String stats = server.run("packetoptimizer stats");
        assertTrue(stats.contains("Compression: Disabled\nAlgorithm: ultra\n"), stats);
    }

    @Test
    void unknownSubcommandIsReported() {
        assertEquals("Unknown command. Use /packetoptimizer help for a list of commands.\n", server.run("packetoptimizer nonsense"));
    }

    @Test
    void pingIsForPlayersAndNeedsItsArgument() {
        // The sender here is not a player, so ping is refused. A missing or unknown subcommand
        // prints only the usage line.
        assertEquals("This command can only be used by players!\n", server.run("po ping"));
        assertEquals("/po ping\n", server.run("po"));
        assertEquals("/po ping\n", server.run("po pong"));
    }

    @Test
    void pingRatesLatencyInBandsAndReportsReductionFromBase() {
        // Each player is named P plus its ping, so every join adds a new player. The pings step
        // through the five ratings from Excellent to Bad.
        String[][] bands = {{"49", "Excellent"}, {"50", "Good"}, {"100", "Average"}, {"150", "Poor"}, {"300", "Bad"}};
        for (String[] band : bands) {
            server.run("join P" + band[0] + " " + band[0]);
            String reply = server.run("@P" + band[0] + " po ping");
            assertTrue(reply.contains("Your current ping: " + band[0] + "ms (" + band[1] + ")\n"), reply);
        }

        server.run("join Alice 80");
        server.ticks(20);
        server.run("latency Alice 30");
        server.ticks(20);
        // The base moves 5% of the way to the new ping each second, truncated: 80 -> 77
        assertEquals(77, server.plugin.getLatencyTracker().getPlayerBaseLatency(server.server.player("Alice")));
        // The reduction is base minus current ping: 77 - 30 = 47.
        assertTrue(server.run("@Alice po ping").contains("Your current ping: 30ms (Excellent) (Reduced by 47ms)\n"));

        server.run("latency Alice 200");
        server.ticks(20);
        // The base only creeps to 77 + (200 - 77) * 0.05, truncated to 83. The ping is above it,
        // so no reduction part is printed.
        assertTrue(server.run("@Alice po ping").contains("Your current ping: 200ms (Poor)\n"));
    }

    @Test
    void tabCompletionOffersMatchingWordsToAdminsOnly() {
        server.run("join Bob 180");
        // tab completes the rest of the line. A trailing space asks for the next word, so every
        // option is offered.
        assertEquals("[algorithm]\n", server.run("tab packetoptimizer al"));
        assertEquals("[ultra]\n", server.run("tab packetoptimizer algorithm u"));
        assertEquals("[enable, disable]\n", server.run("tab packetoptimizer webserver "));
        assertEquals("[ping]\n", server.run("tab po p"));
        assertEquals("[ping]\n", server.run("@Bob tab po "));
        // Bob lacks admin permission, so /packetoptimizer completes to nothing while /po still
        // offers ping.
        assertEquals("[]\n", server.run("@Bob tab packetoptimizer r"));
    }

    @Test
    void joiningPlayersAreTrackedUntilTheyQuit() {
        server.run("join Alice 80");
        server.run("join Bob 180");
        UUID bob = server.server.player("Bob").getUniqueId();
        server.run("join Dan 500");
        UUID dan = server.server.player("Dan").getUniqueId();
        server.run("quit Dan");
        // Each registered player gets one notice containing that sentence, so two notices mean
        // Alice and Bob were registered and Dan was not.
        assertEquals(2, server.ticks(40).split("This server uses packet optimization").length - 1);
        assertEquals(180, server.plugin.getLatencyTracker().getAllPlayerLatencies().get(bob));
        // Dan left before his registration ran, so he is never tracked
        assertFalse(server.plugin.getLatencyTracker().getAllPlayerLatencies().containsKey(dan));

        server.run("quit Bob");
        server.ticks(20);
        assertFalse(server.plugin.getLatencyTracker().getAllPlayerLatencies().containsKey(bob));
        assertFalse(server.plugin.getLatencyTracker().getAllPlayerBaseLatencies().containsKey(bob));
        // With Bob gone, only Alice's 80 is left in the average.
        assertEquals(80, server.plugin.getLatencyTracker().getAverageLatency());
    }
}
