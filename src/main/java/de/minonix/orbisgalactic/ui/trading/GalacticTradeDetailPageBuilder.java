/*
 * Renders the detail page for one trade item into a UI command builder: it appends the page
 * document, fills the icon, name, wallet and refresh text, sets the current price and trend
 * readouts, binds the page's events, then fills the trade panel and the price-change graph. Each
 * price and trend readout exists in up, down and flat variants that all get the same text, with
 * visibility chosen by the formatter's sign tests on one delta. updateTradePanel is
 * package-visible so that amounts, totals and button states can be rebuilt on their own when the
 * amount changes, without appending the document again. populateGraph turns the price history into
 * at most eight bar columns.
 */
package de.minonix.orbisgalactic.ui.trading;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import de.minonix.orbisgalactic.trade.TradeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GalacticTradeDetailPageBuilder {
    /**
     * Bar heights scale linearly between the minimum and the maximum by the size of a change
     * relative to the largest change shown.
     */
    private static final int GRAPH_BAR_MIN_HEIGHT = 10;
    private static final int GRAPH_BAR_MAX_HEIGHT = 72;
    private static final int GRAPH_BAR_BASELINE_BOTTOM = 84;
    private static final int GRAPH_BAR_BASELINE_TOP = 84;
    private static final int GRAPH_BAR_DOWN_TOP = 86;
    /**
     * Number of columns the graph addresses, #GraphColumn0 through #GraphColumn7.
     */
    private static final int GRAPH_CHANGE_COUNT = 8;

    private GalacticTradeDetailPageBuilder() {
    }

    static void render(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull TradeItem tradeItem,
            @Nullable Player player,
            @Nonnull String tradeAmountText,
            int tradeAmount,
            @Nonnull Function<TradeItem, Message> itemNameResolver,
            @Nonnull String refreshSummary) {
        // Appended first so that the selectors set below refer to elements of this page.
        commandBuilder.append(GalacticTradeUiIds.DETAIL_PAGE_DOCUMENT);
        commandBuilder.set("#DetailIcon.ItemId", tradeItem.getItemId());
        commandBuilder.set("#DetailIcon.TooltipText", tradeItem.getTradeUnitLabel());
        commandBuilder.set("#ItemName.TextSpans", itemNameResolver.apply(tradeItem));
        commandBuilder.set("#ItemId.Text", tradeItem.getTradeUnitLabel() + " | Asset: " + tradeItem.getItemId());
        GalacticTradeInventoryHelper.populateWalletSummary(commandBuilder, player);
        commandBuilder.set("#RefreshInfo.Text", refreshSummary);

        // latestDelta drives the "since last refresh" group and priceTrend the "vs base price"
        // group; each feeds both the text and the up/down/flat visibility of its group.
        double latestDelta = tradeItem.getLastRefreshChangePercentage();
        double priceTrend = tradeItem.getPriceChangePercentage();
        GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, "#CurrentPriceUp", tradeItem.getCurrentPrice());
        GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, "#CurrentPriceDown", tradeItem.getCurrentPrice());
        GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, "#CurrentPriceFlat", tradeItem.getCurrentPrice());
        commandBuilder.set("#CurrentChangeUp.Text", GalacticTradeUiFormatter.formatDelta(latestDelta) + " since last refresh");
        commandBuilder.set("#CurrentChangeDown.Text", GalacticTradeUiFormatter.formatDelta(latestDelta) + " since last refresh");
        commandBuilder.set("#CurrentChangeFlat.Text", GalacticTradeUiFormatter.formatDelta(latestDelta) + " since last refresh");
        commandBuilder.set("#CurrentPriceUp.Visible", GalacticTradeUiFormatter.isPositive(latestDelta));
        commandBuilder.set("#CurrentPriceDown.Visible", GalacticTradeUiFormatter.isNegative(latestDelta));
        commandBuilder.set("#CurrentPriceFlat.Visible", GalacticTradeUiFormatter.isFlat(latestDelta));
        commandBuilder.set("#CurrentChangeUp.Visible", GalacticTradeUiFormatter.isPositive(latestDelta));
        commandBuilder.set("#CurrentChangeDown.Visible", GalacticTradeUiFormatter.isNegative(latestDelta));
        commandBuilder.set("#CurrentChangeFlat.Visible", GalacticTradeUiFormatter.isFlat(latestDelta));

        GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, "#BasePrice", tradeItem.getBasePrice());
        commandBuilder.set("#MarketTrendUp.Text", GalacticTradeUiFormatter.formatDelta(priceTrend) + " vs base price");
        commandBuilder.set("#MarketTrendDown.Text", GalacticTradeUiFormatter.formatDelta(priceTrend) + " vs base price");
        commandBuilder.set("#MarketTrendFlat.Text", GalacticTradeUiFormatter.formatDelta(priceTrend) + " vs base price");
        commandBuilder.set("#MarketTrendUp.Visible", GalacticTradeUiFormatter.isPositive(priceTrend));
        commandBuilder.set("#MarketTrendDown.Visible", GalacticTradeUiFormatter.isNegative(priceTrend));
        commandBuilder.set("#MarketTrendFlat.Visible", GalacticTradeUiFormatter.isFlat(priceTrend));

        bindEvents(eventBuilder);
        updateTradePanel(commandBuilder, tradeItem, player, tradeAmountText, tradeAmount);
        populateGraph(commandBuilder, tradeItem);
    }

    /**
     * Works in bundles: tradeAmount counts bundles, and buying is not capped by inventory while
     * selling is capped at the whole bundles owned. Example with bundle size 5, 17 owned items,
     * amount 4 and price 12.3: 3 owned bundles; buy 20 items at ceil(13.53) = 14 silver per
     * bundle, total 56; sell min(4, 3) = 3 bundles = 15 items at floor(11.07) = 11, total 33. A
     * null player owns nothing and both buttons are disabled.
     */
    static void updateTradePanel(
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull TradeItem tradeItem,
            @Nullable Player player,
            @Nonnull String tradeAmountText,
            int tradeAmount) {
        int bundleSize = tradeItem.getBundleSize();
        int ownedItemCount = player == null ? 0 : GalacticTradeInventoryHelper.countItem(player, tradeItem.getItemId());
        // Integer division drops a partial bundle, so 4 items left over from a bundle of 5 cannot
        // be sold.
        int ownedBundleCount = ownedItemCount / bundleSize;
        int buyItemAmount = tradeAmount * bundleSize;
        int effectiveSellBundleAmount = Math.min(tradeAmount, ownedBundleCount);
        int sellItemAmount = effectiveSellBundleAmount * bundleSize;
        int buyUnitPriceSilver = GalacticTradeInventoryHelper.getBuyUnitPriceSilver(tradeItem.getCurrentPrice());
        int sellUnitPriceSilver = GalacticTradeInventoryHelper.getSellUnitPriceSilver(tradeItem.getCurrentPrice());
        int buyTotalPriceSilver = buyUnitPriceSilver * tradeAmount;
        int sellTotalPriceSilver = sellUnitPriceSilver * effectiveSellBundleAmount;
        // Buying needs a positive amount and enough credits counted in silver; selling needs at
        // least one sellable bundle and passes canSell's item count and payout room checks.
        boolean canBuy = player != null
                && tradeAmount > 0
                && GalacticTradeInventoryHelper.canBuy(player, buyTotalPriceSilver);
        boolean canSell = player != null
                && effectiveSellBundleAmount > 0
                && GalacticTradeInventoryHelper.canSell(player, tradeItem.getItemId(), sellItemAmount, sellTotalPriceSilver);

        commandBuilder.set("#AmountInput.Value", tradeAmountText);
        // Bulk items show the bundle size and the sellable bundle count next to the raw item
        // count.
        commandBuilder.set("#InventoryAmount.Text", tradeItem.isBulkTrade()
                ? "You own: " + ownedItemCount + " | bundle: " + bundleSize + " | sellable: " + ownedBundleCount
                : "You own: " + ownedItemCount);
        GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, "#TradeTotal #BuyValue", buyTotalPriceSilver);
        GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, "#TradeTotal #SellValue", sellTotalPriceSilver);
        // Any earlier status message is cleared and hidden each time the panel is rebuilt.
        commandBuilder.set("#TradeStatus.Text", "");
        commandBuilder.set("#TradeStatus.Visible", false);

        // Bulk trades label the buttons with item counts (bundles times bundle size); other trades
        // use the bundle amount directly.
        commandBuilder.set("#BtnBuy.Text", tradeItem.isBulkTrade() ? "Buy (" + buyItemAmount + ")" : "Buy (" + tradeAmount + ")");
        commandBuilder.set("#BtnSell.Text", tradeItem.isBulkTrade() ? "Sell (" + sellItemAmount + ")" : "Sell (" + effectiveSellBundleAmount + ")");
        commandBuilder.set("#BtnBuy.Disabled", !canBuy);
        commandBuilder.set("#BtnSell.Disabled", !canSell);
    }

    static void bindEvents(@Nonnull UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#BtnBack",
                new EventData().append("Action", GalacticTradeUiIds.ACTION_BACK_TO_LIST),
                false);

        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                "#AmountInput",
                EventData.of("@TradeAmount", "#AmountInput.Value"),
                false);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#BtnAmountDown",
                new EventData().append("Action", GalacticTradeUiIds.ACTION_DECREASE_AMOUNT),
                false);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#BtnAmountUp",
                new EventData().append("Action", GalacticTradeUiIds.ACTION_INCREASE_AMOUNT),
                false);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#BtnBuy",
                new EventData().append("Action", GalacticTradeUiIds.ACTION_BUY),
                false);
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#BtnSell",
                new EventData().append("Action", GalacticTradeUiIds.ACTION_SELL),
                false);
    }

    private static void populateGraph(@Nonnull UICommandBuilder commandBuilder, @Nonnull TradeItem tradeItem) {
        List<Double> history = new ArrayList<>(tradeItem.getPriceHistory());
        // Fewer than two points cannot form a change, so the current price is appended; an empty
        // history still yields only one point and reaches the flat fallback below.
        if (history.size() < 2) {
            history.add(tradeItem.getCurrentPrice());
        }

        List<GraphChange> changes = new ArrayList<>(Math.max(1, history.size() - 1));
        for (int i = 1; i < history.size(); i++) {
            double previousPrice = history.get(i - 1);
            double currentPrice = history.get(i);
            // A non-positive previous price would divide by zero or flip the sign, so that step
            // counts as 0%; 100 to 110 gives +10.
            double deltaPercent = previousPrice <= 0.0d
                    ? 0.0d
                    : ((currentPrice - previousPrice) / previousPrice) * 100.0d;
            changes.add(new GraphChange(currentPrice, deltaPercent));
        }

        if (changes.isEmpty()) {
            changes.add(new GraphChange(tradeItem.getCurrentPrice(), 0.0d));
        }

        // deltaRange is the largest absolute change but at least 1, so tiny moves are not
        // stretched to full height: with a largest change of 0.5%, that bar is 10 + round(0.5 *
        // 62) = 41.
        double maxAbsoluteDelta = changes.stream()
                .mapToDouble(change -> Math.abs(change.deltaPercent()))
                .max()
                .orElse(1.0d);
        double deltaRange = Math.max(1.0d, maxAbsoluteDelta);
        // Columns are right-aligned: with 2 changes the offset is 6, so columns 0 to 5 are hidden
        // and columns 6 and 7 show the changes in history order. With more than eight changes the
        // offset is 0 and the first eight changes fill the columns.
        int offset = Math.max(0, GRAPH_CHANGE_COUNT - changes.size());

        for (int i = 0; i < GRAPH_CHANGE_COUNT; i++) {
            String selector = "#GraphColumn" + i;
            if (i < offset) {
                commandBuilder.set(selector + ".Visible", false);
                continue;
            }

            GraphChange change = changes.get(i - offset);
            double delta = change.deltaPercent();
            // Example: history 100, 110, 99 gives +10% and -10%, deltaRange 10, so both bars are
            // 10 + round(1.0 * 62) = 72 high; a 5% change would get 10 + 31 = 41.
            int barHeight = GRAPH_BAR_MIN_HEIGHT
                    + (int) Math.round((Math.abs(delta) / deltaRange) * (GRAPH_BAR_MAX_HEIGHT - GRAPH_BAR_MIN_HEIGHT));
            commandBuilder.set(selector + ".Visible", true);
            GalacticTradeUiFormatter.applyCurrencyDisplay(commandBuilder, selector + " #Amount", change.price());
            commandBuilder.set(selector + " #DeltaUp.Text", GalacticTradeUiFormatter.formatDelta(delta));
            commandBuilder.set(selector + " #DeltaDown.Text", GalacticTradeUiFormatter.formatDelta(delta));
            commandBuilder.set(selector + " #DeltaFlat.Text", GalacticTradeUiFormatter.formatDelta(delta));
            commandBuilder.set(selector + " #DeltaUp.Visible", GalacticTradeUiFormatter.isPositive(delta));
            commandBuilder.set(selector + " #DeltaDown.Visible", GalacticTradeUiFormatter.isNegative(delta));
            commandBuilder.set(selector + " #DeltaFlat.Visible", GalacticTradeUiFormatter.isFlat(delta));
            commandBuilder.set(selector + " #BarUp.Visible", GalacticTradeUiFormatter.isPositive(delta));
            commandBuilder.set(selector + " #BarDown.Visible", GalacticTradeUiFormatter.isNegative(delta));
            commandBuilder.set(selector + " #BarFlat.Visible", GalacticTradeUiFormatter.isFlat(delta));
            // Up bars are anchored at the baseline bottom and down bars at a top just below it,
            // each with the computed height; the flat bar keeps a fixed height of 8.
            commandBuilder.setObject(selector + " #BarUp.Anchor", GalacticTradeUiFormatter.createGraphBarUpAnchor(GRAPH_BAR_BASELINE_BOTTOM, barHeight));
            commandBuilder.setObject(selector + " #BarDown.Anchor", GalacticTradeUiFormatter.createGraphBarDownAnchor(GRAPH_BAR_DOWN_TOP, barHeight));
            commandBuilder.setObject(selector + " #BarFlat.Anchor", GalacticTradeUiFormatter.createGraphBarFlatAnchor(GRAPH_BAR_BASELINE_TOP, 8));
        }
    }

    /**
     * One graph column: the price after a step and its percent change from the previous history
     * price.
     */
    private record GraphChange(double price, double deltaPercent) {
    }
}
