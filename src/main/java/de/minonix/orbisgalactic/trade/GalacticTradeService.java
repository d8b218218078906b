/*
 * Runs a shared market of tradable items. It tracks a map of item prices, picks an active list of
 * up to 24 items for each real time slice (the current time divided by the refresh interval), and
 * can run a randomly scheduled market event that shifts the displayed prices of matching items.
 * Public reads load state from disk on first use, advance the event schedule, and rebuild the
 * active list whenever the slice or its revision changes. A one-second background task does the
 * same and can also broadcast upcoming-event notices. Admin setters change the config, save it,
 * resynchronize the price bands and catalog, then refresh and persist market state. Most public
 * methods synchronize on the instance, and the background task locks that same monitor.
 */
package de.minonix.orbisgalactic.trade;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemQuality;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.config.trading.GalacticTradeCompatConfig;
import de.minonix.orbisgalactic.config.trading.GalacticTradeCompatRuleConfig;
import de.minonix.orbisgalactic.config.trading.GalacticTradeConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the persistent Galactic Trade market state, the turn cadence, and all admin-driven changes.
 */
public class GalacticTradeService {
    
    /**
     * A composed cycle id is realCycle * 1000 + revision, which leaves room for revisions 0 to 999
     * in each real slice. For example, real cycle 5,000,000 with revision 2 gives the id
     * 5,000,000,002.
     */
    private static final long MARKET_CYCLE_REVISION_MULTIPLIER = 1_000L;
    /**
     * A stored cycle value from 0 up to just below this bound is read as a bare real-cycle number
     * with revision 0. Any larger value is split into its real cycle and revision by the
     * multiplier.
     */
    private static final long LEGACY_STORED_MARKET_CYCLE_THRESHOLD = 100_000_000L;
    /**
     * When this id is in the eligible pool, selectMarketItemIds moves it to the front of every
     * selection.
     */
    private static final String DEBUG_ALWAYS_INCLUDED_ITEM_ID = "Soil_Dirt";
    private static final String CHAT_PREFIX = "[GalacticTrade] ";
    /**
     * Upper bound on the size of the active list built for each cycle.
     */
    private static final int ITEMS_PER_CYCLE = 24;
    /**
     * Floor on the refresh interval. Both resolveRefreshIntervalMillis and
     * setMarketRefreshIntervalSeconds raise a configured value of 1 to 4 seconds up to 5.
     */
    private static final int MIN_REFRESH_INTERVAL_SECONDS = 5;
    /**
     * Floor on the lower bound that randomTimespanMillis uses for event cooldowns and durations.
     */
    private static final int MIN_EVENT_WINDOW_SECONDS = 5;
    /**
     * Stored and displayed prices are clamped to the range base * 0.35 up to min(12000, base *
     * 3.5). A base of 100 gives 35 to 350. A base of 5000 gives 1750 to 12000, because the silver
     * cap wins over 17500.
     */
    private static final double MIN_PRICE_MULTIPLIER = 0.35D;
    private static final double MAX_PRICE_MULTIPLIER = 3.5D;
    private static final double MAX_PRICE_SILVER = 12000D;
    /**
     * Every price update applies a baseline move of 3% to 9%, with a random sign.
     */
    private static final double BASE_RANDOM_MIN_PERCENT = 3D;
    private static final double BASE_RANDOM_MAX_PERCENT = 9D;
    /**
     * On each update there is an 18% chance of an extra shock of 18% to 42%, also with a random
     * sign.
     */
    private static final double VOLATILITY_EVENT_CHANCE = 0.18D;
    private static final double VOLATILITY_EVENT_MIN_PERCENT = 18D;
    private static final double VOLATILITY_EVENT_MAX_PERCENT = 42D;
    /**
     * Trade pressure approaches 75% as pending volume grows. After each update the pending volume
     * is multiplied by 0.45 and rounded.
     */
    private static final double MAX_TRADE_PRESSURE_PERCENT = 75D;
    private static final double TRADE_PRESSURE_DECAY = 0.45D;
    /**
     * Mean reversion subtracts 12% of the item's accumulated change percentage, pulling trending
     * prices back toward their base.
     */
    private static final double MEAN_REVERSION_FACTOR = 0.12D;
    /**
     * Clamp applied to the sum of all four move components before it is applied to the price.
     */
    private static final double MAX_TOTAL_PRICE_CHANGE_PERCENT = 55D;
    /**
     * Ids that isHardExcludedFromMarket always rejects, whatever the catalog config says.
     */
    private static final Set<String> EXCLUDED_ITEM_IDS = Set.of(
            "Bench_Galactic_Trade_Terminal",
            "OrbisGalactic_Spaceship_CommandCenter"
    );

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static GalacticTradeService instance;

    /**
     * Decides, per item, whether it is enabled, which price band it uses and its bundle size.
     * ensureLoaded and persistConfigAndRefresh resynchronize it from collectCatalogItems.
     */
    private final GalacticTradeCatalog tradeCatalog = new GalacticTradeCatalog();
    /**
     * Maps a price band id to its min and max silver range. It is resynchronized before the
     * catalog wherever both are refreshed.
     */
    private final GalacticTradePriceBands priceBands = new GalacticTradePriceBands();
    /**
     * Loads and writes the persisted market snapshot used by loadState and saveState.
     */
    private final GalacticTradeStateStore stateStore = new GalacticTradeStateStore();
    
    // Stores all items
    private final Map<String, TradeItem> tradeItems = new ConcurrentHashMap<>();
    /**
     * Items shown in the current cycle, in selection order. Every change assigns a new list rather
     * than mutating the current one.
     */
    private volatile List<TradeItem> activeTradeItems = Collections.emptyList();
    /**
     * Long.MIN_VALUE means no market has been built yet. Because no real cycle matches it, the
     * next refresh always rebuilds. Any other value is a composed cycle id.
     */
    private volatile long activeMarketCycle = Long.MIN_VALUE;
    @Nonnull
    private volatile GalacticTradeMarketEvent.Definition activeMarketEvent = GalacticTradeMarketEvent.none();
    /**
     * Start and expiry times in epoch milliseconds. Both are reset to 0 whenever the event ends or
     * is cleared.
     */
    private volatile long activeMarketEventStartedAt;
    private volatile long activeMarketEventExpiresAt;
    /**
     * Planned start time of the next event. It is 0 while an event runs, when events are disabled,
     * or before the first scheduling, and tickEventSchedule treats 0 as "schedule one now".
     */
    private volatile long nextMarketEventStartAt;
    /**
     * Remembers which start time has already been announced, so each scheduled start triggers at
     * most one notice. It is not persisted, and restore sets it back to 0.
     */
    private volatile long upcomingEventAnnouncedForStartAt;
    /**
     * Set once by ensureLoaded after the first load and never cleared, so disk state is read at
     * most once per instance.
     */
    private volatile boolean loadedFromDisk;
    @Nullable
    private volatile ScheduledFuture<?> backgroundTickTask;

    /**
     * Status summary. millisUntilNextPriceUpdate comes from wall-clock alignment, not from when
     * the market was last rebuilt.
     */
    public record MarketStatusSnapshot(
            boolean tradingEnabled,
            long marketCycleId,
            long millisUntilNextPriceUpdate,
            int activeItemCount,
            int trackedItemCount,
            @Nonnull EventStatusSnapshot eventStatus
    ) {}

    /**
     * One row of the active market. displayedPrice already includes any current event modifier,
     * and bundleSize is read from the tracked item.
     */
    public record ActiveTradeEntry(
            @Nonnull String itemId,
            double displayedPrice,
            double lastRefreshDeltaPercent,
            int bundleSize,
            boolean affectedByCurrentEvent
    ) {}

    /**
     * requestedPage is echoed as given. resolvedPage is clamped to the range 1 to totalPages, so
     * an out-of-range request still returns a real page.
     */
    public record ActiveTradePage(
            int requestedPage,
            int resolvedPage,
            int pageSize,
            int totalItems,
            int totalPages,
            @Nonnull List<ActiveTradeEntry> entries
    ) {}

    /**
     * Full per-item view. For an item that is not tracked, the price fields come from a freshly
     * created item that is never stored.
     */
    public record TradeItemSnapshot(
            @Nonnull String itemId,
            boolean active,
            boolean tracked,
            boolean hardExcluded,
            boolean enabledForRotation,
            @Nonnull String compatConfigId,
            @Nonnull String compatSection,
            @Nonnull String priceBandId,
            int bundleSize,
            int maxStackSize,
            double basePrice,
            double displayedCurrentPrice,
            double storedCurrentPrice,
            double previousPrice,
            double totalTrendPercent,
            double lastRefreshDeltaPercent,
            int pendingTradeVolume,
            @Nonnull List<Double> priceHistory
    ) {}

    /**
     * Event view for status output. The countdown fields are 0 when they do not apply, so callers
     * can show them without further checks.
     */
    public record EventStatusSnapshot(
            boolean tradingEnabled,
            boolean eventsEnabled,
            boolean active,
            @Nonnull String currentEventId,
            @Nonnull String currentEventTitle,
            @Nonnull String currentEventDescription,
            long millisUntilCurrentEventEnds,
            long millisUntilNextEventStarts
    ) {}

    public record EventOption(@Nonnull String id, @Nonnull String title) {}

