// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.ChargingInteraction;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Runs interactions as the host does when an entity uses its held item or a block: the root interaction that the
 * item (or block type) names for the input type runs as a chain in the entity's InteractionManager with a context
 * built for that entity; the chain's first tick runs at once, later ticks on each world tick, and a charging step
 * lasts until release(...). The host's own interaction types are "Simple" and "Charging".
 */
public class InteractionModule {
    private static final InteractionModule INSTANCE = new InteractionModule();

    private final ComponentType<EntityStore, InteractionManager> interactionManagerComponent;

    private InteractionModule() {
        this.interactionManagerComponent = EntityStore.REGISTRY.registerComponent(InteractionManager.class, InteractionManager::new);
        EntityStore.REGISTRY.registerSystem(new ChainTickSystem(interactionManagerComponent));
        Interaction.CODEC.register("Simple", SimpleInteraction.class, SimpleInteraction.CODEC);
        Interaction.CODEC.register("Charging", ChargingInteraction.class, ChargingInteraction.CODEC);
    }

    @Nonnull
    public static InteractionModule get() {
        return INSTANCE;
    }

    @Nonnull
    public ComponentType<EntityStore, InteractionManager> getInteractionManagerComponent() {
        return interactionManagerComponent;
    }

    /** The entity uses its held item: runs the item's root interaction for that type. Throws when there is none to run. */
    @Nonnull
    public InteractionChain useHeldItem(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull InteractionType type, @Nullable Ref<EntityStore> targetEntity,
                                        @Nullable BlockPosition targetBlock) {
        InteractionContext context = InteractionContext.forHeldItem(commandBuffer, ref, targetEntity, targetBlock);
        ItemStack held = context.getHeldItem();
        Item item = held == null ? null : held.getItem();
        if (item == null) throw new IllegalArgumentException("Nothing usable in hand: " + held);
        String rootId = item.getInteractions().get(type);
        if (rootId == null) throw new IllegalArgumentException(item.getId() + " has no " + type + " interaction");
        return run(ref, commandBuffer, type, context, rootId);
    }

    /**
     * The entity uses the block at target (of that block type): runs the block type's root interaction for that type
     * (null when it names none), then UseBlockEvent.Post fires on the entity.
     */
    @Nullable
    public InteractionChain useBlock(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                     @Nonnull InteractionType type, @Nonnull BlockPosition target, @Nonnull BlockType blockType) {
        String rootId = blockType.getInteractions().get(type);
        InteractionChain chain = rootId == null ? null : run(ref, commandBuffer, type, InteractionContext.forHeldItem(commandBuffer, ref, null, target), rootId);
        commandBuffer.invoke(ref, new UseBlockEvent.Post(new Vector3i(target.x, target.y, target.z), blockType));
        return chain;
    }

    /**
     * The entity places the block of its held item at target with that rotation index: PlaceBlockEvent fires on it,
     * then the block is set in its world and one item leaves the hand. Throws when the hand holds no block or the chunk is not loaded.
     */
    public void placeHeldBlock(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Vector3i target, int rotation) {
        InventoryComponent.Hotbar hotbar = commandBuffer.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
        String key = held == null ? null : held.getBlockKey();
        int id = key == null ? Integer.MIN_VALUE : BlockType.getAssetMap().getIndex(key);
        if (id < 0) throw new IllegalArgumentException("No block to place in hand: " + held);
        ChunkStore chunks = commandBuffer.getExternalData().getWorld().getChunkStore();
        Ref<ChunkStore> section = chunks.getChunkSectionReference(ChunkUtil.chunkCoordinate(target.x), ChunkUtil.chunkCoordinate(target.y), ChunkUtil.chunkCoordinate(target.z));
        if (section == null || !section.isValid()) throw new IllegalArgumentException("Chunk not loaded at " + target);
        commandBuffer.invoke(ref, new PlaceBlockEvent(held, new Vector3i(target)));
        BlockOperations.setBlock(chunks, section, target.x, target.y, target.z, id, BlockType.getAssetMap().getAsset(id), rotation, 0, 0);
        hotbar.getInventory().removeItemStackFromSlot(hotbar.getActiveSlot(), held, 1, true, false);
    }

    /** Runs the named root interaction with the given context. */
    @Nonnull
    public InteractionChain run(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionType type,
                                @Nonnull InteractionContext context, @Nonnull String rootId) {
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root == null) throw new IllegalArgumentException("Unknown root interaction " + rootId);
        InteractionManager manager = commandBuffer.ensureAndGetComponent(ref, interactionManagerComponent);
        return manager.startChain(type, context, root, commandBuffer);
    }

    /** The input of that type was let go by the entity. */
    public void release(@Nonnull Ref<EntityStore> ref, @Nonnull InteractionType type) {
        InteractionManager manager = ref.getStore().getComponent(ref, interactionManagerComponent);
        if (manager != null) manager.release(type);
    }

    /** Advances each entity's running chains on every tick of its world. */
    private static final class ChainTickSystem extends EntityTickingSystem<EntityStore> {
        private final ComponentType<EntityStore, InteractionManager> type;

        ChainTickSystem(ComponentType<EntityStore, InteractionManager> type) {
            this.type = type;
        }

        @Override
        public Query<EntityStore> getQuery() {
            return type;
        }

        @Override
        public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                         @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            InteractionManager manager = chunk.getComponent(index, type);
            if (manager != null && !manager.getChains().isEmpty()) manager.tick(dt, commandBuffer);
        }
    }
}
