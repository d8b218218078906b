// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

import javax.annotation.Nonnull;

/** Several changes made together; succeeded when all of them did. */
public class ListTransaction<T extends Transaction> implements Transaction {
    private final boolean succeeded;
    private final List<T> list;

    public ListTransaction(boolean succeeded, @Nonnull List<T> list) {
        this.succeeded = succeeded;
        this.list = List.copyOf(list);
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Nonnull
    public List<T> getList() {
        return list;
    }
}
