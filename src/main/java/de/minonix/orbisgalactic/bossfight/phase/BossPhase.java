/*
 * Declares the hooks a boss phase can respond to: entering, leaving, each tick and incoming
 * damage; every hook defaults to doing nothing, so a phase overrides only what it needs.
 */
package de.minonix.orbisgalactic.bossfight.phase;

import com.hypixel.hytale.server.core.modules.entity.damage.Damage;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

public interface BossPhase {

    default void onEnter(@Nonnull BossFightContext ctx) {}

    default void onExit(@Nonnull BossFightContext ctx) {}

    default void tick(@Nonnull BossFightContext ctx) {}

    default void onDamage(@Nonnull BossFightContext ctx, @Nonnull Damage damage) {}
}
