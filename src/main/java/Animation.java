/*
 * Loads a sprite animation described by a text .ani resource and draws its frames. The constructor
 * reads the file line by line, fills the frame table and the action sequences, then loads the
 * sheet image from the same folder. A sequence entry is an index into the frame table, so each
 * static helper first resolves (action, frame) to a frame row and then reads its columns: 0-3 are
 * the source rectangle, 4-5 the draw offset from the anchor, and 6-9 an optional collision box.
 * The helpers are static and take the Animation as an argument; release drops only the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画: 文本格式 .ani, 一张图片, 每帧 sx,sy,w,h,dx,dy[,bx,by,bw,bh], 锚点为底部中心
public class Animation {

	/**
	 * Sheet image holding every frame. It is set at the end of the constructor and nulled by
	 * release.
	 */
	Image image = null;
	int[][] frames = null;
	/**
	 * One row per action. Each entry is an index into frames, so several actions can share a
	 * frame.
	 */
	int[][] sequences = null;

	public Animation(String path) {
		String src = GameScreen.canvas.readText(path);
		String img = "";
		int frameNum = 0;
		int actionNum = 0;
		int begin = 0;
		int end = 0;
		// Lines are split on CRLF only. The last line may have no terminator, in which case end
		// becomes the string length; begin then jumps past the end and the loop stops.
		while (begin < src.length()) {
			end = src.indexOf("\r\n", begin);
			if (end == -1) {
				end = src.length();
			}
			String line = src.substring(begin, end);
			begin = end + 2;
			// Each prefix is cut by its own length, for example "@img=" is 5 characters, so
			// "@img=a.png" gives "a.png". Lines with no known prefix are ignored.
			if (line.startsWith("@img=")) {
				img = line.substring(5);
			} else if (line.startsWith("@frameCount=")) {
				// The frame count sizes the table. A later @frame= line beyond this count would
				// overrun it.
				frames = new int[Integer.parseInt(line.substring(12))][];
			} else if (line.startsWith("@frame=")) {
				frames[frameNum] = parseInts(line.substring(7));
				frameNum++;
			} else if (line.startsWith("@actionCount=")) {
				sequences = new int[Integer.parseInt(line.substring(13))][];
			} else if (line.startsWith("@action=")) {
				sequences[actionNum] = parseInts(line.substring(8));
				actionNum++;
			}
		}
		// The image name is resolved against the folder that GraphicsUtil.parentPath returns for
		// the .ani path.
		image = GraphicsUtil.loadImage(image, GraphicsUtil.parentPath(path) + "/" + img);
	}

	/**
	 * Works in two passes: it counts commas to size the array, then cuts out and trims each field.
	 * For example "1, 2,3" gives count 3 and {1, 2, 3}. An empty string still counts as one field,
	 * and parseInt then throws.
	 */
	static int[] parseInts(String s) {
		int count = 1;
		int i = s.indexOf(",");
		while (i != -1) {
			count++;
			i = s.indexOf(",", i + 1);
		}
		int[] res = new int[count];
		int b = 0;
		for (int n = 0; n < count; n++) {
			int e = s.indexOf(",", b);
			if (e == -1) {
				e = s.length();
			}
			res[n] = Integer.parseInt(s.substring(b, e).trim());
			b = e + 1;
		}
		return res;
	}

	// 动作数
	static int actionCount(Animation a) {
		return a.sequences.length;
	}

	// 动作中的帧数
	static int getFrameCount(Animation a, int action) {
		return a.sequences[action].length;
	}

	// 帧的宽高 {w, h}
	static int[] getFrameSize(Animation a, int action, int frame) {
		// Resolves the action's frame index to a frame row; columns 2 and 3 are the source width
		// and height.
		int[] f = a.frames[a.sequences[action][frame]];
		return new int[] { f[2], f[3] };
	}

	// 帧的碰撞框, 相对锚点; 没有则返回 null
	static Box getBox(Animation a, int action, int frame) {
		int[] f = a.frames[a.sequences[action][frame]];
		// A frame row with fewer than 10 values carries no box. Callers such as GameScreen.boxAt
		// use the result without checking for null, so any frame they reach needs the four extra
		// values.
		if (f.length < 10) {
			return null;
		}
		Box b = new Box();
		// The box offsets are relative to the anchor, the bottom centre of the frame.
		b.x = f[6];
		b.y = f[7];
		b.width = f[8];
		b.height = f[9];
		return b;
	}

	/**
	 * (x, y) is the anchor. Unflipped, the top-left corner is the anchor plus (f[4], f[5]).
	 * Flipped, the horizontal placement is mirrored about the anchor: with f[4] = -10 and f[2] =
	 * 20, the unflipped image spans x-10 to x+10 and the flipped one starts at x+10-20 = x-10, so
	 * it covers the same span.
	 */
	static void paintFrame(Animation a, Graphics g, int x, int y, int action, int frame, boolean flip) {
		int[] f = a.frames[a.sequences[action][frame]];
		if (flip) {
			// Transform 2 is used together with the mirrored x, so a left-facing sprite is drawn
			// around the same anchor.
			GraphicsUtil.drawRegion(g, a.image, f[0], f[1], f[2], f[3], 2, x - f[4] - f[2], y + f[5], Graphics.TOP | Graphics.LEFT);
		} else {
			GraphicsUtil.drawRegion(g, a.image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Only the image reference is dropped. The frame and sequence tables stay, so size and box
	 * queries still work. A null argument is accepted.
	 */
	static void release(Animation a) {
		if (a != null) {
			a.image = null;
		}
	}
}
