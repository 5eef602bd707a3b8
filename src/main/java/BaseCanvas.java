import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The canvas under the game: texts, keys, keypad words, pause, and the menu and loading screens.
 * States: 0 the main menu, 1 loading, 2 play. The MenuCanvas that runs the flow is both the look
 * (style) and the listener of the canvas.
 */
public abstract class BaseCanvas extends FullCn implements Runnable {

    /** Phone keypad digit of each letter a..z. */
    private static final String KEYPAD = "22233344455566677778889999";

    public MenuCanvas style;
    public String[] strings;
    public int points;
    public int state;
    public boolean paused;
    /** True only while a game is shown and running; the music plays only then. */
    public boolean active;
    /** The soft key that leaves a game for the menu. */
    public int leaveKey = -7;
    public CommandListener listener;
    /** A level ended (commandOk) or the game ended (commandBack); commandStop leaves a game. */
    public Command commandOk = new Command("OK", Command.OK, 1);
    public Command commandBack = new Command("Back", Command.BACK, 1);
    public Command commandStop = new Command("Stop", Command.STOP, 1);
    /**
     * The menu: [0] the item labels, [1] the item ids, [2] the animation frames, [3] the soft-key
     * labels, each {label, int[] {key code, offset, width, x}}.
     */
    public Object[] menuItems;
    public int selected;
    /** Offsets of the menu's list, which the soft-key labels follow. */
    public int listTop;
    public int listLeft;

    private Vector words = new Vector();
    private StringBuffer typed = new StringBuffer();
    private Thread animator;
    private int frame;

    public BaseCanvas() {
        strings = lines(readText("/s"));
    }

    public abstract void layoutScreen();

    public abstract void setMode(int mode, Gauge accumulator);

    public abstract void reset(Gauge accumulator);

    public abstract byte[] saveState(Gauge accumulator);

    public abstract void loadState(byte[] saved, Gauge accumulator) throws Exception;

    public abstract void releaseAll();

    public abstract boolean isInGame();

    /** Starts the thread that repaints the loading bar and animates the menu. */
    public void showNotify() {
        if ((animator == null) || (!animator.isAlive())) {
            animator = new Thread(this);
            animator.start();
        }
    }

    /** Hiding the canvas during a game pauses it. */
    public void hideNotify() {
        if (state == 2) {
            paused = true;
            active = false;
        }
    }

