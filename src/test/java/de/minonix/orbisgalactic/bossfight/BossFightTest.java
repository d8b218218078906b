/*
 * Drives the bossfight feature through one shared Arena: spawning by /ogboss, starting a fight on
 * a player's hit, phase changes, the boss health HUD packets, stopping on death and bounty
 * payouts. The server, its world and its single player persist across tests, so tests snapshot HUD
 * packet and coin counts before acting and compare only the change, and most of them kill their
 * bosses before returning so those stop attacking the player. The player is healed before every
 * test for the same reason.
 */
package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.Frozen;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightStopReason;
import de.minonix.orbisgalactic.util.BountyRewardComponent;

import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BossFightTest {
    /**
     * Coin item ids whose counts in the player's inventory are compared before and after a bounty
     * pays out.
     */
    private static final String GOLD = "OrbisGalactic_Galactic_Credit_Gold";
    private static final String SILVER = "OrbisGalactic_Galactic_Credit_Silver";

    @TempDir
    static Path folder;
    /**
     * Booted with blaster damage scaled by 2.5, so boss bolts and spin shots hit harder than their
     * configured damage.
     */
    static Arena arena;

    @BeforeAll
    static void boot() throws Exception {
        arena = Arena.boot(folder);
    }

    /**
     * Bosses left over from earlier tests and the boss's own attacks wear the shared player down,
     * so each test starts at full health.
     */
    @BeforeEach
    void healPlayer() {
        arena.heal(arena.player());
    }

    @Test
    void spawnArmsTheFightsBossNextToThePlayerAndRefusesAnUnknownId() throws Exception {
        // The short command name also answers an unknown id with this single message.
        assertEquals(List.of("Unknown bossfight id: nope"), arena.server().command("/ogb spawn nope"));
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_greedo");
        assertEquals("Bossfight_Bounty_Greedo", arena.store().getComponent(boss, NPCEntity.getComponentType()).getRoleName());
        Vector3d at = arena.store().getComponent(arena.player(), TransformComponent.getComponentType()).getPosition();
        // The boss stands 3 blocks along +Z from the player's position.
        assertEquals(new Vector3d(at).add(0, 0, 3), arena.store().getComponent(boss, TransformComponent.getComponentType()).getPosition());
        assertEquals("bounty_hunter_greedo", arena.fight(boss).getFightId());
        // A spawned boss is only armed: no fight instance exists until its first qualifying hit.
        assertNull(arena.fight(boss).getInstanceId());
        // Removes the boss so it does not keep attacking in the shared world.
        arena.kill(boss);
    }

    @Test
    void aPlayersHitStartsTheFightWithItsHudAndTheBossesDeathStopsItAndPaysTheKiller() throws Exception {
        Ref<EntityStore> boss = arena.spawn("og_example");
        // Baselines for the shared player; every later check looks only at packets or coins added
        // after this point.
        int sent = Arena.hud(arena.server().player).size(), gold = count(GOLD), silver = count(SILVER);
        // An owner of null with 3 gold and 40 silver; the test expects the payout to reach the
        // player who lands the killing hit.
        arena.store().addComponent(boss, BountyRewardComponent.getComponentType(), new BountyRewardComponent().init(null, 3, 40));
        arena.hit(boss, arena.player(), 10);
        BossFightInstance instance = BossFightManager.get().getInstance(arena.fight(boss).getInstanceId());
        assertEquals("base", instance.currentPhaseId());
        // og_example has 500 maximum health, so a 10 damage hit leaves 490.
        assertEquals(490f, arena.health(boss));
        // Only the HUD packets sent since the baseline count are inspected.
        List<String> hud = Arena.hud(arena.server().player).subList(sent, Arena.hud(arena.server().player).size());
        assertEquals("Show [append Hud/BossHealthBar.ui, set #BossName.Text=Crazy Skeleton]", hud.get(0));
        // The last update carries the health fraction, 490 / 500 = 0.98.
        assertEquals("Update [set #HealthBar.Value=0.98]", hud.get(hud.size() - 1));

        arena.server().player.drainMessages();
        // The remaining 490 brings the boss to zero; its death must remove the instance, clear the
        // id on its component, remove the HUD and pay 3 gold and 40 silver.
        arena.hit(boss, arena.player(), 490);
        assertNull(BossFightManager.get().getInstance(instance.instanceId()));
        assertNull(arena.fight(boss).getInstanceId());
        assertTrue(Arena.hud(arena.server().player).getLast().startsWith("Remove"));
        assertTrue(arena.server().player.drainMessages().stream().map(Object::toString)
                .anyMatch("[OrbisGalactic] Bounty completed. Reward received: 3 gold and 40 silver."::equals));
        assertEquals(gold + 3, count(GOLD));
        assertEquals(silver + 40, count(SILVER));
        // A dead NPC stays for one second, so two extra ticks beyond that are needed before its
        // ref turns invalid.
        arena.server().tick(HytaleServer.TICKS_PER_SECOND + 2);
        assertFalse(boss.isValid());
    }

    @Test
    void aFightStartedAgainOnTheSameBossSetsItsMaxHealthAgain() throws Exception {
        Ref<EntityStore> boss = arena.spawn("og_example");
        arena.hit(boss, arena.player(), 1);
        BossFightInstance instance = BossFightManager.get().getInstance(arena.fight(boss).getInstanceId());
        // Stopping by command and arming the same entity again must let a second fight start on
        // it.
        BossFightManager.get().stop(instance, arena.store(), arena.store(), BossFightStopReason.STOPPED_BY_COMMAND);
        BossFightManager.get().armBoss("og_example", boss, arena.store(), arena.store());
        arena.hit(boss, arena.player(), 1);
        assertNotNull(arena.fight(boss).getInstanceId());
        // The second start restores the 500 maximum rather than keeping whatever the first fight
        // left.
        assertEquals(500f, arena.stats(boss).get(DefaultEntityStatTypes.getHealth()).getMax());
        arena.kill(boss);
    }

    @Test
    void onlyAPlayersHitStarts() throws Exception {
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_cadbane");
        Ref<EntityStore> other = arena.spawn("bounty_hunter_jawa");
        // Another NPC's hit still deals damage (1000 down to 995) but starts no fight.
        arena.hit(boss, other, 5);
        assertNull(arena.fight(boss).getInstanceId());
        assertEquals(995f, arena.health(boss));
        // The same 5 damage from the player then starts it.
        arena.hit(boss, arena.player(), 5);
        assertNotNull(arena.fight(boss).getInstanceId());
        arena.kill(boss);
        arena.kill(other);
    }

    @Test
    void phasesChangeAtTheirHpThresholdAndAfterAllAddsDied() throws Exception {
        Ref<EntityStore> boss = arena.spawn("og_example");
        // 299 damage leaves 201 of 500, and the phase is still base.
        arena.hit(boss, arena.player(), 299);
        BossFightInstance instance = BossFightManager.get().getInstance(arena.fight(boss).getInstanceId());
        assertEquals("base", instance.currentPhaseId());
        // One more point reaches 200, which switches to the adds phase on this hit.
        arena.hit(boss, arena.player(), 1);
        assertEquals("adds", instance.currentPhaseId());
        // The adds are spawned a tick or two after the phase change, so the spawned list is read
        // only afterwards.
        arena.server().tick(2);
        List<?> adds = instance.getState("SpawnAddsPhase.spawnedAdds", List.class);
        assertEquals(4, adds.size());
        // Cleared so the only message left later is the enrage announcement.
        arena.server().player.drainMessages();
        for (int i = 0; i < 4; i++) {
            @SuppressWarnings("unchecked") Ref<EntityStore> add = (Ref<EntityStore>) adds.get(i);
            assertEquals("Stormtrooper", arena.store().getComponent(add, NPCEntity.getComponentType()).getRoleName());
            // 100 damage per add; all four are expected to die from it.
            arena.hit(add, arena.player(), 100);
        }
        // Half a second after the last add died the phase has not changed yet.
        arena.server().tick(HytaleServer.TICKS_PER_SECOND / 2);
        assertEquals("adds", instance.currentPhaseId());
        // Another second later it has: the switch to enrage follows the adds' deaths with a delay
        // between half a second and a second and a half.
        arena.server().tick(HytaleServer.TICKS_PER_SECOND);
        assertEquals("enrage", instance.currentPhaseId());
        assertEquals(List.of("The boss has entered ENRAGE!"), arena.server().player.drainMessages().stream().map(Object::toString).toList());
        arena.kill(boss);
    }

    @Test
    void aRewardThatDoesNotFitIsDroppedNearTheKiller() throws Exception {
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_greedo");
        // 7 gold, no silver, no owner; the killer is the player.
        arena.store().addComponent(boss, BountyRewardComponent.getComponentType(), new BountyRewardComponent().init(null, 7, 0));
        List<ItemContainer> containers = InventoryComponent.HOTBAR_STORAGE_BACKPACK.stream()
                .map(t -> (ItemContainer) arena.store().getComponent(arena.player(), t).getInventory()).toList();
        // Every slot of hotbar, storage and backpack holds a 100 silver stack, so the gold has no
        // room.
        for (ItemContainer c : containers) {
            for (short s = 0; s < c.getCapacity(); s++) c.setItemStackForSlot(s, new ItemStack(SILVER, 100));
        }
        arena.server().player.drainMessages();
        arena.kill(boss);
        assertTrue(arena.server().player.drainMessages().stream().map(Object::toString)
                .anyMatch(m -> m.contains("did not fit was dropped")));
        // The reward must appear as one dropped item entity holding all 7 gold.
        assertTrue(arena.store().getRefs(ItemComponent.getComponentType()).stream()
                .map(r -> arena.store().getComponent(r, ItemComponent.getComponentType()).getItemStack())
                .anyMatch(s -> s.getItemId().equals(GOLD) && s.getQuantity() == 7));
        // Empties all slots again so later tests in the shared world have room for their rewards.
        for (ItemContainer c : containers) {
            for (short s = 0; s < c.getCapacity(); s++) c.setItemStackForSlot(s, null);
        }
    }

    @Test
    void ig11SpinsShootingThenSelfDestructsAndPaysTheOwner() throws Exception {
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_ig11");
        // Here the player is the owner, and IG-11 ends by self-destructing rather than being
        // killed, so the 2 gold depends on the owner being paid.
        arena.store().addComponent(boss, BountyRewardComponent.getComponentType(), new BountyRewardComponent().init(arena.player(), 2, 0));
        int gold = count(GOLD);
        // IG-11 has 1000 maximum health; 310 damage leaves 690 and enters phase-two.
        arena.hit(boss, arena.player(), 310);
        BossFightInstance instance = BossFightManager.get().getInstance(arena.fight(boss).getInstanceId());
        assertEquals("phase-two", instance.currentPhaseId());
        World world = arena.server().world;
        int effects = world.getEffects().size();
        // Waits up to 16 seconds of game time for the boss to freeze, which marks the start of its
        // spin.
        for (int i = 0; i < 16 * HytaleServer.TICKS_PER_SECOND && arena.store().getComponent(boss, Frozen.getComponentType()) == null; i++) {
            arena.heal(arena.player()); // its role's attack shoots the player meanwhile
            arena.server().tick(1);
        }
        assertNotNull(arena.store().getComponent(boss, Frozen.getComponentType()));
        // Half a second of spin without healing: the spin animation effect must be recorded and
        // the player must have lost at least 20 of 100, one spin shot of 8 x 2.5.
        arena.server().tick(HytaleServer.TICKS_PER_SECOND / 2);
        assertTrue(world.getEffects().subList(effects, world.getEffects().size()).stream()
                .anyMatch(e -> e.kind().equals("Animation") && e.id().endsWith(":Action:SpinShoot")));
        assertTrue(arena.health(arena.player()) <= 80f);
        // Three seconds later the spin is over and the boss is no longer frozen.
        for (int i = 0; i < 3 * HytaleServer.TICKS_PER_SECOND; i++) {
            arena.heal(arena.player()); // the rest of the spin and its role's attack would kill the player at times
            arena.server().tick(1);
        }
        assertNull(arena.store().getComponent(boss, Frozen.getComponentType()));

        arena.heal(arena.player());
        // 310 + 640 = 950 damage leaves 50 of 1000, which switches to enrage.
        arena.hit(boss, arena.player(), 640);
        arena.server().tick(1);
        assertEquals("enrage", instance.currentPhaseId());
        // After the self-destruct delay the instance is gone; the player, healed to 100, ends at
        // 50 from the big explosion, and the owner has the 2 gold.
        arena.server().tick(HytaleServer.TICKS_PER_SECOND);
        arena.heal(arena.player());
        arena.server().tick(4 * HytaleServer.TICKS_PER_SECOND + 2);
        assertNull(BossFightManager.get().getInstance(instance.instanceId()));
        assertEquals(50f, arena.health(arena.player()));
        assertEquals("Explosion_Big", world.getEffects().getLast().id());
        assertEquals(gold + 2, count(GOLD));
    }

    @Test
    void aReconnectingPlayersHudIsResyncedAndGoesFarFromTheBoss() throws Exception {
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_cadbane");
        arena.hit(boss, arena.player(), 1);
        // A player joining while a fight runs is shown the HUD right away.
        PlayerRef second = arena.server().await(HytaleServer.Host.joinPlayer(arena.server().universe, "Second"));
        assertTrue(Arena.hud(second).getFirst().startsWith("Show"));
        second.removeFromStore();
        // Rejoining under the same name gets no HUD within two ticks; it arrives only after a
        // real-time wait, so Thread.sleep is needed and game ticks alone would not do.
        PlayerRef again = arena.server().await(HytaleServer.Host.joinPlayer(arena.server().universe, "Second"));
        arena.server().tick(2);
        assertEquals(List.of(), Arena.hud(again));
        Thread.sleep(1200);
        arena.server().tick(2);
        assertEquals("Show [append Hud/BossHealthBar.ui, set #BossName.Text=Cad Bane]", Arena.hud(again).getFirst());
        // Moving the player 200 blocks along +X takes them out of the HUD's range, which must send
        // Remove.
        arena.store().getComponent(again.getReference(), TransformComponent.getComponentType()).getPosition().add(200, 0, 0);
        arena.server().tick(1);
        assertTrue(Arena.hud(again).getLast().startsWith("Remove"));
        arena.kill(boss);
    }

    /**
     * Sums the item over hotbar, storage and backpack together so a payout counts wherever it
     * lands.
     */
    private static int count(String itemId) {
        return InventoryComponent.getCombined(arena.store(), arena.player(), InventoryComponent.HOTBAR_STORAGE_BACKPACK)
                .countItemStacks(s -> s.getItemId().equals(itemId));
    }
}
