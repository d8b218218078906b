// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads go straight to the store; writes are queued and applied first in, first out by apply() (the store
 * does so right after the system that got this buffer). An entity added here gets its Ref at once; it is
 * valid once its queued add has run, before any later queued command. Queued writes on a Ref that is no
 * longer valid when they run are skipped.
 */
public class CommandBuffer<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final ArrayDeque<Consumer<Store<ECS_TYPE>>> queue = new ArrayDeque<>();
    private final Map<Ref<ECS_TYPE>, Holder<ECS_TYPE>> pending = new HashMap<>();

    public CommandBuffer(@Nonnull Store<ECS_TYPE> store) {
        this.store = store;
    }

    @Nonnull
    public Store<ECS_TYPE> getStore() {
        return this.store;
    }

    @Nonnull
    @Override
    public ECS_TYPE getExternalData() {
        return this.store.getExternalData();
    }

    /** Queues an arbitrary action on the store, run in order with the other queued changes. */
    public synchronized void run(@Nonnull Consumer<Store<ECS_TYPE>> action) {
        this.queue.add(action);
    }

    /** Applies every queued change in order (including changes queued while applying). */
    public void apply() {
        while (true) {
            Consumer<Store<ECS_TYPE>> action;
            synchronized (this) {
                action = this.queue.poll();
            }
            if (action == null) {
                return;
            }
            try {
                action.accept(this.store);
            } catch (RuntimeException e) {
                System.err.println("[CommandBuffer] queued change failed: " + e);
                e.printStackTrace();
            }
        }
    }

    @Nullable
    private synchronized Holder<ECS_TYPE> pendingHolder(Ref<ECS_TYPE> ref) {
        return this.pending.get(ref);
    }

    @Nullable
    @Override
    public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        Holder<ECS_TYPE> holder = this.pendingHolder(ref);
        return holder != null ? holder.getComponent(type) : this.store.getComponent(ref, type);
    }

    @Nonnull
    @Override
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        T existing = this.getComponent(ref, type);
        if (existing != null) {
            return existing;
        }
        T created = type.newInstance();
        this.run(s -> {
            if (ref.isValid() && s.getComponent(ref, type) == null) {
                s.putComponent(ref, type, created);
            }
        });
        return created;
    }

    @Override
    public <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        this.run(s -> {
            if (ref.isValid()) {
                s.ensureComponent(ref, type);
            }
        });
    }

    @Override
    public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        this.run(s -> {
            if (ref.isValid()) {
                s.addComponent(ref, type, component);
            }
        });
    }

    @Override
    public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        this.run(s -> {
            if (ref.isValid()) {
                s.putComponent(ref, type, component);
            }
        });
    }

    @Override
    public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        this.run(s -> {
            if (ref.isValid()) {
                s.removeComponent(ref, type);
            }
        });
    }

    @Override
    public <T extends Component<ECS_TYPE>> void tryRemoveComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        this.run(s -> {
            if (ref.isValid()) {
                s.tryRemoveComponent(ref, type);
            }
        });
    }

    @Nonnull
    @Override
    public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
        if (holder.getRegistry() != this.store.getRegistry()) {
            throw new IllegalArgumentException("Holder belongs to another registry");
        }
        Ref<ECS_TYPE> ref = this.store.newPendingRef();
        synchronized (this) {
            this.pending.put(ref, holder);
        }
        this.run(s -> {
            synchronized (this) {
                this.pending.remove(ref);
            }
            s.addEntity(holder, ref, reason);
        });
        return ref;
    }

    @Override
    public void removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason) {
        this.run(s -> {
            if (ref.isValid()) {
                s.removeEntity(ref, reason);
            }
        });
    }

    @Nonnull
    @Override
    public Archetype<ECS_TYPE> getArchetype(@Nonnull Ref<ECS_TYPE> ref) {
        Holder<ECS_TYPE> holder = this.pendingHolder(ref);
        return holder != null ? holder.getArchetype() : this.store.getArchetype(ref);
    }

    @Nonnull
    @Override
    public <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> type) {
        return this.store.getResource(type);
    }

    /** Dispatches at once on a stored entity; on an entity still queued for adding, once it is added. */
    @Override
    public void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Object event) {
        if (this.pendingHolder(ref) != null) {
            this.run(s -> s.invoke(ref, event));
        } else {
            this.store.invoke(ref, event);
        }
    }
}
