import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator's headless host, as the host does, and works its keys. */
class Phone {

    /**
     * Soft key codes are negative, and key() passes them through unchanged.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static RaceCanvas canvas;
    /** The GameCanvas's offscreen buffer, that the game draws each frame into. */
    static Image screen;

    static void start() {
        // The host starts once per JVM; later calls reuse the running game, so every test class
        // shares its state.
        if (canvas == null) {
            // Main loads through the system class loader, the one these tests use, so the
            // RaceCanvas statics read here are the game's own.
            Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "Main"});
            waitFor(() -> Main.display != null && Main.display.getCurrent() instanceof RaceCanvas && RaceCanvas.gameState == 0);
            canvas = (RaceCanvas) Main.display.getCurrent();
            try {
                // A private field of GameCanvas; reading it gives the frame without going through
                // paint.
                Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
                buffer.setAccessible(true);
                screen = (Image) buffer.get(canvas);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The key code of a game action such as Canvas.FIRE, or a soft key's code as it is. */
    static int key(int action) {
        // Game actions such as Canvas.FIRE are positive, so a negative value can only be a soft
        // key code.
        return action < 0 ? action : canvas.getKeyCode(action);
    }

    /** Presses and releases a key, and waits until the host has handed both on to the game. */
    static void press(int action) {
        hold(action);
        release(action);
    }

    /** Waits until the host's event thread has run every event queued before this call. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch falls once they are all
        // handled.
        Main.display.callSerially(done::countDown);
        try {
            assertTrue("host event thread stuck", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key down, so that getKeyStates() sees it, until release. */
    static void hold(int action) {
        display().keyPressed(key(action));
        settle();
    }

    static void release(int action) {
        display().keyReleased(key(action));
        settle();
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails after 20 seconds, checking every 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs an action between two frames of the game loop: like the game's own restart, it parks the
     * loop with gameState -1, waits for the frame in flight to end, and then gives the state back.
     */
    static void betweenFrames(Runnable action) {
        int state = RaceCanvas.gameState;
        RaceCanvas.gameState = -1;
        long frame = RaceCanvas.frameStartTime;
        waitFor(() -> RaceCanvas.frameStartTime > frame);
        try {
            action.run();
        } finally {
            // Restored even when the action throws; otherwise the loop would stay parked and every
            // later test would time out.
            RaceCanvas.gameState = state;
        }
    }

    /** A pixel of the game's last drawn frame; read it between frames. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Lets go of the keys and goes back to the main menu from wherever the game is. */
    static void backToMenu() {
        // A direction left held would still show in getKeyStates() and steer the next test.
        for (int action : new int[]{Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT}) {
            release(action);
        }
        // At most three soft presses: states 1, 3 and 7 step back with RIGHT_SOFT, every other
        // state with LEFT_SOFT.
        for (int press = 0; press < 3 && RaceCanvas.gameState != 0; press++) {
            press(RaceCanvas.gameState == 1 || RaceCanvas.gameState == 3 || RaceCanvas.gameState == 7 ? RIGHT_SOFT : LEFT_SOFT);
        }
        assertTrue(RaceCanvas.gameState == 0);
        // The next test counts its presses from item 0.
        while (RaceCanvas.menuSelection != 0) {
            press(Canvas.UP);
        }
    }

    /** Opens circuit 'circuit' from the main menu and waits for its race to run. */
    static void startRace(int circuit) {
        press(Canvas.FIRE);
        waitFor(() -> RaceCanvas.gameState == 7);
        // Each RIGHT moves the choice one circuit forward from circuit 0.
        for (int step = 0; step < circuit; step++) {
            press(Canvas.RIGHT);
        }
        // FIRE opens the preview, and FIRE again starts the race.
        press(Canvas.FIRE);
        waitFor(() -> RaceCanvas.gameState == 3);
        press(Canvas.FIRE);
        waitFor(() -> RaceCanvas.gameState == 1);
    }
}
