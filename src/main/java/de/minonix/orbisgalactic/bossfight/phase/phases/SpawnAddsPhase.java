/*
 * Spawns a fixed number of NPC adds in a rough ring around the boss, once each time the phase is
 * entered. onEnter only sets a pending flag in the instance state. The next tick clears the flag,
 * reads the boss position and queues the spawning on the world's task queue. That queued task
 * writes the list of spawned refs to the instance state under a public key, where other code can
 * read it.
 */
package de.minonix.orbisgalactic.bossfight.phase.phases;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.bossfight.BossFightManager;
import de.minonix.orbisgalactic.bossfight.phase.BossPhase;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns adds on the first tick after entering the phase.
 *
 * <p>Spawned adds are stored on the instance under {@link #STATE_SPAWNED_ADDS}
 * so that an {@link de.minonix.orbisgalactic.bossfight.phase.conditions.AddsAllDeadCondition}
 * can watch for their destruction.
 */
public final class SpawnAddsPhase implements BossPhase {

    private static final OrbisGalacticLogger LOGGER = OrbisGalacticLogger.get();

    /**
     * State key used to store the list of {@code Ref<EntityStore>} objects for
     * all spawned adds. Written by this phase, read by
     * {@link de.minonix.orbisgalactic.bossfight.phase.conditions.AddsAllDeadCondition}.
     */
    public static final String STATE_SPAWNED_ADDS = "SpawnAddsPhase.spawnedAdds";

    /**
     * Set by onEnter and cleared on the first tick that sees it, so each entry into the phase
     * spawns at most once.
     */
    private static final String STATE_DEFERRED_SPAWN_PENDING = "SpawnAddsPhase.deferredSpawnPending";

    private final String addRoleName;
    @Nullable private final String addGroupType;
    private final int count;
    private final double radius;

    public SpawnAddsPhase(@Nonnull String addRoleName, @Nullable String addGroupType, int count, double radius) {
        this.addRoleName = addRoleName;
        // A blank group type is stored as null, so the spawn call treats it the same as no group
        // at all.
        this.addGroupType = (addGroupType == null || addGroupType.isBlank()) ? null : addGroupType;
        this.count = Math.max(0, count);
        this.radius = Math.max(0.0, radius);
    }

    @Override
    public void onEnter(@Nonnull BossFightContext ctx) {
        // Defer spawning to tick().
        ctx.instance().putState(STATE_DEFERRED_SPAWN_PENDING, Boolean.TRUE);
    }

    @Override
    public void tick(@Nonnull BossFightContext ctx) {
        // When count is zero or negative, each tick writes an empty list, so readers of the adds
        // key still find a list even though nothing spawns.
        if (count <= 0) {
            ctx.instance().putState(STATE_SPAWNED_ADDS, new ArrayList<Ref<EntityStore>>());
            return;
        }

        Boolean pending = ctx.instance().getState(STATE_DEFERRED_SPAWN_PENDING, Boolean.class);
        if (pending == null || !pending) return;
        // The flag is cleared before the transform lookup, so if the boss has no transform the
        // spawn for this entry is skipped and not retried on a later tick.
        ctx.instance().putState(STATE_DEFERRED_SPAWN_PENDING, null);

        TransformComponent transform = ctx.accessor().getComponent(ctx.bossRef(), TransformComponent.getComponentType());
        if (transform == null) return;

        World world = ctx.store().getExternalData().getWorld();
        // The position is copied now, so every add is placed around where the boss stood on this
        // tick, even if it moves before the task runs.
        Vector3d bossPos = new Vector3d(transform.getPosition());

        final String role = addRoleName;
        final String group = addGroupType;
        final int toSpawn = count;
        final double spawnRadius = radius;
        // Only the instance id goes into the lambda; the instance is fetched again when the task
        // runs.
        final UUID instanceId = ctx.instance().instanceId();

        world.execute(() -> {
            BossFightInstance instance = BossFightManager.get().getInstance(instanceId);
            // If the manager no longer returns the instance by the time the task runs, nothing is
            // spawned and no state is written.
            if (instance == null) return;

            Rotation3f rot = new Rotation3f(0f, 0f, 0f);
            var rng = ThreadLocalRandom.current();

            List<Ref<EntityStore>> spawned = new ArrayList<>(toSpawn);
            int failures = 0;
            for (int i = 0; i < toSpawn; i++) {
                // The adds are spread evenly around a circle, with each angle shifted by up to
                // ±0.25 rad. With toSpawn 4, the base angles are 0, π/2, π and 3π/2. The Math.max
                // guard only matters for zero, and zero never gets past the count check.
                double angle = (Math.PI * 2.0) * (i / (double) Math.max(1, toSpawn)) + rng.nextDouble(-0.25, 0.25);
                // Each add lands between 65% and 100% of the radius away from the boss, so a
                // radius of 10 gives a distance between 6.5 and 10. Adds are placed 0.1 above the
                // boss's height.
                double r = spawnRadius * rng.nextDouble(0.65, 1.0);
                Vector3d pos = new Vector3d(bossPos.x + Math.cos(angle) * r, bossPos.y + 0.1, bossPos.z + Math.sin(angle) * r);

                Pair<Ref<EntityStore>, ?> pair = NPCPlugin.get().spawnNPC(
                        world.getEntityStore().getStore(), role, group, pos, rot);
                // Only refs that are non-null and still valid are counted as spawned; anything
                // else adds to the failure count used in the warning below.
                if (pair != null && pair.first() != null && pair.first().isValid()) {
                    spawned.add(pair.first());
                } else {
                    failures++;
                }
            }

            // Store the spawned refs so conditions can watch for them.
            instance.putState(STATE_SPAWNED_ADDS, spawned);

            if (spawned.isEmpty()) {
                LOGGER.warn("[BossFight] SpawnAddsPhase spawned 0 adds (failures=" + failures
                        + ", role=" + role + ", group=" + group + ", bossPos=" + bossPos + ")");
            }
        });
    }

    @Override
    public void onExit(@Nonnull BossFightContext ctx) {}
}
