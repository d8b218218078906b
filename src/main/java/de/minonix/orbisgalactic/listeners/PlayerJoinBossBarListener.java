/*
 * Gives each connecting player their boss bar by scheduling four delayed passes, at 1, 3, 6 and 10
 * seconds, that run on the world's own executor and ask the boss fight manager to sync the bar for
 * that player. Only the first pass also clears the cached boss health HUD, so the later passes
 * rebuild it. Calling register hooks the handler into the global event bus.
 */
package de.minonix.orbisgalactic.listeners;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.bossfight.BossFightManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class PlayerJoinBossBarListener {
    /**
     * Seconds after connect for each pass; the first entry also triggers the HUD cache clear, so
     * its position matters.
     */
    private static final int[] RESYNC_DELAYS_SECONDS = new int[]{1, 3, 6, 10};

    private PlayerJoinBossBarListener() {}

    public static void register() {
        HytaleServer.get().getEventBus().registerGlobal(PlayerConnectEvent.class, PlayerJoinBossBarListener::onPlayerConnect);
    }

    private static void onPlayerConnect(PlayerConnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        World world = event.getWorld();
        // Without a player or a world there is nothing to schedule.
        if (playerRef == null || world == null) {
            return;
        }

        for (int delaySeconds : RESYNC_DELAYS_SECONDS) {
            // An empty task on a delayed executor acts as a timer, so the event thread never
            // blocks while waiting.
            CompletableFuture.runAsync(() -> {},
                            CompletableFuture.delayedExecutor(delaySeconds, TimeUnit.SECONDS))
                    .thenRun(() -> {
                        // Skips the pass if the world stopped during the delay.
                        if (!world.isAlive()) {
                            return;
                        }
                        // Entity store access is moved onto the world's executor.
                        world.execute(() -> {
                            var entityRef = playerRef.getReference();
                            // The player may have left before the delay ran out.
                            if (entityRef == null || !entityRef.isValid()) {
                                return;
                            }

                            Store<EntityStore> store = world.getEntityStore().getStore();

                            // Only the first resync drops the cached boss HUD state
                            if (delaySeconds == RESYNC_DELAYS_SECONDS[0]) {
                                Main.get().getPlayerHudManager().clearCachedBossHealthHud(entityRef, store);
                            }

                            BossFightManager.get().syncBossBarForPlayer(entityRef, store, store);
                        });
                    });
        }
    }
}
