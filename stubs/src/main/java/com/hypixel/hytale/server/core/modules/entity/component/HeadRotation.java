// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** Where the entity's head looks (pitch and yaw in radians); TargetUtil.getLook reads it. */
public final class HeadRotation implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HeadRotation> TYPE =
            EntityStore.REGISTRY.registerComponent(HeadRotation.class, HeadRotation::new);

    private final Rotation3f rotation;

    public HeadRotation() {
        this(new Rotation3f());
    }

    public HeadRotation(@Nonnull Rotation3f rotation) {
        this.rotation = new Rotation3f(rotation);
    }

    @Nonnull
    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(@Nonnull Rotation3f rotation) {
        this.rotation.set(rotation);
    }

    @Override
    public HeadRotation clone() {
        return new HeadRotation(rotation);
    }
}
