/*
 * Opens the bounty selector UI page for the player who owns the interaction. firstRun delegates to
 * openCustomPage, which accepts any page factory and is package-visible. It checks the owning ref
 * and the Player and PlayerRef components, and fails the interaction if any is missing. Otherwise
 * it schedules the page opening on the player's world and marks the interaction Finished at once.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.ui.BountySelectorPage;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.Nonnull;

public final class InteractionOpenBountyBoard extends SimpleInstantInteraction {

    /**
     * Adds no keys of its own; only the base interaction fields are decoded.
     */
    public static final BuilderCodec<InteractionOpenBountyBoard> CODEC =
            BuilderCodec.builder(InteractionOpenBountyBoard.class, InteractionOpenBountyBoard::new, SimpleInstantInteraction.CODEC)
                    .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        openCustomPage(context, BountySelectorPage::new);
    }

    static void openCustomPage(@Nonnull InteractionContext context, @Nonnull Function<PlayerRef, InteractiveCustomUIPage<?>> pageFactory) {
        Ref<EntityStore> ref = context.getOwningEntity();
        if (ref == null || !ref.isValid()) {
            interactionFailed(context);
            return;
        }

        // Components are read straight from the ref's store, not through a command buffer.
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null) {
            interactionFailed(context);
            return;
        }

        // The world serves as the executor, so page construction by pageFactory and the opening
        // both run as a task on the world rather than inline here.
        CompletableFuture.runAsync(() -> player.getPageManager().openCustomPage(
                playerRef.getReference(),
                playerRef.getReference().getStore(),
                pageFactory.apply(playerRef)
        ), player.getWorld());

        // Set before the scheduled task runs, so a failure while opening the page does not change
        // this state.
        context.getState().state = InteractionState.Finished;
    }

    /**
     * Marks both server and, when present, client state Failed.
     */
    private static void interactionFailed(@Nonnull InteractionContext context) {
        context.getState().state = InteractionState.Failed;
        if (context.getClientState() != null) {
            context.getClientState().state = InteractionState.Failed;
        }
    }
}
