package gg.solvenor.sisyphe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_3218;

/**
 * Tick parallèle des entités par régions.
 *
 * <h2>Algorithme</h2>
 * Les entités sont réparties dans des cellules fixes alignées sur la grille
 * ({@code regionSizeChunks} chunks de côté, au moins 2), puis les cellules sont
 * colorées selon la parité de leurs coordonnées (4 couleurs) : deux cellules de même
 * couleur sont séparées d'au moins une cellule. Les couleurs sont traitées l'une
 * après l'autre, et les cellules d'une même couleur en parallèle. Avec moins de 2
 * cellules, tout est tické séquentiellement sur le thread appelant.
 *
 * <h2>Robustesse</h2>
 * La première exception levée dans une cellule est retenue, puis relancée après la
 * purge des spawns différés.
 */
public final class SisypheRegions {

    private SisypheRegions() {
    }

    /** Pool partagé des threads de région, recréé si la taille demandée change. */
    private static ExecutorService pool;
    private static int poolSize;

    /** Spawns différés par du code sur les threads de région, voir {@link #deferSpawn}. */
    private static final ConcurrentLinkedQueue<Runnable> deferred = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger deferredSpawns = new AtomicInteger();

    private static final AtomicLong ticked = new AtomicLong();

    /** Nombre de ticks exécutés en parallèle. */
    private static final AtomicLong parallelTicks = new AtomicLong();
    /** Dernier et plus grand nombre de cellules (régions). */
    private static volatile int lastRegionCount;
    private static volatile int maxRegionCount;
    /** Dernière exception relancée après un tick parallèle. */
    private static volatile Throwable lastFailure;

