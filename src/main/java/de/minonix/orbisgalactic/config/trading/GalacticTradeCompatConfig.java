/*
 * Holds trade compatibility rules as a two-level map, from section name to item key to rule, along
 * with a format version, and serializes both through CODEC. The nested map codecs decode each
 * inner map with the rule codec and then build the outer map from those, using LinkedHashMaps so
 * entries keep the order they are read in. On decode, the codec hands the sections map to
 * setSections, which always stores fresh copies rather than the maps it was given.
 */
package de.minonix.orbisgalactic.config.trading;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class GalacticTradeCompatConfig {
    /**
     * Inner level maps an item key to one rule, and each value is decoded by
     * GalacticTradeCompatRuleConfig.CODEC.
     */
    private static final MapCodec<GalacticTradeCompatRuleConfig, Map<String, GalacticTradeCompatRuleConfig>> SECTION_ITEMS_CODEC =
            new MapCodec<>(GalacticTradeCompatRuleConfig.CODEC, LinkedHashMap::new);
    private static final MapCodec<Map<String, GalacticTradeCompatRuleConfig>, Map<String, Map<String, GalacticTradeCompatRuleConfig>>> SECTIONS_CODEC =
            new MapCodec<>(SECTION_ITEMS_CODEC, LinkedHashMap::new);

    public static final BuilderCodec<GalacticTradeCompatConfig> CODEC = BuilderCodec
            .builder(GalacticTradeCompatConfig.class, GalacticTradeCompatConfig::new)
            .addField(new KeyedCodec<>("FormatVersion", Codec.INTEGER),
                    GalacticTradeCompatConfig::setFormatVersion,
                    GalacticTradeCompatConfig::getFormatVersion)
            .addField(new KeyedCodec<>("Sections", SECTIONS_CODEC),
                    GalacticTradeCompatConfig::setSections,
                    GalacticTradeCompatConfig::getSections)
            .build();

    private int formatVersion = 1;
    private Map<String, Map<String, GalacticTradeCompatRuleConfig>> sections = new LinkedHashMap<>();

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    /**
     * Copies both levels into new LinkedHashMaps in their existing order. A null argument leaves
     * an empty map, and a null inner map becomes empty, so {"ores": null} is stored as {"ores":
     * {}}. The rule objects themselves are shared, not copied.
     */
    public void setSections(Map<String, Map<String, GalacticTradeCompatRuleConfig>> sections) {
        LinkedHashMap<String, Map<String, GalacticTradeCompatRuleConfig>> normalizedSections = new LinkedHashMap<>();
        if (sections != null) {
            for (Map.Entry<String, Map<String, GalacticTradeCompatRuleConfig>> entry : sections.entrySet()) {
                normalizedSections.put(entry.getKey(),
                        entry.getValue() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(entry.getValue()));
            }
        }
        this.sections = normalizedSections;
    }

}
