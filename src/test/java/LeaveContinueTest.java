/*
 * Follows the save and resume path. Leaving play stops the game and writes one record, Continue
 * restores the points and mode, and finishing the game returns to a menu without Continue.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 7: the soft key leaves a game in play and saves it; Continue restores it; its end drops the save. */
public class LeaveContinueTest {

    @Test
    public void leavesSavesAndContinues() throws Exception {
        Phone.start();
        Phone.play("Level game");
        Phone.game.points = 4321;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the menu", () -> Phone.game.state == 0);
        // Game time is read twice, 300 ms apart, to show that the stopped game does not advance on
        // the menu.
        int time = (int) Phone.get("gameTime");
        Phone.sleep(300);
        assertEquals(time, Phone.get("gameTime"));
        // commandStop saves through saveState after saveGame deletes the store, so exactly one
        // record remains.
        assertEquals(1, RecordStore.openRecordStore("game", false).getNumRecords());

        Phone.pick("Continue");
        Phone.await("play", () -> Phone.game.state == 2);
        assertEquals(4321, Phone.game.points);
        assertEquals(0, Phone.get("mode"));
        Phone.await("play going on", () -> (int) Phone.get("gameTime") > time);

        Phone.type("26675383"); // complete: the game ends
        Phone.await("the verdict", () -> (int) Phone.get("phase") == 3);
        // KEYPRESSED sends commandStop only while isInGame holds, so here state stays 2.
        Phone.press(Phone.SOFT_RIGHT); // a result screen is not left
        Phone.sleep(300);
        assertEquals(2, Phone.game.state);
        assertEquals(3, Phone.get("phase"));
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.await("the final rating", () -> (int) Phone.get("phase") == 4);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.await("the menu", () -> Phone.game.state == 0);
        // The end goes through a command other than commandStop, which saves null, so saveGame
        // drops the store and showMenu omits Continue.
        assertArrayEquals(new String[] {"Level game", "Timed round", "Exit"}, Phone.menu());
    }
}
