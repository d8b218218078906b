// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.meta;

/** Typed key of a value kept in a MetaStore; made by MetaRegistry.registerMetaObject. */
public final class MetaKey<T> {
    private final int id;

    MetaKey(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return "MetaKey#" + this.id;
    }
}
