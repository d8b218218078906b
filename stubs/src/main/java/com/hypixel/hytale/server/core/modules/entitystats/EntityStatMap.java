// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeStatBehaviour;
import com.hypixel.hytale.protocol.ValueType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The stats of an entity (Health, Stamina, ...), one EntityStatValue per registered stat type. */
public class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE =
            EntityStore.REGISTRY.registerComponent(EntityStatMap.class, EntityStatMap::new);

    /** Who may predict a change on the client; the stand-in records nothing for it. */
    public enum Predictable { NONE, SELF, ALL }

    private final List<EntityStatValue> values = new ArrayList<>();
    private int updateCount;

    public EntityStatMap() {
        for (int i = 0; i < EntityStatsModule.getStatCount(); i++) {
            EntityStatType t = EntityStatsModule.getStatType(i);
            values.add(new EntityStatValue(i, t.id(), t.min(), t.max(), t.initialValue()));
        }
    }

    @Nonnull
    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    @Nullable
    public EntityStatValue get(int index) {
        if (index < 0) return null;
        // Stat types registered after this map was made are added on first use.
        while (index >= values.size() && values.size() < EntityStatsModule.getStatCount()) {
            EntityStatType t = EntityStatsModule.getStatType(values.size());
            values.add(new EntityStatValue(values.size(), t.id(), t.min(), t.max(), t.initialValue()));
        }
        return index < values.size() ? values.get(index) : null;
    }

    public int size() { return values.size(); }

    /** Sets the stat (clamped to its bounds) and returns the new value, or NaN for an unknown stat. */
    public float setStatValue(int index, float value) {
        EntityStatValue v = get(index);
        return v == null ? Float.NaN : v.set(value);
    }

    public float addStatValue(int index, float amount) {
        EntityStatValue v = get(index);
        return v == null ? Float.NaN : v.set(v.get() + amount);
    }

    public float subtractStatValue(int index, float amount) {
        EntityStatValue v = get(index);
        return v == null ? Float.NaN : v.set(v.get() - amount);
    }

    public float maximizeStatValue(int index) {
        EntityStatValue v = get(index);
        return v == null ? Float.NaN : v.set(v.getMax());
    }

    @Nullable
    public Modifier putModifier(int index, @Nonnull String key, @Nonnull Modifier modifier) {
        EntityStatValue v = get(index);
        return v == null ? null : v.putModifier(key, modifier);
    }

    @Nullable
    public Modifier removeModifier(int index, @Nonnull String key) {
        EntityStatValue v = get(index);
        return v == null ? null : v.removeModifier(key);
    }

    /** Recomputes every stat's bounds from its modifiers (a client would now be sent the stats). */
    public void update() {
        for (EntityStatValue v : values) v.computeBounds();
        updateCount++;
    }

    /** How often update() ran. */
    public int getUpdateCount() { return updateCount; }

    /** Applies changes per stat index: Absolute amounts, or percentages of the stat's range; added or set. */
    public void processStatChanges(@Nonnull Predictable predictable, @Nonnull Int2FloatMap changes,
                                   @Nonnull ValueType valueType, @Nonnull ChangeStatBehaviour behaviour) {
        for (Int2FloatMap.Entry e : changes.int2FloatEntrySet()) {
            EntityStatValue v = get(e.getIntKey());
            if (v == null) continue;
            float amount = valueType == ValueType.Absolute ? e.getFloatValue()
                    : e.getFloatValue() * (v.getMax() - v.getMin()) / 100f;
            v.set(behaviour == ChangeStatBehaviour.Add ? v.get() + amount : amount);
        }
    }

    @Override
    public EntityStatMap clone() {
        EntityStatMap c = new EntityStatMap();
        c.values.clear();
        for (EntityStatValue v : values) c.values.add(v.copy());
        return c;
    }

    @Override
    public String toString() {
        return "EntityStatMap" + values;
    }
}
