/*
 * Keeps one shared registry of active bossfight instances keyed by instance UUID, and drives each
 * fight's phases through enter, tick, damage and exit callbacks. start and getOrRestoreInstance
 * build an instance from a registered definition, register it, and enter its start phase; start
 * also writes a BossFightComponent onto the boss, applies configured health and shows the health
 * bar. tick and onDamage run the current phase, then check transitions, then resync the health bar
 * and push the health percent, re-checking the boss reference after each step. An unusable boss
 * reference stops the fight, which removes it from the map before anything else. Every phase
 * callback is wrapped so an exception is logged instead of breaking the caller.
 */
package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.bossfight.phase.BossPhase;
import de.minonix.orbisgalactic.bossfight.phase.PhaseSpec;
import de.minonix.orbisgalactic.bossfight.phase.TransitionSpec;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightStopReason;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Central runtime orchestrator for bossfights.
 *
 * <p>Manages start/stop, tick pipeline, transitions and event dispatch for active instances.</p>
 */
public final class BossFightManager {

    /**
     * Radius in world units within which a player sees a boss's health bar.
     */
    private static final double BOSS_BAR_MAX_DISTANCE = 100.0;
    /**
     * Squared so range checks can compare squared distances and skip a square root: 100 becomes
     * 10000.
     */
    private static final double BOSS_BAR_MAX_DISTANCE_SQ = BOSS_BAR_MAX_DISTANCE * BOSS_BAR_MAX_DISTANCE;

    /**
     * Key under which the max-health modifier is stored, so a later call replaces it instead of
     * stacking a second one.
     */
    private static final String MOD_KEY_BOSS_MAX_HP = "orbisgalactic.bossfight.maxhp";
    /**
     * Created eagerly when the class loads; get() always returns this one object.
     */
    private static final BossFightManager INSTANCE = new BossFightManager();
    private static final OrbisGalacticLogger LOGGER = OrbisGalacticLogger.get();

    public static BossFightManager get() {
        return INSTANCE;
    }

    /**
     * Holds the definitions that armBoss, start and getOrRestoreInstance look up by fightId.
     */
    private final BossFightRegistry registry = new BossFightRegistry();

    /**
     * All currently active (alive) fight instances.
     */
    private final Map<UUID, BossFightInstance> instancesById = new ConcurrentHashMap<>();

    private BossFightManager() {}

    @Nonnull
    public BossFightRegistry registry() {
        return registry;
    }

    @Nullable
    public BossFightInstance getInstance(@Nonnull UUID instanceId) {
        return instancesById.get(instanceId);
    }

