/*
 * Holds one price band's silver range as a minimum and a maximum double, decoded and encoded by
 * CODEC. Both values start at 0.0 when built by the no-arg constructor, which the codec uses
 * before setting whatever fields it reads.
 */
package de.minonix.orbisgalactic.config.trading;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

@Getter
public class GalacticTradePriceBandEntryConfig {

    public static final BuilderCodec<GalacticTradePriceBandEntryConfig> CODEC = BuilderCodec
            .builder(GalacticTradePriceBandEntryConfig.class, GalacticTradePriceBandEntryConfig::new)
            .addField(new KeyedCodec<>("MinSilver", Codec.DOUBLE),
                    GalacticTradePriceBandEntryConfig::setMinSilver,
                    GalacticTradePriceBandEntryConfig::getMinSilver)
            .addField(new KeyedCodec<>("MaxSilver", Codec.DOUBLE),
                    GalacticTradePriceBandEntryConfig::setMaxSilver,
                    GalacticTradePriceBandEntryConfig::getMaxSilver)
            .build();

    private double minSilver;
    private double maxSilver;

    public GalacticTradePriceBandEntryConfig() {
    }

    public GalacticTradePriceBandEntryConfig(double minSilver, double maxSilver) {
        this.minSilver = minSilver;
        this.maxSilver = maxSilver;
    }

    /**
     * The setter is private, but the codec can still call it through the method references in
     * CODEC, because those references are created inside this class. Other code can set the range
     * only through the two-argument constructor.
     */
    private void setMinSilver(double minSilver) {
        this.minSilver = minSilver;
    }

    private void setMaxSilver(double maxSilver) {
        this.maxSilver = maxSilver;
    }

}
