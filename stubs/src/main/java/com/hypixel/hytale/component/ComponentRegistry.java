// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.system.ISystem;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The component types, resource types, systems and groups of one kind of store (e.g. EntityStore.REGISTRY). */
public final class ComponentRegistry<ECS_TYPE> {
    private final List<ComponentType<ECS_TYPE, ?>> componentTypes = new ArrayList<>();
    private final Map<Class<?>, ComponentType<ECS_TYPE, ?>> byClass = new ConcurrentHashMap<>();
    private final Map<String, ComponentType<ECS_TYPE, ?>> byId = new ConcurrentHashMap<>();
    private final List<ResourceType<ECS_TYPE, ?>> resourceTypes = new ArrayList<>();
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();
    private final List<SystemGroup<ECS_TYPE>> groups = new ArrayList<>();
    @Nullable
    private volatile List<ISystem<ECS_TYPE>> sortedSystems;

    @Nonnull
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> typeClass,
                                                                                        @Nonnull Supplier<T> supplier) {
        return this.register(typeClass, typeClass.getName(), supplier, null);
    }

    @Nonnull
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> typeClass,
                                                                                        @Nonnull String id, @Nonnull Codec<T> codec) {
        return this.register(typeClass, id, reflectiveSupplier(typeClass), codec);
    }

    @Nonnull
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> typeClass, @Nonnull String id,
                                                                                        @Nonnull Codec<T> codec, @Nonnull Supplier<T> supplier) {
        return this.register(typeClass, id, supplier, codec);
    }

    private synchronized <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> register(Class<? super T> typeClass, String id,
                                                                                             Supplier<T> supplier, @Nullable Codec<T> codec) {
        if (this.byClass.containsKey(typeClass)) {
            throw new IllegalArgumentException("Component class already registered: " + typeClass.getName());
        }
        if (this.byId.containsKey(id)) {
            throw new IllegalArgumentException("Component id already registered: " + id);
        }
        ComponentType<ECS_TYPE, T> type = new ComponentType<>(this, this.componentTypes.size(), typeClass, id, supplier, codec);
        this.componentTypes.add(type);
        this.byClass.put(typeClass, type);
        this.byId.put(id, type);
        return type;
    }

    @SuppressWarnings("unchecked")
    private static <T> Supplier<T> reflectiveSupplier(Class<? super T> typeClass) {
        return () -> {
            try {
                Constructor<?> ctor = typeClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                return (T) ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create component " + typeClass.getName(), e);
            }
        };
    }

    /** Forgets a component type (by its class and id); stores keep what they hold. */
    public synchronized void unregisterComponent(@Nonnull ComponentType<ECS_TYPE, ?> type) {
        this.byClass.remove(type.getTypeClass(), type);
        this.byId.remove(type.getId(), type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> getComponentType(@Nonnull Class<T> typeClass) {
        return (ComponentType<ECS_TYPE, T>) this.byClass.get(typeClass);
    }

    @Nullable
    public ComponentType<ECS_TYPE, ?> getComponentType(@Nonnull String id) {
        return this.byId.get(id);
    }

    @Nonnull
    public synchronized <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(@Nonnull Class<? super T> typeClass,
                                                                                                 @Nonnull Supplier<T> supplier) {
        ResourceType<ECS_TYPE, T> type = new ResourceType<>(this.resourceTypes.size(), typeClass, supplier);
        this.resourceTypes.add(type);
        return type;
    }

    @Nonnull
    public synchronized SystemGroup<ECS_TYPE> registerSystemGroup(@Nonnull String name) {
        SystemGroup<ECS_TYPE> group = new SystemGroup<>(this.groups.size(), name);
        this.groups.add(group);
        this.sortedSystems = null;
        return group;
    }

    @Nonnull
    public SystemGroup<ECS_TYPE> registerSystemGroup() {
        return this.registerSystemGroup("group" + this.groups.size());
    }

    public synchronized void registerSystem(@Nonnull ISystem<ECS_TYPE> system) {
        this.systems.add(system);
        this.sortedSystems = null;
    }

    public synchronized void unregisterSystem(@Nonnull ISystem<ECS_TYPE> system) {
        this.systems.remove(system);
        this.sortedSystems = null;
    }

    @Nonnull
    public Holder<ECS_TYPE> newHolder() {
        return new Holder<>(this);
    }

    /** A new empty store of this registry; it runs every system registered here (now or later). */
    @Nonnull
    public Store<ECS_TYPE> newStore(@Nonnull ECS_TYPE externalData) {
        return new Store<>(this, externalData);
    }

    /** All systems, ordered: dependencies first, then group (ungrouped first, then groups as registered), then registration. */
    @Nonnull
    public List<ISystem<ECS_TYPE>> getSortedSystems() {
        List<ISystem<ECS_TYPE>> sorted = this.sortedSystems;
        if (sorted == null) {
            synchronized (this) {
                sorted = this.sortedSystems = List.copyOf(this.sort());
            }
        }
        return sorted;
    }

    private List<ISystem<ECS_TYPE>> sort() {
        int n = this.systems.size();
        List<List<Integer>> after = new ArrayList<>();
        int[] incoming = new int[n];
        for (int i = 0; i < n; i++) {
            after.add(new ArrayList<>());
        }
        for (int i = 0; i < n; i++) {
            for (Dependency<ECS_TYPE> dep : this.systems.get(i).getDependencies()) {
                for (int j = 0; j < n; j++) {
                    if (j == i || !dep.appliesTo(this.systems.get(j))) {
                        continue;
                    }
                    int first = dep.getOrder() == Order.BEFORE ? i : j;
                    int second = dep.getOrder() == Order.BEFORE ? j : i;
                    after.get(first).add(second);
                    incoming[second]++;
                }
            }
        }
        Comparator<Integer> priority = Comparator.<Integer>comparingInt(i -> {
            SystemGroup<ECS_TYPE> g = this.systems.get(i).getGroup();
            return g == null ? -1 : g.getIndex();
        }).thenComparingInt(i -> i);
        PriorityQueue<Integer> ready = new PriorityQueue<>(priority);
        for (int i = 0; i < n; i++) {
            if (incoming[i] == 0) {
                ready.add(i);
            }
        }
        List<ISystem<ECS_TYPE>> out = new ArrayList<>(n);
        boolean[] done = new boolean[n];
        while (out.size() < n) {
            if (ready.isEmpty()) {
                // A dependency cycle: take the remaining systems by priority.
                for (int i = 0; i < n; i++) {
                    if (!done[i]) {
                        ready.add(i);
                        incoming[i] = 0;
                        break;
                    }
                }
            }
            int i = ready.poll();
            if (done[i]) {
                continue;
            }
            done[i] = true;
            out.add(this.systems.get(i));
            for (int j : after.get(i)) {
                if (--incoming[j] == 0 && !done[j]) {
                    ready.add(j);
                }
            }
        }
        return out;
    }
}