    @Nullable
    public BossFightInstance getInstanceForBoss(@Nonnull Ref<EntityStore> bossRef) {
        // Linear scan over all active instances. If two instances share a boss reference,
        // whichever the map iterates first is returned, and ConcurrentHashMap gives no fixed
        // order.
        for (BossFightInstance instance : instancesById.values()) {
            if (instance.bossRef().equals(bossRef)) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Arms a boss for a specific bossfight without starting the fight timer yet.
     *
     * <p>This writes a {@link BossFightComponent} with the provided {@code fightId} and leaves {@code instanceId} unset.</p>
     */
    public void armBoss(
        @Nonnull String fightId,
        @Nonnull Ref<EntityStore> bossRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        Objects.requireNonNull(fightId, "fightId");
        Objects.requireNonNull(bossRef, "bossRef");

        // An unknown id throws here, while getOrRestoreInstance returns null for the same case.
        BossFightDefinition def = this.registry.get(fightId);
        if (def == null) {
            throw new IllegalArgumentException("Unknown bossfight id: " + fightId);
        }

        // A null result means the boss reference was unusable or the store threw, so arming fails
        // loudly.
        BossFightComponent c = ensureAndGetComponent(store, accessor, bossRef, BossFightComponent.getComponentType());
        if (c == null) {
            throw new IllegalStateException("BossFightComponent.ensureComponent returned null component.");
        }
        c.setFightId(fightId);
        // A fightId with no instanceId marks the boss as armed but not yet fighting.
        c.setInstanceId(null);
    }

    /**
     * Starts a new fight for a boss entity.
     *
     * <p>Also applies health defaults from the definition and writes a {@link BossFightComponent} to the boss.</p>
     *
     * @return the started instance.
     */
    @Nonnull
    public BossFightInstance start(
        @Nonnull String fightId,
        @Nonnull Ref<EntityStore> bossRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        Objects.requireNonNull(fightId, "fightId");
        Objects.requireNonNull(bossRef, "bossRef");

        BossFightDefinition def = this.registry.get(fightId);
        if (def == null) {
            throw new IllegalArgumentException("Unknown bossfight id: " + fightId);
        }

        // The definition's start phase must resolve, otherwise no instance is created and nothing
        // is registered.
        PhaseSpec startSpec = def.getPhase(def.startPhaseId());
        if (startSpec == null) {
            throw new IllegalStateException("Bossfight '" + fightId + "' start phase not found: " + def.startPhaseId());
        }

        // A fresh random id; it is written to the boss component below so the fight can later be
        // found again through getOrRestoreInstance.
        UUID instanceId = UUID.randomUUID();
        BossFightInstance instance = new BossFightInstance(
            instanceId,
            def,
            bossRef,
            getWorldName(store),
            startSpec.id(),
            new BossPhase() {}
        );

        // The phase factory receives the instance, so the instance has to exist before its real
        // start phase can be created and set on it.
        BossPhase startPhase = startSpec.factory().create(instance);
        instance.setCurrentPhase(startPhase);

        // The instance is registered before the component is written, so it is already in the map
        // if the component step throws below.
        this.instancesById.put(instanceId, instance);

        BossFightComponent c = ensureAndGetComponent(store, accessor, bossRef, BossFightComponent.getComponentType());
        if (c == null) {
            throw new IllegalStateException("BossFightComponent.ensureComponent returned null component.");
        }
        c.setFightId(fightId);
        c.setInstanceId(instanceId);

        // Does nothing when the definition sets neither max nor current health.
        applyBossHealth(def, bossRef, store, accessor);

        syncBossHudVisibility(instance, store, accessor);

        // Enter uses a zero delta; time only advances in tick.
        BossFightContext ctx = new BossFightContext(instance, store, accessor, 0.0f);
        // Reset before onEnter so the entered phase sees zero time spent in it.
        instance.resetTimeInPhase();
        safeEnter(instance.currentPhase(), ctx);
        return instance;
    }

    /**
     * Restores a runtime instance from entity data after a reload/reconnect.
     *
     * <p>If the in-memory instance already exists, the {@code instanceId} is preserved and the boss reference is rebound.</p>
     */
    @Nullable
    public BossFightInstance getOrRestoreInstance(
        @Nonnull String fightId,
        @Nonnull UUID instanceId,
        @Nonnull Ref<EntityStore> bossRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        BossFightInstance instance = this.instancesById.get(instanceId);
        if (instance != null) {
            // A matching in-memory instance is returned as is: its phase keeps running and onEnter
            // is not called again.
            if (!instance.bossRef().equals(bossRef)) {
                LOGGER.warn(
                    "[BossFight] Rebinding boss reference after reload/reconnect (fight=" + instance.definition().id()
                        + ", phase=" + instance.currentPhaseId() + ", instance=" + instance.instanceId() + ")"
                );
                instance.setBossRef(bossRef);
            }

            // Keep world name in sync.
            instance.setWorldName(getWorldName(store));
            return instance;
        }

        // Unlike start, an unknown fight or missing start phase returns null instead of throwing.
        BossFightDefinition def = this.registry.get(fightId);
        if (def == null) {
            return null;
        }

        PhaseSpec startSpec = def.getPhase(def.startPhaseId());
        if (startSpec == null) {
            return null;
        }

        // The stored instanceId is reused so the boss component still points at this instance. The
        // fight always resumes at the start phase, whatever phase it was in before.
        BossFightInstance restored = new BossFightInstance(
            instanceId,
            def,
            bossRef,
            getWorldName(store),
            startSpec.id(),
            new BossPhase() {}
        );

        BossPhase startPhase = startSpec.factory().create(restored);
        restored.setCurrentPhase(startPhase);
        // This path neither rewrites the component nor applies health nor syncs the health bar;
        // only the phase is entered.
        this.instancesById.put(instanceId, restored);

        LOGGER.warn(
            "[BossFight] Restored missing in-memory bossfight instance from entity component (fight=" + fightId
                + ", phase=" + startSpec.id() + ", instance=" + instanceId + ")"
        );

        BossFightContext ctx = new BossFightContext(restored, store, accessor, 0.0f);
        restored.resetTimeInPhase();
        safeEnter(restored.currentPhase(), ctx);
        return restored;
    }

    private static void applyBossHealth(
        @Nonnull BossFightDefinition def,
        @Nonnull Ref<EntityStore> bossRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        Float desiredMax = def.bossMaxHealth();
        Float desiredCurrent = def.bossHealth();
        // With neither value configured, the boss keeps its own health untouched.
        if (desiredMax == null && desiredCurrent == null) {
            return;
        }

        EntityStatMap statMap = ensureAndGetComponent(store, accessor, bossRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }

        int healthStat = DefaultEntityStatTypes.getHealth();
        EntityStatValue healthValue = statMap.get(healthStat);
        // An entity without a health stat is left alone.
        if (healthValue == null) {
            return;
        }

        // Apply a modifier to the MAX health stat.
        if (desiredMax != null) {
            // Drops the earlier boss modifier before reading the max, so the new additive delta
            // replaces it and is not added on top of it.
            statMap.removeModifier(healthStat, MOD_KEY_BOSS_MAX_HP);
            float currentMax = healthValue.getMax();
            // Example: max 100 and desired 500 give delta +400; desired 50 gives delta -50.
            float delta = desiredMax - currentMax;

            // A difference below 0.0001 counts as no change, so no modifier is stored.
            if (Math.abs(delta) < 1.0e-4f) {
                statMap.removeModifier(healthStat, MOD_KEY_BOSS_MAX_HP);
            } else {
                StaticModifier mod = new StaticModifier(
                    Modifier.ModifierTarget.MAX,
                    StaticModifier.CalculationType.ADDITIVE,
                    delta
                );
                statMap.putModifier(healthStat, MOD_KEY_BOSS_MAX_HP, mod);
            }

            // Recomputes the stat so the new max is in effect before current health is set below.
            statMap.update();
        }

        // Apply current health value (defaults to full max when not set).
        if (desiredCurrent != null) {
            // Current health is set only after the max update, so it is written against the new
            // max.
            statMap.setStatValue(healthStat, desiredCurrent);
            statMap.update();
        } else {
            // Full health on start.
            statMap.maximizeStatValue(healthStat);
            statMap.update();
        }
    }

    /**
     * Ensures and returns a usable component instance.
     *
     * <p>This helper re-fetches the component from the proper accessor after {@code ensureComponent}.</p>
     */
    @Nullable
    private static <T extends Component<EntityStore>> T ensureAndGetComponent(
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull ComponentType<EntityStore, T> type
    ) {
        if (!isUsableRef(ref)) {
            return null;
        }

        // Inside a system, changes go through the command buffer; its ensureAndGetComponent
        // returns the instance to modify directly.
        if (accessor instanceof CommandBuffer<EntityStore> cb) {
            try {
                // Deferred: command buffer provides a modifiable instance.
                return cb.ensureAndGetComponent(ref, type);
            } catch (IllegalStateException ignored) {
                // A failed ensure on a stale reference is reported as null, which callers treat as
                // "skip" or turn into their own error.
                return null;
            }
        }

        // Immediate: ensure the component exists, then fetch the freshly stored instance.
        try {
            store.ensureComponent(ref, type);
            // Re-read through the accessor so the caller gets the instance that is actually
            // stored.
            return accessor.getComponent(ref, type);
        } catch (IllegalStateException ignored) {
            // Ref may be invalid (despawned/unloaded) - skip.
            return null;
        }
    }

    /**
     * Performs a tick for an instance.
     */
    public void tick(
        @Nonnull BossFightInstance instance,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        float dt
    ) {
        // Checked before anything else so no phase code runs for a boss that has despawned or
        // unloaded.
        if (stopIfBossInvalid(instance, store, accessor)) {
            return;
        }

        // A negative delta is clamped to zero so time in phase never goes backwards.
        if (dt < 0.0f) {
            dt = 0.0f;
        }

        BossFightContext ctx = new BossFightContext(instance, store, accessor, dt);
        // Time is added before the phase tick, so the phase and the transition conditions see the
        // updated time.
        instance.addTimeInPhase(dt);

        safeTick(instance.currentPhase(), ctx);
        // Phase code can kill or remove the boss; once stopped, the instance is gone and nothing
        // further may run on it.
        if (stopIfBossInvalid(instance, store, accessor)) {
            return;
        }

        // After each tick, we check for phase transitions.
        checkTransitions(instance, ctx);
        // An entered phase may also have invalidated the boss.
        if (stopIfBossInvalid(instance, store, accessor)) {
            return;
        }

        // Runs every tick so players walking into or out of the 100-unit radius gain or lose the
        // bar.
        syncBossHudVisibility(instance, store, accessor);

        pushHealthUpdate(instance, store, accessor);
    }

    /**
     * Dispatches a damage event to the current phase.
     */
    public void onDamage(
        @Nonnull BossFightInstance instance,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Damage damage
    ) {
        // A cancelled hit is ignored completely: no phase callback, no transition check, no HUD
        // update.
        if (damage.isCancelled()) {
            return;
        }

        if (stopIfBossInvalid(instance, store, accessor)) {
            return;
        }

        // Damage handling carries no time delta.
        BossFightContext ctx = new BossFightContext(instance, store, accessor, 0.0f);
        safeOnDamage(instance.currentPhase(), ctx, damage);
        if (stopIfBossInvalid(instance, store, accessor)) {
            return;
        }

        // After each damage, we'll check for phase transitions.
        checkTransitions(instance, ctx);
        if (stopIfBossInvalid(instance, store, accessor)) {
            return;
        }

        syncBossHudVisibility(instance, store, accessor);

        pushHealthUpdate(instance, store, accessor);
    }

    private static void pushHealthUpdate(
        @Nonnull BossFightInstance instance,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        BossFightContext ctx = new BossFightContext(instance, store, accessor, 0.0f);
        // A fresh zero-delta context is built only to read the boss's health percent for the HUD
        // manager.
        Main.get().getPlayerHudManager().updateBossHealth(ctx.getHealthPercent());
    }

    /**
     * Shows the boss health HUD for a player when an active boss is in range (distance-gated),
     * or removes it when the player has no active boss in range.
     */
    public void syncBossBarForPlayer(
        @Nullable Ref<EntityStore> playerRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        // A null or invalid player reference does nothing; stop relies on this when a player has
        // no entity.
        if (!isUsableRef(playerRef)) {
            return;
        }

        String currentWorldName = getWorldName(store);
        for (BossFightInstance instance : this.instancesById.values()) {
            String instanceWorldName = instance.worldName();

            // If we have world names for both sides and they do not match,
            // we can safely skip this instance without checking distance.
            if (currentWorldName != null && instanceWorldName != null && !currentWorldName.equals(instanceWorldName)) {
                continue;
            }

            TransformComponent bossTransform = tryGetComponent(accessor, instance.bossRef(), TransformComponent.getComponentType());
            if (bossTransform == null) {
                // A boss without a transform, or with a stale reference, cannot be placed and is
                // skipped.
                continue;
            }

            Vector3d bossPos = bossTransform.getPosition();
            if (isWithinBossBarRange(playerRef, accessor, bossPos)) {
                String bossName = instance.definition().getBossDisplayName();
                Main.get().getPlayerHudManager().addBossHealthHud(bossName, playerRef, accessor);
                // The first instance in range wins, and the method returns so the bar is not
                // removed below.
                return;
            }
        }

        // Reached only when no active instance has a boss in range of this player.
        Main.get().getPlayerHudManager().removeBossHealthHud(playerRef, accessor);
    }

    private static void syncBossHudVisibility(
        @Nonnull BossFightInstance instance,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        // Without a boss position, no player's bar is changed on this call.
        TransformComponent bossTransform = tryGetComponent(accessor, instance.bossRef(), TransformComponent.getComponentType());
        if (bossTransform == null) {
            return;
        }

        Vector3d bossPos = bossTransform.getPosition();
        // Unlike getWorldName, this path expects the store to have a world.
        World world = store.getExternalData().getWorld();

        String bossName = instance.definition().getBossDisplayName();

        // Apply show/hide per player based on distance.
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> playerEntityRef = playerRef.getReference();
            // Players with no loaded entity are skipped.
            if (playerEntityRef == null || !playerEntityRef.isValid()) {
                continue;
            }

            if (isWithinBossBarRange(playerEntityRef, accessor, bossPos)) {
                Main.get().getPlayerHudManager().addBossHealthHud(bossName, playerEntityRef, accessor);
            } else {
                get().syncBossBarForPlayer(playerEntityRef, store, accessor);
            }
        }
    }

    private static boolean isWithinBossBarRange(
        @Nonnull Ref<EntityStore> playerRef,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Vector3d bossPos
    ) {
        TransformComponent playerTransform = tryGetComponent(accessor, playerRef, TransformComponent.getComponentType());
        // A player without a transform counts as out of range.
        if (playerTransform == null) {
            return false;
        }

        Vector3d playerPos = playerTransform.getPosition();
        double dx = playerPos.x - bossPos.x;
        double dy = playerPos.y - bossPos.y;
        double dz = playerPos.z - bossPos.z;
        double distSq = (dx * dx) + (dy * dy) + (dz * dz);
        // The bound is inclusive. Example: dx 60, dy 0, dz 80 gives 3600 + 0 + 6400 = 10000, which
        // is exactly 100 units away and still in range.
        return distSq <= BOSS_BAR_MAX_DISTANCE_SQ;
    }

    /**
     * Stops a fight and removes the instance.
     */
    public void stop(
        @Nonnull BossFightInstance instance,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull BossFightStopReason reason
    ) {
        // Order: remove instance first, then exit phase.
        this.instancesById.remove(instance.instanceId());

        // Removing first means the per-player sync at the end no longer sees this fight and drops
        // its bar, and getInstance returns null while onExit runs.
        BossFightContext ctx = new BossFightContext(instance, store, accessor, 0.0f);
        safeExit(instance.currentPhase(), ctx);

        // Clear the ECS component so that it no longer points to an active bossfight.
        BossFightComponent c = tryGetComponent(accessor, instance.bossRef(), BossFightComponent.getComponentType());
        // When the fight stopped because the boss reference became invalid, no component is found
        // and none is cleared.
        if (c != null) {
            c.setFightId(null);
            c.setInstanceId(null);
        }

        // Remove boss HUD for all players in this world that no other active boss keeps in range
        World world = store.getExternalData().getWorld();
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            // getReference may return null; syncBossBarForPlayer ignores such players.
            syncBossBarForPlayer(playerRef.getReference(), store, accessor);
        }
    }

