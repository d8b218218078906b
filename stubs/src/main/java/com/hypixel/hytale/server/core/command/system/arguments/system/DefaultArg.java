// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An argument that may be left out; then its default value is used. */
public class DefaultArg<T> extends Argument<T> {
    private final T defaultValue;
    private final String defaultValueDescription;
    @Nullable
    private SuggestionProvider suggestionProvider;

    public DefaultArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type,
                      T defaultValue, @Nonnull String defaultValueDescription) {
        super(name, description, type);
        this.defaultValue = defaultValue;
        this.defaultValueDescription = defaultValueDescription;
    }

    @Nonnull
    public DefaultArg<T> suggest(@Nonnull SuggestionProvider provider) {
        this.suggestionProvider = provider;
        return this;
    }

    public T getDefaultValue() {
        return this.defaultValue;
    }

    @Nonnull
    public String getDefaultValueDescription() {
        return this.defaultValueDescription;
    }

    @Nullable
    public SuggestionProvider getSuggestionProvider() {
        return this.suggestionProvider;
    }

    @Nonnull
    @Override
    public String getUsageToken() {
        return "[" + this.getName() + "]";
    }
}
