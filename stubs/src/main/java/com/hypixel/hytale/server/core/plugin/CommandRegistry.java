// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** A plug-in's commands: each one is handed to the server's command manager. */
public class CommandRegistry {
    private final List<AbstractCommand> commands = new ArrayList<>();

    public void registerCommand(@Nonnull AbstractCommand command) {
        CommandManager.get().register(command);
        commands.add(command);
    }

    @Nonnull
    public List<AbstractCommand> getCommands() {
        return List.copyOf(commands);
    }
}
