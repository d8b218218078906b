// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.PacketHandler;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void sendNotification(@Nonnull PacketHandler packetHandler, @Nonnull Message message,
                                        @Nonnull NotificationStyle style) {
        packetHandler.write(new Notification(message, style));
    }
}
