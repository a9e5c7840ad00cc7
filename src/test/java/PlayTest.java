/*
 * Plays stages through the Game harness: newGame brings stage 1 into play (state 7), then tests
 * move the plane, put enemy shots into RecordList.records, set PlayerStats and GameEngine fields
 * and press keys, checking lives, score, screens, rewards and saves. Private GameCanvas fields
 * such as phase, units, scrollEnd and speaker are read by reflection through Game.field. Card
 * tests call GameCanvas.startBattle and run frames until phase 6 before picking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PlayTest {

	private static int phase() throws Exception
	{
		// phase is a byte field, so the reflected value comes back as a Byte.
		return ((Byte)Game.field("phase")).intValue();
	}

	/** An enemy shot put on the plane in play. */
	private static void shootPlayer(Plane plane)
	{
		// Emptying records first leaves the shot as the only entry; it sits at the plane's x and
		// getY(), and one frame lets play handle the hit.
		RecordList.records.removeAllElements();
		RecordList.records.addElement(new int[] { 2, plane.x, plane.getY(), 4, 8, 0, 0, 0, 0, 0, 0 });
		Game.frames(1);
	}

	@Test
	public void newGameGoesThroughPlaneSelectAndBonusPanelIntoStageOne() throws Exception
	{
		Game.newGame();
		assertEquals(7, GameCanvas.drawState);
		assertEquals(0, GameEngine.rank);
		assertFalse(PendingQueue.queue.isEmpty());
		// Stage 1 starts with three lives and a non-empty PendingQueue.
		assertEquals(3, GameEngine.players[GameEngine.playerIndex].getCount());
	}

	@Test
	public void planeSelectCountsBoostsAndRefusesLockedPlanes() throws Exception
	{
		Game.start();
		SaveStore.clear();
		Game.menu(0);
		assertTrue(Game.reach(2, 10));
		// After 130 frames the first plane shows 6 with firstPlaneBoost 1; moving right to plane 1
		// shows 4 and drops the boost to 0.
		Game.frames(130);
		assertEquals(6, GameEngine.menuPlanes[0][0].getCount());
		assertEquals(1, PlayerStats.firstPlaneBoost);
		Game.canvas.keyPressed(-4);
		assertEquals(1, GameEngine.planeIndex);
		assertEquals(4, GameEngine.menuPlanes[1][0].getCount());
		assertEquals(0, PlayerStats.firstPlaneBoost);
		Game.frames(40);
		Game.press(-5);
		// Plane 1 is refused with a message until later stages are bought, and the next plane
		// until three parts are collected; after the second refusal the dismissing press leads to
		// purchase screen 99.
		assertEquals("需要购买开通关卡才能开启", Game.message());
		Game.frames(5);
		Game.press(-5);
		Game.frames(6);
		Game.press(-4);
		Game.frames(40);
		Game.press(-5);
		assertEquals("集齐3个部件后开启", Game.message());
		Game.frames(5);
		Game.press(-5);
		Game.frames(6);
		assertEquals(99, GameCanvas.drawState);
	}

	@Test
	public void stageOneMovesFiresScoresCostsLivesAndClearsToTheMap() throws Exception
	{
		Game.newGame();
		Plane plane = GameEngine.players[GameEngine.playerIndex];
		int x = plane.x;
		// Holding left for 4 frames moves the plane 20 in all; 4 more frames after release leave x
		// unchanged, so movement stops with the key.
		Game.canvas.keyPressed(-3);
		Game.frames(4);
		Game.canvas.keyReleased(-3);
		assertEquals(x - 20, plane.x);
		Game.frames(4);
		assertEquals(x - 20, plane.x);
		// Centred at 120, the automatic fire scores within 200 frames, and scoring adds energy.
		plane.x = 120;
		int score = PlayerStats.score;
		for (int i = 0; i < 200 && PlayerStats.score == score; i++) {
			Game.frames(1);
		}
		assertTrue(PlayerStats.score > score);
		assertTrue(PlayerStats.energy > 0);
		int lives = plane.getCount();
		// Protection 0 ends the short invulnerability, so the shot costs one life.
		plane.setProtection(0);
		shootPlayer(plane);
		assertEquals(lives - 1, plane.getCount());
		// One frame short of stage 1's length, the next frame clears it: map 22 is reached, rank
		// becomes 1, purchased[1] is 1 and a save exists.
		GameEngine.stageProgress = StageLoader.lengths[0] - 1;
		Game.frames(1);
		assertTrue(Game.reach(22, 10));
		assertEquals(1, GameEngine.rank);
		assertEquals(1, GameCanvas.purchased[1]);
		assertTrue(SaveStore.load(0));
	}

	@Test
	public void protectionSparesTheLife() throws Exception
	{
		Game.newGame();
		Plane plane = GameEngine.players[GameEngine.playerIndex];
		// Protection 5 absorbs the same shot, so all three lives stay.
		plane.setProtection(5);
		shootPlayer(plane);
		assertEquals(3, plane.getCount());
	}

	@Test
	public void livesGoneOffersTheStageAgainOrTheTitle() throws Exception
	{
		Game.newGame();
		Plane plane = GameEngine.players[GameEngine.playerIndex];
		plane.setCount(1);
		plane.setProtection(0);
		shootPlayer(plane);
		// With one life, the hit shows overlay 4. There -5 replays the stage with three lives and
		// its opening lines (overlay 2), while -2 then -5 returns to the title.
		assertEquals(4, GameCanvas.overlayMode);
		Game.press(-5);
		Game.frames(2);
		assertEquals(3, plane.getCount());
		assertEquals(2, GameCanvas.overlayMode);
		Game.readLines();
		plane.setCount(1);
		plane.setProtection(0);
		shootPlayer(plane);
		Game.press(-2);
		Game.press(-5);
		assertTrue(Game.reach(18, 10));
	}

	@Test
	public void keysInPlayNeedWhatTheyUse() throws Exception
	{
		Game.newGame();
		PlayerStats.insurance = 0;
		// Each play key checks its cost: 109 without insurance only sets noticeValue 0, and with 2
		// it spends one and sets flashing; 117 without energy sets noticeValue 1, and with
		// FULL_ENERGY it spends all of it and starts boostTimer.
		Game.press(109);
		assertEquals(0, ((Short)Game.field("noticeValue")).intValue());
		PlayerStats.insurance = 2;
		RecordList.records.addElement(new int[] { 2, 10, 10, 4, 8, 0, 0, 0, 0, 0, 0 });
		Game.press(109);
		assertEquals(1, PlayerStats.insurance);
		assertTrue(GameCanvas.flashing);
		PlayerStats.energy = 0;
		Game.press(117);
		assertEquals(1, ((Short)Game.field("noticeValue")).intValue());
		PlayerStats.energy = PlayerStats.FULL_ENERGY;
		Game.press(117);
		assertEquals(0, PlayerStats.energy);
		assertTrue(PlayerStats.boostTimer > 0);
		PlayerStats.wingmanCalled = false;
		// 106 calls the wingman only once locked[1] is 0; 114 opens the card round (20) only when
		// bonusCount is above 0.
		Game.press(106);
		assertFalse(PlayerStats.wingmanCalled);
		ItemShop.locked[1] = 0;
		Game.press(106);
		assertTrue(PlayerStats.wingmanCalled);
		ItemShop.locked[1] = 1;
		PlayerStats.wingmanCalled = false;
		PlayerStats.bonusCount = 0;
		Game.press(114);
		assertEquals(7, GameCanvas.drawState);
		PlayerStats.bonusCount = 1;
		Game.press(114);
		assertEquals(20, GameCanvas.drawState);
		GameCanvas.changeState((byte)7, 0);
		// In play, -6 opens the in-game menu, state 3.
		Game.press(-6);
		assertEquals(3, GameCanvas.drawState);
	}

	@Test
	public void inGameMenuRows() throws Exception
	{
		Game.newGame();
		// -7 opens the in-game menu, and each frames(8) lets it settle before -5. Row 0 gives a
		// message at rank 0 and opens shop 23 at rank 1; the other rows lead to 4, 5, 29 and back
		// to play 7.
		Game.press(-7);
		Game.frames(8);
		Game.press(-5);
		assertEquals("此功能未开启", Game.message());
		GameCanvas.overlayMode = 0;
		GameEngine.rank = 1;
		Game.frames(8);
		Game.press(-5);
		assertEquals(23, GameCanvas.drawState);
		GameEngine.rank = 0;
		GameCanvas.changeState((byte)3, 0);
		Game.frames(8);
		Game.press(-2);
		Game.press(-2);
		Game.press(-5);
		assertEquals(4, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(3, GameCanvas.drawState);
		Game.frames(8);
		Game.press(-1);
		Game.press(-1);
		Game.press(-5);
		assertEquals(5, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(3, GameCanvas.drawState);
		Game.frames(8);
		Game.press(-1);
		Game.press(-5);
		assertEquals(29, GameCanvas.drawState);
		Game.press(-7);
		Game.frames(8);
		Game.press(-2);
		Game.press(-5);
		assertEquals(7, GameCanvas.drawState);
		Game.press(-6);
		Game.frames(8);
		Game.press(-1);
		Game.press(-5);
		// The last sequence confirms with -6, reaches the title and leaves PendingQueue empty.
		Game.press(-6);
		assertTrue(Game.reach(18, 10));
		assertTrue(PendingQueue.queue.isEmpty());
		Game.menu(3);
		Game.press(-7);
		assertEquals(18, GameCanvas.drawState);
	}

	@Test
	public void cardRoundAwardsThePickAndSavesIt() throws Exception
	{
		Game.newGame();
		SaveStore.clear();
		// With no parts owned, startBattle(3) opens a card round. After phase 6, -4 then -5 picks
		// card reward 5, which sets unlockFlags[0] and saves.
		GameCanvas.unlockFlags = new byte[] { 0, 0, 0 };
		GameCanvas.startBattle(3);
		for (int i = 0; i < 400 && phase() != 6; i++) {
			Game.frames(1);
		}
		Game.press(-4);
		Game.press(-5);
		assertTrue(Game.reach(21, 200));
		assertEquals(5, GameCanvas.lastReward);
		assertEquals(1, GameCanvas.unlockFlags[0]);
		assertTrue(SaveStore.load(0));
		Game.frames(30);
		// From the bonus panel, -7 opens purchase screen 99, and -7 there returns to 21.
		Game.press(-7);
		assertEquals(99, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(21, GameCanvas.drawState);
		Game.press(-5);
		assertTrue(Game.reach(7, 10));
		// The effect of a pick made with the view origin at 10 is checked at x 80. startBattle(2)
		// gives a reward below 5 and protection 20.
		ViewBounds.setOrigin(10, 0);
		GameCanvas.startBattle(2);
		for (int i = 0; i < 400 && phase() != 6; i++) {
			Game.frames(1);
		}
		java.lang.reflect.Field f = EffectPlayer.class.getDeclaredField("effects");
		f.setAccessible(true);
		Vector effects = (Vector)f.get(null);
		effects.removeAllElements();
		Game.press(-5);
		for (int i = 0; i < 10 && effects.isEmpty(); i++) {
			Game.frames(1);
		}
		ViewBounds.setOrigin(0, 0);
		assertEquals(80, ((Sprite)effects.firstElement()).x);
		assertTrue(Game.reach(7, 200));
		assertTrue(GameCanvas.lastReward < 5);
		assertEquals(20, GameEngine.players[GameEngine.playerIndex].getProtection());
	}

	@Test
	public void shuffleNeverRepeatsAndKeepsOutOwnedParts() throws Exception
	{
		Game.start();
		ItemShop.locked[0] = 1;
		GameCanvas.unlockFlags = new byte[] { 1, 0, 0 };
		// For ranks 0 and 1, fifty shuffles each: the three units differ pairwise, 5 never appears
		// while unlockFlags[0] is 1, and 6 appears only at rank 1 while locked[0] is 1.
		for (int rank = 0; rank < 2; rank++) {
			GameEngine.rank = (byte)rank;
			for (int i = 0; i < 50; i++) {
				GameCanvas.startBattle(3);
				byte[] units = (byte[])Game.field("units");
				assertNotEquals(units[0], units[1]);
				assertNotEquals(units[1], units[2]);
				assertNotEquals(units[0], units[2]);
				for (int j = 0; j < 3; j++) {
					assertNotEquals(5, units[j]);
					assertTrue(rank == 1 || units[j] != 6);
				}
			}
		}
	}

	@Test
	public void mapEntersTheNextStageOnlyWithTheLaterStagesBought() throws Exception
	{
		Game.newGame();
		// After stage 1 is cleared, -5 on the map goes to purchase 99 because the later stages are
		// not bought; -7 twice backs out to plane select.
		GameEngine.stageProgress = StageLoader.lengths[0] - 1;
		assertTrue(Game.reach(22, 10));
		Game.press(-5);
		assertEquals(99, GameCanvas.drawState);
		Game.press(-7);
		assertEquals(22, GameCanvas.drawState);
		Game.press(-7);
		assertTrue(Game.reach(2, 10));
	}

	@Test
	public void openingLinesTypeOutAndPageWithEnter() throws Exception
	{
		Game.newGame();
		// prepareStage reopens the opening lines. After 5 frames scrollEnd is between 1 and 15; -5
		// completes it to 16, and a second -5 moves on, still in overlay 2, with speaker the text
		// null, which stages.txt uses for no speaker.
		GameEngine.prepareStage();
		Game.frames(5);
		assertEquals(2, GameCanvas.overlayMode);
		int typed = ((Integer)Game.field("scrollEnd")).intValue();
		assertTrue(typed > 0 && typed < 16);
		Game.press(-5);
		assertEquals(16, ((Integer)Game.field("scrollEnd")).intValue());
		Game.press(-5);
		Game.frames(1);
		assertEquals(2, GameCanvas.overlayMode);
		assertEquals("null", Game.field("speaker"));
	}

	@Test
	public void giftBannerWaitsForItsKeyThenActs() throws Exception
	{
		Game.newGame();
		PlayerStats.bonusCount = 1;
		// showGift(1, 46) opens banner overlay 7. 109 leaves it open, while 114 leads into the
		// card round and sets weapon3LevelEnabled.
		GameCanvas.showGift(1, 46);
		Game.frames(15);
		Game.press(109);
		assertEquals(7, GameCanvas.overlayMode);
		Game.press(114);
		assertTrue(Game.reach(20, 15));
		assertTrue(PlayerStats.weapon3LevelEnabled);
	}

	@Test
	public void lastStageClearedShowsTheEndThenTheTitle() throws Exception
	{
		Game.newGame();
		// Clearing the last stage (rank 9) shows ending 16, then the title within 40 frames.
		GameEngine.rank = 9;
		GameEngine.stageProgress = StageLoader.lengths[9] - 1;
		Game.frames(1);
		assertEquals(16, GameCanvas.drawState);
		assertTrue(Game.reach(18, 40));
	}
}
