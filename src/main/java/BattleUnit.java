/*
 * Models one combatant: its base and current stats, equipment, up to six learned skills, one
 * ailment and one buff. It also runs a per-frame state machine keyed on actionState (0 idle, 1
 * attack, 2 hit, 3 fallen, 4 swap in, 5 guard, 6 cast, 7 swap out, 9 escape). A start method sets
 * the state and timers, updateUnit advances it each frame until resetAction returns it to 0, and
 * drawUnit paints what the state shows. recalcStats rebuilds current stats from the maximums plus
 * equipment, buff and advisor bonuses. loadMonsterTable must fill the static monster table before
 * any kind lookup, and the static attack phase is shared by every unit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 战斗单位：表示战斗中的一个角色，可以移动、攻击、被击、倒地等 */
public class BattleUnit {

    /**
     * Indexed by monster kind in file order. It stays null until loadMonsterTable fills it, so
     * monsterRace, monsterName, monsterDrops, favoredWeapon and releaseMonsterImages throw a
     * NullPointerException before that.
     */
    static MapData[] monsterTable = null;
    public static final int ROLE_COUNT_A = 187;
    public static final int ROLE_COUNT_B = 145;
    public static int baseSpeed = 40;
    public static final int TEAM_PLAYER = 0;
    public static final int TEAM_ENEMY = 1;
    public static final int TEAM_NEUTRAL = 2;
    public static final int TEAM_ALLY = 3;
    public static final int MAX_GAUGE = 100;
    public static final int ACTION_LIMIT = 8;
    public static final int STATE_IDLE = 6;
    public static final int ELEMENT_NONE = 0;
    public static final int ELEMENT_FIRE = 1;
    public static final int ELEMENT_WATER = 2;
    public static final int ELEMENT_WIND = 3;
    public static final int ELEMENT_EARTH = 4;
    public static final int ELEMENT_LIGHT = 5;
    public static final int ELEMENT_DARK = 6;
    public static final int ELEMENT_ICE = 7;
    public static final int ELEMENT_POISON = 8;
    public static final int ELEMENT_MAX = 9;
    int pendingHits = 0;

    static final int[][] GRID_LAYOUT = {
            {
                    0, 0, 8, 14
            }, {
            8, 0, 25, 14
    }, {
            33, 0, 23, 8
    }
    };

    int screenX;
    int screenY;
    int frameWidth;
    int frameHeight;
    String nameText = "";
    /**
     * Per-target effects for the current cast. updateCast reads entry i for
     * battle.skillTargets[i], so this array must be at least as long as the target array.
     */
    StatusEffect skills[]; // 当前法术组合
    /**
     * Set when an attack or cast finishes, and cleared here by a completed swap-in. While it is
     * set, drawIdle draws the battle background image over the idle sprite.
     */
    boolean acted = false; // 本回合已行动
    boolean flipped = false;
    GameScreen battle;
    int kind;
    int hp;
    int maxHp;
    /**
     * Live HP ceiling. takeDamage and self-heals clamp hp to it. applyBaseStats resets it to the
     * bare maxHp, and equipment and advisor bonuses then raise it.
     */
    int displayHp;
    int attack;
    int maxAttack;
    int defense;
    int maxDefense;
    int magic;
    int maxMagic;
    int speed;
    int maxSpeed;
    int critRate; // 暴击率
    int maxCritRate;
    int mp;
    /**
     * Live MP ceiling, mirroring displayHp: applyBaseStats resets it to maxMp, and equipment and
     * advisor bonuses raise it.
     */
    int displayMp;
    int maxMp;
    /**
     * 0 idle, 1 attack, 2 hit, 3 fallen, 4 swap in, 5 guard, 6 cast, 7 swap out, 8 swap-out
     * finished, 9 escape. updateUnit and drawUnit dispatch on this value, and states 0 and 8 have
     * no per-frame update.
     */
    int actionState;
    /**
     * Frame countdown for states 2, 5 and 9, started at 20. updateHit applies pendingDelta when it
     * reaches 0.
     */
    int stateTimer = 0;
    /**
     * Fall progress in steps of 2 up to 8. fallDelay counts the frames until the next step and
     * also drives the blinking in drawFallen.
     */
    int fallCount = 0;
    int fallDelay = 0;
    /**
     * Negative values are damage. This is also the floating number drawUnit shows, and 0 is shown
     * as the miss text.
     */
    int pendingDelta = 0; // 待处理HP变化量
    /**
     * Stored by startMove and handed to the target through applyStatus on every fourth tick of
     * attack phase 3, and again when the attack animation ends. Negative means damage.
     */
    int attackDamage = 0;
    /**
     * Counts up each frame in updateHit. drawHit shows the impact overlay only while it is below
     * 10.
     */
    int hitStep = 0; // 受击步骤（0-15）
    /**
     * Set to 20 by startCast and decremented only while the cast animation is timed. drawCasting
     * shows the cursor clips while it is above 8, and -1 marks it finished.
     */
    int effectTimer = 0;
    /**
     * Post-effect countdown from 10. updateCast keeps applying target effects each frame while the
     * animation is idle, and ends the cast when this reaches 0.
     */
    int skillTimer = 0;
    /**
     * Cast animation owned by this unit from startCast until updateCast releases it and sets it
     * back to null.
     */
    SpriteLayer currentAnim = null;
    int level = 0; // 等级
    int exp = 0;
    int nextExp = 0; // 升级所需经验
    /**
     * Six rows of {skillId, level, third value}. An id of -1 marks an empty row, and removeSkill
     * keeps the filled rows packed at the front.
     */
    int learnedSkills[][] = new int[6][3];
    boolean alive = true; // 是否存活
    ItemTable equipped; // 武器
    /**
     * Same length as equipIds. Null entries are skipped by recalcStats, rollResist and
     * applyStatus.
     */
    ItemTable equipments[]; // 装备列表
    int equipIds[]; // 装备ID
    /**
     * -1 means no number is showing. setPendingDelta starts it at 20, updateUnit counts it down,
     * and drawUnit draws the number while it is above 0.
     */
    int flashTimer = -1; // 数字显示计时
    int skillCount = 0;
    int comboCount = 0;
    /**
     * The swap updates slide a unit with side -1 through frontOffsets and a unit with any other
     * value through backOffsets.
     */
    int side = 0; // -1 己方 / 1 敌方
    int shakeTimer = 0;
    int lastDamage = 0;
    boolean stunned = false;
    /**
     * Action and frame of the unit's own sprite. The update methods advance animFrame and reset
     * both to 0 when an action's frames run out.
     */
    int animAction = 0; // 动画序号
    int animFrame = 0; // 动画帧
    /**
     * Holds one ailment at a time: a new one replaces the old, and applyStatus clears a sleep when
     * the unit is hit.
     */
    StatusEffect ailment = null; // 异常状态（睡眠/中毒/冰冻/燃烧等）
    /**
     * Holds one buff or debuff (types 15 to 25) at a time. applyItemBonus applies its percent
     * during recalcStats.
     */
    StatusEffect buffEffect = null; // 属性增减效果
    boolean[] reserved = new boolean[2];
    boolean reviveFlag = false;
    int buffCount = 0;
    int spare = 0;
    int pressureFactor = 0;
    /**
     * Critical flag from startMove. It is forwarded to applyStatus, which stores it in
     * battle.criticalPending until updateHit clears it.
     */
    boolean critical = false;
    /**
     * Static, so every unit shares one attack phase. Each startMove resets it to 0, restarting the
     * sequence for whichever unit is attacking.
     */
    static int phaseIndex = 0; // 动画阶段
    static int phaseTimer = 0; // 阶段计时

    /**
     * Values 1 to 4 map to the four race names. Any other value, including 0, falls back to the
     * same text as 1.
     */
    public static String raceName(int race) {
        switch (race) {
            case 1:
                return "人众";
            case 2:
                return "鬼众";
            case 3:
                return "兽众";
            case 4:
                return "神众";
        }
        return "人众";
    }

    /** 获取怪物动画资源 */
    static Animation monsterRef(int kind, GameScreen game) {
        // Each call builds a new MonsterImageTable and asks it for this kind's animation.
        // Per-frame callers such as updateAttack, updateCast and updateSwapOut repeat this lookup
        // every frame.
        return new MonsterImageTable(game).getImage(kind);
    }

    /** 查找装备ID索引 */
    static int indexOfEquip(BattleUnit unit, int itemId) {
        // Linear scan that returns the first slot whose id matches, or -1 when the id is not in
        // equipIds.
        for (int slot = 0; slot < unit.equipIds.length; slot++) {
            if (unit.equipIds[slot] == itemId) {
                return slot;
            }
        }
        return -1;
    }

