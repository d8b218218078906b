/*
 * Finds or builds the Tatooine world so that it runs on the Hytale generator with the Tatooine
 * structure and a ship-based spawn provider. An already loaded world is reused when its generator
 * is a HandleProvider; otherwise it is removed and rebuilt. The saved config is loaded, seeded
 * from the default world settings on first creation, rewritten with the generator and spawn
 * provider, and saved, and only then is the world loaded or created.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.builtin.hytalegenerator.plugin.HandleProvider;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class TatooineWorlds {

    /**
     * Used both to look up the live world and as its save directory under worlds.
     */
    public static final String TATOOINE_WORLD_NAME = "orbis_galactic_tatooine";
    // World structure name handed to the Hytale generator.
    public static final String TATOOINE_WORLD_STRUCTURE = "Tatooine";

    private TatooineWorlds() {
    }

    @Nonnull
    public static CompletableFuture<World> getOrCreateTatooineWorld(@Nonnull Universe universe) {
        World loaded = universe.getWorld(TATOOINE_WORLD_NAME);
        if (loaded != null) {
            try {
                if (loaded.getWorldConfig().getWorldGenProvider() instanceof HandleProvider) {
                    return CompletableFuture.completedFuture(loaded);
                }
                // A loaded world on another generator is dropped so that the code below can
                // rebuild it with the Tatooine config.
                universe.removeWorld(TATOOINE_WORLD_NAME);
            } catch (Exception ignored) {
                // If inspecting or removing the world throws, the world that is already loaded is
                // returned unchanged.
                return CompletableFuture.completedFuture(loaded);
            }
        }

        Path savePath = universe.getPath().resolve("worlds").resolve(TATOOINE_WORLD_NAME);
        // This is checked before createDirectories, so an existing directory without a saved
        // config still counts as first creation.
        boolean firstCreation = !WorldConfigInheritanceSupport.hasSavedWorldConfig(savePath);
        try {
            Files.createDirectories(savePath);
        } catch (Exception ignored) {
        }

        return universe.getWorldConfigProvider().load(savePath, TATOOINE_WORLD_NAME).thenCompose(config -> {
            if (firstCreation) {
                config = WorldConfigInheritanceSupport.inheritDefaultWorldSettings(universe, config);
            }
            applyTatooineGeneratorConfig(config);
            WorldConfig finalConfig = config;
            // A failed save is swallowed so that the world still opens with the config in memory.
            return universe.getWorldConfigProvider().save(savePath, config, null).exceptionally(ignored -> null)
                    .thenApply(ignored -> finalConfig);
        }).thenCompose(config -> {
            // A world already known to the universe is loaded from disk; otherwise it is created
            // at savePath with the new config.
            if (universe.isWorldLoadable(TATOOINE_WORLD_NAME)) {
                return universe.loadWorld(TATOOINE_WORLD_NAME);
            }
            return universe.makeWorld(TATOOINE_WORLD_NAME, savePath, config);
        });
    }

    private static void applyTatooineGeneratorConfig(@Nonnull WorldConfig worldConfig) {
        try {
            BuilderCodec<? extends IWorldGenProvider> codec =
                    (BuilderCodec<? extends IWorldGenProvider>) IWorldGenProvider.CODEC.getCodecFor("HytaleGenerator");
            // Without this codec, or when its default is not a HandleProvider, the config is left
            // unchanged.
            if (codec == null) return;
            IWorldGenProvider provider = codec.getDefaultValue();
            if (provider instanceof HandleProvider handle) {
                handle.setWorldStructureName(TATOOINE_WORLD_STRUCTURE);
                worldConfig.setWorldGenProvider(handle);
                // The long seed is cast to int, and the ship column is derived from that value, so
                // the same seed always gives the same ship position.
                int seed = (int) worldConfig.getSeed();
                int[] xz = TatooineShipPlacement.getTatooineShipWorldXZ(seed);
                worldConfig.setSpawnProvider(new TatooineShipSpawnProvider(xz[0], xz[1]));
                worldConfig.markChanged();
            }
        } catch (Exception e) {
            // Thrown inside the thenCompose step, this fails the future returned by
            // getOrCreateTatooineWorld.
            throw new IllegalStateException("Could not set up the Tatooine generator", e);
        }
    }
}
