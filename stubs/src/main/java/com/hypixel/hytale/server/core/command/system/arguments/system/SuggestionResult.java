// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SuggestionResult {
    private final List<String> suggestions = new ArrayList<>();

    @Nonnull
    public SuggestionResult suggest(@Nonnull String suggestion) {
        this.suggestions.add(suggestion);
        return this;
    }

    @Nonnull
    public List<String> getSuggestions() {
        return List.copyOf(this.suggestions);
    }
}
