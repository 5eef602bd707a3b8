import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 1: the MIDlet starts, the loading screen fills its bar, then the main menu shows. */
public class StartTest {

    @Test
    public void startsThroughTheLoadingScreenToTheMenu() {
        Phone.start();
        assertArrayEquals(new String[] {"Level game", "Timed round", "Exit"}, Phone.menu());
        Image menu = Phone.screen();

        // The loading screen as it stands half way: four full red cells of the eight, the logo.
        Phone.game.state = 1;
        Phone.midlet.gauge.setValue(50);
        Image loading = Phone.screen();
        Phone.game.state = 0;
        int cell = Phone.game.getWidth() / 8;
        for (int i = 0; i < 4; i++) {
            assertEquals(0xff0000, Phone.pixel(loading, cell * i + cell / 2, 110));
        }
        assertNotEquals(0xff0000, Phone.pixel(loading, cell * 6 + cell / 2, 110));
        assertNotEquals(0xf5f48e, Phone.pixel(loading, 88, 20));

        // The soft-key label is drawn by GameCanvas.paintTexts at the bottom left.
        boolean drawn = false;
        for (int x = 2; x < 40; x++) {
            drawn |= Phone.pixel(menu, x, Phone.game.getHeight() - 10) == 0xffffff;
        }
        assertEquals(true, drawn);
    }
}
