/*
 * Checks how bosses fire blaster bolts at the shared player: IG-11's shots with and without a
 * fight, a blocking lit lightsaber reflecting a bolt, a phase that forbids shooting, and the
 * direction a launched projectile takes. Arena boots with a 2.5 damage multiplier, so one boss
 * bolt of 10 damage takes the player from 100 to 75. After each test the player is healed, the
 * active hotbar slot is emptied and the head turned back to yaw 0, since the server and player
 * persist across tests.
 */
package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.definitions.actions.ProjectileLaunchAction;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Unlike BossFightTest, this class resets the player after each test rather than before.
 */
class BossShootTest {
    @TempDir
    static Path folder;
    static Arena arena;

    @BeforeAll
    static void boot() throws Exception {
        arena = Arena.boot(folder);
    }

    @AfterEach
    void reset() {
        arena.heal(arena.player());
        hold(null);
        look(0);
    }

    /** Ticks until the player's health changes or IG-11 has had time for two shots. */
    private static void tickUntilHit() {
        // Stops at the first health change, so the checks after it see exactly one hit.
        float before = arena.health(arena.player());
        for (int i = 0; i < 4 * HytaleServer.TICKS_PER_SECOND && arena.health(arena.player()) == before; i++) arena.server().tick(1);
    }

    @Test
    void ig11ShootsThePlayerWithTheImpactDamageTimesTheMultiplier() throws Exception {
        // Spawned and never hit, so no fight runs; IG-11's role still shoots on its own.
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_ig11");
        tickUntilHit();
        // 100 - 10 x 2.5 = 75.
        assertEquals(75f, arena.health(arena.player()));
        assertEquals("Gun_Impact", arena.server().world.getEffects().getLast().id());
        arena.kill(boss);
    }

    @Test
    void aLitLightsaberBlockingTowardsTheShooterReflectsTheBolt() throws Exception {
        hold("*OrbisGalactic_Weapon_Lightsaber_Luke_Blue_State_On");
        // Yaw pi faces +Z, where spawn puts the boss 3 blocks away.
        look(Math.PI);
        InteractionChain block = use(InteractionType.Secondary);
        // A block stays in progress while held, so the chain must not have finished.
        assertEquals(InteractionState.NotFinished, block.getServerState());
        float stamina = arena.stats(arena.player()).get(DefaultEntityStatTypes.getStamina()).get();
        Ref<EntityStore> boss = arena.spawn("bounty_hunter_ig11");
        // The reflected bolt takes 25 from the boss (1000 to 975), leaves the player unhurt,
        // starts the fight as a player's hit does, and costs 0.3 stamina.
        arena.server().tick(15);
        assertEquals(100f, arena.health(arena.player()));
        assertEquals(975f, arena.health(boss));
        assertNotNull(arena.fight(boss).getInstanceId());
        assertEquals(stamina - 0.3f, arena.stats(arena.player()).get(DefaultEntityStatTypes.getStamina()).get(), 1e-4);

        // Facing away from the boss, the same block no longer helps and the next bolt lands.
        look(0);
        tickUntilHit();
        assertEquals(75f, arena.health(arena.player()));
        // Ends the held block so the next test starts without it.
        InteractionModule.get().release(arena.player(), InteractionType.Secondary);
        arena.kill(boss);
    }

    @Test
    void inAFightTheBossShootsOnlyWhileItsPhaseAllowsIt() throws Exception {
        Ref<EntityStore> boss = arena.spawn("og_example");
        arena.hit(boss, arena.player(), 1);
        // In og_example's phase the shoot interaction must launch nothing, so no projectile entity
        // exists.
        arena.shoot(boss);
        assertEquals(0, arena.store().getRefs(StandardPhysicsProvider.getComponentType()).size());
        arena.kill(boss);

        Ref<EntityStore> ig11 = arena.spawn("bounty_hunter_ig11");
        arena.hit(ig11, arena.player(), 1);
        arena.heal(arena.player());
        // IG-11's base phase does allow shooting, so a running fight still lets its bolts through.
        assertEquals("base", BossFightManager.get().getInstance(arena.fight(ig11).getInstanceId()).currentPhaseId());
        tickUntilHit();
        assertEquals(75f, arena.health(arena.player()));
        arena.kill(ig11);
    }

    @Test
    void aLaunchedProjectileFliesWhereTheBossFaces() throws Exception {
        Ref<EntityStore> boss = arena.spawn("og_example");
        arena.hit(boss, arena.player(), 1);
        BossFightInstance instance = BossFightManager.get().getInstance(arena.fight(boss).getInstanceId());
        // A yaw of pi / 4 is set on the body transform, not the head, so the launch direction must
        // come from the body's facing.
        float yaw = (float) (Math.PI / 4);
        arena.store().getComponent(boss, TransformComponent.getComponentType()).getRotation().setYaw(yaw);
        // Bolts already flying are recorded so the new one can be told apart.
        List<Ref<EntityStore>> bolts = new ArrayList<>(arena.store().getRefs(StandardPhysicsProvider.getComponentType()));
        arena.server().withBuffer(cb -> {
            // Runs one tick of the launch action directly against the fight's context instead of
            // waiting for a phase to trigger it.
            new ProjectileLaunchAction("Projectile_Config_Blaster_Bolt_Rifle_Base").tick(new BossFightContext(instance, arena.store(), cb, 0f));
            return null;
        });
        Ref<EntityStore> bolt = arena.store().getRefs(StandardPhysicsProvider.getComponentType()).stream().filter(r -> !bolts.contains(r)).findFirst().orElseThrow();
        Vector3d flies = new Vector3d(arena.store().getComponent(bolt, Velocity.getComponentType()).getVelocity()).normalize();
        // The normalized velocity must match the facing direction for pitch 0 and that yaw within
        // 1e-4.
        assertEquals(0.0, flies.distance(Transform.getDirection(0f, yaw)), 1e-4);
        arena.kill(boss);
    }

    private static void hold(String itemId) {
        InventoryComponent.Hotbar hotbar = arena.store().getComponent(arena.player(), InventoryComponent.Hotbar.getComponentType());
        // null empties the slot, which the reset after each test relies on.
        hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), itemId == null ? null : new ItemStack(itemId, 1));
    }

    /** Turns the player's head to yaw (radians; 0 looks towards -Z, where the boss is not). */
    private static void look(double yaw) {
        arena.store().getComponent(arena.player(), HeadRotation.getComponentType()).setRotation(new Rotation3f(0, (float) yaw, 0));
    }

    private static InteractionChain use(InteractionType type) {
        // Starts the held item's interaction chain and returns it so its state can be checked.
        return arena.server().withBuffer(cb -> InteractionModule.get().useHeldItem(arena.player(), cb, type, null, null));
    }
}
