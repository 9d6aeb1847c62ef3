/*
 * Runs the title and main-menu scene as a state machine keyed on the shared GameScreen.state:
 * paint, update and handleKey each switch on that value and hand off to per-state drawing, ticking
 * and key handlers. Startup goes from a music yes/no prompt (state 0) to a scrolling intro over a
 * fading ring image (77); when the intro ends it sets introDone, and the next update calls
 * startMainMenu, which loads menu assets and enters the menu (21). The menu slides in a character
 * image, reveals item images as introTimer grows, then shows a selectable bar whose entries open
 * text panels (78/79), the music option panel (80), confirmation boxes (8), the more-games page
 * (301) or start play. Much state is static and shared between calls, such as textLines,
 * textScrollIndex, previousState and optionIndex. Setting textLines to null makes the next paint
 * wrap its text again.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainMenuScreen implements Scene {
    /**
     * Set to true on the quit paths just before canvas.exitGame is called; nothing in this class
     * clears it.
     */
    static boolean quitRequested = false;
    Image logoImage = null;
    Image shadowImage;
    Image forestImage = null;
    GameCanvas canvas;
    String introText = null;
    int fontSize = 14;
    int pendingState;
    /**
     * Parallel arrays filled by loadExitConfig, where index i of each array describes one entry;
     * pickRandomExit reads them, so loadExitConfig must run first.
     */
    static String[] exitImageNames = null;
    static String[] exitUrls = null;
    static String[] exitIntros = null;
    /**
     * Image, link and wrapped text of the exit entry chosen by pickRandomExit, drawn and scrolled
     * while state is 93.
     */
    Image detailImage = null;
    String detailUrl = "";
    int detailScrollY = 0;
    String[] detailLines = null;
    /**
     * Singleton slot used by getInstance; release sets it back to null so the next getInstance
     * builds a fresh screen.
     */
    static MainMenuScreen instance = null;
    static Image bubbleImageA;
    static Image bubbleImageB;
    Image menuBgImage = null;
    Image bgCoverImage;
    Image peopleImage;
    Image menuTextImage = null;
    int selectedItem = 0;
    int unusedP = 0;
    int unusedT = 0;
    /**
     * Shared frame counter that drives blink, bob and animation timing through divisions such as
     * frameTick / 4 and frameTick / 6 % 2.
     */
    static int frameTick = 0;
    /**
     * Sub-phase of the menu drawing: 0 draws the reveal animation, 2 adds bubbles and the
     * selection bar, and 1 and 9 fill the screen with random flashes; handleMenuKey acts on keys
     * only in phase 2.
     */
    int renderPhase = 0;
    /**
     * Selected menu entry; it also picks which frame of menuTextImage drawMenuBar shows.
     */
    int menuIndex = 0;
    /**
     * Wrapped lines shared by the text panel, the help and intro scrolls and the more-games page;
     * null means the next draw must wrap its text again.
     */
    static String[] textLines = null;
    static int textScrollIndex;
    /**
     * Count of wipe frames still to play before a scrolling text starts; the scroll draw methods
     * decrement it once per paint.
     */
    int transitionFrames;
    /**
     * Y of the first scrolling text line; it decreases each paint, and handleTextSkipKey sets it
     * far below the drawing threshold to end a scroll early.
     */
    int scrollOffset;
    /**
     * Row selected in the music option panel: 0 is the music toggle and 1 is the return row.
     */
    static int optionIndex;
    int animTimer = 0;
    int blinkCounter = 0;
    /**
     * The constructor overrides this field to 7.
     */
    int menuCount = 6;
    int subIndex = 0;
    int padding = 20;
    int animIndex = 0;
    Image menuBarImage;
    Bubble[] bubbles;
    Animation wheelAnim;
    Animation fireAnim;
    Image[] menuItemImages;
    /**
     * Set by drawIntroScroll once the intro text has scrolled off; update consumes it to start the
     * main menu.
     */
    boolean introDone;
    /**
     * State saved by showHelp and showAbout, which handleScrollKey restores when the panel closes.
     */
    static int previousState;
    /**
     * Right edge of the sliding character image; it grows by 8 per paint until it equals the image
     * width.
     */
    int slideX;
    /**
     * Counts frames after the character image has arrived; each step of introTimer / 8 reveals
     * more of the menu, and the value is capped at 50.
     */
    int introTimer = 0;
    int unusedB = 0;
    Image cornerImage;
    Image borderImage;
    Image ringImage;
    static Image ballImage;
    Bubble[] floatingBalls;
    int ringWidth;
    int ringHeight;
    /**
     * ARGB pixels of the ring image; originalPixels keeps the target alpha, and pixels is the copy
     * that is faded in and drawn.
     */
    int[] originalPixels;
    int[] pixels;
    Image exitImage = null;

    // Reads "@count=", then per entry "@img=", "@url=" and "@intro=" lines
    static void loadExitConfig(GameCanvas gameCanvas)
    {
        // Each value is the text after '=' up to the next "\r\n", so every value line must end
        // with CRLF; each search starts where the previous one ended, so entries are read in file
        // order.
        String exitConfig = gameCanvas.readText("/exiturl.txt");
        int count = 0;
        int start = 0;
        // Example: for "@count=3\r\n", start lands just after '=', end lands on the CR, and the
        // substring "3" sizes all three arrays to 3.
        start = exitConfig.indexOf("=", exitConfig.indexOf("@count", start)) + "=".length();
        int end = exitConfig.indexOf("\r\n", start);
        count = Integer.parseInt(exitConfig.substring(start, end));
        exitImageNames = new String[count];
        exitUrls = new String[count];
        exitIntros = new String[count];
        for (int index = 0; index < count; index++)
        {
            // The search for the next "@img=" starts from end, which points past the previous
            // entry's intro value, so a later entry can never match an earlier marker.
            start = exitConfig.indexOf("=", exitConfig.indexOf("@img=", end)) + "=".length();
            String imageName = exitConfig.substring(start, exitConfig.indexOf("\r\n", start));
            start = exitConfig.indexOf("=", exitConfig.indexOf("@url=", start)) + "=".length();
            String url = exitConfig.substring(start, exitConfig.indexOf("\r\n", start));
            start = exitConfig.indexOf("=", exitConfig.indexOf("@intro=", start)) + "=".length();
            // Only the intro step moves end, so the next loop pass starts its search after this
            // whole entry.
            end = exitConfig.indexOf("\r\n", start);
            String intro = exitConfig.substring(start, end);
            exitImageNames[index] = imageName;
            exitUrls[index] = url;
            exitIntros[index] = intro;
        }
    }

    public MainMenuScreen(GameCanvas owner)
    {
        this.canvas = owner;
        // Seven entries, indices 0 to 6, matching the cases handled in handleMenuKey.
        this.menuCount = 7;
    }

    /**
     * Builds the screen lazily on the first call; later calls ignore owner and return the same
     * object until release clears instance.
     */
    public static MainMenuScreen getInstance(GameCanvas owner)
    {
        if (instance == null)
        {
            instance = new MainMenuScreen(owner);
        }
        return instance;
    }

    public void onCreate()
    {

    }

    public void onResume()
    {

    }

    /**
     * Loads animations and images, and reports progress after each step so a loading display can
     * advance; only the final addProgress call passes true.
     */
    void initMenu()
    {
        this.menuIndex = 0;
        this.renderPhase = 0;
        GameScreen.addProgress(1, false);
        this.introTimer = 0;
        this.subIndex = 0;
        GameScreen.addProgress(1, false);
        this.wheelAnim = new Animation("/mainmenu/lunzi.ani");
        GameScreen.addProgress(1, false);
        this.fireAnim = new Animation("/mainmenu/huo33.ani");
        GameScreen.addProgress(1, false);
        this.animIndex = 0;
        GameScreen.addProgress(1, false);
        this.menuItemImages = new Image[5];
        for (int index = 0; index < this.menuItemImages.length; index++)
        {
            // Loads /mainmenu/x_1.png through x_5.png into the five slots that drawMainMenu
            // reveals one by one.
            this.menuItemImages[index] = GraphicsUtil.loadImage(this.menuItemImages[index], String.valueOf(new StringBuffer("/mainmenu/x_").append(index + 1).append(".png")));
        }
        this.shadowImage = GraphicsUtil.loadImage(this.shadowImage, "/attack/shandow.png");
        GameScreen.addProgress(1, false);
        this.forestImage = GraphicsUtil.loadImage(this.forestImage, "/attack/senlin.png");
        GameScreen.addProgress(1, false);
        GameScreen.addProgress(1, false);
        this.menuBarImage = GraphicsUtil.loadImage(this.menuBarImage, "/slr.png");
        GameScreen.addProgress(1, false);
        this.menuTextImage = GraphicsUtil.loadImage(this.menuTextImage, "/mainmenu/menutext.png");
        GameScreen.addProgress(1, false);
        GameScreen.addProgress(1, false);
        this.menuBgImage = GraphicsUtil.loadImage(this.menuBgImage, "/mainmenu/menubg.png");
        GameScreen.addProgress(1, false);
        this.bgCoverImage = GraphicsUtil.loadImage(this.bgCoverImage, "/mainmenu/bgcover.png");
        GameScreen.addProgress(1, false);
        this.peopleImage = GraphicsUtil.loadImage(this.peopleImage, "/mainmenu/people.png");
        GameScreen.addProgress(1, false);
        bubbleImageA = GraphicsUtil.loadImage(bubbleImageA, "/mainmenu/q1.png");
        bubbleImageB = GraphicsUtil.loadImage(bubbleImageB, "/mainmenu/q2.png");
        GameScreen.addProgress(1, false);
        // One bubble per two bubble widths of screen: a 240-pixel-wide screen with 20-pixel
        // bubbles gives 240 / 40 = 6 bubbles. If the screen is narrower than two bubble widths,
        // the count is 0 and the array is empty.
        int bubbleCount = GameScreen.canvas.getWidth() / (bubbleImageA.getWidth() * 2);
        this.bubbles = new Bubble[bubbleCount];
        Image bubbleImage = null;
        for (int index = 0; index < bubbleCount; index++)
        {
            if (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0)
            {
                bubbleImage = bubbleImageA;
            }
            else
            {
                bubbleImage = bubbleImageB;
            }
            // Bubble index spreads bubbles across the screen in columns one bubble width apart,
            // shifted by a random offset; the start y is random plus 10, and the last argument is
            // a random 1-or-2 value.
            this.bubbles[index] = new Bubble(index * bubbleImageA.getWidth() + GraphicsUtil.nextRandom(GameScreen.random, bubbleImageA.getWidth()), GraphicsUtil.nextRandom(GameScreen.random, GameScreen.canvas.getHeight()) + 10, bubbleImage, GraphicsUtil.nextRandom(GameScreen.random, 2) + 1);
            bubbleImage = null;
            GameScreen.addProgress(1, false);
        }
        bubbleImage = null;
        this.animTimer = 0;
        GameScreen.addProgress(1, true);
        // Menu music is started with loop count 1 here, while the music option panel uses -1 when
        // it turns music on.
        if (GameScreen.musicEnabled)
        {
            GameScreen.audioManager.setLoopCount(1);
            GameScreen.audioManager.play();
        }
        else
        {
            GameScreen.audioManager.stop();
        }
        GameScreen.frameCounter = 0;
    }

    /**
     * Keys for the help and about panels (states 78 and 79): confirm or back clears the panel text
     * and wrapped lines and restores previousState, and up or down moves one line with wraparound.
     */
    static void handleScrollKey(int key)
    {
        switch (key)
        {
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_BACK:
                GameScreen.panelText = null;
                textLines = null;
                GameScreen.state = previousState;
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                if (textLines != null)
                {
                    textScrollIndex--;
                    if (textScrollIndex < 0)
                    {
                        // Wraps to the last line: with 10 lines, pressing up at index 0 gives
                        // index 9.
                        textScrollIndex = textLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                if (textLines != null)
                {
                    textScrollIndex++;
                    if (textScrollIndex > textLines.length - 1)
                    {
                        textScrollIndex = 0;
                    }
                }
                break;
        }
    }

    public void handleKey(int key)
    {
        // Each state code maps to one key handler; keys in states not listed here are ignored.
        switch (GameScreen.state)
        {
            case 8:
                handleConfirmBack(key);
                break;
            case 301:
                switch (key)
                {
                    // Confirm-type keys set quitRequested before exiting, while back exits without
                    // setting it.
                    case KeyCodes.KEY_SELECT:
                    case KeyCodes.KEY_SOFT1:
                    case KeyCodes.KEY_5:
                        quitRequested = true;
                        canvas.exitGame();
                        break;
                    case KeyCodes.KEY_BACK:
                        canvas.exitGame();
                        break;
                }
                break;
            case 80:
                handleMusicOptionKey(key);
                break;
            case 93:
                handleExitKey(key);
                break;
            case 77:
            case 81:
            case 82:
                handleTextSkipKey(key);
                break;
            case 78:
            case 79:
                handleScrollKey(key);
                break;
            case 0:
                handleSoundPromptKey(key);
                break;
            case 21:
                handleMenuKey(key);
                break;
        }
    }

    /**
     * Used for the intro and help scrolls (77, 81, 82). The value -9999 is below the -900 drawing
     * threshold, so text stops showing, and after the next decrement the end-of-scroll test
     * passes, finishing the scroll on the following paint.
     */
    void handleTextSkipKey(int key)
    {
        switch (key)
        {
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_5:
            case KeyCodes.KEY_BACK:
                scrollOffset = -9999;
                break;
        }
    }

    void enterGame() {
        canvas.sceneId = 10;
        // The cast expects switchScene to have left a GameScreen in canvas.screen; any other
        // screen type makes the cast throw ClassCastException.
        canvas.switchScene();
        ((GameScreen) canvas.screen).initGame();
    }

    void handleMenuKey(int key)
    {
        // A key pressed during the reveal animation only skips it: phase 2, a fully slid-in image
        // and introTimer 50 show every item at once, and the key is then consumed.
        if (renderPhase != 2)
        {
            renderPhase = 2;
            slideX = peopleImage.getWidth();
            introTimer = 50;
            return;
        }
        switch (key)
        {
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                // Entry 0 sets map 0 and scene 0, entry 1 enters play only if a save record
                // exists, 2 and 6 need a confirmation, 3 opens the music panel, 4 shows help and 5
                // shows about.
                switch (menuIndex)
                {
                    case 0:
                        hasSavedGame();
                        GameScreen.currentMapId = 0;
                        GameScreen.frameCounter = 0;
                        canvas.sceneId = 0;
                        break;
                    case 1:
                        if (hasSavedGame()) {
                            enterGame();
                        }
                        break;
                    case 2:
                        // Two-pass confirmation: the first press opens a message box (state 8). If
                        // accepted, handleConfirmBack sets confirmed and replays the same key
                        // here, which takes the else branch and clears the flag.
                        if (!GameScreen.confirmed)
                        {
                            GameScreen.enterMessageState("是否连接网络，并退出游戏？");
                        }
                        else
                        {
                            GameScreen.confirmed = false;
                            quitRequested = true;
                            canvas.exitGame();
                        }
                        break;
                    case 3:
                        openMusicOption(GameScreen.state);
                        break;
                    case 6:
                        if (!GameScreen.confirmed)
                        {
                            GameScreen.enterMessageState("是否退出游戏？");
                        }
                        else
                        {
                            GameScreen.confirmed = false;
                            openMoreGames();
                        }
                        break;
                    case 5:
                        showAbout(canvas);
                        break;
                    case 4:
                        showHelp(canvas);
                        break;
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
            case KeyCodes.KEY_4:
                // Moving up wraps from 0 to menuCount - 1 (6). Index 3 is skipped, so moving up
                // from 4 lands on 2.
                this.menuIndex--;
                if (this.menuIndex < 0)
                {
                    this.menuIndex = this.menuCount - 1;
                }
                if (this.menuIndex == 3)
                {
                    this.menuIndex = 2;
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_6:
            case KeyCodes.KEY_8:
                this.menuIndex++;
                if (this.menuIndex >= this.menuCount)
                {
                    this.menuIndex = 0;
                }
                // Moving down also skips 3, so moving down from 2 lands on 4.
                if (this.menuIndex == 3)
                {
                    this.menuIndex = 4;
                }
                break;
        }
    }

    /**
     * Opens the record store named profileName followed by "Game", creating it if absent, and
     * reports whether it holds any record; any exception gives false.
     */
    boolean hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(String.valueOf(GameCanvas.profileName).concat("Game"), true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                store = null;
                return true;
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception ignored) {}
        return false;
    }

    public void onIdle(int idleFrames)
    {
    }

    /**
     * Draws the help scroll (states 81 and 82). It first plays a strip wipe over the top band,
     * then scrolls the white text upward 2 pixels per paint until every line has passed the top.
     */
    void drawHelpScroll(Graphics g)
    {
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameCanvas.font.getHeight();
        int textWidth = canvas.getWidth() - 10;
        // Number of 10-pixel strips, rounded up: a 176-pixel width gives 17 strips plus 1 for the
        // 6-pixel remainder, so 18 strips.
        int stripCount = canvas.getWidth() / 10;
        if (canvas.getWidth() % 10 != 0)
        {
            stripCount++;
        }
        int textTop = 5;
        if (transitionFrames >= 0)
        {
            for (int r = 0; r < stripCount; r++)
            {
                // Each strip is drawn transitionFrames wide from its left edge in the current
                // black color; with transitionFrames starting at 10, the wipe lasts 11 paints (10
                // down to 0).
                g.fillRect(r * 10, 0, transitionFrames, textTop);
            }
            transitionFrames--;
            return;
        }
        int visibleHeight = canvas.getHeight() - textTop;
        // The shift binds after the subtraction, so this is (width - textWidth) / 2, which is
        // always 5 here because textWidth is width - 10.
        int startX = canvas.getWidth() - textWidth >> 1;
        if (scrollOffset > -900)
        {
            g.setClip(0, textTop, canvas.getWidth(), visibleHeight);
            g.setColor(255, 255, 255);
            for (int i = 0; i < textLines.length; i++)
            {
                // Only lines whose y lies within one line height of the visible band are drawn, so
                // off-screen lines cost nothing.
                if (scrollOffset + i * lineHeight > textTop - lineHeight && scrollOffset + i * lineHeight < canvas.getHeight() + lineHeight)
                {
                    g.drawString(textLines[textScrollIndex + i], startX, scrollOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        scrollOffset -= 2;
        // The scroll ends when the last line is above textTop. With 30 lines of 16 pixels and
        // textTop 5, it ends once scrollOffset drops below 5 - 480 = -475.
        if (scrollOffset < textTop - textLines.length * lineHeight)
        {
            textLines = null;
            // Clears the lines and requests scene 1 with next state 21.
            canvas.sceneId = 1;
            canvas.nextState = 21;
        }
        GameScreen.drawArrows(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Draws the intro: the ring bitmap with its per-pixel alpha, a strip wipe, the centered text
     * scrolling up 1 pixel per paint, floating balls inside the ring area, and a frame of corner
     * and border images on top.
     */
    void drawIntroScroll(Graphics g)
    {
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // drawRGB with processAlpha true uses the alpha that fadeAlphaPixels raises each update,
        // so the ring fades in; it is centered horizontally at y 5.
        g.drawRGB(pixels, 0, ringWidth, canvas.getWidth() - ringImage.getWidth() >> 1, 5, ringWidth, ringHeight, true);
        int lineHeight = GameCanvas.font.getHeight();
        int textWidth = canvas.getWidth() - 10;
        int stripCount = canvas.getWidth() / 10;
        if (canvas.getWidth() % 10 != 0)
        {
            stripCount++;
        }
        // Text area starts 5 pixels below the ring: a 100-pixel ring gives textTop 5 + 100 + 5 =
        // 110.
        int textTop = 5 + ringImage.getHeight() + 5;
        if (transitionFrames >= 0)
        {
            for (int r = 0; r < stripCount; r++)
            {
                g.fillRect(r * 10, 0, transitionFrames, textTop);
            }
            transitionFrames--;
            return;
        }
        int visibleHeight = canvas.getHeight() - textTop;
        int startX;
        // Wraps introText on the first paint after the wipe and starts the text at the bottom of
        // the screen, so it scrolls in from below.
        if (textLines == null)
        {
            textLines = GraphicsUtil.wrapText(introText, textWidth, GameScreen.canvas);
            textScrollIndex = 0;
            scrollOffset = canvas.getHeight();
        }
        startX = canvas.getWidth() >> 1;
        if (scrollOffset > -900)
        {
            g.setClip(0, textTop, canvas.getWidth(), visibleHeight);
            g.setColor(255, 255, 255);
            for (int i = 0; i < textLines.length; i++)
            {
                if (scrollOffset + i * lineHeight > textTop - lineHeight && scrollOffset + i * lineHeight < canvas.getHeight() + lineHeight)
                {
                    g.drawString(textLines[textScrollIndex + i], startX, scrollOffset + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
            }
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        // Clipping to the ring rectangle keeps the balls visible only inside the ring's bounds.
        g.setClip(canvas.getWidth() - ringImage.getWidth() >> 1, 5, ringImage.getWidth(), ringImage.getHeight());
        for (int i = 0; i < floatingBalls.length; i++)
        {
            floatingBalls[i].update();
            floatingBalls[i].draw(g);
        }
        GraphicsUtil.resetClip(g);
        // The same corner image is drawn four times with different transform codes and positions,
        // once per screen corner; the border image is then centered along the top and bottom
        // edges.
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 0, 0);
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 5, GameScreen.canvas.getWidth() - cornerImage.getWidth(), 0, 0);
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, GameScreen.canvas.getWidth() - cornerImage.getWidth(), GameScreen.canvas.getHeight() - cornerImage.getHeight(), 0);
        GraphicsUtil.drawRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 6, 0, GameScreen.canvas.getHeight() - cornerImage.getHeight(), 0);
        GraphicsUtil.drawRegion(g, borderImage, 0, 0, borderImage.getWidth(), borderImage.getHeight(), 0, GameScreen.canvas.getWidth() - borderImage.getWidth() >> 1, 0, 0);
        GraphicsUtil.drawRegion(g, borderImage, 0, 0, borderImage.getWidth(), borderImage.getHeight(), 3, GameScreen.canvas.getWidth() - borderImage.getWidth() >> 1, GameScreen.canvas.getHeight() - borderImage.getHeight(), 0);

        scrollOffset--;
        // When the text has fully scrolled off, the intro resources are dropped and introDone is
        // set. paint returns early for state 77 from then on, so the nulled images are never
        // drawn, and update starts the menu on its next tick.
        if (scrollOffset < textTop - textLines.length * lineHeight)
        {
            textLines = null;
            introText = null;
            cornerImage = null;
            borderImage = null;
            ringImage = null;
            ballImage = null;
            floatingBalls = null;
            GameScreen.frameCounter = 0;
            introDone = true;
        }
        GameScreen.drawArrows(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Opens the help panel: saves the current state for handleScrollKey, skips the first character
     * of the loaded text, and clears textLines so drawTextPanel wraps the new text.
     */
    static void showHelp(GameCanvas gameCanvas) {
        previousState = GameScreen.state;
        String str = gameCanvas.readText("help");
        GameScreen.panelText = str.substring(1, str.length());
        str = null;
        GameScreen.state = 78;
        textLines = null;
    }

    void showAbout(GameCanvas gameCanvas) {
        previousState = GameScreen.state;
        String about = gameCanvas.readText("/tt");
        int start = 0;
        int end = 0;
        // Takes the text after "@about=" up to the next CRLF as the panel body.
        start = about.indexOf("=", about.indexOf("@about=", start)) + "=".length();
        end = about.indexOf("\r\n", start);
        GameScreen.panelText = about.substring(start, end);
        about = null;
        GameScreen.state = 79;
        textLines = null;
    }

    /**
     * Draws a framed panel with a 5-pixel margin, with different color arguments for help (78) and
     * about (79). It shows scroll arrows where more lines exist and draws as many wrapped lines as
     * fit, starting at textScrollIndex.
     */
    static void drawTextPanel(Graphics g)
    {
        int panelHeight = GameScreen.canvas.getHeight() - 10;
        int panelWidth = GameScreen.canvas.getWidth() - 10;
        int panelX = GameScreen.canvas.getWidth() - panelWidth >> 1;
        int panelY = GameScreen.canvas.getHeight() - panelHeight >> 1;
        int lineHeight = GameCanvas.font.getHeight();
        if (GameScreen.state == 78)
        {
            GameScreen.drawFramedPanel(g, panelX, panelY, panelWidth, panelHeight, 0, 0, 100, -1, -1, 200, 3, 2, true, GameScreen.panelImage, false);
        }
        else
        {
            GameScreen.drawFramedPanel(g, panelX, panelY, panelWidth, panelHeight, 100, 0, 0, 200, -1, -1, 3, 2, true, GameScreen.panelImage, false);
        }
        if (textLines == null)
        {
            textLines = GraphicsUtil.wrapText(GameScreen.panelText, panelWidth - 20, GameScreen.canvas);
            textScrollIndex = 0;
        }
        // The up arrow shows only when lines lie above, and the down arrow only before the last
        // line; the frameTick / 6 % 2 term moves each arrow by 1 pixel every 6 ticks.
        if (textScrollIndex > 0)
        {
            GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, panelX + (panelWidth - 14 >> 1), panelY + frameTick / 6 % 2, 14, 8, 0, 0);
        }
        if (textScrollIndex < textLines.length - 1)
        {
            GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.arrowImage2, panelX + (panelWidth - 14 >> 1), panelY + panelHeight - 8 - frameTick / 6 % 2, 14, 8, 1, 0);
        }
        // Example: panelHeight 310 and lineHeight 16 give (310 - 14) / 16 = 18 lines, with 296 -
        // 288 = 8 spare pixels; half of that is added to the top to center the lines.
        int visibleLines = (panelHeight - 14) / lineHeight;
        int padding = panelHeight - 14 - visibleLines * lineHeight;
        g.setColor(255, 255, 255);
        for (int i = 0; i < visibleLines; i++)
        {
            // The bounds check lets textScrollIndex reach the last line, so the final page can
            // show fewer lines than fit.
            if (textScrollIndex + i < textLines.length)
            {
                GraphicsUtil.drawMarkupString(GameScreen.canvas, g, textLines[textScrollIndex + i], panelX + 10, panelY + 7 + i * lineHeight + padding / 2, 0);
            }
        }
        GameScreen.drawArrows(g, true, true);
    }

    public void paint(Graphics g)
    {
        switch (GameScreen.state)
        {
            case 0:
                drawSoundPrompt(g);
                // States 78, 79 and 80 draw the menu first and then overlay their panel, so the
                // menu stays visible behind the panel.
                break;
            case 8:
                GameScreen.drawMessageBox(g);
                break;
            case 21:
                drawPhase(g);
                break;
            case 301:
                drawMoreGames(g);
                break;
            case 93:
                drawExitPage(g);
                break;
            case 77:
                if (introDone) {
                    return;
                }
                drawIntroScroll(g);
                break;
            case 78:
            case 79:
                drawPhase(g);
                drawTextPanel(g);
                break;
            case 81:
            case 82:
                drawHelpScroll(g);
                break;
            case 15:
                GameScreen.drawLoadingScreen(g);
                break;
            case 80:
                drawPhase(g);
                drawMusicOption(g);
                break;
            case 7:
                GameScreen.drawMessageBox(g);
                break;
        }
    }

    void drawMainMenu(Graphics g)
    {
        g.drawImage(menuBgImage, (canvas.getWidth() - menuBgImage.getWidth()) / 2, (canvas.getHeight() - menuBgImage.getHeight()) / 2, 0);
        // Once the character image has fully slid in, introTimer advances and the cover image
        // shows only while introTimer / 8 is 1, 3 or 5 (timer values 8–15, 24–31, 40–47), which
        // makes it blink; before that, the cover is always drawn.
        if (slideX == peopleImage.getWidth())
        {
            introTimer++;
            switch (introTimer / 8)
            {
                case 1:
                    g.drawImage(bgCoverImage, (canvas.getWidth() - menuBgImage.getWidth()) / 2, 0, 0);
                    break;
                case 3:
                    g.drawImage(bgCoverImage, (canvas.getWidth() - menuBgImage.getWidth()) / 2, 0, 0);
                    break;
                case 5:
                    g.drawImage(bgCoverImage, (canvas.getWidth() - menuBgImage.getWidth()) / 2, 0, 0);
                    break;
            }
        }
        else
        {
            g.drawImage(bgCoverImage, (canvas.getWidth() - menuBgImage.getWidth()) / 2, 0, 0);
        }
        if (slideX < peopleImage.getWidth())
        {
            // Slides 8 pixels per paint and clamps at the width so the equality tests here become
            // true: with a 100-pixel image, 96 becomes 104 and is clamped to 100.
            this.slideX = this.slideX + 8;
            if (slideX > peopleImage.getWidth())
            {
                slideX = peopleImage.getWidth();
            }
        }
        // Drawn at slideX - width, so the image enters from the left edge and stops flush with it.
        g.drawImage(peopleImage, slideX - peopleImage.getWidth(), canvas.getHeight() - peopleImage.getHeight(), 0);
        // Bubbles are updated here only outside phase 2; in phase 2 drawPhase updates them itself,
        // so they move only once per frame.
        if (slideX == peopleImage.getWidth() && renderPhase != 2)
        {
            for (int i = 0; i < bubbles.length; i++)
            {
                bubbles[i].update();
                bubbles[i].draw(g);
            }
        }
        if (introTimer / 8 >= 1)
        {
            // Once introTimer reaches 8, the wheel and two fire animations appear and advance one
            // frame every 4 ticks; the second fire is offset by 2 ticks so the two fires are out
            // of step.
            Animation.paintFrame(wheelAnim, g, Animation.getFrameSize(wheelAnim, 0, 0)[0] / 2 - 15, canvas.getHeight() + 13, 0, frameTick / 4 % Animation.getFrameCount(wheelAnim, 0), false);
            Animation.paintFrame(fireAnim, g, Animation.getFrameSize(wheelAnim, 0, 0)[0] / 2 - Animation.getFrameSize(fireAnim, 0, 0)[0] / 2, canvas.getHeight() - Animation.getFrameSize(wheelAnim, 0, 0)[1] + 13, 0, frameTick / 4 % Animation.getFrameCount(fireAnim, 0), false);
            Animation.paintFrame(fireAnim, g, Animation.getFrameSize(wheelAnim, 0, 0)[0] + -15, canvas.getHeight() - Animation.getFrameSize(wheelAnim, 0, 0)[1] / 2 + 20, 0, (frameTick + 2) / 4 % Animation.getFrameCount(fireAnim, 0), false);
        }
        // x is used as a running y position: each revealed item is placed below the previous one,
        // and a new item appears every 8 timer steps, at 16, 24, 32, 40 and 48.
        int x = 0;
        if (introTimer / 8 >= 2)
        {
            g.drawImage(menuItemImages[0], canvas.getWidth() + 5, 5, Graphics.RIGHT | Graphics.TOP);
            x = x + (5 + menuItemImages[0].getHeight());
        }
        if (introTimer / 8 >= 3)
        {
            g.drawImage(menuItemImages[1], canvas.getWidth(), x + 2, Graphics.RIGHT | Graphics.TOP);
            x += menuItemImages[1].getHeight();
        }
        if (introTimer / 8 >= 4)
        {
            g.drawImage(menuItemImages[2], canvas.getWidth() - 32, x + 2, Graphics.RIGHT | Graphics.TOP);
            x += menuItemImages[2].getHeight();
        }
        if (introTimer / 8 >= 5)
        {
            g.drawImage(menuItemImages[3], canvas.getWidth(), x + 2, Graphics.RIGHT | Graphics.TOP);
            x += menuItemImages[3].getHeight();
        }
        if (introTimer / 8 >= 6)
        {
            g.drawImage(menuItemImages[4], canvas.getWidth() - 12, x + 2, Graphics.RIGHT | Graphics.TOP);
        }
        // Past 50 the timer is clamped and the menu switches to phase 2, which ends the reveal and
        // enables key input.
        if (introTimer > 50)
        {
            introTimer = 50;
            renderPhase = 2;
        }
        // The border is drawn last so it stays above every other layer.
        drawBorder(g, 0, 0, canvas.getWidth(), canvas.getHeight());
    }

    void drawFade(Graphics g)
    {
        int oldColor = g.getColor();
        // Random pick: 0 fills white, 1 fills black, and 2 leaves the screen as it is, giving a
        // flicker over successive paints.
        int pick = GraphicsUtil.nextRandom(GameScreen.random, 3);
        if (pick == 0)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        else if (pick == 1)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    void drawMenuBar(Graphics g)
    {
        // Centers a bar wide enough for the menu text plus 10 pixels, sitting 25 pixels above the
        // bottom edge.
        int drawX = (canvas.getWidth() - menuTextImage.getWidth() - 10) / 2;
        int drawY = canvas.getHeight() - 25 - menuBarImage.getHeight();
        // Three nested fills, each 1 pixel smaller on every side, give a two-color outline around
        // a black interior.
        g.setColor(7874576);
        g.fillRect(drawX - 4, drawY - 1, menuTextImage.getWidth() + 10 + 8, menuBarImage.getHeight() + 2);
        g.setColor(16300104);
        g.fillRect(drawX - 3, drawY, menuTextImage.getWidth() + 10 + 6, menuBarImage.getHeight());
        g.setColor(0);
        g.fillRect(drawX - 2, drawY + 1, menuTextImage.getWidth() + 10 + 4, menuBarImage.getHeight() - 2);
        g.drawImage(menuBarImage, drawX - 7, drawY, 0);
        // The bar end image is drawn at the left and again past the text with transform code 2.
        GraphicsUtil.drawRegion(g, menuBarImage, 0, 0, menuBarImage.getWidth(), menuBarImage.getHeight(), 2, drawX + menuTextImage.getWidth() + 10, drawY, 0);
        // Shows frame menuIndex of the 13-pixel-high text image, so the bar shows the label of the
        // selected entry.
        GraphicsUtil.drawFrame(canvas, g, menuTextImage, drawX + 5, drawY + (menuBarImage.getHeight() - 13) / 2, menuTextImage.getWidth(), 13, menuIndex, 0);
    }

    void drawPhase(Graphics g)
    {
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // The screen is cleared to black first, so every phase paints over a clean frame.
        switch (renderPhase)
        {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
                drawFade(g);
                break;
            case 2:
                drawMainMenu(g);
                for (int i = 0; i < bubbles.length; i++)
                {
                    bubbles[i].update();
                    bubbles[i].draw(g);

                }
                drawMenuBar(g);
                break;
            case 9:
                if (GraphicsUtil.nextRandom(GameScreen.random, 2) == 0)
                {
                    g.setColor(0, 0, 0);
                }
                else
                {
                    g.setColor(255, 255, 255);
                }
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                break;
        }
        g.setColor(oldColor);
    }

    public void drawBorder(Graphics g, int startX, int startY, int width, int height)
    {
        int i = 0;
        int j = 0;
        int remainWidth = 0;
        int remainHeight = 0;
        // Edges are tiled with 3-by-24 pieces of buttonImage. A width of 176 gives 7 full tiles
        // (168 pixels), and an extra piece sized to the 8-pixel remainder is drawn after the last
        // tile.
        int hCount = width / 24;
        if (width % 24 != 0)
        {
            remainWidth = width % 24;
        }
        int vCount = height / 24;
        if (height % 24 != 0)
        {
            remainHeight = height % 24;
        }
        for (int m = 0; m < hCount; m++)
        {
            GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, 24, 5, startX + m * 24, startY + 2, 0);
            GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, 24, 5, startX + m * 24, startY + canvas.getHeight() - 3 - 2, 0);
            if (m == hCount - 1)
            {
                if (remainWidth != 0)
                {
                    GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, remainWidth, 5, startX + (m + 1) * 24, startY + 2, 0);
                    GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, remainWidth, 5, startX + (m + 1) * 24, startY + canvas.getHeight() - 3 - 2, 0);
                }
            }
        }
        for (int h = 0; h < vCount; h++)
        {
            GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, 24, 0, startX + 1, startY + h * 24, 0);
            GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, 24, 0, startX + canvas.getWidth() - 1 - 3, startY + h * 24, 0);
            if (h == vCount - 1)
            {
                if (remainHeight != 0)
                {
                    GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, remainHeight, 0, startX + 1, startY + 1 + h * 24, 0);
                    GraphicsUtil.drawRegion(g, GameScreen.buttonImage, 0, 0, 3, remainHeight, 0, startX + canvas.getWidth() - 1 - 3, startY + 1 + h * 24, 0);
                }
            }
        }
        // Corner and middle pieces are drawn after the tiled edges, so they cover the tile ends.
        GraphicsUtil.drawRegion(g, GameScreen.cornerImage, 0, 0, GameScreen.cornerImage.getWidth(), GameScreen.cornerImage.getHeight(), 0, startX, startY, 0);
        GraphicsUtil.drawRegion(g, GameScreen.cornerImage, 0, 0, GameScreen.cornerImage.getWidth(), GameScreen.cornerImage.getHeight(), 2, startX + width - GameScreen.cornerImage.getWidth(), startY, 0);
        GraphicsUtil.drawRegion(g, GameScreen.cornerImage, 0, 0, GameScreen.cornerImage.getWidth(), GameScreen.cornerImage.getHeight(), 1, startX, startY + height - GameScreen.cornerImage.getHeight(), 0);
        GraphicsUtil.drawRegion(g, GameScreen.cornerImage, 0, 0, GameScreen.cornerImage.getWidth(), GameScreen.cornerImage.getHeight(), 3, startX + width - GameScreen.cornerImage.getWidth(), startY + height - GameScreen.cornerImage.getHeight(), 0);
        GraphicsUtil.drawRegion(g, GameScreen.middleImage, 0, 0, GameScreen.middleImage.getWidth(), GameScreen.middleImage.getHeight(), 0, startX + (width - GameScreen.middleImage.getWidth() >> 1), startY, 0);
        GraphicsUtil.drawRegion(g, GameScreen.middleImage, 0, 0, GameScreen.middleImage.getWidth(), GameScreen.middleImage.getHeight(), 3, startX + (width - GameScreen.middleImage.getWidth() >> 1), startY + height - GameScreen.middleImage.getHeight(), 0);
    }

    /**
     * Drops the menu images and animations, and clears instance so getInstance creates a new
     * screen; System.gc then asks for the freed memory to be collected.
     */
    public void release()
    {
        this.shadowImage = null;
        this.forestImage = null;
        this.menuItemImages = null;
        if (wheelAnim != null)
        {
            Animation.release(wheelAnim);
            wheelAnim = null;
        }
        if (fireAnim != null)
        {
            Animation.release(fireAnim);
            fireAnim = null;
        }
        originalPixels = null;
        pixels = null;
        menuTextImage = null;
        menuBgImage = null;
        bgCoverImage = null;
        peopleImage = null;
        bubbleImageA = null;
        bubbleImageB = null;
        bubbles = null;
        textLines = null;
        instance = null;
        menuBarImage = null;
        System.gc();
    }

    public void onHide()
    {
    }

    void advanceIntro() {
        introTimer++;
        if (introTimer > 15) {
            renderPhase = 2;
        }
    }

    void pauseIntro() {

    }

    void tickBlink() {
        blinkCounter++;
        // Keeps the counter within 0 to 1000.
        if (blinkCounter > 1000) {
            blinkCounter = 0;
        }
    }

    /**
     * Keeps frameTick within 0 to 999, while update resets it only after it passes 1000.
     */
    public static void tickGlobalFrame()
    {
        frameTick++;
        if (frameTick >= 1000)
        {
            frameTick = 0;
        }
    }

    public void update()
    {
        frameTick++;
        if (frameTick > 1000)
        {
            frameTick = 0;
        }
        // The introDone check runs before the state switch: startMainMenu runs exactly once, the
        // flag is cleared, and no state work happens on that tick.
        if (introDone)
        {
            startMainMenu();
            introDone = false;
            return;
        }
        switch (GameScreen.state)
        {
            // During the intro (77), each update moves the ring alpha one step toward the
            // original.
            case 77:
                fadeAlphaPixels();
                break;
            case 7:
                GameScreen.updateFade();
                break;
            case 21:
                tickBlink();
                break;
            case 93:
                scrollExitText();
                break;
            case 8:
                GameScreen.checkReady();
                break;
        }
    }

    // Raises each pixel's alpha one step toward the original image's alpha
    public void fadeAlphaPixels()
    {
        // Each call raises alpha by 1 where it is below the target and keeps the RGB bits: a fully
        // opaque source pixel needs 255 updates to return from 0 to full alpha.
        for (int i = 0; i < pixels.length; i++)
        {
            int originalAlpha = (originalPixels[i] & 0xFF000000) >>> 24;
            int newAlpha = (pixels[i] & 0xFF000000) >>> 24;
            if (newAlpha < originalAlpha)
            {
                newAlpha += 1;
                pixels[i] = newAlpha << 24 | pixels[i] & 0xFFFFFF;
            }
        }
    }

    void drawSoundPrompt(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();
        String text = "是否开启音乐？";
        // The prompt is centered; the left and right labels sit at the bottom edges, and the
        // default label is centered between them, matching handleSoundPromptKey, where soft1 turns
        // music on and back, select and 5 turn it off.
        g.drawString(text, canvas.getWidth() - GameCanvas.font.stringWidth(text) >> 1, canvas.getHeight() - lineHeight >> 1, Graphics.LEFT | Graphics.TOP);
        g.drawString("是", 0, canvas.getHeight() - lineHeight, Graphics.LEFT | Graphics.TOP);
        text = "否";
        g.drawString(text, canvas.getWidth() - GameCanvas.font.stringWidth(text), canvas.getHeight() - lineHeight, Graphics.LEFT | Graphics.TOP);
        text = "默认否";
        g.drawString(text, canvas.getWidth() - GameCanvas.font.stringWidth(text) >> 1, canvas.getHeight() - lineHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Assets must be loaded before state 21 is set, because the menu draw code uses those images.
     */
    void startMainMenu() {
        initMenu();
        GameScreen.state = 21;
    }

    void skipToMenu() {
        startMainMenu();
        // Same as startMainMenu, but skips the reveal animation by starting in phase 2.
        renderPhase = 2;
    }

    void resetToIdle() {
        GameScreen.state = 0;
    }

    static void drawMusicOption(Graphics g)
    {
        int oldColor = g.getColor();

        // A fixed 180-pixel-wide panel, two lines tall plus 10 pixels, centered on the screen.
        int w = 180;
        int h = GameCanvas.font.getHeight() * 2 + 10;
        int x = GameScreen.canvas.getWidth() - w >> 1;
        int y = GameScreen.canvas.getHeight() - h >> 1;
        int lineHeight = GameCanvas.font.getHeight();
        GameScreen.drawFramedPanel(g, x, y, w, h, 100, 0, 0, 250, -1, -1, 3, 2, true, GameScreen.panelImage, false);
        int panelX = x;
        x += 20;
        g.setColor(255, 255, 255);
        GraphicsUtil.drawShadowString(g, "音乐", x + 8, y + 5, 16777140, 14787639, 0);
        x += 70;
        // Left and right arrows frame the on/off value only while the music row is selected, and
        // each moves 1 pixel every 5 ticks.
        if (optionIndex == 0)
        {
            GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, x + frameTick / 5 % 2, y + 5 + (lineHeight - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 0, 0);
        }
        x += 10;
        String text;
        if (GameScreen.musicEnabled)
        {
            text = "开启";
        }
        else
        {
            text = "关闭";
        }
        GraphicsUtil.drawShadowString(g, text, x, y + 5, 15793059, 3817988, 0);
        x += GameCanvas.font.stringWidth(text);
        x += 2;
        if (optionIndex == 0)
        {
            GraphicsUtil.drawFrame(GameScreen.canvas, g, GameScreen.lrArrowImage, x - frameTick / 5 % 2, y + 5 + (lineHeight - GameScreen.lrArrowImage.getHeight() >> 1), 8, 14, 1, 0);
        }
        GraphicsUtil.drawShadowString(g, "返回", panelX + 20 + 8, y + 5 + lineHeight, 16777140, 14787639, 0);
        // The selector y moves down one line height per row, so optionIndex 1 marks the return
        // row.
        GameScreen.paintSelector(g, panelX + 3, y + 5 + (lineHeight - GameScreen.cursorImage.getHeight() >> 1) + optionIndex * lineHeight, 0, frameTick);
        GameScreen.drawArrows(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Saves the state to go back to and always opens on the music row.
     */
    static void openMusicOption(int returnState) {
        GameScreen.musicReturnState = returnState;
        optionIndex = 0;
        GameScreen.state = 80;
    }

    /**
     * On row 0, select, left and right all toggle music; down and up switch between the two rows
     * with wraparound; select on row 1 and back both return to the saved state.
     */
    static void handleMusicOptionKey(int key)
    {
        switch (key)
        {
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_5:
                switch (optionIndex)
                {
                    case 1:
                        GameScreen.state = GameScreen.musicReturnState;
                        break;
                    case 0:
                        GameScreen.musicEnabled = !GameScreen.musicEnabled;
                        if (GameScreen.musicEnabled)
                        {
                            // Turning music on from this panel uses loop count -1, unlike the
                            // single loop set in initMenu.
                            GameScreen.audioManager.setLoopCount(-1);
                            GameScreen.audioManager.play();
                        }
                        else
                        {
                            GameScreen.audioManager.stop();
                        }
                        break;
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.KEY_6:
                switch (optionIndex)
                {
                    case 0:
                        GameScreen.musicEnabled = !GameScreen.musicEnabled;
                        if (GameScreen.musicEnabled)
                        {
                            GameScreen.audioManager.setLoopCount(-1);
                            GameScreen.audioManager.play();
                        }
                        else
                        {
                            GameScreen.audioManager.stop();
                        }
                        break;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.KEY_8:
                optionIndex++;
                if (optionIndex > 1)
                {
                    optionIndex = 0;
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.KEY_4:
                switch (optionIndex)
                {
                    case 0:
                        GameScreen.musicEnabled = !GameScreen.musicEnabled;
                        if (GameScreen.musicEnabled)
                        {
                            GameScreen.audioManager.setLoopCount(-1);
                            GameScreen.audioManager.play();
                        }
                        else
                        {
                            GameScreen.audioManager.stop();
                        }
                        break;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.KEY_2:
                optionIndex--;
                if (optionIndex < 0)
                {
                    optionIndex = 1;
                }
                break;
            case KeyCodes.KEY_BACK:
                GameScreen.state = GameScreen.musicReturnState;
                break;
        }
    }

    /**
     * Soft1 turns music on, while back, select and 5 turn it off; both paths then start the intro.
     */
    void handleSoundPromptKey(int key) {
        switch (key) {
            case KeyCodes.KEY_SOFT1:
                GameScreen.musicEnabled = true;
                initIntro(canvas);
                break;
            case KeyCodes.KEY_BACK:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                GameScreen.musicEnabled = false;
                initIntro(canvas);
                break;
        }
    }

    /**
     * Enters help scroll state 82 with a fresh 10-frame wipe and clears textLines.
     */
    void openHelp() {
        GameScreen.state = 82;
        textLines = null;
        scrollOffset = 0;
        transitionFrames = 10;
    }

    void resetScroll() {
        GameScreen.state = 1;
        textLines = null;
        scrollOffset = 0;
        transitionFrames = 10;
    }

    /**
     * Prepares the intro: loads and trims the text, loads frame and ring images, places floating
     * balls, and makes a transparent copy of the ring pixels that fadeAlphaPixels restores, then
     * enters state 77.
     */
    void initIntro(GameCanvas gameCanvas)
    {
        introText = gameCanvas.readText("/intro");
        // Skips the first character of the loaded text, as showHelp does.
        introText = introText.substring(1, introText.length());
        cornerImage = GraphicsUtil.loadImage(cornerImage, "/ir/corner.png");
        borderImage = GraphicsUtil.loadImage(borderImage, "/ir/border.png");
        ringImage = GraphicsUtil.loadImage(ringImage, "/ir/quan.png");
        ballImage = GraphicsUtil.loadImage(ballImage, "/ir/qiu.png");
        // One ball per two ball widths of the ring: a 120-pixel ring with 10-pixel balls gives 6
        // balls.
        floatingBalls = new Bubble[ringImage.getWidth() / (ballImage.getWidth() * 2)];
        for (int i = 0; i < floatingBalls.length; i++)
        {
            floatingBalls[i] = new Bubble(i * (ballImage.getWidth() * 2) + GraphicsUtil.nextRandom(GameScreen.random, ballImage.getWidth()), GraphicsUtil.nextRandom(GameScreen.random, GameScreen.canvas.getHeight() - 140) + 20, ballImage, GraphicsUtil.nextRandom(GameScreen.random, 2) + 1);
            // Ball x is computed relative to the ring, then shifted by the ring's left edge on
            // screen so it matches the clip rectangle in drawIntroScroll.
            floatingBalls[i].setPosition(floatingBalls[i].x + (gameCanvas.getWidth() - ringImage.getWidth() >> 1), floatingBalls[i].y);
        }
        ringWidth = ringImage.getWidth();
        ringHeight = ringImage.getHeight();
        originalPixels = new int[ringWidth * ringHeight];
        // getRGB fills originalPixels with the ring's ARGB data, row by row with a stride equal to
        // ringWidth.
        ringImage.getRGB(originalPixels, 0, ringWidth, 0, 0, ringWidth, ringHeight);
        pixels = new int[originalPixels.length];
        System.arraycopy(originalPixels, 0, pixels, 0, pixels.length);
        // start fully transparent; fadeAlphaPixels brings the alpha back
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = pixels[i] & 0xFFFFFF;
        }
        GameScreen.state = 77;
        textLines = null;
        scrollOffset = 0;
        transitionFrames = 10;
    }

    /**
     * Needs loadExitConfig to have run with at least one entry. It picks a random entry, starts
     * its text at the bottom of the screen, and enters state 93.
     */
    void pickRandomExit() {
        int index = GraphicsUtil.nextRandom(GameScreen.random, exitImageNames.length);
        detailScrollY = canvas.getHeight();
        detailImage = GraphicsUtil.loadImage(detailImage, exitImageNames[index]);
        detailUrl = exitUrls[index];
        detailLines = GraphicsUtil.wrapText(exitIntros[index], canvas.getWidth() - 10, GameScreen.canvas);
        GameScreen.state = 93;
    }

    void drawExitPage(Graphics g)
    {
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();
        // Text is drawn first, then the top 60 pixels are filled black and the image is drawn over
        // them, so the text appears to scroll up under a fixed header.
        for (int i = 0; i < detailLines.length; i++)
        {
            g.drawString(detailLines[i], 5, detailScrollY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), 60);
        if (detailImage != null)
        {
            g.drawImage(detailImage, (canvas.getWidth() - detailImage.getWidth()) / 2, 0, 0);
        }
        // A black bottom line holds the two soft-key labels, so scrolling text never overlaps
        // them.
        g.fillRect(0, canvas.getHeight() - lineHeight, canvas.getWidth(), lineHeight);
        g.setColor(255, 255, 255);
        g.drawString("去看看", 0, canvas.getHeight() - lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("退出", canvas.getWidth() - GameCanvas.font.stringWidth("退出"), canvas.getHeight() - lineHeight, Graphics.LEFT | Graphics.TOP);
        g.setColor(oldColor);
    }

    void scrollExitText()
    {
        detailScrollY--;
        int lineHeight = GameCanvas.font.getHeight();
        // Scrolls 1 pixel per update and restarts from the bottom once the last line passes y 60:
        // 5 lines of 16 pixels restart when detailScrollY falls below 60 - 80 = -20.
        if (detailScrollY < 60 - detailLines.length * lineHeight)
        {
            detailScrollY = canvas.getHeight();
        }
    }

    void handleExitKey(int key)
    {
        // Back only calls exitGame; select, soft1 and 5 call exitGame and then request detailUrl
        // from the platform, and exceptions from either call are ignored.
        switch (key)
        {
            case KeyCodes.KEY_BACK:
                try
                {
                    canvas.exitGame();
                }
                catch (Exception ignored)
                {
                }
                break;
            case KeyCodes.KEY_SELECT:
                try
                {
                    canvas.exitGame();
                }
                catch (Exception ignored)
                {
                }
                try
                {
                    canvas.midlet.platformRequest(detailUrl);
                }
                catch (ConnectionNotFoundException ignored)
                {
                }
                break;
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_5:
                try
                {
                    canvas.exitGame();
                }
                catch (Exception ignored)
                {
                }
                try
                {
                    canvas.midlet.platformRequest(detailUrl);
                }
                catch (ConnectionNotFoundException ignored)
                {
                }
                break;
        }
    }

    void openMoreGames() {
        textLines = null;
        GameScreen.state = 301;
    }

    void drawMoreGames(Graphics g)
    {
        // Wraps the fixed text once, then reuses it on later paints until textLines is cleared;
        // the exit image is likewise loaded only on the first paint.
        if (textLines == null)
        {
            String text = "更多精彩游戏& &尽在游戏频道& &wap.gameportal.example";
            int width = canvas.getWidth() - 10;
            textLines = GraphicsUtil.wrapText(text, width, GameScreen.canvas);

            textScrollIndex = 0;
            text = null;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (exitImage == null)
        {
            exitImage = GraphicsUtil.loadImage(exitImage, "/g/exit.png");
        }
        g.drawImage(exitImage, (canvas.getWidth() - exitImage.getWidth()) / 2, (canvas.getHeight() - exitImage.getHeight()) / 2, 0);
        g.setColor(255, 255, 255);
        g.drawString("确定", 0, canvas.getHeight() - GameCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("退出", canvas.getWidth() - GameCanvas.font.stringWidth("退出"), canvas.getHeight() - GameCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        // Centers the block of wrapped lines vertically, and each line is centered horizontally
        // below.
        int textY = (canvas.getHeight() - GameCanvas.font.getHeight() * textLines.length) / 2;
        g.setColor(255, 255, 255);
        for (int i = 0; i < textLines.length; i++)
        {
            g.drawString(textLines[i], (canvas.getWidth() - GameCanvas.font.stringWidth(textLines[i])) / 2, textY + i * GameCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Handles the confirmation box (state 8). Accepting restores confirmReturnState, sets
     * confirmed and replays the key into handleMenuKey so the pending menu entry runs its
     * confirmed branch; back restores the state and clears the flag.
     */
    void handleConfirmBack(int key) {
        switch (key) {
            case KeyCodes.KEY_SOFT1:
            case KeyCodes.KEY_SELECT:
            case KeyCodes.KEY_5:
                GameScreen.state = GameScreen.confirmReturnState;
                GameScreen.confirmed = true;
                handleMenuKey(key);
                break;
            case KeyCodes.KEY_BACK:
                GameScreen.state = GameScreen.confirmReturnState;
                GameScreen.confirmed = false;
                break;
        }
    }
 }
