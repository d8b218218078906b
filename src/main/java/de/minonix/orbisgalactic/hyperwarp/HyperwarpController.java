/*
 * Schedules a timed hyperwarp sequence around a command-center block in one world. It plays a 2D
 * sound, spawns particles after a fixed 3 s delay, runs two windows of camera-shake bursts, and
 * spawns a planet preview entity that slides toward the block near the end. Timing comes from
 * CompletableFuture delayed executors. Their callbacks hand each world change back through
 * World.execute, so every private method except previewKey is reached only inside such a callback.
 * Two static maps are shared across calls: one holds each player's running sequence so a repeat
 * call returns it, and one remembers the last preview entity per world and block so the next run
 * can fade it out and remove it.
 */
package de.minonix.orbisgalactic.hyperwarp;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.block.BlockUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.AccumulationMode;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.camera.CameraShakeEffect;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.camera.CameraEffect;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.PlayerUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/** Hyperwarp effects: camera shake, particles, planet preview animation. */
public final class HyperwarpController {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private HyperwarpController() {}

    /**
     * Keep a reference to the last spawned preview so we can clean it up on the next run.
     * Keyed by world name + command center block position.
     */
    private static final ConcurrentHashMap<String, UUID> LAST_PLANET_PREVIEW_BY_COMMAND_CENTER = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID to the future that play returned for that player. The entry is cleared
     * when that future completes, and play consults it to refuse overlapping runs.
     */
    private static final ConcurrentHashMap<UUID, CompletableFuture<Void>> IN_FLIGHT_BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * Prefixes the world name to the packed block coordinates, so the same block position in two
     * different worlds yields two distinct keys.
     */
    @Nonnull
    private static String previewKey(@Nonnull World world, @Nonnull Vector3i commandCenterBlockPos) {
        return world.getName() + ":" + BlockUtil.pack(commandCenterBlockPos.x, commandCenterBlockPos.y, commandCenterBlockPos.z);
    }

