// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nullable;

public record ShowEventTitle(Message primaryTitle, Message secondaryTitle, EventTitleStyle style, @Nullable String icon,
                             float duration, float fadeInDuration, float fadeOutDuration) implements Packet {
    @Override
    public String toString() {
        return "EventTitle[" + this.style + "] " + this.primaryTitle + " / " + this.secondaryTitle + " (" + this.duration + "s)";
    }
}
