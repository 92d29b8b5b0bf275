import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, as Headless does, on a 240x320
 * screen with the JAD's properties, and presses keys through Display's key handling.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for the sound question (form 41). */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "Start",
            "--propertiesjad", "src/main/jad/game.jad"});
        waitFor(() -> formId() == 41);
    }

    /** Starts, answers the sound question, and waits for the main menu. */
    static void startToMainMenu(boolean sound) {
        start();
        press(sound ? FIRE : SOFT_RIGHT);
        waitFor(() -> formId() == 33);
    }

    static void press(int... keys) {
        Display display = (Display) javax.microedition.lcdui.Display.getDisplay(Display.midlet).getCurrent();
        for (int key : keys) {
            display.keyPressed(key);
        }
    }

    /** The number of the form shown (33 to 46), or -1. */
    static int formId() {
        Screen screen = Display.getScreen();
        return screen instanceof Form ? ((Form) screen).id + 33 : -1;
    }

    static Form form() {
        return (Form) Display.getScreen();
    }

    /** The item texts of the form shown, joined by '|'; "" while no form shows. */
    static String items() {
        if (formId() == -1) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form().size(); ++i) {
            text.append(i > 0 ? "|" : "").append(String.join("\n", form().getItem(i).lines));
        }
        return text.toString();
    }

    /** Waits up to 20 s for condition, then waits for the event thread to go idle once. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + Display.getScreen());
            }
            sleep(20);
        }
        sleep(150);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
