/*
 * Creates a new BossPhase bound to a given fight instance whenever that phase is needed.
 */
package de.minonix.orbisgalactic.bossfight.phase;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface BossPhaseFactory {
    @Nonnull
    BossPhase create(@Nonnull BossFightInstance instance);
}
