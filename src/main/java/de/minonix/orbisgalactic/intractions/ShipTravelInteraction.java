/*
 * Handles a player's use of a ship control block. On the first run it re-places the clicked block,
 * then either sends the player out of the ship instance or, once the ship is ready, teleports them
 * to the chosen destination. Which path runs depends on the destination and travel stage that
 * ShipTravelService reports for the ship world. Leaving goes through exitInstance: it resolves a
 * return point, computes the spawn on the target world, removes the player on the ship world's
 * thread and adds them to the target world, falling back to re-adding them to the ship world if a
 * step fails.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.instances.config.InstanceEntityConfig;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.ship.ShipTravelService;
import de.minonix.orbisgalactic.util.ChunkAccess;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class ShipTravelInteraction extends SimpleInteraction {

    /**
     * Codec with no configurable keys, so every decoded instance comes from the no-argument
     * constructor.
     */
    public static final BuilderCodec<ShipTravelInteraction> CODEC = BuilderCodec.builder(ShipTravelInteraction.class, ShipTravelInteraction::new).build();

    public ShipTravelInteraction() {}

    /**
     * Only the first run does any work; later runs just defer to the base class. On the first run
     * the base handler is reached only when the player is actually teleported, and every early
     * return skips it.
     */
    @Override
    public void handle(@Nonnull Ref<EntityStore> ref, boolean firstRun, float time,
                          @Nonnull InteractionType type, @Nonnull InteractionContext context) {
        if (!firstRun) {
            super.handle(ref, false, time, type, context);
            return;
        }

        Store<EntityStore> store = ref.getStore();
        World shipWorld;
        try {
            // Getting the world can throw if the store has no world attached; the interaction then
            // does nothing.
            shipWorld = store.getExternalData().getWorld();
        } catch (Exception ignored) {
            return;
        }
        if (!shipWorld.isAlive()) {
            return;
        }

        // Re-place the clicked block to force a block update
        try {
            // The block is read and written through a chunk that is already loaded; if that chunk
            // is not loaded, nothing is re-placed and the interaction carries on.
            BlockPosition target = context.getTargetBlock();
            if (target != null) {
                int x = target.x;
                int y = target.y;
                int z = target.z;

                ChunkAccess chunk = ChunkAccess.getLoaded(shipWorld, ChunkUtil.indexChunkFromBlock(x, z));
                if (chunk != null) {
                    int blockId = chunk.getBlock(x, y, z);
                    BlockType blockType = BlockType.getAssetMap().getAsset(blockId);
                    // An id with no matching asset falls back to BlockType.EMPTY, so the second
                    // write still has a type to pass.
                    if (blockType == null) {
                        blockType = BlockType.EMPTY;
                    }
                    int rotationIndex = chunk.getRotationIndex(x, y, z);
                    int settingsNoParticles = 4;
                    // Writing id 0 first and then the original id, type and rotation makes the
                    // final write a real change even though the block ends up as it was; both
                    // writes use the same settings value.
                    chunk.setBlock(x, y, z, 0, BlockType.EMPTY, 0, 0, settingsNoParticles);
                    chunk.setBlock(x, y, z, blockId, blockType, rotationIndex, 0, settingsNoParticles);
                }
            }
        } catch (Throwable ignored) {
            // best-effort
        }

        // If the interacting entity has no PlayerRef, no travel happens, although the block has
        // already been re-placed.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }

        ShipTravelService.Destination dest = ShipTravelService.getDestination(shipWorld);
        // With no destination selected, the player leaves through the instances plugin's exit,
        // using the interaction's command buffer when there is one and the store otherwise. Any
        // exception becomes a chat message instead of propagating.
        if (dest == null) {
            try {
                CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
                if (commandBuffer != null) {
                    InstancesPlugin.exitInstance(ref, commandBuffer);
                } else {
                    InstancesPlugin.exitInstance(ref, store);
                }
            } catch (Exception ex) {
                playerRef.sendMessage(Message.raw("[OrbisGalactic] Failed to exit ship instance: " + ex.getMessage()));
            }
            return;
        }

        Universe universe = Universe.get();
        if (universe == null) {
            playerRef.sendMessage(Message.raw("[OrbisGalactic] Universe is not ready."));
            return;
        }

        ShipTravelService.Stage stage = ShipTravelService.getStage(shipWorld);
        // During hyperwarp the player stays aboard and is only told to wait.
        if (stage == ShipTravelService.Stage.HYPERWARP_IN_PROGRESS) {
            playerRef.sendMessage(Message.raw("[OrbisGalactic] Hyperwarp still in progress. Please wait."));
            return;
        }

        // Every stage other than READY_TO_EXIT ejects the player. With a command buffer this uses
        // this class's exitInstance, whose synchronous failures (no return point, missing
        // universe, world or PlayerRef) are caught below and reported in chat.
        if (stage != ShipTravelService.Stage.READY_TO_EXIT) {
            try {
                CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
                if (commandBuffer != null) {
                    exitInstance(ref, commandBuffer);
                } else {
                    InstancesPlugin.exitInstance(ref, store);
                }
            } catch (Exception ex) {
                playerRef.sendMessage(Message.raw("[OrbisGalactic] Failed to exit ship instance: " + ex.getMessage()));
            }
            return;
        }

        // Only the READY_TO_EXIT stage with a selected destination reaches the teleport.
        ShipTravelService.teleportPlayerToSelectedDestination(shipWorld, universe, playerRef);
        super.handle(ref, true, time, type, context);
    }

    /**
     * Sends a player out of an instance. The return point comes from the player's own
     * InstanceEntityConfig first, then from the current world's InstanceWorldConfig. If neither
     * has one, or the universe, return world or PlayerRef is missing, it throws before anything
     * moves. The rest runs asynchronously, and the method returns without waiting for it.
     */
    public static void exitInstance(
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor

    ) {
        final World world = componentAccessor.getExternalData().getWorld();
        InstanceEntityConfig entityConfig = componentAccessor.getComponent(targetRef, InstanceEntityConfig.getComponentType());
        WorldReturnPoint returnPoint = entityConfig != null ? entityConfig.getReturnPoint() : null;

        if (returnPoint == null) {
            WorldConfig config = world.getWorldConfig();
            InstanceWorldConfig instanceConfig = InstanceWorldConfig.get(config);
            returnPoint = instanceConfig != null ? instanceConfig.getReturnPoint() : null;

            if (returnPoint == null) {
                throw new IllegalArgumentException("Player is not in an instance");
            }
        }

        Universe universe = Universe.get();
        if (universe == null) {
            throw new IllegalStateException("Universe is not ready");
        }
        World targetWorld = universe.getWorld(returnPoint.getWorld());
        if (targetWorld == null) {
            throw new IllegalArgumentException("Missing return world");
        }

        ISpawnProvider spawnProvider = targetWorld.getWorldConfig().getSpawnProvider();
        PlayerRef playerRef = componentAccessor.getComponent(targetRef, PlayerRef.getComponentType());
        if (playerRef == null) {
            throw new IllegalArgumentException("Missing PlayerRef");
        }
        UUID uuid = playerRef.getUuid();
        // The spawn point is looked up on the target world's executor. A missing spawn provider
        // yields a null transform, which is passed straight to addPlayer.
        CompletableFuture<Transform> targetSpawn = CompletableFuture.completedFuture((Void) null).thenComposeAsync(v -> (spawnProvider != null
                ? spawnProvider.getSpawnPointAsync(targetWorld, uuid)
                : CompletableFuture.completedFuture(null)), targetWorld);
        targetSpawn.thenCompose(targetTransform -> {
            CompletableFuture<Void> leaveInstance = new CompletableFuture<>();
            // Removal runs on the current world's thread. The finally completes leaveInstance even
            // when removal throws, so adding the player to the target world still goes ahead.
            world.execute(() -> {
                try {
                    playerRef.removeFromStore();
                } catch (Exception e) {
                    return;
                } finally {
                    leaveInstance.complete(null);
                }
            });
            return leaveInstance.thenCompose(v -> targetWorld
                    .addPlayer(playerRef, targetTransform, Boolean.TRUE, Boolean.FALSE));
        }).exceptionally(ex -> {
            try {
                world.execute(() -> world.addPlayer(playerRef, null, Boolean.TRUE, Boolean.FALSE));
            } catch (Exception e) {
                return null;
            }
            return null;
        });
    }
}
