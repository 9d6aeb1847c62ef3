import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs: a shop (buy, no money, sell, leave); the bag on the walking map (use, give, repair, forge,
 * discard, quest item, teleport scroll); the hero page (status, skill text, unequip, discard); the
 * music option from the map menu and the sound form. Then the cure-item, price, durability and
 * forge-limit rules.
 * Each test starts and ends on the walking map (state 2).
 */
public class BagShopTest {
    static GameScreen g;

    @BeforeClass
    public static void start() {
        // One game serves every test, so each test resets the party and bag itself.
        g = GameDriver.startNewGame();
    }

    static void press(int key) {
        GameDriver.press(key);
    }

    static void keys(int... ks) {
        for (int i = 0; i < ks.length; i++) {
            press(ks[i]);
        }
    }

    /** Waits for the timed message to go and for the given state. */
    static void settle(int state) {
        GameDriver.waitFor("state " + state, () -> GameScreen.state == state, 10000);
    }

    static Vector bag(int type) {
        return GameScreen.entityLists[type];
    }

    static ItemTable put(int id, int size) {
        ItemTable it = new ItemTable(g, id, size);
        g.addItem(it);
        return it;
    }

    /** A fresh party of one warrior (hero kind 0, level 1) and an empty bag. */
    static BattleUnit freshParty() {
        // Clears every bag list, not only the medicine list.
        for (int i = 0; i < GameScreen.entityLists.length; i++) {
            bag(i).removeAllElements();
        }
        BattleUnit u = new BattleUnit(g, 0);
        BattleUnit.initStats(u, 1);
        g.allUnits.removeAllElements();
        g.allUnits.addElement(u);
        return u;
    }

    /** The event id that ends the talk of role id on the current map (map 1: 1ss). */
    static int lastEventOf(int id) {
        for (int i = 0; i < g.actors.length; i++) {
            if (g.actors[i].objectId == id) {
                // The last entry of the role's first event block. Its first element's id is
                // returned.
                Vector block = (Vector) g.actors[i].eventBlocks.elementAt(0);
                return ((BaseEntry) ((Vector) block.lastElement()).elementAt(0)).id;
            }
        }
        return -1;
    }

    /** The left soft key on the walking map opens the map menu (state 60). */
    static void openMapMenu() {
        assertEquals(2, GameScreen.state);
        press(GameDriver.SOFT1);
        assertEquals(60, GameScreen.state);
    }

