/*
 * Builds the /ogtrade admin command tree for the galactic trade market, where each leaf command
 * reads its string arguments, calls the GalacticTradeService singleton and reports back through
 * chat messages prefixed with "[GalacticTrade]". Nested collections group the leaves under item,
 * event and config, and every collection and leaf requires the same permission node. Leaves share
 * the parsing and formatting helpers of BaseTradeCommand, whose failures are
 * IllegalArgumentExceptions carrying user-facing text. Leaves that take arguments catch that
 * exception and send its message instead of failing. Commands that change state echo the service's
 * MutationResult as a target with its before and after values.
 */
package de.minonix.orbisgalactic.command;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;

import de.minonix.orbisgalactic.trade.GalacticTradeService;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Root collection for /ogtrade; it owns six direct subcommands, three of which (item, event,
 * config) are collections of their own.
 */
public final class GalacticTradeCommand extends AbstractCommandCollection {

    /**
     * Rows requested per page from getActiveTradePage; row numbering later uses the page size the
     * service returns, not this constant.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Checked at the root, on each nested collection and on each leaf, so a sender needs only this
     * one node for the whole tree.
     */
    private static final String PERMISSION_NODE = "orbisgalactic.command.ogtrade";

    /**
     * Each subcommand instance is created once here and reused for every invocation, so their
     * argument fields act as shared declarations, not per-call state.
     */
    public GalacticTradeCommand() {
        super("ogtrade", "OrbisGalactic galactic trade admin commands");
        this.requirePermission(PERMISSION_NODE);

        this.addSubCommand(new StatusCommand());
        this.addSubCommand(new ActiveCommand());
        this.addSubCommand(new ItemCommand());
        this.addSubCommand(new RefreshCommand());
        this.addSubCommand(new EventCommand());
        this.addSubCommand(new ConfigCommand());
    }

    /**
     * Shared base for leaf commands; every parse helper signals bad input by throwing
     * IllegalArgumentException with a message that can be shown to the sender as-is.
     */
    private static abstract class BaseTradeCommand extends AbstractWorldCommand {

        protected BaseTradeCommand(@Nonnull String name, @Nonnull String description) {
            super(name, description);
            this.requirePermission(PERMISSION_NODE);
        }

        /**
         * Single output path for all leaves, so the prefix stays consistent across every reply,
         * including error messages.
         */
        protected void send(@Nonnull CommandContext context, @Nonnull String text) {
            context.sendMessage(Message.raw("[GalacticTrade] " + text));
        }

        /**
         * Null or blank input reports "<label> is required."; otherwise the value is trimmed so "
         * 5 " parses as 5. Integer.parseInt rejects decimals such as "2.5" and values outside int
         * range such as "3000000000", both reported as "must be a valid integer". No range check
         * happens here, so zero and negative numbers pass through to the caller.
         */
        protected int parseInt(@Nullable String rawValue, @Nonnull String label) {
            if (rawValue == null || rawValue.isBlank()) {
                throw new IllegalArgumentException(label + " is required.");
            }
            String value = rawValue.trim();

            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(label + " must be a valid integer.");
            }
        }

        /**
         * Reuses parseInt for the blank and format checks, then rejects zero and negatives; for
         * example "0" yields "Page must be greater than 0." while "7" is returned unchanged.
         */
        protected int parsePage(@Nullable String rawValue) {
            int page = this.parseInt(rawValue, "Page");
            if (page <= 0) {
                throw new IllegalArgumentException("Page must be greater than 0.");
            }
            return page;
        }

