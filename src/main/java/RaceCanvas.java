/*
 * Runs a full-screen MIDP racing game on one canvas. The constructor starts a game thread that
 * loops in run() and draws whichever screen gameState selects, while keyPressed and keyReleased on
 * the event thread change screens through setState. setState first calls releaseStage to drop the
 * old screen's images, sprites and players. It then reads one packed resource file, /res/menu or
 * /res/race, into resourceBytes, and loadImage cuts images out of it using the offset tables and
 * the two name-to-index lookups. Each race frame reads held keys, bends a scanline road by the
 * current curve, moves five opponents and tests contacts with checkCarCollision; after three laps
 * the time is stored through saveBestTime.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * gameState values used below: 0 main menu, 1 race, 2 help text, 3 circuit preview, 4 best times,
 * 5 race results, 6 credits, 7 track selection. -1 is set while a screen is being swapped, and no
 * case in run() draws it.
 */
class RaceCanvas extends GameCanvas implements Runnable {

    /**
     * Frames since the race (re)started, counted by run(). The lights sequence uses ticks up to
     * 225; steering and throttle act from 180 and opponent movement after 180.
     */
    static int     raceTicks;
    static Image   cloudImage;
    static Sprite  arrowSprite;
    /**
     * Two triangles for the help screen's scroll arrows. Index 0 is drawn near the top while
     * helpScroll is below 60, index 1 near the bottom while more lines remain below; only the
     * first three points of each are used.
     */
    static final int[][] arrowXs;
    static final int[][] arrowYs;
    Player menuMusic;
    static Image   dashboardImage;
    static final int[] slopeFactors;
    static Image   hillImage;
    static Image[] bushImages;
    /**
     * x, y pairs for the 12 animation steps of the right-hand bush object; the left side reflects
     * x about the 240-pixel screen width.
     */
    static final int[] bushPositions;
    static Image[] bushMirrorImages;
    static Sprite  carSprite;
    /**
     * Left edge of the player's car, whose sprite frames are 91 pixels wide. run() clamps it to
     * -78..229, treats beyond 174 or below -23 as the rumble zone, and treats beyond 194 or below
     * -45 as off track.
     */
    static int     carX;
    static Sprite  wheelSprite;
    static Image   circuitPreview;
    static Image   backgroundImage;
    /**
     * Sideways scroll of the sky layers, lowered each race frame by currentCurve * throttle >> 5.
     * The background uses it >> 5 and the clouds >> 4, so the clouds move twice as far.
     */
    static int     horizonOffset;
    /**
     * Side an opponent touches this frame. 0 is none; 1 means the opponent's left edge is over the
     * car, which blocks steering right; 2 means its right edge is over the car, which blocks
     * steering left. Cleared before the opponent loop and set only by checkCarCollision.
     */
    static int     collisionSide;
    static Image   colonImage;
    static Image[] concurrentImages;
    /**
     * Per-row scale for an opponent's lateral slot, from row 0 (farthest ahead) to row 7
     * (nearest). The slot is added as concurrentScaleX[row] * opponentSpacing[opponent] >> 5.
     */
    static final int[] concurrentScaleX;
    /**
     * Base screen x for each of the 8 opponent rows. Half the row image's width is taken off it
     * before the scaled lateral slot is added.
     */
    static int[]   concurrentBaseX;
    /**
     * Screen y at the borders of the 8 opponent rows. It has 9 values so row + 1 stays in range,
     * and an opponent's y is blended between trackYPoints[row] and trackYPoints[row + 1] by its
     * position inside the row.
     */
    static final int[] trackYPoints;
    static Image   crashTitleImage;
    static Sprite  crashLeftSprite;
    static Sprite  crashRightSprite;
    /**
     * 0 while driving. It becomes 1 after staying past the right limit and 2 after the left one;
     * either stops input and curve drift, halves the throttle each frame, and shows the restart or
     * menu choice.
     */
    static int     crashSide;
    /**
     * Consecutive frames spent past the off-track limits; it is reset to 0 on any frame the car is
     * back inside them.
     */
    static int     offTrackTicks;
    static Image   creditsImage;
    /**
     * Shift applied to each of the 30 bent road lines in the current frame, kept so opponents
     * drawn on those lines follow the bend.
     */
    static int[]   lineOffsets;
    /**
     * Curve actually applied to the road. Each frame it chases the current section's trackCurves
     * entry by 1, or by 2 when throttle is above 32 and the gap is larger than 1.
     */
    static int     currentCurve;
    /**
     * Circuit 0..2, copied from menuSelection on the track selection screen. It picks the curve
     * table, road and background images, preview and best-time record.
     */
    static int     circuitIndex;
    /**
     * Whole contents of the pack currently loaded, /res/menu or /res/race. loadImage slices images
     * from it, and it is dropped once the race images are built.
     */
    static byte[]  resourceBytes;
    static Sprite  flagCountrySprite;
    /**
     * Distance covered by each of the five opponents, in the same units as distanceTravelled and
     * never wrapped, so >> 10 gives sections and dividing by the table length gives laps.
     */
    static int[]   opponentPositions;
    /**
     * Race time in milliseconds when each opponent completed three laps, 0 while it has not.
     */
    static int[]   opponentFinishTimes;
    /**
     * Distance each opponent adds per frame; it steps by 1 toward a target that depends on the
     * curve under that opponent.
     */
    static int[]   opponentSpeeds;
    /**
     * Lateral slot of each opponent, 8 or 24. On the nearest row, 176 * 24 >> 5 puts the opponent
     * 132 pixels right of the base x, while 176 * 8 >> 5 puts it only 44.
     */
    static int[]   opponentSpacing;
    static Image   lightOffImage;
    static Image   lightOnImage;
    static Image   finalLapImage;
    /**
     * Frame counter of the blinking final-lap banner. 0 means off; it is set to 1 when the lap
     * digit reaches frame 2 and back to 0 when it reaches 150.
     */
    static int     finalLapTimer;
    static Image   resultImage;
    /**
     * Frame counter of the white line sweeping down the road after the start line; the sweep ends
     * and laps are counted when it reaches 23.
     */
    static int     lapAnimTicks;
    /**
     * True while the start-line sweep runs. Every frame spent in section 0 sets it again and
     * restarts the count, so the sweep plays out only after the car leaves that section.
     */
    static boolean lapFlashing;
    static Sprite  flagSprite;
    static Sprite  arrowSmallSprite;
    static Font    menuFont;
    static int     fontHeight;
    /**
     * Frame counter on the menu screens. In the race it is replaced each frame by
     * distanceTravelled >> 5, so stateFrame >> 5 is the current track section.
     */
    static int     stateFrame;
    /**
     * Off-screen graphics of the GameCanvas, taken once in run(); drawing becomes visible only at
     * flushGraphics().
     */
    static Graphics graphics;
    Player raceMusic;
    static Image[] tribuneImages;
    static final int[] tribunePositions;
    static Image[] tribuneMirrorImages;
    static final int[] tribuneOffsets;
    static Image   bottomBarImage;
    static Image   helpImage;
    /**
     * Vertical offset of the help text. It starts at 60 and moves in steps of two font heights
     * between 60 and 265 minus the height of all help lines.
     */
    static int     helpScroll;
    static String[] helpLines;
    static Image   topBarImage;
    static Sprite  kmOnesSprite;
    static Sprite  kmTensSprite;
    static Sprite  kmHundredsSprite;
    static Sprite  lapSprite;
    /**
     * Kind of object shown left of the road, 0 for none. run() draws kinds 1 and 3 to 6 as on the
     * right side and clears any other value.
     */
    static int     leftScenery;
    /**
     * Animation frame of the left object. It grows by however much stateFrame grew, so it counts
     * 32-unit distance steps since the object appeared.
     */
    static int     leftSceneryFrame;
    /**
     * distanceTravelled when the left object appeared; the interpolated kinds 4 and 5 measure
     * their progress from it.
     */
    static int     leftSceneryStart;
    static Sprite  wheelLeftSprite;
    /**
     * Set when fire is pressed on the circuit preview so that screen shows its loading text
     * instead of Press fire; setState clears it at the end.
     */
    static boolean loadingFlag;
    static Image   menuBottomBar;
    static Sprite  clockThousandthsSprite;
    static Sprite  clockHundredthsSprite;
    static Sprite  clockTenthsSprite;
    static Sprite  clockSecondsSprite;
    static Sprite  clockSecondsTensSprite;
    static Sprite  clockMinutesSprite;
    static Sprite  clockMinutesTensSprite;
    Player jinglePlayer;
    /**
     * Vertical shift applied to the start button and to the highlight images of the other
     * main-menu entries.
     */
    static int     menuOffsetY;
    static Image   headerImage;
    static Sprite  miniCircuitSprite;
    /**
     * Set when the finished race's time was stored as the new best; while it is set, recordImage
     * is drawn over the road.
     */
    static boolean newRecordFlag;
    // offsets of the packed images inside /res/race
    static int[]   raceResourceOffsets;
    // offsets of the packed resources inside /res/menu
    static int[]   menuResourceOffsets;
    static int     prevCarX;
    static Image[] panoImages;
    static Image[] panoLeftImages;
    static Image[] panoRightImages;
    static final int[] panoPositions;
    static final int[] panoLeftPositions;
    static final int[] panoRightPositions;
    static Sprite  startButtonSprite;
    static Image[] pneurImages;
    static final int[] pneurPositions;
    static Image[] pneurMirrorImages;
    static final int[] pneurOffsets;
    static Sprite  positionSprite;
    static Sprite  carCountSprite;
    static final int[] trackCurveData;
    static Image[] potoImages;
    static final int[] potoLeftPositions;
    static final int[] potoRightPositions;
    static Image[] bandoImages;
    static final int[] bandoPositions;
    static Random  random = new Random();
    /**
     * Player's place, 1 plus the number of opponents whose raw distance is ahead; shown through
     * positionSprite while racing.
     */
    static int     racePosition;
    static Image   resultBannerImage;
    /**
     * Player's distance, grown by throttle each race frame. Each 1024 units is one trackCurves
     * section, and the whole table is one lap.
     */
    static int     distanceTravelled;
    static Image   recordImage;
    /**
     * Asks run() for a full repaint of the static parts of the menu or race screen. setState and
     * menu moves set it, and it is cleared once drawn.
     */
    static boolean redrawNeeded;
    static Image[] quitButtonImages;
    static int     rightScenery;
    static int     rightSceneryFrame;
    static int     rightSceneryStart;
    static Sprite  wheelRightSprite;
    /**
     * Keeps run() looping. It also tells setState whether a previous screen exists to release,
     * which is false for the constructor's first call.
     */
    static boolean running;
    /**
     * Player's race time in milliseconds, taken when the third lap completes and listed on the
     * results screen.
     */
    static int     finalTime;
    static Image   scoreImage;
    static int     gameState;
    /**
     * Direction of titleScroll, which moves by 2 per preview frame and turns around at 0 and -98.
     */
    static boolean titleScrollBack;
    static Image   trackSelectImage;
    /**
     * Highlighted entry of the active screen: 0..3 on the main menu, 0..2 on track selection, and
     * 0 (restart) or 1 (menu) after a crash. setState resets it to 0.
     */
    static int     menuSelection;
    static boolean debugOverlay;
    /**
     * Player's speed, 0..64. It is added to distanceTravelled each frame and shown as throttle *
     * 5, so 64 reads 320.
     */
    static int     throttle;
    Player countdownPlayer;
    /**
     * Origin of the race clock. resetRace sets it, and run() sets it again to the frame start when
     * the lights go out at tick 180.
     */
    static long    raceStartTime;
    /**
     * 2 while racing. It becomes 1 when the third lap ends, and 0 once the dashboard code has
     * updated the clock a last time; the key handlers open the results screen only at 0.
     */
    static int     raceStatus;
    static Image   trackImage;
    static Thread  gameThread;
    /**
     * System time at the start of the current frame. Frame pacing, the race clock and finish times
     * all read it, so one frame uses one consistent time.
     */
    static long    frameStartTime;
    static Sprite  timerHundredthsSprite;
    static Sprite  timerTenthsSprite;
    static Sprite  timerSecondsSprite;
    static Sprite  timerSecondsTensSprite;
    static Sprite  timerMinutesSprite;
    static Sprite  timerMinutesTensSprite;
    /**
     * Wheel sprite drawn under the car: wheelSprite when straight, wheelRightSprite or
     * wheelLeftSprite while steering. keyReleased sets it back to wheelSprite.
     */
    static Sprite  currentWheelSprite;
    static Sprite  titleCircuitSprite;
    /**
     * Curve of each 1024-unit section of the chosen circuit, set in setState(1). 0 is straight; a
     * positive value shifts the upper road lines right and pushes the car and horizon left.
     */
    static int[]   trackCurves;
    /**
     * Offset swinging between -98 and 0 while the circuit preview is shown.
     */
    static int     titleScroll;

