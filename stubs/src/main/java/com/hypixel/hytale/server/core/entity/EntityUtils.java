// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nullable;

public final class EntityUtils {
    private EntityUtils() {
    }

    /** The component of the entity that is an Entity (its Player, NPC, ...), or null. */
    @Nullable
    public static Entity getEntity(@Nullable Ref<EntityStore> ref, @Nullable ComponentAccessor<EntityStore> accessor) {
        if (ref == null || !ref.isValid()) return null;
        ComponentAccessor<EntityStore> a = accessor != null ? accessor : ref.getStore();
        for (ComponentType<EntityStore, ?> type : a.getArchetype(ref).getTypes()) {
            if (Entity.class.isAssignableFrom(type.getTypeClass()) && a.getComponent(ref, type) instanceof Entity entity) {
                return entity;
            }
        }
        return null;
    }
}
