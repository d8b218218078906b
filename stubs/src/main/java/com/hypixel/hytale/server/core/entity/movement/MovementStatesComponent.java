// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** How the entity moves right now (on ground, ...), as its client or the physics reports it. */
public final class MovementStatesComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(MovementStatesComponent.class, MovementStatesComponent::new);

    @Nonnull
    private MovementStates movementStates = new MovementStates();
    /** The highest y of the feet since the entity left the ground (NaN on the ground); MovementSystem keeps it. */
    private double fallStartY = Double.NaN;

    @Nonnull
    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public MovementStates getMovementStates() {
        return movementStates;
    }

    public void setMovementStates(@Nonnull MovementStates movementStates) {
        this.movementStates = movementStates;
    }

    public double getFallStartY() {
        return fallStartY;
    }

    public void setFallStartY(double fallStartY) {
        this.fallStartY = fallStartY;
    }

    @Override
    public MovementStatesComponent clone() {
        MovementStatesComponent c = new MovementStatesComponent();
        c.movementStates.onGround = movementStates.onGround;
        c.fallStartY = fallStartY;
        return c;
    }
}
