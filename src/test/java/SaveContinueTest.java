import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: save and continue. With no save the menu's "continue" does nothing; a game that gained gold, an item,
 * a task and a warrior and opened a chest travels to the forest and saves with the hermit (SAVE_GAME_EVENT in
 * /maps/2ss); back at the menu, "continue" brings that game back. Then the save layout's other fields, written
 * and read back by a new GameScreen. One launch; the tests run in name order as one play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
    /**
     * Kept across the ordered steps so step 3 can compare the continued game with the saved one.
     */
    static GameScreen saved;
    static int heroX, heroY;

    @BeforeClass
    public static void start() throws Exception {
        // MicroEmulator keeps its record stores under user.home/.microemulator: this run gets a home of its own
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        GameDriver.launchToMenu();
    }

    /** Waits for the speech box and presses OK until it closes. */
    static void closeSpeech(GameScreen game) {
        // State 3 is the speech state.
        GameDriver.waitFor("speech", () -> game.dialog != null && GameScreen.state == 3, 10000);
        Dialog d = game.dialog;
        // Stops as soon as the dialog object changes, so a following speech needs its own call.
        while (game.dialog == d) {
            GameDriver.press(GameDriver.OK);
        }
    }

    @Test
    public void step1ContinueWithoutSaveDoesNothing() {
        MainMenuTest.pick(1);
        GameDriver.press(GameDriver.OK);
        GameDriver.ticks(5);
        assertTrue(GameMidlet.canvas.screen instanceof MainMenuScreen);
        // State 21 is the menu.
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void step2PlayAndSaveInTheForest() throws Exception {
        MainMenuTest.pick(0);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("new game", () -> GameMidlet.canvas.screen instanceof GameScreen && GameScreen.state == 2, 20000);
        GameScreen game = GameScreen.instance;
        // what other jobs give: gold, a forge stone, a task, a wolf in the party
        GameScreen.gold += 250;
        game.addItem(game.createItem(500));
        game.activeTasks.addElement(new TaskTable(game, 2));
        // Kind 7 at level 3, which step 3 reads back from the second unit.
        game.allUnits.addElement(game.createMember(7, 3, null, -1));
        // the open chest 6 of the town at (16,16), from below
        game.hero.x = 16;
        game.hero.y = 32;
        game.hero.facing = 0;
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("chest", () -> GameScreen.state == 2, 10000);
        assertEquals(1, game.countItem(3));
        // the carter's world map to the forest
        WorldMapTest.talkToCarter();
        closeSpeech(game);
        GameDriver.waitFor("world map", () -> GameScreen.state == 72, 10000);
        // From the town point at (60,220): 80 right and 90 up reach the forest at (140,130).
        WorldMapTest.pressMany(GameDriver.RIGHT, 80);
        WorldMapTest.pressMany(GameDriver.UP, 90);
        // The first OK asks the question; the second confirms it.
        GameDriver.press(GameDriver.OK);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("forest", () -> GameScreen.state == 2 && game.currentLabel.equals("青木林"), 10000);
        // one step right, then the hermit saves the game and the event goes on to his last words
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("step", () -> game.hero.moveState != 2, 5000);
        GameDriver.press(GameDriver.OK);
        closeSpeech(game);
        closeSpeech(game);
        GameDriver.waitFor("block ends", () -> GameScreen.state == 2 && !game.eventRunning, 10000);
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.profileName + "Game", false);
        // The save is a single record.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        saved = game;
        heroX = game.hero.x;
        heroY = game.hero.y;
        assertEquals(48, heroX);
    }

    @Test
    public void step3ContinueBringsTheGameBack() {
        // leave for the menu as the game's end does; a new launch would start without these
        GameMidlet.canvas.nextState = 21;
        GameMidlet.canvas.sceneId = 1;
        GameDriver.waitFor("menu", () -> GameMidlet.canvas.screen instanceof MainMenuScreen && GameScreen.state == 21, 20000);
        GameDriver.waitFor("menu ready", () -> MainMenuScreen.instance.renderPhase == 2, 15000);
        // Clearing these in-memory values means the asserts below can only pass if continuing
        // reads them from the save.
        GameScreen.gold = 0;
        GameScreen.currentMapId = 0;
        GameScreen.openPoints = null;
        MainMenuTest.pick(1);
        GameDriver.press(GameDriver.OK);
        GameDriver.waitFor("continue", () -> GameMidlet.canvas.screen instanceof GameScreen && GameScreen.state == 2, 20000);
        GameScreen game = GameScreen.instance;
        assertNotSame(saved, game);
        assertEquals("青木林", game.currentLabel);
        assertEquals(heroX, game.hero.x);
        assertEquals(heroY, game.hero.y);
        // Facing 1 (right) comes from the last step in step 2.
        assertEquals(1, game.hero.facing);
        assertEquals(750, GameScreen.gold);
        assertEquals(1, game.countItem(500));
        assertEquals(2, game.allUnits.size());
        assertEquals(7, ((BattleUnit) game.allUnits.elementAt(1)).kind);
        assertEquals(3, ((BattleUnit) game.allUnits.elementAt(1)).level);
        assertEquals(1, game.activeTasks.size());
        assertEquals(2, ((TaskTable) game.activeTasks.elementAt(0)).taskId);
        assertTrue(GameScreen.openPoints[1]);
        // the carter's one-shot block stays done
        assertTrue(game.isVisited(9000));
        // the chest stays open: back in the town only the locked chest 5 stands
        assertTrue(game.openedBoxes.contains("6"));
        // Entering the town again rebuilds its chests, skipping every id listed in openedBoxes.
        game.enterMap(1, heroX, heroY, 1);
        assertEquals(1, game.boxes.size());
        assertEquals(5, ((TreasureBox) game.boxes.elementAt(0)).boxId);
    }

    @Test
    public void step4SaveLayoutRoundTrip() throws Exception {
        GameScreen game = GameScreen.instance;
        GameScreen.counts[3] = 9;
        GameScreen.keyMask[9] = true;
        game.noFly = 1;
        game.levels[9] = 42;
        game.autoHint = "去青木林";
        game.advisors.addElement("3");
        game.dropTableChanges.addElement("7*600&50");
        game.openedBoxes.addElement("1");
        game.monsterBook.addElement("t1");
        game.addFollower(5, game.hero.x, game.hero.y, game.hero.facing, 0);
        TaskTable side = new TaskTable(game, 3);
        side.done = true;
        side.claimed = true;
        game.finishedTasks.addElement(side);
        game.removedUnits.addElement(game.createMember(8, 2, new int[] {2}, 100));
        // a first save, with no store yet, creates it
        RecordStore.deleteRecordStore(GameCanvas.profileName + "Game");
        game.saveManager.save(false);
        // the score counts the saved warriors by class
        GameCanvas c = GameMidlet.canvas;
        // Three warriors: the hero, the wolf and the removed member of kind 8.
        assertEquals(3, c.kindCount0 + c.kindCount1 + c.kindCount2 + c.kindCount3);
        RecordStore score = RecordStore.openRecordStore("score" + GameCanvas.profileName, false);
        // Record 1 holds one byte per class, four in all.
        byte[] counts = score.getRecord(1);
        score.closeRecordStore();
        assertEquals(3, counts[0] + counts[1] + counts[2] + counts[3]);

        // A new screen reads everything back from the store written just above.
        GameScreen fresh = new GameScreen(c);
        fresh.initGame();
        assertEquals(9, GameScreen.counts[3]);
        assertTrue(GameScreen.keyMask[9]);
        assertEquals(1, fresh.noFly);
        assertEquals(42, fresh.levels[9]);
        assertEquals("去青木林", fresh.autoHint);
        assertEquals("3", fresh.advisors.elementAt(0));
        assertEquals("7*600&50", fresh.dropTableChanges.elementAt(0));
        // Loading applies the stored drop change, leaving monster 7 a single drop, item 600.
        assertEquals(600, BattleUnit.monsterTable[7].drops[0][0]);
        assertEquals(1, BattleUnit.monsterTable[7].drops.length);
        assertTrue(fresh.openedBoxes.contains("1"));
        assertEquals("t1", fresh.monsterBook.elementAt(0));
        Mover follower = (Mover) fresh.followers.elementAt(0);
        assertEquals(5, follower.kind);
        // The follower was added at the hero's place, which step 3 left at (heroX,heroY).
        assertEquals(heroX, follower.x);
        assertEquals(heroY, follower.y);
        TaskTable side2 = (TaskTable) fresh.finishedTasks.elementAt(0);
        assertEquals(3, side2.taskId);
        assertTrue(side2.done && side2.claimed);
        BattleUnit kept = (BattleUnit) fresh.removedUnits.elementAt(0);
        assertEquals(8, kept.kind);
        assertTrue(BattleUnit.hasSkill(kept, 2));
        // 100 is the last argument given to createMember.
        assertEquals(100, kept.equipped.slot);
        assertEquals(2, GameScreen.state);
    }
}
