// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Environment asset index per column (x, z) of the section; y does not matter. */
public class EnvironmentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, EnvironmentSection> TYPE = ChunkStore.REGISTRY.registerComponent(EnvironmentSection.class, EnvironmentSection::new);

    private final int[] environments = new int[32 * 32];

    public static ComponentType<ChunkStore, EnvironmentSection> getComponentType() {
        return TYPE;
    }

    public int get(int x, int y, int z) {
        return this.environments[((z & 31) << 5) | (x & 31)];
    }

    public void set(int x, int z, int environment) {
        this.environments[((z & 31) << 5) | (x & 31)] = environment;
    }

    @Override
    public EnvironmentSection clone() {
        EnvironmentSection copy = new EnvironmentSection();
        System.arraycopy(this.environments, 0, copy.environments, 0, this.environments.length);
        return copy;
    }
}
