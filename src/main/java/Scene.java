/*
 * Declares the five calls a scene implements, with no state of its own.
 */
import javax.microedition.lcdui.Graphics;

// 场景接口：GameCanvas 的循环每帧调用 update/paint，按键在循环线程上交给 handleKey
public interface Scene {
    void update();

    void paint(Graphics g);

    void release();

    void onHide();

    void handleKey(int key);
}
