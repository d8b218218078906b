// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.UUID;
import javax.annotation.Nonnull;

/** The entity's persistent id; a new component gets a random one. */
public final class UUIDComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(UUIDComponent.class, UUIDComponent::randomUUID);

    private final UUID uuid;

    public UUIDComponent(@Nonnull UUID uuid) {
        this.uuid = uuid;
    }

    @Nonnull
    public static UUIDComponent randomUUID() {
        return new UUIDComponent(UUID.randomUUID());
    }

    @Nonnull
    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public UUIDComponent clone() {
        return new UUIDComponent(uuid);
    }

    @Override
    public String toString() {
        return "UUIDComponent[" + uuid + "]";
    }
}
