// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3i;

/** Called by the projectile physics when a projectile hits an entity (targetRef) or a block (blockPosition). */
@FunctionalInterface
public interface ImpactConsumer {
    void onImpact(@Nonnull Ref<EntityStore> projectileRef, @Nonnull Vector3d impactPosition, @Nullable Vector3i blockPosition,
                  @Nullable Ref<EntityStore> targetRef, @Nullable String collisionDetail, @Nonnull CommandBuffer<EntityStore> commandBuffer);
}
