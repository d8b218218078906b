// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

/**
 * Plays and stops entity animations: the entity's ActiveAnimationComponent (if it has one) shows the current animation
 * per slot, and each request is recorded as a world effect of kind "Animation" with id "<entity index>:<slot>:<animation>"
 * ("-" for a stop) at the entity's position.
 */
public final class AnimationUtils {
    private AnimationUtils() {
    }

    public static void playAnimation(@Nonnull Ref<EntityStore> ref, @Nonnull AnimationSlot slot, @Nullable String animationId,
                                     @Nonnull ComponentAccessor<EntityStore> accessor) {
        playAnimation(ref, slot, animationId, false, accessor);
    }

    public static void playAnimation(@Nonnull Ref<EntityStore> ref, @Nonnull AnimationSlot slot, @Nullable String animationId,
                                     boolean sendToSelf, @Nonnull ComponentAccessor<EntityStore> accessor) {
        set(ref, slot, animationId, accessor);
    }

    public static void stopAnimation(@Nonnull Ref<EntityStore> ref, @Nonnull AnimationSlot slot, @Nonnull ComponentAccessor<EntityStore> accessor) {
        set(ref, slot, null, accessor);
    }

    private static void set(Ref<EntityStore> ref, AnimationSlot slot, @Nullable String animationId, ComponentAccessor<EntityStore> accessor) {
        if (!ref.isValid()) return;
        ActiveAnimationComponent active = accessor.getComponent(ref, ActiveAnimationComponent.getComponentType());
        if (active != null) active.setAnimation(slot, animationId);
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        World world = accessor.getExternalData().getWorld();
        world.recordEffect(new World.Effect("Animation", ref.getIndex() + ":" + slot + ":" + (animationId == null ? "-" : animationId),
                transform == null ? null : new Vector3d(transform.getPosition())));
    }
}
