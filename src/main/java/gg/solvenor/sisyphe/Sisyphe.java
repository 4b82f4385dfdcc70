/*
 * Hooks the parallel dimension engine into the server lifecycle and exposes it through a /sisyphe
 * command tree. The engine is started when the server starts and stopped once it has stopped. The
 * bare command prints status. The subcommands switch the engine on or off, run a timed profile,
 * reload sisyphe.json or set the worker count. Handlers fetch the engine through
 * SisypheEngine.get() and return 0 when there is none, which is the case before start and after
 * stop. Toggle and workers write their change into the shared SisypheConfig and save it, so it
 * survives a restart.
 */
package gg.solvenor.sisyphe;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sisyphe - tick des dimensions en parallèle sur un pool de pousseurs. Voir SisypheEngine.
 */
public final class Sisyphe implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("Sisyphe");

	@Override
	public void onInitialize() {
		ServerLifecycleEvents.SERVER_STARTING.register(server -> {
			// start applies the config before publishing the instance, so the worker count logged
			// here is already the resolved one, with 0 in the config meaning cores minus one.
			SisypheEngine e = SisypheEngine.start(server);
			LOGGER.info("Sisyphe : {} pousseurs pour ticker les dimensions en parallèle ({})",
					e.workers(), e.isEnabled() ? "activé" : "désactivé par la config");
		});
		// stop clears the instance first, so any command run after this finds no engine and
		// returns 0.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> SisypheEngine.stop());

		// Every subcommand except the bare status call carries the same requires predicate, so
		// only sources passing it can change anything.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(class_2170.method_9247("sisyphe")
						.executes(ctx -> status(ctx.getSource()))
						.then(class_2170.method_9247("on").requires(s -> s.method_9259(2))
								.executes(ctx -> toggle(ctx.getSource(), true)))
						.then(class_2170.method_9247("off").requires(s -> s.method_9259(2))
								.executes(ctx -> toggle(ctx.getSource(), false)))
						.then(class_2170.method_9247("profile").requires(s -> s.method_9259(2))
								// /sisyphe profile lance un profil (SisypheProfiler) et affiche le
								// bilan dans le chat quand il est fini.
								// Défaut 10s ; accepte un nombre de secondes.
								.executes(ctx -> profile(ctx.getSource(), 10))
								.then(class_2170.method_9244("secondes", IntegerArgumentType.integer(2, 120))
										.executes(ctx -> profile(ctx.getSource(),
												IntegerArgumentType.getInteger(ctx, "secondes")))))
						.then(class_2170.method_9247("reload").requires(s -> s.method_9259(2))
								// Recharge sisyphe.json à chaud : enabled, workers, dimensions
								// exclues.
								.executes(ctx -> reload(ctx.getSource())))
						.then(class_2170.method_9247("workers").requires(s -> s.method_9259(2))
								.then(class_2170.method_9244("n", IntegerArgumentType.integer(1, 64))
										.executes(ctx -> workers(ctx.getSource(),
												IntegerArgumentType.getInteger(ctx, "n")))))));
	}

	private static int status(class_2168 src) {
		SisypheEngine e = SisypheEngine.get();
		if (e == null) {
			src.method_9226(() -> class_2561.method_43470("Sisyphe dort (serveur pas démarré)."), false);
			return 0;
		}
		src.method_9226(() -> class_2561.method_43470("Sisyphe ")
				.method_27695(class_124.field_1075, class_124.field_1067)
				.method_10852(class_2561.method_43470(e.isEnabled() ? "activé" : "désactivé")
						.method_27692(e.isEnabled() ? class_124.field_1060 : class_124.field_1061))
				.method_10852(class_2561.method_43470(" · " + e.workers() + " pousseurs · "
								+ Runtime.getRuntime().availableProcessors() + " cœurs")
						.method_27692(class_124.field_1080)), false);

		for (class_3218 w : e.server().method_3738()) {
			// Averages only the non-zero samples of the world's ring, so a world that has not
			// ticked yet shows 0.00 ms.
			double ms = e.avgWorldMs(w.method_27983());
			String mode = e.isParallel(w) ? "pousseur" : "thread serveur";
			src.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
					"  %-22s %6.2f ms  (%s, %d joueurs)",
					w.method_27983().method_29177(), ms, mode, w.method_18456().size()))
					.method_27692(class_124.field_1068), false);
		}

		double wall = e.avgPhaseWallMs();
		double sum = e.avgPhaseSumMs();
		// Both averages come from the same phase rings. With sum 12 ms and wall 5 ms the line
		// reads 7.00 ms gained and ×2.40; the wall > 0 test keeps the ratio from dividing by zero.
		if (e.phases() > 0 && wall > 0) {
			double gain = sum - wall;
			src.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
					"  Phase parallèle : %.2f ms réels pour %.2f ms de travail → %.2f ms gagnés par tick (×%.2f)",
					wall, sum, gain, sum / wall)).method_27692(class_124.field_1054), false);
		} else {
			src.method_9226(() -> class_2561.method_43470(
					"  Aucune phase parallèle mesurée (une seule dimension active, ou désactivé).")
					.method_27692(class_124.field_1080), false);
		}
		if (SisypheConfig.get().parallelEntities) {
			src.method_9226(() -> class_2561.method_43470("  EXPERIMENTAL : entites en parallele, "
					+ SisypheRegions.maxRegionCount() + " regions de "
					+ SisypheConfig.get().regionSizeChunks + " chunks")
					.method_27692(class_124.field_1065), false);
			if (SisypheRegions.lastFailure() != null) {
				src.method_9226(() -> class_2561.method_43470("  Erreur dans une region : "
						+ SisypheRegions.lastFailure()).method_27692(class_124.field_1061), false);
			}
		}
		if (e.deferredTotal() > 0) {
			src.method_9226(() -> class_2561.method_43470("  Téléportations différées depuis le démarrage : "
					+ e.deferredTotal()).method_27692(class_124.field_1080), false);
		}
		if (e.lastFailure() != null) {
			src.method_9226(() -> class_2561.method_43470("  Dernière erreur dans une pousseur : "
					+ e.lastFailure()).method_27692(class_124.field_1061), false);
		}
		return 1;
	}

	private static int toggle(class_2168 src, boolean on) {
		SisypheEngine e = SisypheEngine.get();
		if (e == null) return 0;
		// The engine flag changes at once and is also saved into the config, so a later reload or
		// restart keeps the choice; the final true sends the message to other operators as well.
		e.setEnabled(on);
		SisypheConfig.get().enabled = on;
		SisypheConfig.get().save();
		src.method_9226(() -> class_2561.method_43470("Sisyphe " + (on ? "activé" : "désactivé")
				+ " (effet au prochain tick)."), true);
		return 1;
	}

	private static int workers(class_2168 src, int n) {
		SisypheEngine e = SisypheEngine.get();
		if (e == null) return 0;
		SisypheConfig cfg = SisypheConfig.get();
		// Storing an explicit n replaces auto mode (0) in the file. applyConfig rebuilds the pool
		// only when n differs from the current count, and it also re-applies enabled and the
		// excluded dimensions from the same config.
		cfg.workers = n;
		cfg.save();
		e.applyConfig(cfg);
		src.method_9226(() -> class_2561.method_43470("Sisyphe : " + e.workers() + " pousseurs."), true);
		return 1;
	}

	private static int profile(class_2168 src, int seconds) {
		// Only one profile may run at a time; a second request is refused rather than queued.
		if (SisypheProfiler.isRunning()) {
			src.method_9226(() -> class_2561.method_43470("Un profil est déjà en cours.")
					.method_27692(class_124.field_1061), false);
			return 0;
		}
		// The argument is bounded to 2 to 120 seconds, so 10 becomes a duration of 10000 ms.
		SisypheProfiler p = SisypheProfiler.start(seconds * 1000L);
		src.method_9226(() -> class_2561.method_43470("Profil en cours pendant " + seconds + " s…")
				.method_27692(class_124.field_1075), false);
		// Le rapport est calculé hors du thread serveur ; seul le feedback passe par le thread
		// serveur.
		new Thread(() -> {
			// Polls every 200 ms; if the thread is interrupted it exits quietly and no report is
			// sent or logged.
			while (!p.finished()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			String report = p.report(15);
			src.method_9211().execute(() -> {
				// Chat messages are single lines, so the report is split and each line is sent as
				// its own message.
				for (String line : report.split("\n")) {
					src.method_9226(() -> class_2561.method_43470(line).method_27692(class_124.field_1068), false);
				}
			});
			LOGGER.info("Profil Sisyphe :\n{}", report);
		}, "Sisyphe-Profile-Report").start();
		return 1;
	}

	private static int reload(class_2168 src) {
		SisypheEngine e = SisypheEngine.get();
		if (e == null) return 0;
		// reload replaces the cached config, rewriting the file unless it was unreadable, and
		// applyConfig then applies enabled, the excluded dimensions and the worker count together.
		e.applyConfig(SisypheConfig.reload());
		src.method_9226(() -> class_2561.method_43470("sisyphe.json rechargé."), true);
		return 1;
	}
}
