// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Sounds: 2D ones to one player or to the whole world, 3D ones at a place in the world; each is recorded there. */
public final class SoundUtil {
    private SoundUtil() {
    }

    @Nonnull
    private static String id(int soundEventIndex, @Nonnull SoundCategory category) {
        SoundEvent sound = SoundEvent.getAssetMap().getAsset(soundEventIndex);
        return (sound != null ? sound.getId() : "#" + soundEventIndex) + " (" + category + ")";
    }

    public static void playSoundEvent2d(@Nonnull Ref<EntityStore> playerRef, int soundEventIndex, @Nonnull SoundCategory category,
                                        @Nonnull ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = accessor.getComponent(playerRef, PlayerRef.getComponentType());
        if (player != null) player.recordEffect(new World.Effect("sound2d", id(soundEventIndex, category), null));
    }

    public static void playSoundEvent2d(int soundEventIndex, @Nonnull SoundCategory category, float volume, float pitch,
                                        @Nonnull ComponentAccessor<EntityStore> accessor) {
        accessor.getExternalData().getWorld().recordEffect(new World.Effect("sound2d", id(soundEventIndex, category), null));
    }

    public static void playSoundEvent3d(int soundEventIndex, @Nonnull SoundCategory category, @Nonnull Vector3d position,
                                        @Nonnull ComponentAccessor<EntityStore> accessor) {
        accessor.getExternalData().getWorld().recordEffect(new World.Effect("sound3d", id(soundEventIndex, category), new Vector3d(position)));
    }

    public static void playSoundEvent3d(int soundEventIndex, @Nonnull SoundCategory category, double x, double y, double z,
                                        @Nonnull ComponentAccessor<EntityStore> accessor) {
        playSoundEvent3d(soundEventIndex, category, new Vector3d(x, y, z), accessor);
    }
}