    static {
        // Lateral slots of the five opponents, alternating between 8 and 24.
        opponentSpacing = new int[]{8, 24, 8, 24, 8};
        trackYPoints = new int[]{75, 76, 78, 79, 79, 84, 118, 117, 185};
        concurrentScaleX = new int[]{18, 29, 41, 56, 76, 176, 176, 176};
        concurrentBaseX = new int[]{113, 107, 99, 90, 74, 74, 0, 0};
        // x, y pairs for the eight posts drawn beside the bando banner at steps 2 to 9, one pair
        // per poto image; the right and left posts have separate tables.
        potoRightPositions = new int[]{103, 49, 107, 47, 112, 46, 119, 43, 128, 40, 138, 32, 154, 23, 168, 9};
        potoLeftPositions = new int[]{78, 49, 73, 47, 68, 46, 61, 43, 53, 40, 41, 32, 26, 23, 5, 9};
        bushPositions = new int[]{142, 70, 145, 70, 148, 70, 151, 70, 153, 70, 157, 71, 160, 71, 164, 71, 168, 71, 172, 75, 187,
                77, 210, 77};
        // x, y pairs for the 12 steps of the pano object; the right side draws at 240 minus x and
        // the left side at x.
        panoPositions = new int[]{107, 71, 103, 71, 98, 72, 92, 73, 86, 74, 79, 75, 74, 75, 68, 75, 58, 75, 45, 75, 26, 74, 0, 71};
        panoLeftPositions = new int[]{112, 72, 105, 73, 100, 76, 96, 76, 92, 76, 87, 77, 80, 77, 70, 79, 55, 79, 25, 80, 0, 93, 0, 94};
        panoRightPositions = new int[]{137, 72, 139, 73, 142, 74, 144, 74, 147, 75, 152, 76, 158, 77, 164, 79, 169, 78, 175, 78, 182,
                79, 210, 86};
        // 13 x, y pairs so that step 11 can blend toward pair 12. tribuneOffsets gives, for each
        // step, the anchor point inside the image that the blend follows.
        tribunePositions = new int[]{135, 62, 136, 62, 136, 62, 138, 62, 140, 61, 140, 59, 144, 57, 147, 53, 153, 45, 160, 30, 177, 0,
                211, 0, 240, 0};
        tribuneOffsets = new int[]{0, 6, 0, 6, 0, 7, 0, 7, 0, 9, 0, 10, 0, 12, 0, 17, 0, 25, 1, 39, 0, 59, 1, 66, 1, 66};
        // 13 x, y pairs for the pneur object, with pneurOffsets as the matching anchor points;
        // step 11 blends toward the last pair.
        pneurPositions = new int[]{112, 72, 108, 72, 102, 73, 97, 74, 89, 75, 82, 77, 70, 78, 51, 82, 16, 85, 0, 63, 3, 66, 0, 64,
                -41, 66};
        pneurOffsets = new int[]{0, 2, 0, 2, 0, 3, 0, 3, 0, 4, 0, 6, 0, 9, 0, 15, 0, 24, 0, 21, 0, 30, 0, 39, 0, 39};
        // 13 x, y pairs for the bando banner, read together with the width and height of the
        // current and next bando image.
        bandoPositions = new int[]{114, 69, 113, 69, 112, 68, 111, 67, 109, 67, 105, 67, 101, 66, 91, 65, 80, 62, 53, 52, 0, 25, 0,
                0, 0, -74};
        trackCurveData = new int[]{113, 72, 105, 72, 98, 71, 89, 69, 78, 67, 61, 62, 44, 53, 18, 41, 0, 41};
        arrowXs = new int[][]{{1, 5, 9, 1}, {1, 5, 9, 1}};
        arrowYs = new int[][]{{66, 59, 66, 66}, {285, 292, 285, 285}};
        slopeFactors = new int[]{74, 68, 64, 60, 57, 54, 50, 47, 44, 40, 37, 34, 30, 29, 24, 22, 19, 17, 13, 13, 11, 11, 9, 9, 7,
                5, 5, 4, 4, 3};
        // Sized from slopeFactors so both cover the same 30 road lines.
        lineOffsets = new int[slopeFactors.length];
        // Start of each entry in /res/menu, in the order of findMenuResourceIndex. Entry i ends at
        // offset i + 1, and the last value is the pack's total length, which sizes resourceBytes.
        menuResourceOffsets = new int[]{0, 1670, 2189, 11286, 25820, 27322, 37429, 48633, 59611, 62200, 62378, 68551, 68787, 68915, 71763,
                74645, 79920, 81544, 81721, 82127, 84869, 86568, 86929};
        // Start of each entry in /res/race, in the order of findRaceResourceIndex. Each entry ends
        // where the next begins, and the last value is the total length read by setState(1).
        raceResourceOffsets = new int[]{0, 3141, 3308, 3500, 4771, 7775, 7988, 8218, 8503, 8851, 9292, 9912, 10791, 11420, 12925, 13157,
                14008, 14586, 14825, 15079, 15401, 15729, 16083, 16534, 17075, 17694, 18427, 18967, 19082, 19271, 19477,
                19788, 20164, 20672, 21326, 22257, 23278, 27644, 32262, 32585, 32734, 32940, 33170, 33379, 34007, 35512,
                35923, 39733, 40103, 40744, 44541, 45110, 45949, 46481, 50122, 50317, 50514, 50894, 51435, 51664, 51901,
                52142, 52388, 52641, 52902, 53193, 53509, 53652, 53795, 54402, 54906, 55044, 55189, 55348, 55507, 55675,
                55867, 56156, 56597, 56737, 56877, 57420, 57757, 57895, 58040, 58198, 58365, 58561, 58771, 59051, 59485,
                60335, 64698, 68230, 84209, 104400, 104543, 104691, 105517, 106167, 106324, 106519, 106717, 107015,
                107333, 107702, 108224, 109298, 109478, 109607, 109737, 109867, 110005, 110143, 110285, 110428, 110586,
                111537, 112185, 113218, 114763, 116209, 117664, 117876, 118118, 119864, 120373, 120623, 120873, 121129,
                121402, 121700, 122037, 122660, 123539};
    }

    public RaceCanvas() {
        // false keeps keyPressed and keyReleased events coming even though the race loop polls
        // getKeyStates.
        super(false);
        this.setFullScreenMode(true);
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = menuFont.getHeight();
        // Loads the menu pack and screen before the game thread exists. running is still false
        // here, so nothing is released first.
        this.setState(0);
        // The thread runs run() until running turns false.
        gameThread = new Thread(this);
        gameThread.start();
    }

    void releaseStage(int stage) {
        // -1 matches no case in run(), so the game thread stops drawing. The pause that follows
        // lets a frame already in progress finish before its images are set to null.
        gameState = -1;
        try {
            Thread.sleep(512L);
        } catch (Exception exc) {
        }
        // Only stages 0 (menu), 1 (race), 3 (preview) and 7 (track selection) release anything.
        // Help, best times, results and credits draw images owned by the menu stage.
        switch (stage) {
            case 0:
                resultBannerImage = null;
                resultImage = null;
                colonImage = null;
                creditsImage = null;
                helpImage = null;
                scoreImage = null;
                clockMinutesTensSprite = null;
                clockMinutesSprite = null;
                clockSecondsTensSprite = null;
                clockSecondsSprite = null;
                clockTenthsSprite = null;
                clockHundredthsSprite = null;
                clockThousandthsSprite = null;
                startButtonSprite = null;
                // Each player call is wrapped on its own so one failing call does not stop the
                // rest of the release.
                try {
                    menuMusic.stop();
                } catch (Exception exc) {
                }
                try {
                    menuMusic.deallocate();
                    menuMusic.close();
                } catch (Exception exc) {
                }
                try {
                    jinglePlayer.deallocate();
                    jinglePlayer.close();
                } catch (Exception exc) {
                }
                menuMusic = null;
                jinglePlayer = null;
                helpLines = null;
                break;
            case 1:
                finalLapImage = null;
                crashTitleImage = null;
                lightOnImage = null;
                lightOffImage = null;
                hillImage = null;
                cloudImage = null;
                backgroundImage = null;
                dashboardImage = null;
                trackImage = null;
                bushMirrorImages = null;
                pneurMirrorImages = null;
                tribuneMirrorImages = null;
                quitButtonImages = null;
                potoImages = null;
                concurrentImages = null;
                pneurImages = null;
                tribuneImages = null;
                bandoImages = null;
                panoLeftImages = null;
                panoRightImages = null;
                bushImages = null;
                panoImages = null;
                lapSprite = null;
                arrowSprite = null;
                carCountSprite = null;
                positionSprite = null;
                kmHundredsSprite = null;
                kmTensSprite = null;
                kmOnesSprite = null;
                carSprite = null;
                wheelLeftSprite = null;
                wheelRightSprite = null;
                wheelSprite = null;
                timerMinutesTensSprite = null;
                timerMinutesSprite = null;
                timerSecondsTensSprite = null;
                timerSecondsSprite = null;
                timerTenthsSprite = null;
                timerHundredthsSprite = null;
                flagSprite = null;
                crashLeftSprite = null;
                crashRightSprite = null;
                try {
                    raceMusic.stop();
                } catch (Exception exc) {
                }
                try {
                    raceMusic.deallocate();
                    raceMusic.close();
                } catch (Exception exc) {
                }
                try {
                    countdownPlayer.deallocate();
                    countdownPlayer.close();
                } catch (Exception exc) {
                }
                raceMusic = null;
                countdownPlayer = null;
                break;
            case 3:
                circuitPreview = null;
                break;
            case 7:
                trackSelectImage = null;
                arrowSmallSprite = null;
                titleCircuitSprite = null;
                miniCircuitSprite = null;
                flagCountrySprite = null;
                bottomBarImage = null;
                topBarImage = null;
                menuBottomBar = null;
                headerImage = null;
                break;
            default:
                break;
        }
        // Asks the VM to reclaim the dropped images before the next pack is read into memory.
        System.gc();
    }

    // 0 = no contact, 1 = the player runs into the opponent, 2 = the opponent runs into the player
    static int checkCarCollision(int opponent) {
        // Both distances are reduced to the current lap, trackCurves.length sections of 1024
        // units, so the gap is measured within one lap.
        int opponentDistance = opponentPositions[opponent] % (trackCurves.length << 10);
        int playerDistance = distanceTravelled % (trackCurves.length << 10);
        int gap = opponentDistance - playerDistance;
        // Gaps of 0..511 map to rows 7 (nearest) down to 0 (farthest), 64 units per row. For a gap
        // of 100, 100 >> 6 is 1, so the row is 6; a negative gap gives a row above 7.
        int row = 7 - (gap >> 6);
        if (row >= 0 && row < 8) {
            // Position inside the row. For the gap of 100 it is 36, so the top y is (118 * 36 +
            // 117 * 27) >> 6 = 115, and the image height is added to get its bottom edge.
            int blend = gap % 64;
            // Left edge of the opponent image: the row's base x, minus half the image width, plus
            // the opponent's slot scaled for the row.
            int opponentX = concurrentBaseX[row] - (concurrentImages[row].getWidth() >> 1) + (concurrentScaleX[row] * opponentSpacing[opponent] >> 5);
            int opponentBottom = (trackYPoints[row] * blend + trackYPoints[row + 1] * (63 - blend) >> 6) + concurrentImages[row].getHeight();
            // An opponent behind the player, or one whose image bottom is still above the car's
            // top at y 140, cannot touch it.
            if (opponentDistance < playerDistance || opponentBottom <= 140) {
                return 0;
            }
            // Only the first contact found in a frame sets collisionSide, and the 2-pixel push
            // moves the car away from the side the opponent overlaps.
            if (opponentBottom > 140 && opponentBottom < 291 && collisionSide == 0) {
                // The car spans carX to carX + 91, the width of its sprite frames.
                if (opponentX <= carX + 91 && opponentX > carX) {
                    collisionSide = 1;
                    carX -= 2;
                }
                else if (opponentX + concurrentImages[row].getWidth() >= carX && opponentX + concurrentImages[row].getWidth() < carX + 91) {
                    collisionSide = 2;
                    carX += 2;
                }
            }
            // Any horizontal overlap counts as contact. An opponent whose image bottom lies below
            // y 300 is reported as 2, any other as 1.
            if (opponentX <= carX + 91 && opponentX + concurrentImages[row].getWidth() >= carX) {
                if (opponentBottom > 300) {
                    return 2;
                }
                return 1;
            }
        }
        return 0;
    }

    Image loadImage(String name) throws Exception {
        try {
            // The race table is searched first, so point.png, which is listed in both tables, gets
            // its race index. The slice comes from whichever pack resourceBytes holds, so the
            // caller must have loaded the pack that matches the name.
            int raceIndex = findRaceResourceIndex(name);
            if (raceIndex == -1) {
                int menuIndex = findMenuResourceIndex(name);
                if (menuIndex == -1) {
                    System.out.println("!!!" + name);
                    // Names found in neither table are printed and then read as separate files
                    // under /res/.
                    return Image.createImage("/res/" + name);
                }
                return Image.createImage(resourceBytes, menuResourceOffsets[menuIndex], menuResourceOffsets[menuIndex + 1] - menuResourceOffsets[menuIndex]);
            }
            return Image.createImage(resourceBytes, raceResourceOffsets[raceIndex], raceResourceOffsets[raceIndex + 1] - raceResourceOffsets[raceIndex]);
        }
        catch (Exception exc) {
            // Any failure is printed, and null is returned in place of the image.
            exc.printStackTrace();
            return null;
        }
    }

