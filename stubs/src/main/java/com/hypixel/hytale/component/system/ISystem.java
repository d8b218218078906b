// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Base of every system a ComponentRegistry holds. */
public interface ISystem<ECS_TYPE> {
    @Nonnull
    default Set<Dependency<ECS_TYPE>> getDependencies() {
        return Set.of();
    }

    @Nullable
    default SystemGroup<ECS_TYPE> getGroup() {
        return null;
    }
}
