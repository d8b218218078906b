/*
 * Exercises each force power's physics and damage on a live test server: Force Jump's launch and
 * fall-damage immunity, the velocities Push and Pull set on a spawned creature, and Lightning's
 * damage, stamina cost and effect on kyber crystal drops. Each test holds a focus item, sets the
 * pitch with Hand.look and uses the Primary interaction. It then advances the world with server
 * ticks and reads components straight from the entity store. Before each test the player is put
 * back at spawn, stopped, and given full health and stamina, so tests stay independent although
 * they share one player.
 */
package de.minonix.orbisgalactic.force;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.world.ClearEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateEditorTimeOverride;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.intractions.forcepowers.ForceJumpFallImmunityComponent;
import de.minonix.orbisgalactic.util.ForceFocusService;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForcePowersTest {
    /**
     * Four blocks along -Z from spawn, the direction Hand.look faces, at the player's height: 0.5
     * - 4 = -3.5.
     */
    private static final Vector3d FRONT = new Vector3d(0.5, 64, -3.5);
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
    void standAtSpawn() {
        transform(hand.ref()).getPosition().set(0.5, 64, 0.5);
        velocity(hand.ref()).setZero();
        stats(hand.ref()).maximizeStatValue(DefaultEntityStatTypes.getHealth());
        stats(hand.ref()).maximizeStatValue(DefaultEntityStatTypes.getStamina());
        // One tick lets the reset position, velocity and stats take effect before the test acts.
        server.tick(1);
    }

    private static <T extends Component<EntityStore>> T get(Ref<EntityStore> ref, ComponentType<EntityStore, T> type) {
        return server.store().getComponent(ref, type);
    }

    private static TransformComponent transform(Ref<EntityStore> ref) { return get(ref, TransformComponent.getComponentType()); }

    private static Velocity velocity(Ref<EntityStore> ref) { return get(ref, Velocity.getComponentType()); }

    private static EntityStatMap stats(Ref<EntityStore> ref) { return get(ref, EntityStatMap.getComponentType()); }

    private static float health(Ref<EntityStore> ref) { return stats(ref).get(DefaultEntityStatTypes.getHealth()).get(); }

    private static Ref<EntityStore> spawn(Holder<EntityStore> holder) {
        Ref<EntityStore> ref = server.store().addEntity(holder, AddReason.SPAWN);
        server.tick(1);
        return ref;
    }

    /** A plain creature in front of the player (it has no movement of its own). */
    private static Ref<EntityStore> creature() {
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(FRONT, new Rotation3f()));
        // A 0.6 by 0.6 by 1.8 box gives the creature a volume that the force powers can find.
        holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(-0.3, 0, -0.3, 0.3, 1.8, 0.3)));
        // ensureComponent adds default stats and a velocity; the tests rely on the default health
        // being 100, and on Velocity to read push and pull results.
        holder.ensureComponent(EntityStatMap.getComponentType());
        holder.ensureComponent(Velocity.getComponentType());
        return spawn(holder);
    }

    private static Ref<EntityStore> crystal(String colour) {
        // The drop lies one block nearer than FRONT, at z -2.5, between the player and the
        // creature's spot.
        return spawn(ItemComponent.generateItemDrop(server.store(), new ItemStack("OrbisGalactic_Kyber_Crystal_" + colour, 1),
                new Vector3d(0.5, 64, -2.5), new Rotation3f(), 0, 0, 0));
    }

    private static boolean tickUntil(BooleanSupplier condition, double seconds) {
        // Counts 30 ticks per second, so tickUntil(c, 1) runs at most 30 ticks and stops early
        // once the condition holds; the final check makes a timeout return false.
        for (int i = 0; i < seconds * 30 && !condition.getAsBoolean(); i++) server.tick(1);
        return condition.getAsBoolean();
    }

    private static boolean landed() {
        return get(hand.ref(), MovementStatesComponent.getComponentType()).getMovementStates().onGround;
    }

    private static boolean immune() {
        return get(hand.ref(), ForceJumpFallImmunityComponent.getComponentType()) != null;
    }

    private static boolean chainsRunning() {
        // True while the player's interaction manager has any chain running, such as held
        // Lightning.
        return !get(hand.ref(), InteractionModule.get().getInteractionManagerComponent()).getChains().isEmpty();
    }

    @Test
    void forceJumpLaunchesAndLandsUnhurtThenFallsHurtAgain() {
        hand.hold(ForceFocusService.FORCE_FOCUS_JUMP_ID);
        hand.look(90);
        hand.use(InteractionType.Primary, null);
        // Looking straight up, the jump sets exactly 30 upward speed and adds the immunity
        // component.
        assertEquals(30.0, velocity(hand.ref()).getVelocity().y, 1e-6);
        assertTrue(immune());
        assertTrue(tickUntil(() -> transform(hand.ref()).getPosition().y > 70, 1));
        // Landing must also remove the immunity, and the player ends back at 64 unhurt.
        assertTrue(tickUntil(() -> landed() && !immune(), 4));
        assertEquals(64.0, transform(hand.ref()).getPosition().y, 1e-9);
        assertEquals(100f, health(hand.ref()));
        // The second drop starts 80 - 64 = 16 blocks up with the immunity already gone, so 100 -
        // (16 - 3) * 5 = 35 health should remain.
        transform(hand.ref()).getPosition().y = 80;
        velocity(hand.ref()).set(0, -1, 0);
        server.tick(1);
        assertTrue(tickUntil(ForcePowersTest::landed, 3));
        assertEquals(100f - (16 - 3) * 5, health(hand.ref()), 0.01);
    }

    @Test
    void jumpImmunityExpiresInTheAir() {
        hand.hold(ForceFocusService.FORCE_FOCUS_JUMP_ID);
        hand.look(90);
        hand.use(InteractionType.Primary, null);
        server.tick(10);
        TimeResource time = server.store().getResource(TimeResource.getResourceType());
        // Advancing the world clock by 6 seconds while the player is still rising makes the next
        // tick drop the immunity in the air, so the landing hurts.
        time.setNow(time.getNow().plus(Duration.ofSeconds(6)));
        server.tick(1);
        assertFalse(immune());
        assertTrue(tickUntil(ForcePowersTest::landed, 4));
        assertTrue(health(hand.ref()) < 100f);
    }

    @Test
    void pushLiftsWhenLookingDownAndFollowsTheLookUpwardsPullDrawsTowardsCaster() {
        Ref<EntityStore> target = creature();
        hand.hold(ForceFocusService.FORCE_FOCUS_PUSH_ID);
        hand.look(-30);
        // Looking 30 degrees down, push keeps 30 of speed along -Z but lifts the target by 10
        // instead of driving it downward; looking straight down leaves only the lift.
        hand.use(InteractionType.Primary, target);
        assertEquals(0, new Vector3d(0, 10, -30).distance(velocity(target).getVelocity()), 1e-6);
        hand.look(-90);
        hand.use(InteractionType.Primary, target);
        assertEquals(0, new Vector3d(0, 10, 0).distance(velocity(target).getVelocity()), 1e-6);
        hand.look(45);
        // Looking 45 degrees up, push follows the look: the 30 splits into y = 30·sin 45° ≈ 21.21
        // and z ≈ -21.21.
        hand.use(InteractionType.Primary, target);
        Vector3d v = velocity(target).getVelocity();
        assertEquals(30 * Math.sqrt(0.5), v.y, 1e-4);
        assertEquals(-30 * Math.sqrt(0.5), v.z, 1e-4);
        hand.hold(ForceFocusService.FORCE_FOCUS_PULL_ID);
        hand.look(0);
        // Pull at level pitch sets 30 along +Z, back towards the caster at z 0.5, with no vertical
        // part.
        hand.use(InteractionType.Primary, target);
        assertEquals(30.0, velocity(target).getVelocity().z, 1e-6);
        assertEquals(0.0, velocity(target).getVelocity().y, 1e-6);
    }

    @Test
    void lightningDamagesTheLookedAtCreatureAndSpendsStaminaWhileHeld() {
        Ref<EntityStore> target = creature();
        hand.hold(ForceFocusService.FORCE_FOCUS_LIGHTNING_ID);
        hand.look(0);
        // No target is passed; lightning finds the creature from the look direction.
        hand.use(InteractionType.Primary, null);
        assertEquals(45f, health(target));
        // One use costs the creature 55 of its 100 health and leaves the player with 9 stamina.
        assertEquals(9f, stats(hand.ref()).get(DefaultEntityStatTypes.getStamina()).get());
        // Held on, it keeps hitting until the creature gets a DeathComponent within a second.
        assertTrue(tickUntil(() -> server.store().getArchetype(target).contains(DeathComponent.getComponentType()), 1));
        assertTrue(server.world.getEffects().stream().anyMatch(e -> e.id().startsWith("SFX_Force_Lightning")));
        InteractionModule.get().release(hand.ref(), InteractionType.Primary);
        server.tick(1);
        assertFalse(chainsRunning());
        Ref<EntityStore> fresh = creature();
        // With 0.5 stamina, lightning starts no chain and a fresh creature stays at full health.
        stats(hand.ref()).setStatValue(DefaultEntityStatTypes.getStamina(), 0.5f);
        hand.use(InteractionType.Primary, null);
        assertFalse(chainsRunning());
        assertEquals(100f, health(fresh));
    }

    @Test
    void chargedAtABleedableCrystalTurnsItRedButNotAWhiteOne() {
        hand.hold(ForceFocusService.FORCE_FOCUS_LIGHTNING_ID);
        // A pitch of about -24.5 degrees aims down so the look drops 1.37 over the 3 blocks from z
        // 0.5 to the crystal at z -2.5.
        hand.look(-Math.toDegrees(Math.atan2(1.37, 3.0)));
        Ref<EntityStore> blue = crystal("Blue");
        // Earlier packets are drained so that only those sent during the charge are checked.
        server.player.getPacketHandler().drainSent();
        hand.use(InteractionType.Primary, null);
        // Held lightning must remove the blue crystal within 3.5 seconds; a single red one then
        // lies at the same z.
        assertTrue(tickUntil(() -> !blue.isValid(), 3.5));
        InteractionModule.get().release(hand.ref(), InteractionType.Primary);
        server.tick(2);
        List<Ref<EntityStore>> red = server.store().getRefs(ItemComponent.getComponentType()).stream()
                .filter(r -> "OrbisGalactic_Kyber_Crystal_Red".equals(get(r, ItemComponent.getComponentType()).getItemStack().getItemId())).toList();
        assertEquals(1, red.size());
        assertEquals(-2.5, transform(red.getFirst()).getPosition().z, 1e-9);
        List<Object> sent = List.copyOf(server.player.getPacketHandler().drainSent());
        assertTrue(sent.stream().anyMatch(UpdateEditorTimeOverride.class::isInstance));
        // A time override is sent during the charge, and the last packet clears it.
        assertTrue(sent.getLast() instanceof ClearEditorTimeOverride);
        // Removing the red drop leaves the white crystal as the only item entity.
        server.store().removeEntity(red.getFirst(), RemoveReason.REMOVE);
        Ref<EntityStore> white = crystal("White");
        hand.use(InteractionType.Primary, null);
        // Four seconds of charging, longer than the blue crystal needed, leaves the white one in
        // place.
        server.tick(4 * 30);
        InteractionModule.get().release(hand.ref(), InteractionType.Primary);
        server.tick(2);
        assertTrue(white.isValid());
        assertEquals(1, server.store().getRefs(ItemComponent.getComponentType()).size());
    }
}
