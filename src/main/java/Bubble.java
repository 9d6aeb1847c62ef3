/*
 * Moves an image up by speed pixels on each update() and wraps it to the canvas height once it
 * leaves the top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 上升的气泡
public class Bubble {

	int x;
	int y;
	Image image;
	int speed;

	public Bubble(int x, int y, Image img, int speed) {
		this.x = x;
		this.y = y;
		this.image = img;
		this.speed = speed;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void update() {
		y -= speed;
		// The image wraps only when it is wholly off-screen, e.g. height 16 wraps at y = -17.
		if (y + image.getHeight() < 0) {
			y = GameScreen.canvas.getHeight();
		}
	}

	void draw(Graphics g) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
