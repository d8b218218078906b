// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** One running use of an input: the steps of a root interaction, run in order, each until it is no longer NotFinished. */
public class InteractionChain {
    private static final int MAX_STEPS_PER_TICK = 256;

    private final int chainId;
    private final InteractionType type;
    private final RootInteraction root;
    private final InteractionContext context;
    private final List<Interaction> steps;
    private int index;
    private float time;
    private boolean started;
    private Integer jumpTo;
    private boolean released;
    private InteractionState serverState = InteractionState.NotFinished;

    public InteractionChain(int chainId, @Nonnull InteractionType type, @Nonnull RootInteraction root, @Nonnull InteractionContext context) {
        this.chainId = chainId;
        this.type = type;
        this.root = root;
        this.context = context;
        this.steps = new ArrayList<>(root.getInteractions());
    }

    public int getChainId() {
        return chainId;
    }

    @Nonnull
    public InteractionType getType() {
        return type;
    }

    @Nonnull
    public RootInteraction getRootInteraction() {
        return root;
    }

    @Nonnull
    public InteractionContext getContext() {
        return context;
    }

    /** NotFinished while steps remain; then Finished, or Failed when a step failed. */
    @Nonnull
    public InteractionState getServerState() {
        return serverState;
    }

    /** The input was let go (a charging step ends on its next tick). */
    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }

    void insertNext(@Nonnull RootInteraction next) {
        steps.addAll(Math.min(index + 1, steps.size()), next.getInteractions());
    }

    void jump(int stepIndex) {
        if (stepIndex < 0 || stepIndex >= steps.size()) throw new IllegalArgumentException("No step " + stepIndex + " in " + root.getId());
        jumpTo = stepIndex;
    }

    /** Advances the chain by dt seconds: runs steps until one is not finished or none is left. */
    @Nonnull
    public InteractionState tick(float dt, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (serverState != InteractionState.NotFinished) return serverState;
        context.setCommandBuffer(commandBuffer);
        if (started) time += dt;
        for (int n = 0; index < steps.size() && n < MAX_STEPS_PER_TICK; n++) {
            boolean firstRun = !started;
            if (firstRun) {
                started = true;
                time = 0;
            }
            context.getState().state = InteractionState.NotFinished;
            steps.get(index).handle(context.getEntity(), firstRun, time, type, context);
            InteractionState state = context.getState().state;
            if (state == InteractionState.NotFinished) return serverState;
            if (state == InteractionState.Failed) return serverState = InteractionState.Failed;
            index = jumpTo != null ? jumpTo : index + 1;
            jumpTo = null;
            started = false;
        }
        if (index >= steps.size()) serverState = InteractionState.Finished;
        return serverState;
    }

    @Override
    public String toString() {
        return "InteractionChain{#" + chainId + " " + type + " " + root.getId() + " step " + index + "/" + steps.size() + " " + serverState + "}";
    }
}
