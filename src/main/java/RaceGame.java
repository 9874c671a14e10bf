/*
 * Runs a pseudo-3D road race as one Scene driven by a single screen field. update moves between
 * screens and, on the racing and crash-spin screens, runs the physics in stepRace; render draws
 * whichever screen that field names; keyPressed and keyReleased set menu choices and held-input
 * flags that stepRace reads on its next tick. startGame builds each race: it resets state, expands
 * run tables into per-unit curvature and slope arrays, and places the opponents. Settings, the
 * unlocked track, best times and best scores persist as one '/'-separated record in a StringStore,
 * read at construction and rewritten after a finished race or on leaving settings. Drawing and
 * updating share state: drawRoad stores each opponent's screen x for the next collision test, and
 * it flips stripe parity only after stepRace has moved the car.
 */
import com.nokia.mid.ui.DirectGraphics;

import constants.Bounds;
import java.util.Random;

class RaceGame implements Scene {
    /**
     * Set by stepRace on ticks where the player advanced a track unit; drawRoad flips the stripe
     * parity only then, so the stripes move with the road and not with every frame.
     */
    private boolean stepped;
    /**
     * Stripe parity for drawRoad: depth d uses the Even palettes when d % 2 is 0 while this is
     * set, or 1 while it is clear, and the Odd palettes otherwise.
     */
    private boolean flipFrame;
    public static final Bounds scrollUpSprite;
    public static final Bounds scrollDownSprite;
    public static final Bounds markerSprite;
    public static final Bounds splashSprite;
    public static final Bounds endBannerSprite;
    public static final Bounds splashSpriteLate;
    public static final Bounds pauseIconSprite;
    /**
     * Indexed [carType][frame]. Opponents use frames 0 and 1 up close, 3 and 4 at middle depths
     * and 5 and 6 far away. The player always uses row 1, with frames 0 to 2 picked by steerState.
     */
    public static final Bounds[][] carSprites;
    public static final Bounds[] barrierSprites;
    public static final Bounds[] trackBadges;
    public static final Bounds headerBar;
    public static final Bounds carShadowSprite;
    public static final Bounds progressBar;
    public static final Bounds progressMarker;
    public static final Bounds[] turnSprites;
    public static final short[][] carFrames;
    public static final String[] mainMenuItems;
    public static final String[] pauseMenuItems;
    GameLoop host;
    /**
     * Cycles 0 to 3, one step per drawRoad call; drawCrashSpin picks its spin frame from it, so
     * the spin turns once per render and not once per tick.
     */
    private int animFrame;
    /**
     * Screen row of the spinning car's bottom edge while on screen 15; it starts at the car's
     * resting row, goes up and then comes back down past that row.
     */
    private int spinY;
    /**
     * Upward pixels per spin tick; steerTowardTarget lowers it by 1 each tick, so it turns
     * negative and the car drops back to the road.
     */
    private int spinRiseSpeed;
    /**
     * Sideways pixels per spin tick, +8 or -8, chosen by crashCar so the slide goes toward
     * lateralOffset 0.
     */
    private int spinSlideSpeed;
    /**
     * Audio and vibration. Its public state field is read so a cue that is already playing is not
     * restarted (5 for the contact cue, 6 for cue six), and stepRace sets it to -1 to allow a
     * replay.
     */
    private Feedback sound;
    private TextBox textRenderer;
    private boolean dirty;
    /**
     * Persisted in the save record. Most cue calls here are gated on it; vibration is gated on
     * vibrateOn instead.
     */
    public boolean soundOn;
    public boolean vibrateOn;
    /**
     * Chooses what the settings toggle keys flip: soundOn while this is true, vibrateOn while it
     * is false. It starts true and nothing in this class changes it.
     */
    public boolean canToggle;
    private int[][] hitboxes;
    int pendingCommand;
    /**
     * Horizontal anchor for the steering hint drawn under the road. The steerRight hint sits at
     * buttonX - 25 and the steerLeft hint at buttonX + 58.
     */
    private int buttonX;
    private int horizonY;
    /**
     * Numerator of the per-depth segment scale, perspectiveScale / depth + 5. The value 110 gives
     * 115 at depth 1 and 16 at depth 10. The road's half-width on screen is twice that scale.
     */
    private int perspectiveScale;
    /**
     * Held-key flags set by keyPressed on screen 5 and cleared by keyReleased on any screen;
     * stepRace reads them every tick. Pressing one steering key clears the other, so a press never
     * leaves both steering flags set.
     */
    private boolean steerLeft;
    private boolean steerRight;
    private boolean accelerateHeld;
    private boolean brakeHeld;
    /**
     * Set by keyReleased once no driving key is held. While it is set, stepRace subtracts 7000 /
     * (speed + 1) each tick, a drag that is strongest at low speed.
     */
    private boolean coasting;
    /**
     * Toggled on every drawRoad call to alternate the two views of the steering hint.
     */
    private boolean blinkPhase;
    private boolean needsRedraw;
    private boolean spareFlag;
    private boolean extraFlag;
    /**
     * Zero when idle. A checkpoint raises it, then each drawSpeedometer call counts it up and
     * clears it once it passes 17, showing the checkpoint banner on blinkOn frames meanwhile.
     */
    private byte sparkFrames;
    /**
     * Ticks in the current lap, counted by update while racing and capped at 100980. The displays
     * divide by 17 per second, so the cap reads 99'00''00.
     */
    private int lapTicks;
    /**
     * Race score for tracks 0 and 1. Each lap adds 100980 minus its tick count, so faster laps
     * score more; track 2 adds nothing.
     */
    private int[] lapScores;
    /**
     * Best race score per track 0 and 1, kept in the save record.
     */
    private int[] bestScores;
    private int lastKey;
    /**
     * Player's sideways position in road units. Beyond ±180 counts as off the road, beyond ±230 at
     * speed can crash near a section, and stepRace clamps it to ±280.
     */
    private int lateralOffset;
    /**
     * Heading built up by steering. stepRace and drawRoad use it only relative to roadOffset:
     * targetLateral - roadOffset is the car's angle to the road, and it is what moves
     * lateralOffset on each track step.
     */
    private int targetLateral;
    /**
     * Sum of the curvature of the units passed. A curve shifts it, so the relative heading drifts
     * with the bend unless the player steers against it.
     */
    private int roadOffset;
    /**
     * 0 straight, 1 and 2 the first and held ticks of steerLeft, 3 and 4 the same for steerRight.
     * On release 2 and 4 drop to 1 and 3 for one tick before 0. drawPlayerCar shows frame 1 for
     * states 1 and 3 and frame 2 for 2 and 4, flipped for 3 and 4.
     */
    private byte steerState;
    /**
     * Player's unit index along the curvature and slope arrays, kept within 0 to trackLength - 1.
     */
    private int trackPosition;
    /**
     * Progress within a unit, in thousandths. Speed is added each tick and a unit is taken at
     * 1000, so speed 500 moves one unit every two ticks.
     */
    private int speedAccum;
    /**
     * Thousandths of a unit per tick, from 0 up to the selected car's speedCaps entry.
     */
    private int speed;
    /**
     * Player car 0 to 2. It indexes maxSpeeds, speedCaps and steerSteps and picks the player's
     * column in carFrames.
     */
    private byte selectedCar;
    /**
     * Track 0 to 2. Track select offers only 0 and 1. buildSectors has a layout of its own for
     * track 0 and one shared layout for any other value.
     */
    private byte trackIndex;
    private byte menuIndex;
    /**
     * Created by randomInt on first use.
     */
    private Random random;
    /**
     * Four unit positions: a quarter, half and three quarters of trackLength, then 0 for the lap
     * line. checkpointIndex walks them in this order.
     */
    private int[] checkpoints;
    /**
     * Seconds added to timeLeft at each checkpoint on tracks 0, 1 and 2. resetRace also starts the
     * timer at this value plus 20.
     */
    private static final byte[] timerStep;
    private int checkpointIndex;
    /**
     * Per-unit curve values built by buildSectors. Each step adds one to roadOffset, and drawRoad
     * sums them to bend the road on screen.
     */
    private byte[] curvature;
    /**
     * Per-unit height change that drawRoad sums to raise or drop the road; units outside any slope
     * run stay 0.
     */
    private byte[] slope;
    /**
     * 1 to 3 during a race; it reaches 4 when the third lap completes.
     */
    private byte lapNumber;
    /**
     * Units per lap, summed by buildSectors. It must be positive before any % trackLength, which
     * is why startGame builds the sectors before placing cars.
     */
    private int trackLength;
    /**
     * Curve warning -2, -1, 1 or 2 chosen by stepRace. flashTimer starts at 1 and counts
     * drawSpeedometer calls, and the arrow shows while it is below 17.
     */
    private byte flashDirection;
    private int flashTimer;
    /**
     * Per-car acceleration numerator: each driving tick adds maxSpeeds / (speed + 100) + 5.
     */
    private final int[] maxSpeeds;
    /**
     * Per-car top speed. None is above 1000, which keeps stepRace to at most one unit step per
     * tick.
     */
    private final int[] speedCaps;
    /**
     * Per-car steering boost: the heading takes one extra step whenever it lands on a multiple of
     * this value, so a smaller value turns faster.
     */
    private final int[] steerSteps;
    /**
     * Opponent count: 8 from the constructor; buildTrack sets 12 for track 1 and 15 for track 2.
     */
    private int carCount;
    /**
     * Per-opponent column 0 to 2 into carFrames.
     */
    private byte[] carModel;
    /**
     * Per-opponent row 0 to 2 into carSprites and carFrames.
     */
    private byte[] carType;
    private byte[] unusedBytes;
    /**
     * Opponent unit positions; advanceCars wraps them to 0 at trackLength.
     */
    private int[] carTrackPos;
    /**
     * Opponent speeds from 400 to 800, in the same thousandths as speed and fixed for the race.
     */
    private int[] carSpeeds;
    /**
     * Opponent lanes, -150 + (i % 5 + 1) * 48, which gives -102, -54, -6, 42 or 90. drawRoad
     * places a car (offset + 180) / 360 of the way across the road.
     */
    private int[] carOffsets;
    /**
     * Opponent progress within a unit, in thousandths, on the same scheme as speedAccum.
     */
    private int[] carProgress;
    /**
     * Opponent screen x, written by drawRoad and read by the next stepRace collision test.
     */
    private int[] carScreenX;
    /**
     * Sector mark positions in units, read in pairs: even entries open a section and the following
     * odd entry closes it.
     */
    private int[] sectorStarts;
    /**
     * Counts ticks up to 17; each wrap takes one second off timeLeft.
     */
    private byte tickCounter;
    /**
     * Race countdown in seconds, capped at 99; render moves to screen 7 when it reaches 0 during a
     * race.
     */
    private byte timeLeft;
    /**
     * Ticks spent on the current screen; the methods that open the title, intro, car select, start
     * banner and finish screens reset it to 0.
     */
    private int frameTicks;
    /**
     * Highest track that can be chosen; finishing track 0 or 1 raises it to the next track. Kept
     * in the save record.
     */
    private byte maxTrackUnlocked;
    /**
     * Fastest final-lap tick count in the current race, reset by resetRace.
     */
    private int bestFinalLapTicks;
    /**
     * Tick count of each of the three laps, shown in the race HUD and on the lap results screen.
     */
    private int[] lapDurations;
    /**
     * Saved best final-lap tick count per track, starting at the 100980 cap.
     */
    public int[] bestLapTimes;
    /**
     * Holds one record, id 1, with the text written by buildSaveString.
     */
    private StringStore recordStore;
    private final byte zeroCodeA;
    private final byte oneCode;
    private final byte twoCode;
    private final byte threeCode;
    private final byte fourCode;
    private final byte fiveCode;
    /**
     * Line scroll position passed to drawText; each text screen resets it to 0 when it opens.
     */
    private int scrollOffset;
    /**
     * Bits returned by the last drawText; keyPressed scrolls only in a direction whose bit is set.
     */
    private int textResult;
    private int unusedCounter;
    /**
     * Pause menu item: 0 resume, 1 settings, 2 back to the main menu.
     */
    private int submenuIndex;
    /**
     * Screen that opened settings. Leaving settings goes back to the pause menu if this is 8 and
     * to the main menu otherwise.
     */
    private int returnScreen;
    private final byte zeroCodeB;
    private final byte oneCodeB;
    private final byte twoCodeB;
    private final byte threeCodeB;
    private final byte fourCodeB;
    private final byte fiveCodeB;
    private final byte sixCode;
    private final byte sevenCode;
    private final byte eightCode;
    private final byte nineCode;
    private final byte tenCode;
    private final byte elevenCode;
    private final byte twelveCode;
    private final byte thirteenCode;
    private final byte fourteenCode;
    private final byte fifteenCode;
    /**
     * Current screen: 0 title, 1 full-screen image 21, 2 car select, 3 track select, 4 start
     * banner, 5 racing, 6 finish, 7 time up, 8 pause, 9 main menu, 10 instructions, 11 about, 12
     * settings, 13 best times, 14 lap results, 15 crash spin.
     */
    private int screen;
    /**
     * Set by stepRace on any contact during the tick. drawPlayerCar shakes the car while it is
     * set, and stepRace ends the contact cue once a tick passes without it.
     */
    private boolean collisionFlag;
    /**
     * Per-depth road colors for depths 1 to 10, built by initPalettes. Index 0 is never set, which
     * is safe because drawRoad draws only depths 1 to 10.
     */
    private int[] bodyColorEven;
    private int[] bodyColorOdd;
    private int[] trimColorEven;
    private int[] trimColorOdd;
    /**
     * Toggled every drawRoad call; the low-time digits and the checkpoint banner show only on
     * frames where it is true.
     */
    private boolean blinkOn;
    
