/*
 * Runs the shop and bag screens as a small state machine: the field state picks which draw method
 * paint uses and which key handler handleKey calls, and each show or load method resets the shared
 * cursors and rebuilds itemIds before switching state. In a list screen, subState 0 moves
 * itemCursor across a bar of categories and subState 1 moves subCursor through the entries of the
 * chosen category. descLines caches the wrapped description of the highlighted entry and is set to
 * null whenever the highlight changes, so the next paint rebuilds it. Buying, selling, repairing,
 * dropping, forging and some uses take two calls: one with GameScreen.confirmed false raises a
 * prompt, and a later one with it true clears the flag and acts. Forging snapshots the bag
 * selection into the saved fields, which the forge back key or a finished forge puts back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 商店菜单类，负责商店购买/卖出/锻造/物品管理界面和逻辑。
 */
public class ShopMenu
{
    /**
     * Owning screen; it supplies owned entries per category through getEntityList, item creation,
     * the message queue and the background, scroll-list and chooser helpers that the handlers and
     * draw methods call.
     */
    GameScreen game;          // 父游戏引用
    GameCanvas canvas;        // 画布引用
    /**
     * Highlighted row in the main menu, where it wraps over three rows, and in whatever
     * optionLabels list is open; every show and load method resets it to 0.
     */
    int optionIndex = 0;      // 当前选中的菜单选项索引
    int kind = 0;             // 商店类型
    /**
     * ItemTable type index values, one per cell of the category bar; each is the key passed to
     * game.getEntityList for owned entries or to ItemTable.getShownIds for shop stock.
     */
    int[] itemIds = null;     // 当前列表的物品类别ID
    /**
     * Position in itemIds; left and right wrap it, so pressing left at 0 lands on itemIds.length -
     * 1.
     */
    int itemCursor;           // 类别栏的当前选中索引
    /**
     * Every list handler treats 0 as moving between categories and 1 as moving within one; the
     * value 2 is only read by the back key of the bag and sell handlers, which step it down to 1.
     */
    int subState;             // 子状态 (0=选择类别, 1=选择物品, 2=子操作)
    /**
     * Index into the entry list of the current category; the up and down handlers wrap it within
     * the list size, and selling, dropping or using up an entry moves it back by one.
     */
    int subCursor;            // 物品列表的当前选中索引
    /**
     * Reset to 0 by every list loader; drawSlotBar declares its own local of the same name, so
     * drawing does not read this field.
     */
    int scrollOffset;         // 滚动偏移

    // ===== 子界面状态 =====
    int state;                // 当前界面状态
    /**
     * These values are compared in paint and handleKey; modeIdle has no case in either, so in that
     * state nothing is drawn and keys are ignored.
     */
    final int modeMain = 0;   // 主菜单
    final int modeBuy = 1;    // 购买列表
    final int modeUsableBuy = 2; // 第二种购买列表
    final int modeSell = 4;   // 卖出物品列表
    final int modeBag = 5;  // 背包物品列表
    final int modeOptions = 6;// 选项菜单
    final int modeIdle = 7;
    final int modeForge = 8;  // 锻造选择界面
    final int modeForgeMenu = 9;// 锻造确认菜单

    // ---- 选项和物品数据 ----
    String[] optionLabels;          // 当前选项列表
    /**
     * Entry the open option menu acts on; while forging, it is the equipment that receives the
     * material, and savedItem holds the material.
     */
    ItemTable selectedItem;         // 当前操作的物品
    /**
     * A null value means the description must be rebuilt; drawSellScreen and drawItemScreen wrap
     * the highlighted entry's text into it and set descScroll back to 0.
     */
    String[] descLines;             // 物品描述折行数据
    /**
     * In subState 1, left and right wrap this across descLines, so the description scrolls one
     * line per press.
     */
    int descScroll;                 // 描述文字的起始行

    // 锻造流程保存的状态
    int savedState;
    /**
     * Snapshot written by showForgeList; the forge back key writes it back, and executeOption
     * reads savedItem as the forging material and savedItemCursor to put the bag back on its
     * category.
     */
    int savedSubCursor;
    int savedItemCursor;
    ItemTable savedItem;
    int savedSubState;
    String[] savedLabels;

    // ===== 构造 =====
    public ShopMenu(GameScreen game, GameCanvas canvas, int kind)
    {
        // Starts on the main menu with the first row highlighted; itemIds stays null until a show
        // or load method builds a list.
        this.game = game;
        this.canvas = canvas;
        this.kind = kind;
        state = modeMain;
        optionIndex = 0;
    }

    /**
     * Closes an option menu: the forge confirmation returns to the forge list, and any other state
     * returns to the bag list. Cursors and subState are left untouched, so the bag reopens on the
     * same entry.
     */
    void goBack()
    {
        optionLabels = null;
        selectedItem = null;
        if (state == modeForgeMenu) {
            state = modeForge;
        } else {
            state = modeBag;
        }
    }

    // ===== 锻造确认菜单 =====
    void showForgeMenu(ItemTable item)
    {
        // Offers the start-forging label only when the chosen entry's slot counts as equipment;
        // cancel is always added, so a non-equipment entry gets a menu holding only cancel. The
        // labels are copied into an array that executeOption matches by text.
        optionLabels = null;
        selectedItem = item;
        Vector vector = new Vector();
        if (ItemTable.isEquipment(item.slot, game))
            vector.addElement("开始锻造");
        vector.addElement("取消");
        optionLabels = new String[vector.size()];
        vector.copyInto(optionLabels);
        vector.removeAllElements();
        optionIndex = 0;
        state = modeForgeMenu;
        descLines = null;
    }

    // ===== 物品操作菜单 =====
    void showItemMenu(ItemTable item)
    {
        // Label order sets the menu order, and executeOption matches by text. Give-equipment needs
        // size > 0 and an equipment slot; repair needs only an equipment slot, so it also appears
        // at size 0; forge needs size > 0 and a stone slot, and otherwise use needs size > 0 and a
        // usable slot; drop depends on the group type's droppable flag; cancel always comes last.
        // For example, an equipment entry with size 0 gets repair, drop if its type allows it, and
        // cancel.
        optionLabels = null;
        selectedItem = item;
        Vector vector = new Vector();
        if ((item.size > 0) && (ItemTable.isEquipment(item.slot, game)))
            vector.addElement("给予装备");
        if (ItemTable.isEquipment(item.slot, game))
            vector.addElement("修理装备");
        if ((item.size > 0) && (ItemTable.isStone(item.slot, game)))
            vector.addElement("锻造装备");
        else if ((item.size > 0) && (ItemTable.isUsable(item.slot, game)))
            vector.addElement("给予使用");
        if ((ItemTable.types[ItemTable.getGroup(item.slot, game)]).droppable)
            vector.addElement("丢弃");
        vector.addElement("取消");
        optionLabels = new String[vector.size()];
        vector.copyInto(optionLabels);
        vector.removeAllElements();
        optionIndex = 0;
        state = modeOptions;
        descLines = null;
    }

    // ===== 加载全部物品列表 =====
    void loadAllItems()
    {
        // Makes every entry of ItemTable.types a category, in table order, so the bag shows a cell
        // for each type even when it holds nothing. The forge back key and a finished forge also
        // call it, because it zeros the cursors before the saved ones are written back.
        optionIndex = 0;
        itemCursor = 0;
        subState = 0;
        subCursor = 0;
        scrollOffset = 0;
        itemIds = new int[ItemTable.types.length];
        for (int i = 0; i < itemIds.length; i++)
            itemIds[i] = ItemTable.types[i].index;
        descLines = null;
        state = modeBag;
    }

    // ===== 卖出物品列表 =====
    void showSellList()
    {
        // Builds the same all-types category list as loadAllItems, but in modeSell, so
        // handleSellKey takes the keys and the title gets a sell prefix.
        optionIndex = 0;
        itemCursor = 0;
        subState = 0;
        subCursor = 0;
        scrollOffset = 0;
        itemIds = new int[ItemTable.types.length];
        for (int i = 0; i < itemIds.length; i++)
            itemIds[i] = ItemTable.types[i].index;
        descLines = null;
        state = modeSell;
    }

    // ===== 锻造列表 =====
    void showForgeList()
    {
        // The snapshot must be taken before the cursors are zeroed below; otherwise restoring
        // would land on the first category instead of the stone's. At this point selectedItem is
        // the stone picked in the item menu, and it becomes savedItem.
        savedState = state;       // 保存当前状态，返回时恢复
        savedItem = selectedItem;
        savedSubCursor = subCursor;
        savedSubState = subState;
        savedItemCursor = itemCursor;
        savedLabels = optionLabels;
        optionIndex = 0;
        itemCursor = 0;
        subState = 0;
        subCursor = 0;
        scrollOffset = 0;
        Vector v = new Vector();
        // Collects each type that is both equipment and shopShown, in table order; each index is
        // turned into a string and parsed back, so itemIds ends up with the same int values.
        for (int i = 0; i < ItemTable.types.length; i++)
            if ((ItemTable.types[i].equipment) && (ItemTable.types[i].shopShown))
                v.addElement(new StringBuffer().append(String.valueOf(ItemTable.types[i].index)).toString());
        int len = v.size();
        itemIds = new int[len];
        for (int i = 0; i < len; i++)
            itemIds[i] = Integer.parseInt((String)v.elementAt(i));
        descLines = null;
        state = modeForge;
    }

