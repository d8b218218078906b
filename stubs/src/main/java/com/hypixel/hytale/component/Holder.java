// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A detached bag of components: an entity outside any store. Store.addEntity(holder, reason) puts it in. */
public final class Holder<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

    Holder(@Nonnull ComponentRegistry<ECS_TYPE> registry) {
        this.registry = registry;
    }

    @Nonnull
    public ComponentRegistry<ECS_TYPE> getRegistry() {
        return this.registry;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        return (T) this.components.get(type);
    }

    public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        if (this.components.containsKey(type)) {
            throw new IllegalArgumentException("Holder already has component " + type.getId());
        }
        this.components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        this.components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        this.ensureAndGetComponent(type);
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        return (T) this.components.computeIfAbsent(type, ComponentType::newInstance);
    }

    public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        if (this.components.remove(type) == null) {
            throw new IllegalArgumentException("Holder has no component " + type.getId());
        }
    }

    public <T extends Component<ECS_TYPE>> boolean tryRemoveComponent(@Nonnull ComponentType<ECS_TYPE, T> type) {
        return this.components.remove(type) != null;
    }

    @Nonnull
    public Archetype<ECS_TYPE> getArchetype() {
        return Archetype.of(new ArrayList<>(this.components.keySet()));
    }

    @Nonnull
    public Collection<Component<ECS_TYPE>> getComponents() {
        return Collections.unmodifiableCollection(this.components.values());
    }

    /** The components by type, in insertion order (live view for the store). */
    @Nonnull
    Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> componentMap() {
        return this.components;
    }

    /** A deep copy: every component is cloned. */
    @Nonnull
    @Override
    public Holder<ECS_TYPE> clone() {
        Holder<ECS_TYPE> copy = new Holder<>(this.registry);
        for (Map.Entry<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> e : this.components.entrySet()) {
            Component<ECS_TYPE> c = e.getValue().clone();
            if (c != null) {
                copy.components.put(e.getKey(), c);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return "Holder" + this.components.keySet();
    }
}
