/*
 * Drives one spawned R2 through the server's held-item path: boot spawns the R2 and puts an R2
 * remote in the player's active hotbar slot, and each test resets the head rotation so the R2 is
 * in view. The tests then use the remote with Primary or Secondary input and read back the R2's
 * model asset id and NPC role. All three share the same server, R2 and remote, and each leaves the
 * R2 as it found it. Six colour steps return to the starting look, two toggles restore the role,
 * and the refused uses change nothing, so the tests can run in any order.
 */
package de.minonix.orbisgalactic.lightsaber;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.collision.Box;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import de.minonix.orbisgalactic.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 27: the R2 colour cycle and follow toggle on the R2 the player looks at. */
class R2Test {
    /**
     * One temporary directory is shared by the whole class because the server is booted once in
     * the static setup.
     */
    @TempDir
    static Path folder;
    static TestServer server;
    static Store<EntityStore> store;
    static Ref<EntityStore> player;
    static Ref<EntityStore> r2;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        store = server.store();
        player = server.playerRef();
        // The R2 starts with role OrbisGalactic_NPC_R2, which the follow test expects to get back
        // after two toggles; first() takes the entity ref from the spawn result.
        r2 = NPCPlugin.get().spawnNPC(store, "OrbisGalactic_NPC_R2", null, new Vector3d(0.5, 64, -3.5), new Rotation3f()).first();
        InventoryComponent.Hotbar hotbar = store.getComponent(player, InventoryComponent.Hotbar.getComponentType());
        // The remote must sit in the active slot, because use() goes through useHeldItem and acts
        // with whatever the player holds.
        hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), new ItemStack("OrbisGalactic_R2_Remote", 1));
    }

    @BeforeEach
    void lookAtR2() {
        // A pitch of -0.26 radians (about 15 degrees) with zero yaw; the last test turns the head
        // half a turn, so resetting here keeps later tests aimed at the R2.
        store.getComponent(player, HeadRotation.getComponentType()).setRotation(new Rotation3f(-0.26f, 0, 0));
    }

    /** Uses the R2 remote in hand on the target: Primary cycles the colour, Secondary toggles following. */
    static void use(InteractionType input, Ref<EntityStore> target) {
        // The target ref is passed explicitly, yet the last test shows a use on the R2 is still
        // refused when the player is not looking at it.
        server.withBuffer(cb -> InteractionModule.get().useHeldItem(player, cb, input, target, null));
    }

    static String appearance() {
        return store.getComponent(r2, ModelComponent.getComponentType()).getModel().getModelAssetId();
    }

    static String role() {
        return store.getComponent(r2, NPCEntity.getComponentType()).getRoleName();
    }

    @Test
    void colorCycleStepsThroughTheAppearancesAndWrapsAround() {
        List<String> seen = new ArrayList<>();
        // Six steps match the six names below; because the last name is the one before the first,
        // the sixth step brings the R2 back to the look it started with.
        for (int i = 0; i < 6; i++) {
            use(InteractionType.Primary, r2);
            // Strips the shared model prefix so only the colour name is compared.
            seen.add(appearance().substring("OrbisGalactic_Model_R2_".length()));
        }
        assertEquals(List.of("Green", "Red", "Yellow", "Purple", "Imperial", "Blue"), seen);
    }

    @Test
    void followToggleSwitchesTheRoleBackAndForthKeepingTheLook() {
        // The starting look is recorded to prove that switching the role does not reset the
        // colour.
        String look = appearance();
        use(InteractionType.Secondary, r2);
        assertEquals("OrbisGalactic_NPC_R2_NoFollower", role());
        use(InteractionType.Secondary, r2);
        assertEquals("OrbisGalactic_NPC_R2", role());
        assertEquals(look, appearance());
    }

    @Test
    void nothingChangesUnlessThePlayerLooksAtAnR2() {
        String look = appearance();
        // Builds a bare entity with only a position and a 1x2x1 box at z -2.5, one block nearer
        // than the R2 at z -3.5, so it stands between the player and the R2.
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, 64, -2.5), new Rotation3f()));
        holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(-0.5, 0, -0.5, 0.5, 2, 0.5)));
        Ref<EntityStore> crate = store.addEntity(holder, AddReason.SPAWN);
        // A Primary use aimed at a non-R2 entity must leave the R2 untouched.
        use(InteractionType.Primary, crate);
        // Even aimed at the R2, this use is expected to do nothing while the crate blocks the
        // view.
        use(InteractionType.Primary, r2);
        // The crate is removed first, so the next two uses are refused only because of where the
        // player is facing.
        store.removeEntity(crate, com.hypixel.hytale.component.RemoveReason.REMOVE);
        // A yaw of π turns the head half a turn, away from the R2.
        store.getComponent(player, HeadRotation.getComponentType()).setRotation(new Rotation3f(0, (float) Math.PI, 0));
        use(InteractionType.Primary, r2);
        use(InteractionType.Secondary, r2);
        assertEquals(look, appearance());
        assertEquals("OrbisGalactic_NPC_R2", role());
    }
}
