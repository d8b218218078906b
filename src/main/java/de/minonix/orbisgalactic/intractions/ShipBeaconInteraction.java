/*
 * Toggles a landed spaceship in front of a Ship Beacon block. On the first run it reads the
 * beacon's yaw. If a landing or landed ship block sits 4 blocks ahead, it removes that block and
 * stops. Otherwise it requires the column from three blocks above the beacon up to y 319 to be
 * empty, and a 17-wide, 5-deep, 5-high area ahead to be empty, messaging the player when either
 * check fails. It then places the landing ship, rotated 90 degrees from the beacon, and plays a
 * sound. After 10 seconds, on the world executor, it swaps the landing block for the landed ship
 * if the landing block is still there. Blocks in unloaded chunks read as air throughout.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.ChunkAccess;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public class ShipBeaconInteraction extends SimpleInteraction {
    public static final BuilderCodec<ShipBeaconInteraction> CODEC;
    /**
     * Upper bound of every scan; y values outside 0..319 read as air in getBlockAt.
     */
    private static final int MAX_Y_EXCLUSIVE = 320;
    private static final int FRONT_WIDTH = 17;
    /**
     * Checked from -8 to +8 around the centre line, giving the 17-block width.
     */
    private static final int FRONT_WIDTH_HALF = 8;
    private static final int FRONT_LENGTH = 5;
    private static final int FRONT_HEIGHT = 5;
    /**
     * The ship cell, 4 blocks ahead, lies inside the 5-deep area checked by isFrontAreaClear.
     */
    private static final int SHIP_FORWARD_OFFSET = 4;
    /**
     * Set to Rotation.Ninety in the static block and added to the beacon's yaw when placing the
     * ship.
     */
    private static final Rotation SHIP_YAW_OFFSET;
    private static final long SHIP_LAND_DELAY_MS = 10_000L;

    public ShipBeaconInteraction() {
    }

    /**
     * All beacon logic runs only when firstRun is true; later calls go straight to the parent.
     */
    public void handle(@Nonnull Ref<EntityStore> ref, boolean firstRun, float time, @Nonnull InteractionType type, @Nonnull InteractionContext context) {
        if (firstRun) {
            BlockPosition target = context.getTargetBlock();
            if (target != null) {
                Store<EntityStore> store = ref.getStore();
                World world = store.getExternalData().getWorld();
                int x = target.x;
                int y = target.y;
                int z = target.z;

                Rotation beaconYaw = getBeaconYaw(world, x, y, z);

                // This return, and the two after failed checks, skip super.handle. The parent is
                // reached only when firstRun is false, there is no target block, or a ship was
                // placed.
                if (removeSpaceshipBlockIfPresent(world, x, y, z, beaconYaw)) {
                    return;
                }

                // Passing y + 2 makes the scan start at y + 3. For a beacon at y 64, that checks y
                // 67 to 319.
                if (!isClearToSky(world, x, y + 2, z)) {
                    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                    if (playerRef != null) {
                        playerRef.sendMessage(Message.raw("[OrbisGalactic] The Ship Beacon needs a clear view of the sky above it."));
                    }

                    return;
                }

                if (!isFrontAreaClear(world, x, y, z, beaconYaw)) {
                    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                    if (playerRef != null) {
                        playerRef.sendMessage(Message.raw("[OrbisGalactic] Clear a 17x5x5 space in front of the Ship Beacon."));
                    }

                    return;
                }

                // Placement is reached only when no ship was present and both space checks passed.
                schedulePlaceSpaceshipBlock(world, x, y, z, beaconYaw);
            }
        }

        super.handle(ref, firstRun, time, type, context);
    }

    private static boolean isClearToSky(@Nonnull World world, int x, int y, int z) {
        // For y of 319 or more there is nothing left below the limit to scan, so the sky counts as
        // clear.
        if (y >= MAX_Y_EXCLUSIVE - 1) {
            return true;
        } else {
            // Clamping to 0 keeps a negative start from scanning below the world floor.
            int startY = Math.max(0, y + 1);

            for(int cy = startY; cy < MAX_Y_EXCLUSIVE; ++cy) {
                int blockId = getBlockAt(world, x, cy, z);
                // Any non-zero id blocks the sky. Because unloaded chunks return 0, they never
                // block it.
                if(blockId != 0) {
                    return false;
                }
            }

            return true;
        }
    }

    private static boolean isFrontAreaClear(@Nonnull World world, int x, int y, int z, @Nonnull Rotation beaconYaw) {
        // A beacon cell that reads as air, for example because its chunk is not loaded, fails the
        // check outright.
        int beaconBlockId = getBlockAt(world, x, y, z);
        if(beaconBlockId == 0) {
            return false;
        }
        // Signum reduces the yaw's axis direction to a unit step on x and z. A zero vector falls
        // back to facing -Z, the same fallback used by removal and placement.
        Vector3i forward = new Vector3i(beaconYaw.getAxisDirection());
        int fx = Integer.signum(forward.x);
        int fz = Integer.signum(forward.z);
        if(fx == 0 && fz == 0) {
            fz = -1;
        }
        // Sideways axis, perpendicular to forward
        int rx = -fz;
        int rz = fx;

        // Layers y to y + 4 are checked, and layers outside 0..319 are skipped, which counts them
        // as clear. For a beacon at (0, 64, 0) facing +X, the cells checked are x 1..5, z -8..8
        // and y 64..68.
        for(int dy = 0; dy < FRONT_HEIGHT; ++dy) {
            int wy = y + dy;
            if(wy >= 0 && wy < MAX_Y_EXCLUSIVE) {
                // The distance starts at 1, so the beacon's own column is excluded from the area.
                for(int dist = 1; dist <= FRONT_LENGTH; ++dist) {
                    int baseX = x + fx * dist;
                    int baseZ = z + fz * dist;

                    for(int w = -FRONT_WIDTH_HALF; w <= FRONT_WIDTH_HALF; ++w) {
                        int wx = baseX + rx * w;
                        int wz = baseZ + rz * w;
                        int blockId = getBlockAt(world, wx, wy, wz);
                        if(blockId != 0) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns 0 for out-of-range y and for unloaded chunks, so callers cannot tell those cases
     * apart from air.
     */
    private static int getBlockAt(@Nonnull World world, int x, int y, int z) {
        if(y >= 0 && y < MAX_Y_EXCLUSIVE) {
            long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
            ChunkAccess chunk = ChunkAccess.getLoaded(world, chunkIndex);
            if(chunk == null) {
                return 0;
            } else {
                return chunk.getBlock(x, y, z);
            }
        } else {
            return 0;
        }
    }

    @Nonnull
    private static Rotation getBeaconYaw(@Nonnull World world, int blockX, int blockY, int blockZ) {
        // These are section coordinates used to find the chunk section that holds the beacon.
        int chunkX = ChunkUtil.chunkCoordinate(blockX);
        int chunkY = ChunkUtil.chunkCoordinate(blockY);
        int chunkZ = ChunkUtil.chunkCoordinate(blockZ);
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReference(chunkX, chunkY, chunkZ);
        if(sectionRef != null && sectionRef.isValid()) {
            Store<ChunkStore> store = sectionRef.getStore();
            BlockSection blockSection = store.getComponent(sectionRef, BlockSection.getComponentType());
            if(blockSection == null) {
                // A missing section or block data yields Rotation.None, which then flows into the
                // same forward computation as any other yaw.
                return Rotation.None;
            } else {
                // Masking with 31 gives the local coordinate inside a 32-block section and also
                // handles negatives; for example, -1 & 31 is 31.
                int lx = blockX & 31;
                int ly = blockY & 31;
                int lz = blockZ & 31;
                int idx = ChunkUtil.indexBlock(lx, ly, lz);
                RotationTuple rot = blockSection.getRotation(idx);
                // Only the yaw of the rotation tuple is used; pitch and roll are ignored.
                return rot.yaw();
            }
        } else {
            return Rotation.None;
        }
    }

    private static boolean removeSpaceshipBlockIfPresent(@Nonnull World world, int beaconX, int beaconY, int beaconZ, @Nonnull Rotation beaconYaw) {
        // The forward step and offset repeat schedulePlaceSpaceshipBlock exactly, so removal
        // targets the same cell the ship was placed in.
        Vector3i forward = new Vector3i(beaconYaw.getAxisDirection());
        int fx = Integer.signum(forward.x);
        int fz = Integer.signum(forward.z);
        if (fx == 0 && fz == 0) {
            fz = -1;
        }

        int placeX = beaconX + fx * SHIP_FORWARD_OFFSET;
        int placeY = beaconY;
        int placeZ = beaconZ + fz * SHIP_FORWARD_OFFSET;

        long chunkIndex = ChunkUtil.indexChunkFromBlock(placeX, placeZ);
        ChunkAccess chunk = ChunkAccess.getLoaded(world, chunkIndex);

        // An unloaded ship cell counts as no ship, so the interaction goes on to the placement
        // checks.
        if(chunk == null) {
            return false;
        } else {
            int existingId = chunk.getBlock(placeX, placeY, placeZ);
            if(existingId == 0) {
                return false;
            } else {
                int blockShipId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship_Landing");
                int blockShipLandedId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship");
                // Both the landing and the landed block are removed, so the beacon can recall the
                // ship either before or after the 10-second swap.
                if (existingId == blockShipId || existingId == blockShipLandedId) {
                    // The cell is cleared to the EMPTY block type with rotation 0.
                    chunk.setBlock(placeX, placeY, placeZ, BlockType.EMPTY, 0);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private static void schedulePlaceSpaceshipBlock(@Nonnull World world, int beaconX, int beaconY, int beaconZ, @Nonnull Rotation beaconYaw) {
        Vector3i forward = new Vector3i(beaconYaw.getAxisDirection());
        int fx = Integer.signum(forward.x);
        int fz = Integer.signum(forward.z);
        if (fx == 0 && fz == 0) {
            fz = -1;
        }

        // For example, a beacon at (10, 64, 10) facing +Z puts the ship at (10, 64, 14), on the
        // beacon's own y.
        int placeX = beaconX + fx * SHIP_FORWARD_OFFSET;
        int placeY = beaconY;
        int placeZ = beaconZ + fz * SHIP_FORWARD_OFFSET;

        Rotation shipYaw = beaconYaw.add(SHIP_YAW_OFFSET);
        // The rotation index packs only the ship's yaw, with no pitch and no roll.
        int shipRotationIndex = RotationTuple.index(shipYaw, Rotation.None, Rotation.None);

        placeSpaceshipBlock(world, placeX, placeY, placeZ, shipRotationIndex);
    }

    private static void placeSpaceshipBlock(@Nonnull World world, int x, int y, int z, int rotationIndex) {
        int blockId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship_Landing");
        // A negative index is treated as an unregistered block type, and nothing is placed.
        if(blockId < 0) {
            return;
        }

        BlockType blockType = BlockType.getAssetMap().getAsset(blockId);
        if(blockType == null) {
            // If the asset lookup yields no BlockType, EMPTY is passed alongside the id.
            blockType = BlockType.EMPTY;
        }

        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
        ChunkAccess chunk = ChunkAccess.getLoaded(world, chunkIndex);

        if(chunk == null) {
            return;
        }

        // The same settings value of 4 is used for the later swap to the landed block.
        int settings = 4;
        chunk.setBlock(x, y, z, blockId, blockType, rotationIndex, 0, settings);

        // The sound and the delayed swap happen only after a block was actually set, so an
        // unloaded chunk produces neither.
        playShipLandSound(world, x, y, z);

        scheduleShipLandState(world, x, y, z, rotationIndex);
    }

    // After the delay, swaps the landing block for the landed ship if it is still there
    public static void scheduleShipLandState(@Nonnull World world, int x, int y, int z, int rotationIndex) {
        CompletableFuture
                .runAsync(() -> {}, CompletableFuture.delayedExecutor(SHIP_LAND_DELAY_MS, TimeUnit.MILLISECONDS, world))
                .thenRunAsync(() -> {
                    try {
                        int fromId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship_Landing");
                        int toId = BlockType.getAssetMap().getIndex("OrbisGalactic_Spaceship");
                        // If either ship block type is unregistered, the swap is skipped.
                        if (fromId < 0 || toId < 0) {
                            return;
                        }

                        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
                        ChunkAccess chunk = ChunkAccess.getLoaded(world, chunkIndex);
                        if (chunk == null) {
                            return;
                        }

                        int existing = chunk.getBlock(x, y, z);
                        // If the cell no longer holds the landing block, for instance because the
                        // beacon removed the ship during the delay, nothing is changed, so a
                        // recalled ship is not recreated.
                        if (existing != fromId) {
                            return;
                        }

                        BlockType resolved = BlockType.getAssetMap().getAsset(toId);
                        BlockType blockType = resolved != null ? resolved : BlockType.EMPTY;

                        // The landed ship keeps the rotation index that the landing block was
                        // placed with.
                        chunk.setBlock(x, y, z, toId, blockType, rotationIndex, 0, 4);
                    } catch (Exception ignored) {
                    }
                }, world);
    }

    private static void playShipLandSound(@Nonnull World world, int x, int y, int z) {
        try {
            int soundIndex = SoundEvent.getAssetMap().getIndex("SFX_OrbisGalactic_Spaceship_Land");
            // A sound event that is not registered is skipped silently.
            if (soundIndex < 0) {
                return;
            }

            if (world.getEntityStore() == null) {
                return;
            }

            // Adding 0.5 plays the sound at the centre of the ship block.
            SoundUtil.playSoundEvent3d(
                    soundIndex,
                    SoundCategory.SFX,
                    x + 0.5,
                    y + 0.5,
                    z + 0.5,
                    world.getEntityStore().getStore()
            );
        } catch (Exception ignored) {
        }
    }

    static {
        BuilderCodec.Builder<ShipBeaconInteraction> builder = BuilderCodec.builder(ShipBeaconInteraction.class, ShipBeaconInteraction::new, SimpleInteraction.CODEC);

        // Ninety is added to the beacon's yaw so the ship sits turned a quarter turn relative to
        // the beacon.
        SHIP_YAW_OFFSET = Rotation.Ninety;
        // The codec adds no fields beyond SimpleInteraction's.
        CODEC = builder.build();
    }
}
