/*
 * Plays whole games on one emulated phone with sound off. It presses keys as a player would and
 * reads the game's static fields to check the board, clock, scores and saved game. The jobs run in
 * name order, and each starts on the screen and board that the previous job left, so none can run
 * alone or out of order. The helpers keep their own copy of the card cursor, move it with RIGHT
 * presses, and find pairs by comparing values in the live scene array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game; one phone started with sound off, the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Where the test believes the game's card cursor is. play resets it to 0, and pick and job1's
     * LEFT press update it; if it drifts from the game's cursor, pick lands on the wrong card.
     */
    private static int cursor;

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu(false);
    }

    private static void waitForState(int state) {
        // Needs both the state number and a GameState screen, so the right state shown under a
        // form does not end the wait.
        Phone.waitFor(() -> GameState.state == state && Display.getScreen() instanceof GameState);
    }

    /** Fire on an intro, then waits for the play screen. */
    private static void play() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Display.getScreen() instanceof MenuState);
        // Assumes each new board starts with its cursor on card 0.
        cursor = 0;
    }

    /** Moves the cursor to card index and turns it. */
    private static void pick(int index) {
        int count = GameState.scene.length;
        // Counts RIGHT presses forward with wrap-around: with 6 cards, cursor 4 and index 1, (1 -
        // 4 + 6) % 6 is 3 presses (to 5, 0, 1); an index equal to the cursor needs 0 presses.
        for (int moves = (index - cursor + count) % count; moves > 0; --moves) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        cursor = index;
    }

    /** Turns up the pairs that are still down, pairs of them at the most, and waits for the keys. */
    private static void match(int pairs) {
        byte[] cards = GameState.scene;
        for (int a = 0; a < cards.length && pairs > 0; ++a) {
            // Cards of value 64 or more are treated as already up and are skipped; two equal
            // values below 64 are a pair still down.
            for (int b = a + 1; b < cards.length && cards[a] < 64; ++b) {
                if (cards[a] == cards[b]) {
                    pick(a);
                    pick(b);
                    --pairs;
                    // Copied into a local because the lambda may capture only effectively final
                    // variables; waiting for the second card to reach 64 keeps the next pick from
                    // starting while this pair is still being resolved.
                    int last = b;
                    Phone.waitFor(() -> cards[last] >= 64);
                    break;
                }
            }
        }
    }

    @Test
    public void job1NewGameDealsALevelWithCursorTurnsAndClock() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 35);
        // No Continue item yet, so the next FIRE takes New game.
        assertEquals("New game|Dry run|Exercise", Phone.items());
        Phone.press(Phone.FIRE);
        waitForState(3);
        play();
        byte[] cards = GameState.scene;
        assertEquals(6, cards.length);
        int other = 1;
        // Finds the first card whose value differs from card 0, so the two picks are sure to
        // mismatch.
        while (cards[other] == cards[0]) {
            ++other;
        }
        pick(0);
        pick(other);
        Phone.waitFor(() -> GameState.selection[1] != -1);
        assertArrayEquals(new int[]{0, other}, GameState.selection);
        Phone.press(Phone.LEFT);
        // LEFT moves the cursor back one card, and the local copy follows it.
        cursor = other - 1;
        // A mismatched pair is cleared to -1 in both selection slots.
        Phone.waitFor(() -> GameState.selection[0] == -1 && GameState.selection[1] == -1);
        assertTrue(MenuState.time > 0);
        // The board in play is the very array the game keeps for level 0.
        assertSame(cards, GameState.levelData[0]);
    }

    @Test
    public void job2WinRecordsAndSavesThenLosingRetriesTheLevel() {
        // Turns up all three pairs of job1's 6-card board and wins it.
        match(3);
        waitForState(5);
        // Result 0 with sound 31 is a win; the loss below gives result 1 and sound 32.
        assertEquals(0, MenuState.result);
        assertEquals(31, GameMidlet.lastSound);
        assertEquals(1, GameState.level);
        assertEquals(0, GameState.levelData[0].length);
        assertTrue(GameState.bestTimes[0] > 0 && GameState.bestTimes[0] < 30000);
        // The score is the whole seconds left of 30 000 ms, times 10, using integer division: a
        // time of 12500 gives 17500 / 1000 = 17, so a score of 170.
        assertEquals((30000 - MenuState.time) / 1000 * 10, MenuState.score);
        assertEquals(MenuState.score, GameState.highScore);
        assertEquals(MenuState.score, GameState.totalScore);
        assertTrue(GameMidlet.gameSaved);
        Phone.press(Phone.FIRE);
        waitForState(2);
        assertEquals(1, MenuState.step);
        play();
        assertEquals(8, GameState.scene.length);
        // Pushes the clock to 39990 ms so that the level ends in a loss without a card being
        // turned.
        MenuState.time = 39990;
        waitForState(5);
        assertEquals(1, MenuState.result);
        assertEquals(32, GameMidlet.lastSound);
        // A loss keeps the level and empties its stored board.
        assertEquals(1, GameState.level);
        assertEquals(0, GameState.levelData[1].length);
        Phone.press(Phone.FIRE);
        // After a loss, FIRE leads to state 3 with step 1, which is the same level again.
        waitForState(3);
        assertEquals(1, MenuState.step);
    }

    @Test
    public void job3ContinueAnUnfinishedBoardAfterClosingThenCompleteTheCampaign() throws Exception {
        play();
        match(1);
        // Cloned because the game may go on changing the live array; the copy is the board
        // expected back from the save.
        byte[] board = GameState.scene.clone();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 36);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 33);
        ((Start) Display.midlet).destroyApp(true);

        // What a new start has in memory before it reads the saved game.
        Field read = GameState.class.getDeclaredField("read");
        read.setAccessible(true);
        // Setting the private read flag back to false, along with the resets below, puts memory
        // back to how it is at a fresh start, so that init reads the store again.
        read.set(null, false);
        GameState.resetLevels();
        GameState.resetRecords();
        GameState.clear();
        GameState.init();
        assertEquals(1, GameState.level);
        // Slot 1 must match the clone cell for cell, including the pair already up.
        assertArrayEquals(board, GameState.levelData[1]);
        assertTrue(GameState.bestTimes[0] > 0);
        Display.setScreen(Form.create(33), true);

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 35);
        // Continue is now the first play-menu item and leads to state 6.
        Phone.press(Phone.FIRE);
        waitForState(6);
        play();
        assertArrayEquals(board, GameState.scene);

        // Jumps to level 11 so that the campaign ends within this job; the board in play still has
        // three pairs down.
        GameState.level = 11;
        match(3);
        waitForState(5);
        Phone.press(Phone.FIRE);
        waitForState(2);
        assertEquals(11, MenuState.step);
        play();
        match(14);
        waitForState(5);
        // Winning level 11 moves the level to 12, sets unlocked[3] and leads to state 7.
        assertEquals(12, GameState.level);
        assertTrue(GameState.unlocked[3]);
        Phone.press(Phone.FIRE);
        waitForState(7);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 33);
        // With the campaign over, no Continue item is offered.
        assertEquals("Play|Options|Help|Records|More games|About|Exit", Phone.items());
    }

    @Test
    public void job4DryRunAndExerciseFromTheLevelList() {
        int total = GameState.totalScore;
        GameState.bestTimes[0] = 1;
        // Record values that the dry run's win must leave untouched.
        GameState.highScore = 1000000;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 35);
        assertEquals("Continue|New game|Dry run|Exercise", Phone.items());
        // The third item, Dry run, opens the level list (form 45) in mode 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 45);
        assertEquals(1, GameState.mode);
        Phone.press(Phone.FIRE);
        waitForState(2);
        play();
        match(3);
        waitForState(5);
        assertEquals(1, GameState.bestTimes[0]);
        assertEquals(1000000, GameState.highScore);
        // The total score is unchanged, so a dry run adds nothing to it.
        assertEquals(total, GameState.totalScore);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 45);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 35);

        // The fourth item, Exercise, opens the list in mode 2; its second row starts state 3 with
        // step 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 45 && GameState.mode == 2);
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitForState(3);
        assertEquals(1, MenuState.step);
        play();
        // A clock of a million ms still leaves the game screen up 200 ms later, so an exercise
        // does not end on time.
        MenuState.time = 1000000;
        Phone.sleep(200);
        assertTrue(Display.getScreen() instanceof MenuState);
        byte[] board = GameState.scene;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 36);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 33);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 35);
        // An unfinished exercise adds its own Continue item in second place.
        assertEquals("Continue|Continue exercise|New game|Dry run|Exercise", Phone.items());
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Display.getScreen() instanceof MenuState);
        assertSame(board, GameState.scene);
        // Four pairs clear the 8-card exercise board.
        match(4);
        waitForState(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 45 && GameState.mode == 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 35);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
    }

    @Test
    public void job5InGameMenuAndPauseKeepTheBoardAndItsClock() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 35);
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitForState(3);
        play();
        match(1);
        byte[] board = GameState.scene;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 36);
        // While the in-game menu shows, the clock must not move for 300 ms.
        int time = MenuState.time;
        Phone.sleep(300);
        assertEquals(time, MenuState.time);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Display.getScreen() instanceof MenuState && MenuState.time > time);
        // Back in play the clock runs again, but the 300 ms spent in the menu is not counted.
        assertTrue(MenuState.time < time + 300);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 36);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 33);
        assertTrue(Phone.items().startsWith("Continue|"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Display.getScreen() instanceof MenuState);
        assertSame(board, GameState.scene);

        Start midlet = (Start) Display.midlet;
        // pauseApp and startApp are called directly, as the phone would call them, to check that a
        // system pause also stops the clock.
        midlet.pauseApp();
        int paused = MenuState.time;
        Phone.sleep(300);
        midlet.startApp();
        Phone.waitFor(() -> Phone.formId() == 33);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Display.getScreen() instanceof MenuState && MenuState.time > paused);
        assertTrue(MenuState.time < paused + 300);
        assertSame(board, GameState.scene);
        // The board in play is kept in slot 0.
        assertNotEquals(0, GameState.levelData[0].length);
    }

    @Test
    public void job6RecordsAndResetProgressActOnTheSavedGame() {
        // Finishes the board left by job5, which already had one pair up.
        match(2);
        waitForState(5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 36);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 33);
        // With Continue first, the fifth main-menu item is Records (form 46).
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 46);
        // The high score is job4's million, and January's best time of 1 ms shows as 00:00:00.
        assertTrue(Phone.items().startsWith("High score: 1000000|Total score: " + GameState.totalScore + "|1. January\n00:00:00|2. February\n00:"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
        // The third item is Options. Its first item, Reset progress, asks on form 39, and
        // SOFT_LEFT confirms.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 37);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 39);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.formId() == 37);
        // After the reset, Reset progress is disabled, the level is 0 and slot 0 is empty.
        assertFalse(Phone.form().getItem(0).enabled);
        assertEquals(0, GameState.level);
        assertEquals(0, GameState.levelData[0].length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
        assertEquals("Play|Options|Help|Records|More games|About|Exit", Phone.items());
    }
}
