// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import javax.annotation.Nonnull;

/** A step whose work is firstRun on its first tick; unless firstRun set another state it is then Finished. */
public abstract class SimpleInstantInteraction extends SimpleInteraction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.abstractBuilder(SimpleInstantInteraction.class, SimpleInteraction.CODEC).build();

    protected abstract void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler);

    /** What a client predicts on its side; the stand-in has no client prediction, so the server never calls it. */
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type, @Nonnull InteractionContext context,
                         @Nonnull CooldownHandler cooldownHandler) {
        if (firstRun) firstRun(type, context, cooldownHandler);
        if (context.getState().state == InteractionState.NotFinished) context.getState().state = InteractionState.Finished;
    }
}
