/*
 * Creates GameCanvas on the first startApp, plus a thread that repaints and services it each frame
 * and sleeps out the rest of a 50 ms slot, until GameCanvas.active goes false as destroyApp sets
 * it. quit and the URL openers reach the MIDlet through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows GameCanvas and runs its frames, about 20 a second, while GameCanvas.active.
 */
public final class GMIDlet extends MIDlet implements Runnable {

	static GMIDlet instance;
	private GameCanvas canvas;

	public GMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		// Resuming after a pause calls startApp again, and this check keeps a second canvas and
		// frame thread from starting.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.active = false;
		InputController.stop();
	}

	public void run()
	{
		while (GameCanvas.active) {
			long start = System.currentTimeMillis();
			canvas.repaint();
			canvas.serviceRepaints();
			// A 30 ms frame sleeps 20 ms; a 60 ms frame sleeps 1 ms.
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	void openMore()
	{
		open(getAppProperty("More-URL"));
	}

	/** The promoted game shown on the more-games page. */
	void openGame(int index)
	{
		open(getAppProperty("Game-URL-" + (index + 1)));
	}

	private void open(String url)
	{
		try {
			platformRequest(url);
		} catch (Exception e) {
			System.out.println("cannot open " + url + ": " + e);
		}
	}
}
