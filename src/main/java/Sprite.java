/**
 * An animation strip: image group 3, index id, four square frames a row, one row a pose.
 * loops is the number of loops to play (-1 forever), loopsPlayed the loops played; once they
 * meet, the strip holds its last frame. update() steps it, setPose() picks the row and draws it.
 */
public final class Sprite {

	/**
	 * Frames per row; the width of the strip divided by this gives the side of one square frame.
	 */
	static final int FRAMES = 4;

	short id;
	int x;
	int y;
	int frame;
	int loops;
	int loopsPlayed;
	byte anchor;
	boolean visible;
	int pose;
	int z = 5;

	Sprite(short id)
	{
		this.id = id;
	}

	void update()
	{
		if (++frame < FRAMES) {
			return;
		}
		loopsPlayed++;
		// The wrap counts a loop. With loops 2, the eighth update holds frame 3 and later updates
		// keep it there. With loops 0 the strip also plays once.
		frame = loops == -1 || loopsPlayed < loops ? 0 : FRAMES - 1;
	}

	void setPose(int pose)
	{
		this.pose = pose;
		javax.microedition.lcdui.Image strip = Painter.getImage(3, id);
		if (visible && strip != null) {
			// Frames are square: a 128-wide strip gives side 32, so pose 2 is read from y 64.
			int side = strip.getWidth() / FRAMES;
			Painter.draw(3, id, x, y, frame * side, pose * side, side, side, anchor, (byte)0, z);
		}
	}
}
