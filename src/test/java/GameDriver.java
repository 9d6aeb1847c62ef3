import org.microemu.app.Headless;

/**
 * Test helper: runs GameMidlet headless in MicroEmulator on the project's device
 * (device/device.xml, 240x320) and sends keys to its canvas, as a player presses them.
 * Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public class GameDriver {
    /**
     * Negative key codes, in the form this device's canvas receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT1 = -21, SOFT2 = -22;

    interface Condition {
        boolean holds();
    }

    /** Launches the MIDlet and waits for the main menu (state 21). */
    static void launchToMenu() {
        // --usesystemclassloader puts the MIDlet's classes in this test's class loader, so the
        // static fields read here are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "GameMidlet"});
        waitFor("main menu", () -> GameMidlet.canvas.screen instanceof MainMenuScreen && GameScreen.state == 21, 30000);
        // the people slide in before the menu bar takes keys
        waitFor("menu ready", () -> MainMenuScreen.instance.renderPhase == 2, 15000);
    }

    /** From the main menu, item 0 (new game): waits for the first map in the walking state. */
    static GameScreen startNewGame() {
        launchToMenu();
        press(OK);
        waitFor("new game", () -> GameMidlet.canvas.screen instanceof GameScreen && GameScreen.state == 2, 20000);
        return GameScreen.instance;
    }

    static void press(int key) {
        GameMidlet.canvas.keyPressed(key);
        // An empty key queue means the game loop has taken the key; two more frames let the result
        // take effect.
        waitFor("key handled", () -> GameMidlet.canvas.keys.size() == 0, 5000);
        ticks(2);
    }

    /** Lets the game loop run n frames. */
    static void ticks(int n) {
        int start = GameScreen.frameCounter;
        // The deadline is n*200 ms + 500 ms (for example, 2 frames allow 900 ms), so a stalled
        // loop cannot hang the wait.
        long end = System.currentTimeMillis() + n * 200L + 500;
        while (System.currentTimeMillis() < end && GameScreen.frameCounter - start < n) {
            sleep(20);
        }
        // A short extra pause after the frames pass.
        sleep(100);
    }

    static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message includes the current state, to show where the game stood when the
                // wait timed out.
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
