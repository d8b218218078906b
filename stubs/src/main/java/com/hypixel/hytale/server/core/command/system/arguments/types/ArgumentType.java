// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

import javax.annotation.Nonnull;

/** Turns one typed token into a value; a bad token throws IllegalArgumentException. */
public final class ArgumentType<T> {
    private final String name;
    private final Function<String, T> parser;

    public ArgumentType(@Nonnull String name, @Nonnull Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    public T parse(@Nonnull String token) {
        return this.parser.apply(token);
    }
}
