/*
 * Loads message texts for one language from JSON files in the mod's config folder and translates
 * message keys through them, where each key is the English text itself. load moves an older
 * languages folder if needed, writes the template, German and two English files when they are
 * missing, and then reads the chosen file on top of the built-in English texts. translate calls
 * load with the default language on first use, looks up the key, falls back to English for missing
 * or untranslated entries, and fills in name/value placeholders. Every key passes through the same
 * normalization (drop a leading "[DS] ", map alternate German spellings to the English key), and
 * all shared state is guarded by the class-level synchronized methods.
 */
package prilano.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Static-only utility: the private constructor below prevents instances, and all state lives in
 * static fields read and replaced under the class lock.
 */
public final class StorageLanguage {
	/**
	 * Used when no language is given, by translate's first-use load, and as the reported language
	 * after a failed load.
	 */
	public static final String DEFAULT_LANGUAGE = "en_US";

	/**
	 * Pretty printing puts one key per line in the written files, so they can be edited by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The anonymous TypeToken subclass keeps the full generic type, so Gson reads into a
	 * LinkedHashMap (file order kept) and writes with the same declared type.
	 */
	private static final Type LANGUAGE_TYPE = new TypeToken<LinkedHashMap<String, String>>() {
	}.getType();
	/**
	 * Written with every key set to TEMPLATE_PLACEHOLDER, giving translators the full key list to
	 * copy.
	 */
	private static final String TEMPLATE_FILE = "language_template.json";
	/**
	 * Keys may arrive with this prefix; it is removed before lookup and stored texts never keep
	 * it, and translate puts it back in front of the result only when the key had it.
	 */
	private static final String MESSAGE_PREFIX = "[DS] ";
	/**
	 * A value equal to this counts as untranslated, so translate uses the English text instead of
	 * showing the marker.
	 */
	private static final String TEMPLATE_PLACEHOLDER = "[YOUR TRANSLATION]";
	/**
	 * Declared above texts on purpose: static fields initialize top to bottom, and texts copies
	 * this map.
	 */
	private static final Map<String, String> DEFAULT_TEXTS = englishTexts();
	/**
	 * Read by normalizeKey, which only runs from methods, so it is ready before any lookup.
	 */
	private static final Map<String, String> LEGACY_KEYS = legacyKeys();

	/**
	 * Starts as a copy of the English texts so lookups work even before load; load replaces the
	 * whole map rather than editing it.
	 */
	private static Map<String, String> texts = new LinkedHashMap<>(DEFAULT_TEXTS);
	private static String loadedLanguage = DEFAULT_LANGUAGE;
	/**
	 * Set to true after every load attempt, successful or not, so translate triggers at most one
	 * lazy load and never retries a failed one.
	 */
	private static boolean loaded;

	private StorageLanguage() {
	}

	/**
	 * Resolves config/<mod id>/languages, seeds missing files, reads the requested language and
	 * swaps in the new map; any read or parse failure resets to English defaults instead of
	 * throwing.
	 */
	public static synchronized void load(String language) {
		// Removes every character outside letters, digits, '_' and '-', so the name cannot leave
		// the languages folder; for example "../de_DE" becomes "de_DE".
		String safeLanguage = sanitizeLanguage(language);
		Path languagesDir = FabricLoader.getInstance().getConfigDir()
				.resolve(DanielsStorage.MOD_ID)
				.resolve("languages");
		try {
			// Must run before createDirectories: the move only happens while the new folder does
			// not exist yet, so creating it first would block the migration.
			migrateLegacyLanguages(languagesDir);
			Files.createDirectories(languagesDir);
			// Each seed file is written only if absent, so edits a user made to these files are
			// never overwritten.
			writeDefaultsIfMissing(languagesDir.resolve(TEMPLATE_FILE), templateTexts());
			writeDefaultsIfMissing(languagesDir.resolve("de_DE.json"), germanTexts());
			writeDefaultsIfMissing(languagesDir.resolve("en_US.json"), DEFAULT_TEXTS);
			// en_UK gets the same English texts as en_US.
			writeDefaultsIfMissing(languagesDir.resolve("en_UK.json"), DEFAULT_TEXTS);
			Path languagePath = languagesDir.resolve(safeLanguage + ".json");
			// An unknown language gets its own file filled with placeholders; until someone
			// translates it, translate shows English for every entry.
			if (!Files.exists(languagePath)) {
				writeDefaultsIfMissing(languagePath, templateTexts());
			}
			// texts, loadedLanguage and loaded change only after the read succeeds, so a failure
			// leaves nothing half-updated before the catch resets them.
			texts = readLanguage(languagePath);
			loadedLanguage = safeLanguage;
			loaded = true;
		} catch (IOException | JsonParseException e) {
			// Covers I/O errors and malformed JSON; after this, getLoadedLanguage reports en_US
			// even though another language was requested.
			DanielsStorage.LOGGER.warn("Could not load language {}, using defaults", safeLanguage, e);
			texts = new LinkedHashMap<>(DEFAULT_TEXTS);
			loadedLanguage = DEFAULT_LANGUAGE;
			loaded = true;
		}
	}

