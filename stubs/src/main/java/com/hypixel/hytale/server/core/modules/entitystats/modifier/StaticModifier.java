// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

import javax.annotation.Nonnull;

public class StaticModifier extends Modifier {
    public enum CalculationType { ADDITIVE, MULTIPLICATIVE }

    private final CalculationType calculationType;
    private final float amount;

    public StaticModifier(@Nonnull ModifierTarget target, @Nonnull CalculationType calculationType, float amount) {
        super(target);
        this.calculationType = calculationType;
        this.amount = amount;
    }

    @Nonnull
    public CalculationType getCalculationType() { return calculationType; }

    public float getAmount() { return amount; }

    @Override
    public float apply(float bound) {
        return calculationType == CalculationType.ADDITIVE ? bound + amount : bound * amount;
    }

    @Override
    public String toString() {
        return "StaticModifier[" + target + " " + calculationType + " " + amount + "]";
    }
}
