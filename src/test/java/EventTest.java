import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: map events of the town (/maps/1es) run by GameScreen as the game joins them: talking (pages, a one-shot
 * block), a scripted walk, a choice, conditions, and the items, gold and task an event gives. Then the runner's
 * rules on a script read by the real MapScriptParser. One launch; the tests run in name order as one play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = GameDriver.startNewGame();
    }

    private static Mover actor(int id) {
        for (int i = 0; i < game.actors.length; i++) {
            // Returns null when no actor has this id; callers would then fail with a
            // NullPointerException.
            if (game.actors[i].objectId == id) {
                return (Mover) game.actors[i];
            }
        }
        return null;
    }

    private static String current(BattleState obj) {
        // The first element of eventBlock is the id of the block that runs next for this person.
        return (String) obj.eventBlock.elementAt(0);
    }

    /** Puts the hero at (x, y) facing dir, on the walking map, and presses OK: he talks to the person in front. */
    private static void talk(int x, int y, int dir) {
        // The hero's position and facing are only written once the map is back in the walking
        // state.
        GameDriver.waitFor("walking", () -> GameScreen.state == 2, 10000);
        game.hero.x = x;
        game.hero.y = y;
        game.hero.facing = dir;
        GameDriver.press(GameDriver.OK);
    }

    /** Waits for the next speech box (through timed messages and walks) and returns its text. */
    private static String speech() {
        GameDriver.waitFor("speech", () -> game.dialog != null && GameScreen.state == 3, 15000);
        return game.dialog.text;
    }

    /** Turns the pages of the speech box until it closes. */
    private static void closeSpeech() {
        // Waits for a box first, so the loop never runs before one has opened.
        speech();
        Dialog d = game.dialog;
        while (game.dialog == d) {
            GameDriver.press(GameDriver.OK);
        }
    }

    /** Waits for the choice list and picks answer n. */
    private static void choose(int n) {
        GameDriver.waitFor("choice", () -> GameScreen.state == 12, 15000);
        for (int i = 0; i < n; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        // Checks the cursor here, so a lost key press fails at this point rather than as a wrong
        // answer later.
        assertEquals(n, game.menuCursor);
        GameDriver.press(GameDriver.OK);
    }

    private static void waitIdle() {
        // Both conditions are needed, because state 2 alone can be seen briefly between two events
        // of one block.
        GameDriver.waitFor("block ends", () -> GameScreen.state == 2 && !game.eventRunning, 20000);
    }

    @Test
    public void job1TalkPagesCloseAndOneShot() {
        Mover girl = actor(51);
        assertEquals("5100", current(girl));
        // left of the girl at (192,192), facing right
        talk(176, 192, 1);
        assertEquals(3, GameScreen.state);
        assertEquals("小翠", game.dialog.name);
        assertTrue(game.dialog.count >= 2);
        assertEquals(0, game.dialog.index);
        // Facing -1 is left, towards the hero at x 176.
        assertEquals(-1, girl.facing);   // @isTurn: she turned to the hero
        GameDriver.press(GameDriver.OK);
        assertEquals(1, game.dialog.index);
        closeSpeech();
        waitIdle();
        // the greeting deleted itself: talking again starts her next block
        assertTrue(game.isVisited(5100));
        assertEquals("5101", current(girl));
        talk(176, 192, 1);
        assertTrue(speech().startsWith("我带你去看看"));
    }

    @Test
    public void job2ScriptedWalkAndTurnThenGoesOn() {
        Mover girl = actor(51);
        // Closes the "我带你去看看" speech that the previous test left open; the tests depend on running
        // in name order.
        closeSpeech();
        // she walks right to (256,192) while the block waits, then turns up and the block goes on
        GameDriver.waitFor("walking", () -> girl.moveState == 3, 5000);
        assertNull(game.dialog);
        assertEquals(3, GameScreen.state);
        GameDriver.waitFor("arrives", () -> girl.x == 256, 10000);
        assertTrue(speech().startsWith("就是那边"));
        assertEquals(256, girl.x);
        assertEquals(0, girl.facing);
        GameDriver.press(GameDriver.OK);
        // the camera pans to the lane, she hides and comes back home
        GameDriver.waitFor("camera", () -> game.cameraY == 64, 10000);
        assertTrue(speech().startsWith("嘻嘻"));
        assertEquals(192, girl.x);
        // She is the same object as before, so hiding her did not create a new actor.
        assertSame(girl, actor(51));
        closeSpeech();
        waitIdle();
        // Once the block ends, the camera follows the hero again.
        assertEquals(game.hero.y, game.cameraY);
    }

    @Test
    public void job2WalkGoesRoundTheHeroInHerWay() {
        Mover girl = actor(51);
        // the hero right of her at (208,192), on her way to (256,192): she walks round him and the block goes on
        talk(208, 192, -1);
        closeSpeech();
        assertTrue(speech().startsWith("就是那边"));
        assertEquals(256, girl.x);
        assertEquals(192, girl.y);
        GameDriver.press(GameDriver.OK);
        closeSpeech();
        waitIdle();
        // a route over many cells is a shortest one: (12,12) to (1,1) in 22 steps, with no one else about
        BattleState[] people = game.actors;
        game.actors = new BattleState[] {girl};
        int[][] route = new PathFinder(game, girl).findPath(12, 12, 1, 1);
        game.actors = people;
        // 22 is the Manhattan distance: |12-1| + |12-1| = 11 + 11.
        assertEquals(22, route.length);
    }

    @Test
    public void job3ChoiceEachAnswerRunsItsEvents() {
        Mover elder = actor(50);
        assertEquals("5001", current(elder));
        // right of the elder at (32,144), facing left; answer 2: 改天再说
        talk(48, 144, -1);
        closeSpeech();
        choose(1);
        assertTrue(speech().startsWith("唉"));
        closeSpeech();
        waitIdle();
        assertEquals(0, game.activeTasks.size());
        // answer 1: 义不容辞 gives the task, the letter and gold; the map's @phase1UnFinish block takes over
        long gold = GameScreen.gold;
        talk(48, 144, -1);
        closeSpeech();
        choose(0);
        assertTrue(speech().startsWith("好！"));
        closeSpeech();
        waitIdle();
        assertEquals(1, game.activeTasks.size());
        assertEquals(1, ((TaskTable) game.activeTasks.elementAt(0)).taskId);
        assertEquals(1, game.countItem(601));
        assertEquals(gold + 100, GameScreen.gold);
        assertEquals("5004", current(actor(50)));
    }

    @Test
    public void job4ConditionOnBothBranchesMoneyAndItems() {
        // the merchant at (224,144) takes the letter (IS_HAVE_ITEM yes) and the task is done: next phase
        talk(224, 160, 0);
        assertTrue(speech().startsWith("这是"));
        closeSpeech();
        waitIdle();
        assertEquals(0, game.countItem(601));
        assertTrue(((TaskTable) game.activeTasks.elementAt(0)).done);
        assertEquals("5006", current(actor(50)));
        // without the letter he sells a key for 50: not enough gold, then enough
        GameScreen.gold = 30;
        talk(224, 160, 0);
        closeSpeech();
        choose(0);
        assertTrue(speech().startsWith("钱不够"));
        closeSpeech();
        assertTrue(speech().startsWith("下次再来"));   // GOTO_EVENT
        closeSpeech();
        waitIdle();
        // A failed purchase leaves the gold unchanged and gives no key.
        assertEquals(30, GameScreen.gold);
        assertEquals(0, game.countItem(11));
        GameScreen.gold = 100;
        talk(224, 160, 0);
        closeSpeech();
        choose(0);
        assertTrue(speech().startsWith("拿好了"));
        closeSpeech();
        waitIdle();
        // 100 - 50 = 50 left after buying the key.
        assertEquals(50, GameScreen.gold);
        assertEquals(1, game.countItem(11));
        // the key opens the locked box at (288,48): its item goes to the bag
        talk(288, 64, 0);
        GameDriver.waitFor("box", () -> GameScreen.state == 2, 10000);
        // Opening the box uses up the key.
        assertEquals(0, game.countItem(11));
        assertEquals(1, game.countItem(6));
        assertTrue(game.openedBoxes.contains("5"));
    }

    /**
     * Role 70 at (16,432). 9001 runs automatically and deletes itself, then SMS leads to 9004. In
     * 9004, a money check for 0 goes on, the GOTO to the deleted 9001 goes on, and the switch gets
     * 7. 9003 would add 1000 gold; 9002 runs only on touch.
     */
    static final String RULES = "@phaseAllStart\r\n@roleStart\r\n@objID=1\r\n@id=70\r\n@x=16\r\n@y=432\r\n@roleEnd\r\n"
            + "@roleEventStart\r\n@id=70\r\n"
            + "@beS\r\n@beid=9001\r\n@auto\r\n@eid=DEL_EVENT_EVENT|@a=9001\r\n@eid=SEND_SMS_EVENT|@yes=9003|@no=9004\r\n@beE\r\n"
            + "@beS\r\n@beid=9002\r\n@atattack\r\n@eid=GET_MONEY_EVENT|@money=1\r\n@beE\r\n"
            + "@beS\r\n@beid=9003\r\n@eid=GET_MONEY_EVENT|@money=1000\r\n@beE\r\n"
            + "@beS\r\n@beid=9004\r\n@eid=IS_HAVE_ENOUGH_MONEY|@a=0|@yes=-1|@no=9003\r\n@eid=GOTO_EVENT|@a=9001\r\n"
            + "@eid=ADD_SW_EVENT|@a=7\r\n@beE\r\n@roleEventEnd\r\n@phaseEnd\r\n";

    @Test
    public void ruleAutoTouchVisitedAndBranches() {
        GameDriver.waitFor("walking", () -> GameScreen.state == 2, 10000);
        game.scriptParser.parseMapScript(RULES);
        Mover man = actor(70);
        assertEquals("9001", current(man));
        long gold = GameScreen.gold;
        // counts[0] is the value that ADD_SW_EVENT raises; +7 shows that block 9004 reached its
        // last event.
        int sw = GameScreen.counts[0];
        // @auto: deletes itself; SMS always takes "no"; yes=-1 goes on; GOTO to a deleted block goes on
        game.runAutoEvents();
        GameDriver.waitFor("auto block", () -> GameScreen.counts[0] == sw + 7, 10000);
        waitIdle();
        // Unchanged gold shows that block 9003 never ran.
        assertEquals(gold, GameScreen.gold);
        assertEquals("9002", current(man));
        // touch runs only @atattack blocks
        game.runEvent(actor(50), 1);
        assertFalse(game.eventRunning);
        game.runEvent(man, 1);
        waitIdle();
        assertEquals(gold + 1, GameScreen.gold);
        // a deleted block is not read again
        game.hideRole(70);
        game.scriptParser.parseMapScript(RULES);
        Mover again = actor(70);
        assertNotSame(man, again);
        assertNull(again.findEventBlock(9001));
        assertEquals("9002", current(again));
    }

    /**
     * Role 71: the hero (mID=1) speaks, then 71 speaks without a portrait, changes it to
     * /head/mu.png, and speaks again.
     */
    static final String HEADS = "@phaseAllStart\r\n@roleStart\r\n@objID=1\r\n@id=71\r\n@x=48\r\n@y=432\r\n@roleEnd\r\n"
            + "@roleEventStart\r\n@id=71\r\n@beS\r\n@beid=9101\r\n@eid=SPEAK_EVENT|@mID=1|@str=在下有礼了。\r\n"
            + "@eid=SPEAK_EVENT|@mID=71|@str=路人：客气。\r\n@eid=CHANGEHEAD_EVENT|@mID=71|@path=/head/mu.png\r\n"
            + "@eid=SPEAK_EVENT|@mID=71|@str=路人：后会有期。\r\n@beE\r\n@roleEventEnd\r\n@phaseEnd\r\n";

    @Test
    public void ruleSpeakerPortraits() {
        GameDriver.waitFor("walking", () -> GameScreen.state == 2, 10000);
        game.scriptParser.parseMapScript(HEADS);
        game.runEvent(actor(71), 0);
        // the hero speaks with the first warrior's portrait, a person without one shows none, then the one given
        speech();
        // The hero's portrait comes from the kind of the first unit in allUnits.
        assertEquals(TextHelper.getHeadPath(((BattleUnit) game.allUnits.elementAt(0)).kind), game.dialog.head);
        assertNotNull(game.dialog.headImage);
        closeSpeech();
        speech();
        // Before CHANGEHEAD, speaker 71 has an empty head path and no image.
        assertEquals("", game.dialog.head);
        assertNull(game.dialog.headImage);
        closeSpeech();
        speech();
        assertEquals("/head/mu.png", game.dialog.head);
        closeSpeech();
        waitIdle();
    }
}
