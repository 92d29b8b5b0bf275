import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas and the program's one event thread: posted events, key presses and the
 * screens' ticks (popup timeouts, the play clock) all run on it, one at a time.
 */
final class Display extends Canvas implements Runnable {
    static MIDlet midlet;
    private static Display canvas;
    private static Screen screen;
    private static boolean exiting;
    /** Events as {Integer event, data}, key presses as Integer key codes. */
    private static final Vector queue = new Vector();

    Display() {
        setFullScreenMode(true);
        canvas = this;
        new Thread(this).start();
    }

    static void post(int event, Object data) {
        add(new Object[]{new Integer(event), data});
    }

    private static void add(Object entry) {
        synchronized (queue) {
            queue.addElement(entry);
            queue.notify();
        }
    }

    /** Shows next; paintNow paints it before returning, so a loading popup shows during loads. */
    static void setScreen(Screen next, boolean paintNow) {
        screen = next;
        if (paintNow) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    static Screen getScreen() {
        return screen;
    }

    /** While set, the screens get no keys, ticks or paints. */
    static void setExiting(boolean value) {
        exiting = value;
    }

    /** Saves as closing the MIDlet does, then ends it. */
    static void exit() {
        exiting = true;
        GameMidlet.instance.handleState(4);
        midlet.notifyDestroyed();
    }

    protected void keyPressed(int key) {
        add(new Integer(key));
    }

    protected void paint(Graphics g) {
        Screen current = screen;
        if (current != null && !exiting) {
            current.paint(g);
        }
    }

    public void run() {
        while (true) {
            Object next = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait(50);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!queue.isEmpty()) {
                    next = queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            if (next instanceof Object[]) {
                Object[] event = (Object[]) next;
                GameMidlet.instance.handleEvent(((Integer) event[0]).intValue(), event[1]);
            }
            Screen current = screen;
            if (current != null && !exiting) {
                if (next instanceof Integer) {
                    int key = ((Integer) next).intValue();
                    current.keyPressed(key, getGameAction(key));
                }
                current = screen;
                if (current != null) {
                    current.update();
                }
                repaint();
            }
        }
    }
}
