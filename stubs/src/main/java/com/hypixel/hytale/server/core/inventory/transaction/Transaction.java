// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory.transaction;

/** The outcome of a change to an item container. */
public interface Transaction {
    boolean succeeded();
}
