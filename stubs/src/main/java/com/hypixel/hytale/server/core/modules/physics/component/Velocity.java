// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.modules.splitvelocity.VelocityConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

/** The entity's velocity in blocks per second (live vector) and the instructions that changed it. */
public final class Velocity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Velocity> TYPE =
            EntityStore.REGISTRY.registerComponent(Velocity.class, Velocity::new);

    /** A change asked for through addInstruction, kept so that a run can read it back. */
    public record Instruction(@Nonnull Vector3d velocity, @Nullable VelocityConfig config, @Nonnull ChangeVelocityType type) {
    }

    private final Vector3d velocity;
    private final List<Instruction> instructions = new ArrayList<>();

    public Velocity() {
        this(new Vector3d());
    }

    public Velocity(@Nonnull Vector3d velocity) {
        this.velocity = new Vector3d(velocity);
    }

    @Nonnull
    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public Vector3d getVelocity() {
        return velocity;
    }

    public void set(@Nonnull Vector3d v) {
        velocity.set(v);
    }

    public void set(double x, double y, double z) {
        velocity.set(x, y, z);
    }

    public void setZero() {
        velocity.zero();
    }

    /** Applies the change now (Set replaces the velocity, any other type adds to it) and records it. */
    public void addInstruction(@Nonnull Vector3d v, @Nullable VelocityConfig config, @Nonnull ChangeVelocityType type) {
        Vector3d copy = new Vector3d(v);
        instructions.add(new Instruction(copy, config, type));
        if (type == ChangeVelocityType.Set) velocity.set(copy);
        else velocity.add(copy);
    }

    @Nonnull
    public List<Instruction> getInstructions() {
        return instructions;
    }

    @Override
    public Velocity clone() {
        Velocity c = new Velocity(velocity);
        c.instructions.addAll(instructions);
        return c;
    }

    @Override
    public String toString() {
        return "Velocity" + velocity;
    }
}
