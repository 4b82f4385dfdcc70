/*
 * Runs each job of the mod end to end on the test server from ServerTest. The jobs are loading
 * with the configured worker count, ticking the three worlds at once on SisypheThread workers,
 * deferring cross-dimension teleports, turning a crash in one world into a crash report once all
 * worlds finish, and the status, off/on, workers, reload and profile subcommands. The remaining
 * jobs are writing a default config, region-parallel entity ticking and shutdown. Each test calls
 * start with a config string and drives server.tick, then checks engine counters, the command
 * feedback captured in output, or the config file.
 */
package gg.solvenor.sisyphe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.solvenor.sisyphe.mixin.ServerChunkManagerAccessor;
import gg.solvenor.sisyphe.mixin.WorldAccessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_148;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5454;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, through the stand-in host. */
class JobsTest extends ServerTest {
    @Test
    void loadsAndStartsWithWorkersFromConfig() throws Exception {
        // System.err is swapped for a buffer during start so the startup log line can be read;
        // finally restores it even if start throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start("{\"workers\": 0}", 0);
        } finally {
            System.setErr(err);
        }
        // workers 0 means one less than the processor count, but at least 1: 8 processors give 7,
        // and 1 processor gives max(1, 0) = 1.
        int expected = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        assertTrue(log.toString(StandardCharsets.UTF_8).contains(
                "Sisyphe : " + expected + " pousseurs pour ticker les dimensions en parallèle (activé)"), log.toString());
        // Confirms the overworld's chunk manager implements the mixin accessor interface.
        assertInstanceOf(ServerChunkManagerAccessor.class, server.world("overworld").method_14178());
    }

    @Test
    void worldsTickAtOnceOnWorkers() throws Exception {
        start("{\"workers\": 3}", 0);
        // All three world ticks must reach the barrier together, so a serial run times out after
        // 10 s, and the wrapped exception fails the tick.
        CyclicBarrier together = new CyclicBarrier(3);
        Map<class_3218, Thread> threads = new ConcurrentHashMap<>();
        for (class_3218 world : server.method_3738()) {
            probe(world, 40, 40, self -> {
                threads.put(world, Thread.currentThread());
                // workerWorld reports the world the current worker thread is ticking.
                assertSame(world, SisypheEngine.workerWorld());
                together.await(10, TimeUnit.SECONDS);
                // A chunk manager call made from the worker thread must complete without throwing.
                world.method_14178().method_21730(2, 2);
            });
        }
        server.tick();
        assertEquals(3, new HashSet<>(threads.values()).size());
        threads.values().forEach(t -> assertInstanceOf(SisypheThread.class, t));
        SisypheEngine engine = SisypheEngine.get();
        // One tick counts one phase, with nonzero wall time, summed time and per-world average.
        assertEquals(1, engine.phases());
        assertTrue(engine.avgPhaseWallMs() > 0 && engine.avgPhaseSumMs() > 0);
        assertTrue(engine.avgWorldMs(server.world("the_end").method_27983()) > 0);
    }

    @Test
    void crossDimensionTeleportsFromWorkersLandAfterThePhase() throws Exception {
        start("{\"workers\": 2}", 0);
        class_3218 overworld = server.world("overworld");
        class_3218 nether = server.world("the_nether");
        class_3218 end = server.world("the_end");
        class_3222 player = overworld.method_18456().get(0);
        // Starts as a marker string, so a final null proves method_5731 was called and returned
        // null.
        AtomicReference<Object> returned = new AtomicReference<>("not called");
        class_1297 traveller = probe(nether, 0, 0, self -> {
            if (self.method_37908() == nether) {
                // From a worker, the cross-dimension teleport returns null and leaves the entity
                // in the nether until the phase ends.
                returned.set(self.method_5731(new class_5454(end, 3, 3)));
                assertSame(nether, self.method_37908());
            }
        });
        // The overworld probe issues the player's teleport from that world's worker; the guard
        // skips it once the player has left.
        probe(overworld, 0, 0, self -> {
            if (player.method_37908() == overworld) {
                assertNull(player.method_5731(new class_5454(nether, 0, 0)));
                assertSame(overworld, player.method_37908());
            }
        });
        server.tick();
        assertNull(returned.get());
        assertSame(end, traveller.method_37908());
        assertEquals(3.0, traveller.method_23317());
        assertTrue(nether.method_18456().contains(player));
        // Two deferrals, the traveller and the player; the status command reports this running
        // total.
        assertEquals(2, SisypheEngine.get().deferredTotal());
        run("sisyphe");
        assertTrue(output.contains("  Téléportations différées depuis le démarrage : 2"), output.toString());
    }

    @Test
    void crashInAWorldIsRethrownAsReportOnceAllWorldsFinished() throws Exception {
        start("{\"workers\": 2}", 0);
        // Set only after a 300 ms sleep, so it shows the end's tick finished before the tick
        // threw.
        AtomicBoolean endFinished = new AtomicBoolean();
        probe(server.world("the_nether"), 0, 0, self -> {
            throw new IllegalStateException("boom");
        });
        probe(server.world("the_end"), 0, 0, self -> {
            Thread.sleep(300);
            endFinished.set(true);
        });
        // The nether's exception becomes the cause of a crash report whose text names the failing
        // level; the engine keeps it as lastFailure, and the last status line mentions it.
        class_148 crash = assertThrows(class_148.class, server::tick);
        assertTrue(endFinished.get());
        assertEquals("boom", crash.getCause().getMessage());
        assertTrue(crash.report().asString().contains("Level: minecraft:the_nether"));
        assertSame(crash, SisypheEngine.get().lastFailure());
        run("sisyphe");
        assertTrue(output.get(output.size() - 1).startsWith("  Dernière erreur dans une pousseur : "));
    }

    @Test
    void statusShowsEngineWorldsAndPhase() throws Exception {
        start("{\"workers\": 2}", 0);
        server.tick();
        server.tick();
        assertEquals(1, run("sisyphe"));
        assertTrue(output.get(0).startsWith("Sisyphe activé · 2 pousseurs · "), output.toString());
        assertTrue(output.get(1).matches("  minecraft:overworld +\\d+\\.\\d\\d ms  \\(pousseur, 1 joueurs\\)"), output.get(1));
        assertTrue(output.get(2).matches("  minecraft:the_nether +\\d+\\.\\d\\d ms  \\(pousseur, 0 joueurs\\)"), output.get(2));
        assertTrue(output.get(4).startsWith("  Phase parallèle : "), output.get(4));
    }

    @Test
    void offAndOnSwitchTheEngineAndSaveTheFlag() throws Exception {
        // An empty object leaves every setting at its default, which is enabled.
        start("{}", 0);
        Map<String, Thread> ticking = new ConcurrentHashMap<>();
        probe(server.world("the_end"), 0, 0, self -> ticking.put("end", Thread.currentThread()));
        // off answers at once but takes effect on the next tick, and rewrites the file with
        // enabled false.
        assertEquals(1, run("sisyphe off"));
        assertEquals("Sisyphe désactivé (effet au prochain tick).", output.get(0));
        assertFalse(SisypheEngine.get().isEnabled());
        assertTrue(Files.readString(CONFIG).contains("\"enabled\": false"));
        server.tick();
        // The serial tick ran the end on the thread that called server.tick, and no phase was
        // counted.
        assertSame(Thread.currentThread(), ticking.get("end"));
        assertEquals(0, SisypheEngine.get().phases());

        assertEquals(1, run("sisyphe on"));
        assertTrue(Files.readString(CONFIG).contains("\"enabled\": true"));
        server.tick();
        // After on, the end ticks on a worker again.
        assertInstanceOf(SisypheThread.class, ticking.get("end"));
    }

    @Test
    void workersCommandSavesAndRebuildsThePool() throws Exception {
        start("{\"workers\": 1}", 0);
        // Resizes the live pool and saves the new count to the file.
        assertEquals(1, run("sisyphe workers 3"));
        assertEquals("Sisyphe : 3 pousseurs.", output.get(0));
        assertEquals(3, SisypheEngine.get().workers());
        assertTrue(Files.readString(CONFIG).contains("\"workers\": 3"));
    }

    @Test
    void reloadRereadsTheFile() throws Exception {
        start("{\"workers\": 1}", 0);
        // The file changes behind the running server; only reload picks it up.
        writeConfig("{\"enabled\": false, \"workers\": 2, \"excludedDimensions\": [\"minecraft:the_nether\"]}");
        assertEquals(1, run("sisyphe reload"));
        assertEquals("sisyphe.json rechargé.", output.get(0));
        SisypheEngine engine = SisypheEngine.get();
        assertFalse(engine.isEnabled());
        assertEquals(2, engine.workers());
        engine.setEnabled(true);
        // The reloaded exclusion list makes the nether serial and leaves the end parallel.
        assertFalse(engine.isParallel(server.world("the_nether")));
        assertTrue(engine.isParallel(server.world("the_end")));
    }

    @Test
    void profileReportsToTheConsoleOneLineAMessage() throws Exception {
        start("{}", 0);
        // The end probe busy-waits about 2 ms each tick, so samples have work to land on.
        probe(server.world("the_end"), 0, 0, self -> {
            for (long end = System.nanoTime() + 2_000_000; System.nanoTime() < end; ) {
            }
        });
        // A 2 s profile starts; a second request while it runs is refused with 0.
        assertEquals(1, run("sisyphe profile 2"));
        assertEquals("Profil en cours pendant 2 s…", output.get(0));
        assertEquals(0, run("sisyphe profile"));
        assertEquals("Un profil est déjà en cours.", output.get(0));
        output.clear();
        // Ticks until the report's per-category section appears, giving up after 15 s.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!output.contains("Par poste :") && System.currentTimeMillis() < deadline) {
            server.tick();
            Thread.sleep(20);
        }
        assertTrue(output.get(0).startsWith("Profil par échantillonnage : "), output.toString());
        // The server thread sleeps between ticks: that time is idle, not work.
        Matcher header = Pattern.compile("(\\d+) échantillons, (\\d+) dans").matcher(output.get(0));
        // The second count must be under half the first, with integer division: 121 samples allow
        // at most 59, and 60 fails.
        assertTrue(header.find() && Long.parseLong(header.group(2)) < Long.parseLong(header.group(1)) / 2, output.get(0));
        assertTrue(output.contains("Méthodes les plus vues :"));
    }

    @Test
    void configFileIsWrittenWithDefaults() throws Exception {
        // With no file, reload writes one with the defaults, including workers 0 and
        // minEntitiesForParallel 64.
        Files.deleteIfExists(CONFIG);
        SisypheConfig cfg = SisypheConfig.reload();
        assertTrue(cfg.enabled);
        String file = Files.readString(CONFIG);
        assertTrue(file.contains("\"workers\": 0") && file.contains("\"minEntitiesForParallel\": 64"), file);
    }

    @Test
    void parallelEntitiesTickByRegions() throws Exception {
        // 100 mobs a world, above the default minEntitiesForParallel of 64 written to the file.
        start("{\"parallelEntities\": true, \"workers\": 2}", 100);
        class_3218 end = server.world("the_end");
        // With parallel entities on, the world's random is a SisypheRandom.
        assertInstanceOf(SisypheRandom.class, ((WorldAccessor) end).sisyphe$getRandom());
        AtomicReference<String> thread = new AtomicReference<>();
        probe(end, 0, 0, self -> thread.set(Thread.currentThread().getName()));
        server.tick();
        // The probe ticks on a region thread rather than on the world's worker, and status reports
        // the region count with the default region size of 8 chunks.
        assertTrue(thread.get().startsWith("Sisyphe-Region-"), thread.get());
        run("sisyphe");
        assertTrue(output.stream().anyMatch(l -> l.matches("  EXPERIMENTAL : entites en parallele, \\d+ regions de 8 chunks")),
                output.toString());
    }

    @Test
    void stopEndsBothPoolsAndTheEngineSleeps() throws Exception {
        start("{\"parallelEntities\": true, \"workers\": 2}", 100);
        server.tick();
        // Shutdown must end every SisypheThread of both pools within 10 s and clear the engine,
        // after which commands answer 0 and report the sleeping state.
        server.shutdown();
        long deadline = System.currentTimeMillis() + 10_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(SisypheThread.class::isInstance)) {
            assertTrue(System.currentTimeMillis() < deadline, "pool threads still alive");
            Thread.sleep(20);
        }
        assertNull(SisypheEngine.get());
        assertEquals(0, run("sisyphe"));
        assertEquals("Sisyphe dort (serveur pas démarré).", output.get(0));
        assertEquals(0, run("sisyphe on"));
        assertEquals(0, run("sisyphe workers 2"));
    }
}
