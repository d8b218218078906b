/*
 * Instant interaction that opens the dismissable galactic trade page for whoever triggers it.
 * Opening is delegated to InteractionOpenBountyBoard's page helper, given a factory from PlayerRef
 * to page. CODEC declares no fields beyond SimpleInstantInteraction's.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import de.minonix.orbisgalactic.ui.trading.GalacticTradeUI;

import javax.annotation.Nonnull;

public final class GalacticTradeInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<GalacticTradeInteraction> CODEC =
            BuilderCodec.builder(GalacticTradeInteraction.class, GalacticTradeInteraction::new, SimpleInstantInteraction.CODEC)
                    .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // All of the work happens on the first run.
        InteractionOpenBountyBoard.openCustomPage(context, playerRef -> new GalacticTradeUI(playerRef, CustomPageLifetime.CanDismiss));
    }
}
