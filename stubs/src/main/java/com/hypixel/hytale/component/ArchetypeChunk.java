// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

import java.util.List;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The entities of one archetype that a system sees in one pass; index i is the i-th of them. */
public final class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final Archetype<ECS_TYPE> archetype;
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(Store<ECS_TYPE> store, Archetype<ECS_TYPE> archetype, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.archetype = archetype;
        this.refs = refs;
    }

    @Nonnull
    public Archetype<ECS_TYPE> getArchetype() {
        return this.archetype;
    }

    public int size() {
        return this.refs.size();
    }

    @Nonnull
    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return this.refs.get(index);
    }

    @Nullable
    public <T extends Component<ECS_TYPE>> T getComponent(int index, @Nonnull ComponentType<ECS_TYPE, T> type) {
        Ref<ECS_TYPE> ref = this.refs.get(index);
        return ref.isValid() ? this.store.getComponent(ref, type) : null;
    }
}
