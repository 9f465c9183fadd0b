/*
 * Runs an HTTP server from the JDK's com.sun.net.httpserver package. The root path gets an HTML
 * report that is built fresh on each request, and every other path gets a plain-text 404. The
 * report reads the plugin's metrics collector, connection health monitor, Geyser support, latency
 * tracker, configuration manager and compression manager at request time, so it shows current
 * figures without keeping a copy of them. The server field is the only state: it is non-null
 * exactly while a started server is bound, and start, stop and isRunning all rely on that.
 */
package com.mc.packetoptimizer.web;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.utils.ConnectionHealthMonitor;
import com.mc.packetoptimizer.utils.GeyserSupport;
import com.mc.packetoptimizer.utils.LatencyTracker;
import com.mc.packetoptimizer.utils.MetricsCollector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Serves one plain HTML page of the plugin's figures at "/"; every other path answers 404.
 */
public class WebServer {

    private final PacketOptimizer plugin;
    private final int port;
    /**
     * Null while stopped. start fills it and stop clears it, so isRunning is just a null test.
     */
    private HttpServer server;

    public WebServer(PacketOptimizer plugin, int port) {
        this.plugin = plugin;
        this.port = port;
    }

    /**
     * Binds the port and serves. A stopped HttpServer cannot be started again, so each start makes a
     * new one; a port that cannot be bound is logged and leaves the server stopped.
     */
    public void start() {
        // A second start keeps the running server rather than trying to bind the port again.
        if (server != null) {
            return;
        }
        try {
            // A backlog of 0 lets the system choose its default queue length for pending
            // connections, and InetSocketAddress(port) binds every local address.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // Contexts match by path prefix, so the root context receives every request and handle
            // itself separates "/" from other paths.
            server.createContext("/", this::handle);
            // No executor is set, so requests are handled one at a time on the thread that start
            // creates.
            server.start();
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not start the web interface on port " + port, e);
            // Keeps the field null so isRunning reports false and a later start tries again.
            server = null;
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the exact path matches. getPath excludes the query, so "/?a=1" is still served
        // while "/stats" gets the 404.
        boolean found = exchange.getRequestURI().getPath().equals("/");
        byte[] body = (found ? renderPage() : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (found ? "text/html" : "text/plain") + "; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count. A length of 0 would switch
        // to chunked encoding, which cannot happen here because neither body is empty.
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds three tables: single summary figures, one row per tracked player, and one history row
     * per timestamp.
     */
    private String renderPage() {
        MetricsCollector metrics = plugin.getMetricsCollector();
        ConnectionHealthMonitor health = plugin.getConnectionMonitor();
        GeyserSupport geyser = plugin.getGeyserSupport();
        LatencyTracker tracker = plugin.getLatencyTracker();

        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>PacketOptimizer</title></head><body>\n");
        html.append("<h1>PacketOptimizer</h1>\n<table>\n");
        row(html, "Compression", plugin.getConfigManager().isCompressionEnabled() ? "Enabled" : "Disabled");
        row(html, "Algorithm", plugin.getCompressionManager().getCurrentAlgorithm());
        row(html, "Average Latency", metrics.getAverageLatency() + " ms");
        // format uses Locale.ROOT, so decimals always print with a dot whatever the server's
        // locale. "%%" prints a literal percent sign, so 12.34 becomes "12.3 %".
        row(html, "Latency Improvement", format("%.1f %%", metrics.getLatencyImprovement()));
        row(html, "Packets Processed", metrics.getPacketsProcessed());
        row(html, "Data Saved", metrics.getDataSaved() + " KB");
        row(html, "Average Compression Time", format("%.3f ms", metrics.getAverageCompressionTime()));
        row(html, "Server TPS", format("%.1f", metrics.getServerTPS()));
        row(html, "Average Ping", format("%.1f ms", health.getAveragePing()));
        row(html, "Average Jitter", format("%.1f ms", health.getAverageJitter()));
        row(html, "Average Packet Loss", format("%.2f %%", health.getAveragePacketLoss()));
        row(html, "Java Players", geyser.getJavaPlayerCount());
        row(html, "Bedrock Players", geyser.getBedrockPlayerCount());

        html.append("</table>\n<h2>Players</h2>\n<table>\n");
        row(html, "Player", "Latency", "Base Latency", "Jitter", "Packet Loss");
        Map<UUID, Integer> baseLatencies = tracker.getAllPlayerBaseLatencies();
        // Rows come from the tracker's latency map, so only tracked ids appear. An id with no
        // online Player is shown by its UUID instead of a name.
        tracker.getAllPlayerLatencies().forEach((id, latency) -> {
            Player player = Bukkit.getPlayer(id);
            row(html, player != null ? player.getName() : id, latency + " ms", baseLatencies.get(id) + " ms",
                format("%.1f ms", health.getPlayerJitter(id)), format("%.2f %%", health.getPlayerPacketLoss(id)));
        });

        html.append("</table>\n<h2>History</h2>\n<table>\n");
        row(html, "Time", "Latency", "Packets Processed", "Data Saved");
        Map<Long, Long> packets = metrics.getHistoricalPacketsProcessed();
        Map<Long, Long> saved = metrics.getHistoricalDataSaved();
        // Copying into a TreeMap orders rows by their epoch-millisecond key, oldest first. Packet
        // and saving figures are looked up by that same key in their own maps.
        new TreeMap<>(metrics.getHistoricalLatency()).forEach((time, latency) ->
            row(html, Instant.ofEpochMilli(time), latency + " ms", packets.get(time), saved.get(time) + " bytes"));
        return html.append("</table>\n</body></html>\n").toString();
    }

    /**
     * Each cell goes through StringBuilder.append(Object), so numbers, UUIDs and Instants print
     * through their toString.
     */
    private static void row(StringBuilder html, Object... cells) {
        html.append("<tr>");
        for (Object cell : cells) {
            html.append("<td>").append(cell).append("</td>");
        }
        html.append("</tr>\n");
    }

    private static String format(String pattern, double value) {
        return String.format(Locale.ROOT, pattern, value);
    }
}
