// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.builtin.instances;

import com.hypixel.hytale.builtin.instances.config.InstanceEntityConfig;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** The host's instances: a player leaves one for its return point (the entity's own, else the instance world's). */
public final class InstancesPlugin {
    private InstancesPlugin() {
    }

    /** Throws when the entity is in no instance, the return world is not loaded, or the entity is no player. */
    public static void exitInstance(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        World world = accessor.getExternalData().getWorld();
        InstanceEntityConfig entityConfig = accessor.getComponent(ref, InstanceEntityConfig.getComponentType());
        WorldReturnPoint returnPoint = entityConfig != null ? entityConfig.getReturnPoint() : null;
        if (returnPoint == null) {
            InstanceWorldConfig worldConfig = InstanceWorldConfig.get(world.getWorldConfig());
            returnPoint = worldConfig != null ? worldConfig.getReturnPoint() : null;
        }
        if (returnPoint == null) throw new IllegalArgumentException("Player is not in an instance");
        Universe universe = Universe.get();
        World target = universe != null ? universe.getWorld(returnPoint.getWorld()) : null;
        if (target == null) throw new IllegalArgumentException("Missing return world " + returnPoint.getWorld());
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (player == null) throw new IllegalArgumentException("Missing PlayerRef");
        world.execute(() -> {
            player.removeFromStore();
            target.addPlayer(player, null, Boolean.TRUE, Boolean.FALSE);
        });
    }
}
