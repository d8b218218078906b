/*
 * Opens the force ability selection menu when the interaction fires while a force focus item is
 * held. firstRun resolves the owning entity's Player and PlayerRef components from its store. If
 * either is missing, or ForceFocusService.isForceFocusItem rejects the held item, it does nothing
 * else. Otherwise it passes both components to ForceFocusService.openSelectionMenu. Every path
 * sets the interaction state to Finished, so the interaction completes in a single run.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.ForceFocusService;

import javax.annotation.Nonnull;

public class InteractionOpenForceAbilityMenu extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionOpenForceAbilityMenu> CODEC;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getOwningEntity();
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        // openSelectionMenu needs both components, so an owning entity that lacks either one ends
        // here.
        if (player == null || playerRef == null) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        if (!ForceFocusService.isForceFocusItem(context.getHeldItem())) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        ForceFocusService.openSelectionMenu(player, playerRef);
        context.getState().state = InteractionState.Finished;
    }

    static {
        // CODEC adds no fields of its own: it inherits SimpleInstantInteraction.CODEC and creates
        // instances with the no-argument constructor.
        BuilderCodec.Builder<InteractionOpenForceAbilityMenu> builder =
                BuilderCodec.builder(
                        InteractionOpenForceAbilityMenu.class,
                        InteractionOpenForceAbilityMenu::new,
                        SimpleInstantInteraction.CODEC);
        CODEC = builder.build();
    }
}