    /**
     * Returns true once the fight has been stopped; callers must return at once because the
     * instance is no longer registered.
     */
    private boolean stopIfBossInvalid(
        @Nonnull BossFightInstance instance,
        @Nonnull Store<EntityStore> store,
        @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        if (isUsableRef(instance.bossRef())) {
            return false;
        }

        LOGGER.warn(
            "[BossFight] Stopping fight due to invalid boss reference (fight=" + instance.definition().id()
                + ", phase=" + instance.currentPhaseId() + ", instance=" + instance.instanceId() + ")"
        );

        stop(instance, store, accessor, BossFightStopReason.BOSS_INVALID);
        return true;
    }

    @Nullable
    private static <T extends Component<EntityStore>> T tryGetComponent(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nullable Ref<EntityStore> ref,
        @Nonnull ComponentType<EntityStore, T> type
    ) {
        // Null and invalid references both yield null, with no call into the accessor.
        if (!isUsableRef(ref)) {
            return null;
        }

        try {
            // The accessor may still throw IllegalStateException if the reference goes stale
            // between the check and the read.
            return accessor.getComponent(ref, type);
        } catch (IllegalStateException ignored) {
            // Ref may be invalid (despawned/unloaded) - ignore.
            return null;
        }
    }

    private static boolean isUsableRef(@Nullable Ref<EntityStore> ref) {
        // Validity can change between ticks, so this is rechecked before every component access.
        return ref != null && ref.isValid();
    }

