// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** Runs for the player who typed it, on the thread of the world that player is in. */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    protected abstract void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world);

    @Nonnull
    @Override
    protected CompletableFuture<Void> runCommand(@Nonnull CommandContext context) {
        PlayerRef playerRef = context.getPlayerRef();
        if (playerRef == null) {
            context.sendMessage(Message.raw("/" + this.getFullName() + " can only be used by a player."));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            context.sendMessage(Message.raw("You are not in a world."));
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            if (ref.isValid()) {
                this.execute(context, store, ref, playerRef, world);
            }
        }, world);
    }
}