    /** Returns a future completing when the effects have finished (or failed best-effort). */
    public static CompletableFuture<Void> play(
            @Nonnull PlayerRef playerRef,
            @Nonnull World currentWorld,
            @Nonnull Vector3i commandCenterBlockPos,
            int durationSeconds,
            @Nonnull String planetPreviewModelAssetId
    ) {

        // A player without a UUID skips both the in-progress check and the registration below, so
        // such calls are never de-duplicated.
        final UUID playerUuid = playerRef.getUuid();
        if (playerUuid != null) {
            // Only an unfinished future blocks a new run. A completed one that is still mapped is
            // ignored and gets overwritten further down.
            CompletableFuture<Void> existing = IN_FLIGHT_BY_PLAYER.get(playerUuid);
            if (existing != null && !existing.isDone()) {
                try {
                    // Failure to deliver the notice is swallowed, so the caller still receives the
                    // running future.
                    playerRef.sendMessage(Message.raw("[OrbisGalactic] Hyperwarp already in progress."));
                } catch (Exception ignored) {
                }
                return existing;
            }
        }

        // Pre-pass: fade out any existing planet preview at this command center
        // before starting a fresh warp sequence. Runs inside a world tick so it's safe.
        if (currentWorld != null && currentWorld.isAlive()) {
            // Fades over 1200 ms in 80 ms steps, which is 15 steps and 16 callbacks. It only
            // queues the work on the world thread and does not wait for it.
            currentWorld.execute(() -> fadeOutExistingPlanetPreview(currentWorld, commandCenterBlockPos, 1200L, 80L));
        }

        // Play Hyperwarp SFX
        try {
            // A negative index means the sound asset was not found, and the sound is skipped
            // without affecting the rest of the sequence.
            int soundIndex = SoundEvent.getAssetMap().getIndex("SFX_OrbisGalactic_Hyperwarp");
            if (soundIndex >= 0) {
                if (currentWorld != null && currentWorld.isAlive()) {
                    currentWorld.execute(() -> {
                        try {
                            @SuppressWarnings("null")
                            var entityStore = currentWorld.getEntityStore();
                            // A missing entity store drops only the sound. The timers scheduled
                            // below are unaffected.
                            if (entityStore == null) return;
                            @SuppressWarnings("null")
                            var store = entityStore.getStore();
                            // Plays in the UI category at volume 1.0 and pitch 1.0 through the
                            // world's store.
                            SoundUtil.playSoundEvent2d(soundIndex, SoundCategory.UI, 1.0f, 1.0f, store);
                        } catch (Exception ignored) {
                        }
                    });
                }
            }
        } catch (Exception ignored) {
        }

        // Every effect below is offset by this 3000 ms start delay.
        final long startDelayMs = 3000L;
        // Negative durations clamp to 0. The multiplication is done in long, so 10 s becomes 10000
        // ms without int overflow.
        final long durationMs = Math.max(0, durationSeconds) * 1000L;

        // The empty task on a delayed executor acts as a one-shot timer. thenRun fires on the
        // executor's thread after 3000 ms, checks that the world is alive, and then queues the
        // real work on the world thread.
        CompletableFuture.runAsync(() -> {
        }, CompletableFuture.delayedExecutor(startDelayMs, TimeUnit.MILLISECONDS))
                .thenRun(() -> {
                    if (currentWorld == null || !currentWorld.isAlive()) {
                        return;
                    }
                    currentWorld.execute(() -> spawnParticles(currentWorld, commandCenterBlockPos));
                });

        // The shake is driven by broadcasting CameraShakeEffect packets in bursts,
        // and explicitly stopped by sending an intensity=0 packet at the end.
        final int shakeBursts = 5;
        // One burst is 100 ms on and 100 ms off, a 200 ms period. Five bursts therefore fill
        // exactly the 1000 ms shake window.
        final long shakeOnMs = 100L;
        final long shakeOffMs = 100L;
        final long oneBurstPeriodMs = shakeOnMs + shakeOffMs;
        final long shakeWindowMs = 1000L; // total time where bursts are allowed to run
        final float shakeIntensity = 0.08f;

        // Shake schedule #1: relative to the start of the warp (fires while particles/sound run).
        for (int i = 0; i < shakeBursts; i++) {
            // Example: burst 0 turns on at 3000 ms and off at 3100 ms, and burst 4 turns on at
            // 3800 ms and off at 3900 ms.
            final long onAtMs = startDelayMs + (i * oneBurstPeriodMs);
            final long offAtMs = onAtMs + shakeOnMs;

            CompletableFuture.runAsync(() -> {
            }, CompletableFuture.delayedExecutor(onAtMs, TimeUnit.MILLISECONDS))
                    .thenRun(() -> {
                        if (currentWorld == null || !currentWorld.isAlive()) {
                            return;
                        }
                        // Each on-event and off-event has its own pair of timers, so 10 timers are
                        // created per window.
                        currentWorld.execute(() -> startCameraShake(currentWorld, shakeIntensity));
                    });

            CompletableFuture.runAsync(() -> {
            }, CompletableFuture.delayedExecutor(offAtMs, TimeUnit.MILLISECONDS))
                    .thenRun(() -> {
                        if (currentWorld == null || !currentWorld.isAlive()) {
                            return;
                        }
                        currentWorld.execute(() -> stopCameraShake(currentWorld));
                    });
        }

        // Shake schedule #2: start "shakeWindowMs" before the END of the warp.
        final long endWindowStartMs = startDelayMs + Math.max(0L, durationMs - shakeWindowMs);
        // The second window starts 1000 ms before the end. With durationSeconds = 10 it starts at
        // 3000 + 9000 = 12000 ms, and its last burst ends at 12900 ms, before the 13000 ms end. A
        // duration of 1 s or less gives exactly startDelayMs, so this window is skipped instead of
        // repeating the first one.
        if (endWindowStartMs > startDelayMs) {
            for (int i = 0; i < shakeBursts; i++) {
                // Same spacing as the first window, shifted to endWindowStartMs.
                final long onAtMs = endWindowStartMs + (i * oneBurstPeriodMs);
                final long offAtMs = onAtMs + shakeOnMs;

                CompletableFuture.runAsync(() -> {
                }, CompletableFuture.delayedExecutor(onAtMs, TimeUnit.MILLISECONDS))
                        .thenRun(() -> {
                            if (currentWorld == null || !currentWorld.isAlive()) {
                                return;
                            }
                            currentWorld.execute(() -> startCameraShake(currentWorld, shakeIntensity));
                        });

                CompletableFuture.runAsync(() -> {
                }, CompletableFuture.delayedExecutor(offAtMs, TimeUnit.MILLISECONDS))
                        .thenRun(() -> {
                            if (currentWorld == null || !currentWorld.isAlive()) {
                                return;
                            }
                            currentWorld.execute(() -> stopCameraShake(currentWorld));
                        });
            }
        }

        // Planet preview: 4s before the end, start far away (+250) and move in to +80. Keep 0 rotation (no spin).
        final long previewLeadMs = 4000L;
        // The preview moves for 4000 ms, with one position update every 100 ms.
        final long previewMoveMs = 4000L;
        final long previewStepMs = 100L;

        // With durationSeconds = 10 the preview starts at 3000 + 6000 = 9000 ms, and its last move
        // lands at 13000 ms, together with the end timer. With durations under 4 s it starts at
        // 3000 ms and keeps moving after the returned future has completed.
        final long previewDelayMs = startDelayMs + Math.max(0L, durationMs - previewLeadMs);
        CompletableFuture.runAsync(() -> {
        }, CompletableFuture.delayedExecutor(previewDelayMs, TimeUnit.MILLISECONDS))
                .thenRun(() -> {
                    if (currentWorld == null || !currentWorld.isAlive()) {
                        return;
                    }
                    // The preview starts 250 blocks out along +z and moves in to 80.
                    currentWorld.execute(() -> spawnAndAnimatePlanetPreview(
                            currentWorld,
                            commandCenterBlockPos,
                            250.0,
                            80.0,
                            previewMoveMs,
                            previewStepMs,
                            planetPreviewModelAssetId
                    ));
                });

        // Final safety: guarantee shake stops at the end of the warp,
        // so we never keep spamming shake packets forever.
        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
        }, CompletableFuture.delayedExecutor(durationMs + startDelayMs, TimeUnit.MILLISECONDS))
                .whenComplete((v, ex) -> {
                    // whenComplete runs whether or not the timer failed and sends an intensity-0
                    // shake. The future handed back to callers is the one derived from
                    // whenComplete, so it completes only after this stop has been queued.
                    try {
                        if (currentWorld != null && currentWorld.isAlive()) {
                            currentWorld.execute(() -> stopCameraShake(currentWorld));
                        }
                    } catch (Exception ignored) {
                    }
                });

        if (playerUuid != null) {
            // The map is written only after all timers are scheduled. remove(key, value) deletes
            // the entry only while it still points at this future, so a later run's entry
            // survives.
            IN_FLIGHT_BY_PLAYER.put(playerUuid, future);
            future.whenComplete((v, ex) -> IN_FLIGHT_BY_PLAYER.remove(playerUuid, future));
        }

        // Completion marks the end of the timed window only. Fade and preview callbacks that are
        // still scheduled are not tracked by this future.
        return future;
    }

    private static void startCameraShake(@Nonnull World world, float intensity) {
        // Integer.MIN_VALUE is the "not found" result checked here; a missing effect makes the
        // call a no-op.
        int idx = CameraEffect.getAssetMap().getIndex("OrbisGalactic_Hyperwarp_Fast");
        if (idx == Integer.MIN_VALUE) {
            return;
        }
        CameraEffect effect = CameraEffect.getAssetMap().getAsset(idx);
        if (effect == null) {
            return;
        }
        // The packet is built from the asset, and then only intensity and mode are overridden.
        CameraShakeEffect packet = effect.createCameraShakePacket();
        packet.intensity = intensity;
        // Ensure the client sets intensity based on our packet.
        packet.mode = AccumulationMode.Set;
        var entityStore = world.getEntityStore();
        if (entityStore == null) {
            return;
        }
        var store = entityStore.getStore();
        // Sends to the players of this world's store without the packet cache.
        PlayerUtil.broadcastPacketToPlayersNoCache(store, packet);
    }

    private static void stopCameraShake(@Nonnull World world) {
        // Uses the same asset and packet path as startCameraShake. A Set-mode packet with
        // intensity 0 is what ends each burst and the whole sequence.
        int idx = CameraEffect.getAssetMap().getIndex("OrbisGalactic_Hyperwarp_Fast");
        if (idx == Integer.MIN_VALUE) {
            return;
        }
        CameraEffect effect = CameraEffect.getAssetMap().getAsset(idx);
        if (effect == null) {
            return;
        }
        CameraShakeEffect packet = effect.createCameraShakePacket();
        packet.intensity = 0.0f;
        packet.mode = AccumulationMode.Set;
        var entityStore = world.getEntityStore();
        if (entityStore == null) {
            return;
        }
        var store = entityStore.getStore();
        PlayerUtil.broadcastPacketToPlayersNoCache(store, packet);
    }

    private static void spawnParticles(@Nonnull World world, @Nonnull Vector3i commandCenterBlockPos) {
        var entityStore = world.getEntityStore();
        if (entityStore == null) {
            return;
        }

        // Collect viewers (players in this world) once and reuse for all spawns.
        List<Ref<EntityStore>> viewers = new ArrayList<>();
        // Null player entries and invalid references are skipped. If nobody is left, no particles
        // are spawned at all.
        for (PlayerRef p : world.getPlayerRefs()) {
            if (p == null) {
                continue;
            }
            Ref<EntityStore> r = p.getReference();
            if (r != null && r.isValid()) {
                viewers.add(r);
            }
        }
        if (viewers.isEmpty()) {
            return;
        }

        // The base point is centred on the block in x, 1.4 blocks above it, and 30 blocks out
        // along +z.
        Vector3d base = new Vector3d(commandCenterBlockPos.x + 0.5, commandCenterBlockPos.y + 1.4, commandCenterBlockPos.z + 30);

        Vector3d east = new Vector3d(base);
        // The two side emitters sit 18 blocks either side of the base. The front emitter is a
        // further 30 blocks out, 60 blocks from the block in total.
        east.x += 18.0;

        Vector3d south = new Vector3d(base);
        south.z += 30.0;

        Vector3d west = new Vector3d(base);
        west.x -= 18.0;

        var store = entityStore.getStore();
        // Both side positions use the same particle system, and the far front position uses a
        // different one.
        ParticleUtil.spawnParticleEffect("ParticleSystem_OrbisGalactic_Hyperwarp", east, viewers, store);
        ParticleUtil.spawnParticleEffect("ParticleSystem_OrbisGalactic_Hyperwarp_Front", south, viewers, store);
        ParticleUtil.spawnParticleEffect("ParticleSystem_OrbisGalactic_Hyperwarp", west, viewers, store);
    }

    private static void spawnAndAnimatePlanetPreview(
            @Nonnull World world,
            @Nonnull Vector3i commandCenterBlockPos,
            double startOffsetBlocks,
            double endOffsetBlocks,
            long moveDurationMs,
            long stepMs,
            @Nonnull String planetPreviewModelAssetId
    ) {
        // If spawning fails, no movement timers are scheduled.
        UUID uuid = spawnPlanetPreview(world, commandCenterBlockPos, startOffsetBlocks, planetPreviewModelAssetId);
        if (uuid == null) {
            return;
        }

        // Steps are clamped to at least 1 and the divisor to at least 1 ms. With 4000 ms and 100
        // ms this gives 40 steps, and the loop runs 0..40, so 41 updates. The last update lands
        // exactly on endOffsetBlocks.
        int steps = Math.max(1, (int) (moveDurationMs / Math.max(1L, stepMs)));
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            // Step k fires k * stepMs after the spawn, so step 40 fires at 4000 ms.
            final long delayMs = step * stepMs;
            CompletableFuture.runAsync(() -> {
            }, CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS))
                    .thenRun(() -> {
                        if (!world.isAlive()) {
                            return;
                        }
                        world.execute(() -> {
                            // Linear interpolation. At step 20, t = 0.5 and offset = 250 + (80 -
                            // 250) * 0.5 = 165 blocks.
                            double t = step / (double) steps;
                            double offset = startOffsetBlocks + (endOffsetBlocks - startOffsetBlocks) * t;
                            float yaw = 0.0f;
                            // The entity is looked up by UUID on each step, so steps after it has
                            // been removed do nothing.
                            setPlanetPreviewTransform(world, uuid, commandCenterBlockPos, offset, yaw);
                        });
                    });
        }
    }

    /**
     * Returns the new preview's UUID, or null when no model asset resolves, the entity is not
     * added, or any exception occurs.
     */
    private static UUID spawnPlanetPreview(
            @Nonnull World world,
            @Nonnull Vector3i commandCenterBlockPos,
            double offsetBlocks,
            @Nonnull String planetPreviewModelAssetId
    ) {
        try {
            String key = previewKey(world, commandCenterBlockPos);

            // Safety: even if the pre-pass fade didn't run for some reason,
            // make sure there's no previous preview left at this command center.
            fadeOutExistingPlanetPreview(world, commandCenterBlockPos, 1200L, 80L);

            // Uses the same placement formula as setPlanetPreviewTransform, so the spawn point
            // matches movement step 0.
            Vector3d position = new Vector3d(commandCenterBlockPos.x + 0.5, commandCenterBlockPos.y + 1.0, commandCenterBlockPos.z + offsetBlocks + 0.5);
            Rotation3f rotation = new Rotation3f(0.0f, 0.0f, 0.0f);

            // Prefer configured model asset, fallback to "PlanetPreview".
            ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(planetPreviewModelAssetId);
            // Falls back to the "PlanetPreview" asset, and gives up if that is also absent.
            if (modelAsset == null) {
                modelAsset = ModelAsset.getAssetMap().getAsset("PlanetPreview");
            }
            if (modelAsset == null) {
                return null;
            }

            @SuppressWarnings("deprecation")
            Model model = Model.createUnitScaleModel(modelAsset);
            // getEntityStore is not null-checked here. A failure lands in the catch block and
            // returns null.
            Store<EntityStore> store = world.getEntityStore().getStore();

            Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
            holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
            holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
            holder.addComponent(PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
            holder.ensureComponent(UUIDComponent.getComponentType());
            // The entity is drawn at scale 15. The fade later reads this value as its starting
            // scale.
            holder.addComponent(EntityScaleComponent.getComponentType(), new EntityScaleComponent(15.0f));
            holder.ensureComponent(PersistentModel.getComponentType());
            // Takes a fresh network id from the world's entity store for this entity.
            holder.addComponent(NetworkId.getComponentType(), new NetworkId(world.getEntityStore().takeNextNetworkId()));
            // The entity is marked intangible, and an animation component is ensured so the idle
            // animations below have somewhere to go.
            holder.ensureComponent(Intangible.getComponentType());
            holder.ensureComponent(ActiveAnimationComponent.getComponentType());

            // Only a valid reference counts as spawned. Otherwise the method returns null and
            // nothing is recorded in the map.
            Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
            if (ref == null || !ref.isValid()) {
                return null;
            }

            // Try to play a valid "Idle" animation across common slots (if present in the model).
            AnimationUtils.playAnimation(ref, AnimationSlot.Status, "Idle", true, store);
            AnimationUtils.playAnimation(ref, AnimationSlot.Face, "Idle", true, store);
            AnimationUtils.playAnimation(ref, AnimationSlot.Movement, "Idle", true, store);
            AnimationUtils.playAnimation(ref, AnimationSlot.Emote, "Idle", true, store);

            // Reads back the UUID that ensureComponent provided above.
            UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uuidComponent == null) {
                return null;
            }
            UUID uuid = uuidComponent.getUuid();
            // The UUID is recorded under the world-and-block key only after a successful spawn, so
            // the next run's fade can find this entity.
            LAST_PLANET_PREVIEW_BY_COMMAND_CENTER.put(key, uuid);
            return uuid;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes any previously remembered planet preview for this command center,
     * by briefly animating its {@link EntityScaleComponent} scale down to 0 and
     * then despawning it. Runs safely inside the world thread.
     */
    private static void fadeOutExistingPlanetPreview(
            @Nonnull World world,
            @Nonnull Vector3i commandCenterBlockPos,
            long fadeDurationMs,
            long stepMs
    ) {
        String key = previewKey(world, commandCenterBlockPos);
        // The entry is removed before any lookup. A stale or already-removed entity is therefore
        // forgotten instead of being retried.
        UUID previous = LAST_PLANET_PREVIEW_BY_COMMAND_CENTER.remove(key);
        if (previous == null) {
            return;
        }

        var entityStore = world.getEntityStore();
        if (entityStore == null) {
            return;
        }

        // An entity that no longer resolves ends the fade with nothing scheduled.
        Ref<EntityStore> ref = entityStore.getRefFromUUID(previous);
        if (ref == null || !ref.isValid()) {
            return;
        }

        var store = entityStore.getStore();
        EntityScaleComponent scale = store.getComponent(ref, EntityScaleComponent.getComponentType());
                    // The start scale is captured once, before the timers, and defaults to 1.0
                    // when there is no scale component. All later steps scale from this value.
                    float startScale = scale != null ? scale.getScale() : 1.0f;
        if (scale == null) {
            // No scale component: add one so the preview can still be scaled down.
            store.ensureComponent(ref, EntityScaleComponent.getComponentType());
                    // The component is re-read after ensureComponent; if it is still absent, the
                    // fade is abandoned.
                    scale = store.getComponent(ref, EntityScaleComponent.getComponentType());
        }
        if (scale == null) {
            return;
        }

        // 1200 ms / 80 ms gives 15 steps, and the loop runs 0..15, so there are 16 callbacks from
        // 0 to 1200 ms.
        int steps = Math.max(1, (int) (Math.max(1L, fadeDurationMs) / Math.max(1L, stepMs)));
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            final long delay = step * stepMs;
            CompletableFuture.runAsync(() -> {
            }, CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS))
                    .thenRun(() -> {
                        if (!world.isAlive()) {
                            return;
                        }
                        world.execute(() -> {
                            // The reference is re-resolved on each step because the entity may
                            // have been removed between steps. Such steps return early.
                            Ref<EntityStore> r = entityStore.getRefFromUUID(previous);
                            if (r == null || !r.isValid()) {
                                return;
                            }
                            EntityScaleComponent s = store.getComponent(r, EntityScaleComponent.getComponentType());
                            if (s == null) {
                                return;
                            }
                            float t = step / (float) steps;
                            // Example with startScale 15: step 5 gives t = 1/3 and a scale of 10,
                            // and step 15 gives a scale of 0.
                            float newScale = startScale * (1.0f - t);
                            if (newScale < 0.0f) newScale = 0.0f;
                            s.setScale(newScale);

                            // Despawn at the very end so it never "sticks around".
                            if (step == steps) {
                                try {
                                    // A failed removal is swallowed. The map entry is already
                                    // gone, so no later call will retry it.
                                    store.removeEntity(r, RemoveReason.REMOVE);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    });
        }
    }

    /**
     * Moves an existing preview by UUID. It silently does nothing if the world store, the entity
     * or its transform is missing, and any exception is swallowed.
     */
    private static void setPlanetPreviewTransform(
            @Nonnull World world,
            @Nonnull UUID planetPreviewUuid,
            @Nonnull Vector3i commandCenterBlockPos,
            double offsetBlocks,
            float yawDegrees
    ) {
        try {
            var entityStore = world.getEntityStore();
            if (entityStore == null) {
                return;
            }
            Ref<EntityStore> ref = entityStore.getRefFromUUID(planetPreviewUuid);
            if (ref == null || !ref.isValid()) {
                return;
            }
            var store = entityStore.getStore();
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                return;
            }
            // The position vector owned by the component is changed in place. The formula is the
            // one spawnPlanetPreview uses, with z = block z + offset + 0.5.
            var pos = transform.getPosition();
            pos.set(commandCenterBlockPos.x + 0.5,
                    commandCenterBlockPos.y + 1.0,
                    commandCenterBlockPos.z + offsetBlocks + 0.5);
            var rot = transform.getRotation();
            // Only yaw is written, and only when a rotation exists. Pitch and roll keep whatever
            // the spawn set.
            if (rot != null) {
                rot.setYaw(yawDegrees);
            }
        } catch (Exception ignored) {
        }
    }
}
