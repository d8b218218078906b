// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * A quarter turn about the y axis, counter-clockwise seen from above (as Rotation's yaw: north turns west at 90).
 * A filler value packs a cell's offset from its block's origin cell as x | y << 5 | z << 10, 5-bit two's complement each.
 */
public enum PrefabRotation {
    ROTATION_0(Rotation.None),
    ROTATION_90(Rotation.Ninety),
    ROTATION_180(Rotation.OneEighty),
    ROTATION_270(Rotation.TwoSeventy);

    private final Rotation rotation;

    PrefabRotation(@Nonnull Rotation rotation) {
        this.rotation = rotation;
    }

    /** In radians. */
    public float getYaw() {
        return (float) Math.toRadians(this.rotation.getDegrees());
    }

    public int rotateX(int x, int z) {
        return switch (this) {
            case ROTATION_0 -> x;
            case ROTATION_90 -> z;
            case ROTATION_180 -> -x;
            case ROTATION_270 -> -z;
        };
    }

    public int rotateZ(int x, int z) {
        return switch (this) {
            case ROTATION_0 -> z;
            case ROTATION_90 -> -x;
            case ROTATION_180 -> -z;
            case ROTATION_270 -> x;
        };
    }

    /** Turns the vector in place. */
    public void rotate(@Nonnull Vector3d v) {
        double x = v.x;
        double z = v.z;
        switch (this) {
            case ROTATION_0 -> {
            }
            case ROTATION_90 -> v.set(z, v.y, -x);
            case ROTATION_180 -> v.set(-x, v.y, -z);
            case ROTATION_270 -> v.set(-z, v.y, x);
        }
    }

    /** The block rotation index turned by this rotation (its yaw gains this turn). */
    public int getRotation(int rotationIndex) {
        RotationTuple t = RotationTuple.get(rotationIndex);
        return RotationTuple.index(t.yaw().add(this.rotation), t.pitch(), t.roll());
    }

    /** The filler offset turned by this rotation. */
    public int getFiller(int filler) {
        int x = (filler << 27) >> 27;
        int y = (filler << 22) >> 27;
        int z = (filler << 17) >> 27;
        return (this.rotateX(x, z) & 31) | (y & 31) << 5 | (this.rotateZ(x, z) & 31) << 10;
    }
}
