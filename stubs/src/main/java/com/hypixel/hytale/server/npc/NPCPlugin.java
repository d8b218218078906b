// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.systems.RoleAttackSystem;

import it.unimi.dsi.fastutil.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** NPC roles (Server/NPCRole/<Id>.json), the role component types that plug-ins register, spawning NPCs, and their attacks. */
public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final Map<String, Supplier<? extends Builder<?>>> coreComponentTypes = new ConcurrentHashMap<>();
    @Nullable
    private JsonAssetMap<Role> roles;

    private NPCPlugin() {
        EntityStore.REGISTRY.registerSystem(new RoleAttackSystem());
    }

    @Nonnull
    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** Registers a kind of role component (e.g. an action) under the "Type" that role files name. */
    public void registerCoreComponentType(@Nonnull String name, @Nonnull Supplier<? extends Builder<?>> factory) {
        if (coreComponentTypes.putIfAbsent(name, factory) != null) throw new IllegalArgumentException("Core component type already registered: " + name);
    }

    /** A new builder of that registered type, or null. */
    @Nullable
    public Builder<?> newBuilder(@Nonnull String name) {
        Supplier<? extends Builder<?>> factory = coreComponentTypes.get(name);
        return factory == null ? null : factory.get();
    }

    @Nonnull
    public synchronized JsonAssetMap<Role> getRoles() {
        if (roles == null) {
            JsonAssetMap<Role> map = new JsonAssetMap<>();
            int[] next = {0};
            AssetPacks.load("NPCRole").forEach((id, json) -> map.add(id, new Role(id, next[0]++, json)));
            roles = map;
        }
        return roles;
    }

    /** The role's index, or Integer.MIN_VALUE for an unknown role. */
    public int getIndex(@Nonnull String roleName) {
        return getRoles().getIndex(roleName);
    }

    @Nullable
    public Role getRole(int index) {
        return getRoles().getAsset(index);
    }

    /**
     * Spawns an NPC of that role at the position: NPC, transform, head rotation, UUID, network id, velocity, stats
     * (health from the role's MaxHealth), hitbox and the role's appearance. An unknown role is refused (null).
     */
    @Nullable
    public Pair<Ref<EntityStore>, NPCEntity> spawnNPC(@Nonnull Store<EntityStore> store, @Nonnull String roleName, @Nullable String groupType,
                                                     @Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        Role role = getRoles().getAsset(roleName);
        if (role == null) return null;
        Holder<EntityStore> holder = store.getRegistry().newHolder();
        NPCEntity npc = new NPCEntity(role, groupType);
        holder.addComponent(NPCEntity.getComponentType(), npc);
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), new Rotation3f(rotation)));
        holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f(rotation)));
        holder.ensureComponent(UUIDComponent.getComponentType());
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(store.getExternalData().takeNextNetworkId()));
        holder.addComponent(Velocity.getComponentType(), new Velocity());
        double w = role.getHitboxWidth() / 2;
        holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(-w, 0, -w, w, role.getHitboxHeight(), w)));
        EntityStatMap stats = new EntityStatMap();
        EntityStatValue health = stats.get(DefaultEntityStatTypes.getHealth());
        if (health != null && !Float.isNaN(role.getMaxHealth())) {
            stats.putModifier(health.getIndex(), "NPCRole",
                    new StaticModifier(Modifier.ModifierTarget.MAX, StaticModifier.CalculationType.ADDITIVE, role.getMaxHealth() - health.getMax()));
            stats.maximizeStatValue(health.getIndex());
        }
        holder.addComponent(EntityStatMap.getComponentType(), stats);
        String appearance = role.getAppearance();
        if (appearance != null) {
            ModelAsset asset = ModelAsset.getAssetMap().getAsset(appearance);
            if (asset == null) throw new IllegalStateException("Role " + roleName + " names unknown model asset " + appearance);
            Model model = Model.createUnitScaleModel(asset);
            holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
            holder.addComponent(PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
        }
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        return Pair.of(ref, npc);
    }

    /** A player interacts with the NPC: runs the role's InteractionActions with the player as target; returns how many acted. */
    public int interact(@Nonnull Ref<EntityStore> npcRef, @Nonnull Ref<EntityStore> playerRef, @Nonnull ComponentAccessor<EntityStore> accessor) {
        NPCEntity npc = accessor.getComponent(npcRef, NPCEntity.getComponentType());
        Role role = npc == null ? null : npc.getRole();
        if (role == null) return 0;
        int done = 0;
        for (Action action : role.getInteractionActions()) {
            if (action.execute(npcRef, role, playerRef, accessor)) done++;
        }
        return done;
    }
}
