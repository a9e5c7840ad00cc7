/*
 * Start passes screens -4 and -3 to the music prompt -2, where -6 sets muted to 0; screen 0 comes
 * next, and -5 there opens the title menu 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashesPromptTitleAndMenu() throws Exception
	{
		Game.start();
		assertEquals("-4-3", Game.started.toString());
		assertEquals(-2, GameCanvas.drawState);
		Game.press(-6);
		assertEquals(0, InputController.muted);
		assertTrue(Game.reach(0, 5));
		Game.press(-5);
		assertTrue(Game.reach(18, 5));
	}
}
