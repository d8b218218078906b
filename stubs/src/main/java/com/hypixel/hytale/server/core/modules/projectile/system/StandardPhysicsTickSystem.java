// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.projectile.system;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.collision.EntityRefCollisionProvider;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ImpactConsumer;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Moves ACTIVE projectiles: gravity, then the move of this tick, stopped by the first solid block its centre enters
 * (sampled every 0.1 block) or the first entity its box meets (if it provides character collisions; its shooter is
 * left out). On a hit it is placed there, becomes INACTIVE and its ImpactConsumer is called; without one, the config's
 * Damage (cause "Projectile") is dealt to a hit entity and the projectile removed. Removed after its config's Lifetime.
 */
public class StandardPhysicsTickSystem extends EntityTickingSystem<EntityStore> {
    private static final double BLOCK_STEP = 0.1;

    private final Archetype<EntityStore> archetype = Archetype.of(StandardPhysicsProvider.getComponentType(),
            TransformComponent.getComponentType(), Velocity.getComponentType());

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return archetype;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> self = chunk.getReferenceTo(index);
        StandardPhysicsProvider physics = chunk.getComponent(index, StandardPhysicsProvider.getComponentType());
        TransformComponent transform = chunk.getComponent(index, TransformComponent.getComponentType());
        Velocity velocity = chunk.getComponent(index, Velocity.getComponentType());
        if (physics == null || transform == null || velocity == null || physics.getState() != StandardPhysicsProvider.STATE.ACTIVE) return;
        ProjectileConfig config = physics.getConfig();
        physics.setAge(physics.getAge() + dt);
        if (config != null && config.getLifetime() > 0 && physics.getAge() >= config.getLifetime()) {
            commandBuffer.removeEntity(self, RemoveReason.REMOVE);
            return;
        }
        Vector3d v = velocity.getVelocity();
        if (config != null) v.y -= config.getGravity() * dt;
        Vector3d position = transform.getPosition();
        Vector3d move = new Vector3d(v).mul(dt);
        if (move.lengthSquared() < 1.0e-18) return;

        Vector3i blockHit = new Vector3i();
        double tBlock = firstSolidBlock(store.getExternalData().getWorld(), position, move, blockHit);
        double tEntity = -1;
        EntityRefCollisionProvider entities = physics.getEntityCollisionProvider();
        entities.clear();
        if (physics.isProvideCharacterCollisions()) {
            BoundingBox bb = chunk.getComponent(index, BoundingBox.getComponentType());
            Box box = bb != null ? bb.getBoundingBox() : new Box(0, 0, 0, 0, 0, 0);
            tEntity = entities.computeNearest(commandBuffer, box, position, move, self, physics.getShooter());
        }
        boolean entityFirst = tEntity >= 0 && (tBlock < 0 || tEntity <= tBlock);
        if (!entityFirst && tBlock < 0) {
            position.add(move);
            turnAlong(transform, chunk.getComponent(index, HeadRotation.getComponentType()), v);
            return;
        }
        double t = entityFirst ? tEntity : tBlock;
        position.add(new Vector3d(move).mul(t));
        physics.setState(StandardPhysicsProvider.STATE.INACTIVE);
        Ref<EntityStore> target = entityFirst ? entities.getContact(0).getEntityReference() : null;
        Vector3i block = entityFirst ? null : blockHit;
        ImpactConsumer consumer = physics.getImpactConsumer();
        if (consumer != null) {
            consumer.onImpact(self, new Vector3d(position), block, target, null, commandBuffer);
        } else {
            defaultImpact(self, physics, target, commandBuffer);
        }
    }

    private static void defaultImpact(Ref<EntityStore> self, StandardPhysicsProvider physics, @Nullable Ref<EntityStore> target,
                                      CommandBuffer<EntityStore> commandBuffer) {
        ProjectileConfig config = physics.getConfig();
        DamageCause cause = DamageCause.getAssetMap().getAsset("Projectile");
        if (target != null && config != null && config.getDamage() > 0 && cause != null) {
            Ref<EntityStore> shooter = physics.getShooter();
            Ref<EntityStore> source = shooter != null && shooter.isValid() ? shooter : self;
            DamageSystems.executeDamage(target, commandBuffer, new Damage(new Damage.EntitySource(source), cause, config.getDamage()));
        }
        commandBuffer.removeEntity(self, RemoveReason.REMOVE);
    }

    /** Fraction of the move at which the centre first enters a solid block (its position in hit), or -1. */
    private static double firstSolidBlock(World world, Vector3d from, Vector3d move, Vector3i hit) {
        double length = move.length();
        int steps = Math.max(1, (int) Math.ceil(length / BLOCK_STEP));
        int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / steps;
            int x = (int) Math.floor(from.x + move.x * f);
            int y = (int) Math.floor(from.y + move.y * f);
            int z = (int) Math.floor(from.z + move.z * f);
            if (x == lastX && y == lastY && z == lastZ) continue;
            lastX = x;
            lastY = y;
            lastZ = z;
            int id = world.getBlock(x, y, z);
            if (id == 0) continue;
            BlockType type = BlockType.getAssetMap().getAsset(id);
            if (type != null && type.getMaterial() == BlockMaterial.Solid) {
                hit.set(x, y, z);
                return (double) (i - 1) / steps;
            }
        }
        return -1;
    }

    /** Points the projectile (body and head) along its velocity. */
    private static void turnAlong(TransformComponent transform, @Nullable HeadRotation head, Vector3d v) {
        if (v.lengthSquared() < 1.0e-12) return;
        var rotation = ProjectileModule.lookRotation(new Vector3d(v).normalize());
        transform.getRotation().set(rotation);
        if (head != null) head.setRotation(rotation);
    }
}
