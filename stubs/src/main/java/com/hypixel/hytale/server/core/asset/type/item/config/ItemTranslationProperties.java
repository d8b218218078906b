// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.item.config;

import javax.annotation.Nullable;

/** An item's translation keys for its name and description. */
public class ItemTranslationProperties {
    @Nullable
    private final String name;
    @Nullable
    private final String description;

    public ItemTranslationProperties(@Nullable String name, @Nullable String description) {
        this.name = name;
        this.description = description;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
