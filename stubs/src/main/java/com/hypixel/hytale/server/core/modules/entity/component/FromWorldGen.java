// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** Marks an entity placed by world generation, with the id of the generator run that placed it. */
public final class FromWorldGen implements Component<EntityStore> {
    private static final ComponentType<EntityStore, FromWorldGen> TYPE =
            EntityStore.REGISTRY.registerComponent(FromWorldGen.class, () -> new FromWorldGen(0));

    private final int worldGenId;

    public FromWorldGen(int worldGenId) {
        this.worldGenId = worldGenId;
    }

    @Nonnull
    public static ComponentType<EntityStore, FromWorldGen> getComponentType() {
        return TYPE;
    }

    public int getWorldGenId() {
        return worldGenId;
    }

    @Override
    public FromWorldGen clone() {
        return new FromWorldGen(worldGenId);
    }
}
