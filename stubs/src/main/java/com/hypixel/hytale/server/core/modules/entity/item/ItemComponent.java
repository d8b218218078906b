// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

/** A dropped item lying in the world: the entity holds this stack. */
public final class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ItemComponent.class, ItemComponent::new);

    /** Half the edge of a dropped item's collision box at item scale 1. */
    public static final double DROP_HALF_EXTENT = 0.25;

    @Nullable
    private ItemStack itemStack;

    public ItemComponent() {
    }

    public ItemComponent(@Nullable ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    @Nonnull
    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(@Nullable ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /**
     * A new dropped-item entity (not yet added) for the stack at that place, moving with velocity (vx, vy, vz);
     * null for an empty stack.
     */
    @Nullable
    public static Holder<EntityStore> generateItemDrop(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable ItemStack stack,
                                                       @Nonnull Vector3d position, @Nonnull Rotation3f rotation,
                                                       float vx, float vy, float vz) {
        if (ItemStack.isEmpty(stack)) return null;
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(TYPE, new ItemComponent(stack));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(Velocity.getComponentType(), new Velocity(new Vector3d(vx, vy, vz)));
        double h = DROP_HALF_EXTENT * (stack.getItem() != null ? stack.getItem().getScale() : 1.0f);
        holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(-h, 0, -h, h, 2 * h, h)));
        holder.addComponent(UUIDComponent.getComponentType(), UUIDComponent.randomUUID());
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(accessor.getExternalData().takeNextNetworkId()));
        return holder;
    }

    @Override
    public ItemComponent clone() {
        return new ItemComponent(itemStack);
    }

    @Override
    public String toString() {
        return "ItemComponent[" + itemStack + "]";
    }
}
