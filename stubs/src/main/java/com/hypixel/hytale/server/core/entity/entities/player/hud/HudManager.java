// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One player's custom HUD: shows, updates and removes it, sending CustomHud packets to the player. */
public class HudManager {
    @Nullable
    private CustomUIHud hud;
    private final Set<String> declared = new HashSet<>();

    /** Shows {@code hud} (built afresh) in place of the current one; null removes the current one. */
    public synchronized void setCustomHud(@Nonnull PlayerRef playerRef, @Nullable CustomUIHud hud) {
        CustomUIHud previous = this.hud;
        if (previous != null && previous != hud) {
            previous.manager = null;
            playerRef.getPacketHandler().write(new CustomHud(CustomHud.Action.Remove, previous.getId(), true, List.of()));
        }
        this.hud = hud;
        if (hud != null) {
            hud.manager = this;
            UICommandBuilder commands = new UICommandBuilder();
            hud.build(commands);
            this.send(hud, CustomHud.Action.Show, true, commands);
        }
    }

    public void resetHud(@Nonnull PlayerRef playerRef) {
        this.setCustomHud(playerRef, null);
    }

    @Nullable
    public synchronized CustomUIHud getCustomHud() {
        return this.hud;
    }

    synchronized void update(CustomUIHud hud, boolean clear, UICommandBuilder commands) {
        if (hud == this.hud) {
            this.send(hud, CustomHud.Action.Update, clear, commands);
        }
    }

    private void send(CustomUIHud hud, CustomHud.Action action, boolean clear, UICommandBuilder commands) {
        List<UICommandBuilder.Command> list = commands.getCommands();
        if (action == CustomHud.Action.Show) this.declared.clear();
        PageManager.checkUi(list, List.of(), this.declared);
        hud.getPlayerRef().getPacketHandler().write(new CustomHud(action, hud.getId(), clear, list));
    }
}
