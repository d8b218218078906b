// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.List;

/** A custom page sent to the client: opened (built), updated, or closed. */
public record CustomPage(Action action, String page, CustomPageLifetime lifetime, boolean clear,
                         List<UICommandBuilder.Command> commands, List<UIEventBuilder.Binding> events) implements Packet {
    public enum Action { Open, Update, Rebuild, Close }

    @Override
    public String toString() {
        return "CustomPage " + this.action + " " + this.page + (this.clear ? " (clear)" : "")
                + " commands=" + this.commands + " events=" + this.events;
    }
}
