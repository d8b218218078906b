/*
 * Runs the ship instance flow in a fixed order on one server. Boot writes a config with
 * ShipTravelDuration 1, creates the instance world "ship_instance" with the default world as its
 * return point, and places a hatch on each side of boarding. The tests choose destinations at the
 * command center, wait for ShipTravelService's stage for the ship world to reach READY_TO_EXIT,
 * and use the hatch. Each test starts from where the previous one left the player, the stage and
 * the destination.
 */
package de.minonix.orbisgalactic.ship;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.protocol.packets.camera.CameraShakeEffect;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerRespawnPointData;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.ship.ShipTravelService.Destination;
import de.minonix.orbisgalactic.ship.ShipTravelService.Stage;
import de.minonix.orbisgalactic.ui.CommandCenterUi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 21 and 22: the command center in the ship's instance, its hyperwarp, and the hatch that leaves the ship. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShipTravelTest {
    static final Vector3i CENTER = new Vector3i(4, 64, 4);
    static final Vector3i HATCH = new Vector3i(8, 64, 4);
    @TempDir
    static Path folder;
    static TestServer server;
    static Play play;
    static World ship;

    @BeforeAll
    static void boot() throws Exception {
        // The callback writes the mod config into the server's directory before it boots, so the
        // travel duration of 1 is in effect.
        server = TestServer.boot(folder, dir -> {
            try {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("OrbisGalacticConfig.json"), "{\"ShipTravelDuration\": 1}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        play = new Play(server);
        // Decoding the config from BSON gives the instance a return point in the world named
        // default.
        WorldConfig config = WorldConfig.CODEC.decode(BsonDocument.parse("{\"Instance\": {\"ReturnPoint\": {\"World\": \"default\"}}}"), new ExtraInfo());
        ship = server.await(server.universe.makeWorld("ship_instance", folder.resolve("ship"), config));
        // The same hatch placement runs before and after board(); the third test uses a hatch both
        // outside and inside the instance.
        server.place("OrbisGalactic_Spaceship_Hatch", HATCH, 0);
        board();
        server.place("OrbisGalactic_Spaceship_Hatch", HATCH, 0);
    }

    static void board() throws Exception {
        // The player is taken out of the current store before being added to the ship; the null
        // transform leaves placement to the world.
        server.player.removeFromStore();
        server.await(ship.addPlayer(server.player, null, true, false));
    }

    static PageManager pages() {
        return play.ref().getStore().getComponent(play.ref(), Player.getComponentType()).getPageManager();
    }

    /**
     * Unlike Play.use, a click awaits the event but does not tick.
     */
    static void click(String button) throws Exception {
        server.await(pages().trigger(CustomUIEventBindingType.Activating, button, Map.of()));
    }

    static Vector3d position() {
        return play.ref().getStore().getComponent(play.ref(), TransformComponent.getComponentType()).getPosition();
    }

    @Test
    @Order(1)
    void commandCenterIdlesOnPlacementOpensItsPageAndPlaysTheHyperwarp() throws Exception {
        server.place("OrbisGalactic_Spaceship_CommandCenter", CENTER, 0);
        // Placement immediately switches the block to its idle state, named with a leading
        // asterisk.
        assertEquals("*OrbisGalactic_Spaceship_CommandCenter_State_Definitions_Idle", Play.blockAt(ship, CENTER));
        play.use(CENTER);
        assertInstanceOf(CommandCenterUi.class, pages().getCustomPage());
        play.messages();
        click("#BtnTravelToOverworld");
        assertEquals(List.of("[OrbisGalactic] Destination set: Overworld."), play.messages());
        assertNull(pages().getCustomPage());
        assertEquals(Destination.OVERWORLD, ShipTravelService.getDestination(ship));
        assertEquals(Stage.HYPERWARP_IN_PROGRESS, ShipTravelService.getStage(ship));
        // After 400 ms of real time the warp is still running, so the second click below lands
        // mid-warp.
        Thread.sleep(400);
        play.use(CENTER);
        click("#BtnTravelToOverworld");
        assertTrue(server.waitFor(() -> ShipTravelService.getStage(ship) == Stage.READY_TO_EXIT, 15));
        server.tick(2);
        // Exactly one hyperwarp sound shows that the mid-warp click did not start a second warp.
        assertEquals(1, ship.getEffects().stream().filter(e -> e.id().equals("SFX_OrbisGalactic_Hyperwarp (UI)")).count(), "one warp at a time");
        assertEquals(List.of("ParticleSystem_OrbisGalactic_Hyperwarp", "ParticleSystem_OrbisGalactic_Hyperwarp_Front", "ParticleSystem_OrbisGalactic_Hyperwarp"),
                server.player.getEffects().stream().filter(e -> e.kind().equals("particle")).map(World.Effect::id).toList());
        List<Float> shakes = server.player.getPacketHandler().getSent().stream()
                .filter(p -> p instanceof CameraShakeEffect).map(p -> ((CameraShakeEffect) p).intensity).toList();
        // The shake rises to 0.08 during the warp, and the last packet resets the intensity to 0.
        assertTrue(shakes.contains(0.08f) && shakes.getLast() == 0f, shakes.toString());
        // The ship world also holds a PlanetPreview model entity once the warp ends.
        assertTrue(ship.getEntityStore().getStore().getRefs(ModelComponent.getComponentType()).stream()
                .anyMatch(r -> ship.getEntityStore().getStore().getComponent(r, ModelComponent.getComponentType()).getModel().getModelAssetId().equals("PlanetPreview")));
    }

    @Test
    @Order(2)
    void hatchTakesThePlayerToTheOverworldRespawnPointAfterTheWarp() throws Exception {
        Player player = play.ref().getStore().getComponent(play.ref(), Player.getComponentType());
        // Sets the player's respawn point for the default world to (5, 64, 7); the hatch should
        // send the player there.
        player.getPlayerConfigData().getPerWorldData("default").setRespawnPoints(new PlayerRespawnPointData[]{new PlayerRespawnPointData(new Vector3d(5, 64, 7), "bed")});
        play.use(HATCH);
        // The reference is null while the player is between worlds, hence the null check in the
        // wait.
        assertTrue(server.waitFor(() -> play.ref() != null && play.world() == server.world, 5));
        assertEquals(new Vector3d(5, 64, 7), position());
        // Leaving after a completed warp resets the ship to IDLE and clears its destination.
        assertEquals(Stage.IDLE, ShipTravelService.getStage(ship));
        assertNull(ShipTravelService.getDestination(ship));
    }

    @Test
    @Order(3)
    void hatchWithoutDestinationLeavesTheInstanceAndWaitsForTheWarp() throws Exception {
        play.messages();
        play.use(HATCH);
        // The player is now in the default world, so its hatch fails with a message beginning
        // "Failed to exit ship instance: ".
        assertTrue(String.join("", play.messages()).startsWith("[OrbisGalactic] Failed to exit ship instance: "), "not in an instance");
        board();
        play.use(HATCH);
        assertTrue(server.waitFor(() -> play.ref() != null && play.world() == server.world, 5), "back at the return point");
        // Leaving with no destination goes to the return world's spawn, more than one block from
        // the respawn point set earlier.
        assertTrue(position().distance(5, 64, 7) > 1, "at the return world's spawn, not the respawn point");
        board();
        Thread.sleep(400);
        play.use(CENTER);
        // Starts a warp to Tatooine; the hatch used right after it is refused and the player stays
        // in the ship.
        click("#BtnTravelToTatooine");
        play.messages();
        play.use(HATCH);
        assertEquals(List.of("[OrbisGalactic] Hyperwarp still in progress. Please wait."), play.messages());
        assertSame(ship, play.world());
    }

    @Test
    @Order(4)
    void hatchTakesThePlayerToTatooineMadeOnFirstUse() throws Exception {
        // The Tatooine world does not exist until the hatch is used after this warp.
        assertNull(server.universe.getWorld("orbis_galactic_tatooine"));
        assertTrue(server.waitFor(() -> ShipTravelService.getStage(ship) == Stage.READY_TO_EXIT, 15));
        play.use(HATCH);
        // Creating and entering the new world gets a longer wait bound of 60.
        assertTrue(server.waitFor(() -> play.ref() != null && play.world().getName().equals("orbis_galactic_tatooine"), 60));
    }
}