    /**
     * changed is true when the string forms of the before and after values differ.
     */
    public record MutationResult(
            @Nonnull String target,
            @Nonnull String beforeValue,
            @Nonnull String afterValue,
            boolean changed
    ) {}

    // Get Instance

    public static GalacticTradeService getInstance() {
        // The check and assignment run without a lock; the first caller creates the service.
        if (instance == null) {
            instance = new GalacticTradeService();
        }
        return instance;
    }
    
    // Load
    public void initialize() {
        // State is loaded even when trading is off. The background tick starts only when trading
        // is enabled, and setTradingEnabled starts or stops it later.
        ensureLoaded();
        if (!isTradingEnabled()) {
            return;
        }
        startBackgroundTicking();
    }
    
    /**
     * Returns the live market page currently shown by the trade bench.
     */
    @Nonnull
    public synchronized List<TradeItem> getCurrentTradeItems() {
        // The order matters: load, advance events, then rebuild if the slice changed. The returned
        // list is an immutable copy, so later rebuilds do not change what the caller holds.
        ensureLoaded();
        if (!isTradingEnabled()) {
            return List.of();
        }
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        return List.copyOf(activeTradeItems);
    }

    @Nonnull
    public synchronized List<TradeItem> getStoredTradeItems() {
        ensureLoaded();
        if (!isTradingEnabled()) {
            return List.of();
        }
        tickEventSchedule(System.currentTimeMillis(), false);
        // No market refresh happens here. The result is every tracked item, including ones outside
        // the current selection, sorted by item id.
        List<TradeItem> storedTradeItems = new ArrayList<>(tradeItems.values());
        storedTradeItems.sort(Comparator.comparing(TradeItem::getItemId));
        return List.copyOf(storedTradeItems);
    }

    public synchronized boolean isTradingEnabled() {
        // The config is read on every call, so toggling takes effect immediately. When the plugin
        // instance is missing, this reads a fresh default config.
        return getTradeConfig().isGalacticTradingEnabled();
    }

    public synchronized long getPriceUpdateIntervalMillis() {
        return resolveRefreshIntervalMillis();
    }

    public synchronized long getCurrentMarketCycleId() {
        // When trading is disabled, refreshMarketIfNeeded resets the cycle, so this returns
        // Long.MIN_VALUE.
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        return activeMarketCycle;
    }

    @Nonnull
    public synchronized GalacticTradeMarketEvent.Definition getCurrentMarketEvent() {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        return activeMarketEvent;
    }

    public synchronized boolean hasCurrentMarketEvent() {
        // Goes through getCurrentMarketEvent, so it also advances the schedule and may rebuild the
        // market.
        return getCurrentMarketEvent().isActive();
    }

    public synchronized boolean areMarketEventsEnabled() {
        // Events count as enabled only when trading is also enabled, even if the config flag for
        // events is on.
        return isTradingEnabled() && getTradeConfig().isMarketEventsEnabled();
    }

    @Nonnull
    public synchronized String getCurrentMarketEventTitle() {
        return getCurrentMarketEvent().title();
    }

    @Nonnull
    public synchronized String getCurrentMarketEventDescription() {
        return getCurrentMarketEvent().description();
    }

    public synchronized long getMillisUntilCurrentMarketEventEnds() {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        // Returns 0 when no event is running, and also when the expiry time has already passed but
        // has not yet been ticked.
        if (!activeMarketEvent.isActive()) {
            return 0L;
        }
        return Math.max(0L, activeMarketEventExpiresAt - System.currentTimeMillis());
    }

    public synchronized long getMillisUntilNextMarketEventStarts() {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        // Returns 0 when events are off, an event is running, or no start is scheduled.
        if (!areMarketEventsEnabled() || activeMarketEvent.isActive() || nextMarketEventStartAt <= 0L) {
            return 0L;
        }
        return Math.max(0L, nextMarketEventStartAt - System.currentTimeMillis());
    }

    public synchronized boolean isAffectedByCurrentMarketEvent(@Nonnull String itemId) {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        if (!activeMarketEvent.isActive()) {
            return false;
        }
        // An item counts as affected only if the event matches it with a non-zero modifier. A
        // matching event with a 0 modifier reports false.
        return resolveMarketEventModifier(itemId, activeMarketEvent) != 0D;
    }

    public synchronized double getDisplayedCurrentPrice(@Nonnull TradeItem tradeItem) {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        return resolveDisplayedCurrentPrice(tradeItem);
    }

    public synchronized double getDisplayedLastRefreshChangePercentage(@Nonnull TradeItem tradeItem) {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        double displayedCurrentPrice = resolveDisplayedCurrentPrice(tradeItem);
        // When the event does not change the displayed price (a difference under 0.0001), the
        // stored delta from the last refresh is returned. Otherwise the delta is recomputed
        // against the previous price. For example, previous 100, current 110 and an event of +20%
        // display 132, which gives 32% rather than the stored 10%.
        if (Math.abs(displayedCurrentPrice - tradeItem.getCurrentPrice()) < 0.0001D) {
            return tradeItem.getLastRefreshChangePercentage();
        }
        double previousPrice = tradeItem.getPreviousPrice();
        // Guards the division. An item with no previous price reports no change.
        if (previousPrice <= 0D) {
            return 0D;
        }
        return ((displayedCurrentPrice - previousPrice) / previousPrice) * 100D;
    }

    public synchronized long getMillisUntilNextPriceUpdate() {
        long refreshIntervalMillis = resolveRefreshIntervalMillis();
        // Slices are aligned to multiples of the interval on the wall clock, the same boundaries
        // getCurrentRealMarketCycle uses. With a 60000 ms interval and now % 60000 = 45000, this
        // returns 15000. An exact boundary returns 0.
        long remainder = System.currentTimeMillis() % refreshIntervalMillis;
        return remainder == 0L ? 0L : refreshIntervalMillis - remainder;
    }

