// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The component that makes an entity an NPC: its role (by index in NPCPlugin's roles) and spawn group. */
public class NPCEntity extends LivingEntity {
    private int roleIndex = Integer.MIN_VALUE;
    @Nullable
    private String roleName;
    @Nullable
    private String groupType;
    /** Seconds until the role's next attack (counted down by RoleAttackSystem). */
    public float attackCooldown;

    private static final class Holder {
        static final ComponentType<EntityStore, NPCEntity> TYPE = register();

        private static ComponentType<EntityStore, NPCEntity> register() {
            ComponentType<EntityStore, NPCEntity> type = EntityStore.REGISTRY.registerComponent(NPCEntity.class, NPCEntity::new);
            Entity.trackReferences(type);
            return type;
        }
    }

    public NPCEntity() {
    }

    public NPCEntity(@Nonnull Role role, @Nullable String groupType) {
        setRole(role);
        this.groupType = groupType;
    }

    @Nonnull
    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return Holder.TYPE;
    }

    @Nullable
    public Role getRole() {
        return NPCPlugin.get().getRole(roleIndex);
    }

    public void setRole(@Nonnull Role role) {
        this.roleIndex = role.getIndex();
        this.roleName = role.getRoleName();
    }

    @Nullable
    public String getRoleName() {
        return roleName;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    @Nullable
    public String getGroupType() {
        return groupType;
    }

    /** Shows the NPC with that ModelAsset; an unknown asset id throws. */
    public static void setAppearance(@Nonnull Ref<EntityStore> ref, @Nonnull String modelAssetId, @Nonnull ComponentAccessor<EntityStore> accessor) {
        ModelAsset asset = ModelAsset.getAssetMap().getAsset(modelAssetId);
        if (asset == null) throw new IllegalArgumentException("Unknown model asset " + modelAssetId);
        Model model = Model.createUnitScaleModel(asset);
        accessor.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model));
        accessor.putComponent(ref, PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
    }

    @Override
    public NPCEntity clone() {
        NPCEntity copy = new NPCEntity();
        copy.roleIndex = roleIndex;
        copy.roleName = roleName;
        copy.groupType = groupType;
        return copy;
    }

    @Override
    public String toString() {
        return "NPCEntity{" + roleName + (groupType != null ? ", group=" + groupType : "") + "}";
    }
}
