/*
 * Checks how StorageConfig reads its JSON file: which value wins for the radius maximum, how bad
 * or unknown entries are handled, and what it writes back. Each test writes a file into its own
 * temporary game folder with load, creates a new StorageConfig, loads it, and then checks the
 * getters or the rewritten file.
 */
package prilano.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * FreshGameDir gives each test its own game folder, so the config files cannot leak between tests
 * or into TestGame.GAME_DIR.
 */
class StorageConfigTest extends FreshGameDir {
    private Path configFile() {
        return gameDir.resolve("config/daniels-storage/daniels-storage.json");
    }

    /**
     * The parent folders must exist before the file is written, and loading reads the file and
     * then rewrites it, which the tests check afterwards.
     */
    private StorageConfig load(String json) throws IOException {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), json);
        StorageConfig config = new StorageConfig();
        config.load();
        return config;
    }

    @Test
    void customRadiusMaxComesBeforeLegacyMaxRadiusThenTheDefault() throws IOException {
        // CUSTOM_RADIUS_MAX 300 wins over the legacy maxRadius 400.
        assertEquals(300, load("{\"CUSTOM_RADIUS_MAX\": 300, \"maxRadius\": 400}").getMaxRadius());
        // A CUSTOM_RADIUS_MAX of 0 is not used, so the legacy maxRadius 400 applies.
        assertEquals(400, load("{\"CUSTOM_RADIUS_MAX\": 0, \"maxRadius\": 400}").getMaxRadius());
        // A negative legacy value is not used either, leaving the default 250.
        assertEquals(250, load("{\"maxRadius\": -5}").getMaxRadius());
        // The rewritten file no longer carries the legacy key.
        assertFalse(Files.readString(configFile()).contains("maxRadius"));
    }

    @Test
    void unknownKeysAndNonPositiveValuesAreDroppedFromTheRewrittenFile() throws IOException {
        // An unknown key, an unknown block, and zero or negative values are mixed with valid ones.
        StorageConfig config = load("{\"MAX_STORAGE_SYSTEMS_PER_PLAYER\": -3, \"EXTRA\": 1, "
                + "\"RANGE\": {\"SINGLE\": {\"IRON_BLOCK\": 0, \"GOLD_BLOCK\": 20, \"STONE\": 9}}, "
                + "\"MAX_CONNECTIONS\": {\"DOUBLE\": {\"COAL_BLOCK\": -1, \"EMERALD_BLOCK\": 200}}}");
        // The value -3 comes back as 0 and is written back as 0.
        assertEquals(0, config.getMaxStorageSystemsPerPlayer());
        // A zero range for iron falls back to the default of 8, while gold's 20 is kept.
        assertEquals(8, config.getRange("IRON_BLOCK", false));
        assertEquals(20, config.getRange("GOLD_BLOCK", false));
        // An unknown block such as STONE gets a range of 1 and is not written back.
        assertEquals(1, config.getRange("STONE", false));
        // A negative connection limit for coal falls back to 7, while emerald's 200 is kept.
        assertEquals(7, config.getMaxConnections("COAL_BLOCK", true));
        assertEquals(200, config.getMaxConnections("EMERALD_BLOCK", true));
        String written = Files.readString(configFile());
        assertFalse(written.contains("STONE") || written.contains("EXTRA"), written);
        assertTrue(written.contains("\"MAX_STORAGE_SYSTEMS_PER_PLAYER\": 0"), written);
    }

    @Test
    void unreadableFileIsReplacedByDefaults() throws IOException {
        // The JSON is cut off, so even its readable ALLOW_COMMANDS false is ignored and every
        // value is a default.
        StorageConfig config = load("{\"ALLOW_COMMANDS\": false, \"RANGE\": [");
        assertTrue(config.areCommandsAllowed());
        assertEquals(8, config.getRange("IRON_BLOCK", false));
        assertTrue(Files.readString(configFile()).contains("\"ALLOW_COMMANDS\": true"));
    }

    /**
     * When both files exist, the new file is read, and the legacy one is neither used nor moved.
     */
    @Test
    void legacyFileStaysWhenTheNewFileExists() throws IOException {
        Path legacy = gameDir.resolve("config/daniels-storage.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "{\"LANGUAGE\": \"de_DE\"}");
        assertEquals("en_US", load("{\"ALLOW_COMMANDS\": true}").getLanguage());
        assertTrue(Files.exists(legacy));
    }
}
