/*
 * Runs each job on the single emulated phone that Phone boots, starting every test from an empty
 * save and a rebuilt race scene. Tests press keys, tick the loop by hand and poke private scene
 * fields such as speed and opponent positions to reach a state fast, then check screen numbers,
 * fields, sound state and the text in record 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game's jobs, started as MicroEmulator starts it, one test a job. */
public class GameTest extends Phone {

    @Before
    public void setUp() throws Exception {
        start();
        fresh();
    }

    private Feedback sound() {
        return (Feedback) get("sound");
    }

    /**
     * True only while SoundManager reports playing and its current id equals id; both are private
     * statics read by reflection.
     */
    private static boolean looping(int id) throws Exception {
        return ((Boolean) staticField(SoundManager.class, "playing")).booleanValue()
                && ((Integer) staticField(SoundManager.class, "currentId")).intValue() == id;
    }

    @Test
    public void startShowsTitleThenIntroThenMenuWithLoopingCue() throws Exception {
        assertEquals(scene, game.scenes[game.sceneIndex]);
        // The first screen lasts exactly 53 ticks: still 0 after 52, 1 after 53, and two more
        // reach 9, the screen toMainMenu waits for.
        tick(52);
        assertEquals(0, num("screen"));
        tick(1);
        assertEquals(1, num("screen"));
        tick(2);
        assertEquals(9, num("screen"));
        assertEquals(2, sound().state);
        assertTrue(looping(2));
    }

    @Test
    public void mainMenuGoesRoundItsItemsAndOpensThem() {
        toMainMenu();
        // UP from 0 wraps to 5 and DOWN from 5 back to 0; ExitTest selects that item 5.
        press(UP);
        assertEquals(5, num("menuIndex"));
        press(DOWN);
        assertEquals(0, num("menuIndex"));
        int[] screens = { 3, 13, 12, 10, 11 };
        for (int item = 0; item < screens.length; item++) {
            press(SELECT);
            tick(1);
            assertEquals(screens[item], num("screen"));
            press(SOFT_RIGHT);
            assertEquals(9, num("screen"));
            press(DOWN);
        }
    }

    @Test
    public void championshipPicksAnOpenTrackAndACarAndGoesBack() {
        toMainMenu();
        press(SELECT);
        assertEquals(3, num("screen"));
        press(RIGHT);
        assertEquals(1, num("trackIndex"));
        press(RIGHT);
        assertEquals(0, num("trackIndex"));
        press(LEFT);
        assertEquals(1, num("trackIndex"));
        tick(1);
        // A fresh save has maxTrackUnlocked 0, so selecting index 1 leaves screen 3 as it was.
        press(SELECT);
        assertEquals("track 2 is locked", 3, num("screen"));
        press(LEFT);
        press(SELECT);
        assertEquals(2, num("screen"));
        // Two LEFT presses give car 2, a third wraps to 0, and RIGHT steps back to 2.
        press(LEFT);
        press(LEFT);
        assertEquals(2, num("selectedCar"));
        press(LEFT);
        assertEquals(0, num("selectedCar"));
        press(RIGHT);
        assertEquals(2, num("selectedCar"));
        tick(1);
        press(SOFT_RIGHT);
        assertEquals(3, num("screen"));
        press(SOFT_RIGHT);
        assertEquals(9, num("screen"));
    }

    /** Keeps the car on the road, in the middle, heading along it. */
    private void center() {
        set("lateralOffset", 0);
        set("targetLateral", num("roadOffset"));
    }

