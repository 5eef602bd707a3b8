/*
 * Plays the level game from start to finish: the first level's waves and goal text, a passed
 * verdict and its result, the next level's larger goal, and the final rating that leads back to
 * the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 3: a level's goal and waves, its verdict and result, the next level, the final rating. */
public class LevelModeTest {

    @Test
    public void playsALevelGoesOnAndEndsWithTheRating() {
        Phone.start();
        Phone.play("Level game");
        // /level0.map: three waves, nine scoring walkers of which 20% must be hit.
        assertEquals(3, ((int[][][]) Phone.get("levelObjects")).length);
        // With nine walkers and 20% needed, the goal expected here is one hit.
        assertEquals(1, Phone.get("requiredHits"));
        // Line breaks are turned into spaces first, so the check does not depend on where the text
        // was wrapped.
        assertEquals("Throw the blocks at the walkers! Hit {x1} of {x9} to pass.",
                ((String) Phone.get("hudText")).replace('\n', ' '));

        Phone.type("47328363"); // greatend: all hits
        Phone.await("the verdict", () -> (int) Phone.get("phase") == 3);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // The second overlay string is null until the result shows, so the wait polls it.
        Phone.await("the result", () -> ((String[]) Phone.get("overlayText"))[1] != null);
        assertTrue(((String[]) Phone.get("overlayText"))[0].startsWith("Level over\n\nPoints: "));
        assertEquals("Well done!", ((String[]) Phone.get("overlayText"))[1]);
        assertNotNull(((Object[]) Phone.get("screenImages"))[2]);

        Phone.press(Phone.FIRE);
        // Both conditions are needed because loading sets state 1 before run sets state 2 again.
        Phone.await("the next level", () -> (int) Phone.get("level") == 1 && Phone.game.state == 2);
        assertEquals(3, Phone.get("requiredHits"));

        // FIRE first ends the new level's intro, as phase 0 moves to 1 in LevelRulesTest.
        Phone.press(Phone.FIRE);
        Phone.type("26675383"); // complete: the last level passed
        Phone.await("the verdict", () -> (int) Phone.get("phase") == 3);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.await("the final rating", () -> (int) Phone.get("phase") == 4);
        assertTrue(((String[]) Phone.get("overlayText"))[0].startsWith("Rating: "));
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await("the menu", () -> Phone.game.state == 0);
    }
}
