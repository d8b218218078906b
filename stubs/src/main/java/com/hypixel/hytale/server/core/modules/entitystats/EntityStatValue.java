// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One stat of an entity: its value between min and max, the bounds being the base bounds after modifiers. */
public class EntityStatValue {
    private final int index;
    private final String id;
    private final float baseMin;
    private final float baseMax;
    private float min;
    private float max;
    private float value;
    private final Map<String, Modifier> modifiers = new LinkedHashMap<>();

    public EntityStatValue(int index, @Nonnull String id, float baseMin, float baseMax, float value) {
        this.index = index;
        this.id = id;
        this.baseMin = baseMin;
        this.baseMax = baseMax;
        this.min = baseMin;
        this.max = baseMax;
        this.value = clamp(value);
    }

    public int getIndex() { return index; }

    @Nonnull
    public String getId() { return id; }

    public float get() { return value; }

    public float getMin() { return min; }

    public float getMax() { return max; }

    @Nonnull
    public Map<String, Modifier> getModifiers() { return modifiers; }

    @Nullable
    public Modifier getModifier(@Nonnull String key) { return modifiers.get(key); }

    float set(float newValue) {
        value = clamp(newValue);
        return value;
    }

    @Nullable
    Modifier putModifier(@Nonnull String key, @Nonnull Modifier modifier) {
        Modifier previous = modifiers.put(key, modifier);
        computeBounds();
        return previous;
    }

    @Nullable
    Modifier removeModifier(@Nonnull String key) {
        Modifier previous = modifiers.remove(key);
        computeBounds();
        return previous;
    }

    /** Applies MIN and MAX modifiers to the base bounds (additive ones before multiplicative) and clamps the value. */
    void computeBounds() {
        min = applyAll(Modifier.ModifierTarget.MIN, baseMin);
        max = applyAll(Modifier.ModifierTarget.MAX, baseMax);
        if (max < min) max = min;
        value = clamp(value);
    }

    private float applyAll(Modifier.ModifierTarget target, float base) {
        float bound = base;
        for (int pass = 0; pass < 2; pass++) {
            for (Modifier m : modifiers.values()) {
                if (m.getTarget() != target) continue;
                boolean multiplicative = m instanceof StaticModifier s && s.getCalculationType() == StaticModifier.CalculationType.MULTIPLICATIVE;
                if (multiplicative == (pass == 1)) bound = m.apply(bound);
            }
        }
        return bound;
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    @Nonnull
    EntityStatValue copy() {
        EntityStatValue c = new EntityStatValue(index, id, baseMin, baseMax, value);
        c.modifiers.putAll(modifiers);
        c.computeBounds();
        c.value = value;
        return c;
    }

    @Override
    public String toString() {
        return id + "=" + value + " [" + min + ", " + max + "]";
    }
}
