// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** Where a generator would report its timings; the stand-in's generators report none. */
public class WorldGenTimingsCollector {
}
