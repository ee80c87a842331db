import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: runs the real MIDlet in this JVM (MicroEmulator's Headless, Motorola key codes) and presses keys.
// It waits for the game's own results (a condition polled with a time limit, or frames of the game thread), never
// for a fixed time: the game thread may be slow on a busy machine.
public class Game {
    /**
     * Motorola key codes; STAR is the character code of '*'.
     */
    static final int STAR = 42, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static final long LIMIT = 60000;
    static boolean started;

    // serverUrl: the Server-URL property, given as the jar's manifest gives it; never the address in the code
    static GameCanvas start(String serverUrl) {
        // The MIDlet starts once per JVM. The first call's Server-URL holds for all later calls,
        // which only wait for the title.
        if (!started) {
            started = true;
            try {
                // The JAD file carries just the Server-URL property.
                File jad = File.createTempFile("talia", ".jad");
                FileWriter out = new FileWriter(jad);
                out.write("Server-URL: " + serverUrl + "\n");
                out.close();
                Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/default/motorola.xml", "--propertiesjad", jad.getPath(), "iApp" });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The title (state 101) with its music is the common starting point.
        until("the title and its music", () -> GameCanvas.gameState == 101 && GameCanvas.bgMusic != null);
        return iApp.mainScreen;
    }

    static GameCanvas start() {
        return start("http://127.0.0.1:8172/jhxq/RC?");
    }

    // polls the condition until it holds, failing after the time limit
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + LIMIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for " + what + ": state " + GameCanvas.gameState + ", scene mode " + GameCanvas.sceneMode);
            sleep(10);
        }
    }

    static void waitFor(int state) {
        until("state " + state, () -> GameCanvas.gameState == state);
    }

    // lets the game thread run this many frames (updateGame counts each in startupTick; only states 10-99 have them)
    static void frames(int count) {
        GameCanvas canvas = iApp.mainScreen;
        for (int i = 0; i < count; i++) {
            int tick = canvas.startupTick;
            // States outside 10-99 count no frames, so in them one check is enough.
            until("a frame", () -> canvas.startupTick != tick || GameCanvas.gameState < 10 || GameCanvas.gameState > 99);
        }
    }

    // waits until the player walks on the map again: state 11 and no script line left to run, still so a frame later
    static void idle() {
        do {
            until("the map with no script running", Game::walking);
            frames(2);
        } while (!walking());
    }

    static boolean walking() {
        try {
            Field lines = GameCanvas.class.getDeclaredField("scriptLines"), pos = GameCanvas.class.getDeclaredField("scriptPos");
            lines.setAccessible(true);
            pos.setAccessible(true);
            // sceneMode 5 and scriptPos at or past the end of scriptLines: no script line is left.
            return GameCanvas.gameState == 11 && GameCanvas.sceneMode == 5 && pos.getInt(null) >= ((Vector) lines.get(null)).size();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void pressUntilState(int key, int state, int most) {
        // Presses at most `most` times, then still waits for the state within the time limit.
        for (int i = 0; i < most && GameCanvas.gameState != state; i++)
            press(key);
        waitFor(state);
    }

    // walks the hero in 4-pixel steps, across first, then down or up; a press can give the game thread time for a
    // second step, so it walks back when it has gone past
    static void walkTo(int x, int y) {
        CharacterSprite hero = GameCanvas.hero;
        // 160 presses cap a walk; needing more means the way is blocked.
        for (int i = 0; i < 160 && (hero.posX != x || hero.posYTracked != y); i++) {
            if (hero.posX != x)
                press(hero.posX < x ? RIGHT : LEFT);
            else
                press(hero.posYTracked < y ? DOWN : UP);
        }
        if (hero.posX != x || hero.posYTracked != y)
            throw new AssertionError("hero at " + hero.posX + "," + hero.posYTracked);
    }

    // the key goes down and up at once, as the game takes it: one step now, and the game thread's frames read it
    // while it is down; then two frames of the game thread have run
    static void press(int key) {
        iApp.mainScreen.keyPressed(key);
        iApp.mainScreen.keyReleased(key);
        frames(2);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
