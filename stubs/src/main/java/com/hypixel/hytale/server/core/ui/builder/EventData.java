// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The data a client sends back when a bound event fires. A key starting with '@' names a UI property
 * ("#Input.Value") whose current value the client sends under that key.
 */
public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    @Nonnull
    public static EventData of(@Nonnull String key, @Nonnull String value) {
        return new EventData().append(key, value);
    }

    @Nonnull
    public EventData append(@Nonnull String key, @Nonnull String value) {
        this.entries.put(key, value);
        return this;
    }

    @Nonnull
    public Map<String, String> getEntries() {
        return Collections.unmodifiableMap(this.entries);
    }

    @Override
    public String toString() {
        return this.entries.toString();
    }
}