    @Nullable
    private static String getWorldName(@Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        // A store with no world gives a null name, which syncBossBarForPlayer treats as unknown
        // and does not filter on.
        return world != null ? world.getName() : null;
    }

    /**
     * Checks all transitions from the current phase.
     *
     * <p>The order is as defined in the definition. The first matching transition wins.</p>
     */
    private void checkTransitions(@Nonnull BossFightInstance instance, @Nonnull BossFightContext ctx) {
        PhaseSpec spec = instance.definition().getPhase(instance.currentPhaseId());
        // A current phase id missing from the definition leaves the fight in that phase with no
        // transitions.
        if (spec == null) {
            return;
        }

        // At most one transition happens per call; if the new phase's own conditions are already
        // true, they are checked on the next tick or damage.
        for (TransitionSpec transition : spec.transitions()) {
            boolean should;
            try {
                should = transition.condition().shouldTransition(ctx);
            } catch (Exception e) {
                LOGGER.warn(
                    "[BossFight] Transition condition failed (fight=" + instance.definition().id()
                        + ", phase=" + instance.currentPhaseId() + ", instance=" + instance.instanceId() + ")",
                    e
                );
                // A throwing condition counts as false, and the remaining transitions are still
                // checked.
                should = false;
            }

            if (should) {
                transitionTo(instance, ctx, transition.nextPhaseId());
                break;
            }
        }
    }

