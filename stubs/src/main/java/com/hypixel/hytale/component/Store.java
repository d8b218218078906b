// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds entities (Ref) and their components, the resources of this store, and runs the registry's systems:
 * tick(dt) runs ticking systems, invoke(ref, event) runs event systems. Each system gets its own CommandBuffer,
 * applied (FIFO) right after that system.
 */
public final class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final ECS_TYPE externalData;
    private final ArrayList<Entry<ECS_TYPE>> entities = new ArrayList<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Resource<ECS_TYPE>> resources = new ConcurrentHashMap<>();

    private static final class Entry<E> {
        final Ref<E> ref;
        final Holder<E> holder;
        Archetype<E> archetype;

        Entry(Ref<E> ref, Holder<E> holder) {
            this.ref = ref;
            this.holder = holder;
            this.archetype = holder.getArchetype();
        }
    }

    Store(@Nonnull ComponentRegistry<ECS_TYPE> registry, @Nonnull ECS_TYPE externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    @Nonnull
    public ComponentRegistry<ECS_TYPE> getRegistry() {
        return this.registry;
    }

    @Nonnull
    @Override
    public ECS_TYPE getExternalData() {
        return this.externalData;
    }

    public synchronized int getEntityCount() {
        return this.entities.size();
    }

    private Entry<ECS_TYPE> entry(Ref<ECS_TYPE> ref) {
        if (ref.getStore() != this) {
            throw new IllegalArgumentException("Reference belongs to another store: " + ref);
        }
        int index = ref.getIndex();
        if (index < 0 || index >= this.entities.size() || this.entities.get(index).ref != ref) {
            throw new IllegalStateException("Invalid entity reference: " + ref);
        }
        return this.entities.get(index);
    }

    // ---- entities ----

    @Nonnull
    @Override
    public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
        Ref<ECS_TYPE> ref = new Ref<>(this);
        this.addEntity(holder, ref, reason);
        return ref;
    }

    /** Creates a reference that becomes valid once addEntity(holder, ref, reason) runs (CommandBuffer uses it). */
    @Nonnull
    Ref<ECS_TYPE> newPendingRef() {
        return new Ref<>(this);
    }

    void addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull Ref<ECS_TYPE> ref, @Nonnull AddReason reason) {
        if (holder.getRegistry() != this.registry) {
            throw new IllegalArgumentException("Holder belongs to another registry");
        }
        synchronized (this) {
            if (ref.isValid()) {
                throw new IllegalStateException("Entity already added: " + ref);
            }
            Holder<ECS_TYPE> own = this.registry.newHolder();
            own.componentMap().putAll(holder.componentMap());
            ref.setIndex(this.entities.size());
            this.entities.add(new Entry<>(ref, own));
        }
        for (ISystem<ECS_TYPE> system : this.registry.getSortedSystems()) {
            if (system instanceof RefSystem<ECS_TYPE> rs && ref.isValid() && matches(rs.getQuery(), this.getArchetype(ref))) {
                this.runSystem(system, cb -> rs.onEntityAdded(ref, reason, this, cb));
            }
        }
    }

    @Override
    public void removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason) {
        Archetype<ECS_TYPE> archetype = this.getArchetype(ref);
        for (ISystem<ECS_TYPE> system : this.registry.getSortedSystems()) {
            if (system instanceof RefSystem<ECS_TYPE> rs && ref.isValid() && matches(rs.getQuery(), archetype)) {
                this.runSystem(system, cb -> rs.onEntityRemove(ref, reason, this, cb));
            }
        }
        synchronized (this) {
            if (!ref.isValid()) {
                return;
            }
            int index = this.entry(ref).ref.getIndex();
            Entry<ECS_TYPE> last = this.entities.removeLast();
            if (last.ref != ref) {
                this.entities.set(index, last);
                last.ref.setIndex(index);
            }
            ref.setIndex(-1);
        }
    }

    /** A detached deep copy of an entity's components (e.g. to move it to another store). */
    @Nonnull
    public synchronized Holder<ECS_TYPE> copyEntity(@Nonnull Ref<ECS_TYPE> ref) {
        return this.entry(ref).holder.clone();
    }

    /** Snapshot of the valid entities whose archetype the query matches (null matches all). */
    @Nonnull
    public synchronized List<Ref<ECS_TYPE>> getRefs(@Nullable Query<ECS_TYPE> query) {
        List<Ref<ECS_TYPE>> out = new ArrayList<>();
        for (Entry<ECS_TYPE> e : this.entities) {
            if (matches(query, e.archetype)) {
                out.add(e.ref);
            }
        }
        return out;
    }

    // ---- components ----

    @Nullable
    @Override
    public synchronized <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return this.entry(ref).holder.getComponent(type);
    }

    /** Same as getComponent; the stand-in's store is safe to read from any thread. */
    @Nullable
    public <T extends Component<ECS_TYPE>> T getComponentConcurrent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return this.getComponent(ref, type);
    }

    @Override
    public synchronized <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type,
                                                                         @Nonnull T component) {
        Entry<ECS_TYPE> e = this.entry(ref);
        e.holder.addComponent(type, component);
        e.archetype = e.holder.getArchetype();
    }

    @Override
    public synchronized <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type,
                                                                         @Nonnull T component) {
        Entry<ECS_TYPE> e = this.entry(ref);
        e.holder.putComponent(type, component);
        e.archetype = e.holder.getArchetype();
    }

    @Override
    public <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        this.ensureAndGetComponent(ref, type);
    }

    @Nonnull
    @Override
    public synchronized <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        Entry<ECS_TYPE> e = this.entry(ref);
        T component = e.holder.ensureAndGetComponent(type);
        e.archetype = e.holder.getArchetype();
        return component;
    }

    @Override
    public synchronized <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        Entry<ECS_TYPE> e = this.entry(ref);
        e.holder.removeComponent(type);
        e.archetype = e.holder.getArchetype();
    }

    @Override
    public synchronized <T extends Component<ECS_TYPE>> void tryRemoveComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        Entry<ECS_TYPE> e = this.entry(ref);
        if (e.holder.tryRemoveComponent(type)) {
            e.archetype = e.holder.getArchetype();
        }
    }

    @Nonnull
    @Override
    public synchronized Archetype<ECS_TYPE> getArchetype(@Nonnull Ref<ECS_TYPE> ref) {
        return this.entry(ref).archetype;
    }

    // ---- resources ----

    @Nonnull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> type) {
        return (T) this.resources.computeIfAbsent(type, ResourceType::newInstance);
    }

    // ---- systems ----

    private static <E> boolean matches(@Nullable Query<E> query, Archetype<E> archetype) {
        return query == null || query.test(archetype);
    }

    private void runSystem(ISystem<ECS_TYPE> system, java.util.function.Consumer<CommandBuffer<ECS_TYPE>> body) {
        CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
        try {
            body.accept(commandBuffer);
        } catch (RuntimeException e) {
            System.err.println("[Store] system " + system.getClass().getName() + " failed: " + e);
            e.printStackTrace();
        }
        commandBuffer.apply();
    }

    /** One tick: every ticking system, in the registry's order, over the entities its query matches at that moment. */
    public void tick(float dt) {
        for (ISystem<ECS_TYPE> system : this.registry.getSortedSystems()) {
            if (system instanceof EntityTickingSystem<ECS_TYPE> ts) {
                List<ArchetypeChunk<ECS_TYPE>> chunks = this.collectChunks(ts.getQuery());
                if (chunks.isEmpty()) {
                    continue;
                }
                this.runSystem(system, cb -> {
                    for (ArchetypeChunk<ECS_TYPE> chunk : chunks) {
                        for (int i = 0; i < chunk.size(); i++) {
                            if (chunk.getReferenceTo(i).isValid()) {
                                ts.tick(dt, i, chunk, this, cb);
                            }
                        }
                    }
                });
            } else if (system instanceof TickingSystem<ECS_TYPE> ts) {
                this.runSystem(system, cb -> ts.tick(dt, this));
            }
        }
    }

    private synchronized List<ArchetypeChunk<ECS_TYPE>> collectChunks(@Nullable Query<ECS_TYPE> query) {
        Map<Archetype<ECS_TYPE>, List<Ref<ECS_TYPE>>> byArchetype = new LinkedHashMap<>();
        for (Entry<ECS_TYPE> e : this.entities) {
            if (matches(query, e.archetype)) {
                byArchetype.computeIfAbsent(e.archetype, a -> new ArrayList<>()).add(e.ref);
            }
        }
        List<ArchetypeChunk<ECS_TYPE>> chunks = new ArrayList<>();
        byArchetype.forEach((archetype, refs) -> chunks.add(new ArchetypeChunk<>(this, archetype, refs)));
        return chunks;
    }

    @Override
    public void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Object event) {
        this.dispatch(ref, event, null, false);
    }

    /** Runs only the event systems of that group (null: the ungrouped ones) that match the event and entity. */
    public void invoke(@Nullable SystemGroup<ECS_TYPE> group, @Nonnull Ref<ECS_TYPE> ref, @Nonnull Object event) {
        this.dispatch(ref, event, group, true);
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Ref<ECS_TYPE> ref, Object event, @Nullable SystemGroup<ECS_TYPE> group, boolean byGroup) {
        for (ISystem<ECS_TYPE> system : this.registry.getSortedSystems()) {
            if (!(system instanceof EntityEventSystem<?, ?> raw) || !raw.getEventType().isInstance(event)
                    || (byGroup && system.getGroup() != group) || !ref.isValid()) {
                continue;
            }
            EntityEventSystem<ECS_TYPE, Object> es = (EntityEventSystem<ECS_TYPE, Object>) raw;
            Archetype<ECS_TYPE> archetype = this.getArchetype(ref);
            if (matches(es.getQuery(), archetype)) {
                ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(this, archetype, List.of(ref));
                this.runSystem(system, cb -> es.handle(0, chunk, this, cb, event));
            }
        }
    }
}
