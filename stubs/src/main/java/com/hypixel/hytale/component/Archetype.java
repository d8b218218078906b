// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nonnull;

/** An immutable set of component types; as a query it matches archetypes that hold all of them. */
public final class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
    private final BitSet bits;
    private final List<ComponentType<ECS_TYPE, ?>> types;

    private Archetype(BitSet bits, List<ComponentType<ECS_TYPE, ?>> types) {
        this.bits = bits;
        this.types = types;
    }

    @Nonnull
    public static <ECS_TYPE> Archetype<ECS_TYPE> empty() {
        return new Archetype<>(new BitSet(), List.of());
    }

    @SafeVarargs
    @Nonnull
    public static <ECS_TYPE> Archetype<ECS_TYPE> of(@Nonnull ComponentType<ECS_TYPE, ?>... types) {
        return of(List.of(types));
    }

    @Nonnull
    public static <ECS_TYPE> Archetype<ECS_TYPE> of(@Nonnull Iterable<? extends ComponentType<ECS_TYPE, ?>> types) {
        BitSet bits = new BitSet();
        List<ComponentType<ECS_TYPE, ?>> list = new ArrayList<>();
        for (ComponentType<ECS_TYPE, ?> type : types) {
            if (!bits.get(type.getIndex())) {
                bits.set(type.getIndex());
                list.add(type);
            }
        }
        list.sort((a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
        return new Archetype<>(bits, Collections.unmodifiableList(list));
    }

    public boolean contains(@Nonnull ComponentType<ECS_TYPE, ?> type) {
        return this.bits.get(type.getIndex());
    }

    public boolean containsAll(@Nonnull Archetype<ECS_TYPE> other) {
        BitSet missing = (BitSet) other.bits.clone();
        missing.andNot(this.bits);
        return missing.isEmpty();
    }

    @Nonnull
    public List<ComponentType<ECS_TYPE, ?>> getTypes() {
        return this.types;
    }

    public int count() {
        return this.types.size();
    }

    public boolean isEmpty() {
        return this.types.isEmpty();
    }

    @Override
    public boolean test(@Nonnull Archetype<ECS_TYPE> archetype) {
        return archetype.containsAll(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Archetype<?> other && other.bits.equals(this.bits);
    }

    @Override
    public int hashCode() {
        return this.bits.hashCode();
    }

    @Override
    public String toString() {
        return "Archetype" + this.types;
    }
}
