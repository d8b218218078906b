// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.asset.builder;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

/**
 * Makes one kind of NPC role component (registered with NPCPlugin.registerCoreComponentType under its "Type"):
 * a new builder reads its fields from the component's JSON object, then builds the component.
 */
public abstract class Builder<T> {
    /** Reads this builder's fields; the default reads none. Bad input throws. */
    @Nonnull
    public Builder<T> readConfig(@Nonnull JsonObject data) {
        return this;
    }

    @Nonnull
    public abstract T build(@Nonnull BuilderSupport support);
}
