// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.validation;

import javax.annotation.Nullable;

/** Checks a decoded field value; returns an error text, or null when the value is fine. */
@FunctionalInterface
public interface Validator<T> {
    @Nullable
    String check(@Nullable T value);
}
