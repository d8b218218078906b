/*
 * Drives one phase's actions from its tick. While no timed action runs, it keeps a default action
 * alive and counts a cooldown down by ctx.dt(). When the cooldown expires, it stops the default
 * and starts a weighted random pick from the specs. When that action completes or throws, it is
 * ended, a new cooldown is rolled and the default restarts. Each call into an action is wrapped,
 * so an exception is logged and the scheduler carries on.
 */
package de.minonix.orbisgalactic.bossfight.action;

import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs random {@link BossAction}s in a phase.  While no action is active it
 * runs a default action if provided (e.g. shooting) and once the delay has
 * passed it starts a random action.  Each action stops any default action.
 */
public final class BossActionScheduler {
    private static final OrbisGalacticLogger LOGGER = OrbisGalacticLogger.get();

    private final BossFightInstance instance;
    private final List<BossActionSpec> specs;
    private final float totalWeight;

    @Nullable
    private final BossActionFactory defaultActionFactory;
    /**
     * Time left before the next random action; only decremented while no action is active, and
     * rerolled after an action ends or fails to start.
     */
    private float cooldownRemaining;

    @Nullable
    private BossAction activeAction;

    @Nullable
    private BossAction defaultAction;
    /**
     * Set only after onStart succeeded and cleared by stopDefault, so onEnd is only sent to a
     * default that was really started.
     */
    private boolean defaultActive;

    public BossActionScheduler(@Nonnull BossFightInstance instance, @Nonnull List<BossActionSpec> specs) {
        this(instance, specs, null);
    }

    public BossActionScheduler(@Nonnull BossFightInstance instance, @Nonnull List<BossActionSpec> specs,
                               @Nullable BossActionFactory defaultActionFactory) {
        this.instance = instance;
        // List.copyOf throws on a null element and keeps later changes to the caller's list from
        // altering the weights summed below.
        this.specs = List.copyOf(specs);
        this.defaultActionFactory = defaultActionFactory;
        float w = 0f;
        for (BossActionSpec s : this.specs) w += s.weight();
        this.totalWeight = w;
        this.cooldownRemaining = rollCooldown();
    }

    /** Called each tick while the phase is active. */
    public void tick(@Nonnull BossFightContext ctx) {
        if (activeAction != null) {
            tickActive(ctx);
            return;
        }

        // The default runs before the cooldown check, so on the tick the cooldown expires it is
        // ticked once more and then stopped.
        tickDefault(ctx);

        // With no specs the cooldown is Float.MAX_VALUE and is never decremented, so only the
        // default action ever runs.
        if (specs.isEmpty()) return;

        cooldownRemaining -= ctx.dt();
        if (cooldownRemaining <= 0f) {
            stopDefault(ctx);
            // If starting fails, activeAction stays null and the just-stopped default is restarted
            // by tickDefault on the next tick.
            startRandomAction(ctx);
        }
    }

    /** Cancels any active action and stops the default action. */
    public void cancel(@Nonnull BossFightContext ctx) {
        if (activeAction != null) {
            try { activeAction.onEnd(ctx); } catch (Exception e) { LOGGER.warn("[BossAction] onEnd failed during cancel", e); }
            activeAction = null;
        }
        stopDefault(ctx);
    }

    public boolean isActionActive() {
        return activeAction != null;
    }

    // ── private ──────────────────────────────────────────────────────────────

    private void tickActive(@Nonnull BossFightContext ctx) {
        try {
            activeAction.tick(ctx);
        } catch (Exception e) {
            LOGGER.warn("[BossAction] tick failed", e);
            safeEnd(ctx);
            return;
        }
        // Checked right after tick so an action that finishes this tick is ended at once rather
        // than a tick later.
        if (activeAction.isComplete()) {
            safeEnd(ctx);
        }
    }

    private void safeEnd(@Nonnull BossFightContext ctx) {
        if (activeAction != null) {
            try { activeAction.onEnd(ctx); } catch (Exception e) { LOGGER.warn("[BossAction] onEnd failed", e); }
            activeAction = null;
        }
        cooldownRemaining = rollCooldown();
        // The default resumes in the same tick the action ends; its first tick comes on the next
        // scheduler tick.
        startDefault(ctx);
    }

    private void startRandomAction(@Nonnull BossFightContext ctx) {
        BossActionSpec spec = pickWeightedRandom();
        if (spec == null) return;
        try {
            BossAction action = spec.factory().create(instance);
            action.onStart(ctx);
            this.activeAction = action;
        } catch (Exception e) {
            LOGGER.warn("[BossAction] Failed to start action", e);
            cooldownRemaining = rollCooldown();
        }
    }

    @Nullable
    private BossActionSpec pickWeightedRandom() {
        if (specs.isEmpty()) return null;
        // A single spec is returned without reading its weight, so even a zero weight there is
        // still picked.
        if (specs.size() == 1) return specs.get(0);

        // Example: weights 1 and 3 give totalWeight 4; a roll of 2.5 passes cumulative 1, falls
        // below 4 and picks the second spec.
        float roll = ThreadLocalRandom.current().nextFloat() * totalWeight;
        float cumulative = 0f;
        for (BossActionSpec spec : specs) {
            cumulative += spec.weight();
            if (roll < cumulative) return spec;
        }
        // Fallback (floating point edge)
        return specs.get(specs.size() - 1);
    }

    /**
     * Averages minDelay and maxDelay over all specs and draws uniformly between them. For example,
     * delays 8–15 and 6–11 average to 7 and 13, so the cooldown lies in [7, 13). An equal or
     * inverted range yields the average minimum.
     */
    private float rollCooldown() {
        if (specs.isEmpty()) return Float.MAX_VALUE;
        float minSum = 0f;
        float maxSum = 0f;
        for (BossActionSpec s : specs) {
            minSum += s.minDelay();
            maxSum += s.maxDelay();
        }
        float avgMin = minSum / specs.size();
        float avgMax = maxSum / specs.size();
        if (avgMax <= avgMin) return avgMin;
        return avgMin + ThreadLocalRandom.current().nextFloat() * (avgMax - avgMin);
    }

    private void startDefault(@Nonnull BossFightContext ctx) {
        if (defaultActionFactory == null || defaultActive) return;
        try {
            defaultAction = defaultActionFactory.create(instance);
            defaultAction.onStart(ctx);
            defaultActive = true;
        } catch (Exception e) {
            LOGGER.warn("[BossAction] Failed to start default action", e);
            defaultAction = null;
            defaultActive = false;
        }
    }

    private void tickDefault(@Nonnull BossFightContext ctx) {
        // A default that failed to start or was stopped is retried here every tick, so the first
        // tick only starts it and its ticking begins on the next.
        if (!defaultActive || defaultAction == null) {
            startDefault(ctx);
            return;
        }
        try {
            defaultAction.tick(ctx);
        } catch (Exception e) {
            LOGGER.warn("[BossAction] Default action tick failed", e);
            stopDefault(ctx);
        }
    }

    private void stopDefault(@Nonnull BossFightContext ctx) {
        if (defaultAction != null && defaultActive) {
            try { defaultAction.onEnd(ctx); } catch (Exception e) { LOGGER.warn("[BossAction] Default action onEnd failed", e); }
        }
        defaultAction = null;
        defaultActive = false;
    }
}
