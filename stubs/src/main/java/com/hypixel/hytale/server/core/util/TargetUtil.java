// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.collision.CollisionMath;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector2d;
import org.joml.Vector3d;

public final class TargetUtil {
    /** Eye height as a share of the entity's bounding box height. */
    public static final double EYE_HEIGHT_FACTOR = 0.9;

    private TargetUtil() {
    }

    /**
     * Where the entity looks from and along: its position raised to eye height (0.9 of its bounding box height, 0 without
     * one) and its head rotation (its body rotation without a HeadRotation). Transform.getDirection() is the look vector.
     */
    @Nonnull
    public static Transform getLook(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return new Transform();
        HeadRotation head = accessor.getComponent(ref, HeadRotation.getComponentType());
        BoundingBox bb = accessor.getComponent(ref, BoundingBox.getComponentType());
        Rotation3f rotation = head != null ? head.getRotation() : transform.getRotation();
        double eye = bb != null ? bb.getBoundingBox().max.y * EYE_HEIGHT_FACTOR : 0.0;
        return new Transform(new Vector3d(transform.getPosition()).add(0, eye, 0), rotation);
    }

    /**
     * The nearest entity whose bounding box the entity's look ray meets within range (itself, Intangible entities,
     * dropped items and projectiles left out), or null.
     */
    @Nullable
    public static Ref<EntityStore> getTargetEntity(@Nonnull Ref<EntityStore> ref, float range, @Nonnull ComponentAccessor<EntityStore> accessor) {
        Store<EntityStore> store = accessor instanceof CommandBuffer<EntityStore> cb ? cb.getStore() : ref.getStore();
        Transform look = getLook(ref, accessor);
        Vector3d direction = look.getDirection();
        Ref<EntityStore> best = null;
        double bestT = Double.POSITIVE_INFINITY;
        Vector2d minMax = new Vector2d();
        for (Ref<EntityStore> other : store.getRefs(Archetype.of(TransformComponent.getComponentType(), BoundingBox.getComponentType()))) {
            if (other.equals(ref) || !other.isValid()) continue;
            Archetype<EntityStore> archetype = store.getArchetype(other);
            if (archetype.contains(Intangible.getComponentType()) || archetype.contains(ItemComponent.getComponentType())
                    || archetype.contains(StandardPhysicsProvider.getComponentType())) continue;
            TransformComponent t = store.getComponent(other, TransformComponent.getComponentType());
            BoundingBox bb = store.getComponent(other, BoundingBox.getComponentType());
            if (t == null || bb == null) continue;
            Vector3d p = t.getPosition();
            if (!CollisionMath.intersectRayAABB(look.getPosition(), direction, p.x, p.y, p.z, bb.getBoundingBox(), minMax)) continue;
            double enter = Math.max(0.0, minMax.x);
            if (enter <= range && enter < bestT) {
                bestT = enter;
                best = other;
            }
        }
        return best;
    }
}
