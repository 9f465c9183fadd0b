package com.mc.packetoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mc.packetoptimizer.utils.ConnectionHealthMonitor;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection health as the plug-in measures it every 100 ticks, from tick 20. */
class ConnectionHealthMonitorTest {
    @TempDir
    Path root;

    @Test
    void jitterAndLossFollowEachPingBracketAndAverageOverThePlayersOnline() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Each row gives a name, the ping at join and the ping set later.
            String[][] players = {{"Carol", "46", "48"}, {"Alice", "100", "130"}, {"Eve", "80", "140"},
                {"Dan", "200", "220"}, {"Bob", "400", "460"}};
            for (String[] player : players) {
                server.run("join " + player[0] + " " + player[1]);
            }
            // The first sample is taken at tick 20.
            server.ticks(20);
            ConnectionHealthMonitor health = server.plugin.getConnectionMonitor();
            UUID bob = server.server.player("Bob").getUniqueId();
            // The history's empty slots are no samples: one ping gives no spread yet
            assertEquals(0.0, health.getPlayerJitter(bob));

            for (String[] player : players) {
                server.run("latency " + player[0] + " " + player[2]);
            }
            // The second sample is taken at tick 120.
            server.ticks(100);
            // Two samples a and b: jitter |a - b| / 2; loss min(jitter / divisor, cap) by the ping's bracket
            // (Eve's 30 / 10 is past the bracket's cap of 2)
            double[][] expected = {{1, 0.05}, {15, 1.5}, {30, 2.0}, {10, 2.0}, {30, 10.0}};
            for (int i = 0; i < players.length; i++) {
                UUID id = server.server.player(players[i][0]).getUniqueId();
                assertEquals(expected[i][0], health.getPlayerJitter(id), 1e-9, players[i][0]);
                assertEquals(expected[i][1], health.getPlayerPacketLoss(id), 1e-9, players[i][0]);
            }
            // Average of the latest pings: (48 + 130 + 140 + 220 + 460) / 5 = 199.6.
            assertEquals(199.6, health.getAveragePing(), 1e-9);
            // (1 + 15 + 30 + 10 + 30) / 5 = 17.2.
            assertEquals(17.2, health.getAverageJitter(), 1e-9);
            // (0.05 + 1.5 + 2 + 2 + 10) / 5 = 3.11.
            assertEquals(3.11, health.getAveragePacketLoss(), 1e-9);

            server.run("quit Bob");
            server.ticks(100);
            // Once Bob has left, his ping reads 0 and the average covers the four still online.
            assertEquals(0, health.getPlayerPing(bob));
            assertEquals((48 + 130 + 140 + 220) / 4.0, health.getAveragePing(), 1e-9);
        }
    }
}
