/*
 * Exercises the saber workbench page on one booted server: boot places the bench, each test starts
 * with an empty hotbar and opens the page with a Use interaction on the bench. The tests then
 * click selectors through the page manager and read page properties, the preview model entities
 * and the camera packets sent to the player. After each test the page is dismissed and the sent
 * packets are drained, so lastCamera only sees packets from the current test. The last test relies
 * on closing the page releasing the bench for another player.
 */
package de.minonix.orbisgalactic.lightsaber;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.camera.SetServerCamera;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.ui.SaberWorkbenchUi;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 28: the saber workbench page with its preview, camera, pickers and 4 s craft. */
class SaberWorkbenchTest {
    /**
     * Kept as a BlockPosition for useBlock; boot converts it to a Vector3i for placing.
     */
    static final BlockPosition BENCH = new BlockPosition(2, 64, 2);
    @TempDir
    static Path folder;
    static TestServer server;
    static Store<EntityStore> store;
    static ItemContainer hotbar;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        store = server.store();
        // Cached once because the same player is used throughout; the tests place hilts and
        // crystals here and read the crafted saber back.
        hotbar = store.getComponent(server.playerRef(), InventoryComponent.Hotbar.getComponentType()).getInventory();
        server.place("OrbisGalactic_Saber_Workbench", new Vector3i(BENCH.x, BENCH.y, BENCH.z), 0);
    }

    @BeforeEach
    void clearHotbar() {
        // Slot indexes are shorts in the container API, hence the short loop counter.
        for (short i = 0; i < hotbar.getCapacity(); i++) hotbar.setItemStackForSlot(i, null);
    }

    @AfterEach
    void dismiss() {
        // Closing the page releases the bench, the camera lock and the preview, so the next test
        // opens a fresh page.
        pages(server.player).dismiss();
        // Draining the sent packets keeps an earlier test's SetServerCamera from answering
        // lastCamera in the next test.
        server.player.getPacketHandler().drainSent();
    }

    static PageManager pages(PlayerRef player) {
        return store.getComponent(player.getReference(), Player.getComponentType()).getPageManager();
    }

    static void open(PlayerRef player) {
        // A fresh buffer is applied right away, then two ticks let the page, camera and preview
        // set up before assertions run.
        CommandBuffer<EntityStore> cb = new CommandBuffer<>(store);
        InteractionModule.get().useBlock(player.getReference(), cb, InteractionType.Use, BENCH, BlockType.getAssetMap().getAsset("OrbisGalactic_Saber_Workbench"));
        cb.apply();
        server.tick(2);
    }

    static void click(String selector) throws Exception {
        // The trigger result is awaited and two ticks follow, so preview entities and properties
        // are updated before the next read.
        server.await(pages(server.player).trigger(CustomUIEventBindingType.Activating, selector, Map.of()));
        server.tick(2);
    }

    static List<String> previews() {
        // Finds every entity whose model asset is MA_SaberWorkbench_Preview and renders it as
        // "model texture". An empty list means no preview is left in the world.
        return store.getRefs(ModelComponent.getComponentType()).stream().map(r -> store.getComponent(r, ModelComponent.getComponentType()).getModel())
                .filter(m -> m.getModelAssetId().equals("MA_SaberWorkbench_Preview")).map(m -> m.getModel() + " " + m.getTexture()).toList();
    }

    static SetServerCamera lastCamera() {
        // Keeps the last SetServerCamera sent since the previous drain; orElseThrow fails the test
        // if none was sent.
        return (SetServerCamera) server.player.getPacketHandler().getSent().stream().filter(p -> p instanceof SetServerCamera).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void pickersChooseTheSaberAndCraftingTakesHiltAndCrystalAfterFourSeconds() throws Exception {
        // The hilt and crystal go into slots 3 and 4, leaving slot 0 empty for the crafted saber
        // checked after crafting.
        hotbar.setItemStackForSlot((short) 3, new ItemStack("OrbisGalactic_Lightsaber_Hilt_Luke"));
        hotbar.setItemStackForSlot((short) 4, new ItemStack("OrbisGalactic_Kyber_Crystal_Red"));
        open(server.player);
        assertInstanceOf(SaberWorkbenchUi.class, pages(server.player).getCustomPage());
        assertTrue(lastCamera().isLocked());
        assertEquals(1, previews().size());
        // The stance test shows the page opens on the Anakin hilt, so one Next step selects Luke,
        // matching the preview model below.
        click("#NextElement");
        click("#ColorButton");
        click("#Red");
        assertEquals(List.of("Items/Weapons/Lightsabers/Lightsaber_Luke.blockymodel Items/Weapons/Lightsabers/Luke_Lightsaber_Red.png"), previews());
        // The single red crystal in slot 4 is counted against the one this saber needs.
        assertEquals("Owned: 1 / Need: 1", pages(server.player).getProperty("#CrystalCountText.Text"));
        long start = System.nanoTime();
        click("#FinishCrafting");
        // Polls in real time, sleeping 20 ms and ticking once per pass, until the page closes or 8
        // seconds pass. The craft wait is measured in wall-clock time, so ticks alone would not
        // finish it.
        while (pages(server.player).getCustomPage() != null && System.nanoTime() - start < 8_000_000_000L) {
            Thread.sleep(20);
            server.tick(1);
        }
        // Fails if the page closed sooner than 4 seconds after the finish click.
        assertTrue(System.nanoTime() - start >= 4_000_000_000L);
        assertEquals("OrbisGalactic_Weapon_Lightsaber_Luke_Red", hotbar.getItemStack((short) 0).getItemId());
        // Both inputs are consumed: the hilt from slot 3 and the crystal from slot 4.
        assertNull(hotbar.getItemStack((short) 3));
        assertNull(hotbar.getItemStack((short) 4));
        assertTrue(!lastCamera().isLocked());
        // Completing the craft also removes the preview entity and unlocks the camera.
        assertEquals(List.of(), previews());
        assertTrue(server.player.getEffects().stream().anyMatch(e -> e.id().startsWith("SFX_Weapon_Bench_Craft")));
    }

    @Test
    void stancePickerIsForMaulOnlyAndTheDoubleSaberNeedsTwoOfEach() throws Exception {
        open(server.player);
        click("#StanceButton");
        // With the default Anakin hilt, the stance button leaves the footer on the hilt, so the
        // stance picker does not open.
        assertEquals("Selected hilt: Anakin", pages(server.player).getProperty("#FooterText.Text"));
        // One step back selects the Maul hilt (the preview below shows the Maul model), for which
        // the stance picker does open.
        click("#PrevElement");
        click("#StanceButton");
        click("#NextElement");
        assertEquals("Selected stance: Double", pages(server.player).getProperty("#FooterText.Text"));
        // The hotbar is empty, so nothing is owned, and the double stance needs two.
        assertEquals("Owned: 0 / Need: 2", pages(server.player).getProperty("#SaberCountText.Text"));
        // No colour was picked on this fresh page, so the preview uses the blue texture.
        assertEquals(List.of("Items/Weapons/Lightsabers/Lightsaber_Maul_Double.blockymodel Items/Weapons/Lightsabers/Maul_Lightsaber_Blue.png"), previews());
    }

    @Test
    void craftingWithoutTheCrystalIsRefusedAndClosingReleasesEverything() throws Exception {
        // Only the hilt is given; the default Anakin hilt matches it, but no crystal is present.
        hotbar.setItemStackForSlot((short) 3, new ItemStack("OrbisGalactic_Lightsaber_Hilt_Anakin"));
        open(server.player);
        click("#FinishCrafting");
        assertEquals("You need the required hilts and kyber crystals to build this saber!", pages(server.player).getProperty("#InfoText.Text"));
        // A refused craft never shows the progress group.
        assertEquals(false, pages(server.player).getProperty("#CraftingProgressGroup.Visible"));
        pages(server.player).dismiss();
        // Closing after a refused craft leaves the hilt where it was.
        assertEquals("OrbisGalactic_Lightsaber_Hilt_Anakin", hotbar.getItemStack((short) 3).getItemId());
        assertTrue(!lastCamera().isLocked());
        assertEquals(List.of(), previews());
    }

    @Test
    void aBenchInUseIsRefusedToAnotherPlayerUntilItIsClosed() throws Exception {
        // A second player joins the same universe; they are refused while the first player holds
        // the bench.
        PlayerRef other = server.await(HytaleServer.Host.joinPlayer(server.universe, "Other"));
        open(server.player);
        open(other);
        // The refused player gets no page, only a notification containing "already in use".
        assertNull(pages(other).getCustomPage());
        assertTrue(other.getPacketHandler().getSent().stream()
                .anyMatch(p -> p instanceof Notification n && n.message().toString().contains("already in use")));
        pages(server.player).dismiss();
        open(other);
        assertInstanceOf(SaberWorkbenchUi.class, pages(other).getCustomPage());
        // The test expects dismiss to report true here. Closing this page also frees the bench for
        // later tests, since the after-each step only dismisses the main player's page.
        assertTrue(pages(other).dismiss());
    }
}
