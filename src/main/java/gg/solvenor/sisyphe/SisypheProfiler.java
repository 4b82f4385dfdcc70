/*
 * Samples the stacks of the server thread and of worker threads that have a world set, until
 * stop() is called or the duration runs out. start() flags any earlier profiler to stop, publishes
 * the new one in the static field and launches a daemon thread running loop(). Each pass of
 * sampleOnce() counts every stack either as idle or as busy; a busy stack is counted under its
 * innermost application frame and under one category. report(), categoryShare() and categories()
 * read the shared atomic counters, possibly while sampling goes on, and give percentages of busy
 * samples.
 */
package gg.solvenor.sisyphe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Profileur par échantillonnage. Un thread « échantillonneur » daemon capture
 * toutes les {@link #PERIOD_MS} ms les piles du thread serveur ainsi que celles des
 * threads Sisyphe qui exécutent un monde. Chaque pile est comptée par première
 * frame de Minecraft ou du mod, puis regroupée en catégories par nom de classe.
 */
public final class SisypheProfiler {

    /**
     * This is only the sleep between passes, so the real interval is longer by the time each pass
     * takes; that caps it at about 500 samples per second per thread.
     */
    private static final long PERIOD_MS = 2;
    /**
     * Volatile so that callers on other threads see the profiler most recently published by
     * start().
     */
    private static volatile SisypheProfiler active;

    /**
     * Keys are "SimpleClass.method" strings; the map is concurrent because the sampler writes
     * while report() may read.
     */
    private final Map<String, AtomicLong> byFrame = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> byCategory = new ConcurrentHashMap<>();
    /**
     * Every stack taken raises samples and at most one of idle or a frame/category pair, so busy
     * is samples minus idle.
     */
    private final AtomicLong samples = new AtomicLong();
    private final AtomicLong idle = new AtomicLong();
    private final Thread sampler;
    /**
     * Written by stop() from another thread and by loop() on exit, and read by isRunning() and
     * finished(), hence volatile.
     */
    private volatile boolean running = true;
    private final long endAt;

    private SisypheProfiler(long durationMs) {
        // A duration of zero or less makes the loop body never run, so the profiler finishes at
        // once with no samples.
        this.endAt = System.currentTimeMillis() + durationMs;
        this.sampler = new Thread(this::loop, "Sisyphe-Profiler");
        this.sampler.setDaemon(true);
    }

    public static boolean isRunning() {
        SisypheProfiler p = active;
        return p != null && p.running;
    }

    public static SisypheProfiler start(long durationMs) {
        // This only clears the old profiler's flag, so its sampler may still take one more pass
        // after the new one starts; each keeps its own counters.
        stop();
        SisypheProfiler p = new SisypheProfiler(durationMs);
        active = p;
        p.sampler.start();
        return p;
    }

    public static SisypheProfiler current() {
        return active;
    }

    public static void stop() {
        SisypheProfiler p = active;
        if (p != null) {
            // No join or interrupt: the sampler sees the flag at its next loop check, after its
            // current sleep.
            p.running = false;
        }
    }

    private void loop() {
        // The server thread is looked up once; without an engine, only worker threads are sampled.
        Thread serverThread = null;
        SisypheEngine engine = SisypheEngine.get();
        if (engine != null) {
            serverThread = engine.server().method_3777();
        }
        while (running && System.currentTimeMillis() < endAt) {
            sampleOnce(serverThread);
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Set on every exit path (deadline, stop or interrupt), so finished() becomes true.
        running = false;
    }

    private void sampleOnce(Thread serverThread) {
        List<Thread> targets = new ArrayList<>(4);
        if (serverThread != null) {
            targets.add(serverThread);
        }
        // The returned stacks are not used, only the thread set; each target's stack is taken
        // again below.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SisypheThread st && st.world != null) {
                targets.add(t);
            }
        }
        for (Thread t : targets) {
            // Stack and state are read at different moments, so a thread may change state between
            // the two reads.
            StackTraceElement[] st = t.getStackTrace();
            samples.incrementAndGet();

            String frame = innermostApplicationFrame(st);
            // A thread that waits (parked, sleeping, blocked) is idle even inside application code.
            if (frame == null || t.getState() != Thread.State.RUNNABLE) {
                idle.incrementAndGet();
                continue;
            }
            // The category is taken from the same stack as the frame, so frame and category counts
            // cover the same busy samples.
            byFrame.computeIfAbsent(frame, k -> new AtomicLong()).incrementAndGet();
            byCategory.computeIfAbsent(categorize(st), k -> new AtomicLong())
                    .incrementAndGet();
        }
    }

    /** Première frame de l'application (du mod ou de Minecraft) dans la pile. */
    private static String innermostApplicationFrame(StackTraceElement[] st) {
        // Stack element 0 is the running frame, so the first match is the innermost application
        // frame.
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            if (c.startsWith("net.minecraft.") || c.startsWith("gg.solvenor.")) {
                // Only the simple class name is kept, so net.minecraft.server.MinecraftServer in
                // method tick gives "MinecraftServer.tick", and classes sharing a simple name
                // share a key.
                String simple = c.substring(c.lastIndexOf('.') + 1);
                return simple + "." + e.getMethodName();
            }
        }
        return null;
    }

    /** Mappe une pile sur un poste de coût lisible ; première règle qui correspond. */
    private static String categorize(StackTraceElement[] st) {
        // Frames are tried from the innermost outward, and the first frame matching any rule
        // decides. Within one frame the order matters: a class in net.minecraft.entity.ai.goal
        // yields "IA : objectifs" before the broader ".entity.ai" and ".entity." rules can apply.
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            if (c.contains(".entity.ai.pathing") || c.contains("PathNodeNavigator")
                    || c.contains("Navigation")) {
                return "IA : calcul de chemin";
            }
            if (c.contains(".entity.ai.brain")) {
                return "IA : cerveau / capteurs";
            }
            if (c.contains(".entity.ai.goal") || c.contains("GoalSelector")) {
                return "IA : objectifs";
            }
            if (c.contains(".entity.ai")) {
                return "IA : autre";
            }
            if (c.contains(".world.chunk.light") || c.contains("Lighting")
                    || c.contains("ChunkLightProvider")) {
                return "lumière";
            }
            if (c.contains(".world.gen") || c.contains("ChunkGenerator")
                    || c.contains("NoiseChunk")) {
                return "génération de terrain";
            }
            if (c.contains("ChunkHolder") || c.contains("ThreadedAnvilChunkStorage")
                    || c.contains("ServerChunkLoadingManager")
                    || c.contains("ChunkTicketManager")) {
                return "gestion des chunks";
            }
            if (c.contains(".block.entity") || c.contains("BlockEntityTicker")) {
                return "blocs-entités";
            }
            if (c.contains("ServerEntityManager") || c.contains("EntityTrackingSection")
                    || c.contains("ServerEntityHandler")) {
                return "suivi d'entités";
            }
            if (c.contains("EntityTracker") || c.contains("ServerPlayNetworkHandler")
                    || c.contains("ServerNetworkIo") || c.contains("PlayerManager")) {
                return "réseau / suivi joueurs";
            }
            if (c.contains(".entity.")) {
                return "entités : tick physique";
            }
            if (c.contains("WorldChunk") || c.contains("ChunkSection")
                    || c.contains("PalettedContainer")) {
                return "accès aux blocs";
            }
            // A ServerWorld frame counts here only when its method name contains "Chunk".
            if (c.contains("ServerWorld") && e.getMethodName().contains("Chunk")) {
                return "tick de chunk (aléatoire, météo)";
            }
        }
        // No frame matched any rule.
        return "autre";
    }

    public boolean finished() {
        return !running;
    }

    public String report(int topFrames) {
        long total = samples.get();
        // Busy samples are those of a running thread that contained an application frame; every
        // percentage below uses this denominator.
        long busy = total - idle.get();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT,
                "Profil par échantillonnage : %d échantillons, %d dans du code Minecraft"
                        + " (%.0f %% du temps des threads de tick)%n",
                total, busy, total == 0 ? 0 : (100.0 * busy / total)));
        // Without busy samples the breakdown is skipped, which also avoids dividing by zero below.
        if (busy == 0) {
            return sb.toString();
        }

        sb.append("\nPar poste :\n");
        List<Map.Entry<String, AtomicLong>> cats = new ArrayList<>(byCategory.entrySet());
        cats.sort(Comparator.<Map.Entry<String, AtomicLong>>
                comparingLong(e -> e.getValue().get()).reversed());
        for (Map.Entry<String, AtomicLong> e : cats) {
            // Each share is count over busy, so category lines add up to about 100 %.
            sb.append(String.format(Locale.ROOT, "  %-32s %6.1f %%%n",
                    e.getKey(), 100.0 * e.getValue().get() / busy));
        }

        sb.append("\nMéthodes les plus vues :\n");
        List<Map.Entry<String, AtomicLong>> frames = new ArrayList<>(byFrame.entrySet());
        frames.sort(Comparator.<Map.Entry<String, AtomicLong>>
                comparingLong(e -> e.getValue().get()).reversed());
        // A topFrames of zero or less prints only the heading.
        for (int i = 0; i < Math.min(topFrames, frames.size()); i++) {
            Map.Entry<String, AtomicLong> e = frames.get(i);
            sb.append(String.format(Locale.ROOT, "  %-46s %6.1f %%%n",
                    e.getKey(), 100.0 * e.getValue().get() / busy));
        }
        return sb.toString();
    }

    /**
     * Part (en %) des échantillons occupés attribuée à la catégorie {@code category},
     * ou 0 si elle est absente.
     */
    public double categoryShare(String category) {
        // Same denominator as report(), so the values match its category lines.
        long busy = samples.get() - idle.get();
        AtomicLong v = byCategory.get(category);
        return busy == 0 || v == null ? 0 : 100.0 * v.get() / busy;
    }

    /** Toutes les catégories en part (%). */
    public Map<String, Double> categories() {
        long busy = samples.get() - idle.get();
        Map<String, Double> out = new LinkedHashMap<>();
        // Entries follow the concurrent map's iteration order, not sorted by share.
        byCategory.forEach((k, v) -> out.put(k, busy == 0 ? 0.0 : 100.0 * v.get() / busy));
        return out;
    }
}
