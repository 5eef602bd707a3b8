import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 8: the tune plays and loops only during a game; hits and misses vibrate the phone. */
public class MusicVibrationTest {

    @Test
    public void playsLoopsAndVibrates() throws Exception {
        Phone.start();
        assertNotEquals(Player.STARTED, Phone.music());
        Phone.play("Timed round");
        assertEquals(Player.STARTED, Phone.music());

        // Near its end the tune starts over.
        Player player = Phone.player();
        player.setMediaTime(player.getDuration() - 300000);
        Phone.await("the tune over again", () -> player.getMediaTime() < 2000000);
        assertEquals(Player.STARTED, player.getState());

        // A miss: the block lands short of walkers on the far row.
        Phone.wall(4, 4);
        Phone.throwBlock(250);
        Phone.await("the miss", () -> (int) Phone.get("subState") == 4);
        assertEquals("500 ", Phone.vibrations.toString());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the menu", () -> Phone.game.state == 0);
        Phone.await("silence", () -> Phone.music() != Player.STARTED);
    }
}
