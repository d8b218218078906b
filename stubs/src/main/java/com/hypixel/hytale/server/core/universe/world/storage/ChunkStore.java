// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The chunk side of a world: one Store of the shared REGISTRY holding a column entity per loaded chunk and
 * one entity per section (32 blocks high). The world supplies the loader that generates or reads a chunk
 * that is asked for and not stored; the loader stores it with putChunk.
 */
public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();
    public static final int SECTION_COUNT = ChunkUtil.HEIGHT / ChunkUtil.SIZE;

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Ref<ChunkStore>[]> sections = new ConcurrentHashMap<>();
    @Nullable
    private volatile LongFunction<CompletableFuture<Ref<ChunkStore>>> loader;
    @Nullable
    private volatile IWorldGen generator;

    public ChunkStore(@Nonnull World world) {
        this.world = world;
        this.store = REGISTRY.newStore(this);
    }

    @Nonnull
    public Store<ChunkStore> getStore() {
        return this.store;
    }

    @Nonnull
    public World getWorld() {
        return this.world;
    }

    @Nullable
    public IWorldGen getGenerator() {
        return this.generator;
    }

    public void setGenerator(@Nullable IWorldGen generator) {
        this.generator = generator;
    }

    /** Set by the world: loads or generates the chunk column at that index and stores it (putChunk). */
    public void setLoader(@Nullable LongFunction<CompletableFuture<Ref<ChunkStore>>> loader) {
        this.loader = loader;
    }

    /** Stores a chunk column: its holder and its section holders (index = section y), in this store. */
    @Nonnull
    public Ref<ChunkStore> putChunk(long index, @Nonnull Holder<ChunkStore> chunkHolder, @Nonnull Holder<ChunkStore>[] sectionHolders,
                                    @Nonnull AddReason reason) {
        this.removeChunk(index, RemoveReason.UNLOAD);
        @SuppressWarnings("unchecked")
        Ref<ChunkStore>[] sectionRefs = new Ref[sectionHolders.length];
        for (int y = 0; y < sectionHolders.length; y++) {
            if (sectionHolders[y] != null) {
                sectionRefs[y] = this.store.addEntity(sectionHolders[y], reason);
            }
        }
        this.sections.put(index, sectionRefs);
        Ref<ChunkStore> ref = this.store.addEntity(chunkHolder, reason);
        this.chunks.put(index, ref);
        return ref;
    }

    /** Removes a stored chunk column and its sections; false if it was not stored. */
    public boolean removeChunk(long index, @Nonnull RemoveReason reason) {
        Ref<ChunkStore> ref = this.chunks.remove(index);
        Ref<ChunkStore>[] sectionRefs = this.sections.remove(index);
        if (sectionRefs != null) {
            for (Ref<ChunkStore> section : sectionRefs) {
                if (section != null && section.isValid()) {
                    this.store.removeEntity(section, reason);
                }
            }
        }
        if (ref != null && ref.isValid()) {
            this.store.removeEntity(ref, reason);
        }
        return ref != null;
    }

    /** The indexes of the stored chunk columns. */
    @Nonnull
    public java.util.Set<Long> getChunkIndexes() {
        return java.util.Set.copyOf(this.chunks.keySet());
    }

    /** The stored chunk column, or null when it is not loaded. */
    @Nullable
    public Ref<ChunkStore> getChunkReference(long index) {
        return this.chunks.get(index);
    }

    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
        return this.getChunkReferenceAsync(index, 0);
    }

    /** The stored chunk column, or the loader's future for it; completes with null when there is no loader. */
    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index, int flags) {
        Ref<ChunkStore> ref = this.chunks.get(index);
        if (ref != null && ref.isValid()) {
            return CompletableFuture.completedFuture(ref);
        }
        LongFunction<CompletableFuture<Ref<ChunkStore>>> load = this.loader;
        return load == null ? CompletableFuture.completedFuture(null) : load.apply(index);
    }

    /** The stored section entity at section coordinates, or null when its column is not loaded. */
    @Nullable
    public Ref<ChunkStore> getChunkSectionReference(int x, int y, int z) {
        Ref<ChunkStore>[] refs = this.sections.get(ChunkUtil.indexChunk(x, z));
        return refs == null || y < 0 || y >= refs.length ? null : refs[y];
    }

    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z) {
        return this.getChunkSectionReferenceAsync(x, y, z, 0);
    }

    @Nonnull
    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z, int flags) {
        return this.getChunkReferenceAsync(ChunkUtil.indexChunk(x, z), flags).thenApply(column -> this.getChunkSectionReference(x, y, z));
    }
}
