// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One run of a command: who sent it, the line typed, and the argument values parsed from it. */
public final class CommandContext {
    private final CommandSender sender;
    private final AbstractCommand command;
    private final String input;
    private final Map<Argument<?>, Object> values;

    public CommandContext(@Nonnull CommandSender sender, @Nonnull AbstractCommand command, @Nonnull String input,
                          @Nonnull Map<Argument<?>, Object> values) {
        this.sender = sender;
        this.command = command;
        this.input = input;
        this.values = values;
    }

    public void sendMessage(@Nonnull Message message) {
        this.sender.sendMessage(message);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(@Nonnull Argument<T> argument) {
        if (this.values.containsKey(argument)) {
            return (T) this.values.get(argument);
        }
        if (argument instanceof DefaultArg<T> defaultArg && this.command.getArguments().contains(argument)) {
            return defaultArg.getDefaultValue();
        }
        throw new IllegalArgumentException("Argument '" + argument.getName() + "' does not belong to " + this.command.getFullName());
    }

    @Nonnull
    public CommandSender getSender() {
        return this.sender;
    }

    @Nonnull
    public AbstractCommand getCommand() {
        return this.command;
    }

    @Nonnull
    public String getInputString() {
        return this.input;
    }

    @Nullable
    public PlayerRef getPlayerRef() {
        return this.sender.getPlayerRef();
    }

    /** The entity of the player who sent the command, or null for the console or a player in no world. */
    @Nullable
    public Ref<EntityStore> senderAsPlayerRef() {
        PlayerRef playerRef = this.sender.getPlayerRef();
        return playerRef == null ? null : playerRef.getReference();
    }
}
