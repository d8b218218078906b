package de.minonix.orbisgalactic.bossfight.action;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A single entry for the {@link BossActionScheduler}.
 *
 * After an action has ended, the next one starts after a random delay between
 * the averaged minDelay and maxDelay of all scheduled specs.  If multiple
 * actions are scheduled, one will be picked randomly when the cooldown expires.
 *
 * @param factory   creates the action instance
 * @param minDelay  min cooldown until next action
 * @param maxDelay  max cooldown until next action
 * @param weight    optional weight for random selection (default 1)
 */
public record BossActionSpec(
        @Nonnull BossActionFactory factory,
        float minDelay,
        float maxDelay,
        float weight
) {
    public BossActionSpec {
        Objects.requireNonNull(factory, "factory");
        if (minDelay < 0f) throw new IllegalArgumentException("minDelay must be >= 0");
        if (maxDelay < minDelay) throw new IllegalArgumentException("maxDelay must be >= minDelay");
        if (weight <= 0f) throw new IllegalArgumentException("weight must be > 0");
    }

    public BossActionSpec(@Nonnull BossActionFactory factory, float minDelay, float maxDelay) {
        this(factory, minDelay, maxDelay, 1f);
    }
}
