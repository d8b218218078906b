/*
 * Bundles what a phase needs on a single tick: the fight instance, the entity store, a component
 * accessor and the tick's elapsed time. It also offers health helpers that read the boss's stat
 * map. When the boss ref is invalid or the component cannot be read, these return null or 0
 * instead of throwing. Conditions such as HpPercentBelowCondition depend on this zero fallback.
 */
package de.minonix.orbisgalactic.bossfight.runtime;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BossFightContext {
    private final BossFightInstance instance;
    private final Store<EntityStore> store;
    private final ComponentAccessor<EntityStore> accessor;
    /**
     * Seconds elapsed for this tick, passed through exactly as given to the constructor.
     */
    private final float dt;

    public BossFightContext(
            @Nonnull BossFightInstance instance,
            @Nonnull Store<EntityStore> store,
            @Nonnull ComponentAccessor<EntityStore> accessor,
            float dt
    ) {
        this.instance = Objects.requireNonNull(instance, "instance");
        this.store = Objects.requireNonNull(store, "store");
        this.accessor = Objects.requireNonNull(accessor, "accessor");
        this.dt = dt;
    }

    @Nonnull
    public BossFightInstance instance() { return instance; }

    @Nonnull
    public Store<EntityStore> store() { return store; }

    @Nonnull
    public ComponentAccessor<EntityStore> accessor() { return accessor; }

    public float dt() { return dt; }

    /**
     * Read from the instance on every call, so a ref replaced with setBossRef is used right away.
     */
    @Nonnull
    public Ref<EntityStore> bossRef() { return instance.bossRef(); }

    @Nullable
    public EntityStatValue getHealthStat() {
        EntityStatMap statMap = getBossComponent(EntityStatMap.getComponentType());
        if (statMap == null) return null;
        return statMap.get(DefaultEntityStatTypes.getHealth());
    }

    public float getHealth() {
        EntityStatValue v = getHealthStat();
        return v != null ? v.get() : 0f;
    }

    public float getMaxHealth() {
        EntityStatValue v = getHealthStat();
        return v != null ? v.getMax() : 0f;
    }

    public float getHealthPercent() {
        float max = getMaxHealth();
        // A max health at or below 0.0001, which includes the 0 returned when there is no stat,
        // yields 0 rather than a division by zero. Otherwise 250 of 1000 gives 0.25.
        if (max <= 0.0001f) return 0f;
        return getHealth() / max;
    }

    /**
     * Sets the health stat to 0 directly; if the stat map cannot be read, nothing happens.
     */
    public void killBoss() {
        EntityStatMap statMap = getBossComponent(EntityStatMap.getComponentType());
        if (statMap != null) statMap.setStatValue(DefaultEntityStatTypes.getHealth(), 0f);
    }

    @Nullable
    private <T extends Component<EntityStore>> T getBossComponent(@Nonnull ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = bossRef();
        // An invalid ref is caught before the lookup is attempted.
        if (!ref.isValid()) return null;
        try {
            return accessor.getComponent(ref, type);
        } catch (IllegalStateException ignored) {
            return null;
        }
    }
}
