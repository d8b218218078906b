// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.collision.EntityRefCollisionProvider;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A projectile's physics state, moved by StandardPhysicsTickSystem while ACTIVE. On a hit the projectile stops
 * (INACTIVE) and impactConsumer is called (it may set ACTIVE again); without one, the default impact applies.
 */
public class StandardPhysicsProvider implements Component<EntityStore> {
    private static final ComponentType<EntityStore, StandardPhysicsProvider> TYPE =
            EntityStore.REGISTRY.registerComponent(StandardPhysicsProvider.class, () -> new StandardPhysicsProvider(null, null));

    static {
        ProjectileModule.get();
    }

    public enum STATE { ACTIVE, RESTING, INACTIVE }

    @Nullable
    private final ProjectileConfig config;
    @Nullable
    private final Ref<EntityStore> shooter;
    /** Replaced by callers through reflection (no setter), so it is neither final nor public. */
    @Nullable
    private ImpactConsumer impactConsumer;
    /** Whether the projectile collides with entities; changed through reflection as well. */
    private boolean provideCharacterCollisions = true;
    @Nonnull
    private STATE state = STATE.ACTIVE;
    private final EntityRefCollisionProvider entityCollisionProvider = new EntityRefCollisionProvider();
    private double age;

    public StandardPhysicsProvider(@Nullable ProjectileConfig config, @Nullable Ref<EntityStore> shooter) {
        this.config = config;
        this.shooter = shooter;
    }

    @Nonnull
    public static ComponentType<EntityStore, StandardPhysicsProvider> getComponentType() {
        return TYPE;
    }

    @Nullable
    public ProjectileConfig getConfig() { return config; }

    @Nullable
    public Ref<EntityStore> getShooter() { return shooter; }

    @Nullable
    public ImpactConsumer getImpactConsumer() { return impactConsumer; }

    public boolean isProvideCharacterCollisions() { return provideCharacterCollisions; }

    @Nonnull
    public STATE getState() { return state; }

    public void setState(@Nonnull STATE state) { this.state = state; }

    @Nonnull
    public EntityRefCollisionProvider getEntityCollisionProvider() { return entityCollisionProvider; }

    public double getAge() { return age; }

    public void setAge(double age) { this.age = age; }

    @Override
    public StandardPhysicsProvider clone() {
        StandardPhysicsProvider c = new StandardPhysicsProvider(config, shooter);
        c.impactConsumer = impactConsumer;
        c.provideCharacterCollisions = provideCharacterCollisions;
        c.state = state;
        c.age = age;
        return c;
    }
}
