// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.math.vector;

import javax.annotation.Nonnull;
import org.joml.Vector3d;

/**
 * A position and a rotation. Direction convention of the stand-in: yaw 0 and pitch 0 look towards -Z,
 * positive yaw turns towards -X, positive pitch looks up.
 */
public class Transform implements Cloneable {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform() {
        this(new Vector3d(), new Rotation3f());
    }

    public Transform(@Nonnull Vector3d position) {
        this(position, new Rotation3f());
    }

    public Transform(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public Transform(double x, double y, double z, float pitch, float yaw, float roll) {
        this(new Vector3d(x, y, z), new Rotation3f(pitch, yaw, roll));
    }

    @Nonnull
    public Vector3d getPosition() {
        return this.position;
    }

    @Nonnull
    public Rotation3f getRotation() {
        return this.rotation;
    }

    public void setPosition(@Nonnull Vector3d position) {
        this.position.set(position);
    }

    public void setRotation(@Nonnull Rotation3f rotation) {
        this.rotation.set(rotation);
    }

    /** Unit vector the rotation looks along. */
    @Nonnull
    public Vector3d getDirection() {
        return getDirection(this.rotation.pitch(), this.rotation.yaw());
    }

    @Nonnull
    public static Vector3d getDirection(float pitch, float yaw) {
        double cosPitch = Math.cos(pitch);
        return new Vector3d(-Math.sin(yaw) * cosPitch, Math.sin(pitch), -Math.cos(yaw) * cosPitch);
    }

    @Nonnull
    @Override
    public Transform clone() {
        return new Transform(this.position, this.rotation);
    }

    @Override
    public String toString() {
        return "Transform{" + this.position + ", " + this.rotation + "}";
    }
}
