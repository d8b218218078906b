/*
 * Opens the saber workbench when a player interacts with a block. Only entities that have both a
 * PlayerRef and a Player component continue, and they must have a live world and a target block.
 * The work then moves onto the world's executor. There it takes a per-block lock owned by the
 * player's entity ref, reads the block's rotation, and spawns a workbench entity. If that
 * succeeds, it stops the player, switches the client to a custom camera and opens
 * SaberWorkbenchUi. If the spawn fails, the lock is released. If opening the page throws, the
 * lock, the spawned entity and the camera are all rolled back before the exception propagates.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.camera.SetServerCamera;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import de.minonix.orbisgalactic.ui.SaberWorkbenchUi;
import de.minonix.orbisgalactic.util.ChunkAccess;
import de.minonix.orbisgalactic.workbench.SaberWorkbenchLogic;

import javax.annotation.Nonnull;

public class OpenSaberWorkbench extends SimpleInstantInteraction {
    /**
     * Assigned in the static block; the codec adds nothing beyond SimpleInstantInteraction's
     * fields.
     */
    @Nonnull
    public static final BuilderCodec<OpenSaberWorkbench> CODEC;

    public OpenSaberWorkbench() {
    }

    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext interactionContext, @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = interactionContext.getEntity();
        Store<EntityStore> store = ref.getStore();
        // PlayerRef is used for packets and notifications, and Player for velocity and the page
        // manager, so both must be present.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (playerRef != null && player != null) {
            World world;
            try {
                // Any failure to resolve the world is treated as no world, and the interaction
                // ends silently.
                world = store.getExternalData().getWorld();
            } catch (Exception ignored) {
                return;
            }

            if (!world.isAlive()) {
                return;
            }

            // Interactions without a target block, such as ones not aimed at a block, do nothing.
            BlockPosition targetBlock = interactionContext.getTargetBlock();
            if (targetBlock == null) {
                return;
            }

            // Everything below runs later on the world's executor rather than inside this call, so
            // the lock, chunk reads and entity spawn all happen on the world thread.
            world.execute(() -> {
                // The lock is keyed by the block coordinates and owned by this player's ref, so a
                // second player on the same block only gets a Danger notification.
                if (!SaberWorkbenchLogic.tryAcquireWorkbenchLock(targetBlock.x, targetBlock.y, targetBlock.z, ref)) {
                    NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw("[OrbisGalactic] This saber workbench is already in use."), NotificationStyle.Danger);
                } else {
                    // Rotation 0 is the fallback when the chunk is not loaded or reading the
                    // rotation throws.
                    int rotationIndex = 0;
                    try {
                        // The chunk index is derived from x and z only; y does not select the
                        // chunk.
                        ChunkAccess chunk = ChunkAccess.getLoaded(world, ChunkUtil.indexChunkFromBlock(targetBlock.x, targetBlock.z));

                        if(chunk != null){
                            rotationIndex = chunk.getRotationIndex(targetBlock.x, targetBlock.y, targetBlock.z);
                        }
                    } catch (Throwable ignored) {}

                    // The entity is spawned with the block's rotation index, and the same index
                    // later orients the camera, so both line up with the placed block.
                    Ref<EntityStore> targetRef = SaberWorkbenchLogic.spawnWorkbenchEntity(world, targetBlock.x, targetBlock.y, targetBlock.z, rotationIndex);

                    // A null or already-invalid ref counts as a failed spawn and falls through to
                    // releasing the lock.
                    if (targetRef != null && targetRef.isValid()) {
                        Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
                        // The velocity reset is skipped for entities without a Velocity component.
                        if (velocity != null) {
                            player.resetVelocity(velocity);
                        }

                        // Enables a custom server camera built from the block position and
                        // rotation; the SetServerCamera with false in the catch block is what
                        // turns it back off.
                        playerRef.getPacketHandler().writeNoCache(new SetServerCamera(ClientCameraView.Custom, true, SaberWorkbenchLogic.buildCameraSettings(targetBlock.x, targetBlock.y, targetBlock.z, rotationIndex)));

                        try {
                            assert player.getReference() != null;
                            // The UI page receives the player's ref, the workbench entity ref and
                            // the block coordinates, which are the same values used for the lock
                            // and the spawn.
                            player.getPageManager().openCustomPage(player.getReference(), player.getReference().getStore(), new SaberWorkbenchUi(playerRef, ref, targetRef, targetBlock.x, targetBlock.y, targetBlock.z));
                        } catch (RuntimeException ex) {
                            // Undo lock, entity and camera before rethrowing
                            SaberWorkbenchLogic.releaseWorkbenchLock(targetBlock.x, targetBlock.y, targetBlock.z, ref);
                            SaberWorkbenchLogic.removeWorkbenchEntity(store, targetRef);
                            playerRef.getPacketHandler().writeNoCache(new SetServerCamera(ClientCameraView.Custom, false, null));
                            // The exception is rethrown after cleanup, so the failure still
                            // reaches the world executor.
                            throw ex;
                        }
                    } else {
                        // The spawn failed, so the lock is freed and the block can be opened
                        // again.
                        SaberWorkbenchLogic.releaseWorkbenchLock(targetBlock.x, targetBlock.y, targetBlock.z, ref);
                    }
                }
            });
        }
    }

    static {
        // This builder adds no fields before building.
        BuilderCodec.Builder<OpenSaberWorkbench> b = BuilderCodec.builder(OpenSaberWorkbench.class, OpenSaberWorkbench::new, SimpleInstantInteraction.CODEC);
        CODEC = b.build();
    }
}
