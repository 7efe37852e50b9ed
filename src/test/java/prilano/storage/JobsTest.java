/*
 * Drives every job of the mod as a player would, by feeding command lines to a launcher through
 * TestGame and checking the chat, client, entity, item and file lines it prints back. Most tests
 * build a world with IRON_MAIN_CHEST and often LINKED_BARREL, then run commands and ticks and
 * match exact output. The in-process tests share TestGame.GAME_DIR and its single storage manager,
 * so each one starts a new TestGame and quits it in leave. The restart and data-loading tests
 * instead start the launcher as a separate JVM on their own temporary game folder.
 */
package prilano.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prilano.storage.TestGame.IRON_MAIN_CHEST;
import static prilano.storage.TestGame.LINKED_BARREL;
import static prilano.storage.TestGame.assertNotPrinted;
import static prilano.storage.TestGame.assertPrinted;
import static prilano.storage.TestGame.count;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the mod, driven through the launcher as a player would. */
class JobsTest {
    /**
     * The label entity carries the ds_main_label tag and floats over the main chest at block 0 64
     * 0: centred at x and z 0.50 and raised to y 65.20.
     */
    private static final String MAIN_LABEL = "text_display [ds_main_label, ds_main_key_64] \"[MAIN]\" at 0.50 65.20 0.50";
    /**
     * This stays null in the tests that only start separate launcher processes, and leave checks
     * for that.
     */
    private TestGame game;

    /**
     * Quitting here ends the in-process game so the next test's TestGame starts from a new world
     * folder in the shared game folder.
     */
    @AfterEach
    void leave() {
        if (game != null) {
            game.run("quit");
        }
    }

