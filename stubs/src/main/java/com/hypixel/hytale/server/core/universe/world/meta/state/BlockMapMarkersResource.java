// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.meta.state;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/** The map markers that blocks put on a world's map. */
public class BlockMapMarkersResource implements Resource<ChunkStore> {
    private static final ResourceType<ChunkStore, BlockMapMarkersResource> TYPE = ChunkStore.REGISTRY.registerResource(BlockMapMarkersResource.class, BlockMapMarkersResource::new);

    public record Marker(Vector3i position, String name, String icon) {
    }

    private final List<Marker> markers = new ArrayList<>();

    public static ResourceType<ChunkStore, BlockMapMarkersResource> getResourceType() {
        return TYPE;
    }

    public synchronized void addMarker(@Nonnull Vector3i position, @Nonnull String name, @Nonnull String icon) {
        this.markers.add(new Marker(new Vector3i(position), name, icon));
    }

    @Nonnull
    public synchronized List<Marker> getMarkers() {
        return List.copyOf(this.markers);
    }
}
