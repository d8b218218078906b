/*
 * Per-entity marker that holds an optional expiry instant and a flag recording whether the entity
 * has been airborne since the cast. The cleanup system reads both and sets the flag. The component
 * type is registered once through register, and getComponentType throws until that has happened.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ForceJumpFallImmunityComponent implements Component<EntityStore> {
    /**
     * Volatile, so a type registered on one thread is visible to readers on others.
     */
    private static volatile ComponentType<EntityStore, ForceJumpFallImmunityComponent> type;

    @Nullable
    private Instant expiresAt;
    private boolean airborneSinceCast;

    public static void register(@Nonnull ComponentRegistryProxy<EntityStore> registry) {
        // Later calls keep the first registration instead of registering the class again.
        if (type != null) {
            return;
        }
        // The factory uses the no-argument constructor, giving a null expiry and a false flag
        // until init is called.
        type = registry.registerComponent(ForceJumpFallImmunityComponent.class, ForceJumpFallImmunityComponent::new);
    }

    @Nonnull
    public static ComponentType<EntityStore, ForceJumpFallImmunityComponent> getComponentType() {
        ComponentType<EntityStore, ForceJumpFallImmunityComponent> current = type;
        if (current == null) {
            throw new IllegalStateException("ForceJumpFallImmunityComponent not registered yet");
        }
        return current;
    }

    @Nonnull
    public ForceJumpFallImmunityComponent init(@Nonnull Instant expiresAt) {
        this.expiresAt = expiresAt;
        this.airborneSinceCast = false;
        return this;
    }

    @Nullable
    public Instant getExpiresAt() {
        return expiresAt;
    }

    public boolean isAirborneSinceCast() {
        return airborneSinceCast;
    }

    public void setAirborneSinceCast(boolean airborneSinceCast) {
        this.airborneSinceCast = airborneSinceCast;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        ForceJumpFallImmunityComponent clone = new ForceJumpFallImmunityComponent();
        // Instant is immutable, so sharing the reference between the copies is enough.
        clone.expiresAt = this.expiresAt;
        clone.airborneSinceCast = this.airborneSinceCast;
        return clone;
    }
}
