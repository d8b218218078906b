/*
 * Spawns projectiles and, when a shot carries damage or impact effects, attaches a
 * ProjectileImpact to the spawned entity's physics component. shoot resolves a ProjectileConfig by
 * id and delegates to shootAndReturnRef, which aims from the shooter's look with random spread.
 * spawnDirectedProjectile fires from a given point along a given direction and is what
 * ProjectileImpact calls for reflections. Both pass the actual spawn to
 * LightsaberProjectileUtils.spawnProjectile, then queue a command-buffer task that writes
 * StandardPhysicsProvider's private impactConsumer field through a VarHandle resolved once and
 * shared by all calls.
 */
package de.minonix.orbisgalactic.projectile;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.modules.projectile.config.ImpactConsumer;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.minonix.orbisgalactic.lightsaberthrow.LightsaberProjectileUtils;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns projectiles for a shooter using the shooter's current view direction as base.
 */
public final class ProjectileShooter {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Distance along the look direction between the look origin and the spawn point.
     */
    private static final double DEFAULT_MUZZLE_OFFSET = 0.25d;
    private static final double EPS = 1.0e-12;
    private static final Object IMPACT_HANDLE_LOCK = new Object();
    /**
     * Holds the resolved handle, or null after a failed lookup; the done flag makes either result
     * final.
     */
    private static volatile VarHandle IMPACT_CONSUMER_HANDLE;
    private static volatile boolean IMPACT_HANDLE_LOOKUP_DONE = false;

    /**
     * Loads a {@link ProjectileConfig} asset and spawns it from the shooter's crosshair look.
     */
    public static void shoot(
            int weaponDamage,
            @Nonnull String projectileConfigId,
            @Nonnull Ref<EntityStore> shooter,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nullable String impactSfxId,
            @Nullable String impactParticleId,
            float bulletSpread) {

        ProjectileConfig config = ProjectileConfig.getAssetMap().getAsset(projectileConfigId);
        if (config == null) {
            // An unknown id spawns nothing and only logs.
            LOGGER.atWarning().log("Failed to load projectile config: " + projectileConfigId);
            return;
        }

        shootAndReturnRef(
                config.getModel(),
                weaponDamage,
                config,
                shooter,
                commandBuffer,
                impactSfxId,
                impactParticleId,
                bulletSpread);
    }

    /**
     * @param projectile    the model
     * @param shooter       the shooter ref
     * @param commandBuffer the command buffer
     * @param bulletSpread  random spread for projectile direction
     * @return the spawned projectile ref or null
     */
    @Nullable
    public static Ref<EntityStore> shootAndReturnRef(
            @Nonnull Model projectile,
            int weaponDamage,
            @Nonnull ProjectileConfig config,
            @Nonnull Ref<EntityStore> shooter,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nullable String impactSfxId,
            @Nullable String impactParticleId,
            float bulletSpread) {

        ShotFrame frame = ShotFrame.fromLook(TargetUtil.getLook(shooter, commandBuffer));
        // For example, origin (10, 65, 4) with forward (1, 0, 0) gives a spawn point of (10.25,
        // 65, 4).
        Vector3d spawnPos = new Vector3d(frame.origin).add(new Vector3d(frame.forward).mul(DEFAULT_MUZZLE_OFFSET));

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Blank ids count as absent, matching ProjectileImpact's own normalization. When nothing
        // needs overriding, the projectile keeps whatever impact consumer it was spawned with.
        boolean wantsImpactOverride = weaponDamage > 0
                || (impactSfxId != null && !impactSfxId.isBlank())
                || (impactParticleId != null && !impactParticleId.isBlank());

        // The float spread is widened to double; a spread of 0 yields exactly the look direction.
        Vector3d dir = frame.sampleDirection(rng, bulletSpread);
        Ref<EntityStore> projectileRef = LightsaberProjectileUtils.spawnProjectile(
                projectile,
                shooter,
                commandBuffer,
                config,
                new Vector3d(spawnPos),
                dir);
        // A failed spawn returns null and queues no consumer install.
        if (projectileRef == null) return null;

        if (!wantsImpactOverride) {
            return projectileRef;
        }

        installImpactConsumerLater(
                projectileRef,
                projectile,
                weaponDamage,
                config,
                shooter,
                impactSfxId,
                impactParticleId,
                commandBuffer);

        return projectileRef;
    }

    @Nullable
    public static Ref<EntityStore> spawnDirectedProjectile(
            @Nonnull Model projectile,
            int weaponDamage,
            @Nonnull ProjectileConfig config,
            @Nonnull Ref<EntityStore> shooter,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Vector3d spawnPos,
            @Nonnull Vector3d direction,
            @Nullable String impactSfxId,
            @Nullable String impactParticleId) {
        // Copied so the caller's vector is not normalized in place; a zero-length direction spawns
        // nothing.
        Vector3d dir = new Vector3d(direction);
        if (dir.lengthSquared() <= EPS) return null;
        dir.normalize();
        boolean wantsImpactOverride = weaponDamage > 0
                || (impactSfxId != null && !impactSfxId.isBlank())
                || (impactParticleId != null && !impactParticleId.isBlank());

        // Unlike shootAndReturnRef, no muzzle offset is applied: the projectile starts exactly at
        // spawnPos.
        Ref<EntityStore> projectileRef = LightsaberProjectileUtils.spawnProjectile(
                projectile,
                shooter,
                commandBuffer,
                config,
                new Vector3d(spawnPos),
                dir);
        if (projectileRef == null) return null;
        if (!wantsImpactOverride) {
            return projectileRef;
        }
        installImpactConsumerLater(
                projectileRef,
                projectile,
                weaponDamage,
                config,
                shooter,
                impactSfxId,
                impactParticleId,
                commandBuffer);
        return projectileRef;
    }