    static int findRaceResourceIndex(String name) {
        // Maps a file name to its entry in /res/race. The indices must stay in step with
        // raceResourceOffsets, and -1 means the name is not in this pack.
        if (name.equals("background.png")) {
            return 0;
        }
        if (name.equals("bando0.png")) {
            return 1;
        }
        if (name.equals("bando1.png")) {
            return 2;
        }
        if (name.equals("bando10.png")) {
            return 3;
        }
        if (name.equals("bando11.png")) {
            return 4;
        }
        if (name.equals("bando2.png")) {
            return 5;
        }
        if (name.equals("bando3.png")) {
            return 6;
        }
        if (name.equals("bando4.png")) {
            return 7;
        }
        if (name.equals("bando5.png")) {
            return 8;
        }
        if (name.equals("bando6.png")) {
            return 9;
        }
        if (name.equals("bando7.png")) {
            return 10;
        }
        if (name.equals("bando8.png")) {
            return 11;
        }
        if (name.equals("bando9.png")) {
            return 12;
        }
        if (name.equals("bas_jeu.png")) {
            return 13;
        }
        if (name.equals("buiss0_right.png")) {
            return 14;
        }
        if (name.equals("buiss10_right.png")) {
            return 15;
        }
        if (name.equals("buiss11_right.png")) {
            return 16;
        }
        if (name.equals("buiss1_right.png")) {
            return 17;
        }
        if (name.equals("buiss2_right.png")) {
            return 18;
        }
        if (name.equals("buiss3_right.png")) {
            return 19;
        }
        if (name.equals("buiss4_right.png")) {
            return 20;
        }
        if (name.equals("buiss5_right.png")) {
            return 21;
        }
        if (name.equals("buiss6_right.png")) {
            return 22;
        }
        if (name.equals("buiss7_right.png")) {
            return 23;
        }
        if (name.equals("buiss8_right.png")) {
            return 24;
        }
        if (name.equals("buiss9_right.png")) {
            return 25;
        }
        if (name.equals("chiffre_km.png")) {
            return 26;
        }
        if (name.equals("chiffre_lap.png")) {
            return 27;
        }
        if (name.equals("concurrent0.png")) {
            return 28;
        }
        if (name.equals("concurrent1.png")) {
            return 29;
        }
        if (name.equals("concurrent2.png")) {
            return 30;
        }
        if (name.equals("concurrent3.png")) {
            return 31;
        }
        if (name.equals("concurrent4.png")) {
            return 32;
        }
        if (name.equals("concurrent5.png")) {
            return 33;
        }
        if (name.equals("concurrent6.png")) {
            return 34;
        }
        if (name.equals("concurrent7.png")) {
            return 35;
        }
        if (name.equals("crash_left.png")) {
            return 36;
        }
        if (name.equals("crash_right.png")) {
            return 37;
        }
        if (name.equals("crash_titre.png")) {
            return 38;
        }
        if (name.equals("feu0.png")) {
            return 39;
        }
        if (name.equals("feu00.png")) {
            return 40;
        }
        if (name.equals("feu01.png")) {
            return 41;
        }
        if (name.equals("feu1.png")) {
            return 42;
        }
        if (name.equals("finallap.png")) {
            return 43;
        }
        if (name.equals("flag.png")) {
            return 44;
        }
        if (name.equals("fleches.png")) {
            return 45;
        }
        if (name.equals("formule1.png")) {
            return 46;
        }
        if (name.equals("mainmenu_over.png")) {
            return 47;
        }
        if (name.equals("menu_quit.png")) {
            return 48;
        }
        if (name.equals("nuage00.png")) {
            return 49;
        }
        if (name.equals("nuage01.png")) {
            return 50;
        }
        if (name.equals("nuage02.png")) {
            return 51;
        }
        if (name.equals("nuage_alpha.png")) {
            return 52;
        }
        if (name.equals("nuage_alpha24bits.png")) {
            return 53;
        }
        if (name.equals("pano0.png")) {
            return 54;
        }
        if (name.equals("pano1.png")) {
            return 55;
        }
        if (name.equals("pano10.png")) {
            return 56;
        }
        if (name.equals("pano11.png")) {
            return 57;
        }
        if (name.equals("pano2.png")) {
            return 58;
        }
        if (name.equals("pano3.png")) {
            return 59;
        }
        if (name.equals("pano4.png")) {
            return 60;
        }
        if (name.equals("pano5.png")) {
            return 61;
        }
        if (name.equals("pano6.png")) {
            return 62;
        }
        if (name.equals("pano7.png")) {
            return 63;
        }
        if (name.equals("pano8.png")) {
            return 64;
        }
        if (name.equals("pano9.png")) {
            return 65;
        }
        if (name.equals("pano_d0.png")) {
            return 66;
        }
        if (name.equals("pano_d1.png")) {
            return 67;
        }
        if (name.equals("pano_d10.png")) {
            return 68;
        }
        if (name.equals("pano_d11.png")) {
            return 69;
        }
        if (name.equals("pano_d2.png")) {
            return 70;
        }
        if (name.equals("pano_d3.png")) {
            return 71;
        }
        if (name.equals("pano_d4.png")) {
            return 72;
        }
        if (name.equals("pano_d5.png")) {
            return 73;
        }
        if (name.equals("pano_d6.png")) {
            return 74;
        }
        if (name.equals("pano_d7.png")) {
            return 75;
        }
        if (name.equals("pano_d8.png")) {
            return 76;
        }
        if (name.equals("pano_d9.png")) {
            return 77;
        }
        if (name.equals("pano_g0.png")) {
            return 78;
        }
        if (name.equals("pano_g1.png")) {
            return 79;
        }
        if (name.equals("pano_g10.png")) {
            return 80;
        }
        if (name.equals("pano_g11.png")) {
            return 81;
        }
        if (name.equals("pano_g2.png")) {
            return 82;
        }
        if (name.equals("pano_g3.png")) {
            return 83;
        }
        if (name.equals("pano_g4.png")) {
            return 84;
        }
        if (name.equals("pano_g5.png")) {
            return 85;
        }
        if (name.equals("pano_g6.png")) {
            return 86;
        }
        if (name.equals("pano_g7.png")) {
            return 87;
        }
        if (name.equals("pano_g8.png")) {
            return 88;
        }
        if (name.equals("pano_g9.png")) {
            return 89;
        }
        if (name.equals("paysage00.png")) {
            return 90;
        }
        if (name.equals("paysage_monaco.png")) {
            return 91;
        }
        if (name.equals("paysage_spa.png")) {
            return 92;
        }
        if (name.equals("piste.png")) {
            return 93;
        }
        if (name.equals("piste_monaco.png")) {
            return 94;
        }
        if (name.equals("pneur0.png")) {
            return 95;
        }
        if (name.equals("pneur1.png")) {
            return 96;
        }
        if (name.equals("pneur10.png")) {
            return 97;
        }
        if (name.equals("pneur11.png")) {
            return 98;
        }
        if (name.equals("pneur2.png")) {
            return 99;
        }
        if (name.equals("pneur3.png")) {
            return 100;
        }
        if (name.equals("pneur4.png")) {
            return 101;
        }
        if (name.equals("pneur5.png")) {
            return 102;
        }
        if (name.equals("pneur6.png")) {
            return 103;
        }
        if (name.equals("pneur7.png")) {
            return 104;
        }
        if (name.equals("pneur8.png")) {
            return 105;
        }
        if (name.equals("pneur9.png")) {
            return 106;
        }
        if (name.equals("point.png")) {
            return 107;
        }
        if (name.equals("poto0.png")) {
            return 108;
        }
        if (name.equals("poto1.png")) {
            return 109;
        }
        if (name.equals("poto2.png")) {
            return 110;
        }
        if (name.equals("poto3.png")) {
            return 111;
        }
        if (name.equals("poto4.png")) {
            return 112;
        }
        if (name.equals("poto5.png")) {
            return 113;
        }
        if (name.equals("poto6.png")) {
            return 114;
        }
        if (name.equals("poto7.png")) {
            return 115;
        }
        if (name.equals("record.png")) {
            return 116;
        }
        if (name.equals("restart_over.png")) {
            return 117;
        }
        if (name.equals("roue.png")) {
            return 118;
        }
        if (name.equals("roue_droit.png")) {
            return 119;
        }
        if (name.equals("roue_gauche.png")) {
            return 120;
        }
        if (name.equals("timer.png")) {
            return 121;
        }
        if (name.equals("tribune_r0.png")) {
            return 122;
        }
        if (name.equals("tribune_r1.png")) {
            return 123;
        }
        if (name.equals("tribune_r10.png")) {
            return 124;
        }
        if (name.equals("tribune_r11.png")) {
            return 125;
        }
        if (name.equals("tribune_r2.png")) {
            return 126;
        }
        if (name.equals("tribune_r3.png")) {
            return 127;
        }
        if (name.equals("tribune_r4.png")) {
            return 128;
        }
        if (name.equals("tribune_r5.png")) {
            return 129;
        }
        if (name.equals("tribune_r6.png")) {
            return 130;
        }
        if (name.equals("tribune_r7.png")) {
            return 131;
        }
        if (name.equals("tribune_r8.png")) {
            return 132;
        }
        if (name.equals("tribune_r9.png")) {
            return 133;
        }
        // -1 sends loadImage on to the menu table.
        return -1;
    }

    static int findMenuResourceIndex(String name) {
        // Maps a file name to its entry in /res/menu, which also holds the MIDI entry that
        // setState plays from its offset.
        if (name.equals("aide.png")) {
            return 0;
        }
        if (name.equals("bando_result.png")) {
            return 1;
        }
        if (name.equals("bas_aide.png")) {
            return 2;
        }
        if (name.equals("bas_menu.png")) {
            return 3;
        }
        if (name.equals("chiffre_menu.png")) {
            return 4;
        }
        if (name.equals("circuit0.png")) {
            return 5;
        }
        if (name.equals("circuit1.png")) {
            return 6;
        }
        if (name.equals("circuit2.png")) {
            return 7;
        }
        if (name.equals("credit.png")) {
            return 8;
        }
        if (name.equals("double_point.png")) {
            return 9;
        }
        if (name.equals("F1MENU0.MID")) {
            return 10;
        }
        if (name.equals("flag_pays.png")) {
            return 11;
        }
        if (name.equals("fleche.png")) {
            return 12;
        }
        if (name.equals("haut_aide.png")) {
            return 13;
        }
        if (name.equals("haut_menu.png")) {
            return 14;
        }
        if (name.equals("jouer.png")) {
            return 15;
        }
        if (name.equals("mini_circuit.png")) {
            return 16;
        }
        if (name.equals("point.png")) {
            return 17;
        }
        if (name.equals("result.png")) {
            return 18;
        }
        if (name.equals("score.png")) {
            return 19;
        }
        if (name.equals("titre_circuit.png")) {
            return 20;
        }
        if (name.equals("track_select.png")) {
            return 21;
        }
        // -1 sends loadImage to the separate file under /res/.
        return -1;
    }

