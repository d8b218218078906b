/*
 * Drives the trade page GalacticTradeUI the way a player would. The page is opened by using the
 * terminal block at (3, 64, 3) or by interacting with a spawned trader NPC. The helpers fire
 * Activating and ValueChanged UI events through the player's PageManager, tick the server, then
 * read displayed properties back by selector. Each test starts from an empty combined inventory,
 * and the wallet assertions count one gold credit as ten silver. Buying costs ceil(price × 1.1)
 * silver per bundle, and selling pays floor(price × 0.9). The 14400 s interval keeps the market
 * cycle, and so the prices, fixed while the tests run.
 */
package de.minonix.orbisgalactic.trade;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.ui.trading.GalacticTradeUI;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GalacticTradePageTest {
    private static final String GOLD = "OrbisGalactic_Galactic_Credit_Gold";
    private static final String SILVER = "OrbisGalactic_Galactic_Credit_Silver";
    @TempDir
    static Path folder;
    static TestServer server;
    static PageManager pages;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        server.command("/ogtrade config interval 14400");
        // The page manager of the test player, used both to fire UI events and to read back what
        // the page shows.
        pages = server.store().getComponent(server.playerRef(), Player.getComponentType()).getPageManager();
    }

    @BeforeEach
    void emptyInventory() {
        ItemContainer inventory = inventory();
        for (short slot = 0; slot < inventory.getCapacity(); slot++) inventory.setItemStackForSlot(slot, null);
    }

    /**
     * One container spanning every inventory section, so counts include every slot the player has.
     */
    private static ItemContainer inventory() {
        return InventoryComponent.getCombined(server.store(), server.playerRef(), InventoryComponent.EVERYTHING);
    }

    private static int count(String itemId) {
        return inventory().countItemStacks(stack -> stack.getItemId().equals(itemId));
    }

    /**
     * Sums the quantity of an item lying as dropped item entities in the world, as opposed to in
     * the inventory.
     */
    private static int dropped(String itemId) {
        return server.store().getRefs(ItemComponent.getComponentType()).stream().map(ref -> server.store().getComponent(ref, ItemComponent.getComponentType()).getItemStack())
                .filter(stack -> stack.getItemId().equals(itemId)).mapToInt(ItemStack::getQuantity).sum();
    }

    /**
     * Uses the terminal block through the interaction module, then ticks twice so the page can
     * open.
     */
    private static void useTerminal() {
        server.withBuffer(cb -> InteractionModule.get().useBlock(server.playerRef(), cb, InteractionType.Use, new BlockPosition(3, 64, 3),
                BlockType.getAssetMap().getAsset("Bench_Galactic_Trade_Terminal")));
        server.tick(2);
    }

    private static void click(String selector) throws Exception {
        // Waits for the event's future and ticks once so the page has applied the change before
        // properties are read.
        server.await(pages.trigger(CustomUIEventBindingType.Activating, selector, Map.of()));
        server.tick(1);
    }

    private static void type(String input, String text) throws Exception {
        // A ValueChanged event carries the new text under the key "<selector>.Value".
        server.await(pages.trigger(CustomUIEventBindingType.ValueChanged, input, Map.of(input + ".Value", text)));
        server.tick(1);
    }

    private static Object shown(String property) {
        return pages.getProperty(property);
    }

    /**
     * The search narrows the grid to the single Soil_Dirt offer, so grid cell 0 is that offer.
     */
    private static void openSoilOffer() throws Exception {
        useTerminal();
        type("#SearchInput", "soil_dirt");
        click("#OfferGrid[0]");
    }

    @Test
    void terminalOpensTheMarketToSearchOpenAnOfferBuySellGoBackAndClose() throws Exception {
        // 100 gold credits, worth 1000 silver.
        inventory().addItemStack(new ItemStack(GOLD, 100));
        server.player.getPacketHandler().drainSent();
        useTerminal();
        assertInstanceOf(GalacticTradeUI.class, pages.getCustomPage());
        assertTrue(server.player.getPacketHandler().getSent().stream().anyMatch(p -> p instanceof CustomPage c && c.action() == CustomPage.Action.Open));
        assertEquals("24 market offers", shown("#ResultSummary.Text"));
        assertEquals(List.of("100", "0", GOLD), List.of(shown("#WalletGoldCount.Text"), shown("#WalletSilverCount.Text"), shown("#WalletGoldIcon.ItemId")));
        // With no event running, the popup is visible and announces the next one.
        assertEquals(true, shown("#MarketEventPopup.Visible"));
        assertEquals("Next Market Event", shown("#MarketEventTitle.Text"));

        // The search matches case-insensitively: "SOIL_dirt" still finds Soil_Dirt.
        type("#SearchInput", "SOIL_dirt");
        assertEquals("1 market offers", shown("#ResultSummary.Text"));
        assertEquals("Soil_Dirt", shown("#OfferGrid[0] #Icon.ItemId"));
        assertEquals("x100", shown("#OfferGrid[0] #BundleBadgeText.Text"));
        click("#OfferGrid[0]");
        assertEquals("Trade Unit: Bundle x100 | Asset: Soil_Dirt", shown("#ItemId.Text"));
        click("#BtnAmountUp");
        assertEquals("2", shown("#AmountInput.Value"));
        // The buy button shows the item count, not the cost: 2 bundles × 100 = 200.
        assertEquals("Buy (200)", shown("#BtnBuy.Text"));
        type("#AmountInput", "1");
        double price = GalacticTradeService.getInstance().getTradeItemSnapshot("Soil_Dirt").storedCurrentPrice();
        // Worked example: a price of 12.3 gives buy = ceil(13.53) = 14 and sell = floor(11.07) =
        // 11.
        int buy = (int) Math.ceil(price * 1.1);
        int sell = (int) Math.floor(price * 0.9);

        server.player.drainMessages();
        click("#BtnBuy");
        assertEquals(List.of("[GalacticTrade] Bought 100x Soil_Dirt (1 bundle)"), server.player.drainMessages().stream().map(Object::toString).toList());
        assertEquals(100, count("Soil_Dirt"));
        // Total wallet value in silver, which must have dropped by exactly the buy cost.
        assertEquals(1000 - buy, count(GOLD) * 10 + count(SILVER));
        assertEquals(Integer.toString(count(GOLD)), shown("#WalletGoldCount.Text"));
        // sellable is the number of whole bundles owned: 100 / 100 = 1.
        assertEquals("You own: 100 | bundle: 100 | sellable: 1", shown("#InventoryAmount.Text"));
        // A buy adds one to the item's pending trade volume, and the sell below brings it back to
        // 0.
        assertEquals(1, GalacticTradeService.getInstance().getTradeItemSnapshot("Soil_Dirt").pendingTradeVolume());

        type("#AmountInput", "5");
        // Amount 5 is asked for, but only one bundle is owned, so the sell button offers 100
        // items.
        assertEquals("Sell (100)", shown("#BtnSell.Text"));
        click("#BtnSell");
        assertEquals(0, count("Soil_Dirt"), "only the bundle owned is sold");
        assertEquals(1000 - buy + sell, count(GOLD) * 10 + count(SILVER));
        assertEquals(0, GalacticTradeService.getInstance().getTradeItemSnapshot("Soil_Dirt").pendingTradeVolume());

        click("#BtnBack");
        assertEquals("1 market offers", shown("#ResultSummary.Text"));
        // After going back, the offer details are gone and the grid shows the search result again.
        assertNull(shown("#ItemId.Text"));
        click("#CloseButton");
        assertNull(pages.getCustomPage());
    }

    @Test
    void buyingWithoutCreditsAndSellingWithNothingOwnedTradeNothing() throws Exception {
        // 3 silver cannot pay for a bundle, and no Soil_Dirt is owned to sell.
        inventory().addItemStack(new ItemStack(SILVER, 3));
        openSoilOffer();
        assertEquals(true, shown("#BtnBuy.Disabled"));
        assertEquals(true, shown("#BtnSell.Disabled"));
        server.player.drainMessages();
        click("#BtnBuy");
        // A failed buy sends one "Trade failed." message, while the sell click below sends nothing
        // at all.
        assertEquals(List.of("[GalacticTrade] Trade failed."), server.player.drainMessages().stream().map(Object::toString).toList());
        click("#BtnSell");
        assertEquals(List.of(), server.player.drainMessages());
        assertEquals(List.of(0, 3), List.of(count("Soil_Dirt"), count(SILVER)));
        type("#AmountInput", "lots");
        assertEquals("Buy (100)", shown("#BtnBuy.Text"), "an unreadable amount counts as 1");
        click("#CloseButton");
    }

    @Test
    void buyingWithAFullInventoryKeepsTheChange() throws Exception {
        int buy = (int) Math.ceil(GalacticTradeService.getInstance().getTradeItemSnapshot("Soil_Dirt").storedCurrentPrice() * 1.1);
        ItemContainer inventory = inventory();
        // Pays with 11 silver more than the price; the assertion below shows that 11 coming back
        // as 1 gold and 1 silver.
        inventory.addItemStack(new ItemStack(SILVER, buy + 11));
        // Fills every free slot, so after the trade only part of the change fits and the rest is
        // dropped in the world.
        for (short slot = 0; slot < inventory.getCapacity(); slot++) {
            if (inventory.getItemStack(slot) == null) inventory.setItemStackForSlot(slot, new ItemStack("OrbisGalactic_Weapon_Blaster", 1));
        }
        openSoilOffer();
        server.player.drainMessages();
        click("#BtnBuy");
        assertEquals(List.of("[GalacticTrade] Bought 100x Soil_Dirt (1 bundle)"), server.player.drainMessages().stream().map(Object::toString).toList());
        assertEquals(List.of(1, 0, 1), List.of(count(GOLD), count(SILVER), dropped(SILVER)), "the change is 1 gold and 1 silver, with room for one");
        GalacticTradeService.getInstance().recordTrade("Soil_Dirt", 1, false); // leaves no trade pressure for the other cases
        click("#CloseButton");
    }

    @Test
    void barterNpcOpensTheSamePageAndAClosedMarketSaysSo() throws Exception {
        // Spawns the trader at (2, 64, 2); first() is its entity ref.
        Ref<EntityStore> npc = NPCPlugin.get().spawnNPC(server.store(), "Test_Galactic_Trader", null, new Vector3d(2, 64, 2), new Rotation3f()).first();
        assertEquals(1, NPCPlugin.get().interact(npc, server.playerRef(), server.store()));
        assertInstanceOf(GalacticTradeUI.class, pages.getCustomPage());
        assertEquals("24 market offers", shown("#ResultSummary.Text"));
        // With trading off, interacting again opens the page with a closed-market message and a
        // hidden offer grid.
        server.command("/ogtrade config trading off");
        assertEquals(1, NPCPlugin.get().interact(npc, server.playerRef(), server.store()));
        assertEquals("Galactic Trading disabled on this server.", shown("#ResultSummary.Text"));
        assertEquals(false, shown("#OfferGrid.Visible"));
        // Turned back on so the other tests on this shared server still see offers.
        server.command("/ogtrade config trading on");
        click("#CloseButton");
    }
}
