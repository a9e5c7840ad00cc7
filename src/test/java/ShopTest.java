/*
 * Drives the shop (23) and purchase screen 99 against BillingService, which answers unpaid unless
 * a test calls setPaid. The @After method sets it back to unpaid and clears the save, so one
 * test's purchases do not carry into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ShopTest {

	@After
	public void unpaid()
	{
		BillingService.setPaid(false);
		SaveStore.clear();
	}

	/** Lets the message shown slide in, takes it away with a key and lets it close. */
	private static void closeMessage()
	{
		Game.frames(4);
		Game.press(-5);
		Game.frames(6);
	}

	@Test
	public void shopRowsWrapAndRefuseWhatIsBoughtOrCapped() throws Exception
	{
		Game.newGame();
		GameCanvas.changeState((byte)23, 0);
		Game.frames(8);
		// Rows wrap: -1 from row 0 goes to 5 and -2 returns to 0, so the shop has six rows.
		Game.press(-1);
		assertEquals(5, GameCanvas.menuIndex);
		Game.press(-2);
		assertEquals(0, GameCanvas.menuIndex);
		ItemShop.locked[0] = 0;
		Game.press(-5);
		assertEquals("已购买超级战机", Game.message());
		closeMessage();
		Game.press(-2);
		Game.press(-2);
		Game.press(-2);
		// Three rows down, insurance 95 gets the near-cap message and 99 the at-cap message; two
		// rows up, -5 reaches purchase 99.
		PlayerStats.insurance = 95;
		Game.press(-5);
		assertEquals("保险已接近上限！", Game.message());
		closeMessage();
		PlayerStats.insurance = 99;
		Game.press(-5);
		assertEquals("保险已达到上限！", Game.message());
		closeMessage();
		Game.press(-1);
		Game.press(-1);
		Game.press(-5);
		assertEquals(99, GameCanvas.drawState);
	}

	@Test
	public void unpaidPurchaseLeavesTheItemLockedAndReturns() throws Exception
	{
		Game.newGame();
		GameCanvas.changeState((byte)23, 0);
		Game.frames(8);
		Game.press(-2);
		Game.press(-5);
		// Answering 99 unpaid shows a failure message, keeps locked[1] at 1 and returns to the
		// shop.
		assertEquals(99, GameCanvas.drawState);
		Game.press(-5);
		assertEquals("购买未成功", Game.message());
		closeMessage();
		assertEquals(1, ItemShop.locked[1]);
		assertEquals(23, GameCanvas.drawState);
	}

	@Test
	public void paidItemsUnlockSaveAndTakeEffect() throws Exception
	{
		Game.start();
		SaveStore.clear();
		// With payment on, a purchase from plane select unlocks locked[0], which load restores
		// from the save. Later -5 presses lead to the map, unlock locked[6], and enter play at
		// rank 1.
		BillingService.setPaid(true);
		Game.menu(0);
		assertTrue(Game.reach(2, 10));
		Game.frames(40);
		Game.press(-3);
		Game.frames(40);
		Game.press(-5);
		closeMessage();
		assertEquals(99, GameCanvas.drawState);
		Game.press(-5);
		assertEquals("购买成功", Game.message());
		closeMessage();
		assertEquals(2, GameCanvas.drawState);
		assertEquals(0, ItemShop.locked[0]);
		ItemShop.locked[0] = 1;
		assertTrue(SaveStore.load(0));
		assertEquals(0, ItemShop.locked[0]);
		Game.press(-5);
		assertEquals(0, GameCanvas.overlayMode);
		assertTrue(Game.reach(22, 10));
		GameCanvas.newGame = false;
		Game.press(-5);
		Game.press(-5);
		closeMessage();
		assertEquals(0, ItemShop.locked[6]);
		assertEquals(22, GameCanvas.drawState);
		GameEngine.rank = 1;
		Game.frames(1);
		Game.press(-5);
		assertTrue(Game.reach(7, 10));
		assertEquals(1, GameEngine.rank);
	}
}