    private void transitionTo(@Nonnull BossFightInstance instance, @Nonnull BossFightContext ctx, @Nonnull String nextPhaseId) {
        PhaseSpec nextSpec = instance.definition().getPhase(nextPhaseId);
        // An unknown target id is silently ignored, and the fight stays in its current phase.
        if (nextSpec == null) {
            return;
        }

        // The old phase exits before the new one is created. Its error log still shows the old
        // phase id, since the id is only updated after this.
        safeExit(instance.currentPhase(), ctx);

        BossPhase next = nextSpec.factory().create(instance);
        // The id is set before onEnter so the entered phase and any error log see the new id.
        instance.setCurrentPhaseId(nextSpec.id());
        instance.setCurrentPhase(next);
        instance.resetTimeInPhase();

        // Same tick: enter the new phase immediately without advancing it.
        BossFightContext enterCtx = new BossFightContext(instance, ctx.store(), ctx.accessor(), 0.0f);
        // The phase is entered with zero time in it and zero delta.
        safeEnter(next, enterCtx);
    }

    private static void safeEnter(@Nonnull BossPhase phase, @Nonnull BossFightContext ctx) {
        // Only Exception is caught; Errors still propagate to the caller.
        try {
            phase.onEnter(ctx);
        } catch (Exception e) {
            LOGGER.warn(
                "[BossFight] Phase onEnter failed (fight=" + ctx.instance().definition().id()
                    + ", phase=" + ctx.instance().currentPhaseId() + ", instance=" + ctx.instance().instanceId() + ")",
                e
            );
        }
    }

