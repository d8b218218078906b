// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nonnull;

/** A plug-in's view of a ComponentRegistry: registers there and remembers what, so shutdown() can undo it. */
public class ComponentRegistryProxy<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final List<ComponentType<ECS_TYPE, ?>> components = new ArrayList<>();
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();

    public ComponentRegistryProxy(@Nonnull ComponentRegistry<ECS_TYPE> registry) {
        this.registry = registry;
    }

    @Nonnull
    public ComponentRegistry<ECS_TYPE> getRegistry() {
        return this.registry;
    }

    @Nonnull
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> typeClass,
                                                                                        @Nonnull Supplier<T> supplier) {
        ComponentType<ECS_TYPE, T> type = this.registry.registerComponent(typeClass, supplier);
        this.components.add(type);
        return type;
    }

    @Nonnull
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> typeClass,
                                                                                        @Nonnull String id, @Nonnull Codec<T> codec) {
        ComponentType<ECS_TYPE, T> type = this.registry.registerComponent(typeClass, id, codec);
        this.components.add(type);
        return type;
    }

    @Nonnull
    public <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(@Nonnull Class<? super T> typeClass,
                                                                                    @Nonnull Supplier<T> supplier) {
        return this.registry.registerResource(typeClass, supplier);
    }

    @Nonnull
    public SystemGroup<ECS_TYPE> registerSystemGroup() {
        return this.registry.registerSystemGroup();
    }

    public void registerSystem(@Nonnull ISystem<ECS_TYPE> system) {
        this.registry.registerSystem(system);
        this.systems.add(system);
    }

    /** Unregisters every system and component type registered through this proxy. */
    public void shutdown() {
        this.systems.forEach(this.registry::unregisterSystem);
        this.components.forEach(this.registry::unregisterComponent);
        this.systems.clear();
        this.components.clear();
    }
}
