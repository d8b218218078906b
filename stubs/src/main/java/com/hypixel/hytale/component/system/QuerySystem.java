// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

import javax.annotation.Nullable;

/** A system that works on the entities its query matches (a null query matches every entity). */
public interface QuerySystem<ECS_TYPE> extends ISystem<ECS_TYPE> {
    @Nullable
    Query<ECS_TYPE> getQuery();
}
