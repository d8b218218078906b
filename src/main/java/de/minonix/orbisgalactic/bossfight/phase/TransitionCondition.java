/*
 * A check made against the current fight context that decides whether the fight should move to a
 * transition's target phase.
 */
package de.minonix.orbisgalactic.bossfight.phase;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface TransitionCondition {
    boolean shouldTransition(@Nonnull BossFightContext ctx);
}