    private static void safeExit(@Nonnull BossPhase phase, @Nonnull BossFightContext ctx) {
        try {
            // During stop, the instance is already out of the map while onExit runs.
            phase.onExit(ctx);
        } catch (Exception e) {
            LOGGER.warn(
                "[BossFight] Phase onExit failed (fight=" + ctx.instance().definition().id()
                    + ", phase=" + ctx.instance().currentPhaseId() + ", instance=" + ctx.instance().instanceId() + ")",
                e
            );
        }
    }

    private static void safeTick(@Nonnull BossPhase phase, @Nonnull BossFightContext ctx) {
        try {
            // A failing tick is logged, and the tick then carries on to the transition check and
            // HUD sync.
            phase.tick(ctx);
        } catch (Exception e) {
            LOGGER.warn(
                "[BossFight] Phase tick failed (fight=" + ctx.instance().definition().id()
                    + ", phase=" + ctx.instance().currentPhaseId() + ", instance=" + ctx.instance().instanceId() + ")",
                e
            );
        }
    }

    private static void safeOnDamage(@Nonnull BossPhase phase, @Nonnull BossFightContext ctx, @Nonnull Damage damage) {
        try {
            // A failing damage handler is logged, and transitions are still checked.
            phase.onDamage(ctx, damage);
        } catch (Exception e) {
            LOGGER.warn(
                "[BossFight] Phase onDamage failed (fight=" + ctx.instance().definition().id()
                    + ", phase=" + ctx.instance().currentPhaseId() + ", instance=" + ctx.instance().instanceId() + ")",
                e
            );
        }
    }
}
