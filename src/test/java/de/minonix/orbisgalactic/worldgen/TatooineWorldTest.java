/*
 * Boots one test server for the class and creates or loads the Tatooine world that both tests
 * share. Before the server starts, the boot callback writes a plug-in config and a world config
 * with a fixed seed. The spawn test asks the world's spawn provider for a spawn point and then
 * checks the ship block, its levelled footprint, the map marker and the saved world config. The
 * pre-load test reads back chunks whose prefab placement that seed fixes. It uses count to tally
 * marker blocks and changed to compare a chunk with a freshly generated copy of it.
 */
package de.minonix.orbisgalactic.worldgen;

import com.hypixel.hytale.builtin.hytalegenerator.plugin.HandleProvider;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import de.minonix.orbisgalactic.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 18 and 19: the Tatooine world, its ship spawn provider and its chunk pre-load. */
class TatooineWorldTest {
    // With this seed and Mos Eisley's chance at 1, the pre-load's region rolls put (in chunks) Mos Eisley at 6,-18 (shore)
    // and 12,11 (dunes), a homestead at 7,0, a hangar at -10,6 and a rescue pod at -6,2.
    static final int SEED = 1263;
    /**
     * Being static, JUnit makes this one directory for the whole class, and the server's data and
     * world folders all live under it.
     */
    @TempDir
    static Path folder;
    /**
     * Set once in boot and shared by every test, so blocks one test places are still there for the
     * other.
     */
    static TestServer server;
    static World tatooine;

