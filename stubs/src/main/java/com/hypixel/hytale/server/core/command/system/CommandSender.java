// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Who typed a command: a player or the console. */
public interface CommandSender {
    void sendMessage(@Nonnull Message message);

    boolean hasPermission(@Nonnull String permission);

    @Nonnull
    String getDisplayName();

    /** The player who typed the command, or null for the console. */
    @Nullable
    default PlayerRef getPlayerRef() {
        return null;
    }
}
