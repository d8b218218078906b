// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

public final class Value<T> {
    private final T value;

    private Value(T value) {
        this.value = value;
    }

    @Nonnull
    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    public T get() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