    static synchronized void ensurePool(int size) {
        // Keeps the pool while the size is unchanged; a new size replaces it and interrupts the
        // old pool's running tasks.
        if (pool != null && poolSize == size) {
            return;
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        poolSize = size;
        final AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(size, r -> {
            // Pool threads are SisypheThread so runCell can cast the current thread and the
            // profiler can find them.
            SisypheThread t = new SisypheThread(r, n.incrementAndGet());
            t.setName("Sisyphe-Region-" + n.get());
            return t;
        });
    }

    /** Régions (cellules) du dernier tick. */
    public static int lastRegionCount() {
        return lastRegionCount;
    }

    /** Plus grand nombre de cellules aperçu depuis {@link #resetCounters()}. */
    public static int maxRegionCount() {
        return maxRegionCount;
    }

    /** Remet à zéro maxRegionCount, parallelTicks et deferredSpawns. */
    public static void resetCounters() {
        maxRegionCount = 0;
        parallelTicks.set(0);
        deferredSpawns.set(0);
    }

    /** Ticks parallèles depuis le dernier {@link #resetCounters()}. */
    public static long parallelTicks() {
        return parallelTicks.get();
    }

    /** Spawns différés par {@link #deferSpawn}. */
    public static int deferredSpawns() {
        return deferredSpawns.get();
    }

    /** Dernière exception relancée par un tick parallèle, ou {@code null}. */
    public static Throwable lastFailure() {
        return lastFailure;
    }

    /**
     * Diffère un spawn d'entité jusqu'à la fin de la phase parallèle. Renvoie
     * {@code false} hors thread de région.
     */
    public static boolean deferSpawn(Runnable spawn) {
        // Off a region thread, the caller must spawn itself, since the queue is drained only at
        // the end of a parallel tick.
        if (!SisypheEngine.onRegionWorker()) {
            return false;
        }
        deferredSpawns.incrementAndGet();
        deferred.add(spawn);
        return true;
    }

    /**
     * Ticke les entités {@code all} de {@code world}, avec {@code action} appliquée à
     * chaque entité.
     */
    public static void tickEntities(class_3218 world, Consumer<class_1297> action,
            List<class_1297> all) {
        SisypheEngine engine = SisypheEngine.get();
        SisypheConfig cfg = SisypheConfig.get();
        // Disabled mode, a missing engine or too few entities all tick sequentially in list order
        // on the calling thread.
        if (engine == null || !cfg.parallelEntities
                || all.size() < cfg.minEntitiesForParallel) {
            for (class_1297 e : all) {
                action.accept(e);
            }
            lastRegionCount = 1;
            return;
        }

        // Partition en cellules fixes (floorDiv : bords négatifs corrects).
        int cellBlocks = Math.max(2, cfg.regionSizeChunks) * 16;
        // couleur → clé de cellule → entités. 4 couleurs ⇒ les cellules sont séparées d'au moins une cellule vide.
        @SuppressWarnings("unchecked")
        Map<Long, List<class_1297>>[] colors = new Map[4];
        for (int i = 0; i < 4; i++) {
            colors[i] = new ConcurrentHashMap<>();
        }
        for (class_1297 e : all) {
            int cx = Math.floorDiv((int) Math.floor(e.method_23317()), cellBlocks);
            int cz = Math.floorDiv((int) Math.floor(e.method_23321()), cellBlocks);
            // Color is the parity of (cx, cz), so two cells of the same color differ by at least 2
            // on some axis and never touch.
            int color = ((cx & 1) << 1) | (cz & 1);
            colors[color].computeIfAbsent(
                    class_1923.method_8331(cx, cz), k -> new ArrayList<>()).add(e);
        }
        int regions = colors[0].size() + colors[1].size() + colors[2].size() + colors[3].size();
        lastRegionCount = regions;
        if (regions > maxRegionCount) {
            maxRegionCount = regions;
        }
        // With a single cell there is nothing to run side by side; that path keeps the loop's
        // order and skips the pool.
        if (regions < 2) {
            for (class_1297 e : all) {
                action.accept(e);
            }
            return;
        }
        ensurePool(engine.workers());
        parallelTicks.incrementAndGet();

        // Couleurs en série ; les cellules d'une même couleur en parallèle.
        Throwable failure = null;
        for (int color = 0; color < 4; color++) {
            Map<Long, List<class_1297>> cells = colors[color];
            if (cells.isEmpty()) {
                continue;
            }
            // A lone cell of one color runs on the calling thread, without a task handoff; its
            // failure is kept like a pool cell's, so the deferred spawns are still flushed.
            if (cells.size() == 1) {
                try {
                    for (List<class_1297> cell : cells.values()) {
                        for (class_1297 e : cell) {
                            action.accept(e);
                        }
                    }
                } catch (RuntimeException | Error ex) {
                    if (failure == null) {
                        failure = ex;
                    }
                }
                continue;
            }
            List<Future<?>> futures = new ArrayList<>(cells.size());
            for (List<class_1297> cell : cells.values()) {
                futures.add(pool.submit(() -> runCell(world, cell, action)));
            }
            // Waits for every cell of this color before the next color starts, even after a
            // failure, so no two colors overlap.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    // Only the first failure is kept; later ones are dropped.
                    if (failure == null) {
                        failure = cause;
                    }
                }
            }
        }
        // Les spawns différés s'exécutent à présent sur le thread appelant.
        flushDeferred();
        if (failure != null) {
            lastFailure = failure;
            if (failure instanceof RuntimeException re) {
                throw re;
            }
            if (failure instanceof Error er) {
                throw er;
            }
            // Checked exceptions are wrapped so the method needs no throws clause.
            throw new RuntimeException(failure);
        }
    }

    /**
     * Une cellule sur un thread de région : marque le thread avec le monde et
     * ticke chaque entité de la cellule.
     */
    private static void runCell(class_3218 world, List<class_1297> cell,
            Consumer<class_1297> action) {
        SisypheThread me = (SisypheThread) Thread.currentThread();
        // Marks the thread for the whole cell; deferSpawn and the profiler depend on it.
        me.world = world;
        me.region = true;
        try {
            for (class_1297 e : cell) {
                action.accept(e);
                ticked.incrementAndGet();
            }
        } finally {
            me.region = false;
            me.world = null;
        }
    }

    /** Exécute dans l'ordre les tâches différées par les threads de région. */
    private static void flushDeferred() {
        Runnable r;
        while ((r = deferred.poll()) != null) {
            r.run();
        }
    }

    public static void shutdown() {
        if (pool != null) {
            pool.shutdownNow();
        }
        pool = null;
        poolSize = 0;
        // Dropped spawns are never run.
        deferred.clear();
    }
}
