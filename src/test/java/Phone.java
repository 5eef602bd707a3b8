import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode in this JVM (one per test class) and
 * drives it as a user does: keys and time. Private game state is read by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static DilbertOfficeAttack midlet;
    static GameCanvas game;
    /** Durations the phone was asked to vibrate for, in order. */
    static StringBuffer vibrations = new StringBuffer();

    private Phone() {
    }

    /** Starts the MIDlet once in this JVM and waits for its menu. */
    static void start() {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DilbertOfficeAttack"});
        midlet = (DilbertOfficeAttack) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) midlet.display;
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.append(args[0]).append(' ');
                    }
                    return method.invoke(device, args);
                }));
        await("the menu", () -> game.state == 0);
    }

    static void press(int... keys) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            sleep(60);
        }
    }

    /** Holds a key down for about ms. */
    static void hold(int key, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        sleep(ms);
        display.keyReleased(key);
        sleep(60);
    }

    /** Types digits ('0'..'9') on the keypad. */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static String[] menu() {
        return (String[]) game.menuItems[0];
    }

    /** Picks the menu item with this label. */
    static void pick(String label) {
        await("the menu", () -> game.state == 0);
        while (!menu()[game.selected].equals(label)) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Picks a game from the menu and skips its intro. */
    static void play(String label) {
        pick(label);
        await("play", () -> game.state == 2);
        sleep(200);
        press(FIRE);
        await("the end of the intro", () -> (int) get("phase") == 1);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(game, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        for (Class<?> type = GameCanvas.class; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The music's player. */
    static Player player() {
        try {
            Object music = get("music");
            Field player = music.getClass().getDeclaredField("player");
            player.setAccessible(true);
            return (Player) player.get(music);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The music player's state (Player.STARTED while it plays). */
    static int music() {
        return player().getState();
    }

    /** Paints the canvas as the phone shows it. */
    static Image screen() {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Replaces the walkers with a row of walkers of this kind, 100 apart over the whole width on
     * this row, all moving, so a block that comes down through the row strikes one.
     */
    static void wall(int kind, int row) {
        synchronized (game) {
            int time = (int) get("gameTime");
            int[][] objects = new int[11][9];
            for (int i = 0; i < objects.length; i++) {
                int[] o = objects[i];
                o[0] = i * 100;
                o[1] = row;
                o[2] = 1;
                o[3] = 32768 / game.getWidth();
                o[5] = kind;
                // kinds 0 and 2 walk twice as fast
                o[6] = time - 8 * (o[0] / ((kind == 0) || (kind == 2) ? 2 : 1) + o[3]);
                o[7] = 1;
            }
            set("objects", objects);
            set("objectCount", objects.length);
        }
    }

    /** Charges for about ms and throws at the current aim. */
    static void throwBlock(long ms) {
        press(FIRE);
        sleep(ms);
        press(FIRE);
    }
}
