// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Changes an NPC's role when the command buffer is applied. */
public final class RoleChangeSystem {
    private RoleChangeSystem() {
    }

    /**
     * Queues the change from currentRole to the role at newRoleIndex (unknown index: throws). With changeAppearance
     * the NPC takes the new role's Appearance. state and subState name a state to enter; the stand-in's roles have none.
     */
    public static void requestRoleChange(@Nonnull Ref<EntityStore> ref, @Nonnull Role currentRole, int newRoleIndex, boolean changeAppearance,
                                         @Nullable String state, @Nullable String subState, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Role next = NPCPlugin.get().getRole(newRoleIndex);
        if (next == null) throw new IllegalArgumentException("No NPC role #" + newRoleIndex);
        commandBuffer.run(store -> {
            NPCEntity npc = ref.isValid() ? store.getComponent(ref, NPCEntity.getComponentType()) : null;
            if (npc == null || npc.getRoleIndex() != currentRole.getIndex()) return;
            npc.setRole(next);
            if (changeAppearance && next.getAppearance() != null) NPCEntity.setAppearance(ref, next.getAppearance(), store);
        });
    }
}
