package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Registers ECS component types for bossfight runtime.
 */
public final class BossFightTypes {

    /**
     * ECS component type for {@link BossFightComponent}.
     */
    private static volatile ComponentType<EntityStore, BossFightComponent> bossFightComponentType;

    private BossFightTypes() {
    }

    /**
     * Registers all bossfight ECS component types.
     *
     * <p>This must be called before using {@link BossFightComponent}.</p>
     */
    public static void registerTypes() {
        if (bossFightComponentType != null) {
            return;
        }

        synchronized (BossFightTypes.class) {
            if (bossFightComponentType != null) {
                return;
            }

            bossFightComponentType = EntityStore.REGISTRY.registerComponent(
                BossFightComponent.class,
                BossFightComponent::new
            );
        }
    }

    /**
     * Internal accessor for the registered component type.
     */
    @Nonnull
    static ComponentType<EntityStore, BossFightComponent> getBossFightComponentType() {
        ComponentType<EntityStore, BossFightComponent> t = bossFightComponentType;
        if (t == null) {
            throw new IllegalStateException("BossFightTypes.registerTypes() must be called before using BossFightComponent.");
        }
        return t;
    }
}
