/*
 * Checks the rules of marking, linking, sorting and brush charging through the launcher: support
 * blocks and copper for main chests, the player's limit on storage systems, the refusals of add
 * mode, nearest-first sorting with stack limits, the 20-block range for sort results, and
 * timeouts. Every test starts its own TestGame, often with a config override, and leave quits it
 * afterwards.
 */
package prilano.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prilano.storage.TestGame.IRON_MAIN_CHEST;
import static prilano.storage.TestGame.LINKED_BARREL;
import static prilano.storage.TestGame.assertNotPrinted;
import static prilano.storage.TestGame.assertPrinted;
import static prilano.storage.TestGame.count;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules behind marking, linking, sorting and the brush, through the launcher. */
class StorageManagerRulesTest {
    /**
     * Both refusals are for missing or mismatched support, so the test counts this exact line.
     */
    private static final String SUPPORT_REFUSAL = "[chat] [DS] A single chest needs 1 support block below it, "
            + "a double chest needs 2 matching support blocks below both halves.";
    /**
     * Every test here sets this field, so leave calls quit without a null check.
     */
    private TestGame game;

    @AfterEach
    void leave() {
        game.run("quit");
    }

    /**
     * The limit of 1 lets the first valid chest through and refuses the next one.
     */
    @Test
    void mainChestNeedsCopperMatchingSupportAndRoomInThePlayersLimit() {
        game = new TestGame("{\"MAX_STORAGE_SYSTEMS_PER_PLAYER\": 1}");
        // A plain chest is refused for not being copper; the copper chest at 2 has no block under
        // it; the double chest first sits on iron and gold, then on iron twice.
        List<String> printed = game.run("setblock 0 63 0 iron_block", "setblock 0 64 0 chest", "/ds main", "use 0 64 0",
                "setblock 2 64 0 copper_chest", "/ds main", "use 2 64 0",
                "setblock 4 63 0 iron_block", "setblock 5 63 0 gold_block", "setblock 4 64 0 copper_chest facing=north type=left",
                "setblock 5 64 0 copper_chest facing=north type=right", "/ds main", "use 4 64 0",
                "setblock 5 63 0 iron_block", "/ds main", "use 5 64 0",
                "setblock 9 63 0 iron_block", "setblock 9 64 0 copper_chest", "/ds main", "use 9 64 0");
        // A double chest on iron gets radius 10 and 20 connections, against 8 and 15 for a single
        // one.
        assertPrinted(printed, "[chat] [DS] Main chest must be a Copper Chest.",
                "[chat] [DS] Main chest set. Radius: 10, max connections: 20",
                "[chat] [DS] You have already created 1/1 storage systems.");
        // The two support refusals are the unsupported chest at x 2 and the double chest on
        // mismatched blocks.
        assertEquals(2, count(printed, SUPPORT_REFUSAL));
        // The double chest is keyed by one half; the other half finds it too.
        assertPrinted(game.run("/ds remove", "use 4 64 0"), "[chat] [DS] Main chest removed.");
    }

    /**
     * The limit is set to 2 so the third valid container hits it.
     */
    @Test
    void addRefusesItselfOtherBlocksLinkedHalvesFarAndSurplusContainers() {
        game = new TestGame("{\"MAX_CONNECTIONS\": {\"SINGLE\": {\"IRON_BLOCK\": 2}}}");
        game.run(IRON_MAIN_CHEST);
        // The first use on the main chest picks it, and the second tries to link it to itself;
        // stone is refused, and the barrel at x 9 is one block past radius 8.
        List<String> printed = game.run("setblock 2 64 0 chest facing=north type=left", "setblock 3 64 0 chest facing=north type=right",
                "setblock 9 64 0 barrel", "setblock 0 64 2 barrel", "setblock -2 64 0 barrel", "setblock 1 64 1 stone",
                "/ds add", "use 0 64 0", "use 0 64 0", "use 1 64 1", "use 9 64 0", "use 2 64 0", "use 3 64 0", "use 0 64 2", "use -2 64 0");
        // The right half at x 3 belongs to the double chest already linked through x 2, so it
        // counts as connected; the barrel at 0 64 2 takes the second slot and the one at -2 is
        // refused.
        assertPrinted(printed, "[chat] [DS] The main chest cannot be added to itself.",
                "[chat] [DS] That is not a supported chest or barrel.",
                "[chat] [DS] This container is outside the current radius.",
                "[chat] [DS] Container added. [DS: 1] 1/2",
                "[chat] [DS] This container is already connected.",
                "[chat] [DS] Container added. [DS: 2] 2/2",
                "[chat] [DS] Max connections reached: 2");
    }

