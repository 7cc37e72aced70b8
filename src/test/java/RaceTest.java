/*
 * Runs races through Phone.startRace and jumps to chosen moments by writing RaceCanvas's static
 * fields inside Phone.betweenFrames, while the loop is parked, then checks the state and pixels
 * once later frames have run. Typical setups put raceTicks at 179 so the lights go out on the next
 * frame, and put distanceTravelled just short of a lap line or at the start of a given stretch.
 * The game starts once for the class, and after each test backToMenu releases any arrow keys still
 * held and returns to the menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class RaceTest {

    /** A lap of circuit 0: 25 stretches of 1024. */
    static final int LAP = 25 * 1024;
    static final int GOLD = 0xFFD700;

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @After
    public void backToMenu() {
        Phone.backToMenu();
    }

    /** Jumps the countdown: the next frame is the 180th, when the lights go out and the clock starts. */
    static void skipLights() {
        Phone.betweenFrames(() -> RaceCanvas.raceTicks = 179);
    }

    static int litLights() {
        int lit = 0;
        for (int light = 0; light < 5; light++) {
            // Samples one pixel per light, at x 98, 111, 124, 137 and 150 on row 46, and counts
            // those in the exact lit red.
            if (Phone.pixel(98 + light * 13, 46) == 0xFF2020) {
                lit++;
            }
        }
        return lit;
    }

    @Test
    public void lightsComeOnOneByOneBeforeUpDrivesAndDownBrakes() {
        Phone.startRace(0);
        // UP is held through the countdown, yet throttle and distance must stay 0 while the lights
        // come on, one per 30 ticks: tick 40 shows 1 and tick 120 shows 4.
        Phone.hold(Canvas.UP);
        Phone.waitFor(() -> RaceCanvas.raceTicks >= 40);
        Phone.betweenFrames(() -> assertEquals(RaceCanvas.raceTicks / 30, litLights()));
        Phone.waitFor(() -> RaceCanvas.raceTicks >= 120);
        Phone.betweenFrames(() -> {
            assertEquals(RaceCanvas.raceTicks / 30, litLights());
            assertEquals(0, RaceCanvas.throttle);
            assertEquals(0, RaceCanvas.distanceTravelled);
        });
        Phone.waitFor(() -> RaceCanvas.throttle > 16);
        assertTrue(RaceCanvas.distanceTravelled > 0);
        // on a straight, with the challengers behind, UP tops out at 64
        Phone.betweenFrames(() -> {
            // 15 * 1024 is the start of stretch 15, counting from 0, and zeroed opponentPositions
            // put every challenger behind; carX 75 is where a restart places the car.
            RaceCanvas.distanceTravelled = 15 * 1024;
            RaceCanvas.carX = 75;
            RaceCanvas.throttle = 62;
            RaceCanvas.opponentPositions = new int[5];
        });
        Phone.waitFor(() -> RaceCanvas.throttle == 64);
        Phone.pause(200);
        assertEquals(64, RaceCanvas.throttle);
        Phone.release(Canvas.UP);
        Phone.hold(Canvas.DOWN);
        Phone.waitFor(() -> RaceCanvas.throttle == 0);
    }

    @Test
    public void steeringMovesTheCarAndCurvesPushItOut() {
        Phone.startRace(0);
        skipLights();
        Phone.hold(Canvas.UP);
        Phone.waitFor(() -> RaceCanvas.throttle > 8);
        // UP stays held, so the car keeps moving while LEFT takes carX more than 10 below its
        // start and RIGHT brings it back past it.
        Phone.hold(Canvas.LEFT);
        int x = RaceCanvas.carX;
        Phone.waitFor(() -> RaceCanvas.carX < x - 10);
        Phone.release(Canvas.LEFT);
        Phone.hold(Canvas.RIGHT);
        Phone.waitFor(() -> RaceCanvas.carX > x);
        Phone.release(Canvas.RIGHT);
        // circuit 0's fifth stretch bends (trackCurves 32): hands off, the car drifts to carX's low side
        Phone.betweenFrames(() -> {
            RaceCanvas.distanceTravelled = 4 * 1024;
            RaceCanvas.carX = 75;
        });
        Phone.waitFor(() -> RaceCanvas.distanceTravelled >= 5 * 1024);
        assertTrue(RaceCanvas.carX < 65);
    }

    @Test
    public void lapCounterCountsAndTheFinalLapBannerShows() {
        Phone.startRace(0);
        Phone.hold(Canvas.UP);
        Phone.betweenFrames(() -> {
            RaceCanvas.raceTicks = 179;
            RaceCanvas.throttle = 64;
            // The car is 64 short of the line at throttle 64; lapSprite's frame becomes 1 at the
            // first crossing and 2 at the second, and the banner timer stays 0 until then.
            RaceCanvas.distanceTravelled = LAP - 64;
        });
        Phone.waitFor(() -> RaceCanvas.lapSprite.getFrame() == 1);
        assertEquals(0, RaceCanvas.finalLapTimer);
        Phone.betweenFrames(() -> RaceCanvas.distanceTravelled = 2 * LAP - 64);
        Phone.waitFor(() -> RaceCanvas.lapSprite.getFrame() == 2);
        Phone.betweenFrames(() -> {
            // the banner blinks: shown for 16 frames out of 32
            assertTrue(RaceCanvas.finalLapTimer > 0);
            // The gold pixel must match ((finalLapTimer - 1) & 0x1f) < 16: timer 40 gives 39 & 31
            // = 7, so the banner is shown, and timer 17 gives 16, so it is hidden.
            assertEquals(((RaceCanvas.finalLapTimer - 1) & 0x1f) < 16, Phone.pixel(120, 90) == GOLD);
        });
    }

    @Test
    public void opponentsRaceAndHoldTheCarBackWhileTheDashboardReadsTheRace() {
        Phone.startRace(0);
        // A copy, so later writes to the array leave the baseline as it was.
        int[] start = RaceCanvas.opponentPositions.clone();
        skipLights();
        Phone.hold(Canvas.UP);
        Phone.waitFor(() -> RaceCanvas.opponentSpeeds[0] >= 48);
        Phone.betweenFrames(() -> {
            for (int opponent = 0; opponent < 5; opponent++) {
                assertTrue(RaceCanvas.opponentPositions[opponent] > start[opponent]);
            }
            assertNotEquals(RaceCanvas.opponentSpeeds[0], RaceCanvas.opponentSpeeds[4]);
            // The dashboard shows throttle * 5 in three digits: throttle 64 gives 320, so the
            // frames are 3, 2 and 0.
            int speed = RaceCanvas.throttle * 5;
            assertEquals(speed / 100, RaceCanvas.kmHundredsSprite.getFrame());
            assertEquals(speed % 100 / 10, RaceCanvas.kmTensSprite.getFrame());
            assertEquals(speed % 10, RaceCanvas.kmOnesSprite.getFrame());
            assertEquals(RaceCanvas.racePosition, RaceCanvas.positionSprite.getFrame());
            int seconds = (int) ((System.currentTimeMillis() - RaceCanvas.raceStartTime) / 1000);
            int shown = RaceCanvas.timerSecondsSprite.getFrame();
            // The drawn digit may lag the clock by a second, so at 12 seconds either 2 or (12 + 9)
            // % 10 = 1 passes; requiring over 2 seconds makes sure the clock has run.
            assertTrue(seconds > 2 && (shown == seconds % 10 || shown == (seconds + 9) % 10));
            // the first challenger, just ahead and slower, in the car's lane
            RaceCanvas.throttle = 64;
            RaceCanvas.carX = 75;
            RaceCanvas.opponentPositions[0] = RaceCanvas.distanceTravelled + 100;
            RaceCanvas.opponentSpeeds[0] = 20;
        });
        int ticks = RaceCanvas.raceTicks;
        Phone.waitFor(() -> RaceCanvas.raceTicks > ticks + 20);
        Phone.betweenFrames(() -> {
            // After more than 20 frames behind the slower car, the throttle must have been cut
            // below 40 and the car must not have passed it.
            assertTrue(RaceCanvas.throttle < 40);
            assertTrue(RaceCanvas.distanceTravelled < RaceCanvas.opponentPositions[0]);
        });
    }

    @Test
    public void offTheTrackTooLongCrashesThenRestartsOrGoesToTheMenu() {
        Phone.startRace(2);
        skipLights();
        Phone.hold(Canvas.UP);
        Phone.hold(Canvas.LEFT);
        // Holding UP and LEFT runs the car off circuit 2 until crashSide reads 2; later, carX 200
        // gives crashSide 1.
        Phone.waitFor(() -> RaceCanvas.crashSide == 2);
        Phone.release(Canvas.LEFT);
        Phone.release(Canvas.UP);
        // RIGHT picks the crash screen's second choice, the one that leads to the menu, drawn
        // orange at (160, 290) after two more frames; LEFT returns to choice 0, which restarts the
        // race, as does LEFT_SOFT later.
        Phone.press(Canvas.RIGHT);
        int ticks = RaceCanvas.raceTicks;
        Phone.waitFor(() -> RaceCanvas.raceTicks > ticks + 1);
        Phone.betweenFrames(() -> assertEquals(0xFF8C00, Phone.pixel(160, 290)));
        Phone.press(Canvas.LEFT);
        assertEquals(0, RaceCanvas.menuSelection);
        Phone.press(Canvas.FIRE);
        assertRestarted();
        Phone.betweenFrames(() -> RaceCanvas.carX = 200);
        Phone.waitFor(() -> RaceCanvas.crashSide == 1);
        Phone.press(Phone.LEFT_SOFT);
        assertRestarted();
        Phone.betweenFrames(() -> RaceCanvas.carX = 200);
        Phone.waitFor(() -> RaceCanvas.crashSide == 1);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(0, RaceCanvas.gameState);
    }

    static void assertRestarted() {
        // A restart keeps circuit 2, clears the crash, puts carX back at 75 and reruns the lights,
        // so raceTicks is below 180.
        assertEquals(1, RaceCanvas.gameState);
        assertEquals(0, RaceCanvas.crashSide);
        assertEquals(75, RaceCanvas.carX);
        assertTrue(RaceCanvas.raceTicks < 180);
        assertEquals(2, RaceCanvas.circuitIndex);
    }

    @Test
    public void finishingSavesTheRecordAndTheResultsPlaceThePlayerByTime() {
        Phone.startRace(0);
        Phone.hold(Canvas.UP);
        Phone.betweenFrames(() -> {
            RaceCanvas.raceTicks = 179;
            RaceCanvas.throttle = 64;
            RaceCanvas.lapSprite.setFrame(2);
            // lapSprite frame 2 makes this the final lap, with the car 64 short of the third line
            // while challengers 0 and 1 already stand past it.
            RaceCanvas.distanceTravelled = 3 * LAP - 64;
            // two challengers cross the line before the player
            RaceCanvas.opponentPositions[0] = 3 * LAP + 200;
            RaceCanvas.opponentPositions[1] = 3 * LAP + 100;
        });
        Phone.waitFor(() -> RaceCanvas.raceStatus == 0);
        Phone.release(Canvas.UP);
        assertTrue(RaceCanvas.newRecordFlag);
        // At the finish, raceStatus turns 0, finalTime is stored as circuit 0's best and flagged
        // as a record, and gold shows at (64, 70).
        assertEquals(RaceCanvas.finalTime, RaceCanvas.readBestTime(0));
        Phone.betweenFrames(() -> assertEquals(GOLD, Phone.pixel(64, 70)));
        Phone.press(Canvas.FIRE);
        assertEquals(5, RaceCanvas.gameState);
        // On the results (state 5), challenger 2 has no finish time, and the player, in red, sits
        // on row 2, behind the two who crossed first.
        assertEquals(0, RaceCanvas.opponentFinishTimes[2]);
        Phone.pause(300);
        Phone.betweenFrames(() -> assertEquals(2, playerRow()));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, RaceCanvas.gameState);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.pause(300);
        // circuit 0 shows a time, narrower than circuit 1's "No best time"
        Phone.betweenFrames(() -> assertTrue(MenuTest.textWidth(105) < MenuTest.textWidth(175)));
    }

    /** The results row that the player's name, in red, stands on. */
    static int playerRow() {
        for (int y = 60; y < 260; y++) {
            for (int x = 20; x < 60; x++) {
                if (Phone.pixel(x, y) == 0xFF0000) {
                    // Rows start at y 70, one font line each: with fontHeight 20, red at y 112
                    // gives (112 - 70) / 20 = 2; with no red in columns 20 to 59 the method
                    // returns -1.
                    return (y - 70) / RaceCanvas.fontHeight;
                }
            }
        }
        return -1;
    }

    @Test
    public void eitherSoftKeyLeavesTheRaceForTheMenuOrTheResults() {
        Phone.startRace(1);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, RaceCanvas.gameState);
        Phone.startRace(1);
        // With raceStatus 0, as at the finish, RIGHT_SOFT leads to the results, while LEFT_SOFT in
        // the middle of the race led to the menu.
        Phone.betweenFrames(() -> RaceCanvas.raceStatus = 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, RaceCanvas.gameState);
    }

    @Test
    public void sceneryChosenWhenTheRaceStartsOneFrameLateKeepsTheGameRunning() {
        Phone.startRace(0);
        // the preview's last frame can count stateFrame up after resetRace; with seed 3
        // the first stretch picks a pano on each side (rightScenery 1, leftScenery 1)
        Phone.betweenFrames(() -> {
            RaceCanvas.stateFrame = 1;
            RaceCanvas.rightScenery = 0;
            RaceCanvas.leftScenery = 0;
            RaceCanvas.random = new Random(3);
        });
        int ticks = RaceCanvas.raceTicks;
        Phone.pause(500);
        // The loop must survive this start: its thread still alive and more than five frames
        // counted in half a second.
        assertTrue(RaceCanvas.gameThread.isAlive());
        assertTrue(RaceCanvas.raceTicks > ticks + 5);
    }
}