    @Test
    public void shopBuyNoMoneySellLeave() {
        freshParty();
        GameScreen.gold = 100;
        // the equipment seller of map 1 ends his talk with the equipment shop
        assertEquals(27, lastEventOf(81));
        // talk to the item seller in front of the left house: his words, then his shop
        g.hero.x = 64;
        g.hero.y = 144;
        g.hero.facing = 0;
        press(GameDriver.OK);
        GameDriver.waitFor("speech", () -> g.dialog != null && GameScreen.state == 3, 10000);
        assertEquals("客官，买些药品吧。", g.dialog.text);
        press(GameDriver.OK);
        GameDriver.waitFor("shop", () -> g.shopMenu != null && GameScreen.state == 10, 10000);
        assertEquals(10, GameScreen.state);
        // 购买物品 → 药品 → 小还丹 (30) → confirm
        keys(GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertEquals(8, GameScreen.state);
        press(GameDriver.OK);
        // Price 30, so 100 - 30 = 70.
        assertEquals(70, GameScreen.gold);
        assertEquals("购买成功！已经放入行囊", GameScreen.messageText);
        // slot holds the item id, so 0 here is 小还丹.
        assertEquals(0, ((ItemTable) bag(0).elementAt(0)).slot);
        settle(10);
        GameScreen.gold = 10;
        // The list keeps its position, so two OKs try to buy 小还丹 again.
        keys(GameDriver.OK, GameDriver.OK);
        assertEquals("钱不够！", GameScreen.messageText);
        assertEquals(10, GameScreen.gold);
        assertEquals(1, bag(0).size());
        settle(10);
        // back to the shop menu, 卖出物品, 药品, 小还丹: half its price
        keys(GameDriver.SOFT2, GameDriver.SOFT2, GameDriver.DOWN, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertEquals(8, GameScreen.state);
        press(GameDriver.OK);
        // Selling gives half of 30, so 10 + 15 = 25.
        assertEquals(25, GameScreen.gold);
        assertEquals(0, bag(0).size());
        settle(10);
        // 退出商店: the talk ends
        keys(GameDriver.SOFT2, GameDriver.SOFT2);
        assertNull(g.shopMenu);
        GameDriver.waitFor("talk ends", () -> GameScreen.state == 2 && !g.eventRunning, 10000);
    }

    @Test
    public void bagOnTheMap() {
        BattleUnit w = freshParty();
        GameScreen.gold = 1000;
        put(0, 2);                                // 小还丹 x2
        put(12, 1);                               // 信物 (quest item)
        put(10, 1);                               // 回城卷轴
        put(100, 100);                            // 铁剑
        ItemTable armour = put(202, 0);           // 锁子甲, broken
        put(500, 1);                              // 火云石
        w.hp = 10;
        int attack = w.attack;
        g.hero.x = 32;
        g.hero.y = 32;
        openMapMenu();
        press(GameDriver.OK);                     // 物品
        assertEquals(10, GameScreen.state);
        // 小还丹 → 给予使用 → the warrior
        keys(GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertEquals(61, GameScreen.state);
        press(GameDriver.OK);
        // The heal is 20% of displayHp using integer steps. With displayHp 95: 95 / 10 * 2 = 18,
        // so hp goes from 10 to 28.
        assertEquals(10 + w.displayHp / 10 * 2, w.hp);
        assertEquals(1, ((ItemTable) bag(0).elementAt(0)).size);
        // 信物 → 给予使用 is refused
        keys(GameDriver.DOWN, GameDriver.OK, GameDriver.OK);
        assertEquals("任务物品，不能使用", GameScreen.messageText);
        settle(10);
        // 武器: 铁剑 → 给予装备 → the warrior
        keys(GameDriver.SOFT2, GameDriver.SOFT2, GameDriver.RIGHT, GameDriver.OK, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertEquals(100, w.equipped.slot);
        // 铁剑 adds 8 to attack.
        assertEquals(attack + 8, w.attack);
        assertEquals(0, bag(1).size());
        settle(10);
        // 护甲: the broken 锁子甲 → 修理装备: (1200 / 100 / 2) * (100 - 0)
        keys(GameDriver.RIGHT, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        // 1200 / 100 / 2 = 6 gold per point, times the 100 points missing, gives 600. The gold
        // then goes from 1000 to 400.
        assertEquals("完全修理此装备需要600金币，是否确定？", GameScreen.messageText);
        press(GameDriver.OK);
        assertEquals(400, GameScreen.gold);
        assertEquals(100, armour.size);
        settle(10);
        // 锻造石: 火云石 → 锻造装备 → 护甲 → 锁子甲 → 开始锻造
        keys(GameDriver.SOFT2, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        settle(10);
        keys(GameDriver.RIGHT, GameDriver.OK, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertEquals("已经锻造完成！", GameScreen.messageText);
        // The first forge leaves one forge entry and adds "+1" to the name.
        assertEquals(1, armour.getSize());
        assertEquals("锁子甲+1", ItemTable.getTitle(armour, 202, g));
        assertEquals(0, bag(5).size());
        settle(10);
        // 护甲 again: 丢弃 the 锁子甲
        keys(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT, GameDriver.OK, GameDriver.OK, GameDriver.DOWN, GameDriver.DOWN, GameDriver.OK, GameDriver.OK);
        assertEquals("已经丢弃", GameScreen.messageText);
        assertEquals(0, bag(2).size());
        settle(10);
        // 药品: 回城卷轴 → 给予使用 → confirm: the bag closes, the hero stands in the town at (13,22)
        keys(GameDriver.LEFT, GameDriver.LEFT, GameDriver.OK, GameDriver.DOWN, GameDriver.DOWN, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertEquals(2, GameScreen.state);
        assertNull(g.shopMenu);
        assertEquals("桃源村", g.currentLabel);
        // 13 * 16 = 208 and 22 * 16 = 352, which are the tile coordinates in 16-pixel units.
        assertEquals(208, g.hero.x);
        assertEquals(352, g.hero.y);
        // The scroll is used up. Left in the medicine list are 小还丹 (one pill left) and 信物.
        assertEquals(2, bag(0).size());
    }

    @Test
    public void heroPage() {
        BattleUnit w = freshParty();
        w.equipped = new ItemTable(g, 100, 100);
        // indexOfEquip maps an equipment kind to its slot in equipments.
        w.equipments[BattleUnit.indexOfEquip(w, 2)] = new ItemTable(g, 200, 100);
        w.equipments[BattleUnit.indexOfEquip(w, 7)] = new ItemTable(g, 700, 100);
        BattleUnit.addSkill(w, 0, 1);
        BattleUnit.addSkill(w, 2, 1);
        BattleUnit.recalcStats(w);
        openMapMenu();
        keys(GameDriver.DOWN, GameDriver.OK);    // the warrior
        assertEquals(20, GameScreen.state);
        assertSame(w, g.heroMenu.hero);
        // skills: the description of 裂地斩
        keys(GameDriver.RIGHT, GameDriver.OK);
        assertEquals(8, g.heroMenu.menuState);
        assertEquals("对敌方单体造成伤害。", String.join("", HeroMenu.lines));
        press(GameDriver.SOFT2);
        // equipment: the weapon → 卸下装备
        keys(GameDriver.RIGHT, GameDriver.OK, GameDriver.OK, GameDriver.OK);
        assertNull(w.equipped);
        assertEquals(100, ((ItemTable) bag(1).elementAt(0)).slot);
        assertEquals("已经卸下放回行囊", GameScreen.messageText);
        settle(20);
        // the armour → 丢弃装备
        keys(GameDriver.DOWN, GameDriver.OK, GameDriver.DOWN, GameDriver.OK, GameDriver.OK);
        assertNull(w.equipments[BattleUnit.indexOfEquip(w, 2)]);
        assertEquals(0, bag(2).size());
        assertEquals("已经丢弃", GameScreen.messageText);
        settle(20);
        // the 秘籍 火云诀 → 丢弃装备: its 烈火咒 goes with it
        keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.OK, GameDriver.DOWN, GameDriver.OK, GameDriver.OK);
        assertNull(w.equipments[BattleUnit.indexOfEquip(w, 7)]);
        // 烈火咒 comes from the 秘籍, so discarding the 秘籍 removes the skill.
        assertFalse(BattleUnit.hasSkill(w, 2));
        settle(20);
        keys(GameDriver.SOFT2, GameDriver.SOFT2);
        assertEquals(2, GameScreen.state);
    }

    @Test
    public void musicOptionFromMapMenu() {
        freshParty();
        boolean on = GameScreen.musicEnabled;
        openMapMenu();
        keys(GameDriver.UP, GameDriver.UP, GameDriver.OK);     // 音乐
        assertEquals(80, GameScreen.state);
        press(GameDriver.OK);
        assertEquals(!on, GameScreen.musicEnabled);
        press(GameDriver.OK);
        assertEquals(on, GameScreen.musicEnabled);
        keys(GameDriver.DOWN, GameDriver.OK);                  // 返回
        assertEquals(60, GameScreen.state);
        press(GameDriver.SOFT2);
        assertEquals(2, GameScreen.state);
        // the canvas's sound form: 确定 keeps the choice and gives the screen back to the game
        GameCanvas c = GameScreen.canvas;
        boolean sound = c.midlet.active;
        // Screen state 4 makes the canvas show the sound form.
        c.screenState = 4;
        GameDriver.waitFor("the sound form", () -> ScreenController.instance != null && c.midlet.display.getCurrent() == ScreenController.instance.form, 5000);
        ScreenController form = ScreenController.instance;
        // Index 0 turns sound on and 1 turns it off, so picking the index opposite to the current
        // setting flips it.
        form.soundChoice.setSelectedIndex(sound ? 1 : 0, true);
        form.commandAction(form.okCommand, form.form);
        assertEquals(!sound, c.midlet.active);
        assertEquals(0, c.screenState);
        GameDriver.waitFor("the game's screen", () -> c.midlet.display.getCurrent() == c, 5000);
        // Restores the shared setting for later tests.
        c.midlet.active = sound;
    }

    @Test
    public void cureItemsClearTheirOwnState() {
        BattleUnit w = freshParty();
        AttributeCalculator calc = new AttributeCalculator(g);
        StatusEffect sleep = new StatusEffect();
        sleep.type = 2;
        w.ailment = sleep;
        calc.applyItemEffect(new ItemTable(g, 9, 1), g, w);   // 清心丸
        // 清心丸 leaves the sleep ailment (type 2) as it is but clears chaos (type 4). The
        // StatusEffect object itself is changed, so the test checks that object.
        assertEquals(2, sleep.type);
        StatusEffect chaos = new StatusEffect();
        chaos.type = 4;
        w.ailment = chaos;
        calc.applyItemEffect(new ItemTable(g, 9, 1), g, w);
        assertEquals(0, chaos.type);
        // Waits for the timed message to clear before the next test.
        settle(2);
    }

    @Test
    public void priceBandsCoverTheWholeRange() {
        ItemDetail shoes = ItemTable.types[4].findEntry(401);
        int price = shoes.price;
        shoes.price = 703;   // 150 to 703: fifths of 110, and 3 over
        // The price table is static and shared, so the finally block restores it for the other
        // tests.
        try {
            int[] top = new AttributeCalculator(g).filterByBand(4, 4);
            assertEquals(1, top.length);
            assertEquals(401, top[0]);
        } finally {
            shoes.price = price;
        }
    }

    @Test
    public void sellPriceFollowsDurability() {
        ShopMenu shop = new ShopMenu(g, GameScreen.canvas, 28);
        // 玄铁刀 1500: half the price, by the durability left out of 100, at least 10
        assertEquals(700, shop.calcPrice(new ItemTable(g, 102, 100)));
        // 238 is 700 * 34 / 100. At 0 durability the floor of 10 applies.
        assertEquals(238, shop.calcPrice(new ItemTable(g, 102, 34)));
        assertEquals(10, shop.calcPrice(new ItemTable(g, 102, 0)));
    }

    @Test
    public void wornOutEquipmentStaysButUsedUpItemsGo() {
        freshParty();
        ItemTable sword = put(100, 1);
        ItemTable pills = put(0, 2);
        // useItemOnce returns true when the count reaches 0. A weapon stays in the bag at 0, while
        // a used-up consumable is removed.
        assertTrue(g.useItemOnce(sword));
        assertEquals(0, sword.size);
        assertSame(sword, bag(1).elementAt(0));
        assertFalse(g.useItemOnce(pills));
        assertTrue(g.useItemOnce(pills));
        assertEquals(0, bag(0).size());
        // a broken weapon can be repaired or dropped, not given
        ShopMenu shop = new ShopMenu(g, GameScreen.canvas, 0);
        shop.showItemMenu(sword);
        assertEquals("修理装备", shop.optionLabels[0]);
    }

    @Test
    public void forgeStopsAtTheLimit() {
        freshParty();
        ItemTable armour = put(202, 100);         // 锁子甲: limit 4
        for (int i = 0; i < 4; i++) {
            // Four forge entries already reach the armour's limit of 4, and getSize counts them.
            armour.entries.addElement(new ItemTable(g, 501, 1));
        }
        ItemTable stone = put(500, 1);
        ShopMenu shop = new ShopMenu(g, GameScreen.canvas, 0);
        shop.loadAllItems();
        shop.savedItem = stone;
        shop.showForgeMenu(armour);
        // Stands in for the player answering yes, so executeOption goes ahead.
        GameScreen.confirmed = true;
        shop.executeOption();
        assertEquals("此装备已经达到锻造次数上限，无法继续锻造！", GameScreen.messageText);
        assertEquals(4, armour.getSize());
        // The stone is not spent when the forge is refused.
        assertSame(stone, bag(5).elementAt(0));
        settle(2);
    }
}
