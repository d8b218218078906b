/*
 * Places ship beacons and uses them through Play. A use with clear sky and a clear space in front
 * places a landing block four blocks toward negative z, which later becomes the ship, and a second
 * use removes it. A blocked sky or a blocked front space produces a chat message and places no
 * ship. The two tests put their beacons at different z on the same world.
 */
package de.minonix.orbisgalactic.ship;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;

import de.minonix.orbisgalactic.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipBeaconTest {
    @TempDir
    static Path folder;
    static TestServer server;
    static Play play;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
        play = new Play(server);
    }

    @Test
    void beaconLandsTheShipFourBlocksInFrontThenRecallsIt() throws Exception {
        World world = server.world;
        Vector3i beacon = new Vector3i(16, 64, 16);
        // With rotation 0 the ship spot is four blocks toward negative z from the beacon.
        Vector3i ship = new Vector3i(16, 64, 12);
        server.place("OrbisGalactic_ShipBeacon", beacon, 0);
        play.use(beacon);
        assertEquals("OrbisGalactic_Spaceship_Landing", Play.blockAt(world, ship));
        assertTrue(world.getEffects().stream().anyMatch(e -> e.kind().equals("sound3d") && e.id().startsWith("SFX_OrbisGalactic_Spaceship_Land")));
        // The landing block is expected to turn into the ship; the wait is bounded at 15 for a
        // landing the message puts at 10 s.
        assertTrue(server.waitFor(() -> "OrbisGalactic_Spaceship".equals(Play.blockAt(world, ship)), 15), "ship landed after 10 s");
        assertEquals(1, Play.rotationAt(world, ship), "turned a quarter from the beacon");
        // A second use on the same beacon recalls the ship and leaves the spot empty.
        play.use(beacon);
        assertEquals("Empty", Play.blockAt(world, ship));
    }

    @Test
    void beaconSaysWhySkyOrFrontIsBlocked() {
        World world = server.world;
        Vector3i beacon = new Vector3i(16, 64, 28);
        Vector3i ship = new Vector3i(16, 64, 24);
        // The stone's block index, used with setBlock; index 0 is written later to clear the same
        // spots.
        int stone = BlockType.getAssetMap().getIndex("Rock_Stone");
        server.place("OrbisGalactic_ShipBeacon", beacon, 0);
        // Drains older messages so getFirst reads this test's reply.
        play.messages();
        // Stone directly above the beacon column at y 90 blocks its view of the sky.
        world.setBlock(16, 90, 28, stone);
        play.use(beacon);
        assertEquals("[OrbisGalactic] The Ship Beacon needs a clear view of the sky above it.", play.messages().getFirst());
        world.setBlock(16, 90, 28, 0);
        // This block sits 8 blocks along x, 4 up and one toward the ship from the beacon; the
        // reply shows it counts as inside the required space.
        world.setBlock(24, 68, 27, stone);
        play.use(beacon);
        assertEquals("[OrbisGalactic] Clear a 17x5x5 space in front of the Ship Beacon.", play.messages().getFirst());
        assertEquals("Empty", Play.blockAt(world, ship));
        world.setBlock(24, 68, 27, 0);
        // With stone on the ship spot itself, the use is refused with the front-space message and
        // the stone is left in place.
        world.setBlock(ship.x, ship.y, ship.z, stone);
        play.use(beacon);
        assertEquals("Rock_Stone", Play.blockAt(world, ship));
        // Exactly one message arrives, so the refusal is not repeated or followed by anything
        // else.
        assertEquals(List.of("[OrbisGalactic] Clear a 17x5x5 space in front of the Ship Beacon."), play.messages());
    }
}
