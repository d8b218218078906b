/*
 * Classifies game items for a trade market by combining component checks on the Item and BlockType
 * assets with keyword regexes over a text blob of the item's id, categories, translation keys,
 * asset paths and block data. normalizeSearchText turns that blob into lowercase words separated
 * by single spaces so the word-bounded patterns can match. determineTradeCategory then walks a
 * fixed priority order to pick one TradeCategory, which feeds the price band and the compat
 * section name. resolveBundleSize separately decides between a one-unit trade and a full stack. A
 * second, unnormalized candidate blob is scored against compat config ids to pick the best match.
 */
package de.minonix.orbisgalactic.trade;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemCategory;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTranslationProperties;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GalacticTradeItemProfile {
    /**
     * Matches a lowercase letter or digit followed by an uppercase letter. normalizeSearchText
     * inserts a space there and normalizeCompatConfigId inserts a hyphen, so "WoodChair" becomes
     * "Wood Chair" or "Wood-Chair" before lowercasing.
     */
    private static final Pattern CAMEL_CASE_BOUNDARY = Pattern.compile("([a-z0-9])([A-Z])");
    /**
     * Captures a namespace such as "pack:" only at the very start of a string; addStringCandidate
     * adds the captured prefix as its own compat candidate.
     */
    private static final Pattern LEADING_NAMESPACE_PATTERN = Pattern.compile("^([A-Za-z0-9._-]+):");
    /**
     * The keyword patterns below use \b word boundaries, and Java treats underscore as a word
     * character, so they only hit on text already run through normalizeSearchText. For example,
     * "weapon_sword" fails \bsword\b, but its normalized form "weapon sword" matches. This pattern
     * marks items kept off the market.
     */
    private static final Pattern EXCLUDED_MARKET_ITEM_PATTERN =
            Pattern.compile("\\b(template|editor|debug|test)\\b");
    private static final Pattern WEAPON_PATTERN =
            Pattern.compile("\\b(weapon|sword|axe|bow|blaster|gun|rifle|pistol|cannon|launcher|lightsaber)\\b");
    /**
     * Whole-word matching keeps overlapping words apart: "chestplate" hits this pattern but not
     * \bchest\b in FURNITURE_PATTERN.
     */
    private static final Pattern ARMOR_PATTERN =
            Pattern.compile("\\b(armor|helmet|helm|chestplate|breastplate|leggings|pants|boots|gloves|gauntlet|greaves|shield)\\b");
    private static final Pattern TOOL_PATTERN =
            Pattern.compile("\\b(tool|pickaxe|shovel|hammer|wrench|drill|builder)\\b");
    private static final Pattern CONSUMABLE_PATTERN =
            Pattern.compile("\\b(food|drink|meal|ration|potion|elixir|tonic|consumable)\\b");
    private static final Pattern DOOR_PATTERN =
            Pattern.compile("\\b(door|gate|hatch|shutter|trapdoor|portcullis)\\b");
    private static final Pattern FURNITURE_PATTERN =
            Pattern.compile("\\b(furniture|chair|stool|bench|table|desk|cabinet|shelf|bookcase|dresser|bed|sofa|couch|chest|crate|barrel|seat|storage|wardrobe|nightstand)\\b");
    /**
     * Multiword alternatives such as "small decor" depend on the separator already being collapsed
     * to one space.
     */
    private static final Pattern SMALL_DECOR_PATTERN =
            Pattern.compile("\\b(small decor|small decor item|decoration|ornament|prop|display|light|lighting|torch|lantern|lamp|candle|sconce|brazier|vase|urn|planter|pot|statue|banner|painting)\\b");
    private static final Pattern BLOCK_PATTERN =
            Pattern.compile("\\b(block|brick|beam|panel|plate|pillar|column|wall|floor|roof|stairs|half|corner|tile|pipe|plating|window|railing|fence|soil|rock|stone|building|construction|architecture|structural|masonry|trim|frame|arch|support|bracket)\\b");
    private static final Pattern RESOURCE_PATTERN =
            Pattern.compile("\\b(ore|ingot|bar|metal|material|resource|scrap|crystal|gem|wood|log|branch|leaf|plant|seed|fiber|crop|bark)\\b");
    /**
     * The rare, metal and organic sub-patterns refine a RESOURCE or MISC category into a price
     * band in resolveSuggestedPriceBandId. Within RESOURCE they are tested in that order, so a
     * "crystal" item takes the rare band before the metal or organic checks run, even though
     * RESOURCE_PATTERN also lists crystal.
     */
    private static final Pattern RARE_RESOURCE_PATTERN =
            Pattern.compile("\\b(gem|crystal|relic|artifact|legend|ancient)\\b");
    private static final Pattern METAL_RESOURCE_PATTERN =
            Pattern.compile("\\b(ore|ingot|bar|metal|steel|iron|copper|gold|silver)\\b");
    private static final Pattern ORGANIC_RESOURCE_PATTERN =
            Pattern.compile("\\b(wood|log|plank|branch|bark|leaf|plant|crop|seed|food|fiber)\\b");
    /**
     * Used only to split the BLOCK category. Ore is tested before decorative, so a "marble ore"
     * block becomes ORE_BLOCK.
     */
    private static final Pattern ORE_BLOCK_PATTERN =
            Pattern.compile("\\b(ore|gem|crystal)\\b");
    private static final Pattern DECORATIVE_BLOCK_PATTERN =
            Pattern.compile("\\b(brick|tile|marble|decor|pipe|panel|plate|beam|pillar|column|frame|trim|chalk|sandstone|fence|railing)\\b");
    private static final Pattern UTILITY_PATTERN =
            Pattern.compile("\\b(utility|device|machine|container|kit)\\b");
    /**
     * Matches the synthetic "sleep" and "usable" words that buildKeywordBlob appends for beds and
     * benches, so isBundleTrade can refuse stacks for such blocks from text alone.
     */
    private static final Pattern SLEEP_SIT_USABLE_PATTERN =
            Pattern.compile("\\b(sleep|sit|usable)\\b");
    /**
     * Normalized base ids that are too generic to identify a content pack. scoreCompatConfigMatch
     * gives them Integer.MIN_VALUE, so a config named "blocks-items" never wins just because the
     * blob contains that common word.
     */
    private static final Set<String> RESERVED_COMPAT_IDS = Set.of(
            "hytale", "vanilla", "common", "default", "item", "items", "block", "blocks", "texture",
            "textures", "model", "models", "icon", "icons", "ui", "audio", "sfx", "vfx",
            "particle", "particles", "material", "materials", "prefab", "prefabs", "entity",
            "entities", "translation", "translations", "mod", "mods", "plugin", "plugins",
            "server", "major-dungeons", "asset", "assets", "resource", "resources", "custom",
            "content", "game", "base"
    );

    /**
     * Static utility holder; it is never instantiated.
     */
    private GalacticTradeItemProfile() {
    }

    /**
     * Returns how many units one trade moves: the item's max stack for stackable building items,
     * otherwise 1. Example: a block-backed item with max stack 64 and no weapon, furniture, door,
     * decor, utility or sleep/sit/usable signal returns 64. The same item with a seat component
     * returns 1, because isSingleUnitTrade sees it as furniture. Unknown ids and items that stack
     * to 1 return 1 without building the blob.
     */
    static int resolveBundleSize(@Nonnull String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        if (item == null) {
            return 1;
        }

        int maxStackSize = resolveMaxStackSize(item);
        if (maxStackSize <= 1) {
            return 1;
        }

        String keywordBlob = buildKeywordBlob(item, itemId);
        if (isSingleBundleTrade(item, keywordBlob)) {
            return 1;
        }
        return isBundleTrade(item, keywordBlob) ? maxStackSize : 1;
    }

    /**
     * Checks only the id. Camel-case splitting works here because the raw id still has its
     * capitals, so "TestCrate" becomes "test crate" and is excluded. "Contest" is not excluded,
     * since \btest\b needs a whole word.
     */
    static boolean isMarketExcluded(@Nonnull String itemId) {
        return matches(EXCLUDED_MARKET_ITEM_PATTERN, normalizeSearchText(itemId));
    }

    /**
     * Runs the same test over the full keyword blob, so a template or debug marker in a category,
     * translation key or asset path also excludes the item. A null item falls back to the id
     * alone.
     */
    static boolean isMarketExcluded(@Nonnull String itemId, @Nullable Item item) {
        return matches(EXCLUDED_MARKET_ITEM_PATTERN, buildRegexBlob(itemId, item));
    }

    /**
     * Clamps to at least 1, so a zero or negative configured max stack still counts as a single
     * unit.
     */
    static int resolveMaxStackSize(@Nullable Item item) {
        if (item == null) {
            return 1;
        }
        return Math.max(1, item.getMaxStack());
    }

    /**
     * Weapon, armor and tool components win before any text check. Otherwise, a weapon, armor or
     * tool word anywhere in the normalized blob marks the item as one per trade; for example,
     * "pickaxe" hits TOOL_PATTERN.
     */
    static boolean isSingleBundleTrade(@Nonnull Item item, @Nonnull String keywordBlob) {
        if (item.getWeapon() != null || item.getArmor() != null || item.getTool() != null) {
            return true;
        }

        String regexBlob = normalizeSearchText(keywordBlob);
        return matches(WEAPON_PATTERN, regexBlob)
                || matches(ARMOR_PATTERN, regexBlob)
                || matches(TOOL_PATTERN, regexBlob);
    }

    /**
     * True only when nothing marks the item as single-unit or single-bundle and no furniture,
     * decor, door, utility or sleep/sit/usable word appears. In that case, a block type or a
     * building word such as "brick" or "pillar" allows stacking. An item with no block type whose
     * blob only names an ingot returns false.
     */
    static boolean isBundleTrade(@Nonnull Item item, @Nonnull String keywordBlob) {
        if (isSingleUnitTrade(item, keywordBlob) || isSingleBundleTrade(item, keywordBlob)) {
            return false;
        }

        String regexBlob = normalizeSearchText(keywordBlob);
        if (matches(FURNITURE_PATTERN, regexBlob)
                || matches(SMALL_DECOR_PATTERN, regexBlob)
                || matches(DOOR_PATTERN, regexBlob)) {
            return false;
        }

        if (matches(UTILITY_PATTERN, regexBlob)) {
            return false;
        }

        if (matches(SLEEP_SIT_USABLE_PATTERN, regexBlob)) {
            return false;
        }

        // The block check comes after every exclusion, so block-backed doors, lamps and chairs
        // still trade singly.
        if (item.hasBlockType()) {
            return true;
        }

        return matches(BLOCK_PATTERN, regexBlob);
    }

    /**
     * Purely textual test for decor words such as "lantern" or "statue" anywhere in the normalized
     * blob.
     */
    static boolean isSmallDecorTrade(@Nonnull Item item, @Nonnull String keywordBlob) {
        return matches(SMALL_DECOR_PATTERN, normalizeSearchText(keywordBlob));
    }

    /**
     * Block types with seats, beds or a bench count as furniture even when no furniture word is
     * present. A missing BlockType asset falls through to the keyword test.
     */
    static boolean isFurnitureTrade(@Nonnull Item item, @Nonnull String keywordBlob) {
        if (item.hasBlockType()) {
            BlockType blockType = BlockType.getAssetMap().getAsset(item.getBlockId());
            if (blockType != null && (blockType.getSeats() != null
                    || blockType.getBeds() != null
                    || blockType.getBench() != null)) {
                return true;
            }
        }

        String regexBlob = normalizeSearchText(keywordBlob);
        return matches(FURNITURE_PATTERN, regexBlob);
    }

    /**
     * A block whose lowercased interaction hint contains "open" as a substring is treated as a
     * door. Otherwise DOOR_PATTERN decides, so "trapdoor" and "portcullis" also count.
     */
    static boolean isDoorTrade(@Nonnull Item item, @Nonnull String keywordBlob) {
        if (item.hasBlockType()) {
            BlockType blockType = BlockType.getAssetMap().getAsset(item.getBlockId());
            if (blockType != null && containsAny(safeLower(blockType.getInteractionHint()), "open")) {
                return true;
            }
        }

        String regexBlob = normalizeSearchText(keywordBlob);
        return matches(DOOR_PATTERN, regexBlob);
    }

    /**
     * Maps the item's trade category to a price band id, refining BLOCK and RESOURCE with
     * sub-patterns; null items get GENERIC_RESOURCE. Example: an item with no block type or typed
     * component whose blob reads only "ingredient bar iron" is RESOURCE. It misses the rare
     * pattern and hits "bar" in METAL_RESOURCE_PATTERN, so it gets REFINED_MATERIAL.
     */
    @Nonnull
    static String resolveSuggestedPriceBandId(@Nonnull String itemId, @Nullable Item item) {
        if (item == null) {
            return "GENERIC_RESOURCE";
        }

        // Built before the switch because the BLOCK, RESOURCE and MISC branches refine their
        // result with it.
        String regexBlob = buildRegexBlob(itemId, item);
        return switch (determineTradeCategory(itemId, item)) {
            case WEAPON -> "WEAPON";
            case ARMOR -> "ARMOR";
            case TOOL -> "TOOL";
            case CONSUMABLE -> "CONSUMABLE";
            case DOOR_FIXTURE -> "DOOR_FIXTURE";
            case FURNITURE -> "FURNITURE";
            case SMALL_DECOR -> "SMALL_DECOR";
            case BLOCK -> {
                if (matches(ORE_BLOCK_PATTERN, regexBlob)) {
                    yield "ORE_BLOCK";
                }
                if (matches(DECORATIVE_BLOCK_PATTERN, regexBlob)) {
                    yield "DECORATIVE_BLOCK";
                }
                yield "BASIC_BLOCK";
            }
            case RESOURCE -> {
                if (matches(RARE_RESOURCE_PATTERN, regexBlob)) {
                    yield "RARE_COMPONENT";
                }
                if (matches(METAL_RESOURCE_PATTERN, regexBlob)) {
                    yield "REFINED_MATERIAL";
                }
                if (matches(ORGANIC_RESOURCE_PATTERN, regexBlob)) {
                    yield "ORGANIC_RESOURCE";
                }
                yield "GENERIC_RESOURCE";
            }
            case UTILITY -> "UTILITY";
            // Uncategorized items still get the rare band when a gem, relic or similar word
            // appears.
            case MISC -> matches(RARE_RESOURCE_PATTERN, regexBlob) ? "RARE_COMPONENT" : "GENERIC_RESOURCE";
        };
    }

    /**
     * Door, furniture and small decor items trade one at a time regardless of stack size.
     */
    static boolean isSingleUnitTrade(@Nonnull Item item, @Nonnull String keywordBlob) {
        return isDoorTrade(item, keywordBlob)
                || isFurnitureTrade(item, keywordBlob)
                || isSmallDecorTrade(item, keywordBlob);
    }

    /**
     * Identifies the mod's own items by plain substring tests, first on the lowercased id and then
     * on the keyword blob. The blob test also looks for spaced forms such as "galactic trade" in
     * the other gathered fields. A null item can only match through its id.
     */
    public static boolean isOrbisGalacticItem(@Nonnull String itemId, @Nullable Item item) {
        String itemIdLower = safeLower(itemId);
        if (itemIdLower.contains("orbisgalactic")
                || itemIdLower.contains("galactic_trade")
                || itemIdLower.contains("laser_weapon_crafter")) {
            return true;
        }

        if (item == null) {
            return false;
        }

        String keywordBlob = buildKeywordBlob(item, itemIdLower);
        return containsAny(keywordBlob, "orbisgalactic", "galactic trade", "laser weapon crafter");
    }

    /**
     * Picks the compat config whose id appears most strongly in the item's candidate text, or null
     * when none scores above zero. The two umbrella ids are skipped, so they are never returned.
     * The best score is replaced only by a strictly higher one, so ties keep the id met first in
     * the collection's iteration order.
     */
    @Nullable
    public static String resolveCompatConfigId(
            @Nonnull String itemId,
            @Nullable Item item,
            @Nonnull Collection<String> availableCompatConfigIds
    ) {
        String keywordBlob = buildCompatMatchBlob(itemId, item);
        String bestMatch = null;
        int bestScore = Integer.MIN_VALUE;

        for (String compatConfigId : availableCompatConfigIds) {
            if ("hytale-all-items".equals(compatConfigId) || "orbis-galactic-items".equals(compatConfigId)) {
                continue;
            }
            int score = scoreCompatConfigMatch(compatConfigId, keywordBlob);
            if (score > bestScore) {
                bestScore = score;
                bestMatch = compatConfigId;
            }
        }

        // Integer.MIN_VALUE marks a reserved id or no hit, and any real hit scores at least 7.
        // This check therefore also returns null for an empty collection.
        return bestScore > 0 ? bestMatch : null;
    }

    @Nonnull
    static String resolveCompatSectionName(@Nonnull String itemId, @Nullable Item item) {
        return determineTradeCategory(itemId, item).name();
    }

    /**
     * Concatenates the lowercased id, the categories with their category asset names, the sub
     * category, translation keys, model, texture and icon. For block items it adds the block
     * group, material, interaction hint and synthetic words for seat, bed and bench components.
     * Null fields add only a space. The result is left unnormalized, so callers run
     * normalizeSearchText before pattern tests.
     */
    @Nonnull
    static String buildKeywordBlob(@Nonnull Item item, @Nonnull String itemId) {
        StringBuilder builder = new StringBuilder(safeLower(itemId));

        String[] categories = item.getCategories();
        if (categories != null) {
            for (String category : categories) {
                builder.append(' ').append(safeLower(category));
                // Each known category adds its asset name and the item's sub category again, so a
                // sub category can appear several times; duplicates do not change regex results.
                appendCategoryMetadata(builder, category, item.getSubCategory());
            }
        }

        builder.append(' ').append(safeLower(item.getSubCategory()));
        builder.append(' ').append(safeLower(item.getTranslationKey()));
        builder.append(' ').append(safeLower(item.getDescriptionTranslationKey()));
        builder.append(' ').append(safeLower(item.getModel()));
        builder.append(' ').append(safeLower(item.getTexture()));
        builder.append(' ').append(safeLower(item.getIcon()));

        if (item.hasBlockType()) {
            BlockType blockType = BlockType.getAssetMap().getAsset(item.getBlockId());
            if (blockType != null) {
                builder.append(' ').append(safeLower(blockType.getGroup()));
                builder.append(' ').append(safeLower(blockType.getMaterial() == null ? null : blockType.getMaterial().name()));
                builder.append(' ').append(safeLower(blockType.getInteractionHint()));
                // These synthetic words let the text-only checks see components: "furniture" feeds
                // FURNITURE_PATTERN, while "sleep" and "usable" feed SLEEP_SIT_USABLE_PATTERN.
                builder.append(' ').append(blockType.getSeats() != null ? " seat seating furniture" : "");
                builder.append(' ').append(blockType.getBeds() != null ? " bed bedding furniture sleep" : "");
                builder.append(' ').append(blockType.getBench() != null ? " bench workstation furniture usable" : "");
            }
        }

        return builder.toString();
    }

    /**
     * Unlike the keyword blob, this text keeps underscores, hyphens and colons. That is why
     * scoreCompatConfigMatch tries hyphen, underscore, compact and spaced forms of each config id.
     */
    @Nonnull
    private static String buildCompatMatchBlob(@Nonnull String itemId, @Nullable Item item) {
        StringBuilder builder = new StringBuilder(safeLower(itemId));
        if (item == null) {
            return builder.toString();
        }

        for (String candidate : collectCompatStringCandidates(item)) {
            builder.append(' ').append(safeLower(candidate));
        }

        return builder.toString();
    }

    /**
     * Adds nothing when the category id is null or has no ItemCategory asset.
     */
    private static void appendCategoryMetadata(
            @Nonnull StringBuilder builder,
            @Nullable String categoryId,
            @Nullable String subCategoryId
    ) {
        if (categoryId == null) {
            return;
        }

        ItemCategory category = ItemCategory.getAssetMap().getAsset(categoryId);
        if (category == null) {
            return;
        }

        builder.append(' ').append(safeLower(category.getName()));

        if (subCategoryId != null) {
            builder.append(' ').append(safeLower(subCategoryId));
        }
    }

    /**
     * Plain substring search, not word-bounded, that returns on the first hit.
     */
    private static boolean containsAny(@Nonnull String haystack, @Nonnull String... needles) {
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static String safeLower(@Nullable String value) {
        // Locale.ROOT keeps lowercasing the same under any default locale, avoiding cases such as
        // the Turkish dotless i.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * LinkedHashSet drops duplicates while keeping first-seen order. addStringCandidate never adds
     * null, which List.copyOf would reject.
     */
    @Nonnull
    private static List<String> collectCompatStringCandidates(@Nonnull Item item) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        addItemCompatCandidates(candidates, item);
        return List.copyOf(candidates);
    }

    /**
     * Gathers the item's own strings, category ids, interaction map values, translated name and
     * description, and asset-info keys and tags. If a BlockType asset exists for the item, it then
     * adds the same kinds of strings from the block. Insertion order only shapes the joined text;
     * scoring uses substring tests, so order does not change the score.
     */
    private static void addItemCompatCandidates(@Nonnull LinkedHashSet<String> candidates, @Nonnull Item item) {
        addStringCandidate(candidates, item.getId());
        addStringCandidate(candidates, item.getBlockId());
        addStringCandidate(candidates, item.getTranslationKey());
        addStringCandidate(candidates, item.getDescriptionTranslationKey());
        addStringCandidate(candidates, item.getModel());
        addStringCandidate(candidates, item.getTexture());
        addStringCandidate(candidates, item.getIcon());
        addStringCandidate(candidates, item.getSubCategory());
        addStringCandidate(candidates, item.getPlayerAnimationsId());
        addStringCandidate(candidates, item.getReticleId());
        addStringCandidate(candidates, item.getSoundEventId());
        addStringCandidate(candidates, item.getDroppedItemAnimation());

        addArrayCandidates(candidates, item.getCategories());
        addMapValueCandidates(candidates, item.getInteractions());
        addMapValueCandidates(candidates, item.getInteractionVars());

        ItemTranslationProperties translationProperties = item.getTranslationProperties();
        if (translationProperties != null) {
            addStringCandidate(candidates, translationProperties.getName());
            addStringCandidate(candidates, translationProperties.getDescription());
        }

        addAssetExtraInfoCandidates(candidates, item.getData());

        // Items without a block type, or whose block id has no asset, stop after their own fields.
        if (!item.hasBlockType()) {
            return;
        }

        BlockType blockType = BlockType.getAssetMap().getAsset(item.getBlockId());
        if (blockType == null) {
            return;
        }

        addStringCandidate(candidates, blockType.getId());
        addStringCandidate(candidates, blockType.getGroup());
        addStringCandidate(candidates, blockType.getBlockListAssetId());
        addStringCandidate(candidates, blockType.getPrefabListAssetId());
        addStringCandidate(candidates, blockType.getCustomModel());
        addStringCandidate(candidates, blockType.getCustomModelAnimation());
        addStringCandidate(candidates, blockType.getTransitionTexture());
        addStringCandidate(candidates, blockType.getInteractionHint());
        addStringCandidate(candidates, blockType.getAmbientSoundEventId());
        addStringCandidate(candidates, blockType.getInteractionSoundEventId());
        addStringCandidate(candidates, blockType.getHitboxType());
        addStringCandidate(candidates, blockType.getInteractionHitboxType());
        addStringCandidate(candidates, blockType.getMaterial() == null ? null : blockType.getMaterial().name());

        addArrayCandidates(candidates, blockType.getTransitionToGroups());
        addMapValueCandidates(candidates, blockType.getInteractions());
        addAssetExtraInfoCandidates(candidates, blockType.getData());
    }

    /**
     * Walks from the given data up through each container until getContainerData returns null. At
     * every level it adds string keys, parent keys, raw tag names and all tag values.
     */
    private static void addAssetExtraInfoCandidates(
            @Nonnull LinkedHashSet<String> candidates,
            @Nullable AssetExtraInfo.Data startingData
    ) {
        AssetExtraInfo.Data data = startingData;
        while (data != null) {
            addObjectCandidate(candidates, data.getKey());
            addObjectCandidate(candidates, data.getParentKey());

            for (Map.Entry<String, String[]> entry : data.getRawTags().entrySet()) {
                addStringCandidate(candidates, entry.getKey());
                addArrayCandidates(candidates, entry.getValue());
            }

            data = data.getContainerData();
        }
    }

    /**
     * Only map values are used; the keys are ignored.
     */
    private static void addMapValueCandidates(
            @Nonnull LinkedHashSet<String> candidates,
            @Nullable Map<?, String> values
    ) {
        if (values == null) {
            return;
        }

        for (String value : values.values()) {
            addStringCandidate(candidates, value);
        }
    }

    private static void addArrayCandidates(
            @Nonnull LinkedHashSet<String> candidates,
            @Nullable String[] values
    ) {
        if (values == null) {
            return;
        }

        for (String value : values) {
            addStringCandidate(candidates, value);
        }
    }

    /**
     * Asset keys are typed as Object, and only String keys contribute.
     */
    private static void addObjectCandidate(
            @Nonnull LinkedHashSet<String> candidates,
            @Nullable Object value
    ) {
        if (value instanceof String stringValue) {
            addStringCandidate(candidates, stringValue);
        }
    }

    /**
     * Null or blank strings are dropped. A value with a leading namespace also adds the namespace
     * alone, so "ironforge:Crate_Large" contributes both the full string and "ironforge".
     */
    private static void addStringCandidate(
            @Nonnull LinkedHashSet<String> candidates,
            @Nullable String value
    ) {
        if (value == null || value.isBlank()) {
            return;
        }

        candidates.add(value);

        Matcher namespaceMatcher = LEADING_NAMESPACE_PATTERN.matcher(value);
        if (namespaceMatcher.find()) {
            candidates.add(namespaceMatcher.group(1));
        }
    }

    /**
     * Turns camel case and any non-alphanumeric run into single hyphens, lowercases, and strips
     * hyphens at both ends; for example, "IronForge_Pack" becomes "iron-forge-pack". Null or blank
     * input gives "".
     */
    @Nonnull
    private static String normalizeCompatConfigId(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String separatedCamelCase = CAMEL_CASE_BOUNDARY.matcher(value.trim()).replaceAll("$1-$2");
        return separatedCamelCase.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+", "")
                .replaceAll("-+$", "");
    }

    /**
     * Scores how strongly a config id appears in the blob. The "-items" suffix (6 characters) is
     * cut from the raw id, the rest is normalized, and reserved or empty bases get
     * Integer.MIN_VALUE. Each spelling variant found as a substring scores its length times a
     * weight from 10 down to 7, and the highest score wins. Example: "iron-forge-items" gives the
     * base "iron-forge"; a blob holding "iron_forge" scores 10 x 9 = 90, beating a "forge-items"
     * config at 5 x 10 = 50.
     */
    private static int scoreCompatConfigMatch(
            @Nonnull String compatConfigId,
            @Nonnull String keywordBlob
    ) {
        String baseId = compatConfigId.endsWith("-items")
                ? compatConfigId.substring(0, compatConfigId.length() - 6)
                : compatConfigId;
        String normalizedBaseId = normalizeCompatConfigId(baseId);
        if (normalizedBaseId.isBlank() || RESERVED_COMPAT_IDS.contains(normalizedBaseId)) {
            return Integer.MIN_VALUE;
        }

        String hyphenVariant = normalizedBaseId;
        String underscoreVariant = normalizedBaseId.replace('-', '_');
        String compactVariant = normalizedBaseId.replace("-", "");
        String spacedVariant = normalizedBaseId.replace('-', ' ');

        int score = Integer.MIN_VALUE;
        if (containsCompatToken(keywordBlob, hyphenVariant)) {
            score = Math.max(score, hyphenVariant.length() * 10);
        }
        if (containsCompatToken(keywordBlob, underscoreVariant)) {
            score = Math.max(score, underscoreVariant.length() * 9);
        }
        if (containsCompatToken(keywordBlob, compactVariant)) {
            score = Math.max(score, compactVariant.length() * 8);
        }
        if (containsCompatToken(keywordBlob, spacedVariant)) {
            score = Math.max(score, spacedVariant.length() * 7);
        }

        return score;
    }

    /**
     * The blank guard stops an empty token from matching, since every string contains the empty
     * string. The variants arrive already lowercase, so lowercasing here does not change them.
     */
    private static boolean containsCompatToken(@Nonnull String haystack, @Nonnull String token) {
        if (token.isBlank()) {
            return false;
        }
        return haystack.contains(token.toLowerCase(Locale.ROOT));
    }

    /**
     * Typed components decide first, in this order: weapon, armor, tool (including block selector
     * and builder tools), utility (glider, portal key, item container) and consumable. Only then
     * do keyword tests run. Door, furniture and decor are tested before blocks, so a block-backed
     * chair is FURNITURE. Blocks are tested before resources, so an ore that is a block becomes
     * BLOCK.
     */
    @Nonnull
    private static TradeCategory determineTradeCategory(@Nonnull String itemId, @Nullable Item item) {
        if (item == null) {
            return TradeCategory.MISC;
        }

        if (item.getWeapon() != null) {
            return TradeCategory.WEAPON;
        }
        if (item.getArmor() != null) {
            return TradeCategory.ARMOR;
        }
        if (item.getTool() != null || item.getBlockSelectorToolData() != null || item.getBuilderTool() != null) {
            return TradeCategory.TOOL;
        }
        if (item.getGlider() != null || item.getPortalKey() != null || item.getItemStackContainerConfig() != null) {
            return TradeCategory.UTILITY;
        }
        if (item.isConsumable()) {
            return TradeCategory.CONSUMABLE;
        }

        String regexBlob = buildRegexBlob(itemId, item);
        if (matches(WEAPON_PATTERN, regexBlob)) {
            return TradeCategory.WEAPON;
        }
        if (matches(ARMOR_PATTERN, regexBlob)) {
            return TradeCategory.ARMOR;
        }
        if (matches(TOOL_PATTERN, regexBlob)) {
            return TradeCategory.TOOL;
        }
        if (matches(CONSUMABLE_PATTERN, regexBlob)) {
            return TradeCategory.CONSUMABLE;
        }
        // isDoorTrade and the next two helpers normalize their input again. The blob is already
        // normalized, so the repeat leaves it unchanged.
        if (isDoorTrade(item, regexBlob)) {
            return TradeCategory.DOOR_FIXTURE;
        }
        if (isFurnitureTrade(item, regexBlob)) {
            return TradeCategory.FURNITURE;
        }
        if (isSmallDecorTrade(item, regexBlob)) {
            return TradeCategory.SMALL_DECOR;
        }
        if (item.hasBlockType() || matches(BLOCK_PATTERN, regexBlob)) {
            return TradeCategory.BLOCK;
        }
        if (matches(RESOURCE_PATTERN, regexBlob)) {
            return TradeCategory.RESOURCE;
        }
        // Utility words rank last, so a "machine" that is also a block is classed as BLOCK.
        if (matches(UTILITY_PATTERN, regexBlob)) {
            return TradeCategory.UTILITY;
        }

        return TradeCategory.MISC;
    }

    /**
     * A null item yields only the normalized id.
     */
    @Nonnull
    private static String buildRegexBlob(@Nonnull String itemId, @Nullable Item item) {
        if (item == null) {
            return normalizeSearchText(itemId);
        }

        return normalizeSearchText(buildKeywordBlob(item, itemId));
    }

    /**
     * Splits camel case with a space, lowercases with Locale.ROOT, collapses every
     * non-alphanumeric run to one space and trims. For example, "Furniture_WoodChair" becomes
     * "furniture wood chair"; null or blank input gives "".
     */
    @Nonnull
    private static String normalizeSearchText(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String separatedCamelCase = CAMEL_CASE_BOUNDARY.matcher(value).replaceAll("$1 $2");
        return separatedCamelCase.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /**
     * find() accepts a match anywhere in the text, rather than requiring the whole string to
     * match.
     */
    private static boolean matches(@Nonnull Pattern pattern, @Nonnull String haystack) {
        return pattern.matcher(haystack).find();
    }

    /**
     * The constant names double as compat section names through resolveCompatSectionName, so
     * renaming a constant changes that output.
     */
    private enum TradeCategory {
        WEAPON,
        ARMOR,
        TOOL,
        CONSUMABLE,
        DOOR_FIXTURE,
        FURNITURE,
        SMALL_DECOR,
        BLOCK,
        RESOURCE,
        UTILITY,
        MISC
    }
}
