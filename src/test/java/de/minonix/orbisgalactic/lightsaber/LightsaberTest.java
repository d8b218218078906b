/*
 * Covers the lightsaber's on/off toggle and double-blade switching, the thrown saber's flight and
 * return, and the blaster's projectile. Each test swaps item ids in hotbar slot 0 and runs
 * interactions on a shared test server. The store, player ref and hotbar container are cached at
 * boot. Before each test the hotbar is emptied, NPCs, item drops and physics-driven entities are
 * removed, and the player is put back at spawn facing the target. Thrown-saber tests tick for
 * whole seconds at 30 ticks each and then assert where the saber ended up.
 */
package de.minonix.orbisgalactic.lightsaber;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import de.minonix.orbisgalactic.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 24-26: saber on/off and double switch, the thrown saber, the blaster shot. */
class LightsaberTest {
    static final String SABER = "OrbisGalactic_Weapon_Lightsaber_Luke_Blue";
    static final String DOUBLE = "OrbisGalactic_Weapon_Lightsaber_Maul_Double_Red";
    @TempDir
    static Path folder;
    static TestServer server;
    static Store<EntityStore> store;
    static Ref<EntityStore> player;
    /**
     * Cached once at boot; reset clears the slots' contents but keeps this container.
     */
    static ItemContainer hotbar;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        store = server.store();
        player = server.playerRef();
        hotbar = store.getComponent(player, InventoryComponent.Hotbar.getComponentType()).getInventory();
    }

    @BeforeEach
    void reset() {
        // Empties every slot, since thrown sabers return into the hotbar and tests check which
        // slot they land in.
        for (short i = 0; i < hotbar.getCapacity(); i++) hotbar.setItemStackForSlot(i, null);
        // Removes NPC targets, dropped items and projectiles left over from earlier tests.
        for (Ref<EntityStore> ref : store.getRefs(Query.or(NPCEntity.getComponentType(), ItemComponent.getComponentType(), StandardPhysicsProvider.getComponentType()))) {
            store.removeEntity(ref, RemoveReason.REMOVE);
        }
        store.getComponent(player, TransformComponent.getComponentType()).setPosition(new Vector3d(0.5, 64, 0.5));
        // Looks along +Z, a little down, at the R2 that spawnTarget places 5 blocks ahead.
        store.getComponent(player, HeadRotation.getComponentType()).setRotation(new Rotation3f(-0.21f, (float) Math.PI, 0));
    }

    static void use(InteractionType type, String root) {
        // A null root uses the held item's own interaction for the type; otherwise the named root
        // runs in a held-item context.
        server.withBuffer(cb -> root == null ? InteractionModule.get().useHeldItem(player, cb, type, null, null)
                : InteractionModule.get().run(player, cb, type, InteractionContext.forHeldItem(cb, player, null, null), root));
    }

    static String held() {
        // Reads only slot 0, where every test puts its item.
        ItemStack stack = hotbar.getItemStack((short) 0);
        return stack == null ? null : stack.getItemId();
    }

    static Ref<EntityStore> spawnTarget() {
        // Spawns the R2 at z 5.5, five blocks along +Z from the player, and keeps the first
        // element of the result.
        return NPCPlugin.get().spawnNPC(store, "OrbisGalactic_NPC_R2", null, new Vector3d(0.5, 64, 5.5), new Rotation3f()).first();
    }

    static float health(Ref<EntityStore> ref) {
        return store.getComponent(ref, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).get();
    }

    static boolean flying() {
        // Any entity with StandardPhysicsProvider counts as a projectile still in the air.
        return !store.getRefs(StandardPhysicsProvider.getComponentType()).isEmpty();
    }

    @Test
    void useTurnsSaberOnAndOffAndSwitchCyclesDoubleSaberBlades() {
        hotbar.setItemStackForSlot((short) 0, new ItemStack(SABER));
        use(InteractionType.Use, null);
        // Use swaps in the state id, which is written with a leading '*' and a _State_On suffix; a
        // second Use swaps back to the base id.
        assertEquals("*" + SABER + "_State_On", held());
        use(InteractionType.Use, null);
        assertEquals(SABER, held());

        hotbar.setItemStackForSlot((short) 0, new ItemStack(DOUBLE));
        use(InteractionType.Use, null);
        assertEquals("*" + DOUBLE + "_State_On", held());
        // On the double saber, Primary cycles On to On_Seperate to Off_Single, and Use from
        // Off_Single goes back to On.
        use(InteractionType.Primary, null);
        assertEquals("*" + DOUBLE + "_State_On_Seperate", held());
        use(InteractionType.Primary, null);
        assertEquals("*" + DOUBLE + "_State_Off_Single", held());
        use(InteractionType.Use, null);
        assertEquals("*" + DOUBLE + "_State_On", held());
    }

    @Test
    void itemsWithoutTheSaberTagsAreLeftAlone() {
        // The toggle and switch roots are run directly on items without the tags, a hilt and a
        // single saber, and neither item changes.
        hotbar.setItemStackForSlot((short) 0, new ItemStack("OrbisGalactic_Lightsaber_Hilt_Luke"));
        use(InteractionType.Use, "OrbisGalactic_Lightsaber_Toggle");
        assertEquals("OrbisGalactic_Lightsaber_Hilt_Luke", held());
        hotbar.setItemStackForSlot((short) 0, new ItemStack(SABER));
        use(InteractionType.Primary, "OrbisGalactic_DoubleLightsaber_Switch");
        assertEquals(SABER, held());
    }

    @Test
    void thrownSaberDamagesItsTargetOnceAndReturnsToItsSlot() {
        Ref<EntityStore> target = spawnTarget();
        hotbar.setItemStackForSlot((short) 0, new ItemStack(SABER));
        use(InteractionType.Primary, null);
        // Throwing takes the saber out of the slot, and the flying entity uses the thrown-saber
        // model.
        assertNull(held());
        Ref<EntityStore> saber = store.getRefs(StandardPhysicsProvider.getComponentType()).getFirst();
        assertEquals("Items/Weapons/Lightsabers/Lightsaber_Thrown.blockymodel",
                store.getComponent(saber, ModelComponent.getComponentType()).getModel().getModel());
        // After two seconds, the target has lost exactly 10 health from a single hit and the saber
        // is back in slot 0.
        server.tick(2 * 30);
        assertEquals(90f, health(target));
        assertEquals(SABER, held());
        assertTrue(!flying());
    }

    @Test
    void saberReturningToAnOccupiedSlotGoesToAnotherSlot() {
        spawnTarget();
        hotbar.setItemStackForSlot((short) 0, new ItemStack(SABER));
        use(InteractionType.Primary, null);
        // Slot 0 is taken while the saber flies, so on return it goes to slot 1.
        hotbar.setItemStackForSlot((short) 0, new ItemStack("OrbisGalactic_Lightsaber_Hilt_Luke"));
        server.tick(2 * 30);
        assertEquals("OrbisGalactic_Lightsaber_Hilt_Luke", held());
        assertEquals(SABER, hotbar.getItemStack((short) 1).getItemId());
    }

    @Test
    void saberStrikingTerrainOnTheWayBackDropsThere() {
        Ref<EntityStore> target = spawnTarget();
        hotbar.setItemStackForSlot((short) 0, new ItemStack(SABER));
        use(InteractionType.Primary, null);
        // Waits up to 30 ticks for the outbound hit, then builds a three-block stone wall at z 3
        // across the return path.
        for (int i = 0; i < 30 && health(target) == 100f; i++) server.tick(1);
        int stone = BlockType.getAssetMap().getIndex("Rock_Stone");
        for (int y = 64; y < 67; y++) server.world.setBlock(0, y, 3, stone);
        server.tick(2 * 30);
        // The saber ends as one dropped item between the wall at z 3 and the target at z 5, with
        // the drop sound, not back in the hotbar.
        assertNull(held());
        assertTrue(!flying());
        List<Ref<EntityStore>> drops = store.getRefs(ItemComponent.getComponentType());
        assertEquals(1, drops.size());
        assertEquals(SABER, store.getComponent(drops.getFirst(), ItemComponent.getComponentType()).getItemStack().getItemId());
        double z = store.getComponent(drops.getFirst(), TransformComponent.getComponentType()).getPosition().z;
        assertTrue(z > 3 && z < 5, "dropped at z=" + z);
        assertTrue(server.world.getEffects().stream().anyMatch(e -> e.id().startsWith("SFX_Lightsaber_ThrowDrop")));
        // The wall's blocks are overwritten after the checks so it does not stand in later tests.
        for (int y = 64; y < 67; y++) server.world.setBlock(0, y, 3, 0);
    }

    @Test
    void saberIsGivenBackWhenItsLifetimeEnds() {
        // Level pitch facing +Z with no target spawned, so the throw hits nothing.
        store.getComponent(player, HeadRotation.getComponentType()).setRotation(new Rotation3f(0, (float) Math.PI, 0));
        hotbar.setItemStackForSlot((short) 0, new ItemStack(SABER));
        use(InteractionType.Primary, null);
        server.tick(2);
        // Moving the player 300 blocks away keeps the saber from coming back on its own.
        store.getComponent(player, TransformComponent.getComponentType()).setPosition(new Vector3d(0.5, 64, -300));
        server.tick(3 * 30);
        // Three seconds on, the saber is still out; about a second later its lifetime has run out
        // and it is put back into slot 0.
        assertNull(held());
        server.tick(30 + 5);
        assertEquals(SABER, held());
        assertTrue(!flying());
    }

    @Test
    void blasterShotFliesAndDamagesWhatItHits() {
        Ref<EntityStore> target = spawnTarget();
        hotbar.setItemStackForSlot((short) 0, new ItemStack("OrbisGalactic_Weapon_Blaster"));
        use(InteractionType.Primary, null);
        // The blaster shot is a physics projectile right after use and is gone within 10 ticks,
        // having hit the R2 for 10 damage with a Gun_Impact particle.
        assertTrue(flying());
        server.tick(10);
        assertTrue(!flying());
        assertEquals(90f, health(target));
        assertTrue(server.world.getEffects().stream().anyMatch(e -> e.kind().equals("particle") && e.id().equals("Gun_Impact")));
    }
}
