/*
 * Holds the Ilum yeti cave spawn chance, default 0.85, and the codec that reads and writes it
 * under the key YetiCaveSpawnChance.
 */
package de.minonix.orbisgalactic.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

public class IlumConfig {
    @Getter
    private double yetiCaveSpawnChance = 0.85;

    public static BuilderCodec<IlumConfig> CODEC;

    static {
        // No validator is attached, so the codec performs no range check on this double.
        BuilderCodec.Builder<IlumConfig> builder = BuilderCodec.builder(IlumConfig.class, IlumConfig::new);

        builder.append(
                new KeyedCodec<>("YetiCaveSpawnChance", Codec.DOUBLE),
                (config, val) -> config.yetiCaveSpawnChance = val,
                IlumConfig::getYetiCaveSpawnChance
        ).add();

        CODEC = builder.build();
    }
}
