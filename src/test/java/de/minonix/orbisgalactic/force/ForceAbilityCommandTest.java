/*
 * Checks the /forceability command against a booted test server. Each test sends command strings,
 * compares the returned reply lines, and reads the player's PlayerForceData component to confirm
 * which ability ids are actually stored. The server boots once into a JUnit temporary folder and
 * is shared by both tests, so learned abilities would carry over between them without the reset
 * that runs before each test.
 */
package de.minonix.orbisgalactic.force;


import de.minonix.orbisgalactic.TestServer;
import de.minonix.orbisgalactic.component.PlayerForceData;
import de.minonix.orbisgalactic.util.ForceFocusService;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ForceAbilityCommandTest {
    /**
     * Every expected reply line starts with this prefix.
     */
    private static final String P = "[OrbisGalactic] ";
    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void boot() throws Exception {
        server = TestServer.boot(folder);
    }

    /**
     * Runs before each test so both start with nothing learned; its reply is ignored because it
     * depends on what the previous test left.
     */
    @BeforeEach
    void forgetAll() throws Exception {
        server.command("/forceability forget all");
    }

    private Set<String> learned() {
        PlayerForceData data = server.store().getComponent(server.playerRef(), PlayerForceData.getComponentType());
        // A player without the component counts as having learned nothing, so the result compares
        // equal to Set.of().
        return data == null ? Set.of() : data.getLearnedAbilityIds();
    }

    @Test
    void learnsListsAndForgetsAbilitiesByTheirNames() throws Exception {
        assertEquals(List.of(P + "Learned Force Jump."), server.command("/forceability learn jump"));
        assertEquals(List.of(P + "Learned Lightning."), server.command("/forceability learn Lightning"));
        assertEquals(Set.of(ForceFocusService.FORCE_FOCUS_JUMP_ID, ForceFocusService.FORCE_FOCUS_LIGHTNING_ID), learned());
        // The list reply gives the learned count out of the four abilities, then a second line
        // with the ones still locked.
        assertEquals(List.of(P + "Learned force abilities (2/4): Force Jump, Lightning.", P + "Still locked: Force Pull, Force Push."),
                server.command("/forceability list"));
        assertEquals(List.of(P + "Removed Force Jump."), server.command("/forceability forget jump"));
        assertEquals(Set.of(ForceFocusService.FORCE_FOCUS_LIGHTNING_ID), learned());
        // With no subcommand, the command learns every ability at once, so Force Jump comes back
        // next to Lightning.
        assertEquals(List.of(P + "Learned all force abilities: Force Jump, Force Pull, Force Push, Lightning."), server.command("/forceability"));
        assertEquals(List.of(P + "Removed all learned force abilities: Force Jump, Force Pull, Force Push, Lightning."),
                server.command("/forceability forget"));
        assertEquals(Set.of(), learned());
    }

    @Test
    void answersBadUsageAndWhatIsAlreadySo() throws Exception {
        assertEquals(List.of(P + "Invalid command usage. Use /forceability <learn|forget|list> [ability]"), server.command("/forceability teach jump"));
        assertEquals(List.of(P + "Force Push is not currently learned."), server.command("/forceability forget push"));
        assertEquals(List.of(P + "You do not have any learned force abilities to remove."), server.command("/forceability forget all"));
        assertEquals(List.of(P + "Learned force abilities: none.", P + "Still locked: Force Jump, Force Pull, Force Push, Lightning."),
                server.command("/forceability list"));
        server.command("/forceability learn pull");
        assertEquals(List.of(P + "Force Pull is already learned."), server.command("/forceability learn pull"));
        server.command("/forceability all");
        assertEquals(List.of(P + "You already know all force abilities: Force Jump, Force Pull, Force Push, Lightning."),
                server.command("/forceability learn all"));
    }
}
