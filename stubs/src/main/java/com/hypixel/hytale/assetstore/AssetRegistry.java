// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.assetstore;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import javax.annotation.Nonnull;

/** Global registry of asset tag names: each name gets one index, in order of first use. */
public final class AssetRegistry {
    private static final Object2IntOpenHashMap<String> TAG_INDEXES = new Object2IntOpenHashMap<>();

    static {
        TAG_INDEXES.defaultReturnValue(Integer.MIN_VALUE);
    }

    private AssetRegistry() {
    }

    public static synchronized int getOrCreateTagIndex(@Nonnull String tag) {
        int index = TAG_INDEXES.getInt(tag);
        if (index == Integer.MIN_VALUE) {
            index = TAG_INDEXES.size();
            TAG_INDEXES.put(tag, index);
        }
        return index;
    }
}
