/*
 * Describes one phase of a boss fight as an id, a factory that creates its phase object, and an
 * ordered list of outgoing transitions. Each transition pairs a condition with the id of the next
 * phase. Specs are put together through the nested Builder, which checks for nulls as values are
 * added and rejects a blank id when build is called.
 */
package de.minonix.orbisgalactic.bossfight.phase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public final class PhaseSpec {

    private final String id;
    private final BossPhaseFactory factory;
    private final List<TransitionSpec> transitions;

    private PhaseSpec(@Nonnull String id, @Nonnull BossPhaseFactory factory, @Nonnull List<TransitionSpec> transitions) {
        this.id = id;
        this.factory = factory;
        // The list is copied into an unmodifiable one, so transitions added to the builder after
        // build do not change this spec.
        this.transitions = List.copyOf(transitions);
    }

    @Nonnull public String id() { return id; }

    @Nonnull public BossPhaseFactory factory() { return factory; }

    @Nonnull public List<TransitionSpec> transitions() { return transitions; }

    @Nonnull
    public static Builder builder(@Nonnull String id, @Nonnull BossPhaseFactory factory) {
        return new Builder(id, factory);
    }

    public static final class Builder {
        private final String id;
        private final BossPhaseFactory factory;
        private final List<TransitionSpec> transitions = new ArrayList<>();

        private Builder(@Nonnull String id, @Nonnull BossPhaseFactory factory) {
            this.id = Objects.requireNonNull(id, "id");
            this.factory = Objects.requireNonNull(factory, "factory");
        }

        @Nonnull
        public Builder transition(@Nonnull TransitionCondition condition, @Nonnull String nextPhaseId) {
            transitions.add(new TransitionSpec(Objects.requireNonNull(condition, "condition"), Objects.requireNonNull(nextPhaseId, "nextPhaseId")));
            return this;
        }

        @Nonnull
        public Builder transitions(@Nonnull List<TransitionSpec> transitions) {
            // This replaces any transitions added earlier through transition() instead of adding
            // to them; passing null leaves the list empty.
            this.transitions.clear();
            this.transitions.addAll(transitions != null ? transitions : Collections.emptyList());
            return this;
        }

        @Nonnull
        public PhaseSpec build() {
            // The id is checked only here, so a blank id is rejected at build time and not in
            // builder().
            if (id.isBlank()) throw new IllegalArgumentException("Phase id cannot be blank.");
            return new PhaseSpec(id, factory, transitions);
        }
    }
}
