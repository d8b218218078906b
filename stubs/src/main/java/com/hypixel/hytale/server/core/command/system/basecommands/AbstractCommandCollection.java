// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** A command that only groups subcommands; typed alone, it lists them. */
public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> runCommand(@Nonnull CommandContext context) {
        context.sendMessage(Message.raw("Usage: " + this.getUsage()));
        for (AbstractCommand sub : this.getSubCommands().values()) {
            context.sendMessage(Message.raw("  " + sub.getName() + " - " + sub.getDescription()));
        }
        return CompletableFuture.completedFuture(null);
    }
}
