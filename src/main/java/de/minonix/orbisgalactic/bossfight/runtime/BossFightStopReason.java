/*
 * Lists the reasons a boss fight can stop.
 */
package de.minonix.orbisgalactic.bossfight.runtime;

public enum BossFightStopReason {
    BOSS_DIED,
    STOPPED_BY_COMMAND,
    BOSS_INVALID,
    INTERNAL_ERROR
}
