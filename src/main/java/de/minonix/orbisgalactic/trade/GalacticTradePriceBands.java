/*
 * Keeps the silver price bands (min/max ranges keyed by a trimmed, upper-cased id) and a fallback
 * band id, both loaded from the plugin's trade config. synchronize reads the config, backfills the
 * format version, default bands and fallback, then rebuilds the in-memory map. It picks a fallback
 * that actually exists, writes that back, and saves only if something changed. resolve looks up a
 * normalized id, then the fallback band, then a built-in GENERIC_RESOURCE band, so it always
 * returns a definition. The concurrent map and volatile field let resolve run while a synchronized
 * reload replaces them.
 */
package de.minonix.orbisgalactic.trade;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.config.trading.GalacticTradePriceBandEntryConfig;
import de.minonix.orbisgalactic.config.trading.GalacticTradePriceBandsConfig;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GalacticTradePriceBands {

    private static final String DEFAULT_FALLBACK_BAND_ID = "GENERIC_RESOURCE";

    /**
     * Empty until the first synchronize. Between clear and putAll a concurrent reader may find no
     * band and drop through to the fallback or built-in path.
     */
    private final Map<String, PriceBandDefinition> priceBands = new ConcurrentHashMap<>();
    private volatile String fallbackBandId = DEFAULT_FALLBACK_BAND_ID;

    synchronized void synchronize() {
        GalacticTradePriceBandsConfig config = Main.get().getConfigManager().getGalacticTradePriceBandsConfig();
        // Missing default bands are written into the config first, so they are loaded in the same
        // pass instead of needing a second reload.
        boolean changed = ensureDefaultConfigEntries(config);
        Map<String, PriceBandDefinition> loadedBands = loadPriceBands(config);
        String resolvedFallbackBandId = resolveFallbackBandId(loadedBands, config.getFallbackBand());

        this.priceBands.clear();
        this.priceBands.putAll(loadedBands);
        this.fallbackBandId = resolvedFallbackBandId;

        // Written back only when the normalized configured value differs. E.g. "tool" normalizes
        // to TOOL and is left alone, while "MISSING", absent from the bands, becomes
        // GENERIC_RESOURCE and is stored.
        if (!resolvedFallbackBandId.equals(normalizeBandId(config.getFallbackBand()))) {
            config.setFallbackBand(resolvedFallbackBandId);
            changed = true;
        }

        if (changed) {
            Main.get().getConfigManager().saveConfigs();
        }
    }

    @Nonnull
    PriceBandDefinition resolve(@Nullable String bandId) {
        // Null or blank ids normalize to GENERIC_RESOURCE, so they resolve to that band if it is
        // loaded.
        String normalizedBandId = normalizeBandId(bandId);
        PriceBandDefinition resolvedBand = this.priceBands.get(normalizedBandId);
        if (resolvedBand != null) {
            return resolvedBand;
        }

        PriceBandDefinition fallbackBand = this.priceBands.get(this.fallbackBandId);
        if (fallbackBand != null) {
            return fallbackBand;
        }

        // Last resort when neither the requested nor the fallback band is loaded, e.g. before the
        // first synchronize. A new default map is built on every such call.
        return createDefaultBands().get(DEFAULT_FALLBACK_BAND_ID);
    }

    @Nonnull
    Set<String> getKnownBandIds() {
        // Returns a copy so callers cannot alter the live map; iteration order follows the
        // concurrent map, not config order.
        return new LinkedHashSet<>(this.priceBands.keySet());
    }

    @Nonnull
    private Map<String, PriceBandDefinition> loadPriceBands(@Nonnull GalacticTradePriceBandsConfig config) {
        Map<String, PriceBandDefinition> loadedBands = new LinkedHashMap<>();

        for (Map.Entry<String, GalacticTradePriceBandEntryConfig> entry : config.getBands().entrySet()) {
            GalacticTradePriceBandEntryConfig bandEntry = entry.getValue();
            // Null entries are skipped rather than replaced with defaults.
            if (bandEntry == null) {
                continue;
            }

            // Keys are normalized, so "tool" and "TOOL" collapse into one band, and the later
            // entry in config iteration order wins.
            PriceBandDefinition definition = new PriceBandDefinition(
                normalizeBandId(entry.getKey()),
                bandEntry.getMinSilver(),
                bandEntry.getMaxSilver()
            );
            loadedBands.put(definition.id(), definition);
        }

        // If no usable entry remains, defaults are used in memory only; this method does not write
        // them to the config.
        if (loadedBands.isEmpty()) {
            loadedBands.putAll(createDefaultBands());
        }

        return loadedBands;
    }

    @Nonnull
    private String resolveFallbackBandId(@Nonnull Map<String, PriceBandDefinition> bands, @Nullable String requestedFallbackBandId) {
        String normalizedFallbackBandId = normalizeBandId(requestedFallbackBandId);
        if (bands.containsKey(normalizedFallbackBandId)) {
            return normalizedFallbackBandId;
        }

        if (bands.containsKey(DEFAULT_FALLBACK_BAND_ID)) {
            return DEFAULT_FALLBACK_BAND_ID;
        }

        // Third choice is the alphabetically first loaded id; e.g. bands {TOOL, ARMOR} without
        // GENERIC_RESOURCE gives ARMOR.
        return bands.keySet().stream()
            .sorted(Comparator.naturalOrder())
            .findFirst()
            .orElse(DEFAULT_FALLBACK_BAND_ID);
    }

    private boolean ensureDefaultConfigEntries(@Nonnull GalacticTradePriceBandsConfig config) {
        boolean changed = false;

        if (config.getFormatVersion() != 1) {
            config.setFormatVersion(1);
            changed = true;
        }

        if (config.getBands() == null) {
            config.setBands(new LinkedHashMap<>());
            changed = true;
        }

        for (Map.Entry<String, PriceBandDefinition> entry : createDefaultBands().entrySet()) {
            // Presence is tested on normalized keys, so an existing lowercase "tool" entry counts
            // as TOOL and no duplicate is added.
            if (config.getBands().keySet().stream().noneMatch(bandId -> normalizeBandId(bandId).equals(entry.getKey()))) {
                PriceBandDefinition definition = entry.getValue();
                config.getBands().put(entry.getKey(), new GalacticTradePriceBandEntryConfig(definition.minSilver(), definition.maxSilver()));
                changed = true;
            }
        }

        if (config.getFallbackBand() == null || config.getFallbackBand().isBlank()) {
            config.setFallbackBand(DEFAULT_FALLBACK_BAND_ID);
            changed = true;
        }

        return changed;
    }

    @Nonnull
    private Map<String, PriceBandDefinition> createDefaultBands() {
        Map<String, PriceBandDefinition> defaultBands = new LinkedHashMap<>();

        defaultBands.put("SMALL_DECOR", new PriceBandDefinition("SMALL_DECOR", 8.0d, 16.0d));
        defaultBands.put("FURNITURE", new PriceBandDefinition("FURNITURE", 12.0d, 28.0d));
        defaultBands.put("DOOR_FIXTURE", new PriceBandDefinition("DOOR_FIXTURE", 14.0d, 32.0d));
        defaultBands.put("BASIC_BLOCK", new PriceBandDefinition("BASIC_BLOCK", 12.0d, 60.0d));
        defaultBands.put("DECORATIVE_BLOCK", new PriceBandDefinition("DECORATIVE_BLOCK", 40.0d, 100.0d));
        defaultBands.put("ORE_BLOCK", new PriceBandDefinition("ORE_BLOCK", 70.0d, 120.0d));
        defaultBands.put("ORGANIC_RESOURCE", new PriceBandDefinition("ORGANIC_RESOURCE", 18.0d, 72.0d));
        defaultBands.put("GENERIC_RESOURCE", new PriceBandDefinition("GENERIC_RESOURCE", 45.0d, 140.0d));
        defaultBands.put("REFINED_MATERIAL", new PriceBandDefinition("REFINED_MATERIAL", 100.0d, 260.0d));
        defaultBands.put("CONSUMABLE", new PriceBandDefinition("CONSUMABLE", 35.0d, 110.0d));
        defaultBands.put("TOOL", new PriceBandDefinition("TOOL", 180.0d, 340.0d));
        defaultBands.put("WEAPON", new PriceBandDefinition("WEAPON", 320.0d, 560.0d));
        defaultBands.put("ARMOR", new PriceBandDefinition("ARMOR", 300.0d, 520.0d));
        defaultBands.put("UTILITY", new PriceBandDefinition("UTILITY", 160.0d, 320.0d));
        defaultBands.put("RARE_COMPONENT", new PriceBandDefinition("RARE_COMPONENT", 220.0d, 480.0d));

        return defaultBands;
    }

    @Nonnull
    private String normalizeBandId(@Nullable String bandId) {
        // Blank input maps to the default id rather than an empty key; otherwise " tool " becomes
        // "TOOL".
        if (bandId == null || bandId.isBlank()) {
            return DEFAULT_FALLBACK_BAND_ID;
        }

        return bandId.trim().toUpperCase(Locale.ROOT);
    }

    record PriceBandDefinition(
        @Nonnull String id,
        double minSilver,
        double maxSilver
    ) {
        /**
         * Clamps every band to a valid range: a negative min becomes 0 and a max below min is
         * raised to min. E.g. (-5, -2) gives (0, 0) and (50, 20) gives (50, 50).
         */
        PriceBandDefinition {
            minSilver = Math.max(0.0d, minSilver);
            maxSilver = Math.max(minSilver, maxSilver);
        }

    }
}