    // ===== 购买列表 =====
    void showBuyList()
    {
        // Usable shopShown types come first and equipment shopShown types second, so consumable
        // categories sit left of equipment in the bar; a type flagged as both would appear twice.
        optionIndex = 0;
        itemCursor = 0;
        subState = 0;
        subCursor = 0;
        scrollOffset = 0;
        Vector v = new Vector();
        for (int i = 0; i < ItemTable.types.length; i++)
            if ((ItemTable.types[i].usable) && (ItemTable.types[i].shopShown))
                v.addElement(new StringBuffer().append(String.valueOf(ItemTable.types[i].index)).toString());
        for (int i = 0; i < ItemTable.types.length; i++)
            if ((ItemTable.types[i].equipment) && (ItemTable.types[i].shopShown))
                v.addElement(new StringBuffer().append(String.valueOf(ItemTable.types[i].index)).toString());
        int len = v.size();
        itemIds = new int[len];
        for (int i = 0; i < len; i++)
            itemIds[i] = Integer.parseInt((String)v.elementAt(i));
        descLines = null;
        state = modeBuy;
    }

    // ===== 第二种购买列表（仅第一组物品） =====
    void showUsableBuyList()
    {
        // Same as showBuyList but collects only usable shopShown types; handleKey and paint treat
        // modeUsableBuy with the same handler and layout as modeBuy.
        optionIndex = 0;
        itemCursor = 0;
        subState = 0;
        subCursor = 0;
        scrollOffset = 0;
        Vector v = new Vector();
        for (int i = 0; i < ItemTable.types.length; i++)
            if ((ItemTable.types[i].usable) && (ItemTable.types[i].shopShown))
                v.addElement(new StringBuffer().append(String.valueOf(ItemTable.types[i].index)).toString());
        int len = v.size();
        itemIds = new int[len];
        for (int i = 0; i < len; i++)
            itemIds[i] = Integer.parseInt((String)v.elementAt(i));
        descLines = null;
        state = modeUsableBuy;
    }

    // ===== 绘制顶部金币栏 =====
    static void drawFrame(Graphics graphics)
    {
        // Static and independent of instance state: draws a 60 by 15 panel at the top-left corner,
        // the banner image at (3, 3) and GameScreen.gold as a number from x 10.
        GameScreen.drawFramedPanel(graphics, 0, 0, 60, 15, 0, 0, 100, -1, -1, 255, 5, 2, false, GameScreen.panelImage, false);
        graphics.drawImage(GameScreen.bannerImage2, 3, 3, 0);
        GameScreen.paintNumber(graphics, GameScreen.gold, 10, 3);
    }

    // ===== 主菜单绘制 =====
    void drawMainMenu(Graphics graphics)
    {
        // The box is twice as wide as a four-character label and three font rows plus 10 pixels
        // tall. Because >> binds looser than -, the position is (canvas size - box size) / 2; for
        // example, a 240-wide canvas and a 96-wide box give x 72. The label order must match the
        // indexes handleMainKey dispatches on.
        game.drawTiledBackground(graphics);
        drawFrame(graphics);
        int w = GameCanvas.font.stringWidth("修理装备") * 2;
        int fh = GameCanvas.font.getHeight();
        String[] menuLabels = new String[3];
        menuLabels[0] = "购买物品";
        menuLabels[1] = "卖出物品";
        menuLabels[2] = "退出商店";
        int menuH = menuLabels.length * fh + 10;
        drawOptionBox(graphics, menuLabels, GameScreen.canvas.getWidth() - w >> 1, GameScreen.canvas.getHeight() - menuH >> 1, w, menuH, optionIndex);
        GameScreen.drawArrows(graphics, true, true);
    }

    // ===== 选项框绘制 =====
    void drawOptionBox(Graphics graphics, String[] labels, int x, int y, int width, int height, int selected)
    {
        // Saves the caller's color and puts it back at the end. Labels are drawn one font height
        // apart from x + 30, and the selector goes at x + 5 on the row given by selected.
        GameScreen.drawFramedPanel(graphics, x, y, width, height, 0, 0, 100, -1, -1, 255, 5, 3, true, GameScreen.panelImage, false);
        int oldColor = graphics.getColor();
        graphics.setColor(255, 255, 255);
        int fh = GameCanvas.font.getHeight();
        for (int i = 0; i < labels.length; i++)
            GraphicsUtil.drawShadowString(graphics, labels[i], x + 30, y + 5 + i * fh, 16511932, 2628353, 0);
        GameScreen.paintSelector(graphics, x + 5, y + 5 + selected * fh, 0, GameScreen.frameCounter);
        graphics.setColor(oldColor);
    }

    // ===== 主菜单按键 =====
    void handleMainKey(int kc)
    {
        // Up and down wrap optionIndex over 0 to 2. Select dispatches 0 to the buy list, 1 to the
        // sell list and 2 to exitShop, and back exits at once.
        switch (kc)
        {
        default: break;
        case KeyCodes.KEY_UP: case KeyCodes.KEY_2:
            optionIndex -= 1;
            if (optionIndex < 0)
                optionIndex = 2;
            break;
        case KeyCodes.KEY_DOWN: case KeyCodes.KEY_8:
            optionIndex += 1;
            if (optionIndex >= 3)
                optionIndex = 0;
            break;
        case KeyCodes.KEY_SELECT: case KeyCodes.KEY_5: case KeyCodes.KEY_SOFT1:
            switch (optionIndex)
            {
            default: break;
            case 2:
                exitShop();
                break;
            case 0:
                showBuyList();
                break;
            case 1:
                showSellList();
                break;
            }
            break;
        case KeyCodes.KEY_BACK:
            exitShop();
        }
    }

    // ===== 购买列表按键 =====
    void handleBuyKey(int kc)
    {
        // Serves both modeBuy and modeUsableBuy. In subState 0, left and right change the
        // category; in subState 1, they scroll the description, while up and down move through the
        // category's stock from ItemTable.getShownIds.
        switch (kc)
        {
        default: break;
        case KeyCodes.KEY_4: case KeyCodes.KEY_LEFT:
            if (subState == 0)
            {
                itemCursor -= 1;
                if (itemCursor < 0)
                    itemCursor = itemIds.length - 1;
            }
            else if (subState == 1)
            {
                descScroll -= 1;
                if (descScroll < 0)
                    descScroll = descLines.length - 1;
            }
            break;
        case KeyCodes.KEY_6: case KeyCodes.KEY_RIGHT:
            if (subState == 0)
            {
                itemCursor += 1;
                if (itemCursor >= itemIds.length)
                    itemCursor = 0;
            }
            else if (subState == 1)
            {
                descScroll += 1;
                if (descScroll >= descLines.length)
                    descScroll = 0;
            }
            break;
        case KeyCodes.KEY_2: case KeyCodes.KEY_UP:
            if (subState == 1)
            {
                descLines = null;
                // descLines is cleared before the move so the next paint describes the newly
                // highlighted item; a null stock array leaves the cursor where it was.
                int[] shopIds = ItemTable.getShownIds(itemIds[itemCursor]);
                if (shopIds == null)
                    return;
                subCursor -= 1;
                if (subCursor < 0)
                    subCursor = shopIds.length - 1;
            }
            break;
        case KeyCodes.KEY_8: case KeyCodes.KEY_DOWN:
            if (subState == 1)
            {
                descLines = null;
                int[] shopIds = ItemTable.getShownIds(itemIds[itemCursor]);
                if (shopIds == null)
                    return;
                subCursor += 1;
                if (subCursor >= shopIds.length)
                    subCursor = 0;
            }
            break;
        case KeyCodes.KEY_5: case KeyCodes.KEY_SELECT: case KeyCodes.KEY_SOFT1:
            if (subState == 0)
            {
                // Entering the stock list starts at its first row; the stock is looked up again on
                // every later press rather than kept.
                subState = 1;
                subCursor = 0;
            }
            else if (subState == 1)
            {
                int[] shopIds = ItemTable.getShownIds(itemIds[itemCursor]);
                if (shopIds == null)
                    return;
                int newItemId = shopIds[subCursor];
                // On the first press, the prompt shows the title and getCurrentValue; the
                // confirmed press recomputes the same value as the charge, so the shown price and
                // the charged price come from one call.
                if (GameScreen.confirmed == false)
                {
                    GameScreen.enterMessageState(new StringBuffer("是否确定购买 ").append(ItemTable.getTitle(null, newItemId, game)).append(" ? 价格 ").append(ItemTable.getCurrentValue(newItemId, game)).append(" 金币!").toString());
                }
                else
                {
                    GameScreen.confirmed = false;
                    int cost = ItemTable.getCurrentValue(newItemId, game);
                    // The purchase goes through only if gold would stay at zero or above: with 150
                    // gold, a cost of 150 buys and leaves 0, while a cost of 151 queues the
                    // not-enough message and leaves gold unchanged.
                    if (GameScreen.gold - cost >= 0)
                    {
                        GameScreen.gold -= cost;
                        // A fresh entry is created from the stock id and handed to game.addItem,
                        // so the buy list itself never changes.
                        ItemTable newItem = game.createItem(newItemId);
                        game.addItem(newItem);
                        game.queueText("购买成功！已经放入行囊", null);
                    }
                    else
                    {
                        game.queueText("钱不够！", null);
                    }
                }
            }
            break;
        case KeyCodes.KEY_BACK:
            // In subState 0, back restores the forge snapshot when state is modeForge and
            // otherwise returns to the main menu with its first row highlighted; in subState 1, it
            // returns to the category bar and drops the cached description.
            if (subState == 0)
            {
                if (state == modeForge)
                {
                    loadAllItems();
                    state = savedState;
                    subCursor = savedSubCursor;
                    itemCursor = savedItemCursor;
                    subState = savedSubState;
                    selectedItem = savedItem;
                }
                else
                {
                    state = modeMain;
                    optionIndex = 0;
                }
            }
            else if (subState == 1)
            {
                subState = 0;
                subCursor = 0;
                descLines = null;
            }
            break;
        }
    }

