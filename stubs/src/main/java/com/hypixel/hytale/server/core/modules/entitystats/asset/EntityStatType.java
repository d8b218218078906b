// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import javax.annotation.Nonnull;

/** A stat kind with its base bounds and the value a new entity starts with. */
public record EntityStatType(@Nonnull String id, float min, float max, float initialValue) {
}
