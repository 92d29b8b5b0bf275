import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game in play, its progress, records and option (saved in record store "G"), the drawing
 * that the menus share, and the screen between levels: an intro (state 2, 3 or 6), a level's
 * result (5) or the end of the campaign (7).
 */
final class GameState extends Screen {
    /** 0 campaign, 1 dry run, 2 exercise. */
    static int mode;
    static int state;
    /** Campaign levels cleared. */
    static int level;
    /** The board of an unfinished campaign level, length 0 if none. */
    static byte[][] levelData = new byte[12][0];
    static int[] bestTimes = new int[12];
    static int highScore;
    static int totalScore;
    static int[] timeParts = new int[3];
    /** [3]: every level is open in the level lists. */
    static boolean[] unlocked = new boolean[4];
    /** The turned-up cards, -1 none. */
    static int[] selection = {-1, -1};
    static byte[] scene;
    /** Where main-menu Continue returns; phase 1 while a level's result shows. */
    static int savedState;
    static int savedPhase;
    static boolean dirty;
    static boolean assetsLoaded;
    static boolean extrasLoaded;
    static int boxSkin;
    private static boolean read;
    private static final Random random = new Random();
    private String[] lines = {};

    /** Reads the saved game the first time; later calls keep what is in memory. */
    static void init() {
        if (read) {
            return;
        }
        read = true;
        resetLevels();
        resetRecords();
        resetSettings();
        try {
            RecordStore store = RecordStore.openRecordStore("G", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            level = in.readInt();
            highScore = in.readInt();
            totalScore = in.readInt();
            unlocked[3] = in.readBoolean();
            MenuState.vibration = in.readBoolean();
            for (int i = 0; i < 12; ++i) {
                bestTimes[i] = in.readInt();
                levelData[i] = new byte[in.readInt()];
                in.readFully(levelData[i]);
            }
        } catch (Exception e) {
            System.out.println("no saved game: " + e);
        }
        GameMidlet.gameSaved = level > 0 || levelData[0].length > 0;
    }

    static void save() {
        store("G", true);
        GameMidlet.gameSaved = true;
    }

    static void store(String name, boolean create) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(highScore);
            out.writeInt(totalScore);
            out.writeBoolean(unlocked[3]);
            out.writeBoolean(MenuState.vibration);
            for (int i = 0; i < 12; ++i) {
                out.writeInt(bestTimes[i]);
                out.writeInt(levelData[i].length);
                out.write(levelData[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, create);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("not saved: " + e);
        }
    }

    /** Forgets the game in play. */
    static void clear() {
        state = 0;
        savedState = 0;
        savedPhase = 0;
        dirty = true;
    }

    static void resetLevels() {
        level = 0;
        for (int i = 0; i < 12; ++i) {
            levelData[i] = new byte[0];
        }
    }

    static void resetRecords() {
        for (int i = 0; i < 12; ++i) {
            bestTimes[i] = 0;
        }
        highScore = 0;
        totalScore = 0;
        unlocked[3] = false;
    }

    static void resetSettings() {
        MenuState.vibration = true;
    }

    /** Splits ms into timeParts: minutes, seconds, hundredths. */
    static void splitTime(int ms) {
        timeParts[0] = ms / 60000;
        timeParts[1] = ms / 1000 % 60;
        timeParts[2] = ms / 10 % 100;
    }

    /** The height above the soft keys. */
    static int getScreenHeight() {
        return 316 - Font.getDefaultFont().getHeight();
    }

    static void fillBackground(int x, int y, int w, int h, Graphics g) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /**
     * Kind 28 is a frame; any other kind is a box of colour, which covers the black background by
     * percent unless fill makes it solid.
     */
    static void drawBox(int x, int y, int w, int h, byte kind, boolean fill, int percent, int colour,
                        boolean flag, int skin, Graphics g) {
        if (kind == 28) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
        int shade = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            shade |= (colour >> shift & 255) * (fill ? 100 : percent) / 100 << shift;
        }
        g.setColor(shade);
        g.fillRect(x, y, w, h);
    }

    /** Draws texts leftText and rightText (-1: none) over the soft keys. */
    static void drawSoftKeys(Graphics g, boolean flag, int leftText, int rightText) {
        g.setFont(Font.getDefaultFont());
        g.setColor(0xFFFFFF);
        if (leftText != -1) {
            g.drawString(Resources.getText(leftText), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != -1) {
            g.drawString(Resources.getText(rightText), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** Rebuilds the screen for the state, which becomes the one main-menu Continue returns to. */
    void reset() {
        dirty = false;
        savedState = state;
        savedPhase = state == 5 ? 1 : 0;
        int pairs = 3 + MenuState.step;
        if (state == 7) {
            lines = new String[]{Resources.getText(76), Resources.formatText(77, new String[]{"" + totalScore})};
        } else if (state == 5) {
            boolean timed = MenuState.result == 0 && mode != 2;
            lines = new String[]{Resources.getText(MenuState.result == 0 ? 73 : 74),
                timed ? Resources.formatText(75, new String[]{"" + MenuState.time / 1000, "" + MenuState.score}) : ""};
        } else {
            lines = new String[]{Resources.getText(GameMidlet.levelNames[MenuState.step]), state == 6 ? Resources.getText(72)
                : Resources.formatText(mode == 2 ? 71 : 70, new String[]{"" + pairs, "" + pairs * 10})};
        }
    }

    void paint(Graphics g) {
        fillBackground(0, 0, 240, 320, g);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 120, 120 + 24 * i, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(g, false, 4, 69);
    }

    /**
     * Fire goes on: an intro starts its level; a result goes to the next level's intro in the
     * campaign, to the mode's level list in dry run and exercise, or to a retry when lost; the end
     * of the campaign goes to the main menu. The right soft key opens the in-game menu.
     */
    void keyPressed(int key, int action) {
        if (key == -7) {
            Display.setScreen(Form.create(36), true);
            return;
        }
        if (key != -6 && action != Canvas.FIRE) {
            return;
        }
        if (state == 7) {
            Display.post(8, this);
            return;
        }
        if (state != 5) {
            scene = state == 6 ? levelData[MenuState.step] : shuffle(3 + MenuState.step);
            state = 1;
            GameMidlet.busy = false;
        } else if (MenuState.result != 0) {
            state = 3;
            dirty = true;
        } else if (mode == 0) {
            state = level < GameMidlet.levelNames.length ? 2 : 7;
            dirty = true;
        } else {
            Display.post(mode == 1 ? 20 : 19, this);
            return;
        }
        Display.post(28, this);
    }

    /** A new board: each pair's value twice, shuffled. */
    private static byte[] shuffle(int pairs) {
        byte[] cards = new byte[2 * pairs];
        for (int i = 0; i < cards.length; ++i) {
            cards[i] = (byte) (i / 2);
        }
        for (int i = cards.length - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            byte card = cards[i];
            cards[i] = cards[j];
            cards[j] = card;
        }
        return cards;
    }
}