    // ===== 计算物品售价 =====
    int calcPrice(ItemTable item)
    {
        // Integer division runs left to right: value / 2 / maxDurability * size. For example,
        // value 1000, max durability 50 and size 20 give 1000 / 2 = 500, 500 / 50 = 10 and 10 * 20
        // = 200. A cheap item with value 30 gives 15 / 50 = 0, and size 0 also gives 0; both are
        // raised to the floor of 10.
        int slot = item.slot;
        int size = item.size;
        int value = ItemTable.getCurrentValue(slot, game);
        int maxDurability = ItemTable.getMaxDurability(slot, game);
        int price = value / 2 / maxDurability * size;
        if (price < 10)
            price = 10;
        return price;
    }

    // ===== 背包列表按键 =====
    void handleListKey(int kc)
    {
        // Bag list handler. Changing the category calls ItemTable.release, which resetItems also
        // calls. Up and down walk the owned entries from getEntityList, and a null or empty list
        // returns without moving the cursor.
        switch (kc)
        {
        default: break;
        case KeyCodes.KEY_4: case KeyCodes.KEY_LEFT:
            if (subState == 0)
            {
                itemCursor -= 1;
                if (itemCursor < 0)
                    itemCursor = itemIds.length - 1;
                ItemTable.release();
            }
            else if (subState == 1)
            {
                descScroll -= 1;
                if (descScroll < 0)
                    descScroll = descLines.length - 1;
            }
            break;
        case KeyCodes.KEY_6: case KeyCodes.KEY_RIGHT:
            if (subState == 0)
            {
                itemCursor += 1;
                if (itemCursor >= itemIds.length)
                    itemCursor = 0;
                ItemTable.release();
            }
            else if (subState == 1)
            {
                descScroll += 1;
                if (descScroll >= descLines.length)
                    descScroll = 0;
            }
            break;
        case KeyCodes.KEY_2: case KeyCodes.KEY_UP:
            if (subState == 1)
            {
                descLines = null;
                Vector entries = game.getEntityList(itemIds[itemCursor]);
                if (entries == null)
                    return;
                int cnt = entries.size();
                if (cnt <= 0)
                    return;
                subCursor -= 1;
                if (subCursor < 0)
                    subCursor = cnt - 1;
            }
            break;
        case KeyCodes.KEY_8: case KeyCodes.KEY_DOWN:
            if (subState == 1)
            {
                descLines = null;
                Vector entries = game.getEntityList(itemIds[itemCursor]);
                if (entries == null)
                    return;
                int cnt = entries.size();
                if (cnt <= 0)
                    return;
                subCursor += 1;
                if (subCursor >= cnt)
                    subCursor = 0;
            }
            break;
        case KeyCodes.KEY_5: case KeyCodes.KEY_SELECT: case KeyCodes.KEY_SOFT1:
            if (subState == 0)
            {
                // Enters the entry list only when the category has at least one owned entry, so
                // the later elementAt(subCursor) has something to index.
                int cat = itemIds[itemCursor];
                Vector entries = game.getEntityList(cat);
                if ((entries == null) || (entries.size() <= 0))
                    return;
                subState = 1;
                subCursor = 0;
            }
            else if (subState == 1)
            {
                // For categories whose type name is one of these two while GameScreen.showTutorial
                // is false, this queues a message and returns before the item menu opens.
                int cat = itemIds[itemCursor];
                String name = ItemTable.getTypeName(cat);
                if ((name.equals("盾牌") || name.equals("符文")) && (GameScreen.showTutorial == false))
                {
                    game.queueText("钱不够！", null);
                    return;
                }
                // The list is fetched again so the highlighted entry is read from the current
                // contents; showItemMenu then switches state to modeOptions.
                ItemTable item = (ItemTable)game.getEntityList(cat).elementAt(subCursor);
                showItemMenu(item);
            }
            break;
        case KeyCodes.KEY_BACK:
            // In subState 0, back leaves the shop entirely through exitShop instead of returning
            // to the main menu.
            if (subState == 0)
            {
                exitShop();
                optionIndex = 0;
            }
            else if (subState == 1)
            {
                subState = 0;
                subCursor = 0;
                descLines = null;
            }
            else if (subState == 2)
                subState = 1;
            break;
        }
    }

    // ===== 选项框按键 =====
    void handleOptionKey(int kc)
    {
        // Wraps optionIndex over the current optionLabels, so the menu may have from one to six
        // rows; select runs executeOption on the highlighted label and back closes the menu
        // through goBack.
        switch (kc)
        {
        default: break;
        case KeyCodes.KEY_2: case KeyCodes.KEY_UP:
            optionIndex -= 1;
            if (optionIndex < 0)
                optionIndex = optionLabels.length - 1;
            break;
        case KeyCodes.KEY_8: case KeyCodes.KEY_DOWN:
            optionIndex += 1;
            if (optionIndex >= optionLabels.length)
                optionIndex = 0;
            break;
        case KeyCodes.KEY_5: case KeyCodes.KEY_SELECT: case KeyCodes.KEY_SOFT1:
            executeOption();
            break;
        case KeyCodes.KEY_BACK:
            goBack();
            break;
        }
    }

    // ===== 消耗或移除物品，返回该类剩余数量 =====
    int consumeItem(ItemTable item)
    {
        // Usable items, and items whose group type name contains the quest-item marker, are
        // stacks: one unit is taken off, and the entry stays while size is still above 0. Anything
        // else, or a stack that reaches 0, is removed from the group's list. For example, size 3
        // becomes 2 and the entry stays, while size 1 becomes 0 and the entry is removed. The
        // return value is how many entries the group still holds.
        int group = ItemTable.getGroup(item.slot, game);
        Vector list = game.getEntityList(group);
        if ((ItemTable.isUsable(item.slot, game)) || (ItemTable.getTypeName(group).indexOf("任务道具") != -1))
        {
            item.size -= 1;
            if (item.size > 0)
                return list.size();
        }
        list.removeElement(item);
        return list.size();
    }

