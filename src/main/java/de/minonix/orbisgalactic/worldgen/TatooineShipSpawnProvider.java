/*
 * Places joining players beside a ship whose position is fixed by coordinates given at
 * construction or decoded from config. getSpawnPointAsync first waits on
 * TatooineChunkPreLoadListener.ensureShipPlaced and then, on the world's own executor, reads the
 * loaded ship chunk to choose a ground-level spawn. The landing site is either stored earlier
 * through setLandingSite or worked out from the chunk on demand. getSpawnPoints and
 * isWithinSpawnDistance answer without any chunk and fall back to the raw ship X/Z when no landing
 * site is stored.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;

import de.minonix.orbisgalactic.listeners.TatooineChunkPreLoadListener;
import de.minonix.orbisgalactic.util.ChunkAccess;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns players on a walkable surface next to the deterministic Tatooine ship.
 */
public class TatooineShipSpawnProvider implements ISpawnProvider {

    /**
     * The codec persists the ship column, spawn offsets and landing site, so a saved provider
     * keeps the same landing site after reloading.
     */
    @Nonnull
    public static BuilderCodec<TatooineShipSpawnProvider> CODEC = BuilderCodec.builder(
                    TatooineShipSpawnProvider.class, TatooineShipSpawnProvider::new
            )
            .documentation("Spawn provider that places players next to the deterministic Tatooine ship location.")
            .addField(new KeyedCodec<>("ShipX", Codec.INTEGER), (o, v) -> o.shipX = v, o -> o.shipX)
            .addField(new KeyedCodec<>("ShipZ", Codec.INTEGER), (o, v) -> o.shipZ = v, o -> o.shipZ)
            .addField(new KeyedCodec<>("OffsetX", Codec.DOUBLE), (o, v) -> o.offsetX = v, o -> o.offsetX)
            .addField(new KeyedCodec<>("OffsetZ", Codec.DOUBLE), (o, v) -> o.offsetZ = v, o -> o.offsetZ)
            .addField(new KeyedCodec<>("ExtraY", Codec.DOUBLE), (o, v) -> o.extraY = v, o -> o.extraY)
            .addField(new KeyedCodec<>("LandingX", Codec.INTEGER), (o, v) -> o.landingX = v, o -> o.landingX)
            .addField(new KeyedCodec<>("LandingY", Codec.INTEGER), (o, v) -> o.landingY = v, o -> o.landingY)
            .addField(new KeyedCodec<>("LandingZ", Codec.INTEGER), (o, v) -> o.landingZ = v, o -> o.landingZ)
            .build();

    private int shipX;
    private int shipZ;
    private int landingX;
    /**
     * A value of -1 means no landing site is known yet; every reader checks landingY >= 0 before
     * trusting landingX and landingZ.
     */
    private volatile int landingY = -1;
    private int landingZ;
    private double offsetX;
    private double offsetZ;
    private double extraY;

    public TatooineShipSpawnProvider() {
        this(0, 0);
    }

    public TatooineShipSpawnProvider(int shipX, int shipZ) {
        this.shipX = shipX;
        this.shipZ = shipZ;
        this.offsetX = 3.0;
        this.offsetZ = 3.0;
        this.extraY = 2.0;
    }

    @Override
    @Nonnull
    public CompletableFuture<Transform> getSpawnPointAsync(@Nonnull World world, @Nonnull UUID playerUuid) {
        // The resolve step runs only after the ship placement future completes, on the world
        // passed as the executor; a failed placement skips it and fails the returned future.
        return TatooineChunkPreLoadListener.ensureShipPlaced(world, this.shipX, this.shipZ)
                .thenApplyAsync(ignored -> this.resolveSpawnPoint(world), world);
    }

    @Nullable
    public TatooineShipPlacement.LandingSite getLandingSite() {
        return this.landingY >= 0
                ? new TatooineShipPlacement.LandingSite(this.landingX, this.landingY, this.landingZ)
                : null;
    }

    public void setLandingSite(@Nonnull TatooineShipPlacement.LandingSite site) {
        this.landingX = site.worldX();
        this.landingZ = site.worldZ();
        // landingY is written last: because it is volatile, a thread that reads landingY >= 0 also
        // sees the X and Z written before it.
        this.landingY = site.worldY();
    }

    @Nonnull
    private Transform resolveSpawnPoint(@Nonnull World world) {
        ChunkAccess chunk = ChunkAccess.getLoaded(world, ChunkUtil.indexChunkFromBlock(this.shipX, this.shipZ));
        if (chunk == null) {
            throw new IllegalStateException("Tatooine ship chunk did not load");
        }
        TatooineShipPlacement.LandingSite site = this.getLandingSite();
        if (site == null) {
            // With no stored site, the chunk is asked for one; the result is not written back, so
            // this runs again on later spawns.
            site = TatooineShipPlacement.resolveLandingSite(chunk, this.shipX, this.shipZ);
        }
        if (site == null) {
            throw new IllegalStateException("No safe Tatooine ship landing site");
        }

        // Example: site (100, 64, 200) with the default offsets of 3 gives spawn column 103, 203.
        int spawnX = (int) Math.round(site.worldX() + this.offsetX);
        int spawnZ = (int) Math.round(site.worldZ() + this.offsetZ);
        // Continuing the example, a chunk height of 61 at that column gives max(63, 61) = 63, so
        // players never spawn below the block under the landing site.
        int groundY = Math.max(site.worldY() - 1, chunk.getHeight(spawnX, spawnZ));
        // The result is clamped to 2..318; the example gives 63 + 2 = 65.0.
        double y = Math.min(318.0, Math.max(2.0, groundY + this.extraY));
        return new Transform(spawnX + 0.5, y, spawnZ + 0.5, 0.0f, 0.0f, 0.0f);
    }

    public boolean isWithinSpawnDistance(@Nonnull Vector3d position, double maxDistance) {
        // A non-positive limit disables the check and accepts any position.
        if (maxDistance <= 0.0) {
            return true;
        }
        // Only horizontal distance is measured, against the centre of the spawn column, and the
        // two sides are compared squared so no square root is needed.
        double dx = (this.landingY >= 0 ? this.landingX : this.shipX) + this.offsetX + 0.5 - position.x;
        double dz = (this.landingY >= 0 ? this.landingZ : this.shipZ) + this.offsetZ + 0.5 - position.z;
        return dx * dx + dz * dz <= maxDistance * maxDistance;
    }

    @Nonnull
    public Transform[] getSpawnPoints() {
        int spawnX = (int) Math.round((this.landingY >= 0 ? this.landingX : this.shipX) + this.offsetX);
        int spawnZ = (int) Math.round((this.landingY >= 0 ? this.landingZ : this.shipZ) + this.offsetZ);
        // With no landing site known, 80 is used as a fixed height because no chunk is read here.
        double y = this.landingY >= 0 ? this.landingY - 1 + this.extraY : 80.0;
        return new Transform[]{new Transform(spawnX + 0.5, y, spawnZ + 0.5, 0.0f, 0.0f, 0.0f)};
    }
}
