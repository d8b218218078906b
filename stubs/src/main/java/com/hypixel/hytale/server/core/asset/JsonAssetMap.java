// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Assets of one type by id and by index (in load order); an unknown id has index Integer.MIN_VALUE. */
public class JsonAssetMap<T> {
    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, Integer> indexes = new HashMap<>();
    private final Map<String, T> byId = new LinkedHashMap<>();

    /** Loads Server/{type}/**.json from the asset packs through the factory (id, json) -> asset. */
    @Nonnull
    public static <T> JsonAssetMap<T> load(@Nonnull String type, @Nonnull BiFunction<String, JsonObject, T> factory) {
        JsonAssetMap<T> map = new JsonAssetMap<>();
        AssetPacks.load(type).forEach((id, json) -> map.add(id, factory.apply(id, json)));
        return map;
    }

    /** Adds (or replaces, keeping its index) the asset; returns its index. */
    public synchronized int add(@Nonnull String id, @Nonnull T asset) {
        Integer index = indexes.get(id);
        if (index == null) {
            index = byIndex.size();
            byIndex.add(asset);
            indexes.put(id, index);
        } else {
            byIndex.set(index, asset);
        }
        byId.put(id, asset);
        return index;
    }

    /** Makes a second id name an existing index (e.g. "Air" for block 0). */
    public synchronized void alias(@Nonnull String id, int index) {
        indexes.put(id, index);
    }

    public synchronized int getIndex(@Nullable String id) {
        Integer index = id == null ? null : indexes.get(id);
        return index == null ? Integer.MIN_VALUE : index;
    }

    @Nullable
    public synchronized T getAsset(@Nullable String id) {
        int index = getIndex(id);
        return index < 0 ? null : byIndex.get(index);
    }

    @Nullable
    public synchronized T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    /** All assets by their own id (aliases left out). */
    @Nonnull
    public synchronized Map<String, T> getAssetMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(byId));
    }
}