    // ===== 执行选项 =====
    void executeOption()
    {
        // Dispatches on the label text, so each string tested here must match a label built in
        // showItemMenu or showForgeMenu exactly.
        String selected = optionLabels[optionIndex];

        // --- 开始锻造：savedItem 为材料，selectedItem 为被锻造的装备 ---
        if (selected.equals("开始锻造"))
        {
            // The prompt names the material (savedItem) and then the target equipment
            // (selectedItem).
            if (GameScreen.confirmed == false)
            {
                GameScreen.enterMessageState(new StringBuffer("是否确定用 ").append(ItemTable.getTitle(savedItem, savedItem.slot, game)).append(" 对 ").append(ItemTable.getTitle(selectedItem, selectedItem.slot, game)).append(" 进行锻造?").toString());
            }
            else
            {
                GameScreen.confirmed = false;
                // A target whose getSize has reached its forge limit is refused before anything
                // changes, so the material is not consumed.
                if (selectedItem.getSize() >= ItemTable.getForgeLimit(selectedItem.slot, game))
                {
                    GameScreen.queueText("此装备已经达到锻造次数上限，无法继续锻造！", null);
                    return;
                }
                // The material is appended to the target's entries before consumeItem decrements
                // or removes it from the bag, so the target keeps a reference to it. loadAllItems
                // then rebuilds the bag and sets modeBag; itemCursor is restored afterwards
                // because loadAllItems zeros it, and subState 0 reopens the bag on the category
                // bar.
                selectedItem.entries.addElement(savedItem);
                consumeItem(savedItem);
                loadAllItems();
                itemCursor = savedItemCursor;
                subState = 0;
                savedItem = null;
                GameScreen.queueText("已经锻造完成！", null);
            }
        }
        // --- 装备修理 ---
        else if (selected.equals("修理装备"))
        {
            // A size of 60 or more counts as undamaged and returns before any prompt or charge.
            int itemPrice = ItemTable.getCurrentValue(selectedItem.slot, game);
            int durability = selectedItem.size;
            if (durability >= 60)
            {
                GameScreen.queueText("装备未损坏无需修理", null);
                return;
            }
            // Price per missing point is value / maxDurability / 2, multiplied by the missing
            // points, with a floor of 100. For example, value 1000, max 50 and size 30 give 1000 /
            // 50 = 20, then 10, then 10 * 20 = 200. The price is recomputed on the confirmed
            // press, so it matches the prompt.
            int repairPrice = (itemPrice / ItemTable.getMaxDurability(selectedItem.slot, game) / 2) * (ItemTable.getMaxDurability(selectedItem.slot, game) - selectedItem.size);
            if (repairPrice < 100)
                repairPrice = 100;
            if (GameScreen.confirmed == false)
            {
                GameScreen.enterMessageState(new StringBuffer("完全修理此装备需要").append(repairPrice).append("金币，是否确定？").toString());
            }
            else
            {
                GameScreen.confirmed = false;
                if (GameScreen.gold - repairPrice >= 0)
                {
                    GameScreen.gold -= repairPrice;
                    // Full repair: size is set to the type's maximum durability, then the menu
                    // closes back to the bag.
                    selectedItem.size = ItemTable.getMaxDurability(selectedItem.slot, game);
                    GameScreen.queueText("已经完全修复！", null);
                    goBack();
                }
                else
                {
                    game.queueText("钱不够！", null);
                    return;
                }
            }
        }
        // --- 取消 ---
        else if (selected.equals("取消"))
        {
            goBack();
        }
        // --- 丢弃 ---
        else if (selected.equals("丢弃"))
        {
            if (GameScreen.confirmed == false)
            {
                GameScreen.enterMessageState(new StringBuffer("是否确定丢弃 ").append(ItemTable.getTitle(selectedItem, selectedItem.slot, game)).append(" ?").toString());
            }
            else
            {
                GameScreen.confirmed = false;
                // After removal, an empty group sends the bag back to its category bar; otherwise
                // subCursor moves up one, stopping at 0, so it stays inside the shorter list. For
                // example, dropping the last of three entries with the cursor at 2 leaves two
                // entries and the cursor at 1.
                int remaining = consumeItem(selectedItem);
                if (remaining <= 0)
                {
                    goBack();
                    subState = 0;
                    subCursor = 0;
                    descLines = null;
                }
                else
                {
                    subCursor -= 1;
                    if (subCursor < 0)
                        subCursor = 0;
                    goBack();
                }
                GameScreen.queueText("已经丢弃", null);
            }
        }
        // --- 锻造装备 ---
        else if (selected.equals("锻造装备"))
        {
            // Opens the equipment list for choosing the forge target; showForgeList saves the
            // current stone and menu so they can be restored.
            showForgeList();
            GameScreen.queueText("选择您要锻造的装备!", null);
        }
        // --- 给予装备 ---
        else if (selected.equals("给予装备"))
        {
            // Hands the choice of receiver to the game's equipment chooser; this menu stays open.
            game.openEquipChooser();
        }
        // --- 给予使用 / 使用效果 ---
        else if (selected.equals("给予使用"))
        {
            // Slot 10 is refused while the renderer's showItemList flag is set or game.noFly is 1.
            // After confirmation, useItemOnce runs; if it returns true, the list position is
            // adjusted as for dropping. The menu then closes, and game.teleportTo runs with fixed
            // arguments.
            int itemId = selectedItem.slot;
            int group = ItemTable.getGroup(itemId, game);
            if (selectedItem.slot == 10)
            {
                if (game.getRenderer().showItemList)
                {
                    GameScreen.queueText("战斗中不可使用传送卷轴!", null);
                    return;
                }
                if (game.noFly == 1)
                {
                    GameScreen.queueText("当前地图不可使用传送卷轴!", null);
                    return;
                }
                if (GameScreen.confirmed == false)
                {
                    GameScreen.enterMessageState(new StringBuffer("是否确定使用 ").append(ItemTable.getTitle(null, itemId, game)).append(" ?").toString());
                }
                else
                {
                    GameScreen.confirmed = false;
                    if (game.useItemOnce(selectedItem))
                    {
                        Vector entries = game.getEntityList(ItemTable.getGroup(selectedItem.slot, game));
                        if (entries.size() <= 0)
                        {
                            goBack();
                            subState = 0;
                            subCursor = 0;
                            descLines = null;
                        }
                        else
                        {
                            subCursor -= 1;
                            if (subCursor < 0)
                                subCursor = 0;
                        }
                    }
                    goBack();
                    game.teleportTo(1, 216, 360, 2);
                }
                // Returning here keeps the generic use chooser at the end of this branch from
                // opening for this slot.
                return;
            }
            // Slots 11, 12 and 13 only queue a message and return, so they never reach the
            // chooser.
            if (selectedItem.slot == 11)
            {
                GameScreen.queueText("钥匙只能在开启宝箱时使用", null);
                return;
            }
            if ((selectedItem.slot == 12) || (selectedItem.slot == 13))
            {
                GameScreen.queueText("任务物品，不能使用", null);
                return;
            }
            // Group 99 needs game.lastActor to be set and game.fixedFight to be false. After
            // confirmation, the renderer's rollCapture decides success from the item and the
            // actor, startCapture plays the result, and then the item's use is recorded and the
            // list position adjusted.
            if (ItemTable.getGroup(selectedItem.slot, game) == 99)
            {
                if (game.lastActor == null)
                {
                    GameScreen.queueText("捕缚符只能在战斗中使用！", null);
                    return;
                }
                if (game.fixedFight)
                {
                    GameScreen.queueText("捕缚符只能对野生怪使用！", null);
                    return;
                }
                if (GameScreen.confirmed == false)
                {
                    GameScreen.enterMessageState(new StringBuffer("是否确定使用 ").append(ItemTable.getTitle(null, itemId, game)).append(" ?").toString());
                }
                else
                {
                    GameScreen.confirmed = false;
                    boolean success = game.getRenderer().rollCapture(selectedItem, game.lastActor);
                    game.getRenderer().startCapture(success);
                    if (game.useItemOnce(selectedItem))
                    {
                        Vector entries = game.getEntityList(ItemTable.getGroup(selectedItem.slot, game));
                        if (entries.size() <= 0)
                        {
                            goBack();
                            subState = 0;
                            subCursor = 0;
                            descLines = null;
                        }
                        else
                        {
                            subCursor -= 1;
                            if (subCursor < 0)
                                subCursor = 0;
                        }
                    }
                    goBack();
                }
                return;
            }
            // Every other usable item goes to the game's use chooser.
            game.openUseChooser();
        }
    }

    // ===== 锻造列表按键 =====
    void handleForgeKey(int kc)
    {
        // Navigates the forge list exactly as the bag list does, but over the equipment categories
        // that showForgeList collected; selecting an entry opens showForgeMenu instead of the item
        // menu.
        switch (kc)
        {
        default: break;
        case KeyCodes.KEY_4: case KeyCodes.KEY_LEFT:
            if (subState == 0)
            {
                itemCursor -= 1;
                if (itemCursor < 0)
                    itemCursor = itemIds.length - 1;
            }
            else if (subState == 1)
            {
                descScroll -= 1;
                if (descScroll < 0)
                    descScroll = descLines.length - 1;
            }
            break;
        case KeyCodes.KEY_6: case KeyCodes.KEY_RIGHT:
            if (subState == 0)
            {
                itemCursor += 1;
                if (itemCursor >= itemIds.length)
                    itemCursor = 0;
            }
            else if (subState == 1)
            {
                descScroll += 1;
                if (descScroll >= descLines.length)
                    descScroll = 0;
            }
            break;
        case KeyCodes.KEY_2: case KeyCodes.KEY_UP:
            if (subState == 1)
            {
                descLines = null;
                Vector list = game.getEntityList(itemIds[itemCursor]);
                if (list == null)
                    return;
                int cnt = list.size();
                if (cnt <= 0)
                    return;
                subCursor -= 1;
                if (subCursor < 0)
                    subCursor = cnt - 1;
            }
            break;
        case KeyCodes.KEY_8: case KeyCodes.KEY_DOWN:
            if (subState == 1)
            {
                descLines = null;
                Vector list = game.getEntityList(itemIds[itemCursor]);
                if (list == null)
                    return;
                int cnt = list.size();
                if (cnt <= 0)
                    return;
                subCursor += 1;
                if (subCursor >= cnt)
                    subCursor = 0;
            }
            break;
        case KeyCodes.KEY_5: case KeyCodes.KEY_SELECT: case KeyCodes.KEY_SOFT1:
            if (subState == 0)
            {
                Vector entries = game.getEntityList(itemIds[itemCursor]);
                if ((entries == null) || (entries.size() <= 0))
                    return;
                subState = 1;
                subCursor = 0;
            }
            else if (subState == 1)
            {
                int cat = itemIds[itemCursor];
                ItemTable item = (ItemTable)game.getEntityList(cat).elementAt(subCursor);
                showForgeMenu(item);
            }
            break;
        case KeyCodes.KEY_BACK:
            if (subState == 0)
            {
                if (state == modeForge)
                {
                    // loadAllItems must run first so that itemIds again lists every type, matching
                    // the saved itemCursor; the saved state, cursors, stone and labels are then
                    // written back. The saved state is the one active when forging began, so the
                    // stone's item menu reappears.
                    loadAllItems();
                    state = savedState;
                    subCursor = savedSubCursor;
                    itemCursor = savedItemCursor;
                    subState = savedSubState;
                    selectedItem = savedItem;
                    optionLabels = savedLabels;
                }
            }
            else if (subState == 1)
            {
                subState = 0;
                subCursor = 0;
                descLines = null;
            }
            break;
        }
    }

