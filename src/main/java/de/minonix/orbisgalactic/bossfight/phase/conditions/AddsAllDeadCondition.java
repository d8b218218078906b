package de.minonix.orbisgalactic.bossfight.phase.conditions;

import com.hypixel.hytale.component.Ref;

import de.minonix.orbisgalactic.bossfight.phase.TransitionCondition;
import de.minonix.orbisgalactic.bossfight.phase.phases.SpawnAddsPhase;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Transition condition: returns {@code true} only when the adds stored by a
 * {@code SpawnAddsPhase} on this instance are no longer valid.
 */
public final class AddsAllDeadCondition implements TransitionCondition {

    @Override
    public boolean shouldTransition(@Nonnull BossFightContext ctx) {
        // Look for any SpawnAddsPhase state stored on this instance.
        // All SpawnAddsPhase instances store their spawned refs under this key.
        List<?> spawned = ctx.instance().getState(SpawnAddsPhase.STATE_SPAWNED_ADDS, List.class);
        if (spawned == null) return false; // phase hasn't spawned yet
        if (spawned.isEmpty()) return true; // no add was spawned - instantly satisfied

        for (Object o : spawned) {
            if (o instanceof Ref<?> ref && ref.isValid()) {
                return false; // at least one add is still alive
            }
        }
        return true; // all adds dead
    }
}
