/*
 * Listens for the after-use event of a block on entities that have player, player-ref and UUID
 * components, and opens a dismissable command-center page when the used block's id matches the
 * command-center id. A static map keyed by player UUID records when each player last used that
 * block, so repeat events closer than 350 ms are dropped.
 */
package de.minonix.orbisgalactic;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.ui.CommandCenterUi;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public final class UseBlockEcsSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {
	private static final Query<EntityStore> QUERY = Archetype.of(new ComponentType[]{
			Player.getComponentType(),
			PlayerRef.getComponentType(),
			UUIDComponent.getComponentType()
	});
    /**
     * Value is the wall-clock millis of the latest matching use, written on every matching event,
     * including ones that get dropped.
     */
    static final ConcurrentHashMap<UUID, Long> LAST_USE_MS = new ConcurrentHashMap<>();
	public UseBlockEcsSystem() {
		super(UseBlockEvent.Post.class);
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
                       @Nonnull UseBlockEvent.Post event) {
        Player player = archetypeChunk.getComponent(index, Player.getComponentType());
        if (player == null) return;

		PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
		if (playerRef == null) return;

        String blockId = event.getBlockType().getId();
        UUIDComponent uuidComponent = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());
        UUID uuid = uuidComponent == null ? null : uuidComponent.getUuid();
        // Without a UUID there is no key for the debounce map, so the event is ignored.
        if (uuid == null) return;
        if (Main.SPACESHIP_COMMAND_CENTER_USE_ID.equals(blockId)) {
            long now = System.currentTimeMillis();
            // The new time is stored before the check, so the window slides: uses at 0, 300 and
            // 600 ms open only one page, since each gap is under 350.
            Long last = LAST_USE_MS.put(uuid, now);
            if (last != null && (now - last) < 350L) return; // debounce repeated use events
            // The world is passed as the executor, so the page opens on the world's executor
            // rather than inside this event callback.
            CompletableFuture.runAsync(() -> player.getPageManager().openCustomPage(player.getReference(), player.getReference().getStore(), new CommandCenterUi(playerRef, CustomPageLifetime.CanDismiss, event.getTargetBlock())), player.getWorld());
        }
	}
}
