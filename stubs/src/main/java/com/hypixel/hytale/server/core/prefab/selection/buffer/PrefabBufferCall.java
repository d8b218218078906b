// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.hypixel.hytale.math.util.FastRandom;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import javax.annotation.Nonnull;

/** One pass over a prefab buffer: its random source and the rotation it is placed with. */
public class PrefabBufferCall {
    private final FastRandom random;
    private final PrefabRotation rotation;

    public PrefabBufferCall(@Nonnull FastRandom random, @Nonnull PrefabRotation rotation) {
        this.random = random;
        this.rotation = rotation;
    }

    @Nonnull
    public FastRandom getRandom() {
        return this.random;
    }

    @Nonnull
    public PrefabRotation getRotation() {
        return this.rotation;
    }
}
