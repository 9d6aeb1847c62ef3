/*
 * Static helpers for a MIDP game: loading images, drawing sprite-sheet frames, outlined text, a
 * small colour markup for dialog text, and saving one string in a record store. The markup
 * characters '#', '$', '*' and '/' are kept inside lines by wrapText and turned into colour
 * changes by drawMarkupString through applyMarkup. defaultColor and defaultShadowColor are shared
 * static state that applyMarkup changes and drawMarkupString resets after each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GraphicsUtil {

	/**
	 * Current text and shadow colours as 0xRRGGBB; markup changes them while drawing, and
	 * drawMarkupString restores these values afterwards.
	 */
	public static int defaultColor = 0xFBF3BC;
	public static int defaultShadowColor = 0x281B01;

	// returns everything before the last '/', or "" if there is none at a positive index
	static String parentPath(String s) {
		// The string must be non-empty, since substring from -1 would throw. Example: "img/a.png"
		// stops with i at 3 and yields "img"; "/a.png" stops at 0 and yields "".
		int i = s.length() - 1;
		String sub = s.substring( i, s.length() );
		while ( !sub.equals( "/" ) && --i >= 0 ) {
			sub = s.substring( i, i + 1 );
		}
		return i > 0 ? s.substring( 0, i ) : "";
	}

	/**
	 * Works as a lazy cache: a non-null image comes back untouched, otherwise the resource is
	 * loaded and any failure gives null.
	 */
	public static Image loadImage(Image i, String path) {
		if (i != null) {
			return i;
		}
		try {
			i = Image.createImage( path );
		} catch (Exception e) {
			i = null;
		}
		return i;
	}
	
	public static void drawFrame(GameCanvas canvas, Graphics g,
			Image i, int x, int y, int frameWidth, int frameHeight,
			int frameIndex, int colorFilter) {
		// Frames are laid out row by row in equal cells. Example: a 64-pixel-wide sheet with
		// 16-pixel frames has 4 per row, so frame 5 is column 1, row 1, and the sheet is drawn
		// shifted 16 left and 16 up so only that cell shows through the clip.
		int framesPerRow = i.getWidth() / frameWidth;
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(i,      
	                x - (frameIndex % framesPerRow) * frameWidth,
	                y - (frameIndex / framesPerRow) * frameHeight,
	                Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	public static void resetClip(Graphics g) {
		g.setClip( 0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight() );
	}

	public static int nextRandom(Random r, int max) {
		if (r != null) {
			// Clearing the sign bit keeps the remainder in 0 to max-1; max must be positive or the
			// modulo throws, and a null generator gives -1.
			return (r.nextInt() & 0x7fffffff) % max;
		}
		return -1;
	}

	public static byte flipTransform(int flipX, int flipY) {
		byte res = 0;
		// Results are the Sprite transform values: 0 none, 2 mirror for a horizontal flip, 1
		// mirror rotated 180 for a vertical flip, 3 rotate 180 for both; flags other than 0 or 1
		// give 0.
		if (flipX == 0 && flipY == 0) {
			res = 0;
		} else if (flipX == 1 && flipY == 0) {
			res = 2;
		} else if (flipX == 0 && flipY == 1) {
			res = 1;
		} else if (flipX == 1 && flipY == 1) {
			res = 3;
		}
		return res;
	}

	static String replaceAll(String s, String from, String to) {
		int i = 0;
		while (i != -1) {
			i = s.indexOf( from, i );
			if (i != -1) {
				s = s.substring( 0, i ) + to + s.substring( i + from.length(), s.length() );
				// Scanning resumes after the inserted text, so a replacement that contains the
				// search string is not replaced again: "a" replaced by "aa" in "a" gives "aa".
				i += to.length();
			}
		}
		return s;
	}

	public static void drawRegion(Graphics g, Image img, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		g.drawRegion( img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor );
	}

	public static void drawTwoFrames(Graphics g, int transform, Image img,
			int x_dest, int y_dest, int x_src, int y_src, int width, int height, int anchor) {

		drawRegion( g, img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor );
		// Alternates 1 and 2 every six frames (counter 0-5 gives 1, 6-11 gives 2); that cell to
		// the right of the base cell is drawn over it at the same spot.
		int frameNum = GameScreen.frameCounter / 6 % 2 + 1;
		drawRegion( g, img, x_src + width * frameNum, y_src, width, height, transform, x_dest, y_dest, anchor );
	}

	// '#', '$' and '*' switch the text colour, '/' resets it and '&' forces a line break
	static String[] wrapText(String s, int width, GameCanvas canvas) {
		Vector lines = new Vector();

		String currentFormat = null;
		// set only when the text starts with a markup character; then the
		// active format is not carried over to the following lines
		String leadingMarkup = null;
		if (s.length() > 0) {
			leadingMarkup = s.substring( 0, 1 );
			if (!leadingMarkup.equals( "#" ) && !leadingMarkup.equals( "$" )
					&& !leadingMarkup.equals( "*" )) {
				leadingMarkup = null;
			}
		}

		do {

			String line = "";
			String chunk = "";
			int lineWidth = 0;
			if (currentFormat != null && leadingMarkup == null) {
				// With line still empty this just starts the new line with the active colour
				// character, so colour carries across a width break; the prefix is not counted in
				// lineWidth, and lines begun after '&' skip this step.
				line += currentFormat + line;
			}
			while (s.length() > 0) {
				String last_line = line;
				String ch = s.substring( 0, 1 );
				if (ch.equals( "#" )) {
					currentFormat = ch;
				} else if (ch.equals( "$" )) {
					currentFormat = ch;
				} else if (ch.equals( "*" )) {
					currentFormat = ch;
				} else if (ch.equals( "/" )) {
					currentFormat = null;
				} else if (ch.equals( "&" )) {
					s = s.substring( 1, s.length() );
					if (!line.equals( "" )) {
						lines.addElement( line );
						line = "";
						chunk = "";
						lineWidth = 0;
					}
					continue;
				}
				// Markup characters fall through to here, so they stay in the line and are
				// measured with the font like normal text.
				chunk = s.substring( 0, 1 );
				line += chunk;
				lineWidth += GameCanvas.font.stringWidth( chunk );
				if (lineWidth > width) {
					// The overflowing character is dropped from this line but not consumed, so the
					// next pass of the outer loop starts with it.
					line = last_line;
					break;
				}
				s = s.substring( 1, s.length() );
			}
			if (!line.equals( "" )) {
				lines.addElement( line );
			}
		} while (s.length() > 0);

		// Text that yields no lines, such as an empty string, returns null rather than an empty
		// array.
		String[] textArray = null;
		if (lines.size() > 0) {
			textArray = new String[lines.size()];
			lines.copyInto( textArray );
		}
		lines = null;
		return textArray;
	}

	/**
	 * Draw a string with an outline
	 */
	public static void drawOutlinedString(Graphics g, String str, int x,
			int y, int r, int gr, int b, int shadowR, int shadowG, int shadowB,
			int anchor) {

		g.setColor( shadowR, shadowG, shadowB );
		g.drawString( str, x - 1, y - 1, anchor );
		g.drawString( str, x - 1, y + 1, anchor );
		g.drawString( str, x + 1, y - 1, anchor );
		g.drawString( str, x + 1, y + 1, anchor );
		g.setColor( r, gr, b );
		g.drawString( str, x, y, anchor );
	}

	/**
	 * Draw a string with a shadow/thick outline
	 */
	public static void drawShadowString(Graphics g, String str, int x, int y,
			int i_color, int i_shadow_color, int anchor) {

		g.setColor( i_shadow_color );
		g.drawString( str, x - 1, y - 1, anchor );
		g.drawString( str, x - 1, y + 1, anchor );
		g.drawString( str, x + 1, y - 1, anchor );
		g.drawString( str, x + 1, y + 1, anchor );
		g.setColor( i_color );
		g.drawString( str, x, y, anchor );
	}

	static void drawMarkupString(GameCanvas canvas, Graphics g, String s, int x, int y, int anchor) {
		int color = g.getColor();

		if (s.indexOf( "#" ) != -1 || s.indexOf( "$" ) != -1
				|| s.indexOf( "*" ) != -1 || s.indexOf( "/" ) != -1) {
			int length = s.length();
			int curX = x;
			for (int i = 0; i < length; i++) {
				String ch = s.substring( i, i + 1 );
				// Markup characters only change the shared colours; they are neither drawn nor
				// advance curX.
				if (!applyMarkup( g, ch, color )) {
					drawShadowString( g, ch, curX, y, defaultColor, defaultShadowColor, anchor );
					curX += GameCanvas.font.stringWidth( ch );
				}
			}
		} else {
			drawShadowString( g, s, x, y, defaultColor, defaultShadowColor, anchor );
		}
		// Resetting here keeps a colour set by markup from leaking into the next string drawn.
		defaultColor = 0xFBF3BC;
		defaultShadowColor = 0x281B01;
		g.setColor( color );
	}

	static boolean applyMarkup(Graphics g, String s, int color) {
		boolean markupApplied = false;
		if (s.equals( "#" )) {
			defaultColor = 0xff0000;
			defaultShadowColor = 0x4D4E4F;
			markupApplied = true;
		} else if (s.equals( "$" )) {
			defaultColor = 0x00ff00;
			defaultShadowColor = 0x4D4E4F;
			markupApplied = true;
		} else if (s.equals( "*" )) {
			defaultColor = 0x79AFFF;
			defaultShadowColor = 0x4D4E4F;
			markupApplied = true;
		} else if (s.equals( "/" )) {
			// '/' restores the normal text colour but keeps the grey shadow, not the default
			// shadow colour.
			defaultColor = 0xFBF3BC;
			defaultShadowColor = 0x4D4E4F;
			markupApplied = true;
		}
		return markupApplied;
	}
	
	public static final boolean isLeft(int dir) {
		if (dir == -1) {
			return true;
		}
		return false;
	}

	static String readRecordString(String name) {
		try {
			RecordStore r = null;
			r = RecordStore.openRecordStore( name, true );
			if (r.getNumRecords() > 0) {
				// Record IDs start at 1, so this reads the single string kept by
				// writeRecordString; an empty store or any exception gives null.
				byte[] bs = r.getRecord( 1 );
				ByteArrayInputStream bais = new ByteArrayInputStream( bs );
				DataInputStream dis = new DataInputStream( bais );
				String text = dis.readUTF();
				bais.close();
				dis.close();
				r.closeRecordStore();
				r = null;
				return text;
			} else {
				r.closeRecordStore();
				r = null;
			}
		} catch (Exception re) {
		}
		return null;
	}

	static boolean writeRecordString(String name, String s) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore( name, true );
			int records = r.getNumRecords();
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bas );
			dos.writeUTF( s );
			byte[] bs = bas.toByteArray();
			dos.close();
			bas.close();
			bas = null;
			dos = null;
			// The first add on an empty store gets ID 1, which later writes overwrite, so the
			// store holds one record.
			if (records == 0) {
				r.addRecord( bs, 0, bs.length );
			} else {
				r.setRecord( 1, bs, 0, bs.length );
			}
			r.closeRecordStore();
			r = null;
			return true;
		} catch (Exception c) {
			closeStore( r );
		}
		return false;
	}

	static void closeStore(RecordStore r) {
		if (r != null) {
			try {
				r.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

}
