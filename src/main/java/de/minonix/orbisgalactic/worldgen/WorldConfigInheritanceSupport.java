/*
 * Copies a fixed set of gameplay settings from the universe's default world into another world's
 * config by encoding both configs with the WorldConfig BSON codec, overwriting keys and decoding
 * the result. It also checks whether a world folder already holds a saved config. The public merge
 * falls back to the unchanged target when there is no default world, its config is null or
 * decoding returns null.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

public final class WorldConfigInheritanceSupport {
	/**
	 * Top-level BSON keys only; values such as GameplayConfig are replaced as whole subdocuments,
	 * never merged field by field.
	 */
	private static final String[] INHERITED_SETTING_KEYS = new String[]{
		"IsTicking",
		"IsBlockTicking",
		"IsPvpEnabled",
		"IsFallDamageEnabled",
		"IsGameTimePaused",
		"GameMode",
		"IsSpawningNPC",
		"IsSpawnMarkersEnabled",
		"IsAllNPCFrozen",
		"GameplayConfig",
		"Death",
		"DaytimeDurationSeconds",
		"NighttimeDurationSeconds",
		"IsCompassUpdating",
		"IsSavingPlayers",
		"IsSavingChunks",
		"SaveNewChunks",
		"IsUnloadingChunks",
		"IsObjectiveMarkersEnabled",
		"DisabledFluidTickers"
	};

	private WorldConfigInheritanceSupport() {
	}

	public static boolean hasSavedWorldConfig(@Nonnull Path savePath) {
		// Either serialized form counts as a saved config.
		return Files.exists(savePath.resolve("config.json")) || Files.exists(savePath.resolve("config.bson"));
	}

	@Nonnull
	public static WorldConfig inheritDefaultWorldSettings(@Nonnull Universe universe, @Nonnull WorldConfig targetConfig) {
		World defaultWorld = universe.getDefaultWorld();
		if (defaultWorld == null) {
			return targetConfig;
		} else {
			WorldConfig defaultConfig = defaultWorld.getWorldConfig();
			return defaultConfig == null ? targetConfig : inheritWorldSettings(defaultConfig, targetConfig);
		}
	}

	@Nonnull
	private static WorldConfig inheritWorldSettings(@Nonnull WorldConfig sourceConfig, @Nonnull WorldConfig targetConfig) {
		ExtraInfo extraInfo = new ExtraInfo();
		BsonDocument sourceDoc = WorldConfig.CODEC.encode(sourceConfig, extraInfo);
		BsonDocument targetDoc = WorldConfig.CODEC.encode(targetConfig, new ExtraInfo());

		// Copy each inherited setting from the source, dropping it from the target when the source lacks it
		for (String key : INHERITED_SETTING_KEYS) {
			if (sourceDoc.containsKey(key)) {
				targetDoc.put(key, sourceDoc.get(key));
			} else {
				targetDoc.remove(key);
			}
		}

		// Callers must use the returned config, which carries the inherited keys.
		WorldConfig inheritedConfig = WorldConfig.CODEC.decode(targetDoc, new ExtraInfo());
		return inheritedConfig != null ? inheritedConfig : targetConfig;
	}
}
