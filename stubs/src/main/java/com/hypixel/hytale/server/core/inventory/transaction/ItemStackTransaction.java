// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** Adding or removing a stack: what was asked, and what could not be added or removed (null when all of it was). */
public class ItemStackTransaction implements Transaction {
    private final boolean succeeded;
    @Nullable
    private final ItemStack query;
    @Nullable
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, @Nullable ItemStack query, @Nullable ItemStack remainder) {
        this.succeeded = succeeded;
        this.query = query;
        this.remainder = remainder;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Nullable
    public ItemStack getQuery() {
        return query;
    }

    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }

    @Override
    public String toString() {
        return "ItemStackTransaction{succeeded=" + succeeded + ", query=" + query + ", remainder=" + remainder + "}";
    }
}
