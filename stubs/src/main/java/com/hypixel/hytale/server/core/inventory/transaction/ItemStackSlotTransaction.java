// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** A change to one slot: the slot's stack before and after. */
public class ItemStackSlotTransaction extends ItemStackTransaction {
    private final short slot;
    @Nullable
    private final ItemStack slotBefore;
    @Nullable
    private final ItemStack slotAfter;

    public ItemStackSlotTransaction(boolean succeeded, short slot, @Nullable ItemStack slotBefore, @Nullable ItemStack slotAfter,
                                    @Nullable ItemStack query, @Nullable ItemStack remainder) {
        super(succeeded, query, remainder);
        this.slot = slot;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    public short getSlot() {
        return slot;
    }

    @Nullable
    public ItemStack getSlotBefore() {
        return slotBefore;
    }

    @Nullable
    public ItemStack getSlotAfter() {
        return slotAfter;
    }
}
