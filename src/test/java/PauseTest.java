import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: hiding the canvas pauses the game and its music; a key resumes both. */
public class PauseTest {

    @Test
    public void pausesWhenHiddenAndResumesOnAKey() throws Exception {
        Phone.start();
        Phone.play("Level game");
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("call"));
        Phone.await("the pause", () -> Phone.game.paused && Phone.music() != Player.STARTED);
        display.setCurrent(Phone.game);
        Phone.await("the game shown", () -> Phone.game.isShown());
        int time = (int) Phone.get("gameTime");
        Phone.sleep(400);
        assertEquals(time, Phone.get("gameTime"));
        assertNotEquals(Player.STARTED, Phone.music());

        // The paused text, white, across the middle of the frozen field.
        Image image = Phone.screen();
        int white = 0;
        for (int x = 0; x < Phone.game.getWidth(); x++) {
            for (int y = Phone.game.getHeight() / 2 - 8; y < Phone.game.getHeight() / 2 + 8; y++) {
                white += Phone.pixel(image, x, y) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue(white > 30);

        Phone.press('0');
        Phone.await("play again", () -> (int) Phone.get("gameTime") > time);
        Phone.await("the music again", () -> Phone.music() == Player.STARTED);

        // The phone pausing the MIDlet pauses the game as well, until a key after its restart.
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        Phone.await("the pause", () -> Phone.game.paused && Phone.music() != Player.STARTED);
        access.startApp();
        Phone.sleep(300);
        assertTrue(Phone.game.paused);
        Phone.press('0');
        Phone.await("play again", () -> !Phone.game.paused && Phone.music() == Player.STARTED);
    }
}
