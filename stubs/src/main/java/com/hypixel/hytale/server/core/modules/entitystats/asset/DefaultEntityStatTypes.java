// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;

/** Indexes of the host's own stat types in the EntityStatsModule registry. */
public final class DefaultEntityStatTypes {
    private DefaultEntityStatTypes() {
    }

    public static int getHealth() { return EntityStatsModule.getStatIndex("Health"); }

    public static int getStamina() { return EntityStatsModule.getStatIndex("Stamina"); }
}
