/*
 * Describes one compatibility rule: whether it is enabled, the name of a price band and a bundle
 * size, which the codec reads through the Lombok getters and writes through the setters. A rule
 * built by the no-arg constructor, which the codec uses, starts enabled with band
 * "GENERIC_RESOURCE" and bundle size 1.
 */
package de.minonix.orbisgalactic.config.trading;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

@Getter
public class GalacticTradeCompatRuleConfig {

    public static final BuilderCodec<GalacticTradeCompatRuleConfig> CODEC = BuilderCodec
            .builder(GalacticTradeCompatRuleConfig.class, GalacticTradeCompatRuleConfig::new)
            .addField(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                    GalacticTradeCompatRuleConfig::setEnabled,
                    GalacticTradeCompatRuleConfig::isEnabled)
            .addField(new KeyedCodec<>("PriceBand", Codec.STRING),
                    GalacticTradeCompatRuleConfig::setPriceBand,
                    GalacticTradeCompatRuleConfig::getPriceBand)
            .addField(new KeyedCodec<>("BundleSize", Codec.INTEGER),
                    GalacticTradeCompatRuleConfig::setBundleSize,
                    GalacticTradeCompatRuleConfig::getBundleSize)
            .build();

    private boolean enabled = true;
    /**
     * Same string as the fallbackBand default in GalacticTradePriceBandsConfig.
     */
    private String priceBand = "GENERIC_RESOURCE";
    private int bundleSize = 1;

    public GalacticTradeCompatRuleConfig() {
    }

    /**
     * Sets all three values at once and stores them as given, with no check on the band name or
     * the size.
     */
    public GalacticTradeCompatRuleConfig(boolean enabled, String priceBand, int bundleSize) {
        this.enabled = enabled;
        this.priceBand = priceBand;
        this.bundleSize = bundleSize;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPriceBand(String priceBand) {
        this.priceBand = priceBand;
    }

    public void setBundleSize(int bundleSize) {
        this.bundleSize = bundleSize;
    }

}
