/*
 * Every method looks up the player entity through server.playerRef() on each call and works on the
 * live store, so one Hand built in @BeforeAll serves all tests of a class. Both use and run go
 * through server.withBuffer with a command buffer and return the resulting InteractionChain, whose
 * server state tests assert.
 */
package de.minonix.orbisgalactic.force;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.TestServer;


/** What the player does in the force tests: hold an item, look somewhere, use the held item or run a named interaction. */
record Hand(TestServer server) {
    Ref<EntityStore> ref() {
        return server.playerRef();
    }

    void hold(String itemId) {
        InventoryComponent.Hotbar hotbar = server.store().getComponent(ref(), InventoryComponent.Hotbar.getComponentType());
        // A null id empties the active hotbar slot.
        hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), itemId == null ? null : new ItemStack(itemId, 1));
    }

    String held() {
        // Reads the item in hand rather than a hotbar slot, and returns null for an empty hand.
        ItemStack stack = InventoryComponent.getItemInHand(server.store(), ref());
        return stack == null ? null : stack.getItemId();
    }

    /** Looks at pitch degrees (positive up) towards -Z. */
    void look(double pitchDegrees) {
        // Only pitch is set, with yaw and roll left at 0; for example, look(90) gives a pitch of
        // π/2 radians.
        server.store().getComponent(ref(), HeadRotation.getComponentType()).setRotation(new Rotation3f((float) Math.toRadians(pitchDegrees), 0, 0));
    }

    InteractionChain use(InteractionType type, Ref<EntityStore> target) {
        return server.withBuffer(cb -> InteractionModule.get().useHeldItem(ref(), cb, type, target, null));
    }

    InteractionChain run(String rootId) {
        // Starts the named root as a Primary interaction in a held-item context.
        return server.withBuffer(cb -> InteractionModule.get().run(ref(), cb, InteractionType.Primary,
                InteractionContext.forHeldItem(cb, ref(), null, null), rootId));
    }
}
