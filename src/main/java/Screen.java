import javax.microedition.lcdui.Graphics;

/**
 * Base of all that Display shows. Keys and ticks come on Display's event thread.
 */
abstract class Screen {
    abstract void paint(Graphics g);

    void keyPressed(int key, int action) {
    }

    /** Called on every turn of the event thread while this screen is shown. */
    void update() {
    }
}
