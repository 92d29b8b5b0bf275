/*
 * Walks through the MIDlet's own life on one emulated phone, in name order: startup with the sound
 * question and splashes, a pause and resume while the options menu shows, and exit through the
 * quit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up, pause and resume, exit; one phone, the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void job1StartupAsksForSoundThenShowsTheSplashesAndTheMainMenu() {
        Phone.start();
        // Sound stays off until the question is answered; FIRE answers yes.
        assertTrue(!Sound.isEnabled());
        long answered = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        // The last splash is a popup whose timeout event is 6.
        Phone.waitFor(() -> Display.getScreen() instanceof Popup && ((Popup) Display.getScreen()).timeoutEvent == 6);
        Phone.waitFor(() -> Phone.formId() == 33);
        // Getting from the answer to the main menu takes at least 7 s.
        assertTrue(System.currentTimeMillis() - answered >= 7000);
        assertTrue(Sound.isEnabled());
        assertEquals(29, GameMidlet.lastSound);
        assertEquals("Play|Options|Help|Records|More games|About|Exit", Phone.items());
    }

    @Test
    public void job2PauseAndResumeBringBackTheMenuShown() {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> Phone.formId() == 37);
        Screen options = Display.getScreen();
        Start midlet = (Start) Display.midlet;
        midlet.pauseApp();
        // Pausing clears the screen, and resuming must show the very same options form object.
        assertNull(Display.getScreen());
        midlet.startApp();
        assertSame(options, Display.getScreen());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 33);
    }

    @Test
    public void job3ExitAsksThenSavesAndEndsTheMidlet() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.formId() == 34);
        assertEquals("Quit the game?", Phone.items());
        // Confirming ends the MIDlet and leaves the game's store G behind.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Display.midlet);
        assertNotSame(Display.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("G", RecordStore.listRecordStores()[0]);
    }
}
