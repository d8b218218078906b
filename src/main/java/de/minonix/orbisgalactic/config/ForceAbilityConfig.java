/*
 * Holds the force ability settings, a jump force multiplier and three-stage pull and push power
 * arrays, together with the codec that maps them to config keys.
 */
package de.minonix.orbisgalactic.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;

import lombok.Getter;

public class ForceAbilityConfig {
    @Getter
    private double jumpForceMultiplier = 30.0;

    @Getter
    private int[] forcePullPowersStages = new int[]{30, 60, 90};

    @Getter
    private int[] forcePushPowersStages = new int[]{30, 60, 90};

    public static BuilderCodec<ForceAbilityConfig> CODEC;


    static {
        BuilderCodec.Builder<ForceAbilityConfig> builder = BuilderCodec.builder(ForceAbilityConfig.class, ForceAbilityConfig::new);

        // The key is spelled JumpForceMultipler, and a config file has to use exactly that
        // spelling for this value to be read.
        builder.append(
                new KeyedCodec<>("JumpForceMultipler", Codec.DOUBLE),
                (config, val) -> config.jumpForceMultiplier = val,
                ForceAbilityConfig::getJumpForceMultiplier
        ).add();

        // The key is ForcePullPowerStages, with a singular Power unlike the field name, and the
        // validator demands exactly three ints, matching the defaults 30, 60, 90.
        builder.append(
                new KeyedCodec<>("ForcePullPowerStages", Codec.INT_ARRAY),
                (config, val) -> config.forcePullPowersStages = val,
                ForceAbilityConfig::getForcePullPowersStages
        )
                .addValidator(Validators.intArraySize(3))
                .add();

        // Push stages follow the same three-entry rule under ForcePushPowerStages.
        builder.append(
                new KeyedCodec<>("ForcePushPowerStages", Codec.INT_ARRAY),
                (config, val) -> config.forcePushPowersStages = val,
                ForceAbilityConfig::getForcePushPowersStages
        )
                .addValidator(Validators.intArraySize(3))
                .add();

        CODEC = builder.build();
    }
}
