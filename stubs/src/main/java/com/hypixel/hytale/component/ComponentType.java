// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The registered kind of a component; also a query that matches archetypes holding it. */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final int index;
    private final Class<? super T> typeClass;
    private final String id;
    private final Supplier<T> supplier;
    @Nullable
    private final Codec<T> codec;

    ComponentType(ComponentRegistry<ECS_TYPE> registry, int index, Class<? super T> typeClass, String id,
                  Supplier<T> supplier, @Nullable Codec<T> codec) {
        this.registry = registry;
        this.index = index;
        this.typeClass = typeClass;
        this.id = id;
        this.supplier = supplier;
        this.codec = codec;
    }

    @Nonnull
    public ComponentRegistry<ECS_TYPE> getRegistry() {
        return this.registry;
    }

    public int getIndex() {
        return this.index;
    }

    @Nonnull
    public Class<? super T> getTypeClass() {
        return this.typeClass;
    }

    @Nonnull
    public String getId() {
        return this.id;
    }

    @Nullable
    public Codec<T> getCodec() {
        return this.codec;
    }

    @Nonnull
    public T newInstance() {
        T value = this.supplier.get();
        if (value == null) {
            throw new IllegalStateException("Component " + this.id + " has no default instance");
        }
        return value;
    }

    @Override
    public boolean test(@Nonnull Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return "ComponentType{" + this.id + "#" + this.index + "}";
    }
}
