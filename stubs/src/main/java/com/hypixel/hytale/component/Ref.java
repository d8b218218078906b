// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

/** Handle of one entity in a store; invalid once the entity is removed (or before a queued add is applied). */
public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private volatile int index = -1;

    Ref(@Nonnull Store<ECS_TYPE> store) {
        this.store = store;
    }

    @Nonnull
    public Store<ECS_TYPE> getStore() {
        return this.store;
    }

    public int getIndex() {
        return this.index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public boolean isValid() {
        return this.index >= 0;
    }

    public void validate() {
        if (this.index < 0) {
            throw new IllegalStateException("Invalid entity reference: " + this);
        }
    }

    @Override
    public String toString() {
        return "Ref{index=" + this.index + "}";
    }
}
