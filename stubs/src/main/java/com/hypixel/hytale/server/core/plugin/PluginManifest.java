// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What a plug-in's manifest.json says: its group, name, version, main class and whether it has an asset pack. */
public record PluginManifest(@Nullable String group, @Nonnull String name, @Nullable String version, @Nonnull String main,
                             boolean includesAssetPack) {
    @Nonnull
    public static PluginManifest fromJson(@Nonnull JsonObject json) {
        String main = text(json, "Main");
        if (main == null || main.isBlank()) throw new IllegalArgumentException("manifest.json has no \"Main\" class");
        String name = text(json, "Name");
        JsonElement assets = json.get("IncludesAssetPack");
        return new PluginManifest(text(json, "Group"), name == null ? main : name, text(json, "Version"), main,
                assets != null && assets.isJsonPrimitive() && assets.getAsBoolean());
    }

    @Nullable
    private static String text(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** "Group:Name", or the name alone. */
    @Nonnull
    public String id() {
        return group == null ? name : group + ":" + name;
    }
}
