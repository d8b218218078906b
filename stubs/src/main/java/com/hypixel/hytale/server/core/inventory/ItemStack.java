// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/** An immutable stack of one item: id, quantity, durability and metadata; the with* methods make changed copies. */
public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    @Nullable
    private final BsonDocument metadata;

    public ItemStack(@Nonnull String itemId) {
        this(itemId, 1);
    }

    public ItemStack(@Nonnull String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    /** Durability starts full, from the item's MaxDurability. */
    public ItemStack(@Nonnull String itemId, int quantity, @Nullable BsonDocument metadata) {
        this(itemId, quantity, itemMaxDurability(itemId), itemMaxDurability(itemId), metadata);
    }

    public ItemStack(@Nonnull String itemId, int quantity, double durability, double maxDurability, @Nullable BsonDocument metadata) {
        this.itemId = Objects.requireNonNull(itemId, "itemId");
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    private static double itemMaxDurability(String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item == null ? 0.0 : item.getMaxDurability();
    }

    public static boolean isEmpty(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public boolean isEmpty() {
        return quantity <= 0 || itemId.isEmpty() || "Empty".equals(itemId);
    }

    @Nonnull
    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getDurability() {
        return durability;
    }

    public double getMaxDurability() {
        return maxDurability;
    }

    @Nullable
    public BsonDocument getMetadata() {
        return metadata;
    }

    /** The item asset of this id, or null when no asset pack defines it. */
    @Nullable
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    /** The block this item places, or null. */
    @Nullable
    public String getBlockKey() {
        Item item = getItem();
        return item == null ? null : item.getBlockId();
    }

    /** The same stack as the item's state variant ("*<Id>_State_<State>"); throws if the item has no such state. */
    @Nonnull
    public ItemStack withState(@Nonnull String state) {
        Item item = getItem();
        String stateId = item == null ? null : item.getItemIdForState(state);
        if (stateId == null) throw new IllegalArgumentException("Item " + itemId + " has no state " + state);
        return new ItemStack(stateId, quantity, durability, maxDurability, metadata);
    }

    @Nonnull
    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    @Nonnull
    public ItemStack withDurability(double durability) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    @Nonnull
    public ItemStack withMaxDurability(double maxDurability) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    @Nonnull
    public ItemStack withMetadata(@Nullable BsonDocument metadata) {
        return new ItemStack(itemId, quantity, durability, maxDurability, metadata);
    }

    /** Same item id and metadata (quantity and durability aside). */
    public boolean isEquivalentType(@Nullable ItemStack other) {
        return other != null && itemId.equals(other.itemId) && Objects.equals(metadata, other.metadata);
    }

    /** Can be merged into one stack with other. */
    public boolean isStackableWith(@Nullable ItemStack other) {
        return isEquivalentType(other) && durability == other.durability && maxDurability == other.maxDurability;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && isStackableWith(s) && quantity == s.quantity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, quantity, durability, maxDurability, metadata);
    }

    @Override
    public String toString() {
        return quantity + "x " + itemId + (maxDurability > 0 ? " (" + durability + "/" + maxDurability + ")" : "")
                + (metadata != null ? " " + metadata.toJson() : "");
    }
}
