/*
 * Sets a newly placed spaceship command center block to its "Idle" interaction state. The system
 * handles PlaceBlockEvent for entities that carry both Player and PlayerRef and filters on the
 * held item's block key. It then queues a task on the player's world that reads the block back
 * from the loaded chunk and applies the state.
 */
package de.minonix.orbisgalactic;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.ChunkAccess;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public final class PlaceBlockEcsSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
	private static final Query<EntityStore> QUERY = Archetype.of(new ComponentType[]{Player.getComponentType(), PlayerRef.getComponentType()});

	public PlaceBlockEcsSystem() {
		super(PlaceBlockEvent.class);
	}
	@Override
	public Query<EntityStore> getQuery() {
		return QUERY;
	}

	@Override
	public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull PlaceBlockEvent event) {
        ItemStack stack = event.getItemInHand();
        // Placements with no item in hand or a different block key are ignored before any world
        // access.
        if (stack == null) return;
        String blockKey = stack.getBlockKey();
        if (!Main.SPACESHIP_COMMAND_CENTER_ID.equals(blockKey)) return;

        Player player = archetypeChunk.getComponent(index, Player.getComponentType());
        if (player == null) return;

        World world = player.getWorld();
        Vector3i pos = event.getTargetBlock();
        // Coordinates are copied into final ints, so the queued task uses the target position
        // taken from the event.
        final int x = pos.x;
        final int y = pos.y;
        final int z = pos.z;

        // The task runs later through world.execute and reads the block from the chunk instead of
        // trusting the event, so nothing happens if the position no longer holds a command center
        // by then.
        world.execute(() -> {
            try {
                ChunkAccess chunk = ChunkAccess.getLoaded(world, ChunkUtil.indexChunkFromBlock(x, z));
                // If the chunk is not loaded when the task runs, nothing is done.
                if (chunk == null) return;

                BlockType placed = chunk.getBlockType(x, y, z);
                if (placed == null) return;
                String placedId = placed.getId();
                // Accepts the exact id or any id beginning with it plus "_":
                // "OrbisGalactic_Spaceship_CommandCenter_A" passes, while
                // "OrbisGalactic_Spaceship_CommandCenterA" and a null id are rejected.
                if (!Main.SPACESHIP_COMMAND_CENTER_ID.equals(placedId) && (placedId == null || !placedId.startsWith(Main.SPACESHIP_COMMAND_CENTER_ID + "_"))) {
                    return;
				}

                chunk.setBlockInteractionState(x, y, z, placed, "Idle", true);
			} catch (Exception e) {
                OrbisGalacticLogger.get().error("Failed to set OrbisGalactic_Spaceship_CommandCenter to Idle on placement", e);
            }
        });
    }
}
