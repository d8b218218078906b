/*
 * Per-entity component that tags an entity with the bossfight it belongs to, holding a fight id
 * string and an instance UUID, both null until set. Its type handle comes from BossFightTypes, and
 * clone goes through the private copy constructor so the copy carries both fields.
 */
package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BossFightComponent implements Component<EntityStore> {

    @Nullable
    private String fightId;

    @Nullable
    private UUID instanceId;

    public BossFightComponent() {
    }

    /**
     * Copies both fields directly; String and UUID are immutable, so the clone shares no mutable
     * state with the original.
     */
    private BossFightComponent(@Nonnull BossFightComponent other) {
        this.fightId = other.fightId;
        this.instanceId = other.instanceId;
    }

    @Nonnull
    public static ComponentType<EntityStore, BossFightComponent> getComponentType() {
        return BossFightTypes.getBossFightComponentType();
    }

    @Nullable
    public String getFightId() {
        return fightId;
    }

    public void setFightId(@Nullable String fightId) {
        this.fightId = fightId;
    }

    @Nullable
    public UUID getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(@Nullable UUID instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        return new BossFightComponent(this);
    }
}
