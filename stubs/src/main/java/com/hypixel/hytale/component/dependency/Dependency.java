// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

import javax.annotation.Nonnull;

/** An ordering constraint of a system relative to other systems. */
public abstract class Dependency<ECS_TYPE> {
    private final Order order;

    protected Dependency(@Nonnull Order order) {
        this.order = order;
    }

    @Nonnull
    public Order getOrder() {
        return this.order;
    }

    /** Whether the other system is the one this dependency names. */
    public abstract boolean appliesTo(@Nonnull ISystem<ECS_TYPE> other);
}