    // ===== 卖出列表按键 =====
    void handleSellKey(int kc)
    {
        // Sell list handler; navigation is the same as in handleListKey, without the image release
        // on category change.
        switch (kc)
        {
        default: break;
        case KeyCodes.KEY_4: case KeyCodes.KEY_LEFT:
            if (subState == 0)
            {
                itemCursor -= 1;
                if (itemCursor < 0)
                    itemCursor = itemIds.length - 1;
            }
            else if (subState == 1)
            {
                descScroll -= 1;
                if (descScroll < 0)
                    descScroll = descLines.length - 1;
            }
            break;
        case KeyCodes.KEY_6: case KeyCodes.KEY_RIGHT:
            if (subState == 0)
            {
                itemCursor += 1;
                if (itemCursor >= itemIds.length)
                    itemCursor = 0;
            }
            else if (subState == 1)
            {
                descScroll += 1;
                if (descScroll >= descLines.length)
                    descScroll = 0;
            }
            break;
        case KeyCodes.KEY_2: case KeyCodes.KEY_UP:
            if (subState == 1)
            {
                descLines = null;
                Vector list = game.getEntityList(itemIds[itemCursor]);
                if (list == null)
                    return;
                int cnt = list.size();
                if (cnt <= 0)
                    return;
                subCursor -= 1;
                if (subCursor < 0)
                    subCursor = cnt - 1;
            }
            break;
        case KeyCodes.KEY_8: case KeyCodes.KEY_DOWN:
            if (subState == 1)
            {
                descLines = null;
                Vector list = game.getEntityList(itemIds[itemCursor]);
                if (list == null)
                    return;
                int cnt = list.size();
                if (cnt <= 0)
                    return;
                subCursor += 1;
                if (subCursor >= cnt)
                    subCursor = 0;
            }
            break;
        case KeyCodes.KEY_5: case KeyCodes.KEY_SELECT: case KeyCodes.KEY_SOFT1:
            if (subState == 0)
            {
                Vector entries = game.getEntityList(itemIds[itemCursor]);
                if ((entries == null) || (entries.size() <= 0))
                    return;
                subState = 1;
                subCursor = 0;
            }
            else if (subState == 1)
            {
                // The price comes from calcPrice on every press, and the prompt shows the item
                // title followed by that price.
                int cat = itemIds[itemCursor];
                Vector list = game.getEntityList(cat);
                ItemTable item = (ItemTable)list.elementAt(subCursor);
                int price = calcPrice(item);
                if (GameScreen.confirmed == false)
                {
                    GameScreen.enterMessageState(new StringBuffer("是否确定出售 ").append(ItemTable.getTitle(item, item.slot, game)).append(" ").append(price).append("?").toString());
                }
                else
                {
                    // Gold is credited and the entry is removed from its group. subCursor then
                    // moves up one, and only when it falls below 0, which happens after selling
                    // the first entry, does the screen return to the category bar and queue the
                    // gold-gained message. Selling at cursor 2 leaves the cursor at 1 in the list
                    // with no message.
                    GameScreen.confirmed = false;
                    GameScreen.gold += price;
                    list.removeElement(item);
                    subCursor -= 1;
                    if (subCursor < 0)
                    {
                        subState = 0;
                        subCursor = 0;
                        game.queueText(new StringBuffer("金币增加 ").append(price).append(" !").toString(), null);
                    }
                    descLines = null;
                }
            }
            break;
        case KeyCodes.KEY_BACK:
            // In subState 0, back returns to the main menu rather than leaving the shop.
            if (subState == 0)
            {
                state = modeMain;
                optionIndex = 0;
            }
            else if (subState == 1)
            {
                subState = 0;
                subCursor = 0;
                descLines = null;
            }
            else if (subState == 2)
                subState = 1;
            break;
        }
    }

    // ===== 退出商店 =====
    void exitShop()
    {
        // Without an active dialog, the shop's screen state is popped; with one, the dialog is
        // released and the game's queue is advanced instead.
        if (GameScreen.activeDialog == null) // 没有对话时直接退出状态
        {
            GameScreen.popState();
        }
        else // 否则释放对话并推进队列
        {
            game.releaseDialog(GameScreen.activeDialog);
            game.advanceQueue();
        }
        // 释放商店用到的图片
        GameScreen.selectGlowImage = null;
        GameScreen.selectRimImage = null;
        GameScreen.selectorImage = null;
        GameScreen.dtImage = null;
        GameScreen.dtGrayImage = null;
        if (game.getRenderer().showItemList)
        {
            game.getRenderer().showItemList = false;
        }
        // After this, game.shopMenu no longer refers to this menu.
        game.shopMenu.resetItems();
        game.shopMenu = null;
    }

    // ===== 释放物品图像缓存 =====
    void resetItems()
    {
        // Delegates to ItemTable.release, the same call the bag makes when its category changes.
        ItemTable.release();
    }

    // ===== 购买界面绘制 =====
    void drawBuyScreen(Graphics graphics)
    {
        // drawItemScreen chooses its title and row type from state, so this forwarding alone
        // covers both buy modes.
        drawItemScreen(graphics);
    }

    // ===== 购买/锻造界面绘制 =====
    void drawForgeScreen(Graphics graphics)
    {
        // Used by paint for modeBuy and modeForge; drawItemScreen branches on state for the forge
        // case.
        drawItemScreen(graphics);
    }

