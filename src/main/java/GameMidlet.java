/*
 * Runs the application's lifecycle, menus and screen switching. handleState takes lifecycle codes
 * (1 loads and starts, 2 pauses, 3 resumes, 4 stops sound and saves), and handleEvent takes
 * numbered events from forms, popup timeouts and Display.post. Startup runs on two paths that meet
 * on the shared lock: handleState(1) loads assets and waits on loadProgress, while handleEvent
 * moves loadProgress through the language step, the optional sound prompt and the splash screens.
 * buildMenu and paintMenu set up and draw the menu forms. prepareScreen and showStep load numbered
 * Resources and switch to a game screen, releaseGame undoes those loads, and screenState (1 while
 * switching, 2 on a menu form, 3 on a game screen) decides how pause and resume restore the
 * display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;

public final class GameMidlet {
    /**
     * Set when a pause arrives while screenState is 1. On resume it turns into
     * Config.exitRequested, and showStep checks it to post event 8 instead of showing its screen;
     * showScreen clears it.
     */
    private boolean pendingExit = false;
    /**
     * False from a pause until the next resume. showScreen and showStep start music only while it
     * is true; otherwise showScreen queues the track in pendingSound.
     */
    private boolean active = true;
    /**
     * Track to start on resume, or -1 for none. showScreen sets it to 29 while inactive and clears
     * it when it plays the track directly.
     */
    private int pendingSound = -1;

    /**
     * 1 when loadLanguage reads the code "es", else 0. It also serves as the metric index in
     * buildMenu, the image drawn on form 0 and the id of the last splash screen.
     */
    private static int langFlag = 0;
    /**
     * Font resource for the current language, 16 or 17, set and loaded by loadLanguage; loadAssets
     * and unloadAssets use whatever value it holds when they run.
     */
    private static int fontId = 16;
    private String language;
    /**
     * Index of the more-games row in the main menu: 5 while the first row is kept, 4 after it is
     * removed.
     */
    private static int moreGamesItem = 5;
    /**
     * Passed to Resources.setMode before the language is loaded; handleState sets it to 0 at
     * startup.
     */
    private static int mode = -1;

    /**
     * Startup stage of the loading thread: 1 at first, 4 once the first assets are loaded, 5 while
     * it waits for the splash screens to end.
     */
    private static int loadStage = 1;
    /**
     * Startup progress from the event side: 3 after the language step, 4 while the sound prompt is
     * up, 5 after it is answered or skipped, 6 during the splash screens, 7 when they end.
     * handleState waits first for a value above 4, then for 7.
     */
    private static int loadProgress = 1;
    /**
     * Monitor on which handleState(1) waits and handleEvent notifies during startup.
     */
    private static Object lock = new Object();

    /**
     * Delay in ms before the second splash screen times out; longDelay is the same for the third.
     */
    private static final int shortDelay;
    private static final int longDelay;
    /**
     * Index of the splash screen shown last: -1 none, 0 the screen without a timeout, 1 and 2 the
     * timed ones. At 2 the next event 6 ends the sequence.
     */
    private static int pendingStep;

    /**
     * Screen that was showing when a pause came outside a game screen; resume shows it again when
     * nothing else is on display.
     */
    private Screen previousScreen = null;
    private MenuState menuScreen = null;
    private GameState gameScreen = null;
    /**
     * Set when showStep starts menuScreen and cleared by releaseGame. While it is set,
     * prepareScreen skips the level loads and showStep resumes instead of starting again.
     */
    public static boolean busy;
    /** A campaign is saved: set by GameState.save, cleared by a new game or a progress reset. */
    public static boolean gameSaved;
    /**
     * Set by preloadData, so its resources are loaded once per instance.
     */
    private boolean soundsLoaded;

    public static GameMidlet instance;
    public static final boolean soundSupported;
    /**
     * askSound decides whether startup shows the sound prompt, and resumeSound whether a track is
     * queued across a pause; both copy soundSupported.
     */
    private static final boolean askSound;
    private static final boolean resumeSound;
    /**
     * 1 during startup or a screen switch, 2 after showScreen, 3 after showStep.
     */
    public int screenState;

    static {
        shortDelay = 3000;
        longDelay = 4000;
        busy = false;
        gameSaved = false;
        pendingStep = -1;
        soundSupported = true;
        System.out.println("************************ true *********************");
        askSound = soundSupported;
        resumeSound = soundSupported;
    }

    /**
     * screenState starts at 1, so a pause during startup sets pendingExit instead of saving a
     * screen.
     */
    public GameMidlet() {
        this.soundsLoaded = false;
        this.screenState = 1;
        instance = this;
    }

    /**
     * State of the highlight animation in paintMenu: elapsedMs counts 0 to 500 since the selection
     * last changed, lastIndex holds that selection and lastTime the time of the previous paint.
     */
    public static int elapsedMs = 0;
    public static int lastIndex = 0;
    public static long lastTime = 0;
    /**
     * Text ids of the level names, one per level. Its length, 12, also serves as the level count,
     * so GameState.level equal to 12 means every level is done.
     */
    public static final short[] levelNames = new short[]{144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155};

    /**
     * After buildMenu it holds "off", "static" or "wap"; moreGamesUri is the target that event 27
     * requests.
     */
    public static String moreGamesMode = null;
    public static String moreGamesUri = null;

    /**
     * Last track started, or -1 after a stop or a pause. showStep restarts a track only in state 1
     * or when this differs from the track it picks.
     */
    public static short lastSound = -1;
    /**
     * Computed by buildMenu and read by paintMenu for the header image and the top of the filled
     * background.
     */
    public static int headerHeight;

    /**
     * Loads text resource 27 and reads the language code from text 1. The check ignores case, so
     * "ES" also selects font 17 and langFlag 1; the chosen font is then loaded.
     */
    private void loadLanguage() {
        Resources.load(27);
        language = Resources.getText(1);
        if (language.toLowerCase().equals("es")) {
            fontId = 17;
            langFlag = 1;
        } else {
            fontId = 16;
            langFlag = 0;
        }
        Resources.load(fontId);
    }

    /**
     * Startup (1) loads on this thread and waits for the event sequence. Pause (2) saves or flags
     * the current screen, resume (3) restores it or falls back to the main menu, and 4 stops sound
     * and saves.
     */
    public final void handleState(int nextState) {
        switch (nextState) {
            case 1:
                if (soundSupported) {
                    // Sound stays off through startup until the prompt is answered; event 4 turns
                    // it on.
                    Sound.setEnabled(false);
                }
                mode = 0;
                // Event 3 starts the event-side sequence of language step, sound prompt and splash
                // screens that this thread later waits for.
                Display.post(3, this);
                Resources.setCommand(new Command());
                Resources.load(18);
                loadAssets();
                // If the prompt was already answered (loadProgress 5 or more), the event side saw
                // loadStage below 4 and showed only the untimed screen, so event 6 is posted here
                // to start the timed splash screens.
                synchronized (lock) {
                    loadStage = 4;
                    if (loadProgress >= 5) {
                        Display.post(6, this);
                    }
                }
                Resources.load(20);
                Form.listener = this;
                GameState.init();
                GameState.mode = 0;
                synchronized (lock) {
                    // Waits until the sound prompt is answered or skipped. The loop also absorbs
                    // the earlier notify at loadProgress 3; an interrupt is ignored and the wait
                    // resumes.
                    while (loadProgress <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // Sound resources load only when the prompt turned sound on.
                if (askSound && Sound.isEnabled()) {
                    preloadData();
                }
                synchronized (lock) {
                    // Stage 5 makes the event side notify when the last splash screen ends; until
                    // then the loop waits for loadProgress 7.
                    loadStage = 5;
                    while (loadProgress < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Startup ends on the main menu form 33, followed by dropping resource 18 and
                    // loading the shared assets again.
                    showScreen(null);
                    Resources.unload(18);
                    loadAssets();
                    return;
                }
            case 2:
                active = false;
                lastSound = -1;
                // During a switch no screen is saved; pendingExit records the pause for resume and
                // for showStep.
                if (screenState == 1) {
                    pendingExit = true;
                    return;
                }
                pendingExit = false;
                // From a game screen nothing is saved, because resume sends event 8 back to the
                // main menu.
                if (screenState == 3) {
                    MenuState.paused = true;
                    previousScreen = null;
                } else {
                    previousScreen = Display.getScreen();
                }
                Display.setScreen(null, false);
                if (soundSupported) {
                    Sound.pause();
                }
                return;
            case 3:
                // The track queued by showScreen while inactive starts now.
                if (resumeSound) {
                    active = true;
                    if (pendingSound != -1) {
                        Sound.play(pendingSound, -1);
                        lastSound = (short) pendingSound;
                    }
                }
                // A pause that came during a switch ends with Config.exitRequested instead of a
                // restored screen.
                if (pendingExit) {
                    Config.exitRequested = true;
                    return;
                }
                if (screenState == 3) {
                    Display.post(8, this);
                    return;
                }
                // Only when nothing else is showing. A null previousScreen makes showScreen build
                // the main menu form 33.
                if (Display.getScreen() == null) {
                    showScreen(previousScreen);
                    previousScreen = null;
                }
                return;
            case 4:
                if (soundSupported) {
                    Sound.stop();
                }
                GameState.save();
                return;
            default:
                return;
        }
    }

    /**
     * Handles numbered events. eventData may be a Form, an Item (whose form is used) or anything
     * else, which leaves form null; case 9 reads form.selectedIndex, so it needs a Form or an
     * Item.
     */
    public final void handleEvent(int eventType, Object eventData) {
        Form form = null;
        if (eventData instanceof Form) {
            form = (Form) eventData;
        } else if (eventData instanceof Item) {
            form = ((Item) eventData).form;
        }
        // Event 6 uses this label to skip the switch and the sound block and go straight to the
        // splash sequence.
        splash: {
            switch (eventType) {
                case 0:
                    if (soundSupported) {
                        // Toggles sound and relabels row 3 with text 30 (on) or 31 (off).
                        boolean newSound = !Sound.isEnabled();
                        Sound.setEnabled(newSound);
                        if (form != null) {
                            Item item = form.getItem(3);
                            item.setText(Resources.getText(Sound.isEnabled() ? 30 : 31), item.style.color);
                        }

                        // When sound turns on, a popup covers the resource loading, track 29
                        // starts and the form is shown again.
                        if (Sound.isEnabled()) {
                            Display.setScreen(Popup.create(-1), true);
                            preloadData();
                            Sound.play(29, -1);
                            lastSound = 29;
                            Display.setScreen(form, true);
                            return;
                        }
                    }
                    return;
                case 1:
                    return;
                // Language step, both at startup and from the menus: the text and font resources
                // are reloaded for the new language.
                case 2:
                case 3:
                    Display.setScreen(Popup.create(-1), true);
                    Resources.setMode(mode);
                    loadLanguage();
                    Resources.unload(28);
                    Resources.load(28);
                    // Makes showStep reset gameScreen the next time it is shown.
                    if (gameScreen != null) {
                        GameState.dirty = true;
                    }

                    // After startup (loadStage 5) this is a change from the menus: form 37 is
                    // shown and the handshake is left alone.
                    if (loadStage == 5) {
                        Display.setScreen(Form.create(37), true);
                        return;
                    }
                    synchronized (lock) {
                        // loadProgress 3 wakes the loader. Without askSound, break leaves the
                        // switch and runs the block that sets loadProgress 5.
                        loadProgress = 3;
                        lock.notify();
                        if (!askSound) {
                            // continue with the sound prompt step below
                            break;
                        }
                        // Otherwise form 41 is shown and loadProgress 4 marks a pending reply,
                        // event 4 or 5; event 4 enables sound in the block below.
                        loadProgress = 4;
                        Display.setScreen(Form.create(41), true);
                    }
                    return;
                case 4:
                case 5:
                    // Leaves the switch into the block that follows it.
                    break;
                case 6:
                    // Skips that block and runs the splash sequence only.
                    break splash;
                case 7:
                    Display.exit();
                    return;
                case 8:
                    // Back from a game screen to the main menu: the track stops and lastSound is
                    // cleared so showScreen plays 29 again, then the shared assets are loaded and
                    // form 33 is shown.
                    System.out.println("GO_TO_MAIN_MENU_FROM_GAME");
                    screenState = 1;
                    Display.setScreen(Popup.create(-1), true);
                    if (soundSupported) {
                        lastSound = -1;
                        Sound.stop();
                    }

                    loadAssets();
                    showScreen(null);
                    return;
                case 25:
                    // While gameSaved is set and levels remain, form 38 is shown instead of the
                    // reset that follows.
                    if (gameSaved && GameState.level < levelNames.length) {
                        Display.setScreen(Form.create(38), true);
                        return;
                    }
                // Cases 21 to 9 fall through in order: 21 wipes progress, 22, 12 and 13 each
                // release the loaded game only when it was started in another mode, and 9 builds
                // the step. Each release test checks eventType, so it fires only for its own
                // event.
                case 21:
                    releaseGame();
                    MenuState.exerciseMode = false;
                    MenuState.demoMode = false;
                    GameState.mode = 0;
                    GameState.clear();
                    GameState.resetLevels();
                    // gameSaved is cleared after the save, because GameState.save sets it.
                    GameState.store("G", true);
                    GameState.save();
                    gameSaved = false;
                case 22:
                    // Runs for events 21, 25 and 22.
                    GameState.init();
                    if (busy && eventType == 22 && GameState.mode != 0) {
                        releaseGame();
                    }
                case 12:
                    if (busy && eventType == 12 && GameState.mode != 1) {
                        releaseGame();
                    }
                case 13:
                    if (busy && eventType == 13 && GameState.mode != 2) {
                        releaseGame();
                    }
                case 9: {
                    screenState = 1;
                    Display.setScreen(Popup.create(-1), true);
                    int step;
                    // Event 9 uses the selected row as the step; 12, 13 and 22 use MenuState.step
                    // or, for 22, the level; 21 and 25 use the level with state 3.
                    if (eventType != 21 && eventType != 25) {
                        if (eventType != 12 && eventType != 13 && eventType != 22) {
                            step = form.selectedIndex;
                            if (GameState.mode != 2) {
                                GameState.state = 2;
                            } else {
                                GameState.state = 3;
                            }
                        } else {
                            step = MenuState.step;
                            if (eventType == 22) {
                                step = GameState.level;
                            }

                            // && binds tighter than ||, so this is (event 22 in a mode other than
                            // 0) or state 0. For example, event 12 while state is 0 also resets
                            // the mode to 0.
                            if (eventType == 22 && GameState.mode != 0 || GameState.state == 0) {
                                GameState.mode = 0;
                                busy = false;
                                GameState.dirty = true;
                                // level equal to levelNames.length means every level is done.
                                // Otherwise the state depends on whether the level has data.
                                if (GameState.level >= levelNames.length) {
                                    GameState.state = 7;
                                } else if (GameState.levelData[GameState.level].length > 0) {
                                    GameState.state = 6;
                                } else {
                                    GameState.state = 2;
                                }
                            }
                        }
                    } else {
                        busy = false;
                        GameState.state = 3;
                        step = GameState.level;
                    }

                    // prepareScreen must come first: it loads the resources and creates the two
                    // screens that showStep shows.
                    prepareScreen(step);
                    showStep(step);
                    return;
                }
                case 11:
                    Display.setScreen(Popup.create(-1), true);
                    // Clears levels and records, stores and resets the state fields to 0 so the
                    // main menu no longer offers the continue row, then returns to form 37.
                    GameState.resetLevels();
                    GameState.resetRecords();
                    GameState.store("G", true);
                    gameSaved = false;
                    GameState.state = 0;
                    GameState.savedState = 0;
                    GameState.savedPhase = 0;
                    Display.setScreen(Form.create(37), true);
                    return;
                case 14:
                    Display.setScreen(Popup.create(-1), true);
                    Display.setScreen(Form.create(42), true);
                    return;
                case 15:
                    return;
                case 16:
                    // Restores GameState.savedState. With savedPhase 1 and savedState 5 the loaded
                    // game is released first, so prepareScreen loads its resources again.
                    screenState = 1;
                    Display.setScreen(Popup.create(-1), true);
                    System.out.println("// Stop sounds");
                    if (soundSupported) {
                        lastSound = -1;
                        Sound.stop();
                    }

                    if (GameState.savedPhase == 1 && GameState.savedState == 5) {
                        GameState.state = GameState.savedState;
                        releaseGame();
                    } else {
                        GameState.state = GameState.savedState;
                    }

                    prepareScreen(MenuState.step);
                    showStep(MenuState.step);
                    return;
                case 18: {
                    // Toggles vibration, relabels row 2 with text 33 (on) or 32 (off) and saves
                    // the setting.
                    MenuState.vibration = !MenuState.vibration;
                    if (form != null) {
                        Item item = form.getItem(2);
                        item.setText(Resources.getText(MenuState.vibration ? 33 : 32), item.style.color);
                    }

                    // Whatever GameState.save() leaves in gameSaved is discarded; the flag keeps
                    // its value from before the save.
                    boolean wasSaved = gameSaved;
                    GameState.save();
                    gameSaved = wasSaved;
                    return;
                }
                case 19:
                    // Starts mode 2: any running game is released, both selections are cleared and
                    // form 45 is shown.
                    if (busy) {
                        releaseGame();
                    }

                    MenuState.exerciseMode = true;
                    MenuState.demoMode = false;
                    GameState.selection[0] = -1;
                    GameState.selection[1] = -1;
                    busy = false;
                    GameState.dirty = true;
                    GameState.state = 0;
                    GameState.clear();
                    GameState.mode = 2;
                    Display.setScreen(Form.create(45), true);
                    return;
                case 20:
                    System.out.println("-------DRY_RUN--------");
                    // Starts mode 1; init runs before a running game is released.
                    GameState.init();
                    if (busy) {
                        releaseGame();
                    }

                    GameState.mode = 1;
                    busy = false;
                    GameState.dirty = true;
                    GameState.state = 0;
                    GameState.clear();
                    Display.setScreen(Form.create(45), true);
                    return;
                case 23: {
                    Display.setScreen(Popup.create(-1), true);
                    // Same preservation of gameSaved across a save as in the vibration toggle.
                    boolean wasSaved = gameSaved;
                    GameState.resetSettings();
                    GameState.save();
                    gameSaved = wasSaved;
                    Display.setScreen(Form.create(37), true);
                    return;
                }
                case 24:
                    // Leaves for form 35 in mode 0 with the game state cleared.
                    GameState.mode = 0;
                    GameState.clear();
                    Display.setScreen(Form.create(35), true);
                    return;
                case 26:
                    return;
                case 27:
                    // setExiting is set before the request. If platformRequest throws, it is
                    // cleared, moreGamesMode becomes "static" and the static more-games form is shown.
                    try {
                        Display.setExiting(true);
                        Display.midlet.platformRequest(moreGamesUri);
                        Display.exit();
                        return;
                    } catch (Exception e) {
                        Display.setExiting(false);
                        moreGamesMode = "static";
                        Display.setScreen(Form.create(44), true);
                        return;
                    }
                case 28:
                    // Posts the event that matches the current mode (0 to 22, 1 to 12, 2 to 13),
                    // so the fall-through path above runs later.
                    switch (GameState.mode) {
                        case 0:
                            Display.post(22, this);
                            return;
                        case 1:
                            Display.post(12, this);
                            return;
                        case 2:
                            Display.post(13, this);
                            return;
                        default:
                            return;
                    }
                case 29:
                    Display.setScreen(Popup.create(-1), true);
                    Display.setScreen(Form.create(43), true);
                    return;
                case 30:
                    // Saves without changing screens.
                    GameState.save();
                    return;
                default:
                    return;
            }
            // Reached from events 4 and 5 or from a skipped prompt. pendingStep becomes 0 only
            // when the loader has reached stage 4; otherwise -1 leads to the untimed screen and
            // handleState posts event 6 later.
            synchronized (lock) {
                if (askSound) {
                    Sound.setEnabled(eventType == 4);
                }

                loadProgress = 5;
                lock.notify();
                pendingStep = loadStage == 4 ? 0 : -1;
            }
        }
        // show the next splash screen, each one after the first timed to post event 6
        if (pendingStep < 2) {
            // Steps: -1 to 0 shows screen -1 with no timeout, 0 to 1 shows splash 36 for 3000 ms,
            // 1 to 2 shows screen langFlag for 4000 ms.
            loadProgress = 6;
            ++pendingStep;
            int[] id = {-1, 36, langFlag};
            int[] color = {16777215, 0, 0};
            int[] delay = {0, shortDelay, longDelay};
            Popup popup;
            if (pendingStep == 1) {
                popup = Popup.createSplash(id[pendingStep], color[pendingStep]);
            } else {
                popup = Popup.createScreen(id[pendingStep], color[pendingStep]);
            }
            if (pendingStep > 0) {
                popup.timeoutEvent = 6;
                popup.setTimeout(delay[pendingStep]);
            }

            Display.setScreen(popup, true);
            return;
        }

        // After the third screen times out, its timeoutEvent is set to -1 and loadProgress 7 ends
        // startup; notify only wakes a loader already waiting at stage 5.
        if (Display.getScreen() instanceof Popup) {
            ((Popup) Display.getScreen()).timeoutEvent = -1;
        }

        synchronized (lock) {
            loadProgress = 7;
            if (loadStage == 5) {
                lock.notify();
            }
        }
    }

    /**
     * Sets up a form by menu type after it is built: border, header height and content area, then
     * per-type rows, labels and enabled states that depend on game progress, settings and app
     * properties.
     */
    public static void buildMenu(Form form, int menuType) {
        if (menuType != 8 && menuType != 3) {
            form.setBorder(false);
        }

        if (menuType == 0) {
            form.setTitle(" ", -1);
        }

        // headerHeight is at least the title height and never below 31. For example, a metric
        // difference of 20 gives 24, which is then raised to 31.
        headerHeight = Resources.getMetric(langFlag, 1) - Resources.getMetric(langFlag, 3) + 4;
        if (form.getTitleHeight() > headerHeight) {
            headerHeight = form.getTitleHeight();
        }

        if (headerHeight < 31) {
            headerHeight = 31;
        }

        // Half the spare height, rounded up. headerHeight 31 and title height 20 give (31-20+1)>>1 =
        // 6.
        form.setProperty(7, headerHeight - form.getTitleHeight() + 1 >> 1);
        // Property 11 is a fixed 7, and property 13 gets the screen height below the title and
        // that gap. For example, a screen height of 320 and a title height of 31 give 320 - 38 =
        // 282.
        form.setProperty(11, 7);
        int contentTop = form.getTitleHeight() + form.getProperty(11);
        form.setProperty(13, GameState.getScreenHeight() - contentTop);
        form.setProperty(14, 4);
        switch (menuType) {
            case 0:
                // moreGamesItem is the index removed below when more games is off, and it differs by
                // branch.
                if (GameState.level < levelNames.length && (GameState.state != 0 || GameState.savedState != 0 || GameState.savedPhase != 0)) {
                    moreGamesItem = 5;
                } else {
                    form.removeItem(0);
                    moreGamesItem = 4;
                }

                // The app property is read without regard to case. Missing or unknown values give
                // "off", "wap" with a blank URI gives "off", and "wapstatic" becomes "wap" with a
                // URI or "static" without one.
                moreGamesMode = Display.midlet.getAppProperty("MoreGames_Impl");
                if (moreGamesMode == null) {
                    moreGamesMode = "off";
                } else {
                    moreGamesMode = moreGamesMode.toLowerCase();
                    if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic")) {
                        moreGamesMode = "off";
                    } else {
                        moreGamesUri = Display.midlet.getAppProperty("MoreGames_WAP_URI");
                        if (moreGamesMode.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                            moreGamesMode = "off";
                        }

                        if (moreGamesMode.equals("wapstatic")) {
                            if (moreGamesUri != null && !moreGamesUri.trim().equals("")) {
                                moreGamesMode = "wap";
                            } else {
                                moreGamesMode = "static";
                            }
                        }
                    }
                }

                if (moreGamesMode.equals("off")) {
                    form.removeItem(moreGamesItem);
                }

                form.setSelected(0);
                return;
            case 2:
                // The mode removals run first, while row 0 is still there, so their indexes count
                // it; row 0 is then removed unless a campaign is saved.
                switch (GameState.mode) {
                    case 0:
                        form.removeItem(1);
                        form.removeItem(1);
                        break;
                    case 1:
                        form.removeItem(1);
                        break;
                    case 2:
                        form.removeItem(2);
                        break;
                    default:
                        break;
                }

                if (!gameSaved) {
                    form.removeItem(0);
                }

                form.setSelected(0);
                return;
            case 4: {
                // Row 2 shows text 32 when vibration is off. Row 3 shows the sound label, or is
                // removed without sound support.
                if (!MenuState.vibration) {
                    Item item = form.getItem(2);
                    item.setText(Resources.getText(32), item.style.color);
                }

                if (soundSupported) {
                    Item item = form.getItem(3);
                    item.setText(Resources.getText(Sound.isEnabled() ? 30 : 31), item.style.color);
                } else {
                    form.removeItem(3);
                }

                // Item 0 stays visible but disabled unless gameSaved is set.
                if (!gameSaved) {
                    form.getItem(0).enabled = false;
                    return;
                }
                break;
            }
            case 10: {
                // Row 0 is replaced by text 40 filled with the MIDlet-Version property.
                Item versionItem = new Item(Resources.formatText(40, new String[]{Display.midlet.getAppProperty("MIDlet-Version")}), -1, form);
                form.removeItem(0);
                form.insertItem(versionItem, 0);
                break;
            }
            case 11:
                // Outside static mode, row 0 is replaced and then removed; in static mode row 1 is
                // removed instead.
                if (!moreGamesMode.equals("static")) {
                    form.replaceItem(0, "", 27, -1, true);
                    form.removeItem(0);
                    return;
                }
                form.removeItem(1);
                return;
            case 12:
                switch (GameState.mode) {
                    case 1:
                        form.setTitle(Resources.getText(86), -1);
                        // Unless unlocked[3] is set, rows from the current level onward are
                        // disabled. In mode 2 the start is at least 1, so row 0 stays enabled: at
                        // level 0, mode 1 disables rows 0 to 11 and mode 2 disables rows 1 to 11.
                        if (!GameState.unlocked[3]) {
                            for (int index = GameState.level; index < levelNames.length; ++index) {
                                form.getItem(index).enabled = false;
                            }
                        }

                        return;
                    case 2:
                        form.setTitle(Resources.getText(85), -1);
                        if (!GameState.unlocked[3]) {
                            for (int index = GameState.level > 0 ? GameState.level : 1; index < levelNames.length; ++index) {
                                form.getItem(index).enabled = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13: {
                // Scores of 0 or less show "-". Each best time is split into three zero-padded
                // parts, so parts 1, 5 and 9 give "01:05:09", and a row reads "3. " plus the level
                // name, a newline and the time.
                String firstLine = Resources.getText(20) + ": " + (GameState.highScore > 0 ? "" + GameState.highScore : "-");
                String secondLine = Resources.getText(21) + ": " + (GameState.totalScore > 0 ? "" + GameState.totalScore : "-");
                form.addItem(new Item(firstLine, -1, form));
                form.addItem(new Item(secondLine, -1, form));

                for (int index = 0; index < GameState.bestTimes.length; ++index) {
                    String time;
                    if (GameState.bestTimes[index] > 0) {
                        GameState.splitTime(GameState.bestTimes[index]);
                        time = (GameState.timeParts[0] < 10 ? "0" : "") + GameState.timeParts[0] + ":" + (GameState.timeParts[1] < 10 ? "0" : "") + GameState.timeParts[1] + ":" + (GameState.timeParts[2] < 10 ? "0" : "") + GameState.timeParts[2];
                    } else {
                        time = "-";
                    }

                    form.addItem(new Item("" + (index + 1) + ". " + Resources.getText(levelNames[index]) + "\n" + time, -1, form));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the menu decoration once startup is done (loadProgress 7 and loadStage 5); before that
     * only the clip is reset. Forms 0, 2, 3, 4 and 12 get animated row boxes, the others a filled
     * background, and soft keys are drawn unless both stay -1.
     */
    public static void paintMenu(Graphics g, Form form, int areaHeight) {
        g.setClip(0, 0, 240, 320);
        int[] keys = new int[]{-1, -1};
        if (loadProgress >= 7 && loadStage >= 5) {
            int contentHeight = form.getContentHeight();
            int viewHeight = form.getViewHeight();
            // spare, the room the rows leave in their area, is clamped at 0. At 0, the clip starts 5 px
            // higher and is 5 px taller.
            int spare = areaHeight - viewHeight;
            if (spare < 0) {
                spare = 0;
            }

            // The header image moves down by however much headerHeight exceeds the minimum of 31.
            Resources.drawImage(0, headerHeight - 31, 95, g);
            int top = form.getTitleHeight() + form.getProperty(11);
            int clipTop = top + (spare >> 1) - (spare > 0 ? 0 : 5);
            int clipHeight = viewHeight + (spare > 0 ? 0 : 5);
            if (form.id != 0 && form.id != 12 && form.id != 4 && form.id != 2 && form.id != 3) {
                // Forms 1, 5, 6 and 7, and form 11 in wap mode, get keys 8 and 9; the other forms
                // without row boxes get only key 6.
                if (form.id != 6 && form.id != 7 && form.id != 5 && form.id != 1 && (form.id != 11 || !moreGamesMode.equals("wap"))) {
                    keys[0] = -1;
                    keys[1] = 6;
                } else {
                    keys[0] = 8;
                    keys[1] = 9;
                }
                GameState.fillBackground(0, headerHeight + 1, 240, GameState.getScreenHeight() - (headerHeight + 1), g);
            } else {
                // elapsedMs restarts at each change of selection and grows by the wall-clock time
                // between paints up to 500; a negative sum from a clock change is also clamped to
                // 500.
                if (lastIndex != form.selectedIndex) {
                    elapsedMs = 0;
                    lastIndex = form.selectedIndex;
                } else if (elapsedMs < 500) {
                    elapsedMs += (int) (System.currentTimeMillis() - lastTime);
                    if (elapsedMs > 500 || elapsedMs < 0) {
                        elapsedMs = 500;
                    }
                }

                lastTime = System.currentTimeMillis();
                // The main menu also draws the langFlag image centred at x 120 and uses keys 4 and
                // 5. Other list forms offer key 4 only while the selected row is enabled.
                if (form.id == 0) {
                    Resources.drawImage(120, 0, langFlag, g);
                    keys[0] = 4;
                    keys[1] = 5;
                } else {
                    if (form.getItem(lastIndex).enabled) {
                        keys[0] = 4;
                    } else {
                        keys[0] = -1;
                    }
                    keys[1] = 6;
                }

                Resources.drawImage(120, headerHeight, 92, g);
                int w = 0;
                for (int i = 0; i < form.size(); ++i) {
                    Item item = form.getItem(i);
                    if (item.style.width > w) {
                        w = item.style.width;
                    }
                }

                // Boxes are the widest row plus 10, capped at 240, and centred: a widest row of
                // 150 gives 160 and ox = (240 - 160) >> 1 = 40.
                int itemWidth = w + 10;
                if (itemWidth > 240) {
                    itemWidth = 240;
                }

                // With spare room, the clip grows 5 px upward at the top of the list and 5 px
                // downward at the bottom.
                if (spare > 0) {
                    if (form.scrollY == 0) {
                        clipTop -= 5;
                        clipHeight += 5;
                    } else if (form.scrollY == contentHeight - viewHeight) {
                        clipHeight += 5;
                    }
                }

                g.setClip(0, clipTop, 240, clipHeight);
                int ox = 240 - itemWidth >> 1;
                // Rows start at the content top, shifted up by the scroll, down by half the spare
                // room and up by 2; each row then moves on by its height plus 4.
                int oy = top - form.scrollY + (spare >> 1) - 2;

                for (int i = 0; i < form.size(); ++i) {
                    Item item = form.getItem(i);
                    // The selected row gets a full base box, then an overlay whose value (500 -
                    // elapsedMs) * 100 / 500 falls from 100 to 0 over 500 ms (250 ms gives 50),
                    // then box 28 on top. Other rows get box 31.
                    if (i == lastIndex && item == form.getSelectedItem()) {
                        GameState.drawBox(ox, oy, itemWidth, item.getHeight() + 4, (byte) 3, true, 100, 1976898, false, GameState.boxSkin, g);
                        GameState.drawBox(ox, oy, itemWidth, item.getHeight() + 4, (byte) 3, false, (500 - elapsedMs) * 100 / 500, 1976898, false, GameState.boxSkin, g);
                        GameState.drawBox(ox, oy, itemWidth, item.getHeight() + 4, (byte) 28, false, 100, 1976898, false, GameState.boxSkin, g);
                    } else {
                        GameState.drawBox(ox, oy, itemWidth, item.getHeight() + 4, (byte) 31, false, 100, 1976898, false, GameState.boxSkin, g);
                    }

                    oy += item.getHeight() + 4;
                }
            }

            // The clip returns to the full screen so the soft keys are not cut off by the list
            // area.
            g.setClip(0, 0, 240, 320);
            if (keys[0] != -1 || keys[1] != -1) {
                GameState.drawSoftKeys(g, false, keys[0], keys[1]);
            }
        }
    }

    /**
     * Loads only once per instance; soundsLoaded stays set afterwards.
     */
    private void preloadData() {
        // Called from startup after sound is turned on, and from event 0 when sound is switched
        // on.
        if (soundSupported && !soundsLoaded) {
            soundsLoaded = true;
            Resources.load(29);
            Resources.load(32);
            Resources.load(30);
            Resources.load(31);
            Resources.load(-3);
            Resources.load(-2);
        }
    }

    /**
     * Shows the given menu screen, or the main menu form 33 for null, and starts track 29 or
     * queues it in pendingSound while paused.
     */
    private void showScreen(Screen screen) {
        if (soundSupported) {
            if (active) {
                if (resumeSound) {
                    pendingSound = -1;
                }

                Sound.play(29, -1);
                lastSound = 29;
            } else if (resumeSound) {
                pendingSound = 29;
            }
        }

        if (screen == null) {
            System.out.println("111111111111111111111");
            screen = Form.create(33);
        } else {
            System.out.println("222222222222222222222222222");
        }

        Display.setScreen(screen, true);
        // Without resumeSound, active becomes true here rather than on resume.
        if (!resumeSound) {
            active = true;
        }

        screenState = 2;
        pendingExit = false;
    }

    /**
     * Starts or resumes the screen for GameState.state, picks the track for it and shows it,
     * unless a pause came during the switch.
     */
    private void showStep(int step) {
        // Other states show gameScreen, reset first when GameState.dirty is set. State 1 starts
        // menuScreen with the scene on its first show, which sets busy, and resumes it afterwards.
        if (GameState.state != 1) {
            if (GameState.dirty) {
                gameScreen.reset();
            }
        } else if (!busy) {
            menuScreen.start(GameState.scene);
            busy = true;
        } else {
            MenuState.resume();
        }

        if (soundSupported) {
            if (active) {
                int index;
                if (GameState.state == 1) {
                    // Both branches pick 29.
                    if ((step + 1) % 4 == 0) {
                        index = 29;
                    } else {
                        index = 29;
                    }
                } else if (GameState.state == 5) {
                    if (MenuState.result == 0) {
                        index = 31;
                    } else {
                        index = 32;
                    }
                } else {
                    index = 30;
                }

                if (GameState.state == 1 || lastSound != index) {
                    Sound.play(index, -1);
                    lastSound = (short) index;
                }
            }
        }

        // A pause during the switch sends event 8 back to the main menu instead, and screenState
        // stays 1.
        if (pendingExit) {
            Display.post(8, this);
            return;
        }

        if (GameState.state != 1) {
            Display.setScreen(gameScreen, true);
        } else {
            Display.setScreen(menuScreen, true);
        }
        screenState = 3;
    }

    /**
     * Shared menu resources: 24, 23 and the current font. prepareScreen drops them through
     * unloadAssets before state 1.
     */
    private static void loadAssets() {
        Resources.load(24);
        Resources.load(23);
        Resources.load(fontId);
    }

    private static void unloadAssets() {
        Resources.unload(24);
        Resources.unload(23);
        Resources.unload(fontId);
    }

    /**
     * In state 1 resource 56 is dropped and, unless a game is active, loadLevelArt loads the step's
     * data. Resources 56 and 51 to 54 load only while assetsLoaded is false.
     */
    private static void prepareLevel(int stepIndex) {
        if (GameState.state == 1) {
            Resources.unload(56);
            if (!busy) {
                loadLevelArt(stepIndex);
            }
        } else if (!GameState.assetsLoaded) {
            Resources.load(56);
        }

        if (!GameState.assetsLoaded) {
            Resources.load(51);
            Resources.load(52);
            Resources.load(53);
            Resources.load(54);
        }
    }

    /**
     * Levels 0 to 2, 4 to 6 and 8 to 10 map to resources 47, 48 and 49; levels 3, 7 and 11 use 50.
     * Resource 55 loads for any level, even one out of range.
     */
    public static void loadPlayArt(int level) {
        switch (level) {
            case 0:
                Resources.load(47);
                break;
            case 1:
                Resources.load(47);
                break;
            case 2:
                Resources.load(47);
                break;
            case 3:
                Resources.load(50);
                break;
            case 4:
                Resources.load(48);
                break;
            case 5:
                Resources.load(48);
                break;
            case 6:
                Resources.load(48);
                break;
            case 7:
                Resources.load(50);
                break;
            case 8:
                Resources.load(49);
                break;
            case 9:
                Resources.load(49);
                break;
            case 10:
                Resources.load(49);
                break;
            case 11:
                Resources.load(50);
                break;
            default:
                break;
        }

        Resources.load(55);
    }

    /**
     * Both textures load before the per-level resource, and level 9 also needs resource 49. Resource
     * 55 loads for any level.
     */
    private static void loadLevelArt(int level) {
        MenuState.frontTexture = loadImage(0);
        MenuState.backTexture = loadImage(1);
        switch (level) {
            case 0:
                Resources.load(2);
                break;
            case 1:
                Resources.load(3);
                break;
            case 2:
                Resources.load(4);
                break;
            case 3:
                Resources.load(11);
                break;
            case 4:
                Resources.load(5);
                break;
            case 5:
                Resources.load(6);
                break;
            case 6:
                Resources.load(7);
                break;
            case 7:
                Resources.load(12);
                break;
            case 8:
                Resources.load(8);
                break;
            case 9:
                Resources.load(49);
                Resources.load(9);
                break;
            case 10:
                Resources.load(10);
                break;
            case 11:
                Resources.load(13);
                break;
            default:
                break;
        }

        Resources.load(55);
    }

    /**
     * Unloads the four resources that prepareLevel loads while assetsLoaded is false, and leaves
     * assetsLoaded as it is.
     */
    public static void releaseImages() {
        Resources.unload(51);
        Resources.unload(52);
        Resources.unload(53);
        Resources.unload(54);
    }

    /**
     * State 1 prepares slot 0 and loads 15 each time. Other states load their set once, and
     * assetsLoaded then blocks a reload until releaseGame clears it.
     */
    private static void setupLayer() {
        switch (GameState.state) {
            case 1:
                Resources.prepare(0);
                Resources.load(15);
                break;
            default:
                if (!GameState.assetsLoaded) {
                    Resources.load(15);
                    Resources.load(22);
                    Resources.load(23);
                    Resources.load(25);
                    Resources.load(26);
                    Resources.load(21);
                    GameState.assetsLoaded = true;
                }
        }
    }

    /**
     * Copies the resource bytes into a new array, decodes the image from the copy, unloads the
     * resource and wraps the image as an M3G Image2D in RGBA format.
     */
    private static Image2D loadImage(int index) {
        Resources.load(index);
        byte[] src = (byte[]) Resources.getData(index);
        byte[] dst = new byte[src.length];

        for (int i = 0; i < src.length; ++i) {
            dst[i] = src[i];
        }

        Image img = Image.createImage(dst, 0, dst.length);
        Resources.unload(index);
        return new Image2D(100, img);
    }

    /**
     * Undoes the game loads: per-level resources 47 to 56, slots 0 and 1, and layer resources 15,
     * 22, 25 and 26. Clearing assetsLoaded, extrasLoaded and busy makes the next prepareScreen
     * load them again.
     */
    private void releaseGame() {
        Resources.unload(47);
        Resources.unload(48);
        Resources.unload(49);
        Resources.unload(50);
        Resources.unload(56);
        Resources.unload(51);
        Resources.unload(52);
        Resources.unload(53);
        Resources.unload(54);
        Resources.unload(55);
        Resources.free(0);
        Resources.free(1);
        Resources.unload(15);
        Resources.unload(22);
        Resources.unload(25);
        Resources.unload(26);
        GameState.assetsLoaded = false;
        GameState.extrasLoaded = false;
        busy = false;
        // menuScreen is disposed, and reset unless the mode is 2; cleanup runs even when no
        // menuScreen was created.
        if (menuScreen != null) {
            MenuState.dispose();
            if (GameState.mode != 2) {
                menuScreen.reset();
            }
        }

        MenuState.cleanup();
    }

    /**
     * Stops sound, drops the shared menu assets before state 1, stores the step and loads level
     * resources unless a game is already running; the two screens are created on first use.
     */
    private void prepareScreen(int nextStepIndex) {
        if (soundSupported) {
            Sound.stop();
        }

        if (GameState.state == 1) {
            unloadAssets();
        }

        MenuState.step = nextStepIndex;
        // prepareLevel checks assetsLoaded before setupLayer sets it. Swapping the two calls would
        // skip resources 56 and 51 to 54 on the first load.
        if (!busy) {
            prepareLevel(nextStepIndex);
            setupLayer();
        }

        if (gameScreen == null) {
            gameScreen = new GameState();
        }

        if (menuScreen == null) {
            menuScreen = new MenuState();
        }
    }
}
