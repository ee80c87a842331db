import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.app.Headless;

// Test helper: runs the real MIDlet in this JVM (MicroEmulator's Headless, Motorola key codes) and presses keys.
public class Game {
    static final int STAR = 42, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static boolean started;

    // serverUrl: the Server-URL property, given as the jar's manifest gives it; never the address in the code
    static GameCanvas start(String serverUrl) {
        if (!started) {
            started = true;
            try {
                File jad = File.createTempFile("talia", ".jad");
                FileWriter out = new FileWriter(jad);
                out.write("Server-URL: " + serverUrl + "\n");
                out.close();
                Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/default/motorola.xml", "--propertiesjad", jad.getPath(), "iApp" });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        waitFor(101);
        while (GameCanvas.bgMusic == null)
            sleep(20);
        return iApp.mainScreen;
    }

    static GameCanvas start() {
        return start("http://127.0.0.1:8172/jhxq/RC?");
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + GameCanvas.gameState + ", waited for " + state);
            sleep(20);
        }
    }

    // waits until the player walks on the map again: state 11 with no script running
    static void idle() {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState != 11 || GameCanvas.sceneMode != 5) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + GameCanvas.gameState + ", scene mode " + GameCanvas.sceneMode);
            sleep(20);
        }
        sleep(100);
    }

    static void pressUntilState(int key, int state, int most) {
        for (int i = 0; i < most && GameCanvas.gameState != state; i++)
            press(key);
        waitFor(state);
    }

    // walks the hero in 4-pixel steps, across first, then down or up
    static void walkTo(int x, int y) {
        for (int i = 0; i < 80 && GameCanvas.hero.posX != x; i++)
            press(GameCanvas.hero.posX < x ? RIGHT : LEFT);
        for (int i = 0; i < 80 && GameCanvas.hero.posYTracked != y; i++)
            press(GameCanvas.hero.posYTracked < y ? DOWN : UP);
        if (GameCanvas.hero.posX != x || GameCanvas.hero.posYTracked != y)
            throw new AssertionError("hero at " + GameCanvas.hero.posX + "," + GameCanvas.hero.posYTracked);
    }

    static void press(int key) {
        iApp.mainScreen.keyPressed(key);
        iApp.mainScreen.keyReleased(key);
        sleep(120);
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
