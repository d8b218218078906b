/*
 * Immutable description of one bossfight: the boss role, optional display name, group type and
 * health values, and the phases keyed by phase id together with the phase the fight begins in.
 * Instances are made only through Builder, whose setters normalize input so that blank strings and
 * non-positive health become null. Its build method checks the required fields and confirms that
 * the start phase is among the added phases before handing everything to the private constructor.
 */
package de.minonix.orbisgalactic.bossfight;

import de.minonix.orbisgalactic.bossfight.phase.PhaseSpec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BossFightDefinition {

    private final String id;
    private final String bossRoleName;
    private final String bossDisplayName;
    @Nullable
    private final String bossGroupType;
    @Nullable
    private final Float bossMaxHealth;
    @Nullable
    private final Float bossHealth;
    private final String startPhaseId;
    private final Map<String, PhaseSpec> phasesById;

    private BossFightDefinition(
        @Nonnull String id,
        @Nonnull String bossRoleName,
        @Nullable String bossDisplayName,
            @Nullable String bossGroupType,
            @Nullable Float bossMaxHealth,
            @Nullable Float bossHealth,
        @Nonnull String startPhaseId,
        @Nonnull Map<String, PhaseSpec> phasesById
    ) {
        this.id = id;
        this.bossRoleName = bossRoleName;
        this.bossDisplayName = bossDisplayName;
        this.bossGroupType = bossGroupType;
        this.bossMaxHealth = bossMaxHealth;
        this.bossHealth = bossHealth;
        this.startPhaseId = startPhaseId;
        // Map.copyOf yields an unmodifiable map, so phasesById() can hand it out directly without
        // callers changing it. It does not keep the builder's insertion order, and it throws
        // NullPointerException if any phase id is null.
        this.phasesById = Map.copyOf(phasesById);
    }

    @Nonnull
    public String id() {
        return id;
    }

    @Nonnull
    public String bossRoleName() {
        return bossRoleName;
    }

    /**
     * Can return null, since the builder stores null for a missing or blank display name.
     */
    public String getBossDisplayName() {
        return bossDisplayName;
    }

    @Nullable
    public String bossGroupType() {
        return bossGroupType;
    }

    @Nullable
    public Float bossMaxHealth() {
        return bossMaxHealth;
    }

    @Nullable
    public Float bossHealth() {
        return bossHealth;
    }

    @Nonnull
    public String startPhaseId() {
        return startPhaseId;
    }

    @Nonnull
    public Map<String, PhaseSpec> phasesById() {
        return phasesById;
    }

    /**
     * Returns null when no phase with that id was added.
     */
    @Nullable
    public PhaseSpec getPhase(@Nonnull String phaseId) {
        return phasesById.get(phaseId);
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private String bossDisplayName;
        private String bossRoleName;
        private String bossGroupType;
        private Float bossMaxHealth;
        private Float bossHealth;
        private String startPhaseId;
        private final Map<String, PhaseSpec> phasesById = new LinkedHashMap<>();

        private Builder(@Nonnull String id) {
            // Null is rejected here, so build only has to test id for blankness.
            this.id = Objects.requireNonNull(id, "id");
        }

        @Nonnull
        public Builder bossRoleName(@Nonnull String bossRoleName) {
            this.bossRoleName = Objects.requireNonNull(bossRoleName, "bossRoleName");
            return this;
        }

        @Nonnull
        public Builder bossDisplayName(@Nullable String bossDisplayName) {
            this.bossDisplayName = bossDisplayName == null || bossDisplayName.isBlank() ? null : bossDisplayName;
            return this;
        }

        @Nonnull
        public Builder bossGroupType(@Nullable String bossGroupType) {
            this.bossGroupType = bossGroupType == null || bossGroupType.isBlank() ? null : bossGroupType;
            return this;
        }

        @Nonnull
        public Builder bossMaxHealth(@Nullable Integer bossMaxHealth) {
            // Integer input is widened to float, and null, 0 or negatives clear the value; for
            // example, 250 becomes 250.0f and -5 becomes null.
            this.bossMaxHealth = bossMaxHealth == null || bossMaxHealth <= 0 ? null : bossMaxHealth.floatValue();
            return this;
        }

        @Nonnull
        public Builder bossMaxHealth(float bossMaxHealth) {
            // Only strictly positive values are kept; 0, negatives and NaN (for which > 0 is
            // false) leave the field null.
            this.bossMaxHealth = bossMaxHealth > 0 ? bossMaxHealth : null;
            return this;
        }

        @Nonnull
        public Builder bossHealth(@Nullable Integer bossHealth) {
            // Same normalization as bossMaxHealth(Integer): null or a non-positive value stores
            // null, otherwise the value is widened to float.
            this.bossHealth = bossHealth == null || bossHealth <= 0 ? null : bossHealth.floatValue();
            return this;
        }

        @Nonnull
        public Builder bossHealth(float bossHealth) {
            this.bossHealth = bossHealth > 0 ? bossHealth : null;
            return this;
        }

        @Nonnull
        public Builder startPhaseId(@Nonnull String startPhaseId) {
            this.startPhaseId = Objects.requireNonNull(startPhaseId, "startPhaseId");
            return this;
        }

        @Nonnull
        public Builder phase(@Nonnull PhaseSpec phaseSpec) {
            Objects.requireNonNull(phaseSpec, "phaseSpec");
            // Keyed by the spec's own id, so adding a second phase with the same id replaces the
            // earlier one.
            phasesById.put(phaseSpec.id(), phaseSpec);
            return this;
        }

        @Nonnull
        public BossFightDefinition build() {
            if (id.isBlank()) {
                throw new IllegalArgumentException("Bossfight id cannot be blank.");
            }
            if (bossRoleName == null || bossRoleName.isBlank()) {
                throw new IllegalArgumentException("bossRoleName must be set.");
            }
            if (startPhaseId == null || startPhaseId.isBlank()) {
                throw new IllegalArgumentException("startPhaseId must be set.");
            }
            // Runs after the null and blank test, so the lookup never sees a null key. Passing it
            // guarantees that getPhase(startPhaseId) on the built definition is non-null.
            if (!phasesById.containsKey(startPhaseId)) {
                throw new IllegalArgumentException("startPhaseId '" + startPhaseId + "' does not exist in phases.");
            }
            // Display name, group type and both health values may still be null here; only id,
            // role name, start phase and the phase map are required.
            return new BossFightDefinition(id, bossRoleName, bossDisplayName, bossGroupType, bossMaxHealth, bossHealth, startPhaseId, phasesById);
        }
    }
}