    @Nullable
    private static VarHandle getImpactConsumerHandle() {
        // Fast path once the lookup has run, whether it succeeded or not.
        if (IMPACT_HANDLE_LOOKUP_DONE) {
            return IMPACT_CONSUMER_HANDLE;
        }
        synchronized (IMPACT_HANDLE_LOCK) {
            if (IMPACT_HANDLE_LOOKUP_DONE) {
                return IMPACT_CONSUMER_HANDLE;
            }
            try {
                // privateLookupIn throws IllegalAccessException when the target class's package is
                // not open to this module; that is logged below.
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(
                        StandardPhysicsProvider.class,
                        MethodHandles.lookup());
                IMPACT_CONSUMER_HANDLE = lookup.findVarHandle(
                        StandardPhysicsProvider.class,
                        "impactConsumer",
                        ImpactConsumer.class);
            } catch (NoSuchFieldException e) {
                LOGGER.atWarning().log("StandardPhysicsProvider has no field 'impactConsumer'");
                IMPACT_CONSUMER_HANDLE = null;
            } catch (IllegalAccessException e) {
                LOGGER.atWarning().log("No access to StandardPhysicsProvider.impactConsumer");
                IMPACT_CONSUMER_HANDLE = null;
            } catch (Throwable t) {
                LOGGER.atWarning().log("Failed to prepare impact consumer injection: " + t.getMessage());
                IMPACT_CONSUMER_HANDLE = null;
            } finally {
                // Set in finally so each failure is logged once and never retried.
                IMPACT_HANDLE_LOOKUP_DONE = true;
            }
            return IMPACT_CONSUMER_HANDLE;
        }
    }

    private static void installImpactConsumerLater(
            @Nonnull Ref<EntityStore> projectileRef,
            @Nonnull Model projectileModel,
            int weaponDamage,
            @Nonnull ProjectileConfig config,
            @Nonnull Ref<EntityStore> shooter,
            @Nullable String impactSfxId,
            @Nullable String impactParticleId,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Deferred: the physics component is looked up when the command buffer runs.
        commandBuffer.run(store -> {
            // A projectile removed before the buffer runs is skipped.
            if (!projectileRef.isValid()) return;
            StandardPhysicsProvider physics = store.getComponent(projectileRef, StandardPhysicsProvider.getComponentType());
            if (physics == null) return;
            // Each projectile gets its own ProjectileImpact holding that shot's damage, shooter
            // and effect ids.
            injectImpactConsumer(
                    physics,
                    new ProjectileImpact(projectileModel, weaponDamage, config, shooter, impactSfxId, impactParticleId));
        });
    }

    private static void injectImpactConsumer(
            @Nonnull StandardPhysicsProvider physics,
            @Nonnull ImpactConsumer consumer) {
        VarHandle handle = getImpactConsumerHandle();
        // Without a handle the projectile keeps its existing consumer; the reason was logged once
        // during lookup.
        if (handle == null) return;
        try {
            // Overwrites whatever consumer the physics provider already held.
            handle.set(physics, consumer);
        } catch (Throwable t) {
            LOGGER.atWarning().log("Failed to install custom impact consumer: " + t.getMessage());
        }
    }

    // world-basis frame from the shooter's look
    private static final class ShotFrame {
        /**
         * Built only by fromLook: origin and forward come from the look, and right and up are unit
         * vectors perpendicular to forward.
         */
        final Vector3d origin;
        final Vector3d forward;
        final Vector3d right;
        final Vector3d up;

        private ShotFrame(Vector3d origin, Vector3d forward, Vector3d right, Vector3d up) {
            this.origin = origin;
            this.forward = forward;
            this.right = right;
            this.up = up;
        }

        static ShotFrame fromLook(@Nonnull Transform look) {
            Vector3d origin = new Vector3d(look.getPosition());
            Vector3d forward = new Vector3d(look.getDirection()).normalize();

            // World-up is used here, independent from camera roll.
            Vector3d worldUp = new Vector3d(0, 1, 0);
            Vector3d right = new Vector3d(forward).cross(worldUp);
            // Looking straight up or down makes forward parallel to world-up, so the cross product
            // vanishes and world X is used instead.
            if (right.lengthSquared() < EPS) {
                // Looking straight up/down -> pick an arbitrary right vector.
                right.set(1, 0, 0);
            } else {
                right.normalize();
            }

            // True perpendicular to forward.
            Vector3d up = new Vector3d(right).cross(forward);
            // Fallback if right and forward still produced a near-zero cross product.
            if (up.lengthSquared() < EPS) {
                up.set(0, 1, 0);
            } else {
                up.normalize();
            }

            return new ShotFrame(origin, forward, right, up);
        }

        Vector3d sampleDirection(@Nonnull ThreadLocalRandom rng, double spread) {
            // Each offset lies in [-spread, spread). With spread 0.05, one axis tilts by at most
            // atan(0.05) ≈ 2.9°, and the sum is renormalized to unit length.
            double dx = (rng.nextDouble() - 0.5d) * 2.0d * spread;
            double dy = (rng.nextDouble() - 0.5d) * 2.0d * spread;
            return new Vector3d(forward)
                    .add(new Vector3d(right).mul(dx))
                    .add(new Vector3d(up).mul(dy))
                    .normalize();
        }
    }
}