    public int resolveBundleSize(@Nonnull String itemId) {
        // Not synchronized. An unknown item gives 1. Without trading enabled or a synchronized
        // catalog, the profile default is used instead of the configured size.
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null) {
            return 1;
        }
        if (!isTradingEnabled()) {
            return GalacticTradeItemProfile.resolveBundleSize(itemId);
        }
        if (!tradeCatalog.isInitialized()) {
            return GalacticTradeItemProfile.resolveBundleSize(itemId);
        }
        return tradeCatalog.resolveBundleSize(itemId);
    }

    public synchronized void saveMarketState() {
        ensureLoaded();
        saveState();
    }

    /**
     * A player buy adds the amount to pending volume and a player sell subtracts it. The net
     * volume is not applied until the next price update in refreshMarketIfNeeded. Non-positive
     * amounts and excluded items are ignored.
     */
    public synchronized void recordTrade(@Nonnull String itemId, int amount, boolean boughtByPlayer) {
        ensureLoaded();
        if (!isTradingEnabled()) {
            return;
        }
        if (amount <= 0) {
            return;
        }
        if (isExcludedFromMarket(itemId)) {
            return;
        }

        // A trade in an item that was never listed starts tracking it at its generated base price.
        TradeItem tradeItem = tradeItems.computeIfAbsent(itemId, this::createTradeItem);
        tradeItem.addPendingTradeVolume(boughtByPlayer ? amount : -amount);
        // Saved on every trade, so the pending volume survives a restart before the next refresh.
        saveState();
    }

    @Nonnull
    public synchronized MarketStatusSnapshot getMarketStatusSnapshot() {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        // The refresh runs first, so the cycle id and counts describe the rebuilt market.
        return new MarketStatusSnapshot(
                isTradingEnabled(),
                activeMarketCycle,
                getMillisUntilNextPriceUpdate(),
                activeTradeItems.size(),
                tradeItems.size(),
                getEventStatusSnapshot()
        );
    }

    @Nonnull
    public synchronized ActiveTradePage getActiveTradePage(int requestedPage, int pageSize) {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        // The page size is at least 1, which keeps the page arithmetic below free of division by
        // zero.
        int resolvedPageSize = Math.max(1, pageSize);
        List<ActiveTradeEntry> entries = new ArrayList<>(activeTradeItems.size());
        // Every active item is converted before slicing. The nested synchronized calls re-enter
        // the monitor this method already holds.
        for (TradeItem tradeItem : activeTradeItems) {
            entries.add(new ActiveTradeEntry(
                    tradeItem.getItemId(),
                    resolveDisplayedCurrentPrice(tradeItem),
                    getDisplayedLastRefreshChangePercentage(tradeItem),
                    tradeItem.getBundleSize(),
                    isAffectedByCurrentMarketEvent(tradeItem.getItemId())
            ));
        }
        int totalItems = entries.size();
        // For 24 items at page size 10 there are 3 pages, and a request for page 5 resolves to
        // page 3 with indices 20 to 24. A request for page 0 resolves to page 1. An empty market
        // still reports one empty page.
        int totalPages = Math.max(1, (int) Math.ceil(totalItems / (double) resolvedPageSize));
        int resolvedPage = Math.min(Math.max(1, requestedPage), totalPages);
        int startIndex = Math.min(totalItems, (resolvedPage - 1) * resolvedPageSize);
        int endIndex = Math.min(totalItems, startIndex + resolvedPageSize);
        return new ActiveTradePage(
                requestedPage,
                resolvedPage,
                resolvedPageSize,
                totalItems,
                totalPages,
                List.copyOf(entries.subList(startIndex, endIndex))
        );
    }

    @Nullable
    public synchronized TradeItemSnapshot getTradeItemSnapshot(@Nonnull String itemId) {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        // Returns null for ids that have no item asset.
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null) {
            return null;
        }

        // Resolved with createIfMissing false, so inspecting an item never adds a rule to the
        // compat config.
        MutableItemRuleTarget configTarget = resolveMutableItemRuleTarget(itemId, false);
        boolean active = containsActiveItem(itemId);
        TradeItem trackedItem = tradeItems.get(itemId);
        // Untracked items get a temporary TradeItem for display, which is not put into the tracked
        // map.
        if (trackedItem == null) {
            trackedItem = createTradeItem(itemId);
        }
        // The event-adjusted price and delta are shown only for items that are active or tracked.
        // Other items show the raw generated values.
        double displayedCurrentPrice = active || tradeItems.containsKey(itemId)
                ? resolveDisplayedCurrentPrice(trackedItem)
                : trackedItem.getCurrentPrice();
        double lastRefreshDeltaPercent = active || tradeItems.containsKey(itemId)
                ? getDisplayedLastRefreshChangePercentage(trackedItem)
                : trackedItem.getLastRefreshChangePercentage();

        return new TradeItemSnapshot(
                itemId,
                active,
                tradeItems.containsKey(itemId),
                isHardExcludedFromMarket(item),
                !isExcludedFromMarket(item),
                configTarget.compatConfigId(),
                configTarget.sectionName(),
                tradeCatalog.resolvePriceBand(itemId, item),
                tradeCatalog.resolveBundleSize(itemId),
                GalacticTradeItemProfile.resolveMaxStackSize(item),
                trackedItem.getBasePrice(),
                displayedCurrentPrice,
                trackedItem.getCurrentPrice(),
                trackedItem.getPreviousPrice(),
                trackedItem.getPriceChangePercentage(),
                lastRefreshDeltaPercent,
                trackedItem.getPendingTradeVolume(),
                List.copyOf(trackedItem.getPriceHistory())
        );
    }

    @Nonnull
    public synchronized EventStatusSnapshot getEventStatusSnapshot() {
        ensureLoaded();
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded();
        boolean eventsEnabled = areMarketEventsEnabled();
        // With events disabled, or trading off, this reports no event even if the field still
        // holds one.
        GalacticTradeMarketEvent.Definition visibleEvent = eventsEnabled
                ? activeMarketEvent
                : GalacticTradeMarketEvent.none();
        return new EventStatusSnapshot(
                isTradingEnabled(),
                eventsEnabled,
                visibleEvent.isActive(),
                visibleEvent.id(),
                visibleEvent.title(),
                visibleEvent.description(),
                visibleEvent.isActive() ? Math.max(0L, activeMarketEventExpiresAt - System.currentTimeMillis()) : 0L,
                !visibleEvent.isActive() && eventsEnabled && nextMarketEventStartAt > 0L
                        ? Math.max(0L, nextMarketEventStartAt - System.currentTimeMillis())
                        : 0L
        );
    }

    @Nonnull
    public synchronized List<EventOption> getAvailableEventOptions() {
        ensureLoaded();
        List<EventOption> options = new ArrayList<>();
        // Sorted by id so command output has a stable order.
        for (GalacticTradeMarketEvent.Definition definition : GalacticTradeMarketEvent.definitions()) {
            options.add(new EventOption(definition.id(), definition.title()));
        }
        options.sort(Comparator.comparing(EventOption::id));
        return List.copyOf(options);
    }

    @Nonnull
    public synchronized List<String> getKnownPriceBandIds() {
        ensureLoaded();
        // Copied before sorting, so the band store's own collection is not reordered.
        List<String> bandIds = new ArrayList<>(priceBands.getKnownBandIds());
        bandIds.sort(Comparator.naturalOrder());
        return List.copyOf(bandIds);
    }

    @Nonnull
    public synchronized MutationResult forceRefreshMarket() {
        ensureLoaded();
        long before = activeMarketCycle;
        // A forced refresh bumps the revision within the same real slice, or uses revision 1 in a
        // new slice, so the item selection and price moves are rolled again. changed stays false
        // only when the id does not move, for example at the 999 revision cap.
        refreshMarketIfNeeded(true);
        return new MutationResult("Market cycle", Long.toString(before), Long.toString(activeMarketCycle), before != activeMarketCycle);
    }

    @Nonnull
    public synchronized MutationResult startMarketEvent(@Nullable String eventIdOrRandom) {
        ensureLoaded();
        GalacticTradeConfig config = getTradeConfig();
        // Only the config flag is checked here, so an event can be started while trading itself is
        // disabled.
        if (!config.isMarketEventsEnabled()) {
            throw new IllegalArgumentException("Market events are disabled in GalacticTradeConfig.");
        }

        String beforeValue = describeEvent(activeMarketEvent);
        GalacticTradeMarketEvent.Definition definition;
        // A null, blank or "random" argument picks a random event, seeded from the current time,
        // the current real cycle and the number of tracked items.
        if (eventIdOrRandom == null || eventIdOrRandom.isBlank() || "random".equalsIgnoreCase(eventIdOrRandom)) {
            definition = GalacticTradeMarketEvent.resolveRandom(
                    System.currentTimeMillis() ^ (getCurrentRealMarketCycle() * -7046029254386353131L) ^ tradeItems.size()
            );
        } else {
            // resolveById returns a definition whether or not the id exists. An inactive result is
            // treated as an unknown id.
            definition = GalacticTradeMarketEvent.resolveById(eventIdOrRandom.trim());
            if (!definition.isActive()) {
                throw new IllegalArgumentException("Unknown market event id: " + eventIdOrRandom);
            }
        }

        // Activation clears the next scheduled start. The forced refresh then rebuilds the market
        // under a new revision while the event is running.
        activateMarketEvent(definition, System.currentTimeMillis(), config);
        refreshMarketIfNeeded(true);
        saveState();
        return new MutationResult("Market event", beforeValue, describeEvent(activeMarketEvent), !beforeValue.equals(describeEvent(activeMarketEvent)));
    }

    @Nonnull
    public synchronized MutationResult clearMarketEvent() {
        ensureLoaded();
        String beforeValue = describeEvent(activeMarketEvent);
        // Clears every event field, then schedules the next start from now when events are on, so
        // the cooldown restarts from the moment of clearing.
        activeMarketEvent = GalacticTradeMarketEvent.none();
        activeMarketEventStartedAt = 0L;
        activeMarketEventExpiresAt = 0L;
        upcomingEventAnnouncedForStartAt = 0L;
        if (getTradeConfig().isMarketEventsEnabled()) {
            scheduleNextMarketEvent(System.currentTimeMillis(), getTradeConfig());
        } else {
            nextMarketEventStartAt = 0L;
        }
        refreshMarketIfNeeded(true);
        saveState();
        return new MutationResult("Market event", beforeValue, describeEvent(activeMarketEvent), !beforeValue.equals(describeEvent(activeMarketEvent)));
    }

    @Nonnull
    public synchronized MutationResult setTradingEnabled(boolean enabled) {
        ensureLoaded();
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = Boolean.toString(config.isGalacticTradingEnabled());
        // The config is changed before the refresh. With trading now off, refreshMarketIfNeeded
        // empties the active list and resets the cycle, so re-enabling later forces a full
        // rebuild.
        config.setGalacticTradingEnabled(enabled);
        persistConfigAndRefresh(true);
        if (enabled) {
            startBackgroundTicking();
        } else {
            stopBackgroundTicking();
        }
        return new MutationResult("Trading enabled", beforeValue, Boolean.toString(config.isGalacticTradingEnabled()), !beforeValue.equals(Boolean.toString(config.isGalacticTradingEnabled())));
    }

    @Nonnull
    public synchronized MutationResult setMarketRefreshIntervalSeconds(int seconds) {
        ensureLoaded();
        // 0 and negative values are rejected. Values from 1 to 4 are stored as 5. The forced
        // refresh rebuilds the market because the slice boundaries move.
        if (seconds <= 0) {
            throw new IllegalArgumentException("Refresh interval must be greater than 0 seconds.");
        }
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = Integer.toString(config.getMarketRefreshIntervalSeconds());
        config.setMarketRefreshIntervalSeconds(Math.max(MIN_REFRESH_INTERVAL_SECONDS, seconds));
        persistConfigAndRefresh(true);
        return new MutationResult("Market refresh interval", beforeValue, Integer.toString(config.getMarketRefreshIntervalSeconds()), !beforeValue.equals(Integer.toString(config.getMarketRefreshIntervalSeconds())));
    }

    @Nonnull
    public synchronized MutationResult setMarketEventsEnabled(boolean enabled) {
        ensureLoaded();
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = Boolean.toString(config.isMarketEventsEnabled());
        config.setMarketEventsEnabled(enabled);
        persistConfigAndRefresh(true);
        return new MutationResult("Market events enabled", beforeValue, Boolean.toString(config.isMarketEventsEnabled()), !beforeValue.equals(Boolean.toString(config.isMarketEventsEnabled())));
    }

    @Nonnull
    public synchronized MutationResult setEventCooldownRangeSeconds(int minSeconds, int maxSeconds) {
        ensureLoaded();
        // Both bounds must be positive, with max no smaller than min. A start that is already
        // scheduled keeps its time, and the new range applies the next time
        // scheduleNextMarketEvent runs.
        validatePositiveRange(minSeconds, maxSeconds, "Event cooldown");
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = config.getEventCooldownMinSeconds() + "-" + config.getEventCooldownMaxSeconds();
        config.setEventCooldownMinSeconds(minSeconds);
        config.setEventCooldownMaxSeconds(maxSeconds);
        persistConfigAndRefresh(false);
        return new MutationResult("Event cooldown range", beforeValue, config.getEventCooldownMinSeconds() + "-" + config.getEventCooldownMaxSeconds(), !beforeValue.equals(config.getEventCooldownMinSeconds() + "-" + config.getEventCooldownMaxSeconds()));
    }

    @Nonnull
    public synchronized MutationResult setEventDurationRangeSeconds(int minSeconds, int maxSeconds) {
        ensureLoaded();
        // A running event keeps its expiry time; the new range is used only by later activations.
        validatePositiveRange(minSeconds, maxSeconds, "Event duration");
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = config.getEventDurationMinSeconds() + "-" + config.getEventDurationMaxSeconds();
        config.setEventDurationMinSeconds(minSeconds);
        config.setEventDurationMaxSeconds(maxSeconds);
        persistConfigAndRefresh(false);
        return new MutationResult("Event duration range", beforeValue, config.getEventDurationMinSeconds() + "-" + config.getEventDurationMaxSeconds(), !beforeValue.equals(config.getEventDurationMinSeconds() + "-" + config.getEventDurationMaxSeconds()));
    }

    @Nonnull
    public synchronized MutationResult setUpcomingEventAnnouncementSeconds(int seconds) {
        ensureLoaded();
        // 0 is accepted. tickEventSchedule needs a positive lead time, so 0 means no announcement
        // is sent.
        if (seconds < 0) {
            throw new IllegalArgumentException("Announcement lead time must be 0 or greater.");
        }
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = Integer.toString(config.getUpcomingEventAnnouncementSeconds());
        config.setUpcomingEventAnnouncementSeconds(seconds);
        persistConfigAndRefresh(false);
        return new MutationResult("Upcoming event announcement seconds", beforeValue, Integer.toString(config.getUpcomingEventAnnouncementSeconds()), !beforeValue.equals(Integer.toString(config.getUpcomingEventAnnouncementSeconds())));
    }

    @Nonnull
    public synchronized MutationResult setUpcomingEventAnnouncementsEnabled(boolean enabled) {
        ensureLoaded();
        GalacticTradeConfig config = getTradeConfig();
        String beforeValue = Boolean.toString(config.isUpcomingEventAnnouncementsEnabled());
        // Only the flag is saved. A start that was already announced is not announced again.
        config.setUpcomingEventAnnouncementsEnabled(enabled);
        persistConfigAndRefresh(false);
        return new MutationResult("Upcoming event announcements enabled", beforeValue, Boolean.toString(config.isUpcomingEventAnnouncementsEnabled()), !beforeValue.equals(Boolean.toString(config.isUpcomingEventAnnouncementsEnabled())));
    }

    @Nonnull
    public synchronized MutationResult setItemEnabled(@Nonnull String itemId, boolean enabled) {
        ensureLoaded();
        // createIfMissing true writes a rule into the item's compat section if none exists, so the
        // change persists in config.
        MutableItemRuleTarget target = resolveMutableItemRuleTarget(itemId, true);
        String beforeValue = Boolean.toString(target.rule().isEnabled());
        target.rule().setEnabled(enabled);
        // Disabling an item makes it excluded, so pruneInvalidMarketState removes it from both the
        // active list and the tracked map during the forced refresh.
        persistConfigAndRefresh(true);
        return new MutationResult(itemId + " enabled", beforeValue, Boolean.toString(target.rule().isEnabled()), !beforeValue.equals(Boolean.toString(target.rule().isEnabled())));
    }

    @Nonnull
    public synchronized MutationResult setItemPriceBand(@Nonnull String itemId, @Nonnull String priceBandId) {
        ensureLoaded();
        // The id is trimmed and upper-cased, then checked against the known bands before any
        // config is touched.
        String normalizedBandId = normalizePriceBandId(priceBandId);
        if (!priceBands.getKnownBandIds().contains(normalizedBandId)) {
            throw new IllegalArgumentException("Unknown price band id: " + priceBandId);
        }
        MutableItemRuleTarget target = resolveMutableItemRuleTarget(itemId, true);
        String beforeValue = safeUpper(target.rule().getPriceBand());
        target.rule().setPriceBand(normalizedBandId);
        persistConfigAndRefresh(true);
        // This runs after persistConfigAndRefresh, so generateBasePrice resolves the new band. The
        // tracked item's base price is regenerated, and its current price, previous price and
        // history are clamped to the new range.
        reconcileTrackedItemPricing(itemId);
        saveState();
        return new MutationResult(itemId + " price band", beforeValue, safeUpper(target.rule().getPriceBand()), !beforeValue.equals(safeUpper(target.rule().getPriceBand())));
    }

    @Nonnull
    public synchronized MutationResult setItemBundleSize(@Nonnull String itemId, int bundleSize) {
        ensureLoaded();
        if (bundleSize <= 0) {
            throw new IllegalArgumentException("Bundle size must be greater than 0.");
        }
        MutableItemRuleTarget target = resolveMutableItemRuleTarget(itemId, true);
        // Clamped to the range 1 to the item's max stack size. For example, a request of 100 for
        // an item that stacks to 64 stores 64.
        int clampedBundleSize = Math.min(target.maxStackSize(), Math.max(1, bundleSize));
        String beforeValue = Integer.toString(target.rule().getBundleSize());
        target.rule().setBundleSize(clampedBundleSize);
        persistConfigAndRefresh(true);
        return new MutationResult(itemId + " bundle size", beforeValue, Integer.toString(target.rule().getBundleSize()), !beforeValue.equals(Integer.toString(target.rule().getBundleSize())));
    }

    private void ensureLoaded() {
        if (loadedFromDisk) {
            return;
        }

        // Price bands are synchronized before the catalog, and both before the state is restored,
        // so later pricing calls resolve bands against current config.
        priceBands.synchronize();
        tradeCatalog.synchronize(collectCatalogItems());
        loadState();
        loadedFromDisk = true;
    }

    private void startBackgroundTicking() {
        // A second call while the task exists does nothing, so it cannot schedule two ticks.
        if (backgroundTickTask != null) {
            return;
        }

        // Runs every second, starting after one second, on the server's shared scheduled executor.
        // It locks the service monitor, and it is the only caller that passes allowAnnouncements
        // as true.
        backgroundTickTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    synchronized (GalacticTradeService.this) {
                        ensureLoaded();
                        tickEventSchedule(System.currentTimeMillis(), true);
                        refreshMarketIfNeeded();
                    }
                },
                1L,
                1L,
                TimeUnit.SECONDS
        );
    }

    private void stopBackgroundTicking() {
        if (backgroundTickTask == null) {
            return;
        }

        // cancel(false) lets a tick that is already running finish.
        backgroundTickTask.cancel(false);
        backgroundTickTask = null;
    }

    @Nonnull
    private GalacticTradeConfig getTradeConfig() {
        // Without a plugin instance a fresh default config is returned, so nothing read or set on
        // it is saved.
        Main plugin = Main.get();
        if (plugin == null) {
            return new GalacticTradeConfig();
        }
        return plugin.getConfigManager().getGalacticTradeConfig();
    }

    private long resolveRefreshIntervalMillis() {
        // For example, a configured value of 2 becomes 5 seconds, which is 5000 ms.
        int seconds = Math.max(MIN_REFRESH_INTERVAL_SECONDS, getTradeConfig().getMarketRefreshIntervalSeconds());
        return seconds * 1000L;
    }

    /**
     * Refreshes the active market every configured time slice and waits for the next real slice after restarts.
     */
    private void refreshMarketIfNeeded() {
        refreshMarketIfNeeded(false);
    }

    /**
     * Optionally forces a new market fill for the current real time slice.
     */
    private void refreshMarketIfNeeded(boolean forceRefresh) {
        // Empties the market and resets the cycle to the unset marker, so that re-enabling trading
        // triggers a full rebuild.
        if (!isTradingEnabled()) {
            activeTradeItems = Collections.emptyList();
            activeMarketCycle = Long.MIN_VALUE;
            return;
        }

        long now = System.currentTimeMillis();
        tickEventSchedule(now, false);
        // With a 60000 ms interval and now = 120,000,000, the real cycle is 2000. With revision 0
        // the composed id is 2,000,000.
        long currentRealCycle = getCurrentRealMarketCycle();
        int cycleRevision = resolveTargetMarketRevision(currentRealCycle, forceRefresh);
        long currentCycle = composeMarketCycleId(currentRealCycle, cycleRevision);
        // Pruning runs before the early return, so an item excluded since the last build forces a
        // rebuild even within the same slice.
        boolean removedInvalidItems = pruneInvalidMarketState();
        // The early return happens only when nothing was forced or pruned, the slice and revision
        // are unchanged, and a non-empty market exists. An empty active list is always retried.
        if (!forceRefresh && !removedInvalidItems && currentCycle == activeMarketCycle && !activeTradeItems.isEmpty()) {
            return;
        }

        List<String> allItemIds = getAllGameItemIds();
        // With no eligible items, the cycle is still recorded and the list is left empty. The
        // empty list makes the next call try again.
        if (allItemIds.isEmpty()) {
            activeTradeItems = Collections.emptyList();
            activeMarketCycle = currentCycle;
            return;
        }

        // The selection shuffle is seeded with the composed id, so a bump in revision produces a
        // different selection within the same slice.
        List<String> selectedIds = selectMarketItemIds(allItemIds, currentCycle);
        // One seeded Random supplies every price move in this rebuild. Each updated item consumes
        // draws in turn, so the iteration order below changes every item's outcome.
        Random cycleRandom = new Random(0x5DEECE66DL ^ currentCycle);
        // The linked set keeps selected items first, in selection order, and stops an item from
        // being updated twice when it is both selected and holds pending volume.
        Set<String> itemsToRefresh = new LinkedHashSet<>(selectedIds);
        for (TradeItem tradeItem : tradeItems.values()) {
            if (tradeItem.getPendingTradeVolume() != 0) {
                itemsToRefresh.add(tradeItem.getItemId());
            }
        }

        // Recalculate selected market items plus any items that still hold faded trade momentum.
        for (String itemId : itemsToRefresh) {
            // A newly selected item is created at its base price and then moved once, so its first
            // shown price already differs from the base.
            TradeItem tradeItem = tradeItems.computeIfAbsent(itemId, this::createTradeItem);
            updateItemPrice(tradeItem, cycleRandom);
        }

        // The active list follows selection order. The lookup cannot miss, because every selected
        // id was put into the map by the loop above.
        List<TradeItem> nextActiveItems = new ArrayList<>(selectedIds.size());
        for (String itemId : selectedIds) {
            TradeItem tradeItem = tradeItems.get(itemId);
            if (tradeItem != null) {
                nextActiveItems.add(tradeItem);
            }
        }

        activeTradeItems = nextActiveItems;
        activeMarketCycle = currentCycle;
        // Saved after every rebuild, so a restart within the same slice restores this exact list
        // and cycle.
        saveState();
    }

    /**
     * Removes excluded or unknown items from the active list and the tracked map. It returns true
     * if either one lost an entry.
     */
    private boolean pruneInvalidMarketState() {
        boolean removedInvalidItems = false;

        List<TradeItem> sanitizedActiveItems = new ArrayList<>(activeTradeItems.size());
        for (TradeItem tradeItem : activeTradeItems) {
            if (!isExcludedFromMarket(tradeItem.getItemId())) {
                sanitizedActiveItems.add(tradeItem);
            } else {
                removedInvalidItems = true;
            }
        }
        if (removedInvalidItems) {
            activeTradeItems = sanitizedActiveItems;
        }

        // Ids are collected first and removed afterwards, so the key set is not changed while it
        // is being iterated.
        List<String> invalidTrackedIds = new ArrayList<>();
        for (String itemId : tradeItems.keySet()) {
            if (isExcludedFromMarket(itemId)) {
                invalidTrackedIds.add(itemId);
            }
        }

        for (String itemId : invalidTrackedIds) {
            // Accumulates with |= so a removal here still reports true when the active list was
            // unchanged.
            removedInvalidItems |= tradeItems.remove(itemId) != null;
        }

        return removedInvalidItems;
    }

    private long getCurrentRealMarketCycle() {
        // Integer division by the interval, so every call in the same interval gets the same
        // number.
        return System.currentTimeMillis() / resolveRefreshIntervalMillis();
    }

    private long composeMarketCycleId(long realCycle, int revision) {
        // A negative revision is treated as 0.
        return realCycle * MARKET_CYCLE_REVISION_MULTIPLIER + Math.max(0, revision);
    }

    private long resolveStoredRealMarketCycle(long storedMarketCycle) {
        // Stored 123 is returned unchanged as a bare real cycle. Stored 5,000,000,002 gives
        // 5,000,000. floorDiv keeps negative values rounding down.
        if (storedMarketCycle == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        if (storedMarketCycle >= 0L && storedMarketCycle < LEGACY_STORED_MARKET_CYCLE_THRESHOLD) {
            return storedMarketCycle;
        }
        return Math.floorDiv(storedMarketCycle, MARKET_CYCLE_REVISION_MULTIPLIER);
    }

    private int resolveStoredMarketRevision(long storedMarketCycle) {
        // Stored 5,000,000,002 gives revision 2. Bare values and negative values give 0.
        if (storedMarketCycle == Long.MIN_VALUE || storedMarketCycle < 0L || storedMarketCycle < LEGACY_STORED_MARKET_CYCLE_THRESHOLD) {
            return 0;
        }
        return (int) Math.max(0L, storedMarketCycle % MARKET_CYCLE_REVISION_MULTIPLIER);
    }

    /**
     * Given active 5,000,000,002 and real cycle 5,000,000: a forced refresh gives 3 and an
     * unforced call keeps 2. In the next slice, 5,000,001, an unforced call gives 0 and a forced
     * one gives 1. Revisions stop rising at 999.
     */
    private int resolveTargetMarketRevision(long realCycle, boolean forceRefresh) {
        long activeRealCycle = resolveStoredRealMarketCycle(activeMarketCycle);
        int activeRevision = resolveStoredMarketRevision(activeMarketCycle);
        if (forceRefresh) {
            if (realCycle == activeRealCycle) {
                return (int) Math.min(MARKET_CYCLE_REVISION_MULTIPLIER - 1L, activeRevision + 1L);
            }
            return 1;
        }
        if (realCycle == activeRealCycle) {
            return activeRevision;
        }
        return 0;
    }

    private void tickEventSchedule(long now, boolean allowAnnouncements) {
        GalacticTradeConfig config = getTradeConfig();
        // With events off, any leftover event state is wiped and saved once.
        if (!config.isMarketEventsEnabled()) {
            clearMarketEventStateIfNeeded();
            return;
        }

        // An expiring event is replaced by a newly scheduled start. The method returns either way,
        // so an expired event cannot be followed by a new one in the same tick.
        if (activeMarketEvent.isActive()) {
            if (now >= activeMarketEventExpiresAt) {
                activeMarketEvent = GalacticTradeMarketEvent.none();
                activeMarketEventStartedAt = 0L;
                activeMarketEventExpiresAt = 0L;
                scheduleNextMarketEvent(now, config);
                saveState();
            }
            return;
        }

        // When nothing is scheduled, a start time is picked and the method returns. Whether it is
        // due is checked on a later tick.
        if (nextMarketEventStartAt <= 0L) {
            scheduleNextMarketEvent(now, config);
            saveState();
            return;
        }

        // The lead time is 0 when announcements are off. For example, 60 seconds becomes 60000 ms.
        long announcementLeadMillis = config.isUpcomingEventAnnouncementsEnabled()
                ? Math.max(0L, config.getUpcomingEventAnnouncementSeconds()) * 1000L
                : 0L;
        // With a 60 second lead and a start 45 seconds away, the background tick sends the notice
        // once and records the start time, so later ticks skip it.
        if (allowAnnouncements
                && announcementLeadMillis > 0L
                && now < nextMarketEventStartAt
                && (nextMarketEventStartAt - now) <= announcementLeadMillis
                && upcomingEventAnnouncedForStartAt != nextMarketEventStartAt) {
            broadcastUpcomingEventAnnouncement(nextMarketEventStartAt - now);
            upcomingEventAnnouncedForStartAt = nextMarketEventStartAt;
        }

        // The event starts when due, whether or not an announcement went out, because foreground
        // calls never announce.
        if (now >= nextMarketEventStartAt) {
            startMarketEvent(now, config);
            saveState();
        }
    }

    private void clearMarketEventStateIfNeeded() {
        // Does nothing when every field is already clear, which avoids a save on each call while
        // events are off.
        if (!activeMarketEvent.isActive()
                && activeMarketEventStartedAt <= 0L
                && activeMarketEventExpiresAt <= 0L
                && nextMarketEventStartAt <= 0L
                && upcomingEventAnnouncedForStartAt <= 0L) {
            return;
        }
        activeMarketEvent = GalacticTradeMarketEvent.none();
        activeMarketEventStartedAt = 0L;
        activeMarketEventExpiresAt = 0L;
        nextMarketEventStartAt = 0L;
        upcomingEventAnnouncedForStartAt = 0L;
        saveState();
    }

    private void scheduleNextMarketEvent(long now, @Nonnull GalacticTradeConfig config) {
        // Seeded from the current time, the number of tracked items and the active cycle id. The
        // announcement marker is reset for the new start.
        nextMarketEventStartAt = now + randomTimespanMillis(
                config.getEventCooldownMinSeconds(),
                config.getEventCooldownMaxSeconds(),
                now ^ tradeItems.size() ^ activeMarketCycle
        );
        upcomingEventAnnouncedForStartAt = 0L;
    }

    private void startMarketEvent(long now, @Nonnull GalacticTradeConfig config) {
        // Uses the same seed formula as a random start from startMarketEvent(String).
        GalacticTradeMarketEvent.Definition nextEvent = GalacticTradeMarketEvent.resolveRandom(
                now ^ (getCurrentRealMarketCycle() * -7046029254386353131L) ^ tradeItems.size()
        );
        activateMarketEvent(nextEvent, now, config);
    }

    private long randomTimespanMillis(int minSeconds, int maxSeconds, long seed) {
        // Swapped bounds are tolerated. Min 30 and max 10 give a range of 10 to 30 seconds
        // inclusive. Min 2 and max 3 both collapse to 5, which returns 5000 without using Random.
        int lowerBound = Math.max(MIN_EVENT_WINDOW_SECONDS, Math.min(minSeconds, maxSeconds));
        int upperBound = Math.max(lowerBound, Math.max(minSeconds, maxSeconds));
        if (lowerBound == upperBound) {
            return lowerBound * 1000L;
        }

        Random random = new Random(seed);
        int seconds = lowerBound + random.nextInt(upperBound - lowerBound + 1);
        return seconds * 1000L;
    }

    private void broadcastUpcomingEventAnnouncement(long millisUntilEvent) {
        GalacticTradeConfig config = getTradeConfig();
        if (!config.isUpcomingEventAnnouncementsEnabled()) {
            return;
        }

        // A missing or blank template silently sends nothing.
        String template = config.getUpcomingEventAnnouncementMessage();
        if (template == null || template.isBlank()) {
            return;
        }

        String countdown = formatDuration(millisUntilEvent);
        // Both placeholders are filled with the same countdown text.
        String text = template
                .replace("{time}", countdown)
                .replace("{countdown}", countdown);
        // The chat prefix is added only if the template does not already start with it.
        if (!text.startsWith(CHAT_PREFIX)) {
            text = CHAT_PREFIX + text;
        }

        notifyOnlinePlayers(text);
    }

    @Nonnull
    private String formatDuration(long millisRemaining) {
        // Rounds up to whole seconds. 61,001 ms becomes 62 seconds, shown as "1m 2s". 500 ms shows
        // as "1s", and 0 shows as "0s".
        long totalSeconds = Math.max(0L, (millisRemaining + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) {
            return seconds + "s";
        }
        return minutes + "m " + seconds + "s";
    }

    private void notifyOnlinePlayers(@Nonnull String text) {
        Universe universe = Universe.get();
        // With no universe available, for example before the server is up, nothing is sent.
        if (universe == null) {
            return;
        }

        for (World world : universe.getWorlds().values()) {
            for (PlayerRef playerRef : world.getPlayerRefs()) {
                if (playerRef == null) {
                    continue;
                }
                // Players whose entity reference is missing or no longer valid are skipped.
                Ref<EntityStore> reference = playerRef.getReference();
                if (reference == null || !reference.isValid()) {
                    continue;
                }
                Store<EntityStore> store = reference.getStore();
                // The send is queued onto the player's world through execute rather than made on
                // the calling thread.
                store.getExternalData().getWorld().execute(() -> NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.raw(text), NotificationStyle.Default));
            }
        }
    }

    /**
     * Always keeps the debug soil item in the random slice when the cap allows it.
     */
    @Nonnull
    private List<String> selectMarketItemIds(@Nonnull List<String> allItemIds, long cycle) {
        // The shuffle is seeded with the composed cycle id. Given the same sorted input, it yields
        // the same order for the same slice and revision.
        List<String> pool = new ArrayList<>(allItemIds);
        Collections.shuffle(pool, new Random(cycle));

        List<String> selected = new ArrayList<>(Math.min(ITEMS_PER_CYCLE, pool.size()));
        // When the debug id is present it is taken out of the pool and placed first, so it cannot
        // appear twice.
        if (pool.remove(DEBUG_ALWAYS_INCLUDED_ITEM_ID)) {
            selected.add(DEBUG_ALWAYS_INCLUDED_ITEM_ID);
        }

        // From a pool of 100 that includes the debug item, the result is that item plus the first
        // 23 shuffled ids. From a pool of 10 without it, all 10 are returned.
        int itemCount = Math.min(ITEMS_PER_CYCLE, pool.size() + selected.size());
        for (int i = 0; selected.size() < itemCount && i < pool.size(); i++) {
            selected.add(pool.get(i));
        }
        return selected;
    }
    
    // Get all available items
    @Nonnull
    private List<String> getAllGameItemIds() {
        // Skips null items, "Unknown", state items, hard-excluded items and catalog-disabled
        // items. The linked set drops duplicate ids.
        Set<String> itemIds = new LinkedHashSet<>();
        
        try {
            Collection<Item> items = Item.getAssetMap().getAssetMap().values();
            for (Item item : items) {
                if (item == null || "Unknown".equalsIgnoreCase(item.getId()) || item.isState() || isHardExcludedFromMarket(item) || !tradeCatalog.isEnabled(item.getId())) {
                    continue;
                }
                itemIds.add(item.getId());
            }
        } catch (Exception e) {
            // On failure the error is logged and whatever ids were gathered so far are still
            // returned.
            OrbisGalacticLogger.get().error(CHAT_PREFIX + "Failed to load items for market: " + e.getMessage(), e);
        }

        List<String> sortedIds = new ArrayList<>(itemIds);
        // Sorting makes the input to the seeded shuffle depend only on which ids are eligible, not
        // on asset-map iteration order.
        sortedIds.sort(Comparator.naturalOrder());
        return sortedIds;
    }

    @Nonnull
    private TradeItem createTradeItem(@Nonnull String itemId) {
        // The base price is deterministic for a given id and band, so recreating an item gives the
        // same base price.
        double basePrice = generateBasePrice(itemId);
        return new TradeItem(itemId, basePrice);
    }

    private boolean isExcludedFromMarket(@Nonnull Item item) {
        // Excluded means hard-excluded by asset traits, or disabled in the trade catalog config.
        return isHardExcludedFromMarket(item) || !tradeCatalog.isEnabled(item.getId());
    }

    private boolean isHardExcludedFromMarket(@Nonnull Item item) {
        if (EXCLUDED_ITEM_IDS.contains(item.getId())) {
            return true;
        }

        // The id checks lower-case first, so they match in any letter case.
        if (safeLower(item.getId()).contains("template")) {
            return true;
        }

        // Hidden assets and creative editor artifacts should never enter the shared market.
        if (safeLower(item.getId()).contains("editor") || safeLower(item.getId()).contains("debug")) {
            return true;
        }

        // Variants are kept out of the market.
        if (item.isVariant()) {
            return true;
        }

        // Items carrying builder tool or block selector data are tools rather than goods, so they
        // are excluded.
        if (item.getBuilderTool() != null || item.getBlockSelectorToolData() != null) {
            return true;
        }

        if (hasBuilderToolInteraction(item)) {
            return true;
        }

        // Items whose quality hides them from search are excluded as well.
        if (isHiddenFromSearch(item)) {
            return true;
        }

        String qualityId = getQualityId(item);
        if (qualityId.contains("developer") || qualityId.contains("technical")) {
            return true;
        }

        // Model, texture and icon paths are joined with spaces, so a single contains check covers
        // all three. Missing paths become empty strings.
        String assetPathBlob = safeLower(item.getModel()) + " "
                + safeLower(item.getTexture()) + " "
                + safeLower(item.getIcon());
        if (assetPathBlob.contains("creativetools") || assetPathBlob.contains("editortool")) {
            return true;
        }

        String[] categories = item.getCategories();
        // Items without categories pass this last check and are not excluded.
        if (categories == null) {
            return false;
        }

        for (String category : categories) {
            String normalizedCategory = safeLower(category);
            if (normalizedCategory.contains("entitytool")
                    || normalizedCategory.contains("buildertool")
                    || normalizedCategory.contains("selection")
                    || normalizedCategory.contains("portal")
                    || normalizedCategory.contains("fluid")) {
                return true;
            }
        }

        return false;
    }

    private boolean isExcludedFromMarket(@Nonnull String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        // An id with no asset counts as excluded, so tracked items whose assets are gone are
        // pruned.
        return item == null || isExcludedFromMarket(item);
    }

    private boolean isHiddenFromSearch(@Nonnull Item item) {
        ItemQuality quality = ItemQuality.getAssetMap().getAsset(item.getQualityIndex());
        // The quality is looked up by the item's quality index. An unresolved quality never hides
        // an item.
        return quality != null && quality.isHiddenFromSearch();
    }

    private boolean hasBuilderToolInteraction(@Nonnull Item item) {
        // Both the interaction map and the interaction variables are scanned, ignoring case.
        for (String interactionId : item.getInteractions().values()) {
            if ("BuilderTool".equalsIgnoreCase(interactionId)) {
                return true;
            }
        }

        for (String interactionId : item.getInteractionVars().values()) {
            if ("BuilderTool".equalsIgnoreCase(interactionId)) {
                return true;
            }
        }

        return false;
    }

    @Nonnull
    private String getQualityId(@Nonnull Item item) {
        ItemQuality quality = ItemQuality.getAssetMap().getAsset(item.getQualityIndex());
        // An unresolved quality gives an empty id, which matches none of the developer or
        // technical checks.
        return quality == null ? "" : safeLower(quality.getId());
    }

    @Nonnull
    private List<Item> collectCatalogItems() {
        // This filter is looser than the one in getAllGameItemIds. It skips the variant, tool,
        // hidden, asset-path and category checks, so the catalog can hold entries for items the
        // market never lists.
        List<Item> catalogItems = new ArrayList<>();
        try {
            Collection<Item> items = Item.getAssetMap().getAssetMap().values();
            for (Item item : items) {
                if (item == null || "Unknown".equalsIgnoreCase(item.getId()) || item.isState()) {
                    continue;
                }

                String normalizedItemId = safeLower(item.getId());
                if (normalizedItemId.contains("template") || normalizedItemId.contains("editor") || normalizedItemId.contains("debug")) {
                    continue;
                }

                String qualityId = getQualityId(item);
                if (qualityId.contains("developer") || qualityId.contains("technical")) {
                    continue;
                }

                catalogItems.add(item);
            }
        } catch (Exception e) {
            // On failure the catalog is synchronized with the items collected before the error.
            OrbisGalacticLogger.get().error(CHAT_PREFIX + "Failed to collect catalog items: " + e.getMessage(), e);
        }
        return catalogItems;
    }
    
    // Assigns stable prices from configurable value bands so comparable items stay together.
    private double generateBasePrice(@Nonnull String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        GalacticTradePriceBands.PriceBandDefinition priceBand = determinePriceBand(itemId, item);

        // Seeded with the id's string hash, so the same id in the same band yields the same price
        // after a restart. For example, a 10 to 50 silver band with a first draw of 0.25 gives 20.
        Random seededRandom = new Random(itemId.hashCode());

        return priceBand.minSilver() + seededRandom.nextDouble() * (priceBand.maxSilver() - priceBand.minSilver());
    }

    @Nonnull
    private GalacticTradePriceBands.PriceBandDefinition determinePriceBand(@Nonnull String itemId, Item item) {
        // When no item is passed in, the asset is looked up again by id and may still be null.
        String priceBandId = tradeCatalog.resolvePriceBand(itemId, item == null ? Item.getAssetMap().getAsset(itemId) : item);
        return priceBands.resolve(priceBandId);
    }

    @Nonnull
    private String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
    
    // Combines a normal move, a rare shock, bounded trade pressure, and mean reversion.
    private void updateItemPrice(@Nonnull TradeItem item, @Nonnull Random cycleRandom) {
        // A worked trace: a baseline of +6%, no shock, pending volume 10 giving 75 * (1 - e^-1) ≈
        // 47.4%, and a trend of 20% giving -2.4% reversion sum to 51.0%, within the ±55% clamp. A
        // price of 100 with base 100 becomes 151, which is under the 350 cap. Pending volume 10
        // then decays to round(4.5) = 5.
        double baselineMagnitudePercent = BASE_RANDOM_MIN_PERCENT + (cycleRandom.nextDouble() * (BASE_RANDOM_MAX_PERCENT - BASE_RANDOM_MIN_PERCENT));
        double baselineChangePercent = cycleRandom.nextBoolean() ? baselineMagnitudePercent : -baselineMagnitudePercent;

        double volatilityEventPercent = 0D;
        // The draw order per item is magnitude, sign, shock roll, then magnitude and sign only
        // when a shock hits. Changing this order shifts the moves of every later item in the
        // cycle.
        if (cycleRandom.nextDouble() < VOLATILITY_EVENT_CHANCE) {
            double eventMagnitudePercent = VOLATILITY_EVENT_MIN_PERCENT + (cycleRandom.nextDouble() * (VOLATILITY_EVENT_MAX_PERCENT - VOLATILITY_EVENT_MIN_PERCENT));
            volatilityEventPercent = cycleRandom.nextBoolean() ? eventMagnitudePercent : -eventMagnitudePercent;
        }

        double signedVolume = item.getPendingTradeVolume();
        // copySign gives the pressure the direction of the volume, and zero volume adds nothing.
        // Volume 30 gives 75 * (1 - e^-3) ≈ 71.3%. Volume -10 gives about -47.4%.
        double tradePressurePercent = Math.copySign(
                MAX_TRADE_PRESSURE_PERCENT * (1D - Math.exp(-Math.abs(signedVolume) / 10D)),
                signedVolume
        );

        double meanReversionPercent = -item.getPriceChangePercentage() * MEAN_REVERSION_FACTOR;

        double changePercent = baselineChangePercent
                + volatilityEventPercent
                + tradePressurePercent
                + meanReversionPercent;
        changePercent = Math.max(-MAX_TOTAL_PRICE_CHANGE_PERCENT, Math.min(MAX_TOTAL_PRICE_CHANGE_PERCENT, changePercent));

        item.setPriceChangeRate(changePercent);
        // The previous price is captured before the current price changes. The displayed delta and
        // getDisplayedLastRefreshChangePercentage rely on this.
        item.setPreviousPrice(item.getCurrentPrice());

        double newPrice = item.getCurrentPrice() * (1D + (changePercent / 100D));

        double minPrice = item.getBasePrice() * MIN_PRICE_MULTIPLIER;
        double maxPrice = Math.min(MAX_PRICE_SILVER, item.getBasePrice() * MAX_PRICE_MULTIPLIER);
        // The result is clamped to the item's base-derived range, so repeated moves cannot drift
        // without limit.
        newPrice = Math.max(minPrice, Math.min(maxPrice, newPrice));

        item.setCurrentPrice(newPrice);
        item.recordPricePoint(newPrice);
        item.setLastUpdateTime(System.currentTimeMillis());
        // Small remainders round to zero. 1 becomes 0, -1 becomes 0, and -3 becomes -1. Once an
        // item reaches zero it no longer gets updated when it is not selected.
        item.setPendingTradeVolume((int) Math.round(item.getPendingTradeVolume() * TRADE_PRESSURE_DECAY));
    }

    private double resolveDisplayedCurrentPrice(@Nonnull TradeItem tradeItem) {
        // The event changes only the displayed price. The stored current price and history are
        // left as they are.
        double marketEventPercent = resolveCurrentMarketEventModifier(tradeItem.getItemId());
        if (marketEventPercent == 0D) {
            return tradeItem.getCurrentPrice();
        }
        // The adjusted price is clamped like a stored one. A base of 100, a current price of 300
        // and an event of +30% give 390, which is shown as 350.
        double adjustedPrice = tradeItem.getCurrentPrice() * (1D + (marketEventPercent / 100D));
        return clampPriceToBand(tradeItem.getBasePrice(), adjustedPrice);
    }

    private double resolveCurrentMarketEventModifier(@Nonnull String itemId) {
        if (!activeMarketEvent.isActive()) {
            return 0D;
        }
        return resolveMarketEventModifier(itemId, activeMarketEvent);
    }

    private double clampPriceToBand(double basePrice, double price) {
        double minPrice = basePrice * MIN_PRICE_MULTIPLIER;
        double maxPrice = Math.min(MAX_PRICE_SILVER, basePrice * MAX_PRICE_MULTIPLIER);
        return Math.max(minPrice, Math.min(maxPrice, price));
    }

    private double resolveMarketEventModifier(@Nonnull String itemId, @Nonnull GalacticTradeMarketEvent.Definition marketEvent) {
        Item item = Item.getAssetMap().getAsset(itemId);
        // A fresh context is built on each call from the id and its asset, which may be null.
        GalacticTradeMarketEvent.Context context = new GalacticTradeMarketEvent.Context(itemId, item);
        return marketEvent.matches(context) ? marketEvent.priceModifierPercent() : 0D;
    }

    private boolean containsActiveItem(@Nonnull String itemId) {
        // A linear scan of the active list, which holds at most 24 items.
        for (TradeItem tradeItem : activeTradeItems) {
            if (itemId.equals(tradeItem.getItemId())) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private String describeEvent(@Nonnull GalacticTradeMarketEvent.Definition definition) {
        if (!definition.isActive()) {
            return "none";
        }
        return definition.id() + " (" + definition.title() + ")";
    }

    private void activateMarketEvent(@Nonnull GalacticTradeMarketEvent.Definition definition, long now, @Nonnull GalacticTradeConfig config) {
        activeMarketEvent = definition;
        activeMarketEventStartedAt = now;
        // The duration is seeded from the start time and the event id. Activating an event clears
        // both the next start and the announcement marker.
        activeMarketEventExpiresAt = now + randomTimespanMillis(
                config.getEventDurationMinSeconds(),
                config.getEventDurationMaxSeconds(),
                now ^ definition.id().hashCode() ^ 0x5F3759DFL
        );
        nextMarketEventStartAt = 0L;
        upcomingEventAnnouncedForStartAt = 0L;
    }

    private void persistConfigAndRefresh(boolean forceRefresh) {
        // requirePlugin throws before anything is saved. The order is: save configs, resync bands
        // and then the catalog from the new values, advance events, refresh, then save market
        // state.
        Main plugin = requirePlugin();
        plugin.getConfigManager().saveConfigs();
        priceBands.synchronize();
        tradeCatalog.synchronize(collectCatalogItems());
        tickEventSchedule(System.currentTimeMillis(), false);
        refreshMarketIfNeeded(forceRefresh);
        saveState();
    }

    private void validatePositiveRange(int minValue, int maxValue, @Nonnull String label) {
        // Both bounds must be positive, and the max may equal the min.
        if (minValue <= 0 || maxValue <= 0) {
            throw new IllegalArgumentException(label + " values must be greater than 0.");
        }
        if (maxValue < minValue) {
            throw new IllegalArgumentException(label + " max value must be greater than or equal to min value.");
        }
    }

    @Nonnull
    private String normalizePriceBandId(@Nonnull String priceBandId) {
        // Blank or null input becomes an empty string after trimming and is rejected.
        String normalized = safeUpper(priceBandId);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Price band id must not be blank.");
        }
        return normalized;
    }

    @Nonnull
    private String safeUpper(@Nullable String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    @Nonnull
    private Main requirePlugin() {
        Main plugin = Main.get();
        if (plugin == null) {
            throw new IllegalStateException("Orbis Galactic plugin is not available.");
        }
        return plugin;
    }

    private void reconcileTrackedItemPricing(@Nonnull String itemId) {
        // Only tracked items are adjusted. An untracked item picks up the new band when it is
        // first created.
        TradeItem trackedItem = tradeItems.get(itemId);
        if (trackedItem == null) {
            return;
        }

        double newBasePrice = generateBasePrice(itemId);
        trackedItem.setBasePrice(newBasePrice);
        trackedItem.setCurrentPrice(clampPriceToBand(newBasePrice, trackedItem.getCurrentPrice()));
        trackedItem.setPreviousPrice(clampPriceToBand(newBasePrice, trackedItem.getPreviousPrice()));

        // History points are clamped one by one and swapped in as a whole new list.
        List<Double> clampedHistory = new ArrayList<>(trackedItem.getPriceHistory().size());
        for (double pricePoint : trackedItem.getPriceHistory()) {
            clampedHistory.add(clampPriceToBand(newBasePrice, pricePoint));
        }
        trackedItem.replacePriceHistory(clampedHistory);
    }

    @Nonnull
    private MutableItemRuleTarget resolveMutableItemRuleTarget(@Nonnull String itemId, boolean createIfMissing) {
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item id: " + itemId);
        }

        Main plugin = requirePlugin();
        // The config manager picks which compat config file owns this item and creates that config
        // if needed.
        String compatConfigId = plugin.getConfigManager().resolveGalacticTradeCompatConfigId(item);
        GalacticTradeCompatConfig compatConfig = plugin.getConfigManager().getOrCreateGalacticTradeCompatConfig(compatConfigId);
        Map<String, Map<String, GalacticTradeCompatRuleConfig>> sections = compatConfig.getSections();
        // A config with no sections map gets an empty linked map, which keeps insertion order.
        if (sections == null) {
            compatConfig.setSections(new LinkedHashMap<>());
            sections = compatConfig.getSections();
        }

        String sectionName = GalacticTradeItemProfile.resolveCompatSectionName(itemId, item);
        Map<String, GalacticTradeCompatRuleConfig> section = sections.get(sectionName);
        if (section == null && createIfMissing) {
            section = new LinkedHashMap<>();
            sections.put(sectionName, section);
        }

        // Use the configured rule when present; otherwise create one or fall back to the effective runtime rule.
        GalacticTradeCompatRuleConfig rule = section == null ? null : section.get(itemId);
        if (rule == null && createIfMissing) {
            int maxStackSize = GalacticTradeItemProfile.resolveMaxStackSize(item);
            // New rules start enabled, with the profile's suggested band and the profile bundle
            // size clamped to the range 1 to the max stack size.
            rule = new GalacticTradeCompatRuleConfig(
                    true,
                    GalacticTradeItemProfile.resolveSuggestedPriceBandId(itemId, item),
                    Math.min(maxStackSize, Math.max(1, GalacticTradeItemProfile.resolveBundleSize(itemId)))
            );
            // This holds because createIfMissing is true on this path, and the section was created
            // above in that case.
            assert section != null;
            section.put(itemId, rule);
        }

        if (rule == null) {
            // In read-only lookups a missing rule is replaced by the effective catalog values.
            // That rule is not attached to the config, so changes to it are not saved.
            rule = new GalacticTradeCompatRuleConfig(
                    tradeCatalog.isEnabled(itemId),
                    tradeCatalog.resolvePriceBand(itemId, item),
                    tradeCatalog.resolveBundleSize(itemId)
            );
        }

        // A missing section is reported as an empty immutable map.
        return new MutableItemRuleTarget(
                item,
                compatConfigId,
                compatConfig,
                sectionName,
                section == null ? Map.of() : section,
                rule,
                GalacticTradeItemProfile.resolveMaxStackSize(item)
        );
    }

    private void loadState() {
        GalacticTradeStateStore.MarketStateSnapshot storedState = stateStore.loadState();
        // With no stored snapshot, the service keeps its empty initial state.
        if (storedState == null) {
            return;
        }
        restoreState(storedState);
    }

    private void saveState() {
        // Failures are logged and not thrown, so callers continue with in-memory state. A null
        // event id is stored when no event is running.
        try {
            stateStore.saveState(
                    activeMarketCycle,
                    activeMarketEvent.isActive() ? activeMarketEvent.id() : null,
                    activeMarketEventStartedAt,
                    activeMarketEventExpiresAt,
                    nextMarketEventStartAt,
                    activeTradeItems,
                    tradeItems.values()
            );
        } catch (Exception e) {
            OrbisGalacticLogger.get().error(CHAT_PREFIX + "Failed to save market state: " + e.getMessage(), e);
        }
    }

    private void restoreState(@Nonnull GalacticTradeStateStore.MarketStateSnapshot snapshot) {
        try {
            // Items are rebuilt into temporaries before replacing live state. Active ids with no
            // tracked entry are dropped.
            Map<String, TradeItem> restoredTrackedItems = new ConcurrentHashMap<>();
            for (GalacticTradeStateStore.StoredTradeItem storedItem : snapshot.trackedItems()) {
                restoredTrackedItems.put(storedItem.itemId(), readTradeItem(storedItem));
            }

            List<TradeItem> restoredActiveItems = new ArrayList<>(snapshot.activeItemIds().size());
            for (String itemId : snapshot.activeItemIds()) {
                TradeItem tradeItem = restoredTrackedItems.get(itemId);
                if (tradeItem != null) {
                    restoredActiveItems.add(tradeItem);
                }
            }

            tradeItems.clear();
            tradeItems.putAll(restoredTrackedItems);
            activeTradeItems = restoredActiveItems;
            long storedCycle = snapshot.activeMarketCycle();
            // Bare stored cycles are converted to composed ids with revision 0. For example, 2000
            // becomes 2,000,000.
            if (storedCycle >= 0L && storedCycle < LEGACY_STORED_MARKET_CYCLE_THRESHOLD) {
                activeMarketCycle = composeMarketCycleId(storedCycle, 0);
            } else {
                activeMarketCycle = storedCycle;
            }
            activeMarketEvent = GalacticTradeMarketEvent.resolveById(snapshot.activeMarketEventId());
            activeMarketEventStartedAt = snapshot.activeMarketEventStartedAt();
            activeMarketEventExpiresAt = snapshot.activeMarketEventExpiresAt();
            nextMarketEventStartAt = snapshot.nextMarketEventStartAt();
            upcomingEventAnnouncedForStartAt = 0L;
        } catch (Exception e) {
            OrbisGalacticLogger.get().error(CHAT_PREFIX + "Failed to restore market state: " + e.getMessage(), e);
            // Any restore error drops all loaded state, so the market starts fresh rather than
            // half-restored.
            resetLoadedState();
        }
    }

    private void resetLoadedState() {
        activeTradeItems = Collections.emptyList();
        activeMarketCycle = Long.MIN_VALUE;
        activeMarketEvent = GalacticTradeMarketEvent.none();
        activeMarketEventStartedAt = 0L;
        activeMarketEventExpiresAt = 0L;
        nextMarketEventStartAt = 0L;
        upcomingEventAnnouncedForStartAt = 0L;
        tradeItems.clear();
    }

    @Nonnull
    private TradeItem readTradeItem(@Nonnull GalacticTradeStateStore.StoredTradeItem storedItem) {
        // The base price is passed to the constructor and then set explicitly, followed by every
        // other stored field.
        TradeItem tradeItem = new TradeItem(storedItem.itemId(), storedItem.basePrice());
        tradeItem.setBasePrice(storedItem.basePrice());
        tradeItem.setCurrentPrice(storedItem.currentPrice());
        tradeItem.setPreviousPrice(storedItem.previousPrice());
        tradeItem.setPriceChangeRate(storedItem.priceChangeRate());
        tradeItem.setLastUpdateTime(storedItem.lastUpdateTime());
        tradeItem.setPendingTradeVolume(storedItem.pendingTradeVolume());
        tradeItem.replacePriceHistory(storedItem.priceHistory());
        return tradeItem;
    }

    /**
     * Resolved editable config entry for one item id.
     */
    private record MutableItemRuleTarget(
            @Nonnull Item item,
            @Nonnull String compatConfigId,
            @Nonnull GalacticTradeCompatConfig compatConfig,
            @Nonnull String sectionName,
            @Nonnull Map<String, GalacticTradeCompatRuleConfig> section,
            @Nonnull GalacticTradeCompatRuleConfig rule,
            int maxStackSize
    ) {
    }

}