    static void initStats(BattleUnit unit, int targetLevel) {
        // The constructor must have run first, because kind, battle and the starting level 1 come
        // from it.
        int[] stats = loadStats(unit.kind, unit.battle);
        // Each offset uses GraphicsUtil.nextRandom with the bound shown on its line. The index
        // order hp, mp, attack, crit, magic, speed, defense matches levelUp and applyEquip.
        unit.maxHp = stats[0] + GraphicsUtil.nextRandom(GameScreen.random, 20); // HP随机偏移
        unit.maxMp = stats[1] + GraphicsUtil.nextRandom(GameScreen.random, 20); // MP随机偏移
        unit.maxAttack = stats[2] + GraphicsUtil.nextRandom(GameScreen.random, 8); // 攻击随机偏移
        unit.maxCritRate = stats[3] + GraphicsUtil.nextRandom(GameScreen.random, 8); // 暴击随机偏移
        unit.maxMagic = stats[4] + GraphicsUtil.nextRandom(GameScreen.random, 5); // 法攻随机偏移
        unit.maxSpeed = stats[5] + GraphicsUtil.nextRandom(GameScreen.random, 6); // 速度随机偏移
        unit.maxDefense = stats[6] + GraphicsUtil.nextRandom(GameScreen.random, 5); // 防御随机偏移
        // A freshly built unit has hp and mp of 0, so applyBaseStats fills both to the new
        // maximums here.
        applyBaseStats(unit); // 设置当前=最大
        // Level starts at 1, so a target of 1 or less adds nothing. A target of 5 runs levelUp
        // four times, and each of those calls may skip its stat growth.
        while (unit.level < targetLevel) {
            levelUp(unit, false); // 模拟逐级提升属性
        }
    }

    /**
     * Clears the weapon, sizes both equipment arrays to the sellable item list and copies the ids
     * in. Every equipments slot starts null.
     */
    static void resetEquips(BattleUnit unit) {
        unit.equipped = null;
        int[] itemIds = ItemTable.getSellableIds();
        unit.equipIds = new int[itemIds.length];
        unit.equipments = new ItemTable[itemIds.length];
        for (int slot = 0; slot < itemIds.length; slot++) {
            unit.equipIds[slot] = itemIds[slot];
        }
    }

    /** 初始化单位（创建角色/怪物） */
    public BattleUnit(GameScreen game, int type) {
        // Resets combat flags and equipment first. The stats stay 0 here and are filled later by
        // initStats.
        reviveFlag = false;
        lastDamage = 0;
        skillCount = 0;
        comboCount = 0;
        for (int slot = 0; slot < reserved.length; slot++) {
            reserved[slot] = false;
        }
        stunned = false;
        resetEquips(this);
        battle = game;
        kind = type;
        flipped = false;
        // level must be set before the expToLevelUp call below, which receives it.
        level = 1; // 初始等级=1
        // Only the id column is marked empty; the level and third columns keep their default 0.
        for (int slot2 = 0; slot2 < learnedSkills.length; slot2++) {
            learnedSkills[slot2][0] = -1;
        }
        alive = true;
        exp = 0;
        nextExp = game.expToLevelUp(this, level); // 升级所需经验
    }

    /**
     * Stores the number to float over the unit. The 20-frame timer restarts only after the
     * previous number has run out (timer below 0). A second change arriving mid-display therefore
     * swaps the shown value without extending the float.
     */
    static void setPendingDelta(BattleUnit unit, int delta) {
        unit.pendingDelta = delta;
        if (unit.flashTimer < 0) {
            unit.flashTimer = 20; // 数字显示20帧
        }
    }

    static int[][] loadGrowth(int kind, GameScreen game) {
        return new MonsterImageTable(game).getGrowth(kind);
    }