    @Test
    public void raceAcceleratesBrakesSteersAndKeepsTime() {
        toRace(0, 0);
        assertEquals(5, num("screen"));
        clearRoad();
        int time = num("timeLeft");
        hold(UP);
        // Seventeen ticks of throttle take exactly one unit off timeLeft.
        tick(17);
        assertEquals("the timer counts down", time - 1, num("timeLeft"));
        int speed = num("speed");
        int position = num("trackPosition");
        assertTrue(speed > 0 && position > 0);
        tick(10);
        assertTrue(num("speed") > speed);
        assertTrue(num("trackPosition") > position);
        release(UP);
        speed = num("speed");
        hold(DOWN);
        tick(3);
        // Three braking ticks remove exactly 150, 50 a tick: from 900 the speed would read 750.
        assertEquals(speed - 150, num("speed"));
        release(DOWN);

        hold(UP);
        center();
        hold(LEFT);
        tick(10);
        release(LEFT);
        assertTrue("steering moves the car sideways", num("lateralOffset") < 0);
        set("speed", 800);
        set("lateralOffset", -200);
        tick(1);
        assertTrue("off the road it slows", num("speed") < 800);

        center();
        // Track 0's first checkpoint is 345, so the car starts at 342 and crosses it within the
        // ten ticks.
        int[] checkpoints = (int[]) get("checkpoints");
        set("trackPosition", checkpoints[0] - 3);
        time = num("timeLeft");
        tick(10);
        assertTrue("a checkpoint adds time", num("timeLeft") >= time + 20);
    }

    @Test
    public void runningIntoASlowerCarSpinsOutThenRacingResumes() {
        toRace(0, 0);
        clearRoad();
        hold(UP);
        tick(20);
        center();
        set("speed", 1000);
        // Opponent 0 is put in the car's lane 3 units ahead at 400 while the car runs at 1000, so
        // the car catches it within a few ticks.
        int[] pos = (int[]) get("carTrackPos");
        ((int[]) get("carOffsets"))[0] = 0;
        ((int[]) get("carSpeeds"))[0] = 400;
        pos[0] = num("trackPosition") + 3;
        // At most 10 ticks for the hit to open screen 15, then at most 60 for racing to resume on
        // 5 from speed 0.
        for (int i = 0; i < 10 && num("screen") == 5; i++) {
            tick(1);
        }
        assertEquals(15, num("screen"));
        for (int i = 0; i < 60 && num("screen") == 15; i++) {
            tick(1);
        }
        assertEquals(5, num("screen"));
        assertEquals(0, num("speed"));
    }

    /** Puts the car just short of the line and drives over it, a few ticks later each lap. */
    private void driveLap(int extraUnits) {
        set("trackPosition", num("trackLength") - 3 - extraUnits);
        clearRoad();
        // Example: on track 0 with extraUnits 40 the car starts at 1381 - 3 - 40 = 1338, so
        // crossing takes more ticks than with 0.
        int lap = num("lapNumber");
        hold(UP);
        for (int i = 0; i < 200 && num("lapNumber") == lap; i++) {
            game.updateScene();
        }
        release(UP);
    }

    @Test
    public void thirdLapFinishesShowsResultsAndSavesAndUnlocks() {
        toRace(0, 0);
        driveLap(0);
        driveLap(0);
        assertEquals(3, num("lapNumber"));
        assertEquals(5, num("screen"));
        driveLap(0);
        assertEquals(6, num("screen"));
        int[] laps = (int[]) ((int[]) get("lapDurations")).clone();
        assertTrue(laps[0] < 100 && laps[1] < 100 && laps[2] < 100);
        assertEquals(laps[2], scene.bestLapTimes[0]);
        // The score is 3 × 100980 minus the three lap times; laps of 40, 41 and 42 would give
        // 302940 - 123 = 302817.
        int score = 3 * 100980 - laps[0] - laps[1] - laps[2];
        assertEquals(score, ((int[]) get("lapScores"))[0]);
        assertEquals(1, num("maxTrackUnlocked"));
        // The record reads sound, vibrate, maxTrackUnlocked, three best lap times and two best
        // scores, slash-separated; asterisks are stripped before comparing.
        assertEquals("true/false/1/" + laps[2] + "/100980/100980/" + score + "/0/", saved().replace("*", ""));
        tick(1);
        press(SELECT);
        assertEquals(14, num("screen"));
        tick(1);
        press(SELECT);
        assertEquals(3, num("screen"));

        press(RIGHT);
        press(SELECT);
        assertEquals("track 2 is open now", 2, num("screen"));
        press(SELECT);
        for (int i = 0; i < 100 && num("screen") != 5; i++) {
            tick(1);
        }
        driveLap(0);
        driveLap(0);
        // Starting 40 units further back makes the last lap slower than track 0's best; it is
        // stored for index 1 while index 0 keeps its time.
        driveLap(40);
        assertEquals(6, num("screen"));
        int last = ((int[]) get("lapDurations"))[2];
        assertTrue(last > laps[2]);
        assertEquals("track 2 keeps its own time", last, scene.bestLapTimes[1]);
        assertEquals(laps[2], scene.bestLapTimes[0]);
    }

