// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A fixed number of slots. */
public class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    @Override
    public short getCapacity() {
        return (short) slots.length;
    }

    @Nullable
    @Override
    public synchronized ItemStack getItemStack(short slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    @Override
    protected synchronized void internalSet(short slot, @Nullable ItemStack stack) {
        slots[slot] = stack;
    }

    /** Puts the stack back into the slot (if empty or of the same kind), the rest anywhere in the container, and drops what does not fit. */
    public static void addOrDropItemStack(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull ItemContainer container, short slot, @Nonnull ItemStack stack) {
        ItemStack rest = stack;
        synchronized (container) {
            ItemStack current = slot >= 0 && slot < container.getCapacity() ? container.getItemStack(slot) : null;
            if (slot >= 0 && slot < container.getCapacity() && (ItemStack.isEmpty(current) || current.isStackableWith(stack))) {
                int have = ItemStack.isEmpty(current) ? 0 : current.getQuantity();
                int moved = Math.min(stack.getQuantity(), maxStack(stack) - have);
                if (moved > 0) {
                    container.internalSet(slot, stack.withQuantity(have + moved));
                    rest = moved == stack.getQuantity() ? null : stack.withQuantity(stack.getQuantity() - moved);
                }
            }
        }
        if (rest != null) addOrDropItemStack(accessor, ref, container, rest);
    }

    public static void addOrDropItemStack(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull ItemContainer container, @Nonnull ItemStack stack) {
        ItemStackTransaction t = container.addItemStack(stack);
        if (!ItemStack.isEmpty(t.getRemainder())) ItemUtils.dropItem(ref, t.getRemainder(), accessor);
    }

    @Override
    public String toString() {
        return "SimpleItemContainer" + Arrays.toString(slots);
    }
}
