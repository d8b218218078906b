/*
 * Holds the blaster damage settings and the codec that reads and writes them under the keys
 * DefaultDamage and DamageMultiplier.
 */
package de.minonix.orbisgalactic.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

public class BlasterConfig {
    @Getter
    private int defaultDamage = 0;
    @Getter
    private double damageMultiplier = 1.0;

    public static BuilderCodec<BlasterConfig> CODEC;

    static {
        // The supplier creates a fresh instance, so 0 and 1.0 are its starting values; each append
        // pairs a key with a setter for decoding and the Lombok getter for encoding.
        BuilderCodec.Builder<BlasterConfig> builder = BuilderCodec.builder(BlasterConfig.class, BlasterConfig::new);

        builder.append(
                new KeyedCodec<>("DefaultDamage", Codec.INTEGER),
                (config, val) -> config.defaultDamage = val,
                BlasterConfig::getDefaultDamage
        ).add();

        builder.append(
                new KeyedCodec<>("DamageMultiplier", Codec.DOUBLE),
                (config, val) -> config.damageMultiplier = val,
                BlasterConfig::getDamageMultiplier
        ).add();

        CODEC = builder.build();
    }
}
