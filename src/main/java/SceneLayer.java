/*
 * Holds one scene's labels, an optional looping animation drawn at a fixed point, and a vector of
 * screen transitions supplied from outside. The layers vector must be set through setLayers before
 * addTransition can append to it. release drops the labels, animation and layers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SceneLayer extends BaseEntry{
    Vector layers;
    String[] labels; // 图层标题
    Animation animation; // 动画

    int posX, posY; // 动画的坐标

    public SceneLayer(int id, String[] labels){
        super(id);
        if (labels != null) {
            this.labels = labels;
        }
    }

    // 加载并设置动画
    public void loadAnimation(String path, int x, int y) {
        animation = new Animation(path);
        posX = x;
        posY = y;
    }

    // 动画绘制
    public void paintAnimation(Graphics g) {
        if (animation == null) {
            return;
        }
        // The frame comes from the shared counter. For example, frameCounter 37 with 6 frames in
        // action 0 gives 37/4=9 and 9%6=3, so frame 3 is drawn, unmirrored.
        Animation.paintFrame(animation, g, posX, posY, 0, GameScreen.frameCounter / 4 % Animation.getFrameCount(animation, 0), false);
    }

    public void addTransition(ScreenTransition t) {
        if (t == null) {
            return;
        }
        layers.addElement(t);
    }

    public void setLayers(Vector layers) {
        if (layers == null) {
            return;
        }
        this.layers = layers;
    }

    public void release(){
        labels = null;
        if (animation != null) {
            Animation.release(animation);
        }
        layers = null;
    }
}
