/*
 * Builds a batch of random bounty offers and writes an accepted offer onto the player as tracker
 * data. For each of three offers, generateBounties picks a weighted target name, a random world, a
 * point in a disc around block 0,0 and gold and silver rewards. It bundles the display values and
 * spawn values into BountyViewData. acceptBounty copies the world name, block coordinates, rewards
 * and a fight id derived from the name onto the player's BountyTrackerComponent. No state is kept
 * between calls.
 */
package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

public final class BountyService {
    private static final int BOUNTY_RADIUS = 1000;
    private static final int BOUNTY_COUNT = 3;

    private static final String GREEDO_NAME = "Greedo";
    private static final String CAD_BANE_NAME = "Cad Bane";
    private static final String JAWA_SITH_NAME = "Jawa Sith";

    private static final int COMMON_BOUNTY_WEIGHT = 10;
    private static final int JAWA_SITH_WEIGHT = 1;
    /**
     * Weights 10, 10 and 1 give a total of 21, so each common target comes up about 47.6% of the
     * time and Jawa Sith about 4.8%.
     */
    private static final int TOTAL_BOUNTY_WEIGHT = COMMON_BOUNTY_WEIGHT * 2 + JAWA_SITH_WEIGHT;

    private static final int MIN_GOLD_REWARD = 1;
    private static final int MAX_GOLD_REWARD = 10;
    private static final int MIN_SILVER_REWARD = 10;
    private static final int MAX_SILVER_REWARD = 100;

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final BountyWorld[] BOUNTY_WORLDS = BountyWorld.values();

    private BountyService() {
    }

    @Nonnull
    public static List<BountyViewData> generateBounties() {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        final List<BountyViewData> generated = new ArrayList<>(BOUNTY_COUNT);

        for (int i = 0; i < BOUNTY_COUNT; i++) {
            final String bountyName = rollBountyName(random);
            // Each of the three worlds is equally likely.
            final BountyWorld bountyWorld = BOUNTY_WORLDS[random.nextInt(BOUNTY_WORLDS.length)];

            // Random point inside a 1000m radius disc (uniform by area).
            final double angle = random.nextDouble(0.0, Math.PI * 2.0);
            // The square root spreads points evenly by area; without it they would crowd the
            // centre. Each coordinate ends up between -1000 and 1000.
            final double radius = Math.sqrt(random.nextDouble()) * BOUNTY_RADIUS;
            // For example, angle 0 and radius 500 give X 500 and Z 0.
            final int blockX = (int) Math.round(Math.cos(angle) * radius);
            final int blockZ = (int) Math.round(Math.sin(angle) * radius);
            final String coords = "X: " + blockX + ", Z: " + blockZ;

            // The upper bound of nextInt is exclusive, so the +1 lets gold range from 1 to 10
            // inclusive.
            final int goldReward = random.nextInt(MIN_GOLD_REWARD, MAX_GOLD_REWARD + 1);
            // nextInt(10) yields 0 to 9, so silver is a multiple of ten from 10 to 100.
            final int silverReward = MIN_SILVER_REWARD + (random.nextInt(MAX_SILVER_REWARD / MIN_SILVER_REWARD) * MIN_SILVER_REWARD);

            // Arguments follow the record's component order: planet receives the display name, and
            // worldName receives the internal name that the tracker later compares with the
            // player's world.
            generated.add(new BountyViewData(
                bountyName,
                bountyWorld.displayName(),
                coords,
                goldReward,
                silverReward,
                getAvatarPath(bountyName),
                bountyWorld.worldName(),
                blockX,
                blockZ
            ));
        }

        return generated;
    }

    @Nonnull
    private static String rollBountyName(@Nonnull final ThreadLocalRandom random) {
        // A roll of 0 to 9 picks Greedo, 10 to 19 picks Cad Bane and 20 picks Jawa Sith.
        final int roll = random.nextInt(TOTAL_BOUNTY_WEIGHT);

        if (roll < COMMON_BOUNTY_WEIGHT) return GREEDO_NAME;
        if (roll < COMMON_BOUNTY_WEIGHT * 2) return CAD_BANE_NAME;
        return JAWA_SITH_NAME;
    }

    /**
     * Accept a bounty: write the tracker component to the player ref.
     * <p>
     * The tracker's tick system handles activation and delayed NPC spawn.
     */
    public static void acceptBounty(
        @Nonnull final BountyViewData bounty,
        @Nonnull final Ref<EntityStore> playerRef,
        @Nonnull final Store<EntityStore> store
    ) {
        // An existing tracker is reused and all its fields are overwritten, so accepting a new
        // bounty replaces any earlier target.
        store.ensureComponent(playerRef, BountyTrackerComponent.getComponentType());
        final BountyTrackerComponent tracker = store.getComponent(playerRef, BountyTrackerComponent.getComponentType());
        // If no tracker can be read, nothing is written and the offer has no effect.
        if (tracker == null) return;

        // The fight id must match an entry in the boss fight registry, because the tracker system
        // looks it up when it spawns the boss.
        tracker.setFightId(getFightId(bounty.name()));
        tracker.setWorldName(bounty.worldName());
        tracker.setTargetX(bounty.spawnBlockX());
        tracker.setTargetZ(bounty.spawnBlockZ());
        tracker.setGoldReward(bounty.goldReward());
        tracker.setSilverReward(bounty.silverReward());
    }

    /**
     * Maps each of the three target names to its avatar image, and any other name gets no image
     * path.
     */
    @Nonnull
    private static String getAvatarPath(@Nonnull final String bountyName) {
        if (GREEDO_NAME.equals(bountyName)) {
            return "Pages/Bounty/greedo.png";
        }

        if (CAD_BANE_NAME.equals(bountyName)) {
            return "Pages/Bounty/cadbane.png";
        }

        if (JAWA_SITH_NAME.equals(bountyName)) {
            return "Pages/Bounty/jawa.png";
        }

        return "";
    }

    /**
     * Any name outside the three known targets falls back to the Cad Bane fight.
     */
    @Nonnull
    private static String getFightId(@Nonnull final String bountyName) {
        if (GREEDO_NAME.equals(bountyName)) return "bounty_hunter_greedo";
        if (CAD_BANE_NAME.equals(bountyName)) return "bounty_hunter_cadbane";
        if (JAWA_SITH_NAME.equals(bountyName)) return "bounty_hunter_jawa";
        return "bounty_hunter_cadbane";
    }

    /**
     * The coords text shows the same values as spawnBlockX and spawnBlockZ, which are the target
     * block used for activation and for spawning.
     */
    public record BountyViewData(
        String name,
        String planet,
        String coords,
        int goldReward,
        int silverReward,
        String avatarPath,
        String worldName,
        int spawnBlockX,
        int spawnBlockZ
    ) {
    }

    /**
     * worldName is compared with World.getName() by the tracker system, and displayName is shown
     * to the player.
     */
    private enum BountyWorld {
        TATOOINE("orbis_galactic_tatooine", "Tatooine"),
        ILUM("orbis_galactic_ilum", "Ilum"),
        OVERWORLD("default", "Overworld");

        private final String worldName;
        private final String displayName;

        BountyWorld(final String worldName, final String displayName) {
            this.worldName = worldName;
            this.displayName = displayName;
        }

        String worldName() {
            return worldName;
        }

        String displayName() {
            return displayName;
        }
    }
}
