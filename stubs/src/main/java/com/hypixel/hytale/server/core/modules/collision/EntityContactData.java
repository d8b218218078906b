// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import org.joml.Vector3d;

/** One entity met by a swept box: which entity, where, and at which fraction of the move. */
public final class EntityContactData {
    private final Ref<EntityStore> entityReference;
    private final Vector3d collisionPoint;
    private final double collisionStart;

    public EntityContactData(@Nonnull Ref<EntityStore> entityReference, @Nonnull Vector3d collisionPoint, double collisionStart) {
        this.entityReference = entityReference;
        this.collisionPoint = collisionPoint;
        this.collisionStart = collisionStart;
    }

    @Nonnull
    public Ref<EntityStore> getEntityReference() { return entityReference; }

    @Nonnull
    public Vector3d getCollisionPoint() { return collisionPoint; }

    public double getCollisionStart() { return collisionStart; }
}
