package de.minonix.orbisgalactic.bossfight.action;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

/**
 * A scheduled boss action (see {@link BossActionScheduler}).
 */
public interface BossAction {
    void onStart(@Nonnull BossFightContext ctx);

    void tick(@Nonnull BossFightContext ctx);

    boolean isComplete();

    /**
     * Called when the action is finished or cancelled.
     * The default implementation does nothing.
     */
    default void onEnd(@Nonnull BossFightContext ctx) {
    }
}
