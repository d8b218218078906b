/*
 * Sets the market event popup from the trade service's state. With trading or market events
 * disabled, the popup is hidden and its texts cleared. Otherwise it shows either the running event
 * with a countdown to its end, or a placeholder with a countdown to the next start.
 */
package de.minonix.orbisgalactic.ui.trading;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import de.minonix.orbisgalactic.trade.GalacticTradeService;

import javax.annotation.Nonnull;

final class GalacticTradeEventPopupRenderer {
    private GalacticTradeEventPopupRenderer() {
    }

    static void apply(@Nonnull UICommandBuilder commandBuilder, @Nonnull GalacticTradeService tradeService) {
        if (!tradeService.isTradingEnabled()) {
            commandBuilder.set("#MarketEventPopup.Visible", false);
            commandBuilder.set("#MarketEventTitle.Text", "");
            commandBuilder.set("#MarketEventDescription.Text", "");
            commandBuilder.set("#MarketEventTimer.Text", "");
            return;
        }

        boolean eventsEnabled = tradeService.areMarketEventsEnabled();
        boolean activeEvent = tradeService.hasCurrentMarketEvent();
        // Visibility follows the events flag alone; the texts below are filled even when no event
        // is running.
        commandBuilder.set("#MarketEventPopup.Visible", eventsEnabled);

        if (!eventsEnabled) {
            commandBuilder.set("#MarketEventTitle.Text", "");
            commandBuilder.set("#MarketEventDescription.Text", "");
            commandBuilder.set("#MarketEventTimer.Text", "");
            return;
        }

        if (activeEvent) {
            commandBuilder.set("#MarketEventTitle.Text", tradeService.getCurrentMarketEventTitle());
            commandBuilder.set("#MarketEventDescription.Text", tradeService.getCurrentMarketEventDescription());
            commandBuilder.set("#MarketEventTimer.Text",
                    "Ends in " + formatRemainingTime(tradeService.getMillisUntilCurrentMarketEventEnds()));
            return;
        }

        commandBuilder.set("#MarketEventTitle.Text", "Next Market Event");
        commandBuilder.set("#MarketEventDescription.Text", "The exchange is stable for now. Another galactic trade event is on the way.");
        commandBuilder.set("#MarketEventTimer.Text",
                "Starts in " + formatRemainingTime(tradeService.getMillisUntilNextMarketEventStarts()));
    }

    @Nonnull
    private static String formatRemainingTime(long millisRemaining) {
        // Rounds up to whole seconds and clamps negatives to zero, so 61001 ms becomes 62 s, shown
        // as "1m 02s"; minutes are not folded into hours, so 3,700,000 ms shows "61m 40s".
        long totalSeconds = Math.max(0L, (millisRemaining + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes + "m " + String.format("%02d", seconds) + "s";
    }
}
