/*
 * Tracks, per player UUID, the boss health HUD that was set as that player's custom HUD. Health
 * updates go to every tracked HUD, and removal resets a player's HUD only when it is still the one
 * tracked here. initialize empties the map. addBossHealthHud records the HUD before setting it as
 * the custom HUD. removeBossHealthHud drops the entry and may reset the HUD, while
 * clearCachedBossHealthHud drops the entry and leaves whatever HUD the player has.
 */
package de.minonix.orbisgalactic.hud;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.ui.BossHealthHud;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the boss health HUD that each player is shown.
 */
public class PlayerHudManager {
    /**
     * Concurrent map keyed by player UUID, holding at most one HUD per player.
     */
    private final Map<UUID, BossHealthHud> bossHealthHuds = new ConcurrentHashMap<>();

    public void initialize() {
        // Only forgets entries; no player's HUD is reset here.
        this.bossHealthHuds.clear();
    }

    /**
     * Shows the boss health HUD to the player unless it is shown already.
     */
    public void addBossHealthHud(
            @Nonnull String bossName,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        if (!playerRef.isValid()) {
            return;
        }
        PlayerRef player = accessor.getComponent(playerRef, PlayerRef.getComponentType());
        Player playerComponent = accessor.getComponent(playerRef, Player.getComponentType());
        // An existing entry makes a repeat call do nothing, even when a different bossName is
        // passed.
        if (player == null || playerComponent == null || this.bossHealthHuds.containsKey(player.getUuid())) {
            return;
        }

        BossHealthHud hud = new BossHealthHud(player, bossName);
        this.bossHealthHuds.put(player.getUuid(), hud);
        playerComponent.getHudManager().setCustomHud(player, hud);
    }

    /**
     * Every tracked HUD receives the same percentage, whichever boss it was created for.
     */
    public void updateBossHealth(float percentage) {
        for (BossHealthHud hud : this.bossHealthHuds.values()) {
            hud.updateHealth(percentage);
        }
    }

    public void removeBossHealthHud(@Nullable Ref<EntityStore> playerRef, @Nonnull ComponentAccessor<EntityStore> accessor) {
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        PlayerRef player = accessor.getComponent(playerRef, PlayerRef.getComponentType());
        if (player == null) {
            return;
        }
        // The entry is removed before the Player lookup, so the map is cleaned even when that
        // component is gone.
        BossHealthHud hud = this.bossHealthHuds.remove(player.getUuid());
        Player playerComponent = accessor.getComponent(playerRef, Player.getComponentType());
        // The identity check leaves alone any custom HUD that something else set after this one.
        if (hud != null && playerComponent != null && playerComponent.getHudManager().getCustomHud() == hud) {
            playerComponent.getHudManager().resetHud(player);
        }
    }

    /**
     * Forgets the player's boss health HUD, so that the next add shows it again.
     */
    public void clearCachedBossHealthHud(@Nonnull Ref<EntityStore> playerRef, @Nonnull Store<EntityStore> store) {
        if (!playerRef.isValid()) {
            return;
        }
        PlayerRef player = store.getComponent(playerRef, PlayerRef.getComponentType());
        if (player != null) {
            this.bossHealthHuds.remove(player.getUuid());
        }
    }
}
