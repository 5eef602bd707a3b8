import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 2: up and down move the selection; picking an item starts its game; Continue needs a save. */
public class MenuTest {

    @Test
    public void movesTheSelectionAndStartsEitherMode() {
        Phone.start();
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.game.selected);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(2, Phone.game.selected);

        Phone.play("Timed round");
        assertEquals(1, Phone.get("mode"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the menu", () -> Phone.game.state == 0);
        assertArrayEquals(new String[] {"Continue", "Level game", "Timed round", "Exit"}, Phone.menu());

        // The left soft key picks as fire does.
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        Phone.await("play", () -> Phone.game.state == 2);
        assertEquals(0, Phone.get("mode"));
        assertEquals(0, Phone.get("level"));
    }
}
