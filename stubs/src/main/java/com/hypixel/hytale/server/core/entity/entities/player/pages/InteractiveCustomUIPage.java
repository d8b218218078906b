// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A custom page whose client events arrive as T, decoded through eventDataCodec. Sends go through the PageManager that opened it. */
public abstract class InteractiveCustomUIPage<T> {
    protected final PlayerRef playerRef;
    protected final CustomPageLifetime lifetime;
    protected final BuilderCodec<T> eventDataCodec;
    @Nullable
    volatile PageManager manager;

    protected InteractiveCustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime,
                                      @Nonnull BuilderCodec<T> eventDataCodec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store);

    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, T data) {
    }

    /** The client closed the page itself. */
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    protected void sendUpdate() {
        this.sendUpdate(new UICommandBuilder(), null, false);
    }

    protected void sendUpdate(@Nonnull UICommandBuilder commandBuilder, boolean clear) {
        this.sendUpdate(commandBuilder, null, clear);
    }

    protected void sendUpdate(@Nonnull UICommandBuilder commandBuilder, @Nullable UIEventBuilder eventBuilder, boolean clear) {
        PageManager pageManager = this.manager;
        if (pageManager != null) {
            pageManager.update(this, commandBuilder, eventBuilder, clear);
        }
    }

    protected void rebuild() {
        PageManager pageManager = this.manager;
        if (pageManager != null) {
            pageManager.rebuild(this);
        }
    }

    protected void close() {
        PageManager pageManager = this.manager;
        if (pageManager != null) {
            pageManager.close(this);
        }
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return this.playerRef;
    }

    @Nonnull
    public CustomPageLifetime getLifetime() {
        return this.lifetime;
    }

    @Nonnull
    public BuilderCodec<T> getEventDataCodec() {
        return this.eventDataCodec;
    }
}
