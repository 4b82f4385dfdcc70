/*
 * Checks how SisypheConfig.reload combines the JSON file with sisyphe.* system properties and
 * falls back on defaults for an unreadable file. It also checks that the sisyphe command refuses a
 * permission-0 source and out-of-range numbers without changing the engine.
 */
package gg.solvenor.sisyphe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.class_2168;

import org.junit.jupiter.api.Test;

/** Where the configuration comes from, and what a command refuses. */
class ConfigAndCommandsTest extends ServerTest {
    @Test
    void propertiesOverrideTheFileAndBadFilesFallBackToDefaults() throws Exception {
        writeConfig("{\"enabled\": true, \"regionSizeChunks\": 8, \"excludedDimensions\": null}");
        // An empty value still counts: disable turns enabled off despite the file's true, and
        // noEntityIndexLock clears lockEntityIndex.
        System.setProperty("sisyphe.disable", "");
        System.setProperty("sisyphe.parallelEntities", "false");
        System.setProperty("sisyphe.noEntityIndexLock", "");
        System.setProperty("sisyphe.regionSizeChunks", "4");
        SisypheConfig cfg = SisypheConfig.reload();
        assertFalse(cfg.enabled);
        // A set parallelEntities property turns the flag on even though its value is "false".
        assertTrue(cfg.parallelEntities);
        assertFalse(cfg.lockEntityIndex);
        assertEquals(4, cfg.regionSizeChunks);
        // A null excludedDimensions in the file ends up as an empty list, not null.
        assertTrue(cfg.excludedDimensions.isEmpty());
        clearProperties();

        // Malformed JSON gives the defaults (enabled, no parallel entities, workers 0), and the
        // file is left as written rather than overwritten.
        writeConfig("{ not json");
        cfg = SisypheConfig.reload();
        assertTrue(cfg.enabled && !cfg.parallelEntities && cfg.workers == 0);
        assertEquals("{ not json", Files.readString(CONFIG));
    }

    @Test
    void commandsRefuseLowPermissionAndOutOfRangeNumbers() throws Exception {
        start("{\"workers\": 1}", 0);
        // A level-0 source still gets 1 from the bare command, but off is hidden from it, so
        // dispatch fails as unknown and the engine stays enabled.
        class_2168 player = new class_2168(server, 0, output::add);
        assertEquals(1, server.runCommand(player, "sisyphe"));
        output.clear();
        assertEquals(0, server.runCommand(player, "sisyphe off"));
        assertTrue(output.get(0).startsWith("Unknown or incomplete command"), output.toString());
        assertTrue(SisypheEngine.get().isEnabled());

        // 65 is above the 1–64 range, and profile 1 is refused too; the worker count from the file
        // stays 1.
        assertEquals(0, run("sisyphe workers 65"));
        assertEquals("Integer must be between 1 and 64, found 65", output.get(0));
        assertEquals(0, run("sisyphe profile 1"));
        assertEquals(1, SisypheEngine.get().workers());
    }
}
