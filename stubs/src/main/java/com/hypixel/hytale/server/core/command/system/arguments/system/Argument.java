// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** A positional argument of a command; its value is read from the context the manager parsed. */
public abstract class Argument<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    protected Argument(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public T get(@Nonnull CommandContext context) {
        return context.get(this);
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    @Nonnull
    public String getDescription() {
        return this.description;
    }

    @Nonnull
    public ArgumentType<T> getType() {
        return this.type;
    }

    /** How the argument shows in a usage line: {@code <name>} or {@code [name]}. */
    @Nonnull
    public abstract String getUsageToken();
}
