/*
 * Registers the plugin's configuration handles and hands out their current values. Each of the
 * seven fixed configs gets one handle. GalacticTrade compat configs live in an id-keyed registry
 * that the constructor fills from two built-in ids, from the .json files in the compat folder
 * under the data directory, and from the folders and archives beside that data directory. Items
 * are mapped to one of those ids, and a lookup of an unregistered id falls back to the
 * hytale-all-items handle.
 */
package de.minonix.orbisgalactic.config;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.util.Config;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.OrbisGalacticLogger;
import de.minonix.orbisgalactic.config.trading.GalacticTradeCompatConfig;
import de.minonix.orbisgalactic.config.trading.GalacticTradeConfig;
import de.minonix.orbisgalactic.config.trading.GalacticTradePriceBandsConfig;
import de.minonix.orbisgalactic.trade.GalacticTradeItemProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ConfigManager {
    /**
     * A compat config's registration name is this prefix plus its id, which is the same
     * GalacticTrade/compat path that discoverGalacticTradeCompatConfigs lists under the data
     * directory.
     */
    private static final String GALACTIC_TRADE_COMPAT_CONFIG_PREFIX = "GalacticTrade/compat/";
    /**
     * A lowercase letter or digit, then lowercase letters, digits or hyphens, then .json:
     * cool-mod-items.json passes, while cool_mod.json and cool.mod.json fail.
     */
    private static final Pattern GALACTIC_TRADE_COMPAT_FILE_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9-]*\\.json$");
    // Matches trailing version suffixes in mod names, e.g. "-1.2.3" or "_v2-beta1".
    private static final Pattern MOD_VERSION_SUFFIX_PATTERN = Pattern.compile("[-_]?v?\\d+(?:[._-]\\d+)*(?:[-_](?:alpha|beta|rc)\\d*)?$", Pattern.CASE_INSENSITIVE);
    private static final Set<String> IGNORED_GALACTIC_TRADE_COMPAT_IDS = Set.of(
            "hytale-npc-items",
            "hytale-shop-items"
    );

    private final Main plugin;
    private final Config<OrbisGalacticConfig> baseConfig;
    private final Config<TatooineConfig> tatooineConfig;
    private final Config<IlumConfig> ilumConfig;
    private final Config<BlasterConfig> blasterConfig;
    private final Config<ForceAbilityConfig> forceAbilityConfig;
    private final Config<GalacticTradeConfig> galacticTradeConfig;
    private final Config<GalacticTradePriceBandsConfig> galacticTradePriceBandsConfig;
    /**
     * Insertion-ordered, so the built-in ids come first, then ids from compat files, then ids from
     * installed mods; an id seen again keeps its first handle and position.
     */
    private final Map<String, Config<GalacticTradeCompatConfig>> galacticTradeCompatConfigs = new LinkedHashMap<>();
    /**
     * Ids already warned about, so each unregistered id is logged once.
     */
    private final Set<String> missingCompatWarningIds = new HashSet<>();

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        this.baseConfig = plugin.registerConfig("OrbisGalacticConfig", OrbisGalacticConfig.CODEC);
        this.tatooineConfig = plugin.registerConfig("TatooineConfig", TatooineConfig.CODEC);
        this.ilumConfig = plugin.registerConfig("IlumConfig", IlumConfig.CODEC);
        this.blasterConfig = plugin.registerConfig("BlasterConfig", BlasterConfig.CODEC);
        this.forceAbilityConfig = plugin.registerConfig("ForceAbilityConfig", ForceAbilityConfig.CODEC);
        this.galacticTradeConfig = plugin.registerConfig("GalacticTradeConfig", GalacticTradeConfig.CODEC);
        this.galacticTradePriceBandsConfig = plugin.registerConfig("GalacticTradePriceBandsConfig", GalacticTradePriceBandsConfig.CODEC);
        // This must be registered before any lookup, because the fallback paths of
        // getOrCreateGalacticTradeCompatConfig and resolveGalacticTradeCompatConfigId depend on
        // it.
        registerGalacticTradeCompatHandle("hytale-all-items");
        registerGalacticTradeCompatHandle("orbis-galactic-items");
        // Files are scanned before mod names, so a compat file and a mod that normalize to the
        // same id share one handle.
        discoverGalacticTradeCompatConfigs();
        registerGalacticTradeCompatConfigsFromInstalledMods();
    }

    public void saveConfigs() {
        this.baseConfig.save();
        this.tatooineConfig.save();
        this.ilumConfig.save();
        this.blasterConfig.save();
        this.forceAbilityConfig.save();
        this.galacticTradeConfig.save();
        this.galacticTradePriceBandsConfig.save();
        for (Config<GalacticTradeCompatConfig> compatConfig : this.galacticTradeCompatConfigs.values()) {
            compatConfig.save();
        }
    }

    public OrbisGalacticConfig getBaseConfig() {
        return this.baseConfig.get();
    }

    public TatooineConfig getTatooineConfig() {
        return this.tatooineConfig.get();
    }

    public IlumConfig getIlumConfig() {
        return this.ilumConfig.get();
    }

    public BlasterConfig getBlasterConfig() {
        return this.blasterConfig.get();
    }

    public ForceAbilityConfig getForceAbilityConfig() {
        return this.forceAbilityConfig.get();
    }

    public GalacticTradeConfig getGalacticTradeConfig() {
        return this.galacticTradeConfig.get();
    }

    public GalacticTradePriceBandsConfig getGalacticTradePriceBandsConfig() {
        return this.galacticTradePriceBandsConfig.get();
    }

    /**
     * Never registers anything. A known id returns its current value. Any other id returns the
     * hytale-all-items value, and the warning is logged only the first time that id is asked for,
     * because Set.add returns false for repeats.
     */
    public GalacticTradeCompatConfig getOrCreateGalacticTradeCompatConfig(String compatConfigId) {
        Config<GalacticTradeCompatConfig> compatConfig = this.galacticTradeCompatConfigs.get(compatConfigId);
        if (compatConfig != null) {
            return compatConfig.get();
        }

        if (this.missingCompatWarningIds.add(compatConfigId)) {
            OrbisGalacticLogger.get().warn("GalacticTrade compat config '" + compatConfigId + "' was not pre-registered. Falling back to hytale-all-items.");
        }
        return this.galacticTradeCompatConfigs.get("hytale-all-items").get();
    }

    /**
     * Builds a new map on each call, in registry order, with each handle's current value; changes
     * to the returned map leave the registry untouched.
     */
    public Map<String, GalacticTradeCompatConfig> getGalacticTradeCompatConfigs() {
        LinkedHashMap<String, GalacticTradeCompatConfig> configs = new LinkedHashMap<>();
        for (Map.Entry<String, Config<GalacticTradeCompatConfig>> entry : this.galacticTradeCompatConfigs.entrySet()) {
            configs.put(entry.getKey(), entry.getValue().get());
        }
        return configs;
    }

    /**
     * Items that GalacticTradeItemProfile marks as Orbis Galactic items always map to
     * orbis-galactic-items. Otherwise the profile chooses among the registered ids, and a null
     * answer maps to hytale-all-items.
     */
    public String resolveGalacticTradeCompatConfigId(Item item) {
        String itemId = item.getId();
        if (GalacticTradeItemProfile.isOrbisGalacticItem(itemId, item)) {
            return "orbis-galactic-items";
        }

        String resolved = GalacticTradeItemProfile.resolveCompatConfigId(itemId, item, this.galacticTradeCompatConfigs.keySet());
        return resolved != null ? resolved : "hytale-all-items";
    }

    /**
     * Creates the folder if needed, then registers a handle for each regular file that passes
     * isLiveCompatConfigFile, using the name without its extension as the id. An IOException is
     * only logged, and handles registered before it stay in place.
     */
    private void discoverGalacticTradeCompatConfigs() {
        Path compatDirectory = this.plugin.getDataDirectory().resolve("GalacticTrade").resolve("compat");
        try {
            Files.createDirectories(compatDirectory);
            try (Stream<Path> paths = Files.list(compatDirectory)) {
                paths
                        .filter(path -> Files.isRegularFile(path) && isLiveCompatConfigFile(path))
                        .forEach(path -> registerGalacticTradeCompatHandle(readCompatConfigId(path)));
            }
        } catch (IOException e) {
            OrbisGalacticLogger.get().warn("Failed to discover GalacticTrade compat configs: " + e.getMessage());
        }
    }

    /**
     * Treats the parent of the data directory as the mods folder, and does nothing if there is
     * none. For example, Cool_Mod-1.2.3.jar becomes Cool_Mod-1.2.3; the version pattern then
     * removes -1.2.3, and the rest becomes cool_mod, then cool-mod, and finally cool-mod-items.
     */
    private void registerGalacticTradeCompatConfigsFromInstalledMods() {
        Path pluginDataDirectory = this.plugin.getDataDirectory();
        Path modsDirectory = pluginDataDirectory.getParent();
        if (modsDirectory == null || !Files.isDirectory(modsDirectory)) {
            return;
        }

        try (Stream<Path> paths = Files.list(modsDirectory)) {
            paths.forEach(path -> {
                String compatConfigId = readInstalledModCompatConfigId(path);
                if (compatConfigId != null) {
                    registerGalacticTradeCompatHandle(compatConfigId);
                }
            });
        } catch (IOException e) {
            OrbisGalacticLogger.get().warn("Failed to discover installed mods for GalacticTrade compat configs: " + e.getMessage());
        }
    }

    /**
     * computeIfAbsent calls registerConfig only for a new id and otherwise returns the existing
     * handle.
     */
    private Config<GalacticTradeCompatConfig> registerGalacticTradeCompatHandle(String compatConfigId) {
        return this.galacticTradeCompatConfigs.computeIfAbsent(
                compatConfigId,
                id -> this.plugin.registerConfig(GALACTIC_TRADE_COMPAT_CONFIG_PREFIX + id, GalacticTradeCompatConfig.CODEC)
        );
    }

    /**
     * Drops only the last extension, so cool-mod-items.json gives cool-mod-items; a name with no
     * dot, or only a leading dot, is returned whole.
     */
    private String readCompatConfigId(Path path) {
        String fileName = path.getFileName().toString();
        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex <= 0) {
            return fileName;
        }
        return fileName.substring(0, extensionIndex);
    }

    private String readInstalledModCompatConfigId(Path path) {
        String fileName = path.getFileName().toString();
        // Folder names are used whole with no extension stripping, so a folder named my.mod
        // normalizes to my-mod-items.
        if (Files.isDirectory(path)) {
            return normalizeInstalledModCompatConfigId(fileName);
        }

        String lowerName = fileName.toLowerCase();
        // Any other file is skipped; the check is case-insensitive, so COOL.JAR counts.
        if (!lowerName.endsWith(".jar") && !lowerName.endsWith(".zip")) {
            return null;
        }

        int extensionIndex = fileName.lastIndexOf('.');
        String baseName = extensionIndex <= 0 ? fileName : fileName.substring(0, extensionIndex);
        return normalizeInstalledModCompatConfigId(baseName);
    }

    /**
     * Returns null for blank input, for this plugin's own names and for ignored ids; a name that
     * already ends in -items keeps that single ending.
     */
    private String normalizeInstalledModCompatConfigId(String rawName) {
        String normalized = rawName == null ? "" : rawName.trim();
        if (normalized.isBlank()) {
            return null;
        }

        normalized = MOD_VERSION_SUFFIX_PATTERN.matcher(normalized).replaceFirst("");
        // Each run of characters other than lowercase letters and digits becomes one hyphen, and
        // outer hyphens are trimmed, so Foo  Bar! becomes foo-bar.
        normalized = normalized.toLowerCase()
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+", "")
                .replaceAll("-+$", "");

        if (normalized.isBlank() || "minonix-orbis-galactic".equals(normalized) || "orbis-galactic-java".equals(normalized)) {
            return null;
        }
        if (normalized.endsWith("-items")) {
            return IGNORED_GALACTIC_TRADE_COMPAT_IDS.contains(normalized) ? null : normalized;
        }

        String compatId = normalized + "-items";
        return IGNORED_GALACTIC_TRADE_COMPAT_IDS.contains(compatId) ? null : compatId;
    }

    private boolean isLiveCompatConfigFile(Path path) {
        // The pattern is matched against the lowercased name, so Cool-Mod-Items.JSON passes even
        // though the id read later keeps its original case.
        String fileName = path.getFileName().toString().toLowerCase();
        if (!GALACTIC_TRADE_COMPAT_FILE_PATTERN.matcher(fileName).matches()) {
            return false;
        }

        return !fileName.contains(".invalid-");
    }
}
