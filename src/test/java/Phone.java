/*
 * Boots the game once per JVM in the headless emulator, then freezes the loop's own threads with
 * the paused flag and sends painting to an off-screen image, so tests act as player and clock: key
 * helpers feed the canvas, tick runs update and render by hand, and reflection helpers reach
 * RaceGame's private fields on the current scene. start must run first; restart and fresh replace
 * that scene.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no screen, as the phone does, then holds the loop's own
 * threads still with its paused flag, so that a test steps the scene itself.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final String SAVE = "N60_EN_RoadRacerExtremeBronze";

    /**
     * Shared by every test in the JVM; the null midlet is what makes start boot only once.
     */
    static MIDlet midlet;
    static GameCanvas canvas;
    static Game game;
    static RaceGame scene;
    private static Image screen;

    static synchronized void start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            // --appclassloader system loads the game with the test's own classes, which the casts
            // to GameCanvas and Game below need.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
            // Waits at most 100 × 50 ms = 5 s for the canvas to show.
            for (int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
                Thread.sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas) current();
            game = (Game) field(GameCanvas.class, "game").get(canvas);
            // The first sleep lets the loop start running, the second lets its threads see paused
            // before tests step it.
            Thread.sleep(300);
            game.paused = true;
            Thread.sleep(200);
            // A 176 × 208 off-screen target, so renderScene has something to draw on without a
            // display.
            screen = Image.createImage(176, 208);
            game.getGraphics().setGraphics(screen.getGraphics());
        }
        scene = (RaceGame) game.scenes[0];
    }

    static Object current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** A later start on the same phone: the scene is built anew and reads the save. */
    static void restart() {
        game.loadTitleScene((byte)0);
        scene = (RaceGame) game.scenes[0];
    }

    /** A phone with nothing saved yet. */
    static void fresh() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when there are none, and deleting an absent store throws,
        // hence the checks.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(SAVE)) {
                RecordStore.deleteRecordStore(SAVE);
            }
        }
        restart();
    }

    static void press(int key) {
        // Both events arrive with no tick between; hold and release let updateScene run while a
        // key is down.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(int key) {
        canvas.keyPressed(key);
    }

    static void release(int key) {
        canvas.keyReleased(key);
    }

    /** One loop tick, then one painted frame. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.updateScene();
            game.renderScene();
        }
    }

    static void toMainMenu() {
        for (int i = 0; i < 100 && num("screen") != 9; i++) {
            tick(1);
        }
    }

    /** Main menu, championship, the given track and car, then the countdown to racing. */
    static void toRace(int track, int car) {
        toMainMenu();
        press(SELECT);
        for (int i = 0; i < track; i++) {
            press(RIGHT);
        }
        press(SELECT);
        for (int i = 0; i < car; i++) {
            press(LEFT);
        }
        press(SELECT);
        for (int i = 0; i < 100 && num("screen") != 5; i++) {
            tick(1);
        }
    }

    /** Moves every opponent half a lap ahead, out of the way. */
    static void clearRoad() {
        int[] pos = (int[]) get("carTrackPos");
        for (int i = 0; i < pos.length; i++) {
            // Example: at position 100 on a 1381-unit track each car goes to (100 + 690) % 1381 =
            // 790.
            pos[i] = (num("trackPosition") + num("trackLength") / 2) % num("trackLength");
        }
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only fields declared by c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(RaceGame.class, name).get(scene);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, int value) {
        try {
            Field f = field(RaceGame.class, name);
            // Field.setInt refuses a byte field, so bytes get setByte; the value is narrowed, so
            // 200 becomes -56.
            if (f.getType() == byte.class) {
                f.setByte(scene, (byte) value);
            } else {
                f.setInt(scene, value);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object staticField(Class c, String name) throws Exception {
        return field(c, name).get(null);
    }

    static String saved() {
        return new StringStore(SAVE).loadString(1);
    }
}