	/**
	 * Moves config/languages to the mod's own languages folder, but only when the old one exists
	 * and the new one does not, so an existing new folder is never replaced.
	 */
	private static void migrateLegacyLanguages(Path languagesDir) throws IOException {
		Path legacyLanguagesDir = FabricLoader.getInstance().getConfigDir().resolve("languages");
		if (!Files.exists(languagesDir) && Files.exists(legacyLanguagesDir)) {
			// Files.move does not create missing parent folders, so the mod's config folder is
			// made first; a failed move throws IOException and load falls back to defaults.
			Files.createDirectories(languagesDir.getParent());
			Files.move(legacyLanguagesDir, languagesDir);
		}
	}

	/**
	 * Returns the text for key in the loaded language with {name} placeholders filled in; unknown
	 * keys come back as the key itself, so English call-site text still shows.
	 */
	public static synchronized String translate(String key, Object... placeholders) {
		if (!loaded) {
			load(DEFAULT_LANGUAGE);
		}

		// Checked on the raw key because normalizeKey below removes the prefix.
		boolean hasMessagePrefix = key.startsWith(MESSAGE_PREFIX);
		String lookupKey = normalizeKey(key);
		String value = texts.get(lookupKey);
		// Missing entries and untranslated placeholders both fall back to English, and then to the
		// key itself; for example, in a template-only language, "Main chest removed." returns
		// "Main chest removed.".
		if (value == null || TEMPLATE_PLACEHOLDER.equals(value)) {
			value = DEFAULT_TEXTS.getOrDefault(lookupKey, lookupKey);
		}
		if (hasMessagePrefix) {
			// Stripping first keeps the prefix from doubling if a value already starts with it;
			// with de_DE loaded, "[DS] Connection removed." becomes "[DS] Verbindung entfernt.".
			value = MESSAGE_PREFIX + stripMessagePrefix(value);
		}

		// placeholders come as name/value pairs
		for (int i = 0; i + 1 < placeholders.length; i += 2) {
			// Pairs are (name, value): translate("Container added. {count}/{max}", "count", 3,
			// "max", 8) yields "Container added. 3/8"; a trailing unpaired argument is ignored
			// because of i + 1 < length, and every occurrence of a name is replaced.
			value = value.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
		}
		return value;
	}

	/**
	 * Reports the language actually in use, which is en_US after a failed load.
	 */
	public static synchronized String getLoadedLanguage() {
		return loadedLanguage;
	}

	/**
	 * Null or blank input selects the default language rather than an empty file name.
	 */
	private static String sanitizeLanguage(String language) {
		if (language == null || language.isBlank()) {
			return DEFAULT_LANGUAGE;
		}
		return language.replaceAll("[^A-Za-z0-9_-]", "");
	}

	/**
	 * Only creates a file, never replaces one, and relies on load having created the folder;
	 * values are normalized so written keys match lookup keys.
	 */
	private static void writeDefaultsIfMissing(Path path, Map<String, String> values) throws IOException {
		if (Files.exists(path)) {
			return;
		}
		// Files.newBufferedWriter writes UTF-8, so German umlauts are stored as-is;
		// newBufferedReader below reads UTF-8 too.
		try (Writer writer = Files.newBufferedWriter(path)) {
			GSON.toJson(normalizeLanguageMap(values), LANGUAGE_TYPE, writer);
		}
	}

