// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

import javax.annotation.Nonnull;

/** Changes a stat's MIN or MAX bound. */
public abstract class Modifier {
    public enum ModifierTarget { MIN, MAX }

    protected final ModifierTarget target;

    protected Modifier(@Nonnull ModifierTarget target) {
        this.target = target;
    }

    @Nonnull
    public ModifierTarget getTarget() { return target; }

    /** The bound after this modifier. */
    public abstract float apply(float bound);
}
