/*
 * Acts for the single test player in the ship tests. ref and world are read again on each call, so
 * they follow the player across worlds. blockAt and rotationAt read what is placed at a position.
 * use performs a Use interaction with whatever block is there and then ticks twice. messages
 * drains the player's chat, so each call returns only what arrived since the last one.
 */
package de.minonix.orbisgalactic.ship;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.TestServer;

import java.util.List;

import org.joml.Vector3i;

/** What the player does in these tests: use a block, and wait (real time) while the worlds tick. */
final class Play {
    private final TestServer server;

    Play(TestServer server) {
        this.server = server;
    }

    /**
     * Reads the reference on every call because it changes when the player moves worlds; tests
     * check it for null while a transfer is under way.
     */
    Ref<EntityStore> ref() {
        return server.player.getReference();
    }

    World world() {
        return ref().getStore().getExternalData().getWorld();
    }

    static String blockAt(World world, Vector3i at) {
        BlockType type = BlockType.getAssetMap().getAsset(world.getBlock(at.x, at.y, at.z));
        // Returns null when the block index has no asset.
        return type == null ? null : type.getId();
    }

    static int rotationAt(World world, Vector3i at) {
        // Shifting by 5 gives the 32-block section coordinates; for example x 16, y 64, z 12 is
        // section (0, 2, 0).
        Ref<ChunkStore> section = world.getChunkStore().getChunkSectionReference(at.x >> 5, at.y >> 5, at.z >> 5);
        return world.getChunkStore().getStore().getComponent(section, BlockSection.getComponentType()).getRotationIndex(at.x, at.y, at.z);
    }

    void use(Vector3i at) {
        // The block type is looked up from what is placed now, so a block that changed state is
        // used as its current state.
        BlockType type = BlockType.getAssetMap().getAsset(world().getBlock(at.x, at.y, at.z));
        server.withBuffer(cb -> InteractionModule.get().useBlock(ref(), cb, InteractionType.Use, new BlockPosition(at.x, at.y, at.z), type));
        server.tick(2);
    }

    List<String> messages() {
        // Tests also call this only to discard older messages before the step they check.
        return server.player.drainMessages().stream().map(Object::toString).toList();
    }
}
