/*
 * Keeps the galactic market's per-item trade rules in memory, built from the item catalog and the
 * compat configs held by the config manager. synchronize first rewrites those configs so each
 * non-excluded item has exactly one rule, in the section and config chosen for it, adding defaults
 * and clamping bundle sizes. It then reads every config entry back and resolves each item's
 * enabled flag, price band and bundle size into a map. The lookup methods read that map and fall
 * back to profile defaults or a bundle size of 1. Configs are saved only when the default pass
 * changed something.
 */
package de.minonix.orbisgalactic.trade;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.config.trading.GalacticTradeCompatConfig;
import de.minonix.orbisgalactic.config.trading.GalacticTradeCompatRuleConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GalacticTradeCatalog {
    /**
     * Keyed by item id and cleared and refilled by every synchronize call, so it only holds items
     * from the latest catalog that are not excluded.
     */
    private final Map<String, ResolvedItemRule> resolvedItemRules = new ConcurrentHashMap<>();
    /**
     * Set once the first rebuild finishes; volatile so a thread that did not run synchronize still
     * sees the write.
     */
    private volatile boolean initialized;

    synchronized void synchronize(@Nonnull Collection<Item> catalogItems) {
        List<Item> sortedItems = new ArrayList<>(catalogItems);
        // Sorting by id makes the default pass add new sections and rules to the LinkedHashMaps in
        // id order, so the saved config keeps a stable order between runs.
        sortedItems.sort(Comparator.comparing(Item::getId));

        // Must run before loadCompatEntries so that rules added here are read back in the same
        // call.
        boolean changed = ensureCompatConfigDefaults(sortedItems);

        Map<String, CatalogEntry> compatEntries = loadCompatEntries();

        resolvedItemRules.clear();
        for (Item item : sortedItems) {
            String itemId = item.getId();
            if (isConfigExcluded(itemId, item)) {
                continue;
            }

            // An item with no config entry gets the empty entry, which resolves to disabled with
            // the suggested band and bundle size.
            CatalogEntry compatEntry = compatEntries.getOrDefault(itemId, CatalogEntry.empty());
            String suggestedPriceBand = GalacticTradeItemProfile.resolveSuggestedPriceBandId(itemId, item);
            int suggestedBundleSize = GalacticTradeItemProfile.resolveBundleSize(itemId);
            int maxStackSize = GalacticTradeItemProfile.resolveMaxStackSize(item);
            // Only an explicit true enables an item; both null and false leave it disabled.
            boolean enabled = compatEntry.enabledOverride != null && compatEntry.enabledOverride;
            String resolvedPriceBand = compatEntry.priceBandOverride != null && !compatEntry.priceBandOverride.isBlank()
                    ? compatEntry.priceBandOverride
                    : suggestedPriceBand;
            // An override is clamped into 1..maxStackSize: with a max stack of 64, an override of
            // 0 becomes 1 and 100 becomes 64.
            int resolvedBundleSize = compatEntry.bundleSizeOverride != null
                    ? Math.min(maxStackSize, Math.max(1, compatEntry.bundleSizeOverride))
                    : suggestedBundleSize;

            resolvedItemRules.put(itemId, new ResolvedItemRule(enabled, resolvedPriceBand, resolvedBundleSize));
        }

        initialized = true;
        // Saving happens after the map is rebuilt, so lookups already use the new rules when the
        // save runs.
        if (changed) {
            Main.get().getConfigManager().saveConfigs();
        }
    }

    /**
     * Items with no resolved rule, including excluded ones, count as disabled.
     */
    boolean isEnabled(@Nonnull String itemId) {
        ResolvedItemRule resolvedItemRule = resolvedItemRules.get(itemId);
        return resolvedItemRule != null && resolvedItemRule.enabled();
    }

    @Nonnull
    String resolvePriceBand(@Nonnull String itemId, @Nullable Item item) {
        ResolvedItemRule resolvedItemRule = resolvedItemRules.get(itemId);
        if (resolvedItemRule != null && resolvedItemRule.priceBand() != null && !resolvedItemRule.priceBand().isBlank()) {
            return resolvedItemRule.priceBand();
        }
        return GalacticTradeItemProfile.resolveSuggestedPriceBandId(itemId, item);
    }

    /**
     * The result is always at least 1, and unknown items trade one at a time.
     */
    int resolveBundleSize(@Nonnull String itemId) {
        ResolvedItemRule resolvedItemRule = resolvedItemRules.get(itemId);
        if (resolvedItemRule != null) {
            return Math.max(1, resolvedItemRule.bundleSize());
        }
        return 1;
    }

    boolean isInitialized() {
        return this.initialized;
    }

    @Nonnull
    private Map<String, CatalogEntry> loadCompatEntries() {
        Map<String, CatalogEntry> compatEntries = new LinkedHashMap<>();
        for (GalacticTradeCompatConfig compatConfig : Main.get().getConfigManager().getGalacticTradeCompatConfigs().values()) {
            mergeEntries(compatEntries, flattenEntries(compatConfig));
        }
        return compatEntries;
    }

    private void mergeEntries(@Nonnull Map<String, CatalogEntry> target, @Nonnull Map<String, CatalogEntry> source) {
        target.putAll(source);
    }

    @Nonnull
    private Map<String, CatalogEntry> flattenEntries(@Nonnull GalacticTradeCompatConfig compatConfig) {
        Map<String, CatalogEntry> entries = new LinkedHashMap<>();
        for (Map<String, GalacticTradeCompatRuleConfig> sectionItems : compatConfig.getSections().values()) {
            for (Map.Entry<String, GalacticTradeCompatRuleConfig> entry : sectionItems.entrySet()) {
                if (isConfigExcluded(entry.getKey())) {
                    continue;
                }
                entries.put(entry.getKey(), readCatalogEntry(entry.getValue()));
            }
        }
        return entries;
    }

    @Nonnull
    private CatalogEntry readCatalogEntry(@Nullable GalacticTradeCompatRuleConfig itemRule) {
        if (itemRule == null) {
            return CatalogEntry.empty();
        }
        return new CatalogEntry(
                itemRule.isEnabled(),
                itemRule.getPriceBand(),
                itemRule.getBundleSize()
        );
    }

    /**
     * Returns true when any config was mutated, so the caller knows to save.
     */
    private boolean ensureCompatConfigDefaults(@Nonnull Collection<Item> catalogItems) {
        boolean changed = false;
        Map<String, GalacticTradeCompatConfig> compatConfigs = Main.get().getConfigManager().getGalacticTradeCompatConfigs();
        for (GalacticTradeCompatConfig compatConfig : compatConfigs.values()) {
            changed |= ensureCompatConfigInitialized(compatConfig);
        }

        for (Item item : catalogItems) {
            String itemId = item.getId();
            // An excluded item is stripped from every section of every config, so it never keeps a
            // stale rule.
            if (isConfigExcluded(itemId, item)) {
                for (GalacticTradeCompatConfig compatConfig : compatConfigs.values()) {
                    changed |= removeItemFromAllSections(compatConfig, itemId);
                }
                continue;
            }

            String compatConfigId = Main.get().getConfigManager().resolveGalacticTradeCompatConfigId(item);
            GalacticTradeCompatConfig targetConfig = Main.get().getConfigManager().getOrCreateGalacticTradeCompatConfig(compatConfigId);
            // Re-read so the loop below also covers a config that getOrCreate may just have added.
            compatConfigs = Main.get().getConfigManager().getGalacticTradeCompatConfigs();
            changed |= ensureCompatConfigInitialized(targetConfig);

            String sectionName = GalacticTradeItemProfile.resolveCompatSectionName(itemId, item);
            String priceBand = GalacticTradeItemProfile.resolveSuggestedPriceBandId(itemId, item);
            int bundleSize = GalacticTradeItemProfile.resolveBundleSize(itemId);
            String keywordBlob = GalacticTradeItemProfile.buildKeywordBlob(item, itemId);
            int maxStackSize = GalacticTradeItemProfile.resolveMaxStackSize(item);

            // In the target config the item is kept only in its chosen section; in all other
            // configs it is removed entirely.
            for (Map.Entry<String, GalacticTradeCompatConfig> compatEntry : compatConfigs.entrySet()) {
                GalacticTradeCompatConfig compatConfig = compatEntry.getValue();
                if (compatEntry.getKey().equals(compatConfigId)) {
                    changed |= removeItemFromOtherSections(compatConfig, sectionName, itemId);
                    continue;
                }
                changed |= removeItemFromAllSections(compatConfig, itemId);
            }

            Map<String, GalacticTradeCompatRuleConfig> section = targetConfig.getSections().get(sectionName);
            if (section == null) {
                section = new LinkedHashMap<>();
                targetConfig.getSections().put(sectionName, section);
                changed = true;
            }

            // A new item gets an enabled rule with the suggested band and bundle size; continue
            // skips the clamping checks because these values come from the profile.
            if (!section.containsKey(itemId)) {
                section.put(itemId, new GalacticTradeCompatRuleConfig(true, priceBand, bundleSize));
                changed = true;
                continue;
            }

            GalacticTradeCompatRuleConfig rule = section.get(itemId);
            // Existing rules keep their enabled flag and band. Only the bundle size is corrected:
            // items that trade as single bundles are forced to 1, and any other size is capped at
            // the max stack, so 96 with a max of 64 becomes 64.
            if (rule != null && rule.getBundleSize() > 1 && GalacticTradeItemProfile.isSingleBundleTrade(item, keywordBlob)) {
                rule.setBundleSize(1);
                changed = true;
                continue;
            }
            if (rule != null && rule.getBundleSize() > maxStackSize) {
                rule.setBundleSize(maxStackSize);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Forces format version 1 and supplies an empty sections map when it is missing. Either repair
     * counts as a change.
     */
    private boolean ensureCompatConfigInitialized(@Nonnull GalacticTradeCompatConfig compatConfig) {
        boolean changed = false;
        if (compatConfig.getFormatVersion() != 1) {
            compatConfig.setFormatVersion(1);
            changed = true;
        }
        if (compatConfig.getSections() == null) {
            compatConfig.setSections(new LinkedHashMap<>());
            changed = true;
        }
        return changed;
    }

    private boolean removeItemFromOtherSections(@Nonnull GalacticTradeCompatConfig compatConfig,
                                                @Nonnull String desiredSection,
                                                @Nonnull String itemId) {
        boolean removed = false;
        for (Map.Entry<String, Map<String, GalacticTradeCompatRuleConfig>> entry : compatConfig.getSections().entrySet()) {
            if (entry.getKey().equals(desiredSection)) {
                continue;
            }
            // remove returns the previous value, so non-null means the item was present in this
            // section.
            removed |= entry.getValue().remove(itemId) != null;
        }
        return removed;
    }

    private boolean removeItemFromAllSections(@Nonnull GalacticTradeCompatConfig compatConfig, @Nonnull String itemId) {
        boolean removed = false;
        for (Map<String, GalacticTradeCompatRuleConfig> section : compatConfig.getSections().values()) {
            removed |= section.remove(itemId) != null;
        }
        return removed;
    }

    private boolean isConfigExcluded(@Nonnull String itemId) {
        return GalacticTradeItemProfile.isMarketExcluded(itemId);
    }

    private boolean isConfigExcluded(@Nonnull String itemId, @Nullable Item item) {
        return GalacticTradeItemProfile.isMarketExcluded(itemId, item);
    }

    /**
     * Each null component means the config gives no override for that value.
     */
    private record CatalogEntry(@Nullable Boolean enabledOverride,
                                @Nullable String priceBandOverride,
                                @Nullable Integer bundleSizeOverride) {
        @Nonnull
        private static CatalogEntry empty() {
            return new CatalogEntry(null, null, null);
        }
    }

    /**
     * Holds the final values used by lookups. enabled is already reduced from the nullable
     * override to a plain boolean.
     */
    private record ResolvedItemRule(boolean enabled, @Nonnull String priceBand, int bundleSize) {
    }
}
