/*
 * Keeps bossfight definitions keyed by id, filled by register and read by get from any thread.
 */
package de.minonix.orbisgalactic.bossfight;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for bossfight definitions.
 */
public final class BossFightRegistry {

    private final Map<String, BossFightDefinition> fightsById = new ConcurrentHashMap<>();

    public void register(@Nonnull BossFightDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // A repeated id replaces the earlier definition, and a null id throws because
        // ConcurrentHashMap rejects null keys.
        this.fightsById.put(definition.id(), definition);
    }

    @Nullable
    public BossFightDefinition get(@Nonnull String id) {
        // Returns null for an unregistered id.
        return this.fightsById.get(id);
    }
}
