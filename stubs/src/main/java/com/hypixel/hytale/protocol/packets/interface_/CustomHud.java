// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.List;

/** A custom HUD sent to the client: shown (built), updated, or removed. */
public record CustomHud(Action action, String id, boolean clear, List<UICommandBuilder.Command> commands) implements Packet {
    public enum Action { Show, Update, Remove }

    @Override
    public String toString() {
        return "CustomHud " + this.action + " " + this.id + (this.clear ? " (clear)" : "") + " commands=" + this.commands;
    }
}
