import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: world-map travel as the game joins it. The carter of the town (role 90 in /maps/1rs) opens the
 * points of /option/bigWorldMap.txt and then the world map (MAP_EVENT, manual mode); the marker moves,
 * a closed point refuses, key 0 goes back to the town, and an open point is entered after the question.
 * One launch; the tests run in name order as one play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
    static GameScreen game;
    static int heroX, heroY;

    @BeforeClass
    public static void start() {
        game = GameDriver.startNewGame();
    }

    /** Puts the hero below the carter, facing him, and presses OK. */
    static void talkToCarter() {
        GameDriver.waitFor("walking", () -> GameScreen.state == 2, 10000);
        GameScreen game = GameScreen.instance;
        // If no actor has id 90, carter stays null and the next line throws.
        BattleState carter = null;
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].objectId == 90) {
                carter = game.actors[i];
            }
        }
        game.hero.x = carter.x;
        // One cell below the carter, facing up (0), so OK talks to him.
        game.hero.y = carter.y + 16;
        game.hero.facing = 0;
        // Kept so step 2 can check that leaving the world map returns the hero here.
        heroX = game.hero.x;
        heroY = game.hero.y;
        GameDriver.press(GameDriver.OK);
    }

    /** Holds a key: queues n repeats of it and waits until the game has handled them all. */
    static void pressMany(int key, int n) {
        for (int i = 0; i < n; i++) {
            GameMidlet.canvas.keyRepeated(key);
        }
        // keyRepeated only queues; the wait ends when the canvas key queue is empty.
        GameDriver.waitFor("keys handled", () -> GameMidlet.canvas.keys.size() == 0, 10000);
        GameDriver.ticks(2);
    }

    @Test
    public void step1PersonOpensWorldMapClosedPointRefuses() {
        talkToCarter();
        // first talk: his speech, then points 0 and 1 open and the world map opens at the town
        GameDriver.waitFor("speech", () -> game.dialog != null && GameScreen.state == 3, 10000);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("world map", () -> GameScreen.state == 72, 10000);
        assertTrue(GameScreen.openPoints[0]);
        assertTrue(GameScreen.openPoints[1]);
        assertFalse(GameScreen.openPoints[2]);
        WorldMap wm = WorldMap.instance;
        assertEquals(WorldMap.MODE_MANUAL, WorldMap.mode);
        assertEquals(0, WorldMap.selectedPoint);
        // the marker walks 1 px per key and the hero turns
        GameDriver.press(GameDriver.RIGHT);
        // The marker starts at the town's point, x 60; one key moves it 1 px.
        assertEquals(61, wm.pointX);
        assertEquals(1, game.hero.facing);
        // on to the wolf valley (190,50)
        pressMany(GameDriver.RIGHT, 129);
        pressMany(GameDriver.UP, 170);
        assertEquals(0, game.hero.facing);
        assertEquals(2, WorldMap.selectedPoint);
        GameDriver.press(GameDriver.OK);
        // State 7 shows the refusal message; point 2 is still closed.
        assertEquals(7, GameScreen.state);
        assertEquals("狼王谷暂时不能进入！", GameScreen.messageText);
        GameDriver.waitFor("back on the world map", () -> GameScreen.state == 72, 10000);
    }

    @Test
    public void step2LeaveWithoutGoingReturnsToTown() {
        // key 0: back to the town where the hero stood, the event over, the town drawn again
        GameDriver.press(48);
        assertNull(WorldMap.instance);
        GameDriver.waitFor("walking", () -> GameScreen.state == 2, 5000);
        assertFalse(game.eventRunning);
        assertEquals("桃源村", game.currentLabel);
        assertEquals(heroX, game.hero.x);
        assertEquals(heroY, game.hero.y);
        // The town must draw again without error after the world map is left.
        game.paint(Image.createImage(240, 320).getGraphics());
        // the carter's first block is done: now he opens the world map straight away
        talkToCarter();
        GameDriver.waitFor("world map", () -> GameScreen.state == 72, 10000);
        assertNull(game.dialog);
        // The marker starts again at the town's point.
        assertEquals(60, WorldMap.instance.pointX);
    }

    @Test
    public void step3ConfirmOpenPointEntersItsMap() {
        // to the forest (140,130), confirm: its map at (32,112) facing right, its name on the line
        pressMany(GameDriver.RIGHT, 80);
        pressMany(GameDriver.UP, 90);
        assertEquals(1, WorldMap.selectedPoint);
        GameDriver.press(GameDriver.OK);
        // State 8 asks whether to travel.
        assertEquals(8, GameScreen.state);
        assertEquals("是否前往 青木林 ?", GameScreen.messageText);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("walking", () -> GameScreen.state == 2, 5000);
        assertNull(WorldMap.instance);
        assertEquals("青木林", game.currentLabel);
        assertEquals("青木林", game.lineText);
        assertEquals(1, game.focusIndex);
        assertEquals(32, game.hero.x);
        assertEquals(112, game.hero.y);
        assertEquals(1, game.hero.facing);
    }
}
