/*
 * Runs ship travel for each ship world: a destination is chosen, a hyperwarp sequence plays, and
 * then players are moved to the target world. Per-ship state (destination, stage and the running
 * hyperwarp future) is kept in a static concurrent map keyed by the ship world's name.
 * beginHyperwarp must finish successfully, setting the stage to READY_TO_EXIT, before
 * teleportPlayerToSelectedDestination will move anyone. A teleport resolves the target world,
 * reads an overworld respawn point on the ship thread, removes the player from the ship and then
 * adds them on the target world's thread. Once the ship is empty, its state goes back to idle with
 * no destination.
 */
package de.minonix.orbisgalactic.ship;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerRespawnPointData;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerWorldData;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.hyperwarp.HyperwarpController;
import de.minonix.orbisgalactic.worldgen.IlumWorlds;
import de.minonix.orbisgalactic.worldgen.TatooineWorlds;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public final class ShipTravelService {

    /**
     * Not instantiable; every entry point is static and shares the map below.
     */
    private ShipTravelService() {
    }

    public enum Destination {
        OVERWORLD,
        ILUM,
        TATOOINE
    }

    /**
     * beginHyperwarp moves IDLE to HYPERWARP_IN_PROGRESS. Success then gives READY_TO_EXIT and
     * failure gives IDLE. A teleport that leaves the ship empty also resets it to IDLE.
     */
    public enum Stage {
        IDLE,
        HYPERWARP_IN_PROGRESS,
        READY_TO_EXIT
    }

    /**
     * Fields are volatile because they are written from whichever thread completes the hyperwarp
     * future and read from command or world threads. No lock groups them, so each field is read on
     * its own.
     */
    private static final class ShipState {
        volatile Destination destination;
        volatile Stage stage = Stage.IDLE;
        volatile CompletableFuture<Void> hyperwarpFuture;
    }

    /**
     * Keyed by world name rather than the World object, so a world with the same name shares its
     * state. Nothing in this class ever removes an entry.
     */
    private static final ConcurrentHashMap<String, ShipState> STATE_BY_SHIP_WORLD = new ConcurrentHashMap<>();

    private static ShipState state(@Nonnull World shipWorld) {
        // Creates state lazily, so even a getter call registers an entry for the ship.
        return STATE_BY_SHIP_WORLD.computeIfAbsent(shipWorld.getName(), k -> new ShipState());
    }

    public static void setDestination(@Nonnull World shipWorld, @Nonnull Destination destination) {
        ShipState s = state(shipWorld);
        s.destination = destination;
    }

    @Nullable
    public static Destination getDestination(@Nonnull World shipWorld) {
        return state(shipWorld).destination;
    }

    @Nonnull
    public static Stage getStage(@Nonnull World shipWorld) {
        return state(shipWorld).stage;
    }

    public static CompletableFuture<Void> beginHyperwarp(@Nonnull PlayerRef triggeringPlayer, @Nonnull World shipWorld,
                                                         @Nonnull Vector3i commandCenterBlockPos, int durationSeconds) {
        ShipState s = state(shipWorld);
        // While a hyperwarp is still running, the same future is returned, so repeated triggers do
        // not start a second sequence.
        if (s.hyperwarpFuture != null && !s.hyperwarpFuture.isDone()) {
            return s.hyperwarpFuture;
        }
        Destination dest = s.destination;
        if (dest == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No destination selected."));
        }
        s.stage = Stage.HYPERWARP_IN_PROGRESS;
        // The preview model follows the destination, for example ILUM gives "PlanetPreview_Ilum".
        String previewModel = getPlanetPreviewModelAssetId(dest);
        CompletableFuture<Void> f = HyperwarpController.play(triggeringPlayer, shipWorld, commandCenterBlockPos, durationSeconds, previewModel);
        s.hyperwarpFuture = f;
        // Failure sets the stage back to IDLE so another hyperwarp can be started. The destination
        // stays selected either way.
        f.whenComplete((v, ex) -> {
            if (ex == null) {
                s.stage = Stage.READY_TO_EXIT;
            } else {
                s.stage = Stage.IDLE;
            }
        });
        return f;
    }

    public static CompletableFuture<Void> teleportPlayerToSelectedDestination(@Nonnull World shipWorld,
                                                                             @Nonnull Universe universe,
                                                                             @Nonnull PlayerRef playerRef) {
        ShipState s = state(shipWorld);
        Destination dest = s.destination;
        if (dest == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No destination selected."));
        }
        // Teleport is refused until the hyperwarp has completed without error.
        if (s.stage != Stage.READY_TO_EXIT) {
            return CompletableFuture.failedFuture(new IllegalStateException("Hyperwarp not finished."));
        }
        CompletableFuture<World> targetFuture = resolveTargetWorld(universe, dest);
        return targetFuture
                .thenCompose(targetWorld -> {
                    CompletableFuture<Transform> savedSpawnFuture = new CompletableFuture<>();
                    // The respawn lookup runs on the ship world thread because the player's entity
                    // is still in the ship's store at this point.
                    shipWorld.execute(() -> {
                        try {
                            // Only OVERWORLD uses a saved respawn point. Other destinations
                            // complete with null, which later means the target world's spawn
                            // provider is used.
                            savedSpawnFuture.complete(dest == Destination.OVERWORLD
                                    ? getSavedRespawnPointSpawn(targetWorld, playerRef)
                                    : null);
                        } catch (Throwable ignored) {
                            // Fall back to provider/default spawn resolution if respawn-point lookup fails.
                            savedSpawnFuture.complete(null);
                        }
                    });

                    // The player must be fully removed from the ship before being added to the
                    // target world, so the add is chained after removeFromShip.
                    return savedSpawnFuture.thenCompose(savedSpawn ->
                            // Move reference off ship world thread into the target world thread.
                            removeFromShip(shipWorld, playerRef)
                                    .thenCompose(v -> addPlayerToTargetWorld(targetWorld, playerRef, savedSpawn)));
                })
                .thenRun(() -> {
                    // Ship can be reused; reset once nobody is left aboard.
                    try {
                        // The reset happens only when nobody is aboard. Until then the stage stays
                        // READY_TO_EXIT, so the other players can still teleport with the same
                        // destination.
                        if (shipWorld.getPlayerRefs().isEmpty()) {
                            s.stage = Stage.IDLE;
                            s.hyperwarpFuture = null;
                            s.destination = null;
                        }
                    } catch (Exception ignored) {
                    }
                })
                .exceptionally(ex -> {
                    // Failures from world resolution, removal or adding all land here. The player
                    // is told why and then put back on the ship.
                    try {
                        playerRef.sendMessage(Message.raw("[OrbisGalactic] Teleport failed: " + ex.getMessage()));
                    } catch (Exception ignored) {
                    }
                    // Put player back on ship on the ship world thread.
                    try {
                        // A null transform is passed, so the ship world decides where the
                        // returning player is placed.
                        shipWorld.execute(() -> shipWorld.addPlayer(playerRef, null, true, false));
                    } catch (Exception ignored) {
                    }
                    // Returning null completes the returned future normally, so callers do not see
                    // the failure as an exception.
                    return null;
                });
    }

    @Nonnull
    private static CompletableFuture<Void> removeFromShip(@Nonnull World shipWorld, @Nonnull PlayerRef playerRef) {
        CompletableFuture<Void> leaveShip = new CompletableFuture<>();
        // Runs on the ship world thread, where the player's store entry lives.
        shipWorld.execute(() -> {
            try {
                playerRef.removeFromStore();
            } catch (Exception ignored) {
                // Continue teardown/teleport even if this fails.
            } finally {
                // Completing in finally means the teleport chain always continues, even if removal
                // threw.
                leaveShip.complete(null);
            }
        });
        return leaveShip;
    }

    @Nonnull
    private static CompletableFuture<Void> addPlayerToTargetWorld(@Nonnull World targetWorld,
                                                                  @Nonnull PlayerRef playerRef,
                                                                  @Nullable Transform savedSpawn) {
        CompletableFuture<Void> addFuture = new CompletableFuture<>();
        targetWorld.execute(() -> {
            try {
                // A saved respawn point takes priority; otherwise the spawn is requested
                // asynchronously from the world's spawn provider.
                CompletableFuture<Transform> spawnFuture = savedSpawn != null
                        ? CompletableFuture.completedFuture(savedSpawn)
                        : getWorldSpawnAsync(targetWorld, playerRef);
                spawnFuture
                        .thenComposeAsync(spawn -> targetWorld.addPlayer(playerRef, spawn, Boolean.TRUE, Boolean.FALSE), targetWorld)
                        .whenComplete((v, ex) -> {
                            if (ex != null) {
                                addFuture.completeExceptionally(ex);
                            } else {
                                addFuture.complete(null);
                            }
                        });
            } catch (Throwable t) {
                // Catches synchronous exceptions, such as those from looking up the spawn
                // provider, so addFuture always completes.
                addFuture.completeExceptionally(t);
            }
        });
        return addFuture;
    }

    @Nonnull
    private static CompletableFuture<Transform> getWorldSpawnAsync(@Nonnull World targetWorld, @Nonnull PlayerRef playerRef) {
        ISpawnProvider spawnProvider = targetWorld.getWorldConfig().getSpawnProvider();
        UUID uuid = playerRef.getUuid();
        // If there is no provider or no UUID, a null spawn is passed on to addPlayer.
        return spawnProvider == null || uuid == null
                ? CompletableFuture.completedFuture(null)
                : spawnProvider.getSpawnPointAsync(targetWorld, uuid);
    }

    @Nullable
    private static Transform getSavedRespawnPointSpawn(@Nonnull World targetWorld, @Nonnull PlayerRef playerRef) {
        // Each missing link (invalid ref, no Player component, no config or per-world data)
        // returns null, which selects the provider fallback.
        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            return null;
        }

        Player player = playerEntityRef.getStore().getComponent(playerEntityRef, Player.getComponentType());
        if (player == null) {
            return null;
        }

        PlayerConfigData configData = player.getPlayerConfigData();
        if (configData == null || configData.getPerWorldData() == null) {
            return null;
        }

        // Per-world data is looked up by the target world's name. For example, data stored under
        // the default world's name is found for an OVERWORLD trip.
        PlayerWorldData worldData = configData.getPerWorldData().get(targetWorld.getName());
        if (worldData == null || worldData.getRespawnPoints() == null || worldData.getRespawnPoints().length == 0) {
            return null;
        }

        // Only the first respawn point is used; any others are ignored.
        PlayerRespawnPointData respawnPoint = worldData.getRespawnPoints()[0];
        return respawnPoint.getRespawnPosition() != null
                ? new Transform(respawnPoint.getRespawnPosition())
                : null;
    }

    @Nonnull
    public static String getPlanetPreviewModelAssetId(@Nonnull Destination destination) {
        return switch (destination) {
            case OVERWORLD -> "PlanetPreview";
            case ILUM -> "PlanetPreview_Ilum";
            case TATOOINE -> "Planet_Preview_Tatooine";
        };
    }

    @Nonnull
    public static CompletableFuture<World> resolveTargetWorld(@Nonnull Universe universe, @Nonnull Destination destination) {
        // OVERWORLD maps to the universe's default world and fails if none is loaded. ILUM and
        // TATOOINE use get-or-create helpers, so those worlds may be created on first travel.
        return switch (destination) {
            case OVERWORLD -> {
                World defaultWorld = universe.getDefaultWorld();
                yield defaultWorld == null
                        ? CompletableFuture.failedFuture(new IllegalStateException("No default world configured/loaded."))
                        : CompletableFuture.completedFuture(defaultWorld);
            }
            case ILUM -> IlumWorlds.getOrCreateIlumWorld(universe);
            case TATOOINE -> TatooineWorlds.getOrCreateTatooineWorld(universe);
        };
    }
}
