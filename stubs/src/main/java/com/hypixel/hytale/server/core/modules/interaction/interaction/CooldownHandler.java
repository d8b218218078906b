// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** An entity's interaction cooldowns by id, as times in milliseconds until which they run. */
public class CooldownHandler {
    private final Map<String, Long> until = new HashMap<>();

    public synchronized boolean isOnCooldown(@Nonnull String id) {
        Long end = until.get(id);
        return end != null && end > System.currentTimeMillis();
    }

    public synchronized void startCooldown(@Nonnull String id, float seconds) {
        until.put(id, System.currentTimeMillis() + (long) (seconds * 1000));
    }
}
