// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.annotation.Nonnull;

/** Hands out MetaKeys, each with the factory of its default value (given the store's owner of type K). */
public final class MetaRegistry<K> {
    private final List<Function<? super K, ?>> factories = new ArrayList<>();

    @Nonnull
    public synchronized <T> MetaKey<T> registerMetaObject(@Nonnull Function<? super K, T> defaultFactory) {
        this.factories.add(defaultFactory);
        return new MetaKey<>(this.factories.size() - 1);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T newDefault(@Nonnull MetaKey<T> key, K owner) {
        return (T) this.factories.get(key.getId()).apply(owner);
    }
}
