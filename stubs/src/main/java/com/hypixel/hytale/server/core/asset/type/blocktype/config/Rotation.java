// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/** A quarter-turn rotation about one axis. */
public enum Rotation {
    None, Ninety, OneEighty, TwoSeventy;

    public int getDegrees() {
        return ordinal() * 90;
    }

    @Nonnull
    public Rotation add(@Nonnull Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /** As a yaw: the direction that a block facing north (0, 0, -1) faces after this turn (counter-clockwise from above). */
    @Nonnull
    public Vector3i getAxisDirection() {
        return switch (this) {
            case None -> new Vector3i(0, 0, -1);
            case Ninety -> new Vector3i(-1, 0, 0);
            case OneEighty -> new Vector3i(0, 0, 1);
            case TwoSeventy -> new Vector3i(1, 0, 0);
        };
    }
}
