package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Helper for applying custom stats (like the health stat) to NPCs.
 */
public final class BossFightStats {

    private BossFightStats() {
    }

    /**
     * Sets the health stat value of an NPC to the given amount.
     *
     * <p>If the amount is not positive or the NPC has no {@link EntityStatMap}, this is a no-op.</p>
     */
    public static void applyBossMaxHealth(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> bossRef,
        int maxHealth
    ) {
        if (maxHealth <= 0) {
            return;
        }

        EntityStatMap statMap = store.getComponent(bossRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }

        int healthStat = DefaultEntityStatTypes.getHealth();

        statMap.setStatValue(healthStat, maxHealth);
    }
}
