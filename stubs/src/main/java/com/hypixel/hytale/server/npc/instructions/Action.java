// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Something an NPC does, e.g. when a player interacts with it (the target is then that player). */
public interface Action {
    /** Does it; returns whether it did. */
    boolean execute(@Nonnull Ref<EntityStore> npcRef, @Nonnull Role role, @Nullable Ref<EntityStore> target,
                    @Nonnull ComponentAccessor<EntityStore> accessor);
}
