/*
 * Static helper for lightsaber projectiles. The projectile module creates the entity from the
 * config, position and direction, and then a ModelComponent holding the given model is put on it
 * through the same command buffer.
 */
package de.minonix.orbisgalactic.lightsaberthrow;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LightsaberProjectileUtils {
    /**
     * The private constructor prevents instances; only the static method is used.
     */
    private LightsaberProjectileUtils() {
    }

    /**
     * Spawns the config's projectile through the command buffer, shown with the given model.
     */
    @Nullable
    public static Ref<EntityStore> spawnProjectile(
            @Nonnull Model model,
            @Nonnull Ref<EntityStore> shooter,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull ProjectileConfig config,
            @Nonnull Vector3d position,
            @Nonnull Vector3d direction
    ) {
        Ref<EntityStore> projectileRef = ProjectileModule.get().spawnProjectile(shooter, commandBuffer, config, position, direction);
        // When the module returns null, no model is added and null is passed back, so callers must
        // check the result.
        if (projectileRef != null) {
            // The model is put through the command buffer, like the spawn itself.
            commandBuffer.putComponent(projectileRef, ModelComponent.getComponentType(), new ModelComponent(model));
        }
        return projectileRef;
    }
}