    public void run() {
        while ((state != 2) && isShown()) {
            frame++;
            repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void paint(Graphics g) {
        if (state == 1) {
            style.paint(g, style.gauge.getValue());
            return;
        }
        int w = getWidth();
        g.setColor(style.backgroundColor);
        g.fillRect(0, 0, w, getHeight());
        Image[] frames = (Image[]) menuItems[2];
        if ((frames != null) && (frames[frame % frames.length] != null)) {
            Image image = frames[frame % frames.length];
            g.drawImage(image, (w - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, 0);
        }
        String[] labels = (String[]) menuItems[0];
        int step = style.lineHeight + style.spacing;
        int y = (getHeight() - labels.length * step) / 2;
        g.setFont(style.font);
        for (int i = 0; i < labels.length; i++, y += step) {
            if (i == selected) {
                g.setColor(style.highlightColor);
                g.fillRect(10, y - style.spacing / 2, w - 20, step);
                g.setColor(style.borderColor);
                g.drawRect(10, y - style.spacing / 2, w - 21, step - 1);
                g.setColor(style.alertColor);
            } else {
                g.setColor(style.shadowColor);
                g.drawString(labels[i], w / 2 + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(style.textColor);
            }
            g.drawString(labels[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        paintTexts(g);
    }

    /** Draws the soft-key labels at the bottom of the screen. */
    public void paintTexts(Graphics g) {
        Object[][] keys = (Object[][]) menuItems[3];
        for (int i = 0; i < keys.length; i++) {
            int[] place = (int[]) keys[i][1];
            drawText(g, (String) keys[i][0], style.font, place[3] + place[1], getHeight() - style.lineHeight, 20, false, true, true);
        }
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    /** A key released while paused resumes the game. */
    protected void keyReleased(int keyCode) {
        if ((state == 2) && paused) {
            paused = false;
            active = style.sound;
            showNotify();
        }
        KEYRELEASED(keyCode);
    }

    public void KEYPRESSED(int keyCode) {
        if (state == 2) {
            if ((keyCode == leaveKey) && isInGame()) {
                listener.commandAction(commandStop, this);
            }
        } else if (state == 0) {
            int count = ((String[]) menuItems[0]).length;
            int action = (keyCode == -6) ? FIRE : getGameAction(keyCode);
            if (action == UP) {
                selected = (selected + count - 1) % count;
            } else if (action == DOWN) {
                selected = (selected + 1) % count;
            } else if (action == FIRE) {
                listener.commandAction(List.SELECT_COMMAND, this);
            }
            repaint();
        }
    }

    public abstract void KEYRELEASED(int keyCode);

    /** Registers a keypad word; takeKey returns the words' indices in this order. */
    public final void addKeypadWord(String word) {
        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < word.length(); i++) {
            keys.append(KEYPAD.charAt(word.charAt(i) - 'a'));
        }
        words.addElement(keys.toString());
    }

    /**
     * Returns the index of the word just typed on the keypad with this key, else -1. Typed keys are
     * kept only while they begin some word, so a word that ends inside a longer one being typed
     * waits for it.
     */
    public final int takeKey(int keyCode) {
        if ((keyCode < '0') || (keyCode > '9')) {
            typed.setLength(0);
            return -1;
        }
        typed.append((char) keyCode);
        while (!beginsWord(typed.toString())) {
            typed.deleteCharAt(0);
        }
        int index = words.indexOf(typed.toString());
        if (index != -1) {
            typed.setLength(0);
        }
        return index;
    }

    private boolean beginsWord(String keys) {
        for (int i = 0; i < words.size(); i++) {
            if (((String) words.elementAt(i)).startsWith(keys)) {
                return true;
            }
        }
        return false;
    }

    /** strength is not applied: the phone's vibrate takes only a duration in ms. */
    public final void vibrate(int strength, int duration) {
        if (style.vibration) {
            Display.getDisplay(style).vibrate(duration);
        }
    }

    /** Replaces the first token in text with value. */
    public final String joinText(String text, String token, String value) {
        int at = text.indexOf(token);
        if (at == -1) {
            return text;
        }
        return text.substring(0, at) + value + text.substring(at + token.length());
    }

    /** Marks text to be drawn in font: '{', the font's code, the text, '}'. */
    public final String styleText(String text, Font font) {
        return "{" + (char) ('0' + (font.getFace() | font.getStyle() | font.getSize())) + text + "}";
    }

    /** Breaks text at spaces so that no line is wider than width in style.font. */
    public final String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = (i < text.length()) ? text.charAt(i) : '\n';
            if (c == '{') {
                i = text.indexOf('}', i + 2);
                continue;
            }
            if ((c != ' ') && (c != '\n')) {
                continue;
            }
            String word = text.substring(start, i);
            start = i + 1;
            if ((line.length() > 0) && (drawLine(null, line + " " + word, style.font, 0, 0) > width)) {
                out.append(line).append('\n');
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (c == '\n') {
                out.append(line).append('\n');
                line.setLength(0);
            }
        }
        return out.toString().substring(0, out.length() - 1);
    }

    public final int measureWidth(String text) {
        String[] lines = lines(text);
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, drawLine(null, lines[i], style.font, 0, 0));
        }
        return width;
    }

    public final int measureHeight(String text) {
        return lines(text).length * style.font.getHeight();
    }

    /**
     * Draws text line by line at anchor 17 (top, centred on x) or 20 (top left). centred centres
     * the block on y. outlined draws a dark outline around it, and light draws it in the title
     * colour (centred) or the text colour, else in black.
     */
    public final void drawText(Graphics g, String text, Font font, int x, int y, int anchor, boolean centred, boolean outlined, boolean light) {
        String[] lines = lines(text);
        if (centred) {
            y -= lines.length * font.getHeight() / 2;
        }
        for (int i = 0; i < lines.length; i++, y += font.getHeight()) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= drawLine(null, lines[i], font, 0, 0) / 2;
            }
            if (outlined) {
                g.setColor(0);
                drawLine(g, lines[i], font, left - 1, y);
                drawLine(g, lines[i], font, left + 1, y);
                drawLine(g, lines[i], font, left, y - 1);
                drawLine(g, lines[i], font, left, y + 1);
            }
            g.setColor(light ? (centred ? style.titleColor : style.textColor) : 0);
            drawLine(g, lines[i], font, left, y);
        }
    }

    /** Draws one line with its styled spans (only measures when g is null); returns its width. */
    private int drawLine(Graphics g, String line, Font font, int x, int y) {
        int width = 0;
        for (int i = 0; i < line.length();) {
            Font part = font;
            int end;
            String text;
            if (line.charAt(i) == '{') {
                int code = line.charAt(i + 1) - '0';
                part = Font.getFont(code & 0x60, code & 0x07, code & 0x18);
                end = line.indexOf('}', i + 2);
                text = line.substring(i + 2, end++);
            } else {
                end = line.indexOf('{', i);
                if (end == -1) {
                    end = line.length();
                }
                text = line.substring(i, end);
            }
            if (g != null) {
                g.setFont(part);
                g.drawString(text, x + width, y + font.getBaselinePosition() - part.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            }
            width += part.stringWidth(text);
            i = end;
        }
        return width;
    }

    private static String[] lines(String text) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private String readText(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; out.write(b));
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
