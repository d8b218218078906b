// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.modules.projectile.system.StandardPhysicsTickSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

/** Spawns projectiles; its StandardPhysicsTickSystem moves them. */
public final class ProjectileModule {
    private static final ProjectileModule INSTANCE = new ProjectileModule();

    private ProjectileModule() {
        EntityStore.REGISTRY.registerSystem(new StandardPhysicsTickSystem());
    }

    public static ProjectileModule get() {
        return INSTANCE;
    }

    /**
     * Queues a projectile entity at position flying along direction at the config's launch force, with the config's
     * model and hitbox, shot by shooter (which it does not hit). Returns its reference (valid once the buffer applies).
     */
    @Nullable
    public Ref<EntityStore> spawnProjectile(@Nonnull Ref<EntityStore> shooter, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull ProjectileConfig config, @Nonnull Vector3d position, @Nonnull Vector3d direction) {
        Vector3d dir = new Vector3d(direction);
        if (dir.lengthSquared() < 1.0e-12) return null;
        dir.normalize();
        Rotation3f rotation = lookRotation(dir);
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(rotation));
        holder.addComponent(Velocity.getComponentType(), new Velocity(new Vector3d(dir).mul(config.getLaunchForce())));
        double r = config.getHitboxRadius();
        holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(-r, -r, -r, r, r, r)));
        Model model = config.getModel();
        if (model != null) holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
        holder.addComponent(StandardPhysicsProvider.getComponentType(), new StandardPhysicsProvider(config, shooter));
        holder.addComponent(UUIDComponent.getComponentType(), UUIDComponent.randomUUID());
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(commandBuffer.getExternalData().takeNextNetworkId()));
        return commandBuffer.addEntity(holder, AddReason.SPAWN);
    }

    /** The rotation (pitch, yaw in radians) that looks along the unit vector dir (Transform's convention). */
    @Nonnull
    public static Rotation3f lookRotation(@Nonnull Vector3d dir) {
        float pitch = (float) Math.asin(Math.max(-1.0, Math.min(1.0, dir.y)));
        float yaw = (float) Math.atan2(-dir.x, -dir.z);
        return new Rotation3f(pitch, yaw, 0f);
    }
}
