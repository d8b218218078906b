// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * What an item or block runs for an input: a list of steps, from Server/RootInteraction/<Id>.json as
 * {"Interactions": [{"Type": ..., ...} or "<named Interaction id>", ...]}. A named Interaction that no root file
 * shares its id with is also a root of that one step.
 */
public class RootInteraction {
    private static JsonAssetMap<RootInteraction> assetMap;

    private final String id;
    private final List<Interaction> interactions;

    public RootInteraction(@Nonnull String id, @Nonnull List<Interaction> interactions) {
        this.id = id;
        this.interactions = List.copyOf(interactions);
    }

    /** Loaded on first use, so after the plug-ins registered their interaction types. */
    @Nonnull
    public static synchronized JsonAssetMap<RootInteraction> getAssetMap() {
        if (assetMap == null) {
            JsonAssetMap<RootInteraction> map = new JsonAssetMap<>();
            AssetPacks.load("RootInteraction").forEach((id, json) -> map.add(id, new RootInteraction(id, steps(id, json))));
            Interaction.getAssetMap().getAssetMap().forEach((id, step) -> {
                if (map.getAsset(id) == null) map.add(id, new RootInteraction(id, List.of(step)));
            });
            assetMap = map;
        }
        return assetMap;
    }

    private static List<Interaction> steps(String id, JsonObject json) {
        JsonElement list = json.get("Interactions");
        if (list == null || !list.isJsonArray()) throw new IllegalArgumentException("RootInteraction " + id + " needs an \"Interactions\" array");
        List<Interaction> steps = new ArrayList<>();
        for (JsonElement e : (JsonArray) list) {
            if (e.isJsonObject()) {
                steps.add(Interaction.decode(e.getAsJsonObject()));
            } else {
                Interaction named = e.isJsonPrimitive() ? Interaction.getAssetMap().getAsset(e.getAsString()) : null;
                if (named == null) throw new IllegalArgumentException("RootInteraction " + id + ": unknown interaction " + e);
                steps.add(named);
            }
        }
        return steps;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public List<Interaction> getInteractions() {
        return interactions;
    }

    @Override
    public String toString() {
        return "RootInteraction{" + id + ", " + interactions + "}";
    }
}
