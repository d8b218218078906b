/*
 * Pairs a transition condition with the id of the phase it leads to.
 */
package de.minonix.orbisgalactic.bossfight.phase;

import javax.annotation.Nonnull;

public record TransitionSpec(@Nonnull TransitionCondition condition, @Nonnull String nextPhaseId) { }