        /**
         * Accepts five words for each state, matched after trimming and lowercasing with
         * Locale.ROOT so "ON" or "Yes" work regardless of the server's default locale. Null is
         * rejected up front; a blank string reaches the switch as "" and falls into the default
         * branch with the same message.
         */
        protected boolean parseToggle(@Nullable String rawValue, @Nonnull String label) {
            if (rawValue == null) {
                throw new IllegalArgumentException(label + " must be 'on' or 'off'.");
            }
            String value = rawValue.trim();

            // The switch expression must yield a value on every path, so the default case throws
            // rather than returning a fallback.
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "on", "true", "enabled", "enable", "yes" -> true;
                case "off", "false", "disabled", "disable", "no" -> false;
                default -> throw new IllegalArgumentException(label + " must be 'on' or 'off'.");
            };
        }

        /**
         * Unlike parseInt, the caller supplies the whole error text, which lets each command
         * report its own usage line; the returned token is trimmed.
         */
        @Nonnull
        protected String requireToken(@Nullable String rawValue, @Nonnull String message) {
            if (rawValue == null || rawValue.isBlank()) {
                throw new IllegalArgumentException(message);
            }
            return rawValue.trim();
        }

        /**
         * Locale.ROOT keeps the decimal separator a dot on every server; for example 12.5 becomes
         * "12.50 silver" and 0.004 becomes "0.00 silver".
         */
        @Nonnull
        protected String formatPrice(double value) {
            return String.format(Locale.ROOT, "%.2f silver", value);
        }

        /**
         * The + flag forces a sign on every value and %% emits a literal percent sign; for example
         * 3.456 gives "+3.46%", -1.2 gives "-1.20%" and 0 gives "+0.00%".
         */
        @Nonnull
        protected String formatPercent(double value) {
            return String.format(Locale.ROOT, "%+.2f%%", value);
        }

        /**
         * Rounds up to whole seconds and shows minutes without an hours field. For example 61001
         * ms gives (61001 + 999) / 1000 = 62 seconds, shown as "1m 2s"; 500 ms gives "1s"; 7200000
         * ms gives "120m 0s".
         */
        @Nonnull
        protected String formatDuration(long millis) {
            // Adding 999 before integer division rounds positive values up; negative inputs such
            // as -5000 give -4, which Math.max clamps to 0 so the result reads "0s".
            long totalSeconds = Math.max(0L, (millis + 999L) / 1000L);
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            // Values under one minute drop the minutes part entirely, so 45 seconds prints "45s"
            // rather than "0m 45s".
            if (minutes <= 0L) {
                return seconds + "s";
            }
            return minutes + "m " + seconds + "s";
        }

        /**
         * Shared reply for every command that changes state: for a result with target T, before 5
         * and after 10 it sends "T: 5 -> 10.".
         */
        protected void sendMutationResult(@Nonnull CommandContext context,
                                          @Nonnull GalacticTradeService.MutationResult result) {
            send(context, result.target() + ": " + result.beforeValue() + " -> " + result.afterValue() + ".");
        }
    }

    /**
     * Prints one market summary line followed by one event line chosen from three cases: events
     * disabled, event running, or waiting for the next one.
     */
    private static final class StatusCommand extends BaseTradeCommand {

        private StatusCommand() {
            super("status", "Show the current galactic trade market status");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            // One snapshot feeds both lines, so the market summary and the nested event status
            // describe the same moment.
            GalacticTradeService.MarketStatusSnapshot snapshot = GalacticTradeService.getInstance().getMarketStatusSnapshot();
            this.send(context, "Trading "
                    + (snapshot.tradingEnabled() ? "enabled" : "disabled")
                    + " | cycle=" + snapshot.marketCycleId()
                    + " | next tick in " + this.formatDuration(snapshot.millisUntilNextPriceUpdate())
                    + " | active items=" + snapshot.activeItemCount()
                    + " | tracked items=" + snapshot.trackedItemCount() + ".");

            GalacticTradeService.EventStatusSnapshot eventStatus = snapshot.eventStatus();
            // The disabled check comes first, so the active flag and event timers are never shown
            // while events are turned off.
            if (!eventStatus.eventsEnabled()) {
                this.send(context, "Events are disabled.");
            } else if (eventStatus.active()) {
                this.send(context, "Active event: " + eventStatus.currentEventId()
                        + " (" + eventStatus.currentEventTitle() + ")"
                        + " | ends in " + this.formatDuration(eventStatus.millisUntilCurrentEventEnds()) + ".");
            } else {
                this.send(context, "No active event | next event in "
                        + this.formatDuration(eventStatus.millisUntilNextEventStarts()) + ".");
            }
        }
    }

    /**
     * Lists one page of active offers; an invalid page argument is reported back rather than
     * thrown.
     */
    private static final class ActiveCommand extends BaseTradeCommand {

        /**
         * Declared as a string argument with default "1" so that non-numeric text reaches
         * parsePage and produces its own message instead of a framework type error.
         */
        private final DefaultArg<String> pageArg =
                this.withDefaultArg("page", "Market page", ArgTypes.STRING, "1", "1");

        private ActiveCommand() {
            super("active", "List active market offers");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                // Only values of 1 or more get past parsePage; the service is then given the page
                // and PAGE_SIZE, and the header reports the page it resolved, which may differ
                // from the one requested.
                int page = this.parsePage(this.pageArg.get(context));
                GalacticTradeService.ActiveTradePage activePage =
                        GalacticTradeService.getInstance().getActiveTradePage(page, PAGE_SIZE);
                this.send(context, "Active offers page "
                        + activePage.resolvedPage() + "/" + activePage.totalPages()
                        + " (" + activePage.totalItems() + " total).");

                // The header is sent before this check, so an empty market still shows its page
                // and total counts.
                if (activePage.entries().isEmpty()) {
                    this.send(context, "No active market offers are available.");
                    return;
                }

                // Numbers rows across pages from the resolved page and the returned page size; for
                // resolved page 3 with size 10 the first row is #21.
                int rowNumber = ((activePage.resolvedPage() - 1) * activePage.pageSize()) + 1;
                for (GalacticTradeService.ActiveTradeEntry entry : activePage.entries()) {
                    // The post-increment prints the current number and then advances it for the
                    // next entry.
                    this.send(context, "#" + rowNumber++
                            + " " + entry.itemId()
                            + " | " + this.formatPrice(entry.displayedPrice())
                            + " | last tick " + this.formatPercent(entry.lastRefreshDeltaPercent())
                            + " | bundle x" + entry.bundleSize()
                            + " | event " + (entry.affectedByCurrentEvent() ? "yes" : "no"));
                }
            } catch (IllegalArgumentException exception) {
                // Reports parse errors such as "Page must be greater than 0." and any
                // IllegalArgumentException thrown by the service call.
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Collection for per-item inspection and edits; it checks the permission node itself as well
     * as through its four leaves.
     */
    private static final class ItemCommand extends AbstractCommandCollection {

        private ItemCommand() {
            super("item", "Inspect or edit galactic trade item rules");
            this.requirePermission(PERMISSION_NODE);

            this.addSubCommand(new ItemInfoCommand());
            this.addSubCommand(new ItemEnableCommand());
            this.addSubCommand(new ItemBandCommand());
            this.addSubCommand(new ItemBundleCommand());
        }
    }

    /**
     * Shows four lines of market detail for a single item id.
     */
    private static final class ItemInfoCommand extends BaseTradeCommand {

        private final RequiredArg<String> itemIdArg =
                this.withRequiredArg("itemId", "Item id", ArgTypes.STRING);

        private ItemInfoCommand() {
            super("info", "Show detailed market information for one item");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                this.sendItemSnapshot(
                        context,
                        GalacticTradeService.getInstance(),
                        this.itemIdArg.get(context));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }

        /**
         * A null snapshot is turned into an IllegalArgumentException, which execute catches and
         * sends, so an unknown id produces one error line and no partial output.
         */
        private void sendItemSnapshot(@Nonnull CommandContext context,
                                      @Nonnull GalacticTradeService tradeService,
                                      @Nonnull String itemId) {
            GalacticTradeService.TradeItemSnapshot snapshot = tradeService.getTradeItemSnapshot(itemId);
            if (snapshot == null) {
                throw new IllegalArgumentException("Unknown item id: " + itemId);
            }

            // First line: the item's state flags, printed as raw booleans.
            this.send(context, snapshot.itemId()
                    + " | active=" + snapshot.active()
                    + " | tracked=" + snapshot.tracked()
                    + " | enabled=" + snapshot.enabledForRotation()
                    + " | excluded=" + snapshot.hardExcluded());
            // Second line: compatibility source, price band, bundle size and maximum stack size.
            this.send(context, "Compat=" + snapshot.compatConfigId()
                    + " / " + snapshot.compatSection()
                    + " | band=" + snapshot.priceBandId()
                    + " | bundle x" + snapshot.bundleSize()
                    + " | max stack=" + snapshot.maxStackSize() + ".");
            // Third line: all four prices formatted with two decimals and the silver suffix.
            this.send(context, "Base=" + this.formatPrice(snapshot.basePrice())
                    + " | displayed=" + this.formatPrice(snapshot.displayedCurrentPrice())
                    + " | stored=" + this.formatPrice(snapshot.storedCurrentPrice())
                    + " | previous=" + this.formatPrice(snapshot.previousPrice()) + ".");
            // Fourth line: trend percentages with forced signs, plus the pending volume and only
            // the count of stored history points, not their values.
            this.send(context, "Trend vs base " + this.formatPercent(snapshot.totalTrendPercent())
                    + " | last tick " + this.formatPercent(snapshot.lastRefreshDeltaPercent())
                    + " | pending volume=" + snapshot.pendingTradeVolume()
                    + " | history points=" + snapshot.priceHistory().size() + ".");
        }
    }

    /**
     * Turns an item's rotation eligibility on or off and echoes the change.
     */
    private static final class ItemEnableCommand extends BaseTradeCommand {

        private final RequiredArg<String> itemIdArg =
                this.withRequiredArg("itemId", "Item id", ArgTypes.STRING);
        private final RequiredArg<String> enabledArg =
                this.withRequiredArg("enabled", "on or off", ArgTypes.STRING);

        private ItemEnableCommand() {
            super("enable", "Enable or disable an item for market rotation");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                // Java evaluates the arguments left to right, so a blank item id reports the usage
                // line before the on/off flag is checked.
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance().setItemEnabled(
                                this.requireToken(this.itemIdArg.get(context), "Usage: /ogtrade item enable <itemId> <on|off>"),
                                this.parseToggle(this.enabledArg.get(context), "Enabled flag")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Sets an item's price band; on failure it also lists the band ids the service knows.
     */
    private static final class ItemBandCommand extends BaseTradeCommand {

        private final RequiredArg<String> itemIdArg =
                this.withRequiredArg("itemId", "Item id", ArgTypes.STRING);
        private final RequiredArg<String> bandIdArg =
                this.withRequiredArg("bandId", "Price band id", ArgTypes.STRING);

        private ItemBandCommand() {
            super("band", "Set an item's price band");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            // The service is fetched before the try block so the catch branch can query it for
            // known bands.
            GalacticTradeService tradeService = GalacticTradeService.getInstance();
            try {
                // Both tokens use the same usage text, so a blank item id and a blank band id give
                // the same message.
                this.sendMutationResult(
                        context,
                        tradeService.setItemPriceBand(
                                this.requireToken(this.itemIdArg.get(context), "Usage: /ogtrade item band <itemId> <bandId>"),
                                this.requireToken(this.bandIdArg.get(context), "Usage: /ogtrade item band <itemId> <bandId>")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
                // Sent after any IllegalArgumentException in this command, including a blank item
                // id, not only an unrecognised band.
                List<String> knownBands = tradeService.getKnownPriceBandIds();
                this.send(context, "Known price bands: " + String.join(", ", knownBands) + ".");
            }
        }
    }

    /**
     * Sets how many items make up one traded bundle for an item.
     */
    private static final class ItemBundleCommand extends BaseTradeCommand {

        private final RequiredArg<String> itemIdArg =
                this.withRequiredArg("itemId", "Item id", ArgTypes.STRING);
        private final RequiredArg<String> sizeArg =
                this.withRequiredArg("size", "Bundle size", ArgTypes.STRING);

        private ItemBundleCommand() {
            super("bundle", "Set an item's bundle size");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                // The size goes through parseInt, so any integer, including zero or a negative, is
                // passed on to the service unchanged.
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance().setItemBundleSize(
                                this.requireToken(this.itemIdArg.get(context), "Usage: /ogtrade item bundle <itemId> <size>"),
                                this.parseInt(this.sizeArg.get(context), "Bundle size")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Triggers an immediate market refresh; it takes no arguments and has no catch, so its only
     * reply is the mutation result.
     */
    private static final class RefreshCommand extends BaseTradeCommand {

        private RefreshCommand() {
            super("refresh", "Force the galactic market to refresh immediately");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            this.sendMutationResult(context, GalacticTradeService.getInstance().forceRefreshMarket());
        }
    }

    /**
     * Collection for viewing, starting and clearing market events under the same permission node.
     */
    private static final class EventCommand extends AbstractCommandCollection {

        private EventCommand() {
            super("event", "Inspect or manage galactic market events");
            this.requirePermission(PERMISSION_NODE);

            this.addSubCommand(new EventStatusCommand());
            this.addSubCommand(new EventStartCommand());
            this.addSubCommand(new EventClearCommand());
        }
    }

    /**
     * Reports event state like the status command's event line, plus the event description while
     * an event is running.
     */
    private static final class EventStatusCommand extends BaseTradeCommand {

        private EventStatusCommand() {
            super("status", "Show current market event status");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            this.sendEventStatus(context, GalacticTradeService.getInstance().getEventStatusSnapshot());
        }

        private void sendEventStatus(@Nonnull CommandContext context,
                                     @Nonnull GalacticTradeService.EventStatusSnapshot snapshot) {
            // Returning early keeps the disabled case from showing any timers.
            if (!snapshot.eventsEnabled()) {
                this.send(context, "Events are disabled.");
                return;
            }

            if (snapshot.active()) {
                this.send(context, "Active event: " + snapshot.currentEventId()
                        + " (" + snapshot.currentEventTitle() + ")"
                        + " | ends in " + this.formatDuration(snapshot.millisUntilCurrentEventEnds()) + ".");
                // The description goes on its own line after the summary, and only in the active
                // case.
                this.send(context, snapshot.currentEventDescription());
                return;
            }

            this.send(context, "No active event | next event in "
                    + this.formatDuration(snapshot.millisUntilNextEventStarts()) + ".");
        }
    }

    /**
     * Starts a named event or a random one; on failure it lists the ids that can be used.
     */
    private static final class EventStartCommand extends BaseTradeCommand {

        private final RequiredArg<String> eventIdArg =
                this.withRequiredArg("eventId", "Event id or random", ArgTypes.STRING);

        private EventStartCommand() {
            super("start", "Start a market event");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            // Fetched before the try block so the catch branch can list the available events.
            GalacticTradeService tradeService = GalacticTradeService.getInstance();
            try {
                this.sendMutationResult(
                        context,
                        tradeService.startMarketEvent(
                                this.requireToken(this.eventIdArg.get(context), "Usage: /ogtrade event start <eventId|random>")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
                this.sendKnownEvents(context, tradeService);
            }
        }

        private void sendKnownEvents(@Nonnull CommandContext context,
                                     @Nonnull GalacticTradeService tradeService) {
            // The list always opens with the literal "random"; with options none, a and b it reads
            // "Known events: random, a, b.".
            StringBuilder builder = new StringBuilder("Known events: random");
            for (GalacticTradeService.EventOption option : tradeService.getAvailableEventOptions()) {
                // Calling equals on the literal skips the "none" option and also cannot fail on a
                // null id.
                if ("none".equals(option.id())) {
                    continue;
                }
                builder.append(", ").append(option.id());
            }
            builder.append('.');
            this.send(context, builder.toString());
        }
    }

    /**
     * Clears the running market event; like refresh it takes no arguments and only echoes the
     * mutation result.
     */
    private static final class EventClearCommand extends BaseTradeCommand {

        private EventClearCommand() {
            super("clear", "Clear the current market event");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            this.sendMutationResult(context, GalacticTradeService.getInstance().clearMarketEvent());
        }
    }

    /**
     * Collection for persistent trade settings, holding eight entries under the shared permission
     * node.
     */
    private static final class ConfigCommand extends AbstractCommandCollection {

        private ConfigCommand() {
            super("config", "Manage persistent galactic trade config");
            this.requirePermission(PERMISSION_NODE);

            this.addSubCommand(new TradingConfigCommand());
            this.addSubCommand(new IntervalConfigCommand());
            this.addSubCommand(new EventsConfigCommand());
            this.addSubCommand(new CooldownConfigCommand());
            this.addSubCommand(new DurationConfigCommand());
            this.addSubCommand(new AnnounceConfigCommand());
            // The same command class is registered under two names, so "announcements" and
            // "announcement" behave identically; each instance declares its own state argument.
            this.addSubCommand(new AnnouncementsConfigCommand("announcements"));
            this.addSubCommand(new AnnouncementsConfigCommand("announcement"));
        }
    }

    /**
     * Switches galactic trading on or off using the shared toggle words.
     */
    private static final class TradingConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> stateArg =
                this.withRequiredArg("state", "on or off", ArgTypes.STRING);

        private TradingConfigCommand() {
            super("trading", "Enable or disable galactic trading");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance()
                                .setTradingEnabled(this.parseToggle(this.stateArg.get(context), "Trading flag")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Sets the market refresh interval from a whole number of seconds.
     */
    private static final class IntervalConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> secondsArg =
                this.withRequiredArg("seconds", "Refresh interval seconds", ArgTypes.STRING);

        private IntervalConfigCommand() {
            super("interval", "Set market refresh interval seconds");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                // Any int, including zero or a negative, is passed on to the service as parsed.
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance()
                                .setMarketRefreshIntervalSeconds(this.parseInt(this.secondsArg.get(context), "Interval")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Switches market events on or off using the shared toggle words.
     */
    private static final class EventsConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> stateArg =
                this.withRequiredArg("state", "on or off", ArgTypes.STRING);

        private EventsConfigCommand() {
            super("events", "Enable or disable market events");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance()
                                .setMarketEventsEnabled(this.parseToggle(this.stateArg.get(context), "Events flag")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Sets the minimum and maximum event cooldown in seconds.
     */
    private static final class CooldownConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> minArg =
                this.withRequiredArg("min", "Cooldown min seconds", ArgTypes.STRING);
        private final RequiredArg<String> maxArg =
                this.withRequiredArg("max", "Cooldown max seconds", ArgTypes.STRING);

        private CooldownConfigCommand() {
            super("cooldown", "Set market event cooldown range");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                // Min is parsed before max, so when both are bad only the min error is shown; no
                // ordering check between the two is made here.
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance().setEventCooldownRangeSeconds(
                                this.parseInt(this.minArg.get(context), "Cooldown min"),
                                this.parseInt(this.maxArg.get(context), "Cooldown max")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Sets the minimum and maximum event duration in seconds.
     */
    private static final class DurationConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> minArg =
                this.withRequiredArg("min", "Duration min seconds", ArgTypes.STRING);
        private final RequiredArg<String> maxArg =
                this.withRequiredArg("max", "Duration max seconds", ArgTypes.STRING);

        private DurationConfigCommand() {
            super("duration", "Set market event duration range");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                // As with the cooldown, min is parsed first and the pair goes to the service
                // without any comparison.
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance().setEventDurationRangeSeconds(
                                this.parseInt(this.minArg.get(context), "Duration min"),
                                this.parseInt(this.maxArg.get(context), "Duration max")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Sets how many seconds before an event its upcoming announcement is sent.
     */
    private static final class AnnounceConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> secondsArg =
                this.withRequiredArg("seconds", "Announcement lead seconds", ArgTypes.STRING);

        private AnnounceConfigCommand() {
            super("announce", "Set upcoming event announcement lead time");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance()
                                .setUpcomingEventAnnouncementSeconds(
                                        this.parseInt(this.secondsArg.get(context), "Announcement seconds")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }

    /**
     * Toggles upcoming event announcements; the command name is a constructor parameter so the
     * class can be registered under more than one name.
     */
    private static final class AnnouncementsConfigCommand extends BaseTradeCommand {

        private final RequiredArg<String> stateArg =
                this.withRequiredArg("state", "on or off", ArgTypes.STRING);

        private AnnouncementsConfigCommand(@Nonnull String name) {
            super(name, "Enable or disable upcoming event announcements");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull com.hypixel.hytale.server.core.universe.world.World world,
                               @Nonnull Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
            try {
                this.sendMutationResult(
                        context,
                        GalacticTradeService.getInstance()
                                .setUpcomingEventAnnouncementsEnabled(
                                        this.parseToggle(this.stateArg.get(context), "Announcements flag")));
            } catch (IllegalArgumentException exception) {
                this.send(context, exception.getMessage());
            }
        }
    }
}
