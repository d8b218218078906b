// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.time.TimeSystems;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The entity side of a world: one Store of the shared REGISTRY, whose external data is this object. */
public class EntityStore {
    /** Shared by every world's entity store: module and plug-in components, resources and systems register here. */
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    static {
        TimeSystems.register(REGISTRY);
    }

    private final World world;
    private final Store<EntityStore> store;
    private final AtomicInteger nextNetworkId = new AtomicInteger(1);

    public EntityStore(@Nonnull World world) {
        this.world = world;
        this.store = REGISTRY.newStore(this);
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return this.store;
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }

    public int takeNextNetworkId() {
        return this.nextNetworkId.getAndIncrement();
    }

    /** The entity whose UUIDComponent holds that id, if it is in this store. */
    @Nullable
    public Ref<EntityStore> getRefFromUUID(@Nonnull UUID uuid) {
        for (Ref<EntityStore> ref : this.store.getRefs(UUIDComponent.getComponentType())) {
            UUIDComponent component = this.store.getComponent(ref, UUIDComponent.getComponentType());
            if (component != null && uuid.equals(component.getUuid())) {
                return ref;
            }
        }
        return null;
    }
}
