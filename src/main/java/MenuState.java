/*
 * Runs one level of the pairs game on Display's event thread. start takes a board, clears the
 * cursor, clock and selection, records an unfinished campaign board and loads the play art. Each
 * update advances the clock by the wall time since lastTick. keyPressed moves over a grid seven
 * cards wide, turns cards up and marks pairs. finish fills in the result, scores and records, then
 * posts events for GameMidlet. Painting goes into off-screen picture 0, which is then copied to
 * the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

/**
 * The play screen. Level step is a memory game of 3 + step pairs dealt from a scene: a card's
 * value is its pair, and MATCHED is added once the pair is found. Outside exercise the clock gives
 * 10 s a pair.
 */
final class MenuState extends Screen {
    static int step;
    static boolean paused;
    /** The option: vibrate when two cards differ. */
    static boolean vibration = true;
    static boolean exerciseMode;
    static boolean demoMode;
    /** 0 all pairs found, 1 time up. */
    static int result;
    static int score;
    /** Time played in ms. */
    static int time;
    static Image2D frontTexture;
    static Image2D backTexture;
    private static final int MATCHED = 64;
    private static final int COLUMNS = 7;
    private static byte[] cards;
    private static int cursor;
    private static long lastTick;

    void start(byte[] scene) {
        cards = scene;
        reset();
        cleanup();
        GameState.savedState = 1;
        GameState.savedPhase = 0;
        if (GameState.mode == 0) {
            // This stores the same array, so the matches marked in cards also change the
            // campaign's saved board.
            GameState.levelData[step] = cards;
        }
        GameMidlet.loadPlayArt(step);
        resume();
    }

    static void resume() {
        paused = false;
        // Restarting lastTick keeps the time spent on other screens, whose ticks skip this update,
        // off the clock.
        lastTick = System.currentTimeMillis();
    }

    void reset() {
        cursor = 0;
        time = 0;
    }

    static void dispose() {
        cards = null;
    }

    static void cleanup() {
        GameState.selection[0] = -1;
        GameState.selection[1] = -1;
    }

    private static int limit() {
        // Each pair gives 10000 ms; a board of 6 cards gets 30000 ms.
        return cards.length / 2 * 10000;
    }

    void update() {
        long now = System.currentTimeMillis();
        if (!paused && GameState.mode != 2) {
            time += (int) (now - lastTick);
            if (time >= limit()) {
                finish(1);
            }
        }
        // lastTick moves on even while paused, so paused ticks add nothing when play goes on.
        lastTick = now;
    }

    void keyPressed(int key, int action) {
        if (paused) {
            // This also drops keys after finish, since finish pauses.
            return;
        }
        if (key == -7) {
            // Pausing stops the clock while the in-game menu, form 36, is shown.
            paused = true;
            Display.setScreen(Form.create(36), true);
            return;
        }
        int[] selection = GameState.selection;
        // A pair that differs stays face up until the next key, which turns both down before that
        // key acts.
        if (selection[1] != -1) {
            cleanup();
        }
        if (action == Canvas.LEFT) {
            // Left and right wrap over the whole deck: from card 0, left goes to card cards.length
            // - 1.
            cursor = (cursor + cards.length - 1) % cards.length;
        } else if (action == Canvas.RIGHT) {
            cursor = (cursor + 1) % cards.length;
        } else if (action == Canvas.UP && cursor >= COLUMNS) {
            cursor -= COLUMNS;
        } else if (action == Canvas.DOWN && cursor + COLUMNS < cards.length) {
            cursor += COLUMNS;
        } else if ((key == -6 || action == Canvas.FIRE) && cards[cursor] < MATCHED && cursor != selection[0]) {
            if (selection[0] == -1) {
                selection[0] = cursor;
            } else if (cards[selection[0]] != cards[cursor]) {
                selection[1] = cursor;
                if (vibration) {
                    javax.microedition.lcdui.Display.getDisplay(Display.midlet).vibrate(200);
                }
            } else {
                // Adding MATCHED keeps value % MATCHED intact for painting; the level ends once no
                // card is below MATCHED.
                cards[selection[0]] += MATCHED;
                cards[cursor] += MATCHED;
                selection[0] = -1;
                for (int i = 0; i < cards.length; ++i) {
                    if (cards[i] < MATCHED) {
                        return;
                    }
                }
                finish(0);
            }
        }
    }

    /** Ends the level with result outcome, records it, and posts the save and the result screen. */
    private static void finish(int outcome) {
        result = outcome;
        paused = true;
        GameState.state = 5;
        GameState.dirty = true;
        if (outcome == 0 && GameState.mode != 2) {
            // The seconds left are rounded down, times 10; with limit 30000 and time 12345, that
            // gives 17 * 10 = 170.
            score = (limit() - time) / 1000 * 10;
            // A best time of 0 means that no time is recorded yet.
            if (GameState.bestTimes[step] == 0 || time < GameState.bestTimes[step]) {
                GameState.bestTimes[step] = time;
            }
            GameState.highScore = Math.max(GameState.highScore, score);
            if (GameState.mode == 0) {
                GameState.totalScore += score;
                // Only clearing the first uncleared level moves progress on; replaying an earlier
                // step does not.
                if (step == GameState.level) {
                    GameState.level = step + 1;
                    GameState.unlocked[3] |= GameState.level == GameMidlet.levelNames.length;
                }
            }
        }
        if (GameState.mode == 0) {
            // The campaign board is dropped whether the level is won or lost, so the level starts
            // fresh next time.
            GameState.levelData[step] = new byte[0];
        }
        GameMidlet.releaseImages();
        // These are queued, not handled here, so GameMidlet acts on them in later turns of the
        // event thread, 30 before 28.
        Display.post(30, null);
        Display.post(28, null);
    }

    void paint(Graphics g) {
        Image picture = Resources.prepare(0);
        Graphics board = picture.getGraphics();
        GameState.fillBackground(0, 0, 240, 320, board);
        int width = frontTexture.getWidth() + 4;
        // Shift binds looser than minus, so this centres seven columns; a texture 28 px wide gives
        // width 32 and left (240 - 224) >> 1 = 8.
        int left = 240 - COLUMNS * width >> 1;
        for (int i = 0; i < cards.length; ++i) {
            boolean up = cards[i] >= MATCHED || i == GameState.selection[0] || i == GameState.selection[1];
            Image2D texture = up ? frontTexture : backTexture;
            int x = left + i % COLUMNS * width;
            int y = 40 + i / COLUMNS * (frontTexture.getHeight() + 4);
            board.setColor(up ? 0xFFFFFF : 1976898);
            board.fillRect(x, y, texture.getWidth(), texture.getHeight());
            board.setColor(0);
            if (up) {
                // Cards are labelled from 1; a matched card 66 shows 66 % 64 + 1 = 3.
                board.drawString("" + (cards[i] % MATCHED + 1), x + texture.getWidth() / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            }
            if (i == cursor) {
                board.setColor(0xFFCC00);
                board.drawRect(x - 2, y - 2, texture.getWidth() + 3, texture.getHeight() + 3);
            }
        }
        board.setColor(0xFFFFFF);
        board.drawString(Resources.getText(GameMidlet.levelNames[step]) + (GameState.mode == 2 ? ""
                : " " + Resources.formatText(78, new String[]{"" + (limit() - time + 999) / 1000})), 120, 8, Graphics.TOP | Graphics.HCENTER);
        GameState.drawSoftKeys(board, false, -1, 69);
        g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
