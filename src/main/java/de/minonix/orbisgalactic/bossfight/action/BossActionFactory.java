/*
 * Supplies a BossAction for a fight instance whenever the scheduler starts one.
 */
package de.minonix.orbisgalactic.bossfight.action;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

@FunctionalInterface
public interface BossActionFactory {
    BossAction create(BossFightInstance instance);
}