    RaceGame(final GameLoop loop) {
        this.stepped = false;
        this.flipFrame = false;
        this.animFrame = 0;
        this.spinY = 0;
        this.spinRiseSpeed = 0;
        this.spinSlideSpeed = 0;
        this.dirty = false;
        this.soundOn = true;
        this.vibrateOn = false;
        this.canToggle = true;
        this.hitboxes = new int[][] { { 42, 0, 49, 42 }, { 15, 20, 26, 22 }, { 0, 30, 14, 12 } };
        this.pendingCommand = 0;
        this.buttonX = 52;
        this.horizonY = 167;
        this.perspectiveScale = 110;
        this.steerLeft = false;
        this.steerRight = false;
        this.accelerateHeld = false;
        this.brakeHeld = false;
        this.coasting = false;
        this.blinkPhase = false;
        this.needsRedraw = false;
        this.spareFlag = false;
        this.extraFlag = false;
        this.sparkFrames = 0;
        this.lapTicks = 0;
        this.lapScores = new int[] { 0, 0 };
        this.bestScores = new int[] { 0, 0 };
        this.lastKey = 0;
        this.lateralOffset = 0;
        this.targetLateral = 0;
        this.roadOffset = 0;
        this.steerState = 0;
        this.trackPosition = 0;
        this.speedAccum = 0;
        this.speed = 0;
        this.selectedCar = 0;
        this.trackIndex = 0;
        this.menuIndex = 0;
        this.random = null;
        this.checkpointIndex = 0;
        this.lapNumber = 1;
        this.trackLength = 0;
        this.flashDirection = 0;
        this.flashTimer = 0;
        this.maxSpeeds = new int[] { 1500, 2300, 5000 };
        this.speedCaps = new int[] { 1000, 900, 930 };
        this.steerSteps = new int[] { 5, 3, 7 };
        this.carCount = 8;
        this.tickCounter = 0;
        this.timeLeft = 0;
        this.frameTicks = 0;
        this.maxTrackUnlocked = 0;
        // Best times start at the lapTicks cap, so any finished lap below the cap replaces them.
        this.bestFinalLapTicks = 100980;
        this.lapDurations = new int[] { 100980, 100980, 100980 };
        this.bestLapTimes = new int[] { 100980, 100980, 100980 };
        this.zeroCodeA = 0;
        this.oneCode = 1;
        this.twoCode = 2;
        this.threeCode = 3;
        this.fourCode = 4;
        this.fiveCode = 5;
        this.scrollOffset = 0;
        this.textResult = 0;
        this.unusedCounter = 0;
        this.submenuIndex = 0;
        this.returnScreen = 0;
        this.zeroCodeB = 0;
        this.oneCodeB = 1;
        this.twoCodeB = 2;
        this.threeCodeB = 3;
        this.fourCodeB = 4;
        this.fiveCodeB = 5;
        this.sixCode = 6;
        this.sevenCode = 7;
        this.eightCode = 8;
        this.nineCode = 9;
        this.tenCode = 10;
        this.elevenCode = 11;
        this.twelveCode = 12;
        this.thirteenCode = 13;
        this.fourteenCode = 14;
        this.fifteenCode = 15;
        this.screen = 0;
        this.collisionFlag = false;
        this.blinkOn = false;
        this.host = loop;
        this.textRenderer = new TextBox();
        // Must run after bestLapTimes and bestScores are assigned, because loading an existing
        // save record writes into those arrays.
        this.initStorage();
        this.initPalettes();
        this.showSplash();
        loop.setFrameDelay(58);
        loop.getCanvas().setRepaintDelay(40);
    }
    
    private void initPalettes() {
        this.bodyColorEven = new int[11];
        this.bodyColorOdd = new int[11];
        this.trimColorEven = new int[11];
        this.trimColorOdd = new int[11];
        // Counts down to 1 and leaves index 0 at 0. Depth d passes -8 * d to
        // GraphicsUtil.adjustBrightness, so depth 10 gets -80. Both body arrays use one base
        // color, so only the trim arrays alternate between two bases.
        for (int i = 10; i > 0; --i) {
            this.bodyColorEven[i] = GraphicsUtil.adjustBrightness(-7835285, -8 * i);
            this.bodyColorOdd[i] = GraphicsUtil.adjustBrightness(-7835285, -8 * i);
            this.trimColorEven[i] = GraphicsUtil.adjustBrightness(-5927290, -8 * i);
            this.trimColorOdd[i] = GraphicsUtil.adjustBrightness(-6782597, -8 * i);
        }
    }
    
    private void initSaveRecord() {
        // An empty store gets the current defaults written as its first record, the one saveRecord
        // later overwrites at id 1; otherwise record 1 is loaded and parsed.
        if (this.recordStore.getRecordCount() == 0) {
            final String data = this.buildSaveString();
            this.recordStore.saveString(data);
        }
        else {
            final String data = this.recordStore.loadString(1);
            this.parseSave(data);
        }
    }
    
    private void parseSave(final String raw) {
        int strCount = 0;
        final int len = raw.length();
        String s = "";
        final String[] strings = new String[8];
        // A field is stored only when its '/' terminator is reached, so the '*' padding after the
        // last '/' is dropped. The record must hold at most eight '/' separators, as
        // buildSaveString writes, because the strings array has eight slots and this loop is
        // outside the try.
        for (int i = 0; i < len; ++i) {
            if (raw.charAt(i) != '/') {
                s = new StringBuffer().append(s).append(raw.charAt(i)).toString();
            }
            else {
                strings[strCount] = s;
                s = "";
                ++strCount;
            }
        }
        // A missing field leaves a null slot and a bad number throws. Either way the catch ends
        // parsing: fields already read keep their new values and the rest keep the constructor
        // defaults.
        try {
            if (strings[0].equals("true")) {
                this.soundOn = true;
            }
            else {
                this.soundOn = false;
            }
            if (strings[1].equals("true")) {
                this.vibrateOn = true;
            }
            else {
                this.vibrateOn = false;
            }
            this.maxTrackUnlocked = (byte)Integer.parseInt(strings[2]);
            this.bestLapTimes[0] = Integer.parseInt(strings[3]);
            this.bestLapTimes[1] = Integer.parseInt(strings[4]);
            this.bestLapTimes[2] = Integer.parseInt(strings[5]);
            this.bestScores[0] = Integer.parseInt(strings[6]);
            this.bestScores[1] = Integer.parseInt(strings[7]);
        }
        catch (Exception e) {}
    }
    
    public void saveRecord() {
        this.recordStore.saveStringAt(this.buildSaveString(), 1);
    }
    
    private String buildSaveString() {
        // Field order is what parseSave reads: sound, vibrate, unlocked track, three best times
        // and two best scores, each followed by '/'. The defaults give
        // true/false/0/100980/100980/100980/0/0/, which is 38 characters.
        String data = new StringBuffer().append(this.soundOn).append("/").append(this.vibrateOn).append("/").append(this.maxTrackUnlocked).append("/").append(this.bestLapTimes[0]).append("/").append(this.bestLapTimes[1]).append("/").append(this.bestLapTimes[2]).append("/").append(this.bestScores[0]).append("/").append(this.bestScores[1]).append("/").toString();
        // pad the record to a fixed length
        for (int j = data.length(); j < 40; ++j) {
            // Adds one '*' per missing character, so the default record gains two. A string
            // already 40 or longer is neither padded nor cut.
            data = new StringBuffer().append(data).append("*").toString();
        }
        return data;
    }
    
    /**
     * Clears per-race state before buildSectors. trackLength has to be zeroed here because
     * buildSectors adds run lengths onto it.
     */
    private void resetRace() {
        this.stepped = false;
        this.collisionFlag = false;
        this.sparkFrames = 0;
        this.lateralOffset = 0;
        this.targetLateral = 0;
        this.roadOffset = 0;
        this.steerState = 0;
        this.speedAccum = 0;
        this.speed = 0;
        this.checkpointIndex = 0;
        this.trackLength = 0;
        this.flashDirection = 0;
        this.flashTimer = 0;
        this.tickCounter = 0;
        this.frameTicks = 0;
        this.lapTicks = 0;
        // Track 0 starts with 22 + 20 = 42 seconds.
        this.timeLeft = (byte)(RaceGame.timerStep[this.trackIndex] + 20);
        this.lapNumber = 1;
        this.trackPosition = 0;
        this.bestFinalLapTicks = 100980;
        this.lapScores = new int[] { 0, 0 };
    }
    
    private void buildTrack() {
        // carCount keeps its current value for track 0.
        if (this.trackIndex == 1) {
            this.carCount = 12;
        }
        else if (this.trackIndex == 2) {
            this.carCount = 15;
        }
        this.unusedBytes = new byte[this.carCount];
        this.carType = new byte[this.carCount];
        this.carModel = new byte[this.carCount];
        this.carTrackPos = new int[this.carCount];
        this.carSpeeds = new int[this.carCount];
        this.carOffsets = new int[this.carCount];
        this.carProgress = new int[this.carCount];
        this.carScreenX = new int[this.carCount];
        // Needs trackLength from buildSectors, since the % below would throw with a length of 0.
        for (int i = 0; i < this.carCount; ++i) {
            this.carModel[i] = (byte)this.randomInt(2);
            this.carType[i] = (byte)this.randomInt(2);
            // Car i starts near trackLength / (i + 1) plus 0 to 300 units. With trackLength 2000,
            // car 0 lands in 0 to 300 after the wrap, car 1 near 1000 and car 3 near 500.
            this.carTrackPos[i] = (this.trackLength / (i + 1) + this.randomInt(300)) % this.trackLength;
            this.carOffsets[i] = -150 + (i % 5 + 1) * 48;
            // randomInt is inclusive, so speeds run from 400 to 800.
            this.carSpeeds[i] = 400 + this.randomInt(400);
        }
    }
    
    private void buildSectors() {
        int pos = 0;
        int sectorIdx = 0;
        int slopeIndex = 0;
        int[] curveRuns = null;
        int[] sectorMarks = null;
        int[] slopeRuns = null;
        // curveRuns: pairs of (curvature, length); sectorMarks: pairs of (segment, offset);
        // slopeRuns: quadruples of (segment, slope, start, length)
        if (this.trackIndex == 0) {
            curveRuns = new int[] { 0, 80, 1, 10, 0, 30, -1, 30, 0, 40, 1, 20, 0, 20, 1, 20, 0, 50, 1, 20, 0, 40, -1, 15, 0, 10, -1, 10, 0, 15, 1, 10, 0, 10, -1, 10, 0, 50, -2, 15, 0, 100, 1, 15, 0, 20, -1, 15, 0, 20, -1, 15, 0, 20, 1, 10, 0, 30, 2, 15, 0, 10, -1, 10, 0, 60, 1, 10, 0, 50, 2, 15, 0, 20, 1, 10, 0, 15, 1, 15, 0, 8, -2, 15, 0, 50, -1, 22, 0, 25, -1, 22, 0, 20, -1, 25, 0, 30, -1, 12, 0, 10, 1, 10, 0, 10, 1, 15, 0, 12, 2, 15, 0, 70, 0, 30 };
            sectorMarks = new int[] { 9, 50, 10, 0, 24, 20, 24, 50 };
            slopeRuns = new int[] { 2, -3, 10, 20, 3, 2, 30, 30, 5, -1, 0, 10, 8, 2, 0, 30, 10, 2, 20, 10, 11, -3, 0, 50, 13, -2, 10, 30, 14, 2, 20, 20, 16, 1, 10, 20, 17, -2, 0, 50, 18, -2, 30, 40, 19, -1, 60, 80, 24, 1, 0, 30, 25, 1, 10, 30, 26, -2, 10, 20, 30, 2, 10, 30 };
        }
        else {
            curveRuns = new int[] { 0, 20, 2, 30, 0, 20, 1, 20, 0, 40, -1, 40, 0, 10, 2, 20, 0, 10, 1, 20, 0, 50, -3, 10, 0, 60, -1, 15, 0, 20, 2, 15, 0, 10, 1, 40, 0, 10, -2, 10, 0, 40, 1, 30, 0, 50, 1, 10, 0, 10, -1, 10, 0, 30, 3, 10, 0, 20, 2, 10, 0, 50, -1, 70, 0, 20, 1, 20, 0, 20, 1, 20, 0, 20, -1, 20, 0, 20, 1, 10 };
            sectorMarks = new int[] { 9, 0, 10, 0, 11, 0, 12, 0 };
            slopeRuns = new int[] { 5, -3, 0, 50, 7, 2, 0, 30, 8, -2, 10, 40, 14, 1, 10, 40, 16, -2, 20, 80 };
        }
        // sectorMarks holds two ints per mark, so eight ints give four marks. stepRace and drawRoad
        // read them as (start, end) pairs, stepping j by 2 and reading j + 1, so the mark count
        // must stay even.
        this.sectorStarts = new int[sectorMarks.length / 2];
        // Odd i walks the run lengths, and i / 4 groups two runs, so mark segment s first matches
        // at i = 4s + 1, which is run entry 2s. The recorded start is the length through that run
        // plus the mark's offset. The run is then taken back out and i stepped back, so the same
        // run is added again and tested against the next mark.
        for (int i = 1; i < curveRuns.length; i += 2) {
            boolean remove = false;
            this.trackLength += curveRuns[i];
            // sectorIdx advances only on a match, so marks must be listed in run order. Two marks
            // on one segment, such as track 0's two marks on segment 24, both match on the
            // re-added run. A mark whose segment is passed without matching leaves its start and
            // every later start at 0.
            if (sectorIdx * 2 < sectorMarks.length && i / 4 == sectorMarks[sectorIdx * 2]) {
                this.sectorStarts[sectorIdx] = this.trackLength + sectorMarks[sectorIdx * 2 + 1];
                ++sectorIdx;
                remove = true;
            }
            if (remove) {
                this.trackLength -= curveRuns[i];
                i -= 2;
            }
        }
        // New byte arrays start at zero, so units outside any slope run stay flat.
        this.curvature = new byte[this.trackLength];
        this.slope = new byte[this.trackLength];
        for (int i = 0; i < curveRuns.length; i += 2) {
            // slopeRuns are matched by the same i / 4 grouping, but here i is even (0 and 2 give
            // 0). A run starts at pos, the first unit of this entry, plus its start field. Start
            // plus length must stay below trackLength, or the write runs past the array.
            if (slopeIndex * 4 < slopeRuns.length && slopeRuns[slopeIndex * 4] == i / 4) {
                for (int mark = pos + slopeRuns[slopeIndex * 4 + 2]; mark < pos + slopeRuns[slopeIndex * 4 + 2] + slopeRuns[slopeIndex * 4 + 3]; ++mark) {
                    this.slope[mark] = (byte)slopeRuns[slopeIndex * 4 + 1];
                }
                ++slopeIndex;
                i -= 2;
            }
            else {
                // Writes the entry's curvature value into the next curveRuns[i + 1] units. The
                // lengths are the same ones summed above, so pos ends exactly at trackLength.
                for (int j = 0; j < curveRuns[i + 1]; ++j) {
                    this.curvature[pos++] = (byte)curveRuns[i];
                }
            }
        }
        this.checkpoints = new int[4];
        // Divides before multiplying: trackLength 2001 gives 500, 1000 and 1500. The last entry,
        // 0, is met when a lap wraps trackPosition to 0.
        for (int i = 0; i < 3; ++i) {
            this.checkpoints[i] = this.trackLength / 4 * (i + 1);
        }
        this.checkpoints[3] = 0;
    }
    
    private void initStorage() {
        this.sound = new Feedback();
        this.recordStore = new StringStore("N60_EN_RoadRacerExtremeBronze");
        this.initSaveRecord();
    }
    
