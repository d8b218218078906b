/*
 * Fills the public market list page through a UI command builder and wires its client events. A
 * caller binds the search field with bindPersistentEvents. It then writes the search text, wallet,
 * refresh line, result summary and one offer card per filtered item with updateContent, or locks
 * the page with updateDisabledContent when trading is off. Finally bindOfferEvents attaches an
 * activation event to each card. Cards and their bindings are both addressed by list position as
 * "#OfferGrid[i]", so updateContent and bindOfferEvents must get the same list in the same order.
 */
package de.minonix.orbisgalactic.ui.trading;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import de.minonix.orbisgalactic.trade.GalacticTradeService;
import de.minonix.orbisgalactic.trade.TradeItem;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the public market-list page, including search and the offer grid.
 */
final class GalacticTradeMarketPageBuilder {

    /**
     * Holds only static helpers, so the constructor is private to prevent instances.
     */
    private GalacticTradeMarketPageBuilder() {
    }

    static void bindPersistentEvents(@Nonnull UIEventBuilder eventBuilder) {
        // Each edit of the search box sends its current value under the key "@SearchQuery", which
        // GalacticTradeUI.BindingData decodes into its searchQuery field.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                "#SearchInput",
                EventData.of("@SearchQuery", "#SearchInput.Value"),
                false
        );
    }

    /**
     * Rebuilds the whole grid from filteredItems on every call rather than patching existing
     * cards, so the client shows exactly the list passed in.
     */
    static void updateContent(@Nonnull UICommandBuilder commandBuilder,
                              @Nonnull String searchQuery,
                              @Nullable Player player,
                              @Nonnull List<TradeItem> filteredItems,
                              @Nonnull Function<TradeItem, Message> itemNameResolver,
                              @Nonnull String refreshSummary) {
        commandBuilder.set("#SearchInput.Value", searchQuery);
        GalacticTradeInventoryHelper.populateWalletSummary(commandBuilder, player);
        commandBuilder.set("#RefreshInfo.Text", refreshSummary);
        // Clearing first makes the cards appended below start again at index 0, so the
        // "#OfferGrid[i]" selectors built in the loop point at the cards added in this call.
        commandBuilder.clear("#OfferGrid");
        // Grid and empty state are shown in opposite cases, and the summary follows the count:
        // three items give "3 market offers", an empty list gives "No matching offers".
        commandBuilder.set("#OfferGrid.Visible", !filteredItems.isEmpty());
        commandBuilder.set("#EmptyState.Visible", filteredItems.isEmpty());
        commandBuilder.set("#ResultSummary.Text", filteredItems.isEmpty()
                ? "No matching offers"
                : filteredItems.size() + " market offers");

        GalacticTradeService tradeService = GalacticTradeService.getInstance();
        // The event title is read once before the loop and is shown only as the tooltip on badges
        // of items the current event affects.
        String marketEventTitle = tradeService.getCurrentMarketEventTitle();
        for (int i = 0; i < filteredItems.size(); i++) {
            TradeItem tradeItem = filteredItems.get(i);
            String selector = "#OfferGrid[" + i + "]";
            double lastRefreshDelta = tradeItem.getLastRefreshChangePercentage();
            boolean affectedByEvent = tradeService.isAffectedByCurrentMarketEvent(tradeItem.getItemId());
            // The card appended in this pass becomes child i of the grid, which is the element the
            // selector above addresses.
            commandBuilder.append("#OfferGrid", GalacticTradeUiIds.OFFER_CARD_DOCUMENT);
            commandBuilder.set(selector + ".TooltipText", tradeItem.getTradeUnitLabel());
            commandBuilder.set(selector + " #Icon.ItemId", tradeItem.getItemId());
            commandBuilder.set(selector + " #Icon.TooltipText", tradeItem.getTradeUnitLabel());
            commandBuilder.set(selector + " #Name.TextSpans", itemNameResolver.apply(tradeItem));
            commandBuilder.set(selector + " #EventBadge.Visible", affectedByEvent);
            // Cards not affected by the event get a hidden badge with an empty tooltip.
            commandBuilder.set(selector + " #EventBadge.TooltipText", affectedByEvent ? marketEventTitle : "");
            commandBuilder.set(selector + " #EventBadgeText.Text", "EVENT");
            commandBuilder.set(selector + " #BundleBadge.Visible", tradeItem.isBulkTrade());
            commandBuilder.set(selector + " #BundleBadge.TooltipText", tradeItem.getTradeUnitLabel());
            // Bulk items show their bundle size, for example a bundle size of 16 gives "x16";
            // non-bulk items get empty badge text and a hidden badge.
            commandBuilder.set(selector + " #BundleBadgeText.Text", tradeItem.isBulkTrade() ? "x" + tradeItem.getBundleSize() : "");
            GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, selector + " #Price", tradeItem.getCurrentPrice());
            commandBuilder.set(selector + " #Price.TooltipText", tradeItem.getTradeUnitLabel());
            // All three change labels receive the same formatted delta. The sign checks below
            // decide which of them is visible, for example a positive delta shows #ChangeUp.
            commandBuilder.set(selector + " #ChangeUp.Text", GalacticTradeUiFormatter.formatDelta(lastRefreshDelta));
            commandBuilder.set(selector + " #ChangeDown.Text", GalacticTradeUiFormatter.formatDelta(lastRefreshDelta));
            commandBuilder.set(selector + " #ChangeFlat.Text", GalacticTradeUiFormatter.formatDelta(lastRefreshDelta));
            commandBuilder.set(selector + " #ChangeUp.Visible", GalacticTradeUiFormatter.isPositive(lastRefreshDelta));
            commandBuilder.set(selector + " #ChangeDown.Visible", GalacticTradeUiFormatter.isNegative(lastRefreshDelta));
            commandBuilder.set(selector + " #ChangeFlat.Visible", GalacticTradeUiFormatter.isFlat(lastRefreshDelta));
        }
    }

    /**
     * Builds the locked-down list. The search box is hidden, the grid is emptied and hidden, and
     * the empty state carries a fixed notice. No offer cards are appended, so no offer bindings
     * should accompany it.
     */
    static void updateDisabledContent(@Nonnull UICommandBuilder commandBuilder,
                                      @Nullable Player player) {
        commandBuilder.set("#SearchInput.Visible", false);
        GalacticTradeInventoryHelper.populateWalletSummary(commandBuilder, player);
        commandBuilder.set("#RefreshInfo.Text", "Trading disabled");
        commandBuilder.clear("#OfferGrid");
        commandBuilder.set("#OfferGrid.Visible", false);
        commandBuilder.set("#EmptyState.Visible", true);
        commandBuilder.set("#ResultSummary.Visible", true);
        commandBuilder.set("#ResultSummary.Text", "Galactic Trading disabled on this server.");
    }

    /**
     * Makes each card send Action open-detail together with that card's item id. GalacticTradeUI
     * copies that id into selectedItemId and rebuilds into the detail view. Index i must match the
     * one updateContent used for the same list.
     */
    static void bindOfferEvents(@Nonnull UIEventBuilder eventBuilder,
                                @Nonnull List<TradeItem> filteredItems) {
        for (int i = 0; i < filteredItems.size(); i++) {
            TradeItem tradeItem = filteredItems.get(i);
            String selector = "#OfferGrid[" + i + "]";
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    selector,
                    new EventData().append("Action", GalacticTradeUiIds.ACTION_OPEN_DETAIL).append("ItemId", tradeItem.getItemId()),
                    false
            );
        }
    }
}
