// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Dispatched on the entity that places a block, before the block is set. */
public class PlaceBlockEvent {
    @Nullable
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;

    public PlaceBlockEvent(@Nullable ItemStack itemInHand, @Nonnull Vector3i targetBlock) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
    }

    @Nullable
    public ItemStack getItemInHand() {
        return this.itemInHand;
    }

    @Nonnull
    public Vector3i getTargetBlock() {
        return this.targetBlock;
    }
}
