/*
 * The MIDP canvas that owns the game-loop thread. Each tick drains the queued key codes into the
 * current Scene, updates it, applies any pending scene switch and repaints, aiming at 80 ms per
 * tick. Key callbacks on the UI thread only add to the queue. Scenes ask for a switch by setting
 * sceneId, and switchScene applies it between steps, so no scene is replaced in the middle of its
 * own handler. The canvas also reads text resources and stops audio on pause or exit.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 游戏画布：主循环线程、场景切换、按键队列、资源文本读取
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared font, set on the Graphics before every scene paint; the layout code of the screens
     * measures with it.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static String profileName = "rpg";

    GameMidlet midlet;
    Scene screen;
    int sceneId = -1;   // -1 无切换, 0 新游戏, 1 主菜单, 10 继续游戏
    int nextState;      // 进入主菜单后的 GameScreen.state
    int screenState;    // 0 画布, 4 声音设置, 9 输入名字
    int kindCount0, kindCount1, kindCount2, kindCount3;

    boolean running = true;
    /**
     * Key codes waiting to be processed. The UI thread adds to it and the loop thread removes from
     * it; Vector methods are synchronized.
     */
    Vector keys = new Vector();

    /**
     * The static links are set before the splash screen is created, and the thread is started last
     * so that run already sees screen and the audio manager.
     */
    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        GameScreen.canvas = this;
        GameScreen.audioManager = MidiPlayer.getInstance(this);
        setFullScreenMode(true);
        screen = SplashScreen.getInstance(this);
        new Thread(this).start();
    }

    public void run() {
        ((SplashScreen) screen).loadAssets();
        while (running) {
            long start = System.currentTimeMillis();
            // While the sound-settings or name-input form is up, the canvas scene is not updated
            // or painted. The form is built once, while ScreenController.instance is null.
            if (screenState == 4 || screenState == 9) {
                if (ScreenController.instance == null) {
                    ScreenController sc = ScreenController.getInstance(this);
                    sc.buildMenu();
                    midlet.display.setCurrent(sc.form);
                }
            } else {
                // Keys are handled oldest first, with a scene switch checked after each one, so a
                // key that follows a switch goes to the new scene.
                while (keys.size() > 0) {
                    int key = ((Integer) keys.elementAt(0)).intValue();
                    keys.removeElementAt(0);
                    screen.handleKey(key);
                    switchScene();
                }
                screen.update();
                switchScene();
                repaint();
                serviceRepaints();
            }
            // Sleeps for whatever is left of an 80 ms tick, but never less than 10 ms. A 30 ms
            // tick sleeps 50 ms; a 75 ms tick sleeps 10 ms instead of 5.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    // 执行挂起的场景切换
    void switchScene() {
        // sceneId is copied and cleared before the old screen is released, so the switch happens
        // once. The old screen is always released before its successor is fetched.
        if (sceneId == -1) {
            return;
        }
        int id = sceneId;
        sceneId = -1;
        screen.release();
        switch (id) {
            case 1:
                MainMenuScreen menu = MainMenuScreen.getInstance(this);
                screen = menu;
                menu.initMenu();
                // Set after initMenu, so the state requested through nextState is the one the
                // screen starts in.
                GameScreen.state = nextState;
                break;
            case 0:
                GameScreen game = GameScreen.getInstance(this);
                screen = game;
                game.newGame();
                break;
            case 10:
                screen = GameScreen.getInstance(this);
                break;
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        screen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Only queued here; run handles the key on the loop thread.
        keys.addElement(new Integer(keyCode));
    }

    // 按住不放的键: 与按下相同
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void hideNotify() {
        screen.onHide();
    }

    // 读取整个文本资源（UTF-8），不存在时返回 null
    String readText(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[1024];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the audio is stopped; the loop keeps running.
     */
    void pauseGame() {
        GameScreen.audioManager.stop();
    }

    void exitGame() {
        // Ends the loop after the current tick; the MIDlet is then told it is destroyed.
        running = false;
        GameScreen.audioManager.stop();
        midlet.notifyDestroyed();
    }
}