    @BeforeAll
    static void boot() throws Exception {
        // The callback writes the plug-in config into the directory it is handed. It also writes
        // the world's config.json under the same world folder that the spawn test later reads
        // back.
        server = TestServer.boot(folder, dir -> {
            try {
                Files.createDirectories(dir);
                // Only MosEisleySpawnChange is given; any other key of this config keeps what its
                // loader gives by default.
                Files.writeString(dir.resolve("TatooineConfig.json"), "{\"MosEisleySpawnChange\": 1.0}");
                Files.createDirectories(folder.resolve("worlds/" + TatooineWorlds.TATOOINE_WORLD_NAME));
                Files.writeString(folder.resolve("worlds/" + TatooineWorlds.TATOOINE_WORLD_NAME + "/config.json"), "{\"Seed\": " + SEED + "}");
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        });
        // Waits on the world's future, so every test starts with the world already created.
        tatooine = server.await(TatooineWorlds.getOrCreateTatooineWorld(server.universe));
    }

    /**
     * Looks a block's numeric id up by its asset key, for comparing with what getBlock returns.
     */
    static int id(String block) {
        return BlockType.getAssetMap().getIndex(block);
    }

    @Test
    void tatooineSpawnsBesideTheShipOnShapedGround() throws Exception {
        // assertInstanceOf hands back the cast value, so the checks below use the typed generator
        // and provider.
        HandleProvider generator = assertInstanceOf(HandleProvider.class, tatooine.getWorldConfig().getWorldGenProvider());
        assertEquals("Tatooine", generator.getWorldStructureName());
        TatooineShipSpawnProvider provider = assertInstanceOf(TatooineShipSpawnProvider.class, tatooine.getWorldConfig().getSpawnProvider());

        Transform spawn = server.await(provider.getSpawnPointAsync(tatooine, UUID.randomUUID()));
        assertNotNull(spawn, "the spawn point comes once the ship is placed");
        server.tick(2);
        TatooineShipPlacement.LandingSite site = provider.getLandingSite();
        assertNotNull(site);
        assertEquals(id("OrbisGalactic_Spaceship"), tatooine.getBlock(site.worldX(), site.worldY(), site.worldZ()));
        // The spawn stands 3.5 blocks from the ship's anchor in x and z and one block above it: an
        // anchor at 100, 64, -40 gives 103.5, 65.0, -36.5.
        assertEquals(site.worldX() + 3.5, spawn.getPosition().x);
        assertEquals(site.worldZ() + 3.5, spawn.getPosition().z);
        assertEquals(site.worldY() + 1.0, spawn.getPosition().y);
        // The footprint is levelled one below the ship and cleared above it
        for (int x = site.minX(); x <= site.maxX(); x++) {
            for (int z = site.minZ(); z <= site.maxZ(); z++) {
                // Any id above 0 counts as ground, while 0 is what the cleared layer must hold.
                assertTrue(tatooine.getBlock(x, site.worldY() - 1, z) > 0, "ground at " + x + ", " + z);
                // The anchor column is skipped because at the ship's own level it holds the ship
                // block.
                if (x != site.worldX() || z != site.worldZ()) assertEquals(0, tatooine.getBlock(x, site.worldY(), z));
            }
        }
        // List equality means the store must hold exactly this one marker at the ship block; an
        // extra or missing marker fails.
        assertEquals(List.of(new BlockMapMarkersResource.Marker(new Vector3i(site.worldX(), site.worldY(), site.worldZ()), "Spaceship", "Warp.png")),
                tatooine.getChunkStore().getStore().getResource(BlockMapMarkersResource.getResourceType()).getMarkers());
        String saved = Files.readString(folder.resolve("worlds/" + TatooineWorlds.TATOOINE_WORLD_NAME + "/config.json"));
        // The saved file is matched as text, so the exact spacing after each colon is part of what
        // is checked.
        assertTrue(saved.contains("\"LandingY\": " + site.worldY()) && saved.contains("\"WorldStructure\": \"Tatooine\""), saved);
    }

    /**
     * Counts blocks of one type in chunk cx, cz over y 1 to 199, since a chunk spans 32 blocks on
     * x and z. For chunk 6, -18 that is x 192 to 223 and z -576 to -545.
     */
    static int count(int cx, int cz, String block) throws Exception {
        // Waits until the chunk is loaded, so the getBlock reads below see it.
        server.await(tatooine.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunk(cx, cz)));
        int n = 0;
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) for (int y = 1; y < 200; y++) {
            if (tatooine.getBlock((cx << 5) + x, y, (cz << 5) + z) == id(block)) n++;
        }
        return n;
    }

    /** How many blocks of the chunk its pre-load changed from what the generator made. */
    static int changed(int cx, int cz) throws Exception {
        server.await(tatooine.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunk(cx, cz)));
        // Runs the world's generator again on the same seed and chunk, apart from the world, to
        // get the blocks before any pre-load change.
        Holder<ChunkStore>[] made = tatooine.getChunkStore().getGenerator().generate(SEED, ChunkUtil.indexChunk(cx, cz), cx, cz, i -> true, s -> 0f)
                .join().toHolder(tatooine).getComponent(ChunkColumn.getComponentType()).getSectionHolders();
        int n = 0;
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) for (int y = 1; y < 200; y++) {
            // y >> 5 picks the 32-block-high section holding y, so y 33 is read from section 1.
            if (tatooine.getBlock((cx << 5) + x, y, (cz << 5) + z) != made[y >> 5].getComponent(BlockSection.getComponentType()).get(x, y, z)) n++;
        }
        return n;
    }

    @Test
    void preLoadPastesMosEisleyOnlyOnShoreAndTheScatteredPrefabsWhole() throws Exception {
        // One of each door shows that Mos Eisley was pasted on the shore chunk the seed gives it.
        assertEquals(1, count(6, -18, "OrbisGalactic_Mos_Eisley_Door_Sandstone"));
        assertEquals(1, count(6, -18, "OrbisGalactic_Mos_Eisley_Door_Small_Sandstone"));
        // The seed also rolls Mos Eisley at 12, 11, so finding no door there shows it is kept off
        // the dunes.
        assertEquals(0, count(12, 11, "OrbisGalactic_Mos_Eisley_Door_Sandstone"), "no Mos Eisley on the dunes");
        // The shore chunk beside it, made after it, shapes no ground for that Mos Eisley either
        assertEquals(0, changed(11, 11), "no terrain blend for a Mos Eisley left out");
        // An exact count, not just a non-zero one, fails when the chunk holds more or fewer of the
        // prefab's marker blocks than one whole copy has.
        assertEquals(1, count(7, 0, "Soil_Dirt"), "homestead");
        assertEquals(2, count(-10, 6, "Rock_Stone"), "hangar");
        assertEquals(2, count(-6, 2, "Rock_Basalt"), "rescue pod");
    }
}