    /** 主角在第10/20/30/40级学会新特技 */
    public static void learnLevelSkills(BattleUnit unit) {
        // Only the exact levels 10, 20, 30 and 40, and only kinds 0, 1, 4, 5 and 6, grant a skill.
        // For example, kind 1 reaching level 20 gets skill 17 at level 1. addSkill does nothing
        // when the skill is known or all six rows are full, and a skipped milestone is not
        // retried.
        switch (unit.level) {
            case 10:
                switch (unit.kind) {
                    case 0:
                        addSkill(unit, 10, 1);
                        return;
                    case 1:
                        addSkill(unit, 16, 1);
                        return;
                    case 4:
                        addSkill(unit, 15, 1);
                        return;
                    case 5:
                        addSkill(unit, 5, 1);
                        return;
                    case 6:
                        addSkill(unit, 14, 1);
                        return;
                    default:
                        return;
                }
            case 20:
                switch (unit.kind) {
                    case 0:
                        addSkill(unit, 3, 1);
                        return;
                    case 1:
                        addSkill(unit, 17, 1);
                        return;
                    case 4:
                        addSkill(unit, 5, 1);
                        return;
                    case 5:
                        addSkill(unit, 8, 1);
                        return;
                    case 6:
                        addSkill(unit, 10, 1);
                        return;
                    default:
                        return;
                }
            case 30:
                switch (unit.kind) {
                    case 0:
                        addSkill(unit, 11, 1);
                        return;
                    case 1:
                        addSkill(unit, 10, 1);
                        return;
                    case 4:
                        addSkill(unit, 12, 1);
                        return;
                    case 5:
                        addSkill(unit, 9, 1);
                        return;
                    case 6:
                        addSkill(unit, 15, 1);
                        return;
                    default:
                        return;
                }
            case 40:
                switch (unit.kind) {
                    case 0:
                        addSkill(unit, 6, 1);
                        return;
                    case 1:
                        addSkill(unit, 11, 1);
                        return;
                    case 4:
                        addSkill(unit, 13, 1);
                        return;
                    case 5:
                        addSkill(unit, 12, 1);
                        return;
                    case 6:
                        addSkill(unit, 9, 1);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /** 升一级，并按成长表随机提升属性 */
    static void levelUp(BattleUnit unit, boolean force) {
        // Incremented first so that learnLevelSkills and expToLevelUp see the new level.
        unit.level++;
        int i = unit.kind;
        if (i == 0 || i == 1 || i == 4 || i == 5 || i == 6) {
            learnLevelSkills(unit); // 主角成长
        }
        // Carries leftover experience into the new level: exp 130 with nextExp 100 leaves 30. A
        // shortfall is clamped to 0 instead of going negative.
        unit.exp -= unit.nextExp;
        if (unit.exp < 0) {
            unit.exp = 0;
        }
        unit.nextExp = unit.battle.expToLevelUp(unit, unit.level);
        // Unless forced, the level is gained with no stat growth whenever this roll returns 0.
        // initStats always passes false.
        if (!force && GraphicsUtil.nextRandom(GameScreen.random, 9) == 0) {
            return;
        }
        // Growth rows are {amount, chance}, indexed hp, mp, attack, crit, magic, speed, defense.
        // Rows past index 6 fall to the default case and change nothing.
        int[][] growth = loadGrowth(unit.kind, unit.battle);
        for (int i2 = 0; i2 < growth.length; i2++) {
            int[] entry = growth[i2];
            // A row grows when nextRandom(random, 100) is at most its chance.
            if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= entry[1]) {
                // The gain is half the amount plus a random part bounded by the other half. An
                // amount of 10 gives 5 + nextRandom(random, 5).
                int nextRandom = 0 + entry[0] / 2 + GraphicsUtil.nextRandom(GameScreen.random, entry[0] / 2);
                switch (i2) {
                    case 0:
                        // HP raises current, ceiling and maximum together, so the gap between hp
                        // and displayHp is kept. The MP case below does the same.
                        unit.hp += nextRandom;
                        unit.displayHp += nextRandom;
                        unit.maxHp += nextRandom;
                        break;
                    case 1:
                        unit.mp += nextRandom;
                        unit.displayMp += nextRandom;
                        unit.maxMp += nextRandom;
                        break;
                    case 2:
                        unit.attack += nextRandom;
                        unit.maxAttack += nextRandom;
                        break;
                    case 3:
                        unit.critRate += nextRandom;
                        unit.maxCritRate += nextRandom;
                        break;
                    case 4:
                        unit.magic += nextRandom;
                        unit.maxMagic += nextRandom;
                        break;
                    case 5:
                        unit.speed += nextRandom;
                        unit.maxSpeed += nextRandom;
                        break;
                    case 6:
                        unit.defense += nextRandom;
                        unit.maxDefense += nextRandom;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static int monsterRace(int kind, GameScreen game) {
        // Returns the weaponType field of the loaded entry, which holds the value parsed from
        // @useWID.
        return monsterTable[kind].weaponType;
    }

    /** 判断是否已学会某特技 */
    static boolean hasSkill(BattleUnit unit, int skillId) {
        // Compares against the id column only. Because empty rows hold -1, asking for -1 returns
        // true whenever any row is empty.
        for (int slot = 0; slot < unit.learnedSkills.length; slot++) {
            if (skillId == unit.learnedSkills[slot][0]) {
                return true;
            }
        }
        return false;
    }

    /** 学会特技（最多6个） */
    static boolean addSkill(BattleUnit unit, int skillId,
                               int skillLevel) {
        // Refuses when six skills are already counted or the id is already learned. Otherwise it
        // fills the first empty row and leaves that row's third column unchanged.
        if (unit.skillCount < 6 && !hasSkill(unit, skillId)) {
            for (int slot = 0; slot < unit.learnedSkills.length; slot++) {
                if (unit.learnedSkills[slot][0] == -1) {
                    unit.learnedSkills[slot][0] = skillId;
                    unit.learnedSkills[slot][1] = skillLevel;
                    unit.skillCount++;
                    return true;
                }
            }
            // Reached only when skillCount is under 6 but no row holds -1, meaning the count and
            // the rows disagree.
            return false;
        }
        return false;
    }

    /** 移除特技并压缩列表 */
    static void removeSkill(BattleUnit unit, int skillId) {
        // Clears only the first row with this id; when none matches, nothing changes.
        boolean updated = false;
        int slot = 0;
        while (true) {
            if (slot >= unit.learnedSkills.length) {
                break;
            } else if (skillId == unit.learnedSkills[slot][0]) {
                unit.learnedSkills[slot][0] = -1;
                unit.learnedSkills[slot][1] = 0;
                unit.learnedSkills[slot][2] = 0;
                updated = true;
                break;
            } else {
                slot++;
            }
        }
        // Compacts by collecting the surviving row arrays in order and writing them back to the
        // front. Ids {3, 7, 9, -1, -1, -1} with 7 removed become {3, 9, -1, -1, -1, -1}.
        if (updated) {
            Vector items = new Vector();
            for (int index = 0; index < unit.learnedSkills.length; index++) {
                if (unit.learnedSkills[index][0] != -1) {
                    items
                            .addElement(unit.learnedSkills[index]);
                }
            }
            int count = items.size();
            for (int index = 0; index < count; index++) {
                unit.learnedSkills[index] = (int[]) items.elementAt(index);
            }
            // 剩余槽位重新置空，避免与前面的槽位共用同一数组
            for (int index = count; index < unit.learnedSkills.length; index++) {
                unit.learnedSkills[index] = new int[3];
                unit.learnedSkills[index][0] = -1;
            }
            // Recounted from the survivors so that skillCount matches the packed rows.
            unit.skillCount = items.size();
        }
    }

    static void startCast(BattleUnit unit, int index, StatusEffect[] skills, int variant,
                            BattleUnit[] units) {
        unit.currentAnim = null;
        // setupCells receives 1 when the caster is battle.ownUnit and -1 otherwise, together with
        // the target units.
        unit.currentAnim = new SpriteLayer(unit.battle, index, variant);
        unit.currentAnim.setupCells(unit == unit.battle.ownUnit ? 1 : -1, units);
        // State 6 hands per-frame control to updateCast. effectTimer 20 drives the cursor overlay
        // in drawCasting, and skillTimer 10 is the delay between the end of the animation and the
        // end of the cast.
        unit.actionState = 6;
        unit.effectTimer = 20;
        unit.skillTimer = 10;
        unit.skills = skills; // 设置法术组合
        unit.pendingDelta = 0;
        unit.animAction = 0;
        unit.animFrame = 0;
    }

    static void startSwapIn(BattleUnit unit, int side) {
        // State 4 slides the unit in: updateSwapIn moves its row offset toward 0, then returns the
        // unit to idle with acted cleared. Setting flashTimer to -1 hides any floating number
        // during the slide.
        unit.side = side; // -1 己方 / 1 敌方
        unit.flashTimer = -1;
        unit.actionState = 4;
    }

    static void startSwapOut(BattleUnit unit, int side) {
        // State 7 slides the unit out until updateSwapOut switches it to state 8, which neither
        // updates nor draws.
        unit.side = side;
        unit.flashTimer = -1;
        unit.actionState = 7;
    }

    static void resetAction(BattleUnit unit) {
        // Returns the unit to idle and leaves acted, stats and effects untouched, so the caller
        // decides whether the turn counts as used.
        unit.flashTimer = -1;
        unit.effectTimer = 0;
        unit.actionState = 0; // 状态=空闲
        unit.animAction = 0;
        unit.animFrame = 0;
    }

    static void startMove(BattleUnit unit, int damage, boolean critical,
                          int side) {
        // The phase counters are static, so starting any attack restarts the shared sequence at
        // phase 0.
        phaseIndex = 0;
        phaseTimer = 0;
        unit.critical = critical;
        unit.flashTimer = -1;
        unit.actionState = 1;
        unit.side = side;
        unit.shakeTimer = 0;
        unit.attackDamage = damage;
        // When the stored amount is damage (negative) and useItemOnce returns true for the weapon,
        // the weapon's whole group is unequipped before the attack plays.
        if (unit.attackDamage < 0 && unit.equipped != null
                && unit.battle.useItemOnce(unit.equipped)) {
            unit.battle.unequipItem(unit,
                    ItemTable.getGroup(unit.equipped.slot, unit.battle));
        }
        unit.animAction = 0;
        unit.animFrame = 0;
    }

    static void startEscape(BattleUnit unit) {
        // Escape reuses the hit countdown: state 9 runs updateHit and is drawn without jitter.
        // When battle.ownUnit is battle.lastActor, the state is left unchanged and only the timer
        // is set.
        unit.flashTimer = -1;
        unit.stateTimer = 20; // 计时20帧
        if (unit.battle.ownUnit != unit.battle.lastActor) {
            unit.actionState = 9;
        }
    }

    static void startGuard(BattleUnit unit) {
        // Guarding wakes a sleeping unit. State 5 runs through updateHit, so after 20 frames any
        // pendingDelta is applied and the unit returns to idle.
        if (unit.ailment != null && unit.ailment.type == StatusEffect.TYPE_SLEEP) {
            unit.ailment = null; // 清除睡眠
        }
        unit.flashTimer = -1;
        unit.actionState = 5;
        unit.stateTimer = 20; // 计时20帧
    }

    /** 按目标装备的特殊效果掷骰，判定是否抵抗该类效果 */
    static boolean rollResist(BattleUnit attacker,
                                 BattleUnit target, int effectType) {
        // Adds up the successRate of each bonus effect of the requested type on the weapon and on
        // every worn item. Items with 40 and 70 give 110, which is then capped to 98.
        int total = 0;
        if (target.equipped != null) {
            StatusEffect eff = ItemTable.getBonusEffect(target.equipped, target.equipped.slot,
                    attacker.battle);
            if (eff != null && eff.type == effectType) {
                total += ItemTable.getBonusEffect(
                        target.equipped, target.equipped.slot, attacker.battle).successRate;
            }
        }
        for (int slot = 0; slot < target.equipments.length; slot++) {
            if (target.equipments[slot] != null) {
                StatusEffect eff = ItemTable.getBonusEffect(
                        target.equipments[slot], target.equipments[slot].slot, attacker.battle);
                if (eff != null && eff.type == effectType) {
                    total += ItemTable.getBonusEffect(target.equipments[slot],
                            target.equipments[slot].slot, attacker.battle).successRate;
                }
            }
        }
        // The unit resists when nextRandom(random, 100) is at most the total. With no matching
        // effect the result is always false.
        int roll = GraphicsUtil.nextRandom(GameScreen.random, 100);
        if (total > 0) {
            // Totals of 100 or more drop to 98, so the roll can still fail; a total of 99 is not
            // reduced.
            if (total >= 100) {
                total = 98; // 最高98%
            }
            if (roll <= total) {
                return true;
            }
        }
        return false;
    }

    /** 是否可以施加状态（检查是否能免疫） */
    static boolean canApplyStatus(BattleUnit attacker,
                                  BattleUnit target, StatusEffect eff) {
        // Maps each ailment type to the matching resist type on equipment: 2 sleep, 3 poison, 4
        // freeze, 5 fire. Any other type, including 6, is never resisted here. The attacker is
        // used only for its battle.
        switch (eff.type) {
            case 2: // 睡眠
                if (rollResist(attacker, target, StatusEffect.TYPE_RESIST_SLEEP)) {
                    return false;
                }
                return true;
            case 3: // 中毒
                if (rollResist(attacker, target, StatusEffect.TYPE_RESIST_POISON)) {
                    return false;
                }
                return true;
            case 4: // 冰冻
                if (rollResist(attacker, target, StatusEffect.TYPE_RESIST_FREEZE)) {
                    return false;
                }
                return true;
            case 5: // 燃烧
                if (rollResist(attacker, target, StatusEffect.TYPE_RESIST_FIRE)) {
                    return false;
                }
                return true;
            default:
                return true; // 其他状态不检查免疫
        }
    }

    /**
     * Starts the hit state on the target: an optional ailment, a 20-frame hit timer, and the HP
     * change that updateHit applies when the timer ends. Each call restarts the timer and
     * overwrites the pending change, so only the last value set within 20 frames reaches
     * takeDamage.
     */
    static void applyStatus(BattleUnit target, int delta, StatusEffect eff, boolean critical) {
        // Shared flag on the battle; updateHit clears it when the damage lands.
        target.battle.criticalPending = critical;
        if (target.ailment != null && target.ailment.type == StatusEffect.TYPE_SLEEP) {
            target.ailment = null; // 受击时解除睡眠
        }
        if (eff != null && canApplyStatus(target, target, eff)) {
            // Compares by object, so reapplying the same effect instance adds no message but still
            // recalculates the stats.
            if (target.ailment != eff) {
                GameScreen.queueText(String.valueOf(String.valueOf(new StringBuffer("")
                        .append(target.battle.describeUnit(target, true)).append(StatusEffect.describeEffectShort(eff)))), null);
            }
            target.ailment = eff; // 设置状态
            recalcStats(target); // 重新计算属性
        }
        target.actionState = 2; // 状态=受击
        target.stateTimer = 20; // 计时20帧
        target.hitStep = 0;
        target.pendingDelta = delta;
        setPendingDelta(target, target.pendingDelta);
        // Only damage triggers the per-item check. Each worn item for which useItemOnce returns
        // true has its group unequipped.
        if (delta < 0) {
            for (int i = 0; i < target.equipments.length; i++) {
                if (target.equipments[i] != null && target.battle.useItemOnce(target.equipments[i])) {
                    target.battle.unequipItem(target, ItemTable.getGroup(target.equipments[i].slot, target.battle));
                }
            }
        }
    }

    static boolean isAfflictable(BattleUnit unit, int ailmentType) {
        // Each ailment type (2 sleep, 4 freeze, 5 fire, 3 poison) has two immunity skills. The
        // first works on a roll below 30 out of 100 and the second works every time. A failed roll
        // on the first still falls through to the second, and each immunity is logged through
        // battle.addLine.
        if (ailmentType == 2) {
            if (hasSkill(unit, 54) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 30) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 精神炯炯 免役睡眠"));
                return false;
            } else if (hasSkill(unit, 55)) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 心静神明 免役睡眠"));
                return false;
            }
        }
        if (ailmentType == 4) {
            if (hasSkill(unit, 50) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 30) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 火烈之身 免役冰冻"));
                return false;
            } else if (hasSkill(unit, 51)) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 破茧化仙 免役冰冻"));
                return false;
            }
        }
        if (ailmentType == 5) {
            if (hasSkill(unit, 52) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 30) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 水龙护体 免役燃烧"));
                return false;
            } else if (hasSkill(unit, 53)) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 幻火成云 免役燃烧"));
                return false;
            }
        }
        if (ailmentType == 3) {
            if (hasSkill(unit, 48) && GraphicsUtil.nextRandom(GameScreen.random, 100) < 30) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 百毒不侵 免役中毒"));
                return false;
            } else if (hasSkill(unit, 49)) {
                unit.battle.addLine(String.valueOf(String.valueOf(unit.battle.describeUnit(unit, true))).concat("使用 万毒散尽 免役中毒"));
                return false;
            }
        }
        return true;
    }

    static void die(BattleUnit unit) {
        // State 3 starts the fall sequence from zero. When reached through updateHit, alive is
        // already false.
        unit.flashTimer = -1;
        unit.actionState = 3; // 倒地状态
        unit.fallDelay = 0;
        unit.fallCount = 0;
        unit.battle.addLine(String.valueOf(String.valueOf(new StringBuffer("")
                .append(unit.battle.describeUnit(unit, true)).append(" 已经阵亡"))));
    }

    /** 执行释法效果（治疗/状态/解除状态等） */
    static void updateCast(BattleUnit unit) {
        // While the layer is in its timed phase, the caster plays its own action once, then
        // start() moves the layer on. effectTimer counts down alongside for the cursor overlay.
        if (unit.currentAnim.state == SpriteLayer.MODE_TIMED) {
            unit.effectTimer--;
            if (unit.effectTimer < 0) {
                unit.effectTimer = -1;
            }
            // Multi-frame actions advance every 3rd global frame and single-frame ones every 15th,
            // so a one-frame action holds for 15 frames before the effect starts.
            if (Animation.getFrameCount(monsterRef(unit.kind, unit.battle),
                    unit.animAction) > 1) {
                if (GameScreen.frameCounter % 3 == 0) {
                    unit.animFrame++; // 多帧动画加速播放
                }
            } else if (GameScreen.frameCounter % 15 == 0) {
                unit.animFrame++; // 单帧慢速播放
            }
            if (unit.animFrame >= Animation.getFrameCount(
                    monsterRef(unit.kind, unit.battle), unit.animAction)) {
                unit.animAction = 0;
                unit.animFrame = 0;
                unit.effectTimer = -1;
                unit.currentAnim.start(); // 开始施法动画
            }
        }
        unit.currentAnim.tick();
        // Once the layer is idle, effects are applied to battle.skillTargets on each frame until
        // skillTimer runs out, which takes up to 10 frames. The checks below keep most effects
        // from repeating.
        if (unit.currentAnim.state == SpriteLayer.MODE_IDLE) {
            for (int slot = 0; slot < unit.battle.skillTargets.length; slot++) {
                // Any nonzero hpChange floats over its target. In this method only the caster's
                // own hp is actually changed.
                if (unit.skills[slot].hpChange != 0) {
                    setPendingDelta(unit.battle.skillTargets[slot],
                            unit.skills[slot].hpChange);
                }
                switch (unit.skills[slot].type) {
                    case 1:
                        // When the caster heals itself, hp is raised and clamped to displayHp.
                        // hpChange is then zeroed, so later frames neither heal again nor float
                        // the number again.
                        if (unit.battle.skillTargets != null
                                && unit.battle.skillTargets[slot] == unit) {
                            unit.hp += unit.skills[slot].hpChange;
                            if (unit.hp > unit.displayHp) {
                                unit.hp = unit.displayHp;
                            }
                            unit.skills[slot].hpChange = 0;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Ailments 2 to 6 land only if the effect has takesEffect, equipment does
                        // not resist it, and the target does not already hold this exact object.
                        // The identity check stops a repeat message on the following frames.
                        if (unit.skills[slot].takesEffect
                                && canApplyStatus(unit,
                                unit.battle.skillTargets[slot],
                                unit.skills[slot])
                                && unit.battle.skillTargets[slot].ailment != unit.skills[slot]) {
                            GameScreen.queueText(
                                    String.valueOf(String.valueOf(new StringBuffer("").append(
                                            unit.battle.describeUnit(
                                                    unit.battle.skillTargets[slot], true)).append(
                                            StatusEffect.describeEffectShort(
                                                    unit.skills[slot])))), null);
                            unit.battle.skillTargets[slot].ailment = unit.skills[slot];
                            recalcStats(unit.battle.skillTargets[slot]);
                            break;
                        }
                        break;
                    case 7:
                        // Types 7 to 10 each remove one ailment type from the target (sleep,
                        // poison, freeze, fire) and report it. Any other ailment is left in place.
                        if (unit.battle.skillTargets[slot].ailment != null
                                && unit.battle.skillTargets[slot].ailment.type == StatusEffect.TYPE_SLEEP) {
                            unit.battle.skillTargets[slot].ailment = null;
                            GameScreen.queueText(
                                    String.valueOf(String.valueOf(new StringBuffer("解除")
                                            .append(unit.battle.describeUnit(
                                                    unit.battle.skillTargets[slot], true)).append(
                                                    "的睡眠状态"))), null);
                            recalcStats(unit);
                            break;
                        }
                        break;
                    case 8:
                        if (unit.battle.skillTargets[slot].ailment != null
                                && unit.battle.skillTargets[slot].ailment.type == StatusEffect.TYPE_POISON) {
                            unit.battle.skillTargets[slot].ailment = null;
                            GameScreen.queueText(
                                    String.valueOf(String.valueOf(new StringBuffer("解除")
                                            .append(unit.battle.describeUnit(
                                                    unit.battle.skillTargets[slot], true)).append(
                                                    "的中毒状态"))), null);
                            recalcStats(unit);
                            break;
                        }
                        break;
                    case 9:
                        if (unit.battle.skillTargets[slot].ailment != null
                                && unit.battle.skillTargets[slot].ailment.type == StatusEffect.TYPE_FREEZE) {
                            unit.battle.skillTargets[slot].ailment = null;
                            GameScreen.queueText(
                                    String.valueOf(String.valueOf(new StringBuffer("解除")
                                            .append(unit.battle.describeUnit(
                                                    unit.battle.skillTargets[slot], true)).append(
                                                    "的冰冻状态"))), null);
                            recalcStats(unit);
                            break;
                        }
                        break;
                    case 10:
                        if (unit.battle.skillTargets[slot].ailment != null
                                && unit.battle.skillTargets[slot].ailment.type == StatusEffect.TYPE_FIRE) {
                            unit.battle.skillTargets[slot].ailment = null;
                            GameScreen.queueText(
                                    String.valueOf(String.valueOf(new StringBuffer("解除")
                                            .append(unit.battle.describeUnit(
                                                    unit.battle.skillTargets[slot], true)).append(
                                                    "的燃烧状态"))), null);
                            recalcStats(unit);
                            break;
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        // Buffs and debuffs 15 to 25 replace the target's single buffEffect slot
                        // and recalculate its stats, using the same identity check as ailments.
                        if (unit.skills[slot].takesEffect
                                && unit.battle.skillTargets[slot].buffEffect != unit.skills[slot]) {
                            GameScreen.queueText(
                                    String.valueOf(String.valueOf(new StringBuffer("").append(
                                            unit.battle.describeUnit(
                                                    unit.battle.skillTargets[slot], true)).append(
                                            StatusEffect.describeEffectShort(
                                                    unit.skills[slot])))), null);
                            unit.battle.skillTargets[slot].buffEffect = unit.skills[slot];
                            recalcStats(unit.battle.skillTargets[slot]);
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Counts down only after the layer is idle. At 0 the cast ends, marking the turn as
            // used and freeing the animation.
            unit.skillTimer--;
            if (unit.skillTimer <= 0) {
                unit.skillTimer = 0;
            }
            if (unit.skillTimer == 0) {
                unit.acted = true;
                resetAction(unit);
                // resetAction has already left state 6, so updateCast is not reached again with
                // the null reference.
                unit.currentAnim.release();
                unit.currentAnim = null;
            }
        }
    }

    static void updateSwapOut(BattleUnit unit) {
        // Slides the unit off by 15 pixels a frame on its row offset until the offset reaches the
        // sprite width plus 30. A width of 40 needs 70, which is reached on the fifth frame (75).
        if (unit.side == -1) {
            // Front-row sizing uses this unit's kind with frontSlots[i]'s action and frame. The
            // back row below takes the kind from backSlots[i] instead.
            int i = unit.battle.indexOfSprite(unit, true);
            unit.battle.frontOffsets[i] += 15;
            if (unit.battle.frontOffsets[i] >= Animation.getFrameSize(
                    monsterRef(unit.kind, unit.battle),
                    unit.battle.frontSlots[i].animAction,
                    unit.battle.frontSlots[i].animFrame)[0] + 30) {
                unit.actionState = 8;
            }
        } else {
            int i2 = unit.battle.indexOfSprite(unit, false);
            unit.battle.backOffsets[i2] += 15;
            if (unit.battle.backOffsets[i2] >= Animation.getFrameSize(
                    monsterRef(unit.battle.backSlots[i2].kind,
                            unit.battle),
                    unit.battle.backSlots[i2].animAction,
                    unit.battle.backSlots[i2].animFrame)[0] + 30) {
                unit.actionState = 8;
            }
        }
    }

    static void updateSwapIn(BattleUnit unit) {
        // Slides the unit back in at 10 pixels a frame. From 70 this takes 8 frames, since 0 is
        // not yet below 0 and the eighth step to -10 triggers the clamp.
        int shift = 10;
        if (unit.side == -1) {
            int i = unit.battle.indexOfSprite(unit, true);
            unit.battle.frontOffsets[i] -= shift;
            if (unit.battle.frontOffsets[i] < 0) {
                unit.battle.frontOffsets[i] = 0;
                // Arrival clears acted so the unit can act again, and returns it to idle.
                unit.acted = false;
                resetAction(unit);
            }
        } else {
            int i2 = unit.battle.indexOfSprite(unit, false);
            unit.battle.backOffsets[i2] -= shift;
            if (unit.battle.backOffsets[i2] < 0) {
                unit.battle.backOffsets[i2] = 0;
                unit.acted = false;
                resetAction(unit);
            }
        }
    }

    /** 更新单位（每帧调用） */
    public static void updateUnit(BattleUnit unit) {
        // States 0 and 8 fall to the default case with no work.
        switch (unit.actionState) {
            case 1:
                updateAttack(unit);
                break;
            case 2:
            case 5:
            case 9:
                updateHit(unit);
                break;
            case 3:
                updateFall(unit); // 倒地更新
                break;
            case 4:
                updateSwapIn(unit);
                break;
            case 6:
                updateCast(unit);
                break;
            case 7:
                updateSwapOut(unit);
                break;
            default:
                break;
        }
        // flashTimer is counted down after the state update and stops at -1.
        if (unit.flashTimer >= 0) {
            unit.flashTimer--;
        }
    }

    static void updateFall(BattleUnit unit) {
        // Steps fallCount through 2, 4, 6 and 8, with waits of 12, 8, 4 and 0 frames, so the blink
        // speeds up. The step after 8 clamps back to 8 and returns the unit to state 0, where
        // drawIdle draws nothing for a dead unit.
        if (unit.fallDelay <= 0) {
            unit.fallCount += 2; // 倒地计数+2
            if (unit.fallCount > 8) {
                unit.fallCount = 8; // 最大8
                resetAction(unit); // 重置状态
            }
            unit.fallDelay = (8 - unit.fallCount) * 2; // 下次延迟
        } else {
            unit.fallDelay--;
        }
    }

    static void updateAttack(BattleUnit unit) {
        // Phase 0 lasts 2 frames (timer 10, then 20), phase 1 lasts 7 frames and phase 2 lasts 11.
        // Phase 3 hits every 4th tick until the timer reaches hitAnim's frame count, and phase 4
        // plays the attacker's action and lands the final hit.
        switch (phaseIndex) {
            case 0:
                phaseTimer += 10;
                if (phaseTimer >= 20) {
                    phaseTimer = 0;
                    phaseIndex = 1;
                    return;
                }
                return;
            case 1:
                phaseTimer++;
                if (phaseTimer > 6) {
                    phaseTimer = 0;
                    phaseIndex = 2;
                    return;
                }
                return;
            case 2:
                phaseTimer++;
                if (phaseTimer > 10) {
                    phaseTimer = 0;
                    phaseIndex = 3;
                    return;
                }
                return;
            case 3:
                phaseTimer++;
                // Interim hits carry no ailment. Each one restarts the target's 20-frame hit timer
                // and replaces its pending change with the same damage.
                if (phaseTimer % 4 == 0) {
                    // battle.ownUnit always strikes battle.lastActor, and any other unit strikes
                    // battle.ownUnit.
                    if (unit == unit.battle.ownUnit) {
                        applyStatus(unit.battle.lastActor, unit.attackDamage, null,
                                unit.critical);
                    } else {
                        applyStatus(unit.battle.ownUnit, unit.attackDamage, null,
                                unit.critical);
                    }
                }
                if (phaseTimer >= Animation.getFrameCount(unit.battle.hitAnim, 0)) {
                    phaseTimer = 0;
                    phaseIndex = 4;
                    return;
                }
                return;
            default:
                // Single-frame actions hold for 20 global frames; others advance every 3rd frame.
                if (Animation.getFrameCount(monsterRef(unit.kind, unit.battle),
                        unit.animAction) <= 1) {
                    if (GameScreen.frameCounter % 20 == 0) {
                        unit.animFrame++;
                    }
                } else if (GameScreen.frameCounter % 3 == 0) {
                    unit.animFrame++;
                }
                if (unit.animFrame >= Animation.getFrameCount(
                        monsterRef(unit.kind, unit.battle), unit.animAction)) {
                    StatusEffect statusEffect = null;
                    // The final hit may carry the weapon's bonus effect. A positive successRate is
                    // rolled against nextRandom(random, 100), and a rate of 0 or less applies the
                    // effect every time.
                    if (unit.equipped != null) {
                        StatusEffect eff = ItemTable.getBonusEffect(unit.equipped,
                                unit.equipped.slot, unit.battle);
                        if (eff != null) {
                            if (eff.successRate > 0) {
                                if (GraphicsUtil.nextRandom(GameScreen.random, 100) <= eff.successRate) {
                                    statusEffect = eff;
                                }
                            } else {
                                statusEffect = eff;
                            }
                        }
                    }
                    if (unit == unit.battle.ownUnit) {
                        applyStatus(unit.battle.lastActor, unit.attackDamage, statusEffect,
                                unit.critical);
                    } else {
                        applyStatus(unit.battle.ownUnit, unit.attackDamage, statusEffect,
                                unit.critical);
                    }
                    // Only the final hit marks the attacker as having acted.
                    unit.acted = true;
                    resetAction(unit);
                    return;
                }
                return;
        }
    }

    /** 改变HP，返回是否阵亡 */
    static boolean takeDamage(BattleUnit unit, int amount) {
        // A positive amount heals up to displayHp. Reaching 0 or below clamps hp to 0, clears
        // alive and reports death.
        unit.hp += amount;
        if (unit.hp > unit.displayHp) {
            unit.hp = unit.displayHp;
        }
        if (unit.hp <= 0) {
            unit.hp = 0;
            unit.alive = false; // 阵亡
            return true;
        }
        return false;
    }

    static void updateHit(BattleUnit unit) {
        // hitStep climbs to its cap for drawHit while stateTimer runs down from 20. The pending
        // change lands only when the timer reaches 0.
        unit.stateTimer--;
        unit.hitStep++;
        if (unit.hitStep >= 15) {
            unit.hitStep = 15; // 最大15步
        }
        if (unit.stateTimer <= 0) {
            unit.battle.criticalPending = false;
            boolean died = takeDamage(unit, unit.pendingDelta);
            unit.pendingDelta = 0;
            // The !alive test also sends an already-dead unit to the fall state instead of idle.
            if (died || !unit.alive) {
                die(unit); // 阵亡处理
            } else {
                resetAction(unit); // 重置状态
            }
        }
    }

    static void drawCasting(BattleUnit unit, Graphics g, Animation anim, int x, int y,
                          int direction) {
        // Kinds 0, 1, 4, 5 and 6 loop action 2 at half the frame rate while casting; other kinds
        // hold action 0, frame 0.
        if (unit.kind == 0 || unit.kind == 1 || unit.kind == 4 || unit.kind == 5
                || unit.kind == 6) {
            Animation.paintFrame(anim, g, x, y, 2,
                    (GameScreen.frameCounter / 2) % Animation.getFrameCount(anim, 2),
                    false);
        } else {
            Animation.paintFrame(anim, g, x, y, 0, 0, false);
        }
        // While effectTimer runs from 20 down to 9, index (20 - effectTimer) / 2 walks menuRects 0
        // to 5: 20 gives 0 and 9 gives 5. The clip is shifted 10 pixels by direction only when
        // battle.ownUnit is not battle.lastActor.
        if (unit.effectTimer > 8) {
            int index = (20 - unit.effectTimer) / 2;
            GameScreen.drawClipped(g, unit.battle.imgCursor,
                    x
                            + (unit.battle.ownUnit != unit.battle.lastActor ?
                            direction == -1 ? 10
                                    : -10 : 0),
                    (y - Animation.getFrameSize(anim, unit.animAction,
                            unit.animFrame)[1])
                            - (unit.battle.menuRects[index][3] / 2),
                    unit.battle.menuRects[index][0],
                    unit.battle.menuRects[index][1],
                    unit.battle.menuRects[index][2],
                    unit.battle.menuRects[index][3]);
        }
    }

    /** 绘制单位、伤害数字及状态图标 */
    public static void drawUnit(BattleUnit unit, Graphics g, Animation anim, int x, int y,
                                int direction) {
        // Shadows are drawn only for kinds other than 0, 1, 4, 5 and 6, and only while the unit is
        // alive and not attacking, fallen or swapping out. The image is centred on (x, y).
        if (unit.actionState != 3 && unit.actionState != 7 && unit.alive && unit.actionState != 1
                && unit.kind != 0 && unit.kind != 1 && unit.kind != 4 && unit.kind != 5 && unit.kind != 6) {
            g.drawImage(unit.battle.shadowImage, x - unit.battle.shadowImage.getWidth() / 2,
                    y - unit.battle.shadowImage.getHeight() / 2, 0);
        }
        // State 8, and any value not listed, draws no body.
        switch (unit.actionState) {
            case 0:
            case 4:
            case 7:
                drawIdle(unit, g, anim, x, y, direction);
                break;
            case 1:
                drawAttacking(unit, g, anim, x, y, direction);
                break;
            case 2:
                drawHit(unit, g, anim, x, y, direction);
                break;
            case 3:
                drawFallen(unit, g, anim, x, y, direction);
                break;
            case 5:
            case 9:
                drawMoving(unit, g, anim, x, y, direction);
                break;
            case 6:
                drawCasting(unit, g, anim, x, y, direction);
                break;
            default:
                break;
        }
        // Floating numbers start 15 pixels below the sprite's mid-height and rise 2 pixels per
        // frame: flashTimer 20 draws at offset 0, and 10 draws 20 pixels higher.
        if (unit.flashTimer > 0) {
            // Negative values are drawn as they are. Positive ones get a separate + sign 10 pixels
            // left of the digits. A value of 0 shows the miss text with a shadow, and the previous
            // colour is restored afterwards.
            if (unit.pendingDelta < 0) {
                GameScreen.drawNumber(g, (long) unit.pendingDelta, x - 15,
                        y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.flashTimer) * 2);
            } else if (unit.pendingDelta > 0) {
                g.setColor(255, 255, 255);
                g.drawString("+", x - 15,
                        y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.flashTimer) * 2, 0);
                GameScreen.drawNumber(g, (long) unit.pendingDelta, x - 5,
                        y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.flashTimer) * 2);
            } else if (unit.pendingDelta == 0) {
                int color = g.getColor();
                g.setColor(255, 255, 255);
                GraphicsUtil.drawShadowString(g, "丢失", x - 15,
                        y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2 + 15
                                - (20 - unit.flashTimer) * 2,
                        16777215, 5066319, 0);
                g.setColor(color);
            }
        }
        // Effect icons are skipped while the unit is attacking, fallen, swapping out or dead.
        if (unit.actionState != 3 && unit.actionState != 7 && unit.actionState != 1 && unit.alive) {
            if (unit.buffEffect != null) {
                if (unit.actionState == 1) {
                    x += direction == -1 ? 20 : -20;
                }
                Animation effectAnim = StatusEffect.getAnimation(unit.buffEffect.type);
                switch (unit.buffEffect.type) {
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        // Facing -1 puts the icon 25 pixels inside the sprite's left edge at one
                        // third of its height, with the turns 15 pixels further left. Other
                        // directions mirror it from the right edge at two thirds of the height,
                        // with the turns 10 pixels right, and flip it by GraphicsUtil.isLeft. The
                        // icon bobs 1 pixel every 3 frames.
                        if (direction == -1) {
                            Animation.paintFrame(effectAnim, g,
                                    x - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[0] / 2 + 25,
                                    y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 3
                                            + GameScreen.frameCounter / 3 % 2, 0,
                                    GameScreen.frameCounter / 3 % Animation.getFrameCount(effectAnim, 0), false);
                            GameScreen.drawNumber(g, (long) unit.buffEffect.turns,
                                    x - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[0] / 2 + 10,
                                    y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 3 * 2 - 10);
                            break;
                        }
                        Animation.paintFrame(effectAnim, g,
                                x + Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[0] / 2 - 25,
                                y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 3 * 2
                                        + GameScreen.frameCounter / 3 % 2, 0,
                                GameScreen.frameCounter / 3 % Animation.getFrameCount(effectAnim, 0),
                                GraphicsUtil.isLeft(direction));
                        GameScreen.drawNumber(g, (long) unit.buffEffect.turns,
                                x + Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[0] / 2 - 15,
                                y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 3 * 2 - 10);
                        break;
                    default:
                        break;
                }
            }
            if (unit.ailment != null) {
                if (unit.actionState == 1) {
                    x += direction == -1 ? 20 : -20;
                }
                // Placement depends on the ailment: sleep (2) above the head, poison (3) and type
                // 6 at mid-height, freeze (4) as a still frame at the feet, and fire (5) animated
                // at the feet. Each shows its remaining turns 10 pixels right of and above the
                // icon point.
                switch (unit.ailment.type) {
                    case 2: {
                        Animation effectAnim = StatusEffect.getAnimation(unit.ailment.type);
                        Animation.paintFrame(effectAnim, g, x,
                                y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1], 0,
                                GameScreen.frameCounter / 3 % Animation.getFrameCount(effectAnim, 0),
                                GraphicsUtil.isLeft(direction));
                        GameScreen.drawNumber(g, (long) unit.ailment.turns, x + 10,
                                y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] - 10);
                        break;
                    }
                    case 3:
                    case 6: {
                        Animation effectAnim = StatusEffect.getAnimation(unit.ailment.type);
                        Animation.paintFrame(effectAnim, g, x,
                                y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2, 0,
                                GameScreen.frameCounter / 3 % Animation.getFrameCount(effectAnim, 0),
                                GraphicsUtil.isLeft(direction));
                        GameScreen.drawNumber(g, (long) unit.ailment.turns, x + 10,
                                y - Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2 - 10);
                        break;
                    }
                    case 4: {
                        Animation.paintFrame(StatusEffect.getAnimation(unit.ailment.type), g, x, y, 0, 0,
                                GraphicsUtil.isLeft(direction));
                        GameScreen.drawNumber(g, (long) unit.ailment.turns, x + 10, y - 10);
                        break;
                    }
                    case 5: {
                        Animation effectAnim = StatusEffect.getAnimation(unit.ailment.type);
                        Animation.paintFrame(effectAnim, g, x, y, 0,
                                GameScreen.frameCounter / 3 % Animation.getFrameCount(effectAnim, 0),
                                GraphicsUtil.isLeft(direction));
                        GameScreen.drawNumber(g, (long) unit.ailment.turns, x + 10, y - 10);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    static void drawFallen(BattleUnit unit, Graphics g, Animation anim, int x, int y,
                           int direction) {
        // Blinks while falling: the body is hidden whenever fallDelay is a multiple of (8 -
        // fallCount), and hidden entirely once fallCount reaches 8. That first test also keeps the
        // modulo from dividing by zero.
        if (unit.fallCount >= 8 || unit.fallDelay % (8 - unit.fallCount) == 0) {
            return;
        }
        Animation.paintFrame(anim, g, x, y, unit.animAction, unit.animFrame, false);
    }

    static void drawMoving(BattleUnit unit, Graphics g, Animation anim, int x, int y, int direction) {
        // Each axis gets an offset of nextRandom(random, 3) with a random sign, renewed every
        // draw. Escape (state 9) draws steady, so only guard shakes.
        int dx = (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1
                : -1) * GraphicsUtil.nextRandom(GameScreen.random, 3);
        int dy = (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1
                : -1) * GraphicsUtil.nextRandom(GameScreen.random, 3);
        if (unit.actionState == 9) {
            dx = 0;
            dy = 0;
        }
        Animation.paintFrame(anim, g, x + dx, y + dy, unit.animAction, unit.animFrame, false);
    }

    static void drawHit(BattleUnit unit, Graphics g, Animation anim, int x, int y,
                        int direction) {
        // The body shakes the same way as in drawMoving.
        Animation.paintFrame(anim, g,
                x + ((GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1
                        : -1) * GraphicsUtil.nextRandom(GameScreen.random, 3)),
                y + ((GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1
                        : -1) * GraphicsUtil.nextRandom(GameScreen.random, 3)),
                unit.animAction, unit.animFrame, false);
        // Facing -1 gives a wider impact jitter (bound 10 instead of 5) and places the cursor
        // overlay 20 pixels left. Other directions use bound 5 and place it 20 pixels right.
        if (direction == -1) {
            // The impact overlay plays only for the first 10 steps. Its frames cycle by hitStep,
            // and it is raised by the body height minus the effect frame's height.
            if (unit.hitStep < 10) {
                int frame = unit.hitStep
                        % Animation.getFrameCount(unit.battle.beAttackAnim, 0);
                Animation.paintFrame(unit.battle.beAttackAnim, g,
                        x + (GraphicsUtil.nextRandom(GameScreen.random, 10) * (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1)),
                        (y + (GraphicsUtil.nextRandom(GameScreen.random, 10) * (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1)))
                                - (Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] -
                                Animation.getFrameSize(unit.battle.beAttackAnim, 0, frame)[1]), 0, frame, false);
                // The cursor animation runs once through its frames, showing its last frame again
                // at the step equal to its frame count, then stops.
                if (unit.hitStep <= Animation.getFrameCount(unit.battle.cursorAnim, 0)) {
                    int frame2 = unit.hitStep;
                    if (frame2 == Animation.getFrameCount(unit.battle.cursorAnim, 0)) {
                        frame2 = Animation.getFrameCount(unit.battle.cursorAnim, 0) - 1;
                    }
                    Animation.paintFrame(unit.battle.cursorAnim, g,
                            x - 20,
                            y - (Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2), 0, frame2, false);
                    return;
                }
                return;
            }
            return;
        } else if (unit.hitStep < 10) {
            int frame3 = unit.hitStep % Animation.getFrameCount(unit.battle.beAttackAnim, 0);
            Animation.paintFrame(unit.battle.beAttackAnim, g,
                    x + (GraphicsUtil.nextRandom(GameScreen.random, 5) * (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1)),
                    (y + (GraphicsUtil.nextRandom(GameScreen.random, 5) * (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1)))
                            - (Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] - Animation.getFrameSize(unit.battle.beAttackAnim, 0, frame3)[1]), 0, frame3, false);
            if (unit.hitStep <= Animation.getFrameCount(unit.battle.cursorAnim, 0)) {
                int frame4 = unit.hitStep;
                if (frame4 == Animation.getFrameCount(unit.battle.cursorAnim, 0)) {
                    frame4 = Animation.getFrameCount(unit.battle.cursorAnim, 0) - 1;
                }
                Animation.paintFrame(unit.battle.cursorAnim, g,
                        x + 20,
                        y - (Animation.getFrameSize(anim, unit.animAction, unit.animFrame)[1] / 2), 0, frame4, false);
            }
        }
    }

    /** 绘制出手动作，阶段3时在施法位置播放特效 */
    static void drawAttacking(BattleUnit unit, Graphics g, Animation anim, int x, int y,
                              int direction) {
        int kind = unit.kind;
        // Monster kinds keep their current action frame throughout and add hitAnim only during
        // phase 3.
        if (kind != 0 && kind != 1 && kind != 4 && kind != 5 && kind != 6) {
            Animation.paintFrame(anim, g, x, y, unit.animAction, unit.animFrame, false);
            if (phaseIndex == 3) {
                int effectX;
                int effectY;
                // The impact is drawn at the battle's cast point for the attacker's side: the own
                // coordinates for battle.ownUnit and the enemy ones for any other unit.
                if (unit == unit.battle.ownUnit) {
                    effectX = unit.battle.ownCastX;
                    effectY = unit.battle.ownCastY;
                } else {
                    effectX = unit.battle.enemyCastX;
                    effectY = unit.battle.enemyCastY;
                }
                Animation.paintFrame(unit.battle.hitAnim, g, effectX, effectY, 0,
                        phaseTimer % Animation.getFrameCount(unit.battle.hitAnim, 0), false);
            }
        } else {
            // Hero kinds loop action 2 at full speed through phases 0 to 2. From phase 3 on they
            // hold action 1, frame 0, and in phase 3 they add hitAnim at frame phaseTimer modulo
            // its count.
            switch (phaseIndex) {
                case 0:
                case 1:
                case 2:
                    Animation.paintFrame(anim, g, x, y, 2,
                            GameScreen.frameCounter % Animation.getFrameCount(anim, 2), false);
                    break;
                case 3: {
                    int effectX;
                    int effectY;
                    if (unit == unit.battle.ownUnit) {
                        effectX = unit.battle.ownCastX;
                        effectY = unit.battle.ownCastY;
                    } else {
                        effectX = unit.battle.enemyCastX;
                        effectY = unit.battle.enemyCastY;
                    }
                    Animation.paintFrame(anim, g, x, y, 1, 0, false);
                    Animation.paintFrame(unit.battle.hitAnim, g, effectX, effectY, 0,
                            phaseTimer % Animation.getFrameCount(unit.battle.hitAnim, 0), false);
                    break;
                }
                default:
                    Animation.paintFrame(anim, g, x, y, 1, 0, false);
                    break;
            }
        }
    }

    static void drawIdle(BattleUnit unit, Graphics g, Animation anim, int x, int y,
                         int direction) {
        // Dead units draw nothing here, which is how a fallen unit disappears after updateFall
        // resets it. Units that have acted get battle.background drawn at y - 9 over the sprite.
        if (unit.alive) {
            if (unit.acted) {
                Animation.paintFrame(anim, g, x, y, unit.animAction, unit.animFrame,
                        false);
                g.drawImage(unit.battle.background, x, y - 9, 0);
                return;
            }
            Animation.paintFrame(anim, g, x, y, unit.animAction, unit.animFrame, false);
        }
    }

    static int[] loadStats(int kind, GameScreen game) {
        // Builds a fresh MonsterImageTable for each query, as loadLevel and loadGrowth also do.
        MonsterImageTable monsterImageTable = new MonsterImageTable(game);
        return monsterImageTable.getStats(kind);
    }

    static int loadLevel(int kind, GameScreen game) {
        // The tier read here selects the duration in chargeTime.
        return new MonsterImageTable(game).getTier(kind);
    }

    static int[][] monsterDrops(int kind, GameScreen game) {
        // Null when the monster's @item field was empty.
        return monsterTable[kind].drops;
    }

    static String monsterName(int kind, GameScreen game) {
        new MonsterImageTable(game);
        return monsterTable[kind].name;
    }

    static void applyBaseStats(BattleUnit unit) {
        // An hp of exactly 0 counts as unset and fills to maxHp.
        if (unit.hp == 0) {
            unit.hp = unit.maxHp;
            unit.displayHp = unit.maxHp;
        } else {
            // Otherwise the missing amount is kept. With maxHp 120, an old ceiling of 100 and hp
            // 60 (40 missing), hp becomes 80. A result of 0 or less is raised to 1.
            unit.hp = unit.maxHp - (unit.displayHp - unit.hp);
            if (unit.hp <= 0) {
                unit.hp = 1;
            }
        }
        // Ceilings and combat stats drop back to their bare maximums, ready for recalcStats to add
        // bonuses on top.
        unit.displayHp = unit.maxHp;
        unit.attack = unit.maxAttack;
        unit.critRate = unit.maxCritRate;
        unit.defense = unit.maxDefense;
        unit.speed = unit.maxSpeed;
        if (unit.mp == 0) {
            unit.mp = unit.maxMp;
            unit.displayMp = unit.maxMp;
        } else {
            // MP follows the same rules: 0 refills, otherwise the missing amount is kept, with a
            // floor of 1.
            unit.mp = unit.maxMp - (unit.displayMp - unit.mp);
            if (unit.mp <= 0) {
                unit.mp = 1;
            }
        }
        unit.displayMp = unit.maxMp;
        unit.magic = unit.maxMagic;
    }

    static void applyEquip(BattleUnit unit, ItemTable item) {
        if (item == null) {
            return;
        }
        // The attribute order is hp, mp, attack, crit, magic, speed, defense. HP and MP raise both
        // current and ceiling so the missing amount is unchanged, while maxHp and maxMp stay bare.
        int[] attr = ItemTable.getAttributes(item, item.slot, unit.battle);
        if (attr[0] != 0) {
            unit.hp += attr[0];
            unit.displayHp += attr[0];
        }
        if (attr[1] != 0) {
            unit.mp += attr[1];
            unit.displayMp += attr[1];
        }
        if (attr[2] != 0) {
            unit.attack += attr[2];
        }
        if (attr[3] != 0) {
            unit.critRate += attr[3];
        }
        if (attr[4] != 0) {
            unit.magic += attr[4];
        }
        if (attr[5] != 0) {
            unit.speed += attr[5];
        }
        if (attr[6] != 0) {
            unit.defense += attr[6];
        }
    }

    public static void recalcStats(BattleUnit unit) {
        // Order matters: bare stats come first, then the weapon and each worn item, then the buff
        // percentage on the equipped totals, then advisor bonuses. Advisor bonuses apply only to
        // units listed in battle.allUnits.
        applyBaseStats(unit);
        if (unit.equipped != null) {
            applyEquip(unit, unit.equipped);
        }
        for (int i = 0; i < unit.equipments.length; i++) {
            applyEquip(unit, unit.equipments[i]);
        }
        applyItemBonus(unit);
        if (unit.battle.allUnits.indexOf(unit) != -1) {
            applyPassiveBonus(unit);
        }
    }

    static void applyPassiveBonus(BattleUnit unit) {
        // Each advisors entry is a numeric string code. Codes 0 to 6 add 30% of magic, crit,
        // speed, MP, HP, defense or attack, rounded down to whole tens first: attack 57 gains 5 *
        // 3 = 15.
        int count = unit.battle.advisors.size();
        // Entries apply in list order on values already boosted, so a repeated code compounds: two
        // attack codes take 100 to 130, then to 169. Codes outside 0 to 6 are ignored, and a
        // non-numeric entry makes parseInt throw NumberFormatException.
        for (int i = 0; i < count; i++) {
            switch (Integer.parseInt((String) unit.battle.advisors.elementAt(i))) {
                case 0:
                    unit.magic += (unit.magic / 10) * 3;
                    break;
                case 1:
                    unit.critRate += (unit.critRate / 10) * 3;
                    break;
                case 2:
                    unit.speed += (unit.speed / 10) * 3;
                    break;
                case 3:
                    // The MP and HP bonuses are based on the ceiling and raise current and ceiling
                    // together.
                    unit.mp += (unit.displayMp / 10) * 3;
                    unit.displayMp += (unit.displayMp / 10) * 3;
                    break;
                case 4:
                    unit.hp += (unit.displayHp / 10) * 3;
                    unit.displayHp += (unit.displayHp / 10) * 3;
                    break;
                case 5:
                    unit.defense += (unit.defense / 10) * 3;
                    break;
                case 6:
                    unit.attack += (unit.attack / 10) * 3;
                    break;
                default:
                    break;
            }
        }
    }

    static void applyItemBonus(BattleUnit unit) {
        // Scales one stat by buffEffect.percent as ((stat / 10) * percent) / 10. Attack 85 with
        // percent 20 changes by 8 * 20 / 10 = 16, giving 101 for type 15 or 69 for type 18. Types
        // outside 15 to 25 change nothing.
        if (unit.buffEffect != null) {
            switch (unit.buffEffect.type) {
                case 15:
                    unit.attack += ((unit.attack / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 16:
                    unit.magic += ((unit.magic / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 17:
                    unit.defense += ((unit.defense / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 18:
                    unit.attack -= ((unit.attack / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 19:
                    unit.magic -= ((unit.magic / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 20:
                    unit.defense -= ((unit.defense / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 21:
                    unit.speed += ((unit.speed / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 22:
                    unit.speed -= ((unit.speed / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 23:
                    unit.critRate += ((unit.critRate / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 24:
                    unit.critRate -= ((unit.critRate / 10) * unit.buffEffect.percent) / 10;
                    return;
                case 25:
                    // Type 25 lowers current MP only and leaves the ceiling as it is.
                    unit.mp -= ((unit.mp / 10) * unit.buffEffect.percent) / 10;
                    return;
                default:
                    return;
            }
        }
    }

    static int defaultSpeed(int kind, GameScreen battle) {
        // Returns 50 for every kind and ignores both arguments.
        return 50;
    }

    static int chargeTime(int kind, GameScreen ctx) {
        // Maps the kind's tier to a doubling time: 0 gives 400, 1 gives 800, 2 gives 1600, 3 gives
        // 3200, and any other tier gives 300.
        int level = loadLevel(kind, ctx);
        switch (level) {
            case 0:
                return 400;
            case 1:
                return 800;
            case 2:
                return 1600;
            case 3:
                return 3200;
            default:
                return 300;
        }
    }

    static int favoredWeapon(int kind, GameScreen game) {
        // Reads the same field as monsterRace: the @useWID value from the loaded table.
        return monsterTable[kind].weaponType;
    }

    static void loadMonsterTable(GameCanvas game) {
        // Expects an @count=N line, then for each monster the fields @id, @type, @name, @useWID,
        // @monsterimgID and @baseAtt, each ended by |, and an @item line ended by CRLF. Each
        // search starts after the previous field, so the fields must appear in this order.
        String data = game.readText("/option/monster.txt");
        int countStart = data.indexOf("=", data.indexOf("@count", 0));
        int lineEnd = data.indexOf("\r\n", countStart);
        // Entries are stored in file order, so kind indexes use file position; the @id value is
        // only kept inside the entry.
        monsterTable = new MapData[Integer.parseInt(data.substring(countStart + 1, lineEnd))];
        for (int i = 0; i < monsterTable.length; i++) {
            // Each monster is searched from lineEnd, which after the first pass is the end of the
            // previous @item line.
            int idStart = data.indexOf("=", data.indexOf("@id", data.indexOf("@monster", lineEnd)));
            int id = Integer.parseInt(data.substring(idStart + 1, data.indexOf("|", idStart)));
            int typeStart = data.indexOf("=", data.indexOf("@type", idStart));
            int type = Integer.parseInt(data.substring(typeStart + 1, data.indexOf("|", typeStart)));
            int nameStart = data.indexOf("=", data.indexOf("@name", typeStart));
            String str = data.substring(nameStart + 1, data.indexOf("|", nameStart));
            int useStart = data.indexOf("=", data.indexOf("@useWID", nameStart));
            int useId = Integer.parseInt(data.substring(useStart + 1, data.indexOf("|", useStart)));
            int imgStart = data.indexOf("=", data.indexOf("@monsterimgID=", useStart));
            int imgId = Integer.parseInt(data.substring(imgStart + 1, data.indexOf("|", imgStart)));
            int attStart = data.indexOf("=", data.indexOf("@baseAtt=", imgStart));
            int attEnd = data.indexOf("|", attStart);
            String attData = data.substring(attStart + 1, attEnd);
            // @baseAtt must hold exactly seven comma-separated integers, such as 50,10,12,5,8,6,7.
            // The last one runs to the end of the field.
            int[] attributes = new int[7];
            int fromIndex = 0;
            for (int attrIndex = 0; attrIndex < attributes.length; attrIndex++) {
                int commaIndex = attData.indexOf(",", fromIndex);
                if (commaIndex == -1) {
                    commaIndex = attData.length();
                }
                attributes[attrIndex] = Integer.parseInt(attData.substring(fromIndex, commaIndex));
                fromIndex = commaIndex + 1;
            }
            // @item is a comma list of a&b integer pairs up to CRLF: 3&50,7&10 becomes
            // {{3,50},{7,10}}. An empty value leaves drops null.
            int itemStart = data.indexOf("@item=", attEnd);
            // The @item line must end with CRLF, or indexOf returns -1 and the substring below
            // throws.
            lineEnd = data.indexOf("\r\n", itemStart);
            String str2 = data.substring(data.indexOf("=", itemStart) + 1, lineEnd);
            int[][] dropData = null;
            if (str2 != null && !str2.equals("")) {
                Vector arr = new Vector();
                int entryStart = 0;
                int commaIndex = str2.indexOf(",", 0);
                while (commaIndex != -1) {
                    String entry = str2.substring(entryStart, commaIndex);
                    int[] pair = new int[2];
                    int ampIndex = entry.indexOf("&", 0);
                    pair[0] = Integer.parseInt(entry.substring(0, ampIndex));
                    pair[1] = Integer.parseInt(entry.substring(ampIndex + 1, entry.length()));
                    arr.addElement(pair);
                    entryStart = commaIndex + 1;
                    commaIndex = str2.indexOf(",", entryStart);
                }
                // The text after the last comma, or the whole value when there is no comma, is the
                // final pair.
                if (commaIndex == -1) {
                    String entry = str2.substring(entryStart, str2.length());
                    int[] pair = new int[2];
                    int ampIndex = entry.indexOf("&", 0);
                    pair[0] = Integer.parseInt(entry.substring(0, ampIndex));
                    pair[1] = Integer.parseInt(entry.substring(ampIndex + 1, entry.length()));
                    arr.addElement(pair);
                }
                int size = arr.size();
                if (size > 0) {
                    dropData = new int[size][2];
                    for (int i2 = 0; i2 < size; i2++) {
                        dropData[i2] = (int[]) arr.elementAt(i2);
                    }
                }
            }
            // Parsed values go to these fields: @type to race, @useWID to weaponType,
            // @monsterimgID to imageId, @baseAtt to baseStats, and @item to drops.
            monsterTable[i] = new MapData();
            monsterTable[i].name = str;
            monsterTable[i].race = type;
            monsterTable[i].id = id;
            monsterTable[i].imageId = imgId;
            monsterTable[i].weaponType = useId;
            monsterTable[i].baseStats = attributes;
            monsterTable[i].drops = dropData;
        }
    }

    /** 释放所有怪物图像资源 */
    static void releaseAllImages() {
        // Releases each loaded monster animation and nulls the reference, so the null check skips
        // entries already freed on a later call.
        for (int i = 0; i < MonsterImageTable.entries.length; i++) {
            ItemEntry entry = MonsterImageTable.entries[i];
            if (entry != null && entry.sequence != null) {
                Animation.release(entry.sequence);
                entry.sequence = null;
            }
        }
    }

    /** 释放指定怪物图像资源 */
    static void releaseMonsterImages(int kind) {
        // Looks up the image entry by the monster's imageId and expects find to return an entry.
        // Nulling the sequence after release makes a repeat call do nothing.
        ItemEntry image = MonsterImageTable.find(monsterTable[kind].imageId);
        if (image.sequence != null) {
            Animation.release(image.sequence);
            image.sequence = null;
        }
    }
}
