import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Z-ordered drawing. Every draw call is queued; flush draws the queue lowest z first, calls of
 * equal z in call order, then empties it. Images are held per (group, index) and read from
 * /group/index.png. Anchors: 0 top-left, 2 bottom-left, 3 top-centre, 4 centre, 8 bottom-right.
 * Any transform other than 0 draws the mirrored image.
 */
public final class Painter {

	private static final byte FILL = 0;
	private static final byte RECT = 1;
	private static final byte IMAGE = 2;
	private static final byte TEXT = 3;
	private static final byte CHARS = 4;
	private static final byte CLIP = 5;
	// MIDP's Sprite.TRANS_MIRROR; the game's own Sprite class hides that name.
	private static final int TRANS_MIRROR = 2;
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	private static Image[][] images = new Image[13][128];
	// Each entry is an Object[] { int[] { kind, z, ... }, payload }.
	private static Vector queue = new Vector();

	private static void add(int[] params, Object payload)
	{
		int i = queue.size();
		// Inserts after every entry of equal or lower z. Calls at z 10, 12, 10 are drawn 10, 10,
		// 12, with equal z in call order.
		while (i > 0 && ((int[])((Object[])queue.elementAt(i - 1))[0])[1] > params[1]) {
			i--;
		}
		queue.insertElementAt(new Object[] { params, payload }, i);
	}

	private static int left(int x, int w, int anchor)
	{
		// Anchors 3 and 4 centre horizontally, 8 right-aligns, and every other anchor is left.
		return anchor == 3 || anchor == 4 ? x - w / 2 : anchor == 8 ? x - w : x;
	}

	private static int top(int y, int h, int anchor)
	{
		return anchor == 2 || anchor == 8 ? y - h : anchor == 4 ? y - h / 2 : y;
	}

	/** A translucent fill in 0xAARRGGBB. */
	static void draw(int x, int y, int w, int h, int argb, int z)
	{
		add(new int[] { FILL, z, x, y, w, h, argb }, null);
	}

	/** A rectangle; its anchor 4 is MIDP's LEFT, the top-left corner as 0 is. */
	static void draw(int x, int y, int w, int h, boolean fill, byte anchor, int rgb, int z)
	{
		// For rectangles, anchor 4 is turned into 0 and drawn from the top-left, unlike images and
		// text.
		int a = anchor == 4 ? 0 : anchor;
		add(new int[] { RECT, z, left(x, w, a), top(y, h, a), w, h, fill ? 1 : 0, rgb }, null);
	}

	static void draw(int group, int index, int x, int y, byte anchor, byte transform, int z)
	{
		draw(group, index, x, y, 0, 0, -1, -1, anchor, transform, z);
	}

	/** A region of an image; w of -1 stands for the whole image. */
	static void draw(int group, int index, int x, int y, int sx, int sy, int w, int h, byte anchor, byte transform, int z)
	{
		add(new int[] { IMAGE, z, group, index, x, y, sx, sy, w, h, anchor, transform }, null);
	}

	static void draw(int group, int index, int x, int y, int[] region, byte anchor, byte transform, int z)
	{
		draw(group, index, x, y, region[0], region[1], region[2], region[3], anchor, transform, z);
	}

	static void draw(int group, int index, int x, int y, short[] region, byte anchor, byte transform, int z)
	{
		draw(group, index, x, y, region[0], region[1], region[2], region[3], anchor, transform, z);
	}

	static void draw(String text, int x, int y, byte anchor, int rgb, int z)
	{
		add(new int[] { TEXT, z, x, y, anchor, rgb, -1 }, text);
	}

	static void draw(String text, int x, int y, byte anchor, int rgb, int outlineRgb, int z)
	{
		add(new int[] { TEXT, z, x, y, anchor, rgb, outlineRgb }, text);
	}

	/** Row 0 of text in lines of perLine characters, each cellW wide and lineH apart. */
	static void draw(char[][] text, int x, int y, int cellW, int lineH, int perLine, byte anchor, int z)
	{
		draw(text, x, y, cellW, lineH, 0, text[0].length, perLine, anchor, z);
	}

	/** The characters from .. to - 1 of row 0, in lines of perLine starting at from. */
	static void draw(char[][] text, int x, int y, int cellW, int lineH, int from, int to, int perLine, byte anchor, int z)
	{
		add(new int[] { CHARS, z, x, y, cellW, lineH, from, to, perLine, anchor }, text[0]);
	}

	/** Copies the offscreen buffer (id 10000) to g at once; the last two numbers are not used. */
	static void draw(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, byte anchor, int unusedA, int unusedB)
	{
		// Drawn untransformed, straight to g, without going through the queue.
		g.drawRegion(GameCanvas.offscreen, sx, sy, w, h, 0, left(x, w, anchor), top(y, h, anchor), TOP_LEFT);
	}

	static void setClip(int x, int y, int w, int h, int z)
	{
		add(new int[] { CLIP, z, x, y, w, h }, null);
	}

	/** The decimal digits of value, each a digitW wide cell of the image strip, gap apart. */
	static void drawNumber(int value, int group, int index, int x, int y, int digitW, int gap, byte anchor, int z)
	{
		Image strip = images[group][index];
		if (strip == null) {
			return;
		}
		String digits = String.valueOf(value);
		int n = digits.length();
		// Total width of the digits and gaps: three digits 8 wide with gap 2 take 28.
		int x0 = left(x, n * digitW + (n - 1) * gap, anchor);
		int y0 = top(y, strip.getHeight(), anchor);
		for (int i = 0; i < n; i++) {
			draw(group, index, x0 + i * (digitW + gap), y0, (digits.charAt(i) - '0') * digitW, 0, digitW, strip.getHeight(), (byte)0, (byte)0, z);
		}
	}

