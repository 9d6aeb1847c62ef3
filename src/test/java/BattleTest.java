/*
 * Drives whole battles through key presses and checks their outcomes, then checks single battle
 * rules by calling the battle code directly. A Dice replaces GameScreen.random once the game has
 * started, so rolls made through nextInt() return dice.value, which each test sets before it acts.
 * Tests share one game and run in name order. A defeat with no revive leaves the main menu
 * showing, so party() calls onMap() to start a new game first. Most jobs wait for the player's
 * turn before pressing keys.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs: battles (scripted and random), their actions, victory, defeat and capture; and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * BACK is the right soft key, which leaves menus.
     */
    static final int OK = GameDriver.OK, UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, BACK = GameDriver.SOFT2;
    // action menu items
    static final int ATTACK = 0, SKILL = 1, BAG = 2, SWAP = 3, ESCAPE = 4, MIE = 5;

    /** Every roll gives the same number: nextRandom(r, n) == value % n. */
    static class Dice extends Random {
        /**
         * Every nextInt() returns this value. Other Random methods are not overridden, so
         * nextInt(int) and the rest still draw from the real generator.
         */
        int value;

        public int nextInt() {
            return value;
        }
    }

    static Dice dice = new Dice();
    static GameScreen game;

    @BeforeClass
    public static void launch() {
        game = GameDriver.startNewGame();
        // Set after startNewGame, so the start of the game itself used the usual generator.
        GameScreen.random = dice;
    }

    /** A new game on the map again after a game over sent us to the main menu. */
    static void onMap() {
        // Only a game over that ended the game leaves the main menu up. OK there starts a new
        // game, and game is re-pointed to GameScreen.instance because the old screen belongs to
        // the finished game.
        if (GameMidlet.canvas.screen instanceof MainMenuScreen) {
            GameDriver.waitFor("menu", () -> GameScreen.state == 21 && MainMenuScreen.instance.renderPhase == 2, 30000);
            GameDriver.press(OK);
            GameDriver.waitFor("new game", () -> GameMidlet.canvas.screen instanceof GameScreen && GameScreen.state == 2, 20000);
            game = GameScreen.instance;
        }
    }

    /** The first warrior, rested, and n-1 more. */
    static void party(int n) {
        onMap();
        // setSize(1) drops every member but the first, and that warrior is then restored to full
        // hp and mp.
        game.allUnits.setSize(1);
        hero().hp = hero().displayHp;
        hero().mp = hero().displayMp;
        // Extra members are kinds 1 to n-1 at level 1; party(4) gives the warrior plus kinds 1, 2
        // and 3, the last of which is index 3.
        for (int kind = 1; kind < n; kind++) {
            game.allUnits.addElement(game.createMember(kind, 1, null, -1));
        }
    }

    static BattleUnit hero() {
        return (BattleUnit) game.allUnits.elementAt(0);
    }

    static void waitCommand() {
        // The player's turn is state 4 with battle mode 1 and playerTurn set; enemy phases may
        // take long, hence the 90 second limit.
        GameDriver.waitFor("the player's turn", () -> GameScreen.state == 4 && game.battleMode == 1 && game.playerTurn, 90000);
    }

    /** Opens the action menu of the warrior under the cursor and picks an item. */
    static void choose(int item) {
        GameDriver.press(OK);
        for (int i = 0; i < item; i++) {
            GameDriver.press(DOWN);
        }
        // The first OK opens the action menu of the warrior under the cursor, and the last OK
        // picks the highlighted item.
        GameDriver.press(OK);
    }

    /** A scripted fight the way the event runner starts it. */
    static void fight(int kind, int count) {
        Vector monsters = new Vector();
        for (int i = 0; i < count; i++) {
            monsters.addElement(game.createMember(kind, 1, null, -1));
        }
        game.startFight(new MapObject(38, monsters, -1, -1, true));
        // Returns only once the player can act, so callers can press keys at once.
        waitCommand();
    }

    /** The forest (map 2), at its north gate. */
    static void forest() {
        game.enterMap(2, 144, 16, 2);
    }

    /** A random encounter from the forest's @appearEnemy monsters. */
    static void encounter() {
        forest();
        game.startEncounter();
        waitCommand();
    }

    /** The hero stands at (x, y) facing dir and presses OK, then turns the pages of the speech that follows. */
    static void talk(int x, int y, int dir) {
        game.hero.x = x;
        game.hero.y = y;
        game.hero.facing = dir;
        GameDriver.press(OK);
        GameDriver.waitFor("speech", () -> game.dialog != null, 10000);
        // Each OK turns one page, and the loop ends when the speech closes; a fight that the talk
        // starts follows after that.
        while (game.dialog != null) {
            GameDriver.press(OK);
        }
    }

    /** Puts one more of an item in the bag. */
    static void give(int itemId) {
        game.addItem(game.createItem(itemId));
    }

    /**
     * After the result screen (state 16), one OK returns to the walking map (state 2).
     */
    static void finishWithMie() {
        choose(MIE);
        GameDriver.waitFor("result", () -> GameScreen.state == 16, 20000);
        GameDriver.press(OK);
        GameDriver.waitFor("map", () -> GameScreen.state == 2, 5000);
    }

    @Test
    public void job1_scriptedFightFromTalkingToTheWolf() {
        dice.value = 20;
        party(1);
        BattleUnit hero = hero();
        // 90 exp is close to the 100 needed, so the win below must level the warrior up.
        hero.exp = 90;
        long gold = GameScreen.gold;
        int herbs = game.countItem(0);
        forest();
        // the wolf of the forest stands at (80,128): talk to it from its right
        talk(96, 128, -1);
        waitCommand();
        assertTrue("a scripted fight: no escape", game.fixedFight);
        BattleUnit wolf = game.backSlots[0];
        int heroHp = hero.hp;
        int wolfHp = wolf.hp;
        choose(ATTACK);
        // Choosing an action leads to state 88, and one more OK commits it; the wolf then answers
        // in its own phase before the next turn.
        assertEquals(88, GameScreen.state);
        GameDriver.press(OK);
        waitCommand();
        assertTrue("the hero hit the wolf", wolf.hp < wolfHp);
        assertTrue("the wolf hit back in its turn", hero.hp < heroHp);
        // Attacks until the result screen, waiting each time for either the result or the next
        // player turn.
        while (GameScreen.state != 16) {
            choose(ATTACK);
            GameDriver.press(OK);
            GameDriver.waitFor("next turn or result", () -> GameScreen.state == 16 || GameScreen.state == 4 && game.battleMode == 1 && game.playerTurn, 90000);
        }
        assertEquals("战斗胜利！", game.resultLines.elementAt(0));
        assertEquals(2, hero.level);
        // 90 + 60 gained = 150, minus the 100 needed for level 2, leaves 50.
        assertEquals(90 + 60 - 100, hero.exp);
        assertEquals(game.expToLevelUp(hero, 2), hero.nextExp);
        assertEquals(gold + 10, GameScreen.gold);
        assertTrue(game.resultLines.contains("获得 小还丹"));
        assertTrue(game.resultLines.contains("获得 山狼皮"));
        // The wolf's drops land in the bag: one more 小还丹 and the first 山狼皮 (item 600).
        assertEquals(herbs + 1, game.countItem(0));
        assertEquals(1, game.countItem(600));
        GameDriver.press(OK);
        // @win: the wolf runs away and its block is done
        GameDriver.waitFor("speech", () -> game.dialog != null, 10000);
        assertEquals("山狼夹着尾巴逃进了树林深处。", game.dialog.text);
        GameDriver.press(OK);
        GameDriver.waitFor("the map", () -> GameScreen.state == 2 && !game.eventRunning, 10000);
        // isVisited(2002) shows the wolf's event block is marked done.
        assertTrue(game.isVisited(2002));
        // Winning clears every piece of battle state, so a later fight starts fresh.
        assertNull(game.backSlots);
        assertNull(game.ownUnit);
        assertNull(game.lastActor);
        assertEquals(0, game.backParty.size());
    }

    @Test
    public void job2_skillOnOneThenOnAllAndFreezeLastsTwoTurns() {
        dice.value = 21;
        party(1);
        BattleUnit hero = hero();
        BattleUnit.addSkill(hero, 4, 1);   // 冰封术: one enemy, freezes for 2 turns
        BattleUnit.addSkill(hero, 1, 1);   // 横扫千军: all enemies
        fight(12, 2);
        BattleUnit a = game.backSlots[0];
        BattleUnit b = game.backSlots[1];
        int aHp = a.hp;
        int bHp = b.hp;
        int mp = hero.mp;
        choose(SKILL);
        assertEquals(19, GameScreen.state);
        // The skill list opens on the first learned skill, 冰封术, so OK picks it and the next OK
        // commits it at the first enemy.
        GameDriver.press(OK);
        assertEquals(88, GameScreen.state);
        GameDriver.press(OK);
        GameDriver.waitFor("frozen", () -> a.ailment != null, 30000);
        assertEquals(4, a.ailment.type);
        waitCommand();
        assertTrue(a.hp < aHp);
        assertEquals(bHp, b.hp);
        // 冰封术 costs 12 mp.
        assertEquals(mp - 12, hero.mp);
        // The freeze counter starts at 2, drops to 1 after the enemy phase and clears after the
        // next one.
        assertEquals("one enemy phase passed", 1, a.ailment.turns);
        aHp = a.hp;
        choose(SKILL);
        // DOWN picks 横扫千军. An all-enemy skill needs no target, so one OK casts it.
        GameDriver.press(DOWN);
        GameDriver.press(OK);
        waitCommand();
        assertTrue(a.hp < aHp);
        assertTrue(b.hp < bHp);
        assertNull("the freeze is over after its two turns", a.ailment);
        finishWithMie();
    }

    @Test
    public void job2_weakeningSkillLowersTheTargetsStats() {
        dice.value = 20;
        party(1);
        BattleUnit.addSkill(hero(), 14, 1);   // 破甲: one enemy, weakens it for 3 turns
        fight(12, 1);
        BattleUnit a = game.backSlots[0];
        int magic = a.magic;
        choose(SKILL);
        // learnedSkills[i][0] holds skill ids in list order, so the number of DOWN presses equals
        // the position of skill 14.
        for (int i = 0; hero().learnedSkills[i][0] != 14; i++) {
            GameDriver.press(DOWN);
        }
        GameDriver.press(OK);
        GameDriver.press(OK);
        waitCommand();
        assertEquals(19, a.buffEffect.type);
        // Magic drops by two tenths in integer steps; for example 47 loses 47 / 10 * 2 = 8,
        // leaving 39.
        assertEquals(magic - magic / 10 * 2, a.magic);
        finishWithMie();
    }

    @Test
    public void job3_bagItemInBattle() {
        dice.value = 20;
        party(1);
        give(0);   // 小还丹: 20% of the hp
        int herbs = game.countItem(0);
        fight(10, 1);
        hero().hp = 10;
        choose(BAG);
        assertEquals(10, GameScreen.state);
        // 药品 → 小还丹 → 给予使用 → the warrior
        GameDriver.press(OK);
        GameDriver.press(OK);
        GameDriver.press(OK);
        assertEquals(61, GameScreen.state);
        GameDriver.press(OK);
        // The heal is displayHp / 10 * 2; a displayHp of 125 gives 12 * 2 = 24, so hp goes from 10
        // to 34.
        assertEquals(10 + hero().displayHp / 10 * 2, hero().hp);
        assertEquals(herbs - 1, game.countItem(0));
        // Two BACK presses leave the item menu and the bag, returning to the battle without a shop
        // menu.
        GameDriver.press(BACK);
        GameDriver.press(BACK);
        assertEquals("back in the battle", 4, GameScreen.state);
        assertNull(game.shopMenu);
        GameDriver.press(BACK);   // the action menu is still open
        finishWithMie();
    }

    @Test
    public void job3_swapInAReserveAfterViewingItsStatus() {
        dice.value = 20;
        party(4);
        fight(10, 1);
        BattleUnit reserve = (BattleUnit) game.allUnits.elementAt(3);
        // The fourth member is off the field, so it can be sent in.
        assertTrue(game.canSwapIn(reserve));
        choose(SWAP);
        assertEquals(17, GameScreen.state);
        // Three DOWN presses reach the fourth member in the swap list.
        GameDriver.press(DOWN);
        GameDriver.press(DOWN);
        GameDriver.press(DOWN);
        GameDriver.press(OK);
        assertEquals(18, GameScreen.state);
        assertEquals("更换出战", game.equipment[0]);
        // 状态属性: the reserve's page, and back
        GameDriver.press(DOWN);
        GameDriver.press(OK);
        assertEquals(20, GameScreen.state);
        assertSame(reserve, game.heroMenu.hero);
        GameDriver.press(BACK);
        assertEquals(18, GameScreen.state);
        // UP returns to the first option, 更换出战, and OK sends the reserve out.
        GameDriver.press(UP);
        GameDriver.press(OK);
        GameDriver.waitFor("reserve on the field", () -> game.frontSlots[0] == reserve, 20000);
        // The reserve took slot 0, so the warrior it replaced is now the one that can be sent in.
        assertTrue(game.canSwapIn(hero()));
        waitCommand();
        finishWithMie();
        // Drops the extra members so later tests start with the warrior alone.
        party(1);
    }

    @Test
    public void job4_escapeFailsThenSucceedsInAnEncounter() {
        party(1);
        int exp = hero().exp;
        // With the roll at 99 the forest encounter brings two monsters and the first escape fails;
        // with 20 the second one succeeds.
        dice.value = 99;
        encounter();
        assertEquals(2, game.backParty.size());
        assertFalse(game.fixedFight);
        choose(ESCAPE);
        assertEquals(8, GameScreen.state);
        GameDriver.press(OK);
        // The failed escape gives up the turn: battle mode leaves 1, and the test waits for it to
        // come back.
        assertEquals(2, game.battleMode);
        waitCommand();
        assertNotNull("still fighting after the failed escape", game.backSlots);
        dice.value = 20;
        choose(ESCAPE);
        GameDriver.press(OK);
        assertEquals(2, GameScreen.state);
        assertNull(game.backSlots);
        // Fleeing earns no experience.
        assertEquals(exp, hero().exp);
    }

    @Test
    public void job4_escapeRefusedInAScriptedFightAndMieWinsAtOnce() {
        dice.value = 20;
        party(1);
        fight(7, 1);
        BattleUnit wolf = game.backSlots[0];
        choose(ESCAPE);
        GameDriver.press(OK);
        // A scripted fight refuses escape but still spends the turn.
        assertEquals(2, game.battleMode);
        waitCommand();
        assertEquals("still fighting", 4, GameScreen.state);
        choose(MIE);
        assertEquals(103, GameScreen.state);
        GameDriver.waitFor("result", () -> GameScreen.state == 16, 20000);
        assertEquals("战斗胜利！", game.resultLines.elementAt(0));
        // MIE wins without harming the wolf, whose hp is still full.
        assertEquals(wolf.maxHp, wolf.hp);
        GameDriver.press(OK);
        assertEquals(2, GameScreen.state);
    }

    /** The hero is nearly dead; the turn passes (escape is refused) and the enemy finishes it. */
    static void loseAFight() {
        dice.value = 20;
        party(1);
        fight(12, 1);
        // With 1 hp the warrior falls in the enemy phase that follows the refused escape.
        hero().hp = 1;
        choose(ESCAPE);
        GameDriver.press(OK);
        GameDriver.waitFor("result", () -> GameScreen.state == 16, 60000);
        assertEquals("全军覆没……", game.resultLines.elementAt(0));
    }

    @Test
    public void job5_defeatRevivesTheParty() {
        loseAFight();
        GameDriver.press(OK);
        assertEquals(2, GameScreen.state);
        // With revive allowed, a defeat returns the party to the map with full hp.
        assertTrue(hero().alive);
        assertEquals(hero().displayHp, hero().hp);
    }

    @Test
    public void job5_defeatWhereNoReviveIsAllowedEndsTheGame() {
        onMap();
        game.canRevive = false;   // @unRelive
        loseAFight();
        // Without revive, the second result line announces the end of the game.
        assertEquals("游戏结束", game.resultLines.elementAt(1));
        GameDriver.press(OK);
        GameDriver.waitFor("main menu", () -> GameMidlet.canvas.screen instanceof MainMenuScreen && GameScreen.state == 21, 20000);
        // Starts a new game so later tests still have a map to play on.
        onMap();
    }

    @Test
    public void rule_hitDamageAndCritical() {
        BattleScene b = game.battleScene;
        // calcHitRoll takes twelve numbers, and the cases below change only a few of them. r[0] is
        // the damage and r[1] is 1 for a critical; the roll is fixed at 5 until the last case.
        dice.value = 5;
        // the target is 10 faster: roll 5 <= 10 dodges, 5 % 2 != 0 leaves no damage
        assertEquals(0, b.calcHitRoll(60, 0, 10, 0, 0, 1, 0, 0, 20, 0, 0, 1)[0]);
        // attack - defense under 20: 20 + roll, no critical
        int[] r = b.calcHitRoll(25, 0, 20, 0, 0, 1, 0, 10, 10, 0, 0, 1);
        assertEquals(25, r[0]);
        assertEquals(0, r[1]);
        // roll 5 <= 10 (critical rate): (60 - 0 + 5 % 20) * 2
        r = b.calcHitRoll(60, 0, 20, 0, 0, 1, 0, 0, 10, 0, 0, 1);
        assertEquals(130, r[0]);
        assertEquals(1, r[1]);
        // a beast (3) hitting a human (1) meets 1/3 more defense: 60 - 24 = 36 + 5 % 12 = 41, doubled
        assertEquals(82, b.calcHitRoll(60, 0, 20, 0, 0, 3, 0, 18, 10, 0, 0, 1)[0]);
        // 40 more luck than the target: the critical rate is 40, so roll 25 doubles 60 + 25 % 20
        dice.value = 25;
        assertEquals(130, b.calcHitRoll(60, 0, 20, 40, 0, 1, 0, 0, 10, 0, 0, 1)[0]);
    }

    @Test
    public void rule_phantomBodyWardsOffABlowOnlyOnItsRoll() {
        party(1);
        BattleUnit.addSkill(hero(), 50, 1);   // 幻体术: 70 in 100
        // The monster is the attacker and the warrior is the unit hit. Both are cleared at the end
        // so later tests see no battle actors.
        game.lastActor = game.createMember(7, 1, null, -1);
        game.ownUnit = hero();
        // 80 is above the skill's 70 in 100, so the blow lands. Blow values are negative, and -1
        // is what a warded blow leaves.
        dice.value = 80;
        Action hit = game.battleScene.planAttack(100, 0, 0, 0, 0, 0, 1);
        assertTrue("a full blow", hit.value < -1);
        // 20 is within 70, so 幻体术 wards off the blow and shows its message.
        dice.value = 20;
        hit = game.battleScene.planAttack(100, 0, 0, 0, 0, 0, 1);
        assertEquals(-1, hit.value);
        assertTrue(GameScreen.messageText.endsWith("使用 幻体术 无视物理攻击"));
        GameDriver.waitFor("the message goes", () -> GameScreen.state == 2, 10000);
        // Drops the actions queued by planAttack so they do not run later.
        game.pendingActions.removeAllElements();
        game.lastActor = null;
        game.ownUnit = null;
    }

    @Test
    public void rule_experienceIsDamageToEnemiesCappedByTheirHp() {
        party(1);
        BattleUnit enemy = game.createMember(7, 1, null, -1);
        // expForDamage looks at the enemy party, so the monster is added here and removed at the
        // end.
        game.backParty.addElement(enemy);
        // The size of the amount counts, capped by the enemy's hp: hp + 50 gives hp, and -30 gives
        // 30.
        assertEquals(enemy.hp, game.expForDamage(hero(), enemy.hp + 50, enemy));
        assertEquals(30, game.expForDamage(hero(), -30, enemy));
        assertEquals("healing a warrior gives none", 0, game.expForDamage(hero(), 30, hero()));
        game.backParty.removeAllElements();
    }

    @Test
    public void rule_replacementSkipsTheDeadTheFieldAndThoseAlreadyCalled() {
        BattleUnit dead = game.createMember(7, 1, null, -1);
        dead.alive = false;
        BattleUnit onField = game.createMember(7, 1, null, -1);
        BattleUnit called = game.createMember(7, 1, null, -1);
        BattleUnit free = game.createMember(7, 1, null, -1);
        Vector party = new Vector();
        party.addElement(dead);
        party.addElement(onField);
        party.addElement(called);
        party.addElement(free);
        Action swap = new Action();
        swap.type = 7;
        // A queued action of type 7 naming this member counts as already called in.
        swap.target = called;
        Vector queue = new Vector();
        queue.addElement(swap);
        // dead is skipped for being dead, onField for holding a field slot and called for its
        // queued swap, which leaves free.
        assertSame(free, game.findReserve(party, new BattleUnit[] {onField, null, null}, queue));
    }

    @Test
    public void rule_encountersOnlyWhereTheMapHasThem() {
        party(1);
        dice.value = 5;
        forest();
        game.noEncounter = true;   // @noAttack
        for (int i = 0; i < 20; i++) {
            game.checkEncounter();
        }
        assertEquals(2, GameScreen.state);
        game.noEncounter = false;
        // With the step counter at 0 and the roll at 5, six checks stay on the map and the seventh
        // starts a battle (state 4).
        game.encounterSteps = 0;
        for (int i = 0; i < 6; i++) {
            game.checkEncounter();
        }
        assertEquals("not right after the last battle", 2, GameScreen.state);
        game.checkEncounter();
        assertEquals(4, GameScreen.state);
        waitCommand();
        finishWithMie();
    }

    @Test
    public void job6_captureWithATalismanAndNameTheNewWarrior() {
        dice.value = 20;   // one 野猪; the talisman's roll 20 is under its chance of 30 at full hp
        party(1);
        // Item 9900 is the 捕缚符 talisman.
        give(9900);
        encounter();
        BattleUnit boar = game.backSlots[0];
        assertEquals(1, game.backParty.size());
        choose(BAG);
        // LEFT from 药品 wraps to the talismans; 捕缚符 → 给予使用 → confirm
        GameDriver.press(LEFT);
        GameDriver.press(OK);
        GameDriver.press(OK);
        GameDriver.press(OK);
        assertEquals(8, GameScreen.state);
        GameDriver.press(OK);
        assertEquals(0, game.countItem(9900));
        // The capture ends in state 34 once captureTimer has counted down to 0.
        GameDriver.waitFor("captured", () -> GameScreen.state == 34 && game.captureTimer == 0, 20000);
        // The captured boar joins the end of the party and leaves its enemy slot.
        assertSame(boar, game.allUnits.lastElement());
        assertNull(game.backSlots[0]);
        GameDriver.press(OK);
        GameDriver.waitFor("the name form", () -> ScreenController.instance != null && ScreenController.instance.nameField != null, 10000);
        ScreenController form = ScreenController.instance;
        form.nameField.setString("阿猪");
        // OK on the name form stores the typed name and gives the screen back to the game
        // (screenState 0).
        form.commandAction(form.okCommand, form.form);
        GameDriver.waitFor("result", () -> GameScreen.state == 16 && GameMidlet.canvas.screenState == 0, 10000);
        assertEquals("阿猪", boar.nameText);
        assertEquals("战斗胜利！", game.resultLines.elementAt(0));
        GameDriver.press(OK);
        assertEquals(2, GameScreen.state);
        // Removes the boar from the party for the tests that follow.
        party(1);
    }
}
