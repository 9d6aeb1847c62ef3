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
    static GameScreen instance = null;
    static Random random = new Random();
    static int randomSeed = 0;
    static MidiPlayer audioManager;

    public static GameScreen getInstance(GameCanvas c) {
        if (instance == null) {
            instance = new GameScreen(c);
        }
        return instance;
    }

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
    static Image titleImage;       // 以下由 ScreenTransition / ShopMenu 自己载入
    static Image logoImage;
    static Image frameImage;
    static Graphics bufferGraphics;
    static Image cursorImage2;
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
    static int frameCounter2;      // 音乐开关返回的状态
    static int counter = 0;
    static long lastTime = 0;      // 金钱
    static int loadPercent = 0;

    // ===== 状态 =====
    static int state = 0;
    static Vector log = new Vector();  // 状态栈 "state@0"
    static int lastSelection;      // 确认框返回的状态
    static boolean confirmed = false;
    static BaseEntry activeDialog = null;

    static void popState() {
        String s = (String) log.lastElement();
        log.removeElementAt(log.size() - 1);
        state = Integer.parseInt(s.substring(0, s.indexOf('@')));
    }

    // 回到地图自由行走
    static void setStateIdle() {
        log.removeAllElements();
        state = 2;
    }

    // ===== 提示框 (7) / 确认框 (8) =====
    static final int MESSAGE_FRAMES = 25;
    static String message2 = null;     // 帮助/关于的正文
    static String messageText = null;
    static String[] messageLines = null;
    static Vector messageQueue = new Vector();
    static int messageTimer = 0;
    static int messageState;           // 提示框结束后回到的状态

    // 是/否确认框
    static void enterMessageState(String question) {
        lastSelection = state;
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
        int x = canvas.getWidth() - w >> 1;
        int y = canvas.getHeight() - h >> 1;
        drawFramedPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, panelImage, false);
        for (int i = 0; i < count; i++) {
            GraphicsUtil.drawMarkupString(canvas, g, messageLines[i], x + 10, y + 10 + i * lineHeight, 0);
        }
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
        g.fillRect(barX + 2, barY + 2, (barW - 3) * loadPercent / 100, 5);
        if (hintLines != null) {
            for (int i = 0; i < hintLines.length; i++) {
                GraphicsUtil.drawMarkupString(canvas, g, hintLines[i], 10, barY + 20 + i * lineHeight, 0);
            }
        }
        g.setColor(color);
    }

    // ===== 配置 =====
    static ItemEntry[] mapMen = null;  // 地图人物: slot = objID, name = .ani 路径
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
            mapMen[i].slot = id;
            mapMen[i].name = src;
        }
    }

    static ItemEntry findMapMan(int id) {
        for (int i = 0; i < mapMen.length; i++) {
            if (mapMen[i].slot == id) {
                return mapMen[i];
            }
        }
        return null;
    }

    // 主角的人物配置
    static void loadManConfig() {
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
        flags = new boolean[WorldMap.points.length];
        // 队伍的第一位武将
        BattleUnit first = new BattleUnit(this, 0);
        BattleUnit.initStats(first, 1);
        first.nameText = TextHelper.getNameText(0);
        allUnits.addElement(first);
        lastTime = 500;
        hero = new Mover(this, 216, 360, 0, mode, heroMan.slot, 1, 1);
        enterMap(1, 216, 360, 2);
        setStateIdle();
    }

    // 继续游戏 (MainMenuScreen.enterGame)
    void initGame() {
        resetGameData();
        hero = new Mover(this, 0, 0, 0, mode, heroMan.slot, 1, 1);
        saveManager.load();
        setStateIdle();
    }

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

    public void paint(Graphics g) {
        switch (state) {
            case 7:
                paintState(g, messageState);
                drawMessageBox(g);
                break;
            case 8:
                paintState(g, lastSelection);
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
                paintBattle(g);
                break;
            case 10:
                selection.paint(g);
                break;
            case 20:
                heroMenu.paintPage(g);
                break;
            case 72:
                WorldMap.instance.paint(g);
                break;
            case 80:
                paintState(g, frameCounter2);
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

    public void handleKey(int key) {
        switch (state) {
            case 8:
                switch (key) {
                    case -21:
                    case -5:
                    case 53:
                        state = lastSelection;
                        confirmed = true;
                        handleKey(key);
                        break;
                    case -22:
                        state = lastSelection;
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
                selection.handleKey(key);
                break;
            case 20:
                heroMenu.onKey(key);
                break;
            case 72:
                WorldMap.instance.handleKey(key);
                break;
            case 80:
                MainMenuScreen.handleMusicOptionKey(key);
                break;
        }
    }

    public void release() {
        instance = null;
        System.gc();
    }

    public void onHide() {
    }

    // ===== 地图/行走 =====
    Mover hero;
    BattleState[] actors = null;
    BattleState[] sprites = null;
    TileMap map;
    int mode = 2;                  // 脚本人物的行走速度
    int cameraX = 0;
    int cameraY = 0;
    BattleState currentScene = null;
    Animation detailPanel = null;
    String currentLabel = "";      // 地图名
    boolean autoRefill = false;    // @noAttack
    boolean dirty2 = false;        // @shadowScreen
    String message = null;         // @attackPath
    boolean active = true;         // @unRelive
    Vector actionQueue = new Vector();  // 遇敌的怪物 (Animation2)
    int extraCount = 0;
    int minValue = 0;
    int hitCount = 0;

    int viewX = 0;                 // 画面左上角在地图上的位置 (相机 cameraX/cameraY 是主角所在处)
    int viewY = 0;
    Vector weather = new Vector();  // @weather 的雨/雪 (Particle)
    String lineText = null;        // 消息行
    int lineUntil = 0;             // 消息行显示到第几帧
    static final int LINE_FRAMES = 30;
    Image shadeImage = null;       // @shadowScreen 的半透明黑条

    // 进入地图: x,y 为像素, 对齐到格子; dir 为朝向 (0 上, 2 下, -1 左, 1 右)
    void enterMap(int mapId, int x, int y, int dir) {
        actors = null;
        sprites = null;
        dialogs.removeAllElements();
        particles.removeAllElements();
        actionQueue.removeAllElements();
        weather.removeAllElements();
        currentScene = null;
        currentLabel = "";
        autoRefill = false;
        dirty2 = false;
        message = null;
        active = true;
        extraCount = 0;
        minValue = 0;
        hitCount = 0;
        map = new TileMap("/maps/" + mapId + ".map");
        scriptParser.loadMapRoles(mapId);
        scriptParser.loadMapSprites(mapId);
        scriptParser.loadMapEvents(mapId);
        cameraX = alignToCell(x);
        cameraY = alignToGrid(y);
        hero.baseValue = cameraX;
        hero.maxValue = cameraY;
        hero.phase = dir;
        Mover.stepMoveAnimation(hero);
        addLine(currentLabel);
        audioManager.playTrack(mapId);
        runAutoEvents();
    }

    // 切换地图 (STAGECHANGE_EVENT 的 StatusRecord 4): width 地图号, height 朝向, health/mana 坐标
    void changeMap(StatusRecord r) {
        enterMap(r.width, r.health, r.mana, r.height);
    }

    void updateMap() {
        boolean walking = hero.count == 2;
        int x = hero.baseValue;
        int y = hero.maxValue;
        updateMovers();
        if (walking) {
            if (hero.count == 2 && x == hero.baseValue && y == hero.maxValue) {
                // 走到一半被人挡住: 停在原地
                Mover.setTarget(hero, x, y);
            }
            if (hero.count != 2) {
                enterAreas();
            }
        }
        cameraX = hero.baseValue;
        cameraY = hero.maxValue;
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
        for (int i = 0; i < weather.size(); i++) {
            Particle p = (Particle) weather.elementAt(i);
            if (p.update(viewX, viewY)) {
                spawnParticle(p);
            }
        }
    }

    // 主角走完一步后, 进入的区域运行它的事件
    void enterAreas() {
        Box b = boxAt(hero, hero.baseValue, hero.maxValue);
        for (int i = 0; i < dialogs.size(); i++) {
            AreaObject area = (AreaObject) dialogs.elementAt(i);
            if ((area.dir.equals("") || Integer.parseInt(area.dir) == hero.phase)
                    && rectsOverlap(b.x, b.y, b.width, b.height, area.baseValue, area.maxValue, area.width, area.height)) {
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
        int i0 = viewX / tw;
        int j0 = viewY / th;
        int i1 = (viewX + w - 1) / tw;
        int j1 = (viewY + h - 1) / th;
        if (i1 >= map.rows) {
            i1 = map.rows - 1;
        }
        if (j1 >= map.cols) {
            j1 = map.cols - 1;
        }
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                map.drawLayers(g, i * tw - viewX, j * th - viewY, i, j);
            }
        }
        // 人物和精灵按 y 由上到下画
        int n = 1 + (actors == null ? 0 : actors.length) + (sprites == null ? 0 : sprites.length);
        BattleState[] people = new BattleState[n];
        n = 0;
        people[n++] = hero;
        for (int i = 0; actors != null && i < actors.length; i++) {
            people[n++] = actors[i];
        }
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            people[n++] = sprites[i];
        }
        for (int i = 1; i < n; i++) {
            BattleState p = people[i];
            int k = i - 1;
            while (k >= 0 && people[k].maxValue > p.maxValue) {
                people[k + 1] = people[k];
                k--;
            }
            people[k + 1] = p;
        }
        for (int i = 0; i < n; i++) {
            BattleState p = people[i];
            Animation.paintFrame(animOf(p), g, p.baseValue - viewX + tw / 2, p.maxValue - viewY + th, p.turn, p.step, GraphicsUtil.isNone(p.phase));
        }
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                map.drawCell(g, i * tw - viewX, j * th - viewY, i, j);
            }
        }
        if (dirty2) {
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

    void keyMap(int key) {
        int dir;
        switch (key) {
            case -1:
            case 50:
                dir = 0;
                break;
            case -2:
            case 56:
                dir = 2;
                break;
            case -3:
            case 52:
                dir = -1;
                break;
            case -4:
            case 54:
                dir = 1;
                break;
            case -5:
            case 53:
                dir = hero.phase;
                break;
            default:
                handleSubMenuKey(key);
                return;
        }
        if (hero.count == 2) {
            return;
        }
        int distance = dir == 0 || dir == 2 ? TileMap.tileHeight : TileMap.tileWidth;
        int x = hero.baseValue + (dir == 1 ? distance : dir == -1 ? -distance : 0);
        int y = hero.maxValue + (dir == 2 ? distance : dir == 0 ? -distance : 0);
        BattleState person = findPerson(boxAt(hero, x, y), hero);
        if (key == -5 || key == 53) {
            // 面对的人
            if (person != null) {
                runEvent(person, 0);
            }
            return;
        }
        hero.phase = dir;
        if (checkMoveBlocked(dir, distance, hero.baseValue, hero.maxValue, hero) != 0 || !isInsideMap(x, y)) {
            Mover.stepMoveAnimation(hero);
            // 撞到带 @atattack 事件的人
            if (person != null && person.skillList != null && "1".equals(person.skillList.elementAt(2))) {
                runEvent(person, 1);
            }
            return;
        }
        Mover.beginMoveTo(hero, x, y);
        hero.speed2 = 4;
    }

    BattleState[] appendGroup(BattleState[] group, Mover obj, boolean flag) {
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
        return detailPanel;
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
        for (int i = b.x / TileMap.tileWidth; i <= (b.x + b.width - 1) / TileMap.tileWidth; i++) {
            for (int j = b.y / TileMap.tileHeight; j <= (b.y + b.height - 1) / TileMap.tileHeight; j++) {
                if (i < 0 || j < 0 || i >= map.rows || j >= map.cols) {
                    continue;
                }
                for (int l = 0; l < map.layers.length; l++) {
                    if (map.getTileIndex(map.layers[l][i][j]) != 0) {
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
        Box b = Animation.getBox(animOf(p), p.turn, p.step);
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
            Box c = boxAt(p, p.baseValue, p.maxValue);
            if (rectsOverlap(b.x, b.y, b.width, b.height, c.x, c.y, c.width, c.height)) {
                return p;
            }
        }
        return null;
    }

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
        if (p.type == 2) {
            p.x = w + GraphicsUtil.nextRandom(random, w);
            p.y = GraphicsUtil.nextRandom(random, h);
        } else {
            p.x = GraphicsUtil.nextRandom(random, p.type == 0 ? w + h : w);
            p.y = -GraphicsUtil.nextRandom(random, h / 4) - p.size;
        }
    }

    void redrawView(boolean flag) {
    }

    void releaseImages(boolean flag) {
    }

    void freeAnimations() {
    }

    // 地图上的消息行 (地图名、战斗叙述): 显示 LINE_FRAMES 帧, 新的一行替换旧的
    void addLine(String text) {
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
    Vector dialogs = new Vector();      // AreaObject
    Vector particles = new Vector();    // 宝箱 PendingAction
    Vector openedBoxes = new Vector();  // 已开宝箱 id
    Vector activeTasks = new Vector();  // TaskTable
    Vector allSkills = new Vector();    // TaskTable

    // 运行人物/区域当前的事件块; how: 0 面向按确定, 1 接触 (@atattack), 2 走进区域
    void runEvent(BattleState obj, int how) {
        // map change; the rest of the runner is the events helper's
        if (obj.entries == null) {
            return;
        }
        Vector block = obj.skillList != null ? obj.skillList : (Vector) obj.entries.elementAt(0);
        for (int i = 4; i < block.size(); i++) {
            Vector group = (Vector) block.elementAt(i);
            for (int j = 0; j < group.size(); j++) {
                BaseEntry e = (BaseEntry) group.elementAt(j);
                if (e.id == 4) {
                    changeMap((StatusRecord) e);
                    return;
                }
            }
        }
    }

    // 进入地图后运行 @auto 事件块
    void runAutoEvents() {
    }

    void updateEvents() {
    }

    void paintEvents(Graphics g) {
    }

    void keyEvents(int key) {
    }

    boolean isVisited(int beid) {
        return false;
    }

    Vector findUnvisited(Vector entries) {
        return null;
    }

    void releaseDialog(BaseEntry ev) {
    }

    void advanceQueue() {
    }

    BattleUnit createMember(int monsterId, int level, int[] magics, int attackId) {
        return null;
    }

    ItemTable createGlyph(int itemId) {
        return null;
    }

    void setIndexPairs(int index, String text) {
    }

    // ===== 画面效果/CG =====
    // (frameImage/bufferGraphics 在开始 CG 时创建)
    static final int STATE_EFFECT = 62;    // 画面效果进行中 (闪光, 刀光, 黑屏, 诗, 动画, 擦除, 电影黑边的伸缩)
    static final int STATE_CG = 120;       // CG 进行中 (SceneLayer)
    static final int MOVIE_BAR = 32;       // 电影黑边的高度
    BaseEntry effect = null;       // 正在播放的效果或 CG 事件
    int effectUnder = 2;           // 效果下面的状态 (地图 2, 事件 3/12), 也压在 log 里
    int effectFrame = 0;           // 效果已播放的帧数
    boolean quake = false;         // STARTQUAKE/STOPQUAKE: 地图画面震动
    int movieBars = 0;             // MOVIE_ON/MOVIE_OFF: 上下黑边现在的高度
    Mover shineTarget = null;      // SHINE: 在闪光的人物 (Mover 的 count 10, 动画是 detailPanel)
    ScreenTransition wipe = null;  // EFFECT_EVENT 的擦除
    Animation effectAnim = null;   // BAOZHOGN/SET_ANI_PLAY 播放一次的动画
    int effectAct = 0;
    int effectX = 0;               // 动画的锚点: BAOZHOGN 在屏幕上, SET_ANI_PLAY 在地图上
    int effectY = 0;
    String[] poemLines = null;     // EFFECT_POET 的诗句, 从下往上滚
    Image poemImage = null;
    Vector heads = new Vector();   // CHANGEHEAD: "人物id&头像路径" (对话框没有画头像的地方)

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
                initParticles(obj.typeId, null);
                break;
            case 64:
                weather.removeAllElements();
                break;
            case 90:
                // @a=true -> 0: 地图变暗
                dirty2 = obj.typeId == 0;
                break;
            case 67:
                NamedAction head = (NamedAction) ev;
                String id = String.valueOf(head.listener.extra);
                for (int i = heads.size() - 1; i >= 0; i--) {
                    if (((String) heads.elementAt(i)).startsWith(id + "&")) {
                        heads.removeElementAt(i);
                    }
                }
                heads.addElement(id + "&" + head.label);
                break;
            case 59:
                // 人物闪光: Mover 播完 detailPanel 后 finishState 调 releaseDialog + advanceQueue
                activeDialog = ev;
                detailPanel = new Animation("/cg/shine.ani");
                shineTarget = (Mover) obj.owner;
                Mover.beginIdle(shineTarget, ev);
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
                int kind = ((MapObject) ev).typeId;
                wipe = new ScreenTransition(ScreenTransition.STEP_FAST, 0, 0, 0, 0, null);
                if (kind == ScreenTransition.PHASE_HOLD) {
                    wipe.resetProgress();
                } else if (kind == ScreenTransition.PHASE_DONE) {
                    wipe.startWipe();
                } else {
                    wipe.phase = (byte) kind;
                }
                break;
            case 65:
                effectAnim = new Animation(((NamedAction) ev).label);
                effectAct = 0;
                effectX = w / 2;
                effectY = (h + Animation.getFrameSize(effectAnim, 0, 0)[1]) / 2;
                break;
            case 89:
                MapObject ani = (MapObject) ev;
                effectAnim = new Animation(ani.src);
                effectAct = ani.typeId;
                effectX = ani.x;
                effectY = ani.y;
                break;
            case 69:
                NamedAction poem = (NamedAction) ev;
                poemLines = GraphicsUtil.wrapText(poem.label, w - 20, canvas);
                poemImage = GraphicsUtil.loadImage(null, poem.text);
                break;
        }
        activeDialog = ev;
        effect = ev;
        effectFrame = 0;
        effectUnder = state;
        log.addElement(state + "@0");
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
        if (detailPanel != null && shineTarget != null && shineTarget.count == 10
                && shineTarget.speed >= 0 && shineTarget.speed < Animation.getFrameCount(detailPanel, 0)) {
            Animation.paintFrame(detailPanel, g, shineTarget.baseValue - viewX + TileMap.tileWidth / 2,
                    shineTarget.maxValue - viewY + TileMap.tileHeight, 0, shineTarget.speed, false);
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

    void startCG(SceneLayer scene) {
        cg = scene;
        activeDialog = scene;
        ScreenTransition.reset();
        frameImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
        bufferGraphics = frameImage.getGraphics();
        ScreenTransition first = (ScreenTransition) cg.layers.elementAt(0);
        if (first.kind == ScreenTransition.STEP_FAST) {
            // 开场擦除露出的是第一张画面
            first.renderFrame(Image.createImage(1, 1).getGraphics(), bufferGraphics, frameImage);
        }
        effectUnder = state;
        log.addElement(state + "@0");
        state = STATE_CG;
    }

    // 擦除 (第一层的 MODE_BLANK) 时只动第一层
    boolean cgWiping() {
        return ((ScreenTransition) cg.layers.elementAt(0)).renderMode == ScreenTransition.MODE_BLANK;
    }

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
            first.renderMode = ScreenTransition.MODE_BLANK;
            if (GraphicsUtil.nextRandom(random, 2) == 0) {
                first.resetProgress();
            } else {
                first.startWipe();
            }
        }
    }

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

    BattleUnit[] attackCards = null;
    BattleUnit[] backSlots = null;     // 不在战斗中为 null
    Vector readyUnits = new Vector();
    Vector aliveSprites = new Vector();
    Vector allUnits = new Vector();
    Vector advisors = new Vector();
    BattleUnit[] cards = null;
    BattleUnit ownUnit = null;
    BattleUnit lastActor = null;
    BattleUnit heldCard = null;
    BattleUnit nextCard = null;

    int[] frontX = new int[attackMaxMan];
    int[] backX = new int[attackMaxMan];
    int[] maxHpValues = new int[attackMaxMan];
    int[] gridY = new int[attackMaxMan];
    int[] slotIds = new int[attackMaxMan];
    int[] backSlotIds = new int[attackMaxMan];
    int[] backOffsets = new int[attackMaxMan];
    int pivotY, padding, offsetX, pivotX;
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
    Animation animation2;
    Animation beAttackAnim;
    Animation cursorAnim;

    int difficulty2 = 0;
    int lifeCount = 0;
    boolean enabled = false;
    int bonus = 0;
    boolean inputLocked = false;
    String[] labels = null;
    int comboCount = 0;
    int scoreValue = 0;
    boolean hasBoss = false;
    int bonusCount = 0;
    int cursorY = 0;
    String[] equipment = null;
    int maxBullets = 0;
    int scrollOffset = 0;
    int bottomMargin = 0;
    int buttonCount = 0;
    Vector bulletList = new Vector();
    Vector damageRecords = new Vector();
    boolean animating = false;     // 固定战斗
    int alarm = 0;
    boolean dragging = false;
    boolean battleFlag = false;
    boolean taken = false;
    int level = 0;

    void updateBattle() {
    }

    void paintBattle(Graphics g) {
    }

    void keyBattle(int key) {
    }

    BattleScene getRenderer() {
        return battleScene;
    }

    void drawUnitCard(Graphics g, BattleUnit u, int side) {
    }

    String describeUnit(BattleUnit u, boolean b) {
        if (u.nameText.equals("")) {
            return BattleUnit.monsterName(u.kind, this);
        }
        return u.nameText;
    }

    int indexOfSprite(BattleUnit u, boolean playerSide) {
        BattleUnit[] slots = playerSide ? attackCards : backSlots;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == u) {
                return i;
            }
        }
        return -1;
    }

    int countSlots(BattleUnit u) {
        return u.cooldownCount;
    }

    boolean hasPending(boolean playerSide) {
        return true;
    }

    BattleUnit findReserve(Vector party, BattleUnit[] field, Vector queue) {
        return null;
    }

    boolean isIdle(BattleUnit u) {
        return false;
    }

    int calcPower(BattleUnit u, int level) {
        return 0;
    }

    int addEffect(BattleUnit attacker, int amount, BattleUnit target) {
        return amount;
    }

    int skillPoints(BattleUnit u, int skillId) {
        return 0;
    }

    void unequipItem(BattleUnit u, int group) {
    }

    void finishVictory() {
    }

    void onBattleLost() {
    }

    void escapeBattle() {
    }

    void markVisited(int monsterKind) {
    }

    // ===== 行囊/商店/人物页 =====
    ShopMenu selection = null;
    Image itemFrameImage;
    Image weaponIconImage;
    Image coverImage;
    Image diamondImage;
    Image crossImage;
    Image bigImage;
    Image backgroundImage;

    Vector getEntityList(int type) {
        return entityLists[type];
    }

    void addItem(ItemTable item) {
    }

    boolean updateEffect(ItemTable item) {
        return false;
    }

    void openItemMenu() {
    }

    void openHeroDetail(BattleUnit u) {
    }

    void closeHeroDetail() {
    }

    void openHelp() {
    }

    void openWorldMap() {
    }

    void saveAndJump(int mapId, int x, int y, int dir) {
    }

    void handleSubMenuKey(int key) {
    }

    void drawTiledBackground(Graphics g) {
    }

    void drawScrollList(Graphics g, String[] labels, int x, int y, int w, int h, int cursor, Image panel, Object a, Object b) {
    }

    void drawCoinCount(Graphics g, int value, int x, int y) {
    }

    void drawResourcePair(Graphics g, int x, int y, int cur, int max) {
    }

    // ===== 世界地图 =====
    int focusIndex = 0;
    int gainAmount = 0;            // 世界地图上走的步数

    void recordAndSwitch() {
    }

    // ===== 存档 =====
    static int[] counts = new int[4];
    static boolean[] flags;            // 世界地图各点能否进入
    static boolean[] keyMask = new boolean[10];
    static Vector[] entityLists;       // 各类物品, ItemTable.load 创建
    static boolean showHelp = false;
    static boolean showTutorial = false;
    static boolean showRanking = false;
    static boolean fastMode = false;
    static boolean musicOn = false;
    static boolean paused = false;     // 实为"音乐开启"
    static boolean dirty = false;
    static int speedLevel2 = 0;
    static int difficulty = 0;
    static int rowSize = 0;

    Vector cardList2 = new Vector();
    boolean hasEvent = false;
    boolean drawAbove = false;
    int chestLevel = 0;
    Vector activeItems = new Vector();  // 跟随的 NPC (Mover)
    int[] levels = new int[10];
    String hint2 = "";
    Vector events = new Vector();
    Vector eventLog = new Vector();     // "index*text"
    Vector drops = new Vector();
    Vector savedTexts = new Vector();

    // 新游戏/读档前清掉上一局的数据
    static void resetGameData() {
        counts = new int[4];
        keyMask = new boolean[keyMask.length];
        for (int i = 0; i < entityLists.length; i++) {
            entityLists[i].removeAllElements();
        }
        lastTime = 0;
        showHelp = false;
        showTutorial = false;
        showRanking = false;
        fastMode = false;
        dirty = false;
        activeDialog = null;
    }

    void addEffect(int id, int x, int y, int dir, int n) {
    }
}
