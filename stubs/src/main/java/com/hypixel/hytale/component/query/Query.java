// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

import java.util.List;
import javax.annotation.Nonnull;

/** Matches the archetype (set of component types) of an entity. */
public interface Query<ECS_TYPE> {
    boolean test(@Nonnull Archetype<ECS_TYPE> archetype);

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(@Nonnull Query<ECS_TYPE>... queries) {
        List<Query<ECS_TYPE>> all = List.of(queries);
        return archetype -> all.stream().allMatch(q -> q.test(archetype));
    }

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> or(@Nonnull Query<ECS_TYPE>... queries) {
        List<Query<ECS_TYPE>> all = List.of(queries);
        return archetype -> all.stream().anyMatch(q -> q.test(archetype));
    }

    static <ECS_TYPE> Query<ECS_TYPE> not(@Nonnull Query<ECS_TYPE> query) {
        return archetype -> !query.test(archetype);
    }

    static <ECS_TYPE> Query<ECS_TYPE> any() {
        return archetype -> true;
    }
}
