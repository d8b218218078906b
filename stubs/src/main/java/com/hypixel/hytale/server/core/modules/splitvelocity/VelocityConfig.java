// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.splitvelocity;

/** Tuning of how a velocity instruction is applied; the stand-in applies instructions as they are. */
public class VelocityConfig {
    public VelocityConfig() {
    }
}
