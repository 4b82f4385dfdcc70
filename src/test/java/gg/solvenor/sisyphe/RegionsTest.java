/*
 * Checks the experimental region-parallel entity ticking. Worlds with few entities, or with all
 * entities in one cell, tick them in spawn order on the world's worker. Spawns and removals made
 * on region threads land after the entity loop, and the first failure in a cell becomes the crash
 * cause. SisypheRandom gives other threads their own generator, seeded from the shared one one
 * thread at a time. The entity index uses a synchronized section map only when parallel entities
 * are on and the lock is not switched off.
 */
package gg.solvenor.sisyphe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.minecraft.class_1297;
import net.minecraft.class_148;
import net.minecraft.class_3218;
import net.minecraft.class_5573;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Entities in parallel by regions (experimental). */
class RegionsTest extends ServerTest {
    private static final String PARALLEL = "{\"parallelEntities\": true, \"workers\": 2}";

    /** Spawns 70 idle probes over a 7 x 10 grid of 64 blocks: several cells of each colour. */
    static void fillGrid(class_3218 world) {
        // i % 7 gives columns 0–6 and i / 7 gives rows 0–9, 64 blocks apart: i = 23 lands at x
        // 128, z 192.
        for (int i = 0; i < 70; i++) {
            probe(world, i % 7 * 64, i / 7 * 64, self -> { });
        }
    }

    @Test
    void fewEntitiesOrOneCellTickInOrderOnTheWorldThread() throws Exception {
        start(PARALLEL, 0);
        // 3 entities in the nether, and 70 in the end packed into a 10 by 7 block patch and so one
        // cell; both must tick in spawn order on a Sisyphe-Worker thread.
        for (int count : new int[] {3, 70}) {
            class_3218 world = server.world(count == 3 ? "the_nether" : "the_end");
            List<Integer> order = new CopyOnWriteArrayList<>();
            for (int i = 0; i < count; i++) {
                int index = i;
                probe(world, i % 10, i / 10, self -> {
                    assertTrue(Thread.currentThread().getName().startsWith("Sisyphe-Worker-"));
                    order.add(index);
                });
            }
            server.tick();
            assertEquals(IntStream.range(0, count).boxed().toList(), order);
        }
    }

    @Test
    void spawnsAndRemovalsFromRegionThreadsRunAfterTheEntityLoop() throws Exception {
        start(PARALLEL, 0);
        class_3218 end = server.world("the_end");
        fillGrid(end);
        // The victim sits apart at 200, 200 and is killed by the acting probe below.
        class_1297 victim = probe(end, 200, 200, self -> { });
        AtomicInteger childTicks = new AtomicInteger();
        AtomicBoolean acted = new AtomicBoolean();
        // Acts only on its first tick, which must run on a region thread.
        probe(end, 10, 10, self -> {
            if (acted.getAndSet(true)) {
                return;
            }
            assertTrue(Thread.currentThread().getName().startsWith("Sisyphe-Region-"));
            // The spawn from a region thread is accepted and the kill marks the victim removed at
            // once, yet the count stays 72 (70 grid, victim, actor) during the loop.
            assertTrue(end.method_8649(new class_1297(end, 5, 5) {
                @Override
                public void tick() {
                    childTicks.incrementAndGet();
                }
            }));
            victim.method_31745(class_1297.class_5529.KILLED);
            assertTrue(victim.method_31481());
            assertEquals(72, end.entityCount());
        });
        server.tick();
        // Still 72 after the tick: the child was added and the victim taken out.
        assertEquals(72, end.entityCount());
        server.tick();
        // The child was not ticked in the tick it spawned in, only once on the next.
        assertEquals(1, childTicks.get());
    }

    @Test
    void firstFailureInACellIsRethrown() throws Exception {
        start(PARALLEL, 0);
        class_3218 end = server.world("the_end");
        fillGrid(end);
        // One throwing probe among the grid; the crash's cause is its exception, also kept by
        // SisypheRegions.lastFailure.
        probe(end, 10, 10, self -> {
            throw new IllegalStateException("cell");
        });
        class_148 crash = assertThrows(class_148.class, server::tick);
        assertEquals("cell", crash.getCause().getMessage());
        assertSame(crash.getCause(), SisypheRegions.lastFailure());
    }

    @Test
    void sisypheRandomGivesAnotherThreadItsOwnGenerator() throws Exception {
        // Two generators from seed 42: reference is drawn on this thread, and shared is drawn from
        // another thread.
        class_5819 reference = class_5819.method_43049(42);
        SisypheRandom shared = new SisypheRandom(class_5819.method_43049(42));
        long[] drawn = new long[1];
        Thread other = new Thread(() -> drawn[0] = shared.method_43055());
        other.start();
        other.join();
        // The other thread drew one long from the original as a seed and took its first long from
        // a generator built on it; the original lost exactly that one value, so the next draws on
        // this thread match.
        assertEquals(class_5819.method_43049(reference.method_43055()).method_43055(), drawn[0]);
        assertEquals(reference.method_43054(), shared.method_43054());

        // Threads that arrive together draw their seeds from the original one at a time.
        AtomicInteger inside = new AtomicInteger();
        AtomicBoolean overlap = new AtomicBoolean();
        // The proxy sleeps 50 ms a call and flags whenever two calls overlap; four threads draw at
        // once, and no overlap means seeding from the original is serialized.
        SisypheRandom together = new SisypheRandom((class_5819) Proxy.newProxyInstance(
                class_5819.class.getClassLoader(), new Class<?>[] {class_5819.class}, (proxy, method, args) -> {
                    overlap.compareAndSet(false, inside.incrementAndGet() > 1);
                    Thread.sleep(50);
                    inside.decrementAndGet();
                    return 7L;
                }));
        List<Thread> threads = IntStream.range(0, 4).mapToObj(i -> new Thread(together::method_43055)).toList();
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertFalse(overlap.get());
    }

    @Test
    void entityIndexIsSynchronizedOnlyWithBothFlags() throws Exception {
        // Synchronized only with parallelEntities on; dropping it, or setting the
        // noEntityIndexLock property, gives the plain map.
        assertTrue(indexType(PARALLEL).contains("Synchronized"));
        assertFalse(indexType("{\"workers\": 2}").contains("Synchronized"));
        System.setProperty("sisyphe.noEntityIndexLock", "");
        assertFalse(indexType(PARALLEL).contains("Synchronized"));
    }

    private static String indexType(String config) throws Exception {
        writeConfig(config);
        SisypheConfig.reload();
        // A fresh server built after the reload and never started; its end index's field_27252 is
        // read by reflection and its runtime class name returned.
        class_5573 index = new MinecraftServer(0, 1).world("the_end").sections();
        Field sections = class_5573.class.getDeclaredField("field_27252");
        sections.setAccessible(true);
        return sections.get(index).getClass().getName();
    }
}
