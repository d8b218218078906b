/*
 * Adapts BossActionScheduler to the BossPhase lifecycle. onEnter builds a fresh scheduler from the
 * stored spec list and optional default factory, tick forwards to it, and onExit cancels and drops
 * it. Each entry into the phase therefore restarts the cooldown and action state, and damage is
 * ignored.
 */
package de.minonix.orbisgalactic.bossfight.action;

import com.hypixel.hytale.server.core.modules.entity.damage.Damage;

import de.minonix.orbisgalactic.bossfight.phase.BossPhase;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Phase that hosts a {@link BossActionScheduler}.
 */
public class ActionPhase implements BossPhase {
    private final List<BossActionSpec> actionSpecs;
    @Nullable
    private final BossActionFactory defaultActionFactory;

    /**
     * Null before onEnter and after onExit; tick and isActionActive treat null as idle rather than
     * failing.
     */
    private BossActionScheduler scheduler;

    public ActionPhase(@Nonnull List<BossActionSpec> actionSpecs) {
        this(actionSpecs, null);
    }

    public ActionPhase(@Nonnull List<BossActionSpec> actionSpecs, @Nullable BossActionFactory defaultActionFactory) {
        this.actionSpecs = actionSpecs;
        this.defaultActionFactory = defaultActionFactory;
    }

    @Override
    public void onEnter(@Nonnull BossFightContext ctx) {
        this.scheduler = new BossActionScheduler(ctx.instance(), actionSpecs, defaultActionFactory);
    }

    @Override
    public void tick(@Nonnull BossFightContext ctx) {
        if (scheduler != null) scheduler.tick(ctx);
    }

    @Override
    public void onExit(@Nonnull BossFightContext ctx) {
        if (scheduler != null) {
            scheduler.cancel(ctx);
            // Clearing the reference keeps later ticks away from a cancelled scheduler until
            // onEnter builds a new one.
            scheduler = null;
        }
    }

    @Override
    public void onDamage(@Nonnull BossFightContext ctx, @Nonnull Damage damage) {
    }

    protected boolean isActionActive() {
        return scheduler != null && scheduler.isActionActive();
    }
}
