// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The animation each slot of the entity plays now (AnimationUtils sets them). */
public final class ActiveAnimationComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ActiveAnimationComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ActiveAnimationComponent.class, ActiveAnimationComponent::new);

    private final Map<AnimationSlot, String> animations = new EnumMap<>(AnimationSlot.class);

    @Nonnull
    public static ComponentType<EntityStore, ActiveAnimationComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public String getAnimation(@Nonnull AnimationSlot slot) {
        return animations.get(slot);
    }

    public void setAnimation(@Nonnull AnimationSlot slot, @Nullable String animationId) {
        if (animationId == null) animations.remove(slot);
        else animations.put(slot, animationId);
    }

    @Nonnull
    public Map<AnimationSlot, String> getAnimations() {
        return animations;
    }

    @Override
    public ActiveAnimationComponent clone() {
        ActiveAnimationComponent c = new ActiveAnimationComponent();
        c.animations.putAll(animations);
        return c;
    }
}
