package com.mc.packetoptimizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;

/**
 * The stand-in server in a temporary folder, with the plug-in loaded from plugin.yml and enabled;
 * collects what the server prints to the console and to players.
 */
final class TestServer implements AutoCloseable {
    /**
     * Config that turns the web server off, so tests that never fetch a page bind no port.
     */
    static final String NO_WEB = "webserver:\n  enabled: false\n";

    final CraftServer server;
    final PacketOptimizer plugin;
    final File configFile;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    TestServer(Path root, String config, boolean geyser) throws Exception {
        configFile = root.resolve("plugins/PacketOptimizer/config.yml").toFile();
        // Files.writeString does not create folders, so the plug-in's data folder is made first.
        configFile.getParentFile().mkdirs();
        Files.writeString(configFile.toPath(), config);
        // This server also becomes the one Bukkit returns, replacing any earlier one.
        server = new CraftServer(root.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        if (geyser) {
            // Installed before enablePlugin, so Geyser-Spigot is already registered when onEnable
            // runs.
            server.installGeyser();
        }
        plugin = (PacketOptimizer) server.enablePlugin();
    }

    TestServer(Path root) throws Exception {
        this(root, NO_WEB, false);
    }

    /** Runs one console line and returns what it printed. */
    String run(String line) {
        // Cleared first, so the result holds only this line's output.
        out.reset();
        server.console(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Lets the server run that many ticks and returns what it printed meanwhile. */
    String ticks(int count) {
        out.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(configFile);
    }

    @Override
    public void close() {
        server.disablePlugin();
    }
}
