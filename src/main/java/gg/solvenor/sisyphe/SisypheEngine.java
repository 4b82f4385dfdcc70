package gg.solvenor.sisyphe;

import gg.solvenor.sisyphe.mixin.ServerChunkManagerAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.class_128;
import net.minecraft.class_1297;
import net.minecraft.class_148;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5454;
import net.minecraft.server.MinecraftServer;

/**
 * État du moteur parallèle, un par serveur démarré.
 *
 * PARCOURS D'UNE PHASE :
 *  1. collect(world, keepTicking) : chaque dimension active s'enregistre. Les dimensions exclues
 *     et le mode désactivé tickent immédiatement en série.
 *  2. runPhase() : une tâche par dimension sur le pool, puis on attend tout. Une seule dimension
 *     active = tick inline.
 *  3. flushDeferred() : les actions différées depuis un pousseur (téléportations vers une autre
 *     dimension, etc.) sont rejouées sur le thread serveur.
 */
public final class SisypheEngine {
	/**
	 * This is volatile because command threads read it while the server thread sets it.
	 */
	private static volatile SisypheEngine instance;

	private final MinecraftServer server;

	private ExecutorService pool;
	private int workers;
	private volatile boolean enabled;
	private final Set<String> excluded = new HashSet<>();

	// Phase en cours, remplie à chaque tick par le thread serveur.
	private final List<class_3218> batch = new ArrayList<>();
	private BooleanSupplier keepTicking;
	private boolean inPhase;

	private final ConcurrentLinkedQueue<Runnable> deferred = new ConcurrentLinkedQueue<>();

	// Téléportations demandées par les pousseurs (une par entité et par phase) : appliquées après la
	// phase, sur le thread serveur.
	private final Set<Integer> deferredEntities = ConcurrentHashMap.newKeySet();

	// Stats glissantes par dimension + mesure des phases.
	public static final int STAT_WINDOW = 100;
	private final Map<class_5321<class_1937>, long[]> worldNs = new ConcurrentHashMap<>();
	private final long[] phaseWallNs = new long[STAT_WINDOW];
	private final long[] phaseSumNs = new long[STAT_WINDOW];
	private int statCursor;
	private long phases;
	private final AtomicInteger deferredTotal = new AtomicInteger();
	private volatile Throwable lastFailure;

	private SisypheEngine(MinecraftServer server) {
		this.server = server;
	}

	public static SisypheEngine get() {
		return instance;
	}

	/** Appelé depuis SERVER_STARTING. */
	public static SisypheEngine start(MinecraftServer server) {
		SisypheEngine e = new SisypheEngine(server);
		e.applyConfig(SisypheConfig.get());
		instance = e;
		return e;
	}

	/** Appelé depuis SERVER_STOPPED. */
	public static void stop() {
		// The instance is cleared before the pool is shut down, so get() stops handing out the
		// stopping engine.
		SisypheEngine e = instance;
		instance = null;
		if (e != null && e.pool != null) {
			e.pool.shutdownNow();
		}
		SisypheRegions.shutdown();
	}

	/** Le monde que ce thread pousse, ou null hors d'un pousseur de dimension. */
	public static class_3218 workerWorld() {
		return Thread.currentThread() instanceof SisypheThread st
				? st.world : null;
	}

	/** Ce thread pousse-t-il une dimension ? Garde de deferTeleport/runAfterPhase. */
	public static boolean onWorker() {
		return Thread.currentThread() instanceof SisypheThread st
				&& st.world != null;
	}

	/** Ce thread est-il un pousseur de région (entités en parallèle) ? */
	public static boolean onRegionWorker() {
		return Thread.currentThread() instanceof SisypheThread st
				&& st.region;
	}

	// --- Configuration (gérée à chaud par la commande /sisyphe) ---

