/*
 * Boots one test server with the plug-in for the whole class and checks what its setup left
 * behind: registered commands, interaction codecs, a world generator, a spawn provider, an NPC
 * action builder, config files on disk and the replies to typed commands. The @BeforeAll callback
 * writes two config files into the plug-in's data directory before the plug-in is constructed, so
 * the config test sees what the plug-in made of them. All three tests share that one server and
 * its data directory.
 */
package de.minonix.orbisgalactic;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.npc.NPCPlugin;

import de.minonix.orbisgalactic.barter.BuilderActionOpenOrbisBarterShop;
import de.minonix.orbisgalactic.intractions.GalacticTradeInteraction;
import de.minonix.orbisgalactic.worldgen.IlumWorldGenProvider;
import de.minonix.orbisgalactic.worldgen.TatooineShipSpawnProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginLoadTest {
    @TempDir
    static Path folder;
    static TestServer server;
    static Path dataDirectory;

    @BeforeAll
    static void boot() throws Exception {
        // The callback runs after the data directory path is known but before the plug-in is
        // constructed, so the files written here are already present when the plug-in loads its
        // configs; the path is kept for the file checks later.
        server = TestServer.boot(folder, dir -> {
            dataDirectory = dir;
            try {
                Files.createDirectories(dir);
                // A valid blaster config whose multiplier of 2.5 is read back by the config test.
                Files.writeString(dir.resolve("BlasterConfig.json"), "{\"DamageMultiplier\": 2.5}");
                // Only two stages are written here, while the config test expects three stages, a
                // moved-aside ForceAbilityConfig.invalid-<digits>.json and a rewritten file, so
                // this content must be one the plug-in rejects.
                Files.writeString(dir.resolve("ForceAbilityConfig.json"), "{\"ForcePullPowerStages\": [1, 2]}");
            } catch (IOException e) {
                // The callback is a Consumer, which cannot throw a checked exception, so the IO
                // failure is wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    void setupRegistersCommandsInteractionsGeneratorsAndNpcAction() {
        // The id is passed as the assertion message, so a failure names the missing command.
        for (String command : List.of("forceability", "ogboss", "ogb", "ogtrade")) {
            assertNotNull(CommandManager.get().getCommand(command), command);
        }
        for (String id : List.of("OrbisGalactic_Lightsaber_Interaction", "OrbisGalactic_DoubleLightsaberSwitch_Interaction",
                "OrbisGalactic_OpenBountyBoard_Interaction", "OrbisGalactic_ShipBeacon_Interaction", "OrbisGalactic_ShootBlaster",
                "OrbisGalactic_ThrowLightsaber", "OrbisGalactic_BossShoot", "OrbisGalactic_ShipTravel_Interaction",
                "OrbisGalactic_ForceJump_Interaction", "OrbisGalactic_ForcePush_Interaction", "OrbisGalactic_ForcePull_Interaction",
                "OrbisGalactic_TriggerForcePower_Interaction", "OrbisGalactic_OpenForceAbilityMenu_Interaction",
                "OrbisGalacitc_ForceBleedAndLightning_Interaction", "OrbisGalacitc_LearnForcePower_Interaction",
                "OrbisGalactic_OpenSaberWorkbench", "OrbisGalactic_R2_ColorCycle_Interaction",
                "OrbisGalactic_R2_FollowToggle_Interaction", "OrbisGalactic_GalacticTrade_Interaction")) {
            // Each id must resolve to some codec in the interaction codec map.
            assertNotNull(Interaction.CODEC.getCodecFor(id), id);
        }
        // assertSame checks that the exact codec instance was registered under these ids, not just
        // some codec.
        assertSame(GalacticTradeInteraction.CODEC, Interaction.CODEC.getCodecFor("OrbisGalactic_GalacticTrade_Interaction"));
        assertSame(IlumWorldGenProvider.CODEC, IWorldGenProvider.CODEC.getCodecFor("Ilum"));
        assertSame(TatooineShipSpawnProvider.CODEC, ISpawnProvider.CODEC.getCodecFor("OrbisGalactic_TatooineShip"));
        // The builder created for this action name must be the plug-in's own builder class.
        assertInstanceOf(BuilderActionOpenOrbisBarterShop.class, NPCPlugin.get().newBuilder("OpenOrbisBarterShop"));
    }

    @Test
    void readsValidConfigsAndMovesInvalidOnesAsideWithDefaults() throws IOException {
        Main main = Main.get();
        // The valid file's value of 2.5 replaces the default.
        assertEquals(2.5, main.getConfigManager().getBlasterConfig().getDamageMultiplier());
        // Three stages, not the two written in the file, shows the rejected config fell back to
        // defaults.
        assertEquals(3, main.getConfigManager().getForceAbilityConfig().getForcePullPowersStages().length);
        try (Stream<Path> files = Files.list(dataDirectory)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("ForceAbilityConfig\\.invalid-\\d+\\.json")));
        }
        // The rewritten file again holds the stage key, so a default config replaced the rejected
        // one.
        assertTrue(Files.readString(dataDirectory.resolve("ForceAbilityConfig.json")).contains("ForcePullPowerStages"));
        // A generated item list is expected under the data directory once setup has run.
        assertTrue(Files.exists(dataDirectory.resolve("GalacticTrade/compat/hytale-all-items.json")));
    }

    @Test
    void typedCommandsAreAnswered() throws Exception {
        // The player that TestServer joins has learned nothing, so the first reply reports none.
        assertTrue(server.command("/forceability list").getFirst().contains("Learned force abilities: none."));
        // Both an unknown id and the short command name are covered: the reply is exactly one
        // message.
        assertEquals(List.of("Unknown bossfight id: nope"), server.command("/ogb spawn nope"));
    }
}
