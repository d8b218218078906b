// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.Resource;

import javax.annotation.Nonnull;

/** A store's spatial index of values of type T (e.g. item entity refs); the owning module's system refills it each tick. */
public class SpatialResource<T, ECS_TYPE> implements Resource<ECS_TYPE> {
    private final SpatialStructure<T> spatialStructure = new SpatialStructure<>();

    @Nonnull
    public SpatialStructure<T> getSpatialStructure() {
        return this.spatialStructure;
    }
}
