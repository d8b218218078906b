// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.meta;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Values by MetaKey; a key never put yields (and keeps) its registered default. */
public class MetaStore<K> {
    private final MetaRegistry<K> registry;
    private final K owner;
    private final Map<MetaKey<?>, Object> values = new HashMap<>();

    public MetaStore(@Nonnull MetaRegistry<K> registry, K owner) {
        this.registry = registry;
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getMetaObject(@Nonnull MetaKey<T> key) {
        if (!this.values.containsKey(key)) {
            this.values.put(key, this.registry.newDefault(key, this.owner));
        }
        return (T) this.values.get(key);
    }

    public synchronized <T> void putMetaObject(@Nonnull MetaKey<T> key, @Nullable T value) {
        this.values.put(key, value);
    }

    public synchronized boolean hasMetaObject(@Nonnull MetaKey<?> key) {
        return this.values.containsKey(key);
    }

    public synchronized <T> void removeMetaObject(@Nonnull MetaKey<T> key) {
        this.values.remove(key);
    }
}
