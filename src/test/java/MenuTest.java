/*
 * Checks the menus on one emulated phone with sound off: the items in the main and play menus, the
 * options toggles and reset question, help, about, records, where each form's back key leads, and
 * the more-games link. start wraps the emulator in a proxy, so a test can answer chosen JAD
 * properties and make platform requests throw. The tests run in name order, so
 * buildMenuRemovesAndDisablesItemsByTheGame runs before the job tests and must put mode, level and
 * the main menu back as it found them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menus; one phone started with sound off, the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** JAD properties that the phone answers instead of the JAD's, and whether a platform request throws. */
    static final Map<String, String> properties = new HashMap<>();
    /**
     * When true, the proxy throws from platformRequest, as a phone with no browser would.
     */
    static boolean requestThrows;

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu(false);
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Every emulator call goes through this proxy. getAppProperty is answered from properties
        // whenever the key is present, even with a null value, which hides the JAD's own value;
        // all other calls pass on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
            new Class<?>[]{MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("getAppProperty") && properties.containsKey(args[0])) {
                    return properties.get(args[0]);
                }
                if (method.getName().equals("platformRequest") && requestThrows) {
                    throw new IllegalStateException("no browser");
                }
                return method.invoke(phone, args);
            }));
    }

    private static String mainMenu(String impl, String uri) {
        // HashMap keeps null values, so passing null makes the property read as absent instead of
        // falling back to the JAD.
        properties.put("MoreGames_Impl", impl);
        properties.put("MoreGames_WAP_URI", uri);
        String items = itemsOf(Form.create(33));
        // Cleared before returning so that later forms see the JAD again; moreGamesMode is read
        // after form 33 has been built.
        properties.clear();
        return items + " " + GameMidlet.moreGamesMode;
    }

    private static String itemsOf(Form form) {
        Display.setScreen(form, false);
        return Phone.items();
    }

    @Test
    public void job1MainMenuShowsContinueAndMoreGamesAsTheGameAndTheJadSay() {
        assertFalse(Sound.isEnabled());
        String all = "Play|Options|Help|Records|More games|About|Exit";
        String noMoreGames = "Play|Options|Help|Records|About|Exit";
        assertEquals(noMoreGames + " off", mainMenu(null, null));
        // Any implementation name other than those checked below turns More games off.
        assertEquals(noMoreGames + " off", mainMenu("elsewhere", null));
        // The implementation name is matched regardless of case.
        assertEquals(all + " static", mainMenu("STATIC", null));
        // A wap link made only of blanks counts as no link and turns the item off.
        assertEquals(noMoreGames + " off", mainMenu("wap", " "));
        assertEquals(all + " wap", mainMenu("wap", "http://localhost/games"));
        // wapstatic with an empty link falls back to static; with a link it becomes wap.
        assertEquals(all + " static", mainMenu("wapstatic", ""));
        assertEquals(all + " wap", mainMenu("WapStatic", "http://localhost/games"));
        // A non-zero state puts Continue first, whatever the More games setting is.
        GameState.state = 1;
        assertEquals("Continue|" + noMoreGames + " off", mainMenu(null, null));
        assertEquals("Continue|" + all + " static", mainMenu("static", null));
        GameState.state = 0;
        // Restores state 0 and the real main menu for the next job.
        Display.setScreen(Form.create(33), true);
    }

    @Test
    public void job2OptionsToggleSaveAndResetSettingsWithItsQuestion() throws Exception {
        // With no Continue item, Options is the second main-menu item.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 37);
        assertEquals("Reset progress|Reset settings|Vibration: on|Sound: off", Phone.items());
        // Reset progress is disabled while there is no progress.
        assertFalse(Phone.form().getItem(0).enabled);
        Phone.press(Phone.DOWN, Phone.UP);
        // After a move down and back up, the selection must be on item 1, the first enabled item.
        Phone.waitFor(() -> Phone.form().selectedIndex == 1);
        // Toggles Vibration, then Sound.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.items().endsWith("Vibration: off|Sound: on"));
        assertFalse(MenuState.vibration);
        assertTrue(Sound.isEnabled());
        assertEquals(29, GameMidlet.lastSound);
        // Saving settings does not count as a saved game, even though a record store named G now
        // exists.
        assertFalse(GameMidlet.gameSaved);
        assertEquals("G", javax.microedition.rms.RecordStore.listRecordStores()[0]);
        // Two UPs go back to Reset settings, whose question is form 40; SOFT_LEFT confirms, and
        // vibration is on again.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 40);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.formId() == 37 && Phone.items().contains("Vibration: on"));
        assertTrue(MenuState.vibration);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
    }

    @Test
    public void job3HelpAndAboutWithTheVersion() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 42);
        assertTrue(Phone.items().startsWith("Turn up two cards at a time|"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 43);
        assertEquals("Version 1.0.0|A memory game", Phone.items());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
    }

    @Test
    public void job4RecordsShowScoresAndBestTimes() {
        GameState.highScore = 120;
        // 65090 ms is 1 min, 5 s and 90 ms, shown as 01:05:09 with the last field in hundredths;
        // unset times and the unset total show as -.
        GameState.bestTimes[1] = 65090;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 46);
        assertTrue(Phone.items().startsWith("High score: 120|Total score: -|1. January\n-|2. February\n01:05:09|3. March\n-|"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
    }

    @Test
    public void job5BackGoesWhereEachFormSays() {
        // Each pair is a form and the form its SOFT_RIGHT leads to: 38 and 45 go back to the play
        // menu, 39 and 40 to Options, and the rest to the main menu.
        int[][] backs = {{34, 33}, {35, 33}, {37, 33}, {38, 35}, {39, 37}, {40, 37}, {42, 33}, {43, 33}, {44, 33}, {45, 35}, {46, 33}};
        for (int[] back : backs) {
            Display.setScreen(Form.create(back[0]), true);
            Phone.press(Phone.SOFT_RIGHT);
            // Waits for any change first, so a wrong target fails on the assert and not on a
            // timeout.
            Phone.waitFor(() -> Phone.formId() != back[0]);
            assertEquals("back from " + back[0], back[1], Phone.formId());
        }
    }

    @Test
    public void job6MoreGamesShowsTheStaticTextWhenTheRequestThrowsElseEndsTheMidlet() {
        Display.setScreen(Form.create(33), true);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 44);
        assertEquals("Visit the site for more games?", Phone.items());
        requestThrows = true;
        // When the request throws, the form stays 44 and its question is replaced by the static
        // text.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.formId() == 44 && Phone.items().equals("More games on the web site."));
        requestThrows = false;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 44);
        // Without the throw, accepting ends the MIDlet, so this job has to be the last one that
        // runs.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Display.midlet);
        assertNotSame(Display.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void buildMenuRemovesAndDisablesItemsByTheGame() {
        GameMidlet.gameSaved = true;
        String[] playMenus = {"Continue|New game|Dry run|Exercise", "Continue|Continue dry run|New game|Dry run|Exercise",
            "Continue|Continue exercise|New game|Dry run|Exercise"};
        // A saved game puts Continue first, plus Continue dry run or Continue exercise in modes 1
        // and 2.
        for (GameState.mode = 0; GameState.mode < 3; ++GameState.mode) {
            assertEquals(playMenus[GameState.mode], itemsOf(Form.create(35)));
        }
        GameMidlet.gameSaved = false;
        GameState.mode = 0;
        assertEquals("New game|Dry run|Exercise", itemsOf(Form.create(35)));

        // At level 2, two rows are enabled in each list; at level 0 the dry-run list has none, but
        // the exercise list still has one.
        GameState.level = 2;
        assertEquals("Dry run 2", levelList(1));
        assertEquals("Exercise 2", levelList(2));
        GameState.level = 0;
        assertEquals("Dry run 0", levelList(1));
        assertEquals("Exercise 1", levelList(2));
        // unlocked[3] enables all 12 exercise rows.
        GameState.unlocked[3] = true;
        assertEquals("Exercise 12", levelList(2));
        GameState.unlocked[3] = false;
        GameState.mode = 0;
        Display.setScreen(Form.create(33), true);
    }

    /** The level list's title and how many rows are enabled, in mode. */
    private static String levelList(int mode) {
        // Counts the enabled rows of a new form 45 built in mode, then shows it; the asserts
        // expect the title to read Dry run for mode 1 and Exercise otherwise.
        GameState.mode = mode;
        Form list = Form.create(45);
        int enabled = 0;
        for (int i = 0; i < list.size(); ++i) {
            enabled += list.getItem(i).enabled ? 1 : 0;
        }
        Display.setScreen(list, true);
        return Resources.getText(mode == 1 ? 86 : 85) + " " + enabled;
    }
}
