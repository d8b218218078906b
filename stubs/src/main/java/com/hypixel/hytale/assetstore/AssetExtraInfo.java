// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.ExtraInfo;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Decode context of one asset: carries the asset's Data (key, parent, tags). */
public class AssetExtraInfo<K> extends ExtraInfo {
    private final Data data;

    public AssetExtraInfo(@Nonnull Data data) {
        this.data = data;
    }

    @Nonnull
    public Data getData() {
        return data;
    }

    /**
     * An asset's key, parent key and raw tags ("Tags": {"Name": ["Value", ...]}). The expanded tag indexes hold,
     * through AssetRegistry, each tag name, each value and each "Name=Value", and those of the container data.
     */
    public static class Data {
        @Nullable
        private final Object key;
        @Nullable
        private final Object parentKey;
        private final Map<String, String[]> rawTags;
        @Nullable
        private final Data containerData;
        private final IntSet expandedTagIndexes;

        public Data(@Nullable Object key, @Nullable Object parentKey, @Nullable Map<String, String[]> rawTags, @Nullable Data containerData) {
            this.key = key;
            this.parentKey = parentKey;
            this.rawTags = rawTags == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(rawTags));
            this.containerData = containerData;
            IntOpenHashSet indexes = new IntOpenHashSet();
            for (Map.Entry<String, String[]> e : this.rawTags.entrySet()) {
                indexes.add(AssetRegistry.getOrCreateTagIndex(e.getKey()));
                if (e.getValue() == null) continue;
                for (String value : e.getValue()) {
                    indexes.add(AssetRegistry.getOrCreateTagIndex(value));
                    indexes.add(AssetRegistry.getOrCreateTagIndex(e.getKey() + "=" + value));
                }
            }
            if (containerData != null) indexes.addAll(containerData.getExpandedTagIndexes());
            this.expandedTagIndexes = IntSets.unmodifiable(indexes);
        }

        @Nullable
        public Object getKey() {
            return key;
        }

        @Nullable
        public Object getParentKey() {
            return parentKey;
        }

        @Nonnull
        public Map<String, String[]> getRawTags() {
            return rawTags;
        }

        @Nullable
        public Data getContainerData() {
            return containerData;
        }

        @Nonnull
        public IntSet getExpandedTagIndexes() {
            return expandedTagIndexes;
        }
    }
}
