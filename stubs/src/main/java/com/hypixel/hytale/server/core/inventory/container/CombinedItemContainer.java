// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Several containers seen as one, their slots one after another in the given order. */
public class CombinedItemContainer extends ItemContainer {
    private final List<ItemContainer> containers;

    public CombinedItemContainer(@Nonnull ItemContainer... containers) {
        this.containers = List.of(containers);
    }

    @Nonnull
    public List<ItemContainer> getContainers() {
        return containers;
    }

    @Override
    public short getCapacity() {
        int capacity = 0;
        for (ItemContainer c : containers) capacity += c.getCapacity();
        return (short) capacity;
    }

    @Nullable
    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer c : containers) {
            if (slot < c.getCapacity()) return slot < 0 ? null : c.getItemStack(slot);
            slot -= c.getCapacity();
        }
        return null;
    }

    @Override
    protected void internalSet(short slot, @Nullable ItemStack stack) {
        for (ItemContainer c : containers) {
            if (slot < c.getCapacity()) {
                synchronized (c) {
                    c.internalSet(slot, stack);
                }
                return;
            }
            slot -= c.getCapacity();
        }
        throw new IndexOutOfBoundsException("slot " + slot);
    }
}
