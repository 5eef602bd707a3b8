import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet under the game: it starts the game's canvas, shows the main menu on it and runs the
 * flow between the menu, loading and play. It is also the look (fonts, colours) the canvas draws
 * with. Menu item ids: 0 Continue, 1 level mode, 2 timed round, 3 Exit; the loading thread also
 * takes 4, the next level, and 5, the start.
 */
public abstract class MenuCanvas extends MIDlet implements CommandListener, Runnable {

    private static final String STORE = "game";

    public BaseCanvas display;
    /** The canvas's first state. */
    public int state;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int textColor;
    public int titleColor;
    public int alertColor;
    public int shadowColor;
    public int borderColor;
    public int backgroundColor;
    public int highlightColor;
    /** Between menu lines. */
    public int spacing;
    public int lineHeight;
    /** separator joins parts of a text on the next line, accent after a blank line. */
    public String separator = "\n";
    public String accent = "\n\n";
    public boolean useDefaultPaint;
    public boolean sound;
    public boolean vibration;
    public Image[] images;
    /** The loading progress that paint(g, percentage) shows. */
    public Gauge gauge = new Gauge(null, false, 100, 0);

    private int task = -1;

    public MenuCanvas(BaseCanvas display, boolean sound, boolean vibration, int[] colours) {
        this.display = display;
        this.sound = sound;
        this.vibration = vibration;
        backgroundColor = colours[0];
        highlightColor = colours[1];
        display.style = this;
        display.listener = this;
    }

    public abstract void loadImages();

    public abstract void paint(Graphics g, int percentage);

    protected void startApp() {
        if (task == -1) {
            display.state = state;
            load(5);
        }
        Display.getDisplay(this).setCurrent((Displayable) display);
        display.repaint();
    }

    protected void pauseApp() {
        display.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        display.releaseAll();
    }

    /** Shows the loading bar while the loading thread runs the task. */
    private void load(int task) {
        this.task = task;
        display.active = false;
        gauge.setValue(0);
        display.state = 1;
        display.showNotify();
        new Thread(this).start();
    }

    public void run() {
        try {
            switch (task) {
            case 0:
                display.loadState(savedGame(), gauge);
                break;
            case 1:
            case 2:
                display.setMode(task - 1, gauge);
                break;
            case 4:
                display.reset(gauge);
                break;
            default:
                loadImages();
                gauge.setValue(50);
                display.layoutScreen();
                lineHeight = font.getHeight() + 2;
                gauge.setValue(100);
                showMenu();
                return;
            }
        } catch (Exception ex) {
        }
        display.paused = false;
        display.active = sound;
        display.state = 2;
        display.showNotify();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int item = ((int[]) display.menuItems[1])[display.selected];
            if (item == 3) {
                destroyApp(true);
                notifyDestroyed();
            } else {
                load(item);
            }
        } else if ((c == display.commandStop) || ((display.state == 2) && !display.paused)) {
            // The game is stopped before it is saved; paintFrame holds the same lock while it
            // updates.
            display.state = 0;
            display.hideNotify();
            if (c == display.commandOk) {
                load(4);
                return;
            }
            byte[] saved = null;
            if (c == display.commandStop) {
                synchronized (display) {
                    saved = display.saveState(gauge);
                }
            }
            saveGame(saved);
            showMenu();
        }
    }

    private void showMenu() {
        int first = (savedGame() == null) ? 1 : 0;
        String[] labels = new String[4 - first];
        int[] ids = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            ids[i] = first + i;
            labels[i] = display.strings[20 + ids[i]];
        }
        String select = display.strings[24];
        display.menuItems = new Object[] {labels, ids, images,
                new Object[][] {{select, new int[] {-6, 0, font.stringWidth(select), 0}}}};
        display.selected = 0;
        display.state = 0;
        display.showNotify();
    }

    private byte[] savedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] saved = store.getRecord(1);
            store.closeRecordStore();
            return saved;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Keeps saved as the saved game, or drops it when null. */
    private void saveGame(byte[] saved) {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception ex) {
        }
        try {
            if (saved != null) {
                RecordStore store = RecordStore.openRecordStore(STORE, true);
                store.addRecord(saved, 0, saved.length);
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
}
