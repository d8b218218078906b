// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import javax.annotation.Nonnull;

/** A step that lasts while the input is held: NotFinished until the chain is released. JSON: ChargeTime (full charge, seconds). */
public class ChargingInteraction extends Interaction {
    public static final BuilderCodec<ChargingInteraction> CODEC = BuilderCodec.builder(ChargingInteraction.class, ChargingInteraction::new)
            .addField(new KeyedCodec<>("ChargeTime", Codec.FLOAT), (o, v) -> o.highestChargeValue = v, o -> o.highestChargeValue)
            .build();

    /** Seconds of holding until fully charged. */
    protected float highestChargeValue = 1.0f;

    @Override
    protected void tick0(boolean firstRun, float time, @Nonnull InteractionType type, @Nonnull InteractionContext context,
                         @Nonnull CooldownHandler cooldownHandler) {
        boolean released = context.getChain() == null || context.getChain().isReleased();
        context.getState().state = released ? InteractionState.Finished : InteractionState.NotFinished;
    }
}
