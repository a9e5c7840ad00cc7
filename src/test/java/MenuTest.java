/*
 * Drives the title menu through the Game harness: each test opens a row with Game.menu, presses
 * keys and checks drawState, InputController.muted, SaveStore or the text pages. All tests share
 * one emulator and static game state, so each test sets up the state it checks (clearing the save,
 * or a known page or rank) instead of relying on run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {

	@Test
	public void musicOffAndOn() throws Exception
	{
		// Row 4 opens screen 4. There -7 sets muted to 1 and -6 sets it to 0, and both go back to
		// the title (18).
		Game.menu(4);
		assertEquals(4, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(1, InputController.muted);
		assertEquals(18, GameCanvas.drawState);
		Game.menu(4);
		Game.press(-6);
		assertEquals(0, InputController.muted);
		assertEquals(18, GameCanvas.drawState);
	}

	@Test
	public void continueWithAndWithoutSave() throws Exception
	{
		Game.start();
		// With the store cleared, row 1 finds no save and shows message overlay 1 instead of
		// moving to another screen.
		SaveStore.clear();
		Game.menu(1);
		assertEquals(1, GameCanvas.overlayMode);
		assertEquals("没有存档", Game.message());
		GameEngine.rank = 0;
		GameEngine.stageProgress = 200;
		// The save holds progress 200 and the field is then zeroed, so reading 200 after row 0 can
		// only come from the load, which also sets restored.
		SaveStore.save(0);
		GameEngine.stageProgress = 0;
		Game.menu(0);
		assertTrue(Game.reach(2, 10));
		assertEquals(200, GameEngine.stageProgress);
		assertTrue(GameEngine.restored);
	}

	@Test
	public void restartClearsTheSave() throws Exception
	{
		Game.start();
		// With a save present, row 1 asks at screen 30. Here -7 declines back to the title, while
		// -6 goes on to 22 and the save is gone afterwards.
		SaveStore.save(0);
		Game.menu(1);
		assertEquals(30, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(18, GameCanvas.drawState);
		Game.menu(1);
		Game.press(-6);
		assertTrue(Game.reach(22, 10));
		assertFalse(SaveStore.load(0));
	}

	@Test
	public void moreGamesPagesAndAddresses() throws Exception
	{
		final StringBuffer shown = new StringBuffer();
		// Text reported through this listener is checked only by how it ends, after the -6 press
		// on the page screen and after title row 6.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e)
			{
				shown.append(text);
			}
		});
		Game.menu(5);
		assertTrue(Game.reach(28, 10));
		// stageIndex holds the shown page, one of three: 52 frames advance it by one, wrapping
		// (page 2 becomes 0), and -3 steps it back.
		int page = ((Integer)Game.field("stageIndex")).intValue();
		Game.frames(52);
		assertEquals((page + 1) % 3, ((Integer)Game.field("stageIndex")).intValue());
		Game.press(-3);
		assertEquals(page, ((Integer)Game.field("stageIndex")).intValue());
		Game.press(-6);
		// The sleep gives the emulator time to report before the check runs.
		Thread.sleep(300);
		assertTrue(shown.toString(), shown.toString().endsWith("http://localhost:8080/game/" + (page + 1)));
		Game.press(-7);
		assertTrue(Game.reach(18, 10));
		Game.menu(6);
		Thread.sleep(300);
		assertTrue(shown.toString().endsWith("http://localhost:8080/more"));
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		Game.menu(2);
		// hideNotify during help pauses into screen 9. There -5 does not leave, and -7 resumes
		// help (5).
		Game.canvas.hideNotify();
		assertEquals(9, GameCanvas.drawState);
		Game.press(-5);
		assertEquals(9, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(5, GameCanvas.drawState);
	}

	@Test
	public void helpPagesTurnAndStopAtTheEnds() throws Exception
	{
		Game.menu(2);
		assertEquals(5, GameCanvas.drawState);
		// The help text comes to two pages. -3 on page 0 and a second -4 on the last page leave
		// the page unchanged.
		assertEquals(2, TextPainter.pageCount);
		Game.press(-3);
		assertEquals(0, TextPainter.page);
		Game.press(-4);
		Game.press(-4);
		assertEquals(1, TextPainter.page);
		Game.press(-7);
		assertEquals(18, GameCanvas.drawState);
		Game.menu(3);
		assertEquals(6, GameCanvas.drawState);
		// drawPage resets page to 0 when it did not draw the frame before, so about opens at page
		// 0 although help left page 1.
		assertEquals(0, TextPainter.page);
		assertEquals(1, TextPainter.pageCount);
		Game.press(-7);
		assertEquals(18, GameCanvas.drawState);
	}

	@Test
	public void saveLoadsBackAndNothingSavedLoadsNothing() throws Exception
	{
		Game.start();
		SaveStore.clear();
		assertFalse(SaveStore.load(0));
		GameEngine.rank = 3;
		PlayerStats.score = 1234;
		GameCanvas.purchased[3] = 1;
		ItemShop.locked[1] = 0;
		SaveStore.save(0);
		// reset runs between save and load, and locked[1] is set back to 1, so each asserted value
		// has to come from the load.
		SaveStore.reset();
		ItemShop.locked[1] = 1;
		assertTrue(SaveStore.load(0));
		assertEquals(3, GameEngine.rank);
		assertEquals(1234, PlayerStats.score);
		assertEquals(1, GameCanvas.purchased[3]);
		assertEquals(0, ItemShop.locked[1]);
		SaveStore.clear();
	}

	@Test
	public void quitEndsTheMidlet() throws Exception
	{
		Game.menu(7);
		assertEquals(25, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(18, GameCanvas.drawState);
		Game.menu(7);
		// active is set true first, so seeing it false proves the quit was confirmed.
		GameCanvas.active = true;
		Game.press(-6);
		assertFalse(GameCanvas.active);
	}
}
