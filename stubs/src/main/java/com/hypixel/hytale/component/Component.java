// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import javax.annotation.Nullable;

/** A piece of data attached to an entity in a store of kind ECS_TYPE. */
public interface Component<ECS_TYPE> extends Cloneable {
    @Nullable
    Component<ECS_TYPE> clone();
}
