/*
 * The main game scene: the value of state decides what update, paint and handleKey do, and nested
 * screens push "state@0" strings onto stateStack and popState to go back. Map walking starts event
 * blocks. A block runs as queued groups of events through advanceQueue, which stops whenever an
 * event sets activeDialog, goes into eventPending or raises a timed message, and resumes when
 * releaseDialog and advanceQueue are called again. A fixed-fight event or a random encounter
 * begins a battle, which pushes the walking state; leaveBattle pops it and lets the block
 * continue. Screen effects and CG push STATE_EFFECT or STATE_CG the same way, and paint draws the
 * state underneath before the overlay.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主场景：地图、事件、战斗、行囊/商店、人物页、世界地图和存档都由它调度
//
// GameScreen.state:
//   2 地图行走   3/12 地图事件进行中(NPC 停止游走)   4 战斗   7 自动消失的提示框   8 是/否确认框
//   10 商店/行囊   15 读取中   16-19,34,88,103 战斗子状态   20 人物页   72 世界地图   80 音乐开关
public class GameScreen implements Scene {

    // ===== 核心 =====
    static GameCanvas canvas;
    /**
     * Singleton: set by the constructor, returned by getInstance and cleared by release, so the
     * next getInstance after a release builds a new screen.
     */
    static GameScreen instance = null;
    static Random random = new Random();
    static int randomSeed = 0;
    static MidiPlayer audioManager;

    /**
     * Creates the screen lazily on first use.
     */
    public static GameScreen getInstance(GameCanvas c) {
        if (instance == null) {
            instance = new GameScreen(c);
        }
        return instance;
    }

    /**
     * canvas and instance are set before the helpers are constructed, so the static links already
     * point at this screen while each helper receives it.
     */
    public GameScreen(GameCanvas c) {
        canvas = c;
        instance = this;
        battleScene = new BattleScene(this, c);
        heroMenu = new HeroMenu(this);
        scriptParser = new MapScriptParser(this);
        saveManager = new SaveManager(this, c);
    }

    BattleScene battleScene;
    HeroMenu heroMenu;
    MapScriptParser scriptParser;
    SaveManager saveManager;

    // ===== 图片 (/ui/<字段名>.png) =====
    static Image lrArrowImage;     // 8x14 两帧：左、右箭头
    static Image arrowImage2;      // 14x8 两帧：上、下箭头
    static Image cursorImage;      // 三帧并排的选择光标
    static Image panelImage;       // 面板四角的装饰
    static Image cornerImage;
    static Image middleImage;
    static Image buttonImage;      // 3x24 边条
    static Image coinIcon;         // 22x11 图标
    static Image charsImage;       // 9x10 数字 0-9 和 "/"
    static Image bannerImage2;     // 金币小图标
    static Image cgCornerImage;    // 以下由 ScreenTransition / ShopMenu 自己载入
    static Image cgBorderImage;
    static Image frameImage;
    static Graphics bufferGraphics;
    static Image selectorImage;
    static Image selectGlowImage;
    static Image selectRimImage;
    static Image dtImage;
    static Image dtGrayImage;
    static Animation anniuAnim;

    static void loadArrowImages() {
        lrArrowImage = GraphicsUtil.loadImage(lrArrowImage, "/ui/lrArrowImage.png");
        arrowImage2 = GraphicsUtil.loadImage(arrowImage2, "/ui/arrowImage2.png");
        cursorImage = GraphicsUtil.loadImage(cursorImage, "/ui/cursorImage.png");
    }

    static void loadImages() {
        panelImage = GraphicsUtil.loadImage(panelImage, "/ui/panelImage.png");
        cornerImage = GraphicsUtil.loadImage(cornerImage, "/ui/cornerImage.png");
        middleImage = GraphicsUtil.loadImage(middleImage, "/ui/middleImage.png");
        buttonImage = GraphicsUtil.loadImage(buttonImage, "/ui/buttonImage.png");
        coinIcon = GraphicsUtil.loadImage(coinIcon, "/ui/coinIcon.png");
        charsImage = GraphicsUtil.loadImage(charsImage, "/ui/charsImage.png");
        bannerImage2 = GraphicsUtil.loadImage(bannerImage2, "/ui/bannerImage2.png");
    }

    // ===== 计数 =====
    static int frameCounter = 0;
    static int musicReturnState;   // 音乐开关返回的状态
    static int currentMapId = 0;   // 当前地图 id (enterMap 记下, 存档里读回)
    static long gold = 0;          // 金钱
    static int loadPercent = 0;

    // ===== 状态 =====
    static int state = 0;
    static Vector stateStack = new Vector();  // 状态栈 "state@0"
    static int confirmReturnState; // 确认框返回的状态
    static boolean confirmed = false;
    static BaseEntry activeDialog = null;

    /**
     * The stack must not be empty, since Vector.lastElement throws on an empty vector.
     */
    static void popState() {
        String s = (String) stateStack.lastElement();
        stateStack.removeElementAt(stateStack.size() - 1);
        state = Integer.parseInt(s.substring(0, s.indexOf('@')));
    }

    // 回到地图自由行走
    static void setStateIdle() {
        stateStack.removeAllElements();
        state = 2;
    }

    // ===== 提示框 (7) / 确认框 (8) =====
    static final int MESSAGE_FRAMES = 25;
    static String panelText = null;    // 帮助/关于的正文
    static String messageText = null;
    static String[] messageLines = null;
    static Vector messageQueue = new Vector();
    static int messageTimer = 0;
    static int messageState;           // 提示框结束后回到的状态

    // 是/否确认框
    static void enterMessageState(String question) {
        confirmReturnState = state;
        messageText = question;
        messageLines = null;
        state = 8;
    }

    // 确认框每帧调用；无事可做
    static void checkReady() {
    }

    // 不需要按键的提示，显示一会儿后自动消失
    static void queueText(String text, Object unused) {
        if (state == 7) {
            messageQueue.addElement(text);
            return;
        }
        messageQueue.removeAllElements();
        messageState = state;
        messageText = text;
        messageLines = null;
        messageTimer = MESSAGE_FRAMES;
        state = 7;
    }

    /**
     * Runs once per tick in state 7. When the timer reaches 0 it shows the next queued text with a
     * fresh timer, or, if none is left, clears the box and returns to messageState.
     */
    static void updateFade() {
        messageTimer--;
        if (messageTimer > 0) {
            return;
        }
        if (messageQueue.size() > 0) {
            messageText = (String) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            messageLines = null;
            messageTimer = MESSAGE_FRAMES;
        } else {
            messageText = null;
            messageLines = null;
            state = messageState;
        }
    }

    /**
     * The text is wrapped once and cached in messageLines. Every place that changes messageText
     * sets messageLines to null so the new text is wrapped here. The box height is lines times
     * line height plus 20: two lines of 16 px give 52.
     */
    static void drawMessageBox(Graphics g) {
        if (messageText == null) {
            return;
        }
        int color = g.getColor();
        int lineHeight = GameCanvas.font.getHeight();
        int w = canvas.getWidth() - 20;
        if (messageLines == null) {
            messageLines = GraphicsUtil.wrapText(messageText, w - 20, canvas);
        }
        int count = messageLines == null ? 0 : messageLines.length;
        int h = count * lineHeight + 20;
        // The shift binds looser than the minus, so this is (width - w) / 2. With a width of 240
        // and w = 220, x is 10.
        int x = canvas.getWidth() - w >> 1;
        int y = canvas.getHeight() - h >> 1;
        drawFramedPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        for (int i = 0; i < count; i++) {
            GraphicsUtil.drawMarkupString(canvas, g, messageLines[i], x + 10, y + 10 + i * lineHeight, 0);
        }
        // Only the yes/no box shows the confirm and back labels; the timed message has no keys.
        if (state == 8) {
            drawArrows(g, true, true);
        }
        g.setColor(color);
    }

    // ===== 读取 (15) =====
    static String[] hints = null;
    static String[] hintLines = null;

    // 进入读取画面 (state 15)；读取结束后由调用者设定下一个状态
    static void addProgress(int amount, boolean last) {
        if (state != 15 || loadPercent == 0) {
            state = 15;
            hintLines = null;
            if (hints != null && hints.length > 0) {
                hintLines = GraphicsUtil.wrapText(hints[GraphicsUtil.nextRandom(random, hints.length)], canvas.getWidth() - 20, canvas);
            }
        }
        loadPercent += amount;
        if (loadPercent > 100 || last) {
            loadPercent = 100;
        }
        // The caller blocks the loop thread while loading, so the screen is painted right away
        // rather than at the next tick.
        canvas.repaint();
        canvas.serviceRepaints();
        if (last) {
            loadPercent = 0;
        }
    }

    static void drawLoadingScreen(Graphics g) {
        int color = g.getColor();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int lineHeight = GameCanvas.font.getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        int barW = w - 60;
        int barX = 30;
        int barY = h / 2;
        GraphicsUtil.drawShadowString(g, "读取中… " + loadPercent + "%", barX, barY - lineHeight - 4, 0xFBF3BC, 0x281B01, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX, barY, barW, 8);
        g.setColor(0xFBF3BC);
        // The fill grows with the percentage inside the outline: on a 240-pixel screen barW is
        // 180, and at 50% the bar is 177 * 50 / 100 = 88 pixels wide.
        g.fillRect(barX + 2, barY + 2, (barW - 3) * loadPercent / 100, 5);
        if (hintLines != null) {
            for (int i = 0; i < hintLines.length; i++) {
                GraphicsUtil.drawMarkupString(canvas, g, hintLines[i], 10, barY + 20 + i * lineHeight, 0);
            }
        }
        g.setColor(color);
    }

    // ===== 配置 =====
    static ItemEntry[] mapMen = null;  // 地图人物: id = objID, name = .ani 路径
    static ItemEntry heroMan = null;   // 主角的人物 (mapman 0 号)

    // /option/mapman.txt: @count=N 然后 @mapman|@id=<objID>|@src=/man/x.ani
    static void loadMapManConfig() {
        String text = canvas.readText("/option/mapman.txt");
        int k = text.indexOf("@count", 0);
        k = text.indexOf("=", k);
        int count = Integer.parseInt(text.substring(k + 1, text.indexOf("\r\n", k)));
        mapMen = new ItemEntry[count];
        for (int i = 0; i < count; i++) {
            k = text.indexOf("@mapman", k);
            k = text.indexOf("@id=", k);
            k = text.indexOf("=", k);
            int id = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));
            k = text.indexOf("|@src=", k);
            k = text.indexOf("=", k);
            String src = text.substring(k + 1, text.indexOf("\r\n", k));
            mapMen[i] = new ItemEntry();
            mapMen[i].id = id;
            mapMen[i].name = src;
        }
    }

    /**
     * Linear search by id; returns null when the id is not listed.
     */
    static ItemEntry findMapMan(int id) {
        for (int i = 0; i < mapMen.length; i++) {
            if (mapMen[i].id == id) {
                return mapMen[i];
            }
        }
        return null;
    }

    // 主角的人物配置
    static void loadManConfig() {
        // mapman 0 must exist, since newGame and initGame build the hero from heroMan.id.
        heroMan = findMapMan(0);
    }

    // /option/hint.txt: @count=N 然后每行 @hint=<文字>
    static void loadHints(GameCanvas c) {
        String text = c.readText("/option/hint.txt");
        int k = text.indexOf("@count", 0);
        k = text.indexOf("=", k);
        int count = Integer.parseInt(text.substring(k + 1, text.indexOf("\r\n", k)));
        hints = new String[count];
        for (int i = 0; i < count; i++) {
            k = text.indexOf("@hint=", k);
            k = text.indexOf("=", k);
            hints[i] = text.substring(k + 1, text.indexOf("\r\n", k));
        }
    }

    // ===== 绘图工具 =====

    // 面板：(r1,g1,b1) 到 (r2,g2,b2) 的竖直渐变(-1 表示沿用前一色)，band 为色带高度，border 为边框宽度
    static void drawFramedPanel(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int band, int border, boolean framed, Image deco, boolean unused) {
        int color = g.getColor();
        if (r2 == -1) {
            r2 = r1;
        }
        if (g2 == -1) {
            g2 = g1;
        }
        if (b2 == -1) {
            b2 = b1;
        }
        for (int i = 0; i < h; i += band) {
            g.setColor(r1 + (r2 - r1) * i / h, g1 + (g2 - g1) * i / h, b1 + (b2 - b1) * i / h);
            g.fillRect(x, y + i, w, i + band > h ? h - i : band);
        }
        if (framed) {
            g.setColor(0x281B01);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0xFBF3BC);
            // With border 2, exactly one light rectangle sits inside the dark outline.
            for (int i = 1; i < border; i++) {
                g.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
            }
            if (deco != null) {
                int dw = deco.getWidth();
                int dh = deco.getHeight();
                GraphicsUtil.drawRegion(g, deco, 0, 0, dw, dh, 0, x, y, 0);
                GraphicsUtil.drawRegion(g, deco, 0, 0, dw, dh, 2, x + w - dw, y, 0);
                GraphicsUtil.drawRegion(g, deco, 0, 0, dw, dh, 1, x, y + h - dh, 0);
                GraphicsUtil.drawRegion(g, deco, 0, 0, dw, dh, 3, x + w - dw, y + h - dh, 0);
            }
        }
        GraphicsUtil.resetClip(g);
        g.setColor(color);
    }

    /**
     * Same panel with the standard blue gradient, 3-pixel bands and 2-pixel border.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, boolean framed, boolean unused, Image deco) {
        drawFramedPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 200, 3, 2, framed, deco, unused);
    }

    // 左下"确定"、右下"返回"
    static void drawArrows(Graphics g, boolean left, boolean right) {
        int color = g.getColor();
        int y = canvas.getHeight() - GameCanvas.font.getHeight() - 1;
        if (left) {
            GraphicsUtil.drawShadowString(g, "确定", 2, y, 0xFFFFFF, 0x281B01, 0);
        }
        if (right) {
            GraphicsUtil.drawShadowString(g, "返回", canvas.getWidth() - GameCanvas.font.stringWidth("返回") - 2, y, 0xFFFFFF, 0x281B01, 0);
        }
        g.setColor(color);
    }

    /**
     * cursorImage holds three frames side by side, and only the first frame's width is drawn. tick
     * / 6 % 2 * 2 moves the cursor 2 px to the right for 6 ticks out of every 12, so ticks 0-5
     * draw at x and ticks 6-11 at x + 2.
     */
    static void paintSelector(Graphics g, int x, int y, int transform, int tick) {
        GraphicsUtil.drawTwoFrames(g, transform, cursorImage, x + tick / 6 % 2 * 2, y, 0, 0, cursorImage.getWidth() / 3, cursorImage.getHeight(), 0);
    }

    // 用 charsImage 画数字，返回宽度
    static int paintNumber(Graphics g, long n, int x, int y) {
        String s = String.valueOf(n);
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            GraphicsUtil.drawFrame(canvas, g, charsImage, x + w, y, 9, 10, s.charAt(i) - '0', 0);
            w += 7;
        }
        return w;
    }

    // 战斗中飘出的数字，负数前面画 "-"
    static void drawNumber(Graphics g, long n, int x, int y) {
        if (n < 0) {
            int color = g.getColor();
            g.setColor(255, 255, 255);
            g.drawString("-", x, y, 0);
            g.setColor(color);
            x += GameCanvas.font.stringWidth("-");
            n = -n;
        }
        paintNumber(g, n, x, y);
    }

    /**
     * Places the image so that its point (dx, dy) lands at (lx, ly), and clips to a width x height
     * window there.
     */
    static void drawClipped(Graphics g, Image image, int lx, int ly, int dx, int dy, int width, int height) {
        g.setClip(lx, ly, width, height);
        g.drawImage(image, lx - dx, ly - dy, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.resetClip(g);
    }

    // 像素坐标对齐到 16 像素的格子
    static int alignToCell(int x) {
        return x / TileMap.tileWidth * TileMap.tileWidth;
    }

    static int alignToGrid(int y) {
        return y / TileMap.tileHeight * TileMap.tileHeight;
    }

    // ===== 场景 =====

    // 新游戏 (GameCanvas sceneId 0)
    void newGame() {
        resetGameData();
        openPoints = new boolean[WorldMap.points.length];
        // 队伍的第一位武将
        BattleUnit first = new BattleUnit(this, 0);
        BattleUnit.initStats(first, 1);
        first.nameText = TextHelper.getNameText(0);
        allUnits.addElement(first);
        gold = 500;
        hero = new Mover(this, 216, 360, 0, walkSpeed, heroMan.id, 1, 1);
        enterMap(1, 216, 360, 2);
        setStateIdle();
    }

    // 继续游戏 (MainMenuScreen.enterGame)
    void initGame() {
        resetGameData();
        hero = new Mover(this, 0, 0, 0, walkSpeed, heroMan.id, 1, 1);
        saveManager.load();
        enterMap(currentMapId, cameraX, cameraY, hero.facing);
        setStateIdle();
    }

    /**
     * States without a case here (10, 15, 20's sub-screens run from keys, 60, 61, 80) get no
     * per-tick update; they change only on key presses.
     */
    public void update() {
        frameCounter++;
        switch (state) {
            case 7:
                updateFade();
                break;
            case 8:
                checkReady();
                break;
            case 2:
                updateMap();
                break;
            case 3:
            case 12:
                updateEvents();
                break;
            case 4:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103:
                updateBattle();
                break;
            case 20:
                heroMenu.updateAnimFrame();
                break;
            case 72:
                WorldMap.instance.updateMovement();
                break;
            case STATE_EFFECT:
                updateEffect();
                break;
            case STATE_CG:
                updateCG();
                break;
        }
    }

    /**
     * The message and confirm boxes are overlays: the state they will return to is drawn first,
     * then the box on top.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 7:
                paintState(g, messageState);
                drawMessageBox(g);
                break;
            case 8:
                paintState(g, confirmReturnState);
                drawMessageBox(g);
                break;
            case 15:
                drawLoadingScreen(g);
                break;
            default:
                paintState(g, state);
                break;
        }
    }

    /**
     * s is the state to draw, which may differ from the current one. The music option and
     * STATE_EFFECT call this again with the state underneath. Unknown states draw nothing.
     */
    void paintState(Graphics g, int s) {
        switch (s) {
            case 2:
                paintWorld(g);
                break;
            case 3:
            case 12:
                paintWorld(g);
                paintEvents(g);
                break;
            case 4:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103:
                paintBattle(g, s);
                break;
            case 10:
                shopMenu.paint(g);
                break;
            case 20:
                heroMenu.paintPage(g);
                break;
            case 60:
                paintMap(g);
                drawFieldMenu(g);
                break;
            case 61:
                shopMenu.paint(g);
                drawUnitChooser(g);
                break;
            case 72:
                WorldMap.instance.paint(g);
                break;
            case 80:
                paintState(g, musicReturnState);
                MainMenuScreen.drawMusicOption(g);
                break;
            case STATE_EFFECT:
                paintState(g, effectUnder);
                paintEffect(g);
                break;
            case STATE_CG:
                paintCG(g);
                break;
        }
    }

    /**
     * keyState records the state at the moment the key arrived, so handleSubMenuKey can tell a
     * walking key even if state changed during this call. In the confirm box, confirming restores
     * the previous state, sets confirmed and handles the same key again in that state, which then
     * acts on the answer; back restores it with confirmed false.
     */
    public void handleKey(int key) {
        keyState = state;
        switch (state) {
            case 8:
                switch (key) {
                    case KeyCodes.KEY_SOFT1:
                    case KeyCodes.KEY_SELECT:
                    case KeyCodes.KEY_5:
                        state = confirmReturnState;
                        confirmed = true;
                        handleKey(key);
                        break;
                    case KeyCodes.KEY_BACK:
                        state = confirmReturnState;
                        confirmed = false;
                        break;
                }
                break;
            case 2:
                keyMap(key);
                break;
            case 3:
            case 12:
                keyEvents(key);
                break;
            case 4:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103:
                keyBattle(key);
                break;
            case 10:
                shopMenu.handleKey(key);
                break;
            case 20:
                heroMenu.onKey(key);
                break;
            case 60:
                keyFieldMenu(key);
                break;
            case 61:
                keyUnitChooser(key);
                break;
            case 72:
                WorldMap.instance.handleKey(key);
                break;
            case 80:
                MainMenuScreen.handleMusicOptionKey(key);
                break;
        }
    }

    /**
     * Clearing instance means the next getInstance builds a fresh GameScreen.
     */
    public void release() {
        instance = null;
        System.gc();
    }

    public void onHide() {
    }

    // ===== 地图/行走 =====
    Mover hero;
    /**
     * Arrays are replaced, never resized in place: hideRole and showRole build new arrays, and
     * reloadMap sets them again.
     */
    BattleState[] actors = null;
    BattleState[] sprites = null;
    TileMap map;
    int walkSpeed = 2;             // 脚本人物的行走速度
    int cameraX = 0;
    int cameraY = 0;
    BattleState currentScene = null;
    Animation shineAnim = null;
    String currentLabel = "";      // 地图名
    boolean noEncounter = false;   // @noAttack
    boolean shadowScreen = false;  // @shadowScreen
    String attackPath = null;      // @attackPath
    boolean canRevive = true;      // @unRelive
    Vector encounterMonsters = new Vector();  // 遇敌的怪物 (EncounterMonster)
    int maxEnemies = 0;
    int minEnemyLevel = 0;
    int maxEnemyLevel = 0;

    /**
     * Computed by paintMap each frame. Particle respawn, the shine animation and map-anchored
     * effects read it to convert map coordinates to screen coordinates.
     */
    int viewX = 0;                 // 画面左上角在地图上的位置 (相机 cameraX/cameraY 是主角所在处)
    int viewY = 0;
    Vector weather = new Vector();  // @weather 的雨/雪 (Particle)
    String lineText = null;        // 消息行
    int lineUntil = 0;             // 消息行显示到第几帧
    static final int LINE_FRAMES = 30;
    Image shadeImage = null;       // @shadowScreen 的半透明黑条

    // 进入地图: x,y 为像素, 对齐到格子; dir 为朝向 (0 上, 2 下, -1 左, 1 右)
    void enterMap(int mapId, int x, int y, int dir) {
        currentMapId = mapId;
        actors = null;
        sprites = null;
        areas.removeAllElements();
        boxes.removeAllElements();
        encounterMonsters.removeAllElements();
        weather.removeAllElements();
        currentScene = null;
        currentLabel = "";
        noEncounter = false;
        shadowScreen = false;
        attackPath = null;
        canRevive = true;
        maxEnemies = 0;
        minEnemyLevel = 0;
        maxEnemyLevel = 0;
        // Each map's tile data is read from /maps/<id>.map.
        map = new TileMap("/maps/" + mapId + ".map");
        reloadMap(mapId);
        cameraX = alignToCell(x);
        cameraY = alignToGrid(y);
        hero.x = cameraX;
        hero.y = cameraY;
        hero.facing = dir;
        Mover.stepMoveAnimation(hero);
        placeFollowers();
        addLine(currentLabel);
        audioManager.playTrack(mapId);
        runAutoEvents();
    }

    // 切换地图 (STAGECHANGE_EVENT 的 MapChangeEvent 4)
    void changeMap(MapChangeEvent r) {
        enterMap(r.mapId, r.x, r.y, r.dir);
    }

    /**
     * Pending auto events start before anything moves. The hero's walking flag and position are
     * taken before the movers update, so a step that should move but did not can be detected.
     */
    void updateMap() {
        if (autoPending) {
            startAutoEvents();
        }
        boolean walking = hero.moveState == 2;
        int x = hero.x;
        int y = hero.y;
        updateMovers();
        if (walking) {
            // Still walking but not moved this tick means someone is in the way, so the hero is
            // sent back to the cell it left. Moving left or up, the start cell is the one ahead in
            // x or y, found by rounding up: stuck at x = 27 while going left from 32 gives
            // alignToCell(42) = 32. Otherwise it rounds down: stuck at 21 while going right from
            // 16 gives 16.
            if (hero.moveState == 2 && x == hero.x && y == hero.y) {
                // 走到一半被人挡住: 退回出发的格子
                Mover.setTarget(hero, hero.facing == -1 ? alignToCell(x + TileMap.tileWidth - 1) : alignToCell(x),
                        hero.facing == 0 ? alignToGrid(y + TileMap.tileHeight - 1) : alignToGrid(y));
            }
            // A step that ended this tick triggers area events first. The encounter roll happens
            // only if that left the state at walking, so an area event that started a block does
            // not also start a fight.
            if (hero.moveState != 2) {
                enterAreas();
                if (state == 2) {
                    checkEncounter();
                }
            }
        }
        // The camera sits on the hero; paintMap centres and clamps the view from it.
        cameraX = hero.x;
        cameraY = hero.y;
    }

    // 主角、地图人物、精灵和天气每帧的动作
    void updateMovers() {
        Mover.update(hero);
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                Mover.update((Mover) actors[i]);
            }
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                Mover.update((Mover) sprites[i]);
            }
        }
        for (int i = 0; i < followers.size(); i++) {
            Mover.update((Mover) followers.elementAt(i));
        }
        for (int i = 0; i < weather.size(); i++) {
            Particle p = (Particle) weather.elementAt(i);
            if (p.update(viewX, viewY)) {
                spawnParticle(p);
            }
        }
    }

    // 主角走完一步后, 进入的区域运行它的事件
    void enterAreas() {
        Box b = boxAt(hero, hero.x, hero.y);
        for (int i = 0; i < areas.size(); i++) {
            AreaObject area = (AreaObject) areas.elementAt(i);
            if ((area.dir.equals("") || Integer.parseInt(area.dir) == hero.facing)
                    && rectsOverlap(b.x, b.y, b.width, b.height, area.x, area.y, area.width, area.height)) {
                runEvent(area, 2);
                return;
            }
        }
    }

    void paintMap(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        // 画面跟着相机, 但不超出地图
        viewX = cameraX + tw / 2 - w / 2;
        if (viewX > map.mapWidth - w) {
            viewX = map.mapWidth - w;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        viewY = cameraY + th - h / 2;
        if (viewY > map.mapHeight - h) {
            viewY = map.mapHeight - h;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        // Only the tiles that intersect the screen are drawn, with the far edge clamped to the map
        // size.
        int i0 = viewX / tw;
        int j0 = viewY / th;
        int i1 = (viewX + w - 1) / tw;
        int j1 = (viewY + h - 1) / th;
        if (i1 >= map.widthInTiles) {
            i1 = map.widthInTiles - 1;
        }
        if (j1 >= map.heightInTiles) {
            j1 = map.heightInTiles - 1;
        }
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                // Ground layers are drawn cell by cell first, then boxes and people, then drawCell
                // for the same cells, so whatever drawCell paints can cover the sprites.
                map.drawLayers(g, i * tw - viewX, j * th - viewY, i, j);
            }
        }
        paintBoxes(g);
        // 人物和精灵按 y 由上到下画
        int n = 1 + (actors == null ? 0 : actors.length) + (sprites == null ? 0 : sprites.length) + followers.size();
        BattleState[] people = new BattleState[n];
        n = 0;
        people[n++] = hero;
        for (int i = 0; actors != null && i < actors.length; i++) {
            people[n++] = actors[i];
        }
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            people[n++] = sprites[i];
        }
        for (int i = 0; i < followers.size(); i++) {
            people[n++] = (BattleState) followers.elementAt(i);
        }
        for (int i = 1; i < n; i++) {
            BattleState p = people[i];
            int k = i - 1;
            while (k >= 0 && people[k].y > p.y) {
                people[k + 1] = people[k];
                k--;
            }
            people[k + 1] = p;
        }
        for (int i = 0; i < n; i++) {
            BattleState p = people[i];
            // A person's position is the top-left of its cell, and the animation anchor is the
            // bottom centre of that cell; GraphicsUtil.isLeft decides the mirroring.
            Animation.paintFrame(animOf(p), g, p.x - viewX + tw / 2, p.y - viewY + th, p.action, p.frame, GraphicsUtil.isLeft(p.facing));
        }
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                map.drawCell(g, i * tw - viewX, j * th - viewY, i, j);
            }
        }
        if (shadowScreen) {
            // @shadowScreen: 半透明的黑色盖住地图
            if (shadeImage == null) {
                int[] shade = new int[w * 16];
                for (int i = 0; i < shade.length; i++) {
                    shade[i] = 0x90000000;
                }
                shadeImage = Image.createRGBImage(shade, w, 16, true);
            }
            for (int y = 0; y < h; y += 16) {
                g.drawImage(shadeImage, 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < weather.size(); i++) {
            ((Particle) weather.elementAt(i)).draw(g, viewX, viewY);
        }
        paintLine(g);
        g.setColor(color);
    }

    /**
     * Directions come from the arrow keys or 2/8/4/6, and confirm keeps the current facing. Any
     * other key goes to the field-menu handler. Nothing else happens while the hero is mid-step.
     * The target cell is one tile away in the chosen direction.
     */
    void keyMap(int key) {
        int dir;
        switch (key) {
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                dir = 0;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                dir = 2;
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                dir = -1;
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                dir = 1;
                break;
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                dir = hero.facing;
                break;
            default:
                handleSubMenuKey(key);
                return;
        }
        if (hero.moveState == 2) {
            return;
        }
        int distance = dir == 0 || dir == 2 ? TileMap.tileHeight : TileMap.tileWidth;
        int x = hero.x + (dir == 1 ? distance : dir == -1 ? -distance : 0);
        int y = hero.y + (dir == 2 ? distance : dir == 0 ? -distance : 0);
        BattleState person = findPerson(boxAt(hero, x, y), hero);
        // For confirm, dir is the current facing, so (x, y) is the cell in front. A person there
        // runs its event with how 0; otherwise a box at exactly that cell is opened.
        if (key == KeyCodes.KEY_SELECT || key == KeyCodes.KEY_5) {
            // 面对的人
            if (person != null) {
                runEvent(person, 0);
            } else {
                openBoxAt(x, y);
            }
            return;
        }
        hero.facing = dir;
        // The hero turns even when blocked or at the edge of the map. Bumping into a person whose
        // block has the touch flag runs that block with how 1.
        if (checkMoveBlocked(dir, distance, hero.x, hero.y, hero) != 0 || !isInsideMap(x, y)) {
            Mover.stepMoveAnimation(hero);
            // 撞到带 @atattack 事件的人
            if (person != null && person.eventBlock != null && "1".equals(person.eventBlock.elementAt(2))) {
                runEvent(person, 1);
            }
            return;
        }
        // Followers are told to move before the hero starts, using his current cell, so the first
        // one steps into the cell he is leaving. Walking speed is then set to 4.
        moveFollowers(hero.x, hero.y);
        Mover.beginMoveTo(hero, x, y);
        hero.walkSpeed = 4;
    }

    /**
     * Returns a new array one longer, with obj at the end. A null group gives a one-element array.
     */
    BattleState[] appendGroup(BattleState[] group, Mover obj, boolean unused) {
        int n = group == null ? 0 : group.length;
        BattleState[] result = new BattleState[n + 1];
        for (int i = 0; i < n; i++) {
            result[i] = group[i];
        }
        result[n] = obj;
        return result;
    }

    // 地图人物的动画 (mapman.txt 中 @id = obj.kind)，用到时才载入
    Animation animOf(BattleState obj) {
        ItemEntry man = findMapMan(obj.kind);
        if (man.sequence == null) {
            man.sequence = new Animation(man.name);
        }
        return man.sequence;
    }

    Animation getShineAnimation() {
        return shineAnim;
    }

    // mover 从 (x,y) 向 dir 走 distance 像素: 0 可以走, 1 被地块挡住 (mapValue 非 0), 2 被人挡住
    int checkMoveBlocked(int dir, int distance, int x, int y, Mover mover) {
        switch (dir) {
            case -1:
                x -= distance;
                break;
            case 1:
                x += distance;
                break;
            case 0:
                y -= distance;
                break;
            case 2:
                y += distance;
                break;
        }
        Box b = boxAt(mover, x, y);
        return checkBoxBlocked(b.x, b.y, b.width, b.height, mover);
    }

    // 地图上 (x, y) 处 width x height 的框: 0 空着, 1 碰到地块 (mapValue 非 0), 2 碰到人 (不算 mover)
    int checkBoxBlocked(int x, int y, int width, int height, Mover mover) {
        Box b = new Box();
        b.x = x;
        b.y = y;
        b.width = width;
        b.height = height;
        for (int i = b.x / TileMap.tileWidth; i <= (b.x + b.width - 1) / TileMap.tileWidth; i++) {
            for (int j = b.y / TileMap.tileHeight; j <= (b.y + b.height - 1) / TileMap.tileHeight; j++) {
                if (i < 0 || j < 0 || i >= map.widthInTiles || j >= map.heightInTiles) {
                    continue;
                }
                for (int l = 0; l < map.layers.length; l++) {
                    if (map.getTileValue(map.layers[l][i][j]) != 0) {
                        return 1;
                    }
                }
            }
        }
        if (findPerson(b, mover) != null) {
            return 2;
        }
        return 0;
    }

    // 人物脚下的碰撞框 (地图坐标)。人物的坐标是所在格子的左上角, 动画锚点在格子底边的中点
    Box boxAt(BattleState p, int x, int y) {
        Box b = Animation.getBox(animOf(p), p.action, p.frame);
        Box r = new Box();
        r.x = x + TileMap.tileWidth / 2 + b.x;
        r.y = y + TileMap.tileHeight + b.y;
        r.width = b.width;
        r.height = b.height;
        return r;
    }

    // 碰撞框与 b 相交的人 (主角或地图人物), 不算 self
    BattleState findPerson(Box b, BattleState self) {
        int n = actors == null ? 0 : actors.length;
        for (int i = -1; i < n; i++) {
            BattleState p = i == -1 ? hero : actors[i];
            if (p == self) {
                continue;
            }
            Box c = boxAt(p, p.x, p.y);
            if (rectsOverlap(b.x, b.y, b.width, b.height, c.x, c.y, c.width, c.height)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The whole tile at (x, y) must lie inside the map.
     */
    boolean isInsideMap(int x, int y) {
        return x >= 0 && y >= 0 && x + TileMap.tileWidth <= map.mapWidth && y + TileMap.tileHeight <= map.mapHeight;
    }

    void scrollLeft(int distance) {
        cameraX -= distance;
    }

    void scrollRight(int distance) {
        cameraX += distance;
    }

    void scrollUp(int distance) {
        cameraY -= distance;
    }

    void scrollDown(int distance) {
        cameraY += distance;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not overlap: [0,16) and [16,32)
     * give 16 < 16, which is false.
     */
    boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // @weather: 0 雨, 1 雪, 2 横飘 (Particle 的类型)
    void initParticles(int type, Object unused) {
        weather.removeAllElements();
        for (int i = 0; i < 40; i++) {
            Particle p = new Particle(canvas, type);
            spawnParticle(p);
            // 一开始就铺满画面
            if (type == 2) {
                p.x = GraphicsUtil.nextRandom(random, canvas.getWidth());
            } else {
                p.y = GraphicsUtil.nextRandom(random, canvas.getHeight());
            }
            weather.addElement(p);
        }
    }

    // 粒子从画面上方 (横飘的从右边) 重新出现
    void spawnParticle(Particle p) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        p.originX = viewX;
        p.originY = viewY;
        p.speed = 2 + GraphicsUtil.nextRandom(random, 4);
        p.size = 3 + GraphicsUtil.nextRandom(random, 6);
        if (p.type == Particle.TYPE_LINEAR) {
            p.x = w + GraphicsUtil.nextRandom(random, w);
            p.y = GraphicsUtil.nextRandom(random, h);
        } else {
            p.x = GraphicsUtil.nextRandom(random, p.type == Particle.TYPE_DIAGONAL ? w + h : w);
            p.y = -GraphicsUtil.nextRandom(random, h / 4) - p.size;
        }
    }

    // 离开世界地图: 地图的图片和人物动画在画的时候重新载入, 这里不用再做什么
    void redrawView(boolean unused) {
    }

    // 打开世界地图前放掉地图的图片
    void releaseImages(boolean unused) {
        // Frees the map's tile images and the shade strip; both are rebuilt on the next paint.
        map.clearImages();
        shadeImage = null;
    }

    // 打开世界地图前放掉地图人物的动画 (animOf 用到时再载入)
    void freeAnimations() {
        for (int i = 0; i < mapMen.length; i++) {
            Animation.release(mapMen[i].sequence);
            mapMen[i].sequence = null;
        }
    }

    // 地图上的消息行 (地图名、战斗叙述): 显示 LINE_FRAMES 帧, 新的一行替换旧的
    void addLine(String text) {
        // Shows the line for LINE_FRAMES ticks from now: set at frameCounter 100, it is drawn
        // until 129.
        lineText = text;
        lineUntil = frameCounter + LINE_FRAMES;
    }

    void paintLine(Graphics g) {
        if (lineText == null || frameCounter >= lineUntil) {
            return;
        }
        int w = canvas.getWidth();
        int fh = GameCanvas.font.getHeight();
        drawFramedPanel(g, 10, 4, w - 20, fh + 8, 0, 0, 100, -1, -1, 200, 3, 2, true, null, false);
        GraphicsUtil.drawShadowString(g, lineText, w / 2, 8, 0xFBF3BC, 0x281B01, Graphics.TOP | Graphics.HCENTER);
    }

    // ===== 地图事件 =====
    Vector areas = new Vector();        // AreaObject
    Vector boxes = new Vector();        // 宝箱 TreasureBox
    Vector openedBoxes = new Vector();  // 已开宝箱 id
    Vector activeTasks = new Vector();  // TaskTable, 进行中的任务
    Vector finishedTasks = new Vector(); // TaskTable, 已全部完成 (ALL_FINISH_TASK) 的任务
    // 存档中的列表: deletedEvents 已删除的事件块 beid 和 "地图&人物" (DEL_MAP_ROLE); monsterBook 图鉴 (得到过的怪物种类);
    // dropTableChanges "怪物*掉落表" (SET_MONSTER_ITEM_ARRAY); advisors 助阵 (ADD_BACKMAN); counts[0] 声望

    // 正在运行的事件块: 剩下的组, 当前组里还没开始的事件, 已开始还没结束的移动/等待
    boolean eventRunning = false;
    Vector eventQueue = new Vector();
    Vector eventGroup = new Vector();
    Vector eventPending = new Vector();
    boolean waitMessage = false;       // 事件弹出的提示框 (state 7) 消失后再继续
    FocusMoveEvent focusEffect = null;    // 正在移动的镜头 (FocusMoveEvent)
    boolean focusMoved = false;
    boolean exitToMenu = false;        // GAME_WIN/GAME_OVER: 对话框关闭后回主菜单
    boolean autoPending = false;       // 进入了地图, 下一帧运行 @auto 块
    Dialog dialog = null;              // 对话框: 说话人, 正文, 页数, 当前页
    String[] dialogLines = null;
    String[] menuLines = null;         // 选择事件的问题
    int menuCursor = 0;
    Vector hiddenRoles = new Vector(); // 本地图隐藏/删除的人物 (Mover), 可以再恢复
    int scriptMapId = 0;               // 脚本所属的地图 (当前地图)
    static final int DIALOG_LINES = 3; // 对话框每页行数

    // 运行人物/区域当前的事件块; how: 0 面向按确定, 1 接触 (@atattack), 2 走进区域
    void runEvent(BattleState obj, int how) {
        Vector block = obj.eventBlock;
        if (eventRunning || block == null) {
            return;
        }
        if (how == 1 && !block.elementAt(2).equals("1")) {
            return;
        }
        startBlock(block);
    }

    // 进入地图后运行 @auto 事件块. 下一帧在地图上才开始, 因为进入地图的调用者 (newGame, WorldMap) 随后会 setStateIdle
    void runAutoEvents() {
        autoPending = true;
    }

    // 运行 @auto 事件块 (主角, 再是各人物; 运行找到的第一个)
    void startAutoEvents() {
        // Cleared first, so the auto block runs at most once per map entry even when a block is
        // already running.
        autoPending = false;
        if (eventRunning) {
            return;
        }
        if (isAutoBlock(hero)) {
            startBlock(hero.eventBlock);
            return;
        }
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (isAutoBlock(actors[i])) {
                startBlock(actors[i].eventBlock);
                return;
            }
        }
    }

    /**
     * Element 1 of a block is its auto flag; only "1" counts.
     */
    boolean isAutoBlock(BattleState obj) {
        return obj.eventBlock != null && obj.eventBlock.elementAt(1).equals("1");
    }

    // 事件块: ["beid", auto, atattack, imgHint, 组, 组, ...]; imgHint 不为 "0" 时先显示第 n 条提示 (hint.txt)
    void startBlock(Vector block) {
        eventRunning = true;
        exitToMenu = false;
        waitMessage = false;
        focusMoved = false;
        activeDialog = null;
        eventPending.removeAllElements();
        setBlockGroups(block);
        state = 3;
        String hint = (String) block.elementAt(3);
        if (!hint.equals("0")) {
            queueText(hints[Integer.parseInt(hint) - 1], null);
            waitMessage = true;
        }
        advanceQueue();
    }

    /**
     * Groups start at element 4. The current group is cleared too, so events of that group that
     * had not started yet are dropped; gotoBlock relies on this to abandon the rest of a block.
     */
    void setBlockGroups(Vector block) {
        eventQueue.removeAllElements();
        eventGroup.removeAllElements();
        for (int i = 4; i < block.size(); i++) {
            eventQueue.addElement(block.elementAt(i));
        }
    }

    // 跳到事件块 beid, 当前块剩下的事件不再运行 (GOTO_EVENT, 条件和选择的分支, 战斗的 @win/@lose)
    // beid < 0 或没有这个块时接着运行当前块
    void gotoBlock(int beid) {
        if (beid < 0 || isVisited(beid)) {
            return;
        }
        Vector block = hero.findEventBlock(beid);
        for (int i = 0; block == null && actors != null && i < actors.length; i++) {
            block = actors[i].findEventBlock(beid);
        }
        for (int i = 0; block == null && i < hiddenRoles.size(); i++) {
            block = ((BattleState) hiddenRoles.elementAt(i)).findEventBlock(beid);
        }
        for (int i = 0; block == null && i < areas.size(); i++) {
            block = ((BattleState) areas.elementAt(i)).findEventBlock(beid);
        }
        if (block != null) {
            setBlockGroups(block);
        }
    }

    // 事件中人物和镜头的移动; 提示框消失后继续
    void updateEvents() {
        updateMovers();
        if (focusEffect != null) {
            FocusMoveEvent f = focusEffect;
            cameraX = stepToward(cameraX, f.x, f.speed);
            cameraY = stepToward(cameraY, f.y, f.speed);
            if (cameraX == f.x && cameraY == f.y) {
                focusEffect = null;
                if (f.waitForArrival) {
                    releaseDialog(f);
                    advanceQueue();
                }
            }
        }
        if (waitMessage) {
            waitMessage = false;
            advanceQueue();
        }
    }

    /**
     * Moves value at most speed toward target without overshooting: 10 toward 15 at speed 4 gives
     * 14, then 15.
     */
    static int stepToward(int value, int target, int speed) {
        if (Math.abs(target - value) <= speed) {
            return target;
        }
        return value < target ? value + speed : value - speed;
    }

    /**
     * id 12 marks a choice; any other active entry draws the dialog, if one is open.
     */
    void paintEvents(Graphics g) {
        if (activeDialog == null) {
            return;
        }
        if (activeDialog.id == 12) {
            paintChoice(g, (ChoiceEvent) activeDialog);
        } else if (dialog != null) {
            paintDialog(g);
        }
    }

    // 对话框: 下方的框, 左上角说话人的名字, 每页 DIALOG_LINES 行; @blackScreen 时背景全黑
    void paintDialog(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int lineHeight = GameCanvas.font.getHeight();
        if (activeDialog instanceof NamedAction && ((NamedAction) activeDialog).blackScreen) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        int boxH = lineHeight * DIALOG_LINES + 12;
        // Leaves a line plus 4 pixels at the bottom for the confirm label.
        int boxY = h - boxH - lineHeight - 4;
        drawFramedPanel(g, 4, boxY, w - 8, boxH, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        int nameX = 4;
        if (dialog.headImage != null) {
            g.drawImage(dialog.headImage, 4, boxY, Graphics.BOTTOM | Graphics.LEFT);
            nameX += dialog.headImage.getWidth() + 2;
        }
        if (!dialog.name.equals("")) {
            int nameW = GameCanvas.font.stringWidth(dialog.name) + 12;
            drawFramedPanel(g, nameX, boxY - lineHeight - 6, nameW, lineHeight + 6, 120, 70, 0, -1, -1, -1, 3, 2, true, null, false);
            GraphicsUtil.drawShadowString(g, dialog.name, nameX + 6, boxY - lineHeight - 3, 0xFFFF00, 0x281B01, 0);
        }
        for (int i = 0; i < DIALOG_LINES; i++) {
            int k = dialog.index * DIALOG_LINES + i;
            if (k >= dialogLines.length) {
                break;
            }
            GraphicsUtil.drawMarkupString(canvas, g, dialogLines[k], 20, boxY + 6 + i * lineHeight, 0);
        }
        if (frameCounter / 4 % 2 == 0) {
            g.setColor(0xFBF3BC);
            g.fillTriangle(w - 20, boxY + boxH - 10, w - 12, boxY + boxH - 10, w - 16, boxY + boxH - 6);
        }
        drawArrows(g, true, false);
    }

    // 选择: 问题, 下面是各个回答, 光标在当前回答前
    void paintChoice(Graphics g, ChoiceEvent menu) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int lineHeight = GameCanvas.font.getHeight() + 4;
        int lines = menuLines == null ? 0 : menuLines.length;
        int boxH = (lines + menu.options.length) * lineHeight + 16;
        int boxY = h - boxH >> 1;
        drawFramedPanel(g, 10, boxY, w - 20, boxH, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        for (int i = 0; i < lines; i++) {
            GraphicsUtil.drawMarkupString(canvas, g, menuLines[i], 28, boxY + 8 + i * lineHeight, 0);
        }
        for (int i = 0; i < menu.options.length; i++) {
            int rowY = boxY + 8 + (lines + i) * lineHeight;
            if (i == menuCursor) {
                paintSelector(g, 28, rowY + (lineHeight - 4 - cursorImage.getHeight()) / 2, 0, frameCounter);
            }
            GraphicsUtil.drawShadowString(g, menu.options[i], 44, rowY, i == menuCursor ? 0xFFFF00 : 0xFFFFFF, 0x281B01, 0);
        }
        drawArrows(g, true, false);
    }

    // 对话: 确定翻页, 最后一页后关闭; 选择: 上下移动, 确定后运行所选回答的事件块
    void keyEvents(int key) {
        if (activeDialog == null) {
            return;
        }
        if (activeDialog.id == 12) {
            ChoiceEvent menu = (ChoiceEvent) activeDialog;
            switch (key) {
                case KeyCodes.KEY_UP:
                case KeyCodes.KEY_2:
                    menuCursor = (menuCursor + menu.options.length - 1) % menu.options.length;
                    break;
                case KeyCodes.KEY_DOWN:
                case KeyCodes.KEY_8:
                    menuCursor = (menuCursor + 1) % menu.options.length;
                    break;
                case KeyCodes.KEY_SELECT:
                case KeyCodes.KEY_5:
                case KeyCodes.KEY_SOFT1:
                    releaseDialog(menu);
                    state = 3;
                    gotoBlock(menu.blockIds[menuCursor]);
                    advanceQueue();
                    break;
            }
            return;
        }
        if (dialog == null || (key != -5 && key != 53 && key != -21)) {
            return;
        }
        if (dialog.index + 1 < dialog.count) {
            dialog.index++;
            return;
        }
        BaseEntry ev = activeDialog;
        dialog = null;
        releaseDialog(ev);
        if (exitToMenu) {
            finishBlock();
            canvas.nextState = 21;
            canvas.sceneId = 1;
            return;
        }
        advanceQueue();
    }

    // 事件块 beid 已运行过 (被 DEL_EVENT 删除): 不再解析, 也不再是人物的当前块
    boolean isVisited(int beid) {
        return deletedEvents.contains(String.valueOf(beid));
    }

    // 人物的事件块中第一个没删除的, 就是它现在的事件块
    Vector findUnvisited(Vector entries) {
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            Vector block = (Vector) entries.elementAt(i);
            if (!isVisited(Integer.parseInt((String) block.elementAt(0)))) {
                return block;
            }
        }
        return null;
    }

    // 删除事件块 beid (DEL_EVENT), 有它的人物/区域换到下一个块
    void deleteBlock(int beid) {
        if (!isVisited(beid)) {
            deletedEvents.addElement(String.valueOf(beid));
        }
        hero.setEventBlock(findUnvisited(hero.eventBlocks));
        for (int i = 0; actors != null && i < actors.length; i++) {
            actors[i].setEventBlock(findUnvisited(actors[i].eventBlocks));
        }
        for (int i = 0; i < hiddenRoles.size(); i++) {
            BattleState obj = (BattleState) hiddenRoles.elementAt(i);
            obj.setEventBlock(findUnvisited(obj.eventBlocks));
        }
        for (int i = 0; i < areas.size(); i++) {
            BattleState obj = (BattleState) areas.elementAt(i);
            obj.setEventBlock(findUnvisited(obj.eventBlocks));
        }
    }

    // 事件 ev 结束 (Mover 走完/等完, 商店关闭, 对话框关闭); ev 可以为 null
    void releaseDialog(BaseEntry ev) {
        if (ev == null) {
            return;
        }
        eventPending.removeElement(ev);
        if (activeDialog == ev) {
            activeDialog = null;
        }
    }

    // 继续运行: 开始当前组里剩下的事件, 组里的都结束后进入下一组, 全部结束后事件块结束
    void advanceQueue() {
        if (!eventRunning) {
            return;
        }
        if (activeDialog == null) {
            if (state == 7) {
                messageState = 3;
            } else {
                state = 3;
            }
        }
        while (eventRunning && activeDialog == null && !waitMessage) {
            if (eventGroup.size() > 0) {
                BaseEntry ev = (BaseEntry) eventGroup.elementAt(0);
                eventGroup.removeElementAt(0);
                startEvent(ev);
                if (eventRunning && state == 7 && activeDialog == null) {
                    waitMessage = true;
                }
            } else if (eventPending.size() > 0) {
                return;
            } else if (eventQueue.size() > 0) {
                Vector group = (Vector) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
                for (int i = 0; i < group.size(); i++) {
                    eventGroup.addElement(group.elementAt(i));
                }
            } else {
                finishBlock();
            }
        }
    }

    /**
     * Clears everything a block holds. A camera moved by a focus event snaps back to the hero. If
     * a timed message is still showing, the stack is emptied and the message returns to walking
     * when it ends; otherwise walking resumes now.
     */
    void finishBlock() {
        eventRunning = false;
        eventQueue.removeAllElements();
        eventGroup.removeAllElements();
        eventPending.removeAllElements();
        activeDialog = null;
        dialog = null;
        waitMessage = false;
        focusEffect = null;
        if (focusMoved) {
            cameraX = hero.x;
            cameraY = hero.y;
        }
        if (state == 7) {
            stateStack.removeAllElements();
            messageState = 2;
        } else {
            setStateIdle();
        }
    }

    // 开始一个事件. 要等待的事件设 activeDialog (对话, 选择, 商店...) 或放进 eventPending (移动, 等待), 其余立即完成
    void startEvent(BaseEntry ev) {
        MapObject obj = null;
        if (ev instanceof MapObject) {
            obj = (MapObject) ev;
        }
        switch (ev.id) {
            case 0:
                startSpeech((NamedAction) ev);
                break;
            case 3:
                startNpcMove((NpcMoveEvent) ev);
                break;
            case 4:
                // The new map is entered in the middle of the block, and the remaining groups run
                // on it.
                changeMap((MapChangeEvent) ev);
                break;
            case 24:
                // MAP_GOTO: 地图部分
                break;
            case 5:
                queueText(((NamedAction) ev).label, null);
                break;
            case 6:
                // A focus that is not waited on lets the block continue while the camera moves.
                focusEffect = (FocusMoveEvent) ev;
                focusMoved = true;
                if (focusEffect.waitForArrival) {
                    eventPending.addElement(ev);
                }
                break;
            case 11:
                deleteBlock(obj.value);
                break;
            case 12:
                ChoiceEvent menu = (ChoiceEvent) ev;
                // Wrapped to the screen width minus 56 because the text starts at x 28 in a box
                // inset 10 pixels on each side.
                menuLines = GraphicsUtil.wrapText(menu.question, canvas.getWidth() - 56, canvas);
                menuCursor = 0;
                activeDialog = ev;
                state = 12;
                break;
            case 13:
                obj.target.setAction(obj.value, animOf(obj.target));
                break;
            case 14:
                obj.target.facing = obj.value;
                Mover.stepMoveAnimation((Mover) obj.target);
                break;
            case 15:
                // The mover is given ev, and the event stays pending until the wait is over.
                Mover.beginWait((Mover) obj.target, obj.value, ev);
                eventPending.addElement(ev);
                break;
            case 16:
                autoHint = ((NamedAction) ev).label;
                addLine(autoHint);
                break;
            case 18:
                BattleUnit lead = (BattleUnit) allUnits.elementAt(0);
                BattleUnit.addSkill(lead, obj.value, 1);
                // The first unit in the party learns the skill at level 1.
                queueText(describeUnit(lead, true) + " 学会了 " + SpriteLayer.getTitle(obj.value, this), null);
                break;
            case 19:
                // 世界地图结束事件块: 离开时回到地图行走, 进入地点时换地图
                finishBlock();
                openWorldMapEvent(obj);
                break;
            case 92:
                openMapPoint(obj.value);
                break;
            case 20:
                addItem(createItem(obj.value));
                queueText("得到 " + ItemTable.getTitle(null, obj.value, this), null);
                break;
            case 21:
                // A task is accepted only once: not when it is already active or already finished.
                if (findTask(activeTasks, obj.value) == null && findTask(finishedTasks, obj.value) == null) {
                    activeTasks.addElement(new TaskTable(this, obj.value));
                    queueText("接受任务：" + TaskTable.getTaskName(obj.value, this), null);
                }
                break;
            case 22:
                obj.target.x = obj.x;
                obj.target.y = obj.y;
                obj.target.facing = obj.value;
                Mover.stepMoveAnimation((Mover) obj.target);
                if (obj.target == hero) {
                    cameraX = obj.x;
                    cameraY = obj.y;
                }
                break;
            case 25:
            case 55:
                // Removes one item; the message appears only if one was actually taken.
                if (removeItem(obj.value, 1) > 0) {
                    queueText("失去 " + ItemTable.getTitle(null, obj.value, this), null);
                }
                break;
            case 26:
                // Moves the task from active to finished, marks it done and claimed, and adds its
                // reputation to counts[0].
                TaskTable task = findTask(activeTasks, obj.value);
                if (task != null) {
                    task.done = true;
                    task.claimed = true;
                    activeTasks.removeElement(task);
                    finishedTasks.addElement(task);
                    counts[0] += TaskTable.getTaskSw(obj.value, this);
                    queueText("任务 " + TaskTable.getTaskName(obj.value, this) + " 全部完成，声望+" + TaskTable.getTaskSw(obj.value, this), null);
                }
                break;
            case 27:
            case 28:
            case 29:
                // activeDialog is set before opening, which makes openShop skip its own state
                // push; the block then waits until the shop closes.
                activeDialog = ev;
                openShop(ev.id);
                goOnIfStateKept(ev);
                break;
            case 30:
                // A count of -1 takes the whole stock of that item.
                if (removeItem(obj.value, -1) > 0) {
                    queueText("失去所有的 " + ItemTable.getTitle(null, obj.value, this), null);
                }
                break;
            case 31:
                gold += obj.value;
                queueText("得到 " + obj.value + " 金币", null);
                break;
            case 32:
                // 倒下的战士苏醒, 恢复一半生命
                for (int i = 0; i < allUnits.size(); i++) {
                    BattleUnit u = (BattleUnit) allUnits.elementAt(i);
                    if (!u.alive || u.hp <= 0) {
                        u.alive = true;
                        u.acted = false;
                        u.hp = u.displayHp / 2;
                    }
                }
                queueText("倒下的同伴苏醒了", null);
                break;
            case 33:
                // The flag makes keyEvents leave for the main menu when this dialog closes.
                exitToMenu = true;
                showDialog("", "恭喜你，游戏通关！");
                activeDialog = ev;
                break;
            case 34:
                exitToMenu = true;
                showDialog("", "游戏结束。");
                activeDialog = ev;
                break;
            case 35:
                // 短信计费的替身: 不发短信, 总是当作没有付费, 走 @no 分支
                gotoBlock(obj.y);
                break;
            case 36:
                // The unit object from the event joins only if it is not already in the party; its
                // stats are recomputed and its kind is added to the monster book.
                if (allUnits.indexOf(obj.unit) == -1) {
                    allUnits.addElement(obj.unit);
                    BattleUnit.recalcStats(obj.unit);
                    showMonster(obj.unit.kind);
                    queueText(describeUnit(obj.unit, true) + " 加入了队伍", null);
                }
                break;
            case 37:
                gotoBlock(obj.value);
                break;
            case 38:
                // The fight holds this event as activeDialog; leaveBattle continues the block
                // through followFight.
                activeDialog = ev;
                startFight(obj);
                goOnIfStateKept(ev);
                break;
            case 39:
                // The block is abandoned and the state is set straight to the event's value.
                finishBlock();
                state = obj.value;
                break;
            case 40:
                for (int i = 0; i < allUnits.size(); i++) {
                    BattleUnit u = (BattleUnit) allUnits.elementAt(i);
                    u.alive = true;
                    u.acted = false;
                    u.hp = u.displayHp;
                    u.mp = u.displayMp;
                }
                queueText("全体恢复了生命和内力", null);
                break;
            case 41:
                reloadMap(obj.value);
                break;
            case 42:
                // Branches to x if a unit of that kind is in the party, else to y.
                gotoBlock(findUnit(allUnits, obj.value) != null ? obj.x : obj.y);
                break;
            case 43:
                BattleUnit lost = findUnit(allUnits, obj.value);
                if (lost != null) {
                    allUnits.removeElement(lost);
                    queueText(describeUnit(lost, true) + " 离开了队伍", null);
                }
                break;
            case 44:
                TaskTable doneTask = findTask(activeTasks, obj.value);
                if (doneTask != null) {
                    doneTask.done = true;
                    queueText("任务 " + TaskTable.getTaskName(obj.value, this) + " 完成", null);
                }
                break;
            case 45:
                // A task that is not found gives null, which removeElement simply does not find.
                activeTasks.removeElement(findTask(activeTasks, obj.value));
                finishedTasks.removeElement(findTask(finishedTasks, obj.value));
                break;
            case 46:
                boolean levelFound = false;
                for (int i = 0; i < allUnits.size(); i++) {
                    if (((BattleUnit) allUnits.elementAt(i)).level >= obj.value) {
                        levelFound = true;
                    }
                }
                // x when any unit has reached the level, y otherwise.
                gotoBlock(levelFound ? obj.x : obj.y);
                break;
            case 47:
                gotoBlock(gold >= obj.value ? obj.x : obj.y);
                break;
            case 48:
                gold -= obj.value;
                if (gold < 0) {
                    gold = 0;
                }
                queueText("失去 " + obj.value + " 金币", null);
                break;
            case 49:
                // 除了主角 (第一个战士) 全部离队
                while (allUnits.size() > 1) {
                    allUnits.removeElementAt(1);
                }
                removedUnits.removeAllElements();
                break;
            case 50:
                monsterBook.removeAllElements();
                for (int i = 0; i < allUnits.size(); i++) {
                    showMonster(((BattleUnit) allUnits.elementAt(i)).kind);
                }
                break;
            case 51:
                // 开场: 显示地图名
                addLine(currentLabel);
                break;
            case 52:
                // Percent of monster kinds seen: 15 of 60 kinds gives 25, which is compared with
                // the event's value.
                gotoBlock(monsterBook.size() * 100 / BattleUnit.monsterTable.length >= obj.value ? obj.x : obj.y);
                break;
            case 53:
                gotoBlock(counts[0] >= obj.value ? obj.x : obj.y);
                break;
            case 54:
                gotoBlock(countItem(obj.value) > 0 ? obj.x : obj.y);
                break;
            case 57:
                gotoBlock(allUnits.size() >= obj.value ? obj.x : obj.y);
                break;
            case 58:
                // 重新开始: 清掉金钱, 物品, 任务和剧情记录
                resetGameData();
                activeTasks.removeAllElements();
                finishedTasks.removeAllElements();
                deletedEvents.removeAllElements();
                advisors.removeAllElements();
                dropTableChanges.removeAllElements();
                monsterBook.removeAllElements();
                openedBoxes.removeAllElements();
                break;
            case 60:
                // Value 1 shows the target role; any other value hides it.
                if (obj.value == 1) {
                    showRole(obj.target.objectId);
                } else {
                    hideRole(obj.target.objectId);
                }
                break;
            case 66:
                obj.target.kind = obj.value;
                Mover.stepMoveAnimation((Mover) obj.target);
                break;
            case 68:
                // Applies the new drop table, then keeps only the latest change per monster in
                // dropTableChanges so a loaded save can apply it again. Entries are "index*text",
                // for example "3*5&20,7&10".
                NamedAction itemArray = (NamedAction) ev;
                setDropTable(itemArray.value, itemArray.label);
                for (int i = dropTableChanges.size() - 1; i >= 0; i--) {
                    if (((String) dropTableChanges.elementAt(i)).startsWith(itemArray.value + "*")) {
                        dropTableChanges.removeElementAt(i);
                    }
                }
                dropTableChanges.addElement(itemArray.value + "*" + itemArray.label);
                break;
            case 70:
                hideRole(obj.value);
                break;
            case 71:
                showRole(obj.value);
                break;
            case 72:
                // 1: 本地图不能用回城卷轴 (ShopMenu 看 noFly)
                noFly = obj.value;
                break;
            case 73:
            case 74:
                // 73 moves a unit of that kind from the party to the reserve list, 74 moves it
                // back.
                Vector from = ev.id == 73 ? allUnits : removedUnits;
                BattleUnit moved = findUnit(from, obj.value);
                if (moved != null) {
                    from.removeElement(moved);
                    (ev.id == 73 ? removedUnits : allUnits).addElement(moved);
                }
                break;
            case 75:
                boolean allFine = true;
                for (int i = 0; i < allUnits.size(); i++) {
                    if (((BattleUnit) allUnits.elementAt(i)).level < obj.value) {
                        allFine = false;
                    }
                }
                gotoBlock(allFine ? obj.x : obj.y);
                break;
            case 76:
                // x is the item id and y the required count; the branches are width when enough,
                // height when not.
                gotoBlock(countItem(obj.x) >= obj.y ? obj.width : obj.height);
                break;
            case 77:
                // The "map&role" record survives map reloads: hideDeletedRoles hides the role
                // whenever that map is loaded. If the map is the current one, the role is hidden
                // now as well.
                if (!deletedEvents.contains(obj.y + "&" + obj.x)) {
                    deletedEvents.addElement(obj.y + "&" + obj.x);
                }
                if (obj.y == scriptMapId) {
                    hideRole(obj.x);
                }
                break;
            case 78:
                deletedEvents.removeElement(obj.y + "&" + obj.x);
                if (obj.y == scriptMapId) {
                    showRole(obj.x);
                }
                break;
            case 79:
                boolean haveAll = true;
                // Every listed item must be held in at least its listed count.
                for (int i = 0; i < obj.itemIds.length; i++) {
                    if (countItem(obj.itemIds[i]) < obj.itemCounts[i]) {
                        haveAll = false;
                    }
                }
                gotoBlock(haveAll ? obj.x : obj.y);
                break;
            case 80:
                for (int i = 0; i < obj.itemIds.length; i++) {
                    removeItem(obj.itemIds[i], obj.itemCounts[i]);
                }
                break;
            case 82:
                counts[0] += obj.value;
                queueText("声望+" + obj.value, null);
                break;
            case 84:
            case 85:
                // The advisor is always removed first, so 84 never adds a duplicate. Stats of the
                // whole party are recomputed after the change.
                String backman = String.valueOf(obj.value);
                advisors.removeElement(backman);
                if (ev.id == 84) {
                    advisors.addElement(backman);
                    queueText(new HeroData().getBuffText(obj.value), null);
                }
                for (int i = 0; i < allUnits.size(); i++) {
                    BattleUnit.recalcStats((BattleUnit) allUnits.elementAt(i));
                }
                break;
            case 86:
                for (int i = 0; i < allUnits.size(); i++) {
                    BattleUnit u = (BattleUnit) allUnits.elementAt(i);
                    u.exp += obj.value;
                    // One gain can raise several levels; the loop stops when nextExp is 0 or more
                    // than exp.
                    while (u.nextExp > 0 && u.exp >= u.nextExp) {
                        BattleUnit.levelUp(u, false);
                    }
                }
                queueText("全体获得经验 " + obj.value, null);
                break;
            case 87:
                // The follower is created on the hero's cell and facing.
                addFollower(obj.value, hero.x, hero.y, hero.facing, 0);
                break;
            case 88:
                for (int i = followers.size() - 1; i >= 0; i--) {
                    if (((Mover) followers.elementAt(i)).kind == obj.value) {
                        followers.removeElementAt(i);
                    }
                }
                break;
            case 91:
                activeDialog = ev;
                // Like a shop, the save event is modal while it runs.
                saveGameEvent();
                goOnIfStateKept(ev);
                break;
            case 93:
                showMonster(obj.value);
                break;
            default:
                // 画面效果和 CG: 1,2,8,9,10,56,59,61,62,63,64,65,67,69,89,90,120
                startEffect(ev);
                break;
        }
    }

    // 商店/战斗/存档的入口没有换状态, 也没有放开 ev (还是空桩) 时不等待
    void goOnIfStateKept(BaseEntry ev) {
        if (state == 3 && activeDialog == ev) {
            activeDialog = null;
        }
    }

    // 对话: "名字：正文" 时显示名字, 主角说话时是第一个战士的名字; @isTurn (默认) 时说话人转向主角
    void startSpeech(NamedAction speech) {
        String name = "";
        String text = speech.label;
        int colon = text.indexOf("：");
        if (colon > 0 && colon <= 6) {
            name = text.substring(0, colon);
            text = text.substring(colon + 1);
        } else if (speech.target == hero) {
            name = allUnits.size() > 0 ? describeUnit((BattleUnit) allUnits.elementAt(0), true) : new HeroData().getHeroName(0);
        }
        if (speech.turnToHero && speech.target instanceof Mover && speech.target != hero) {
            Mover m = (Mover) speech.target;
            int dx = hero.x - m.x;
            int dy = hero.y - m.y;
            if (Math.abs(dx) > Math.abs(dy)) {
                m.facing = dx > 0 ? 1 : -1;
            } else {
                m.facing = dy > 0 ? 2 : 0;
            }
            Mover.stepMoveAnimation(m);
        }
        showDialog(name, text);
        // 头像: CHANGEHEAD 给过的; 主角说话时是第一个战士的
        if (speech.target == hero) {
            // The hero's head comes from the first unit's kind, or kind 0 when the party is empty.
            dialog.head = TextHelper.getHeadPath(allUnits.size() > 0 ? ((BattleUnit) allUnits.elementAt(0)).kind : 0);
        }
        // Head overrides set by CHANGEHEAD ("id&path") replace the default for that speaker.
        for (int i = 0; speech.target != null && i < heads.size(); i++) {
            String head = (String) heads.elementAt(i);
            if (head.startsWith(speech.target.objectId + "&")) {
                dialog.head = head.substring(head.indexOf('&') + 1);
            }
        }
        dialog.headImage = GraphicsUtil.loadImage(null, dialog.head);
        activeDialog = speech;
    }

    /**
     * Page count is the number of wrapped lines divided by 3, rounded up: 4 lines give 2 pages.
     */
    void showDialog(String name, String text) {
        dialog = new Dialog();
        dialog.name = name;
        dialog.text = text;
        dialogLines = GraphicsUtil.wrapText(text, canvas.getWidth() - 40, canvas);
        dialog.count = (dialogLines.length + DIALOG_LINES - 1) / DIALOG_LINES;
        dialog.index = 0;
    }

    // 人物走到 (x, y): @isT=T 时等走到再继续, @isF=T 时镜头跟着走 (Mover.cameraFollows)
    void startNpcMove(NpcMoveEvent move) {
        Mover m = (Mover) move.target;
        if (currentScene == m) {
            currentScene = null;
        }
        if (move.waitForArrival) {
            Mover.beginDash(m, move.x, move.y, move, move.cameraFollows);
            eventPending.addElement(move);
        } else {
            Mover.beginMoveTo(m, move.x, move.y);
            m.cameraFollows = move.cameraFollows;
        }
        // 绕开挡路的地块和人: 按格子找路, 从所在处起一格一格走 (找不到路时直走)
        int[][] route = new PathFinder(this, m).findPath(m.x / TileMap.tileWidth, m.y / TileMap.tileHeight,
                move.x / TileMap.tileWidth, move.y / TileMap.tileHeight);
        if (route != null) {
            Mover.loadPath(m, route);
            Mover.setTarget(m, m.x, m.y);
        }
    }

    // 隐藏本地图的人物 id (不画, 不挡路, 不能对话), 可以用 showRole 恢复
    void hideRole(int id) {
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i].objectId == id) {
                hiddenRoles.addElement(actors[i]);
                BattleState[] rest = new BattleState[actors.length - 1];
                for (int j = 0, k = 0; j < actors.length; j++) {
                    if (j != i) {
                        rest[k++] = actors[j];
                    }
                }
                actors = rest;
                return;
            }
        }
    }

    /**
     * Moves the first matching hidden role back, appended at the end of actors.
     */
    void showRole(int id) {
        for (int i = 0; i < hiddenRoles.size(); i++) {
            Mover m = (Mover) hiddenRoles.elementAt(i);
            if (m.objectId == id) {
                hiddenRoles.removeElementAt(i);
                actors = appendGroup(actors, m, true);
                return;
            }
        }
    }

    // 读入地图 mapId 的脚本 (enterMap, REINIT_SENCE): 人物和事件块随任务状态 (@phase) 更新
    void reloadMap(int mapId) {
        scriptMapId = mapId;
        actors = null;
        sprites = null;
        areas.removeAllElements();
        boxes.removeAllElements();
        encounterMonsters.removeAllElements();
        hiddenRoles.removeAllElements();
        hero.eventBlocks = null;
        hero.eventBlock = null;
        scriptParser.loadMapRoles(mapId);
        scriptParser.loadMapSprites(mapId);
        scriptParser.loadMapEvents(mapId);
        hideDeletedRoles(mapId);
    }

    // 被 DEL_MAP_ROLE 删除的人物 (deletedEvents 中的 "地图&人物") 在读入地图后隐藏
    void hideDeletedRoles(int mapId) {
        String prefix = mapId + "&";
        for (int i = 0; i < deletedEvents.size(); i++) {
            String s = (String) deletedEvents.elementAt(i);
            if (s.startsWith(prefix)) {
                hideRole(Integer.parseInt(s.substring(prefix.length())));
            }
        }
    }

    TaskTable findTask(Vector list, int taskId) {
        for (int i = 0; i < list.size(); i++) {
            TaskTable t = (TaskTable) list.elementAt(i);
            if (t.taskId == taskId) {
                return t;
            }
        }
        return null;
    }

    BattleUnit findUnit(Vector list, int kind) {
        for (int i = 0; i < list.size(); i++) {
            BattleUnit u = (BattleUnit) list.elementAt(i);
            if (u.kind == kind) {
                return u;
            }
        }
        return null;
    }

    // 图鉴: 得到过的怪物种类 (monsterBook)
    void showMonster(int kind) {
        if (!monsterBook.contains(String.valueOf(kind))) {
            monsterBook.addElement(String.valueOf(kind));
        }
    }

    // 药品和任务道具成堆 (size 是数量, 同 ShopMenu.consumeItem), 其余每件一个
    boolean isStacked(int itemId) {
        return ItemTable.isUsable(itemId, this) || ItemTable.getTypeName(ItemTable.getGroup(itemId, this)).indexOf("任务道具") != -1;
    }

    // 行囊中物品 itemId 的数量
    int countItem(int itemId) {
        Vector list = getEntityList(ItemTable.getGroup(itemId, this));
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            ItemTable item = (ItemTable) list.elementAt(i);
            if (item.slot == itemId) {
                n += isStacked(itemId) ? item.size : 1;
            }
        }
        return n;
    }

    // 从行囊拿走 count 个物品 itemId (count < 0: 全部), 返回拿走的数量
    int removeItem(int itemId, int count) {
        Vector list = getEntityList(ItemTable.getGroup(itemId, this));
        int removed = 0;
        for (int i = list.size() - 1; i >= 0 && removed != count; i--) {
            ItemTable item = (ItemTable) list.elementAt(i);
            if (item.slot != itemId) {
                continue;
            }
            int n = isStacked(itemId) ? item.size : 1;
            if (count >= 0 && n > count - removed) {
                item.size -= count - removed;
                removed = count;
            } else {
                list.removeElementAt(i);
                removed += n;
            }
        }
        return removed;
    }

    // 打开宝箱 (主角面向宝箱按确定时, 地图部分调用). 类型 1 的宝箱锁着, 要用掉一把钥匙 (物品 11)
    // TreasureBox: x, y 坐标, boxType 宝箱类型, item 物品, boxId 宝箱 id
    void openBox(TreasureBox box) {
        if (box.boxType == 1) {
            if (countItem(11) <= 0) {
                queueText("宝箱锁着，需要钥匙才能打开", null);
                return;
            }
            removeItem(11, 1);
        }
        boxes.removeElement(box);
        openedBoxes.addElement(String.valueOf(box.boxId));
        if (box.item == null) {
            queueText("宝箱是空的", null);
        } else {
            addItem(box.item);
            queueText("得到 " + ItemTable.getTitle(box.item, box.item.slot, this), null);
        }
    }

    // 面前格子 (x, y) 里的宝箱
    void openBoxAt(int x, int y) {
        for (int i = 0; i < boxes.size(); i++) {
            TreasureBox box = (TreasureBox) boxes.elementAt(i);
            if (box.x == x && box.y == y) {
                openBox(box);
                return;
            }
        }
    }

    // 宝箱 (没有图片): 棕色的箱子, 锁着的 (类型 1) 带一把黄锁
    void paintBoxes(Graphics g) {
        for (int i = 0; i < boxes.size(); i++) {
            TreasureBox box = (TreasureBox) boxes.elementAt(i);
            int x = box.x - viewX;
            int y = box.y - viewY;
            g.setColor(0x8B5A2B);
            g.fillRect(x + 2, y + 4, 12, 10);
            g.setColor(0x3C2410);
            g.drawRect(x + 2, y + 4, 11, 9);
            g.drawLine(x + 2, y + 7, x + 13, y + 7);
            if (box.boxType == 1) {
                g.setColor(0xFFD700);
                g.fillRect(x + 7, y + 8, 2, 3);
            }
        }
    }

    // 跟随的人物: 主角从 (x, y) 走开时, 第一个走到 (x, y), 后面的跟着前一个
    void moveFollowers(int x, int y) {
        for (int i = 0; i < followers.size(); i++) {
            Mover m = (Mover) followers.elementAt(i);
            int mx = m.x;
            int my = m.y;
            if (mx != x || my != y) {
                Mover.beginMoveTo(m, x, y);
                m.walkSpeed = 4;
            }
            x = mx;
            y = my;
        }
    }

    // 进入地图: 跟随的人物站到主角身边
    void placeFollowers() {
        for (int i = 0; i < followers.size(); i++) {
            Mover m = (Mover) followers.elementAt(i);
            m.x = hero.x;
            m.y = hero.y;
            m.facing = hero.facing;
            Mover.stepMoveAnimation(m);
        }
    }

    // 怪物 (种类 monsterId, 等级 level), 带技能 magics 和武器 attackId (-1 没有)
    BattleUnit createMember(int monsterId, int level, int[] magics, int attackId) {
        BattleUnit unit = new BattleUnit(this, monsterId);
        BattleUnit.initStats(unit, level);
        for (int i = 0; magics != null && i < magics.length; i++) {
            BattleUnit.addSkill(unit, magics[i], 1);
        }
        if (attackId != -1) {
            unit.equipped = createItem(attackId);
        }
        BattleUnit.recalcStats(unit);
        return unit;
    }

    // 新的物品: size 是数量 (药品等为 1) 或装备的耐久 (@useCount)
    ItemTable createItem(int itemId) {
        return new ItemTable(this, itemId, ItemTable.getMaxDurability(itemId, this));
    }

    // 怪物 index 的掉落表换成 text ("物品&几率,...", 同 monster.txt 的 @item); 存档的 dropTableChanges 读回时也调用
    void setDropTable(int index, String text) {
        Vector pairs = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(",", start);
            if (end == -1) {
                end = text.length();
            }
            String entry = text.substring(start, end);
            int amp = entry.indexOf("&");
            pairs.addElement(new int[]{Integer.parseInt(entry.substring(0, amp)), Integer.parseInt(entry.substring(amp + 1))});
            start = end + 1;
        }
        int[][] table = null;
        if (pairs.size() > 0) {
            table = new int[pairs.size()][];
            pairs.copyInto(table);
        }
        BattleUnit.monsterTable[index].drops = table;
    }

    // ===== 画面效果/CG =====
    // (frameImage/bufferGraphics 在开始 CG 时创建)
    static final int STATE_EFFECT = 62;    // 画面效果进行中 (闪光, 刀光, 黑屏, 诗, 动画, 擦除, 电影黑边的伸缩)
    static final int STATE_CG = 120;       // CG 进行中 (SceneLayer)
    static final int MOVIE_BAR = 32;       // 电影黑边的高度
    BaseEntry effect = null;       // 正在播放的效果或 CG 事件
    int effectUnder = 2;           // 效果下面的状态 (地图 2, 事件 3/12), 也压在 stateStack 里
    int effectFrame = 0;           // 效果已播放的帧数
    boolean quake = false;         // STARTQUAKE/STOPQUAKE: 地图画面震动
    int movieBars = 0;             // MOVIE_ON/MOVIE_OFF: 上下黑边现在的高度
    Mover shineTarget = null;      // SHINE: 在闪光的人物 (Mover 的 moveState 10, 动画是 shineAnim)
    ScreenTransition wipe = null;  // EFFECT_EVENT 的擦除
    Animation effectAnim = null;   // BAOZHOGN/SET_ANI_PLAY 播放一次的动画
    int effectAct = 0;
    int effectX = 0;               // 动画的锚点: BAOZHOGN 在屏幕上, SET_ANI_PLAY 在地图上
    int effectY = 0;
    String[] poemLines = null;     // EFFECT_POET 的诗句, 从下往上滚
    Image poemImage = null;
    Vector heads = new Vector();   // CHANGEHEAD: "人物id&头像路径", 对话框画说话人的头像

    // 地图事件中的画面效果和 CG. 要等的效果设 activeDialog = ev 并压入 STATE_EFFECT / STATE_CG (或让人物闪光),
    // 结束时 releaseDialog(ev) + advanceQueue(); 其余立即完成
    void startEffect(BaseEntry ev) {
        MapObject obj = null;
        if (ev instanceof MapObject) {
            obj = (MapObject) ev;
        }
        switch (ev.id) {
            case 8:
                quake = true;
                break;
            case 9:
                quake = false;
                break;
            case 63:
                initParticles(obj.value, null);
                break;
            case 64:
                weather.removeAllElements();
                break;
            case 90:
                // @a=true -> 0: 地图变暗
                shadowScreen = obj.value == 0;
                break;
            case 67:
                NamedAction head = (NamedAction) ev;
                String id = String.valueOf(head.target.objectId);
                // Keeps one head per role id; a newer one replaces the older.
                for (int i = heads.size() - 1; i >= 0; i--) {
                    if (((String) heads.elementAt(i)).startsWith(id + "&")) {
                        heads.removeElementAt(i);
                    }
                }
                heads.addElement(id + "&" + head.label);
                break;
            case 59:
                // 人物闪光: Mover 播完 shineAnim 后 finishState 调 releaseDialog + advanceQueue
                activeDialog = ev;
                shineAnim = new Animation("/cg/shine.ani");
                shineTarget = (Mover) obj.target;
                Mover.beginShine(shineTarget, ev);
                break;
            case 120:
                startCG((SceneLayer) ev);
                break;
            default:
                // 1, 2, 10, 56, 61, 62, 65, 69, 89
                pushEffect(ev);
                break;
        }
    }

    /**
     * A wipe first snapshots the current state into frameImage so the transition has the old
     * picture. Every effect then becomes activeDialog, records the state underneath, pushes it and
     * switches to STATE_EFFECT; endEffect pops it back.
     */
    void pushEffect(BaseEntry ev) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        switch (ev.id) {
            case 62:
                // 擦除当前画面: 0 方块展开, 1 左右拉开 (画面从黑中出现), 2 四角收拢, 3 左右收拢 (画面变黑)
                ScreenTransition.reset();
                frameImage = Image.createImage(w, h);
                bufferGraphics = frameImage.getGraphics();
                paintState(bufferGraphics, state);
                int kind = ((MapObject) ev).value;
                wipe = new ScreenTransition(ScreenTransition.KIND_FRAME, 0, 0, 0, 0, null);
                if (kind == ScreenTransition.PATTERN_SPLIT) {
                    wipe.startSplitWipe();
                } else if (kind == ScreenTransition.PATTERN_BOX) {
                    wipe.startBoxWipe();
                } else {
                    wipe.pattern = (byte) kind;
                }
                break;
            case 65:
                effectAnim = new Animation(((NamedAction) ev).label);
                effectAct = 0;
                effectX = w / 2;
                // The anchor is the frame's bottom centre, so this centres the first frame
                // vertically: with h = 320 and a frame 80 high, y = 200 and the frame spans 120 to
                // 200.
                effectY = (h + Animation.getFrameSize(effectAnim, 0, 0)[1]) / 2;
                break;
            case 89:
                MapObject ani = (MapObject) ev;
                effectAnim = new Animation(ani.src);
                effectAct = ani.value;
                effectX = ani.x;
                effectY = ani.y;
                break;
            case 69:
                NamedAction poem = (NamedAction) ev;
                poemLines = GraphicsUtil.wrapText(poem.label, w - 20, canvas);
                poemImage = GraphicsUtil.loadImage(null, poem.imagePath);
                break;
        }
        activeDialog = ev;
        effect = ev;
        effectFrame = 0;
        effectUnder = state;
        stateStack.addElement(state + "@0");
        state = STATE_EFFECT;
    }

    // STATE_EFFECT 每帧
    void updateEffect() {
        effectFrame++;
        switch (effect.id) {
            case 1:
                movieBars += 4;
                if (movieBars >= MOVIE_BAR) {
                    movieBars = MOVIE_BAR;
                    endEffect(true);
                }
                break;
            case 2:
                movieBars -= 4;
                if (movieBars <= 0) {
                    movieBars = 0;
                    endEffect(true);
                }
                break;
            case 10:
            case 61:
                if (effectFrame >= 8) {
                    endEffect(true);
                }
                break;
            case 56:
                if (effectFrame >= MESSAGE_FRAMES) {
                    endEffect(true);
                }
                break;
            case 62:
                // 收拢的擦除结束时 ScreenTransition 自己弹出状态
                wipe.updateByMode();
                if (ScreenTransition.closeRequested) {
                    // The closing wipe has already popped the state, so only the finishing steps
                    // run.
                    endEffect(false);
                } else if (ScreenTransition.finished) {
                    endEffect(true);
                }
                break;
            case 65:
            case 89:
                if (effectFrame >= 2 * Animation.getFrameCount(effectAnim, effectAct)) {
                    endEffect(true);
                }
                break;
            case 69:
                int lines = poemLines == null ? 0 : poemLines.length;
                if (effectFrame * ((NamedAction) effect).value > canvas.getHeight() + lines * GameCanvas.font.getHeight()) {
                    endEffect(true);
                }
                break;
        }
    }

    /**
     * Ends the effect, pops unless told not to, frees the resources of the effect and resumes the
     * event block that was waiting on it.
     */
    void endEffect(boolean pop) {
        BaseEntry ev = effect;
        effect = null;
        if (pop) {
            popState();
        }
        if (ev.id == 62) {
            ScreenTransition.reset();
            wipe = null;
        }
        Animation.release(effectAnim);
        effectAnim = null;
        poemLines = null;
        poemImage = null;
        releaseDialog(ev);
        advanceQueue();
    }

    // 地图加上持续的效果: 震动, 人物的闪光, 电影黑边
    void paintWorld(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int dx = 0;
        int dy = 0;
        if (quake) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            dx = GraphicsUtil.nextRandom(random, 9) - 4;
            dy = GraphicsUtil.nextRandom(random, 9) - 4;
        }
        g.translate(dx, dy);
        paintMap(g);
        if (shineAnim != null && shineTarget != null && shineTarget.moveState == 10
                && shineTarget.shineFrame >= 0 && shineTarget.shineFrame < Animation.getFrameCount(shineAnim, 0)) {
            Animation.paintFrame(shineAnim, g, shineTarget.x - viewX + TileMap.tileWidth / 2,
                    shineTarget.y - viewY + TileMap.tileHeight, 0, shineTarget.shineFrame, false);
        }
        g.translate(-dx, -dy);
        if (movieBars > 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, movieBars);
            g.fillRect(0, h - movieBars, w, movieBars);
        }
    }

    // STATE_EFFECT: 下面的状态, 再画效果
    void paintEffect(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int color = g.getColor();
        switch (effect.id) {
            case 10:
                // 闪两下
                if (effectFrame % 4 < 2) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, w, h);
                }
                break;
            case 61:
                // 刀光: 一道白光从左下划到右上, 然后变细消失
                int len = effectFrame < 4 ? w * (effectFrame + 1) / 4 : w;
                int thick = effectFrame < 4 ? 8 : 8 - (effectFrame - 3) * 2;
                int x0 = 0;
                int y0 = h * 3 / 4;
                int x1 = len;
                int y1 = y0 - len * h / 2 / w;
                g.setColor(0xFFFFFF);
                g.fillTriangle(x0, y0 - thick, x1, y1 - thick, x1, y1 + thick);
                g.fillTriangle(x0, y0 - thick, x1, y1 + thick, x0, y0 + thick);
                break;
            case 56:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                paintCentredLines(g, GraphicsUtil.wrapText(((NamedAction) effect).label, w - 20, canvas), h / 2);
                break;
            case 62:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                wipe.render(g, bufferGraphics, frameImage);
                break;
            case 65:
            case 89:
                int x = effectX;
                int y = effectY;
                if (effect.id == 89) {
                    x -= viewX;
                    y -= viewY;
                }
                Animation.paintFrame(effectAnim, g, x, y, effectAct, effectFrame / 2 % Animation.getFrameCount(effectAnim, effectAct), false);
                break;
            case 69:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                if (poemImage != null) {
                    g.drawImage(poemImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Lines start at the bottom edge and rise value pixels per tick.
                paintCentredLines(g, poemLines, h - effectFrame * ((NamedAction) effect).value);
                break;
        }
        g.setColor(color);
    }

    // 从 y 开始居中画几行字
    void paintCentredLines(Graphics g, String[] lines, int y) {
        int lh = GameCanvas.font.getHeight();
        for (int i = 0; lines != null && i < lines.length; i++) {
            GraphicsUtil.drawShadowString(g, lines[i], canvas.getWidth() / 2, y + i * lh, 0xFBF3BC, 0x281B01, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // CG: 第一层 (kind 10, 有边框的居中图) 先擦除出现, 然后各层一起动; kind 2 的层走完 (timeout) 后第一层擦除收拢,
    // ScreenTransition 弹出 CG 的状态, 事件继续
    SceneLayer cg = null;

    /**
     * The CG becomes the active entry. Layer 0, when it is a framed picture, renders its first
     * image into frameImage so the opening wipe reveals it. The state underneath is pushed and
     * paintCG draws it behind the layers.
     */
    void startCG(SceneLayer scene) {
        cg = scene;
        activeDialog = scene;
        ScreenTransition.reset();
        frameImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
        bufferGraphics = frameImage.getGraphics();
        ScreenTransition first = (ScreenTransition) cg.layers.elementAt(0);
        if (first.kind == ScreenTransition.KIND_FRAME) {
            // 开场擦除露出的是第一张画面
            first.renderFrame(Image.createImage(1, 1).getGraphics(), bufferGraphics, frameImage);
        }
        effectUnder = state;
        stateStack.addElement(state + "@0");
        state = STATE_CG;
    }

    // 擦除 (第一层的 MODE_WIPE) 时只动第一层
    boolean cgWiping() {
        return ((ScreenTransition) cg.layers.elementAt(0)).renderMode == ScreenTransition.MODE_WIPE;
    }

    /**
     * A closeRequested from any updated layer ends the CG at once. Once a layer reports timeout,
     * layer 0 starts a closing wipe, chosen at random between split and box.
     */
    void updateCG() {
        boolean wiping = cgWiping();
        for (int i = 0; i < cg.layers.size() && (i == 0 || !wiping); i++) {
            ((ScreenTransition) cg.layers.elementAt(i)).updateByMode();
            if (ScreenTransition.closeRequested) {
                endCG();
                return;
            }
        }
        if (ScreenTransition.timeout && !wiping) {
            ScreenTransition first = (ScreenTransition) cg.layers.elementAt(0);
            first.renderMode = ScreenTransition.MODE_WIPE;
            if (GraphicsUtil.nextRandom(random, 2) == 0) {
                first.startSplitWipe();
            } else {
                first.startBoxWipe();
            }
        }
    }

    /**
     * The state underneath is drawn first so the open parts of a wipe show the map.
     */
    void paintCG(Graphics g) {
        // 开场的方块擦除下面露出地图
        paintState(g, effectUnder);
        boolean wiping = cgWiping();
        for (int i = 0; i < cg.layers.size() && (i == 0 || !wiping); i++) {
            ((ScreenTransition) cg.layers.elementAt(i)).render(g, bufferGraphics, frameImage);
        }
        if (!wiping) {
            cg.paintAnimation(g);
        }
    }

    // ScreenTransition 已经弹出了状态
    void endCG() {
        SceneLayer scene = cg;
        cg = null;
        ScreenTransition.reset();
        scene.release();
        releaseDialog(scene);
        advanceQueue();
    }


    // ===== 战斗 =====
    static int attackMaxMan = 3;   // 每方的战斗位置数

    /**
     * Fixed arrays of attackMaxMan slots; null in a slot means empty. Both are null outside
     * battle, which the hero page uses to tell battle from map.
     */
    BattleUnit[] frontSlots = null;
    BattleUnit[] backSlots = null;     // 不在战斗中为 null
    Vector frontParty = new Vector();
    Vector backParty = new Vector();
    Vector allUnits = new Vector();
    Vector advisors = new Vector();
    BattleUnit[] skillTargets = null;
    BattleUnit ownUnit = null;
    BattleUnit lastActor = null;
    BattleUnit frontReplacement = null;
    BattleUnit backReplacement = null;

    int[] frontX = new int[attackMaxMan];
    int[] backX = new int[attackMaxMan];
    int[] frontShiftX = new int[attackMaxMan];
    int[] backShiftX = new int[attackMaxMan];
    int[] frontOffsets = new int[attackMaxMan];
    int[] backSwapOffsets = new int[attackMaxMan];
    int[] backOffsets = new int[attackMaxMan];
    int lastActorX, lastActorY, ownUnitX, ownUnitY;
    int ownCastX, ownCastY, enemyCastX, enemyCastY;

    Image attackImage;
    Image diwoImage;
    Image ballImage;
    Image bannerGlowImage;
    Image[] damageFrames;
    Image[] labelImages;
    Image cachedText;
    Image shadowImage;
    Image background;
    Image imgCursor;
    int[][] menuRects;
    Animation hitAnim;
    Animation beAttackAnim;
    Animation cursorAnim;

    int battleMode = 0;
    int battleOutcome = 0;
    boolean playerTurn = false;
    int slotCursor = 0;
    boolean inputLocked = false;
    String[] labels = null;
    int battleMenuCursor = 0;
    int targetCursor = 0;
    boolean targetBack = false;
    int targetAction = 0;
    int cursorY = 0;
    String[] equipment = null;
    int maxBullets = 0;
    int scrollOffset = 0;
    int bottomMargin = 0;
    int buttonCount = 0;
    Vector pendingActions = new Vector();
    Vector damageRecords = new Vector();
    boolean fixedFight = false;    // 固定战斗
    int captureTimer = 0;
    boolean captureSucceeds = false;
    boolean criticalPending = false;
    boolean criticalFlash = false;
    int evolveProgress = 0;
    MapObject fightEvent = null;        // 正在打的固定战斗 (GOTO_FIGHT_EVENT); 遇敌时为 null
    int encounterSteps = 0;             // 上次遇敌后走的步数
    Vector resultLines = new Vector();  // 战斗结果画面 (16) 的文字

    /**
     * States 4, 17, 18, 19 and 88 run the battle scene, 34 the capture timer, 103 the wipe-out
     * sequence; 16, the result screen, waits for a key.
     */
    void updateBattle() {
        criticalFlash = criticalPending;   // 爆击的伤害落下之前画面闪烁
        // 固定战斗的事件在战斗中由 fightEvent 拿着: activeDialog 不为 null 时, 关上行囊 (ShopMenu.exitShop) 会当作商店事件结束
        if (fightEvent != null && activeDialog == fightEvent) {
            activeDialog = null;
        }
        switch (state) {
            case 4:
            case 17:
            case 18:
            case 19:
            case 88:
                battleScene.updateState();
                break;
            case 34:
                tickCapture();
                break;
            case 103:
                battleScene.tickAnnihilate();
                break;
        }
        // 光标所在的己方位置空了 (阵亡下场, 没有替补) 时移到还在场上的人
        if (frontSlots != null && slotCursor < attackMaxMan && frontSlots[slotCursor] == null) {
            for (int i = attackMaxMan - 1; i >= 0; i--) {
                if (frontSlots[i] != null) {
                    slotCursor = i;
                }
            }
        }
    }

    /**
     * The result screen replaces everything. Target selection and wipe-out draw their own screens.
     * Other states draw the battlefield, then the list or panel of their sub-state.
     */
    void paintBattle(Graphics g, int s) {
        switch (s) {
            case 16:
                drawResult(g);
                return;
            case 88:
                battleScene.drawTargetSelect(g);
                break;
            case 103:
                battleScene.drawAnnihilate(g);
                break;
            default:
                battleScene.render(g);
                switch (s) {
                    case 17:
                        battleScene.drawUnitList(g);
                        break;
                    case 18:
                        battleScene.drawUnitList(g);
                        battleScene.drawSwapMenu(g);
                        break;
                    case 19:
                        drawSkillList(g);
                        break;
                    case 34:
                        drawCapture(g);
                        break;
                }
                break;
        }
        paintLine(g);
        // 打击特效的位置: 己方出手画在 lastActor 身上, 敌方出手画在 ownUnit 身上
        ownCastX = lastActorX;
        ownCastY = lastActorY;
        enemyCastX = ownUnitX;
        enemyCastY = ownUnitY;
    }

    /**
     * In state 4 the battle scene handles the key. If that opened the item bag with no lastActor,
     * the first front enemy becomes the capture target. During capture, keys work only once the
     * throw succeeded and the timer is done; when the naming form has been requested, the capture
     * is closed.
     */
    void keyBattle(int key) {
        switch (state) {
            case 4:
                battleScene.handleKey(key);
                if (battleScene.showItemList && lastActor == null) {
                    // 战斗中打开行囊: 捕缚符 (ShopMenu) 对准 lastActor, 取眼前的第一个敌人
                    lastActor = battleScene.pickFirstTarget(backSlots);
                }
                break;
            case 16:
                switch (key) {
                    case KeyCodes.KEY_SOFT1:
                    case KeyCodes.KEY_SELECT:
                    case KeyCodes.KEY_5:
                        leaveBattle();
                        break;
                }
                break;
            case 17:
                battleScene.onTurnMenuKey(key);
                break;
            case 18:
                battleScene.onUnitListKey(key);
                break;
            case 19:
                battleScene.onSkillKey(key);
                break;
            case 34:
                if (captureTimer == 0 && captureSucceeds) {
                    battleScene.onConfirmKey(key);
                    if (canvas.screenState == 9) {
                        closeCapture();
                    }
                }
                break;
            case 88:
                battleScene.onActionKey(key);
                break;
        }
    }

    BattleScene getRenderer() {
        return battleScene;
    }

    // 光标所在单位的名字、等级、体力、内力; 敌方 (side 1) 的画在上面, 己方的画在下面
    void drawUnitCard(Graphics g, BattleUnit u, int side) {
        int fh = GameCanvas.font.getHeight();
        int w = 190;
        int h = fh * 2 + 8;
        int x = canvas.getWidth() - w >> 1;
        int y = side == 1 ? fh + 10 : canvas.getHeight() - h - fh - 2;
        drawFramedPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        GraphicsUtil.drawShadowString(g, describeUnit(u, true) + " LV:" + u.level, x + 18, y + 4, 0xFBF3BC, 0x281B01, 0);
        GraphicsUtil.drawShadowString(g, "体力" + u.hp + "/" + u.displayHp + " 内力" + u.mp + "/" + u.displayMp, x + 18, y + 4 + fh, 0xFFFFFF, 0x281B01, 0);
    }

    /**
     * Units without a custom name show the monster name for their kind.
     */
    String describeUnit(BattleUnit u, boolean unused) {
        if (u.nameText.equals("")) {
            return BattleUnit.monsterName(u.kind, this);
        }
        return u.nameText;
    }

    /**
     * Returns the slot index on the chosen side, or -1. Only valid during battle, when the slots
     * exist.
     */
    int indexOfSprite(BattleUnit u, boolean playerSide) {
        BattleUnit[] slots = playerSide ? frontSlots : backSlots;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == u) {
                return i;
            }
        }
        return -1;
    }

    int skillCount(BattleUnit u) {
        return u.skillCount;
    }

    // 这一方还有活着的单位吗 (己方 frontParty, 敌方 backParty)
    boolean hasAlive(boolean playerSide) {
        Vector units = playerSide ? frontParty : backParty;
        for (int i = 0; i < units.size(); i++) {
            if (((BattleUnit) units.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }

    // 替补: party 中活着、不在场上、也没被队列里的换人动作 (type 7) 选上的第一个
    BattleUnit findReserve(Vector party, BattleUnit[] field, Vector queue) {
        for (int i = 0; i < party.size(); i++) {
            BattleUnit u = (BattleUnit) party.elementAt(i);
            boolean used = !u.alive;
            for (int j = 0; j < field.length; j++) {
                if (field[j] == u) {
                    used = true;
                }
            }
            for (int j = 0; j < queue.size(); j++) {
                Action a = (Action) queue.elementAt(j);
                if (a.type == 7 && a.target == u) {
                    used = true;
                }
            }
            if (!used) {
                return u;
            }
        }
        return null;
    }

    // 能换上场: 活着, 不在场上
    boolean canSwapIn(BattleUnit u) {
        if (!u.alive) {
            return false;
        }
        for (int i = 0; i < frontSlots.length; i++) {
            if (frontSlots[i] == u) {
                return false;
            }
        }
        return true;
    }

    // 从 level 级升到下一级要的经验
    int expToLevelUp(BattleUnit u, int level) {
        return BattleUnit.chargeTime(u.kind, this) * level / 4;
    }

    // 记进 damageRecords 的经验: 打在敌人身上的伤害, 不超过它剩下的体力; 对己方的 (治疗、增益) 不算
    int expForDamage(BattleUnit attacker, int amount, BattleUnit target) {
        if (backParty.indexOf(target) == -1) {
            return 0;
        }
        if (amount < 0) {
            amount = -amount;
        }
        if (amount > target.hp) {
            amount = target.hp;
        }
        return amount;
    }

    // 技能的等级
    int skillPoints(BattleUnit u, int skillId) {
        for (int i = 0; i < u.learnedSkills.length; i++) {
            if (u.learnedSkills[i][0] == skillId) {
                return u.learnedSkills[i][1];
            }
        }
        return 0;
    }

    // 装备用坏了: 从武将身上拿掉 (同 HeroMenu 卸下装备; 秘籍带来的技能也一起没了)
    void unequipItem(BattleUnit u, int group) {
        ItemTable item;
        if (u.equipped != null && ItemTable.getGroup(u.equipped.slot, this) == group) {
            item = u.equipped;
            u.equipped = null;
        } else {
            int idx = BattleUnit.indexOfEquip(u, group);
            item = u.equipments[idx];
            u.equipments[idx] = null;
        }
        if (group == 7) {
            int skill = ItemTable.getSkillId(item.slot, this);
            if (skill != -1) {
                BattleUnit.removeSkill(u, skill);
            }
        }
        BattleUnit.recalcStats(u);
        addLine(describeUnit(u, true) + " 的 " + ItemTable.getTitle(item, item.slot, this) + " 坏了");
    }

    // 胜利: 经验 (damageRecords {frontParty 下标, 数值}) 够了就升级, 金钱, 怪物掉落的物品放进行囊; 然后是结果画面
    void finishVictory() {
        battleOutcome = 1;
        resultLines.removeAllElements();
        resultLines.addElement("战斗胜利！");
        for (int i = 0; i < damageRecords.size(); i++) {
            int[] record = (int[]) damageRecords.elementAt(i);
            BattleUnit u = (BattleUnit) frontParty.elementAt(record[0]);
            if (!u.alive || record[1] <= 0) {
                continue;
            }
            u.exp += record[1];
            resultLines.addElement(describeUnit(u, true) + " 获得经验 " + record[1]);
            // A single gain can pass several thresholds, and each level-up adds a line.
            while (u.exp >= u.nextExp) {
                BattleUnit.levelUp(u, true);
                resultLines.addElement(describeUnit(u, true) + " 升到 " + u.level + " 级");
            }
        }
        int reward = 0;
        for (int i = 0; i < backParty.size(); i++) {
            BattleUnit e = (BattleUnit) backParty.elementAt(i);
            reward += BattleUnit.defaultSpeed(e.kind, this) * e.level / 5;
            int[][] drops = BattleUnit.monsterDrops(e.kind, this);
            for (int k = 0; drops != null && k < drops.length; k++) {
                if (GraphicsUtil.nextRandom(random, 100) < drops[k][1]) {
                    addItem(createItem(drops[k][0]));
                    resultLines.addElement("获得 " + ItemTable.getTitle(null, drops[k][0], this));
                }
            }
        }
        gold += reward;
        resultLines.addElement("获得金钱 " + reward);
        battleScene.openResult();
    }

    // 全军覆没: 结果画面之后 leaveBattle 走失败的结局
    void onBattleLost() {
        battleOutcome = -1;
        resultLines.removeAllElements();
        resultLines.addElement("全军覆没……");
        if (isGameOver()) {
            resultLines.addElement("游戏结束");
        } else {
            resultLines.addElement("武将们被救了回来");
        }
        battleScene.openResult();
    }

    // 失败后游戏结束: 不能复活的地图 (@unRelive), 又不是写了 @lose 的固定战斗
    boolean isGameOver() {
        return !canRevive && (fightEvent == null || fightEvent.y == -1);
    }

    // 逃跑成功: 没有奖励, 直接回地图
    void escapeBattle() {
        battleOutcome = 0;
        leaveBattle();
    }

    void markVisited(int monsterKind) {
        showMonster(monsterKind);
    }

    // ===== 战斗的开始和结束 =====

    // 固定战斗 (GOTO_FIGHT_EVENT, MapObject 38): monsters 是怪物, x/y 是 @win/@lose; 不能逃跑。
    // 事件运行时先设 activeDialog = ev; 打完 followFight 接着走
    void startFight(MapObject ev) {
        fightEvent = ev;
        fixedFight = true;
        beginBattle(ev.monsters);
    }

    // 遇敌: 从 @appearEnemy 的怪物 (encounterMonsters) 中随机选 1 到 @maxCount 只, 等级在 @level 的范围里 (不低于怪物自己的等级)
    void startEncounter() {
        fightEvent = null;
        fixedFight = false;
        Vector enemies = new Vector();
        int count = 1 + GraphicsUtil.nextRandom(random, maxEnemies);
        for (int i = 0; i < count; i++) {
            EncounterMonster m = (EncounterMonster) encounterMonsters.elementAt(GraphicsUtil.nextRandom(random, encounterMonsters.size()));
            int lv = minEnemyLevel + GraphicsUtil.nextRandom(random, maxEnemyLevel - minEnemyLevel + 1);
            if (lv < m.level) {
                lv = m.level;
            }
            enemies.addElement(createMember(m.monsterID, lv, m.magics, m.attackID));
        }
        beginBattle(enemies);
    }

    // 主角在地图上每走完一步调用: 走过几步之后按几率遇敌; @noAttack (noEncounter) 和没有 @appearEnemy 的地图不遇敌
    void checkEncounter() {
        if (noEncounter || encounterMonsters.size() == 0) {
            return;
        }
        encounterSteps++;
        if (encounterSteps > 6 && GraphicsUtil.nextRandom(random, 100) < 10) {
            encounterSteps = 0;
            startEncounter();
        }
    }

    // 布置战场, 进入战斗 (state 4)。战斗前的状态压栈, leaveBattle 时 popState 回去
    void beginBattle(Vector enemies) {
        stateStack.addElement(state + "@0");
        frontSlots = new BattleUnit[attackMaxMan];
        backSlots = new BattleUnit[attackMaxMan];
        frontOffsets = new int[attackMaxMan];
        frontShiftX = new int[attackMaxMan];
        // 敌方的滑入/滑出位移: 画图 (backShiftX)、换人 (backSwapOffsets) 和 BattleUnit (backOffsets) 是同一组数
        backOffsets = new int[attackMaxMan];
        // All three enemy offset names share one array, so a change under one name shows through
        // the others.
        backSwapOffsets = backOffsets;
        backShiftX = backOffsets;
        frontParty.removeAllElements();
        backParty.removeAllElements();
        int n = 0;
        for (int i = 0; i < allUnits.size(); i++) {
            BattleUnit u = (BattleUnit) allUnits.elementAt(i);
            frontParty.addElement(u);
            BattleUnit.resetAction(u);
            u.acted = false;
            if (u.alive && n < attackMaxMan) {
                frontSlots[n] = u;
                frontOffsets[n] = 60;   // 开场从下面滑上来
                n++;
            }
        }
        n = 0;
        for (int i = 0; i < enemies.size(); i++) {
            BattleUnit u = (BattleUnit) enemies.elementAt(i);
            // 固定战斗的怪物读地图时就建好了, 再打一次时重新满血
            u.hp = 0;
            u.mp = 0;
            u.alive = true;
            u.ailment = null;
            u.buffEffect = null;
            BattleUnit.recalcStats(u);
            BattleUnit.resetAction(u);
            u.acted = false;
            backParty.addElement(u);
            if (n < attackMaxMan) {
                backSlots[n] = u;
                n++;
            }
        }
        for (int i = 0; i < attackMaxMan; i++) {
            // Slot x positions: the player's 80, 140, 200 and the enemy's 40, 100, 160.
            frontX[i] = 80 + i * 60;
            backX[i] = 40 + i * 60;
        }
        pendingActions.removeAllElements();
        damageRecords.removeAllElements();
        skillTargets = null;
        ownUnit = null;
        lastActor = null;
        frontReplacement = null;
        backReplacement = null;
        labels = null;
        inputLocked = false;
        slotCursor = 0;
        battleOutcome = 0;
        battleMode = 0;
        maxBullets = 0;
        playerTurn = true;
        criticalPending = false;
        battleScene.showItemList = false;
        attackImage = GraphicsUtil.loadImage(attackImage, attackPath != null ? attackPath : "/attack/senlin.png");
        diwoImage = GraphicsUtil.loadImage(diwoImage, "/ui/diwoImage.png");
        ballImage = GraphicsUtil.loadImage(ballImage, "/ui/ballImage.png");
        bannerGlowImage = GraphicsUtil.loadImage(bannerGlowImage, "/ui/bannerGlowImage.png");
        cachedText = GraphicsUtil.loadImage(cachedText, "/ui/cachedText.png");
        shadowImage = GraphicsUtil.loadImage(shadowImage, "/ui/shadowImage.png");
        background = GraphicsUtil.loadImage(background, "/ui/background.png");
        imgCursor = GraphicsUtil.loadImage(imgCursor, "/ui/imgCursor.png");
        damageFrames = new Image[5];
        for (int i = 0; i < damageFrames.length; i++) {
            damageFrames[i] = GraphicsUtil.loadImage(damageFrames[i], "/ui/damageFrames" + i + ".png");
        }
        labelImages = new Image[6];
        for (int i = 0; i < labelImages.length; i++) {
            labelImages[i] = GraphicsUtil.loadImage(labelImages[i], "/ui/labelImages" + i + ".png");
        }
        // 施法闪光在 imgCursor 上的六帧 {x, y, w, h}
        menuRects = new int[6][];
        for (int i = 0; i < menuRects.length; i++) {
            menuRects[i] = new int[] {i * 32, 0, 32, 30};
        }
        hitAnim = new Animation("/attack/hit.ani");
        beAttackAnim = new Animation("/attack/beattack.ani");
        cursorAnim = new Animation("/attack/cursor.ani");
        // Battle music plays only when music is on; leaveBattle stops it and restores the map
        // track.
        if (musicEnabled) {
            audioManager.stop();
            audioManager.prepare(1);
            audioManager.play();
        }
        state = 4;
    }

    // 离开战斗 (结果画面按确定, 或逃跑成功): 清理战场, 回到战斗前的状态和地图的音乐。
    // 失败时阵亡的武将复活, 不能复活的地图上游戏结束; 固定战斗接着走 @win / @lose
    void leaveBattle() {
        int outcome = battleOutcome;
        boolean over = outcome == -1 && isGameOver();
        MapObject ev = fightEvent;
        clearBattle();
        audioManager.stop();
        popState();
        if (over) {
            canvas.sceneId = 1;
            canvas.nextState = 21;
            return;
        }
        audioManager.playTrack(-1);
        if (outcome == -1) {
            // 体力为 0 的武将 recalcStats 时回满
            for (int i = 0; i < allUnits.size(); i++) {
                BattleUnit u = (BattleUnit) allUnits.elementAt(i);
                if (!u.alive) {
                    u.alive = true;
                    u.hp = 0;
                    BattleUnit.recalcStats(u);
                }
            }
        }
        if (ev != null) {
            followFight(ev, outcome == 1 ? ev.x : ev.y);
        }
    }

    // 固定战斗打完, 事件接着走: 先跳到 @win/@lose 的事件块 (-1 时不跳), 再走下去
    void followFight(MapObject ev, int next) {
        releaseDialog(ev);
        gotoBlock(next);
        advanceQueue();
    }

    // 不在战斗中: 没有敌人, 没有交手的单位 (存档要看这些), 战斗的图片放掉
    void clearBattle() {
        for (int i = 0; i < frontParty.size(); i++) {
            BattleUnit u = (BattleUnit) frontParty.elementAt(i);
            BattleUnit.resetAction(u);
            u.acted = false;
            u.ailment = null;
            if (u.buffEffect != null) {
                u.buffEffect = null;
                if (u.alive) {
                    BattleUnit.recalcStats(u);
                }
            }
        }
        frontSlots = null;
        backSlots = null;
        frontParty.removeAllElements();
        backParty.removeAllElements();
        pendingActions.removeAllElements();
        damageRecords.removeAllElements();
        skillTargets = null;
        ownUnit = null;
        lastActor = null;
        frontReplacement = null;
        backReplacement = null;
        labels = null;
        equipment = null;
        inputLocked = false;
        playerTurn = false;
        criticalPending = false;
        criticalFlash = false;
        fightEvent = null;
        fixedFight = false;
        BattleUnit.releaseAllImages();
        StatusEffect.releaseAnimations();
        attackImage = null;
        diwoImage = null;
        ballImage = null;
        bannerGlowImage = null;
        cachedText = null;
        shadowImage = null;
        background = null;
        imgCursor = null;
        damageFrames = null;
        labelImages = null;
        Animation.release(hitAnim);
        Animation.release(beAttackAnim);
        Animation.release(cursorAnim);
        hitAnim = null;
        beAttackAnim = null;
        cursorAnim = null;
        System.gc();
    }

    // 捕缚 (state 34): captureTimer 从 100 倒数; 成功时敌人离开战场, 加入队伍 (allUnits 的最后一位, 名字表单给它取名)
    void tickCapture() {
        if (captureTimer <= 0) {
            return;
        }
        captureTimer -= 4;
        if (captureTimer > 0) {
            return;
        }
        captureTimer = 0;
        if (captureSucceeds) {
            BattleUnit u = lastActor;
            backSlots[indexOfSprite(u, false)] = null;
            backParty.removeElement(u);
            BattleUnit.resetAction(u);
            u.acted = false;
            u.ailment = null;
            u.buffEffect = null;
            allUnits.addElement(u);
            BattleUnit.recalcStats(u);
        } else {
            closeCapture();
            queueText("捕缚失败！", null);
        }
    }

    // 捕缚结束: 关上行囊回到战斗; 敌人都没了就是胜利
    void closeCapture() {
        shopMenu.exitShop();
        if (!hasAlive(false)) {
            finishVictory();
        }
    }

    /**
     * The charm moves in a straight line from the bottom centre toward 20 pixels above the target.
     * Progress is (100 - captureTimer) / 100: at a timer of 60 it is 40% of the way.
     */
    void drawCapture(Graphics g) {
        if (captureTimer > 0) {
            // 捕缚符从己方飞向敌人
            int sx = canvas.getWidth() / 2;
            int sy = canvas.getHeight() - 40;
            int x = sx + (lastActor.screenX - sx) * (100 - captureTimer) / 100;
            int y = sy + (lastActor.screenY - 20 - sy) * (100 - captureTimer) / 100;
            GraphicsUtil.drawFrame(canvas, g, ballImage, x - 9, y - 8, 18, 17, frameCounter / 2 % 2, 0);
        } else if (captureSucceeds) {
            String[] lines = new String[] {"捕缚成功！", describeUnit(lastActor, true) + " 加入了队伍", "请给新战士取个名字"};
            drawPanelLines(g, lines);
            drawArrows(g, true, false);
        }
    }

    // 战斗结果 (state 16); 确定键离开战斗
    void drawResult(Graphics g) {
        int color = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.drawImage(attackImage, (canvas.getWidth() - attackImage.getWidth()) / 2, 0, 0);
        String[] lines = new String[resultLines.size()];
        resultLines.copyInto(lines);
        drawPanelLines(g, lines);
        drawArrows(g, true, false);
        g.setColor(color);
    }

    // 画面中间的面板, 一行一行的字
    void drawPanelLines(Graphics g, String[] lines) {
        int fh = GameCanvas.font.getHeight();
        int w = canvas.getWidth() - 20;
        int h = lines.length * fh + 20;
        int y = canvas.getHeight() - h >> 1;
        drawFramedPanel(g, 10, y, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        for (int i = 0; i < lines.length; i++) {
            GraphicsUtil.drawShadowString(g, lines[i], 30, y + 10 + i * fh, i == 0 ? 0xFBF3BC : 0xFFFFFF, 0x281B01, 0);
        }
    }

    // 特技列表 (state 19): ownUnit 的技能和内力消耗, 下面是光标所在技能的说明 (左右键翻行)
    void drawSkillList(Graphics g) {
        int fh = GameCanvas.font.getHeight();
        int n = skillCount(ownUnit);
        int w = canvas.getWidth() - 20;
        int h = (n + 1) * fh + 26;
        int x = 10;
        int y = canvas.getHeight() - h >> 1;
        drawFramedPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        for (int i = 0; i < n; i++) {
            int id = ownUnit.learnedSkills[i][0];
            int ty = y + 8 + i * fh;
            if (i == cursorY) {
                paintSelector(g, x + 4, ty + (fh - cursorImage.getHeight()) / 2, 0, frameCounter);
            }
            int cost = SpriteLayer.getCost(id, this);
            int color = (id >= 49 && id <= 58) || cost > ownUnit.mp ? 0xA0A0A0 : 0xFFFFFF;
            GraphicsUtil.drawShadowString(g, SpriteLayer.getTitle(id, this) + " LV" + ownUnit.learnedSkills[i][1], x + 20, ty, color, 0x281B01, 0);
            String text = "内力" + cost;
            GraphicsUtil.drawShadowString(g, text, x + w - 8 - GameCanvas.font.stringWidth(text), ty, color, 0x281B01, 0);
        }
        if (MainMenuScreen.textLines == null) {
            MainMenuScreen.textLines = GraphicsUtil.wrapText(SpriteLayer.getDescription(ownUnit.learnedSkills[cursorY][0], this), w - 40, canvas);
            MainMenuScreen.textScrollIndex = 0;
        }
        int ty = y + h - fh - 9;
        GraphicsUtil.drawShadowString(g, MainMenuScreen.textLines[MainMenuScreen.textScrollIndex], x + 20, ty, 0xFBF3BC, 0x281B01, 0);
        if (MainMenuScreen.textLines.length > 1) {
            GraphicsUtil.drawFrame(canvas, g, lrArrowImage, x + 6, ty + (fh - 14) / 2, 8, 14, 0, 0);
            GraphicsUtil.drawFrame(canvas, g, lrArrowImage, x + w - 14, ty + (fh - 14) / 2, 8, 14, 1, 0);
        }
        drawArrows(g, true, true);
    }

    // ===== 行囊/商店/人物页 =====
    // 60 地图菜单 (物品/各战士/音乐/返回)   61 选择战士 (给予装备/给予使用)
    ShopMenu shopMenu = null;
    Image itemFrameImage;
    Image weaponIconImage;
    Image coverImage;
    Image diamondImage;
    Image crossImage;
    Image bigImage;
    Image backgroundImage;
    int keyState;                  // 按键到达时的状态
    String[] fieldLabels = null;   // 地图菜单 (60)
    int fieldCursor = 0;
    String[] unitLabels = null;    // 选择战士 (61)
    int unitCursor = 0;
    boolean giveEquip = false;     // 61: true 给予装备, false 给予使用

    // 行囊、商店和人物页的图片
    void loadMenuImages() {
        itemFrameImage = GraphicsUtil.loadImage(itemFrameImage, "/ui/itemFrameImage.png");
        weaponIconImage = GraphicsUtil.loadImage(weaponIconImage, ItemTable.imagePath);
        coverImage = GraphicsUtil.loadImage(coverImage, "/ui/coverImage.png");
        diamondImage = GraphicsUtil.loadImage(diamondImage, "/ui/diamondImage.png");
        crossImage = GraphicsUtil.loadImage(crossImage, "/ui/crossImage.png");
        bigImage = GraphicsUtil.loadImage(bigImage, "/ui/bigImage.png");
        backgroundImage = GraphicsUtil.loadImage(backgroundImage, "/ui/backgroundImage.png");
    }

    /**
     * entityLists is indexed by item group, so the bag shares the save data's lists.
     */
    Vector getEntityList(int type) {
        return entityLists[type];
    }

    // 放进行囊：药品、材料等可叠加的物品 (及任务道具) 与同种的合成一堆，装备各占一格
    void addItem(ItemTable item) {
        int type = ItemTable.getGroup(item.slot, this);
        Vector list = getEntityList(type);
        // Merging adds the new size to the first matching entry, and the passed object is dropped.
        // Equipment always takes a new entry.
        if (ItemTable.isUsable(item.slot, this) || ItemTable.getTypeName(type).indexOf("任务道具") != -1) {
            for (int i = 0; i < list.size(); i++) {
                ItemTable it = (ItemTable) list.elementAt(i);
                if (it.slot == item.slot) {
                    it.size += item.size;
                    return;
                }
            }
        }
        list.addElement(item);
    }

    // 用掉一次 (装备是耐久)；用完时返回 true，用完的消耗品从行囊里拿走，坏掉的装备留着
    boolean useItemOnce(ItemTable item) {
        // A potion with size 1 drops to 0 and leaves the bag. A worn-out weapon stays, kept at
        // size 0.
        item.size--;
        if (item.size > 0) {
            return false;
        }
        item.size = 0;
        if (!ItemTable.isEquipment(item.slot, this)) {
            getEntityList(ItemTable.getGroup(item.slot, this)).removeElement(item);
        }
        return true;
    }

    // 商店 (事件 27/28/29)。没有对话时压入当前状态, exitShop 弹出; 有对话时 exitShop 交给 advanceQueue
    void openShop(int kind) {
        loadMenuImages();
        shopMenu = new ShopMenu(this, canvas, kind);
        if (activeDialog == null) {
            stateStack.addElement(state + "@0");
        }
        state = 10;
    }

    // 行囊 (战斗的物品行囊、地图菜单的物品)
    void openItemMenu() {
        loadMenuImages();
        shopMenu = new ShopMenu(this, canvas, 0);
        shopMenu.loadAllItems();
        stateStack.addElement(state + "@0");
        state = 10;
    }

    // 人物页 (20)
    void openHeroDetail(BattleUnit u) {
        loadMenuImages();
        heroMenu.hero = u;
        if (backSlots == null) {
            heroMenu.sheet = new Animation(MonsterImageTable.find(BattleUnit.monsterTable[u.kind].imageId).name);
        } else {
            heroMenu.sheet = BattleUnit.monsterRef(u.kind, this);
        }
        heroMenu.menuState = 0;
        heroMenu.cursor = 0;
        heroMenu.actionNames = null;
        heroMenu.selectedItem = null;
        HeroMenu.lines = null;
        if (u.kind == 0 || u.kind == 1 || u.kind == 4 || u.kind == 5 || u.kind == 6) {
            u.animAction = 5;
        } else {
            u.animAction = 0;
        }
        u.animFrame = 0;
        stateStack.addElement(state + "@0");
        state = 20;
    }

    /**
     * The unit's animation is reset so the battle or map shows it standing.
     */
    void closeHeroDetail() {
        heroMenu.hero.animAction = 0;
        heroMenu.hero.animFrame = 0;
        heroMenu.release();
        popState();
    }

    // 给予装备：选择穿上 shopMenu.selectedItem 的战士
    void openEquipChooser() {
        openUnitChooser(true);
    }

    // 给予使用：选择使用 shopMenu.selectedItem 的战士
    void openUseChooser() {
        openUnitChooser(false);
    }

    /**
     * Does nothing with an empty party. Otherwise it lists each unit with its level and pushes the
     * current state.
     */
    void openUnitChooser(boolean equip) {
        int n = allUnits.size();
        if (n == 0) {
            return;
        }
        unitLabels = new String[n];
        for (int i = 0; i < n; i++) {
            BattleUnit u = (BattleUnit) allUnits.elementAt(i);
            unitLabels[i] = describeUnit(u, true) + " LV:" + u.level;
        }
        giveEquip = equip;
        unitCursor = 0;
        stateStack.addElement(state + "@0");
        state = 61;
    }

    /**
     * Up and down wrap around. Confirm pops back to the bag before equipping or using, so the
     * bag-cursor update that follows runs against the bag screen. Back just pops.
     */
    void keyUnitChooser(int key) {
        switch (key) {
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                unitCursor--;
                if (unitCursor < 0) {
                    unitCursor = unitLabels.length - 1;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                unitCursor++;
                if (unitCursor >= unitLabels.length) {
                    unitCursor = 0;
                }
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                BattleUnit u = (BattleUnit) allUnits.elementAt(unitCursor);
                ItemTable item = shopMenu.selectedItem;
                popState();
                if (giveEquip) {
                    equipItem(u, item);
                } else {
                    ItemTable.applyItemEffect(item, this, u);
                    useItemOnce(item);
                    fixBagCursor();
                }
                break;
            case KeyCodes.KEY_BACK:
                popState();
                break;
        }
    }

    // 穿上装备，换下的放回行囊；秘籍 (7) 带的特技随装备增减
    void equipItem(BattleUnit u, ItemTable item) {
        int type = ItemTable.getGroup(item.slot, this);
        ItemTable old;
        if (ItemTable.isWeapon(item.slot, this)) {
            old = u.equipped;
            u.equipped = item;
        } else {
            int idx = BattleUnit.indexOfEquip(u, type);
            old = u.equipments[idx];
            u.equipments[idx] = item;
        }
        if (type == 7) {
            if (old != null && ItemTable.getSkillId(old.slot, this) != -1) {
                BattleUnit.removeSkill(u, ItemTable.getSkillId(old.slot, this));
            }
            if (ItemTable.getSkillId(item.slot, this) != -1) {
                BattleUnit.addSkill(u, ItemTable.getSkillId(item.slot, this), 1);
            }
        }
        BattleUnit.recalcStats(u);
        getEntityList(type).removeElement(item);
        if (old != null) {
            addItem(old);
        }
        fixBagCursor();
        queueText(describeUnit(u, true) + " 装备了 " + ItemTable.getTitle(item, item.slot, this), null);
    }

    // 行囊里的物品变了：回到物品列表，修正光标
    void fixBagCursor() {
        // When the list is empty the bag goes back to its top level. When the cursor is past the
        // end it moves to the last entry. The description is cleared so it is wrapped again.
        Vector list = getEntityList(shopMenu.itemIds[shopMenu.itemCursor]);
        if (list.size() == 0) {
            shopMenu.subState = 0;
            shopMenu.subCursor = 0;
        } else if (shopMenu.subCursor >= list.size()) {
            shopMenu.subCursor = list.size() - 1;
        }
        shopMenu.goBack();
        shopMenu.descLines = null;
    }

    void drawUnitChooser(Graphics g) {
        int fh = GameCanvas.font.getHeight();
        int w = menuWidth(unitLabels);
        int h = unitLabels.length * fh + 20;
        drawScrollList(g, unitLabels, canvas.getWidth() - w >> 1, canvas.getHeight() - h >> 1, w, h, unitCursor, panelImage, null, null);
        drawArrows(g, true, true);
    }

    // 传送卷轴：关掉行囊，到 mapId 的 (x,y)
    void teleportTo(int mapId, int x, int y, int dir) {
        shopMenu.exitShop();
        enterMap(mapId, x, y, dir);
        setStateIdle();
    }

    // 地图行走时的左右软键打开地图菜单 (WorldMap 处理完自己的按键后也会调用这里)
    void handleSubMenuKey(int key) {
        if (keyState != 2 || state != 2) {
            return;
        }
        if (key == KeyCodes.KEY_SOFT1 || key == KeyCodes.KEY_BACK) {
            openFieldMenu();
        }
    }

    /**
     * Rows are: items, one row per unit, music, back. Two units give five rows; the cursor index
     * maps back to these in keyFieldMenu.
     */
    void openFieldMenu() {
        int n = allUnits.size();
        fieldLabels = new String[n + 3];
        fieldLabels[0] = "物品";
        for (int i = 0; i < n; i++) {
            fieldLabels[i + 1] = describeUnit((BattleUnit) allUnits.elementAt(i), true);
        }
        fieldLabels[n + 1] = "音乐";
        fieldLabels[n + 2] = "返回";
        fieldCursor = 0;
        stateStack.addElement(state + "@0");
        state = 60;
    }

    void keyFieldMenu(int key) {
        int n = allUnits.size();
        switch (key) {
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                fieldCursor--;
                if (fieldCursor < 0) {
                    fieldCursor = fieldLabels.length - 1;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                fieldCursor++;
                if (fieldCursor >= fieldLabels.length) {
                    fieldCursor = 0;
                }
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                if (fieldCursor == 0) {
                    openItemMenu();
                } else if (fieldCursor <= n) {
                    openHeroDetail((BattleUnit) allUnits.elementAt(fieldCursor - 1));
                } else if (fieldCursor == n + 1) {
                    MainMenuScreen.openMusicOption(state);
                } else {
                    popState();
                }
                break;
            case KeyCodes.KEY_BACK:
                popState();
                break;
        }
    }

    void drawFieldMenu(Graphics g) {
        int fh = GameCanvas.font.getHeight();
        int w = menuWidth(fieldLabels);
        int h = fieldLabels.length * fh + 20;
        drawScrollList(g, fieldLabels, canvas.getWidth() - w >> 1, canvas.getHeight() - h >> 1, w, h, fieldCursor, panelImage, null, null);
        drawArrows(g, true, true);
    }

    /**
     * At least the width of four CJK characters, plus 40 pixels for the cursor and margins.
     */
    int menuWidth(String[] items) {
        int w = GameCanvas.font.stringWidth("一二三四");
        for (int i = 0; i < items.length; i++) {
            if (GameCanvas.font.stringWidth(items[i]) > w) {
                w = GameCanvas.font.stringWidth(items[i]);
            }
        }
        return w + 40;
    }

    // 商店/行囊的整屏背景
    void drawTiledBackground(Graphics g) {
        int color = g.getColor();
        g.setColor(0x281B01);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (backgroundImage != null) {
            for (int y = 0; y < canvas.getHeight(); y += backgroundImage.getHeight()) {
                for (int x = 0; x < canvas.getWidth(); x += backgroundImage.getWidth()) {
                    g.drawImage(backgroundImage, x, y, 0);
                }
            }
        }
        g.setColor(color);
    }

    // 带光标的选项框 (与 ShopMenu.drawOptionBox 同样)
    void drawScrollList(Graphics g, String[] labels, int x, int y, int w, int h, int cursor, Image panel, Object unused1, Object unused2) {
        int color = g.getColor();
        drawFramedPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 255, 5, 3, true, panel, false);
        int fh = GameCanvas.font.getHeight();
        for (int i = 0; i < labels.length; i++) {
            GraphicsUtil.drawShadowString(g, labels[i], x + 30, y + 10 + i * fh, 0xFBF3BC, 0x281B01, 0);
        }
        paintSelector(g, x + 5, y + 10 + cursor * fh + (fh - cursorImage.getHeight() >> 1), 0, frameCounter);
        g.setColor(color);
    }

    // 人物页顶部：等级
    void drawLevel(Graphics g, int value, int x, int y) {
        GraphicsUtil.drawShadowString(g, "等级", x, y, 0xFFFFFF, 0x4D4E4F, 0);
        paintNumber(g, value, x + GameCanvas.font.stringWidth("等级") + 3, y + 1);
    }

    // 人物页顶部：经验 cur/max
    void drawResourcePair(Graphics g, int x, int y, int cur, int max) {
        GraphicsUtil.drawShadowString(g, "经验", x, y, 0xFFFFFF, 0x4D4E4F, 0);
        int w = GameCanvas.font.stringWidth("经验") + 3;
        w += paintNumber(g, cur, x + w, y + 1);
        GraphicsUtil.drawFrame(canvas, g, charsImage, x + w, y + 1, 9, 10, 10, 0);
        w += 6;
        paintNumber(g, max, x + w, y + 1);
    }

    // ===== 世界地图 =====
    int focusIndex = 0;
    int worldMapSteps = 0;         // 世界地图上走的步数

    // MAP_EVENT (19): 从 @pID 这一点打开世界地图，手动走到要去的地点
    void openWorldMapEvent(MapObject ev) {
        WorldMap.open(this, ev.value, 0, WorldMap.MODE_MANUAL, 0, state);
    }

    // OPEN_MAPPOINT (92): 开放世界地图上的第 n 个地点
    void openMapPoint(int n) {
        openPoints[n] = true;
    }

    // 世界地图上按 0：哪里也不去，回到原来的地图
    void leaveWorldMap() {
        WorldMap.leaveMap();
    }

    // ===== 存档 =====
    static int[] counts = new int[4];
    static boolean[] openPoints;       // 世界地图各点能否进入
    static boolean[] keyMask = new boolean[10];
    static Vector[] entityLists;       // 各类物品, ItemTable.load 创建
    static boolean showHelp = false;
    static boolean showTutorial = false;
    static boolean showRanking = false;
    static boolean fastMode = false;
    static boolean musicOn = false;
    static boolean musicEnabled = false; // 音乐开启
    static boolean dirty = false;
    static int speedLevel2 = 0;
    static int difficulty = 0;
    static int rowSize = 0;

    Vector removedUnits = new Vector();
    boolean hasEvent = false;
    boolean drawAbove = false;
    int noFly = 0;
    Vector followers = new Vector();  // 跟随的 NPC (Mover)
    int[] levels = new int[10];
    String autoHint = "";
    Vector deletedEvents = new Vector();
    Vector dropTableChanges = new Vector(); // "index*text"
    Vector monsterBook = new Vector();

    // 新游戏/读档前清掉上一局的数据
    static void resetGameData() {
        counts = new int[4];
        keyMask = new boolean[keyMask.length];
        for (int i = 0; i < entityLists.length; i++) {
            entityLists[i].removeAllElements();
        }
        gold = 0;
        showHelp = false;
        showTutorial = false;
        showRanking = false;
        fastMode = false;
        dirty = false;
        activeDialog = null;
    }

    // SAVE_GAME_EVENT (91): 存档 (显示读取进度)，然后事件继续
    void saveGameEvent() {
        int s = state;
        saveManager.save(true);
        state = s;
        releaseDialog(activeDialog);
        advanceQueue();
    }

    // 跟随主角的 NPC: kind = mapman id，读档时在主角的位置重建
    void addFollower(int kind, int x, int y, int dir, int moveState) {
        // The follower's animation frame is set for its facing at once, before the first update.
        Mover m = new Mover(this, x, y, moveState, walkSpeed, kind, 0, 1);
        m.facing = dir;
        Mover.stepMoveAnimation(m);
        followers.addElement(m);
    }
}
