/*
 * Switches a held double lightsaber between two item states. firstRun pulls the held stack, its
 * container and its slot from the InteractionContext, and returns early if any of them is missing
 * or the item lacks the DoubleLightsaberItem tag. The new stack keeps the old durability and
 * replaces the stack in the same slot. It also becomes the context's held item, and the
 * interaction is marked Finished.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public class InteractionDoubleSaberSwitch extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionDoubleSaberSwitch> CODEC;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        ItemStack inHand = context.getHeldItem();
        if (inHand == null)
            return;

        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItemContainer == null)
            return;

        byte heldItemSlot = context.getHeldItemSlot();
        // A negative slot index means there is no slot to write the switched stack back into, so
        // nothing is changed.
        if (heldItemSlot < 0)
            return;

        Item item = inHand.getItem();
        int lightsaberTagIndex = AssetRegistry.getOrCreateTagIndex("DoubleLightsaberItem");
        if (item.getData() == null || !item.getData().getExpandedTagIndexes().contains(lightsaberTagIndex)) {
            // Slot does not contain a lightsaber
            return;
        }

        // The state is read from the item asset, not the stack. A held item in state "On" is
        // swapped to "On_Seperate", and any other state, including null, falls through to
        // "Off_Single".
        if ("On".equals(item.getStateForItem(item))) {
            ItemStack updatedItem = inHand.withState("On_Seperate");
            updatedItem = updatedItem.withDurability(inHand.getDurability());
            heldItemContainer.setItemStackForSlot(heldItemSlot, updatedItem);
            // The context's held item is replaced as well as the slot, so both refer to the
            // switched stack.
            context.setHeldItem(updatedItem);
            context.getState().state = InteractionState.Finished;
            return;
        }

        ItemStack updatedItem = inHand.withState("Off_Single");
        updatedItem = updatedItem.withDurability(inHand.getDurability());
        heldItemContainer.setItemStackForSlot(heldItemSlot, updatedItem);
        context.setHeldItem(updatedItem);
        context.getState().state = InteractionState.Finished;
    }

    static {
        BuilderCodec.Builder<InteractionDoubleSaberSwitch> builder = BuilderCodec.builder(
                InteractionDoubleSaberSwitch.class, InteractionDoubleSaberSwitch::new,
                SimpleInstantInteraction.CODEC);
        CODEC = builder.build();
    }
}
