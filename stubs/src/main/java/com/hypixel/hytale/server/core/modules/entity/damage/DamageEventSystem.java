// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A system that sees each Damage dispatched on an entity its query matches; its group says when (DamageModule). */
public abstract class DamageEventSystem extends EntityEventSystem<EntityStore, Damage> {
    protected DamageEventSystem() {
        super(Damage.class);
        // The damage groups and the host's damage systems are registered before the first damage system.
        DamageModule.get();
    }
}
