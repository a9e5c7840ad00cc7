/*
 * Checks Painter's queued drawing by flushing onto a 240x320 image and reading pixels back; the
 * draw calls only reach the image at flush.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PainterTest {

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte so pixels compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** Whether the 20x20 cell at column, row holds anything drawn. */
	private static boolean drawn(Image image, int column, int row)
	{
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				if (pixel(image, column * 20 + x, row * 20 + y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void flushDrawsLowestZFirstThenInCallOrder() throws Exception
	{
		Game.start();
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		// In the left square blue is queued later but with z 1 under red's 5, so red ends on top;
		// in the right square both have z 3, so the later green wins.
		Painter.draw(0, 0, 10, 10, true, (byte)0, 0xFF0000, 5);
		Painter.draw(0, 0, 10, 10, true, (byte)0, 0x0000FF, 1);
		Painter.draw(20, 0, 10, 10, true, (byte)0, 0xFF0000, 3);
		Painter.draw(20, 0, 10, 10, true, (byte)0, 0x00FF00, 3);
		Painter.flush(g);
		assertEquals(0xFF0000, pixel(image, 5, 5));
		assertEquals(0x00FF00, pixel(image, 25, 5));
	}

	@Test
	public void dialogTextShowsFromToInLinesOfPerLine() throws Exception
	{
		Game.start();
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// From character 2 to 5, two per line and 20 apart: characters 2 and 3 fill cells (0,0)
		// and (1,0), character 4 alone fills (0,1), and nothing reaches column 2 or row 2.
		Painter.draw(new char[][] { "MMMMMMMM".toCharArray() }, 0, 0, 20, 20, 2, 5, 2, (byte)0, 0);
		Painter.flush(g);
		boolean[] cells = { drawn(image, 0, 0), drawn(image, 1, 0), drawn(image, 2, 0), drawn(image, 0, 1), drawn(image, 1, 1), drawn(image, 0, 2) };
		assertEquals("[true, true, false, true, false, false]", java.util.Arrays.toString(cells));
	}
}
