// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.codec.util.BsonJson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.meta.MetaRegistry;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One step of an interaction chain. Decoded from {"Type": "<registered id>", ...} through CODEC; named ones live in
 * Server/Interaction/<Id>.json. The chain calls handle on each tick until the step leaves state NotFinished.
 */
public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>("Type");
    /** Keys of values that an interaction keeps per chain (InteractionContext.getInstanceStore()). */
    protected static final MetaRegistry<InteractionContext> META_REGISTRY = new MetaRegistry<>();
    private static JsonAssetMap<Interaction> assetMap;

    @Nonnull
    public static MetaRegistry<InteractionContext> getMetaRegistry() {
        return META_REGISTRY;
    }

    /** The named interactions; loaded on first use, so after the plug-ins registered their types. */
    @Nonnull
    public static synchronized JsonAssetMap<Interaction> getAssetMap() {
        if (assetMap == null) {
            InteractionModule.get();
            assetMap = JsonAssetMap.load("Interaction", (id, json) -> decode(json));
        }
        return assetMap;
    }

    @Nonnull
    public static Interaction decode(@Nonnull JsonObject json) {
        Interaction interaction = CODEC.decode(BsonJson.toBson(json), new ExtraInfo());
        if (interaction == null) throw new IllegalArgumentException("No interaction in " + json);
        return interaction;
    }

    /** Whose data the server waits for before running this; null: it waits for nothing. */
    @Nullable
    public WaitForDataFrom getWaitForDataFrom() {
        return null;
    }

    /** Runs one tick of this step; time is the seconds since it started. */
    public void handle(@Nonnull Ref<EntityStore> ref, boolean firstRun, float time, @Nonnull InteractionType type,
                       @Nonnull InteractionContext context) {
        tick0(firstRun, time, type, context, context.getCooldownHandler());
    }

    /** By default a step is done at once. */
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type, @Nonnull InteractionContext context,
                         @Nonnull CooldownHandler cooldownHandler) {
        if (context.getState().state == InteractionState.NotFinished) context.getState().state = InteractionState.Finished;
    }

    @Override
    public String toString() {
        String id = CODEC.getIdFor(getClass());
        return "Interaction{" + (id != null ? id : getClass().getSimpleName()) + "}";
    }
}
