package com.mc.packetoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web page as the plug-in serves it, fetched over HTTP on localhost. */
class WebServerTest {
    @TempDir
    Path root;

    /**
     * Port 0 makes the system pick an unused port; closing the socket on return leaves that port
     * free for the plug-in's web server to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * With nothing listening on the port, send throws IOException, which the tests use to prove
     * the web server is stopped.
     */
    private static HttpResponse<String> get(int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * For example config(true, 8080) yields a webserver section holding enabled: true and port:
     * 8080 on two indented lines.
     */
    private static String config(boolean enabled, int port) {
        return "webserver:\n  enabled: " + enabled + "\n  port: " + port + "\n";
    }

    @Test
    void pageShowsPlayersAveragesAndHistoryOldestFirst() throws Exception {
        int port = freePort();
        try (TestServer server = new TestServer(root, config(true, port), false)) {
            server.run("join Alice 80");
            server.run("join Bob 200");
            // Ticks run due scheduled tasks on this thread, so whatever the plug-in scheduled
            // within 120 ticks has run before the page is read.
            server.ticks(120);
            HttpResponse<String> page = get(port, "/");
            assertEquals(200, page.statusCode());
            // Neither player's latency has changed yet, so each row's two ms cells agree, and both
            // averages are (80 + 200) / 2 = 140, shown once as a whole number and once as a
            // decimal.
            for (String cells : new String[] {"<td>Alice</td><td>80 ms</td><td>80 ms</td>", "<td>Bob</td><td>200 ms</td><td>200 ms</td>",
                "<td>Average Latency</td><td>140 ms</td>", "<td>Average Ping</td><td>140.0 ms</td>",
                "<td>Algorithm</td><td>default</td>", "<td>Java Players</td><td>2</td>", "<td>Bedrock Players</td><td>0</td>"}) {
                assertTrue(page.body().contains(cells), cells);
            }
            assertTrue(server.run("packetoptimizer stats").contains("Average Latency: 140ms\n"));
            assertEquals(404, get(port, "/missing").statusCode());

            // 1080 more ticks bring the total to 1200, one minute at 20 ticks a second, so the
            // first history record should hold 140. Alice then drops to 20, making the next record
            // (20 + 200) / 2 = 110, and the sleep puts the two records in different milliseconds.
            server.ticks(1080);
            server.run("latency Alice 20");
            Thread.sleep(5);
            server.ticks(1200);
            // Only the text after the History heading is searched, so the 140 ms cells in the
            // tables above it cannot satisfy the order check.
            String history = get(port, "/").body().split("<h2>History</h2>")[1];
            int first = history.indexOf("<td>140 ms</td>");
            assertTrue(first > 0 && history.indexOf("<td>110 ms</td>") > first, history);
        }
    }

    @Test
    void historyCanBeReadWhileTheTimerRecordsAndTrimsIt() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.run("join Alice 80");
            AtomicBoolean recording = new AtomicBoolean(true);
            // Reads the history in a tight loop on a pool thread while ticks on this thread record
            // and trim it; any exception thrown there resurfaces from reader.get() and fails the
            // test.
            CompletableFuture<Void> reader = CompletableFuture.runAsync(() -> {
                while (recording.get()) {
                    server.plugin.getMetricsCollector().getHistoricalLatency();
                }
            });
            // One record a minute, each in a millisecond of its own; past 60 the oldest goes
            for (int minute = 0; minute < 150; minute++) {
                Thread.sleep(1);
                server.ticks(1200);
            }
            recording.set(false);
            reader.get();
            assertEquals(60, server.plugin.getMetricsCollector().getHistoricalLatency().size());
        }
    }

    @Test
    void webserverCommandStopsStartsAndSavesIt() throws Exception {
        int port = freePort();
        try (TestServer server = new TestServer(root, config(true, port), false)) {
            // Each state change is checked three ways: the console reply, whether the port
            // answers, and the config file reread from disk. The getBoolean default is the
            // opposite of the expected value, so a missing key fails the check.
            assertEquals("Web server stopped successfully.\n", server.run("packetoptimizer webserver disable"));
            assertThrows(IOException.class, () -> get(port, "/"));
            assertFalse(server.savedConfig().getBoolean("webserver.enabled", true));

            assertEquals("Web server started on port " + port + "\n", server.run("packetoptimizer webserver enable"));
            assertEquals(200, get(port, "/").statusCode());
            assertTrue(server.savedConfig().getBoolean("webserver.enabled", false));
            assertEquals("Usage: /packetoptimizer webserver <enable|disable>\n", server.run("packetoptimizer webserver"));
        }
        // Closing the TestServer disables the plug-in, which must stop the web server too.
        assertThrows(IOException.class, () -> get(port, "/"));
    }

    @Test
    void webserverEnableStartsItWhenDisabledAtStartup() throws Exception {
        int port = freePort();
        try (TestServer server = new TestServer(root, config(false, port), false)) {
            assertThrows(IOException.class, () -> get(port, "/"));
            assertEquals("Web server started on port " + port + "\n", server.run("packetoptimizer webserver enable"));
            assertEquals(200, get(port, "/").statusCode());
        }
    }

    @Test
    void disablingLogsTheWebServerStoppedOnlyWhenItRan() throws Exception {
        // Runs once with the web server off at startup and once with it on. The handler is
        // attached only around close, so it sees just the disabling messages.
        for (boolean enabled : new boolean[] {false, true}) {
            List<String> log = new ArrayList<>();
            TestServer server = new TestServer(root, config(enabled, freePort()), false);
            Handler handler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    log.add(record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            server.plugin.getLogger().addHandler(handler);
            server.close();
            server.plugin.getLogger().removeHandler(handler);
            assertEquals(enabled, log.contains("Web server stopped."), log.toString());
        }
    }
}