    @Override
    public void update() {
        // Screens 0, 1 and 4 move on after a frameTicks delay, screens 5 and 15 fall through to
        // the race step, and every other screen only counts ticks.
        switch (this.screen) {
            case 0: {
                // The title stays for frameTicks 0 to 51, so it moves on during the 53rd update.
                if (this.frameTicks > 51) {
                    this.showIntro();
                }
                ++this.frameTicks;
                return;
            }
            case 1: {
                // Moves to the main menu on the third update, unless a key press already did it
                // through keyPressed.
                if (this.frameTicks > 1) {
                    if (this.soundOn && this.sound != null) {
                        this.sound.stopSound();
                    }
                    this.showMainMenu();
                }
                ++this.frameTicks;
                return;
            }
            case 4: {
                if (this.frameTicks > 51) {
                    this.startRacing();
                }
                ++this.frameTicks;
                return;
            }
            case 5: {
                break;
            }
            case 15: {
                // During a spin, spinY rises by a shrinking spinRiseSpeed and then falls back.
                // Once it passes the resting row of the car sprite, racing resumes from speed 0.
                // With spinRiseSpeed 10 this takes about 20 ticks.
                if (this.spinY <= 208 - RaceGame.carSprites[1][0].bottom) {
                    this.steerTowardTarget();
                    break;
                }
                // Landing ends the spin: speed restarts from 0, the screen returns to 5, and this
                // same update still runs stepRace below.
                this.speed = 0;
                this.startRacing();
                break;
            }
            default: {
                ++this.frameTicks;
                return;
            }
        }
        // Runs on screen 5 and during the spin alike, so opponents, the timer, the lateral clamp
        // and the checks for contact keep working while the car spins.
        this.stepRace();
        ++this.lapTicks;
        if (this.lapTicks > 100980) {
            this.lapTicks = 100980;
        }
        ++this.frameTicks;
    }
    
