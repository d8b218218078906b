/*
 * Turns raw trade numbers into UI text and layout. A silver amount is split into gold and silver
 * counts, which are written into the labels and icons under one UI element. Percentage deltas and
 * large counts become short strings, and a small dead band sorts a change into up, down or flat.
 * Graph bars get anchors inset 12 on each side with a minimum height of 8. Every method is static,
 * and the only shared state is the two-decimal format.
 */
package de.minonix.orbisgalactic.ui.trading;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.text.DecimalFormat;

import javax.annotation.Nonnull;

final class GalacticTradeUiFormatter {
    /**
     * Two-decimal pattern used by formatDelta, so 1.5 prints as 1.50.
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00");

    private GalacticTradeUiFormatter() {
    }

    /**
     * The selector must name an element with #GoldCount, #GoldIcon, #SilverCount and #SilverIcon
     * children, because all four properties are set beneath it; for example, 123.4 silver shows as
     * 12 gold and 3 silver.
     */
    static void applyCurrencyDisplay(
        @Nonnull final UICommandBuilder commandBuilder,
        @Nonnull final String selector,
        final double silverValue
    ) {
        final CurrencyParts parts = splitCurrency(silverValue);

        commandBuilder.set(selector + " #GoldCount.Text", Integer.toString(parts.gold()));
        commandBuilder.set(selector + " #GoldIcon.ItemId", GalacticTradeInventoryHelper.GOLD_CREDIT_ITEM_ID);
        commandBuilder.set(selector + " #SilverCount.Text", Integer.toString(parts.silver()));
        commandBuilder.set(selector + " #SilverIcon.ItemId", GalacticTradeInventoryHelper.SILVER_CREDIT_ITEM_ID);
    }

    @Nonnull
    static String formatDelta(final double deltaPercent) {
        // Only strictly positive values get a plus; negatives keep the formatter's minus and zero
        // has no sign, so 2.5 gives "+2.50%", -0.4 gives "-0.40%" and 0 gives "0.00%".
        final String sign = deltaPercent > 0.0 ? "+" : "";
        return sign + PERCENT_FORMAT.format(deltaPercent) + "%";
    }

    @Nonnull
    static String formatCompactCount(final int value) {
        // Tiers are plain below 1000, then K for thousands, KK for millions and M for billions, so
        // 1500 gives "1.5K" and 2000000 gives "2KK"; negative values pass the first test and print
        // in full.
        if (value < 1_000) {
            return Integer.toString(value);
        }
        if (value < 1_000_000) {
            return formatCompactWithSuffix(value / 1_000.0, "K");
        }
        if (value < 1_000_000_000) {
            return formatCompactWithSuffix(value / 1_000_000.0, "KK");
        }
        return formatCompactWithSuffix(value / 1_000_000_000.0, "M");
    }

    /**
     * Values within 0.01 of zero, bounds included, are neither positive nor negative, so isFlat
     * treats 0.005 or -0.01 as no change.
     */
    static boolean isPositive(final double value) {
        return value > 0.01;
    }

    static boolean isNegative(final double value) {
        return value < -0.01;
    }

    static boolean isFlat(final double value) {
        return !isPositive(value) && !isNegative(value);
    }

    /**
     * The bar rises from the baseline at bottomOffset, and its height is raised to at least 8 so
     * very small values still draw.
     */
    @Nonnull
    static Anchor createGraphBarUpAnchor(final int bottomOffset, final int height) {
        final Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(12));
        anchor.setRight(Value.of(12));
        anchor.setBottom(Value.of(bottomOffset));
        anchor.setHeight(Value.of(Math.max(8, height)));
        return anchor;
    }

    /**
     * Mirror of the up bar, hanging downward from topOffset with the same minimum height of 8.
     */
    @Nonnull
    static Anchor createGraphBarDownAnchor(final int topOffset, final int height) {
        final Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(12));
        anchor.setRight(Value.of(12));
        anchor.setTop(Value.of(topOffset));
        anchor.setHeight(Value.of(Math.max(8, height)));
        return anchor;
    }

    @Nonnull
    static Anchor createGraphBarFlatAnchor(final int bottomOffset, final int height) {
        final Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(12));
        anchor.setRight(Value.of(12));
        // Centres the bar on bottomOffset by subtracting half the clamped height, floored at 0:
        // offset 20 with height 4 gives height 8 and bottom 16, while offset 2 gives bottom 0.
        anchor.setBottom(Value.of(Math.max(0, bottomOffset - Math.max(8, height) / 2)));
        anchor.setHeight(Value.of(Math.max(8, height)));
        return anchor;
    }

    @Nonnull
    private static String formatCompactWithSuffix(final double value, @Nonnull final String suffix) {
        // Rounds to one decimal and drops ".0" when the result is whole within 0.001: 1.25 becomes
        // 12.5, rounds to 13 and then 1.3, giving "1.3K", while 2.0 gives "2K".
        final double rounded = Math.round(value * 10.0) / 10.0;
        if (Math.abs(rounded - Math.rint(rounded)) < 0.001) {
            return (int) Math.rint(rounded) + suffix;
        }
        return new DecimalFormat("0.0").format(rounded) + suffix;
    }

    @Nonnull
    private static CurrencyParts splitCurrency(final double silverValue) {
        // Rounds to the nearest whole silver and clamps negatives to 0, then counts ten silver as
        // one gold.
        final int totalSilver = Math.max(0, (int) Math.round(silverValue));
        return new CurrencyParts(totalSilver / 10, totalSilver % 10);
    }

    private record CurrencyParts(int gold, int silver) {
    }
}
