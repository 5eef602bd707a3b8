/*
 * Leaves a level game with the right soft key, picks Exit, then waits for the MIDlet to end and
 * checks that the level data and sprite frames were released.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNull;

/** Job 10: Exit frees the game's resources and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitReleasesAndEnds() {
        Phone.start();
        Phone.play("Level game");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pick("Exit");
        Phone.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNull(Phone.get("levelData"));
        assertNull(Phone.get("spriteFrames"));
    }
}
