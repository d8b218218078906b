// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** The id by which clients know the entity (taken from EntityStore.takeNextNetworkId()). */
public final class NetworkId implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NetworkId> TYPE =
            EntityStore.REGISTRY.registerComponent(NetworkId.class, () -> new NetworkId(-1));

    private final int id;

    public NetworkId(int id) {
        this.id = id;
    }

    @Nonnull
    public static ComponentType<EntityStore, NetworkId> getComponentType() {
        return TYPE;
    }

    public int getId() {
        return id;
    }

    @Override
    public NetworkId clone() {
        return new NetworkId(id);
    }

    @Override
    public String toString() {
        return "NetworkId[" + id + "]";
    }
}
