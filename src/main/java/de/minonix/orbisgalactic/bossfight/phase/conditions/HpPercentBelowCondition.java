/*
 * Fires once the boss's health fraction is at or below a fixed threshold.
 */
package de.minonix.orbisgalactic.bossfight.phase.conditions;

import de.minonix.orbisgalactic.bossfight.phase.TransitionCondition;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

public final class HpPercentBelowCondition implements TransitionCondition {

    private final float thresholdInclusive;

    public HpPercentBelowCondition(float thresholdInclusive) {
        this.thresholdInclusive = thresholdInclusive;
    }

    @Override
    public boolean shouldTransition(@Nonnull BossFightContext ctx) {
        // The threshold is a fraction, not a percent: with a threshold of 0.5, a boss at 500 of
        // 1000 health gives 0.5 and transitions. If no max health is found, getHealthPercent
        // returns 0, which meets any threshold of zero or more.
        return ctx.getHealthPercent() <= thresholdInclusive;
    }
}
