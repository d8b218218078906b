/*
 * Supplies an NPC action that opens a dismissable galactic trade page for the entity the NPC is
 * acting on, if that entity is a player. build returns a method reference, so each run of the
 * action calls openBarterShop with the NPC ref, its role, the target and a component accessor. The
 * boolean result reports whether a page was opened.
 */
package de.minonix.orbisgalactic.barter;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;

import de.minonix.orbisgalactic.ui.trading.GalacticTradeUI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * NPC action "OpenOrbisBarterShop": opens the galactic trade page for the player who interacts with the NPC.
 */
public class BuilderActionOpenOrbisBarterShop extends BuilderActionBase {

    @Nonnull
    @Override
    public Action build(@Nonnull BuilderSupport support) {
        return BuilderActionOpenOrbisBarterShop::openBarterShop;
    }

    private static boolean openBarterShop(
            @Nonnull Ref<EntityStore> npcRef,
            @Nonnull Role role,
            @Nullable Ref<EntityStore> target,
            @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        // A missing or stale target returns false before any component lookup.
        if (target == null || !target.isValid()) {
            return false;
        }

        Player player = accessor.getComponent(target, Player.getComponentType());
        PlayerRef playerRef = accessor.getComponent(target, PlayerRef.getComponentType());
        // Both components are needed: Player supplies the page manager and PlayerRef is handed to
        // the trade page. A non-player target, such as another NPC, has no Player component and
        // returns false.
        if (player == null || playerRef == null) {
            return false;
        }

        // The page is opened against the target's own store, not the accessor passed in.
        player.getPageManager().openCustomPage(target, target.getStore(), new GalacticTradeUI(playerRef, CustomPageLifetime.CanDismiss));
        return true;
    }
}
