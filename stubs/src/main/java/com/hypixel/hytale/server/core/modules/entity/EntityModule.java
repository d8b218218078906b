// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.entity.movement.MovementSystem;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSettings;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.UUID;
import javax.annotation.Nonnull;

/**
 * The host's entity module. get() also sets up the damage and projectile modules, so the host calls it once at start.
 * Keeps, per store, a spatial index of dropped items (refilled at the start of each tick); moves players (MovementSystem).
 */
public final class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    /** Half the width and the height of a player's collision box, in blocks. */
    public static final double PLAYER_HALF_WIDTH = 0.3;
    public static final double PLAYER_HEIGHT = 1.8;

    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> itemSpatialResourceType;

    private EntityModule() {
        itemSpatialResourceType = EntityStore.REGISTRY.registerResource(SpatialResource.class, SpatialResource::new);
        EntityStore.REGISTRY.registerSystem(new ItemSpatialSystem(itemSpatialResourceType));
        EntityStore.REGISTRY.registerSystem(new MovementSystem());
        DamageModule.get();
        ProjectileModule.get();
    }

    @Nonnull
    public static EntityModule get() {
        return INSTANCE;
    }

    @Nonnull
    public ComponentType<EntityStore, TransformComponent> getTransformComponentType() {
        return TransformComponent.getComponentType();
    }

    @Nonnull
    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getItemSpatialResourceType() {
        return itemSpatialResourceType;
    }

    /** Puts the components a joining player's entity has into its holder (the inventory sections are added apart). */
    public void addPlayerComponents(@Nonnull Holder<EntityStore> holder, @Nonnull UUID uuid) {
        holder.putComponent(Player.getComponentType(), new Player());
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.ensureComponent(TransformComponent.getComponentType());
        holder.ensureComponent(HeadRotation.getComponentType());
        holder.ensureComponent(Velocity.getComponentType());
        holder.ensureComponent(EntityStatMap.getComponentType());
        holder.ensureComponent(MovementStatesComponent.getComponentType());
        holder.putComponent(PlayerSettings.getComponentType(), PlayerSettings.defaults());
        holder.putComponent(BoundingBox.getComponentType(), new BoundingBox(
                new Box(-PLAYER_HALF_WIDTH, 0, -PLAYER_HALF_WIDTH, PLAYER_HALF_WIDTH, PLAYER_HEIGHT, PLAYER_HALF_WIDTH)));
    }

    /** Refills the item spatial index from the entities with an ItemComponent and a TransformComponent. */
    private static final class ItemSpatialSystem extends TickingSystem<EntityStore> {
        private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> type;
        private final Archetype<EntityStore> items = Archetype.of(ItemComponent.getComponentType(), TransformComponent.getComponentType());

        ItemSpatialSystem(ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> type) {
            this.type = type;
        }

        @Override
        public void tick(float dt, @Nonnull Store<EntityStore> store) {
            SpatialStructure<Ref<EntityStore>> structure = store.getResource(type).getSpatialStructure();
            structure.clear();
            for (Ref<EntityStore> ref : store.getRefs(items)) {
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (transform != null) structure.add(transform.getPosition(), ref);
            }
        }
    }
}