	static void flush(Graphics g)
	{
		// Every frame starts unclipped, so a CLIP entry never carries over from the last one.
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < queue.size(); i++) {
			Object[] entry = (Object[])queue.elementAt(i);
			int[] a = (int[])entry[0];
			switch (a[0]) {
			case FILL:
				// drawRGB here does not clip, so the row is cut to the screen first.
				int left = Math.max(a[2], 0);
				// The row is clipped to the screen: x -10, width 50 gives left 0 and 40 pixels.
				// Entirely off screen gives an empty row and no drawing.
				int[] row = new int[Math.max(Math.min(a[2] + a[4], 240) - left, 0)];
				for (int j = 0; j < row.length; j++) {
					row[j] = a[6];
				}
				// Starts at row -y when the fill begins above the top and stops at the bottom
				// edge.
				for (int j = Math.max(-a[3], 0); j < a[5] && a[3] + j < 320 && row.length > 0; j++) {
					g.drawRGB(row, 0, row.length, left, a[3] + j, row.length, 1, true);
				}
				break;
			case RECT:
				g.setColor(a[7]);
				if (a[6] == 1) {
					g.fillRect(a[2], a[3], a[4], a[5]);
				} else {
					g.drawRect(a[2], a[3], a[4], a[5]);
				}
				break;
			case IMAGE:
				Image image = images[a[2]][a[3]];
				if (image == null) {
					break;
				}
				int w = a[8] < 0 ? image.getWidth() : a[8];
				int h = a[9] < 0 ? image.getHeight() : a[9];
				// Any nonzero transform mirrors, and w or h below 0 takes the whole image.
				g.drawRegion(image, a[6], a[7], w, h, a[11] == 0 ? 0 : TRANS_MIRROR, left(a[4], w, a[10]), top(a[5], h, a[10]), TOP_LEFT);
				break;
			case TEXT:
				String text = (String)entry[1];
				// Text is anchored by its measured size in g's current font.
				int tx = left(a[2], g.getFont().stringWidth(text), a[4]);
				int ty = top(a[3], g.getFont().getHeight(), a[4]);
				// -1 means no outline; otherwise the text is drawn at four 1 px offsets in the
				// outline colour underneath.
				if (a[6] != -1) {
					g.setColor(a[6]);
					g.drawString(text, tx - 1, ty, TOP_LEFT);
					g.drawString(text, tx + 1, ty, TOP_LEFT);
					g.drawString(text, tx, ty - 1, TOP_LEFT);
					g.drawString(text, tx, ty + 1, TOP_LEFT);
				}
				g.setColor(a[5]);
				g.drawString(text, tx, ty, TOP_LEFT);
				break;
			case CHARS:
				char[] chars = (char[])entry[1];
				// Lines are rounded up: 10 characters at 4 a line take 3 lines, the last holding
				// 2.
				int count = Math.min(a[7], chars.length) - a[6];
				int lines = (count + a[8] - 1) / a[8];
				// Centring uses one full line's width, so a short last line stays left-aligned
				// with the rest.
				int cx = left(a[2], Math.min(count, a[8]) * a[4], a[9]);
				int cy = top(a[3], lines * a[5], a[9]);
				g.setColor(16777215);
				for (int j = 0; j < count; j++) {
					g.drawChar(chars[a[6] + j], cx + j % a[8] * a[4], cy + j / a[8] * a[5], TOP_LEFT);
				}
				break;
			case CLIP:
				g.setClip(a[2], a[3], a[4], a[5]);
				break;
			default:
				break;
			}
		}
		// The queue is emptied each flush, so everything must be drawn again every frame.
		queue.removeAllElements();
		g.setClip(0, 0, 240, 320);
	}

	static Image loadImage(String path)
	{
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	static void loadImages(int group, String[] names)
	{
		for (int i = 0; i < names.length; i++) {
			// The names are decimal image indices, 0 to 127.
			int index = Integer.parseInt(names[i]);
			images[group][index] = loadImage("/" + group + "/" + index + ".png");
		}
	}

	/** Loads every image the group has, /group/0.png to /group/127.png. */
	static void loadGroup(int group)
	{
		for (int i = 0; i < images[group].length; i++) {
			// Images already loaded are kept. A missing file leaves null, and the draw calls then
			// skip that image.
			if (images[group][i] == null) {
				images[group][i] = loadImage("/" + group + "/" + i + ".png");
			}
		}
	}

	static void releaseGroup(int group)
	{
		// A fresh array drops every image of the group at once.
		images[group] = new Image[128];
	}

	static void releaseImage(int group, int index)
	{
		images[group][index] = null;
	}

	static Image getImage(int group, int index)
	{
		return images[group][index];
	}

	/** Cuts text into pieces of n characters, the last one shorter. */
	static String[] splitLines(String text, int n)
	{
		// Pieces are rounded up: 10 characters by 4 give 4, 4 and 2. Empty text gives no pieces,
		// and n must be positive.
		String[] pieces = new String[(text.length() + n - 1) / n];
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = text.substring(i * n, Math.min((i + 1) * n, text.length()));
		}
		return pieces;
	}
}
