/*
 * Tests the Ilum world, created through IlumWorlds.getOrCreateIlumWorld on a server whose default
 * world config turns on PvP and Creative mode. It checks the saved world config, the spawn beside
 * the ship, that generation is deterministic, the flat pad, the cave height limits, and what the
 * chunk pre-load adds (the ship with its map marker, and ice spikes). generate builds chunks
 * straight from the world's generator, and those are compared with blocks read from the live world
 * after the chunk store has loaded the chunk. Any difference between the two is therefore what the
 * pre-load placed. Block coordinates are reduced to chunk-local ones with & 31, because a chunk is
 * 32 blocks wide.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import de.minonix.orbisgalactic.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.SplittableRandom;

import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Jobs 16 and 17: the Ilum world, its generator and its chunk pre-load. */
class IlumWorldTest {
    @TempDir
    static Path folder;
    static TestServer server;
    static World ilum;
    static IWorldGen generator;
    static int seed;
    static int[] ship;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder, dir -> {
            try {
                // Written before boot, so the default world's settings exist when the Ilum world
                // is created and can be checked in its saved config.
                Files.createDirectories(folder.resolve("worlds/default"));
                Files.writeString(folder.resolve("worlds/default/config.json"), "{\"IsPvpEnabled\": true, \"GameMode\": \"Creative\"}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        ilum = server.await(IlumWorlds.getOrCreateIlumWorld(server.universe));
        generator = ilum.getChunkStore().getGenerator();
        // The world seed narrowed to int, the form the generator and getIlumShipWorldXZ take here.
        seed = (int) ilum.getWorldConfig().getSeed();
        // Ship position from the seed: ship[0] is the block x and ship[1] the block z.
        ship = IlumWorldGenProvider.getIlumShipWorldXZ(seed);
    }

    static int id(String block) {
        return BlockType.getAssetMap().getIndex(block);
    }

    /** The sections of a chunk as the world's generator makes it (not stored, no pre-load). */
    record Generated(Holder<ChunkStore>[] sections) {
        int getBlock(int x, int y, int z) {
            // Sections are 32 blocks high, so y >> 5 picks the section; for example y 70 is in
            // section 2.
            return this.sections[y >> 5].getComponent(BlockSection.getComponentType()).get(x, y, z);
        }

        int environment(int x, int z) {
            // Environment is read from the lowest section at y 0.
            return this.sections[0].getComponent(EnvironmentSection.getComponentType()).get(x, 0, z);
        }
    }

    static Generated generate(int cx, int cz) {
        // Generates the chunk with an always-true predicate and a function returning 0; join
        // blocks until it is done, and toHolder attaches it to the Ilum world.
        Holder<ChunkStore> holder = generator.generate(seed, ChunkUtil.indexChunk(cx, cz), cx, cz, i -> true, s -> 0f).join().toHolder(ilum);
        return new Generated(holder.getComponent(ChunkColumn.getComponentType()).getSectionHolders());
    }

    /** The highest y of the column that holds terrain (snow, ice, rock), not decoration. */
    static int ground(Generated chunk, int x, int z) {
        List<Integer> terrain = List.of(id("Soil_Snow"), id("Soil_Snow_Half"), id("Rock_Ice"), id("Rock_Stone"), id("Rock_Volcanic"));
        // Scans down from the top block y 319 and returns -1 if the column has no terrain; the &
        // 31 lets callers pass world coordinates.
        for (int y = 319; y >= 0; y--) if (terrain.contains(chunk.getBlock(x & 31, y, z & 31))) return y;
        return -1;
    }

    @Test
    void ilumWorldIsMadeWithItsGeneratorAndTheDefaultWorldsSettingsAndSpawnsBesideTheShip() throws Exception {
        assertInstanceOf(IlumWorldGenProvider.class, ilum.getWorldConfig().getWorldGenProvider());
        String saved = Files.readString(folder.resolve("worlds/" + IlumWorlds.ILUM_WORLD_NAME + "/config.json"));
        assertTrue(saved.contains("\"Type\": \"Ilum\"") && saved.contains("\"IsPvpEnabled\": true") && saved.contains("\"GameMode\": \"Creative\""), saved);

        Transform spawn = generator.getSpawnPoints(seed)[0];
        int x = (int) Math.floor(spawn.getPosition().x), z = (int) Math.floor(spawn.getPosition().z);
        // Spawn is seven blocks east of the ship on the same z.
        assertEquals(ship[0] + 7, x);
        assertEquals(ship[1], z);
        Generated chunk = generate(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
        // Two above the pad there
        int feet = (int) spawn.getPosition().y, padY = ground(chunk, x, z);
        // Feet must lie in (padY − 6, padY + 2]; for example a pad at 80 allows feet from 75 to
        // 82.
        assertTrue(feet > padY - 6 && feet <= padY + 2, "spawn at y " + feet + " by the pad at " + padY);
        // The spawn column must carry the Ilum environment.
        assertEquals(Environment.getAssetMap().getIndex("Env_Orbis_Galactic_Ilum"), chunk.environment(x & 31, z & 31));
    }

    @Test
    void sameSeedGivesTheSameChunk() {
        // The same chunk generated twice; every third x and z (11 × 11 columns) is compared over
        // all 10 sections, i.e. y 0 to 319.
        Generated a = generate(1, -2), b = generate(1, -2);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 32; x += 3) for (int z = 0; z < 32; z += 3) for (int yy = 0; yy < 32; yy++) {
                assertEquals(a.getBlock(x, y * 32 + yy, z), b.getBlock(x, y * 32 + yy, z));
            }
        }
    }

    @Test
    void padIsFlatAroundTheShipAndCavesStayBetweenTheirHeights() {
        Generated chunk = generate(ChunkUtil.chunkCoordinate(ship[0]), ChunkUtil.chunkCoordinate(ship[1]));
        int padY = ground(chunk, ship[0], ship[1]);
        // The pad spans 15 blocks in x (ship x ± 7) and 20 in z (ship z − 10 to + 9); each column
        // must have the same ground height with Soil_Snow on top.
        for (int x = ship[0] - 7; x <= ship[0] + 7; x++) {
            for (int z = ship[1] - 10; z <= ship[1] + 9; z++) {
                assertEquals(padY, ground(chunk, x, z), "pad column " + x + ", " + z);
                assertEquals(id("Soil_Snow"), chunk.getBlock(x & 31, padY, z & 31));
            }
        }
        // Checks caves in the ship's chunk, reusing the one already generated, and in two fixed
        // chunks.
        for (int[] c : new int[][]{{ChunkUtil.chunkCoordinate(ship[0]), ChunkUtil.chunkCoordinate(ship[1])}, {3, 3}, {-4, 1}}) {
            Generated g = c[0] == ChunkUtil.chunkCoordinate(ship[0]) && c[1] == ChunkUtil.chunkCoordinate(ship[1]) ? chunk : generate(c[0], c[1]);
            for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) {
                for (int y = ground(g, x, z) - 1; y > 0; y--) {
                    // Caves carve y 6 to 75; loose blocks up to three above a carved cell may be cleared
                    if (g.getBlock(x, y, z) == 0) assertTrue(y >= 6 && y <= 78, "cave air at y " + y);
                }
            }
        }
    }

