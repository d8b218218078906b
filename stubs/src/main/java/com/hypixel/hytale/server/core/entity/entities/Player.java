// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/**
 * The player entity component: its page and HUD managers and saved config data. A copy (clone, e.g. when the player
 * moves to another world) shares them, as they belong to the player and not to one entity.
 */
public class Player extends LivingEntity {
    private static final ComponentType<EntityStore, Player> TYPE = EntityStore.REGISTRY.registerComponent(Player.class, Player::new);

    static {
        Entity.trackReferences(TYPE);
    }

    private final PageManager pageManager;
    private final HudManager hudManager;
    private final PlayerConfigData playerConfigData;

    public Player() {
        this(new PageManager(), new HudManager(), new PlayerConfigData());
    }

    private Player(@Nonnull PageManager pageManager, @Nonnull HudManager hudManager, @Nonnull PlayerConfigData playerConfigData) {
        this.pageManager = pageManager;
        this.hudManager = hudManager;
        this.playerConfigData = playerConfigData;
    }

    @Nonnull
    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public PageManager getPageManager() {
        return pageManager;
    }

    @Nonnull
    public HudManager getHudManager() {
        return hudManager;
    }

    @Nonnull
    public PlayerConfigData getPlayerConfigData() {
        return playerConfigData;
    }

    /** Stops the player's movement (the velocity becomes zero). */
    public void resetVelocity(@Nonnull Velocity velocity) {
        velocity.setZero();
    }

    /** Adds the stack to the entity's hotbar, then storage, then backpack; the transaction holds what did not fit. */
    @Nonnull
    public static ItemStackTransaction giveItem(@Nonnull ItemStack stack, @Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        return InventoryComponent.getCombined(accessor, ref, InventoryComponent.HOTBAR_STORAGE_BACKPACK).addItemStack(stack);
    }

    @Override
    public Player clone() {
        Player copy = new Player(pageManager, hudManager, playerConfigData);
        copy.setReference(getReference());
        return copy;
    }

    @Override
    public String toString() {
        return "Player[" + getReference() + "]";
    }
}
