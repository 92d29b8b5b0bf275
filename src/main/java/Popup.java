/*
 * Fills the 240 by 320 canvas with one colour and draws one picture from the loaded packs; the
 * three factories differ only in the colour they pass. Each update on the event thread checks the
 * deadline that setTimeout sets, and a deadline of zero means none.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen picture on a colour. Once setTimeout's time runs out, timeoutEvent (-1: none) is
 * posted.
 */
final class Popup extends Screen {
    int timeoutEvent = -1;
    private final int imageId;
    private final int colour;
    private long deadline;

    private Popup(int imageId, int colour) {
        this.imageId = imageId;
        this.colour = colour;
    }

    /** The loading popup: picture imageId (-1: none) on black. */
    static Popup create(int imageId) {
        return new Popup(imageId, 0);
    }

    static Popup createSplash(int imageId, int colour) {
        return new Popup(imageId, colour);
    }

    static Popup createScreen(int imageId, int colour) {
        return new Popup(imageId, colour);
    }

    void setTimeout(int ms) {
        deadline = System.currentTimeMillis() + ms;
    }

    void update() {
        if (deadline != 0 && System.currentTimeMillis() >= deadline) {
            // Clearing the deadline first makes the timeout fire once; a popup never given a
            // timeout keeps 0 and never posts.
            deadline = 0;
            if (timeoutEvent != -1) {
                Display.post(timeoutEvent, this);
            }
        }
    }

    void paint(Graphics g) {
        g.setColor(colour);
        g.fillRect(0, 0, 240, 320);
        if (imageId != -1) {
            Resources.drawImage(0, 0, imageId, g);
        }
    }
}
