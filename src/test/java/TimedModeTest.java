import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a 300 s round, its time blinking at the end, new walkers, then the summary. */
public class TimedModeTest {

    @Test
    public void runsTheRoundAndEndsWithTheSummary() {
        Phone.start();
        Phone.play("Timed round");

        // Once every walker is gone, new ones come.
        synchronized (Phone.game) {
            for (int[] o : (int[][]) Phone.get("objects")) {
                o[7] = 3;
            }
        }
        Phone.await("new walkers", () -> ((int[][]) Phone.get("objects"))[0][7] != 3);

        // In the last 10 s the time left blinks every 512 ms.
        int x = 3 * (int) Phone.get("digitStep") + 1;
        Image shown;
        Image hidden;
        synchronized (Phone.game) {
            Phone.set("gameTime", 307200 - 5 * 1024 - 100);
            hidden = Phone.screen();
            Phone.set("gameTime", 307200 - 5 * 1024 - 600);
            shown = Phone.screen();
        }
        assertEquals(Phone.get("topColor"), Phone.pixel(hidden, x, 5));
        assertNotEquals(Phone.get("topColor"), Phone.pixel(shown, x, 5));

        Phone.await("the end of the round", () -> (int) Phone.get("phase") == 4);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await("the rating", () -> ((String[]) Phone.get("overlayText"))[0] != null);
        assertTrue(((String[]) Phone.get("overlayText"))[0].startsWith("Rating: "));
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await("the menu", () -> Phone.game.state == 0);
    }
}
