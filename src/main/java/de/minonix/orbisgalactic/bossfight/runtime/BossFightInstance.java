/*
 * Holds the changing state of one running boss fight: its id, definition, the boss entity ref, the
 * world name, the current phase with its id, the time spent in that phase, and a free-form state
 * map. Phases and conditions share data through this map under string keys, for example the list
 * of spawned adds. The phase id and the phase object are set separately, so callers changing phase
 * should update both, and reset the phase timer if it should start from zero.
 */
package de.minonix.orbisgalactic.bossfight.runtime;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.BossFightDefinition;
import de.minonix.orbisgalactic.bossfight.phase.BossPhase;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BossFightInstance {

    private final UUID instanceId;
    private final BossFightDefinition definition;

    /**
     * Not final, because the boss entity can be replaced through setBossRef while the fight keeps
     * the same instance.
     */
    private Ref<EntityStore> bossRef;
    @Nullable private String worldName;

    private String currentPhaseId;
    private BossPhase currentPhase;
    /**
     * Starts at 0, grows by addTimeInPhase and goes back to 0 through resetTimeInPhase. Nothing
     * here ties it to phase changes.
     */
    private float timeInPhaseSeconds;

    /**
     * A plain HashMap with no synchronization. It is returned directly by state(), so writes
     * through that view go around putState's null handling.
     */
    private final Map<String, Object> state = new HashMap<>();

    public BossFightInstance(
            @Nonnull UUID instanceId,
            @Nonnull BossFightDefinition definition,
            @Nonnull Ref<EntityStore> bossRef,
            @Nullable String worldName,
            @Nonnull String currentPhaseId,
            @Nonnull BossPhase currentPhase
    ) {
        this.instanceId = Objects.requireNonNull(instanceId, "instanceId");
        this.definition = Objects.requireNonNull(definition, "definition");
        this.bossRef = Objects.requireNonNull(bossRef, "bossRef");
        this.worldName = worldName;
        this.currentPhaseId = Objects.requireNonNull(currentPhaseId, "currentPhaseId");
        this.currentPhase = Objects.requireNonNull(currentPhase, "currentPhase");
    }

    @Nonnull public UUID instanceId() { return instanceId; }

    @Nonnull public BossFightDefinition definition() { return definition; }

    @Nonnull public Ref<EntityStore> bossRef() { return bossRef; }

    public void setBossRef(@Nonnull Ref<EntityStore> bossRef) { this.bossRef = Objects.requireNonNull(bossRef, "bossRef"); }

    @Nullable public String worldName() { return worldName; }

    public void setWorldName(@Nullable String worldName) { this.worldName = worldName; }

    @Nonnull public String currentPhaseId() { return currentPhaseId; }

    public void setCurrentPhaseId(@Nonnull String currentPhaseId) {
        this.currentPhaseId = Objects.requireNonNull(currentPhaseId, "currentPhaseId");
    }

    @Nonnull public BossPhase currentPhase() { return currentPhase; }

    public void setCurrentPhase(@Nonnull BossPhase currentPhase) {
        this.currentPhase = Objects.requireNonNull(currentPhase, "currentPhase");
    }

    public float timeInPhaseSeconds() { return timeInPhaseSeconds; }

    public void resetTimeInPhase() { this.timeInPhaseSeconds = 0f; }

    public void addTimeInPhase(float dt) { this.timeInPhaseSeconds += dt; }

    @Nonnull public Map<String, Object> state() { return state; }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getState(@Nonnull String key, @Nonnull Class<T> type) {
        Object v = state.get(key);
        if (v == null) return null;
        // A value of the wrong type is returned as null, the same as a missing key, so callers
        // cannot distinguish the two cases.
        return type.isInstance(v) ? (T) v : null;
    }

    public void putState(@Nonnull String key, @Nullable Object value) {
        // Putting null removes the key instead of storing null, so later calls to getState return
        // null and the key no longer appears in state().
        if (value == null) state.remove(key);
        else state.put(key, value);
    }
}
