/*
 * Moves a thrown saber entity each tick, using state stored on its LightsaberThrowReturnComponent
 * and changed in place. The entity ages every tick and is removed once its lifetime runs out. It
 * switches to a returning phase after its outbound time or once it is far enough from its start.
 * While returning, it is steered toward a point above its thrower, removed when it comes within
 * the catch radius, and it damages entities it sweeps through. The system is ordered before
 * StandardPhysicsTickSystem, so the velocity set here is the one that system uses.
 */
package de.minonix.orbisgalactic.lightsaberthrow;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.collision.EntityContactData;
import com.hypixel.hytale.server.core.modules.collision.EntityRefCollisionProvider;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.modules.projectile.system.StandardPhysicsTickSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Per-entity ticking system over entities that carry all five component types named in the
 * archetype.
 */
public final class LightsaberThrowTickSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Asset id looked up in the DamageCause asset map for damage dealt on the return flight.
     */
    private static final String DEFAULT_PROJECTILE_DAMAGE_CAUSE_ID = "Projectile";

    /**
     * Shared by every instance of the system. It is volatile so a value stored by one thread is
     * seen by others. It is only stored when the lookup finds the asset, so a missing asset is
     * looked up again on the next call.
     */
    @Nullable
    private static volatile DamageCause cachedProjectileCause;

    @Nonnull
    private final ComponentType<EntityStore, LightsaberThrowReturnComponent> saberThrowType;
    @Nonnull
    private final ComponentType<EntityStore, TransformComponent> transformType;
    @Nonnull
    private final ComponentType<EntityStore, Velocity> velocityType;
    @Nonnull
    private final ComponentType<EntityStore, StandardPhysicsProvider> physicsType;
    @Nonnull
    private final ComponentType<EntityStore, BoundingBox> boundingBoxType;
    @Nonnull
    private final Archetype<EntityStore> archetype;

    /**
     * Declares that this system runs before the physics tick system.
     */
    @Nonnull
    private final Set<Dependency<EntityStore>> dependencies =
            Set.of(new SystemDependency<>(Order.BEFORE, StandardPhysicsTickSystem.class));

    public LightsaberThrowTickSystem() {
        this.saberThrowType = LightsaberThrowReturnComponent.getComponentType();
        this.transformType = TransformComponent.getComponentType();
        this.velocityType = Velocity.getComponentType();
        this.physicsType = StandardPhysicsProvider.getComponentType();
        this.boundingBoxType = BoundingBox.getComponentType();
        // The query matches only entities that have all five components, so the null checks in
        // tick act only as guards.
        this.archetype = Archetype.of(
                this.saberThrowType,
                this.physicsType,
                this.transformType,
                this.velocityType,
                this.boundingBoxType
        );
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return this.dependencies;
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return this.archetype;
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // Each missing component ends the tick for this entity without changing anything.
        LightsaberThrowReturnComponent state = archetypeChunk.getComponent(index, this.saberThrowType);
        if (state == null) {
            return;
        }

        StandardPhysicsProvider physics = archetypeChunk.getComponent(index, this.physicsType);
        if (physics == null) {
            return;
        }

        Velocity velocity = archetypeChunk.getComponent(index, this.velocityType);
        if (velocity == null) {
            return;
        }

        TransformComponent transform = archetypeChunk.getComponent(index, this.transformType);
        if (transform == null) {
            return;
        }

        BoundingBox boundingBox = archetypeChunk.getComponent(index, this.boundingBoxType);
        if (boundingBox == null) {
            return;
        }

        // Recorded on the first tick this entity is processed and used later as the origin for the
        // range check.
        if (state.startPosition == null) {
            state.startPosition = new Vector3d(transform.getPosition());
        }

        state.ageSeconds += dt;
        // A lifetime of zero or less turns this removal off. restoreItemIfAny is called before the
        // entity is removed here and on catch, but not when the thrower is gone.
        if (state.maxLifetimeSeconds > 0.0f && state.ageSeconds >= state.maxLifetimeSeconds) {
            state.restoreItemIfAny(commandBuffer);
            commandBuffer.removeEntity(archetypeChunk.getReferenceTo(index), RemoveReason.REMOVE);
            return;
        }

        if (!state.returning) {
            // The return starts on whichever comes first, elapsed outbound time or distance from
            // the start.
            boolean shouldReturn = state.ageSeconds >= state.outboundSeconds;

            float maxRange = state.maxRangeMeters;
            if (!shouldReturn && maxRange > 0.0f && state.startPosition != null) {
                Vector3d delta = new Vector3d(transform.getPosition()).sub(state.startPosition);
                // Squared lengths are compared, so no square root is needed. For example, a
                // maxRange of 20 is compared against 400.
                shouldReturn = delta.lengthSquared() >= (double) maxRange * maxRange;
            }

            if (shouldReturn) {
                state.returning = true;

                // The return speed is taken once, at the switch, from the current speed. For
                // example, a speed of 12 with a multiplier of 1.5 gives 18. A speed below 0.05 is
                // treated as 10, and a negative multiplier is clamped to 0, which later zeroes the
                // velocity.
                double speed = velocity.getVelocity().length();
                if (speed < 0.05) {
                    speed = 10.0;
                }
                double returnSpeed = speed * Math.max(0.0f, state.returnSpeedMultiplier);
                state.returnSpeed = (float) returnSpeed;
            }
        }

        // During the outbound phase, the velocity is left entirely to physics.
        if (!state.returning) {
            return;
        }

        // Runs on every returning tick, not only once, so character collisions stay off and the
        // provider's collected contacts are cleared each time.
        setProvideCharacterCollisions(physics, false);
        physics.getEntityCollisionProvider().clear();

        Ref<EntityStore> thrower = state.thrower;
        // A thrower that is missing or invalid removes the saber without calling restoreItemIfAny.
        if (thrower == null || !thrower.isValid()) {
            commandBuffer.removeEntity(archetypeChunk.getReferenceTo(index), RemoveReason.REMOVE);
            return;
        }

        TransformComponent throwerTransform = commandBuffer.getComponent(thrower, TransformComponent.getComponentType());
        if (throwerTransform == null) {
            commandBuffer.removeEntity(archetypeChunk.getReferenceTo(index), RemoveReason.REMOVE);
            return;
        }

        Vector3d position = transform.getPosition();
        // The aim point is 1.3 above the thrower's position.
        Vector3d targetPosition = new Vector3d(throwerTransform.getPosition()).add(0.0, 1.3, 0.0);

        // While still close to the entity it hit, push away from it while heading back to the thrower.
        if (state.hitEntity != null && state.hitEntity.isValid()) {
            TransformComponent hitEntityTransform = commandBuffer.getComponent(state.hitEntity, TransformComponent.getComponentType());
            if (hitEntityTransform != null) {
                Vector3d hitEntityPosition = hitEntityTransform.getPosition();
                Vector3d toHitEntity = new Vector3d(position).sub(hitEntityPosition);
                double distToHitEntity = toHitEntity.length();
                
                // This branch applies only within 2.0 of the hit entity. It sets velocity
                // directly, with no blending, and then returns, so the catch check and the damage
                // sweep are skipped for this tick.
                if (distToHitEntity < 2.0) {
                    Vector3d toThrower = new Vector3d(targetPosition).sub(position);
                    double distToThrower = toThrower.length();
                    
                    if (distToThrower > 1e-9) {
                        toThrower.normalize();
                        
                        Vector3d pushDirection;
                        if (distToHitEntity > 0.01) {
                            toHitEntity.normalize();
                            // toHitEntity points from the hit entity to the saber, so the blend is
                            // 70% toward the thrower and 30% away from the hit entity. For
                            // example, with toThrower (1,0,0) and toHitEntity (0,1,0), the result
                            // is (0.7,0.3,0), which normalizes to about (0.919,0.394,0).
                            pushDirection = new Vector3d(toThrower).mul(0.7).fma(0.3, toHitEntity);
                        } else {
                            pushDirection = new Vector3d(toThrower);
                        }
                        
                        if (pushDirection.lengthSquared() > 1e-9) {
                            pushDirection.normalize();
                        }
                        
                        // The return speed is capped by maxReturnSpeed when that is positive, and
                        // then raised to at least 15. For example, returnSpeed 10 with a max of 12
                        // gives 10, which becomes 15.
                        double pushSpeed = state.returnSpeed >= 0.0f ? state.returnSpeed : 10.0;
                        float max = state.maxReturnSpeed;
                        if (max > 0.0f) {
                            pushSpeed = Math.min(pushSpeed, max);
                        }
                        
                        pushSpeed = Math.max(pushSpeed, 15.0);
                        
                        Vector3d pushVelocity = pushDirection.mul(pushSpeed);
                        velocity.set(pushVelocity);
                        physics.setState(StandardPhysicsProvider.STATE.ACTIVE);
                        return;
                    }
                }
            }
        }

        Vector3d direction = new Vector3d(targetPosition).sub(position);
        double distSq = direction.lengthSquared();

        // The catch radius never drops below 0.25, whatever the component holds.
        double catchRadius = Math.max(0.25, state.catchRadius);
        if (distSq <= catchRadius * catchRadius) {
            state.restoreItemIfAny(commandBuffer);
            commandBuffer.removeEntity(archetypeChunk.getReferenceTo(index), RemoveReason.REMOVE);
            return;
        }

        // This guard avoids normalizing a zero-length vector when the saber sits on the aim point.
        if (distSq > 1e-9) {
            direction.normalize();
        }

        // A negative returnSpeed falls back to 10, and a positive maxReturnSpeed caps the result.
        double speed = state.returnSpeed >= 0.0f ? state.returnSpeed : 10.0;
        float max = state.maxReturnSpeed;
        if (max > 0.0f) {
            speed = Math.min(speed, max);
        }
        // A speed of zero stops the saber where it is and skips the damage sweep.
        if (speed <= 0.0) {
            velocity.setZero();
            return;
        }

        physics.setState(StandardPhysicsProvider.STATE.ACTIVE);

        Vector3d desiredVel = direction.mul(speed);

        // Exponentially blend the current velocity toward the desired one, independent of frame rate.
        Vector3d currentVel = velocity.getVelocity();
        // A steering strength of zero gives alpha 0, which leaves the velocity unchanged. For
        // example, strength 10 with dt 0.05 gives alpha = 1 − e^−0.5 ≈ 0.393. dt is floored at
        // 0.0001.
        double turnRate = Math.max(0.0, state.steeringStrength);
        double safeDt = Math.max(0.0001, dt);
        double alpha = 1.0 - Math.exp(-turnRate * safeDt);

        Vector3d newVel = new Vector3d(currentVel).mul(1.0 - alpha).fma(alpha, desiredVel);
        velocity.set(newVel);

        // The blended velocity, not the desired one, sets how far this tick's damage sweep
        // reaches.
        tryDamageEntitiesOnReturn(dt, archetypeChunk.getReferenceTo(index), state, boundingBox, transform.getPosition(), newVel, commandBuffer);
    }

    // Uses the setter if present, otherwise writes the field directly; failures are ignored.
    private static void setProvideCharacterCollisions(@Nonnull StandardPhysicsProvider physics, boolean value) {
        try {
            // getMethod finds only public methods, including inherited ones. getDeclaredField
            // looks only at the runtime class itself, not its superclasses.
            Method method = physics.getClass().getMethod("setProvideCharacterCollisions", boolean.class);
            method.invoke(physics, value);
        } catch (Throwable ignored) {
            try {
                Field field = physics.getClass().getDeclaredField("provideCharacterCollisions");
                field.setAccessible(true);
                field.setBoolean(physics, value);
            } catch (Throwable ignored2) {
            }
        }
    }

    @Nullable
    private static DamageCause getProjectileCause() {
        // The volatile field is read once into a local, so the check and the return use the same
        // value.
        DamageCause cached = cachedProjectileCause;
        if (cached != null) {
            return cached;
        }

        cached = DamageCause.getAssetMap().getAsset(DEFAULT_PROJECTILE_DAMAGE_CAUSE_ID);
        if (cached != null) {
            cachedProjectileCause = cached;
        }
        return cached;
    }

    private static void tryDamageEntitiesOnReturn(
            float dt,
            @Nonnull Ref<EntityStore> selfRef,
            @Nonnull LightsaberThrowReturnComponent state,
            @Nonnull BoundingBox projectileBoundingBox,
            @Nonnull Vector3d currentPosition,
            @Nonnull Vector3d currentVelocity,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // A return damage of zero or less turns off damage on the return flight.
        int baseDamage = state.returnImpactDamage;
        if (baseDamage <= 0) {
            return;
        }

        Ref<EntityStore> thrower = state.thrower;
        if (thrower == null || !thrower.isValid()) {
            return;
        }

        // When the set of already-hit entities is null, no return damage is dealt.
        if (state.hitEntitiesReturning == null) {
            return;
        }

        // The sweep covers one tick of travel. For example, 20 m/s over dt 0.05 gives a 1 m sweep,
        // and a near-zero sweep is skipped.
        Vector3d displacement = new Vector3d(currentVelocity).mul(dt);
        if (displacement.lengthSquared() < 1.0e-10) {
            return;
        }

        EntityRefCollisionProvider provider = new EntityRefCollisionProvider();
        // The saber itself and the thrower are passed in as excluded from the contact search.
        provider.computeNearest(commandBuffer, projectileBoundingBox.getBoundingBox(), currentPosition, displacement, selfRef, thrower);

        if (provider.getCount() <= 0) {
            return;
        }

        // Only the contact at index 0 is used, so at most one entity is damaged per tick.
        EntityContactData contact = provider.getContact(0);
        Ref<EntityStore> targetRef = contact.getEntityReference();
        if (targetRef == null || !targetRef.isValid()) {
            return;
        }
        // Each entity is damaged at most once per return, because a hit target is added to the set
        // after damage is applied.
        if (state.hitEntitiesReturning.contains(targetRef)) {
            return;
        }

        DamageCause cause = getProjectileCause();
        if (cause == null) {
            return;
        }

        // The damage is credited to the thrower as its source entity, not to the saber.
        Damage damage = new Damage(new Damage.EntitySource(thrower), cause, baseDamage);
        DamageSystems.executeDamage(targetRef, commandBuffer, damage);
        state.hitEntitiesReturning.add(targetRef);
    }
}
