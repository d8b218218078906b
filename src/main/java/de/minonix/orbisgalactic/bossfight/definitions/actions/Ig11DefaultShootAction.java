package de.minonix.orbisgalactic.bossfight.definitions.actions;

import de.minonix.orbisgalactic.bossfight.action.BossAction;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

/**
 * IG-11 base/default combat action. This action only toggles a state flag for the current phase.
 */
public final class Ig11DefaultShootAction implements BossAction {

	public static final String STATE_SHOOT_ALLOWED = "ig11.shootAllowed";


	@Override
	public void onStart(@Nonnull final BossFightContext ctx) {
		ctx.instance().putState(STATE_SHOOT_ALLOWED, Boolean.TRUE);
	}

	@Override
	public void tick(@Nonnull final BossFightContext ctx) {
		// No periodic work.
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public void onEnd(@Nonnull final BossFightContext ctx) {
		ctx.instance().putState(STATE_SHOOT_ALLOWED, null);
	}

}
