import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet inside MicroEmulator with no window, as org.microemu.app.Headless does:
 * a 240x320 resizable device, in-memory record stores, and the system class loader, so tests
 * can read the game's static fields directly. The MIDlet runs once per JVM; surefire gives each
 * test class its own JVM (reuseForks=false).
 */
final class GameHarness {
    /** Key codes of MicroEmulator's resizable device; digits are '0'..'9' (48..57). */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    static final int WIDTH = 240, HEIGHT = 320;
    /** Roughly one pass of the game loop. */
    static final long TICK = 100;

    private static MIDlet midlet;

    private GameHarness() {}

    /** Starts ZT2MMMidlet unless this JVM already runs it. */
    static void start() {
        start("ZT2MMMidlet");
    }

    static synchronized void start(String midletClass) {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Headless adds "--rms memory" itself. It creates and starts the MIDlet, then returns.
        Headless.main(new String[] {"--resizableDevice", "" + WIDTH, "" + HEIGHT,
                "--appclassloader", "system", midletClass});
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        Assert.assertTrue("MicroEmulator did not start " + midletClass + " (see log above)",
                current != null && current.getClass().getName().equals(midletClass));
        midlet = current;
    }

    /** Starts the MIDlet and answers the sound question with "no"; the main menu then shows. */
    static void toMainMenu() {
        start();
        waitFor("the sound question", 60000, Dialog2::isVisible);
        press(SOFT_RIGHT);
        waitFor("the main menu", 5000, () -> canvas.screenState == 3 && !Dialog2.isVisible());
    }

    /** Chooses the highlighted menu row with the Select soft key, closing any notice it shows. */
    static void select() {
        press(SOFT_LEFT);
        while (within(500, Dialog2::isVisible)) {
            press(SOFT_LEFT);
        }
    }

    /** From the main menu: Start game, then Free mode, or Task mode and mission 1. */
    static void startGame(boolean freeMode) {
        select();
        if (freeMode) {
            press(DOWN);
        }
        select();
        if (!freeMode) {
            select();
        }
        waitFor("the game screen", 10000, () -> canvas.screenState == 4);
        waitFor("no dialog", 5000, () -> !Dialog2.isVisible());
    }

    /** The Displayable the emulator shows now, or null. */
    static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null
                ? null : access.getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key, then gives the game thread a few ticks to handle it. */
    static void press(int keyCode) {
        hold(keyCode, TICK);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /**
     * Holds a key down for the given time, sent the way the emulator sends a device key: through
     * its input method, which hands it to the current Displayable's keyPressed/keyReleased.
     */
    static void hold(int keyCode, long millis) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(keyCode);
        input.buttonPressed(button, '\0');
        sleep(millis);
        // The emulator delivers the release 50 ms later, on its own timer.
        input.buttonReleased(button, '\0');
        sleep(3 * TICK);
    }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        throw new IllegalArgumentException("the emulated device has no key " + keyCode);
    }

    /** Polls the condition until it holds or the time is up; returns whether it held. */
    static boolean within(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Like within, but fails the test naming what it waited for. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        if (!within(timeoutMs, condition)) {
            Assert.fail("timed out after " + timeoutMs + " ms waiting for " + what);
        }
    }

    /**
     * Gives the map a winding way of tile type 'open' in 'closed': row 0 from x 0 to the right
     * edge, then two cells down at the end and row 2 back, and so on for the given number of
     * rows. Returns the map as it was.
     */
    static byte[][] windingWay(int rows, int open, int closed) {
        byte[][] map = GameWorld.tileGrid;
        GameWorld.tileGrid = new byte[GameWorld.mapWidth][GameWorld.mapHeight];
        for (int x = 0; x < GameWorld.mapWidth; x++) {
            for (int y = 0; y < GameWorld.mapHeight; y++) {
                boolean way = y < 2 * rows - 1 && (y % 2 == 0 || x == (y % 4 == 1 ? GameWorld.mapWidth - 1 : 0));
                GameWorld.tileGrid[x][y] = (byte) (way ? open : closed);
            }
        }
        return map;
    }

    /** A static field of Dialog2 (title, lines ...), which the game keeps private. */
    static Object dialogField(String name) {
        try {
            Field field = Dialog2.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the modal box; its text lines joined, without white space. */
    static String dialogText() {
        waitFor("a dialog box", 5000, Dialog2::isVisible);
        return String.join("", (String[]) dialogField("lines")).replaceAll("\\s+", "");
    }

    /** Empties the in-memory record stores; the game sees it on its next open. */
    static void clearRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
