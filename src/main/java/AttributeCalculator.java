/*
 * Derives item facts from the static ItemTable.types array: an id's group is id / ItemTable.limit,
 * and findEntry(id) on that group returns the per-item record that most getters read. getBonuses
 * adds the attributes of attached entries to an item's base attributes, and describe, getScore and
 * getWorth build on it. getWorth backs getCurrentValue, which filterByBand and selectItems use to
 * pick ids by price band. applyItemEffect changes a BattleUnit's hp, mp or ailment and reports
 * through the GameScreen. Besides the world reference, the only state it writes is group images
 * and the world's weapon icon, both cached by getIcon.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class AttributeCalculator {
    /**
     * GameScreen handed to the ItemTable and SpriteLayer lookups; it also holds the fallback
     * weapon icon that getIcon loads.
     */
    GameScreen world;

    public AttributeCalculator(GameScreen world) {
        this.world = world;
    }

    boolean isStone(int id) {
        int group = groupOf(id);

        return ItemTable.types[group].findEntry(id).stone;
    }

    /**
     * isEquipment and isUsable read group-level flags, so every id in a group gives the same
     * answer, whereas isStone reads the per-item record.
     */
    boolean isEquipment(int id) {
        int group = groupOf(id);

        return ItemTable.types[group].equipment;
    }

    boolean isUsable(int id) {
        int group = groupOf(id);

        return ItemTable.types[group].usable;
    }

    /**
     * Plain integer division: with a limit of 100, id 305 falls in group 3.
     */
    int groupOf(int id) {
        return id / ItemTable.limit;
    }

    // Base attributes of the item plus those of every attached entry
    int[] getBonuses(ItemTable item, int id) {
        int group = groupOf(id);
        // The loop copies into a new array, so adding attachment bonuses below never alters the
        // table's own attribute array.
        int[] bonuses = new int[ItemTable.types[group]
                .findEntry(id).attributes.length];

        for (int i = 0; i < bonuses.length; i++) {
            bonuses[i] = ItemTable.types[group]
                    .findEntry(id).attributes[i];
        }

        // A null item gives base values only; getWorth relies on this.
        if (item != null) {
            int count = item.entries.size();

            for (int i = 0; i < count; i++) {
                ItemTable entry = (ItemTable) item.entries.elementAt(i);
                // Each entry is looked up through its own slot; its array must be no longer than
                // the base array, or index j runs past the end of bonuses.
                int[] extra = ItemTable.getAttributes(entry, entry.slot, world);

                for (int j = 0; j < extra.length; j++) {
                    bonuses[j] += extra[j];
                }
            }
        }

        return bonuses;
    }

    int getIconFrame(int id) {
        int group = groupOf(id);

        return ItemTable.types[group].findEntry(id).imageId;
    }

    /**
     * Indices 0 to 6 map to fixed labels; any other index yields an empty string.
     */
    String getAttributeName(int index) {
        switch (index) {
            case 0:
                return "\u4f53\u529b";
            case 1:
                return "\u5185\u529b";
            case 2:
                return "\u6b66\u529b";
            case 3:
                return "\u667a\u529b";
            case 4:
                return "\u9632\u5fa1";
            case 5:
                return "\u654f\u6377";
            case 6:
                return "\u7206\u51fb";
            default:
                return "";
        }
    }

    /**
     * Unlike groupOf, this method and getSkillId resolve the group through ItemTable.getGroup with
     * the world.
     */
    int getForgeLimit(int id) {
        int group = ItemTable.getGroup(id, world);

        return ItemTable.types[group].findEntry(id).duanCount;
    }

    int getSkillId(int id) {
        int group = ItemTable.getGroup(id, world);

        return ItemTable.types[group].findEntry(id).magic;
    }

    /**
     * Builds a markup string in which '&' separates lines, and falls back to the item's title when
     * the result is empty.
     */
    String describe(ItemTable item, int id) {
        String description = "";
        int group = groupOf(id);
        ItemDetail detail = ItemTable.types[group].findEntry(id);
        StatusEffect effect = ItemTable.getBonusEffect(item, id, world);

        // Items that are neither equipment nor stones get only the optional effect text plus '&',
        // then their intro.
        if (!ItemTable.types[group].equipment && !detail.stone) {
            if (effect != null) {
                description = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(StatusEffect.describeEffect(effect))).concat("&"));
            }

            description = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(getDescription(id))));
        } else {
            int[] bonuses = getBonuses(item, id);

            if (!detail.stone) {
                if (getForgeLimit(id) == 0) {
                    description = String.valueOf(String.valueOf(description)).concat("");
                } else if (item != null) {
                    description = String.valueOf(String.valueOf(description)).concat("");
                } else {
                    description = String.valueOf(String.valueOf(description)).concat("");
                }
            } else {
                description = String.valueOf(String.valueOf(description)).concat("");
            }

            if (effect != null) {
                description = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(StatusEffect.describeEffect(effect))).concat("&"));
            }

            // paramCount counts the non-zero attributes emitted so far and decides the separator
            // that follows each one.
            int paramCount = 0;
            String entry = "";
            int bonus;

            if (bonuses[0] != 0) {
                paramCount++;
                bonus = bonuses[0];
                // Each attribute is written as '#', its name, '/$', a sign, the absolute value and
                // '/'. A positive bonus gets '+', a negative one '-', so -3 prints as '-3'. Zero
                // bonuses never reach this point.
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(0)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                // A space follows an odd count and '&' an even count, so attributes pair up two
                // per line. With bonuses[0]=12 and bonuses[2]=-3, the text gains '#'+name0+'/$+12/
                // ' and then '#'+name2+'/$-3/&'.
                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            if (bonuses[1] != 0) {
                paramCount++;
                bonus = bonuses[1];
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(1)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            if (bonuses[2] != 0) {
                paramCount++;
                bonus = bonuses[2];
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(2)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            // Attributes are emitted in the order 0, 1, 2, 4, 5, 3, 6, so index 3 comes after 4
            // and 5.
            if (bonuses[4] != 0) {
                paramCount++;
                bonus = bonuses[4];
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(4)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            if (bonuses[5] != 0) {
                paramCount++;
                bonus = bonuses[5];
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(5)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            if (bonuses[3] != 0) {
                paramCount++;
                bonus = bonuses[3];
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(3)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            if (bonuses[6] != 0) {
                paramCount++;
                bonus = bonuses[6];
                entry = String.valueOf(String.valueOf(description)).concat(String.valueOf(String.valueOf(new StringBuffer("#").append(getAttributeName(6)).append("/$").append(bonus > 0 ? "+" : "-").append(Math.abs(bonus)).append("/"))));

                if (paramCount % 2 == 0) {
                    description = String.valueOf(String.valueOf(entry)).concat("&");
                } else {
                    description = String.valueOf(String.valueOf(entry)).concat(" ");
                }
            }

            if (paramCount % 2 == 0) {
                description = String.valueOf(String.valueOf(description)).concat("&".concat(String.valueOf(String.valueOf(getDescription(id)))));
            } else {
                description = String.valueOf(String.valueOf(description)).concat("&".concat(String.valueOf(String.valueOf(getDescription(id)))));
            }
        }

        // Also covers a null or empty result.
        if (description == null || description.equals("")) {
            description = ItemTable.getTitle(item, id, world);
        }

        return description;
    }

    // Ids of the category whose value lies in the given fifth of the value range
    int[] filterByBand(int category, int band) {
        Vector numbers = null;
        int[] ids = ItemTable.getIds(category);
        // The first pass finds the smallest and largest current value among the category's ids.
        int minValue = 9999, maxValue = 0;

        for (int i = 0; i < ids.length; i++) {
            int value = getCurrentValue(ids[i]);

            if (value < minValue) {
                minValue = value;
            }

            if (value >= maxValue) {
                maxValue = value;
            }
        }

        // With values from 10 to 60 the width is 10, so band 0 covers 10..20 and band 4 runs from
        // 50 up to the maximum 60. Bounds are inclusive, so a value of 20 lands in both band 0 and
        // band 1. Integer division leaves band 4 any remainder, since its upper bound is always
        // maxValue.
        int bandWidth = (maxValue - minValue) / 5;
        int lower = minValue + band * bandWidth;
        int upper = band == 4 ? maxValue : minValue + ((band + 1) * bandWidth);

        numbers = new Vector();

        for (int i = 0; i < ids.length; i++) {
            int value = getCurrentValue(ids[i]);

            if (value >= lower && value <= upper) {
                // Ids are kept as strings in the Vector and parsed back into ints below.
                numbers.addElement("".concat(String.valueOf(String.valueOf(ids[i]))));
            }
        }

        int[] result = new int[numbers.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt((String) numbers.elementAt(i));
        }

        numbers.removeAllElements();
        numbers = null;

        return result;
    }

    /**
     * Category 1 returns every id of that category and ignores the band; every other category is
     * filtered by price band.
     */
    int[] selectItems(int category, int band) {
        int[] ids = null;

        switch (category) {
            case 1:
                ids = ItemTable.getIds(1);

                break;
            default:
                ids = filterByBand(category, band);
        }

        return ids;
    }

    /**
     * Ids 0 to 22 map to fixed prices; any other id returns 0.
     */
    int getPriceFor(int id) {
        int price = 0;

        switch (id) {
            case 0:
                price = 200;

                break;
            case 1:
                price = 400;

                break;
            case 2:
                price = 700;

                break;
            case 3:
                price = 1000;

                break;
            case 4:
                price = 200;

                break;
            case 5:
                price = 400;

                break;
            case 6:
                price = 700;

                break;
            case 7:
                price = 1000;

                break;
            case 8:
                price = 1000;

                break;
            case 9:
                price = 1000;

                break;
            case 10:
                price = 1000;

                break;
            case 11:
                price = 1300;

                break;
            case 12:
                price = 1200;

                break;
            case 13:
                price = 1500;

                break;
            case 14:
                price = 1500;

                break;
            case 15:
                price = 1500;

                break;
            case 16:
                price = 1000;

                break;
            case 17:
                price = 1000;

                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                price = 800;

                break;
        }

        return price;
    }

    String getDescription(int id) {
        int group = groupOf(id);

        return ItemTable.types[group].findEntry(id).intro;
    }

    int getMaxDurability(int id) {
        int group = groupOf(id);

        return ItemTable.types[group].findEntry(id).useCount;
    }

    /**
     * Resolution order: the group's cached image, then a load from the group's icon path, then the
     * world's shared image from ItemTable.imagePath.
     */
    Image getIcon(int id) {
        int group = groupOf(id);
        Image icon = ItemTable.types[group].image;
        String iconPath = ItemTable.types[group].iconPath;

        if (icon != null) {
            return icon;
        }

        if (iconPath != null && !iconPath.equals("")) {
            // The loaded image is stored on the group, so later calls return it from the first
            // check.
            ItemTable.types[group].image = GraphicsUtil.loadImage(
                    ItemTable.types[group].image, iconPath);

            return ItemTable.types[group].image;
        }

        // Groups without an icon path share one image held on the world rather than on the group.
        world.weaponIconImage = GraphicsUtil.loadImage(world.weaponIconImage,
                ItemTable.imagePath);

        return world.weaponIconImage;
    }

    void prepare(ItemTable item, GameScreen screen) {
    }

    /**
     * The item's slot selects the effect. Any message goes to the screen's log only when one was
     * produced.
     */
    void applyItemEffect(ItemTable item, GameScreen screen, BattleUnit unit) {
        String info = "";

        switch (item.slot) {
            case 0:
                // Integer math truncates first: displayHp 95 gives 95/10=9, times 2 is 18 rather
                // than 19. The result is then clamped to displayHp.
                unit.hp += (unit.displayHp / 10) * 2;

                if (unit.hp > unit.displayHp) {
                    unit.hp = unit.displayHp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u6c14\u8840\u6062\u590d\u4e8620%");

                break;
            case 1:
                unit.hp += (unit.displayHp / 10) * 5;

                if (unit.hp > unit.displayHp) {
                    unit.hp = unit.displayHp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u6c14\u8840\u6062\u590d\u4e8650%");

                break;
            case 2:
                unit.hp += (unit.displayHp / 10) * 7;

                if (unit.hp > unit.displayHp) {
                    unit.hp = unit.displayHp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u6c14\u8840\u6062\u590d\u4e8670%");

                break;
            case 3:
                unit.mp += (unit.displayMp / 10) * 2;

                if (unit.mp > unit.displayMp) {
                    unit.mp = unit.displayMp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u9b54\u6cd5\u6062\u590d20%");

                break;
            case 4:
                unit.mp += (unit.displayMp / 10) * 5;

                if (unit.mp > unit.displayMp) {
                    unit.mp = unit.displayMp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u9b54\u6cd5\u6062\u590d50%");

                break;
            case 5:
                unit.mp += (unit.displayMp / 10) * 7;

                if (unit.mp > unit.displayMp) {
                    unit.mp = unit.displayMp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u9b54\u6cd5\u6062\u590d70%");

                break;
            case 6:
                // Slot 6 fills hp completely and restores mp by the seventy-percent rule.
                unit.hp = unit.displayHp;
                unit.mp += (unit.displayMp / 10) * 7;

                if (unit.mp > unit.displayMp) {
                    unit.mp = unit.displayMp;
                }

                info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u6c14\u8840\u6062\u590d100%\u9b54\u6cd5\u6062\u590d70%");

                break;
            case 7:

                // Slots 7 to 9 reset the ailment type to 0 only when it matches; otherwise info
                // stays empty and nothing is logged.
                if (unit.ailment != null && unit.ailment.type == StatusEffect.TYPE_POISON) {
                    unit.ailment.type = 0;
                    info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u5df2\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001");
                }

                break;
            case 8:

                if (unit.ailment != null && unit.ailment.type == StatusEffect.TYPE_SLEEP) {
                    unit.ailment.type = 0;
                    info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u5df2\u89e3\u9664\u7761\u7720\u72b6\u6001");
                }

                break;
            case 9:

                if (unit.ailment != null && unit.ailment.type == StatusEffect.TYPE_FREEZE) {
                    unit.ailment.type = 0;
                    info = String.valueOf(String.valueOf(screen.describeUnit(unit, true))).concat("\u5df2\u89e3\u9664\u6df7\u6c8c\u72b6\u6001");
                }

                break;
            // Slot 11 only produces a message. Slot 10 and any other slot leave the unit unchanged
            // and log nothing.
            case 11:
                info = "\u94a5\u5319\u65e0\u6cd5\u76f4\u63a5\u4f7f\u7528";
        }

        if (!info.equals("")) {
            screen.addLine(info);
        }
    }

    String getLocalizedName(int id) {
        // The local index is the id minus its group's base: with a limit of 100, id 305 becomes 5.
        return SpriteLayer.getTitle(id - groupOf(id) * ItemTable.limit, world);
    }

    /**
     * Returns the red, green and blue components of the item's record, in that order.
     */
    int[] getColor(int id) {
        int group = groupOf(id);
        int[] stats = new int[3];

        stats[0] = ItemTable.types[group].findEntry(id).red;
        stats[1] = ItemTable.types[group].findEntry(id).green;
        stats[2] = ItemTable.types[group].findEntry(id).blue;

        return stats;
    }

    // Effect of the last attached entry if it has one, otherwise a copy of the item's own effect
    StatusEffect getBonusEffect(ItemTable item, int id) {
        if (item != null) {
            int count = item.entries.size();
            StatusEffect effect = null;

            // Each pass overwrites effect, so only the last entry counts; if that entry yields
            // null, the base effect is used even when an earlier entry had one.
            for (int i = 0; i < count; i++) {
                ItemTable entry = (ItemTable) item.entries.elementAt(i);
                effect = ItemTable.getBonusEffect(entry, entry.slot, world);
            }

            if (effect != null) {
                return effect;
            }
        }

        int group = groupOf(id);
        StatusEffect baseEffect = ItemTable.types[group].findEntry(id).magicRef;

        if (baseEffect == null) {
            return null;
        }

        // The fresh copy carries type, turns, percent and successRate, so changes to the returned
        // object leave the table's magicRef untouched.
        StatusEffect copy = new StatusEffect();

        copy.type = baseEffect.type;
        copy.turns = baseEffect.turns;
        copy.percent = baseEffect.percent;
        copy.successRate = baseEffect.successRate;

        return copy;
    }

    String getTitle(ItemTable item, int id) {
        int group = groupOf(id);

        String title = ItemTable.types[group].findEntry(id).name;

        // Appends '+' and the number of attached entries, e.g. a name with two entries becomes
        // name+'+2'.
        if (item != null && item.entries.size() > 0) {
            title = String.valueOf(String.valueOf(title)).concat("+".concat(String.valueOf(String.valueOf(item.entries.size()))));
        }

        return title;
    }

    int getGroupIconFrame(int group) {
        return ItemTable.types[group].iconFrame;
    }

    int getScore(ItemTable item, int id) {
        int[] bonuses = getBonuses(item, id);
        // Attribute 0 counts at one tenth and the rest in full. For bonuses {50, 3, 0, 2, 0, 0, 0}
        // the score is 5+3+2=10, times onePrice.
        int score = bonuses[0] / 10;

        for (int i = 0; i < bonuses.length; i++) {
            if (i == 0) {
                continue;
            }

            score += bonuses[i];
        }

        return score * ItemTable.onePrice;
    }

    int getWorth(int id) {
        int[] base = getBonuses(null, id);
        int price = 0;

        // The multiplication happens before the division by 5: base[0]=23 with onePrice 10 gives
        // 230/5=46.
        price += (base[0] * ItemTable.onePrice) / 5;
        price += (base[1] * ItemTable.onePrice) / 5;
        price += (base[2] * ItemTable.onePrice);
        price += (base[4] * ItemTable.onePrice);
        price += (base[5] * ItemTable.onePrice);
        price += (base[3] * ItemTable.onePrice);
        price += (base[6] * ItemTable.onePrice);
        price += (getForgeLimit(id) * 2 * ItemTable.onePrice);

        // An item with any effect, attached or base, adds a flat 40 times onePrice.
        if (getBonusEffect(null, id) != null) {
            price += (40 * ItemTable.onePrice);
        }

        return price;
    }

    // Stored price, or the computed worth when none is stored
    int getCurrentValue(int id) {
        int group = groupOf(id);
        int price = 0;

        // Equipment falls back to getWorth whenever its stored price is 0. Other items fall back
        // only when they are stones, so a non-stone with no stored price returns 0.
        if (ItemTable.types[group].equipment) {
            price = ItemTable.types[group].findEntry(id).price;

            if (price == 0) {
                price = getWorth(id);
            }
        } else {
            price = ItemTable.types[group].findEntry(id).price;

            if (price == 0 && ItemTable.types[group].findEntry(id).stone) {
                price = getWorth(id);
            }
        }

        return price;
    }
}
