// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

public class RequiredArg<T> extends Argument<T> {
    public RequiredArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }

    @Nonnull
    @Override
    public String getUsageToken() {
        return "<" + this.getName() + ">";
    }
}
