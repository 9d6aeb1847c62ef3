/*
 * Runs one skill's effect animation over a set of battle units. setupCells builds one cell per
 * target per repeat, each with a start delay and a screen position chosen by the skill's placement
 * rule. tick counts delays down, advances frames every third tick and sets each target guarding or
 * escaping through GameScreen. It stops once every cell has finished, and draw paints the cells
 * that are due. setupCells leaves the layer in timed mode, so start must be called before tick or
 * draw act. The static helpers read skill and entry data through LevelData.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteLayer {
    static final int MODE_TIMED = 2;  // 定时动画模式
    static final int MODE_IDLE = 0;  // 空闲模式
    static final int MODE_ACTIVE = 1;  // 活动模式

    static final int FLAG_NONE = 0;  // 无标志
    static final int FLAG_ON = 1;  // 开启
    static final int FLAG_OFF = 2;  // 关闭
    static final int FLAG_MAX = 3;  // 最大值

    GameScreen game = null;
    int skillId;  // 技能编号
    int tickCounter = 0;  // 滴答计数器
    GridConfig gridInfo;  // 网格配置信息
    /**
     * Laid out by target: target m's cells occupy the block starting at m*count*rowStep.
     */
    PlayerStats[] cells = null;  // 单元格数组
    int direction;  // 方向
    int state;  // 状态
    /**
     * Multiplies the placement count, so each target gets count*rowStep cells.
     */
    int rowStep = 1;  // 行步进
    BattleUnit[] targets = null;  // 目标单位数组

    // 获取指定技能的施放几率 %
    static int getChance(int index, GameScreen gameScreen) {
        // Each static getter builds a new LevelData for a single lookup.
        return new LevelData(gameScreen).getChance(index);
    }

    // 获取指定索引处的位置布局文本
    static String getPlacement(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getPlacement(index);
    }

    // 获取指定技能的威力 (每级伤害加成)
    static int getPower(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getPower(index);
    }

    // 获取指定索引处的标题
    static String getTitle(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getTitle(index);
    }

    // 获取指定索引处的描述
    static String getDescription(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getDescription(index);
    }

    // 构造函数
    public SpriteLayer(GameScreen gameScreen, int skillId, int rowStride) {
        game = gameScreen;
        this.skillId = skillId;
        rowStep = rowStride;
    }

    // 获取指定索引处的类型
    static int getType(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getType(index);
    }

    // 初始化目标单元
    void setupCells(int direction, BattleUnit[] units) {
        int i, m;
        targets = units;
        gridInfo = new GridConfig(game);
        gridInfo.parse(getPlacement(skillId, game));
        int rows = gridInfo.count * rowStep;
        this.direction = direction;
        state = SpriteLayer.MODE_TIMED;
        // For example, 2 targets with count 3 and rowStep 2 give 6 cells per target and 12 in all.
        this.cells = new PlayerStats[targets.length * rows];
        // 调整方向标志
        if (gridInfo.mirrored) {
            if (this.direction == -1) {
                this.direction = 1;
            } else if (this.direction == 1) {
                this.direction = -1;
            }
        }
        // 为每个目标生成单元
        for (m = 0; m < targets.length; m++) {
            for (i = 0; i < gridInfo.count * rowStep; i++) {
                PlayerStats cell = new PlayerStats();
                // Delays grow with the cell index. With interval 4, the cells start after 0, 4, 8
                // and so on ticks.
                cell.delay = i * gridInfo.interval;
                cell.mirrored = gridInfo.mirrored;
                cell.target = targets[m];
                this.cells[m * gridInfo.count * rowStep + i] = cell;
                // 随机偏移
                computeCellOffset(this.cells[m * gridInfo.count * rowStep + i], targets[m]);
            }
        }
    }

    void computeCellOffset(PlayerStats cell, BattleUnit target) {
        int offsetX = 0;
        int offsetY = 0;
        int x = target.screenX;
        int y = target.screenY;
        int width = target.frameWidth;
        int height = target.frameHeight;
        // Positions are relative to the target's frame origin. "middle" and unrecognised rules
        // leave the origin. The random rules pick x across the width, with y at the top, half
        // height, two-thirds height, or random in the upper two-thirds. For example, height 60
        // gives a y offset of 40 for randomBottom.
        if (!gridInfo.placement.equals("middle")) {
            if (gridInfo.placement.equals("randomall")) {
                offsetX = GraphicsUtil.nextRandom(GameScreen.random, width);
                offsetY = GraphicsUtil.nextRandom(GameScreen.random, height / 3 * 2);
                x += offsetX;
                y += offsetY;
            } else if (gridInfo.placement.equals("randomTop")) {
                offsetX = GraphicsUtil.nextRandom(GameScreen.random, width);
                offsetY = 0;
                x += offsetX;
                y += offsetY;
            } else if (gridInfo.placement.equals("randomBottom")) {
                offsetX = GraphicsUtil.nextRandom(GameScreen.random, width);
                offsetY = height / 3 * 2;
                x += offsetX;
                y += offsetY;
            } else if (gridInfo.placement.equals("randomMiddle")) {
                offsetX = GraphicsUtil.nextRandom(GameScreen.random, width);
                offsetY = height / 2;
                x += offsetX;
                y += offsetY;
            } else if (gridInfo.placement.equals("randomTopLeft") && direction == -1) {
                offsetX = width;
                x += offsetX;
            }
        }
        cell.x = x;
        cell.y = y;
    }

    // 停止
    void stop() {
        state = SpriteLayer.MODE_IDLE;
    }

    // 启动
    void start() {
        state = SpriteLayer.MODE_ACTIVE;
    }

    // 获取指定索引处的目标值
    static int getTarget(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getTarget(index);
    }

    // 更新单元格
    void tick() {
        int n = 0;

        tickCounter++;
        // Wraps after 1000 so the %3 test below keeps working. Resetting to 0 makes a frame step
        // come two ticks after the one at 999.
        if (tickCounter > 1000) {
            tickCounter = 0;
        }
        // The counter advances even when the layer is not active.
        if (state != SpriteLayer.MODE_ACTIVE) {
            return;
        }

        for (n = 0; n < cells.length; n++) {
            if (cells[n].finished) {
                continue;
            }
            if (cells[n].delay > 0) {
                cells[n].delay--;
            } else {
                PlayerStats cell = cells[n];
                // 动画帧尚未播放完
                if (cell.frame < Animation.getFrameCount(gridInfo.animation, 0)) {
                    Box box = Animation.getBox(gridInfo.animation, cell.action, cell.frame);
                    // A missing or empty box for the current frame, or a mirrored cell, sends the
                    // target into escape; otherwise it goes into guard. Either way the target is
                    // recorded as ownUnit for direction -1, and as lastActor for any other
                    // direction.
                    if (box == null || box.width <= 0 || box.height <= 0 || cell.mirrored) {
                        // 根据方向设置当前单位
                        if (direction == -1) {
                            game.ownUnit = cell.target;
                        } else {
                            game.lastActor = cell.target;
                        }
                        BattleUnit.startEscape(cell.target);
                    } else {
                        // 根据方向设置当前单位
                        if (direction == -1) {
                            game.ownUnit = cell.target;
                        } else {
                            game.lastActor = cell.target;
                        }
                        BattleUnit.startGuard(cell.target);
                    }
                    
                    // 每三次计数推进一帧
                    if ((tickCounter % 3) == 0) {
                        cell.frame++;
                    }
                    // 再次检查并设置阻塞状态
                    if (cell.frame >= Animation.getFrameCount(gridInfo.animation, 0)) {
                        cell.finished = true;
                    }
                }
            }
        }
        // With zero cells the count equals the length, so an empty layer stops on its first active
        // tick.
        if (allCellsDone()) {
            stop();
        }
    }

    boolean allCellsDone() {
        boolean done = false;
        int count = 0;
        int i = 0;
        for (i = 0; i < cells.length; i++) {
            if (cells[i].finished) {
                count++;
            }
        }
        if (count == cells.length) {
            done = true;
        }
        return done;
    }

    // 绘制
    void draw(Graphics gfx) {
        if (state != SpriteLayer.MODE_ACTIVE) {
            return;
        }
        for (int n = 0; n < cells.length; n++) {
            if (cells[n].finished) {
                continue;
            }
            // Cells still waiting out their delay are skipped.
            if (cells[n].delay > 0) {
                continue;
            }
            PlayerStats cell = cells[n];
            // Mirroring follows the layer direction, which may already have been swapped by a
            // mirrored placement.
            Animation.paintFrame(gridInfo.animation, gfx, cell.x, cell.y, cell.action, cell.frame, GraphicsUtil.isLeft(direction));
        }
    }

    // 返回指定分组下所有条目的编号，没有则返回 null
    static int[] findIdsByGroup(int groupId) {
        int[] result = null;
        int i = 0;
        Vector idList = new Vector();
        i = 0;
        while (i < LevelData.entries.length) {
            if (LevelData.entries[i].groupId == groupId) {
                // Ids are stored as strings in the Vector and parsed back into the int array
                // below.
                idList.addElement("" + LevelData.entries[i].id);
            }
            i++;
        }
        i = idList.size();
        // Returns null, not an empty array, when no entry matches.
        if (i > 0) {
            result = new int[i];
            i = 0;
            while (i < result.length) {
                result[i] = Integer.parseInt((String) idList.elementAt(i));
                i++;
            }
        }
        return result;
    }

    // 按编号查找条目
    static EnemyData findEntry(int id) {
        int index = 0;
        while (index < LevelData.entries.length) {
            if (LevelData.entries[index].id == id) {
                return LevelData.entries[index];
            }
            index++;
        }
        return null;
    }

    static int getGroupId(int id) {
        // Dereferences findEntry's result, so an unknown id throws NullPointerException.
        return findEntry(id).groupId;
    }

    void release() {
        // Needs setupCells to have run first; before that, cells and gridInfo are null.
        for (int m = 0; m < cells.length; m++) {
            cells[m] = null;
        }
        cells = null;
        gridInfo.release();
        gridInfo = null;
    }

    static int getPercent(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getPercent(index);
    }

    static int getCost(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getCost(index);
    }

    static int getDuration(int index, GameScreen gameScreen) {
        return new LevelData(gameScreen).getDuration(index);
    }

    static int identity(int value) {
        // The first term is always zero, so the result equals value.
        return 0 * ItemTable.limit + value;
    }
}
