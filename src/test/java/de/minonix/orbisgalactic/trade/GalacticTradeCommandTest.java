/*
 * Runs the /ogtrade admin command on a TestServer booted once in a temporary folder and checks the
 * exact chat lines each subcommand answers. The first test walks the subcommands in order: status,
 * paging of active offers, item info, bundle and enable, event start and clear, refresh, and every
 * config setting. It checks both the reply and the resulting state, including the JSON files
 * written under the plugin's data directory. The second test sends invalid values and checks each
 * refusal message, and that the config values read at its start are unchanged afterward. The third
 * registers a chest item asset at run time and checks how it is classed. All three share one
 * server, so settings changed by one test stay for the next; that is why the second test compares
 * against values it reads itself rather than fixed defaults.
 */
package de.minonix.orbisgalactic.trade;

import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.config.trading.GalacticTradeConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GalacticTradeCommandTest {
    /**
     * Prefix that starts every reply line; inside regexes it is wrapped in \Q...\E because its
     * square brackets are regex metacharacters.
     */
    private static final String P = "[GalacticTrade] ";
    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
    }

    /**
     * Multi-line replies are joined with newlines into one string, which is why the regexes below
     * use (?s) so that "." also spans those newlines.
     */
    private String say(String line) throws Exception {
        return String.join("\n", server.command(line));
    }

    @Test
    void everySubcommandAnswersAndChangesWhatItNames() throws Exception {
        String status = say("/ogtrade status");
        // Expects exactly two lines: the trading summary with 24 active items, then the event line
        // saying no event is running.
        assertTrue(status.matches("(?s)\\Q" + P + "\\ETrading enabled \\| cycle=\\d+ \\| next tick in \\d.* \\| active items=24 \\| tracked items=\\d+\\.\n"
                + "\\Q" + P + "\\ENo active event \\| next event in \\d.*"), status);
        // With 24 offers on three pages and page 3 starting at #21, a page holds ten entries, so
        // page 3 is the header plus #21 to #24: five lines.
        List<String> page3 = server.command("/ogtrade active 3");
        assertEquals(P + "Active offers page 3/3 (24 total).", page3.getFirst());
        assertEquals(5, page3.size());
        assertTrue(page3.get(1).startsWith(P + "#21 "), page3.get(1));
        // The second info line reports the compat file, category, price band, bundle size and max
        // stack; the third line starts the price data.
        assertTrue(say("/ogtrade item info Soil_Dirt").startsWith(P + "Soil_Dirt | active=true | tracked=true | enabled=true | excluded=false\n"
                + P + "Compat=hytale-all-items / BLOCK | band=BASIC_BLOCK | bundle x100 | max stack=100.\n" + P + "Base="));
        // Bundle shrinks from 100 to 10; the active listing checked later expects "bundle x10"
        // because of this change.
        assertEquals(P + "Soil_Dirt bundle size: 100 -> 10.", say("/ogtrade item bundle Soil_Dirt 10"));
        assertEquals(P + "Soil_Dirt enabled: true -> false.", say("/ogtrade item enable Soil_Dirt off"));
        // Disabling an item drops it from both the active offers and the tracked items.
        assertTrue(say("/ogtrade item info Soil_Dirt").contains("active=false | tracked=false | enabled=false"));
        // The change is persisted in the compat file hytale-all-items.json, with the Enabled,
        // PriceBand and BundleSize keys in that order.
        assertTrue(Files.readString(server.plugin.getDataDirectory().resolve("GalacticTrade/compat/hytale-all-items.json"))
                .matches("(?s).*\"Soil_Dirt\": \\{\\s*\"Enabled\": false,\\s*\"PriceBand\": \"BASIC_BLOCK\",\\s*\"BundleSize\": 10.*"));
        // Re-enabled so the event checks below can find Soil_Dirt among the active offers.
        assertEquals(P + "Soil_Dirt enabled: false -> true.", say("/ogtrade item enable Soil_Dirt on"));

        assertEquals(P + "Market event: none -> soil_saturation (Soil Saturation).", say("/ogtrade event start soil_saturation"));
        assertTrue(say("/ogtrade event status").matches("(?s)\\Q" + P + "Active event: soil_saturation (Soil Saturation) | ends in \\E\\d.*\n"
                + "\\Q" + P + "Agricultural suppliers dumped excess soil and clay onto the market.\\E"));
        assertTrue(say("/ogtrade active").contains("#1 Soil_Dirt | "), "the debug item leads every cycle");
        // "event yes" is expected because soil_saturation names Soil_Dirt, and "bundle x10" comes
        // from the earlier bundle change.
        assertTrue(say("/ogtrade active").matches("(?s).*#1 Soil_Dirt \\| [0-9.]+ silver \\| last tick [-+][0-9.]+% \\| bundle x10 \\| event yes\n.*"));
        assertEquals(P + "Market event: soil_saturation (Soil Saturation) -> none.", say("/ogtrade event clear"));
        // "random" picks an arbitrary event, so only the shape of the reply is checked: a
        // lowercase id that may contain underscores or apostrophes, followed by a name in
        // parentheses.
        assertTrue(say("/ogtrade event start random").matches("\\Q" + P + "Market event: none -> \\E[a-z_']+ \\(.+\\)\\."));
        say("/ogtrade event clear");

        String refresh = say("/ogtrade refresh");
        // The reply ends in "cycle: A -> B."; replacing the whole match leaves "A B", which is
        // split so the new cycle id can be compared with the old one.
        String[] cycles = refresh.replaceAll(".*cycle: (\\d+) -> (\\d+)\\.", "$1 $2").split(" ");
        assertTrue(Long.parseLong(cycles[1]) > Long.parseLong(cycles[0]), refresh);

        assertEquals(P + "Trading enabled: true -> false.", say("/ogtrade config trading off"));
        // While trading is off, status reports the cycle as Long.MIN_VALUE and the active list is
        // empty.
        assertTrue(say("/ogtrade status").startsWith(P + "Trading disabled | cycle=" + Long.MIN_VALUE + " | next tick in "));
        assertEquals(P + "Active offers page 1/1 (0 total).\n" + P + "No active market offers are available.", say("/ogtrade active"));
        assertEquals(P + "Trading enabled: false -> true.", say("/ogtrade config trading on"));
        // The reply shows a requested interval of 2 stored as 5, so the command does not keep the
        // value exactly as typed.
        assertEquals(P + "Market refresh interval: 180 -> 5.", say("/ogtrade config interval 2"));
        assertEquals(P + "Market events enabled: true -> false.", say("/ogtrade config events off"));
        assertEquals(P + "Events are disabled.", say("/ogtrade event status"));
        assertEquals(P + "Market events enabled: false -> true.", say("/ogtrade config events on"));
        assertEquals(P + "Event cooldown range: 300-600 -> 60-90.", say("/ogtrade config cooldown 60 90"));
        assertEquals(P + "Event duration range: 180-300 -> 20-40.", say("/ogtrade config duration 20 40"));
        assertEquals(P + "Upcoming event announcement seconds: 30 -> 10.", say("/ogtrade config announce 10"));
        assertEquals(P + "Upcoming event announcements enabled: true -> false.", say("/ogtrade config announcements off"));
        // The singular "announcement" is accepted as well as "announcements".
        assertEquals(P + "Upcoming event announcements enabled: false -> true.", say("/ogtrade config announcement on"));
        // Whitespace is stripped so the field checks do not depend on how the JSON is indented.
        String config = Files.readString(server.plugin.getDataDirectory().resolve("GalacticTradeConfig.json")).replaceAll("\\s", "");
        for (String field : List.of("\"MarketRefreshIntervalSeconds\":5", "\"EventCooldownMinSeconds\":60", "\"EventCooldownMaxSeconds\":90",
                "\"EventDurationMinSeconds\":20", "\"EventDurationMaxSeconds\":40", "\"UpcomingEventAnnouncementSeconds\":10")) {
            assertTrue(config.contains(field), field + " in " + config);
        }
    }

    @Test
    void badValuesAreRefusedWithTheirReasonAndChangeNothing() throws Exception {
        // The live config object, whose values are compared again after all the refused commands.
        GalacticTradeConfig config = Main.get().getConfigManager().getGalacticTradeConfig();
        // Cooldown range and refresh interval before the bad commands; the first test may have
        // changed them, so they are captured here rather than assumed.
        String before = config.getEventCooldownMinSeconds() + "-" + config.getEventCooldownMaxSeconds() + " " + config.getMarketRefreshIntervalSeconds();
        assertEquals(P + "Page must be greater than 0.", say("/ogtrade active 0"));
        assertEquals(P + "Page must be a valid integer.", say("/ogtrade active two"));
        assertEquals(P + "Unknown item id: Nope_Item", say("/ogtrade item info Nope_Item"));
        assertEquals(P + "Enabled flag must be 'on' or 'off'.", say("/ogtrade item enable Soil_Dirt maybe"));
        assertEquals(P + "Bundle size must be greater than 0.", say("/ogtrade item bundle Soil_Dirt 0"));
        assertEquals(P + "Bundle size must be a valid integer.", say("/ogtrade item bundle Soil_Dirt many"));
        // A bad band answers with two lines: the error, then the list of known bands.
        List<String> band = server.command("/ogtrade item band Soil_Dirt SHINY");
        assertEquals(P + "Unknown price band id: SHINY", band.getFirst());
        assertTrue(band.get(1).startsWith(P + "Known price bands: ARMOR, BASIC_BLOCK, CONSUMABLE, "), band.get(1));
        List<String> event = server.command("/ogtrade event start comet_crash");
        assertEquals(P + "Unknown market event id: comet_crash", event.getFirst());
        // The known-events list starts with "random", followed by the real event ids.
        assertTrue(event.get(1).startsWith(P + "Known events: random, armor_contracts, ") && event.get(1).contains(" soil_saturation,"));
        assertEquals(P + "Trading flag must be 'on' or 'off'.", say("/ogtrade config trading sometimes"));
        assertEquals(P + "Refresh interval must be greater than 0 seconds.", say("/ogtrade config interval 0"));
        assertEquals(P + "Event cooldown max value must be greater than or equal to min value.", say("/ogtrade config cooldown 90 60"));
        assertEquals(P + "Event duration values must be greater than 0.", say("/ogtrade config duration 0 5"));
        assertEquals(P + "Announcement lead time must be 0 or greater.", say("/ogtrade config announce -1"));
        assertEquals(before, config.getEventCooldownMinSeconds() + "-" + config.getEventCooldownMaxSeconds() + " " + config.getMarketRefreshIntervalSeconds());
        // Duration and announcement lead time are not captured beforehand, so they are only
        // checked against their valid ranges.
        assertTrue(config.getEventDurationMinSeconds() > 0 && config.getUpcomingEventAnnouncementSeconds() >= 0);
        assertTrue(say("/ogtrade item info Soil_Dirt").contains("band=BASIC_BLOCK | bundle x"));
        // The missing-argument message is checked without the prefix, because it starts directly
        // with "Missing argument".
        assertTrue(say("/ogtrade item info").startsWith("Missing argument <itemId>."));
    }

    @Test
    void aStorageChestIsFurnitureNotArmor() throws Exception {
        // Registers an item asset whose JSON holds only a BlockType, so the classification under
        // test comes from the chest's id and block alone.
        Item.getAssetMap().add("Chest_Small_Wood", new Item("Chest_Small_Wood", JsonParser.parseString("{\"BlockType\": \"Chest_Small_Wood\"}").getAsJsonObject(), null, null));
        String info = say("/ogtrade item info Chest_Small_Wood");
        // The item must come out as FURNITURE in both category and band, with a bundle size of 1.
        assertTrue(info.contains(" / FURNITURE | band=FURNITURE | bundle x1 |"), info);
    }
}
