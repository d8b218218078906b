// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandSender;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface SuggestionProvider {
    void suggest(@Nonnull CommandSender sender, @Nonnull String textAlreadyEntered, int numParametersTyped,
                 @Nonnull SuggestionResult result);
}
