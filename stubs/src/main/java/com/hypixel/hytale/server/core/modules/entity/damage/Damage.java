// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A hit on an entity: where it came from, its cause and amount; filter systems may cancel it. */
public class Damage {
    /** Where damage comes from. */
    public interface Source {
    }

    /** Damage dealt by an entity (also through its projectiles). */
    public static class EntitySource implements Source {
        @Nonnull
        private final Ref<EntityStore> ref;

        public EntitySource(@Nonnull Ref<EntityStore> ref) {
            this.ref = ref;
        }

        @Nonnull
        public Ref<EntityStore> getRef() {
            return ref;
        }

        @Override
        public String toString() {
            return "EntitySource[" + ref + "]";
        }
    }

    @Nonnull
    private final Source source;
    @Nullable
    private final DamageCause cause;
    private float amount;
    private final float initialAmount;
    private boolean cancelled;

    public Damage(@Nonnull Source source, @Nullable DamageCause cause, float amount) {
        this.source = source;
        this.cause = cause;
        this.amount = amount;
        this.initialAmount = amount;
    }

    @Nonnull
    public Source getSource() { return source; }

    @Nullable
    public DamageCause getCause() { return cause; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    public float getInitialAmount() { return initialAmount; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public String toString() {
        return "Damage[" + amount + " " + (cause == null ? "?" : cause.getId()) + " from " + source + (cancelled ? ", cancelled" : "") + "]";
    }
}
