// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Picks the entities that an interaction affects. */
public final class Selector {
    private Selector() {
    }

    /** Gives the consumer every entity whose position lies within range of center and that the filter accepts. */
    public static void selectNearbyEntities(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Vector3d center, double range,
                                            @Nonnull Consumer<Ref<EntityStore>> consumer, @Nonnull Predicate<Ref<EntityStore>> filter) {
        Store<EntityStore> store = accessor instanceof CommandBuffer<EntityStore> cb ? cb.getStore() : (Store<EntityStore>) accessor;
        for (Ref<EntityStore> ref : store.getRefs(TransformComponent.getComponentType())) {
            TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null && transform.getPosition().distanceSquared(center) <= range * range && filter.test(ref)) {
                consumer.accept(ref);
            }
        }
    }
}
