/*
 * Entity component that carries a gold and a silver reward together with an optional reference to
 * an owner entity. register stores the registered component type in a static field, and
 * getComponentType throws until that has happened, so registration must come before any lookup.
 * The registry builds instances through the no-argument constructor, and init then fills them in.
 */
package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BountyRewardComponent implements Component<EntityStore> {

    /**
     * Marked transient, so Java serialization skips it. clone copies the reference, so the
     * original and the copy point at the same owner.
     */
    @Nullable
    public transient Ref<EntityStore> ownerRef;
    private int goldReward;
    private int silverReward;
    @Nullable
    private static volatile ComponentType<EntityStore, BountyRewardComponent> type;

    @Nonnull
    public BountyRewardComponent init(@Nullable Ref<EntityStore> ownerRef, int goldReward, int silverReward) {
        this.ownerRef = ownerRef;
        this.goldReward = goldReward;
        this.silverReward = silverReward;
        return this;
    }

    public static void register(@Nonnull ComponentRegistryProxy<EntityStore> registry) {
        // A repeated call returns early and keeps the type from the first registration.
        if (type != null) return;
        type = registry.registerComponent(BountyRewardComponent.class, BountyRewardComponent::new);
    }

    @Nonnull
    public static ComponentType<EntityStore, BountyRewardComponent> getComponentType() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        ComponentType<EntityStore, BountyRewardComponent> t = type;
        if (t == null) throw new IllegalStateException("BountyRewardComponent not registered yet");
        return t;
    }

    public int getGoldReward() { return goldReward; }

    public void setGoldReward(int goldReward) { this.goldReward = goldReward; }

    public int getSilverReward() { return silverReward; }

    public void setSilverReward(int silverReward) { this.silverReward = silverReward; }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        return new BountyRewardComponent().init(this.ownerRef, this.goldReward, this.silverReward);
    }
}
