// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import org.joml.Vector3d;

/** Where the entity is (feet position) and how its body is turned; both are live, mutable objects. */
public final class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, TransformComponent::new);

    private final Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent() {
        this(new Vector3d(), new Rotation3f());
    }

    public TransformComponent(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    @Nonnull
    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(@Nonnull Vector3d position) {
        this.position.set(position);
    }

    @Nonnull
    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(@Nonnull Rotation3f rotation) {
        this.rotation.set(rotation);
    }

    @Override
    public TransformComponent clone() {
        return new TransformComponent(position, rotation);
    }

    @Override
    public String toString() {
        return "Transform[" + position + " " + rotation + "]";
    }
}
