/*
 * Drives the force-focus radial menu, holocron items and the lightsaber's ability input through
 * the shared Hand helper on one booted test server. The menu is opened with a secondary use of a
 * focus item and appears after one tick. UI events are then fired through the player's
 * PageManager, and each returned future is awaited before the held item, the page and the drained
 * chat messages are checked. Learned abilities are cleared before each test, and the utility slot
 * is emptied again, because all tests act on the same player.
 */
package de.minonix.orbisgalactic.force;

import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;

import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.ui.ForceAbilityRadialMenuUi;
import de.minonix.orbisgalactic.util.ForceFocusService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForceFocusTest {
    private static final String JUMP = ForceFocusService.FORCE_FOCUS_JUMP_ID;
    private static final String PULL = ForceFocusService.FORCE_FOCUS_PULL_ID;
    private static final String PUSH = ForceFocusService.FORCE_FOCUS_PUSH_ID;
    @TempDir
    static Path folder;
    static TestServer server;
    static Hand hand;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        hand = new Hand(server);
    }

    @BeforeEach
    void forgetAll() throws Exception {
        server.command("/forceability forget all");
    }

    private PageManager pages() {
        // Pages are read from the Player component of the same entity that Hand acts on.
        return server.store().getComponent(hand.ref(), Player.getComponentType()).getPageManager();
    }

    private List<String> messages() {
        // The message queue is drained, so each call returns only messages queued since the last
        // call; the second test calls it once just to discard earlier ones.
        return server.player.drainMessages().stream().map(Object::toString).toList();
    }

    @Test
    void menuNamesHoveredAbilityAndEquipsChosenLearnedOne() throws Exception {
        server.command("/forceability learn jump");
        // Push is held although only Jump is learned: a focus item opens the menu, and the chosen
        // ability replaces it.
        hand.hold(PUSH);
        hand.use(InteractionType.Secondary, null);
        server.tick(1);
        assertInstanceOf(ForceAbilityRadialMenuUi.class, pages().getCustomPage());
        server.await(pages().trigger(CustomUIEventBindingType.MouseEntered, "#BtnJump", Map.of()));
        assertEquals("Force Jump", pages().getProperty("#AbilityNameText.Text"));
        // Activating the button swaps the held focus for the chosen one, closes the page and
        // reports the choice in chat.
        server.await(pages().trigger(CustomUIEventBindingType.Activating, "#BtnJump", Map.of()));
        assertEquals(JUMP, hand.held());
        assertNull(pages().getCustomPage());
        assertEquals(List.of("[OrbisGalactic] Force focus selected: Force Jump."), messages());
    }

    @Test
    void menuRefusesUnlearnedAbilityAndOpensOnlyForAFocus() throws Exception {
        hand.hold(PUSH);
        hand.use(InteractionType.Secondary, null);
        server.tick(1);
        messages();
        // A raw event whose Action is the Pull id is handled without any button, which tests the
        // learned check on its own; the held Push focus must stay.
        server.await(pages().handleEvent("{\"Action\": \"" + PULL + "\"}"));
        assertEquals(List.of("[OrbisGalactic] You have not learned Force Pull yet."), messages());
        assertEquals(PUSH, hand.held());
        pages().dismiss();
        hand.hold("Soil_Dirt");
        // Running the menu's root interaction while holding a non-focus item still finishes, but
        // no page opens.
        assertEquals(InteractionState.Finished, hand.run("OrbisGalactic_OpenForceAbilityMenu").getServerState());
        server.tick(1);
        assertNull(pages().getCustomPage());
    }

    @Test
    void holocronLearnsItsPowerOnceThenFails() throws Exception {
        hand.hold("OrbisGalactic_Holocron_Pull");
        assertEquals(InteractionState.Finished, hand.use(InteractionType.Secondary, null).getServerState());
        server.tick(1);
        assertEquals(List.of("[OrbisGalactic] Learned force abilities (1/4): Force Pull.", "[OrbisGalactic] Still locked: Force Jump, Force Push, Lightning."),
                server.command("/forceability list"));
        // The learning notice is looked for in the sent packets, not in chat messages.
        assertTrue(server.player.getPacketHandler().drainSent().stream().anyMatch(p -> p.toString().contains("You've learned Force Pull!")));
        assertEquals(InteractionState.Failed, hand.use(InteractionType.Secondary, null).getServerState());
        assertTrue(server.player.getPacketHandler().drainSent().stream().anyMatch(p -> p.toString().contains("You've already learnt this skill!")));
    }

    @Test
    void aLightsabersAbilityInputRunsTheForcePowerOfTheFocusInTheUtilitySlot() {
        InventoryComponent.Utility utility = server.store().getComponent(hand.ref(), InventoryComponent.Utility.getComponentType());
        Velocity velocity = server.store().getComponent(hand.ref(), Velocity.getComponentType());
        hand.hold("OrbisGalactic_Weapon_Lightsaber_Luke_Blue");
        hand.look(90);
        // Zeroing first means any upward speed can only come from the ability input.
        velocity.setZero();
        hand.use(InteractionType.Ability, null);
        assertEquals(0.0, velocity.getVelocity().y);
        utility.getInventory().setItemStackForSlot(utility.getActiveSlot(), new ItemStack(JUMP, 1));
        hand.use(InteractionType.Ability, null);
        // With the slot empty the input added nothing; with the Jump focus in the active utility
        // slot, the same input launches at 30, matching Force Jump used directly.
        assertEquals(30.0, velocity.getVelocity().y, 1e-6);
        // Emptying the slot keeps the focus from affecting later tests on the shared player.
        utility.getInventory().setItemStackForSlot(utility.getActiveSlot(), null);
    }
}