    private void stepRace() {
        // Cleared at the start of every tick; any contact below sets it for drawPlayerCar's shake
        // and for the cue reset at the end.
        this.collisionFlag = false;
        // Half widths in lateralOffset units: 180 is the road edge and 280 the clamp. The crash
        // test below uses 180 + 50.
        final int roadHalfScreen = 280;
        final int roadHalfPixels = 180;
        boolean sectionMiddle = false;
        boolean sectionEnd = false;
        // Looks ten units ahead for sector marks. The flags are overwritten on every match, so the
        // last matching unit in scan order decides. sectionMiddle covers a pair's interior with a
        // 10-unit margin at each end; sectionEnd covers only the exact end mark.
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < this.sectorStarts.length; j += 2) {
                if (this.trackPosition + i == this.sectorStarts[j]) {
                    sectionMiddle = false;
                    sectionEnd = false;
                }
                else if (this.trackPosition + i >= this.sectorStarts[j] + 10 && this.trackPosition + i <= this.sectorStarts[j + 1] - 10) {
                    sectionMiddle = true;
                    sectionEnd = false;
                }
                else if (this.trackPosition + i == this.sectorStarts[j + 1]) {
                    sectionMiddle = false;
                    sectionEnd = true;
                }
            }
        }
        // steerLeft moves steerState to 1 and then 2, and lowers targetLateral while the relative
        // heading is above -50; steerRight mirrors this upward to +50. Java's % gives 0 for -3 %
        // 3, so the extra step works on both sides of zero. Car 1, step 3, turning from 0 goes -1,
        // -2, -4, -5, -7: four units every three ticks.
        if (this.steerLeft) {
            if (this.steerState == 1 || this.steerState == 2) {
                this.steerState = 2;
            }
            else {
                this.steerState = 1;
            }
            if (this.targetLateral - this.roadOffset > -50) {
                --this.targetLateral;
                if (this.targetLateral % this.steerSteps[this.selectedCar] == 0) {
                    --this.targetLateral;
                }
            }
        }
        else if (this.steerRight) {
            if (this.steerState == 3 || this.steerState == 4) {
                this.steerState = 4;
            }
            else {
                this.steerState = 3;
            }
            if (this.targetLateral - this.roadOffset < 50) {
                ++this.targetLateral;
                if (this.targetLateral % this.steerSteps[this.selectedCar] == 0) {
                    ++this.targetLateral;
                }
            }
        }
        else if (this.steerState == 4) {
            this.steerState = 3;
        }
        else if (this.steerState == 2) {
            this.steerState = 1;
        }
        else {
            this.steerState = 0;
        }
        // accelerateHeld and either steer key raise speed, while brakeHeld lowers it by 50 a tick.
        // Any rise starts from at least 200, and the gain shrinks as speed grows. Car 0 at 200
        // gains 1500 / 300 + 5 = 10 and at 900 gains 6; speedCaps stops it at 1000.
        if (this.accelerateHeld || this.steerLeft || this.steerRight) {
            if (this.speed < 200) {
                this.speed = 200;
            }
            this.speed += this.maxSpeeds[this.selectedCar] / (this.speed + 100) + 5;
            if (this.speed > this.speedCaps[this.selectedCar]) {
                this.speed = this.speedCaps[this.selectedCar];
            }
        }
        else if (this.brakeHeld) {
            this.speed -= 50;
        }
        // Clamped here because the coasting drag divides by speed + 1, which would be 0 at speed
        // -1.
        if (this.speed < 0) {
            this.speed = 0;
        }
        // Coasting drag: speed 1000 loses 6 a tick and speed 100 loses 69. Keys that steer also
        // count as driving, so the steering drag always follows a gain: car 0 at 500 gains 7 and
        // loses 6, and car 2 at 930 loses 5300 / 1030 + 5 = 10.
        if (this.coasting) {
            this.speed -= 7000 / (this.speed + 1);
        }
        else if (this.steerLeft || this.steerRight) {
            if (this.speed > 800) {
                this.speed -= (this.maxSpeeds[this.selectedCar] + 300) / (this.speed + 100) + 5;
            }
            else {
                this.speed -= 1000 / (this.speed + 100) + 5;
            }
        }
        // Opponents move every tick whatever the player does. Speed is clamped again afterwards
        // because the drag above can take it below 0.
        this.advanceCars();
        if (this.speed < 0) {
            this.speed = 0;
        }
        // Off the road and still heading outward, the player gains no track units, although
        // speedAccum still drains at the usual rate.
        boolean onRoad = true;
        if (this.lateralOffset > roadHalfPixels && this.targetLateral - this.roadOffset > 0) {
            onRoad = false;
        }
        else if (this.lateralOffset < -roadHalfPixels && this.targetLateral - this.roadOffset < 0) {
            onRoad = false;
        }
        this.speedAccum += this.speed;
        this.stepped = false;
        // Takes at most one unit per tick, since no speedCaps entry is above 1000. The lateral,
        // lap, checkpoint and curve updates below run only on ticks that reach 1000.
        if (this.speedAccum >= 1000) {
            this.speedAccum -= 1000;
            if (onRoad) {
                ++this.trackPosition;
                this.stepped = true;
            }
            // While steering, the full relative heading is applied per unit. Without steering it
            // is scaled by speed / 1300, so a heading of 10 at speed 650 moves 5.
            if (this.steerLeft || this.steerRight) {
                this.lateralOffset += this.targetLateral - this.roadOffset;
            }
            else {
                this.lateralOffset += (this.targetLateral - this.roadOffset) * this.speed / 1300;
            }
            // Cue six starts when steerLeft is held above speed 600 while the relative heading is
            // still above 5, or in the mirror case with steerRight below -5. The state check stops
            // it from restarting on every unit, and once neither case holds a playing cue six
            // gives way to cue zero and is stopped.
            if (this.steerLeft && this.speed > 600 && this.targetLateral - this.roadOffset > 5) {
                if (this.soundOn && this.sound != null && this.sound.state != 6) {
                    this.sound.stopSound();
                    this.sound.playCueSix();
                }
            }
            else if (this.steerRight && this.speed > 600 && this.targetLateral - this.roadOffset < -5) {
                if (this.soundOn && this.sound != null && this.sound.state != 6) {
                    this.sound.stopSound();
                    this.sound.playCueSix();
                }
            }
            else if (this.sound != null && this.sound.state == 6) {
                this.sound.playCueZero();
                this.sound.stopSound();
            }
            // Reaching trackLength completes a lap. lapTicks is the lap's own tick count. It
            // is reset after laps one and two and kept after the third for the finish screens.
            if (this.trackPosition + 1 > this.trackLength) {
                this.trackPosition = 0;
                this.lapDurations[this.lapNumber - 1] = this.lapTicks;
                ++this.lapNumber;
                // A lap of 1700 ticks adds 100980 - 1700 = 99280.
                if (this.trackIndex < 2) {
                    this.lapScores[this.trackIndex] += 100980 - this.lapTicks;
                }
                if (this.lapNumber > 3) {
                    // Track 2 unlocks nothing further, and finishing an earlier track never lowers
                    // maxTrackUnlocked.
                    if (this.trackIndex != 2 && this.trackIndex >= this.maxTrackUnlocked) {
                        this.maxTrackUnlocked = (byte)(this.trackIndex + 1);
                    }
                    // Only the final lap's tick count feeds bestFinalLapTicks and the saved best
                    // time.
                    if (this.lapTicks < this.bestFinalLapTicks) {
                        this.bestFinalLapTicks = this.lapTicks;
                    }
                    if (this.bestFinalLapTicks < this.bestLapTimes[this.trackIndex]) {
                        this.bestLapTimes[this.trackIndex] = this.bestFinalLapTicks;
                    }
                    // Compares both tracks, although this race can only have changed the current
                    // track's score.
                    for (int i = 0; i < 2; ++i) {
                        if (this.lapScores[i] > this.bestScores[i]) {
                            this.bestScores[i] = this.lapScores[i];
                        }
                    }
                    // The record is saved before finishRace switches to screen 6.
                    this.saveRecord();
                    if (this.soundOn && this.sound != null) {
                        this.sound.stopSound();
                        this.sound.playCueFour();
                    }
                    // finishRace moves trackPosition to 1 and sets screen 6, so the checkpoint
                    // test below skips this unit.
                    this.finishRace();
                }
                else {
                    this.lapTicks = 0;
                }
            }
            // Only the next checkpoint in order is tested, and never on screen 6 or 7. At the lap
            // wrap trackPosition is 0, which matches the last entry. Each hit adds timerStep
            // seconds, 22 on track 0, and starts the banner through sparkFrames.
            if (this.screen != 6 && this.screen != 7 && this.checkpoints[this.checkpointIndex] == this.trackPosition) {
                ++this.sparkFrames;
                ++this.checkpointIndex;
                if (this.checkpointIndex >= this.checkpoints.length) {
                    this.checkpointIndex = 0;
                }
                if (this.soundOn && this.sound != null) {
                    this.sound.playCueZero();
                }
                this.timeLeft += RaceGame.timerStep[this.trackIndex];
            }
            // Reads the unit one ahead, so roadOffset leads the car by one unit. On a curvature-1
            // stretch without steering, the relative heading falls by 1 per unit.
            this.roadOffset += this.curvature[(this.trackPosition + 1) % this.trackLength];
            // Keeps lateralOffset within ±280, so drifting off the road has a limit.
            if (this.lateralOffset > roadHalfScreen) {
                this.lateralOffset = roadHalfScreen;
            }
            else if (this.lateralOffset < -roadHalfScreen) {
                this.lateralOffset = -roadHalfScreen;
            }
            if (this.lateralOffset > roadHalfScreen) {
                this.lateralOffset = roadHalfScreen;
            }
            else if (this.lateralOffset < -roadHalfScreen) {
                this.lateralOffset = -roadHalfScreen;
            }
            // Compares units 9 and 10 ahead, the far end of drawRoad's view. A warning fires when
            // the far unit enters a stronger curve than the near one: near 0 and far -1 gives -1,
            // near -1 and far -2 gives -2, and near -2 and far -3 gives none. The sharper test
            // runs first, so 0 straight to -2 gives -2.
            final int nearTrackPos = (this.trackPosition + 9) % this.trackLength;
            final int farTrackPos = (this.trackPosition + 10) % this.trackLength;
            if (onRoad) {
                if (this.curvature[farTrackPos] <= -2 && this.curvature[nearTrackPos] > -2) {
                    this.flashDirection = -2;
                    this.flashTimer = 1;
                }
                else if (this.curvature[farTrackPos] < 0 && this.curvature[nearTrackPos] >= 0) {
                    this.flashDirection = -1;
                    this.flashTimer = 1;
                }
                else if (this.curvature[farTrackPos] >= 2 && this.curvature[nearTrackPos] < 2) {
                    this.flashDirection = 2;
                    this.flashTimer = 1;
                }
                else if (this.curvature[farTrackPos] > 0 && this.curvature[nearTrackPos] <= 0) {
                    this.flashDirection = 1;
                    this.flashTimer = 1;
                }
            }
        }
        // 17 ticks make one timer second, the same 17 the lap displays divide by.
        ++this.tickCounter;
        // The cap is applied every tick, so checkpoint bonuses cannot carry the timer past 99.
        if (this.timeLeft > 99) {
            this.timeLeft = 99;
        }
        if (this.tickCounter >= 17) {
            this.tickCounter = 0;
            --this.timeLeft;
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }
        }
        // Tests only opponents exactly one unit ahead, comparing the player, centered at x 88,
        // with each car's carScreenX from the last drawRoad. Both widths are reduced by 3. The
        // player's width always comes from row 1, frame 0.
        for (int i = 0; i < this.carCount; ++i) {
            if (this.carTrackPos[i] == this.trackPosition + 1 && GraphicsUtil.collides(88, RaceGame.carSprites[1][0].right - 3, this.carScreenX[i], RaceGame.carSprites[this.carType[i]][0].right - 3)) {
                this.collisionFlag = true;
                // A closing speed over 300 starts a crash. Any hit also drops a faster player to
                // 100 below the car's speed, floored at 0, so hitting a car doing 500 leaves the
                // player at 400.
                if (this.speed - this.carSpeeds[i] > 300) {
                    this.crashCar();
                }
                if (this.sound != null && this.soundOn && this.sound.state != 5) {
                    this.sound.playCueFive();
                }
                if (this.sound != null && this.vibrateOn) {
                    this.sound.vibrate();
                }
                if (this.speed > this.carSpeeds[i]) {
                    this.speed = this.carSpeeds[i] - 100;
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                }
            }
        }
        // Beyond 230 above speed 330 gives contact feedback and, when a section interior or end is
        // within the scan above, a crash. The check below also applies, since 230 is already past
        // 180.
        if ((this.lateralOffset > roadHalfPixels + 50 || this.lateralOffset < -roadHalfPixels - 50) && this.speed > 330) {
            this.collisionFlag = true;
            if (this.sound != null && this.soundOn && this.sound.state != 5) {
                this.sound.playCueFive();
            }
            if (this.sound != null && this.vibrateOn) {
                this.sound.vibrate();
            }
            if (sectionMiddle || sectionEnd) {
                this.crashCar();
            }
        }
        // Off the road above speed 300, the car loses speed / 20 a tick, so 900 loses 45.
        if ((this.lateralOffset > roadHalfPixels || this.lateralOffset < -roadHalfPixels) && this.speed > 300) {
            this.collisionFlag = true;
            this.speed -= this.speed / 20;
            if (this.sound != null && this.soundOn && this.sound.state != 5) {
                this.sound.playCueFive();
            }
            if (this.sound != null && this.vibrateOn) {
                this.sound.vibrate();
            }
        }
        // Setting state 5 back to -1 on a tick without contact lets the next contact play cue five
        // again; while contact goes on, the checks above keep it from restarting.
        if (!this.collisionFlag && this.sound.state == 5) {
            this.sound.state = -1;
        }
    }
    
    /**
     * Uses the same fixed-point scheme as the player: speed 600 moves an opponent 3 units in 5
     * ticks. Positions wrap to 0 at trackLength.
     */
    private void advanceCars() {
        for (int i = 0; i < this.carCount; ++i) {
            this.carProgress[i] += this.carSpeeds[i];
            if (this.carProgress[i] >= 1000) {
                this.carProgress[i] -= 1000;
                ++this.carTrackPos[i];
                if (this.carTrackPos[i] + 1 > this.trackLength) {
                    this.carTrackPos[i] = 0;
                }
            }
        }
    }
    
    @Override
    public void keyPressed(final int key) {
        // Handling depends on the screen; screens 0, 4 and 15 have no case and ignore presses. The
        // same codes mean different things on different screens: 54 lowers selectedCar here but
        // steers with steerRight while racing.
        switch (this.screen) {
            case 1: {
                // Any key skips straight to the main menu.
                if (this.soundOn && this.sound != null) {
                    this.sound.stopSound();
                }
                this.showMainMenu();
                break;
            }
            case 2: {
                switch (key) {
                    case -7: {
                        this.showTrackSelect();
                        break;
                    }
                    case -6:
                    case -5:
                    // startGame builds the race and opens the start banner on screen 4.
                    case 53: {
                        this.startGame();
                        break;
                    }
                    case -4:
                    case 54: {
                        --this.selectedCar;
                        if (this.selectedCar < 0) {
                            this.selectedCar = 2;
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        ++this.selectedCar;
                        if (this.selectedCar > 2) {
                            this.selectedCar = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (key) {
                    case -7: {
                        this.showMainMenu();
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Confirm does nothing on a locked track, which drawTrackSelect marks as
                        // locked.
                        if (this.trackIndex <= this.maxTrackUnlocked) {
                            this.showCarSelect();
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        // Cycles only tracks 0 and 1.
                        ++this.trackIndex;
                        if (this.trackIndex > 1) {
                            this.trackIndex = 0;
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        --this.trackIndex;
                        if (this.trackIndex < 0) {
                            this.trackIndex = 1;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (key) {
                    case -7:
                    case -6: {
                        this.showPauseMenu();
                        break;
                    }
                    case -4:
                    case 54: {
                        // Pressing a steering key releases the other one and stops coasting; the
                        // flag stays set until keyReleased clears it.
                        this.steerLeft = false;
                        this.coasting = false;
                        this.steerRight = true;
                        break;
                    }
                    case -3:
                    case 52: {
                        this.steerRight = false;
                        this.coasting = false;
                        this.steerLeft = true;
                        break;
                    }
                    case -2:
                    case 56: {
                        this.coasting = false;
                        this.accelerateHeld = false;
                        this.brakeHeld = true;
                        break;
                    }
                    case -1:
                    case 50:
                    case 53: {
                        this.brakeHeld = false;
                        this.coasting = false;
                        this.accelerateHeld = true;
                        this.coasting = false;
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        // The finish screen leads to the lap results.
                        this.showResults();
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        if (this.soundOn && this.sound != null) {
                            this.sound.stopSound();
                            this.sound.playCueOne();
                        }
                        this.showMainMenu();
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (key) {
                    case -7: {
                        // Back and item 0 both resume the same race without resetting it.
                        this.startRacing();
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        if (this.submenuIndex == 0) {
                            this.startRacing();
                            break;
                        }
                        if (this.submenuIndex == 1) {
                            // showSettings records screen 8 as returnScreen, so leaving settings
                            // comes back to this menu.
                            this.showSettings();
                            break;
                        }
                        if (this.submenuIndex == 2) {
                            this.showMainMenu();
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        ++this.submenuIndex;
                        if (this.submenuIndex > 2) {
                            this.submenuIndex = 0;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        --this.submenuIndex;
                        if (this.submenuIndex < 0) {
                            this.submenuIndex = 2;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (key) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (this.menuIndex) {
                            case 0: {
                                this.showTrackSelect();
                                break;
                            }
                            case 1: {
                                this.showBestScores();
                                break;
                            }
                            case 2: {
                                this.showSettings();
                                break;
                            }
                            case 3: {
                                this.showInstructions();
                                break;
                            }
                            case 4: {
                                this.showAbout();
                                break;
                            }
                            case 5: {
                                if (this.soundOn && this.sound != null) {
                                    this.sound.stopSound();
                                }
                                // Item 5 stops the host loop after stopping the sound.
                                this.host.stop();
                                break;
                            }
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        ++this.menuIndex;
                        // Wraps across all six entries of mainMenuItems.
                        if (this.menuIndex >= RaceGame.mainMenuItems.length) {
                            this.menuIndex = 0;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = (byte)(RaceGame.mainMenuItems.length - 1);
                        }
                        break;
                    }
                }
                break;
            }
            case 10:
            case 11:
            case 13: {
                switch (key) {
                    case -7: {
                        this.showMainMenu();
                        break;
                    }
                    case -2:
                    case 56: {
                        // Scrolls only when the last drawText reported more text in that
                        // direction.
                        if ((this.textResult & 0x2) == 0x2) {
                            ++this.scrollOffset;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if ((this.textResult & 0x1) == 0x1) {
                            --this.scrollOffset;
                        }
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (key) {
                    case -7:
                    case 53: {
                        // Leaving settings writes the record, so a toggle is kept across restarts.
                        this.saveRecord();
                        if (this.returnScreen == 8) {
                            this.showPauseMenu();
                            break;
                        }
                        this.showMainMenu();
                        break;
                    }
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case 52:
                    case 54: {
                        // canToggle picks the option: true flips soundOn, false flips vibrateOn.
                        if (this.canToggle) {
                            this.soundOn = !this.soundOn;
                            break;
                        }
                        this.vibrateOn = !this.vibrateOn;
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (key) {
                    case -7:
                    case -6:
                    case -5: {
                        this.showTrackSelect();
                        break;
                    }
                }
                break;
            }
        }
        this.lastKey = key;
    }
    
    @Override
    public void keyReleased(final int key) {
        // Clears the released key's flag on every screen, using the racing key groups; 53 clears
        // only accelerateHeld.
        switch (key) {
            case -4:
            case 54: {
                this.steerRight = false;
                break;
            }
            case -3:
            case 52: {
                this.steerLeft = false;
                break;
            }
            case -2:
            case 56: {
                this.brakeHeld = false;
                break;
            }
            case -1:
            case 50:
            case 53: {
                this.accelerateHeld = false;
                break;
            }
        }
        // Coasting begins only when no driving flag is left, so letting go of one of two held keys
        // keeps the car driven.
        if (!this.coasting && !this.steerLeft && !this.steerRight && !this.accelerateHeld && !this.brakeHeld) {
            this.coasting = true;
        }
    }
    
    /**
     * Returns 0 to maxv inclusive: the remainder of nextInt by maxv + 1 lies strictly between
     * -(maxv + 1) and maxv + 1, and its sign is dropped, so randomInt(2) gives 0, 1 or 2. The
     * generator is seeded from the clock on first use.
     */
    private int randomInt(final int maxv) {
        if (this.random == null) {
            this.random = new Random(System.currentTimeMillis());
        }
        int val = this.random.nextInt() % (maxv + 1);
        if (val < 0) {
            val = -val;
        }
        return val;
    }
    
    /**
     * Draws the lap clock's minutes and seconds from digit strip image 5. Each glyph gets its own
     * clip window, and the strip is shifted left by the glyph's offset in digitXOffsets so the
     * glyph lands in that window; entries 10 and 11 are separator glyphs. 1234 ticks is 72
     * seconds, shown as minutes 01 and seconds 12.
     */
    private void drawStatusHud(final ScreenGraphics g) {
        final int[] digits = new int[3];
        final byte[] digitXOffsets = { 0, 10, 18, 28, 38, 50, 60, 70, 80, 90, 105, 119 };
        final byte[] digitWidths = { 10, 8, 10, 10, 12, 10, 10, 10, 10, 10, 10, 5 };
        // Repaints image 2 only over x 0 to 61; drawSpeedometer has already painted the rest, so
        // the hundredths it drew at x 62 and 72 survive.
        GraphicsUtil.clipRect(g, 0, 0, 62, 22);
        g.drawImage(2, 0, 0);
        GraphicsUtil.clipRect(g, 0, 5, 5, 9);
        g.drawImage(19, 0, 5);
        final int seconds = this.lapTicks / 17 % 60;
        final int minutes = this.lapTicks / 17 / 60;
        digits[0] = minutes % 10;
        digits[1] = minutes / 10 % 10;
        GraphicsUtil.clipRect(g, 7, 3, digitWidths[digits[1]], 15);
        g.drawImage(5, 7 - digitXOffsets[digits[1]], -38);
        GraphicsUtil.clipRect(g, 17, 3, digitWidths[digits[0]], 15);
        g.drawImage(5, 17 - digitXOffsets[digits[0]], -38);
        GraphicsUtil.clipRect(g, 27, 3, digitWidths[11], 15);
        g.drawImage(5, 27 - digitXOffsets[11], -38);
        digits[0] = seconds % 10;
        digits[1] = seconds / 10 % 10;
        GraphicsUtil.clipRect(g, 32, 3, digitWidths[digits[1]], 15);
        g.drawImage(5, 32 - digitXOffsets[digits[1]], -38);
        GraphicsUtil.clipRect(g, 42, 3, digitWidths[digits[0]], 15);
        g.drawImage(5, 42 - digitXOffsets[digits[0]], -38);
        GraphicsUtil.clipRect(g, 52, 3, digitWidths[10], 15);
        g.drawImage(5, 52 - digitXOffsets[10], -38);
    }
    
    private void drawTitle(final ScreenGraphics g) {
        final int w = this.host.getGraphics().getImageWidth(20);
        final int h = this.host.getGraphics().getImageHeight(20);
        // Centers image 20 on (88, 104), the middle of the 176 by 208 screen.
        final int x = 88 - w / 2;
        final int y = 104 - h / 2;
        GraphicsUtil.clipRect(g, x, y, w, h);
        g.drawImage(20, x, y);
    }
    
    /**
     * Draws the right part of the header, the lap indicator, needle, speed digits, timer, curve
     * warning and checkpoint banner, then the hundredths, the lap clock via drawStatusHud, the
     * finished lap times and the progress bar. It also advances flashTimer and sparkFrames, so
     * those count renders, not ticks.
     */
    private void drawSpeedometer(final ScreenGraphics g) {
        GraphicsUtil.clipRect(g, 62, 0, 176, 26);
        g.drawImage(2, 0, 0);
        final byte[] digitXOffsets = { 2, 24, 40, 57 };
        final byte[] digitWidths = { 18, 14, 15, 16 };
        GraphicsUtil.clipRect(g, 138, 6, digitWidths[0], 10);
        g.drawImage(5, 138 - digitXOffsets[0], -17);
        // Glyph 0 is always drawn at x 138; the glyph at 161 is 1, 2 or 3 by lapNumber, and 3
        // stays once the race ends at lap 4.
        if (this.lapNumber == 1) {
            GraphicsUtil.clipRect(g, 161, 6, digitWidths[1], 10);
            g.drawImage(5, 161 - digitXOffsets[1], -17);
        }
        else if (this.lapNumber == 2) {
            GraphicsUtil.clipRect(g, 161, 6, digitWidths[2], 10);
            g.drawImage(5, 161 - digitXOffsets[2], -17);
        }
        else {
            GraphicsUtil.clipRect(g, 161, 6, digitWidths[3], 10);
            g.drawImage(5, 161 - digitXOffsets[3], -17);
        }
        GraphicsUtil.clipRect(g, 144, 166, 32, 42);
        g.drawImage(4, 144, 166);
        g.setColor(11141120);
        GraphicsUtil.clipRect(g, 0, 0, 176, 208);
        // The needle runs from (160, 182) in one of six fixed directions, one per band of 150,
        // going from lower left through straight up to the right. Speed 500 falls in the 450 to
        // 599 band and draws straight up to (160, 170).
        final int radius = 8;
        // speedometer needle
        if (this.speed < 150) {
            g.drawLine(160, 182, 160 - radius, 182 + radius);
        }
        else if (this.speed < 300) {
            g.drawLine(160, 182, 148, 182);
        }
        else if (this.speed < 450) {
            g.drawLine(160, 182, 160 - radius, 182 - radius);
        }
        else if (this.speed < 600) {
            g.drawLine(160, 182, 160, 170);
        }
        else if (this.speed < 750) {
            g.drawLine(160, 182, 160 + radius, 182 - radius);
        }
        else {
            g.drawLine(160, 182, 172, 182);
        }
        // Shows speed * 233 / 1000, so car 0's cap of 1000 reads 233, car 1's 900 reads 209 and
        // car 2's 930 reads 216. At the cap, randomInt(1) adds 0 or 1 so the reading flickers.
        int speedUnits = this.speed * 233 / 1000;
        if (this.speed == this.speedCaps[this.selectedCar]) {
            speedUnits += this.randomInt(1);
        }
        final int[] digits = new int[3];
        digits[0] = speedUnits % 10;
        digits[1] = speedUnits / 10 % 10;
        digits[2] = speedUnits / 100 % 10;
        GraphicsUtil.clipRect(g, 148, 192, 7, 9);
        // Glyphs in this part of image 5 are 8 pixels apart, so digit d is drawn at x - 8 * d
        // inside a 7-pixel clip.
        g.drawImage(5, 148 - digits[2] * 8, 192);
        GraphicsUtil.clipRect(g, 155, 192, 7, 9);
        g.drawImage(5, 155 - digits[1] * 8, 192);
        GraphicsUtil.clipRect(g, 162, 192, 7, 9);
        g.drawImage(5, 162 - digits[0] * 8, 192);
        // Under 5 seconds the timer shows only on blinkOn frames when lapTicks is not a
        // multiple of timeLeft + 1.
        if (this.timeLeft == 0 || this.timeLeft >= 5 || this.lapTicks % (this.timeLeft + 1) != 0) {
            digits[0] = this.timeLeft % 10;
            digits[1] = this.timeLeft / 10 % 10;
            final byte[] digitXOffsets2 = { 0, 10, 18, 28, 38, 50, 60, 70, 80, 90, 105, 119 };
            final byte[] digitWidths2 = { 10, 8, 10, 10, 12, 10, 10, 10, 10, 10, 10, 5 };
            if (this.timeLeft >= 5 || (this.timeLeft < 5 && this.blinkOn)) {
                GraphicsUtil.clipRect(g, 76, 24, digitWidths2[digits[1]], 15);
                g.drawImage(5, 76 - digitXOffsets2[digits[1]], -17);
                GraphicsUtil.clipRect(g, 88, 24, digitWidths2[digits[0]], 15);
                g.drawImage(5, 88 - digitXOffsets2[digits[0]], -17);
            }
        }
        // The arrow shows while flashTimer is 1 to 16. stepRace sets it to 1, each call here
        // raises it by one, and it rests at 17.
        if (this.flashTimer > 0 && this.flashTimer < 17) {
            // The negative directions reuse the same image mirrored with FLIP_HORIZONTAL.
            if (this.flashDirection == -2) {
                GraphicsUtil.clipRect(g, 78, 45, 21, 21);
                g.drawImageWithFlags(8, 249, 38, DirectGraphics.FLIP_HORIZONTAL);
            }
            else if (this.flashDirection == -1) {
                GraphicsUtil.clipRect(g, 78, 45, 21, 21);
                g.drawImageWithFlags(8, 228, 38, DirectGraphics.FLIP_HORIZONTAL);
            }
            else if (this.flashDirection == 1) {
                GraphicsUtil.clipRect(g, 78, 45, 21, 21);
                g.drawImage(8, -51, 38);
            }
            else if (this.flashDirection == 2) {
                GraphicsUtil.clipRect(g, 78, 45, 21, 21);
                g.drawImage(8, -72, 38);
            }
            ++this.flashTimer;
        }
        // Counts calls from 1 and is cleared after 17; the banner shows only on blinkOn frames, so
        // it flashes.
        if (this.sparkFrames != 0) {
            ++this.sparkFrames;
            if (this.sparkFrames > 17) {
                this.sparkFrames = 0;
            }
            if (this.blinkOn) {
                GraphicsUtil.clipRect(g, 54, 66, 68, 10);
                g.drawImage(7, 54, 66);
            }
        }
        // Hundredths at 17 ticks per second: 1234 ticks gives 123400 / 17 = 7258, shown as 58.
        final int hundredths = this.lapTicks * 100 / 17 % 100;
        final byte[] digitXOffsets3 = { 0, 10, 18, 28, 38, 50, 60, 70, 80, 90, 105, 119 };
        final byte[] digitWidths3 = { 10, 8, 10, 10, 12, 10, 10, 10, 10, 10, 10, 5 };
        digits[0] = hundredths % 10;
        digits[1] = hundredths / 10 % 10;
        GraphicsUtil.clipRect(g, 62, 3, digitWidths3[digits[1]], 15);
        g.drawImage(5, 62 - digitXOffsets3[digits[1]], -38);
        GraphicsUtil.clipRect(g, 72, 3, digitWidths3[digits[0]], 15);
        g.drawImage(5, 72 - digitXOffsets3[digits[0]], -38);
        this.drawStatusHud(g);
        this.needsRedraw = false;
        // Shows only finished laps: lapNumber 2 shows lap 1, and 3 or more shows laps 1 and 2, so
        // the third lap's time appears only on the lap results screen.
        for (int i = 1; i < ((this.lapNumber <= 3) ? this.lapNumber : 3); ++i) {
            this.drawLapTimes(g, i);
        }
        this.drawProgressBar(g);
    }
    
    /**
     * The bar's height of 119 less the marker's 5 leaves 114 rows of travel. The marker climbs
     * from y 140 toward 26 as trackPosition grows, and a fill of len - 1 rows reaches down to row
     * 143. Halfway round, len is 57 and the marker sits at 83.
     */
    private void drawProgressBar(final ScreenGraphics g) {
        final Bounds bar = RaceGame.progressBar;
        final int maxLen = RaceGame.progressBar.bottom - RaceGame.progressMarker.bottom;
        int x = 3;
        GraphicsUtil.drawFrame(g, (short)25, x, 26, bar);
        final Bounds marker = RaceGame.progressMarker;
        final int len = this.trackPosition * maxLen / this.trackLength;
        GraphicsUtil.drawFrame(g, (short)26, x, 26 + maxLen - len, marker);
        final int fillWidth = 3;
        final int fillHeight = len - 1;
        ++x;
        final int fillY = 143 - fillHeight + 1;
        g.setColor(-8613);
        GraphicsUtil.clipRect(g, x, fillY, fillWidth, fillHeight);
        g.fillRect(x, fillY, fillWidth, fillHeight);
    }
    
    /**
     * The lap argument is 1-based and is turned into an index; rows are 12 pixels apart. It uses a
     * smaller digit row of image 5 at offsetY - 33 with its own offsets and widths. The translate
     * to (120, 30) is undone at the end, so later drawing keeps its coordinates.
     */
    private void drawLapTimes(final ScreenGraphics g, int i) {
        --i;
        final int offsetY = 12 * i;
        final int[] digits = new int[2];
        final int hundredths = this.lapDurations[i] * 100 / 17 % 100;
        final int seconds = this.lapDurations[i] / 17 % 60;
        final int minutes = this.lapDurations[i] / 17 / 60;
        final byte[] digitXOffsets = { 2, 9, 14, 21, 28, 35, 42, 49, 56, 63, 70, 74 };
        final byte[] digitWidths = { 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5 };
        g.translate(120, 30);
        digits[0] = minutes % 10;
        digits[1] = minutes / 10 % 10;
        g.setClip(0, offsetY, digitWidths[digits[1]], 7);
        g.drawImage(5, 0 - digitXOffsets[digits[1]], offsetY - 33);
        g.setClip(6, offsetY, digitWidths[digits[0]], 7);
        g.drawImage(5, 6 - digitXOffsets[digits[0]], offsetY - 33);
        g.setClip(12, offsetY, digitWidths[10], 7);
        g.drawImage(5, 12 - digitXOffsets[10], offsetY - 33);
        digits[0] = seconds % 10;
        digits[1] = seconds / 10 % 10;
        g.setClip(15, offsetY, digitWidths[digits[1]], 7);
        g.drawImage(5, 15 - digitXOffsets[digits[1]], offsetY - 33);
        g.setClip(21, offsetY, digitWidths[digits[0]], 7);
        g.drawImage(5, 21 - digitXOffsets[digits[0]], offsetY - 33);
        g.setClip(27, offsetY, digitWidths[11], 7);
        g.drawImage(5, 27 - digitXOffsets[11], offsetY - 33);
        digits[0] = hundredths % 10;
        digits[1] = hundredths / 10 % 10;
        g.setClip(32, offsetY, digitWidths[digits[1]], 7);
        g.drawImage(5, 32 - digitXOffsets[digits[1]], offsetY - 33);
        g.setClip(38, offsetY, digitWidths[digits[0]], 7);
        g.drawImage(5, 38 - digitXOffsets[digits[0]], offsetY - 33);
        g.translate(-120, -30);
    }
    
    @Override
    public void render(final ScreenGraphics g) {
        // Switches on the same screen field as update. Screens 5 and 15 also check timeLeft here,
        // so running out of time is found while rendering and moves to screen 7 after this frame
        // is drawn.
        switch (this.screen) {
            case 0: {
                this.drawTitle(g);
                break;
            }
            case 1: {
                GraphicsUtil.clipRect(g, 0, 0, 176, 208);
                g.drawImage(21, 0, 0);
                break;
            }
            case 2: {
                this.drawCarSelect(g);
                break;
            }
            case 3: {
                this.drawTrackSelect(g);
                break;
            }
            case 4: {
                this.drawSplash(g);
                break;
            }
            case 5:
            case 15: {
                this.drawRoad(g);
                if (this.timeLeft <= 0) {
                    if (this.soundOn && this.sound != null) {
                        this.sound.stopSound();
                        this.sound.playCueThree();
                    }
                    this.screen = 7;
                }
                break;
            }
            case 6: {
                this.drawFinish(g);
                break;
            }
            case 7: {
                this.drawEndBanner(g);
                break;
            }
            case 8: {
                this.drawPauseMenu(g);
                break;
            }
            case 9: {
                this.drawMainMenu(g);
                break;
            }
            case 10: {
                this.drawInstructions(g);
                break;
            }
            case 11: {
                this.drawAbout(g);
                break;
            }
            case 12: {
                this.drawSettings(g);
                break;
            }
            case 13: {
                this.drawBestTimes(g);
                break;
            }
            case 14: {
                this.drawLapResults(g);
                break;
            }
        }
    }
    
    private void drawLapResults(final ScreenGraphics g) {
        this.clearScreen(g);
        // Each time is minutes ' seconds '' hundredths, with seconds and hundredths padded to two
        // digits: 1234 ticks prints 1'12''58 and 1020 ticks prints 1'00''00.
        final String times = new StringBuffer().append(this.lapDurations[0] / 17 / 60).append("'").append(this.lapDurations[0] / 17 % 60 < 10 ? "0" : "")
                .append(this.lapDurations[0] / 17 % 60).append("''").append(this.lapDurations[0] * 100 / 17 % 100 < 10 ? "0" : "")
                .append(this.lapDurations[0] * 100 / 17 % 100).append("\n\n").append(this.lapDurations[1] / 17 / 60).append("'")
                .append(this.lapDurations[1] / 17 % 60 < 10 ? "0" : "").append(this.lapDurations[1] / 17 % 60).append("''")
                .append(this.lapDurations[1] * 100 / 17 % 100 < 10 ? "0" : "").append(this.lapDurations[1] * 100 / 17 % 100).append("\n\n")
                .append(this.lapDurations[2] / 17 / 60).append("'").append(this.lapDurations[2] / 17 % 60 < 10 ? "0" : "").append(this.lapDurations[2] / 17 % 60)
                .append("''").append(this.lapDurations[2] * 100 / 17 % 100 < 10 ? "0" : "").append(this.lapDurations[2] * 100 / 17 % 100).toString();
        // Adds the three lap tick counts before formatting, so the total is rounded once and not
        // per lap.
        final int total = this.lapDurations[0] + this.lapDurations[1] + this.lapDurations[2];
        final String totals = new StringBuffer().append("total time\n").append(total / 17 / 60).append("'")
                .append(total / 17 % 60 < 10 ? "0" : "").append(total / 17 % 60)
                .append("''").append(total * 100 / 17 % 100 < 10 ? "0" : "")
                .append(total * 100 / 17 % 100).append(" \n\n").append("total score").append("\n")
                .append(this.lapScores[this.trackIndex]).toString();
        this.drawHeader(g, "lap time");
        this.textRenderer.drawWrappedText(g, times, 20, 39, 0, 20, 118, 38, 108, 0);
        this.textRenderer.drawWrappedText(g, totals, 20, 110, 0, 20, 176, 38, 208, 0);
        this.drawFooter(g, null, "back");
    }
    
    private void drawBestTimes(final ScreenGraphics g) {
        this.clearScreen(g);
        // Covers tracks 0 and 1 only. A best time still at 100980 prints as 99'00''00.
        final String text = new StringBuffer().append("track 1\n   best time\n      ").append(this.bestLapTimes[0] / 17 / 60).append("'")
                .append(this.bestLapTimes[0] / 17 % 60 < 10 ? "0" : "").append(this.bestLapTimes[0] / 17 % 60).append("''")
                .append(this.bestLapTimes[0] * 100 / 17 % 100 < 10 ? "0" : "").append(this.bestLapTimes[0] * 100 / 17 % 100).append("\n   ")
                .append("high score").append("\n      ").append(this.bestScores[0]).append("\n\n").append("track").append(" 2\n   ")
                .append("best time").append("\n      ").append(this.bestLapTimes[1] / 17 / 60).append("'")
                .append(this.bestLapTimes[1] / 17 % 60 < 10 ? "0" : "").append(this.bestLapTimes[1] / 17 % 60).append("''")
                .append(this.bestLapTimes[1] * 100 / 17 % 100 < 10 ? "0" : "").append(this.bestLapTimes[1] * 100 / 17 % 100).append("\n   ")
                .append("high score").append("\n      ").append(this.bestScores[1]).toString();
        this.drawHeader(g, "high scores");
        // drawText also refreshes textResult, which decides whether the scroll keys move this
        // text.
        this.drawText(g, text);
        this.drawFooter(g, null, "back");
    }
    
    private void drawText(final ScreenGraphics g, final String text) {
        final int x = 14;
        final int y = 39;
        this.textResult = this.textRenderer.drawWrappedText(g, text, x, y, this.scrollOffset, x, 176 - 14, y, 208 - 30, 0);
        // bit 0: more text above, bit 1: more text below
        if ((this.textResult & 1) == 1) {
            GraphicsUtil.drawFrame(g, (short)24, 84, 34, RaceGame.scrollUpSprite);
        }
        if ((this.textResult & 2) == 2) {
            GraphicsUtil.drawFrame(g, (short)24, 84, 183, RaceGame.scrollDownSprite);
        }
    }
    
    /**
     * Draws the header art, then a black lower half with the selection frame, both side arrows,
     * the track name and its badge. A track above maxTrackUnlocked shows 'locked' in place of the
     * hint strip at the bottom.
     */
    private void drawTrackSelect(final ScreenGraphics g) {
        GraphicsUtil.clipRect(g, 0, 0, this.screenWidth(), 93);
        g.drawImage(0, 0, -15);
        GraphicsUtil.clipRect(g, 95, 55, 46, 28);
        g.drawImage(9, 94, 55);
        GraphicsUtil.clipRect(g, 127, 55, 46, 28);
        g.drawImage(9, 78, 55);
        GraphicsUtil.drawFrame(g, (short)22, 2, 2, RaceGame.carShadowSprite);
        GraphicsUtil.drawFrame(g, (short)23, 2, 19, RaceGame.headerBar);
        g.setColor(0);
        GraphicsUtil.clipRect(g, 0, 90, this.screenWidth(), this.screenHeight());
        g.fillRect(0, 90, this.screenWidth(), this.screenHeight());
        GraphicsUtil.clipRect(g, this.screenWidth() / 2 - 53, 125, 107, 60);
        g.drawImage(15, this.screenWidth() / 2 - 53, 125);
        GraphicsUtil.clipRect(g, 11, 143, 14, 19);
        g.drawImage(8, 9, 134);
        GraphicsUtil.clipRect(g, 150, 143, 14, 19);
        g.drawImage(8, 134, 134);
        GraphicsUtil.clipRect(g, 0, 85, 176, 22);
        g.drawImage(8, 0, 40);
        // Joins 'track' and trackIndex + 1 with no space between them.
        this.textRenderer.drawWrappedText(g, new StringBuffer().append("track").append(this.trackIndex + 1).toString(), 88, 110, 0, 0, 176, 0, 208, 1);
        // trackBadges has two entries, matching the two tracks this screen cycles through.
        final Bounds badge = RaceGame.trackBadges[this.trackIndex];
        GraphicsUtil.drawFrame(g, (short)17, GraphicsUtil.centerOffset(176, badge.right), 155 - badge.bottom / 2, badge);
        if (this.trackIndex > this.maxTrackUnlocked) {
            if (this.textRenderer != null) {
                this.textRenderer.drawWrappedText(g, "locked", this.screenWidth() / 2, 150, 0, 0, 176, 0, 208, 1);
            }
        }
        else {
            GraphicsUtil.clipRect(g, 0, this.screenHeight() - 13, this.screenWidth(), 13);
            g.drawImage(8, -1, this.screenHeight() - 13 - 31);
        }
    }
    
    private void drawPauseMenu(final ScreenGraphics g) {
        this.clearScreen(g);
        this.textRenderer.drawWrappedText(g, "pause", 88, 18, 0, 0, 176, 0, 188, 1);
        final int width = 90;
        final int height = 11;
        final int x = (176 - width) / 2;
        final int y = 44;
        final int tY = 1;
        GraphicsUtil.clipRect(g, x, y + height * this.submenuIndex, x + width, y + height + tY + height * this.submenuIndex);
        for (int i = 0; i < RaceGame.pauseMenuItems.length; ++i) {
            String out = RaceGame.pauseMenuItems[i];
            // Marks the selected item with '>' and trailing spaces.
            if (i == this.submenuIndex) {
                out = new StringBuffer().append(">").append(out).append("  ").toString();
            }
            this.textRenderer.drawWrappedText(g, out, 88, y + tY + i * height, 0, 0, 176, 0, 208, 1);
        }
        this.drawFooter(g, "select", "back");
    }
    
    private void drawSettings(final ScreenGraphics g) {
        this.clearScreen(g);
        this.drawHeader(g, "settings");
        String out = "sound on";
        if (!this.soundOn) {
            out = "sound off";
        }
        if (this.canToggle) {
            out = new StringBuffer().append(">").append(out).append("  ").toString();
        }
        // Computes x from measureText, so the line, '>' marker included, is centered across the
        // 176-pixel width.
        final int x = (176 - this.textRenderer.measureText(out)) / 2;
        this.textRenderer.drawWrappedText(g, out, x, 94, 0, 0, 176, 0, 208, 0);
        this.drawFooter(g, "select", "confirm");
    }
    
    private void drawHeader(final ScreenGraphics g, final String title) {
        final int tY = 18;
        this.textRenderer.drawWrappedText(g, title, 88, tY, 0, 0, 176, 0, 208, 1);
    }
    
    /**
     * Soft-key labels on row 196: the left one at x 2, the right one at x 174 with last argument
     * 2. A null label is skipped; an empty one is still passed on.
     */
    private void drawFooter(final ScreenGraphics g, final String left, final String right) {
        final int unit = 2;
        final int sum = 12;
        if (left != null) {
            this.textRenderer.drawWrappedText(g, left, unit, 208 - sum, 0, 0, 176, 0, 208, 0);
        }
        if (right != null) {
            this.textRenderer.drawWrappedText(g, right, 176 - unit, 208 - sum, 0, 0, 176, 0, 208, 2);
        }
    }
    
    private void drawAbout(final ScreenGraphics g) {
        this.clearScreen(g);
        this.drawHeader(g, "about");
        this.drawText(g, "examplesoft\nroad racer extreme silver level\nv. 1.2.3\n\nprogram by examplesoft.\nexamplesoft 2004.\nall rights reserved.");
        this.drawFooter(g, null, "back");
    }
    
    private int screenWidth() {
        return 176;
    }
    
    private int screenHeight() {
        return 208;
    }
    
    private void clearScreen(final ScreenGraphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
    }
    
    private void drawInstructions(final ScreenGraphics g) {
        this.clearScreen(g);
        this.drawHeader(g, "instructions");
        this.drawText(g, "accelerate, steer and brake wisely to pass all the challenging bends and opponents.\n\n2 / 5 / up \n  accelerate\n\n4 / left \n  turn left\n\n6 / right \n  turn right\n\n8 / down \n  brake\n\nleft / right softkey \n  pause");
        this.drawFooter(g, null, "back");
    }
    
    /**
     * Shows only the current menu item, with the up and down arrow sprites centered above and
     * below it, each 3 pixels clear of the text line.
     */
    private void drawMainMenu(final ScreenGraphics g) {
        GraphicsUtil.clipRect(g, 0, 0, this.screenWidth(), this.screenHeight());
        g.drawImage(21, 0, 0);
        final int x = 88;
        final int y = 155;
        GraphicsUtil.clipRect(g, 0, 0, 176, 208);
        this.textRenderer.drawWrappedText(g, RaceGame.mainMenuItems[this.menuIndex], x, y, 0, 0, 176, 0, 208, 1);
        final Bounds sprite = RaceGame.scrollUpSprite;
        final int x2 = GraphicsUtil.centerOffset(176, sprite.right);
        GraphicsUtil.drawFrame(g, (short)24, x2, y - 3 - sprite.bottom, sprite);
        final Bounds downSprite = RaceGame.scrollDownSprite;
        GraphicsUtil.drawFrame(g, (short)24, x2, y + 3 + this.textRenderer.getLineHeight(), downSprite);
        this.drawFooter(g, "select", "");
    }
    
    private void drawCarSelect(final ScreenGraphics g) {
        // Draws a black lower area, header image 14, the selection frame and arrows, then the
        // rating bars, the chosen car and the bottom hint strip.
        g.setColor(0);
        GraphicsUtil.clipRect(g, 0, 0, this.screenWidth(), this.screenHeight());
        g.fillRect(0, 90, this.screenWidth(), this.screenHeight());
        GraphicsUtil.clipRect(g, 0, 0, this.screenWidth(), 90);
        g.drawImage(14, 0, 0);
        GraphicsUtil.clipRect(g, this.screenWidth() / 2 - 53, 105, 107, 60);
        g.drawImage(15, this.screenWidth() / 2 - 53, 105);
        GraphicsUtil.clipRect(g, 11, 123, 14, 19);
        g.drawImage(8, 9, 114);
        GraphicsUtil.clipRect(g, 150, 123, 14, 19);
        g.drawImage(8, 134, 114);
        GraphicsUtil.clipRect(g, 45, 170, 10, 13);
        g.drawImage(16, 45, 170);
        // two bars showing the selected car's performance
        if (this.selectedCar == 0) {
            // Each car shifts image 12 by a different amount, so a different part of it falls in
            // each 84-pixel clip.
            GraphicsUtil.clipRect(g, 55, 170, 84, 4);
            g.drawImage(12, 55, 170);
            GraphicsUtil.clipRect(g, 55, 178, 84, 4);
            g.drawImage(12, -29, 178);
        }
        else if (this.selectedCar == 1) {
            GraphicsUtil.clipRect(g, 55, 170, 84, 4);
            g.drawImage(12, -29, 170);
            GraphicsUtil.clipRect(g, 55, 178, 84, 4);
            g.drawImage(12, -197, 178);
        }
        else {
            GraphicsUtil.clipRect(g, 55, 170, 84, 4);
            g.drawImage(12, -113, 170);
            GraphicsUtil.clipRect(g, 55, 178, 84, 4);
            g.drawImage(12, 55, 178);
        }
        // Image 13 holds the three cars side by side, and selectedCar picks one third.
        final int frameWidth = this.host.getGraphics().getImageWidth(13) / 3;
        final int frameHeight = this.host.getGraphics().getImageHeight(13);
        GraphicsUtil.drawFrame(g, (short)13, GraphicsUtil.centerOffset(176, frameWidth), 110, new Bounds(this.selectedCar * frameWidth, 0, frameWidth, frameHeight));
        GraphicsUtil.clipRect(g, 0, this.screenHeight() - 13, this.screenWidth(), 13);
        g.drawImage(8, -1, this.screenHeight() - 13 - 31);
    }
    
    private void drawFinish(final ScreenGraphics g) {
        // Redraws the road only while frameTicks is below 10, counted from 0 by finishRace; images
        // 18 and 11 are drawn on every call.
        if (this.frameTicks < 10) {
            this.drawRoad(g);
        }
        GraphicsUtil.clipRect(g, this.screenWidth() / 2 - 71, 110, 142, 56);
        g.drawImage(18, this.screenWidth() / 2 - 71, 110);
        GraphicsUtil.clipRect(g, this.screenWidth() / 2 - 55, 70, 110, 29);
        g.drawImage(11, this.screenWidth() / 2 - 55, -35);
    }
    
    private void drawEndBanner(final ScreenGraphics g) {
        final Bounds sprite = RaceGame.endBannerSprite;
        GraphicsUtil.drawFrame(g, (short)11, GraphicsUtil.centerOffset(176, sprite.right), GraphicsUtil.centerOffset(208, sprite.bottom), sprite);
    }
    
    private void drawSplash(final ScreenGraphics g) {
        this.drawRoad(g);
        Bounds sprite;
        // The banner switches to its second frame after 30 ticks; update starts racing once
        // frameTicks passes 51.
        if (this.frameTicks > 30) {
            sprite = RaceGame.splashSpriteLate;
        }
        else {
            sprite = RaceGame.splashSprite;
        }
        GraphicsUtil.drawFrame(g, (short)11, GraphicsUtil.centerOffset(176, sprite.right), GraphicsUtil.centerOffset(208, sprite.bottom), sprite);
    }
    
    private void drawRoad(final ScreenGraphics g) {
        int turnStart = 0;
        int sectionMiddle = 0;
        int sectionEnd = 0;
        int markerPending = 0;
        final int[] carBaseX = new int[this.carCount];
        int markerLeftX = 0;
        int markerRightX = 0;
        int markerY = 0;
        int markerDepth = 0;
        int gateLeftX = 0;
        int gateRightX = 0;
        int gateY = 0;
        int gateHeight = 0;
        final int[] roadXs = new int[4];
        final int[] roadYs = new int[4];
        final int[] edgeXs = new int[4];
        // The vanishing point starts at the screen center, (88, 104).
        int centerX = this.screenWidth() / 2;
        int centerY = this.screenHeight() / 2;
        int sumDy = 0;
        int scale = this.perspectiveScale / 11 + 5;
        // Fills rows 0 to 149 in one color and 150 to 207 in another, clipped to start at row 22
        // below the header.
        g.setColor(-15165972);
        GraphicsUtil.clipRect(g, 0, 22, 176, 208);
        g.fillRect(0, 0, 176, 150);
        g.setColor(6136772);
        g.fillRect(0, 150, 176, 58);
        // Starts from minus the relative heading, so turning shifts the whole road sideways.
        int sumDx = 0 - (this.targetLateral - this.roadOffset);
        // accumulate curvature and slope up to the horizon
        for (int i = 1; i < 11; ++i) {
            // Each unit ahead adds its curvature to sumDx, and from the second unit on centerX
            // moves by the running sum, so a steady bend curves ever faster toward the horizon.
            // Slope moves centerY by about sumDy / 15.
            scale = this.perspectiveScale / i + 5;
            sumDx += this.curvature[(this.trackPosition + i) % this.trackLength];
            sumDy += this.slope[(this.trackPosition + i) % this.trackLength];
            if (i != 1) {
                centerX = (centerX * 1 + sumDx) / 1;
                centerY = (centerY * 15 + sumDy) / 15;
            }
        }
        // roadX starts from the shifted center less lateralOffset, with sumDx taken back out
        // because each corner below adds its own sumDx.
        int roadX = ((centerX - this.lateralOffset) * 1 - sumDx) / 1;
        int roadY = this.screenHeight() / 2;
        // These hold the corners of the last edge drawn. They start at the depth-10 edge, scale
        // 16, and each pass of the segment loop moves them one depth nearer.
        int nearLeftX = roadX - scale * 2 + sumDx;
        int nearRightX = roadX + scale * 2 + sumDx;
        int nearLeftY = roadY + scale + sumDy;
        int nearRightY = roadY + scale + sumDy;
        int nearEdgeLeftX = roadX - scale * 2 * 12 / 10 + sumDx;
        int nearEdgeRightX = roadX + scale * 2 * 12 / 10 + sumDx;
        // Corners of the edge one depth farther than the current one, used to place opponents
        // between two edges.
        int prevLeftX = nearLeftX;
        int prevRightX = nearRightX;
        int prevY = nearLeftY;
        final int bottomY = nearLeftY;
        int horizon = bottomY;
        int scanDy = sumDy;
        int scanDx = sumDx;
        int scanY = roadY;
        int scanX = roadX;
        int scanBottom = nearLeftY;
        int scanLeftX = nearLeftX;
        int scanRightX = nearRightX;
        int bannerX = 0;
        int gateDepth = 0;
        // This loop walks the same 10 units without drawing, to find the horizon row and any
        // section gates, so the background can be chosen before any segment is painted.
        boolean findHorizon = true;
        // scan from near to far to find the horizon and sector gates
        for (int depth = 10; depth > 0; --depth) {
            scanDx -= this.curvature[(this.trackPosition + depth) % this.trackLength];
            scanDy -= this.slope[(this.trackPosition + depth) % this.trackLength];
            final int segScale = this.perspectiveScale / depth + 5;
            final int segY = scanY + segScale + scanDy;
            // horizon takes the first scanned edge row, working in from depth 10, whose next
            // nearer edge lies at or below it; on flat road that is the starting edge.
            if (findHorizon && segY >= scanBottom) {
                horizon = scanBottom;
                findHorizon = false;
            }
            // Mirrors stepRace's section test: an exact start sets turnStart and an exact end sets
            // sectionEnd, each recording the scanned edge as the gate rectangle, and the interior
            // from 10 units past the start to 10 units before the end sets sectionMiddle.
            for (int j = 0; j < this.sectorStarts.length; j += 2) {
                if (this.trackPosition + depth == this.sectorStarts[j]) {
                    turnStart = 1;
                    gateLeftX = scanLeftX;
                    gateRightX = scanRightX;
                    gateY = scanBottom;
                    gateHeight = segScale;
                    gateDepth = depth;
                }
                else if (this.trackPosition + depth >= this.sectorStarts[j] + 10 && this.trackPosition + depth <= this.sectorStarts[j + 1] - 10) {
                    sectionMiddle = 1;
                }
                else if (this.trackPosition + depth == this.sectorStarts[j + 1]) {
                    sectionEnd = 1;
                    gateLeftX = scanLeftX;
                    gateRightX = scanRightX;
                    gateY = scanBottom;
                    gateHeight = segScale;
                    gateDepth = depth;
                }
            }
            scanBottom = segY;
            scanLeftX = scanX - segScale * 2 * 12 / 10 + scanDx;
            scanRightX = scanX + segScale * 2 * 12 / 10 + scanDx;
            scanX = (scanX * 1 - scanDx) / 1;
            scanY = (scanY * 15 - scanDy) / 15;
        }
        // Inside a section the whole view takes the section color, and image 10 is drawn as a
        // banner 6 pixels right of the far left road edge, only when its top is above the horizon
        // row.
        if (sectionMiddle != 0) {
            g.setColor(-12445166);
            GraphicsUtil.clipRect(g, 0, 22, this.screenWidth(), this.screenHeight());
            g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
            bannerX = nearEdgeLeftX - 7;
            g.setColor(16777215);
            GraphicsUtil.clipRect(g, bannerX + 13, nearLeftY - 19, 67, 19);
            if (nearLeftY - 19 < horizon) {
                g.drawImage(10, bannerX - 1 + 13, nearLeftY - 19 - 1);
            }
        }
        else {
            // At a section end the view takes the section color and only the gate rectangle shows
            // the ground color. A gate wholly past the right edge gets an empty clip, so the
            // scenery drawn below appears only through the gate or not at all.
            if (sectionEnd != 0) {
                g.setColor(-12445166);
                GraphicsUtil.clipRect(g, 0, 22, this.screenWidth(), this.screenHeight());
                g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                if (gateLeftX > 176) {
                    GraphicsUtil.clipRect(g, 0, 0, 0, 0);
                }
                else {
                    GraphicsUtil.clipRect(g, gateLeftX, gateY - gateHeight, gateRightX - gateLeftX, gateHeight);
                    g.setColor(6136772);
                    g.fillRect(0, 150, 176, 58);
                }
            }
            else {
                GraphicsUtil.clipRect(g, 0, 22, this.screenWidth(), this.screenHeight());
            }
            // Scenery strip image 0 scrolls against targetLateral. The offset is wrapped into 0 to
            // the strip width and the image is drawn twice to cover the seam: with a 176-pixel
            // strip and targetLateral 30, the copies land at x 146 and -30.
            int offsetX = -this.targetLateral;
            final int strip = this.host.getGraphics().getImageWidth(0);
            final int edge = this.host.getGraphics().getImageHeight(0);
            for (; offsetX > strip; offsetX -= strip) {}
            for (; offsetX < 0; offsetX += strip) {}
            g.drawImage(0, offsetX, bottomY - edge);
            g.drawImage(0, offsetX - strip, bottomY - edge);
            g.drawImage(1, 0, horizon);
        }
        int prevScale = this.perspectiveScale / 11 + 5;
        final int[] polyXs = new int[4];
        final int[] polyYs = new int[4];
        // The gate's face is filled as a rectangle before any segment; without a gate the polygon
        // arrays stay all zero.
        if (turnStart != 0) {
            polyXs[0] = gateLeftX;
            polyXs[1] = gateLeftX;
            polyXs[2] = gateRightX;
            polyXs[3] = gateRightX;
            polyYs[0] = gateY;
            polyYs[1] = gateY - gateHeight;
            polyYs[2] = gateY - gateHeight;
            polyYs[3] = gateY;
        }
        g.setColor(-12445166);
        g.fillPolygon(polyXs, polyYs);
        // draw segments from far to near
        for (int depth = 10; depth > 0; --depth) {
            // Takes back this unit's curvature and slope as the loop comes nearer, the reverse of
            // the sums built above.
            sumDx -= this.curvature[(this.trackPosition + depth) % this.trackLength];
            sumDy -= this.slope[(this.trackPosition + depth) % this.trackLength];
            final int segScale = this.perspectiveScale / depth + 5;
            // Quad from the last edge (entries 0 and 3) to this depth's edge (entries 1 and 2);
            // edgeXs is the same quad 1.2 times as wide.
            roadXs[0] = nearLeftX;
            roadXs[1] = roadX - segScale * 2 + sumDx;
            roadXs[2] = roadX + segScale * 2 + sumDx;
            roadXs[3] = nearRightX;
            roadYs[0] = nearLeftY;
            roadYs[1] = roadY + segScale + sumDy;
            roadYs[2] = roadY + segScale + sumDy;
            roadYs[3] = nearRightY;
            edgeXs[0] = nearEdgeLeftX;
            edgeXs[1] = roadX - segScale * 2 * 12 / 10 + sumDx;
            edgeXs[2] = roadX + segScale * 2 * 12 / 10 + sumDx;
            edgeXs[3] = nearEdgeRightX;
            boolean visible = false;
            // A segment whose near edge is not below the previous one is hidden behind a crest,
            // and hidden segments draw nothing, opponents included.
            if (roadYs[1] >= roadYs[0]) {
                visible = true;
                // Past a section end, segments show only through the gate rectangle.
                if (sectionEnd != 0 && depth > gateDepth) {
                    GraphicsUtil.clipRect(g, gateLeftX, gateY - gateHeight, gateRightX - gateLeftX, gateHeight);
                }
                else {
                    GraphicsUtil.clipRect(g, 0, 0, this.screenWidth(), this.screenHeight());
                }
                // The wide quad goes down first and the road quad over it. The body palettes hold
                // one color per depth, so only the road stripes alternate, and flipFrame swaps
                // their parity on each stepped tick so the stripes pass beneath the car.
                GraphicsUtil.fillGradientSpan(g, edgeXs, 0, roadYs, 0, 4, (depth % 2 == (this.flipFrame ? 0 : 1)) ? this.bodyColorEven[depth] : this.bodyColorOdd[depth]);
                GraphicsUtil.fillGradientSpan(g, roadXs, 0, roadYs, 0, 4, (depth % 2 == (this.flipFrame ? 0 : 1)) ? this.trimColorEven[depth] : this.trimColorOdd[depth]);
                // Every 15th unit outside sections gets roadside barriers, provided it is no
                // farther than any gate. The edge positions are saved here and drawn by the
                // opponent loop below at this same depth, before any car.
                if (sectionMiddle == 0 && sectionEnd == 0 && (this.trackPosition + depth) % 15 == 0 && (turnStart == 0 || depth <= gateDepth)) {
                    markerDepth = depth;
                    markerPending = 1;
                    markerLeftX = roadX - segScale * 2 * 12 / 10 + sumDx;
                    markerRightX = roadX + segScale * 2 * 12 / 10 + sumDx;
                    markerY = roadYs[1];
                }
                // Every 4th unit in or near a section gets side panels, each made of two
                // triangles: first a band offset 10 outward and widened by segScale / 15, then a
                // narrower band over it. A panel is skipped when its quad would invert, or unless
                // its outer x lies left of bannerX on the left side or right of bannerX + 74 on
                // the right.
                if ((sectionMiddle != 0 || sectionEnd != 0 && depth < gateDepth || turnStart != 0 && depth > gateDepth) && (this.trackPosition + depth) % 4 == 0) {
                    polyXs[0] = edgeXs[1] - segScale / 15 - 10;
                    polyXs[1] = edgeXs[1] - segScale / 15 - 10;
                    polyXs[2] = edgeXs[0] + segScale / 15 - 10;
                    polyXs[3] = edgeXs[0] + segScale / 15 - 10;
                    polyYs[0] = roadYs[1] - segScale * 12 / 10 - segScale / 15;
                    polyYs[1] = roadYs[1] - segScale + segScale / 15;
                    polyYs[2] = roadYs[0] - prevScale + segScale / 15;
                    polyYs[3] = roadYs[0] - prevScale * 12 / 10 - segScale / 15;
                    if (polyXs[1] < polyXs[2] && polyXs[3] < bannerX) {
                        g.setColor(-24318);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 0, 1, 3);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 3, 1, 2);
                    }
                    polyXs[0] = edgeXs[2] + segScale / 15 + 10;
                    polyXs[1] = edgeXs[2] + segScale / 15 + 10;
                    polyXs[2] = edgeXs[3] - segScale / 15 + 10;
                    polyXs[3] = edgeXs[3] - segScale / 15 + 10;
                    if (polyXs[1] > polyXs[2] && polyXs[3] > bannerX + 67 + 7) {
                        g.setColor(-24318);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 0, 1, 3);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 3, 1, 2);
                    }
                    polyXs[0] = edgeXs[1] - 10;
                    polyXs[1] = edgeXs[1] - 10;
                    polyXs[2] = edgeXs[0] - 10;
                    polyXs[3] = edgeXs[0] - 10;
                    polyYs[0] = roadYs[1] - segScale * 12 / 10;
                    polyYs[1] = roadYs[1] - segScale;
                    polyYs[2] = roadYs[0] - prevScale;
                    polyYs[3] = roadYs[0] - prevScale * 12 / 10;
                    if (polyXs[1] < polyXs[2] && polyXs[3] < bannerX) {
                        g.setColor(-256);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 0, 1, 3);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 3, 1, 2);
                    }
                    polyXs[0] = edgeXs[2] + 10;
                    polyXs[1] = edgeXs[2] + 10;
                    polyXs[2] = edgeXs[3] + 10;
                    polyXs[3] = edgeXs[3] + 10;
                    if (polyXs[1] > polyXs[2] && polyXs[3] > bannerX + 67 + 7) {
                        g.setColor(-256);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 0, 1, 3);
                        GraphicsUtil.fillTriangle(g, polyXs, polyYs, 3, 1, 2);
                    }
                }
            }
            // At the gate's depth, image 10 tiles cover the gate front in three clipped areas:
            // above the road span and in a column on each side of it, none starting above row 12.
            // Tiles step 71 pixels across and 52 down. Clearing turnStart keeps this to one pass.
            if (turnStart != 0 && depth == gateDepth) {
                this.needsRedraw = true;
                final int gateCenterX = (gateLeftX + gateRightX) / 2;
                if (gateLeftX < this.screenWidth()) {
                    GraphicsUtil.clipRect(g, gateLeftX, (gateY - gateHeight * 2 > 12) ? (gateY - gateHeight * 2) : 12, gateRightX - gateLeftX, gateHeight);
                    for (int col = -1; col >= -2; --col) {
                        for (int row = -1; row >= -2; --row) {
                            this.drawRoadMarker(g, col, row, gateCenterX, gateY, gateHeight);
                        }
                    }
                    for (int col = 0; col <= 1; ++col) {
                        for (int row = -1; row >= -2; --row) {
                            this.drawRoadMarker(g, col, row, gateCenterX, gateY, gateHeight);
                        }
                    }
                }
                if (gateLeftX - gateHeight < this.screenWidth()) {
                    GraphicsUtil.clipRect(g, gateLeftX - gateHeight, (gateY - gateHeight * 2 > 12) ? (gateY - gateHeight * 2) : 12, gateHeight, gateHeight * 2);
                    for (int col = -1; col >= -2; --col) {
                        for (int row = -1; row >= -3; --row) {
                            this.drawRoadMarker(g, col, row, gateCenterX, gateY, 0);
                        }
                    }
                }
                if (gateRightX < this.screenWidth()) {
                    GraphicsUtil.clipRect(g, gateRightX, (gateY - gateHeight * 2 > 12) ? (gateY - gateHeight * 2) : 12, gateHeight, gateHeight * 2);
                    for (int col = 0; col <= 1; ++col) {
                        for (int row = -1; row >= -3; --row) {
                            this.drawRoadMarker(g, col, row, gateCenterX, gateY, 0);
                        }
                    }
                }
                turnStart = 0;
            }
            // The opponent loop runs at every depth, and carScreenX is rewritten at each visible
            // one. After the loop it holds the position at the nearest visible depth, which
            // stepRace reads for its one-unit-ahead collision test.
            for (int i = 0; i < this.carCount; ++i) {
                if (visible) {
                    if (depth == markerDepth) {
                        if (markerPending != 0) {
                            int spriteIndex;
                            if (markerDepth > 6) {
                                spriteIndex = 1;
                            }
                            else {
                                spriteIndex = 0;
                            }
                            final Bounds barrierSprite = RaceGame.barrierSprites[spriteIndex];
                            markerLeftX -= barrierSprite.right;
                            markerY -= barrierSprite.bottom;
                            GraphicsUtil.drawFrame(g, (short)3, markerLeftX, markerY, barrierSprite);
                            GraphicsUtil.drawFrame(g, (short)3, markerRightX, markerY, barrierSprite);
                        }
                        markerPending = 0;
                    }
                    int trackPos = this.carTrackPos[i];
                    // Offsets each car by its progress minus the player's, so both move smoothly
                    // between units; a negative difference moves it back one unit. Progress 700
                    // against speedAccum 200 puts the car halfway from this edge toward the
                    // previous one.
                    int progress = this.carProgress[i] - this.speedAccum;
                    if (progress < 0) {
                        progress += 1000;
                        --trackPos;
                    }
                    final int yOffset = (prevY - roadYs[1]) * progress / 1000;
                    // Lane fraction (offset + 180) / 360: lane -102 sits 78/360 of the way across,
                    // so on a road from x 40 to 136 it lands at 60.
                    final int farX = roadXs[0] + (roadXs[3] - roadXs[0]) * (this.carOffsets[i] + 180) / 360;
                    final int leftDelta = (prevLeftX + (prevRightX - prevLeftX) * (this.carOffsets[i] + 180) / 360 - farX) * progress / 1000;
                    carBaseX[i] = roadXs[0] + (roadXs[3] - roadXs[0]) * (this.carOffsets[i] + 180) / 360;
                    this.carScreenX[i] = carBaseX[i] + leftDelta;
                    // Drawn only at the depth that matches its unit. The sprite gets smaller past
                    // depths 1 and 6, and cars on curved units use the turning frame, mirrored for
                    // positive curvature.
                    if (trackPos == (this.trackPosition + depth) % this.trackLength) {
                        int flip = 0;
                        int frame;
                        if (depth > 6) {
                            if (this.curvature[trackPos] > 0) {
                                frame = 6;
                                flip = 1;
                            }
                            else if (this.curvature[trackPos] < 0) {
                                frame = 6;
                                flip = 0;
                            }
                            else {
                                frame = 5;
                            }
                        }
                        else if (depth > 1) {
                            if (this.curvature[trackPos] > 0) {
                                frame = 4;
                                flip = 1;
                            }
                            else if (this.curvature[trackPos] < 0) {
                                frame = 4;
                                flip = 0;
                            }
                            else {
                                frame = 3;
                            }
                        }
                        else if (this.curvature[trackPos] > 0) {
                            frame = 1;
                            flip = 1;
                        }
                        else if (this.curvature[trackPos] < 0) {
                            frame = 1;
                            flip = 0;
                        }
                        else {
                            frame = 0;
                        }
                        final Bounds carSprite = RaceGame.carSprites[this.carType[i]][frame];
                        // Centers the sprite on carScreenX and stands its bottom on this edge,
                        // lowered by yOffset.
                        final int drawCarX = this.carScreenX[i] - carSprite.right / 2;
                        final int drawCarY = roadYs[1] - carSprite.bottom + yOffset;
                        if (flip != 0) {
                            GraphicsUtil.drawFrameFlipped(g, RaceGame.carFrames[this.carType[i]][this.carModel[i]], drawCarX, drawCarY, carSprite);
                        }
                        else {
                            GraphicsUtil.drawFrame(g, RaceGame.carFrames[this.carType[i]][this.carModel[i]], drawCarX, drawCarY, carSprite);
                        }
                    }
                }
            }
            // This edge becomes the previous one for the next, nearer depth.
            nearLeftX = roadXs[1];
            nearRightX = roadXs[2];
            nearLeftY = roadYs[1];
            nearRightY = roadYs[2];
            nearEdgeLeftX = edgeXs[1];
            nearEdgeRightX = edgeXs[2];
            // roadX steps by the remaining sumDx at each depth, tracing the bend back toward the
            // car.
            roadX = (roadX * 1 - sumDx) / 1;
            roadY = (roadY * 15 - sumDy) / 15;
            prevScale = segScale;
            prevLeftX = roadXs[0];
            prevRightX = roadXs[3];
            prevY = roadYs[1];
        }
        if (this.screen == 15) {
            this.drawCrashSpin(g);
        }
        else {
            this.drawPlayerCar(g);
            // Steering hint: image 6 shows 52 or 44 pixels on alternate blinkPhase frames,
            // mirrored at buttonX - 25 for steerRight and unmirrored at buttonX + 58 for
            // steerLeft.
            if (this.steerRight) {
                if (this.blinkPhase) {
                    GraphicsUtil.clipRect(g, this.buttonX - 25, this.screenHeight() - 16, 52, 16);
                    g.drawImageWithFlags(6, this.buttonX - 25, this.screenHeight() - 16, DirectGraphics.FLIP_HORIZONTAL);
                }
                else {
                    GraphicsUtil.clipRect(g, this.buttonX - 25, this.screenHeight() - 16, 44, 16);
                    g.drawImageWithFlags(6, this.buttonX - 25 - 52, this.screenHeight() - 16, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
            else if (this.steerLeft) {
                if (this.blinkPhase) {
                    GraphicsUtil.clipRect(g, this.buttonX + 58, this.screenHeight() - 16, 52, 16);
                    g.drawImage(6, this.buttonX + 58 - 44, this.screenHeight() - 16);
                }
                else {
                    GraphicsUtil.clipRect(g, this.buttonX + 58, this.screenHeight() - 16, 44, 16);
                    g.drawImage(6, this.buttonX + 58, this.screenHeight() - 16);
                }
            }
        }
        // blinkPhase and blinkOn flip on every call and animFrame cycles 0 to 3, but flipFrame
        // flips only when stepRace moved the car, so the stripes stand still while the car does.
        this.blinkPhase = !this.blinkPhase;
        GraphicsUtil.clipRect(g, 0, 8, this.screenWidth(), this.screenHeight());
        // The HUD is drawn after the road so it lies on top.
        this.drawSpeedometer(g);
        ++this.animFrame;
        if (this.animFrame > 3) {
            this.animFrame = 0;
        }
        this.blinkOn = !this.blinkOn;
        if (this.stepped) {
            this.flipFrame = !this.flipFrame;
        }
    }
    
    /**
     * Places image 10 at the gate center plus xd tiles of 71 pixels and yd tiles of 52, raised by
     * scale and 20 more. A tile wholly off either side, or starting below the screen, is skipped.
     */
    private void drawRoadMarker(final ScreenGraphics g, final int xd, final int yd, final int x, final int y, final int scale) {
        final int ox = x + 71 * xd;
        final int oy = y - scale + 52 * yd;
        if (ox + 71 >= 0 && ox < this.screenWidth() && oy < this.screenHeight()) {
            g.drawImage(10, ox, oy - 20);
        }
    }
    
    private void drawPlayerCar(final ScreenGraphics g) {
        int shakeX;
        // randomInt(4) gives 0 to 4, so a car in contact shakes by -2 to 2 pixels.
        if (this.collisionFlag) {
            shakeX = -2 + this.randomInt(4);
        }
        else {
            shakeX = 0;
        }
        // States 0 to 2 use frames 0 to 2 as they are; states 3 and 4 reuse frames 1 and 2
        // flipped.
        if (this.steerState < 3) {
            final Bounds carSprite = RaceGame.carSprites[1][this.steerState];
            final int carX = GraphicsUtil.centerOffset(176, carSprite.right) + shakeX;
            final int carY = 208 - carSprite.bottom;
            GraphicsUtil.drawFrame(g, RaceGame.carFrames[1][this.selectedCar], carX, carY, carSprite);
        }
        else {
            final Bounds carSprite = RaceGame.carSprites[1][this.steerState - 2];
            final int carX = GraphicsUtil.centerOffset(176, carSprite.right) + shakeX;
            final int carY = 208 - carSprite.bottom;
            GraphicsUtil.drawFrameFlipped(g, RaceGame.carFrames[1][this.selectedCar], carX, carY, carSprite);
        }
    }
    
    /**
     * Shows one of four spin frames by animFrame, at height spinY: upright, sideways, then both
     * mirrored.
     */
    private void drawCrashSpin(final ScreenGraphics g) {
        if (this.animFrame == 0) {
            final Bounds carSprite = RaceGame.turnSprites[0];
            final int carX = 88 - carSprite.right / 2;
            final int carY = this.spinY - carSprite.bottom;
            GraphicsUtil.drawFrame(g, RaceGame.carFrames[1][this.selectedCar], carX, carY, carSprite);
        }
        else if (this.animFrame == 1) {
            final Bounds carSprite = RaceGame.turnSprites[1];
            final int carX = 88 - carSprite.bottom / 2;
            final int carY = this.spinY - carSprite.right;
            GraphicsUtil.drawFrame(g, RaceGame.carFrames[1][this.selectedCar], carX, carY, carSprite);
        }
        else if (this.animFrame == 2) {
            final Bounds carSprite = RaceGame.turnSprites[0];
            final int carX = 88 - carSprite.right / 2;
            final int carY = this.spinY - carSprite.bottom;
            GraphicsUtil.drawFrameMirrored(g, RaceGame.carFrames[1][this.selectedCar], carX, carY, carSprite);
        }
        else {
            final Bounds carSprite = RaceGame.turnSprites[1];
            final int carX = 88 - carSprite.bottom / 2 + carSprite.right / 2;
            final int carY = this.spinY - carSprite.right;
            GraphicsUtil.drawFrameFlipped(g, RaceGame.carFrames[1][this.selectedCar], carX, carY, carSprite);
        }
    }
    
    private void crashCar() {
        // Row 1's frame 0 is 45 high, so the spin starts at row 163, where the player car normally
        // sits.
        this.spinY = 208 - RaceGame.carSprites[1][0].bottom;
        // 15 * (700 + r) / 1000: an r of 0 gives 10 and 500 gives 18.
        this.spinRiseSpeed = 15 * (700 + GraphicsUtil.randomInt(500)) / 1000;
        // Slides toward the middle: a negative lateralOffset gets +8 per tick.
        if (this.lateralOffset < 0) {
            this.spinSlideSpeed = 8;
        }
        else {
            this.spinSlideSpeed = -8;
        }
        // With every input flag cleared, stepRace applies no acceleration, braking or coasting
        // drag while the car spins.
        this.steerLeft = false;
        this.steerRight = false;
        this.coasting = true;
        this.brakeHeld = false;
        this.accelerateHeld = false;
        this.coasting = false;
        this.screen = 15;
    }
    
    /**
     * Each spin tick turns the heading back toward the road by 3 without overshooting, slows the
     * rise by 1 and slides the car sideways by spinSlideSpeed.
     */
    private void steerTowardTarget() {
        --this.spinRiseSpeed;
        // Relative heading -7 goes to -4, then -1, then 0 in place of +2.
        if (this.targetLateral - this.roadOffset < 0) {
            this.targetLateral += 3;
            if (this.targetLateral - this.roadOffset > 0) {
                this.targetLateral = this.roadOffset;
            }
        }
        else if (this.targetLateral - this.roadOffset > 0) {
            this.targetLateral -= 3;
            if (this.targetLateral - this.roadOffset < 0) {
                this.targetLateral = this.roadOffset;
            }
        }
        this.lateralOffset += this.spinSlideSpeed;
        // Lowering the speed before using it means a start of 10 rises by 9, 8 and on down to 0,
        // then falls.
        this.spinY -= this.spinRiseSpeed;
    }
    
    public void showResults() {
        this.screen = 14;
    }
    
    public void showPauseMenu() {
        this.submenuIndex = 0;
        this.screen = 8;
    }
    
    public void showBestScores() {
        this.scrollOffset = 0;
        this.screen = 13;
        if (this.soundOn && this.sound != null) {
            this.sound.stopSound();
            this.sound.playCueOne();
        }
    }
    
    public void showSettings() {
        this.scrollOffset = 0;
        // Keeps the screen that opened settings, so leaving it returns to the pause menu when that
        // was screen 8.
        this.returnScreen = this.screen;
        this.screen = 12;
        if (this.soundOn && this.sound != null) {
            this.sound.stopSound();
            this.sound.playCueOne();
        }
    }
    
    public void showInstructions() {
        this.scrollOffset = 0;
        this.screen = 10;
        if (this.soundOn && this.sound != null) {
            this.sound.stopSound();
            this.sound.playCueOne();
        }
    }
    
    public void showAbout() {
        this.scrollOffset = 0;
        this.screen = 11;
        if (this.soundOn && this.sound != null) {
            this.sound.stopSound();
            this.sound.playCueOne();
        }
    }
    
    public void showMainMenu() {
        this.screen = 9;
        if (this.soundOn && this.sound != null) {
            this.sound.playCueTwo();
        }
    }
    
    public void showSplash() {
        this.screen = 0;
    }
    
    public void showCarSelect() {
        this.frameTicks = 0;
        this.screen = 2;
    }
    
    public void startRacing() {
        // Changes only the screen, keeping all race state; used after the start banner, on resume
        // from pause and at the end of a spin.
        this.screen = 5;
        this.needsRedraw = true;
    }
    
    public void showIntro() {
        this.frameTicks = 0;
        this.screen = 1;
    }
    
    public void startGame() {
        // Order matters: resetRace zeroes trackLength, buildSectors sums it and fills the arrays,
        // and buildTrack needs that length to place opponents.
        this.resetRace();
        this.buildSectors();
        this.buildTrack();
        this.frameTicks = 0;
        this.screen = 4;
    }
    
    public void showTrackSelect() {
        this.frameTicks = 0;
        // Always goes back to track 0, so the last track chosen is not remembered.
        this.trackIndex = 0;
        this.screen = 3;
        if (this.soundOn && this.sound != null) {
            this.sound.stopSound();
            this.sound.playCueOne();
        }
    }
    
    public void finishRace() {
        // Moves one unit past the line, from 0 to 1 right after the lap wrap.
        this.trackPosition = (this.trackPosition + 1) % this.trackLength;
        this.frameTicks = 0;
        this.screen = 6;
    }
    
    @Override
    public void init() {
    }
    
    @Override
    public void pause() {
        // A pause interrupts only the race or a spin; menus stay as they are.
        if (this.screen == 5 || this.screen == 15) {
            this.showPauseMenu();
        }
    }
    
    @Override
    public void resume() {
    }
    
    static {
        // Sprite rectangles give source x, y, width and height within their image; the code reads
        // the width through right and the height through bottom.
        scrollUpSprite = new Bounds(303, 0, 8, 4);
        scrollDownSprite = new Bounds(303, 5, 8, 4);
        markerSprite = new Bounds(333, 2, 4, 8);
        splashSprite = new Bounds(0, 0, 121, 34);
        endBannerSprite = new Bounds(0, 61, 123, 44);
        splashSpriteLate = new Bounds(0, 34, 90, 27);
        pauseIconSprite = new Bounds(0, 105, 111, 29);
        carSprites = new Bounds[][] { { new Bounds(0, 0, 61, 44), new Bounds(64, 0, 80, 44), new Bounds(146, 0, 84, 44), new Bounds(232, 17, 38, 26), new Bounds(271, 17, 50, 26), new Bounds(240, 0, 22, 15), new Bounds(263, 0, 28, 15) }, { new Bounds(0, 0, 61, 45), new Bounds(62, 0, 78, 45), new Bounds(141, 0, 84, 45), new Bounds(226, 17, 37, 28), new Bounds(264, 17, 51, 28), new Bounds(232, 0, 21, 15), new Bounds(254, 0, 29, 15) }, { new Bounds(0, 0, 78, 42), new Bounds(79, 0, 87, 42), new Bounds(167, 0, 88, 42), new Bounds(259, 19, 43, 23), new Bounds(303, 19, 53, 23), new Bounds(272, 5, 24, 12), new Bounds(297, 5, 29, 12) } };
        barrierSprites = new Bounds[] { new Bounds(0, 0, 13, 42), new Bounds(14, 14, 11, 28) };
        trackBadges = new Bounds[] { new Bounds(0, 53, 75, 48), new Bounds(0, 0, 75, 52) };
        headerBar = new Bounds(0, 0, 90, 19);
        carShadowSprite = new Bounds(0, 0, 47, 19);
        progressBar = new Bounds(0, 0, 5, 119);
        progressMarker = new Bounds(0, 0, 5, 5);
        turnSprites = new Bounds[] { new Bounds(0, 0, 61, 45), new Bounds(317, 0, 45, 61), new Bounds(367, 0, 62, 44), new Bounds(430, 0, 44, 62) };
        // Each entry is an image id. Opponents pick the column by carModel, the player by
        // selectedCar.
        carFrames = new short[][] { { 27, 28, 29 }, { 30, 31, 32 }, { 33, 34, 35 } };
        // Order matches the menuIndex cases in keyPressed: 0 championship through 5 exit game.
        mainMenuItems = new String[] { "championship", "high scores", "settings", "instructions", "about", "exit game" };
        pauseMenuItems = new String[] { "resume", "settings", "back to title" };
        timerStep = new byte[] { 22, 16, 25 };
    }
}
