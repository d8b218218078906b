// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.Frozen;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Each tick: a living NPC that is not Frozen and whose role names an Attack turns its head and body to the nearest
 * living player within the role's AttackRange (aiming at the middle of the player's box) and runs the Attack root
 * interaction as its Primary, with that player as target; then waits the role's AttackInterval before the next.
 */
public final class RoleAttackSystem extends EntityTickingSystem<EntityStore> {
    private final Query<EntityStore> query = Query.and(NPCEntity.getComponentType(), TransformComponent.getComponentType());
    private final Query<EntityStore> players = Query.and(Player.getComponentType(), TransformComponent.getComponentType());

    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
        Role role = npc == null ? null : npc.getRole();
        if (role == null || role.getAttack() == null || (npc.attackCooldown -= dt) > 0) return;
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (store.getComponent(ref, DeathComponent.getComponentType()) != null || store.getComponent(ref, Frozen.getComponentType()) != null) return;
        Vector3d eye = TargetUtil.getLook(ref, store).getPosition();
        Ref<EntityStore> target = null;
        Vector3d aim = null;
        double nearest = role.getAttackRange();
        for (Ref<EntityStore> player : store.getRefs(players)) {
            if (store.getComponent(player, DeathComponent.getComponentType()) != null) continue;
            BoundingBox box = store.getComponent(player, BoundingBox.getComponentType());
            Vector3d to = new Vector3d(store.getComponent(player, TransformComponent.getComponentType()).getPosition())
                    .add(0, box == null ? 0 : box.getBoundingBox().max.y / 2, 0).sub(eye);
            double distance = to.length();
            if (distance <= nearest) {
                nearest = distance;
                target = player;
                aim = to;
            }
        }
        if (target == null) return;
        npc.attackCooldown = (float) role.getAttackInterval();
        float yaw = (float) Math.atan2(-aim.x, -aim.z);
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        if (head != null) head.getRotation().set((float) Math.atan2(aim.y, Math.hypot(aim.x, aim.z)), yaw, 0);
        chunk.getComponent(index, TransformComponent.getComponentType()).getRotation().setYaw(yaw);
        InteractionModule.get().run(ref, commandBuffer, InteractionType.Primary, InteractionContext.forHeldItem(commandBuffer, ref, target, null), role.getAttack());
    }
}