	/**
	 * Builds the active map by starting from the English texts and overlaying the file's entries,
	 * so any key missing from the file still has English text.
	 */
	private static Map<String, String> readLanguage(Path path) throws IOException {
		LinkedHashMap<String, String> merged = normalizeLanguageMap(DEFAULT_TEXTS);
		try (Reader reader = Files.newBufferedReader(path)) {
			// Gson returns null for an empty file, which the check below treats as a file with no
			// entries.
			Map<String, String> configured = GSON.fromJson(reader, LANGUAGE_TYPE);
			if (configured != null) {
				for (Map.Entry<String, String> entry : configured.entrySet()) {
					// JSON null keys or values are skipped, so the English entry stays instead of
					// becoming null.
					if (entry.getKey() == null || entry.getValue() == null) {
						continue;
					}
					// Keys are normalized so a file written with alternate German keys still lands
					// on the English key; for example "Verbindung entfernt." overwrites
					// "Connection removed.", and when two entries normalize to the same key the
					// later one wins.
					merged.put(normalizeKey(entry.getKey()), stripMessagePrefix(entry.getValue()));
				}
			}
		}
		return merged;
	}

	/**
	 * Returns a new LinkedHashMap in source order with keys normalized and prefixes removed from
	 * values; if two source keys normalize alike, the later one wins.
	 */
	private static LinkedHashMap<String, String> normalizeLanguageMap(Map<String, String> source) {
		LinkedHashMap<String, String> normalized = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : source.entrySet()) {
			normalized.put(normalizeKey(entry.getKey()), stripMessagePrefix(entry.getValue()));
		}
		return normalized;
	}

	/**
	 * Removes the prefix first and then maps alternate spellings, so "[DS] AN" becomes "AN" and
	 * then "ON"; keys without a mapping pass through unchanged.
	 */
	private static String normalizeKey(String key) {
		String stripped = stripMessagePrefix(key);
		return LEGACY_KEYS.getOrDefault(stripped, stripped);
	}

	/**
	 * Null passes through unchanged, and only one leading prefix is removed.
	 */
	private static String stripMessagePrefix(String value) {
		if (value != null && value.startsWith(MESSAGE_PREFIX)) {
			return value.substring(MESSAGE_PREFIX.length());
		}
		return value;
	}

	/**
	 * Same keys and order as the English texts, each mapped to the placeholder marker, for the
	 * template file and for new languages.
	 */
	private static Map<String, String> templateTexts() {
		LinkedHashMap<String, String> values = new LinkedHashMap<>();
		for (String key : DEFAULT_TEXTS.keySet()) {
			values.put(key, TEMPLATE_PLACEHOLDER);
		}
		return values;
	}

	/**
	 * Every key maps to itself, because call sites pass the English text as the key; the insertion
	 * order here is the order in the written files.
	 */
	private static Map<String, String> englishTexts() {
		LinkedHashMap<String, String> values = new LinkedHashMap<>();
		values.put("Right-click the Copper main chest. A single chest needs 1 support block below it, a double chest needs 2.",
				"Right-click the Copper main chest. A single chest needs 1 support block below it, a double chest needs 2.");
		values.put("Right-click the main chest you want to remove.",
				"Right-click the main chest you want to remove.");
		values.put("Right-click the main chest to toggle the [MAIN] tag.",
				"Right-click the main chest to toggle the [MAIN] tag.");
		values.put("Right-click the marked main chest to set radius {radius}.",
				"Right-click the marked main chest to set radius {radius}.");
		values.put("Select the main chest first, then more chests or barrels.",
				"Select the main chest first, then more chests or barrels.");
		values.put("Select the main chest, then right-click linked targets to remove them.",
				"Select the main chest, then right-click linked targets to remove them.");
		values.put("Select the main chest for lookup.", "Select the main chest for lookup.");
		values.put("Brush mode ended, the main chest no longer exists.",
				"Brush mode ended, the main chest no longer exists.");
		values.put("Connection removed.", "Connection removed.");
		values.put("Support block is missing or invalid. New targets cannot be added right now.",
				"Support block is missing or invalid. New targets cannot be added right now.");
		values.put("Max connections reached: {max}", "Max connections reached: {max}");
		values.put("This container is outside the current radius.",
				"This container is outside the current radius.");
		values.put("Container added. {count}/{max}", "Container added. {count}/{max}");
		values.put("Brush mode ended.", "Brush mode ended.");
		values.put("This chest is not marked as a main chest.",
				"This chest is not marked as a main chest.");
		values.put("Brush mode active. Take the brush out of your hand to end it.",
				"Brush mode active. Take the brush out of your hand to end it.");
		values.put("Main chest must be a Copper Chest.", "Main chest must be a Copper Chest.");
		values.put("A single chest needs 1 support block below it, a double chest needs 2 matching support blocks below both halves.",
				"A single chest needs 1 support block below it, a double chest needs 2 matching support blocks below both halves.");
		values.put("You have already created {owned}/{max} storage systems.",
				"You have already created {owned}/{max} storage systems.");
		values.put("Main chest set. Radius: {radius}, max connections: {max}",
				"Main chest set. Radius: {radius}, max connections: {max}");
		values.put("Main chest removed.", "Main chest removed.");
		values.put("[MAIN] tag is now {state}.", "[MAIN] tag is now {state}.");
		values.put("ON", "ON");
		values.put("OFF", "OFF");
		values.put("Radius set: {radius}. Max connections: {max}",
				"Radius set: {radius}. Max connections: {max}");
		values.put("Add is only possible with a valid support block below the main chest.",
				"Add is only possible with a valid support block below the main chest.");
		values.put("Add mode active. Radius: {radius}, max connections: {max}. Right-click chests or barrels to connect them.",
				"Add mode active. Radius: {radius}, max connections: {max}. Right-click chests or barrels to connect them.");
		values.put("Modify mode active. Radius: {radius}, max connections: {max}. Right-click linked targets to remove them.",
				"Modify mode active. Radius: {radius}, max connections: {max}. Right-click linked targets to remove them.");
		values.put("The selected main chest no longer exists.",
				"The selected main chest no longer exists.");
		values.put("Support block is missing or invalid. Add is not possible right now.",
				"Support block is missing or invalid. Add is not possible right now.");
		values.put("That is not a supported chest or barrel.",
				"That is not a supported chest or barrel.");
		values.put("The main chest cannot be added to itself.",
				"The main chest cannot be added to itself.");
		values.put("This container is already connected.", "This container is already connected.");
		// Same as the plain "Container added." message but with an extra {index} placeholder; the
		// two are separate keys.
		values.put("Container added. [DS: {index}] {count}/{max}",
				"Container added. [DS: {index}] {count}/{max}");
		values.put("This container is not connected to the main chest.",
				"This container is not connected to the main chest.");
		values.put("Main chest is no longer valid and was unmarked.",
				"Main chest is no longer valid and was unmarked.");
		values.put("Main chest is not loaded or invalid.", "Main chest is not loaded or invalid.");
		values.put("Support block is missing or invalid. Sorting paused.",
				"Support block is missing or invalid. Sorting paused.");
		values.put("Items could not be matched.", "Items could not be matched.");
		values.put("Support block is missing or invalid. Sorting paused, the marker remains.",
				"Support block is missing or invalid. Sorting paused, the marker remains.");
		values.put("Support detected. Radius: {radius}, max connections: {max}",
				"Support detected. Radius: {radius}, max connections: {max}");
		values.put("Support changed. Radius: {radius}, max connections: {max}",
				"Support changed. Radius: {radius}, max connections: {max}");
		values.put("Warning: {count} linked targets are outside the new range.",
				"Warning: {count} linked targets are outside the new range.");
		values.put("{count}/{max} targets are connected. Some are above the new limit.",
				"{count}/{max} targets are connected. Some are above the new limit.");
		values.put("No add mode is active.", "No add mode is active.");
		values.put("Add mode stopped.", "Add mode stopped.");
		values.put("Lookup started. Linked targets will be marked for 60s.",
				"Lookup started. Linked targets will be marked for 60s.");
		values.put("No lookup is active.", "No lookup is active.");
		values.put("Lookup stopped.", "Lookup stopped.");
		values.put("Lookup ended automatically.", "Lookup ended automatically.");
		values.put("Add mode ended after 60s without a selection.",
				"Add mode ended after 60s without a selection.");
		values.put("Modify mode ended after 60s without a selection.",
				"Modify mode ended after 60s without a selection.");
		values.put("Lookup selection ended after 60s.", "Lookup selection ended after 60s.");
		values.put("Selection ended after 60s.", "Selection ended after 60s.");
		values.put("Sorting complete. Moved items: {count}", "Sorting complete. Moved items: {count}");
		values.put("Setting main chest", "Setting main chest");
		values.put("Activating brush mode", "Activating brush mode");
		// The tag text has the same value in both built-in languages.
		values.put("[MAIN]", "[MAIN]");
		return values;
	}

	/**
	 * Written to de_DE.json only when that file is missing; keys must match the English keys
	 * exactly, or readLanguage adds entries that translate never looks up.
	 */
	private static Map<String, String> germanTexts() {
		LinkedHashMap<String, String> values = new LinkedHashMap<>();
		values.put("Right-click the Copper main chest. A single chest needs 1 support block below it, a double chest needs 2.",
				"Rechtsklick auf die Copper-Main-Kiste. Single braucht 1, Double 2 Support-Blöcke darunter.");
		values.put("Right-click the main chest you want to remove.",
				"Rechtsklick auf die Main-Kiste, die entfernt werden soll.");
		values.put("Right-click the main chest to toggle the [MAIN] tag.",
				"Rechtsklick auf die Main-Kiste, um den [MAIN]-Tag an/aus zu schalten.");
		values.put("Right-click the marked main chest to set radius {radius}.",
				"Rechtsklick auf die markierte Main-Kiste für Radius {radius}.");
		values.put("Select the main chest first, then more chests or barrels.",
				"Wähle zuerst die Main-Kiste aus, dann weitere Truhen oder Barrels.");
		values.put("Select the main chest, then right-click linked targets to remove them.",
				"Wähle die Main-Kiste aus, danach kannst du verbundene Ziele per Rechtsklick entfernen.");
		values.put("Select the main chest for lookup.",
				"Wähle die Main-Kiste für den Lookup aus.");
		values.put("Brush mode ended, the main chest no longer exists.",
				"Brush-Modus beendet, Main-Kiste nicht mehr vorhanden.");
		values.put("Connection removed.", "Verbindung entfernt.");
		values.put("Support block is missing or invalid. New targets cannot be added right now.",
				"Support-Block fehlt oder ist ungültig. Neue Ziele können aktuell nicht hinzugefügt werden.");
		values.put("Max connections reached: {max}", "Max. Verbindungen erreicht: {max}");
		values.put("This container is outside the current radius.",
				"Dieser Container liegt außerhalb des aktuellen Radius.");
		values.put("Container added. {count}/{max}", "Container hinzugefügt. {count}/{max}");
		values.put("Brush mode ended.", "Brush-Modus beendet.");
		values.put("This chest is not marked as a main chest.",
				"Diese Kiste ist nicht als Main-Kiste markiert.");
		values.put("Brush mode active. Take the brush out of your hand to end it.",
				"Brush-Modus aktiv. Nimm den Brush aus der Hand, um ihn zu beenden.");
		values.put("Main chest must be a Copper Chest.",
				"Main-Kiste muss eine Copper Chest sein.");
		values.put("A single chest needs 1 support block below it, a double chest needs 2 matching support blocks below both halves.",
				"Single braucht 1 Support-Block darunter, Double 2 gleiche Support-Blöcke unter beiden Hälften.");
		values.put("You have already created {owned}/{max} storage systems.",
				"Du hast bereits {owned}/{max} Storage-Systeme erstellt.");
		values.put("Main chest set. Radius: {radius}, max connections: {max}",
				"Main-Kiste gesetzt. Radius: {radius}, max. Verbindungen: {max}");
		values.put("Main chest removed.", "Main-Kiste entfernt.");
		values.put("[MAIN] tag is now {state}.", "[MAIN]-Tag ist jetzt {state}.");
		// ON and OFF are ordinary keys, translated like any other entry.
		values.put("ON", "AN");
		values.put("OFF", "AUS");
		values.put("Radius set: {radius}. Max connections: {max}",
				"Radius gesetzt: {radius}. Max. Verbindungen: {max}");
		values.put("Add is only possible with a valid support block below the main chest.",
				"Add ist nur mit gültigem Support-Block unter der Main-Kiste möglich.");
		values.put("Add mode active. Radius: {radius}, max connections: {max}. Right-click chests or barrels to connect them.",
				"Add-Modus aktiv. Radius: {radius}, max. Verbindungen: {max}. Rechtsklick auf Truhen oder Barrels zum Verbinden.");
		values.put("Modify mode active. Radius: {radius}, max connections: {max}. Right-click linked targets to remove them.",
				"Modify-Modus aktiv. Radius: {radius}, max. Verbindungen: {max}. Rechtsklick auf verbundene Ziele zum Entfernen.");
		values.put("The selected main chest no longer exists.",
				"Die ausgewählte Main-Kiste existiert nicht mehr.");
		values.put("Support block is missing or invalid. Add is not possible right now.",
				"Support-Block fehlt oder ist ungültig. Add ist aktuell nicht möglich.");
		values.put("That is not a supported chest or barrel.",
				"Das ist keine unterstützte Truhe oder Barrel.");
		values.put("The main chest cannot be added to itself.",
				"Die Main-Kiste kann nicht zu sich selbst hinzugefügt werden.");
		values.put("This container is already connected.",
				"Dieser Container ist bereits verbunden.");
		values.put("Container added. [DS: {index}] {count}/{max}",
				"Container hinzugefügt. [DS: {index}] {count}/{max}");
		values.put("This container is not connected to the main chest.",
				"Dieser Container ist nicht mit der Main-Kiste verbunden.");
		values.put("Main chest is no longer valid and was unmarked.",
				"Main-Kiste ist nicht mehr gültig und wurde entmarkiert.");
		values.put("Main chest is not loaded or invalid.",
				"Main-Kiste nicht geladen oder ungültig.");
		values.put("Support block is missing or invalid. Sorting paused.",
				"Support-Block fehlt oder ist ungültig. Einsortieren pausiert.");
		values.put("Items could not be matched.", "Items konnten nicht zugeordnet werden.");
		values.put("Support block is missing or invalid. Sorting paused, the marker remains.",
				"Support-Block fehlt oder ist ungültig. Einsortieren pausiert, die Markierung bleibt erhalten.");
		values.put("Support detected. Radius: {radius}, max connections: {max}",
				"Support erkannt. Radius: {radius}, max. Verbindungen: {max}");
		values.put("Support changed. Radius: {radius}, max connections: {max}",
				"Support geändert. Radius: {radius}, max. Verbindungen: {max}");
		values.put("Warning: {count} linked targets are outside the new range.",
				"Achtung: {count} verbundene Ziele liegen außerhalb der neuen Range.");
		values.put("{count}/{max} targets are connected. Some are above the new limit.",
				"Es sind {count}/{max} Ziele verbunden. Einige liegen über dem neuen Limit.");
		values.put("No add mode is active.", "Es ist kein Add-Modus aktiv.");
		values.put("Add mode stopped.", "Add-Modus gestoppt.");
		values.put("Lookup started. Linked targets will be marked for 60s.",
				"Lookup gestartet. Verbundene Ziele werden 60s markiert.");
		values.put("No lookup is active.", "Es ist kein Lookup aktiv.");
		values.put("Lookup stopped.", "Lookup gestoppt.");
		values.put("Lookup ended automatically.", "Lookup automatisch beendet.");
		values.put("Add mode ended after 60s without a selection.",
				"Add-Modus wurde nach 60s ohne Auswahl beendet.");
		values.put("Modify mode ended after 60s without a selection.",
				"Modify-Modus wurde nach 60s ohne Auswahl beendet.");
		values.put("Lookup selection ended after 60s.",
				"Lookup-Auswahl wurde nach 60s beendet.");
		values.put("Selection ended after 60s.", "Auswahl wurde nach 60s beendet.");
		values.put("Sorting complete. Moved items: {count}",
				"Sortierung fertig. Verschobene Items: {count}");
		values.put("Setting main chest", "Main Chest wird gesetzt");
		values.put("Activating brush mode", "Brush-Modus wird aktiviert");
		values.put("[MAIN]", "[MAIN]");
		return values;
	}

	/**
	 * Maps alternate German keys, mostly spelled with ae/oe/ue/ss instead of umlauts, to the
	 * English key; every value must be an existing English key, or lookups through it find
	 * nothing.
	 */
	private static Map<String, String> legacyKeys() {
		LinkedHashMap<String, String> values = new LinkedHashMap<>();
		values.put("Rechtsklick auf die Copper-Main-Kiste. Single braucht 1, Double 2 Support-Bloecke darunter.",
				"Right-click the Copper main chest. A single chest needs 1 support block below it, a double chest needs 2.");
		values.put("Rechtsklick auf die Main-Kiste, die entfernt werden soll.",
				"Right-click the main chest you want to remove.");
		values.put("Rechtsklick auf die Main-Kiste, um [MAIN]-Tag an/aus zu schalten.",
				"Right-click the main chest to toggle the [MAIN] tag.");
		values.put("Rechtsklick auf die markierte Main-Kiste fuer Radius {radius}.",
				"Right-click the marked main chest to set radius {radius}.");
		values.put("Waehle zuerst die Main-Kiste aus, dann weitere Truhen oder Barrels.",
				"Select the main chest first, then more chests or barrels.");
		values.put("Waehle die Main-Kiste aus, danach kannst du verbundene Ziele per Rechtsklick entfernen.",
				"Select the main chest, then right-click linked targets to remove them.");
		values.put("Waehle die Main-Kiste fuer den Lookup aus.",
				"Select the main chest for lookup.");
		values.put("Brush-Modus beendet, Main-Kiste nicht mehr vorhanden.",
				"Brush mode ended, the main chest no longer exists.");
		values.put("Verbindung entfernt.", "Connection removed.");
		values.put("Support-Block fehlt oder ist ungueltig. Neue Ziele koennen aktuell nicht hinzugefuegt werden.",
				"Support block is missing or invalid. New targets cannot be added right now.");
		values.put("Max. Verbindungen erreicht: {max}", "Max connections reached: {max}");
		values.put("Dieser Container liegt ausserhalb des aktuellen Radius.",
				"This container is outside the current radius.");
		values.put("Container hinzugefuegt. {count}/{max}", "Container added. {count}/{max}");
		values.put("Brush-Modus beendet.", "Brush mode ended.");
		values.put("Diese Kiste ist nicht als Main-Kiste markiert.",
				"This chest is not marked as a main chest.");
		values.put("Brush-Modus aktiv. Nimm den Brush aus der Hand, um ihn zu beenden.",
				"Brush mode active. Take the brush out of your hand to end it.");
		values.put("Main-Kiste muss eine Copper Chest sein.",
				"Main chest must be a Copper Chest.");
		values.put("Single braucht 1 Support-Block darunter, Double 2 gleiche Support-Bloecke unter beiden Haelften.",
				"A single chest needs 1 support block below it, a double chest needs 2 matching support blocks below both halves.");
		values.put("Du hast bereits {owned}/{max} Storage-Systeme erstellt.",
				"You have already created {owned}/{max} storage systems.");
		values.put("Main-Kiste gesetzt. Radius: {radius}, max. Verbindungen: {max}",
				"Main chest set. Radius: {radius}, max connections: {max}");
		values.put("Main-Kiste entfernt.", "Main chest removed.");
		values.put("[MAIN]-Tag ist jetzt {state}.", "[MAIN] tag is now {state}.");
		// Short tokens are mapped too, so a file keyed by "AN" or "AUS" still sets the ON and OFF
		// texts.
		values.put("AN", "ON");
		values.put("AUS", "OFF");
		values.put("Radius gesetzt: {radius}. Max. Verbindungen: {max}",
				"Radius set: {radius}. Max connections: {max}");
		values.put("Add ist nur mit gueltigem Support-Block unter der Main-Kiste moeglich.",
				"Add is only possible with a valid support block below the main chest.");
		values.put("Add-Modus aktiv. Radius: {radius}, max. Verbindungen: {max}. Rechtsklick auf Truhen oder Barrels zum Verbinden.",
				"Add mode active. Radius: {radius}, max connections: {max}. Right-click chests or barrels to connect them.");
		values.put("Modify-Modus aktiv. Radius: {radius}, max. Verbindungen: {max}. Rechtsklick auf verbundene Ziele zum Entfernen.",
				"Modify mode active. Radius: {radius}, max connections: {max}. Right-click linked targets to remove them.");
		values.put("Die ausgewaehlte Main-Kiste existiert nicht mehr.",
				"The selected main chest no longer exists.");
		values.put("Support-Block fehlt oder ist ungueltig. Add ist aktuell nicht moeglich.",
				"Support block is missing or invalid. Add is not possible right now.");
		values.put("Das ist keine unterstuetzte Truhe oder Barrel.",
				"That is not a supported chest or barrel.");
		values.put("Die Main-Kiste kann nicht zu sich selbst hinzugefuegt werden.",
				"The main chest cannot be added to itself.");
		values.put("Dieser Container ist bereits verbunden.",
				"This container is already connected.");
		values.put("Container hinzugefuegt. [DS: {index}] {count}/{max}",
				"Container added. [DS: {index}] {count}/{max}");
		values.put("Dieser Container ist nicht mit der Main-Kiste verbunden.",
				"This container is not connected to the main chest.");
		values.put("Main-Kiste ist nicht mehr gueltig und wurde entmarkiert.",
				"Main chest is no longer valid and was unmarked.");
		values.put("Main-Kiste nicht geladen oder ungueltig.",
				"Main chest is not loaded or invalid.");
		values.put("Support-Block fehlt oder ist ungueltig. Einsortieren pausiert.",
				"Support block is missing or invalid. Sorting paused.");
		values.put("Items konnten nicht zugeordnet werden.", "Items could not be matched.");
		values.put("Support-Block fehlt oder ist ungueltig. Einsortieren pausiert, die Markierung bleibt erhalten.",
				"Support block is missing or invalid. Sorting paused, the marker remains.");
		values.put("Support erkannt. Radius: {radius}, max. Verbindungen: {max}",
				"Support detected. Radius: {radius}, max connections: {max}");
		values.put("Support geaendert. Radius: {radius}, max. Verbindungen: {max}",
				"Support changed. Radius: {radius}, max connections: {max}");
		values.put("Achtung: {count} verbundene Ziele liegen ausserhalb der neuen Range.",
				"Warning: {count} linked targets are outside the new range.");
		values.put("Es sind {count}/{max} Ziele verbunden. Einige liegen ueber dem neuen Limit.",
				"{count}/{max} targets are connected. Some are above the new limit.");
		values.put("Es ist kein Add-Modus aktiv.", "No add mode is active.");
		values.put("Add-Modus gestoppt.", "Add mode stopped.");
		values.put("Lookup gestartet. Verbundene Ziele werden 60s markiert.",
				"Lookup started. Linked targets will be marked for 60s.");
		values.put("Es ist kein Lookup aktiv.", "No lookup is active.");
		values.put("Lookup gestoppt.", "Lookup stopped.");
		values.put("Lookup automatisch beendet.", "Lookup ended automatically.");
		values.put("Add-Modus wurde nach 60s ohne Auswahl beendet.",
				"Add mode ended after 60s without a selection.");
		values.put("Modify-Modus wurde nach 60s ohne Auswahl beendet.",
				"Modify mode ended after 60s without a selection.");
		values.put("Lookup-Auswahl wurde nach 60s beendet.",
				"Lookup selection ended after 60s.");
		values.put("Auswahl wurde nach 60s beendet.", "Selection ended after 60s.");
		values.put("Sortierung fertig. Verschobene Items: {count}",
				"Sorting complete. Moved items: {count}");
		// There is no entry for "[MAIN]" because that key is already the same in both languages.
		values.put("Main Chest wird gesetzt", "Setting main chest");
		values.put("Brush-Modus wird aktiviert", "Activating brush mode");
		return values;
	}
}
