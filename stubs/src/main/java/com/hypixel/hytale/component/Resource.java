// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

/** One object per store (time, spatial indexes, ...), created on first use from its ResourceType. */
public interface Resource<ECS_TYPE> {
}
