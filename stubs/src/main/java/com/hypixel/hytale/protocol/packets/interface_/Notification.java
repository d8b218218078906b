// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.Message;

public record Notification(Message message, NotificationStyle style) implements Packet {
    @Override
    public String toString() {
        return "Notification[" + this.style + "] " + this.message;
    }
}
