// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Slots holding item stacks (null = empty). Adding fills stacks of the same kind first, then empty slots, up to the
 * item's MaxStack. The stand-in has no slot filters, so the "filter" flags change nothing.
 */
public abstract class ItemContainer {
    public abstract short getCapacity();

    @Nullable
    public abstract ItemStack getItemStack(short slot);

    protected abstract void internalSet(short slot, @Nullable ItemStack stack);

    @Nonnull
    public synchronized ItemStackSlotTransaction setItemStackForSlot(short slot, @Nullable ItemStack stack) {
        if (slot < 0 || slot >= getCapacity()) {
            return new ItemStackSlotTransaction(false, slot, null, null, stack, stack);
        }
        ItemStack before = getItemStack(slot);
        ItemStack after = ItemStack.isEmpty(stack) ? null : stack;
        internalSet(slot, after);
        return new ItemStackSlotTransaction(true, slot, before, after, stack, null);
    }

    /** The summed quantity of the stacks that match. */
    public synchronized int countItemStacks(@Nonnull Predicate<ItemStack> filter) {
        int count = 0;
        for (ItemStack stack : snapshot()) {
            if (!ItemStack.isEmpty(stack) && filter.test(stack)) count += stack.getQuantity();
        }
        return count;
    }

    public boolean canAddItemStack(@Nonnull ItemStack stack) {
        return canAddItemStacks(List.of(stack));
    }

    public synchronized boolean canAddItemStacks(@Nonnull List<ItemStack> stacks) {
        ItemStack[] slots = snapshot();
        for (ItemStack stack : stacks) {
            if (!ItemStack.isEmpty(stack) && add(slots, stack) > 0) return false;
        }
        return true;
    }

    /** Adds what fits; succeeded when all of it did, otherwise the rest is the remainder. */
    @Nonnull
    public synchronized ItemStackTransaction addItemStack(@Nonnull ItemStack stack) {
        if (ItemStack.isEmpty(stack)) return new ItemStackTransaction(true, stack, null);
        ItemStack[] before = snapshot();
        ItemStack[] slots = before.clone();
        int left = add(slots, stack);
        commit(before, slots);
        return new ItemStackTransaction(left == 0, stack, left == 0 ? null : stack.withQuantity(left));
    }

    @Nonnull
    public synchronized ListTransaction<ItemStackTransaction> addItemStacks(@Nonnull List<ItemStack> stacks) {
        List<ItemStackTransaction> list = new ArrayList<>();
        boolean all = true;
        for (ItemStack stack : stacks) {
            ItemStackTransaction t = addItemStack(stack);
            all &= t.succeeded();
            list.add(t);
        }
        return new ListTransaction<>(all, list);
    }

    @Nonnull
    public ItemStackTransaction removeItemStack(@Nonnull ItemStack query) {
        return removeItemStack(query, true, true);
    }

    /** Removes query's quantity of stacks of its kind; with allOrNothing, nothing is removed unless all of it can be. */
    @Nonnull
    public synchronized ItemStackTransaction removeItemStack(@Nonnull ItemStack query, boolean allOrNothing, boolean filter) {
        ItemStack[] before = snapshot();
        ItemStack[] slots = before.clone();
        int removed = remove(slots, query, query.getQuantity());
        int left = query.getQuantity() - removed;
        if (left > 0 && allOrNothing) return new ItemStackTransaction(false, query, query);
        commit(before, slots);
        return new ItemStackTransaction(left == 0, query, left == 0 ? null : query.withQuantity(left));
    }

    public synchronized boolean canRemoveItemStacks(@Nonnull List<ItemStack> stacks) {
        ItemStack[] slots = snapshot();
        for (ItemStack stack : stacks) {
            if (remove(slots, stack, stack.getQuantity()) < stack.getQuantity()) return false;
        }
        return true;
    }

    /** Removes all the stacks, or none of them when one cannot be removed in full. */
    @Nonnull
    public synchronized ListTransaction<ItemStackTransaction> removeItemStacks(@Nonnull List<ItemStack> stacks) {
        List<ItemStackTransaction> list = new ArrayList<>();
        if (!canRemoveItemStacks(stacks)) {
            for (ItemStack stack : stacks) list.add(new ItemStackTransaction(false, stack, stack));
            return new ListTransaction<>(false, list);
        }
        for (ItemStack stack : stacks) list.add(removeItemStack(stack, true, true));
        return new ListTransaction<>(true, list);
    }

    /** Removes quantity items from the slot when it holds query's kind of item. */
    @Nonnull
    public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot, @Nonnull ItemStack query, int quantity,
                                                                       boolean allOrNothing, boolean filter) {
        ItemStack before = slot >= 0 && slot < getCapacity() ? getItemStack(slot) : null;
        ItemStack asked = query.withQuantity(quantity);
        if (ItemStack.isEmpty(before) || !before.isEquivalentType(query)) {
            return new ItemStackSlotTransaction(false, slot, before, before, asked, asked);
        }
        int removed = Math.min(quantity, before.getQuantity());
        if (removed < quantity && allOrNothing) return new ItemStackSlotTransaction(false, slot, before, before, asked, asked);
        ItemStack after = before.getQuantity() == removed ? null : before.withQuantity(before.getQuantity() - removed);
        internalSet(slot, after);
        return new ItemStackSlotTransaction(removed == quantity, slot, before, after, asked,
                removed == quantity ? null : query.withQuantity(quantity - removed));
    }

    @Nonnull
    private ItemStack[] snapshot() {
        ItemStack[] slots = new ItemStack[getCapacity()];
        for (short i = 0; i < slots.length; i++) slots[i] = getItemStack(i);
        return slots;
    }

    private void commit(ItemStack[] before, ItemStack[] after) {
        for (short i = 0; i < after.length; i++) {
            if (before[i] != after[i]) internalSet(i, after[i]);
        }
    }

    static int maxStack(@Nonnull ItemStack stack) {
        Item item = stack.getItem();
        return item == null ? 1 : Math.max(1, item.getMaxStack());
    }

    /** Puts the stack into the slots; returns how many did not fit. */
    private static int add(ItemStack[] slots, ItemStack stack) {
        int max = maxStack(stack);
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack s = slots[i];
            if (!ItemStack.isEmpty(s) && s.isStackableWith(stack) && s.getQuantity() < max) {
                int moved = Math.min(left, max - s.getQuantity());
                slots[i] = s.withQuantity(s.getQuantity() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (ItemStack.isEmpty(slots[i])) {
                int moved = Math.min(left, max);
                slots[i] = stack.withQuantity(moved);
                left -= moved;
            }
        }
        return left;
    }

    /** Takes up to quantity items of query's kind out of the slots; returns how many were taken. */
    private static int remove(ItemStack[] slots, ItemStack query, int quantity) {
        int removed = 0;
        for (int i = 0; i < slots.length && removed < quantity; i++) {
            ItemStack s = slots[i];
            if (!ItemStack.isEmpty(s) && s.isEquivalentType(query)) {
                int taken = Math.min(quantity - removed, s.getQuantity());
                slots[i] = s.getQuantity() == taken ? null : s.withQuantity(s.getQuantity() - taken);
                removed += taken;
            }
        }
        return removed;
    }
}
