/*
 * Runs a Force power from the player's active utility item on the interaction's first run. It
 * reads the item from the owning entity's utility inventory and accepts it only if the item's
 * expanded tags include "ForceFocus". It then takes the item's "Force_Power" interaction variable
 * as the key of a RootInteraction and executes that interaction in the same context. Items without
 * the tag simply finish the interaction. A missing utility item or a missing power variable
 * returns without changing the interaction state.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class InteractionTriggerForcePower extends SimpleInstantInteraction {
    /**
     * The codec adds no fields of its own, so all configuration comes from the
     * SimpleInstantInteraction codec it extends.
     */
    public static final @Nonnull BuilderCodec<InteractionTriggerForcePower> CODEC =
            BuilderCodec.builder(
                    InteractionTriggerForcePower.class,
                    InteractionTriggerForcePower::new,
                    SimpleInstantInteraction.CODEC
            ).build();

    /**
     * Passes straight to the parent; the Force power is triggered in firstRun.
     */
    @Override
    protected void simulateFirstRun(@NonNullDecl InteractionType type, @NonNullDecl InteractionContext context, @NonNullDecl CooldownHandler cooldownHandler) {
        super.simulateFirstRun(type, context, cooldownHandler);
    }

    @Override
    protected void firstRun(
            @NonNullDecl InteractionType interactionType,
            @NonNullDecl InteractionContext context,
            @NonNullDecl CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> cmdBuffer = context.getCommandBuffer();
        assert cmdBuffer != null;
        Ref<EntityStore> playerRef = context.getOwningEntity();
        Player player = playerRef.getStore().getComponent(playerRef, Player.getComponentType());
        assert player != null;

        InventoryComponent.Utility utility = playerRef.getStore().getComponent(playerRef, InventoryComponent.Utility.getComponentType());
        // An entity without a utility inventory component is treated the same as one with no
        // active utility item.
        ItemStack utilItem = (utility != null) ? utility.getActiveItem() : null;


        // Returns early without setting the state to Finished, unlike the non-focus branch below.
        if(utilItem == null){
            return;
        }

        Item item = utilItem.getItem();
        // The tag index is resolved by name on every run, and membership is checked against the
        // item's expanded tag indexes.
        int forceFocusTagIndex = AssetRegistry.getOrCreateTagIndex("ForceFocus");
        if (item.getData() != null && item.getData().getExpandedTagIndexes().contains(forceFocusTagIndex)) {
            // The power is named by the item asset itself, so different focus items can trigger
            // different root interactions through this one interaction.
            String power = item.getInteractionVars().get("Force_Power");
            if(power == null){
                return;
            }

            // The state is set to Finished both before and after execute, so the context ends
            // Finished whatever state the executed interaction leaves behind.
            context.getState().state = InteractionState.Finished;
            // The asset key is the raw value of the "Force_Power" variable.
            RootInteraction interaction = RootInteraction.getAssetMap().getAsset(power);

            assert interaction != null;

            context.execute(interaction);
            context.getState().state = InteractionState.Finished;
        } else {
            // Items without the focus tag end the interaction at once with no effect.
            context.getState().state = InteractionState.Finished;
        }
    }
}
