// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.meta.MetaStore;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What an interaction chain runs with: the entity, its held item with the container and slot it sits in, the targeted
 * entity or block, the command buffer of the current tick, the state of the current step and values kept per chain.
 */
public class InteractionContext {
    private final Ref<EntityStore> entity;
    @Nullable
    private ItemStack heldItem;
    @Nullable
    private final ItemContainer heldItemContainer;
    private final byte heldItemSlot;
    @Nullable
    private final Ref<EntityStore> targetEntity;
    @Nullable
    private final BlockPosition targetBlock;
    private final SyncState state = new SyncState();
    private final MetaStore<InteractionContext> instanceStore;
    @Nullable
    private CommandBuffer<EntityStore> commandBuffer;
    @Nullable
    private InteractionManager manager;
    @Nullable
    private InteractionChain chain;

    public InteractionContext(@Nonnull Ref<EntityStore> entity, @Nullable ItemStack heldItem, @Nullable ItemContainer heldItemContainer,
                              byte heldItemSlot, @Nullable Ref<EntityStore> targetEntity, @Nullable BlockPosition targetBlock) {
        this.entity = entity;
        this.heldItem = heldItem;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
        this.targetEntity = targetEntity;
        this.targetBlock = targetBlock;
        this.instanceStore = new MetaStore<>(Interaction.getMetaRegistry(), this);
    }

    /** A context for what the entity holds in its active hotbar slot (none when it has no hotbar). */
    @Nonnull
    public static InteractionContext forHeldItem(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entity,
                                                 @Nullable Ref<EntityStore> targetEntity, @Nullable BlockPosition targetBlock) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(entity, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return new InteractionContext(entity, null, null, (byte) -1, targetEntity, targetBlock);
        return new InteractionContext(entity, hotbar.getActiveItem(), hotbar.getInventory(), hotbar.getActiveSlot(), targetEntity, targetBlock);
    }

    /** The entity whose chain this is. */
    @Nonnull
    public Ref<EntityStore> getOwningEntity() {
        return entity;
    }

    /** The entity that performs the interaction (the owner in the stand-in). */
    @Nonnull
    public Ref<EntityStore> getEntity() {
        return entity;
    }

    @Nullable
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public void setCommandBuffer(@Nullable CommandBuffer<EntityStore> commandBuffer) {
        this.commandBuffer = commandBuffer;
    }

    @Nullable
    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(@Nullable ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    @Nullable
    public ItemContainer getHeldItemContainer() {
        return heldItemContainer;
    }

    /** The held item's slot in its container, or -1. */
    public byte getHeldItemSlot() {
        return heldItemSlot;
    }

    @Nullable
    public Ref<EntityStore> getTargetEntity() {
        return targetEntity;
    }

    @Nullable
    public BlockPosition getTargetBlock() {
        return targetBlock;
    }

    /** The state of the current step, which the step sets. */
    @Nonnull
    public SyncState getState() {
        return state;
    }

    /** The state a client reported; the stand-in has no client side, so there is none. */
    @Nullable
    public SyncState getClientState() {
        return null;
    }

    @Nonnull
    public MetaStore<InteractionContext> getInstanceStore() {
        return instanceStore;
    }

    @Nullable
    public InteractionChain getChain() {
        return chain;
    }

    @Nonnull
    public CooldownHandler getCooldownHandler() {
        return manager != null ? manager.getCooldownHandler() : new CooldownHandler();
    }

    void attach(@Nonnull InteractionManager manager, @Nonnull InteractionChain chain) {
        this.manager = manager;
        this.chain = chain;
    }

    /** Runs that root's steps next in this chain, after the current step. */
    public void execute(@Nonnull RootInteraction root) {
        requireChain().insertNext(root);
    }

    /** A context for the same entity, item and targets, with a state and values of its own. */
    @Nonnull
    public InteractionContext duplicate() {
        InteractionContext copy = new InteractionContext(entity, heldItem, heldItemContainer, heldItemSlot, targetEntity, targetBlock);
        copy.commandBuffer = commandBuffer;
        return copy;
    }

    /** Starts that root as a chain of its own, beside this one, with the given context. */
    public void fork(@Nonnull InteractionContext context, @Nonnull RootInteraction root, boolean predicted) {
        InteractionChain current = requireChain();
        if (manager == null || commandBuffer == null) throw new IllegalStateException("Context is not running");
        manager.startChain(current.getType(), context, root, commandBuffer);
    }

    /** A position in the current chain's steps. */
    @Nonnull
    public Label getLabel(int index) {
        return new Label(index);
    }

    /** Continues the chain at that step once the current step is done. */
    public void jump(@Nonnull Label label) {
        requireChain().jump(label.index());
    }

    private InteractionChain requireChain() {
        if (chain == null) throw new IllegalStateException("Context is not running in a chain");
        return chain;
    }

    public record Label(int index) {
    }

    /** A step's state, which the step writes. */
    public static class SyncState {
        public InteractionState state = InteractionState.NotFinished;

        @Override
        public String toString() {
            return String.valueOf(state);
        }
    }
}
