// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/** An entity uses a block; {@link Post} is dispatched on that entity after the use. */
public abstract class UseBlockEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;

    protected UseBlockEvent(@Nonnull Vector3i targetBlock, @Nonnull BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    @Nonnull
    public Vector3i getTargetBlock() {
        return this.targetBlock;
    }

    @Nonnull
    public BlockType getBlockType() {
        return this.blockType;
    }

    public static class Post extends UseBlockEvent {
        public Post(@Nonnull Vector3i targetBlock, @Nonnull BlockType blockType) {
            super(targetBlock, blockType);
        }
    }
}
