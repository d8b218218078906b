/*
 * Manages force-ability focus items held by players, built around a fixed map of four ability item
 * ids to display names. A held stack counts as a focus item if its id is one of those keys or its
 * item carries the ForceFocus tag. Learned abilities persist in the player's PlayerForceData
 * component, which every write path removes when the set becomes empty. Selecting an ability swaps
 * the stack in the active hotbar slot for the chosen ability item, and the selection menu is a
 * radial custom page opened on the player's world.
 */
package de.minonix.orbisgalactic.util;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.component.PlayerForceData;
import de.minonix.orbisgalactic.ui.ForceAbilityRadialMenuUi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public final class ForceFocusService {
    public static final String FORCE_FOCUS_TAG = "ForceFocus";
    public static final String FORCE_FOCUS_JUMP_ID = "OrbisGalactic_ForceFocus_Jump";
    public static final String FORCE_FOCUS_PULL_ID = "OrbisGalactic_ForceFocus_Pull";
    public static final String FORCE_FOCUS_PUSH_ID = "OrbisGalactic_ForceFocus_Push";
    public static final String FORCE_FOCUS_LIGHTNING_ID = "OrbisGalactic_ForceFocus_ForceLightning";

    /**
     * A LinkedHashMap keeps insertion order, so ability lists come out in the order Jump, Pull,
     * Push, Lightning; the unmodifiable wrapper keeps the set of known ids fixed.
     */
    private static final Map<String, String> DISPLAY_NAMES = Collections.unmodifiableMap(new LinkedHashMap<>() {{
        put(FORCE_FOCUS_JUMP_ID, "Force Jump");
        put(FORCE_FOCUS_PULL_ID, "Force Pull");
        put(FORCE_FOCUS_PUSH_ID, "Force Push");
        put(FORCE_FOCUS_LIGHTNING_ID, "Lightning");
    }});

    private ForceFocusService() {
    }

    @Nonnull
    public static Set<String> getSelectableAbilityIds() {
        // The returned key set is an unmodifiable view; learnAllAbilities stores it directly as
        // the learned set.
        return DISPLAY_NAMES.keySet();
    }

    public static boolean isKnownAbilityItemId(@Nullable String itemId) {
        // A null id is accepted and simply reports false, because LinkedHashMap lookups allow a
        // null key.
        return DISPLAY_NAMES.containsKey(itemId);
    }

    @Nonnull
    public static String getDisplayName(@Nullable String itemId) {
        return DISPLAY_NAMES.getOrDefault(itemId, "Unknown Force Ability");
    }

    public static boolean isForceFocusItem(@Nullable ItemStack itemStack) {
        if (itemStack == null || itemStack.isEmpty()) {
            return false;
        }

        // The id check runs before the tag check, so the four known ability items need no tag;
        // other items qualify only through the ForceFocus tag in their expanded tag indexes.
        if (isKnownAbilityItemId(itemStack.getItemId())) {
            return true;
        }

        Item item = itemStack.getItem();
        if (item != null && item.getData() != null) {
            int forceFocusTagIndex = AssetRegistry.getOrCreateTagIndex(FORCE_FOCUS_TAG);
            return item.getData().getExpandedTagIndexes().contains(forceFocusTagIndex);
        }

        return false;
    }

    @Nonnull
    public static LinkedHashSet<String> getLearnedAbilityIds(@Nonnull Player player) {
        PlayerForceData forceData = getPlayerForceData(player);
        // Stored ids not in the known map are dropped, keeping stored order; the result is always
        // a new mutable set, empty when the player has no PlayerForceData, so callers may modify
        // it freely.
        return forceData != null
                ? forceData.getLearnedAbilityIds().stream()
                .filter(ForceFocusService::isKnownAbilityItemId)
                .collect(LinkedHashSet::new, LinkedHashSet::add, LinkedHashSet::addAll)
                : new LinkedHashSet<>();
    }

    public static boolean hasLearnedAbility(@Nonnull Player player, @Nullable String abilityItemId) {
        return isKnownAbilityItemId(abilityItemId) && getLearnedAbilityIds(player).contains(abilityItemId);
    }

    @Nullable
    public static ItemStack getSelectedFocusStack(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
                                                  @Nonnull Ref<EntityStore> playerRef) {
        ItemStack itemInHand = InventoryComponent.getItemInHand(componentAccessor, playerRef);
        // Returns null when the hand is empty or holds something that is not a focus item.
        return isForceFocusItem(itemInHand) ? itemInHand : null;
    }

    public static boolean selectAbility(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
                                        @Nonnull Ref<EntityStore> playerRef,
                                        @Nonnull String abilityItemId) {
        // Fails without change if the id is unknown, has no item asset, the player holds no focus
        // item, or the hotbar or its container is missing.
        if (!isKnownAbilityItemId(abilityItemId)) {
            return false;
        }

        if (Item.getAssetMap().getAsset(abilityItemId) == null) {
            return false;
        }

        ItemStack currentFocusItem = getSelectedFocusStack(componentAccessor, playerRef);
        if (currentFocusItem == null) {
            return false;
        }

        InventoryComponent.Hotbar hotbar = componentAccessor.getComponent(playerRef, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return false;
        }

        ItemContainer hotbarContainer = hotbar.getInventory();
        if (hotbarContainer == null) {
            return false;
        }

        BsonDocument metadata = currentFocusItem.getMetadata();
        // The new single-item stack keeps the old focus item's metadata and durability. For
        // example, an old stack with max durability 100 and durability 40 yields a new one with
        // 100 and 40; when both are 0 the new stack keeps its own defaults.
        ItemStack selectedStack = metadata != null
                ? new ItemStack(abilityItemId, 1, metadata)
                : new ItemStack(abilityItemId, 1);
        if (!currentFocusItem.isEmpty()) {
            if (currentFocusItem.getMaxDurability() > 0.0D) {
                selectedStack = selectedStack.withMaxDurability(currentFocusItem.getMaxDurability());
            }
            if (currentFocusItem.getDurability() > 0.0D || currentFocusItem.getMaxDurability() > 0.0D) {
                selectedStack = selectedStack.withDurability(currentFocusItem.getDurability());
            }
        }

        // Overwrites the active hotbar slot, where the focus item was found through getItemInHand,
        // with the new stack.
        hotbarContainer.setItemStackForSlot((short) hotbar.getActiveSlot(), selectedStack);
        return true;
    }

    public static void openSelectionMenu(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        assert player.getWorld() != null;
        // Passing the World as the executor runs the page opening on that world's thread rather
        // than on the caller's.
        CompletableFuture.runAsync(() -> player.getPageManager().openCustomPage(player.getReference(), player.getReference().getStore(),
                new ForceAbilityRadialMenuUi(playerRef, CustomPageLifetime.CanDismiss)), player.getWorld());
    }

    public static void setLearnedAbilityIds(@Nonnull Player player, @Nonnull Set<String> abilityIds) {
        assert player.getReference() != null;
        Store<EntityStore> store = player.getReference().getStore();
        Ref<EntityStore> ref = player.getReference();
        // An empty set removes the component instead of storing an empty one, so clearing and
        // never learning look the same to readers.
        if (abilityIds.isEmpty()) {
            store.tryRemoveComponent(ref, PlayerForceData.getComponentType());
            return;
        }

        PlayerForceData forceData = store.ensureAndGetComponent(ref, PlayerForceData.getComponentType());
        forceData.setLearnedAbilityIds(abilityIds);
    }

    public static void learnAbility(@Nonnull Player player, @Nonnull String abilityItemId) {
        if (!isKnownAbilityItemId(abilityItemId)) {
            return;
        }

        // Builds on the filtered set, so persisting the result also drops any unknown ids that
        // were stored; an unknown or already-learned id leaves the component untouched.
        LinkedHashSet<String> learnedIds = getLearnedAbilityIds(player);
        if (learnedIds.contains(abilityItemId)) {
            return;
        }

        learnedIds.add(abilityItemId);
        setLearnedAbilityIds(player, learnedIds);
    }

    public static void learnAllAbilities(@Nonnull Player player) {
        setLearnedAbilityIds(player, getSelectableAbilityIds());
    }

    public static void clearLearnedAbilities(@Nonnull Player player) {
        // Passing an empty set makes setLearnedAbilityIds remove the PlayerForceData component.
        setLearnedAbilityIds(player, Collections.emptySet());
    }

    @Nullable
    private static PlayerForceData getPlayerForceData(@Nonnull Player player) {
        assert player.getReference() != null;
        // Returns null when the player entity has no PlayerForceData component yet.
        return player.getReference().getStore().getComponent(player.getReference(), PlayerForceData.getComponentType());
    }
}
