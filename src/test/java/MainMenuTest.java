/*
 * Drives the game from launch through its main menu as one play. A watcher thread records each
 * loading percentage seen while the tables load. The tests then run in name order: they check the
 * loaded tables and the resource parsers, move the menu cursor, open the help and about panels,
 * and exit. Every test but the last leaves the menu in state 21 for the next one; the last ends
 * the canvas loop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs of the start: launch to the main menu, menu navigation, help, about, exit through the "more games" page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Written by the watcher thread and read by the first test; Vector's synchronized methods let
     * both threads use it.
     */
    static final java.util.Vector loadingSeen = new java.util.Vector();

    @BeforeClass
    public static void launch() {
        // Polls every 5 ms and stops once the canvas exists and the state is 21. It records each
        // loadPercent value only once, and only while the state is 15.
        Thread watch = new Thread(() -> {
            while (GameMidlet.canvas == null || GameScreen.state != 21) {
                if (GameScreen.state == 15 && !loadingSeen.contains(GameScreen.loadPercent)) {
                    loadingSeen.addElement(GameScreen.loadPercent);
                }
                GameDriver.sleep(5);
            }
        });
        watch.start();
        GameDriver.launchToMenu();
    }

    static MainMenuScreen menu() {
        return MainMenuScreen.instance;
    }

    @Test
    public void a_launchLoadsTheTablesBehindALoadingBarAndShowsTheMenu() {
        assertEquals("the project's device", 240, GameMidlet.canvas.getWidth());
        assertEquals(320, GameMidlet.canvas.getHeight());
        // More than two distinct percentages means the bar moved in several steps rather than
        // jumping straight to full.
        assertTrue("the loading bar filled in steps", loadingSeen.size() > 2);
        assertNotNull(ItemTable.types);
        assertNotNull(WorldMap.points);
        assertNotNull(LevelData.entries);
        assertEquals(0, menu().menuIndex);
    }

    @Test
    public void a_resourceParsersReadTheirFormats() {
        assertNull("a missing resource reads as null", GameMidlet.canvas.readText("/maps/0es"));
        Animation man = new Animation("/man/hero.ani");
        assertTrue("a map man has the 8 actions Mover turns through", Animation.actionCount(man) >= 8);
        assertEquals(16, Animation.getFrameSize(man, 1, 0)[0]);
        Box feet = Animation.getBox(man, 1, 0);
        assertEquals(16, feet.width);
        Animation fire = new Animation("/magic/fire.ani");
        assertNull("only the hit frame of an effect has a box", Animation.getBox(fire, 0, 0));
        assertNotNull(Animation.getBox(fire, 0, 2));
        assertEquals("HeroData's first hero is monster kind 0", "苍梧云", BattleUnit.monsterTable[0].name);
        assertEquals("items are grouped by id / 100", 1, ItemTable.getGroup(101, null));
    }

    @Test
    public void b_upAndDownSkipTheHiddenMusicItem() {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, menu().menuIndex);
        // From index 2 one DOWN lands on 4, so the hidden item at index 3 is never selected.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, menu().menuIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(2, menu().menuIndex);
        GameDriver.press(GameDriver.UP);
        // From 2, the three UPs go to 1, then 0, then wrap to the last index.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals("up from the first item wraps to the last", menu().menuCount - 1, menu().menuIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, menu().menuIndex);
    }

    @Test
    public void c_helpScrollsAndClosesWithBack() {
        pick(4);
        GameDriver.press(GameDriver.OK);
        assertEquals(78, GameScreen.state);
        assertTrue(GameScreen.panelText.length() > 0);
        assertFalse("the leading BOM is dropped", GameScreen.panelText.charAt(0) == '\uFEFF');
        GameDriver.ticks(2);
        int line = MainMenuScreen.textScrollIndex;
        GameDriver.press(GameDriver.DOWN);
        assertNotEquals(line, MainMenuScreen.textScrollIndex);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void d_aboutShowsTheAboutText() {
        pick(5);
        GameDriver.press(GameDriver.OK);
        assertEquals(79, GameScreen.state);
        // The expected text is the rest of the line after "@about=" in /tt, up to the first CRLF.
        assertEquals(GameMidlet.canvas.readText("/tt").split("@about=")[1].split("\r\n")[0], GameScreen.panelText);
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void e_exitAsksAndBackReturnsToTheMenu() {
        pick(6);
        GameDriver.press(GameDriver.OK);
        assertEquals(8, GameScreen.state);
        assertEquals("是否退出游戏？", GameScreen.messageText);
        // SOFT2 declines: the state returns to 21 and confirmed stays false.
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(21, GameScreen.state);
        assertFalse(GameScreen.confirmed);
    }

    @Test
    public void f_exitConfirmedShowsMoreGamesAndAnyKeyEnds() {
        pick(6);
        GameDriver.press(GameDriver.OK);
        // SOFT1 confirms the exit question and leads to state 301, where any key clears running on
        // the canvas.
        GameDriver.press(GameDriver.SOFT1);
        assertEquals(301, GameScreen.state);
        GameDriver.press(GameDriver.SOFT2);
        assertFalse(GameMidlet.canvas.running);
    }

    static void pick(int index) {
        // Only DOWN is pressed, relying on the wrap from the last item back to 0, so index must be
        // an item the cursor can stop on.
        while (menu().menuIndex != index) {
            GameDriver.press(GameDriver.DOWN);
        }
    }
}
