/*
 * Runs a timed round for a while and sets the points, then saves the state, switches the game to
 * mode 0 and loads the saved bytes back. The test expects the gauge at 100, a second save
 * byte-equal to the first, and the timed mode and points restored.
 */
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** saveState then loadState gives the same game, whatever game ran in between. */
public class SaveLoadTest {

    @Test
    public void loadsWhatItSaved() throws Exception {
        Phone.start();
        Phone.play("Timed round");
        Phone.sleep(1500);
        Gauge gauge = new Gauge(null, false, 100, 0);
        byte[] saved;
        synchronized (Phone.game) {
            Phone.game.points = 1234;
            saved = Phone.game.saveState(gauge);
            Phone.game.setMode(0, gauge);
            Phone.game.loadState(saved, gauge);
            assertEquals(100, gauge.getValue());
            assertArrayEquals(saved, Phone.game.saveState(gauge));
        }
        // Mode 1 is the mode the timed round had at the save, so setMode(0) is undone by
        // loadState.
        assertEquals(1, Phone.get("mode"));
        assertEquals(1234, Phone.game.points);
    }
}