    @Test
    void modStartMovesLegacyConfigWritesLanguagesAndRegistersCommandsWithLoadedSettings() throws IOException {
        // The legacy file sits directly in the config folder and must be written before the game
        // starts, because the move happens during mod start.
        Path legacyConfig = TestGame.GAME_DIR.resolve("config/daniels-storage.json");
        Files.writeString(legacyConfig, "{\"CUSTOM_RADIUS_MAX\": 20}");
        game = new TestGame();

        // After the move the old file is gone and its CUSTOM_RADIUS_MAX value turns up in the new
        // config file.
        assertFalse(Files.exists(legacyConfig));
        assertTrue(Files.readString(TestGame.configFile()).contains("\"CUSTOM_RADIUS_MAX\": 20"));
        // Four files are expected, the three shipped languages plus the template used for
        // languages that have no file of their own.
        for (String file : List.of("en_US.json", "en_UK.json", "de_DE.json", "language_template.json")) {
            assertTrue(Files.exists(TestGame.GAME_DIR.resolve("config/daniels-storage/languages").resolve(file)), file);
        }
        // A non-null registry lookup proves the sort sound was registered when the mod started.
        assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(DanielsStorage.SORT_SOUND_ID));
        // The largest configured range, 80, beats CUSTOM_RADIUS_MAX 20 as the bound of /ds radius.
        assertPrinted(game.run("/ds radius 81", "/ds radius 80"), "[error] Integer must not be more than 80, found 81",
                "[chat] [DS] Right-click the marked main chest to set radius 80.");
    }

    /**
     * The sort result reaches the client only after ticks pass, so quitting three ticks after the
     * button press must drop it rather than deliver it to the next game.
     */
    @Test
    void clientShowsSortResultAndDisconnectDropsPendingFeedback() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run(LINKED_BARREL);
        // The button at 0 65 0 sits on the main chest; the barrel already holds stone, so all 5
        // stone from the main chest match it and "Moved items: 5" follows.
        List<String> printed = game.run("setblock 0 65 0 stone_button", "put 0 64 0 stone 5", "put 3 64 0 stone 1", "use 0 65 0", "tick 20");
        // The sound plays at the centre of the main chest block, 0.5 64.5 0.5.
        assertPrinted(printed, "[client sound] daniels-storage:sort at 0.5 64.5 0.5", "[client chat] [DS] Sorting complete. Moved items: 5");
        assertEquals(1, count(printed, "[client particles] minecraft:electric_spark x"));

        // Only 3 ticks pass before quit, fewer than the 20 the first sort needed before its client
        // lines appeared.
        game.run("put 0 64 0 stone 5", "use 0 65 0", "tick 3", "quit");
        game = new TestGame();
        // Twenty ticks in the new game print no client line at all, so nothing from the previous
        // game's sort survived the disconnect.
        assertNotPrinted(game.run("tick 20"), "[client");
    }

    /**
     * With the default config a single chest on iron gets radius 8 and 15 connections.
     */
    @Test
    void mainCommandMarksCopperChestOnSupportBlock() {
        game = new TestGame();
        assertPrinted(game.run(IRON_MAIN_CHEST),
                "[chat] [DS] Right-click the Copper main chest. A single chest needs 1 support block below it, a double chest needs 2.",
                "[chat] [DS] Main chest set. Radius: 8, max connections: 15");
    }

    /**
     * The second remove targets the same, now unmarked chest, which gives the not-marked refusal
     * instead of a second removal.
     */
    @Test
    void removeUnmarksTheMainChestOnly() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        assertPrinted(game.run("/ds remove", "use 0 64 0"), "[chat] [DS] Main chest removed.");
        assertPrinted(game.run("/ds remove", "use 0 64 0"), "[chat] [DS] This chest is not marked as a main chest.");
    }

    /**
     * The label only appears after ticks pass, and turning the tag off removes the entity, so the
     * listing prints "(no entities)".
     */
    @Test
    void tagTogglesTheMainLabel() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        assertPrinted(game.run("tick 20", "entities"), MAIN_LABEL);
        assertPrinted(game.run("/ds tag", "use 0 64 0", "tick 20", "entities"), "[chat] [DS] [MAIN] tag is now OFF.", "(no entities)");
        assertPrinted(game.run("/ds tag", "use 0 64 0", "tick 20", "entities"), "[chat] [DS] [MAIN] tag is now ON.", MAIN_LABEL);
    }

    /**
     * The lower bound is 1 and the upper is 250, the default radius maximum; the custom radius of
     * 2 leaves the barrel at x 3 outside, since its distance 3 exceeds 2.
     */
    @Test
    void radiusCommandSetsACustomRadiusWithinTheConfiguredBounds() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        assertPrinted(game.run("/ds radius 0", "/ds radius 251"),
                "[error] Integer must not be less than 1, found 0", "[error] Integer must not be more than 250, found 251");
        // Setting a custom radius changes only the radius; max connections stay at the support
        // block's 15.
        assertPrinted(game.run("/ds radius 2", "use 0 64 0"), "[chat] [DS] Radius set: 2. Max connections: 15");
        assertPrinted(game.run("setblock 3 64 0 barrel", "/ds add", "use 0 64 0", "use 3 64 0"),
                "[chat] [DS] Add mode active. Radius: 2, max connections: 15. Right-click chests or barrels to connect them.",
                "[chat] [DS] This container is outside the current radius.");
    }

    /**
     * Linked containers get numbered labels in the order they were added, and add mode shows range
     * markers around the main chest until it is stopped.
     */
    @Test
    void addLinksContainersAndShowsLabelsAndRangeMarkersUntilStopped() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        List<String> printed = game.run("setblock 3 64 0 barrel", "setblock -2 64 0 chest", "/ds add", "use 0 64 0", "use 3 64 0",
                "use -2 64 0", "tick 20", "entities");
        // The barrel at x 3 is linked first and gets index 1, the chest at x -2 gets index 2.
        assertPrinted(printed, "[chat] [DS] Container added. [DS: 1] 1/15", "[chat] [DS] Container added. [DS: 2] 2/15");
        // Labels sit at the block centre plus 1.2 up, so the barrel at 3 64 0 gets its label at
        // 3.50 65.20 0.50.
        assertEquals(1, count(printed, "\"[DS: 1]\" at 3.50 65.20 0.50"));
        assertEquals(1, count(printed, "\"[DS: 2]\" at -1.50 65.20 0.50"));
        // The test expects 26 range markers in total while add mode runs.
        assertEquals(26, count(printed, "block_display [ds_edit_range_marker] minecraft:yellow_stained_glass"));
        // This corner is the main chest position 0 64 0 shifted by the radius 8 down on every
        // axis: -8, 56, -8.
        assertEquals(1, count(printed, "minecraft:yellow_stained_glass at -8.00 56.00 -8.00"));

        // The second stop runs with no session left and gets the "No add mode" reply.
        printed = game.run("/ds add stop", "/ds add stop", "tick 20", "entities");
        // After stopping, only the main label remains, with no container labels and no range
        // markers.
        assertPrinted(printed, "[chat] [DS] Add mode stopped.", "[chat] [DS] No add mode is active.", MAIN_LABEL);
        assertNotPrinted(printed, "[DS: ");
        assertNotPrinted(printed, "block_display");
    }

    /**
     * The first use picks the main chest, the second unlinks the barrel, and the third finds the
     * barrel already unlinked.
     */
    @Test
    void modifyUnlinksOnlyLinkedContainers() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run(LINKED_BARREL);
        assertPrinted(game.run("/ds modify", "use 0 64 0", "use 3 64 0", "use 3 64 0"),
                "[chat] [DS] Modify mode active. Radius: 8, max connections: 15. Right-click linked targets to remove them.",
                "[chat] [DS] Connection removed.",
                "[chat] [DS] This container is not connected to the main chest.");
    }

    /**
     * A lookup can be started and stopped by command, or toggled by attacking the main chest with
     * a brush.
     */
    @Test
    void lookupMarksLinkedContainersByCommandOrBrushAttack() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run(LINKED_BARREL);
        // Block display markers are placed at the block corner, 3.00 64.00 0.00, unlike the text
        // labels at the block centre.
        String marker = "block_display [ds_lookup_marker] minecraft:barrel at 3.00 64.00 0.00 glowing";
        assertPrinted(game.run("/ds lookup start", "use 0 64 0", "tick 20", "entities"),
                "[chat] [DS] Lookup started. Linked targets will be marked for 60s.", marker);
        List<String> printed = game.run("/ds lookup stop", "entities");
        assertPrinted(printed, "[chat] [DS] Lookup stopped.");
        assertNotPrinted(printed, "ds_lookup_marker");

        // With the brush held, the first attack on the main chest starts a lookup and the second
        // one stops it.
        assertPrinted(game.run("hold brush", "attack 0 64 0", "entities", "attack 0 64 0"),
                "[chat] [DS] Lookup started. Linked targets will be marked for 60s.", marker, "[chat] [DS] Lookup stopped.");
    }

    /**
     * Holding use with a brush while sneaking and looking at the chest charges for 200 ticks; a
     * gold support gives radius 12 and 25 connections.
     */
    @Test
    void brushHeldOnACopperChestFor200TicksSetsTheMainChest() {
        game = new TestGame();
        List<String> printed = game.run("setblock 0 63 0 gold_block", "setblock 0 64 0 copper_chest", "hold brush", "sneak on",
                "look 0 64 0", "use 0 64 0", "tick 199");
        assertNotPrinted(printed, "[chat]");
        assertEquals(1, count(printed, "[particles] minecraft:end_rod"));
        // Click sounds repeat while charging, so at least 10 are expected over the 199 ticks.
        assertTrue(count(printed, "[sound] minecraft:ui.button.click") >= 10);

        // The 200th tick completes the charge, showing the full bar at 100% and the experience
        // pickup sound once.
        printed = game.run("tick 1");
        assertPrinted(printed, "[overlay] [DS] Setting main chest \u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588 100%",
                "[chat] [DS] Main chest set. Radius: 12, max connections: 25");
        assertEquals(1, count(printed, "[sound] minecraft:entity.experience_orb.pickup"));
    }

    /**
     * On a chest that is already marked, the brush charge opens brush mode after 60 ticks instead
     * of marking it.
     */
    @Test
    void brushEditModeLinksAndUnlinksUntilTheBrushIsPutAway() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run("setblock 3 64 0 barrel", "hold brush", "sneak on", "look 0 64 0", "use 0 64 0");
        // Fifty-nine ticks are one short of the 60 needed, so no chat line may appear yet.
        assertNotPrinted(game.run("tick 59"), "[chat]");
        assertPrinted(game.run("tick 1"), "[chat] [DS] Brush mode active. Take the brush out of your hand to end it.");
        // In brush mode the added message has no "[DS: n]" index, unlike the message from /ds add.
        assertPrinted(game.run("use 3 64 0"), "[chat] [DS] Container added. 1/15");
        assertPrinted(game.run("use 3 64 0"), "[chat] [DS] Connection removed.");
        // Putting the brush away ends brush mode on the next tick.
        assertPrinted(game.run("hold air", "tick 1"), "[chat] [DS] Brush mode ended.");
    }

    /**
     * The button at 1 64 0 starts a sort that moves cobblestone and dirt into the containers that
     * already hold them.
     */
    @Test
    void buttonSortMovesMatchingStacksIntoLinkedContainers() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        // The chest at -3 and -2 is one double chest; only its left half at -3 is linked, while
        // the dirt is put into the right half at -2.
        game.run("setblock 3 64 0 barrel", "setblock -3 64 0 chest facing=north type=left", "setblock -2 64 0 chest facing=north type=right",
                "setblock 1 64 0 stone_button", "put 0 64 0 cobblestone 64", "put 0 64 0 dirt 10", "put 3 64 0 cobblestone 1",
                "put -2 64 0 dirt 1", "/ds add", "use 0 64 0", "use 3 64 0", "use -3 64 0", "/ds add stop");
        // The button is pressed twice, yet only one client chat line may appear in total.
        List<String> printed = game.run("use 1 64 0", "use 1 64 0", "items 0 64 0", "items 3 64 0", "items -3 64 0", "tick 20");
        // The main chest ends empty, the barrel holds 65 cobblestone over two stacks, and the
        // double chest holds 11 dirt, for 64 plus 10 moved, the 74 in the message.
        assertPrinted(printed, "(empty)", "slot 0: minecraft:cobblestone x64", "slot 1: minecraft:cobblestone x1",
                "slot 0: minecraft:dirt x11", "[client chat] [DS] Sorting complete. Moved items: 74");
        assertEquals(1, count(printed, "[client chat]"));

        // No linked container holds stone, so the single stone stays and the sort reports no
        // match.
        assertPrinted(game.run("put 0 64 0 stone 1", "use 1 64 0", "tick 20"), "[chat] [DS] Items could not be matched.");
        // Removing the iron block under the main chest pauses sorting until a valid support
        // returns.
        assertPrinted(game.run("setblock 0 63 0 air", "use 1 64 0"), "[chat] [DS] Support block is missing or invalid. Sorting paused.");
    }

    /**
     * The barrel at x 5 is inside radius 8 while the support is iron.
     */
    @Test
    void worldUpkeepAnnouncesSupportChangesAndForgetsBrokenMainChests() throws IOException {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run("setblock 5 64 0 barrel", "/ds add", "use 0 64 0", "use 5 64 0", "/ds add stop", "tick 20");
        // Changing iron to gold under a marked chest is announced after ticks, with the new radius
        // 12 and 25 connections.
        assertPrinted(game.run("setblock 0 63 0 gold_block", "tick 20"), "[chat] [DS] Support changed. Radius: 12, max connections: 25");
        List<String> printed = game.run("setblock 0 63 0 coal_block", "tick 20", "entities");
        // Coal gives radius 3 and 5 connections, so the barrel at x 5 falls outside and is marked
        // with red glass.
        assertPrinted(printed, "[chat] [DS] Support changed. Radius: 3, max connections: 5",
                "[chat] [DS] Warning: 1 linked targets are outside the new range.",
                "block_display [ds_out_of_range_marker] minecraft:red_stained_glass at 5.00 64.00 0.00 glowing");
        assertEquals(1, count(printed, "[particles] minecraft:dust x"));

        // The saved data file lists main chests together with the path of their world folder.
        Path dataFile = TestGame.GAME_DIR.resolve("config/sample-storage/sample-storage-chests.json");
        assertTrue(Files.readString(dataFile).contains(game.worldDir.toString()));
        // Breaking the main chest removes its label and its entry from the data file.
        assertPrinted(game.run("setblock 0 64 0 air", "tick 20", "entities"), "(no entities)");
        assertFalse(Files.readString(dataFile).contains(game.worldDir.toString()));
    }

    /**
     * In a new JVM on an empty game folder, joining and quitting alone are enough for the data
     * file to be written.
     */
    @Test
    void joiningPlayerLoadsTheSavedData(@TempDir Path gameDir) throws Exception {
        TestGame.runLauncherProcess(gameDir, "quit");
        assertTrue(Files.exists(gameDir.resolve("config/sample-storage/sample-storage-chests.json")));
    }

    /**
     * With commands disallowed, the first word already fails to match, hence the "(at 'ds')"
     * suffix.
     */
    @Test
    void disallowedCommandsAreNotRegistered() {
        game = new TestGame("{\"ALLOW_COMMANDS\": false}");
        assertPrinted(game.run("/ds main"), "[error] Unknown or incomplete command: ds main (at 'ds')");
    }

    /**
     * The LANGUAGE setting switches chat replies to the German file.
     */
    @Test
    void configuredLanguageAnswersInGerman() {
        game = new TestGame("{\"LANGUAGE\": \"de_DE\"}");
        assertPrinted(game.run(IRON_MAIN_CHEST), "[chat] [DS] Main-Kiste gesetzt. Radius: 8, max. Verbindungen: 15");
    }

    /**
     * Marks, links, radius, tag state and owner saved by one launcher process must come back in a
     * second process on the same game folder.
     */
    @Test
    void mainChestLinksRadiusTagAndOwnerSurviveARestart(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config/daniels-storage"));
        Files.writeString(gameDir.resolve("config/daniels-storage/daniels-storage.json"), "{\"MAX_STORAGE_SYSTEMS_PER_PLAYER\": 1}");
        Path dataFile = gameDir.resolve("config/sample-storage/sample-storage-chests.json");
        Files.createDirectories(dataFile.getParent());
        // The data file starts out as broken JSON, which the first process moves aside unchanged
        // to a ".broken" file.
        Files.writeString(dataFile, "{\"mainChests\": [");
        // Both processes place the same blocks, so the saved positions point at the same chests
        // and barrel.
        String[] world = {"setblock 0 63 0 iron_block", "setblock 0 64 0 copper_chest", "setblock 5 64 0 barrel",
            "setblock 0 65 0 stone_button", "setblock 9 63 0 iron_block", "setblock 9 64 0 copper_chest"};
        TestGame.runLauncherProcess(gameDir, String.join("\n", world), "/ds main", "use 0 64 0", "/ds add", "use 0 64 0",
                "use 5 64 0", "/ds add stop", "/ds radius 6", "use 0 64 0", "/ds tag", "use 0 64 0");
        assertEquals("{\"mainChests\": [", Files.readString(dataFile.resolveSibling("sample-storage-chests.json.broken")));

        // The 5 stone sorted into the barrel that holds 1 give stone x6, proving the link
        // survived; "(no entities)" proves the tag stayed off.
        List<String> printed = TestGame.runLauncherProcess(gameDir, String.join("\n", world), "put 0 64 0 stone 5", "put 5 64 0 stone 1",
                "use 0 65 0", "items 5 64 0", "tick 20", "entities", "/ds modify", "use 0 64 0", "/ds main", "use 9 64 0");
        // Radius 6 proves the custom radius survived, and the refused second main chest proves the
        // owner and the limit of 1 survived.
        assertPrinted(printed, "slot 0: minecraft:stone x6", "(no entities)",
                "[chat] [DS] Modify mode active. Radius: 6, max connections: 15. Right-click linked targets to remove them.",
                "[chat] [DS] You have already created 1/1 storage systems.");
    }
}
