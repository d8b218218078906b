// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import java.util.function.Supplier;
import javax.annotation.Nonnull;

public final class ResourceType<ECS_TYPE, T extends Resource<ECS_TYPE>> {
    private final int index;
    private final Class<? super T> typeClass;
    private final Supplier<T> supplier;

    ResourceType(int index, Class<? super T> typeClass, Supplier<T> supplier) {
        this.index = index;
        this.typeClass = typeClass;
        this.supplier = supplier;
    }

    public int getIndex() {
        return this.index;
    }

    @Nonnull
    public Class<? super T> getTypeClass() {
        return this.typeClass;
    }

    @Nonnull
    public T newInstance() {
        return this.supplier.get();
    }

    @Override
    public String toString() {
        return "ResourceType{" + this.typeClass.getSimpleName() + "}";
    }
}
