/*
 * Returns the Ilum world, reusing it if already loaded, otherwise loading or creating it from a
 * config kept under the universe's worlds directory. The config is loaded, given inherited default
 * settings only when no saved config existed beforehand, switched to the Ilum generator with no
 * spawn provider, then saved. The resulting config then feeds either a load or a fresh world
 * creation, each stage chained asynchronously.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class IlumWorlds {
    public static final String ILUM_WORLD_NAME = "orbis_galactic_ilum";

    private IlumWorlds() {
    }

    @Nonnull
    public static CompletableFuture<World> getOrCreateIlumWorld(@Nonnull Universe universe) {
        World loaded = universe.getWorld(ILUM_WORLD_NAME);
        if (loaded != null) {
            return CompletableFuture.completedFuture(loaded);
        }

        Path savePath = universe.getPath().resolve("worlds").resolve(ILUM_WORLD_NAME);
        // Checked before the directory is created or any config is loaded or saved, so those later
        // steps cannot change the answer.
        boolean firstCreation = !WorldConfigInheritanceSupport.hasSavedWorldConfig(savePath);
        try {
            Files.createDirectories(savePath);
        } catch (Exception ignored) {
        }

        return universe.getWorldConfigProvider()
            .load(savePath, ILUM_WORLD_NAME)
            .thenCompose(config -> {
                if (firstCreation) {
                    config = WorldConfigInheritanceSupport.inheritDefaultWorldSettings(universe, config);
                }
                applyIlumGeneratorConfig(config);
                WorldConfig finalConfig = config;
                return universe.getWorldConfigProvider()
                    .save(savePath, config, null)
                    .exceptionally(ignored -> null)
                    .thenApply(v -> finalConfig);
            })
            .thenCompose(config -> {
                // If the universe reports the name as loadable, the world is loaded; otherwise
                // makeWorld builds it from savePath and the prepared config.
                if (universe.isWorldLoadable(ILUM_WORLD_NAME)) {
                    return universe.loadWorld(ILUM_WORLD_NAME);
                }
                return universe.makeWorld(ILUM_WORLD_NAME, savePath, config);
            });
    }

    private static void applyIlumGeneratorConfig(@Nonnull WorldConfig worldConfig) {
        worldConfig.setWorldGenProvider(new IlumWorldGenProvider());
        worldConfig.setSpawnProvider(null);
        worldConfig.markChanged();
    }
}
