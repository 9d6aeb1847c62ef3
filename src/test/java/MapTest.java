import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: new game on the town map, walking (walls, people, camera, wandering people), map change through
 * the exit areas. One launch; the job tests run in name order as one walk through the two maps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * One game shared by all tests; name order runs job1 to job3 first, then the rule tests, so
     * the rule tests start with the hero back in the town at (208,448).
     */
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = GameDriver.startNewGame();
    }

    /** Presses a direction key and waits until the hero has finished its step. */
    private static void walk(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameDriver.press(key);
            // moveState 2 means a step is still under way; each press waits up to 5 s for it to
            // end before the next.
            GameDriver.waitFor("step", () -> game.hero.moveState != 2, 5000);
        }
        GameDriver.ticks(2);
    }

    /**
     * Returns null when no actor has the id; the callers dereference the result directly.
     */
    private static Mover actor(int id) {
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].objectId == id) {
                return (Mover) game.actors[i];
            }
        }
        return null;
    }

    @Test
    public void job1NewGameShowsTownHeroAndName() throws Exception {
        assertEquals(2, GameScreen.state);
        assertEquals("桃源村", game.currentLabel);
        assertEquals("桃源村", game.lineText);
        assertTrue(GameScreen.frameCounter < game.lineUntil);
        assertEquals(1, game.allUnits.size());
        assertEquals("苍梧云", game.describeUnit((BattleUnit) game.allUnits.elementAt(0), true));
        assertEquals(500, GameScreen.gold);
        // (216,360) snapped to the grid, facing down
        assertEquals(208, game.hero.x);
        assertEquals(352, game.hero.y);
        assertEquals(2, game.hero.facing);
        // the town's own people (1rs); the other scripts of map 1 add theirs with ids from 50
        int townRoles = 0;
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].objectId < 50) {
                townRoles++;
            }
        }
        assertEquals(5, townRoles);
        // the hero is drawn over the floor at its place on the screen
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        int[] px = new int[1];
        Image heroSheet = Image.createImage("/man/hero.png");
        int[] expected = new int[1];
        heroSheet.getRGB(expected, 0, 1, 16 + 8, 20, 1, 1);   // frame "stand down", body
        // The hero's world position minus the camera gives its screen position.
        screen.getRGB(px, 0, 1, 208 + 8 - game.viewX, 352 + 12 - game.viewY, 1, 1);
        // Compared as hex strings so a mismatch prints readable colours.
        assertEquals(Integer.toHexString(expected[0]), Integer.toHexString(px[0]));
    }

    @Test
    public void job2WalkWallsPeopleCameraWanderers() {
        Mover girl = actor(5);
        int girlX = girl.x;
        // right: the camera is already at the map's right edge and stays there
        walk(GameDriver.RIGHT, 2);
        // Two 16 px steps: 208 + 32 = 240.
        assertEquals(240, game.hero.x);
        // 80 is the widest view offset: a map ending at 320 px minus the 240 px screen.
        assertEquals(80, game.viewX);
        // the well at column 16 blocks; the hero only turns
        walk(GameDriver.RIGHT, 1);
        // Column 16 starts at 256; the hero stays in column 15 (x 240).
        assertEquals(240, game.hero.x);
        assertEquals(1, game.hero.facing);
        // left (digit 4 too): the camera follows
        walk(GameDriver.LEFT, 3);
        // 52 is the key code of the digit 4; 50 below is the digit 2.
        walk(52, 1);
        // Four steps left: 240 - 64 = 176.
        assertEquals(176, game.hero.x);
        // The camera centres the hero: its centre 184 minus half the screen (120) gives viewX 64.
        assertEquals(176 + 8 - 120, game.viewX);
        // up (digit 2) to the elder at (13,19), who blocks
        walk(GameDriver.RIGHT, 2);
        walk(50, 2);
        // Two steps up from 352 reach row 20 (y 320), just below the elder in row 19.
        assertEquals(320, game.hero.y);
        walk(GameDriver.UP, 1);
        assertEquals(320, game.hero.y);
        assertEquals(0, game.hero.facing);
        walk(GameDriver.DOWN, 1);
        // Nothing blocks below, so the same key count moves one cell: 320 + 16 = 336.
        assertEquals(336, game.hero.y);
        // the girl (@walk) has paced by herself meanwhile
        GameDriver.waitFor("girl walks", () -> girl.x != girlX, 5000);
    }

    @Test
    public void job3ExitAreasChangeMaps() {
        // down to the south gate (row 29): the forest, entered at its north gate facing down
        walk(GameDriver.DOWN, 8);
        // (a screen wipe plays before the map changes)
        GameDriver.waitFor("forest", () -> GameScreen.state == 2, 5000);
        assertEquals("青木林", game.currentLabel);
        assertEquals("青木林", game.lineText);
        // One cell inside the forest's north gate, which is column 9, row 0: (144,16).
        assertEquals(144, game.hero.x);
        assertEquals(16, game.hero.y);
        assertEquals(2, game.hero.facing);
        assertTrue(game.shadowScreen);
        assertEquals(40, game.weather.size());
        // the forest's own people (2rs); 2ss adds the hermit (id 91)
        int forestRoles = 0;
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].objectId < 50) {
                forestRoles++;
            }
        }
        assertEquals(2, forestRoles);
        // and back: the town at (13,28), facing up
        walk(GameDriver.UP, 1);
        GameDriver.waitFor("town", () -> GameScreen.state == 2, 5000);
        assertEquals("桃源村", game.currentLabel);
        // Cell (13,28) is 208 = 13 * 16 and 448 = 28 * 16.
        assertEquals(208, game.hero.x);
        assertEquals(448, game.hero.y);
        assertEquals(0, game.hero.facing);
        assertFalse(game.shadowScreen);
        assertEquals(0, game.weather.size());
    }

    @Test
    public void ruleBlockingByTileValueAndPeople() {
        GameDriver.waitFor("town", () -> game.currentLabel.equals("桃源村"), 5000);
        Mover hero = game.hero;
        // the well (mapValue 1) right of (15,22), also when the box only reaches into it
        assertEquals(1, game.checkMoveBlocked(1, 16, 240, 352, hero));
        assertEquals(1, game.checkMoveBlocked(1, 8, 240, 352, hero));
        // Direction -1 checks no cell and reports free.
        assertEquals(0, game.checkMoveBlocked(-1, 16, 240, 352, hero));
        // the elder at (13,19); a person is blocked by the hero as well
        assertEquals(2, game.checkMoveBlocked(0, 16, 208, 320, hero));
        Mover elder = actor(2);
        // The elder stands one cell above the hero and moves down (2) into him.
        assertEquals(2, game.checkMoveBlocked(2, 16, hero.x, hero.y - 16, elder));
        // the map's edges
        assertTrue(game.isInsideMap(0, 0));
        assertTrue(game.isInsideMap(304, 464));
        assertFalse(game.isInsideMap(-2, 0));
        assertFalse(game.isInsideMap(306, 464));
    }

    @Test
    public void ruleHeroBlockedMidStepGoesBackToItsCell() {
        Mover hero = game.hero;
        int x = hero.x;
        int y = hero.y;
        Mover elder = actor(2);
        int ex = elder.x;
        int ey = elder.y;
        GameMidlet.canvas.keyPressed(GameDriver.UP);
        GameDriver.waitFor("half a step", () -> hero.y < y, 5000);
        // The elder is put into the target cell only after the step has begun.
        elder.x = x;
        elder.y = y - 16;
        GameDriver.waitFor("step ends", () -> hero.moveState != 2, 5000);
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        // The elder is restored so the later tests find him at his own cell.
        elder.x = ex;
        elder.y = ey;
    }

    @Test
    public void ruleSnapToTheGrid() {
        // Positions round down to the 16 px grid; an exact multiple such as 16 stays.
        assertEquals(208, GameScreen.alignToCell(216));
        assertEquals(352, GameScreen.alignToGrid(360));
        assertEquals(0, GameScreen.alignToCell(15));
        assertEquals(16, GameScreen.alignToGrid(16));
    }

    @Test
    public void ruleMapFileParsing() throws Exception {
        TileMap m = new TileMap("/maps/2.map");
        // 20 tiles of 16 px make 320 px.
        assertEquals(320, m.mapWidth);
        assertEquals(20, m.widthInTiles);
        assertEquals(20, m.heightInTiles);
        assertEquals(2, m.layers.length);
        assertEquals("/maps/t0.png", m.tilesets[0].imagePath);
        assertEquals(16, m.tiles[1].srcX);   // wall: srcX 16
        // Tile value 1 blocks; cell (0,0) of layer 0 is wall.
        assertEquals(1, m.getTileValue(m.layers[0][0][0]));
        assertEquals(0, m.getTileValue(m.layers[0][9][0]));   // the north gate
        assertEquals(0, m.layers[1][9][0]);
        // a map file cut short is an error, not a smaller map
        MapParser cut = new MapParser();
        byte[] bytes = GameMidlet.canvas.getClass().getResourceAsStream("/maps/2.map").readAllBytes();
        // The last 4 bytes are dropped from an otherwise valid file.
        cut.dis = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length - 4));
        try {
            cut.parse();
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            fail("parsed a cut map");
        } catch (RuntimeException e) {
        }
    }
}
