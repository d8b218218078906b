/*
 * Holds static helpers for interactions in this package that deal with the R2 NPC. A target is
 * accepted only when three things hold: it is the context's target entity, it is the entity the
 * owner is looking at within 8 units, and it carries an NPCEntity component whose role is one of
 * the two R2 role names.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

final class R2InteractionSupport {
    static final String FOLLOWER_ROLE_NAME = "OrbisGalactic_NPC_R2";
    static final String NO_FOLLOW_ROLE_NAME = "OrbisGalactic_NPC_R2_NoFollower";
    /**
     * Maximum distance passed to TargetUtil when finding the entity the owner is looking at.
     */
    static final float LOOK_TARGET_RANGE = 8.0F;

    private R2InteractionSupport() {
    }

    /**
     * The equals calls are made on the constants, so a null role name simply returns false.
     */
    static boolean isR2Role(String roleName) {
        return FOLLOWER_ROLE_NAME.equals(roleName) || NO_FOLLOW_ROLE_NAME.equals(roleName);
    }

    /**
     * Returns null in four cases: the context has no target, the looked-at entity is missing or
     * different, the target is not an NPC, or the role is not an R2 role. Otherwise it returns the
     * context's target ref.
     */
    static Ref<EntityStore> getLookedAtR2Target(@Nonnull InteractionContext context, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> targetRef = context.getTargetEntity();
        if (targetRef == null) {
            return null;
        } else {
            // The look check guards against acting on a context target that the owner is no longer
            // facing within range.
            Ref<EntityStore> lookedAtTarget = TargetUtil.getTargetEntity(context.getOwningEntity(), LOOK_TARGET_RANGE, commandBuffer);
            if (lookedAtTarget != null && lookedAtTarget.equals(targetRef)) {
                NPCEntity npcEntity = commandBuffer.getComponent(targetRef, NPCEntity.getComponentType());
                return npcEntity != null && isR2Role(npcEntity.getRoleName()) ? targetRef : null;
            } else {
                return null;
            }
        }
    }
}
