// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.PickupLocation;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import javax.annotation.Nonnull;

/** A player's client settings: where picked-up items of each kind go first. */
public record PlayerSettings(@Nonnull PickupLocation armorItemsPreferredPickupLocation,
                             @Nonnull PickupLocation weaponAndToolItemsPreferredPickupLocation,
                             @Nonnull PickupLocation usableItemsItemsPreferredPickupLocation,
                             @Nonnull PickupLocation solidBlockItemsPreferredPickupLocation,
                             @Nonnull PickupLocation miscItemsPreferredPickupLocation) implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerSettings> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerSettings.class, PlayerSettings::defaults);

    @Nonnull
    public static ComponentType<EntityStore, PlayerSettings> getComponentType() {
        return TYPE;
    }

    /** Everything goes to the hotbar first. */
    @Nonnull
    public static PlayerSettings defaults() {
        return new PlayerSettings(PickupLocation.Hotbar, PickupLocation.Hotbar, PickupLocation.Hotbar,
                PickupLocation.Hotbar, PickupLocation.Hotbar);
    }

    @Override
    public PlayerSettings clone() {
        return this;
    }
}
