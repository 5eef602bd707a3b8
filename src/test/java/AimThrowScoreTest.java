import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the aim keys, a charged throw, and a hit that scores and shows on the HUD. */
public class AimThrowScoreTest {

    @Test
    public void aimsThrowsAndScores() {
        Phone.start();
        Phone.play("Timed round");
        Phone.press('1');
        assertEquals(0, Phone.get("aim"));
        Phone.press('3');
        assertEquals(1024, Phone.get("aim"));
        Phone.press(Phone.UP);
        assertEquals(512, Phone.get("aim"));
        Phone.hold('6', 200);
        assertTrue((int) Phone.get("aim") > 512);
        Phone.hold(Phone.LEFT, 400);
        assertTrue((int) Phone.get("aim") < 512);
        Phone.press('2');

        Phone.wall(0, 3);
        Phone.throwBlock(500);
        Phone.await("a hit", () -> (int) Phone.get("score") == 1);
        assertEquals(999, Phone.game.points);
        assertEquals(2, Phone.get("multiplier"));
        assertEquals(2, Phone.get("phase")); // the thrower's reaction pose
        assertTrue(Phone.vibrations.length() > 0);

        // The HUD: the last of the seven digits of points and the two of hits.
        Image image = Phone.screen();
        Image[] digits = (Image[]) Phone.get("digitImages");
        int step = (int) Phone.get("digitStep");
        int left = (Phone.game.getWidth() - 7 * step) / 2;
        assertEquals(Phone.pixel(digits[9], 2, 2), Phone.pixel(image, left + 6 * step + 2, 5));
        assertEquals(Phone.pixel(digits[1], 2, 2), Phone.pixel(image, 3 + step + 2, 5));
    }
}
