/*
 * Walks the main menu and its screens in the headless host: Phone presses the keys, and each test
 * reads RaceCanvas's static fields and pixels of the last drawn frame, the pixels only inside
 * Phone.betweenFrames so the frame cannot change while it is read. The game starts once for the
 * class, and after each test backToMenu leaves any sub-screen and presses UP until the selection
 * is 0. One test loads a second, separate RaceCanvas to check that resource reading copes with
 * short reads.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @After
    public void backToMenu() {
        Phone.backToMenu();
    }

    @Test
    public void startShowsTheMenuWithItsClockAndLoopingMusic() throws Exception {
        assertSame(Phone.canvas, Main.display.getCurrent());
        assertEquals(0, RaceCanvas.gameState);
        int frame = RaceCanvas.stateFrame;
        // the silent placeholder tune lasts two seconds: past it, the player has looped
        Thread.sleep(2500);
        assertTrue(RaceCanvas.stateFrame > frame);
        assertEquals(Player.STARTED, Phone.canvas.menuMusic.getState());
        Phone.betweenFrames(() -> assertEquals(0xFF8C00, Phone.pixel(120, 160)));
    }

    @Test
    public void startReadsTheWholePackWhenItsStreamHandsItOverInChunks() throws Exception {
        URL classes = RaceCanvas.class.getProtectionDomain().getCodeSource().getLocation();
        // a second RaceCanvas whose resource streams, like a phone's, give at most 4 KB a read
        ClassLoader phone = new URLClassLoader(new URL[]{classes}, MenuTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("RaceCanvas")) {
                    return super.loadClass(name, resolve);
                }
                // Only RaceCanvas is defined here rather than by the parent, which makes it a
                // distinct class with its own statics whose resource lookups reach the override
                // below; findLoadedClass under the lock stops a second definition, which would
                // throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // Each read yields at most 4096 bytes, so code that relies on one read of
                        // a larger resource comes up short.
                        return super.read(buffer, offset, Math.min(length, 4096));
                    }
                };
            }
        };
        Class<?> game = phone.loadClass("RaceCanvas");
        Constructor<?> create = game.getConstructor();
        create.setAccessible(true);
        // resourceBytes is read only after this construction and must hold all of res/menu as
        // found in the class directory.
        Object canvas = create.newInstance();
        Field bytes = game.getDeclaredField("resourceBytes");
        bytes.setAccessible(true);
        assertArrayEquals(Files.readAllBytes(Paths.get(classes.toURI()).resolve("res/menu")), (byte[]) bytes.get(null));
        // stop its music and then its loop, which has long started by the end of the release
        Method release = game.getDeclaredMethod("releaseStage", int.class);
        release.setAccessible(true);
        release.invoke(canvas, 0);
        Field running = game.getDeclaredField("running");
        running.setAccessible(true);
        // running is static, so it is set on null, and it belongs to the second class only, so the
        // first game's loop runs on.
        running.set(null, false);
    }

    @Test
    public void upAndDownWrapOverTheFourItems() {
        // Four items that wrap: UP from 0 gives 3, DOWN from 3 gives 0, and two DOWNs from 0 give
        // 2.
        Phone.press(Canvas.UP);
        assertEquals(3, RaceCanvas.menuSelection);
        Phone.press(Canvas.DOWN);
        assertEquals(0, RaceCanvas.menuSelection);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        assertEquals(2, RaceCanvas.menuSelection);
    }

    @Test
    public void helpScrollsWithinItsBoundsAndGoesBack() {
        // Item 1 is help (state 2), opened with the scroll at its top, 60, where UP is clamped;
        // each DOWN moves it by two lines.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(2, RaceCanvas.gameState);
        assertEquals(60, RaceCanvas.helpScroll);
        Phone.press(Canvas.UP);
        assertEquals(60, RaceCanvas.helpScroll);
        Phone.press(Canvas.DOWN);
        assertEquals(60 - 2 * RaceCanvas.fontHeight, RaceCanvas.helpScroll);
        // With, say, 20 lines of 15 pixels, bottom is 265 - 300 = -35. The distance 60 - bottom is
        // lines*fontHeight - 205, less than the lines*2*fontHeight that this many presses cover,
        // so they reach the bottom, and the check accepts any scroll in (bottom - 2*fontHeight,
        // bottom], here (-65, -35].
        int bottom = -RaceCanvas.helpLines.length * RaceCanvas.fontHeight + 265;
        for (int press = 0; press < RaceCanvas.helpLines.length; press++) {
            Phone.press(Canvas.DOWN);
        }
        assertTrue(RaceCanvas.helpScroll <= bottom && RaceCanvas.helpScroll > bottom - 2 * RaceCanvas.fontHeight);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, RaceCanvas.gameState);
    }

    @Test
    public void bestTimesShowTheFastestSavedTime() {
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(4, RaceCanvas.gameState);
        Phone.waitFor(() -> RaceCanvas.readBestTime(2) == 0);
        // Only a faster time is kept: 65430 is taken, 70000 is refused and leaves 65430, and 61000
        // replaces it; the first assertion needs circuit 1 to hold nothing at or under 65430
        // beforehand.
        assertTrue(RaceCanvas.saveBestTime(1, 65430));
        assertFalse(RaceCanvas.saveBestTime(1, 70000));
        assertEquals(65430, RaceCanvas.readBestTime(1));
        assertTrue(RaceCanvas.saveBestTime(1, 61000));
        assertEquals(61000, RaceCanvas.readBestTime(1));
        Phone.pause(300);
        Phone.betweenFrames(() -> {
            // "01:01:00" is narrower than "No best time"
            assertTrue(textWidth(175) < textWidth(105));
            // Rows 105 and 175 are circuits 0 and 1, as RaceTest reads them; rows 105 and 245 must
            // render text of the same width.
            assertEquals(textWidth(105), textWidth(245));
        });
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, RaceCanvas.gameState);
    }

    /** How wide the black text is on the row of the screen that starts at y. */
    static int textWidth(int y) {
        // With no black pixel the result is 0 - 240 = -240; otherwise it is the span between the
        // first and last black columns, gaps included, so black at 50 and 190 gives 140.
        int left = 240, right = 0;
        for (int x = 0; x < 240; x++) {
            for (int row = y; row < y + 14; row++) {
                if (Phone.pixel(x, row) == 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return right - left;
    }

    @Test
    public void creditsShowAndGoBack() {
        // UP wraps to item 3, credits (state 6); a width above 0 rules out an empty row, which
        // would give -240.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(6, RaceCanvas.gameState);
        Phone.pause(300);
        Phone.betweenFrames(() -> assertTrue(textWidth(90) > 0));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, RaceCanvas.gameState);
    }

    @Test
    public void circuitChoiceCyclesOpensThePreviewAndGoesBack() {
        // Item 0 opens the circuit choice (state 7), which reuses menuSelection over three
        // circuits: LEFT and UP step back, RIGHT and DOWN step forward, both wrapping, so LEFT
        // from 0 gives 2.
        Phone.press(Canvas.FIRE);
        assertEquals(7, RaceCanvas.gameState);
        Phone.press(Canvas.LEFT);
        assertEquals(2, RaceCanvas.menuSelection);
        Phone.press(Canvas.DOWN);
        assertEquals(0, RaceCanvas.menuSelection);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.UP);
        assertEquals(1, RaceCanvas.menuSelection);
        Phone.press(Canvas.FIRE);
        assertEquals(3, RaceCanvas.gameState);
        assertEquals(1, RaceCanvas.circuitIndex);
        assertNotNull(RaceCanvas.circuitPreview);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, RaceCanvas.gameState);
        // Either soft key leaves the preview for the choice, where RIGHT_SOFT goes on to the menu,
        // as backToMenu relies on in states 3 and 7.
        Phone.press(Canvas.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, RaceCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, RaceCanvas.gameState);
    }
}
