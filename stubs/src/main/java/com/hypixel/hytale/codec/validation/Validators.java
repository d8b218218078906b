// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.validation;

import javax.annotation.Nonnull;

public final class Validators {
    private Validators() {
    }

    @Nonnull
    public static <T> Validator<T> nonNull() {
        return value -> value == null ? "must not be null" : null;
    }

    @Nonnull
    public static Validator<String> nonEmptyString() {
        return value -> value == null || value.isEmpty() ? "must be a non-empty string" : null;
    }

    @Nonnull
    public static <T extends Comparable<T>> Validator<T> min(@Nonnull T min) {
        return value -> value != null && value.compareTo(min) < 0 ? "must be at least " + min + ", is " + value : null;
    }

    @Nonnull
    public static <T extends Comparable<T>> Validator<T> max(@Nonnull T max) {
        return value -> value != null && value.compareTo(max) > 0 ? "must be at most " + max + ", is " + value : null;
    }

    @Nonnull
    public static Validator<int[]> intArraySize(int size) {
        return value -> value != null && value.length != size ? "must hold " + size + " numbers, holds " + value.length : null;
    }
}