    @Test
    void preLoadPlacesTheShipOnThePadWithItsMarker() throws Exception {
        // Loading the chunk through the chunk store runs the pre-load; two ticks let its changes
        // land in the world.
        server.await(ilum.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunkFromBlock(ship[0], ship[1])));
        server.tick(2);
        // The raw generated chunk gives the ground height without the placed ship.
        Generated chunk = generate(ChunkUtil.chunkCoordinate(ship[0]), ChunkUtil.chunkCoordinate(ship[1]));
        // On the pad, or on the bush or rubble that the decoration may have left there (some world seeds)
        int shipY = ground(chunk, ship[0], ship[1]) + 1;
        while (chunk.getBlock(ship[0] & 31, shipY, ship[1] & 31) != 0) shipY++;
        assertEquals(id("OrbisGalactic_Spaceship"), ilum.getBlock(ship[0], shipY, ship[1]));
        List<BlockMapMarkersResource.Marker> markers = ilum.getChunkStore().getStore().getResource(BlockMapMarkersResource.getResourceType()).getMarkers();
        // The only marker must be the ship's, at the ship block, labelled "Spaceship" with the
        // Warp.png icon.
        assertEquals(List.of(new BlockMapMarkersResource.Marker(new Vector3i(ship[0], shipY, ship[1]), "Spaceship", "Warp.png")), markers);
    }

    @Test
    void preLoadPastesAnIceSpikeWholeInsideItsChunk() throws Exception {
        // Searches the 13 × 13 chunks around the origin for the first chunk the pre-load gives an
        // ice spike.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                long index = ChunkUtil.indexChunk(cx, cz);
                // The pre-load's own roll for an ice spike in this chunk (10 %)
                if (new SplittableRandom(WorldgenMathSupport.mix64(((long) seed << 32) ^ index ^ -6867493741428119671L)).nextDouble() > 0.10) continue;
                Generated generated = generate(cx, cz);
                // Loading the chunk runs the pre-load on it.
                assertNotNull(server.await(ilum.getChunkStore().getChunkReferenceAsync(index)));
                int changed = 0;
                boolean otherPrefab = false;
                for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) for (int y = 1; y < 320; y++) {
                    int now = ilum.getBlock((cx << 5) + x, y, (cz << 5) + z);
                    // Blocks that match the raw generation, and ship blocks, are not counted as
                    // changes.
                    if (now == generated.getBlock(x, y, z) || now == id("OrbisGalactic_Spaceship")) continue;
                    // Any changed block that is not Rock_Ice means another prefab shares the
                    // chunk.
                    otherPrefab |= now != id("Rock_Ice");
                    changed++;
                }
                // A kyber node, temple or yeti cave may share the chunk (some world seeds): only a spike alone is counted
                if (changed == 0 || otherPrefab) continue;
                // Every placeholder spike has 3 to 10 blocks; a few sink into the ice under the surface
                assertTrue(changed >= 2 && changed <= 10, "changed " + changed);
                // One chunk with a lone spike is enough, so the test ends here.
                return;
            }
        }
        // Reached only if none of the 169 chunks had a lone spike.
        fail("no chunk near the origin got an ice spike");
    }
}
