/*
 * Checks the per-tick scheduling rules of the engine. Worlds named in excludedDimensions tick on
 * the server thread, and a single world left for parallel ticking runs inline without a phase
 * being counted. A teleport to another dimension asked for during a world's tick returns null and
 * lands after the phase, while a teleport within the same dimension applies at once. runAfterPhase
 * defers its task inside a phase and runs it straight away outside one.
 */
package gg.solvenor.sisyphe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_5454;

import org.junit.jupiter.api.Test;

/** The rules of a phase: what ticks where, and what is deferred. */
class EngineRulesTest extends ServerTest {
    @Test
    void excludedWorldsTickInSeriesAndALoneActiveWorldInline() throws Exception {
        start("{\"workers\": 2, \"excludedDimensions\": [\"minecraft:the_nether\", \"minecraft:the_end\"]}", 0);
        List<String> order = new CopyOnWriteArrayList<>();
        for (class_3218 world : server.method_3738()) {
            // Each probe asserts it runs on the server thread and records its world's path, so
            // order is the tick order.
            probe(world, 0, 0, self -> {
                assertSame(server.method_3777(), Thread.currentThread());
                order.add(world.method_27983().method_29177().path());
            });
        }
        server.tick();
        // Excluded worlds tick while collected; the lone active one at the phase, after them.
        assertEquals(List.of("the_nether", "the_end", "overworld"), order);
        assertEquals(0, SisypheEngine.get().phases());
    }

    @Test
    void teleportsAreDeferredOncePerEntityAndPhaseButNotWithinADimension() throws Exception {
        start("{\"workers\": 2}", 0);
        class_3218 overworld = server.world("overworld");
        class_3218 nether = server.world("the_nether");
        class_3218 end = server.world("the_end");
        AtomicBoolean ranAfterPhase = new AtomicBoolean();
        class_1297 traveller = probe(nether, 0, 0, self -> {
            // The assertions run only while the entity is still in the nether.
            if (self.method_37908() != nether) {
                return;
            }
            // A teleport within the nether returns the entity itself and moves it at once, so x is
            // already 7.
            assertSame(self, self.method_5731(new class_5454(nether, 7, 7)));
            assertEquals(7.0, self.method_23317());
            // The first cross-dimension request returns null, and so does a second one to the
            // overworld in the same phase; only one deferral is counted, and the entity ends in
            // the end.
            assertNull(self.method_5731(new class_5454(end, 1, 1)));
            assertNull(self.method_5731(new class_5454(overworld, 2, 2)));
            // The task is queued, not run, and later sees the world already switched to the end,
            // so after-phase tasks run after the deferred teleports.
            SisypheEngine.get().runAfterPhase(() -> ranAfterPhase.set(self.method_37908() == end));
            assertFalse(ranAfterPhase.get());
        });
        server.tick();
        assertSame(end, traveller.method_37908());
        assertTrue(ranAfterPhase.get());
        assertEquals(1, SisypheEngine.get().deferredTotal());

        // Outside a phase the task runs before runAfterPhase returns.
        AtomicBoolean ran = new AtomicBoolean();
        SisypheEngine.get().runAfterPhase(() -> ran.set(true));
        assertTrue(ran.get());
    }
}
