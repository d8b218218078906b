/*
 * Defines an instant interaction that toggles the NPC the player is looking at, as found by
 * R2InteractionSupport, between the follower and no-follow roles named there. It makes the switch
 * by requesting a role change through RoleChangeSystem on the command buffer. Every path,
 * including each early exit for a missing buffer, target, NPC component, role or unregistered role
 * name, ends with the interaction state set to Finished, never Failed.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.systems.RoleChangeSystem;

import javax.annotation.Nonnull;

public final class InteractionToggleR2Follow extends SimpleInstantInteraction {
    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        Ref<EntityStore> targetRef = R2InteractionSupport.getLookedAtR2Target(context, commandBuffer);
        if (targetRef == null) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        NPCEntity npcEntity = commandBuffer.getComponent(targetRef, NPCEntity.getComponentType());
        Role currentRole = npcEntity != null ? npcEntity.getRole() : null;
        if (npcEntity == null || currentRole == null) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        // Only an exact FOLLOWER_ROLE_NAME match switches to the no-follow role; any other role
        // name, including one that is neither of the two, switches to the follower role.
        String nextRoleName = R2InteractionSupport.FOLLOWER_ROLE_NAME.equals(npcEntity.getRoleName())
                ? R2InteractionSupport.NO_FOLLOW_ROLE_NAME
                : R2InteractionSupport.FOLLOWER_ROLE_NAME;
        // A negative index means the role name is not registered with NPCPlugin, so no change is
        // requested.
        int nextRoleIndex = NPCPlugin.get().getIndex(nextRoleName);
        if (nextRoleIndex < 0) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        // Hands the target, its current Role and the new role index to RoleChangeSystem along with
        // the command buffer; the role switch itself happens there, not in this method.
        RoleChangeSystem.requestRoleChange(targetRef, currentRole, nextRoleIndex, false, null, null, commandBuffer);
        context.getState().state = InteractionState.Finished;
    }

    /**
     * The codec adds no keys, so this interaction is configured only through the inherited
     * SimpleInstantInteraction fields.
     */
    @Nonnull
    public static final BuilderCodec<InteractionToggleR2Follow> CODEC = BuilderCodec.builder(
            InteractionToggleR2Follow.class, InteractionToggleR2Follow::new, SimpleInstantInteraction.CODEC
    ).build();
}
