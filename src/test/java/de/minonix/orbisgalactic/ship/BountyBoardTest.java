/*
 * Tests the bounty board and the tracker it creates, in a fixed order on one server. Boot places
 * the board. acceptOverworldBounty reopens the board until an Overworld bounty is offered and
 * accepts it, which gives the player a BountyTrackerComponent. Coming within ten blocks of the
 * target in the tracked world spawns the boss and removes the tracker, and killing the boss pays
 * the credits. The order matters: the first test completes its bounty, so the second can assert
 * there is no tracker before accepting another, and it then leaves the player in a different
 * world.
 */
package de.minonix.orbisgalactic.ship;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.bossfight.BossFightComponent;
import de.minonix.orbisgalactic.ui.BountySelectorPage;
import de.minonix.orbisgalactic.util.BountyRewardComponent;
import de.minonix.orbisgalactic.util.BountyTrackerComponent;

import java.nio.file.Path;
import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Job 23: the bounty board, its tracker, the boss it spawns and the credits its death pays. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BountyBoardTest {
    /**
     * Used both to place the board and as the block the player uses to open it.
     */
    static final Vector3i BOARD = new Vector3i(2, 64, 2);
    @TempDir
    static Path folder;
    static TestServer server;
    static Play play;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        play = new Play(server);
        server.place("OrbisGalactic_BountyBoard", BOARD, 0);
    }

    static PageManager pages() {
        return play.ref().getStore().getComponent(play.ref(), Player.getComponentType()).getPageManager();
    }

    static BountyTrackerComponent tracker() {
        return play.ref().getStore().getComponent(play.ref(), BountyTrackerComponent.getComponentType());
    }

    /** Opens the board until one of its three bounties is on the overworld, and accepts that one. */
    static BountyTrackerComponent acceptOverworldBounty() throws Exception {
        // One opening may offer no Overworld bounty, so the board is reopened up to 50 times
        // before the test fails.
        for (int tries = 0; tries < 50; tries++) {
            play.use(BOARD);
            assertInstanceOf(BountySelectorPage.class, pages().getCustomPage());
            // Entry 2 exists and entry 3 does not, so exactly three bounties are listed.
            assertNotNull(pages().getProperty("#BountyList[2] #Container #TargetName.Text"));
            assertNull(pages().getProperty("#BountyList[3] #Container #TargetName.Text"));
            for (int i = 0; i < 3; i++) {
                if ("Overworld".equals(pages().getProperty("#BountyList[" + i + "] #Container #PlanetName.Text"))) {
                    // Messages are drained before accepting, so the caller's first message is the
                    // acceptance line.
                    play.messages();
                    server.await(pages().trigger(CustomUIEventBindingType.Activating, "#BountyList[" + i + "] #ActionColumn #AcceptButton", Map.of()));
                    return tracker();
                }
            }
        }
        // fail is generic in its return type, which lets its call stand as the method's return
        // value.
        return fail("no overworld bounty offered");
    }

    static void moveTo(double x, double z) {
        // Height is fixed at 64, the same height the boss is expected at.
        play.ref().getStore().getComponent(play.ref(), TransformComponent.getComponentType()).setPosition(new Vector3d(x, 64, z));
    }

    @Test
    @Order(1)
    void acceptedBountySpawnsItsBossWithinTenBlocksAndItsDeathPaysTheCredits() throws Exception {
        BountyTrackerComponent tracker = acceptOverworldBounty();
        assertTrue(play.messages().getFirst().matches("\\[OrbisGalactic] Bounty accepted: .+ on Overworld \\(X: -?\\d+, Z: -?\\d+\\)\\. Travel there to engage the target\\."));
        assertNull(pages().getCustomPage());
        assertEquals("default", tracker.getWorldName());
        int gold = tracker.getGoldReward();
        int silver = tracker.getSilverReward();
        // The target chunk is loaded first so the boss can be spawned there; indexChunkFromBlock
        // turns block x and z into that chunk's index.
        server.await(server.world.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunkFromBlock(tracker.getTargetX(), tracker.getTargetZ())));
        // The boss appears at target + 0.5 on both axes, so this position is 6 blocks off on each
        // axis: √72 ≈ 8.49 blocks, inside ten.
        moveTo(tracker.getTargetX() + 6.5, tracker.getTargetZ() + 6.5);
        Store<EntityStore> store = server.store();
        assertTrue(server.waitFor(() -> !store.getRefs(BountyRewardComponent.getComponentType()).isEmpty(), 5), "boss spawned");
        // Spawning the boss removes the tracker component; the local variable still holds the
        // accepted values used below.
        assertNull(tracker());
        Ref<EntityStore> boss = store.getRefs(BountyRewardComponent.getComponentType()).getFirst();
        // The boss carries the tracker's fight id, which ties its death to this bounty.
        assertEquals(tracker.getFightId(), store.getComponent(boss, BossFightComponent.getComponentType()).getFightId(), "armed");
        assertEquals(new Vector3d(tracker.getTargetX() + 0.5, 64, tracker.getTargetZ() + 0.5), store.getComponent(boss, TransformComponent.getComponentType()).getPosition());
        // A billion damage points kill the boss in one hit; three ticks then let the death and
        // payout run.
        DamageSystems.executeDamage(boss, store, new Damage(new Damage.EntitySource(play.ref()), null, 1e9f));
        server.tick(3);
        // Combines every inventory section so credits are counted wherever they were placed.
        var inventory = InventoryComponent.getCombined(store, play.ref(), InventoryComponent.EVERYTHING);
        assertEquals(gold, inventory.countItemStacks(s -> s.getItemId().equals("OrbisGalactic_Galactic_Credit_Gold")));
        assertEquals(silver, inventory.countItemStacks(s -> s.getItemId().equals("OrbisGalactic_Galactic_Credit_Silver")));
        assertTrue(play.messages().contains("[OrbisGalactic] Bounty completed. Reward received: " + gold + " gold and " + silver + " silver."));
    }

    @Test
    @Order(2)
    void boardIgnoresBadIndexesAndTrackerWaitsForItsWorldAndTenBlocks() throws Exception {
        play.use(BOARD);
        // Index 3 is past the three entries and "first" is not a number. Both events are ignored:
        // the page stays open and no tracker is created.
        server.await(pages().handleEvent("{\"BountyIndex\": \"3\"}"));
        server.await(pages().handleEvent("{\"BountyIndex\": \"first\"}"));
        assertInstanceOf(BountySelectorPage.class, pages().getCustomPage());
        assertNull(tracker());
        BountyTrackerComponent tracker = acceptOverworldBounty();
        // 0 blocks off in x and 10.1 in z from the boss spot at target + 0.5: just outside ten
        // blocks, so no spawn.
        moveTo(tracker.getTargetX() + 0.5, tracker.getTargetZ() + 10.6);
        server.tick(5);
        assertNotNull(tracker(), "10.1 blocks away");
        World elsewhere = server.await(server.universe.makeWorld("elsewhere", folder.resolve("elsewhere"), new WorldConfig()));
        // The player is removed from the current store before being added to the new world.
        server.player.removeFromStore();
        // Placed exactly at the target's block centre, distance 0, but in a world other than the
        // tracker's.
        server.await(elsewhere.addPlayer(server.player, new Transform(tracker.getTargetX() + 0.5, 64, tracker.getTargetZ() + 0.5, 0, 0, 0), true, false));
        server.tick(5);
        assertEquals(elsewhere, play.world());
        assertNotNull(tracker(), "in another world");
        // No boss spawns in the wrong world, and the tracker stays.
        assertTrue(elsewhere.getEntityStore().getStore().getRefs(BountyRewardComponent.getComponentType()).isEmpty());
    }
}
