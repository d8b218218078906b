// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

/** An entity that lives: it has stats (EntityStatMap) and can take damage and die. */
public abstract class LivingEntity extends Entity {
    @Override
    public abstract LivingEntity clone();
}
