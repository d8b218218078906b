// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Particle effects: recorded on the world (everyone sees it) or on each viewing player. */
public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void spawnParticleEffect(@Nonnull String particleSystemId, @Nonnull Vector3d position, @Nonnull ComponentAccessor<EntityStore> accessor) {
        accessor.getExternalData().getWorld().recordEffect(new World.Effect("particle", particleSystemId, new Vector3d(position)));
    }

    public static void spawnParticleEffect(@Nonnull String particleSystemId, @Nonnull Vector3d position, @Nonnull List<Ref<EntityStore>> viewers,
                                           @Nonnull ComponentAccessor<EntityStore> accessor) {
        for (Ref<EntityStore> viewer : viewers) {
            PlayerRef player = viewer.isValid() ? accessor.getComponent(viewer, PlayerRef.getComponentType()) : null;
            if (player != null) player.recordEffect(new World.Effect("particle", particleSystemId, new Vector3d(position)));
        }
    }
}
