import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet once in a headless MicroEmulator, stops its frame thread and lets the tests
 * run the frames and keys themselves.
 */
final class Game {

	static GameCanvas canvas;
	/** The screens that the start went through to the music prompt. */
	static StringBuffer started = new StringBuffer();
	private static Graphics screen;

	static void start() throws Exception
	{
		// There is one emulator per JVM. Later calls keep the first canvas, so game state carries
		// from test to test.
		if (canvas != null) {
			return;
		}
		// The emulator runs on a daemon thread, so it never holds the JVM open after the tests.
		Thread host = new Thread(new Runnable() {
			public void run()
			{
				Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/resources/game.jad", "--resizableDevice", "240", "320", "GMIDlet" });
			}
		});
		host.setDaemon(true);
		host.start();
		// GameCanvas.instance is read only once the MIDlet has put a screen on the display.
		while (GMIDlet.instance == null || Display.getDisplay(GMIDlet.instance).getCurrent() == null) {
			Thread.sleep(1);
		}
		// The frame thread is stopped, and the sleep lets a frame already running finish. From
		// then on only the tests call paint.
		GameCanvas.active = false;
		Thread.sleep(300);
		canvas = GameCanvas.instance;
		screen = Image.createImage(240, 320).getGraphics();
		// State -2 is the music prompt. Each new state is recorded once, so two splashes give
		// "-4-3".
		for (int i = 0; i < 100 && GameCanvas.drawState != -2; i++) {
			if (!started.toString().endsWith("" + GameCanvas.drawState)) {
				started.append(GameCanvas.drawState);
			}
			frames(1);
		}
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++) {
			canvas.paint(screen);
		}
	}

	static void press(int key)
	{
		// Both key events arrive before the single frame that follows them.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frames(1);
	}

	/** Runs frames until the screen is state, at most max of them; true if it got there. */
	static boolean reach(int state, int max)
	{
		for (int i = 0; i < max && GameCanvas.drawState != state; i++) {
			frames(1);
		}
		return GameCanvas.drawState == state;
	}

	/** Picks row of the title menu, once it has slid in. */
	static void menu(int row) throws Exception
	{
		start();
		// This clears any message and the menu row, so row counts down from the top.
		GameCanvas.overlayMode = 0;
		GameCanvas.menuIndex = 0;
		GameCanvas.changeState((byte)18, 0);
		// 30 frames let the menu slide in before the keys.
		frames(30);
		for (int i = 0; i < row; i++) {
			press(-2);
		}
		press(-5);
		frames(12);
	}

	/** A new game from the title without a save, through plane select and the bonus panel into stage 1, its opening lines read. */
	static void newGame() throws Exception
	{
		start();
		SaveStore.clear();
		menu(0);
		reach(2, 10);
		frames(40);
		press(-5);
		reach(21, 10);
		frames(30);
		press(-5);
		reach(7, 10);
		readLines();
	}

	/** Reads the stage's opening lines to their end. */
	static void readLines()
	{
		frames(2);
		// While overlay 2 shows the opening lines, 25 frames type out a line and enter moves on.
		while (GameCanvas.overlayMode == 2) {
			frames(25);
			press(-5);
			frames(1);
		}
	}

	/** Row 0 of the message shown. */
	static String message() throws Exception
	{
		return new String(((char[][][])field("messages"))[0][0]);
	}

	static Object field(String name) throws Exception
	{
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}
}