    @Test
    public void timeOutShowsGameOverThenMenu() {
        toRace(0, 0);
        driveLap(0);
        assertTrue(((int[]) get("lapScores"))[0] > 0);
        // With the throttle released the race runs up to 2000 ticks until the clock ends it on
        // screen 7 with sound state 3.
        for (int i = 0; i < 2000 && num("screen") == 5; i++) {
            tick(1);
        }
        assertEquals(7, num("screen"));
        assertEquals(0, num("timeLeft"));
        assertEquals(3, sound().state);
        press(SELECT);
        assertEquals(9, num("screen"));
        toRace(0, 0);
        assertEquals("a new race scores from nothing", 0, ((int[]) get("lapScores"))[0]);
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndLeaves() {
        toRace(0, 0);
        press(SOFT_LEFT);
        assertEquals(8, num("screen"));
        press(SELECT);
        assertEquals(5, num("screen"));

        // hideNotify, called when the canvas leaves the display, pauses into screen 8 too.
        canvas.hideNotify();
        assertEquals(8, num("screen"));
        press(DOWN);
        press(SELECT);
        assertEquals(12, num("screen"));
        press(SOFT_RIGHT);
        assertEquals(8, num("screen"));
        // Back from settings, UP lands on submenuIndex 2, which leaves the race for the menu.
        press(UP);
        assertEquals(2, num("submenuIndex"));
        press(SELECT);
        assertEquals(9, num("screen"));
    }

    @Test
    public void settingsToggleSoundAndSaveIt() {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(12, num("screen"));
        press(LEFT);
        assertFalse(scene.soundOn);
        // -1 marks the state so a later check shows that no cue started while sound is off.
        sound().state = -1;
        press(SOFT_RIGHT);
        assertEquals(9, num("screen"));
        assertTrue(saved().startsWith("false/"));
        press(DOWN);
        press(SELECT);
        assertEquals("no cue with sound off", -1, sound().state);
        press(SOFT_RIGHT);
        // UP returns to settings; switching sound on and leaving saves "true/" and starts cue 2
        // again.
        press(UP);
        press(SELECT);
        press(RIGHT);
        assertTrue(scene.soundOn);
        press(SOFT_RIGHT);
        assertTrue(saved().startsWith("true/"));
        assertEquals(2, sound().state);
    }

    @Test
    public void highScoresShowTheSavedTimesWithoutScrolling() {
        // Written before restart so the rebuilt scene reads it: lap bests 1734 and 2091 for
        // indexes 0 and 1, score bests 98000 and 97500.
        new StringStore(SAVE).saveStringAt("true/false/1/1734/2091/100980/98000/97500/", 1);
        restart();
        assertEquals(1734, scene.bestLapTimes[0]);
        assertEquals(2091, scene.bestLapTimes[1]);
        assertEquals(98000, ((int[]) get("bestScores"))[0]);
        assertEquals(97500, ((int[]) get("bestScores"))[1]);
        toMainMenu();
        press(DOWN);
        press(SELECT);
        tick(1);
        assertEquals(13, num("screen"));
        assertEquals(0, num("textResult"));
        press(DOWN);
        tick(1);
        assertEquals(0, num("scrollOffset"));
    }

    @Test
    public void instructionsScrollWhileThereIsMoreAndAboutFits() {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        tick(1);
        assertEquals(10, num("screen"));
        // The loops below press DOWN while bit 2 of textResult is set and UP while bit 1 is; these
        // instructions start with bit 2 only.
        assertEquals(2, num("textResult"));
        assertEquals("lines 11 apart fill a box 22 high with two", 2,
                new TextBox().drawWrappedText(game.getGraphics(), "a\nb\nc", 0, 0, 0, 0, 176, 0, 22, 0));
        int rows = 0;
        while ((num("textResult") & 2) != 0 && rows < 50) {
            press(DOWN);
            tick(1);
            rows++;
        }
        assertTrue(rows > 0 && rows < 50);
        // One DOWN past the end leaves scrollOffset at rows, and UP at the top leaves it at 0.
        press(DOWN);
        tick(1);
        assertEquals(rows, num("scrollOffset"));
        while ((num("textResult") & 1) != 0) {
            press(UP);
            tick(1);
        }
        assertEquals(0, num("scrollOffset"));
        press(UP);
        assertEquals(0, num("scrollOffset"));

        press(SOFT_RIGHT);
        press(DOWN);
        press(SELECT);
        tick(1);
        assertEquals(11, num("screen"));
        assertEquals(0, num("textResult"));
    }

    @Test
    public void laterStartReadsBackWhatWasSaved() {
        // Turns sound off in settings, then two UP presses bring the menu back to item 0, where
        // toRace's first SELECT expects to be.
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(SELECT);
        press(LEFT);
        press(SOFT_RIGHT);
        press(UP);
        press(UP);
        toRace(0, 0);
        driveLap(0);
        driveLap(0);
        driveLap(0);
        int best = scene.bestLapTimes[0];
        int score = ((int[]) get("bestScores"))[0];

        // restart rebuilds the scene, so these values can only come from the saved record.
        restart();
        assertFalse(scene.soundOn);
        assertEquals(1, num("maxTrackUnlocked"));
        assertEquals(best, scene.bestLapTimes[0]);
        assertEquals(score, ((int[]) get("bestScores"))[0]);
    }

    // The rules the jobs rest on

    @Test
    public void aShortOrBadSaveKeepsTheDefaultsForTheRest() {
        assertEquals("true/false/0/100980/100980/100980/0/0/**", saved());
        // Fields before the unreadable x are taken; x's lap time and all later values keep their
        // defaults.
        new StringStore(SAVE).saveStringAt("false/true/1/1700/x/", 1);
        restart();
        assertFalse(scene.soundOn);
        assertTrue(scene.vibrateOn);
        assertEquals(1, num("maxTrackUnlocked"));
        assertArrayEquals(new int[] { 1700, 100980, 100980 }, scene.bestLapTimes);
        assertArrayEquals(new int[] { 0, 0 }, (int[]) get("bestScores"));

        // vibrate reads false again after the earlier true, so each rebuild starts from defaults
        // rather than from the previous scene.
        new StringStore(SAVE).saveStringAt("false/", 1);
        restart();
        assertFalse(scene.soundOn);
        assertFalse(scene.vibrateOn);
        assertEquals(0, num("maxTrackUnlocked"));
        assertArrayEquals(new int[] { 100980, 100980, 100980 }, scene.bestLapTimes);
    }

    @Test
    public void buildSectorsMeasuresTheTrackMarksSectorsAndCheckpoints() {
        toRace(0, 0);
        // Track 0 is 1381 units with one curvature byte each; checkpoints are its quarters rounded
        // down (345, 690, 1035), then 0.
        assertEquals(1381, num("trackLength"));
        assertEquals(1381, ((byte[]) get("curvature")).length);
        assertArrayEquals(new int[] { 540, 605, 1217, 1247 }, (int[]) get("sectorStarts"));
        assertArrayEquals(new int[] { 345, 690, 1035, 0 }, (int[]) get("checkpoints"));
        press(SOFT_LEFT);
        press(UP);
        press(SELECT);
        toRace(0, 0);
        assertEquals("a second race measures the track anew", 1381, num("trackLength"));
    }

    @Test
    public void saveStringAtOverwritesAddsTheNextAndIgnoresAGap() {
        StringStore store = new StringStore(SAVE);
        // setUp's rebuild already wrote record 1, so the store starts with one record.
        assertEquals(1, store.getRecordCount());
        store.saveStringAt("one", 1);
        assertEquals("one", store.loadString(1));
        store.saveStringAt("two", 2);
        assertEquals(2, store.getRecordCount());
        assertEquals("two", store.loadString(2));
        // 4 skips past the next free index 3, so nothing is written and record 1 stays.
        store.saveStringAt("four", 4);
        assertEquals(2, store.getRecordCount());
        assertEquals("one", store.loadString(1));
    }
}
