package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.ui.trading.GalacticTradeUI;

import java.util.concurrent.CompletableFuture;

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
        Ref<EntityStore> ref = context.getOwningEntity();
        if (ref == null || !ref.isValid()) {
            interactionFailed(context);
            return;
        }

        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null) {
            interactionFailed(context);
            return;
        }

        CompletableFuture.runAsync(() -> player.getPageManager().openCustomPage(
                playerRef.getReference(),
                playerRef.getReference().getStore(),
                new GalacticTradeUI(playerRef, CustomPageLifetime.CanDismiss)
        ), player.getWorld());

        context.getState().state = InteractionState.Finished;
    }

    private static void interactionFailed(@Nonnull InteractionContext context) {
        context.getState().state = InteractionState.Failed;
        if (context.getClientState() != null) {
            context.getClientState().state = InteractionState.Failed;
        }
    }
}
