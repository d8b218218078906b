// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What Store (immediate) and CommandBuffer (queued writes, immediate reads) have in common. */
public interface ComponentAccessor<ECS_TYPE> {
    @Nullable
    <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type);

    @Nonnull
    <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component);

    <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component);

    <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> void tryRemoveComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type);

    @Nonnull
    Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason);

    void removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason);

    @Nonnull
    Archetype<ECS_TYPE> getArchetype(@Nonnull Ref<ECS_TYPE> ref);

    @Nonnull
    <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> type);

    @Nonnull
    ECS_TYPE getExternalData();

    /** Runs the event systems (of any group) whose event type and query match, on that entity. */
    void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Object event);
}
