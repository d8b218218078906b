/*
 * Holds the price bands keyed by name, a fallback band name and a format version, all loaded
 * through CODEC. BANDS_CODEC decodes each entry with the entry codec into a LinkedHashMap, so
 * bands keep the order they were read in. The codec then passes that map to setBands, which copies
 * it.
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
public class GalacticTradePriceBandsConfig {
    private static final MapCodec<GalacticTradePriceBandEntryConfig, Map<String, GalacticTradePriceBandEntryConfig>> BANDS_CODEC =
            new MapCodec<>(GalacticTradePriceBandEntryConfig.CODEC, LinkedHashMap::new);

    public static final BuilderCodec<GalacticTradePriceBandsConfig> CODEC = BuilderCodec
            .builder(GalacticTradePriceBandsConfig.class, GalacticTradePriceBandsConfig::new)
            .addField(new KeyedCodec<>("FormatVersion", Codec.INTEGER),
                    GalacticTradePriceBandsConfig::setFormatVersion,
                    GalacticTradePriceBandsConfig::getFormatVersion)
            .addField(new KeyedCodec<>("FallbackBand", Codec.STRING),
                    GalacticTradePriceBandsConfig::setFallbackBand,
                    GalacticTradePriceBandsConfig::getFallbackBand)
            .addField(new KeyedCodec<>("Bands", BANDS_CODEC),
                    GalacticTradePriceBandsConfig::setBands,
                    GalacticTradePriceBandsConfig::getBands)
            .build();

    private int formatVersion = 1;
    /**
     * Matches the default price band of GalacticTradeCompatRuleConfig. Nothing in this class
     * checks that the name is a key in bands.
     */
    private String fallbackBand = "GENERIC_RESOURCE";
    private Map<String, GalacticTradePriceBandEntryConfig> bands = new LinkedHashMap<>();

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setFallbackBand(String fallbackBand) {
        this.fallbackBand = fallbackBand;
    }

    /**
     * A null argument becomes an empty map; any other map becomes a shallow copy in the same
     * order. The entry objects are shared but the map is not, so later changes to the argument map
     * do not reach bands.
     */
    public void setBands(Map<String, GalacticTradePriceBandEntryConfig> bands) {
        this.bands = bands == null ? new LinkedHashMap<>() : new LinkedHashMap<>(bands);
    }

}
