/*
 * Turns a held lightsaber on or off by swapping its stack for a different item state. firstRun
 * gets the held stack, container and slot from the InteractionContext, and stops early if any is
 * missing or the item lacks the LightsaberItem tag. An item in state "On" is turned off by
 * building a fresh stack from its base item id, and any other state gets the "On" state. Either
 * way the result keeps the old durability, is written to the held slot and is set as the context's
 * held item.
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

public class InteractionLightsaber extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionLightsaber> CODEC;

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
        if (heldItemSlot < 0)
            return;

        Item item = inHand.getItem();
        // The tag index is looked up by name and created if it is not yet registered. Items
        // without this tag are left untouched.
        int lightsaberTagIndex = AssetRegistry.getOrCreateTagIndex("LightsaberItem");
        if (item.getData() == null || !item.getData().getExpandedTagIndexes().contains(lightsaberTagIndex)) {
            // Slot does not contain a lightsaber
            return;
        }

        // For an id such as "Saber_State_On", the stripping below removes "_State_On" to leave
        // "Saber" and then deletes any "*" characters. The count is fixed at 1 instead of being
        // copied from the held stack.
        if ("On".equals(item.getStateForItem(item))) {
            // Strip the state suffix from the item id to get the base (off) item
            ItemStack stateOffItem = new ItemStack(
                    inHand.getItemId().replace("_State_" + item.getStateForItem(item), "").replace("*", ""), 1);
            ItemStack updatedItem = stateOffItem.withDurability(inHand.getDurability());
            heldItemContainer.setItemStackForSlot(heldItemSlot, updatedItem);
            context.setHeldItem(updatedItem);
            return;
        }

        ItemStack updatedItem = inHand.withState("On");
        updatedItem = updatedItem.withDurability(inHand.getDurability());
        heldItemContainer.setItemStackForSlot(heldItemSlot, updatedItem);
        context.setHeldItem(updatedItem);
        context.getState().state = InteractionState.Finished;
    }

    static {
        BuilderCodec.Builder<InteractionLightsaber> builder = BuilderCodec.builder(
                InteractionLightsaber.class, InteractionLightsaber::new, SimpleInstantInteraction.CODEC);
        CODEC = builder.build();
    }
}
