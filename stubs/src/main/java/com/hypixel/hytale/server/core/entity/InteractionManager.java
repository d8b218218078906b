// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** An entity's running interaction chains by id (finished ones leave; the last few are kept for reading back). */
public class InteractionManager implements Component<EntityStore> {
    private static final int HISTORY = 16;

    private final Map<Integer, InteractionChain> chains = new LinkedHashMap<>();
    private final Deque<InteractionChain> finished = new ArrayDeque<>();
    private final CooldownHandler cooldownHandler = new CooldownHandler();
    private int nextChainId;

    @Nonnull
    public Map<Integer, InteractionChain> getChains() {
        return chains;
    }

    /** The most recently ended chains, oldest first. */
    @Nonnull
    public synchronized List<InteractionChain> getFinishedChains() {
        return List.copyOf(finished);
    }

    @Nonnull
    public CooldownHandler getCooldownHandler() {
        return cooldownHandler;
    }

    /** Starts the root as a new chain and runs its first tick. */
    @Nonnull
    public synchronized InteractionChain startChain(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                                    @Nonnull RootInteraction root, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        InteractionChain chain = new InteractionChain(nextChainId++, type, root, context);
        context.attach(this, chain);
        chains.put(chain.getChainId(), chain);
        if (chain.tick(0, commandBuffer) != InteractionState.NotFinished) end(chain);
        return chain;
    }

    /** Advances every running chain by dt seconds. */
    public synchronized void tick(float dt, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        for (InteractionChain chain : new ArrayList<>(chains.values())) {
            if (chain.tick(dt, commandBuffer) != InteractionState.NotFinished) end(chain);
        }
    }

    /** The input of that type was let go. */
    public synchronized void release(@Nonnull InteractionType type) {
        for (InteractionChain chain : chains.values()) {
            if (chain.getType() == type) chain.release();
        }
    }

    private void end(InteractionChain chain) {
        chains.remove(chain.getChainId());
        finished.addLast(chain);
        while (finished.size() > HISTORY) finished.removeFirst();
    }

    /** Running chains are not copied. */
    @Override
    public InteractionManager clone() {
        return new InteractionManager();
    }
}
