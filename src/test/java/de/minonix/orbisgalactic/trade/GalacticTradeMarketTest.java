/*
 * Tests the GalacticTradeService timing and persistence on a server whose boot hook creates a
 * Soil-1.2.0 folder beside the plugin's data directory and a price-bands file with one band. The
 * first test shortens the interval and cooldown through /ogtrade config. It then polls the
 * singleton service and the player's sent packets with server.waitFor until a new cycle, an event
 * and its announcement appear. Other tests build fresh GalacticTradeService instances that read
 * the saved state: one compares stored and displayed prices with and without an event, and another
 * checks that cycle, offers, event and price history survive a restart. Tests that need a stable
 * cycle first set the interval to 14400 and the cooldown to 600.
 */
package de.minonix.orbisgalactic.trade;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.Notification;

import de.minonix.orbisgalactic.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GalacticTradeMarketTest {
    @TempDir
    static Path folder;
    static TestServer server;
    static GalacticTradeService market;

    @BeforeAll
    static void boot() throws Exception {
        // An installed mod named Soil gets its own compat config, which takes the items that name it; a band of the server's own.
        server = TestServer.boot(folder, dataDirectory -> {
            try {
                // Created in the parent of the data directory, beside the plugin's own folder,
                // before the plugin loads.
                Files.createDirectories(dataDirectory.getParent().resolve("Soil-1.2.0"));
                Files.createDirectories(dataDirectory);
                // LUXURY has equal min and max of 1000 silver, so an item moved into it gets a
                // base price of exactly 1000, as a later test asserts.
                Files.writeString(dataDirectory.resolve("GalacticTradePriceBandsConfig.json"), "{\"Bands\": {\"LUXURY\": {\"MinSilver\": 1000, \"MaxSilver\": 1000}}}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        market = GalacticTradeService.getInstance();
    }

    /**
     * A page size of 100 holds all 24 offers, so this returns every active item id in display
     * order.
     */
    private static List<String> offers(GalacticTradeService service) {
        return service.getActiveTradePage(1, 100).entries().stream().map(GalacticTradeService.ActiveTradeEntry::itemId).toList();
    }

    /**
     * Current price per tracked item; Collectors.toMap throws if an item id appears twice.
     */
    private static Map<String, Double> prices() {
        return market.getStoredTradeItems().stream().collect(Collectors.toMap(TradeItem::getItemId, TradeItem::getCurrentPrice));
    }

    @Test
    void cyclesRollOnTheirOwnWithMovingPricesAndAnnouncedEvents() throws Exception {
        // Interval 5 s, cooldown 5 s and duration 60 s make cycles and an event arrive within the
        // waits below.
        server.command("/ogtrade config interval 5");
        server.command("/ogtrade config cooldown 5 5");
        server.command("/ogtrade config duration 60 60");
        // A 30 s lead time is longer than the 5 s cooldown, so the countdown in the announcement
        // can only read 1 to 5 seconds, matching the regex in announcement.
        server.command("/ogtrade config announce 30");
        // Drops earlier packets so only announcements sent after this point are counted.
        server.player.getPacketHandler().drainSent();
        // Clearing the event makes the next one start from the new 5 s cooldown.
        server.command("/ogtrade event clear");
        long cycle;
        List<String> before;
        Map<String, Double> prices;
        // Cycle id, offers and prices are read together and read again if the cycle id changed in
        // between, so all three belong to the same cycle.
        do {
            cycle = market.getCurrentMarketCycleId();
            before = offers(market);
            prices = prices();
        } while (cycle != market.getCurrentMarketCycleId());
        long first = cycle;
        Map<String, Double> old = prices;
        assertEquals(24, before.size());
        assertEquals("Soil_Dirt", before.getFirst());
        assertTrue(server.waitFor(() -> server.player.getPacketHandler().getSent().stream().anyMatch(GalacticTradeMarketTest::announcement), 3),
                "the upcoming event is announced to every player");
        assertTrue(server.waitFor(market::hasCurrentMarketEvent, 8), "the event starts when its cooldown is over");
        // Ids are compared after dividing by 1000, so only a change above the last three decimal
        // digits counts as a new cycle.
        assertTrue(server.waitFor(() -> market.getCurrentMarketCycleId() / 1000 > first / 1000, 6), "a new cycle after the interval");
        List<String> after = offers(market);
        assertEquals(24, after.size());
        assertNotEquals(before, after, "each cycle draws its own 24 offers");
        Map<String, Double> moved = prices();
        // At least one item offered in both cycles must have a different stored price.
        assertTrue(after.stream().anyMatch(id -> old.containsKey(id) && !old.get(id).equals(moved.get(id))), "prices move each cycle");
        GalacticTradeService.TradeItemSnapshot dirt = market.getTradeItemSnapshot("Soil_Dirt");
        // The stored price is always the last entry of the price history.
        assertEquals(dirt.storedCurrentPrice(), dirt.priceHistory().getLast());
        // Prices stay between 0.35 and 3.5 times the base price.
        assertTrue(dirt.storedCurrentPrice() >= dirt.basePrice() * 0.35 && dirt.storedCurrentPrice() <= dirt.basePrice() * 3.5);
    }

    private static boolean announcement(Packet packet) {
        return packet instanceof Notification n && n.message().toString().matches("\\[GalacticTrade] A galactic trading event is about to begin in [1-5]s\\.");
    }

    @Test
    void eventsMoveTheDisplayedPriceOfTheItemsTheyName() throws Exception {
        server.command("/ogtrade config interval 14400");
        server.command("/ogtrade config cooldown 600 600");
        server.command("/ogtrade event start soil_saturation");
        GalacticTradeService.TradeItemSnapshot dirt = market.getTradeItemSnapshot("Soil_Dirt");
        // soil_saturation shows 92 % of the stored price but never below 35 % of base; for example
        // base 10 and stored 5 give max(3.5, 4.6) = 4.6.
        assertEquals(Math.max(dirt.basePrice() * 0.35, dirt.storedCurrentPrice() * 0.92), dirt.displayedCurrentPrice(), 0.0001);
        assertTrue(market.isAffectedByCurrentMarketEvent("Soil_Dirt"));
        // No other active offer is affected by this event.
        assertTrue(offers(market).stream().filter(id -> !id.equals("Soil_Dirt")).noneMatch(market::isAffectedByCurrentMarketEvent));
        server.command("/ogtrade event clear");
        dirt = market.getTradeItemSnapshot("Soil_Dirt");
        // Once the event is cleared, the displayed price equals the stored one again.
        assertEquals(dirt.storedCurrentPrice(), dirt.displayedCurrentPrice());
    }

    @Test
    void anEventMovesTheDisplayedPriceButNotTheStoredOne() throws Exception {
        server.command("/ogtrade config interval 14400");
        server.command("/ogtrade config cooldown 600 600");
        server.command("/ogtrade event clear");
        // Two services read the same saved state and refresh the same cycle, one with an event and one without.
        GalacticTradeService withEvent = new GalacticTradeService();
        GalacticTradeService without = new GalacticTradeService();
        // Each service reads the saved state here, before the event is changed, so both start from
        // the same cycle.
        withEvent.getMarketStatusSnapshot();
        without.getMarketStatusSnapshot();
        withEvent.startMarketEvent("soil_saturation");
        without.clearMarketEvent();
        GalacticTradeService.TradeItemSnapshot dirt = withEvent.getTradeItemSnapshot("Soil_Dirt");
        // Equal stored prices show that an event only changes the displayed price.
        assertEquals(without.getTradeItemSnapshot("Soil_Dirt").storedCurrentPrice(), dirt.storedCurrentPrice());
        assertEquals(Math.max(dirt.basePrice() * 0.35, dirt.storedCurrentPrice() * 0.92), dirt.displayedCurrentPrice(), 0.0001);
    }

    @Test
    void bandChangeRepricesTheItemAndTheStateIsReadBackAfterARestart() throws Exception {
        server.command("/ogtrade config interval 14400");
        server.command("/ogtrade config cooldown 600 600");
        server.command("/ogtrade event start mining_strike");
        // The second info line shows Soil_Dirt under the soil-items compat file, not
        // hytale-all-items.
        assertTrue(server.command("/ogtrade item info Soil_Dirt").get(1).contains("Compat=soil-items / BLOCK | band=BASIC_BLOCK"));
        // The band id is typed in lowercase and the reply names it LUXURY.
        assertEquals(List.of("[GalacticTrade] Soil_Dirt price band: BASIC_BLOCK -> LUXURY."), server.command("/ogtrade item band Soil_Dirt luxury"));
        GalacticTradeService.TradeItemSnapshot dirt = market.getTradeItemSnapshot("Soil_Dirt");
        assertEquals(1000, dirt.basePrice(), "base price in the new band");
        // 350 is 0.35 × 1000, the floor in the new band; every history entry must be at least
        // that, not only the current price.
        assertTrue(dirt.storedCurrentPrice() >= 350 && dirt.priceHistory().stream().allMatch(p -> p >= 350));
        assertTrue(Files.readString(server.plugin.getDataDirectory().resolve("GalacticTrade/compat/soil-items.json"))
                .matches("(?s).*\"Soil_Dirt\": \\{\\s*\"Enabled\": true,\\s*\"PriceBand\": \"LUXURY\".*"));
        // The market state is saved in this file, which the new service below reads.
        assertTrue(Files.exists(server.plugin.getDataDirectory().resolve("GalacticTrade/market-state.db")));

        GalacticTradeService restarted = new GalacticTradeService();
        GalacticTradeService.MarketStatusSnapshot was = market.getMarketStatusSnapshot();
        GalacticTradeService.MarketStatusSnapshot is = restarted.getMarketStatusSnapshot();
        assertEquals(was.marketCycleId(), is.marketCycleId());
        assertEquals(was.trackedItemCount(), is.trackedItemCount());
        assertEquals("mining_strike", is.eventStatus().currentEventId());
        // The remaining event time may differ by up to 2000 ms between the two reads.
        assertEquals(was.eventStatus().millisUntilCurrentEventEnds(), is.eventStatus().millisUntilCurrentEventEnds(), 2000);
        assertEquals(offers(market), offers(restarted));
        GalacticTradeService.TradeItemSnapshot read = restarted.getTradeItemSnapshot("Soil_Dirt");
        assertEquals(List.of(dirt.basePrice(), dirt.storedCurrentPrice(), dirt.previousPrice()),
                List.of(read.basePrice(), read.storedCurrentPrice(), read.previousPrice()));
        assertEquals(dirt.priceHistory(), read.priceHistory());
    }
}
