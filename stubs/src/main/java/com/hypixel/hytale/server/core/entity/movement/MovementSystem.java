// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The host's movement of entities with movement states (players): one with a velocity moves by it each tick under
 * GRAVITY; a solid block beside its feet or head stops that part of its velocity, and its feet stop on the top of a solid
 * block: it lands (velocity zero, on ground), and a fall of more than SAFE_FALL blocks deals DAMAGE_PER_BLOCK per further
 * block with the Fall cause. One at rest stays where it is, on ground when a solid block lies right under its feet.
 * The entity is taken as the point of its feet (a column of two blocks sideways); ceilings are not checked.
 */
public final class MovementSystem extends EntityTickingSystem<EntityStore> {
    public static final double GRAVITY = 32.0;
    public static final double SAFE_FALL = 3.0;
    public static final double DAMAGE_PER_BLOCK = 5.0;
    /** The source of fall damage: the ground. */
    public static final Damage.Source GROUND = new Damage.Source() {
        @Override
        public String toString() {
            return "Ground";
        }
    };

    private final Archetype<EntityStore> query = Archetype.of(MovementStatesComponent.getComponentType(),
            TransformComponent.getComponentType(), Velocity.getComponentType());

    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        MovementStatesComponent movement = chunk.getComponent(index, MovementStatesComponent.getComponentType());
        Vector3d p = chunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
        Vector3d v = chunk.getComponent(index, Velocity.getComponentType()).getVelocity();
        MovementStates states = movement.getMovementStates();
        World world = store.getExternalData().getWorld();
        if (v.lengthSquared() < 1.0e-12) {
            states.onGround = solid(world, p.x, p.y - 0.01, p.z) && p.y - Math.floor(p.y - 0.01) <= 1.01;
            if (states.onGround) movement.setFallStartY(Double.NaN);
            return;
        }
        if (Double.isNaN(movement.getFallStartY())) movement.setFallStartY(p.y);
        v.y -= GRAVITY * dt;
        double nx = p.x + v.x * dt;
        if (solid(world, nx, p.y, p.z) || solid(world, nx, p.y + 1, p.z)) v.x = 0; else p.x = nx;
        double nz = p.z + v.z * dt;
        if (solid(world, p.x, p.y, nz) || solid(world, p.x, p.y + 1, nz)) v.z = 0; else p.z = nz;
        double ny = p.y + v.y * dt;
        if (v.y < 0) {
            for (int by = (int) Math.floor(p.y) - 1; by + 1 >= ny; by--) {
                if (!solid(world, p.x, by, p.z)) continue;
                p.y = by + 1;
                v.zero();
                states.onGround = true;
                double fall = movement.getFallStartY() - p.y;
                movement.setFallStartY(Double.NaN);
                if (fall > SAFE_FALL && DamageCause.FALL != null) {
                    DamageSystems.executeDamage(chunk.getReferenceTo(index), commandBuffer,
                            new Damage(GROUND, DamageCause.FALL, (float) ((fall - SAFE_FALL) * DAMAGE_PER_BLOCK)));
                }
                return;
            }
        }
        p.y = ny;
        states.onGround = false;
        movement.setFallStartY(Math.max(movement.getFallStartY(), p.y));
    }

    private static boolean solid(World world, double x, double y, double z) {
        int id = world.getBlock((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        BlockType type = id == 0 ? null : BlockType.getAssetMap().getAsset(id);
        return type != null && type.getMaterial() == BlockMaterial.Solid;
    }
}
