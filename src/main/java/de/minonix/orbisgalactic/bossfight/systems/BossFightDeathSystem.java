/*
 * Each tick, handles boss entities that carry both a BossFightComponent and a DeathComponent: it
 * pays out any bounty on the boss and then stops the boss's fight with the BOSS_DIED reason. If
 * the component has no instance id, or the manager no longer knows the instance, the system only
 * clears the stale ids and the bounty marker, without paying. The reward goes to the player who
 * dealt the killing blow, or else to the bounty's owner, as gold and silver credit items. Anything
 * that does not fit in the inventory is dropped at the receiver, and the receiver is told which
 * case happened.
 */
package de.minonix.orbisgalactic.bossfight.systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.BossFightComponent;
import de.minonix.orbisgalactic.bossfight.BossFightManager;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightStopReason;
import de.minonix.orbisgalactic.util.BountyRewardComponent;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Watches for DeathComponent being added onto boss entities.
 * When a boss dies, awards any bounty reward and stops its BossFight instance.
 */
public final class BossFightDeathSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Item ids for the credit stacks. Each reward amount becomes one ItemStack of the matching id.
     */
    private static final String GOLD_CREDIT_ITEM_ID = "OrbisGalactic_Galactic_Credit_Gold";
    private static final String SILVER_CREDIT_ITEM_ID = "OrbisGalactic_Galactic_Credit_Silver";

    private static final Query<EntityStore> QUERY = Archetype.of(
            BossFightComponent.getComponentType(),
            DeathComponent.getComponentType()
    );

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        BossFightComponent c = archetypeChunk.getComponent(index, BossFightComponent.getComponentType());
        if (c == null) return;

        Ref<EntityStore> bossRef = archetypeChunk.getReferenceTo(index);
        BountyRewardComponent reward = archetypeChunk.getComponent(index, BountyRewardComponent.getComponentType());

        // Only the instance id matters here. The fight id is not read on the death path.
        UUID instanceId = c.getInstanceId();
        if (instanceId == null) {
            if (reward != null) {
                // No active fight; clean up the bounty marker.
                commandBuffer.removeComponent(bossRef, BountyRewardComponent.getComponentType());
            }
            return;
        }

        BossFightManager mgr = BossFightManager.get();
        BossFightInstance instance = mgr.getInstance(instanceId);
        if (instance == null) {
            // Instance no longer exists; clear the stale fight references.
            c.setFightId(null);
            c.setInstanceId(null);
            if (reward != null) {
                commandBuffer.removeComponent(bossRef, BountyRewardComponent.getComponentType());
            }
            return;
        }

        // The bounty marker is removed in the same pass as the payout. The entity keeps matching
        // this query on later ticks for as long as it has the DeathComponent, so removing the
        // marker keeps the bounty from being paid twice.
        if (reward != null) {
            DeathComponent deathComponent = archetypeChunk.getComponent(index, DeathComponent.getComponentType());
            awardBountyReward(reward, deathComponent, store, commandBuffer);
            commandBuffer.removeComponent(bossRef, BountyRewardComponent.getComponentType());
        }

        // The fight is stopped only after any reward has been handed out.
        mgr.stop(instance, store, commandBuffer, BossFightStopReason.BOSS_DIED);
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Returns false so chunks are never ticked in parallel. Every tick goes through the shared
        // manager returned by BossFightManager.get().
        return false;
    }

    private static void awardBountyReward(
            @Nonnull BountyRewardComponent reward,
            @Nullable DeathComponent deathComponent,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // The killer takes priority. The bounty's ownerRef is used only when no valid player
        // killer can be found.
        Ref<EntityStore> receiverRef = getKillerPlayerRef(deathComponent, store);
        if (receiverRef == null || !receiverRef.isValid()) {
            receiverRef = reward.ownerRef;
        }
        // With no valid receiver nothing is paid. The caller still removes the marker, so this
        // bounty is not tried again.
        if (receiverRef == null || !receiverRef.isValid()) return;

        Player player = commandBuffer.getComponent(receiverRef, Player.getComponentType());
        // A receiver without a Player component, for example an owner ref that is not a player,
        // gets nothing.
        if (player == null) return;

        boolean droppedReward = false;
        int goldReward = reward.getGoldReward();
        int silverReward = reward.getSilverReward();

        // Amounts of zero or less are skipped. For example, gold 3 and silver 0 gives a single
        // gold stack of 3 and no silver stack.
        if (goldReward > 0) {
            // The results of both calls are OR-ed together, so droppedReward is true if either
            // stack had to be partly dropped.
            droppedReward |= giveOrDropReward(player, receiverRef, commandBuffer, GOLD_CREDIT_ITEM_ID, goldReward);
        }
        if (silverReward > 0) {
            droppedReward |= giveOrDropReward(player, receiverRef, commandBuffer, SILVER_CREDIT_ITEM_ID, silverReward);
        }

        // Items have already been given at this point. The chat message is sent only if the
        // receiver also has a PlayerRef.
        PlayerRef playerRef = commandBuffer.getComponent(receiverRef, PlayerRef.getComponentType());
        if (playerRef == null) return;
        // The success message states the full amounts only when nothing was dropped. Otherwise a
        // generic message points the player to the ground.
        if (!droppedReward) {
            playerRef.sendMessage(Message.raw(
                    "[OrbisGalactic] Bounty completed. Reward received: "
                            + goldReward + " gold and "
                            + silverReward + " silver."
            ));
        } else {
            playerRef.sendMessage(Message.raw(
                    "[OrbisGalactic] Bounty completed. Any reward that did not fit was dropped on the ground near you."
            ));
        }
    }

    private static boolean giveOrDropReward(
            @Nonnull Player player,
            @Nonnull Ref<EntityStore> receiverRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull String itemId,
            int quantity
    ) {
        // The whole quantity goes into one stack, and whatever the inventory cannot take comes
        // back as the remainder. For example, 50 credits with room for 30 drops 20 at the receiver
        // and returns true.
        ItemStack rewardStack = new ItemStack(itemId, quantity);
        ItemStackTransaction transaction = Player.giveItem(rewardStack, receiverRef, commandBuffer);
        ItemStack remainder = transaction.getRemainder();
        if (remainder != null && !remainder.isEmpty()) {
            ItemUtils.dropItem(receiverRef, remainder, commandBuffer);
            return true;
        }
        return false;
    }

    @Nullable
    private static Ref<EntityStore> getKillerPlayerRef(
            @Nullable DeathComponent deathComponent,
            @Nonnull Store<EntityStore> store
    ) {
        // Applies the same test as isPlayerDamage to the damage that caused the death, but returns
        // the killer's ref instead of a boolean, or null for any failed check.
        if (deathComponent == null) return null;
        Damage deathInfo = deathComponent.getDeathInfo();
        if (deathInfo == null || !(deathInfo.getSource() instanceof Damage.EntitySource entitySource)) {
            return null;
        }
        Ref<EntityStore> sourceRef = entitySource.getRef();
        if (sourceRef == null || !sourceRef.isValid()) return null;
        return store.getComponent(sourceRef, PlayerRef.getComponentType()) != null ? sourceRef : null;
    }
}
