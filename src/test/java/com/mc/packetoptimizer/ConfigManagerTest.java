/*
 * Checks ConfigManager on its own against a config.yml in a temporary data folder. The plugin is
 * only initialised with a name and that folder, never enabled. Each load builds a new plugin and
 * manager, so every value read comes from the file on disk rather than from memory kept between
 * loads.
 */
package com.mc.packetoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.packetoptimizer.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigManager on a plug-in that is loaded but not enabled, so nothing else touches the file. */
class ConfigManagerTest {
    @TempDir
    Path dataFolder;

    /**
     * Each call reads whatever file the folder holds at that moment, so a second call sees what an
     * earlier save wrote.
     */
    private ConfigManager load() {
        PacketOptimizer plugin = new PacketOptimizer();
        plugin.init("PacketOptimizer", dataFolder.toFile(), Map.of());
        ConfigManager config = new ConfigManager(plugin);
        config.load();
        return config;
    }

    @Test
    void firstLoadWritesTheDefaultConfigWithTheDefaultValues() {
        ConfigManager config = load();
        assertTrue(config.isCompressionEnabled());
        assertEquals("default", config.getCompressionAlgorithm());
        assertEquals(128, config.getPacketSizeThreshold());
        assertTrue(config.isWebServerEnabled());
        assertEquals(25872, config.getWebServerPort());
        assertTrue(config.isMetricsEnabled());

        // Reading the file directly with YamlConfiguration shows that the defaults were written to
        // disk, not just held in memory.
        YamlConfiguration written = YamlConfiguration.loadConfiguration(new File(dataFolder.toFile(), "config.yml"));
        assertEquals("default", written.getString("compression.algorithm", null));
        assertEquals(25872, written.getInt("webserver.port", 0));
    }

    @Test
    void missingKeysTakeDefaultsAndSaveWritesEveryValueBack() throws Exception {
        // The file names only two keys, so every other setting must fall back to its default.
        Files.writeString(dataFolder.resolve("config.yml"), "compression:\n  algorithm: ultra\nwebserver:\n  port: 8123\n");
        ConfigManager config = load();
        assertEquals("ultra", config.getCompressionAlgorithm());
        assertEquals(8123, config.getWebServerPort());
        assertTrue(config.isCompressionEnabled());
        assertEquals(128, config.getPacketSizeThreshold());

        config.setWebServerEnabled(false);
        config.setPacketSizeThreshold(256);
        config.save();
        // A fresh load proves the changed values reached the file. The untouched algorithm and the
        // default metrics flag must also survive the save.
        ConfigManager reloaded = load();
        assertFalse(reloaded.isWebServerEnabled());
        assertEquals(256, reloaded.getPacketSizeThreshold());
        assertEquals("ultra", reloaded.getCompressionAlgorithm());
        assertTrue(reloaded.isMetricsEnabled());
    }
}
