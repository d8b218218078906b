// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A custom HUD; shown through a player's HudManager, which sends its build and its updates. */
public abstract class CustomUIHud {
    protected final PlayerRef playerRef;
    private final String id;
    @Nullable
    volatile HudManager manager;

    protected CustomUIHud(@Nonnull PlayerRef playerRef, @Nonnull String id) {
        this.playerRef = playerRef;
        this.id = id;
    }

    protected abstract void build(@Nonnull UICommandBuilder commandBuilder);

    /** Sends an update; nothing is sent while the HUD is not shown. */
    protected void update(boolean clear, @Nonnull UICommandBuilder commandBuilder) {
        HudManager hudManager = this.manager;
        if (hudManager != null) {
            hudManager.update(this, clear, commandBuilder);
        }
    }

    @Nonnull
    public String getId() {
        return this.id;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return this.playerRef;
    }
}
