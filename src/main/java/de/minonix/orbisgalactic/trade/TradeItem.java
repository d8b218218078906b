/*
 * Holds one tradable item's live pricing state: base, current and previous prices, a change rate,
 * an update timestamp, pending trade volume and a short price history. Price setters and history
 * entries are clamped to at least 1.0, and the history keeps only the newest nine points. Bundle
 * size is looked up on each call from the GalacticTradeService instance, and two methods give
 * percentage changes against the base and previous prices.
 */
package de.minonix.orbisgalactic.trade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;

public class TradeItem {
    /**
     * Cap on stored history points; the oldest point is dropped once the count exceeds it.
     */
    private static final int MAX_HISTORY_POINTS = 9;

    private final String itemId;
    @Getter
    private double currentPrice;
    @Getter
    private double basePrice;
    @Getter
    @Setter
    private double priceChangeRate;
    @Getter
    private double previousPrice;
    @Getter
    @Setter
    private long lastUpdateTime; // System.currentTimeMillis()
    @Getter
    @Setter
    private int pendingTradeVolume;
    /**
     * Ordered oldest first; exposed only as a read-only view and changed through recordPricePoint
     * and replacePriceHistory.
     */
    private final List<Double> priceHistory = new ArrayList<>();

    /**
     * All three prices start at basePrice as given, without the 1.0 floor the setters apply, and
     * the history is seeded with that price.
     */
    public TradeItem(@Nonnull String itemId, double basePrice) {
        this.itemId = itemId;
        this.basePrice = basePrice;
        this.currentPrice = basePrice;
        this.previousPrice = basePrice;
        this.priceChangeRate = 0.0;
        this.lastUpdateTime = System.currentTimeMillis();
        this.pendingTradeVolume = 0;
        this.priceHistory.add(basePrice);
    }

    @Nonnull
    public String getItemId() {
        return this.itemId;
    }

    /**
     * Not cached, so each call asks the service again; getTradeUnitLabel calls it up to twice.
     */
    public int getBundleSize() {
        return GalacticTradeService.getInstance().resolveBundleSize(this.itemId);
    }

    public boolean isBulkTrade() {
        return this.getBundleSize() > 1;
    }

    @Nonnull
    public String getTradeUnitLabel() {
        return this.isBulkTrade() ? "Trade Unit: Bundle x" + this.getBundleSize() : "Trade Unit: Single item";
    }

    /**
     * Values below 1.0 are raised to 1.0, for example 0.4 is stored as 1.0.
     */
    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = Math.max(1.0, currentPrice);
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = Math.max(1.0, basePrice);
    }

    public void setPreviousPrice(double previousPrice) {
        this.previousPrice = Math.max(1.0, previousPrice);
    }

    /**
     * Adds delta as given, so a negative delta lowers the volume.
     */
    public void addPendingTradeVolume(int delta) {
        this.pendingTradeVolume += delta;
    }

    /**
     * With nine points stored, adding a tenth makes the size 10, so the oldest point is removed
     * and nine remain.
     */
    public void recordPricePoint(double price) {
        this.priceHistory.add(Math.max(1.0, price));
        if (this.priceHistory.size() > MAX_HISTORY_POINTS) {
            this.priceHistory.removeFirst();
        }
    }

    /**
     * The view follows later changes to the history but throws if a caller tries to modify it.
     */
    @Nonnull
    public List<Double> getPriceHistory() {
        return Collections.unmodifiableList(this.priceHistory);
    }

    public void replacePriceHistory(@Nonnull List<Double> history) {
        this.priceHistory.clear();
        if (history.isEmpty()) {
            this.priceHistory.add(Math.max(1.0, this.currentPrice));
            return;
        }
        // Keeps only the newest points: with 12 entries startIndex is 3, so entries 3 to 11 are
        // copied; an empty input leaves one point at the current price.
        int startIndex = Math.max(0, history.size() - MAX_HISTORY_POINTS);
        for (int i = startIndex; i < history.size(); i++) {
            this.priceHistory.add(Math.max(1.0, history.get(i)));
        }
    }

    /**
     * Example: base 100 and current 125 give ((125 - 100) / 100) * 100 = 25.0.
     */
    public double getPriceChangePercentage() {
        return ((this.currentPrice - this.basePrice) / this.basePrice) * 100.0;
    }

    /**
     * Returns 0.0 for a non-positive previous price; otherwise previous 80 and current 100 give
     * 25.0.
     */
    public double getLastRefreshChangePercentage() {
        if (this.previousPrice <= 0) {
            return 0.0;
        }
        return ((this.currentPrice - this.previousPrice) / this.previousPrice) * 100.0;
    }
}
