// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** Runs in a world on that world's thread: the player's world, or the default world for the console. */
public abstract class AbstractWorldCommand extends AbstractCommand {
    protected AbstractWorldCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    protected abstract void execute(@Nonnull CommandContext context, @Nonnull World world, @Nonnull Store<EntityStore> store);

    @Nonnull
    @Override
    protected CompletableFuture<Void> runCommand(@Nonnull CommandContext context) {
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        World world = ref != null && ref.isValid() ? ref.getStore().getExternalData().getWorld() : Universe.get().getDefaultWorld();
        if (world == null) {
            context.sendMessage(Message.raw("No world is loaded."));
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> this.execute(context, world, world.getEntityStore().getStore()), world);
    }
}
