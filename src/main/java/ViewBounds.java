/**
 * The visible part of the 240x320 screen: every screen draws relative to its origin.
 */
public final class ViewBounds {

	static int x = 0;
	static int y = 0;
	static int width = 240;
	static int height = 320;

	/**
	 * Only the origin moves; width and height stay 240 by 320.
	 */
	static void setOrigin(int x, int y)
	{
		ViewBounds.x = x;
		ViewBounds.y = y;
	}
}