    // ===== 卖出/背包界面绘制 =====
    void drawSellScreen(Graphics graphics)
    {
        // Draws modeSell and modeBag, and also serves as the background of both option menus. A
        // full panel starts at y 15 and a rounded list area at y 30 with height H - 15 - 15 - 45;
        // for example, a 320-high canvas gives 245. The category bar is drawn inside that area.
        int panelX = 0;
        int canvasW = canvas.getWidth();
        int oldColor = graphics.getColor();
        game.drawTiledBackground(graphics);
        int slotBarAreaH = 20;
        drawFrame(graphics);
        int descTop = 15;
        int descH = 45;
        GameScreen.drawFramedPanel(graphics, panelX, descTop, canvas.getWidth(), canvas.getHeight() - descTop, 0, 0, 0, 200, 200, 200, 5, 2, true, GameScreen.panelImage, false);
        int listH = canvas.getHeight() - descTop - 15 - descH;
        graphics.setColor(9988168);
        graphics.fillRoundRect(panelX + 10, descTop + 15, canvas.getWidth() - 20, listH, 8, 8);
        drawSlotBar(graphics, panelX + 15, canvasW, descTop + 15, slotBarAreaH);
        graphics.setColor(255, 255, 255);
        // In subState 0, the category name is centered in the bottom 45 pixels, with a sell prefix
        // in modeSell.
        if (subState == 0)
        {
            String title = "";
            title = ItemTable.getTypeName(itemIds[itemCursor]);
            if (state == modeSell)
                title = new StringBuffer("卖 ").append(String.valueOf(title)).toString();
            GraphicsUtil.drawShadowString(graphics, title, canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - (descH - GameCanvas.font.getHeight() >> 1), 16777215, 2657016, 0);
        }
        else
        {
            // The description of the highlighted owned entry is built only when the cache is
            // empty, wrapped to the canvas width minus 20, and shown from its first line.
            if (descLines == null)
            {
                Vector entries = game.getEntityList(itemIds[itemCursor]);
                ItemTable item = (ItemTable)entries.elementAt(subCursor);
                String desc = ItemTable.describe(item, item.slot, game);
                descLines = GraphicsUtil.wrapText(desc, canvasW - 20, canvas);
                descScroll = 0;
            }
            int lineH = GameCanvas.font.getHeight();
            // Visible lines are (45 - 3) / lineH, and the pixels left over are split above and
            // below; for example, lineH 12 gives 3 lines and 6 leftover pixels, so the text starts
            // 3 pixels lower.
            int visibleDescLines = (descH - 3) / lineH;
            int leftover = descH - 3 - visibleDescLines * lineH;
            int dtx = 5;
            int dty = canvas.getHeight() - descH;
            // Left and right arrows appear only when lines exist before or after the current
            // scroll position; their x alternates by 2 pixels every 4 frames.
            if (descScroll > 0)
                GraphicsUtil.drawFrame(GameScreen.canvas, graphics, GameScreen.lrArrowImage, panelX + GameScreen.frameCounter / 4 % 2 * 2, canvas.getHeight() - descH + 10 + (slotBarAreaH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 0, 0);
            if (descScroll < descLines.length - 1)
                GraphicsUtil.drawFrame(GameScreen.canvas, graphics, GameScreen.lrArrowImage, panelX + canvasW - 8 - GameScreen.frameCounter / 4 % 2 * 2, canvas.getHeight() - descH + 10 + (slotBarAreaH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 1, 0);
            for (int i = 0; i < visibleDescLines; i++)
                if (descScroll + i < descLines.length)
                    GraphicsUtil.drawMarkupString(canvas, graphics, descLines[descScroll + i], dtx + 5, dty + 3 + i * lineH + leftover / 2, 0);
        }
        // The rows get the list height minus 25 and then minus 10 more; for example, 245 becomes
        // 210.
        int listH2 = listH - 25;
        int imgW = 16;
        int imgH = 16;
        Vector entries = game.getEntityList(itemIds[itemCursor]);
        drawItemRows(graphics, entries, 5, descTop + 35, canvas.getWidth() - 20, listH2 - 10, subCursor, subState == 1, imgW, imgH);
        GameScreen.drawArrows(graphics, true, true);
        graphics.setColor(oldColor);
    }

    // ===== 购买/锻造界面绘制 =====
    void drawItemScreen(Graphics graphics)
    {
        // Draws modeBuy, modeUsableBuy and modeForge: the category bar under the gold frame, the
        // list panel below it and a description panel at the bottom, which is 45 pixels tall or 60
        // when the canvas is at least 300 pixels high.
        int panelX = 0;
        int canvasW = canvas.getWidth();
        int oldColor = graphics.getColor();
        game.drawTiledBackground(graphics);
        int slotBarAreaH = 20;
        drawFrame(graphics);
        int descTop = 15;
        drawSlotBar(graphics, panelX + 15, canvasW, descTop + 1, slotBarAreaH);
        descTop += slotBarAreaH + 2;
        int descH = 45;
        if (canvas.getHeight() >= 300)
            descH = 60;
        GameScreen.drawFramedPanel(graphics, panelX, canvas.getHeight() - descH, canvasW, descH, 0, 0, 0, 150, 150, 150, 5, 2, true, GameScreen.panelImage, false);
        graphics.setColor(255, 255, 255);
        if (subState == 0)
        {
            String title = "";
            if (state == modeForge)
                title = new StringBuffer("锻造 ").append(String.valueOf(ItemTable.getTypeName(itemIds[itemCursor]))).toString();
            else
                title = new StringBuffer("买 ").append(String.valueOf(ItemTable.getTypeName(itemIds[itemCursor]))).toString();
            GraphicsUtil.drawShadowString(graphics, title, canvas.getWidth() - GameCanvas.font.stringWidth(title) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - (descH - GameCanvas.font.getHeight() >> 1), 16777215, 2657016, 0);
        }
        else
        {
            if (descLines == null)
            {
                // In forge mode, the description comes from the owned equipment entry under
                // subCursor; in the buy modes, it comes from the shop id at subCursor, with no
                // item instance.
                int[] itemIdList = ItemTable.getShownIds(itemIds[itemCursor]);
                String desc = "";
                if (state == modeForge)
                {
                    Vector entries = game.getEntityList(itemIds[itemCursor]);
                    ItemTable item = (ItemTable)entries.elementAt(subCursor);
                    desc = ItemTable.describe(item, item.slot, game);
                }
                else
                {
                    desc = ItemTable.describe(null, itemIdList[subCursor], game);
                }
                descLines = GraphicsUtil.wrapText(desc, canvasW - 20, canvas);
                descScroll = 0;
            }
            int lineH = GameCanvas.font.getHeight();
            if (descScroll > 0)
                GraphicsUtil.drawFrame(GameScreen.canvas, graphics, GameScreen.lrArrowImage, panelX + GameScreen.frameCounter / 4 % 2 * 2, canvas.getHeight() - descH + (descH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 0, 0);
            if (descScroll < descLines.length - 1)
                GraphicsUtil.drawFrame(GameScreen.canvas, graphics, GameScreen.lrArrowImage, panelX + canvasW - 8 - GameScreen.frameCounter / 4 % 2 * 2, canvas.getHeight() - descH + (descH - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 1, 0);
            // Visible lines are (descH - 8) / lineH; for example, descH 60 and lineH 16 give 3
            // lines with 4 pixels left over, so the text shifts down 2 pixels.
            int visibleDescLines = (descH - 8) / lineH;
            int leftover = descH - 8 - visibleDescLines * lineH;
            int dtx = 5;
            int dty = canvas.getHeight() - descH;
            for (int i = 0; i < visibleDescLines; i++)
                if (descScroll + i < descLines.length)
                    GraphicsUtil.drawMarkupString(canvas, graphics, descLines[descScroll + i], dtx + 10, dty + 4 + i * lineH + leftover / 2, 0);
        }
        // The list height is H - 20 - 4 - descH - 15; for example, a 320-high canvas with descH 60
        // gives 221.
        int listH = canvas.getHeight() - slotBarAreaH - 4 - descH - 15;
        GameScreen.drawFramedPanel(graphics, panelX, descTop, canvasW, listH, 0, 0, 0, 150, 150, 150, 2, 2, true, null, false);
        int imgW = 16;
        int imgH = 16;
        // Forge mode lists owned entries with their count or durability; the buy modes list shop
        // ids with prices.
        if (state == modeForge)
        {
            Vector entries = game.getEntityList(itemIds[itemCursor]);
            drawItemRowsCompact(graphics, entries, 5, descTop + 5, canvasW - 10, listH - 10, subCursor, subState == 1, imgW, imgH);
        }
        else
        {
            int[] itemIdList = ItemTable.getShownIds(itemIds[itemCursor]);
            drawIntItemRows(graphics, itemIdList, 5, descTop + 5, canvasW - 10, listH - 10, subCursor, subState == 1, imgW, imgH);
        }
        GameScreen.drawArrows(graphics, true, true);
        graphics.setColor(oldColor);
    }

    // ===== 选项框界面绘制 =====
    void drawOptionScreen(Graphics graphics)
    {
        // 先绘制基础UI
        drawSellScreen(graphics);

        // 覆盖选项框
        String sample = "一二三四";
        // The box is as wide as a four-character sample plus 40 and has one font row per label
        // plus 20 pixels, centered with the same (canvas - size) >> 1 rule. It is drawn over the
        // bag screen, which stays visible behind it.
        int fh = GameCanvas.font.getHeight();
        int width = GameCanvas.font.stringWidth(sample) + 40;
        int height = optionLabels.length * fh + 20;
        int x = canvas.getWidth() - width >> 1;
        int y = canvas.getHeight() - height >> 1;
        game.drawScrollList(graphics, optionLabels, x, y, width, height, optionIndex, GameScreen.panelImage, null, null);
    }

    // ===== 主绘制 =====
    void paint(Graphics graphics)
    {
        // modeBuy and modeForge go through drawForgeScreen and modeUsableBuy through
        // drawBuyScreen, which both end in drawItemScreen. Both option menus are drawn over
        // drawSellScreen.
        switch (state)
        {
        default: break;
        case modeMain:
            drawMainMenu(graphics);
            break;
        case modeBuy: case modeForge:
            drawForgeScreen(graphics);
            break;
        case modeUsableBuy:
            drawBuyScreen(graphics);
            break;
        case modeSell: case modeBag:
            drawSellScreen(graphics);
            break;
        case modeOptions: case modeForgeMenu:
            drawOptionScreen(graphics);
            break;
        }
    }

    // ===== 绘制背包物品行（带耐久/数量） =====
    void drawItemRows(Graphics g, Vector vector, int x, int y,
        int width, int height, int cursor, boolean active, int iconW, int iconH)
    {
        // These two images are loaded on first use; exitShop clears them, so a later visit loads
        // them again.
        if (GameScreen.dtImage == null)
            GameScreen.dtImage = GraphicsUtil.loadImage(GameScreen.dtImage, "/dt.png");
        if (GameScreen.dtGrayImage == null)
            GameScreen.dtGrayImage = GraphicsUtil.loadImage(GameScreen.dtGrayImage, "/dt_g.png");
        int oldColor = g.getColor();
        if (vector.size() > 0)
        {
            int fh = GameCanvas.font.getHeight();
            // Rows are the image height plus 5 pixels apart, and one font height is held back from
            // the area, so maxVisible = (height - fh) / rowH.
            int rowH = GameScreen.dtImage.getHeight() + 5;
            int maxVisible = (height - fh) / rowH;
            int itemCount = vector.size();
            int displayCount = 0;
            if (itemCount > maxVisible)
                displayCount = maxVisible;
            else
                displayCount = itemCount;
            int startIdx = 0; // 显示范围起始
            int endIdx = 0;   // 显示范围结束
            int scroll = 0;   // 滚动量
            // The window keeps the cursor on screen: with maxVisible 5 and 10 entries, cursor 2
            // shows rows 0 to 4, while cursor 7 gives startIdx 3 and endIdx 8, so the cursor sits
            // on the last visible row.
            if (cursor < maxVisible)
            {
                startIdx = 0;
                scroll = cursor;
                endIdx = startIdx + maxVisible < itemCount ? startIdx + maxVisible : itemCount;
            }
            else
            {
                startIdx = cursor - (maxVisible - 1);
                scroll = maxVisible - 1;
                endIdx = startIdx + maxVisible < itemCount ? startIdx + maxVisible : itemCount;
            }
            // The space between the two end caps is tiled with 10-pixel bar segments, plus a
            // remainder piece; for example, a width of 200 with a 22-wide image gives (200 - 25 -
            // 44) = 131, so 13 segments and a 1-pixel remainder.
            int barCount = (width - 25 - GameScreen.dtImage.getWidth() * 2) / 10;
            int barRemainder = (width - 25 - GameScreen.dtImage.getWidth() * 2) % 10;
            int barX = x + 25 + GameScreen.dtImage.getWidth();
            int rowY = y + 15;
            for (int count = startIdx; count < endIdx; ++count)
            {
                for (int bar = 0; bar < barCount; bar++)
                {
                    GraphicsUtil.drawRegion(g, GameScreen.dtGrayImage, 0, 0, 10, 3, 0, barX + bar * 10, rowY + 14, 0);
                    // The remainder piece is drawn only once, right after the last full segment,
                    // and only when it is non-zero.
                    if (bar != barCount - 1 || barRemainder == 0)
                        continue;
                    GraphicsUtil.drawRegion(g, GameScreen.dtGrayImage, 0, 0, barRemainder, 3, 0, barX + (bar + 1) * 10, rowY + 14, 0);
                }
                GraphicsUtil.drawRegion(g, GameScreen.dtImage, 0, 0, 22, 17, 0, x + 25, rowY, 0);
                GraphicsUtil.drawRegion(g, GameScreen.dtImage, 0, 0, 22, 17, 2, barX + barCount * 10 + barRemainder, rowY, 0);
                ItemTable item = (ItemTable)vector.elementAt(count);
                // The selector is drawn only on the cursor row and only when active is true, which
                // the callers pass as subState == 1.
                if (cursor == count && active == true)
                    GameScreen.paintSelector(g, x, rowY + (iconH - GameScreen.cursorImage.getHeight()) / 2, 0, GameScreen.frameCounter);
                iconW = 16;
                iconH = 16;
                String name = ItemTable.getTitle(item, item.slot, game);
                int[] col = ItemTable.getColor(item.slot, game);
                g.setColor(col[0], col[1], col[2]);
                GraphicsUtil.drawOutlinedString(g, name, x + 25 + GameScreen.dtImage.getWidth() + 4, rowY + 16, col[0], col[1], col[2], 30, 30, 30, 36);
                // A positive size is drawn as a number; a size of 0 or below shows the escaped
                // marker string in its place.
                if (item.size > 0)
                    GameScreen.paintNumber(g, item.size, x + width - 40, rowY + (iconH - rowH) / 2 + (rowH - 9 >> 1));
                else
                    GraphicsUtil.drawShadowString(g, "\u574f", x + width - 40, rowY, 16777215, 1908510, 0);
                rowY += rowH > iconH ? rowH : iconH;
            }
            // An up arrow shows when rows are hidden above the window and a down arrow when rows
            // are hidden below; both move by 2 pixels every 6 frames.
            if (startIdx > 0)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 0, 0);
            if (endIdx < itemCount)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, canvas.getWidth() - 14 >> 1, y + height - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 1, 0);
        }
        else
        {
            String emptyMsg = "\u65e0\u7269\u54c1";
            GraphicsUtil.drawShadowString(g, emptyMsg, x + (width - GameCanvas.font.stringWidth(emptyMsg) >> 1), y + 20, 16777215, 1908510, 0);
        }
        g.setColor(oldColor);
    }

    // ===== 简化版物品行 =====
    void drawItemRowsCompact(Graphics g, Vector vector, int x, int y,
        int width, int height, int cursor, boolean active, int iconW, int iconH)
    {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (vector.size() > 0)
        {
            int fh = GameCanvas.font.getHeight();
            // Each row is as tall as the larger of the font height and the icon height, and the
            // same value advances rowY below.
            int maxVisible = height / (fh > iconH ? fh : iconH);
            int itemCount = vector.size();
            int displayCount = 0;
            if (itemCount > maxVisible)
                displayCount = maxVisible;
            else
                displayCount = itemCount;
            int startIdx = 0;
            int endIdx = 0;
            int scroll = 0;
            if (cursor < maxVisible)
            {
                startIdx = 0;
                scroll = cursor;
                endIdx = startIdx + maxVisible < itemCount ? startIdx + maxVisible : itemCount;
            }
            else
            {
                startIdx = cursor - (maxVisible - 1);
                scroll = maxVisible - 1;
                endIdx = startIdx + maxVisible < itemCount ? startIdx + maxVisible : itemCount;
            }
            int rowY = y + 3;
            for (int count = startIdx; count < endIdx; ++count)
            {
                ItemTable item = (ItemTable)vector.elementAt(count);
                if (cursor == count && active == true)
                    GameScreen.paintSelector(g, x, rowY + (iconH - GameScreen.cursorImage.getHeight()) / 2, 0, GameScreen.frameCounter);
                iconW = 16;
                iconH = 16;
                // Each row draws the item icon frame given by getIconFrame, overlays the game's
                // item frame image, then draws the name in the item's color and the size, or the
                // escaped marker when size is not positive.
                GraphicsUtil.drawFrame(GameScreen.canvas, g, ItemTable.getIcon(item.slot, game), x + 16, rowY, iconW, iconH, ItemTable.getIconFrame(item.slot, game), 0);
                g.drawImage(game.itemFrameImage, x + 16, rowY, 0);
                String name = ItemTable.getTitle(item, item.slot, game);
                int[] col = ItemTable.getColor(item.slot, game);
                g.setColor(col[0], col[1], col[2]);
                GraphicsUtil.drawOutlinedString(g, name, x + 16 + 2 + iconW, rowY + (iconH - fh) / 2, col[0], col[1], col[2], 77, 78, 79, 0);
                if (item.size > 0)
                    GameScreen.paintNumber(g, item.size, x + width - 33, rowY + (iconH - fh) / 2 + (fh - 9 >> 1));
                else
                    GraphicsUtil.drawOutlinedString(g, "\u574f", x + width - 33, rowY, col[0], col[1], col[2], 77, 78, 79, 0);
                rowY += fh > iconH ? fh : iconH;
            }
            if (startIdx > 0)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 0, 0);
            if (endIdx < itemCount)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, canvas.getWidth() - 14 >> 1, y + height - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 1, 0);
        }
        else
        {
            String emptyMsg = "\u65e0\u7269\u54c1";
            GraphicsUtil.drawShadowString(g, emptyMsg, x + (width - GameCanvas.font.stringWidth(emptyMsg) >> 1), y + 20, 16777215, 5066319, 0);
        }
        g.setColor(oldColor);
    }

