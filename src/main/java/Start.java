import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts (MIDlet-1), joined to GameMidlet.handleState: the first start
 * runs the startup on a thread of its own, later starts resume, and pause and destroy pass on.
 */
public final class Start extends MIDlet {
    private GameMidlet game;

    protected void startApp() {
        if (game != null) {
            game.handleState(3);
            return;
        }
        Display.midlet = this;
        game = new GameMidlet();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(new Display());
        new Thread() {
            public void run() {
                game.handleState(1);
            }
        }.start();
    }

    protected void pauseApp() {
        game.handleState(2);
    }

    protected void destroyApp(boolean unconditional) {
        game.handleState(4);
    }
}
