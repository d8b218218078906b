// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

public final class ItemUtils {
    /** Speed of a dropped stack: forward along the entity's look (horizontal) and up. */
    private static final float THROW_SPEED = 1.5f;
    private static final float THROW_UP_SPEED = 2.0f;

    private ItemUtils() {
    }

    /** Drops the stack as an item entity at the entity's position (1 block up), thrown the way it looks; null if it cannot. */
    @Nullable
    public static Ref<EntityStore> dropItem(@Nonnull Ref<EntityStore> ref, @Nullable ItemStack stack, @Nonnull ComponentAccessor<EntityStore> accessor) {
        if (ItemStack.isEmpty(stack)) return null;
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return null;
        HeadRotation head = accessor.getComponent(ref, HeadRotation.getComponentType());
        Rotation3f rotation = head != null ? head.getRotation() : transform.getRotation();
        double yaw = rotation.yaw();
        Vector3d position = new Vector3d(transform.getPosition()).add(0, 1, 0);
        Holder<EntityStore> holder = ItemComponent.generateItemDrop(accessor, stack, position, new Rotation3f(0, rotation.yaw(), 0),
                (float) (-Math.sin(yaw) * THROW_SPEED), THROW_UP_SPEED, (float) (-Math.cos(yaw) * THROW_SPEED));
        return holder == null ? null : accessor.addEntity(holder, AddReason.SPAWN);
    }
}
