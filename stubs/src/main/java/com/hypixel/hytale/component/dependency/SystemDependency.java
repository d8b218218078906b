// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

import javax.annotation.Nonnull;

/** Run BEFORE or AFTER every registered system of the given class. */
public class SystemDependency<ECS_TYPE> extends Dependency<ECS_TYPE> {
    private final Class<?> systemClass;

    public SystemDependency(@Nonnull Order order, @Nonnull Class<? extends ISystem<ECS_TYPE>> systemClass) {
        super(order);
        this.systemClass = systemClass;
    }

    @Nonnull
    public Class<?> getSystemClass() {
        return this.systemClass;
    }

    @Override
    public boolean appliesTo(@Nonnull ISystem<ECS_TYPE> other) {
        return this.systemClass.isInstance(other);
    }
}