	public synchronized void applyConfig(SisypheConfig cfg) {
		this.enabled = cfg.enabled;
		this.excluded.clear();
		this.excluded.addAll(cfg.excludedDimensions);
		// When workers is 0, the pool uses cores minus one, with a minimum of 1. For example, 8
		// cores give 7 workers and 1 core gives 1.
		int wanted = cfg.workers > 0 ? cfg.workers : Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
		// The pool is rebuilt only when the count changes. shutdownNow interrupts any running
		// tasks of the old pool.
		if (pool == null || wanted != workers) {
			if (pool != null) pool.shutdownNow();
			workers = wanted;
			AtomicInteger n = new AtomicInteger();
			pool = Executors.newFixedThreadPool(workers, r -> new SisypheThread(r, n.incrementAndGet()));
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean on) {
		this.enabled = on;
	}

	public int workers() {
		return workers;
	}

	public boolean isParallel(class_3218 world) {
		// Exclusion matches the dimension identifier as a string against the config list.
		return enabled && !excluded.contains(world.method_27983().method_29177().toString());
	}

	// --- Phase ---

	/** Appelé pour chaque dimension avant le tick : les dimensions exclues ou le mode off tickent
	 * immédiatement en série. */
	public void collect(class_3218 world, BooleanSupplier shouldKeepTicking) {
		if (!isParallel(world)) {
			tickInline(world, shouldKeepTicking);
			return;
		}
		// The supplier from the last collected world is kept, and all worlds in the phase share
		// it.
		this.keepTicking = shouldKeepTicking;
		batch.add(world);
	}

	/** Appelé après la boucle de collecte : pousse la phase, attend tout, rejoue les différés sur
	 * le thread serveur. */
	public void runPhase() {
		// Even with nothing to tick, deferred actions queued earlier still run.
		if (batch.isEmpty()) {
			flushDeferred();
			return;
		}
		if (batch.size() == 1) {
			// Une seule dimension active : inline.
			class_3218 only = batch.remove(0);
			tickInline(only, keepTicking);
			flushDeferred();
			return;
		}

		// The batch is copied and cleared so the next tick's collect starts from an empty list.
		List<class_3218> worlds = new ArrayList<>(batch);
		batch.clear();
		BooleanSupplier s = keepTicking;
		List<Future<Long>> futures = new ArrayList<>(worlds.size());
		long wallStart = System.nanoTime();
		inPhase = true;
		for (class_3218 w : worlds) {
			futures.add(pool.submit(() -> tickOnWorker(w, s)));
		}
		Throwable failure = null;
		long sum = 0;
		// Every future is awaited even after one fails, so no world is still ticking when the
		// exception is rethrown. Only the first failure is kept.
		for (int i = 0; i < futures.size(); i++) {
			try {
				sum += futures.get(i).get();
			} catch (ExecutionException ex) {
				if (failure == null) failure = ex.getCause();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				if (failure == null) failure = ex;
			}
		}
		inPhase = false;
		long wall = System.nanoTime() - wallStart;
		recordPhase(wall, sum);
		if (failure != null) {
			lastFailure = failure;
			// Relancer l'exception : un crash de dimension remonte comme en Vanilla.
			if (failure instanceof class_148 ce) throw ce;
			if (failure instanceof RuntimeException re) throw re;
			if (failure instanceof Error er) throw er;
			throw new RuntimeException(failure);
		}
		// Deferred actions are flushed only when the phase succeeded. After a failure they stay
		// queued.
		flushDeferred();
	}

	/** Tick une dimension sur un pousseur : le thread prend le monde et remplace temporairement le
	 * thread serveur du gestionnaire de chunks, restauré à la fin. Une exception part en crash
	 * report complété par le monde. */
	private long tickOnWorker(class_3218 world, BooleanSupplier s) {
		SisypheThread me = (SisypheThread) Thread.currentThread();
		ServerChunkManagerAccessor chunks = (ServerChunkManagerAccessor) world.method_14178();
		// The original thread is saved so the finally block can restore it even when the tick
		// throws.
		Thread realServerThread = chunks.sisyphe$getServerThread();

		me.world = world;
		chunks.sisyphe$setServerThread(me);

		long t0 = System.nanoTime();
		try {
			world.method_18765(s);
		} catch (Throwable t) {
			class_128 report = class_128.method_560(t, "Exception ticking world (Sisyphe worker " + me.getName() + ")");
			world.method_8538(report);
			throw new class_148(report);
		} finally {
			chunks.sisyphe$setServerThread(realServerThread);
			me.world = null;
		}
		long dt = System.nanoTime() - t0;

		record(world, dt);
		return dt;
	}

	/** Tick en série (dimension exclue ou mode off). */
	private void tickInline(class_3218 world, BooleanSupplier s) {
		long t0 = System.nanoTime();
		try {
			world.method_18765(s);
		} catch (Throwable t) {
			class_128 report = class_128.method_560(t, "Exception ticking world");
			world.method_8538(report);
			throw new class_148(report);
		}
		record(world, System.nanoTime() - t0);
	}

	/** Diffère une téléportation vers une autre dimension demandée depuis un pousseur ; une seule
	 * par entité et par phase. Retourne false si la téléportation doit se faire tout de suite. */
	public boolean deferTeleport(class_1297 entity, class_5454 target) {
		// Returning false here means the caller performs the teleport itself.
		if (!onWorker()) return false;
		if (target.comp_2820() == entity.method_37908()) return false; // même dimension : laissée à Vanilla, en synchrone
		// Deduplication uses the entity id. A second request in the same phase returns true and is
		// dropped.
		if (!deferredEntities.add(entity.method_5628())) return true; // déjà reportée cette phase
		deferredTotal.incrementAndGet();
		deferred.add(() -> {
			// Une entité peut avoir été retirée entre-temps.
			if (!entity.method_31481()) entity.method_5731(target);
		});
		return true;
	}

	/** Diffère une action au flush de phase si appelé depuis un pousseur, sinon l'exécute tout de
	 * suite. */
	public void runAfterPhase(Runnable task) {
		if (onWorker()) {
			deferred.add(task);
		} else {
			task.run();
		}
	}

	private void flushDeferred() {
		// l'ensemble dédup et la queue se vident ENSEMBLE, sur le thread serveur
		deferredEntities.clear();
		Runnable r;
		while ((r = deferred.poll()) != null) r.run();
	}

	// --- Stats ---

	private void record(class_3218 world, long ns) {
		long[] ring = worldNs.computeIfAbsent(world.method_27983(), k -> new long[STAT_WINDOW]);
		// The slot is chosen by server tick modulo 100, so tick 250 writes slot 50.
		ring[server.method_3780() % STAT_WINDOW] = ns;
	}

	private void recordPhase(long wall, long sum) {
		phaseWallNs[statCursor] = wall;
		phaseSumNs[statCursor] = sum;
		// The cursor wraps, so after 100 phases the oldest entry is overwritten.
		statCursor = (statCursor + 1) % STAT_WINDOW;
		phases++;
	}

	private static double avgMs(long[] ring) {
		long total = 0;
		int n = 0;
		for (long v : ring) {
			// Zero slots count as empty. Values {2 ms, 4 ms, 0, …} average to 3 ms.
			if (v > 0) {
				total += v;
				n++;
			}
		}
		return n == 0 ? 0 : (double) total / n / 1_000_000d;
	}

	public double avgWorldMs(class_5321<class_1937> key) {
		long[] ring = worldNs.get(key);
		return ring == null ? 0 : avgMs(ring);
	}

	/** Temps réel d'une phase (mur d'horloge). */
	public double avgPhaseWallMs() {
		return avgMs(phaseWallNs);
	}

	/** Travail cumulé (somme des dimensions). wall << sum = la parallélisation paie. */
	public double avgPhaseSumMs() {
		return avgMs(phaseSumNs);
	}

	public synchronized void resetStats() {
		worldNs.clear();
		Arrays.fill(phaseWallNs, 0L);
		Arrays.fill(phaseSumNs, 0L);
		statCursor = 0;
		phases = 0;
	}

	public long phases() {
		return phases;
	}

	public int deferredTotal() {
		return deferredTotal.get();
	}

	public Throwable lastFailure() {
		return lastFailure;
	}

	public boolean inPhase() {
		return inPhase;
	}

	public MinecraftServer server() {
		return server;
	}
}
