/*
 * Holds the global settings for galactic trading: whether trading and market events are on, how
 * often the market refreshes, minimum and maximum bounds for event cooldown and event duration,
 * and the upcoming-event announcement options. The codec is put together in a static initializer.
 * Each append pairs a key with a lambda that writes the field and one that reads it, add()
 * registers that pair, and build() produces CODEC once all ten keys are in. Lombok supplies the
 * getters, and the setters serve other code, since decoding does not go through them.
 */
package de.minonix.orbisgalactic.config.trading;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import lombok.Getter;

@Getter
public class GalacticTradeConfig {
    /**
     * Assigned by the static block below during class initialization, so any code that reaches
     * this field sees the built codec.
     */
    public static BuilderCodec<GalacticTradeConfig> CODEC;

    static {
        // Kompilieren des BuilderCodecs mit regulären Lambdas
        BuilderCodec.Builder<GalacticTradeConfig> builder = BuilderCodec.builder(GalacticTradeConfig.class, GalacticTradeConfig::new);

        // These lambdas read and write the private fields directly instead of calling the setters,
        // so logic added to a setter would not run during decoding.
        builder.append(new KeyedCodec<>("GalacticTradingEnabled", Codec.BOOLEAN),
                (config, val) -> config.galacticTradingEnabled = val,
                config -> config.galacticTradingEnabled).add();

        builder.append(new KeyedCodec<>("MarketRefreshIntervalSeconds", Codec.INTEGER),
                (config, val) -> config.marketRefreshIntervalSeconds = val,
                config -> config.marketRefreshIntervalSeconds).add();

        builder.append(new KeyedCodec<>("MarketEventsEnabled", Codec.BOOLEAN),
                (config, val) -> config.marketEventsEnabled = val,
                config -> config.marketEventsEnabled).add();

        builder.append(new KeyedCodec<>("EventCooldownMinSeconds", Codec.INTEGER),
                (config, val) -> config.eventCooldownMinSeconds = val,
                config -> config.eventCooldownMinSeconds).add();

        builder.append(new KeyedCodec<>("EventCooldownMaxSeconds", Codec.INTEGER),
                (config, val) -> config.eventCooldownMaxSeconds = val,
                config -> config.eventCooldownMaxSeconds).add();

        builder.append(new KeyedCodec<>("EventDurationMinSeconds", Codec.INTEGER),
                (config, val) -> config.eventDurationMinSeconds = val,
                config -> config.eventDurationMinSeconds).add();

        builder.append(new KeyedCodec<>("EventDurationMaxSeconds", Codec.INTEGER),
                (config, val) -> config.eventDurationMaxSeconds = val,
                config -> config.eventDurationMaxSeconds).add();

        builder.append(new KeyedCodec<>("UpcomingEventAnnouncementsEnabled", Codec.BOOLEAN),
                (config, val) -> config.upcomingEventAnnouncementsEnabled = val,
                config -> config.upcomingEventAnnouncementsEnabled).add();

        builder.append(new KeyedCodec<>("UpcomingEventAnnouncementSeconds", Codec.INTEGER),
                (config, val) -> config.upcomingEventAnnouncementSeconds = val,
                config -> config.upcomingEventAnnouncementSeconds).add();

        builder.append(new KeyedCodec<>("UpcomingEventAnnouncementMessage", Codec.STRING),
                (config, val) -> config.upcomingEventAnnouncementMessage = val,
                config -> config.upcomingEventAnnouncementMessage).add();

        // Must stay after every append, because a key appended after build() would not be part of
        // CODEC.
        CODEC = builder.build();
    }

    private boolean galacticTradingEnabled = true;
    /**
     * Defaults to 180 seconds, which is one market refresh every 3 minutes.
     */
    private int marketRefreshIntervalSeconds = 180;
    private boolean marketEventsEnabled = true;
    /**
     * The cooldown bounds default to 300 and 600 seconds, or 5 to 10 minutes between events, and
     * the duration pair below defaults to 180 to 300 seconds, or 3 to 5 minutes. Each value is
     * stored as given; nothing in this class orders a minimum against its maximum.
     */
    private int eventCooldownMinSeconds = 300;
    private int eventCooldownMaxSeconds = 600;
    private int eventDurationMinSeconds = 180;
    private int eventDurationMaxSeconds = 300;
    private boolean upcomingEventAnnouncementsEnabled = true;
    /**
     * Defaults to 30 seconds for announcement timing, and is stored independently of whether
     * announcements are enabled.
     */
    private int upcomingEventAnnouncementSeconds = 30;
    /**
     * The "{time}" token is kept verbatim in this default, and nothing in this class replaces it.
     */
    private String upcomingEventAnnouncementMessage = "A galactic trading event is about to begin in {time}.";

    public void setGalacticTradingEnabled(boolean galacticTradingEnabled) {
        this.galacticTradingEnabled = galacticTradingEnabled;
    }

    public void setMarketRefreshIntervalSeconds(int marketRefreshIntervalSeconds) {
        this.marketRefreshIntervalSeconds = marketRefreshIntervalSeconds;
    }

    public void setMarketEventsEnabled(boolean marketEventsEnabled) {
        this.marketEventsEnabled = marketEventsEnabled;
    }

    public void setEventCooldownMinSeconds(int eventCooldownMinSeconds) {
        this.eventCooldownMinSeconds = eventCooldownMinSeconds;
    }

    public void setEventCooldownMaxSeconds(int eventCooldownMaxSeconds) {
        this.eventCooldownMaxSeconds = eventCooldownMaxSeconds;
    }

    public void setEventDurationMinSeconds(int eventDurationMinSeconds) {
        this.eventDurationMinSeconds = eventDurationMinSeconds;
    }

    public void setEventDurationMaxSeconds(int eventDurationMaxSeconds) {
        this.eventDurationMaxSeconds = eventDurationMaxSeconds;
    }

    public void setUpcomingEventAnnouncementsEnabled(boolean upcomingEventAnnouncementsEnabled) {
        this.upcomingEventAnnouncementsEnabled = upcomingEventAnnouncementsEnabled;
    }

    public void setUpcomingEventAnnouncementSeconds(int upcomingEventAnnouncementSeconds) {
        this.upcomingEventAnnouncementSeconds = upcomingEventAnnouncementSeconds;
    }

    public void setUpcomingEventAnnouncementMessage(String upcomingEventAnnouncementMessage) {
        this.upcomingEventAnnouncementMessage = upcomingEventAnnouncementMessage;
    }

}
