import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: the cut-scene and the screen effects of the forest (/maps/2ss, area 90 at its north-west corner), run by
 * the event runner as the game joins them; then the rule that every wipe returns to the state under it.
 * One launch; the tests run in name order as one play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = GameDriver.startNewGame();
        // down the town to its south gate: the forest
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.DOWN);
            // Waits until the hero's step finishes (moveState leaves 2) before the next DOWN, so
            // each press counts as one step.
            GameDriver.waitFor("step", () -> game.hero.moveState != 2, 5000);
        }
        GameDriver.waitFor("forest", () -> "青木林".equals(game.currentLabel) && GameScreen.state == 2, 10000);
    }

    /** The frame as the canvas would show it. */
    private static int pixel(int x, int y) {
        // A fresh image the size of the 240x320 device screen; painting the frame into it lets the
        // test read what the canvas would show.
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares with plain 0xRRGGBB constants.
        return px[0] & 0xFFFFFF;
    }

    /** Of five floor pixels near the hero, how many show the floor's colour (or, when dark, a darker one); a snowflake may cover one. */
    private static int floorPixels(int floor, boolean dark) {
        int n = 0;
        // Up to three frames are painted, because a falling snowflake can cover one of the pixels;
        // it stops as soon as all five match.
        for (int tries = 0; tries < 3 && n < 5; tries++) {
            Image screen = Image.createImage(240, 320);
            game.paint(screen.getGraphics());
            int[] px = new int[5];
            screen.getRGB(px, 0, 5, 52, 24, 5, 1);
            // The count restarts for each frame, so only the last painted frame decides the
            // result.
            n = 0;
            for (int i = 0; i < 5; i++) {
                int c = px[i] & 0xFFFFFF;
                // When dark, a pixel counts if both its blue and green channels are below the
                // floor's; the red channel is not checked.
                if (dark ? (c & 0xFF) < (floor & 0xFF) && (c >> 8 & 0xFF) < (floor >> 8 & 0xFF) : c == floor) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int imagePixel(String path) {
        int[] px = new int[1];
        try {
            Image.createImage(path).getRGB(px, 0, 1, 0, 0, 1, 1);
        } catch (java.io.IOException e) {
            // A missing image fails the test with its path.
            throw new AssertionError(path);
        }
        return px[0] & 0xFFFFFF;
    }

    private static String speech() {
        GameDriver.waitFor("speech", () -> game.dialog != null && GameScreen.state == 3, 30000);
        return game.dialog.text;
    }

    private static void closeSpeech() {
        Dialog d = game.dialog;
        // Keeps pressing OK until the box object changes, either because the last page closed it
        // or because the next speech replaced it.
        while (game.dialog == d) {
            GameDriver.press(GameDriver.OK);
        }
    }

    /** Waits for effect id in the effect state and paints frames until one shows colour at (x, y). */
    private static boolean seen(int id, int x, int y, int colour) {
        GameDriver.waitFor("effect " + id, () -> GameScreen.state == GameScreen.STATE_EFFECT && game.effect != null
                && game.effect.id == id, 15000);
        // Polls frames only while this effect lasts; it returns false if the effect ends without
        // the colour ever showing.
        while (GameScreen.state == GameScreen.STATE_EFFECT && game.effect != null && game.effect.id == id) {
            if (pixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void job1CutScenePlaysItsLayersAndTheEventsGoOn() {
        // walk left into the area at (16,16)
        game.hero.x = 32;
        game.hero.y = 16;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("cut-scene", () -> GameScreen.state == GameScreen.STATE_CG, 10000);
        assertEquals(GameScreen.MOVIE_BAR, game.movieBars);   // the letterbox came first
        // The layer list is copied now because game.cg is null once the scene ends, and the later
        // asserts still read these layers.
        Vector layers = (Vector) game.cg.layers.clone();
        ScreenTransition frame = (ScreenTransition) layers.elementAt(0);
        assertEquals(10, frame.kind);
        // the framed picture is wiped in, then the layers move over it
        GameDriver.waitFor("wiped in", () -> ScreenTransition.finishedCount > 0, 10000);
        // Waits a few frames after the first wipe finishes, so the framed picture is drawn in full
        // before its pixel is read.
        GameDriver.ticks(3);
        assertEquals(imagePixel("/cg/cg1.png"), pixel(30, 50));
        assertNotNull(((ScreenTransition) layers.elementAt(1)).image);   // the bobbing figure
        assertTrue(((ScreenTransition) layers.elementAt(2)).offset > 0);  // sliding right
        // the left-sliding piece runs out, the picture is wiped away and the map comes back
        assertTrue(speech().startsWith("……刚才看到的"));
        assertNull(game.cg);
        assertNull(GameScreen.frameImage);
        assertEquals(0, GameScreen.stateStack.size());
        ScreenTransition clock = (ScreenTransition) layers.elementAt(3);
        assertEquals(2, clock.kind);
        assertTrue(clock.travel > clock.limit + 300);
        assertEquals(90, ((ScreenTransition) layers.elementAt(2)).offset);
        assertEquals(ScreenTransition.MODE_WIPE, frame.renderMode);
        closeSpeech();
    }

    @Test
    public void job2QuakeFlashWeatherAndShadeOnTheMap() {
        assertTrue(speech().startsWith("地面在摇晃"));
        assertEquals(0, game.movieBars);
        assertTrue(game.quake);
        closeSpeech();
        // the flash whitens the whole screen
        assertTrue(seen(10, 120, 160, 0xFFFFFF));
        assertTrue(speech().startsWith("一道闪电之后"));
        assertFalse(game.quake);
        assertEquals(0, game.weather.size());
        closeSpeech();
        // snow, and the forest lit: the floor shows its own colour
        assertTrue(speech().startsWith("下雪了"));
        assertEquals(40, game.weather.size());
        assertEquals(1, ((Particle) game.weather.elementAt(0)).type);
        assertFalse(game.shadowScreen);
        int floor = imagePixel("/maps/t0.png");
        assertEquals(5, floorPixels(floor, false));
        closeSpeech();
        assertTrue(speech().startsWith("天又暗了"));
        assertTrue(game.shadowScreen);
        assertEquals(5, floorPixels(floor, true));
        closeSpeech();
        // the black screen with its words
        assertTrue(seen(56, 4, 200, 0));
        // shine, blade light, wipe, poem, burst, animation, portrait: then the last words
        assertTrue(speech().startsWith("不管看到了什么"));
        assertNull(game.shineAnim);
        assertNotEquals(10, game.hero.moveState);
        assertTrue(game.heads.contains("1&/head/yun.png"));
        closeSpeech();
        GameDriver.waitFor("block ends", () -> GameScreen.state == 2 && !game.eventRunning, 10000);
        assertTrue(game.isVisited(2090));
    }

    @Test
    public void ruleEveryWipeReturnsToTheStateUnderIt() {
        // 0/1 bring the screen out of black and end by themselves, 2/3 wipe it to black and ScreenTransition pops
        for (int kind = 0; kind < 4; kind++) {
            GameDriver.waitFor("walking", () -> GameScreen.state == 2, 10000);
            // Starts wipe pattern kind directly from the walking state, without a map event.
            game.startEffect(new MapObject(62, kind));
            assertEquals(GameScreen.STATE_EFFECT, GameScreen.state);
            assertEquals(kind, game.wipe.pattern);
            GameDriver.waitFor("wipe " + kind, () -> GameScreen.state == 2, 10000);
            // Two more frames check that nothing pops the state again after the wipe has returned
            // to it.
            GameDriver.ticks(2);
            assertEquals(2, GameScreen.state);
            assertEquals(0, GameScreen.stateStack.size());
            assertNull(game.effect);
            assertNull(GameScreen.frameImage);
        }
    }
}
