/*
 * Turns an accepted bounty into a boss encounter. Each tick it checks entities that carry both a
 * tracker and a transform. Once one stands in the tracker's world within 10 blocks horizontally of
 * the target block centre, the tracker is removed through the command buffer. One second later, a
 * task on the world's thread spawns the fight's boss at ground level, attaches reward data that
 * points back to the player and arms the fight. The delay waits on one shared daemon thread, and
 * all store work happens inside World.execute.
 */
package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.bossfight.BossFightDefinition;
import de.minonix.orbisgalactic.bossfight.BossFightManager;

import it.unimi.dsi.fastutil.Pair;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Ticks every entity with {@link BountyTrackerComponent}.
 * When the player is in the bounty's world and within the horizontal activation radius
 * of the target, the tracker is removed and the boss NPC is spawned after a short delay.
 */
public final class BountyTrackerSystem extends EntityTickingSystem<EntityStore> {

    private static final double ACTIVATION_RADIUS = 10.0;
    /**
     * Square of the activation radius (10 × 10), compared against the squared distance so no
     * square root is needed.
     */
    private static final double ACTIVATION_RADIUS_SQ = 100.0;
    private static final Rotation3f SPAWN_ROTATION = new Rotation3f(0.0f, 0.0f, 0.0f);
    private static final long SPAWN_DELAY_MS = 1000L;
    /**
     * A daemon thread only waits out delays and hands work back to the world, and it does not keep
     * the JVM running at shutdown.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BountyTrackerSpawnDelay");
        t.setDaemon(true);
        return t;
    });

    /**
     * Only entities that have both a tracker and a position are ticked.
     */
    private static final Query<EntityStore> QUERY = Archetype.of(
        BountyTrackerComponent.getComponentType(),
        TransformComponent.getComponentType()
    );

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void tick(
        float dt,
        int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        BountyTrackerComponent tracker = archetypeChunk.getComponent(index, BountyTrackerComponent.getComponentType());
        if (tracker == null) return;

        String fightId = tracker.getFightId();
        String worldName = tracker.getWorldName();
        // Trackers missing a fight id or world are skipped but kept, so they never activate.
        if (fightId == null || fightId.isBlank() || worldName == null) return;

        World currentWorld = store.getExternalData().getWorld();
        // The tracker stays in place while the player is in another world and is checked again on
        // later ticks.
        if (currentWorld == null || !worldName.equals(currentWorld.getName())) return;

        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) return;

        Vector3d pos = transform.getPosition();
        // The +0.5 measures to the centre of the target block, and height is ignored: a player at
        // (105.5, 8.5) with target (100, 0) gives dx 5 and dz 8, so 25 + 64 = 89 ≤ 100 and the
        // bounty activates.
        double dx = pos.x - (tracker.getTargetX() + 0.5);
        double dz = pos.z - (tracker.getTargetZ() + 0.5);
        double distSq = dx * dx + dz * dz;

        // Only activate once the player is within the horizontal activation radius
        if (distSq > ACTIVATION_RADIUS_SQ) return;

        Ref<EntityStore> playerRef = archetypeChunk.getReferenceTo(index);

        // Remove tracker so this system stops processing
        commandBuffer.removeComponent(playerRef, BountyTrackerComponent.getComponentType());

        // Copy tracker values for the delayed spawn
        final int targetX = tracker.getTargetX();
        final int targetZ = tracker.getTargetZ();
        final int goldReward = tracker.getGoldReward();
        final int silverReward = tracker.getSilverReward();

        // After the delay, World.execute queues the body on the world's thread. Because the
        // tracker is gone from later ticks, each acceptance schedules one spawn.
        SCHEDULER.schedule(
            () -> currentWorld.execute(() -> {
                try {
                    // The definition is read when the task runs. An unknown id only logs a
                    // warning, and since the tracker is already removed, nothing retries.
                    BossFightDefinition def =
                        BossFightManager.get().registry().get(fightId);
                    if (def == null) {
                        OrbisGalacticLogger.get().warn("Unknown fight id: " + fightId);
                        return;
                    }

                    Store<EntityStore> worldStore = currentWorld.getEntityStore().getStore();

                    // Defaults to height 80 if the chunk isn't loaded or reports a top below 2;
                    // otherwise it uses one above the top block, so a top of 64 gives 65.
                    double spawnY = 80.0;
                    long chunkIndex = ChunkUtil.indexChunkFromBlock(targetX, targetZ);
                    ChunkAccess chunk = ChunkAccess.getLoaded(currentWorld, chunkIndex);
                    if (chunk != null) {
                        // Any error while reading the height is ignored, and the default height is
                        // kept.
                        try {
                            int topY = chunk.getHeight(targetX, targetZ);
                            if (topY >= 2) spawnY = topY + 1.0;
                        } catch (Throwable ignored) {
                        }
                    }

                    // Centres the boss on the target block horizontally.
                    Vector3d spawnPos = new Vector3d(targetX + 0.5, spawnY, targetZ + 0.5);
                    Pair<Ref<EntityStore>, ?> pair =
                        NPCPlugin.get().spawnNPC(
                            worldStore,
                            def.bossRoleName(),
                            def.bossGroupType(),
                            spawnPos,
                            SPAWN_ROTATION
                        );
                    // A null pair, a null ref or an invalid ref counts as a failed spawn, so no
                    // reward is attached and the fight isn't armed.
                    if (pair == null || pair.first() == null || !pair.first().isValid()) {
                        OrbisGalacticLogger.get().warn("Failed to spawn boss NPC for fight: " + fightId);
                        return;
                    }

                    Ref<EntityStore> bossRef = pair.first();
                    // Links the boss to the player who triggered it, together with the copied gold
                    // and silver rewards.
                    worldStore.ensureComponent(bossRef, BountyRewardComponent.getComponentType());
                    BountyRewardComponent rewardComponent =
                        worldStore.getComponent(bossRef, BountyRewardComponent.getComponentType());
                    if (rewardComponent != null) {
                        rewardComponent.init(playerRef, goldReward, silverReward);
                    }

                    // The world store is passed for both store parameters of armBoss.
                    BossFightManager.get().armBoss(
                        fightId,
                        bossRef,
                        worldStore,
                        worldStore
                    );
                } catch (Exception e) {
                    // Exceptions are caught and logged here so they don't escape into the world's
                    // task execution.
                    OrbisGalacticLogger.get().warn("Error spawning bounty boss", e);
                }
            }),
            SPAWN_DELAY_MS,
            TimeUnit.MILLISECONDS
        );
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Returning false makes this system tick its entities one after another instead of in
        // parallel.
        return false;
    }
}