    // ===== 选中框四角动画 =====
    void drawSelector(Graphics g, int x, int y, int width, int height)
    {
        if (GameScreen.selectorImage == null)
            GameScreen.selectorImage = GraphicsUtil.loadImage(GameScreen.selectorImage, "/sel.png");
        // The frame cycles 0, 1, 2 every 4 frames and pushes the four corners outward by that many
        // pixels, making them pulse; outside subState 0 it stays at frame 0, so the corners hold
        // still while an entry list is active.
        int frameType = GameScreen.frameCounter / 4 % 3;
        if (subState != 0)
            frameType = 0;
        switch (frameType)
        {
        default: break;
        case 0:
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x, y, 8, 8, 0, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x + width - 8, y, 8, 8, 1, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x, y + height - 8, 8, 8, 2, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x + width - 8, y + height - 8, 8, 8, 3, 0);
            break;
        case 1:
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x - 1, y - 1, 8, 8, 0, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x + width - 8 + 1, y - 1, 8, 8, 1, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x - 1, y + height - 8 + 1, 8, 8, 2, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x + width - 8 + 1, y + height - 8 + 1, 8, 8, 3, 0);
            break;
        case 2:
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x - 2, y - 2, 8, 8, 0, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x + width - 8 + 2, y - 2, 8, 8, 1, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x - 2, y + height - 8 + 2, 8, 8, 2, 0);
            GraphicsUtil.drawFrame(canvas, g, GameScreen.selectorImage, x + width - 8 + 2, y + height - 8 + 2, 8, 8, 3, 0);
            break;
        }
    }

    // ===== 分类栏背景框 =====
    void drawScrollBox(Graphics g, int x, int y, int width, int height)
    {
        if (GameScreen.selectGlowImage == null)
        {
            // Both images are loaded together whenever the glow image is missing; exitShop clears
            // both, so they are always reloaded as a pair.
            GameScreen.selectGlowImage = GraphicsUtil.loadImage(GameScreen.selectGlowImage, "/sg.png");
            GameScreen.selectRimImage = GraphicsUtil.loadImage(GameScreen.selectRimImage, "/slr.png");
        }
        GraphicsUtil.resetClip(g);
        // The inner width, the box width minus two rims, is filled with a solid color, then the
        // glow image is tiled along the top and bottom edges with a partial last piece. For
        // example, width 200, a rim of 8 and a glow of 16 give an inner width of 184, 11 full
        // tiles and an 8-pixel piece.
        int repeatCount = (width - GameScreen.selectRimImage.getWidth() * 2) / GameScreen.selectGlowImage.getWidth();
        int channelW = (width - GameScreen.selectRimImage.getWidth() * 2) % GameScreen.selectGlowImage.getWidth();
        int glowW = GameScreen.selectGlowImage.getWidth();
        int glowH = GameScreen.selectGlowImage.getHeight();
        int innerX = x + GameScreen.selectRimImage.getWidth();
        g.setColor(7882800);
        g.fillRect(innerX, y, width - GameScreen.selectRimImage.getWidth() * 2, height);
        for (int r = 0; r < repeatCount; ++r)
        {
            g.drawImage(GameScreen.selectGlowImage, innerX + r * glowW, y, 0);
            g.drawImage(GameScreen.selectGlowImage, innerX + r * glowW, y + height - glowH, 0);
            if (r != repeatCount - 1 || channelW == 0)
                continue;
            GraphicsUtil.drawRegion(g, GameScreen.selectGlowImage, 0, 0, channelW, GameScreen.selectGlowImage.getHeight(), 0, innerX + r * glowW + glowW, y, 0);
            GraphicsUtil.drawRegion(g, GameScreen.selectGlowImage, 0, 0, channelW, GameScreen.selectGlowImage.getHeight(), 0, innerX + r * glowW + glowW, y + height - glowH, 0);
        }
        g.drawImage(GameScreen.selectRimImage, x, y, 0);
        // The right rim is placed at innerX + repeatCount * glowW + channelW, which is the end of
        // the inner strip.
        GraphicsUtil.drawRegion(g, GameScreen.selectRimImage, 0, 0, GameScreen.selectRimImage.getWidth(), GameScreen.selectRimImage.getHeight(), 2, innerX + (repeatCount - 1) * glowW + glowW + channelW, y, 0);
        GraphicsUtil.resetClip(g);
    }

    // ===== 分类图标栏绘制 =====
    void drawSlotBar(Graphics g, int x, int width, int y, int height)
    {
        // Each cell is 20 pixels wide, and the width's remainder modulo 20 is halved to center the
        // cells. For example, width 176 gives (176 - 30) / 20 = 7 cells and a remainder of 16, so
        // the cells shift right by 8.
        int maxCell = (width - 30) / 20;
        int remainder = width % 20;
        int itemCount = itemIds.length;
        int displayCount = 0;
        if (itemCount > maxCell)
            displayCount = maxCell;
        else
            displayCount = itemCount;
        int startIdx = 0;
        int endIdx = 0;
        int scroll = 0;
        // Same windowing as the item rows: once itemCursor reaches maxCell, the window slides so
        // the cursor cell is the last one shown.
        if (itemCursor < maxCell)
        {
            startIdx = 0;
            scroll = itemCursor;
            endIdx = startIdx + maxCell < itemCount ? startIdx + maxCell : itemCount;
        }
        else
        {
            startIdx = itemCursor - (maxCell - 1);
            scroll = maxCell - 1;
            endIdx = startIdx + maxCell < itemCount ? startIdx + maxCell : itemCount;
        }
        int col = 0;
        // These locals are all 0, so the icons sit at y + 3 in both sub-states.
        int scrollOffset = 0;
        int slotH = 0;
        int slotY = 0;
        drawScrollBox(g, x - 10, y - 2, width - 10, height + 4);
        for (int idx = startIdx; idx < endIdx; ++idx)
        {
            // Each cell gets a filled background, the group's icon frame from the game's weapon
            // icon strip, and selector corners on the cell at itemCursor.
            int iconIndex = ItemTable.getGroupIconFrame(itemIds[idx], game);
            g.setColor(5647641);
            g.fillRect(x + col * 20 + remainder / 2 + 4, y + 3 - (subState == 0 ? scrollOffset : slotH), 16, 15);
            GraphicsUtil.drawFrame(GameScreen.canvas, g, game.weaponIconImage, x + col * 20 + remainder / 2 + 4, y + 3 - (subState == 0 ? scrollOffset : slotH), 16, 16, iconIndex, 0);
            if (itemCursor == idx)
                drawSelector(g, x + col * 20 + remainder / 2 + 4, y + 3 - (subState == 0 ? scrollOffset : slotH), 16, 15);
            ++col;
        }
        // Side arrows appear only while the category bar has focus, to show that more categories
        // are hidden to the left or right.
        if (subState == 0)
        {
            if (startIdx > 0)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, 0 + GameScreen.frameCounter / 6 % 2 * 2, y + 3, 8, 14, 0, 0);
            if (endIdx < itemCount)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, canvas.getWidth() - 8 - GameScreen.frameCounter / 6 % 2 * 2, y + 3, 8, 14, 1, 0);
        }
    }

    // ===== 绘制商店物品行（带价格） =====
    void drawIntItemRows(Graphics g, int[] newItemIds, int x, int y,
        int width, int height, int cursor, boolean active, int iconW, int iconH)
    {
        // Rows are built from shop ids instead of owned entries, and each shows the price from
        // getCurrentValue, the same value handleBuyKey charges.
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (newItemIds.length > 0)
        {
            int fh = GameCanvas.font.getHeight();
            int maxVisible = height / (fh > iconH ? fh : iconH);
            int itemCount = newItemIds.length;
            int displayCount = 0;
            if (itemCount > maxVisible)
                displayCount = maxVisible;
            else
                displayCount = itemCount;
            int startIdx = 0;
            int endIdx = 0;
            int scroll = 0;
            if (cursor < maxVisible)
            {
                startIdx = 0;
                scroll = cursor;
                endIdx = startIdx + maxVisible < itemCount ? startIdx + maxVisible : itemCount;
            }
            else
            {
                startIdx = cursor - (maxVisible - 1);
                scroll = maxVisible - 1;
                endIdx = startIdx + maxVisible < itemCount ? startIdx + maxVisible : itemCount;
            }
            int rowY = y + 3;
            for (int count = startIdx; count < endIdx; ++count)
            {
                int itemId = newItemIds[count];
                if (cursor == count && active == true)
                    GameScreen.paintSelector(g, x, rowY + (iconH - GameScreen.cursorImage.getHeight()) / 2, 0, GameScreen.frameCounter);
                GraphicsUtil.drawFrame(GameScreen.canvas, g, ItemTable.getIcon(itemId, game), x + 16, rowY, iconW, iconH, ItemTable.getIconFrame(itemId, game), 0);
                g.drawImage(game.itemFrameImage, x + 16, rowY, 0);
                String name = ItemTable.getTitle(null, itemId, game);
                int[] col = ItemTable.getColor(itemId, game);
                g.setColor(col[0], col[1], col[2]);
                GraphicsUtil.drawOutlinedString(g, name, x + 18 + iconW, rowY + (iconH - fh) / 2, col[0], col[1], col[2], 30, 30, 30, 0);
                int value = ItemTable.getCurrentValue(itemId, game);
                g.drawImage(GameScreen.bannerImage2, x + width - 50, rowY + (iconH - fh) / 2 + (fh - 9 >> 1), 0);
                GameScreen.paintNumber(g, value, x + width - 40, rowY + (iconH - fh) / 2 + (fh - 9 >> 1));
                rowY += fh > iconH ? fh : iconH;
            }
            if (startIdx > 0)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 0, 0);
            if (endIdx < itemCount)
                GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, canvas.getWidth() - 14 >> 1, y + height - GameScreen.frameCounter / 6 % 2 * 2, 14, 8, 1, 0);
        }
        else
        {
            String emptyMsg = "\u65e0\u7269\u54c1";
            GraphicsUtil.drawShadowString(g, emptyMsg, x + (width - GameCanvas.font.stringWidth(emptyMsg) >> 1), y + 20, 16777215, 2434081, 0);
        }
        g.setColor(oldColor);
    }

    // ===== 按键路由上级分发 =====
    void handleKey(int kc)
    {
        // modeBuy and modeUsableBuy share handleBuyKey, both option menus share handleOptionKey,
        // and modeIdle or any unlisted value ignores the key.
        switch (state)
        {
        default: break;
        case modeMain:
            handleMainKey(kc);
            break;
        case modeBuy:
            handleBuyKey(kc);
            break;
        case modeUsableBuy:
            handleBuyKey(kc);
            break;
        case modeSell:
            handleSellKey(kc);
            break;
        case modeBag:
            handleListKey(kc);
            break;
        case modeOptions: case modeForgeMenu:
            handleOptionKey(kc);
            break;
        case modeForge:
            handleForgeKey(kc);
            break;
        }
    }
    
}
