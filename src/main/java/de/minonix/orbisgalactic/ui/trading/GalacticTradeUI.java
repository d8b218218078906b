/*
 * Runs an interactive trading page that switches between a searchable market list and a detail
 * view for a single offer, chosen by selectedItemId. build renders the full page. handleDataEvent
 * decodes client events through BindingData, first applies search and amount edits, then
 * dispatches the action. A task started in the constructor fires every second, moves onto the
 * world thread, and either rebuilds fully when the market cycle changes or sends partial updates
 * for the wallet, countdown, event popup and detail panel. close and onDismiss cancel that task.
 * The trade amount is kept as raw text and is parsed and clamped to 1..9999 each time it is read.
 */
package de.minonix.orbisgalactic.ui.trading;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.trade.GalacticTradeService;
import de.minonix.orbisgalactic.trade.TradeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GalacticTradeUI extends InteractiveCustomUIPage<GalacticTradeUI.BindingData> {
    /**
     * Bounds, in bundles, that clampTradeAmount applies to every amount that is read or set.
     */
    private static final int MIN_TRADE_AMOUNT = 1;
    private static final int MAX_TRADE_AMOUNT = 9999;

    /**
     * Raw text as typed, written back into the search input when the list is rendered.
     */
    @Nonnull
    private String searchQuery = "";
    /**
     * Trimmed, lower-cased form of searchQuery that filterItems matches against.
     */
    @Nonnull
    private String normalizedSearchQuery = "";
    /**
     * Raw input text, which may be blank or non-numeric. getTradeAmount turns it into a usable
     * number.
     */
    @Nonnull
    private String tradeAmountText = "1";
    /**
     * Null means the list view. A non-null id shows the detail view, but only while that id is
     * still among the current trade items.
     */
    @Nullable
    private String selectedItemId;
    @Nullable
    private ScheduledFuture<?> autoRefreshTask;
    /**
     * Long.MIN_VALUE marks that no enabled market has been rendered. build resets it to that value
     * when it renders the disabled page. Once trading is enabled again, refreshLiveUiState
     * compares the current cycle id with it and rebuilds whenever they differ.
     */
    private long lastRenderedMarketCycle = Long.MIN_VALUE;

    public GalacticTradeUI(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        // Auto refresh starts as soon as the page exists and keeps running until stopAutoRefresh
        // is called from close, onDismiss or the task itself.
        super(playerRef, lifetime, BindingData.CODEC);
        startAutoRefresh();
    }

    public static class BindingData {
        public static final BuilderCodec<BindingData> CODEC = BuilderCodec.builder(
                BindingData.class,
                BindingData::new
            )
            .addField(
                new KeyedCodec<>("Action", Codec.STRING),
                (data, val) -> data.action = val,
                data -> data.action
            )
            .addField(
                new KeyedCodec<>("ItemId", Codec.STRING),
                (data, val) -> data.itemId = val,
                data -> data.itemId
            )
            .addField(
                new KeyedCodec<>("@SearchQuery", Codec.STRING),
                (data, val) -> data.searchQuery = val,
                data -> data.searchQuery
            )
            .addField(
                new KeyedCodec<>("@TradeAmount", Codec.STRING),
                (data, val) -> data.tradeAmount = val,
                data -> data.tradeAmount
            )
            .build();

        private String action;
        private String itemId;
        private String searchQuery;
        private String tradeAmount;
    }

    /**
     * Chooses between three renders: the disabled notice, the detail view when a valid item is
     * selected, or the filtered market list.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder uiCommandBuilder,
                      @Nonnull UIEventBuilder uiEventBuilder,
                      @Nonnull Store<EntityStore> store) {
        GalacticTradeService tradeService = GalacticTradeService.getInstance();

        if (!tradeService.isTradingEnabled()) {
            selectedItemId = null;
            bindCommonEvents(uiEventBuilder);
            uiCommandBuilder.append(GalacticTradeUiIds.MARKET_PAGE_DOCUMENT);
            GalacticTradeMarketPageBuilder.updateDisabledContent(uiCommandBuilder, getPlayer());
            // Resets the cycle marker so the first live refresh after trading comes back triggers
            // a full rebuild.
            lastRenderedMarketCycle = Long.MIN_VALUE;
            return;
        }

        List<TradeItem> tradeItems = tradeService.getCurrentTradeItems();
        TradeItem selectedItem = getSelectedTradeItem(tradeItems);
        // A selected offer that is no longer on the market is dropped, so the page falls back to
        // the list instead of showing a stale item.
        if (selectedItemId != null && selectedItem == null) {
            selectedItemId = null;
        }

        bindCommonEvents(uiEventBuilder);

        if (selectedItem != null) {
            GalacticTradeDetailPageBuilder.render(
                    uiCommandBuilder,
                    uiEventBuilder,
                    selectedItem,
                    getPlayer(),
                    tradeAmountText,
                    getTradeAmount(),
                    this::getItemName,
                    buildRefreshSummary(tradeService)
            );
        } else {
            // The list view appends the market page document before filling it. The partial
            // refresh paths skip that step because the document is already on the client.
            List<TradeItem> filteredItems = filterItems(tradeItems, normalizedSearchQuery);
            uiCommandBuilder.append(GalacticTradeUiIds.MARKET_PAGE_DOCUMENT);
            GalacticTradeMarketPageBuilder.bindPersistentEvents(uiEventBuilder);
            GalacticTradeMarketPageBuilder.updateContent(
                    uiCommandBuilder,
                    searchQuery,
                    getPlayer(),
                    filteredItems,
                    this::getItemName,
                    buildRefreshSummary(tradeService)
            );
            GalacticTradeEventPopupRenderer.apply(uiCommandBuilder, tradeService);
            GalacticTradeMarketPageBuilder.bindOfferEvents(uiEventBuilder, filteredItems);
        }

        // Records which market cycle was rendered. refreshLiveUiState uses it to detect a new
        // cycle and rebuild.
        lastRenderedMarketCycle = tradeService.getCurrentMarketCycleId();
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull BindingData data) {
        // Value changes are applied before the action is read, so an event carrying both a new
        // amount and a button press acts on the new amount.
        applyValueUpdates(data);

        if (data.action == null) {
            return;
        }

        // While trading is disabled, every action except close leaves the detail view and rebuilds
        // into the disabled page.
        if (!GalacticTradeService.getInstance().isTradingEnabled() && !GalacticTradeUiIds.ACTION_CLOSE.equals(data.action)) {
            selectedItemId = null;
            rebuildSafely("showing disabled market");
            return;
        }

        switch (data.action) {
            case GalacticTradeUiIds.ACTION_CLOSE -> {
                try {
                    // Any exception from closing is swallowed, so a failed close does not
                    // propagate out of the event handler.
                    this.close();
                } catch (Exception ignored) {
                }
            }
            case GalacticTradeUiIds.ACTION_OPEN_DETAIL -> {
                // The id comes from the card binding. If it is null or no longer offered, build
                // falls back to the list view.
                selectedItemId = data.itemId;
                rebuildSafely("opening the market offer");
            }
            case GalacticTradeUiIds.ACTION_BACK_TO_LIST -> {
                selectedItemId = null;
                rebuildSafely("returning to the market");
            }
            case GalacticTradeUiIds.ACTION_INCREASE_AMOUNT -> {
                // Clamping keeps the amount in range, so 9999 stays 9999. Text that does not parse
                // counts as 1, so pressing plus makes it 2.
                setTradeAmount(getTradeAmount() + 1);
                refreshDetailTradeSafely();
            }
            case GalacticTradeUiIds.ACTION_DECREASE_AMOUNT -> {
                // A decrease from 1 gives 0, which clamps back to 1.
                setTradeAmount(getTradeAmount() - 1);
                refreshDetailTradeSafely();
            }
            case GalacticTradeUiIds.ACTION_BUY -> performTrade(ref, store, true);
            case GalacticTradeUiIds.ACTION_SELL -> performTrade(ref, store, false);
            default -> playerRef.sendMessage(Message.raw("[GalacticTrade] Unknown action: " + data.action));
        }
    }

    /**
     * A new search always leaves the detail view and refreshes the list. A new amount is stored
     * unparsed and refreshes the detail panel, which returns without sending anything when no item
     * is selected.
     */
    private void applyValueUpdates(@Nonnull BindingData data) {
        if (data.searchQuery != null) {
            this.searchQuery = data.searchQuery;
            this.normalizedSearchQuery = normalizeQuery(data.searchQuery);
            this.selectedItemId = null;
            refreshMarketListSafely();
        }

        if (data.tradeAmount != null) {
            this.tradeAmountText = data.tradeAmount;
            refreshDetailTradeSafely();
        }
    }

    private void bindCommonEvents(@Nonnull UIEventBuilder uiEventBuilder) {
        uiEventBuilder.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#CloseButton",
            new EventData().append("Action", GalacticTradeUiIds.ACTION_CLOSE),
            true
        );
    }

    @Nonnull
    private List<TradeItem> filterItems(@Nonnull List<TradeItem> tradeItems, @Nonnull String normalizedQuery) {
        if (normalizedQuery.isBlank()) {
            return tradeItems;
        }

        List<TradeItem> filteredItems = new ArrayList<>();
        for (TradeItem tradeItem : tradeItems) {
            if (matchesSearch(tradeItem, normalizedQuery)) {
                filteredItems.add(tradeItem);
            }
        }
        return filteredItems;
    }

    @Nonnull
    private String normalizeQuery(@Nonnull String query) {
        return query.trim().toLowerCase(Locale.ROOT);
    }

    private boolean matchesSearch(@Nonnull TradeItem tradeItem, @Nonnull String normalizedQuery) {
        // Both sides are lower-cased with Locale.ROOT and compared as substrings. A query matches
        // either the item id or the item's translation key, not its localized display name.
        String itemId = tradeItem.getItemId().toLowerCase(Locale.ROOT);
        String translationKey = new ItemStack(tradeItem.getItemId()).getItem().getTranslationKey().toLowerCase(Locale.ROOT);
        return itemId.contains(normalizedQuery) || translationKey.contains(normalizedQuery);
    }

    @Nullable
    private TradeItem getSelectedTradeItem(@Nonnull List<TradeItem> tradeItems) {
        if (selectedItemId == null) {
            return null;
        }

        for (TradeItem tradeItem : tradeItems) {
            if (selectedItemId.equals(tradeItem.getItemId())) {
                return tradeItem;
            }
        }

        return null;
    }

    @Nonnull
    private Message getItemName(@Nonnull TradeItem tradeItem) {
        return Message.translation(new ItemStack(tradeItem.getItemId()).getItem().getTranslationKey());
    }

    @Nonnull
    private String buildRefreshSummary(@Nonnull GalacticTradeService tradeService) {
        if (!tradeService.isTradingEnabled()) {
            return "";
        }

        // Milliseconds are truncated to whole seconds and negatives clamp to zero. For example
        // 4999 ms gives "4s", and -1500 ms gives -1, which becomes 0.
        long seconds = Math.max(0L, tradeService.getMillisUntilNextPriceUpdate() / 1000L);
        return "Next market tick in " + seconds + "s";
    }

    /**
     * Rebuild failures are reported to the player as a chat message with the given context instead
     * of being thrown out of the caller.
     */
    private void rebuildSafely(@Nonnull String context) {
        try {
            this.rebuild();
        } catch (Exception e) {
            playerRef.sendMessage(Message.raw("[GalacticTrade] Error " + context + ": " + e.getMessage()));
        }
    }

    /**
     * Refreshes the list after a search edit without resending the page document. A disabled
     * market or an open detail view needs a different layout, so those cases fall back to a full
     * rebuild.
     */
    private void refreshMarketListSafely() {
        try {
            if (!GalacticTradeService.getInstance().isTradingEnabled()) {
                this.rebuild();
                return;
            }

            if (selectedItemId != null) {
                this.rebuild();
                return;
            }

            GalacticTradeService tradeService = GalacticTradeService.getInstance();
            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();

            List<TradeItem> filteredItems = filterItems(tradeService.getCurrentTradeItems(), normalizedSearchQuery);
            // The update carries every binding of the list page, including one activation per card
            // of the newly filtered list, so card indices match the grid this update writes.
            bindCommonEvents(eventBuilder);
            GalacticTradeMarketPageBuilder.bindPersistentEvents(eventBuilder);
            GalacticTradeMarketPageBuilder.updateContent(
                    commandBuilder,
                    searchQuery,
                    getPlayer(),
                    filteredItems,
                    this::getItemName,
                    buildRefreshSummary(tradeService)
            );
            GalacticTradeEventPopupRenderer.apply(commandBuilder, tradeService);
            GalacticTradeMarketPageBuilder.bindOfferEvents(eventBuilder, filteredItems);
            sendUpdate(commandBuilder, eventBuilder, false);
        } catch (Exception e) {
            playerRef.sendMessage(Message.raw("[GalacticTrade] Error searching the market: " + e.getMessage()));
        }
    }

    /**
     * Starts after one second and repeats every second on the shared scheduler. Each run only
     * checks the player reference there, then hands the page work to the world's own executor. The
     * task cancels itself once the reference is missing or invalid.
     */
    private void startAutoRefresh() {
        autoRefreshTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                stopAutoRefresh();
                return;
            }

            Store<EntityStore> store = ref.getStore();
            store.getExternalData().getWorld().execute(this::refreshLiveUiState);
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    private void refreshLiveUiState() {
        GalacticTradeService tradeService = GalacticTradeService.getInstance();
        // While disabled, a rebuild happens only when the player is on a detail view. An already
        // disabled list is left alone.
        if (!tradeService.isTradingEnabled()) {
            if (selectedItemId != null) {
                selectedItemId = null;
                rebuildSafely("showing disabled market");
            }
            return;
        }

        long currentCycle = tradeService.getCurrentMarketCycleId();
        // A new market cycle always rebuilds into the list, dropping any open detail view.
        if (currentCycle != lastRenderedMarketCycle) {
            selectedItemId = null;
            rebuildSafely("updating the market");
            return;
        }

        // Within the same cycle the list view gets a light update: wallet, countdown and event
        // popup. The offer grid is not rewritten.
        if (selectedItemId == null) {
            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            // The filtered list is recomputed with the current query only to rebind each card's
            // activation by index.
            List<TradeItem> filteredItems = filterItems(tradeService.getCurrentTradeItems(), normalizedSearchQuery);
            GalacticTradeInventoryHelper.populateWalletSummary(commandBuilder, getPlayer());
            commandBuilder.set("#RefreshInfo.Text", buildRefreshSummary(tradeService));
            GalacticTradeEventPopupRenderer.apply(commandBuilder, tradeService);
            bindCommonEvents(eventBuilder);
            GalacticTradeMarketPageBuilder.bindPersistentEvents(eventBuilder);
            GalacticTradeMarketPageBuilder.bindOfferEvents(eventBuilder, filteredItems);
            sendUpdate(commandBuilder, eventBuilder, false);
            return;
        }

        refreshDetailTradeSafely();
    }

    /**
     * cancel(false) lets a run already in progress finish. Clearing the field makes repeated calls
     * do nothing.
     */
    private void stopAutoRefresh() {
        if (autoRefreshTask != null) {
            autoRefreshTask.cancel(false);
            autoRefreshTask = null;
        }
    }

    @Override
    protected void close() {
        stopAutoRefresh();
        super.close();
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        stopAutoRefresh();
    }

    /**
     * Sends a partial update of the detail panel for the selected item. If trading is off or the
     * item has left the market, it rebuilds fully instead. With no selection it does nothing.
     */
    private void refreshDetailTradeSafely() {
        try {
            if (!GalacticTradeService.getInstance().isTradingEnabled()) {
                this.rebuild();
                return;
            }

            // The id is copied to a local so the lookup and the check before sending both use the
            // selection that was current when this run began.
            String detailItemId = selectedItemId;
            if (detailItemId == null) {
                return;
            }

            GalacticTradeService tradeService = GalacticTradeService.getInstance();
            TradeItem selectedTradeItem = null;
            for (TradeItem tradeItem : tradeService.getCurrentTradeItems()) {
                if (detailItemId.equals(tradeItem.getItemId())) {
                    selectedTradeItem = tradeItem;
                    break;
                }
            }

            if (selectedTradeItem == null) {
                this.rebuild();
                return;
            }

            UICommandBuilder commandBuilder = new UICommandBuilder();
            UIEventBuilder eventBuilder = new UIEventBuilder();
            GalacticTradeInventoryHelper.populateWalletSummary(commandBuilder, getPlayer());
            commandBuilder.set("#RefreshInfo.Text", buildRefreshSummary(tradeService));
            bindCommonEvents(eventBuilder);
            GalacticTradeDetailPageBuilder.updateTradePanel(commandBuilder, selectedTradeItem, getPlayer(), tradeAmountText, getTradeAmount());
            GalacticTradeDetailPageBuilder.bindEvents(eventBuilder);

            // Skip the update if the selection changed while the panel was being built
            if (!detailItemId.equals(selectedItemId)) {
                return;
            }

            sendUpdate(commandBuilder, eventBuilder, false);
        } catch (Exception e) {
            playerRef.sendMessage(Message.raw("[GalacticTrade] Error updating trade controls: " + e.getMessage()));
        }
    }

    /**
     * Buying uses the requested bundle count. Selling is capped at whole bundles owned: with a
     * bundle size of 16 and 40 items held, a request of 5 sells 2 bundles, which is 32 items. The
     * price is the unit price times the bundle count. The market service records the trade only
     * after the inventory operation succeeds.
     */
    private void performTrade(@Nonnull Ref<EntityStore> ref,
                              @Nonnull Store<EntityStore> store,
                              boolean buying) {
        GalacticTradeService tradeService = GalacticTradeService.getInstance();
        TradeItem tradeItem = getSelectedTradeItem(tradeService.getCurrentTradeItems());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (tradeItem == null || player == null) {
            return;
        }

        int bundleSize = tradeItem.getBundleSize();
        int requestedBundleAmount = getTradeAmount();
        int ownedItemCount = GalacticTradeInventoryHelper.countItem(player, tradeItem.getItemId());
        // Integer division drops partial bundles, so leftover items below one bundle cannot be
        // sold.
        int ownedBundleCount = ownedItemCount / bundleSize;
        int tradeBundleAmount = buying ? requestedBundleAmount : Math.min(requestedBundleAmount, ownedBundleCount);

        // With nothing to trade, for example a seller with no full bundle, the panel is refreshed
        // and nothing else happens.
        if (tradeBundleAmount <= 0) {
            refreshDetailTradeSafely();
            return;
        }

        int tradedItemCount = tradeBundleAmount * bundleSize;
        int unitPriceSilver = buying
            ? GalacticTradeInventoryHelper.getBuyUnitPriceSilver(tradeItem.getCurrentPrice())
            : GalacticTradeInventoryHelper.getSellUnitPriceSilver(tradeItem.getCurrentPrice());
        int totalPriceSilver = unitPriceSilver * tradeBundleAmount;
        boolean succeeded = buying
            ? GalacticTradeInventoryHelper.buyItem(player, ref, store, tradeItem.getItemId(), tradedItemCount, totalPriceSilver)
            : GalacticTradeInventoryHelper.sellItem(player, ref, store, tradeItem.getItemId(), tradedItemCount, totalPriceSilver);

        if (!succeeded) {
            playerRef.sendMessage(Message.raw("[GalacticTrade] Trade failed."));
            refreshDetailTradeSafely();
            return;
        }

        tradeService.recordTrade(tradeItem.getItemId(), tradeBundleAmount, buying);
        // A bulk sale of 2 bundles of 16 reports "Sold 32x" followed by the item id and "(2
        // bundles)". A single bundle uses the singular "bundle".
        playerRef.sendMessage(Message.raw("[GalacticTrade] " + (buying ? "Bought " : "Sold ") + tradedItemCount + "x " + tradeItem.getItemId()
            + (tradeItem.isBulkTrade() ? " (" + tradeBundleAmount + " bundle" + (tradeBundleAmount == 1 ? "" : "s") + ")" : "")));

        refreshDetailTradeSafely();
    }

    /**
     * Returns null when the player's reference is missing or invalid. The page builders receive
     * this nullable player.
     */
    @Nullable
    private Player getPlayer() {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return null;
        }

        return ref.getStore().getComponent(ref, Player.getComponentType());
    }

    /**
     * Parses the trimmed text and clamps it to the allowed range, so " 20000 " gives 9999 and "-5"
     * gives 1. Any parse failure, such as "abc" or a blank field, gives 1.
     */
    private int getTradeAmount() {
        try {
            return clampTradeAmount(Integer.parseInt(tradeAmountText.trim()));
        } catch (Exception ignored) {
            return MIN_TRADE_AMOUNT;
        }
    }

    /**
     * Stores the clamped value back as text, which also replaces any unparseable input with a
     * valid number.
     */
    private void setTradeAmount(int value) {
        tradeAmountText = Integer.toString(clampTradeAmount(value));
    }

    private int clampTradeAmount(int value) {
        return Math.max(MIN_TRADE_AMOUNT, Math.min(MAX_TRADE_AMOUNT, value));
    }
}
