// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nonnull;

/** A block's rotation; its index (stored per block) is yaw + 4 * pitch + 16 * roll. */
public record RotationTuple(@Nonnull Rotation yaw, @Nonnull Rotation pitch, @Nonnull Rotation roll) {
    public static int index(@Nonnull Rotation yaw, @Nonnull Rotation pitch, @Nonnull Rotation roll) {
        return yaw.ordinal() + 4 * pitch.ordinal() + 16 * roll.ordinal();
    }

    @Nonnull
    public static RotationTuple get(int index) {
        if (index < 0 || index >= 64) throw new IllegalArgumentException("No rotation index " + index);
        Rotation[] r = Rotation.values();
        return new RotationTuple(r[index & 3], r[(index >> 2) & 3], r[(index >> 4) & 3]);
    }

    public int index() {
        return index(yaw, pitch, roll);
    }
}