    /**
     * The main chest holds 100 stone, 32 eggs and 3 stone named Gem; both barrels hold stone, but
     * the one at x 2 is nearer than the one at x 6.
     */
    @Test
    void sortFillsTheNearestMatchingContainerUpToStackLimitsAndKeepsNamedItemsApart() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run("setblock 2 64 0 barrel", "setblock 6 64 0 barrel", "setblock 0 65 0 stone_button", "/ds add", "use 0 64 0",
                "use 6 64 0", "use 2 64 0", "/ds add stop", "put 2 64 0 stone 1", "put 6 64 0 stone 1", "put 2 64 0 egg 10",
                "put 0 64 0 stone 64", "put 0 64 0 stone 36", "put 0 64 0 egg 16", "put 0 64 0 egg 16", "put 0 64 0 stone 3 name=Gem");
        List<String> printed = game.run("use 0 65 0", "items 0 64 0", "items 2 64 0", "items 6 64 0");
        // The nearer barrel ends with 101 stone in stacks of 64 and 37 and 42 eggs in stacks of
        // 16, 16 and 10, while the barrel at x 6 keeps its single stone.
        assertPrinted(printed, "slot 4: minecraft:stone x3 name=Gem",
                "slot 0: minecraft:stone x64", "slot 1: minecraft:egg x16", "slot 2: minecraft:stone x37",
                "slot 3: minecraft:egg x16", "slot 4: minecraft:egg x10", "slot 0: minecraft:stone x1");
        // The named stone matches nothing, so it appears only once, in the main chest.
        assertEquals(1, count(printed, "minecraft:stone x3 name=Gem"));
    }

    /**
     * The sort still runs for a player 21 blocks away, but no client line reaches them.
     */
    @Test
    void playersFartherThanTwentyBlocksGetNoSortResult() {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run(LINKED_BARREL);
        List<String> printed = game.run("setblock 0 65 0 stone_button", "put 0 64 0 stone 1", "put 3 64 0 stone 1", "pos 21 64 0",
                "use 0 65 0", "items 3 64 0", "tick 20");
        // The barrel's stone went from 1 to 2, so items did move.
        assertPrinted(printed, "slot 0: minecraft:stone x2");
        assertNotPrinted(printed, "[client");
    }

    /**
     * Each pass charges for 100 of the 200 ticks, reaching 50%, then breaks the charge in one way;
     * 150 more ticks must not move it past 50% or mark the chest.
     */
    @Test
    void brushChargeEndsWhenThePlayerLooksAwayLetsGoOrStandsUp() {
        game = new TestGame();
        game.run("setblock 0 63 0 gold_block", "setblock 0 64 0 copper_chest", "setblock 3 64 0 stone", "hold brush");
        // The same game runs all three passes, and each pass starts a new charge with sneak on,
        // look and use.
        for (String interruption : List.of("look 3 64 0", "release", "sneak off")) {
            List<String> printed = game.run("sneak on", "look 0 64 0", "use 0 64 0", "tick 100", interruption, "tick 150");
            assertEquals(2, count(printed, " 50%"), interruption);
            assertNotPrinted(printed, " 51%");
            assertNotPrinted(printed, "[chat]");
        }
    }

    /**
     * A lookup and an add session are left open and must both end on their own after 60 seconds.
     */
    @Test
    void selectionsAndLookupsEndAfterSixtySeconds() throws InterruptedException {
        game = new TestGame();
        game.run(IRON_MAIN_CHEST);
        game.run(LINKED_BARREL);
        game.run("/ds lookup start", "use 0 64 0", "/ds add");
        // The mod times sessions by the wall clock.
        Thread.sleep(60_100L);
        List<String> printed = game.run("tick 20", "entities");
        // Both timeouts are reported on the first ticks after the wait, and the lookup markers are
        // gone.
        assertPrinted(printed, "[chat] [DS] Add mode ended after 60s without a selection.", "[chat] [DS] Lookup ended automatically.");
        assertNotPrinted(printed, "ds_lookup_marker");
    }
}
