/*
 * Base for the tests. It loads the mods once per test class through StandInLoader, writes
 * config/sisyphe.json in the loader's config directory, reloads SisypheConfig and starts a
 * MinecraftServer. Command feedback is collected in output through a level-4 console source. After
 * each test the server is shut down and the sisyphe.* properties are cleared. probe spawns an
 * entity whose tick runs a lambda, so tests can see which thread ticks what.
 */
package gg.solvenor.sisyphe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** Runs the stand-in server with the mod loaded through its entrypoint, in target/test-run. */
abstract class ServerTest {
    static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("sisyphe.json");

    MinecraftServer server;
    /**
     * Filled by the command source's feedback callback and read by tests; run clears it first.
     */
    final List<String> output = new CopyOnWriteArrayList<>();
    class_2168 console;

    /**
     * Takes the ticking entity and may throw checked exceptions, so tests can await, sleep or join
     * inside a tick.
     */
    interface Tick {
        void run(class_1297 self) throws Exception;
    }

    @BeforeAll
    static void loadMods() {
        StandInLoader.initializeMods();
    }

    /** Writes config/sisyphe.json, then creates and starts a server with that many mobs a world. */
    void start(String config, int mobs) throws Exception {
        writeConfig(config);
        // Reloaded before the server is built, so the new worlds see this config.
        SisypheConfig.reload();
        server = new MinecraftServer(mobs, 1);
        // Permission level 4 makes every sisyphe subcommand visible, unlike the level-0 source in
        // ConfigAndCommandsTest.
        console = new class_2168(server, 4, output::add);
        server.start();
    }

    static void writeConfig(String config) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, config);
    }

    int run(String command) {
        // Clearing first makes output.get(0) this command's first line; the result is the
        // dispatcher's, and 0 when refused.
        output.clear();
        return server.runCommand(console, command);
    }

    /** Spawns an entity whose tick is the given action. */
    static class_1297 probe(class_3218 world, double x, double z, Tick tick) {
        class_1297 probe = new class_1297(world, x, z) {
            @Override
            public void tick() {
                // The overridden tick declares no checked exceptions, so those are wrapped in
                // IllegalStateException; runtime exceptions and errors, assertion failures
                // included, pass through unchanged.
                try {
                    tick.run(this);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        world.method_8649(probe);
        return probe;
    }

    @AfterEach
    void stopServer() {
        // server stays null when a test never called start.
        if (server != null) {
            server.shutdown();
        }
        // System properties outlive a test in the same JVM, so they are cleared here.
        clearProperties();
    }

    static void clearProperties() {
        for (String property : new String[] {"disable", "parallelEntities", "noEntityIndexLock", "regionSizeChunks"}) {
            System.clearProperty("sisyphe." + property);
        }
    }
}
