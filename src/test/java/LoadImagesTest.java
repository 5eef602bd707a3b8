/*
 * Passes a hand-built packed set to GameCanvas.loadImages. It then checks the image count and
 * size, that one entry stays null, two pixel values, and the gauge value left behind.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** GameCanvas.loadImages rebuilds images from a packed set. */
public class LoadImagesTest {

    @Test
    public void turnsAPackedSetIntoImages() {
        Phone.start();
        byte[] packed = {0, 2, 1, 2, (byte) 0xff, 0, 0, 0, 0, (byte) 0xff,
            0, 0, 3, 0, 2, 0, 1, 1, 1, 1, 0, 1, 9,
            1};
        Gauge gauge = new Gauge(null, false, 100, 0);
        Image[] images = (Image[]) Phone.call("loadImages", new ByteArrayInputStream(packed), gauge, 10, 20);
        assertEquals(2, images.length);
        assertEquals(3, images[0].getWidth());
        assertEquals(2, images[0].getHeight());
        assertNull(images[1]);
        // getRGB fills the 3-by-2 block row by row with scan length 3, so argb[1] is row 0, column
        // 1 and argb[3] is row 1, column 0.
        int[] argb = new int[6];
        images[0].getRGB(argb, 0, 3, 0, 0, 3, 2);
        assertEquals(0, argb[0] >>> 24); // palette entry 0 is transparent
        assertEquals(0xff0000ff, argb[1]);
        assertEquals(0xff0000ff, argb[3]);
        // The gauge ends at 10, the first of the two numbers passed in.
        assertEquals(10, gauge.getValue());
    }
}
