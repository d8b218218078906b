// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

import javax.annotation.Nonnull;

/** Runs once per Store.tick (not per entity), in dependency order with the other systems. */
public abstract class TickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    public abstract void tick(float dt, @Nonnull Store<ECS_TYPE> store);
}
