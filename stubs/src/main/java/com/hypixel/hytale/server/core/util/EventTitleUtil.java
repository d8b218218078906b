// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.protocol.packets.interface_.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class EventTitleUtil {
    private EventTitleUtil() {
    }

    public static void showEventTitleToPlayer(@Nonnull PlayerRef playerRef, @Nonnull Message primaryTitle,
                                              @Nonnull Message secondaryTitle, @Nonnull EventTitleStyle style,
                                              @Nullable String icon, float duration, float fadeInDuration, float fadeOutDuration) {
        playerRef.getPacketHandler().write(new ShowEventTitle(primaryTitle, secondaryTitle, style, icon,
                duration, fadeInDuration, fadeOutDuration));
    }
}
