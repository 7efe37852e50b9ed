/*
 * Checks StorageLanguage: loading a language file by name, translating text from either the
 * English or the German side, and filling {name} placeholders. Each test runs in its own temporary
 * game folder, where loading writes the language files and keeps any file the user edited.
 */
package prilano.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StorageLanguageTest extends FreshGameDir {
    /**
     * Language files live in the languages folder under the mod's config folder in the test's game
     * folder.
     */
    private Path languageFile(String name) {
        return gameDir.resolve("config/daniels-storage/languages").resolve(name);
    }

    @Test
    void germanResolvesLegacyKeysAndFillsPlaceholders() {
        StorageLanguage.load("de_DE");
        assertEquals("[DS] Container hinzugefügt. [DS: 2] 2/5", StorageLanguage.translate(
                "[DS] Container hinzugefuegt. [DS: {index}] {count}/{max}", "index", 2, "count", 2, "max", 5));
        assertEquals("Verbindung entfernt.", StorageLanguage.translate("Connection removed."));
        // Text that is no known key still gets its placeholders filled.
        assertEquals("Not a key 7", StorageLanguage.translate("Not a key {n}", "n", 7));
    }

    @Test
    void unknownLanguageGetsATemplateCopyAndShowsEnglish() throws IOException {
        StorageLanguage.load("fr_FR");
        assertEquals("fr_FR", StorageLanguage.getLoadedLanguage());
        assertTrue(Files.readString(languageFile("fr_FR.json")).contains("\"Connection removed.\": \"[YOUR TRANSLATION]\""));
        assertEquals("[DS] Connection removed.", StorageLanguage.translate("[DS] Verbindung entfernt."));
    }

    @Test
    void userEditsAreKeptAndMissingEntriesFallBackToEnglish() throws IOException {
        StorageLanguage.load("de_DE");
        String edited = "{\"Connection removed.\": \"[DS] Weg damit.\"}";
        Files.writeString(languageFile("de_DE.json"), edited);
        StorageLanguage.load("de_DE");
        assertEquals(edited, Files.readString(languageFile("de_DE.json")));
        assertEquals("[DS] Weg damit.", StorageLanguage.translate("[DS] Verbindung entfernt."));
        assertEquals("Main chest removed.", StorageLanguage.translate("Main chest removed."));
    }

    @Test
    void pathCharactersAreStrippedFromTheLanguageName() {
        StorageLanguage.load("../de_DE");
        assertEquals("de_DE", StorageLanguage.getLoadedLanguage());
        assertFalse(Files.exists(gameDir.resolve("config/daniels-storage/de_DE.json")));
        assertEquals("Verbindung entfernt.", StorageLanguage.translate("Connection removed."));
    }
}
