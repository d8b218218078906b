// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.collision;

import javax.annotation.Nonnull;
import org.joml.Vector3d;

/** Axis-aligned box relative to an entity's position (the type of BoundingBox.getBoundingBox()). */
public final class Box implements Cloneable {
    public final Vector3d min;
    public final Vector3d max;

    public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.min = new Vector3d(minX, minY, minZ);
        this.max = new Vector3d(maxX, maxY, maxZ);
    }

    public Box(@Nonnull Vector3d min, @Nonnull Vector3d max) {
        this(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /** Scales the box about the origin in place and returns it. */
    @Nonnull
    public Box scale(float factor) {
        min.mul(factor);
        max.mul(factor);
        return this;
    }

    @Override
    public Box clone() {
        return new Box(min, max);
    }

    @Override
    public String toString() {
        return "Box[" + min + " .. " + max + "]";
    }
}
