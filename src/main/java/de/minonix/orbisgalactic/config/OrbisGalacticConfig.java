/*
 * Holds the base ship travel duration, default 13, with the codec that reads and writes it under
 * the key ShipTravelDuration.
 */
package de.minonix.orbisgalactic.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

public class OrbisGalacticConfig {
    @Getter
    private int shipTravelDuration = 13;

    public static BuilderCodec<OrbisGalacticConfig> CODEC;

    static {
        // The builder starts from a no-arg instance, and the single append binds the integer key
        // to a field setter and the Lombok getter.
        BuilderCodec.Builder<OrbisGalacticConfig> builder = BuilderCodec.builder(OrbisGalacticConfig.class, OrbisGalacticConfig::new);

        builder.append(
                new KeyedCodec<>("ShipTravelDuration", Codec.INTEGER),
                (config, val) -> config.shipTravelDuration = val,
                OrbisGalacticConfig::getShipTravelDuration
        ).add();

        CODEC = builder.build();
    }
}
