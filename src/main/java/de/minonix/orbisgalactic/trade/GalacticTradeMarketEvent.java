/*
 * Defines a fixed catalog of market events and the per-item context they are tested against. Each
 * event has an id, display title and text, a signed percent price modifier and a predicate over a
 * Context. An event is chosen by a seeded Random, so the same seed always yields the same event,
 * or is looked up by id. Blank, "none" or unknown ids resolve to the NONE sentinel instead of
 * null. A Context precomputes a lowercase keyword blob and a suggested price band for one item.
 * Predicates test it either by keyword substring or by checking item components.
 */
package de.minonix.orbisgalactic.trade;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GalacticTradeMarketEvent {

    private static final long EVENT_RANDOM_SALT = 0x41C64E6DL;
    /**
     * Sentinel for "no event": empty texts, a zero modifier and a predicate that is always false,
     * so it matches no item and callers never need a null check.
     */
    private static final Definition NONE = event("none", "", "", 0.0d, context -> false);
    /**
     * resolveRandom picks by index, so reordering, inserting or removing entries changes which
     * event a given seed produces. Keyword matching is by substring, not whole word. Several
     * events share keywords (crystal, copper, fish, tile), so one item can match more than one
     * event.
     */
    private static final List<Definition> DEFINITIONS = List.of(
        event("furniture_shortage", "Furniture Shortage", "A galaxy-wide furniture shortage sends all furniture prices climbing.", 18.0d, Context::isFurniture),
        event("decor_boom", "Decor Craze", "Collectors are hoarding decor pieces, pushing small display items upward.", 14.0d, Context::isSmallDecor),
        event("builder_rush", "Builder Rush", "Construction crews are buying bulk materials faster than suppliers can ship them.", 12.0d, Context::isBundleTrade),
        event("roofing_boom", "Roofing Boom", "Colonies are expanding upward, and roofing materials are suddenly premium stock.", 15.0d, keyword("roof", "shingle", "tile")),
        event("mining_strike", "Mining Strike", "A labor strike in the outer mines squeezes ore and crystal supply.", 17.0d, keyword("ore", "crystal", "gem")),
        event("harvest_glut", "Harvest Glut", "Too many harvest freighters arrived at once, flooding food markets.", -12.0d, keyword("food", "crop", "seed", "fruit", "vegetable", "fish")),
        event("iron_abundance", "Iron Abundance", "Iron abundance across frontier worlds drags iron-linked prices downward.", -15.0d, keyword("iron")),
        event("copper_shortfall", "Copper Shortfall", "Copper refiners are behind schedule, and crafters are feeling it.", 13.0d, keyword("copper")),
        event("silver_selloff", "Silver Selloff", "Traders dumped silver reserves on the open market overnight.", -10.0d, keyword("silver")),
        event("gold_speculation", "Gold Speculation", "Speculators are driving up gold-linked prices on pure rumor.", 14.0d, keyword("gold")),
        event("weapon_recall", "Weapon Recall", "A major weapon recall has left combat stockpiles oversupplied.", -11.0d, Context::isWeapon),
        event("armor_contracts", "Armor Contracts", "Mercenary companies just signed fresh armor procurement contracts.", 16.0d, Context::isArmor),
        event("tool_maintenance_week", "Tool Maintenance Week", "Workshops are replacing worn tools in bulk.", 11.0d, Context::isTool),
        event("lantern_festival", "Lantern Festival", "Festival demand has emptied inventories of lamps, lanterns, and lights.", 15.0d, keyword("light", "lighting", "lamp", "lantern", "torch", "candle")),
        event("bed_bug_panic", "Bed Bug Panic", "A sanitation scare has cratered confidence in bedding and beds.", -13.0d, keyword("bed", "bedding", "mattress")),
        event("pipefitters_union", "Pipefitters' Rush", "Pipefitters are buying every fitting and conduit they can find.", 12.0d, keyword("pipe", "conduit", "valve", "bracket")),
        event("marble_mania", "Marble Mania", "Luxury builders have decided marble is the only acceptable finish.", 16.0d, keyword("marble", "column", "pillar", "trim")),
        event("woodworm_scare", "Woodworm Scare", "A woodworm outbreak has made timber goods temporarily unpopular.", -10.0d, keyword("wood", "log", "plank", "branch", "bark")),
        event("crystal_resonance", "Crystal Resonance", "Crystal resonance tech is trending, and every shard is in demand.", 17.0d, keyword("crystal", "gem")),
        event("fishermans_bounty", "Fisherman's Bounty", "Massive ocean hauls are depressing fish prices across the sector.", -9.0d, keyword("fish")),
        event("floral_fashion", "Floral Fashion", "Botanical styling is the new trend, sending plant decor upward.", 12.0d, keyword("flower", "leaf", "plant", "vine", "moss")),
        event("forge_fire", "Forge Fire", "Foundries are running hot, and refined metals are being bought aggressively.", 14.0d, keyword("ingot", "metal", "steel", "bar")),
        event("relic_hunt", "Relic Hunt", "Treasure hunters are paying absurd rates for ancient components.", 18.0d, keyword("relic", "artifact", "ancient", "legend")),
        event("shipping_delays", "Shipping Delays", "A hyperspace lane closure has made utility goods harder to source.", 11.0d, Context::isUtility),
        event("masonry_surplus", "Masonry Surplus", "Stonecutters oversupplied the market with brick and tile stock.", -9.0d, keyword("brick", "tile", "stone", "sandstone", "masonry")),
        event("battlefield_demand", "Battlefield Demand", "Frontier conflicts are draining weapon inventories again.", 15.0d, keyword("weapon", "sword", "axe", "bow", "blaster", "lightsaber")),
        event("festival_seating_shortage", "Festival Seating Shortage", "Public events are buying every bench and chair in sight.", 13.0d, keyword("chair", "bench", "stool", "seat", "seating")),
        event("canvas_revival", "Canvas Revival", "Interior designers are suddenly obsessed with wall art again.", 12.0d, keyword("painting", "banner", "canvas", "portrait")),
        event("copper_roof_fad", "Copper Roof Fad", "Copper roofing is in fashion, and builders are paying for it.", 18.0d, keyword("copper", "roof")),
        event("soil_saturation", "Soil Saturation", "Agricultural suppliers dumped excess soil and clay onto the market.", -8.0d, keyword("soil", "dirt", "clay", "loam"))
    );

    private GalacticTradeMarketEvent() {
    }

    @Nonnull
    static Definition none() {
        return NONE;
    }

    @Nonnull
    static Definition resolveRandom(long seed) {
        // A fresh Random per call makes the choice depend only on the seed, and nextInt(size) is
        // uniform over every index. NONE is not in the list, so this always returns an active
        // event.
        Random random = new Random(seed);
        return DEFINITIONS.get(random.nextInt(DEFINITIONS.size()));
    }

    @Nonnull
    static Definition resolveById(@Nullable String id) {
        // Null, blank and "none" return the sentinel without scanning the list. An id that matches
        // no definition also falls through to NONE, so a stale stored id degrades to no event
        // rather than failing.
        if (id == null || id.isBlank() || NONE.id().equals(id)) {
            return NONE;
        }
        for (Definition definition : DEFINITIONS) {
            if (definition.id().equals(id)) {
                return definition;
            }
        }
        return NONE;
    }

    @Nonnull
    static List<Definition> definitions() {
        // The list comes from List.of and is unmodifiable; any attempt to add or remove throws
        // UnsupportedOperationException.
        return DEFINITIONS;
    }

    @Nonnull
    private static Definition event(
        @Nonnull String id,
        @Nonnull String title,
        @Nonnull String description,
        double priceModifierPercent,
        @Nonnull Predicate<Context> predicate
    ) {
        return new Definition(id, title, description, priceModifierPercent, predicate);
    }

    @Nonnull
    private static Predicate<Context> keyword(@Nonnull String... needles) {
        // The varargs array is captured by the lambda. The predicate is true when any needle
        // occurs in the blob; e.g. keyword("roof", "shingle", "tile") matches a blob containing
        // "clay_roof_tile" on "roof".
        return context -> context.containsAny(needles);
    }

    record Definition(
        @Nonnull String id,
        @Nonnull String title,
        @Nonnull String description,
        double priceModifierPercent,
        @Nonnull Predicate<Context> predicate
    ) {
        /**
         * Activity is decided by id alone. resolveById and resolveRandom never return a listed
         * definition with id "none", so only the sentinel reports inactive.
         */
        boolean isActive() {
            return !NONE.id().equals(this.id);
        }

        boolean matches(@Nonnull Context context) {
            return this.predicate.test(context);
        }
    }

    /**
     * Built once per item so the blob and the band id are computed a single time and reused across
     * every event predicate tested against it.
     */
    static final class Context {
        private final String itemId;
        @Nullable
        private final Item item;
        @Nonnull
        private final String keywordBlob;
        @Nonnull
        private final String suggestedPriceBandId;

        Context(@Nonnull String itemId, @Nullable Item item) {
            this.itemId = itemId;
            this.item = item;
            // Without an Item only the lowercased id is searchable. With one, the profile helper
            // builds the blob from the item plus the lowercased id; both paths give a lowercase
            // blob, which containsAny relies on.
            this.keywordBlob = item == null
                ? itemId.toLowerCase(Locale.ROOT)
                : GalacticTradeItemProfile.buildKeywordBlob(item, itemId.toLowerCase(Locale.ROOT));
            // Computed even when item is null; of the methods here, only isUtility reads it.
            this.suggestedPriceBandId = GalacticTradeItemProfile.resolveSuggestedPriceBandId(itemId, item);
        }

        boolean containsAny(@Nonnull String... needles) {
            for (String needle : needles) {
                // Needles are lowercased here and the blob is already lowercase, so matching
                // ignores case; e.g. "Copper" matches a blob containing "copper_ingot".
                if (this.keywordBlob.contains(needle.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }

            return false;
        }

        /**
         * This and every other category check below return false for a null item. Events built on
         * them therefore never apply to id-only contexts, while keyword events can still match on
         * the id text.
         */
        boolean isFurniture() {
            return this.item != null && GalacticTradeItemProfile.isFurnitureTrade(this.item, this.keywordBlob);
        }

        boolean isSmallDecor() {
            return this.item != null && GalacticTradeItemProfile.isSmallDecorTrade(this.item, this.keywordBlob);
        }

        boolean isBundleTrade() {
            return this.item != null && GalacticTradeItemProfile.isBundleTrade(this.item, this.keywordBlob);
        }

        boolean isWeapon() {
            // Either a weapon component or a weapon-like keyword qualifies, so items without the
            // component can still count by name.
            return this.item != null && (this.item.getWeapon() != null || this.containsAny("weapon", "sword", "axe", "bow", "blaster", "lightsaber"));
        }

        boolean isArmor() {
            return this.item != null && (this.item.getArmor() != null || this.containsAny("armor", "helmet", "chestplate", "leggings", "boots", "gloves"));
        }

        boolean isTool() {
            return this.item != null && (this.item.getTool() != null || this.containsAny("tool", "pickaxe", "hammer", "shovel", "wrench", "builder"));
        }

        /**
         * Any one signal qualifies: a glider, a portal key, a container config, the UTILITY price
         * band, or a utility keyword.
         */
        boolean isUtility() {
            return this.item != null
                && (this.item.getGlider() != null
                || this.item.getPortalKey() != null
                || this.item.getItemStackContainerConfig() != null
                || "UTILITY".equals(this.suggestedPriceBandId)
                || this.containsAny("utility", "device", "kit", "container", "machine"));
        }

        @Nonnull
        String itemId() {
            return this.itemId;
        }
    }
}
