/*
 * Handles the player-inventory side of trades, treating gold and silver credit items as one
 * balance in silver in which a gold credit is worth 10 silver. Counting and removal go through the
 * player's combined inventory, while the check for payout room uses the hotbar-first combined
 * container. Buying checks the balance, spends credits and then gives the items, paying the
 * credits back if the give returns null. Selling checks the item count and payout room, removes
 * the items and then pays, giving the items back if payment fails. Inventory lookups return null
 * when the player's reference is missing or invalid, which counting treats as zero.
 */
package de.minonix.orbisgalactic.ui.trading;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GalacticTradeInventoryHelper {
    static final String GOLD_CREDIT_ITEM_ID = "OrbisGalactic_Galactic_Credit_Gold";
    static final String SILVER_CREDIT_ITEM_ID = "OrbisGalactic_Galactic_Credit_Silver";
    /**
     * Buy prices carry a 10% markup and sell prices a 10% markdown on the market price before
     * rounding.
     */
    private static final double BUY_PRICE_MULTIPLIER = 1.10D;
    private static final double SELL_PRICE_MULTIPLIER = 0.90D;

    private GalacticTradeInventoryHelper() {
    }

    static int countItem(@Nonnull Player player, @Nonnull String itemId) {
        ItemContainer inventory = getTradeInventory(player);
        // Matches by item id alone; a missing inventory counts as zero.
        return inventory == null ? 0 : inventory.countItemStacks(stack -> itemId.equals(stack.getItemId()));
    }

    static int getCurrencyInSilver(@Nonnull Player player) {
        // Example: 3 gold and 7 silver credits give 37 silver.
        return countItem(player, GOLD_CREDIT_ITEM_ID) * 10 + countItem(player, SILVER_CREDIT_ITEM_ID);
    }

    static void populateWalletSummary(@Nonnull UICommandBuilder commandBuilder, @Nullable Player player) {
        int goldCredits = player == null ? 0 : countItem(player, GOLD_CREDIT_ITEM_ID);
        int silverCredits = player == null ? 0 : countItem(player, SILVER_CREDIT_ITEM_ID);

        commandBuilder.set("#WalletGoldIcon.ItemId", GOLD_CREDIT_ITEM_ID);
        commandBuilder.set("#WalletSilverIcon.ItemId", SILVER_CREDIT_ITEM_ID);
        commandBuilder.set("#WalletGoldCount.Text", GalacticTradeUiFormatter.formatCompactCount(goldCredits));
        commandBuilder.set("#WalletSilverCount.Text", GalacticTradeUiFormatter.formatCompactCount(silverCredits));
        commandBuilder.set("#WalletGoldCount.TooltipText", Integer.toString(goldCredits));
        commandBuilder.set("#WalletSilverCount.TooltipText", Integer.toString(silverCredits));
    }

    static boolean canBuy(@Nonnull Player player, int totalPriceSilver) {
        return getCurrencyInSilver(player) >= totalPriceSilver;
    }

    static boolean canSell(
            @Nonnull Player player,
            @Nonnull String itemId,
            int amount,
            int totalPriceSilver
    ) {
        // The item count is checked before payout room, so a player short on items fails without
        // the capacity check.
        if (countItem(player, itemId) < amount) {
            return false;
        }
        return canReceiveCurrency(player, totalPriceSilver);
    }

    static int getBuyUnitPriceSilver(double marketPriceSilver) {
        // Rounded up, with a floor of 1 silver: 12.3 gives ceil(13.53) = 14, and 0.2 gives
        // ceil(0.22) = 1.
        return Math.max(1, (int) Math.ceil(marketPriceSilver * BUY_PRICE_MULTIPLIER));
    }

    static int getSellUnitPriceSilver(double marketPriceSilver) {
        // Rounded down, with a floor of 1 silver: 12.3 gives floor(11.07) = 11, and 1.0 gives
        // floor(0.9) = 0, raised to 1.
        return Math.max(1, (int) Math.floor(marketPriceSilver * SELL_PRICE_MULTIPLIER));
    }

    static boolean buyItem(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            @Nonnull String itemId,
            int amount,
            int totalPriceSilver
    ) {
        if (!canBuy(player, totalPriceSilver)) {
            return false;
        }

        // Credits are taken before the items are given, so a null give result means the items
        // never arrived and the full price is paid back as fresh credit stacks.
        if (!spendCurrency(player, totalPriceSilver)) {
            return false;
        }

        ItemStackTransaction addTransaction = Player.giveItem(new ItemStack(itemId, amount), ref, componentAccessor);
        if (addTransaction == null) {
            addCurrency(player, ref, componentAccessor, totalPriceSilver);
            return false;
        }

        // Items that did not fit are dropped at the player rather than lost, and the purchase
        // still counts as successful.
        ItemStack remainder = addTransaction.getRemainder();
        if (remainder != null && !remainder.isEmpty()) {
            ItemUtils.dropItem(ref, remainder, componentAccessor);
        }

        return true;
    }

    static boolean sellItem(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            @Nonnull String itemId,
            int amount,
            int totalPriceSilver
    ) {
        if (!canSell(player, itemId, amount, totalPriceSilver)) {
            return false;
        }

        ItemContainer inventory = getTradeInventory(player);
        if (inventory == null) {
            return false;
        }

        // Payment happens only after the removal succeeded; if the payout fails, the removed items
        // are given back and the sale reports failure.
        ItemStackTransaction removeTransaction = inventory.removeItemStack(new ItemStack(itemId, amount), true, true);
        if (removeTransaction != null && removeTransaction.succeeded()) {
            if (!addCurrency(player, ref, componentAccessor, totalPriceSilver)) {
                Player.giveItem(new ItemStack(itemId, amount), ref, componentAccessor);
                return false;
            }

            return true;
        }

        return false;
    }

    private static boolean canReceiveCurrency(@Nonnull Player player, int totalSilver) {
        ItemContainer inventory = getPickupPriorityInventory(player);
        // The payout is tested as the same gold/silver split that addCurrency would give.
        return inventory != null && inventory.canAddItemStacks(createCurrencyStacks(totalSilver));
    }

    // Removes all credits, then gives back the change as freshly split gold/silver stacks.
    private static boolean spendCurrency(@Nonnull Player player, int totalPriceSilver) {
        // Example: 3 gold and 7 silver (37) paying 14 leaves 23, returned as 2 gold and 3 silver.
        // Change that does not fit, or whose give returns null, is dropped at the player.
        int totalCurrencySilver = getCurrencyInSilver(player);
        if (totalCurrencySilver < totalPriceSilver) {
            return false;
        }

        ItemContainer inventory = getTradeInventory(player);
        if (inventory == null) {
            return false;
        }

        int goldCount = countItem(player, GOLD_CREDIT_ITEM_ID);
        int silverCount = countItem(player, SILVER_CREDIT_ITEM_ID);
        if (goldCount > 0) {
            inventory.removeItemStack(new ItemStack(GOLD_CREDIT_ITEM_ID, goldCount), true, true);
        }
        if (silverCount > 0) {
            inventory.removeItemStack(new ItemStack(SILVER_CREDIT_ITEM_ID, silverCount), true, true);
        }

        int remainingSilver = totalCurrencySilver - totalPriceSilver;
        // An exact payment leaves no change, so the player's reference is not needed.
        if (remainingSilver <= 0) {
            return true;
        }

        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid()) {
            return false;
        }

        for (ItemStack stack : createCurrencyStacks(remainingSilver)) {
            ItemStackTransaction transaction = Player.giveItem(stack, ref, ref.getStore());
            ItemStack remainder = transaction == null ? stack : transaction.getRemainder();
            if (remainder != null && !remainder.isEmpty()) {
                ItemUtils.dropItem(ref, remainder, ref.getStore());
            }
        }
        return true;
    }

    @Nullable
    private static ItemContainer getTradeInventory(@Nonnull Player player) {
        Ref<EntityStore> ref = player.getReference();
        if (ref != null && ref.isValid()) {
            return InventoryComponent.getCombined(ref.getStore(), ref, InventoryComponent.EVERYTHING);
        }
        return null;
    }

    @Nullable
    private static ItemContainer getPickupPriorityInventory(@Nonnull Player player) {
        Ref<EntityStore> ref = player.getReference();
        if (ref != null && ref.isValid()) {
            return InventoryComponent.getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST);
        }
        return null;
    }

    private static boolean addCurrency(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ComponentAccessor<EntityStore> componentAccessor,
            int totalSilver
    ) {
        // Stops at the first stack that is not fully given; stacks given before it stay with the
        // player, and nothing is dropped.
        List<ItemStack> currencyStacks = createCurrencyStacks(totalSilver);
        for (ItemStack stack : currencyStacks) {
            ItemStackTransaction transaction = Player.giveItem(stack, ref, componentAccessor);
            if (transaction == null || !transaction.succeeded()) {
                return false;
            }
        }
        return true;
    }

    @Nonnull
    private static List<ItemStack> createCurrencyStacks(int totalSilver) {
        // Splits silver into at most one gold and one silver stack: 37 gives 3 gold and 7 silver,
        // 40 gives only 4 gold, and zero or less gives an empty immutable list.
        if (totalSilver <= 0) {
            return List.of();
        }

        List<ItemStack> stacks = new ArrayList<>(2);
        int gold = totalSilver / 10;
        int silver = totalSilver % 10;

        if (gold > 0) {
            stacks.add(new ItemStack(GOLD_CREDIT_ITEM_ID, gold));
        }
        if (silver > 0) {
            stacks.add(new ItemStack(SILVER_CREDIT_ITEM_ID, silver));
        }
        return stacks;
    }
}
