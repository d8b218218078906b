/*
 * Pulls the entities stored in a prefab resource and spawns copies of them into chunks during
 * world generation. loadEntityChunkIndex copies the classpath resource to a temporary file and
 * reads it through the cached prefab buffer with no rotation. It groups each entity holder by the
 * 32-block chunk that its prefab-local position falls in. The spawn methods then clone those
 * holders, rotate them, move them to the placement base, and store in that chunk's preload section
 * only the clones that land in the chunk being generated. The index must be built before any spawn
 * call, and spawn calls treat a null index as nothing to place.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.FastRandom;
import com.hypixel.hytale.server.core.modules.entity.component.FromWorldGen;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferCall;
import com.hypixel.hytale.server.core.prefab.selection.buffer.PrefabBufferUtil;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.util.ChunkAccess;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

final class PrefabEntitySupport {
    private PrefabEntitySupport() {
    }

    /**
     * A null result means the chunk has no preload section at that height, and any entity aimed
     * there is dropped.
     */
    @Nullable
    static Holder<ChunkStore> getPreloadSectionHolder(@Nonnull ChunkAccess chunk, int blockY) {
        return chunk.getPreloadSectionHolder(blockY);
    }

    /**
     * Returns null when the resource cannot be resolved or read, and also when the prefab holds no
     * entities, so callers need only one null check. Any throwable is logged as a warning instead
     * of being passed on.
     */
    @Nullable
    static PrefabEntityChunkIndex loadEntityChunkIndex(@Nonnull Class<?> resourceOwner,
                                                       @Nonnull String prefabResourcePath) {
        Path prefabPath = resolvePrefabResourcePath(resourceOwner, prefabResourcePath);
        if (prefabPath == null) {
            return null;
        }
        IPrefabBuffer buffer = null;
        try {
            buffer = PrefabBufferUtil.getCached(prefabPath);
            PrefabEntityChunkIndex idx = new PrefabEntityChunkIndex();
            // A fixed seed of 0 and zero rotation mean the collected positions are the prefab's
            // own unrotated coordinates.
            PrefabBufferCall call = new PrefabBufferCall(new FastRandom(0L), PrefabRotation.ROTATION_0);
            // Nur die Entities werden gesammelt, nach relativem Chunk gruppiert
            buffer.forEach(
                (x, z, blocks, bufferCall) -> true,
                (x, y, z, blockId, holder, supportValue, rotation, filler, bufferCall, fluidId, fluidLevel) -> {
                },
                (x, z, entityHolders, bufferCall) -> {
                    // Only this entity callback does any work: the column callback accepts every
                    // column, and the block callback is empty.
                    if (entityHolders == null || entityHolders.length == 0) {
                        return;
                    }
                    for (Holder<EntityStore> h : entityHolders) {
                        if (h == null) {
                            continue;
                        }
                        // A holder without a transform has no position to group by, so it is
                        // skipped here and again at spawn time.
                        TransformComponent transform = h.getComponent(TransformComponent.getComponentType());
                        if (transform == null) {
                            continue;
                        }
                        Vector3d pos = transform.getPosition();
                        // floorDiv on the floored coordinate puts negative positions in negative
                        // chunks: x of -0.3 floors to -1 and lands in chunk -1, 31.9 lands in
                        // chunk 0, and 40 in chunk 1.
                        int relChunkX = Math.floorDiv((int) Math.floor(pos.x), 32);
                        int relChunkZ = Math.floorDiv((int) Math.floor(pos.z), 32);
                        idx.getOrCreate(relChunkX, relChunkZ).add(h);
                    }
                },
                null,
                call
            );
            return idx.isEmpty() ? null : idx;
        } catch (Throwable e) {
            OrbisGalacticLogger.get().warn("Failed to load prefab entities: " + prefabResourcePath, e);
        }

        return null;
    }

    /**
     * Spawns only the holders grouped under one relative chunk. Each one still passes the position
     * check in spawnEntityHolderInChunk, so a holder whose final position falls in another chunk
     * is not placed here.
     */
    static void spawnEntitiesForRelativeChunk(@Nonnull ChunkAccess chunk,
                                              @Nullable PrefabEntityChunkIndex entities,
                                              int relChunkX,
                                              int relChunkZ,
                                              int baseX,
                                              int baseY,
                                              int baseZ,
                                              @Nonnull PrefabRotation rotation,
                                              int worldgenId) {
        if (entities == null) {
            return;
        }
        EntityHolders list = entities.get(relChunkX, relChunkZ);
        if (list == null || list.isEmpty()) {
            return;
        }
        // toArray returns a copy trimmed to the current count, so no empty slots are visited.
        for (Holder<EntityStore> original : list.toArray()) {
            spawnEntityHolderInChunk(chunk, original, baseX, baseY, baseZ, rotation, worldgenId);
        }
    }

    /**
     * Walks every group in the index. Each clone is checked against the target chunk, so calling
     * this once per generated chunk places each entity only in the chunk that holds its final
     * position.
     */
    static void spawnAllEntitiesForPlacedPrefab(@Nonnull ChunkAccess chunk,
                                                @Nullable PrefabEntityChunkIndex entities,
                                                int baseX,
                                                int baseY,
                                                int baseZ,
                                                @Nonnull PrefabRotation rotation,
                                                int worldgenId) {
        if (entities == null) {
            return;
        }
        for (EntityHolders list : entities.all()) {
            for (Holder<EntityStore> original : list.toArray()) {
                spawnEntityHolderInChunk(chunk, original, baseX, baseY, baseZ, rotation, worldgenId);
            }
        }
    }

    /**
     * Copies the resource into a new temporary file marked for deletion at JVM exit, since
     * PrefabBufferUtil.getCached is given a Path. It returns null when the resource is missing or
     * any step throws.
     */
    @Nullable
    private static Path resolvePrefabResourcePath(@Nonnull Class<?> resourceOwner,
                                                  @Nonnull String prefabResourcePath) {
        try {
            Path tmp = Files.createTempFile("orbisgalactic-", ".prefab.json");
            tmp.toFile().deleteOnExit();
            try (InputStream in = resourceOwner.getClassLoader().getResourceAsStream(prefabResourcePath)) {
                if (in == null) {
                    return null;
                }
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                return tmp;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void spawnEntityHolderInChunk(@Nonnull ChunkAccess chunk,
                                                 @Nullable Holder<EntityStore> original,
                                                 int baseX,
                                                 int baseY,
                                                 int baseZ,
                                                 @Nonnull PrefabRotation rotation,
                                                 int worldgenId) {
        if (original == null) {
            return;
        }

        Holder<EntityStore> entityHolder;
        try {
            // Cloning leaves the holders in the index unchanged, so one index can be spawned for
            // many chunks and placements. A failed clone skips only this entity.
            entityHolder = original.clone();
        } catch (Throwable ignored) {
            return;
        }

        TransformComponent transform = entityHolder.getComponent(TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        // Shifting by half a block on X and Z before rotating, and back afterwards, makes the turn
        // pivot on the centre of block (0,0) instead of its corner. JOML sub and add change pos in
        // place, so the transform itself is updated.
        rotation.rotate(pos.sub(0.5D, 0.0D, 0.5D));
        pos.add(0.5D, 0.0D, 0.5D);
        HeadRotation headRotation = entityHolder.getComponent(HeadRotation.getComponentType());
        if (headRotation != null) {
            // Head yaw and body yaw are both reduced by the rotation's yaw, so the entity's facing
            // turns with the prefab.
            headRotation.getRotation().addYaw(-rotation.getYaw());
        }
        transform.getRotation().addYaw(-rotation.getYaw());
        // The base offset is added after rotating, so the base itself is never rotated.
        pos.add(baseX, baseY, baseZ);

        int targetChunkX = Math.floorDiv((int) Math.floor(pos.x), 32);
        int targetChunkZ = Math.floorDiv((int) Math.floor(pos.z), 32);
        // Entities whose final position lies outside the chunk being generated are skipped here.
        if (targetChunkX != chunk.getX() || targetChunkZ != chunk.getZ()) {
            return;
        }

        try {
            // Tags the entity with the generator id; if adding the tag throws, the entity is still
            // stored without it.
            entityHolder.putComponent(FromWorldGen.getComponentType(), new FromWorldGen(worldgenId));
        } catch (Throwable ignored) {
        }
        tryStoreEntityHolderInChunk(chunk, entityHolder);
    }

    private static void tryStoreEntityHolderInChunk(@Nonnull ChunkAccess chunk,
                                                    @Nonnull Holder<EntityStore> entityHolder) {
        TransformComponent transform = entityHolder.getComponent(TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        // The section is chosen by the floored Y of the final position, and when no preload
        // section exists the entity is dropped without notice.
        Holder<ChunkStore> sectionHolder = getPreloadSectionHolder(chunk, (int) Math.floor(transform.getPosition().y));
        if (sectionHolder == null) {
            return;
        }
        // The EntitySection component is created on the section if it is not already present.
        sectionHolder.ensureAndGetComponent(EntitySection.getComponentType()).addEntityHolder(entityHolder);
    }

    /**
     * Maps a WorldgenMathSupport.chunkKey of relative chunk coordinates to the entities grouped
     * under that chunk.
     */
    static final class PrefabEntityChunkIndex {
        private final Map<Long, EntityHolders> entitiesByChunk = new HashMap<>();

        @Nullable
        EntityHolders get(int relChunkX, int relChunkZ) {
            return entitiesByChunk.get(WorldgenMathSupport.chunkKey(relChunkX, relChunkZ));
        }

        @Nonnull
        EntityHolders getOrCreate(int relChunkX, int relChunkZ) {
            // computeIfAbsent creates the list on first use, so callers adding to it never get
            // null.
            return entitiesByChunk.computeIfAbsent(WorldgenMathSupport.chunkKey(relChunkX, relChunkZ),
                k -> new EntityHolders());
        }

        boolean isEmpty() {
            return entitiesByChunk.isEmpty();
        }

        Iterable<EntityHolders> all() {
            // Returns the map's live values view without copying it.
            return entitiesByChunk.values();
        }
    }

    /**
     * An append-only growable array of holders that starts with room for 64.
     */
    static final class EntityHolders {
        private Holder<EntityStore>[] data = new Holder[64];
        private int size = 0;

        void add(@Nonnull Holder<EntityStore> holder) {
            if (size >= data.length) {
                // Doubling keeps appends cheap over time, and the max with size + 1 always leaves
                // at least one free slot.
                Holder<EntityStore>[] n = new Holder[Math.max(data.length * 2, size + 1)];
                System.arraycopy(data, 0, n, 0, size);
                data = n;
            }
            data[size++] = holder;
        }

        boolean isEmpty() {
            return size == 0;
        }

        Holder<EntityStore>[] toArray() {
            // The copy is trimmed to the count, so callers never see unused null slots or write
            // into the internal array.
            Holder<EntityStore>[] out = new Holder[size];
            System.arraycopy(data, 0, out, 0, size);
            return out;
        }
    }
}
