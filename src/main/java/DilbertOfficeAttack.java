/*
 * Draws a loading screen and loads the animation frames for a menu canvas. The constructor sets
 * the inherited font and colour settings. loadImages fills the inherited images array from
 * numbered resources. paint(Graphics, int) renders a background, a lazily loaded logo and a
 * segmented progress bar. Each bar cell is a filled rectangle with a two-pixel bevel, light on the
 * top and left and dark on the bottom and right, and both bevel colours come from fillColor
 * through blendColor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DilbertOfficeAttack extends MenuCanvas {

    /**
     * Number of frame images loadImages tries to load, named /0.png up to /7.png.
     */
    private static int frameCount = 8;
    public int cellCount = 8;
    public int fillColor = 0xff0000;
    public int barHeight = 30;
    public Image logo = null;

    public DilbertOfficeAttack() {
        super(new GameCanvas(), true, true, new int[]{0xffffff, 0xffffff});

        System.out.println("after menu contructor");

        state = 1;
        // Narrow screens get the small proportional plain font.
        if (display.getWidth() < 150) {

            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        textColor = 0xffffff;
        textColor = 0xff0000;
        shadowColor = 0xffffff;
        borderColor = 0xffffff;
        spacing = 7;
    }

    public final void loadImages() {
        images = new Image[frameCount];
        for (int i = 0; i < images.length; i++) {
            // A missing or unreadable image is skipped silently and its slot stays null, so code
            // using the frames must tolerate null entries.
            try {
                // Initialise the image.
                images[i] = Image.createImage("/" + i + ".png");
            } catch (Exception ex) {
            }
        }
    }

    /** Paints the loading bar. */
    public final void paint(Graphics g, int percentage) {
        // Draw the background.
        g.setColor(0xf5f48e);
        // This background colour is also the start colour for the partial cell below, so an empty
        // cell matches the screen.
        g.fillRect(0, 0, display.getWidth(), display.getHeight());

        // Load the logo.
        if (logo == null) {
            try {
                // Stays null if the resource cannot be read, so loading is tried again on every
                // paint until it succeeds.
                logo = Image.createImage("/i");
            } catch (IOException ex) {
            }
        }

        // Draw the logo.
        if (logo != null) {
            // Centred horizontally, 10 pixels from the top.
            g.drawImage(logo, (display.getWidth() - logo.getWidth()) / 2, 10, 0);
        }

        // Integer division leaves up to cellCount-1 spare pixels, and x starts at half of them so
        // the bar is centred.
        final int cellWidth = display.getWidth() / cellCount;
        int x = (display.getWidth() - (cellWidth * cellCount)) / 2;
        final int y = (display.getHeight() - barHeight) / 2;
        int next = percentage;
        // With cellCount 8 this is 12, because 100/8 truncates, so each full cell stands for 12
        // percent.
        final int step = 100 / cellCount;
        // With fillColor 0xff0000, grayDim is 0xff7f7f and grayBlack is 0x800000, since each
        // channel moves halfway with truncating division.
        final int grayDim = blendColor(fillColor, 0xffffff, 50);
        final int grayBlack = blendColor(fillColor, 0x000000, 50);

        // Draws one complete cell per whole step, so for a percentage of 50 it draws four cells
        // and leaves next at 2.
        while (next >= step) {
            g.setColor(fillColor);
            g.fillRect(x + 1, y, cellWidth - 2, barHeight);

            g.setColor(grayDim);
            // Highlight on the left and top edges.
            g.drawLine(x + 1, y, x + 1, y - 1 + barHeight);
            g.drawLine(x + 1, y, x + cellWidth - 2, y);
            g.drawLine(x + 2, y + 1, x + 2, y - 2 + barHeight);
            g.drawLine(x + 2, y + 1, x + cellWidth - 3, y + 1);

            g.setColor(grayBlack);
            // Shadow on the bottom and right edges.
            g.drawLine(x + 2, y - 1 + barHeight, x + cellWidth - 2, y - 1 + barHeight);
            g.drawLine(x + 3, y - 2 + barHeight, x + cellWidth - 3, y - 2 + barHeight);

            g.drawLine(x + cellWidth - 2, y + 1, x + cellWidth - 2, y - 1 + barHeight);
            g.drawLine(x + cellWidth - 3, y + 2, x + cellWidth - 3, y - 1 + barHeight);

            // Cells sit side by side, but each fill is inset one pixel per side, which leaves a
            // two-pixel gap between neighbours.
            x += cellWidth;
            next -= step;
        }

        // The last one, if percentage does not match perfectly with cellCount.
        percentage = (100 * next) / step;
        // The remainder becomes the fill level of one partial cell, so a next of 2 gives 200/12 =
        // 16 percent.
        if (percentage > 100) {
            percentage = 100;
        }

        // The partial cell fades from the background toward the full-cell colours, so a small
        // remainder is barely visible.
        g.setColor(blendColor(0xf5f48e, fillColor, percentage));
        g.fillRect(x + 1, y, cellWidth - 2, barHeight);

        g.setColor(blendColor(0xf5f48e, grayDim, percentage));
        // Highlight on the left and top edges.
        g.drawLine(x + 1, y, x + 1, y - 1 + barHeight);
        g.drawLine(x + 1, y, x + cellWidth - 2, y);
        g.drawLine(x + 2, y + 1, x + 2, y - 2 + barHeight);
        g.drawLine(x + 2, y + 1, x + cellWidth - 3, y + 1);

        g.setColor(blendColor(0xf5f48e, grayBlack, percentage));
        // Shadow on the bottom and right edges.
        g.drawLine(x + 2, y - 1 + barHeight, x + cellWidth - 2, y - 1 + barHeight);
        g.drawLine(x + 3, y - 2 + barHeight, x + cellWidth - 3, y - 2 + barHeight);

        g.drawLine(x + cellWidth - 2, y + 1, x + cellWidth - 2, y - 1 + barHeight);
        g.drawLine(x + cellWidth - 3, y + 2, x + cellWidth - 3, y - 1 + barHeight);
    }

    /**
     * Blends two colours by the given percentage.
     */
    private static int blendColor(int startColor, int endColor, int percent) {
        // Splice and blend the two colours.
        return
                (((((startColor >> 16) & 0xff) + (percent * (((endColor >> 16) & 0xff) - ((startColor >> 16) & 0xff)) / 100)) & 0xff) << 16)
                | (((((startColor >> 8) & 0xff) + (percent * (((endColor >> 8) & 0xff) - ((startColor >> 8) & 0xff)) / 100)) & 0xff) << 8)
                | ((startColor & 0xff) + (percent * ((endColor & 0xff) - (startColor & 0xff)) / 100) & 0xff);
    }
}