    static int readBestTime(int track) {
        try {
            // true creates the THF1 store on first use.
            RecordStore store = RecordStore.openRecordStore("THF1", true);
            // Pads the store to three 4-byte zero records, one per circuit, so record ids 1..3
            // always exist and a value of 0 reads as no time yet.
            while (store.getNumRecords() < 3) {
                store.addRecord(new byte[4], 0, 4);
            }
            // Record ids start at 1, so circuit 0 is record 1.
            byte[] record = store.getRecord(track + 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Big-endian int of milliseconds, as written by saveBestTime.
            int bestTime = dataStream.readInt();
            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
            return bestTime;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // -1 on any store error. saveBestTime then never sees a record, since no time is below
            // -1 and -1 is not 0.
            return -1;
        }
    }

    public void keyPressed(int keyCode) {
        // Key codes -7 and -6 are handled by their raw value. # and * are ignored, and every other
        // key is turned into a game action.
        switch (keyCode) {
            case -7:
                // In the race, -7 opens the results screen once raceStatus is 0 and the main menu
                // otherwise. setState(0) comes first because it releases the race and reloads the
                // menu pack that setState(5) slices from.
                switch (gameState) {
                    case 1:
                        if (raceStatus == 0) {
                            setState(0);
                            setState(5);
                            break;
                        }
                        setState(0);
                        break;
                    // From the preview, back to track selection by way of state 0, which reloads
                    // the bars, title strip and track selection image dropped when the preview was
                    // entered.
                    case 3:
                        setState(0);
                        setState(7);
                        break;
                    case 7:
                        setState(0);
                        break;
                    default:
                        break;
                }
                break;
            case -6:
                switch (gameState) {
                    // -6 on the main menu plays the jingle, waits a second, stops the game loop
                    // and the music, then calls Main.exitApp().
                    case 0:
                        try {
                            jinglePlayer.start();
                        }
                        catch (Exception exc) {
                        }
                        try {
                            Thread.sleep(1024L);
                        }
                        catch (Exception exc) {
                        }
                        running = false;
                        try {
                            menuMusic.stop();
                        }
                        catch (Exception exc) {
                        }
                        Main.exitApp();
                        break;
                    case 1:
                        // While driving, this key acts like -7; after a crash it restarts at once.
                        // gameState -1 keeps run() from drawing while resetRace rewrites the
                        // shared race state.
                        if (crashSide == 0) {
                            if (raceStatus == 0) {
                                setState(0);
                                setState(5);
                                break;
                            }
                            setState(0);
                            break;
                        }
                        gameState = -1;
                        resetRace();
                        gameState = 1;
                        break;
                    // Help, best times, results and credits return to the menu without reloading,
                    // since the menu's images are still held. redrawNeeded makes the menu repaint
                    // in full.
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        try {
                            menuMusic.start();
                        }
                        catch (Exception exc) {
                        }
                        redrawNeeded = true;
                        gameState = 0;
                        break;
                    case 3:
                        setState(0);
                        setState(7);
                        break;
                    case 7:
                        setState(0);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_POUND:
            case KEY_STAR:
                break;
            default:
                switch (getGameAction(keyCode)) {
                    // UP wraps the main-menu entry through 0..3, scrolls help toward its top, and
                    // wraps track selection through 0..2.
                    case UP:
                        switch (gameState) {
                            case 0:
                                if (--menuSelection < 0) {
                                    menuSelection = 3;
                                }
                                redrawNeeded = true;
                                break;
                            case 2:
                                // 60 is the help text's top position, so scrolling up stops there.
                                if (helpScroll < 60) {
                                    helpScroll += 2 * fontHeight;
                                }
                                break;
                            case 7:
                                if (--menuSelection < 0) {
                                    menuSelection = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case LEFT:
                        switch (gameState) {
                            case 1:
                                // Left and right only toggle the crash choice between restart (0)
                                // and main menu (1).
                                if (crashSide != 0) {
                                    menuSelection++;
                                    menuSelection %= 2;
                                }
                                break;
                            case 2:
                                if (helpScroll < 60) {
                                    helpScroll += 2 * fontHeight;
                                }
                                break;
                            case 7:
                                if (--menuSelection < 0) {
                                    menuSelection = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case RIGHT:
                        switch (gameState) {
                            case 1:
                                if (crashSide != 0) {
                                    menuSelection++;
                                    menuSelection %= 2;
                                }
                                break;
                            case 2:
                                // Scrolling down stops once the last help line has reached y 265,
                                // the bottom of the text window.
                                if (helpScroll > -helpLines.length * fontHeight + 265) {
                                    helpScroll -= 2 * fontHeight;
                                }
                                break;
                            case 7:
                                if (++menuSelection > 2) {
                                    menuSelection = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case DOWN:
                        switch (gameState) {
                            case 0:
                                if (++menuSelection > 3) {
                                    menuSelection = 0;
                                }
                                redrawNeeded = true;
                                break;
                            case 2:
                                if (helpScroll > -helpLines.length * fontHeight + 265) {
                                    helpScroll -= 2 * fontHeight;
                                }
                                break;
                            case 7:
                                if (++menuSelection > 2) {
                                    menuSelection = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case FIRE:
                        switch (gameState) {
                            // On the main menu, entry 0 goes to track selection through setState.
                            // Help, best times and credits only change gameState, since their
                            // images are already loaded.
                            case 0:
                                switch (menuSelection) {
                                    case 0:
                                        setState(7);
                                        break;
                                    case 1:
                                        // Starts the help text at its top position.
                                        helpScroll = 60;
                                        gameState = 2;
                                        break;
                                    case 2:
                                        gameState = 4;
                                        break;
                                    case 3:
                                        gameState = 6;
                                        break;
                                    default:
                                        break;
                                }
                                try {
                                    jinglePlayer.start();
                                }
                                catch (Exception exc) {
                                }
                                break;
                            case 1:
                                // After a crash, selection 0 restarts the race and 1 returns to
                                // the main menu.
                                if (crashSide != 0) {
                                    if (menuSelection == 0) {
                                        gameState = -1;
                                        resetRace();
                                        gameState = 1;
                                        break;
                                    }
                                    setState(0);
                                    break;
                                }
                                if (raceStatus == 0) {
                                    setState(0);
                                    setState(5);
                                }
                                break;
                            case 3:
                                // Makes the preview show LOADING... in place of Press fire;
                                // setState clears the flag when it is done.
                                loadingFlag = true;
                                setState(1);
                                break;
                            case 7:
                                // The highlighted circuit 0..2 becomes the one to race.
                                circuitIndex = menuSelection;
                                setState(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing left or right during a race puts the car back to its straight frame and
        // wheels. Held keys are read through getKeyStates in run() instead.
        switch (keyCode) {
            case -7:
            case -6:
            case KEY_POUND:
            case KEY_STAR:
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        if (gameState == 1) {
                            carSprite.setFrame(0);
                            currentWheelSprite = wheelSprite;
                        }
                        return;
                    case RIGHT:
                        if (gameState == 1) {
                            carSprite.setFrame(0);
                            currentWheelSprite = wheelSprite;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    void setState(int state) {
        // Drops the current screen's resources first. releaseStage also sets gameState to -1, so
        // run() stops drawing until the new state is set at the end.
        if (running) {
            releaseStage(gameState);
        }
        try {
            // Only states 0 and 1 read a pack; the others slice from what resourceBytes already
            // holds, which is the menu pack since they are entered after state 0.
            if (state == 0) {
                InputStream stream = getClass().getResourceAsStream("/res/menu");
                // The last offset is the pack's total length, so the buffer takes the whole file;
                // readFully throws if the file is shorter.
                resourceBytes = new byte[menuResourceOffsets[menuResourceOffsets.length - 1]];
                new DataInputStream(stream).readFully(resourceBytes);
                stream.close();
            }
            else if (state == 1) {
                InputStream stream = getClass().getResourceAsStream("/res/race");
                resourceBytes = new byte[raceResourceOffsets[raceResourceOffsets.length - 1]];
                new DataInputStream(stream).readFully(resourceBytes);
                stream.close();
            }
            switch (state) {
                case 0:
                // The results screen (5) loads the same images and music as the main menu.
                case 5: {
                    menuBottomBar = loadImage("bas_menu.png");
                    headerImage = loadImage("haut_menu.png");
                    bottomBarImage = loadImage("bas_aide.png");
                    topBarImage = loadImage("haut_aide.png");
                    scoreImage = loadImage("score.png");
                    helpImage = loadImage("aide.png");
                    creditsImage = loadImage("credit.png");
                    resultBannerImage = loadImage("bando_result.png");
                    resultImage = loadImage("result.png");
                    trackSelectImage = loadImage("track_select.png");
                    menuOffsetY = 320 - headerImage.getHeight() - menuBottomBar.getHeight();
                    menuOffsetY = 85;
                    // jouer.png is a strip of 240 x 27 frames; run() steps through it every fourth
                    // frame while entry 0 is highlighted.
                    startButtonSprite = new Sprite(loadImage("jouer.png"), 240, 27);
                    startButtonSprite.setPosition(0, 67 + menuOffsetY);
                    // One 20 x 22 digit strip is shared by all seven clock digits through Sprite
                    // copies, placed right to left from thousandths to minutes tens.
                    clockThousandthsSprite = new Sprite(loadImage("chiffre_menu.png"), 20, 22);
                    clockHundredthsSprite = new Sprite(clockThousandthsSprite);
                    clockTenthsSprite = new Sprite(clockThousandthsSprite);
                    clockSecondsSprite = new Sprite(clockThousandthsSprite);
                    clockSecondsTensSprite = new Sprite(clockThousandthsSprite);
                    clockMinutesSprite = new Sprite(clockThousandthsSprite);
                    clockMinutesTensSprite = new Sprite(clockThousandthsSprite);
                    clockThousandthsSprite.setPosition(168, 72);
                    clockHundredthsSprite.setPosition(150, 72);
                    clockTenthsSprite.setPosition(132, 72);
                    clockSecondsSprite.setPosition(105, 72);
                    clockSecondsTensSprite.setPosition(87, 72);
                    clockMinutesSprite.setPosition(60, 72);
                    clockMinutesTensSprite.setPosition(42, 72);
                    colonImage = loadImage("double_point.png");
                    // One 240 x 19 frame per circuit; best times and track selection pick the
                    // frame by circuit index.
                    titleCircuitSprite = new Sprite(loadImage("titre_circuit.png"), 240, 19);
                    titleCircuitSprite.setPosition(0, 110);
                    // Help text, one screen line per entry, with empty entries as blank lines. The
                    // number of entries also limits how far the help screen scrolls.
                    helpLines = new String[]{
                        "Chaque partie se compose",
                        "de 3 tours de circuit.",
                        "Vous affrontez cinq",
                        "concurrents disposant",
                        "chacun de caract\u00e9ristiques",
                        "sp\u00e9cifiques.",
                        "",
                        "Votre temps est chronom\u00e9tr\u00e9",
                        "et d\u00e9finit votre performance.",
                        "",
                        "Votre position dans le",
                        "classement de la course",
                        "s\'affiche en fin de partie",
                        "et votre meilleur temps",
                        "est m\u00e9moris\u00e9.",
                        "",
                        "Attention : si votre F1 reste",
                        "trop longtemps hors de",
                        "la piste, vous risquez la",
                        "perte de contr\u00f4le",
                        "et l\'accident.",
                        "",
                        "Commandes :",
                        "- Touches haut/bas (ou 2/8)",
                        "pour acc\u00e9l\u00e9rer/freiner",
                        "- Touches gauche/droite",
                        "(ou 4/6)",
                        "pour tourner le volant"};
                    // The MIDI data is read straight from the pack: the stream is skipped to its
                    // offset and the player reads on from there.
                    InputStream musicStream = new ByteArrayInputStream(resourceBytes);
                    musicStream.skip(menuResourceOffsets[findMenuResourceIndex("F1MENU0.MID")]);
                    menuMusic = Manager.createPlayer(musicStream, "audio/midi");
                    menuMusic.realize();
                    menuMusic.prefetch();
                    musicStream.close();
                    // -1 loops the menu music until it is stopped.
                    menuMusic.setLoopCount(-1);
                    try {
                        menuMusic.start();
                    }
                    catch (Exception exc) {
                    }
                    break;
                }
                case 1:
                    // Circuit 1 has its own road image; circuits 0 and 2 share piste.png.
                    if (circuitIndex == 1) {
                        trackImage = loadImage("piste_monaco.png");
                    }
                    else {
                        trackImage = loadImage("piste.png");
                    }
                    dashboardImage = loadImage("bas_jeu.png");
                    flagSprite = new Sprite(loadImage("flag.png"), 93, 40);
                    // Frames 0..6 and back again, so the flag swings without jumping when the
                    // sequence wraps.
                    flagSprite.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1});
                    flagSprite.setPosition(73, 60);
                    carSprite = new Sprite(loadImage("formule1.png"), 91, 64);
                    switch (circuitIndex) {
                        case 0:
                            // Each entry is one 1024-unit section, and the table is one lap. Here
                            // there are 25 sections, so three laps are 76800 units: at least 1200
                            // frames at throttle 64, or 38.4 s at 32 ms per frame.
                            trackCurves = new int[]{0, 0, 0, 0, 32, 0, 0, 0, 48, 0, 32, -16, -16, -16, -16, 0, 0, 0, 48, 0, 48, 32, 0, 0, 0};
                            backgroundImage = loadImage("background.png");
                            break;
                        case 1:
                            // Negative entries bend the other way; pairs such as -48, -48 followed
                            // by 48, 48 give quick changes of direction.
                            trackCurves = new int[]{0, 0, 0, 0, -48, -48, -8, -8, -8, 48, 48, 16, 8, 16, 32, 0, 0, 0, -48, -48, 48, 48, 0, 0, 48, 48, -48, -48, 48, 48, 0, 32, 16, 16, 16, 16, 0, 0, 0};
                            backgroundImage = loadImage("paysage_monaco.png");
                            break;
                        case 2:
                            trackCurves = new int[]{0, 0, 0, 0, 48, 48, 32, 8, 8, 8, 8, 8, 8, 32, 0, 48, 48, 0, -32, 0, 0, -48, -32, 0, 0, 48, 48, -48, -48, 48, 48, 0, 0, 0, -32, -32, 0, -24, 24, -24, 0, 0, 0};
                            backgroundImage = loadImage("paysage_spa.png");
                            break;
                        default:
                            break;
                    }
                    cloudImage = loadImage("nuage_alpha.png");
                    crashLeftSprite = new Sprite(loadImage("crash_left.png"), 120, 91);
                    crashLeftSprite.setFrameSequence(new int[]{0, 1, 2, 1});
                    crashRightSprite = new Sprite(loadImage("crash_right.png"), 120, 91);
                    crashRightSprite.setFrameSequence(new int[]{0, 1, 2, 1});
                    crashLeftSprite.setPosition(60, 90);
                    crashRightSprite.setPosition(60, 90);
                    crashTitleImage = loadImage("crash_titre.png");
                    // Index 0 is the bar under the crash choice; 1 and 2 are drawn over it to
                    // highlight restart and main menu.
                    quitButtonImages = new Image[3];
                    quitButtonImages[0] = loadImage("menu_quit.png");
                    quitButtonImages[1] = loadImage("restart_over.png");
                    quitButtonImages[2] = loadImage("mainmenu_over.png");
                    panoImages = new Image[12];
                    for (int index = 0; index < panoImages.length; index++) {
                        panoImages[index] = loadImage("pano" + index + ".png");
                    }
                    bushImages = new Image[12];
                    bushMirrorImages = new Image[12];
                    for (int index = 0; index < bushImages.length; index++) {
                        bushImages[index] = loadImage("buiss" + index + "_right.png");
                        // Mirrored copies are made once here, so the left-side objects are drawn
                        // without per-frame transforms.
                        bushMirrorImages[index] = Image.createImage(bushImages[index], 0, 0, bushImages[index].getWidth(), bushImages[index].getHeight(), Sprite.TRANS_MIRROR);
                    }
                    panoRightImages = new Image[12];
                    for (int index = 0; index < 12; index++) {
                        panoRightImages[index] = loadImage("pano_d" + index + ".png");
                    }
                    panoLeftImages = new Image[12];
                    for (int index = 0; index < 12; index++) {
                        panoLeftImages[index] = loadImage("pano_g" + index + ".png");
                    }
                    // 13 slots, with the last repeating image 11, because the banner blend reads
                    // the size of the next step's image, and step + 1 can be 12.
                    bandoImages = new Image[13];
                    for (int index = 0; index < 12; index++) {
                        bandoImages[index] = loadImage("bando" + index + ".png");
                    }
                    bandoImages[12] = bandoImages[11];
                    tribuneImages = new Image[12];
                    tribuneMirrorImages = new Image[12];
                    for (int index = 0; index < 12; index++) {
                        tribuneImages[index] = loadImage("tribune_r" + index + ".png");
                        tribuneMirrorImages[index] = Image.createImage(tribuneImages[index], 0, 0, tribuneImages[index].getWidth(), tribuneImages[index].getHeight(), Sprite.TRANS_MIRROR);
                    }
                    pneurImages = new Image[12];
                    pneurMirrorImages = new Image[12];
                    for (int index = 0; index < 12; index++) {
                        pneurImages[index] = loadImage("pneur" + index + ".png");
                        pneurMirrorImages[index] = Image.createImage(pneurImages[index], 0, 0, pneurImages[index].getWidth(), pneurImages[index].getHeight(), Sprite.TRANS_MIRROR);
                    }
                    // One image for each of the 8 distance rows in which an opponent can be drawn.
                    concurrentImages = new Image[8];
                    for (int index = 0; index < 8; index++) {
                        concurrentImages[index] = loadImage("concurrent" + index + ".png");
                    }
                    potoImages = new Image[8];
                    for (int index = 0; index < 8; index++) {
                        potoImages[index] = loadImage("poto" + index + ".png");
                    }
                    recordImage = loadImage("record.png");
                    // The wheel strips cycle 0, 1, 2, 1, and run() picks the sequence index from
                    // stateFrame % 3.
                    wheelSprite = new Sprite(loadImage("roue.png"), 91, 32);
                    wheelSprite.setFrameSequence(new int[]{0, 1, 2, 1});
                    wheelRightSprite = new Sprite(loadImage("roue_droit.png"), 91, 37);
                    wheelRightSprite.setFrameSequence(new int[]{0, 1, 2, 1});
                    wheelLeftSprite = new Sprite(loadImage("roue_gauche.png"), 91, 37);
                    wheelLeftSprite.setFrameSequence(new int[]{0, 1, 2, 1});
                    // Next-curve arrow with four frames: 0 and 2 for positive curves, 1 and 3 for
                    // negative ones.
                    arrowSprite = new Sprite(loadImage("fleches.png"), 25, 25);
                    arrowSprite.setPosition(108, 32);
                    timerHundredthsSprite = new Sprite(loadImage("timer.png"), 13, 17);
                    timerTenthsSprite = new Sprite(timerHundredthsSprite);
                    timerSecondsSprite = new Sprite(timerHundredthsSprite);
                    timerSecondsTensSprite = new Sprite(timerHundredthsSprite);
                    timerMinutesSprite = new Sprite(timerHundredthsSprite);
                    timerMinutesTensSprite = new Sprite(timerHundredthsSprite);
                    // One 9 x 15 digit strip serves speed, place and car count; each copy is set
                    // with a digit value as its frame index.
                    kmOnesSprite = new Sprite(loadImage("chiffre_km.png"), 9, 15);
                    kmTensSprite = new Sprite(kmOnesSprite);
                    kmHundredsSprite = new Sprite(kmOnesSprite);
                    positionSprite = new Sprite(kmOnesSprite);
                    carCountSprite = new Sprite(kmOnesSprite);
                    lightOffImage = loadImage("feu0.png");
                    lightOnImage = loadImage("feu1.png");
                    positionSprite.setPosition(128, 276);
                    carCountSprite.setPosition(147, 276);
                    kmOnesSprite.setPosition(185, 276);
                    kmTensSprite.setPosition(176, 276);
                    kmHundredsSprite.setPosition(167, 276);
                    timerHundredthsSprite.setPosition(208, 299);
                    timerTenthsSprite.setPosition(194, 299);
                    timerSecondsSprite.setPosition(176, 299);
                    timerSecondsTensSprite.setPosition(162, 299);
                    timerMinutesSprite.setPosition(144, 299);
                    timerMinutesTensSprite.setPosition(130, 299);
                    // Lap digit with frames 0..2; run() advances it once per completed lap.
                    lapSprite = new Sprite(loadImage("chiffre_lap.png"), 7, 6);
                    // Placed relative to the dashboard's top edge, since the dashboard sits on the
                    // screen bottom at y 320.
                    lapSprite.setPosition(77, 320 - dashboardImage.getHeight() + 35);
                    finalLapImage = loadImage("finallap.png");
                    // Must follow the sprite setup above, because resetRace positions these
                    // sprites and sets their frames.
                    resetRace();
                    break;
                case 3:
                    // The preview image is chosen by circuitIndex, so circuit0.png to
                    // circuit2.png.
                    circuitPreview = loadImage("circuit" + circuitIndex + ".png");
                    break;
                case 7:
                    // Mini map and flag strips, one frame per circuit, selected in run() by
                    // menuSelection.
                    miniCircuitSprite = new Sprite(loadImage("mini_circuit.png"), 100, 57);
                    flagCountrySprite = new Sprite(loadImage("flag_pays.png"), 43, 35);
                    flagCountrySprite.setPosition(98, 240);
                    miniCircuitSprite.setPosition(70, 155);
                    arrowSmallSprite = new Sprite(loadImage("fleche.png"), 5, 10);
                    break;
                default:
                    break;
            }
            if (state == 1) {
                // The race images are decoded, so the pack buffer is dropped to free memory. Menu
                // states keep theirs because later screens still slice from it.
                resourceBytes = null;
            }
            System.gc();
            redrawNeeded = true;
            // Every new screen starts with its first entry highlighted.
            menuSelection = 0;
            // Setting gameState last lets run() resume drawing only once everything it reads has
            // been loaded.
            gameState = state;
            loadingFlag = false;
        }
        catch (Exception exc) {
            // On failure the remaining steps are skipped and gameState keeps its old value, which
            // is -1 after a release.
            exc.printStackTrace();
        }
    }

    static int randomInt(int bound) {
        // Clearing the sign bit makes the value non-negative, so the result is 0..bound - 1.
        // randomInt(7) gives 0..6, where 0 means no object.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    static void resetRace() {
        // Frame 6 of the digit strip on both counters: the player starts sixth of six cars.
        positionSprite.setFrame(6);
        carCountSprite.setFrame(6);
        // Provisional value; run() sets raceStartTime again when the lights go out at tick 180.
        raceStartTime = System.currentTimeMillis();
        raceTicks = 0;
        distanceTravelled = 0;
        stateFrame = 0;
        newRecordFlag = false;
        lapFlashing = false;
        lapAnimTicks = 0;
        throttle = 0;
        carX = 75;
        currentCurve = 0;
        currentWheelSprite = wheelSprite;
        rightScenery = 0;
        leftScenery = 0;
        crashSide = 0;
        // Opponents start ahead of the player at 384, 320, 256, 192 and 128 units. These gaps are
        // all inside the 512-unit view, so the five show on rows 1 to 5 from the first frame.
        opponentPositions = new int[5];
        for (int opponent = 0; opponent < 5; opponent++) {
            opponentPositions[opponent] = (6 - opponent) * 64;
        }
        opponentSpeeds = new int[5];
        opponentFinishTimes = new int[5];
        // 2 enables curve drift and roadside objects; input still waits for tick 180 of the
        // lights.
        raceStatus = 2;
        carSprite.setPosition(carX, 140);
        wheelSprite.setPosition(carX, 172);
        wheelRightSprite.setPosition(carX, 168);
        wheelLeftSprite.setPosition(carX, 168);
        lapSprite.setFrame(0);
    }

    public void run() {
        // Set here, so only setState calls made after the thread has started release a previous
        // screen.
        running = true;
        graphics = getGraphics();
        while (running) {
            // Each frame runs holding the canvas lock.
            synchronized (this) {
                frameStartTime = System.currentTimeMillis();
                switch (gameState) {
                    case 0: {
                        // The header, fill, bottom bar, highlight image and minutes digits are
                        // drawn only on request. The start button and running clock digits are
                        // repainted over them every frame.
                        if (redrawNeeded) {
                            redrawNeeded = false;
                            graphics.drawImage(headerImage, 0, 0, 0);
                            graphics.setColor(9873848);
                            graphics.fillRect(0, headerImage.getHeight(), 240, 320 - headerImage.getHeight() - menuBottomBar.getHeight());
                            graphics.drawImage(menuBottomBar, 0, 320 - menuBottomBar.getHeight(), 0);
                            switch (menuSelection) {
                                case 1:
                                    graphics.drawImage(helpImage, 0, 92 + menuOffsetY, 0);
                                    break;
                                case 2:
                                    graphics.drawImage(scoreImage, 0, 112 + menuOffsetY, 0);
                                    break;
                                case 3:
                                    graphics.drawImage(creditsImage, 0, 131 + menuOffsetY, 0);
                                    break;
                                default:
                                    break;
                            }
                            clockMinutesSprite.paint(graphics);
                            clockMinutesTensSprite.paint(graphics);
                            try {
                                graphics.drawImage(colonImage, 80, 68, 0);
                                graphics.drawImage(colonImage, 125, 68, 0);
                            }
                            catch (Exception exc) {
                            }
                        }
                        if (menuSelection == 0) {
                            // While entry 0 is highlighted, the start button steps to its next
                            // frame every fourth frame.
                            if ((stateFrame & 3) == 0) {
                                startButtonSprite.nextFrame();
                            }
                            startButtonSprite.paint(graphics);
                        }
                        // Decorative clock: thousandths step every frame and hundredths every
                        // second frame. The higher digits come from stateFrame >> 1, so stateFrame
                        // 2468 gives 1234 and the digits 4, 3, 2.
                        clockThousandthsSprite.nextFrame();
                        clockThousandthsSprite.paint(graphics);
                        if ((stateFrame & 1) == 0) {
                            clockHundredthsSprite.nextFrame();
                        }
                        clockHundredthsSprite.paint(graphics);
                        int clockTicks = stateFrame >> 1;
                        clockTenthsSprite.setFrame(clockTicks % 10);
                        clockTenthsSprite.paint(graphics);
                        clockSecondsSprite.setFrame(clockTicks % 100 / 10);
                        clockSecondsSprite.paint(graphics);
                        clockSecondsTensSprite.setFrame(clockTicks % 1000 / 100);
                        clockSecondsTensSprite.paint(graphics);
                        flushGraphics();
                        stateFrame++;
                        // Busy-waits so each menu frame takes at least 16 ms.
                        while (System.currentTimeMillis() - frameStartTime < 16L) {
                            Thread.yield();
                        }
                        break;
                    }
                    case 1: {
                        // Race frame: read keys, bend the road, move the car, draw sky and
                        // roadside objects, opponents, lights and dashboard, then flush.
                        int keyStates = getKeyStates();
                        prevCarX = carX;
                        // Keys act only while racing or finishing, after the lights (tick 180),
                        // and while not crashed.
                        if (raceStatus > 0 && raceTicks >= 180 && crashSide == 0) {
                            if ((keyStates & UP_PRESSED) != 0) {
                                // Holding up raises throttle by 1 every second frame, so 0 to 64
                                // takes 128 frames. Holding down brakes by 1 per frame; with
                                // neither key, throttle drops by 1 every fifth frame.
                                if (throttle < 64 && (raceTicks & 1) == 1) {
                                    throttle++;
                                }
                            }
                            else if ((keyStates & DOWN_PRESSED) != 0) {
                                if (throttle > 0) {
                                    throttle--;
                                }
                            }
                            else if (throttle > 0 && raceTicks % 5 == 0) {
                                throttle--;
                            }
                            if ((keyStates & RIGHT_PRESSED) != 0) {
                                // No move while stopped, at the right limit 165, or while pressed
                                // against an opponent on the right (collisionSide 1).
                                if (throttle > 0 && carX < 165 && collisionSide != 1) {
                                    // Steering step is (80 - throttle) >> 4: 4 pixels at throttle
                                    // 1, 2 at 40 and 1 at 64, so the car turns faster when slow.
                                    // Steering above throttle 56 also costs 2 throttle per frame.
                                    carX += 80 - throttle >> 4;
                                    carSprite.setFrame(1);
                                    currentWheelSprite = wheelRightSprite;
                                    if (throttle > 56) {
                                        throttle -= 2;
                                    }
                                }
                            }
                            else if ((keyStates & LEFT_PRESSED) != 0 && (throttle > 0 && carX > -78 && collisionSide != 2)) {
                                carX -= 80 - throttle >> 4;
                                carSprite.setFrame(2);
                                currentWheelSprite = wheelLeftSprite;
                                if (throttle > 56) {
                                    throttle -= 2;
                                }
                            }
                        }
                        // Draws the whole race screen once after setState, including the timer and
                        // counters that are otherwise only drawn with the dashboard.
                        if (redrawNeeded) {
                            redrawNeeded = false;
                            graphics.setColor(12894143);
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.drawImage(dashboardImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(backgroundImage, horizonOffset % 352, 0, 0);
                            graphics.drawImage(backgroundImage, horizonOffset % 352 - 352, 0, 0);
                            if (hillImage != null) {
                                graphics.drawImage(hillImage, horizonOffset >> 1, 56, 0);
                            }
                            graphics.drawImage(cloudImage, (horizonOffset << 1) % 2 * 240, 22, 0);
                            timerMinutesTensSprite.paint(graphics);
                            timerMinutesSprite.paint(graphics);
                            timerSecondsTensSprite.paint(graphics);
                            timerSecondsSprite.paint(graphics);
                            timerTenthsSprite.paint(graphics);
                            timerHundredthsSprite.paint(graphics);
                            carSprite.setPosition(carX, 140);
                            carSprite.paint(graphics);
                            positionSprite.paint(graphics);
                            carCountSprite.paint(graphics);
                        }
                        // stateFrame >> 5 equals distanceTravelled >> 10, the section index.
                        // nextCurve looks one section ahead for the warning arrow and the roadside
                        // test.
                        int curve = trackCurves[(stateFrame >> 5) % trackCurves.length];
                        int nextCurve = trackCurves[((stateFrame >> 5) + 1) % trackCurves.length];
                        // Any frame in section 0 restarts the start-line sweep. At the race start
                        // this holds it at tick 0 through the lights.
                        if ((stateFrame >> 5) % trackCurves.length == 0) {
                            lapFlashing = true;
                            lapAnimTicks = 0;
                        }
                        // roadside scenery only starts on a straight stretch
                        if (crashSide == 0 && raceStatus == 2 && Math.abs(currentCurve) < 4 && nextCurve == 0
                                && trackCurves[((stateFrame >> 5) + 2) % trackCurves.length] == 0) {
                            // Right-hand kind 2 spans the whole road, so no left object is chosen
                            // alongside it. Each new object records the distance it started at.
                            if (rightScenery == 0) {
                                rightScenery = randomInt(7);
                                rightSceneryFrame = 0;
                                rightSceneryStart = distanceTravelled;
                            }
                            if (leftScenery == 0 && rightScenery != 2) {
                                leftScenery = randomInt(7);
                                leftSceneryFrame = 0;
                                leftSceneryStart = distanceTravelled;
                            }
                        }
                        // currentCurve moves toward the section's curve, faster at high throttle.
                        // From 0 to 48 it takes 24 frames at throttle 40, but 48 frames at
                        // throttle 20.
                        if (curve > currentCurve) {
                            if (throttle > 32 && curve > currentCurve + 1) {
                                currentCurve += 2;
                            }
                            else {
                                currentCurve++;
                            }
                        }
                        else if (curve < currentCurve) {
                            if (throttle > 32 && curve < currentCurve - 1) {
                                currentCurve -= 2;
                            }
                            else {
                                currentCurve--;
                            }
                        }
                        // stripe is 0, 2, 4 or 6 and picks which 67-row frame of the road image is
                        // drawn, so the markings move as distance grows.
                        int stripe = (stateFrame << 1) % 8;
                        try {
                            // The lower 37 rows of that frame are drawn unbent at y 103.
                            graphics.drawRegion(trackImage, 0, stripe * 67 + 30, 240, 37, Sprite.TRANS_NONE, 0, 103, 0);
                            for (int line = 0; line < 30; line++) {
                                // The upper 30 rows are drawn one line at a time, each shifted by
                                // its slope factor. The strip left uncovered at the screen edge is
                                // filled with a solid line in the circuit's colour.
                                int shift = slopeFactors[line] * currentCurve >> 5;
                                lineOffsets[line] = shift;
                                graphics.drawRegion(trackImage, 0, stripe * 67 + line, 240, 1, Sprite.TRANS_NONE, shift, 73 + line, 0);
                                if (circuitIndex == 1) {
                                    graphics.setColor(4627220);
                                }
                                else if (line == 0) {
                                    graphics.setColor(13084765);
                                }
                                else {
                                    graphics.setColor(12491590);
                                }
                                // A positive shift uncovers the left edge; a zero or negative one
                                // fills from 240 + shift to the right edge.
                                if (shift > 0) {
                                    graphics.drawLine(0, 69 + line, shift, 69 + line);
                                }
                                else {
                                    graphics.drawLine(240 + shift, 69 + line, 240, 69 + line);
                                }
                            }
                        }
                        catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        // Curves push the sky and the car: at currentCurve 48 and throttle 64 the
                        // horizon moves 96 units and the car 6 pixels per frame, both opposite to
                        // the curve's sign.
                        if (raceStatus > 1 && crashSide == 0) {
                            horizonOffset -= currentCurve * throttle >> 5;
                            carX -= currentCurve * throttle >> 9;
                            if (carX < -78) {
                                carX = -78;
                            }
                            else if (carX > 229) {
                                carX = 229;
                            }
                        }
                        // Past x 194 or below -45 the car counts off-track frames. The 62nd in a
                        // row sets crashSide to that side and nudges the car one more pixel out.
                        if (crashSide == 0) {
                            if (carX > 194) {
                                if (offTrackTicks++ > 60) {
                                    crashSide = 1;
                                    carX++;
                                }
                            }
                            else if (carX < -45) {
                                if (offTrackTicks++ > 60) {
                                    crashSide = 2;
                                    carX--;
                                }
                            }
                            else {
                                offTrackTicks = 0;
                            }
                        }
                        // Rumble zone past 174 or below -23: Main.display.vibrate(128) is called,
                        // and throttle drops toward 16 on two frames out of three. After a crash
                        // it halves every frame instead, reaching 0 from 64 in 7 frames.
                        if (carX > 174 || carX < -23) {
                            if (crashSide != 0) {
                                throttle >>= 1;
                            }
                            else {
                                Main.display.vibrate(128);
                                if (throttle > 16 && raceTicks % 3 != 1) {
                                    throttle--;
                                }
                            }
                        }
                        // The background repeats every 352 pixels. The offset is kept at -240 or
                        // above, and three copies are drawn so the 240-pixel screen stays covered.
                        int backgroundX = (horizonOffset >> 5) % 352;
                        if (backgroundX < -240) {
                            backgroundX += 352;
                        }
                        graphics.drawImage(backgroundImage, backgroundX, 0, 0);
                        graphics.drawImage(backgroundImage, backgroundX - 352, 0, 0);
                        graphics.drawImage(backgroundImage, backgroundX + 352, 0, 0);
                        if (hillImage != null) {
                            int hillX = horizonOffset / 24 % 352;
                            if (hillX < -176) {
                                hillX += 352;
                            }
                            graphics.drawImage(hillImage, hillX, 34, 0);
                            if (hillX > 0) {
                                graphics.drawImage(hillImage, hillX - 352, 34, 0);
                            }
                            if (hillX > 0) {
                                graphics.drawImage(hillImage, hillX + 352, 34, 0);
                            }
                        }
                        // The cloud offset is wrapped into 0..239; past 190, a second copy at
                        // cloudX - 240 fills the left edge.
                        int cloudX = (horizonOffset >> 4) % 240;
                        if (cloudX < 0) {
                            cloudX += 240;
                        }
                        graphics.drawImage(cloudImage, cloudX, 22, 0);
                        if (cloudX > 190) {
                            graphics.drawImage(cloudImage, cloudX - 240, 22, 0);
                        }
                        // Right-hand object by kind: 1 and 6 step every 4 scenery frames and 3
                        // every 2, while 2, 4 and 5 are blended from the distance since
                        // rightSceneryStart. Each kind clears itself after its 12th step.
                        switch (rightScenery) {
                            case 1: {
                                // rightSceneryFrame counts 32-unit distance steps, so each pano
                                // step lasts 128 units; x is reflected as 240 minus the table
                                // value.
                                int step = rightSceneryFrame >> 2;
                                if (step >= 0 && step < 12) {
                                    graphics.drawImage(panoImages[step], 240 - panoPositions[step << 1], panoPositions[(step << 1) + 1], 0);
                                    break;
                                }
                                rightScenery = 0;
                                break;
                            }
                            case 2: {
                                // Progress is half the distance since the object appeared. Each 32
                                // of progress (64 units) is one step, and the low 5 bits blend
                                // toward the next step.
                                int progress = distanceTravelled - rightSceneryStart >> 1;
                                int step = progress >> 5;
                                if (progress > 0 && step < 12) {
                                    int from = step << 1;
                                    int to = from + 2;
                                    int blend = progress & 0x1f;
                                    // The blend moves the image's centre and bottom edge, using
                                    // the next image's size for the target, so successive images
                                    // of different sizes stay lined up.
                                    int halfWidth = bandoImages[step].getWidth() >> 1;
                                    int height = bandoImages[step].getHeight();
                                    int bannerX = ((bandoPositions[from] + halfWidth) * (32 - blend)
                                            + (bandoPositions[to] + (bandoImages[step + 1].getWidth() >> 1)) * blend >> 5) - halfWidth;
                                    int bannerY = ((bandoPositions[from + 1] + height) * (32 - blend)
                                            + (bandoPositions[to + 1] + bandoImages[step + 1].getHeight()) * blend >> 5) - height;
                                    graphics.drawImage(bandoImages[step], bannerX, bannerY, 0);
                                    // Steps 2 to 9 also draw poto images 0 to 7 on both sides and
                                    // fill black between each post and the banner.
                                    if (step >= 2 && step <= 9) {
                                        int post = step - 2;
                                        graphics.setColor(0);
                                        graphics.fillRect(potoLeftPositions[post << 1] + potoImages[post].getWidth(), bannerY,
                                                bannerX - potoLeftPositions[post << 1] - potoImages[post].getWidth(), bandoImages[step].getHeight());
                                        graphics.fillRect(bannerX + bandoImages[step].getWidth(), bannerY,
                                                potoRightPositions[post << 1] - bannerX - bandoImages[step].getWidth(), bandoImages[step].getHeight());
                                        graphics.drawImage(potoImages[post], potoRightPositions[post << 1], potoRightPositions[(post << 1) + 1], 0);
                                        graphics.drawImage(potoImages[post], potoLeftPositions[post << 1], potoLeftPositions[(post << 1) + 1], 0);
                                    }
                                    break;
                                }
                                rightScenery = 0;
                                break;
                            }
                            case 3: {
                                // Side pano, kind 3, steps every 2 scenery frames, which is 64
                                // units per step.
                                int step = rightSceneryFrame >> 1;
                                if (step >= 0 && step < 12) {
                                    graphics.drawImage(panoRightImages[step], panoRightPositions[step << 1], panoRightPositions[(step << 1) + 1], 0);
                                    break;
                                }
                                rightScenery = 0;
                                break;
                            }
                            case 4: {
                                int progress = distanceTravelled - rightSceneryStart >> 1;
                                int step = progress >> 5;
                                if (progress >= 0 && step < 12) {
                                    int blend = progress % 32;
                                    // Blends position plus offset between this step and the next,
                                    // then takes this step's offset back off. For step 0 at blend
                                    // 16, tyreX = (112 * 16 + 108 * 16) >> 5 = 110, and the image
                                    // is drawn at 240 - 110 minus its width.
                                    int tyreX = ((pneurPositions[step << 1] + pneurOffsets[step << 1]) * (32 - blend)
                                            + (pneurPositions[step + 1 << 1] + pneurOffsets[step + 1 << 1]) * blend >> 5) - pneurOffsets[step << 1];
                                    int tyreY = ((pneurPositions[(step << 1) + 1] + pneurOffsets[(step << 1) + 1]) * (32 - blend)
                                            + (pneurPositions[(step + 1 << 1) + 1] + pneurOffsets[(step + 1 << 1) + 1]) * blend >> 5)
                                            - pneurOffsets[(step << 1) + 1];
                                    graphics.drawImage(pneurImages[step], 240 - tyreX - pneurImages[step].getWidth(), tyreY, 0);
                                    break;
                                }
                                rightScenery = 0;
                                break;
                            }
                            case 5: {
                                int progress = distanceTravelled - rightSceneryStart >> 1;
                                int step = progress >> 5;
                                if (step >= 0 && step < 12) {
                                    int from = step << 1;
                                    int to = from + 2;
                                    int blend = progress & 0x1f;
                                    // Same blend as the pneur object, with tribuneOffsets as the
                                    // anchor; step 11 blends toward pair 12, the last in the
                                    // table.
                                    int offsetX = tribuneOffsets[from];
                                    int offsetY = tribuneOffsets[from + 1];
                                    graphics.drawImage(tribuneImages[step],
                                            ((tribunePositions[from] + offsetX) * (32 - blend) + (tribunePositions[to] + tribuneOffsets[to]) * blend >> 5) - offsetX,
                                            ((tribunePositions[from + 1] + offsetY) * (32 - blend) + (tribunePositions[to + 1] + tribuneOffsets[to + 1]) * blend
                                            >> 5) - offsetY, 0);
                                    break;
                                }
                                rightScenery = 0;
                                break;
                            }
                            case 6: {
                                // Bushes step every 4 scenery frames through the 12 positions of
                                // bushPositions.
                                int step = rightSceneryFrame >> 2;
                                if (step >= 0 && step < 12) {
                                    graphics.drawImage(bushImages[step], bushPositions[step << 1], bushPositions[(step << 1) + 1], 0);
                                    break;
                                }
                                rightScenery = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        // The left side mirrors the right, with mirrored images or x reflected
                        // about 240. Kind 2 and any other value fall to default and are cleared.
                        switch (leftScenery) {
                            case 1: {
                                int step = leftSceneryFrame >> 2;
                                if (step >= 0 && step < 12) {
                                    graphics.drawImage(panoImages[step], panoPositions[step << 1], panoPositions[(step << 1) + 1], 0);
                                    break;
                                }
                                leftScenery = 0;
                                break;
                            }
                            case 3: {
                                int step = leftSceneryFrame >> 1;
                                if (step >= 0 && step < 12) {
                                    graphics.drawImage(panoLeftImages[step], panoLeftPositions[step << 1], panoLeftPositions[(step << 1) + 1], 0);
                                    break;
                                }
                                leftScenery = 0;
                                break;
                            }
                            case 4: {
                                int progress = distanceTravelled - leftSceneryStart >> 1;
                                int step = progress >> 5;
                                if (step >= 0 && step < 12) {
                                    int blend = progress % 32;
                                    int tyreX = ((pneurPositions[step << 1] + pneurOffsets[step << 1]) * (32 - blend)
                                            + (pneurPositions[step + 1 << 1] + pneurOffsets[step + 1 << 1]) * blend >> 5) - pneurOffsets[step << 1];
                                    int tyreY = ((pneurPositions[(step << 1) + 1] + pneurOffsets[(step << 1) + 1]) * (32 - blend)
                                            + (pneurPositions[(step + 1 << 1) + 1] + pneurOffsets[(step + 1 << 1) + 1]) * blend >> 5)
                                            - pneurOffsets[(step << 1) + 1];
                                    graphics.drawImage(pneurMirrorImages[step], tyreX, tyreY, 0);
                                    break;
                                }
                                leftScenery = 0;
                                break;
                            }
                            case 5: {
                                int progress = distanceTravelled - leftSceneryStart >> 1;
                                int step = progress >> 5;
                                if (step >= 0 && step < 12) {
                                    int from = step << 1;
                                    int to = from + 2;
                                    int blend = progress & 0x1f;
                                    int offsetX = tribuneOffsets[from];
                                    int offsetY = tribuneOffsets[from + 1];
                                    graphics.drawImage(tribuneMirrorImages[step],
                                            240 - ((tribunePositions[from] + offsetX) * (32 - blend) + (tribunePositions[to] + tribuneOffsets[to]) * blend >> 5)
                                            + offsetX - tribuneMirrorImages[step].getWidth(),
                                            ((tribunePositions[from + 1] + offsetY) * (32 - blend) + (tribunePositions[to + 1] + tribuneOffsets[to + 1]) * blend
                                            >> 5) - offsetY, 0);
                                    break;
                                }
                                leftScenery = 0;
                                break;
                            }
                            case 6: {
                                int step = leftSceneryFrame >> 2;
                                if (step >= 0 && step < 12) {
                                    // TOP | RIGHT anchors the mirrored bush by its right edge at
                                    // the reflected x.
                                    graphics.drawImage(bushMirrorImages[step], 240 - bushPositions[step << 1], bushPositions[(step << 1) + 1], Graphics.TOP | Graphics.RIGHT);
                                    break;
                                }
                                leftScenery = 0;
                                break;
                            }
                            default:
                                leftScenery = 0;
                                break;
                        }
                        if (lapFlashing) {
                            // White line that moves down and widens over 24 frames. At tick 0 it
                            // is 30 pixels wide at x 110, y 75; at tick 23 it is 184 wide at x 33,
                            // y 121.
                            int lineX = 110 - (lapAnimTicks << 1) * 76 / 45;
                            graphics.setColor(16777215);
                            graphics.fillRect(lineX, 75 + (lapAnimTicks << 1), 250 - (lineX << 1), 3);
                            // At the last tick, a completed lap advances the lap digit, at most to
                            // frame 2, which starts the final-lap banner; reaching three completed
                            // laps finishes the race.
                            if (lapAnimTicks++ == 23) {
                                lapFlashing = false;
                                // (stateFrame >> 5) / trackCurves.length is the number of
                                // completed laps.
                                if ((stateFrame >> 5) / trackCurves.length > 0 && lapSprite.getFrame() < 2) {
                                    lapSprite.nextFrame();
                                    if (lapSprite.getFrame() == 2) {
                                        finalLapTimer = 1;
                                    }
                                }
                                if ((stateFrame >> 5) / trackCurves.length >= 3) {
                                    // The time counts from the lights going out, and saveBestTime
                                    // reports whether it beat the stored time.
                                    newRecordFlag = saveBestTime(circuitIndex, (int) (frameStartTime - raceStartTime));
                                    raceStatus = 1;
                                    finalTime = (int) (frameStartTime - raceStartTime);
                                }
                            }
                        }
                        // Repaints the area beside and below the car in the screen fill colour, so
                        // the car and wheels can be drawn at the new x without leaving traces of
                        // the old one.
                        graphics.setColor(12894143);
                        graphics.fillRect(0, 140, carX, 175);
                        graphics.fillRect(carX + 88, 140, 240 - carX - 88, 175);
                        graphics.fillRect(carX, 204, 91, 60);
                        carSprite.setPosition(carX, 140);
                        carSprite.paint(graphics);
                        // The wheel frame comes from stateFrame, so the wheels turn with distance
                        // and stop when the car stops.
                        currentWheelSprite.setFrame(stateFrame % 3);
                        if (currentWheelSprite == wheelSprite) {
                            // The straight wheel strip is 32 pixels tall and the steering ones 37,
                            // hence y 172 against 168.
                            currentWheelSprite.setPosition(carX, 172);
                        }
                        else {
                            currentWheelSprite.setPosition(carX, 168);
                        }
                        currentWheelSprite.paint(graphics);
                        racePosition = 1;
                        // Distance grows before the opponents are tested, so contacts use this
                        // frame's position; collisionSide is cleared so checkCarCollision can set
                        // it afresh.
                        distanceTravelled += throttle;
                        collisionSide = 0;
                        for (int opponent = 0; opponent < opponentPositions.length; opponent++) {
                            // Only opponents 0..511 units ahead within the lap are tested and
                            // drawn.
                            int row = 7 - (opponentPositions[opponent] % (trackCurves.length << 10) - distanceTravelled % (trackCurves.length << 10) >> 6);
                            if (row >= 0 && row < 8) {
                                // Repeats the contact test, applying a push after each contact,
                                // until none remains or the race is over; then draws the opponent
                                // on its row.
                                while (true) {
                                    int hit = checkCarCollision(opponent);
                                    if (hit == 0 || raceStatus < 2) {
                                        int gap = opponentPositions[opponent] % (trackCurves.length << 10) - distanceTravelled % (trackCurves.length << 10);
                                        int drawRow = 7 - (gap >> 6);
                                        if (drawRow >= 0 && drawRow < 8) {
                                            int blend = gap % 64;
                                            int opponentX = concurrentBaseX[drawRow] - (concurrentImages[drawRow].getWidth() >> 1) + (concurrentScaleX[drawRow] * opponentSpacing[opponent] >> 5);
                                            int opponentY = trackYPoints[drawRow] * blend + trackYPoints[drawRow + 1] * (63 - blend) >> 6;
                                            // Opponents on the 30 bent lines follow the bend
                                            // through that line's shift.
                                            if (opponentY - 73 < 30) {
                                                opponentX += lineOffsets[opponentY - 73];
                                            }
                                            graphics.drawImage(concurrentImages[drawRow], opponentX, opponentY, 0);
                                        }
                                        break;
                                    }
                                    switch (hit) {
                                        case 1:
                                            if (raceStatus > 0) {
                                                distanceTravelled -= 2;
                                                // Running into an opponent: the player loses 2 units
                                                // and drops to 2 below that opponent's speed, never
                                                // below 0.
                                                throttle = opponentSpeeds[opponent] - 2;
                                                if (throttle < 0) {
                                                    throttle = 0;
                                                }
                                            }
                                            continue;
                                        case 2:
                                            // Hit from behind: the opponent drops back 2 units and
                                            // to 1 below the player's throttle.
                                            opponentPositions[opponent] -= 2;
                                            opponentSpeeds[opponent] = throttle - 1;
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            }
                            if (raceTicks > 180) {
                                if ((raceTicks & 1) == 0) {
                                    // After the lights, each opponent's speed steps by 1 every
                                    // second frame toward (55 - curve) * (28 - index) >> 5.
                                    // Opponent 0 aims for 48 on a straight and 6 in a curve of 48;
                                    // opponent 4 aims for 41 on a straight.
                                    int targetSpeed = (55 - trackCurves[(opponentPositions[opponent] >> 10) % trackCurves.length]) * (28 - opponent) >> 5;
                                    if (opponentSpeeds[opponent] > targetSpeed) {
                                        opponentSpeeds[opponent]--;
                                    }
                                    else if (opponentSpeeds[opponent] < targetSpeed) {
                                        opponentSpeeds[opponent]++;
                                    }
                                }
                                opponentPositions[opponent] += opponentSpeeds[opponent];
                                // An opponent's finish time is recorded once, when its section
                                // count reaches three laps.
                                if ((opponentPositions[opponent] >> 10) / trackCurves.length >= 3 && opponentFinishTimes[opponent] == 0) {
                                    opponentFinishTimes[opponent] = (int) (frameStartTime - raceStartTime);
                                }
                                // Place counting compares raw distances, not distances within the
                                // lap.
                                if (opponentPositions[opponent] > distanceTravelled) {
                                    racePosition++;
                                }
                            }
                        }
                        // start lights countdown
                        if (raceTicks++ < 225) {
                            // The countdown sound starts at tick 30, and one more light turns on
                            // every 30 ticks, all five by tick 150. At tick 180 the lights go off
                            // and the race clock starts.
                            if (raceTicks == 30) {
                                try {
                                    countdownPlayer.start();
                                } catch (Exception exc) {
                                }
                            }
                            int litLights = raceTicks / 30;
                            int lightX = 92;
                            for (int light = 0; light < 5; light++) {
                                if (litLights > light && litLights <= 5) {
                                    graphics.drawImage(lightOnImage, lightX, 40, 0);
                                }
                                else if (raceTicks < 180) {
                                    graphics.drawImage(lightOffImage, lightX, 40, 0);
                                }
                                else {
                                    // From tick 180 the unlit lights are drawn moving up by four
                                    // pixels per tick.
                                    graphics.drawImage(lightOffImage, lightX, 40 - (raceTicks << 2) + 360, 0);
                                }
                                lightX += 13;
                            }
                            if (raceTicks == 180) {
                                raceStartTime = frameStartTime;
                            } else if (raceTicks == 211) {
                                try {
                                    raceMusic.start();
                                } catch (Exception exc) {
                                }
                            }
                        }
                        // Set in the finishing frame when saveBestTime reports a new record.
                        if (newRecordFlag) {
                            graphics.drawImage(recordImage, 120, 74, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // The finish flag waves once the race is over, stepping every second
                        // frame.
                        if (raceStatus < 2) {
                            if ((raceTicks & 1) == 0) {
                                flagSprite.nextFrame();
                            }
                            flagSprite.paint(graphics);
                        }
                        // Scenery frames grow by this frame's increase in stateFrame, which then
                        // becomes distanceTravelled >> 5, so both count distance in 32-unit steps.
                        leftSceneryFrame -= stateFrame;
                        rightSceneryFrame -= stateFrame;
                        stateFrame = distanceTravelled >> 5;
                        if (stateFrame < 0) {
                            stateFrame = 0;
                        }
                        leftSceneryFrame += stateFrame;
                        rightSceneryFrame += stateFrame;
                        // After a crash the dashboard area is covered with a plain colour, and no
                        // counters are drawn.
                        if (crashSide != 0) {
                            graphics.setColor(12696764);
                            graphics.fillRect(0, 320 - dashboardImage.getHeight(), 240, dashboardImage.getHeight());
                        }
                        else {
                            graphics.drawImage(dashboardImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                            // Displayed speed is throttle * 5; throttle 64 gives 320, drawn as
                            // digits 3, 2 and 0.
                            int speed = throttle * 5;
                            kmOnesSprite.setFrame(speed % 10);
                            kmOnesSprite.paint(graphics);
                            kmTensSprite.setFrame(speed % 100 / 10);
                            kmTensSprite.paint(graphics);
                            kmHundredsSprite.setFrame(speed / 100);
                            kmHundredsSprite.paint(graphics);
                            if (raceTicks >= 180) {
                                if (raceStatus > 0) {
                                    // The clock updates once more in the finishing frame;
                                    // raceStatus 0 then freezes it and lets the key handlers open
                                    // the results.
                                    if (raceStatus == 1) {
                                        raceStatus = 0;
                                    }
                                    // Elapsed milliseconds split into digits: 83456 gives minutes
                                    // 1, seconds 2 and 3, tenths 4, hundredths 5.
                                    int elapsed = (int) (frameStartTime - raceStartTime);
                                    timerMinutesSprite.setFrame(elapsed / 60000);
                                    timerSecondsTensSprite.setFrame(elapsed % 60000 / 10000);
                                    timerSecondsSprite.setFrame(elapsed % 10000 / 1000);
                                    timerTenthsSprite.setFrame(elapsed % 1000 / 100);
                                    timerHundredthsSprite.setFrame(elapsed % 100 / 10);
                                }
                                if (raceStatus > 1) {
                                    // Shows racePosition as the digit's frame index.
                                    positionSprite.setFrame(racePosition);
                                }
                            }
                            if (raceStatus > 1) {
                                // Warning arrow for the next section: frame 0, or 2 above 32, for
                                // positive curves; frame 1, or 3 below -32, for negative ones.
                                if (nextCurve > 0) {
                                    if (nextCurve > 32) {
                                        arrowSprite.setFrame(2);
                                    }
                                    else {
                                        arrowSprite.setFrame(0);
                                    }
                                    arrowSprite.paint(graphics);
                                }
                                else if (nextCurve < 0) {
                                    if (nextCurve < -32) {
                                        arrowSprite.setFrame(3);
                                    }
                                    else {
                                        arrowSprite.setFrame(1);
                                    }
                                    arrowSprite.paint(graphics);
                                }
                            }
                            // Once finished the car coasts, with throttle halving every 10 frames.
                            if (raceStatus == 0 && raceTicks % 10 == 0) {
                                throttle >>= 1;
                            }
                            timerHundredthsSprite.paint(graphics);
                            timerTenthsSprite.paint(graphics);
                            timerSecondsSprite.paint(graphics);
                            timerSecondsTensSprite.paint(graphics);
                            timerMinutesSprite.paint(graphics);
                            timerMinutesTensSprite.paint(graphics);
                            lapSprite.paint(graphics);
                            positionSprite.paint(graphics);
                            carCountSprite.paint(graphics);
                            if (debugOverlay) {
                                graphics.setColor(0);
                                for (int opponent = 0; opponent < opponentPositions.length; opponent++) {
                                    graphics.drawString("Player " + opponent + "  " + (opponentPositions[opponent] - distanceTravelled), 8, 8 + opponent * 12, 0);
                                }
                            }
                        }
                        if (finalLapTimer > 0) {
                            // The banner shows on 16 frames of every 32 and is switched off at
                            // 150.
                            if ((finalLapTimer++ & 0x1f) < 16) {
                                graphics.drawImage(finalLapImage, 120, 80, Graphics.TOP | Graphics.HCENTER);
                            }
                            if (finalLapTimer == 150) {
                                finalLapTimer = 0;
                            }
                        }
                        // Crash overlay: the crash animation for the side that was left, advanced
                        // every fourth frame, plus the choice bar with the restart (0) or menu (1)
                        // highlight.
                        switch (crashSide) {
                            case 1:
                                graphics.drawImage(crashTitleImage, 120, 36, Graphics.TOP | Graphics.HCENTER);
                                crashRightSprite.paint(graphics);
                                if ((raceTicks & 3) == 1) {
                                    crashRightSprite.nextFrame();
                                }
                                graphics.drawImage(quitButtonImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                                switch (menuSelection) {
                                    case 0:
                                        graphics.drawImage(quitButtonImages[1], 35, 320 - quitButtonImages[0].getHeight() + 6, 0);
                                        break;
                                    case 1:
                                        graphics.drawImage(quitButtonImages[2], 154, 320 - quitButtonImages[0].getHeight() + 6, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                graphics.drawImage(crashTitleImage, 120, 36, Graphics.TOP | Graphics.HCENTER);
                                crashLeftSprite.paint(graphics);
                                if ((raceTicks & 3) == 1) {
                                    crashLeftSprite.nextFrame();
                                }
                                graphics.drawImage(quitButtonImages[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                                switch (menuSelection) {
                                    case 0:
                                        graphics.drawImage(quitButtonImages[1], 35, 320 - quitButtonImages[0].getHeight() + 6, 0);
                                        break;
                                    case 1:
                                        graphics.drawImage(quitButtonImages[2], 154, 320 - quitButtonImages[0].getHeight() + 6, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        flushGraphics();
                        // Busy-waits so each race frame takes at least 32 ms.
                        while (System.currentTimeMillis() - frameStartTime < 32L) {
                            Thread.yield();
                        }
                        break;
                    }
                    // Help screen: lines whose position falls inside 60..265 are drawn centred,
                    // and an arrow appears at each edge beyond which more text remains.
                    case 2:
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        graphics.setColor(14871789);
                        graphics.fillRect(0, headerImage.getHeight(), getWidth(), 320 - headerImage.getHeight() - bottomBarImage.getHeight());
                        graphics.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
                        graphics.setColor(0);
                        graphics.setFont(menuFont);
                        for (int line = 0; line < helpLines.length; line++) {
                            int lineY = 8 + line * fontHeight + helpScroll;
                            if (lineY >= 60 && lineY < 265) {
                                graphics.drawString(helpLines[line], getWidth() - menuFont.stringWidth(helpLines[line]) >> 1, line * fontHeight + helpScroll, 0);
                            }
                        }
                        graphics.setColor(2237556);
                        if (helpScroll < 60) {
                            graphics.fillTriangle(arrowXs[0][0], arrowYs[0][0], arrowXs[0][1], arrowYs[0][1], arrowXs[0][2], arrowYs[0][2]);
                        }
                        // Same limit the key handlers use to stop scrolling down.
                        if (helpScroll > -helpLines.length * fontHeight + 265) {
                            graphics.fillTriangle(arrowXs[1][0], arrowYs[1][0], arrowXs[1][1], arrowYs[1][1], arrowXs[1][2], arrowYs[1][2]);
                        }
                        flushGraphics();
                        try {
                            Thread.sleep(128L);
                        } catch (Exception exc) {
                        }
                        break;
                    case 3:
                        // Until the preview image exists, the screen only waits.
                        if (circuitPreview == null) {
                            try {
                                Thread.sleep(128L);
                            } catch (Exception exc) {
                            }
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        if (circuitPreview != null) {
                            graphics.drawImage(circuitPreview, 0, 320 - circuitPreview.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        }
                        if (loadingFlag) {
                            graphics.setColor(16777215);
                            graphics.drawString("LOADING...", 120, 314, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        else {
                            // Press fire shows on 15 frames of every 32.
                            if (stateFrame % 32 > 16) {
                                graphics.setColor(16777215);
                                graphics.drawString("Press fire", 120, 314, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            // titleScroll moves 2 per frame and reverses at -98 and at 0.
                            if (titleScrollBack) {
                                titleScroll -= 2;
                                if (titleScroll < -98) {
                                    titleScroll = -98;
                                    titleScrollBack = false;
                                }
                            }
                            else {
                                titleScroll += 2;
                                if (titleScroll > 0) {
                                    titleScroll = 0;
                                    titleScrollBack = true;
                                }
                            }
                        }
                        flushGraphics();
                        stateFrame++;
                        break;
                    case 4:
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        graphics.setColor(14871789);
                        graphics.fillRect(0, headerImage.getHeight(), getWidth(), 320 - headerImage.getHeight() - bottomBarImage.getHeight());
                        graphics.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
                        // Each circuit's record is read from the store and shown as 0M:SS:TH, so
                        // 83456 ms reads 01:23:45; a stored 0 means no time yet.
                        for (int track = 0; track < 3; track++) {
                            int bestTime = readBestTime(track);
                            String timeText = "0" + String.valueOf(bestTime / 60000) + ":"
                                    + String.valueOf(bestTime % 60000 / 10000)
                                    + String.valueOf(bestTime % 10000 / 1000) + ":"
                                    + String.valueOf(bestTime % 1000 / 100) + String.valueOf(bestTime % 100 / 10);
                            titleCircuitSprite.setPosition(0, 75 + track * 70);
                            titleCircuitSprite.setFrame(track);
                            titleCircuitSprite.paint(graphics);
                            graphics.setColor(0);
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if (bestTime == 0) {
                                graphics.drawString("No best time", 120, 105 + track * 70, Graphics.TOP | Graphics.HCENTER);
                            }
                            else {
                                graphics.drawString(timeText, 120, 105 + track * 70, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // Puts the sprite back at y 110, where track selection draws it.
                        titleCircuitSprite.setPosition(0, 110);
                        flushGraphics();
                        try {
                            Thread.sleep(128L);
                        } catch (Exception exc) {
                        }
                        break;
                    case 5: {
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        graphics.setColor(14871789);
                        graphics.fillRect(0, headerImage.getHeight(), getWidth(), 320 - headerImage.getHeight() - bottomBarImage.getHeight());
                        graphics.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
                        graphics.drawImage(resultImage, 0, 48, 0);
                        graphics.setColor(0);
                        graphics.setFont(menuFont);
                        // Rows follow opponent index order. The player's row goes before the first
                        // opponent that finished later or not at all, and is added at most once.
                        boolean playerListed = false;
                        int row = 0;
                        for (int opponent = 0; opponent < opponentPositions.length; opponent++) {
                            if (!playerListed && (finalTime < opponentFinishTimes[opponent] || opponentFinishTimes[opponent] == 0)) {
                                playerListed = true;
                                graphics.setColor(16711680);
                                graphics.drawString("Player", 20, 70 + row * menuFont.getHeight(), 0);
                                String playerText = "0" + String.valueOf(finalTime / 60000)
                                        + ":" + String.valueOf(finalTime % 60000 / 10000)
                                        + String.valueOf(finalTime % 10000 / 1000) + ":"
                                        + String.valueOf(finalTime % 1000 / 100)
                                        + String.valueOf(finalTime % 100 / 10);
                                graphics.drawString(playerText, 110, 70 + row * menuFont.getHeight(), 0);
                                graphics.setColor(0);
                                row++;
                            }
                            graphics.drawString("Challenger " + (opponent + 1), 20, 70 + row * menuFont.getHeight(), 0);
                            int opponentTime = opponentFinishTimes[opponent];
                            String opponentText;
                            if (opponentTime != 0) {
                                opponentText = "0" + String.valueOf(opponentTime / 60000) + ":"
                                        + String.valueOf(opponentTime % 60000 / 10000)
                                        + String.valueOf(opponentTime % 10000 / 1000) + ":"
                                        + String.valueOf(opponentTime % 1000 / 100)
                                        + String.valueOf(opponentTime % 100 / 10);
                            }
                            else {
                                // Opponents that never reached three laps show dashes.
                                opponentText = "--:--:--";
                            }
                            graphics.drawString(opponentText, 110, 70 + row * menuFont.getHeight(), 0);
                            row++;
                        }
                        // Every opponent finished earlier than the player, so the player's row
                        // goes last.
                        if (!playerListed) {
                            graphics.setColor(16711680);
                            graphics.drawString("Player", 20, 70 + row * menuFont.getHeight(), 0);
                            String playerText = "0" + String.valueOf(finalTime / 60000)
                                    + ":" + String.valueOf(finalTime % 60000 / 10000)
                                    + String.valueOf(finalTime % 10000 / 1000) + ":"
                                    + String.valueOf(finalTime % 1000 / 100)
                                    + String.valueOf(finalTime % 100 / 10);
                            graphics.drawString(playerText, 110, 70 + row * menuFont.getHeight(), 0);
                        }
                        flushGraphics();
                        try {
                            Thread.sleep(128L);
                        } catch (Exception exc) {
                        }
                        break;
                    }
                    case 6: {
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        graphics.setColor(14871789);
                        graphics.fillRect(0, headerImage.getHeight(), getWidth(), 320 - headerImage.getHeight() - bottomBarImage.getHeight());
                        graphics.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
                        graphics.setColor(0);
                        graphics.setFont(menuFont);
                        String[] creditLines = {"\u00a9 Example Brand 2005", "", "\u00a9 Sample Studio",
                                "contact@studio.example"};
                        // Credit lines are drawn centred, 30 pixels apart.
                        for (int line = 0; line < creditLines.length; line++) {
                            graphics.drawString(creditLines[line], 120, 90 + line * 30, Graphics.TOP | Graphics.HCENTER);
                        }
                        flushGraphics();
                        try {
                            Thread.sleep(128L);
                        } catch (Exception exc) {
                        }
                        break;
                    }
                    case 7:
                        // Track selection: the title, mini map and flag all show frame
                        // menuSelection, with the left arrow (frame 1) and right arrow (frame 0)
                        // on either side.
                        graphics.drawImage(topBarImage, 0, 0, 0);
                        graphics.setColor(14871789);
                        graphics.fillRect(0, headerImage.getHeight(), getWidth(), 320 - headerImage.getHeight() - bottomBarImage.getHeight());
                        graphics.drawImage(bottomBarImage, 0, 320 - bottomBarImage.getHeight(), 0);
                        graphics.drawImage(trackSelectImage, 0, 80, 0);
                        titleCircuitSprite.setFrame(menuSelection);
                        miniCircuitSprite.setFrame(menuSelection);
                        flagCountrySprite.setFrame(menuSelection);
                        titleCircuitSprite.paint(graphics);
                        miniCircuitSprite.paint(graphics);
                        flagCountrySprite.paint(graphics);
                        arrowSmallSprite.setPosition(12, 175);
                        arrowSmallSprite.setFrame(1);
                        arrowSmallSprite.paint(graphics);
                        arrowSmallSprite.setPosition(223, 175);
                        arrowSmallSprite.setFrame(0);
                        arrowSmallSprite.paint(graphics);
                        flushGraphics();
                        try {
                            Thread.sleep(64L);
                        } catch (Exception exc) {
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static boolean saveBestTime(int track, int time) {
        try {
            // A time is a record when none is stored (0) or it is faster; only then is record
            // track + 1 overwritten with the 4-byte big-endian time.
            int bestTime = readBestTime(track);
            boolean isRecord = bestTime == 0 || time < bestTime;
            if (isRecord) {
                RecordStore store = RecordStore.openRecordStore("THF1", true);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(time);
                store.setRecord(track + 1, byteStream.toByteArray(), 0, 4);
                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
            }
            return isRecord;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // Returns false on any store error, so no record image is shown.
            return false;
        }
    }
}
