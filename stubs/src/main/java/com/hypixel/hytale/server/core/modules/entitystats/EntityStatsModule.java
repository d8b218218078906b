// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Registry of stat types by index; the host's defaults are registered first. */
public final class EntityStatsModule {
    private static final List<EntityStatType> TYPES = new ArrayList<>();

    static {
        register(new EntityStatType("Health", 0f, 100f, 100f));
        register(new EntityStatType("Stamina", 0f, 10f, 10f));
        register(new EntityStatType("StaminaRegenDelay", -10f, 0f, 0f));
        register(new EntityStatType("Oxygen", 0f, 100f, 100f));
        register(new EntityStatType("Mana", 0f, 0f, 0f));
    }

    private EntityStatsModule() {
    }

    /** Adds a stat type (or replaces the one with its id) and returns its index. */
    public static synchronized int register(@Nonnull EntityStatType type) {
        int index = getStatIndex(type.id());
        if (index >= 0) {
            TYPES.set(index, type);
            return index;
        }
        TYPES.add(type);
        return TYPES.size() - 1;
    }

    /** Index of the stat type with this id, or Integer.MIN_VALUE if there is none. */
    public static synchronized int getStatIndex(@Nonnull String id) {
        for (int i = 0; i < TYPES.size(); i++) {
            if (TYPES.get(i).id().equals(id)) return i;
        }
        return Integer.MIN_VALUE;
    }

    @Nullable
    public static synchronized EntityStatType getStatType(int index) {
        return index >= 0 && index < TYPES.size() ? TYPES.get(index) : null;
    }

    public static synchronized int getStatCount() {
        return TYPES.size();
    }

    /** Turns stat ids into stat indexes; unknown ids are left out. */
    @Nonnull
    public static Int2FloatMap resolveEntityStats(@Nonnull Object2FloatMap<String> raw) {
        Int2FloatOpenHashMap resolved = new Int2FloatOpenHashMap();
        for (Object2FloatMap.Entry<String> e : raw.object2FloatEntrySet()) {
            int index = getStatIndex(e.getKey());
            if (index >= 0) resolved.put(index, e.getFloatValue());
        }
        return resolved;
    }
}
