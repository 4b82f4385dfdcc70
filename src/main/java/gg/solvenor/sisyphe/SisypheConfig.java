package gg.solvenor.sisyphe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Options runtime persistantes : config/sisyphe.json. Les propriétés système
 * (-Dsisyphe.disable, -Dsisyphe.parallelEntities, -Dsisyphe.noEntityIndexLock,
 * -Dsisyphe.regionSizeChunks) ont priorité sur le fichier. Le fichier est réécrit par les
 * commandes /sisyphe on/off/workers.
 */
public final class SisypheConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static SisypheConfig current;

	/** Master switch. Quand c'est false, tout tick en série. */
	public boolean enabled = true;
	/** 0 = auto (cœurs - 1). */
	public int workers = 0;
	/** Dimensions (identifiants) forcées sur le thread serveur. */
	public List<String> excludedDimensions = new ArrayList<>();

	// --- Entites en parallele (experimental). ---

	/** Met les entites en parallele, par regions (experimental). */
	public boolean parallelEntities = false;
	/** Cote d'une region, en chunks. */
	public int regionSizeChunks = 8;
	/** Verrou sur l'index d'entites. */
	public boolean lockEntityIndex = true;
	/** Seuil d'entites en dessous duquel on ne parallelise pas. */
	public int minEntitiesForParallel = 64;

	/**
	 * The file is loaded lazily on the first call, and the same instance is returned afterwards.
	 */
	public static SisypheConfig get() {
		if (current == null) current = load();
		return current;
	}

	public static SisypheConfig reload() {
		current = load();
		return current;
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("sisyphe.json");
	}

	/**
	 * A missing or unreadable file falls back to defaults. A JSON null for the list is replaced by
	 * an empty list. An unreadable file is left as it is.
	 */
	private static SisypheConfig load() {
		Path p = path();
		SisypheConfig cfg = null;
		boolean unreadable = false;
		if (Files.exists(p)) {
			try {
				cfg = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), SisypheConfig.class);
			} catch (Exception e) {
				unreadable = true;
				Sisyphe.LOGGER.warn("sisyphe.json illisible, valeurs par défaut : {}", e.toString());
			}
		}
		if (cfg == null) cfg = new SisypheConfig();
		if (cfg.excludedDimensions == null) cfg.excludedDimensions = new ArrayList<>();

		// Les propriétés système ont priorité sur le fichier.
		if (System.getProperty("sisyphe.disable") != null) cfg.enabled = false;
		// Only the presence of the property matters, not its value.
		if (System.getProperty("sisyphe.parallelEntities") != null) cfg.parallelEntities = true;
		if (System.getProperty("sisyphe.noEntityIndexLock") != null) cfg.lockEntityIndex = false;
		String rs = System.getProperty("sisyphe.regionSizeChunks");
		// A non-numeric value makes parseInt throw. It is not caught here, so load fails.
		if (rs != null) cfg.regionSizeChunks = Integer.parseInt(rs);

		// Rewriting the file adds any missing fields and stores the property overrides in it; an
		// unreadable file is not overwritten with the defaults.
		if (!unreadable) cfg.save();
		return cfg;
	}

	/**
	 * A write failure is only logged. The in-memory values stay as they are.
	 */
	public void save() {
		try {
			Files.createDirectories(path().getParent());
			Files.writeString(path(), GSON.toJson(this), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Sisyphe.LOGGER.warn("Impossible d'écrire sisyphe.json : {}", e.toString());
		}
	}
}
