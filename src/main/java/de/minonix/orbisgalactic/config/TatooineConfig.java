/*
 * Holds the Tatooine spawn chance for Mos Eisley and builds the codec that loads and saves it.
 */
package de.minonix.orbisgalactic.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

public class TatooineConfig {
    @Getter
    private double mosEisleySpawnChance = 0.08;

    public static BuilderCodec<TatooineConfig> CODEC;

    static {
        BuilderCodec.Builder<TatooineConfig> builder = BuilderCodec.builder( TatooineConfig.class, TatooineConfig::new);

        // The value is read and written under this exact key, so stored configs must use the same
        // spelling.
        builder.append(
                new KeyedCodec<>("MosEisleySpawnChange", Codec.DOUBLE),
                (config, val) -> config.mosEisleySpawnChance = val,
                TatooineConfig::getMosEisleySpawnChance
        ).add();

        CODEC = builder.build();
    }
}
