/*
 * Holds the mod's settings in memory and stores them as pretty-printed JSON in a mod-specific
 * folder inside the config directory. load resets everything to defaults, moves a file from the
 * older top-level location if needed, then overlays the valid values from the file, loads the
 * chosen language and writes the merged result back. A successful load therefore leaves the file
 * in the current key format with every key present. Range and connection limits are kept in four
 * maps keyed by block name, split into single and double chests.
 */
package prilano.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class StorageConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = DanielsStorage.MOD_ID + ".json";
    /**
     * Used when neither CUSTOM_RADIUS_MAX nor the legacy maxRadius holds a positive value.
     */
    private static final int DEFAULT_CUSTOM_RADIUS_MAX = 250;

    private final Path path;
    private boolean allowCommands;
    private String language;
    private int customRadiusMax;
    private int maxStorageSystemsPerPlayer;
    /**
     * Insertion order from putDefaults is kept, so saved JSON lists the blocks in the same order
     * each time. Because mergeValues only updates existing keys, each map always holds exactly the
     * six default blocks.
     */
    private final Map<String, Integer> singleRanges = new LinkedHashMap<>();
    private final Map<String, Integer> doubleRanges = new LinkedHashMap<>();
    private final Map<String, Integer> singleMaxConnections = new LinkedHashMap<>();
    private final Map<String, Integer> doubleMaxConnections = new LinkedHashMap<>();

    public StorageConfig() {
        this.path = FabricLoader.getInstance().getConfigDir().resolve(DanielsStorage.MOD_ID).resolve(FILE_NAME);
        // Defaults are set at construction, so the getters return usable values even before load
        // runs.
        resetDefaults();
    }

    public void load() {
        // Resetting first makes values missing from the file fall back to defaults instead of
        // keeping those from an earlier load.
        resetDefaults();
        // Migration runs before the existence check, so a moved legacy file is read within this
        // same call.
        migrateLegacyConfig();

        if (!Files.exists(this.path)) {
            StorageLanguage.load(this.language);
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(this.path)) {
            RawConfig rawConfig = GSON.fromJson(reader, RawConfig.class);
            // Gson returns null for an empty file, which is treated like a missing file.
            if (rawConfig == null) {
                StorageLanguage.load(this.language);
                save();
                return;
            }

            // A missing ALLOW_COMMANDS key means true; only an explicit false disables commands.
            this.allowCommands = rawConfig.allowCommands == null || rawConfig.allowCommands;
            this.language = rawConfig.language == null || rawConfig.language.isBlank() ? StorageLanguage.DEFAULT_LANGUAGE : rawConfig.language;
            // Precedence is a positive CUSTOM_RADIUS_MAX, then a positive legacy maxRadius, then
            // 250. For example, a file holding only maxRadius 100 yields 100, and the following
            // save writes it back as CUSTOM_RADIUS_MAX.
            this.customRadiusMax = rawConfig.customRadiusMax != null && rawConfig.customRadiusMax > 0
                    ? rawConfig.customRadiusMax
                    : rawConfig.maxRadius != null && rawConfig.maxRadius > 0
                    ? rawConfig.maxRadius
                    : DEFAULT_CUSTOM_RADIUS_MAX;
            // A missing or negative value becomes 0.
            this.maxStorageSystemsPerPlayer = rawConfig.maxStorageSystemsPerPlayer != null && rawConfig.maxStorageSystemsPerPlayer >= 0
                    ? rawConfig.maxStorageSystemsPerPlayer
                    : 0;

            if (rawConfig.range != null) {
                mergeValues(this.singleRanges, rawConfig.range.single);
                mergeValues(this.doubleRanges, rawConfig.range.doubleChest);
            }

            if (rawConfig.maxConnections != null) {
                mergeValues(this.singleMaxConnections, rawConfig.maxConnections.single);
                mergeValues(this.doubleMaxConnections, rawConfig.maxConnections.doubleChest);
            }

            StorageLanguage.load(this.language);

            // Writing back stores the normalized values and migrated keys.
            save();
        } catch (IOException | JsonParseException e) {
            DanielsStorage.LOGGER.warn("Could not load config file {}, using defaults", this.path, e);
            // Resetting again discards anything applied from the file before the failure, and the
            // following save overwrites the unreadable file with defaults.
            resetDefaults();
            StorageLanguage.load(this.language);
            save();
        }
    }

    private void migrateLegacyConfig() {
        Path legacyPath = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // Migration only happens when the new file is absent and the old one exists, so an
        // existing file at the new location is never replaced.
        if (Files.exists(this.path) || !Files.exists(legacyPath)) {
            return;
        }

        try {
            // The subfolder must exist before the file can be moved into it.
            Files.createDirectories(this.path.getParent());
            Files.move(legacyPath, this.path);
        } catch (IOException e) {
            DanielsStorage.LOGGER.warn("Could not migrate config file from {} to {}", legacyPath, this.path, e);
        }
    }

    public void save() {
        try {
            Files.createDirectories(this.path.getParent());
            RawConfig rawConfig = new RawConfig();
            rawConfig.allowCommands = this.allowCommands;
            rawConfig.language = this.language;
            rawConfig.customRadiusMax = this.customRadiusMax;
            rawConfig.maxStorageSystemsPerPlayer = this.maxStorageSystemsPerPlayer;

            rawConfig.range = new RawProfileValues();
            rawConfig.range.single = new LinkedHashMap<>(this.singleRanges);
            rawConfig.range.doubleChest = new LinkedHashMap<>(this.doubleRanges);

            rawConfig.maxConnections = new RawProfileValues();
            rawConfig.maxConnections.single = new LinkedHashMap<>(this.singleMaxConnections);
            rawConfig.maxConnections.doubleChest = new LinkedHashMap<>(this.doubleMaxConnections);

            // A write failure is only logged, and the in-memory values stay in effect.
            try (Writer writer = Files.newBufferedWriter(this.path)) {
                GSON.toJson(rawConfig, writer);
            }
        } catch (IOException e) {
            DanielsStorage.LOGGER.error("Could not write config file {}", this.path, e);
        }
    }

    public boolean areCommandsAllowed() {
        return this.allowCommands;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Returns the largest of customRadiusMax and every single and double range, never below 1.
     * With the defaults, 250 beats the top range of 80. With CUSTOM_RADIUS_MAX set to 40, the
     * double emerald range of 80 wins.
     */
    public int getMaxRadius() {
        int configuredMax = this.customRadiusMax;
        configuredMax = Math.max(configuredMax, maxValue(this.singleRanges));
        configuredMax = Math.max(configuredMax, maxValue(this.doubleRanges));
        return configuredMax;
    }

    public int getRange(String blockKey, boolean isDoubleChest) {
        Map<String, Integer> source = isDoubleChest ? this.doubleRanges : this.singleRanges;
        Integer value = source.get(blockKey);
        // Unknown block keys return 1, as does a null or non-positive value.
        return value != null && value > 0 ? value : 1;
    }

    public int getMaxConnections(String blockKey, boolean isDoubleChest) {
        Map<String, Integer> source = isDoubleChest ? this.doubleMaxConnections : this.singleMaxConnections;
        Integer value = source.get(blockKey);
        return value != null && value > 0 ? value : 1;
    }

    public int getMaxStorageSystemsPerPlayer() {
        return this.maxStorageSystemsPerPlayer;
    }

    private void resetDefaults() {
        this.allowCommands = true;
        this.language = StorageLanguage.DEFAULT_LANGUAGE;
        this.customRadiusMax = DEFAULT_CUSTOM_RADIUS_MAX;
        this.maxStorageSystemsPerPlayer = 0;

        this.singleRanges.clear();
        this.doubleRanges.clear();
        this.singleMaxConnections.clear();
        this.doubleMaxConnections.clear();

        // Arguments are in the order coal, copper, iron, gold, diamond, emerald.
        putDefaults(this.singleRanges, 3, 5, 8, 12, 30, 50);
        putDefaults(this.doubleRanges, 5, 7, 10, 15, 50, 80);
        putDefaults(this.singleMaxConnections, 5, 7, 15, 25, 50, 100);
        putDefaults(this.doubleMaxConnections, 7, 12, 20, 30, 75, 150);
    }

    private void putDefaults(
            Map<String, Integer> target,
            int coal,
            int copper,
            int iron,
            int gold,
            int diamond,
            int emerald
    ) {
        target.put("COAL_BLOCK", coal);
        target.put("COPPER_BLOCK", copper);
        target.put("IRON_BLOCK", iron);
        target.put("GOLD_BLOCK", gold);
        target.put("DIAMOND_BLOCK", diamond);
        target.put("EMERALD_BLOCK", emerald);
    }

    private void mergeValues(Map<String, Integer> target, Map<String, Integer> configured) {
        if (configured == null) {
            return;
        }

        for (Map.Entry<String, Integer> entry : configured.entrySet()) {
            // Only keys already present are updated, so unknown block names in the file are
            // ignored and vanish on the next save. Null, zero or negative values leave the default
            // in place.
            if (target.containsKey(entry.getKey()) && entry.getValue() != null && entry.getValue() > 0) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private int maxValue(Map<String, Integer> values) {
        // Starting at 1 makes an empty map yield 1.
        int max = 1;
        for (int value : values.values()) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Mirror of the JSON layout. Boxed types let a missing key read as null, so load can tell it
     * apart from a real false or 0.
     */
    private static final class RawConfig {
        @SerializedName("ALLOW_COMMANDS")
        private Boolean allowCommands;

        @SerializedName("LANGUAGE")
        private String language;

        @SerializedName("CUSTOM_RADIUS_MAX")
        private Integer customRadiusMax;

        @SerializedName("MAX_STORAGE_SYSTEMS_PER_PLAYER")
        private Integer maxStorageSystemsPerPlayer;

        @SerializedName("RANGE")
        private RawProfileValues range;

        @SerializedName("MAX_CONNECTIONS")
        private RawProfileValues maxConnections;

        /**
         * Legacy key, read under its field name and only as a fallback for CUSTOM_RADIUS_MAX. save
         * leaves it null, and Gson omits null fields by default.
         */
        private Integer maxRadius;
    }

    private static final class RawProfileValues {
        @SerializedName("SINGLE")
        private Map<String, Integer> single;

        @SerializedName("DOUBLE")
        private Map<String, Integer> doubleChest;
    }
}
