/*
 * A single particle whose motion and look depend on its type: diagonal streaks move left and down,
 * wave bubbles fall while swaying sideways, linear bars move left. update moves it one step and
 * returns true once it has left the screen, so the caller can drop it; draw paints it. Other type
 * values get no motion or drawing.
 */
import javax.microedition.lcdui.Graphics;

public class Particle {
	
	static final int TYPE_DIAGONAL = 0;
	static final int TYPE_WAVE = 1;
	static final int TYPE_LINEAR = 2;
	static final int TYPE_SEEKER = 3;
	
	GameCanvas canvas;
	
	int originX;
	int originY;
	
	int x;
	int y;
	
	int speed;
	int type;
	
	int size = 0;
	
	int swing = 0;
	int swingDirection = 1;
	int swingLimit = 3;

	public Particle(GameCanvas c, int type) {
		canvas = c;
		this.type = type;
	}
	
	boolean update(int offsetX, int offsetY) {
		boolean end = false;
		switch (type) {
		case TYPE_DIAGONAL:
			end = moveDiagonal(offsetX, offsetY);
			break;
		case TYPE_WAVE:
			end = moveWave(offsetX, offsetY);
			break;
		case TYPE_LINEAR:
			end = moveLeft();
			break;
		}
		return end;
	}
	
	void draw(Graphics g, int offsetX, int offsetY) {
		switch (type) {
		case TYPE_DIAGONAL:
			drawTrail(g, offsetX, offsetY);
			break;
		case TYPE_WAVE:
			drawBubble(g, offsetX, offsetY);
			break;
		case TYPE_LINEAR:
			drawBar(g);
			break;
		}
	}
	
	void drawBar(Graphics g) {
		int color = g.getColor();
		g.setColor(255, 255, 0);
		g.fillRect(x, y, size, 1);
		g.setColor(color);
	}
	
	void drawBubble(Graphics g, int offsetX, int offsetY) {

		int color = g.getColor();

		g.setColor(255, 255, 255);
		// Shifted by how far the offsets have moved from originX and originY.
		g.fillRoundRect(x-(offsetX-originX), y-(offsetY-originY), size, size, 5, 5);
		g.setColor(color);
	}

	void drawTrail(Graphics g, int offsetX, int offsetY) {

		int color = g.getColor();

		g.setColor(255, 255, 255);
		g.drawLine(x, y, x - size, y + size);
		g.setColor(color);
	}
	
	boolean moveLeft() {
		x -= speed;
		// Ends only once the whole bar, size pixels wide, is past the left edge.
		if (x < -1 * size) {
			return true;
		}
		return false;
	}

	boolean moveWave(int offsetX, int offsetY) {
		x += swing;
		// With limit 3, swing runs 0, 2, 4, 2, 0, -2, -4, -2 and repeats, so x sways with no net
		// drift.
		swing += 2 * swingDirection;
		if (swing >= swingLimit) {
			swingDirection = -1;
		} else if (swing <= -1 * swingLimit) {
			swingDirection = 1;
		}
		y += speed;
		if (y-(offsetY-originY) > canvas.getHeight()) {
			return true;
		}
		return false;
	}

	boolean isFinished(int particleCount) {
		if (particleCount == -1) {
			return true;
		}
		return false;
	}

	boolean moveDiagonal(int offsetX, int offsetY) {
		x -= speed;
		y += speed;

		// Ends only when the particle is both off the left edge and below the bottom.
		if (x < 0 && y > canvas.getHeight()) {
			return true;
		}
		return false;
	}

}
