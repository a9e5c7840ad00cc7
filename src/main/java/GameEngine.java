import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen loading and the stage in play. switchState shows the loader (state 1), which runs the
 * loading job on its second frame; update() then moves on to the stored screen. The stage runs
 * from StageLoader's data: its opening lines, its spawns at their times and its drops.
 * RecordList.records holds the enemies and shots as int[] { kind, x, y, w, h, dx, dy, hp,
 * score, fire gap, timer }, ItemQueue the drops as int[] { kind, x, y }.
 */
public final class GameEngine {

	private static final int ENEMY = 0;
	private static final int SHOT = 1;
	private static final int ENEMY_SHOT = 2;
	private static final int POWER = 0;
	private static final int CARD = 1;

	/** The loading job that the loader hands to loadResources. */
	static byte loadJob;
	static boolean resourcesReady;
	private static byte nextState = 0;
	static byte rank;
	static byte planeIndex;
	static byte playerIndex;
	static byte prevPlayerIndex;
	static int stageProgress;
	/** Set when the save is loaded: the stage goes on from the saved progress. */
	static boolean restored;
	static Plane[] players = { new Plane(0), new Plane(1), new Plane(2) };
	static Plane[][] menuPlanes = { { new Plane(0) }, { new Plane(1) }, { new Plane(2) } };
	private static Random randomizer = new Random();
	private static int dialogLine;
	private static int kills;
	private static boolean gameOver;

	static void switchState(byte job, byte state)
	{
		loadJob = job;
		nextState = state;
		resourcesReady = false;
		// The loader runs the job; nextState waits here until update() moves on to it.
		GameCanvas.changeState((byte)1, 0);
	}

	/** Loads the image groups that the next screen draws. Leaving the restart screen (30), the old save goes. */
	static void loadResources(byte job)
	{
		if (GameCanvas.preDrawState == 30) {
			SaveStore.clear();
		}
		switch (nextState) {
		case 2:
			Painter.loadGroup(3);
			Painter.loadGroup(2);
			break;
		case 0:
		case 18:
			Painter.loadGroup(2);
			break;
		case 3:
		case 23:
			Painter.loadGroup(12);
			Painter.loadGroup(4);
			break;
		case 28:
			Painter.loadGroup(9);
			break;
		case 21:
			Painter.loadGroup(11);
			Painter.loadGroup(4);
			break;
		case 22:
			Painter.loadGroup(10);
			// falls through: the map marker and soft keys
		case 7:
			Painter.loadGroup(3);
			Painter.loadGroup(4);
			break;
		default:
			break;
		}
		resourcesReady = true;
	}

	static void update()
	{
		// Moves on only once loadResources has finished, so the next screen never draws before its
		// images are loaded.
		if (GameCanvas.drawState == 1 && resourcesReady) {
			GameCanvas.changeState(nextState, 0);
		}
	}

	static void resetView(int x, int y)
	{
		ViewBounds.setOrigin(x, y);
	}

	/** 0 .. n - 1 */
	static int random(int n)
	{
		// n must be positive, since Random.nextInt throws otherwise.
		return randomizer.nextInt(n);
	}

	/** a .. b */
	static int randomRange(int a, int b)
	{
		// Both ends are included: randomRange(2, 4) gives 2, 3 or 4.
		return a + random(b - a + 1);
	}

	/** Sets stage `rank` up for play with the chosen plane. */
	static void prepareStage()
	{
		stageProgress = 0;
		players[planeIndex].reset();
	}

	/**
	 * Rebuilds every stage list from StageLoader, so nothing from the last stage or game is left
	 * over.
	 */
	private static void beginStage()
	{
		playerIndex = planeIndex;
		RecordList.records.removeAllElements();
		ItemQueue.queue.removeAllElements();
		ItemQueue.pending.removeAllElements();
		PendingQueue.queue.removeAllElements();
		Vector spawns = StageLoader.spawns[rank];
		for (int i = 0; i < spawns.size(); i++) {
			// Only spawns due after the current progress are queued, so a loaded stage skips those
			// already past.
			if (((int[])spawns.elementAt(i))[0] > stageProgress) {
				PendingQueue.queue.addElement(spawns.elementAt(i));
			}
		}
		for (int i = 0; i < StageLoader.drops[rank].length; i++) {
			ItemQueue.pending.addElement(new int[] { StageLoader.drops[rank][i], 0, 0 });
		}
		// A resumed stage starts past the last line, so its opening lines are not shown again.
		dialogLine = stageProgress == 0 ? 0 : StageLoader.dialogs[rank].size();
		if (ItemShop.locked[5] == 0) {
			PlayerStats.firepowerLevel = 4;
			PlayerStats.weaponLevel = 2;
		}
		restored = false;
		// Now nonzero and with restored false, so the next frame plays the stage instead of coming
		// back here.
		stageProgress++;
		// a bought super fighter is offered at the start of a stage until it is called
		if (ItemShop.locked[0] == 0 && planeIndex != 2 && PlayerStats.superFighterCalled == 0) {
			GameCanvas.showGift(0, 48);
		}
	}

	static void updateGame()
	{
		if (gameOver) {
			if (GameCanvas.overlayMode != 0) {
				return;
			}
			gameOver = false;
			// Cursor 0 replays the same rank; anything else goes back to screen 18.
			if (GameCanvas.menuCursor != 0) {
				switchState((byte)3, (byte)18);
				return;
			}
			prepareStage();
		}
		if (GameCanvas.overlayMode != 0) {
			return;
		}
		// A new stage (progress 0) or a loaded save is set up first, and that frame does nothing
		// else.
		if (stageProgress == 0 || restored) {
			beginStage();
			return;
		}
		if (dialogLine < StageLoader.dialogs[rank].size()) {
			// the stage's opening lines, one after another
			String[] line = (String[])StageLoader.dialogs[rank].elementAt(dialogLine++);
			GameCanvas.showDialog(Integer.parseInt(line[0]), Integer.parseInt(line[1]), 0, line[2], line[3]);
			return;
		}
		// stageProgress counts the frames of the stage and is the time the spawns are due at.
		stageProgress++;
		if (ItemShop.locked[4] == 0) {
			PlayerStats.energy = PlayerStats.FULL_ENERGY;
		}
		// The queue is in time order, so popping from the front is enough. Every spawn due on one
		// frame comes in together.
		while (!PendingQueue.queue.isEmpty() && ((int[])PendingQueue.queue.firstElement())[0] <= stageProgress) {
			int[] spawn = (int[])PendingQueue.queue.firstElement();
			int[] type = StageLoader.tables[spawn[1]];
			// Starts just above the top edge (y = -size / 2) as a square of side type[3], falling
			// type[1] a frame.
			RecordList.records.addElement(new int[] { ENEMY, spawn[2], -type[3] / 2, type[3], type[3], 0, type[1], type[0], type[2], type[4], 0 });
			PendingQueue.queue.removeElementAt(0);
		}
		Plane plane = players[playerIndex];
		plane.update(stageProgress);
		if (PlayerStats.boostTimer > 0) {
			PlayerStats.boostTimer--;
		}
		moveRecords(plane);
		moveDrops(plane);
		// Exactly halfway by integer division: a length of 1001 offers on frame 500.
		if (stageProgress == StageLoader.lengths[rank] / 2) {
			offerItem();
		}
		if (plane.getCount() <= 0) {
			gameOver = true;
			GameCanvas.showMenu("游戏结束", new String[] { "重新挑战", "返回菜单" }, false);
		} else if (stageProgress >= StageLoader.lengths[rank]) {
			clearStage();
		}
	}

	private static void moveRecords(Plane plane)
	{
		Vector records = RecordList.records;
		// Backwards, so removals do not skip entries. Shots appended during the pass sit past i
		// and move from the next frame.
		for (int i = records.size() - 1; i >= 0; i--) {
			int[] r = (int[])records.elementAt(i);
			r[1] += r[5];
			r[2] += r[6];
			// Anything past y -40 or 360 goes, whatever its kind.
			if (r[2] < -40 || r[2] > 360) {
				records.removeElementAt(i);
				continue;
			}
			if (r[0] == SHOT) {
				continue;
			}
			// r[10] counts the enemy's frames, and a gap of 0 never fires. With a gap of 30, one
			// shot every 30th frame.
			if (r[0] == ENEMY && r[9] > 0 && ++r[10] % r[9] == 0) {
				records.addElement(new int[] { ENEMY_SHOT, r[1], r[2] + r[4] / 2, 4, 8, 0, 5, 0, 0, 0, 0 });
			}
			// An enemy touching the plane costs a life but stays; only an enemy shot is used up.
			if (overlaps(r, plane.x, plane.getY(), plane.getWidth(), plane.getHeight())) {
				if (r[0] == ENEMY_SHOT) {
					records.removeElementAt(i);
				}
				hitPlayer(plane);
				continue;
			}
			if (r[0] != ENEMY) {
				continue;
			}
			// Stops once the hp is gone, so a second shot in the same frame is not spent on a dead
			// enemy.
			for (int j = records.size() - 1; j >= 0 && r[7] > 0; j--) {
				int[] shot = (int[])records.elementAt(j);
				if (shot[0] == SHOT && overlaps(r, shot[1], shot[2], shot[3], shot[4])) {
					r[7] -= shot[7];
					records.removeElementAt(j);
					// Removing an entry below i shifts r down by one, and i follows so the outer
					// loop stays on r's place.
					if (j < i) {
						i--;
					}
				}
			}
			if (r[7] <= 0) {
				records.removeElement(r);
				destroyed(r);
			}
		}
	}

	private static boolean overlaps(int[] r, int x, int y, int w, int h)
	{
		// Boxes are centred. They overlap when the centres are closer than half the summed sizes
		// on both axes: for widths 20 and 4, up to 11 apart.
		return Math.abs(r[1] - x) * 2 < r[3] + w && Math.abs(r[2] - y) * 2 < r[4] + h;
	}

	/** A hit costs a life, except while the plane's protection lasts. */
	static void hitPlayer(Plane plane)
	{
		if (plane.getProtection() > 0) {
			return;
		}
		plane.setCount(plane.getCount() - 1);
		// 60 frames, about three seconds at 20 frames a second.
		plane.setProtection(60);
		EffectPlayer.spawn(plane.x, plane.getY(), 22, 0, 20);
		// the last life left: the insurance is shown to the player
		if (plane.getCount() == 1 && PlayerStats.insurance > 0) {
			GameCanvas.showGift(3, 123);
		}
	}

	private static void destroyed(int[] enemy)
	{
		PlayerStats.score += enemy[8];
		EffectPlayer.spawn(enemy[1], enemy[2], 22, 0, 20);
		if (PlayerStats.energy < PlayerStats.FULL_ENERGY) {
			// +1000 a kill, capped, so from 0 the full 15000 takes 15 kills.
			PlayerStats.energy = Math.min(PlayerStats.energy + 1000, PlayerStats.FULL_ENERGY);
		}
		if (PlayerStats.energy == PlayerStats.FULL_ENERGY && !PlayerStats.superFireReady) {
			PlayerStats.superFireReady = true;
			// full energy: the super fire is shown to the player
			GameCanvas.showGift(2, 47);
		}
		// every fourth enemy destroyed carries the next of the stage's drops
		if (++kills % 4 == 0 && !ItemQueue.pending.isEmpty()) {
			int[] drop = (int[])ItemQueue.pending.firstElement();
			ItemQueue.pending.removeElementAt(0);
			drop[1] = enemy[1];
			drop[2] = enemy[2];
			ItemQueue.queue.addElement(drop);
		}
	}

	private static void moveDrops(Plane plane)
	{
		for (int i = ItemQueue.queue.size() - 1; i >= 0; i--) {
			int[] drop = (int[])ItemQueue.queue.elementAt(i);
			drop[2] += 2;
			// Caught within 20 px of the plane's centre on both axes.
			boolean caught = Math.abs(drop[1] - plane.x) < 20 && Math.abs(drop[2] - plane.getY()) < 20;
			if (caught || drop[2] > 330) {
				ItemQueue.queue.removeElementAt(i);
			}
			if (caught && drop[0] == POWER) {
				plane.increaseFirePower();
			} else if (caught && drop[0] == CARD && ++PlayerStats.bonusCount == 1 && !PlayerStats.weapon2LevelEnabled) {
				// the first bonus card of the game: key 1 is shown to the player
				GameCanvas.showGift(1, 46);
			}
		}
	}

	/** Halfway through a stage, the shop offers the first item not yet bought. */
	private static void offerItem()
	{
		for (int i = 0; i < 6; i++) {
			if (ItemShop.locked[i] != 0) {
				GameCanvas.showGift(108 + i, 0);
				return;
			}
		}
	}

	private static void clearStage()
	{
		// Rank 9 is the last stage, so clearing it goes to screen 16 instead of the next stage.
		if (rank == 9) {
			GameCanvas.changeState((byte)16, 0);
			return;
		}
		GameCanvas.purchased[rank + 1] = 1;
		rank++;
		stageProgress = 0;
		// Saved after rank and progress change, so a load starts the next stage from its
		// beginning.
		SaveStore.save(0);
		GameCanvas.createPlayerSprite();
		switchState((byte)13, (byte)22);
	}

	static void addShot(int x, int y, int damage)
	{
		// A player shot rises 10 a frame and carries its damage where an enemy keeps its hp.
		RecordList.records.addElement(new int[] { SHOT, x, y, 4, 10, 0, -10, damage, 0, 0, 0 });
	}

	/** The insurance: the enemy fire goes and every enemy on screen takes 10 damage. */
	static void clearEnemyFire()
	{
		for (int i = RecordList.records.size() - 1; i >= 0; i--) {
			int[] r = (int[])RecordList.records.elementAt(i);
			if (r[0] == ENEMY_SHOT) {
				RecordList.records.removeElementAt(i);
			} else if (r[0] == ENEMY && (r[7] -= 10) <= 0) {
				RecordList.records.removeElementAt(i);
				destroyed(r);
			}
		}
	}

	void render(Graphics g)
	{
		g.setColor(0x3A6EA5);
		g.fillRect(0, 0, 240, 320);
		int[] colours = { 0xFF5040, 0xFFFF60, 0xFF80FF };
		for (int i = 0; i < RecordList.records.size(); i++) {
			int[] r = (int[])RecordList.records.elementAt(i);
			// The colour is picked by kind: 0 enemy, 1 shot, 2 enemy shot.
			block(r[1], r[2], r[3], r[4], colours[r[0]], 10);
		}
		for (int i = 0; i < ItemQueue.queue.size(); i++) {
			int[] drop = (int[])ItemQueue.queue.elementAt(i);
			block(drop[1], drop[2], 12, 12, drop[0] == CARD ? 0xFFC000 : 0x60FF60, 11);
		}
		Plane plane = players[playerIndex];
		// a protected plane blinks
		if (plane.getProtection() == 0 || GameCanvas.stateFrame % 2 == 0) {
			block(plane.x, plane.getY(), plane.getWidth(), plane.getHeight(), playerIndex == 2 ? 0xFFFFFF : 0x40C0FF, 12);
		}
		if (PlayerStats.wingmanCalled) {
			block(plane.x + 24, plane.getY(), 10, 10, 0x40FFC0, 12);
		}
		Painter.draw("分数" + PlayerStats.score + " 命" + plane.getCount() + " 能量" + PlayerStats.energy * 100 / PlayerStats.FULL_ENERGY + "% 保险" + PlayerStats.insurance, ViewBounds.x + 2, ViewBounds.y + 2, (byte)0, 16777215, 0, 30);
		GameCanvas.drawNotice();
	}

	/** A filled block of play centred on (x, y). */
	private static void block(int x, int y, int w, int h, int rgb, int z)
	{
		// Moves the centre to the top-left corner that anchor 0 draws from.
		Painter.draw(ViewBounds.x + x - w / 2, ViewBounds.y + y - h / 2, w, h, true, (byte)0, rgb, z);
	}

	/** The chosen plane flying in the plane-select box, firing its count of shots once settled, with its boost lit. */
	static void drawPreview(int x, int y, boolean settled)
	{
		Plane plane = menuPlanes[planeIndex][0];
		int px = 78 + x;
		int py = 150 + y;
		block(px, py, 20, 20, planeIndex == 2 ? 0xFFFFFF : 0x40C0FF, 15);
		for (int i = 0; settled && i < plane.getCount(); i++) {
			// The shots climb 0 to 96 px above the plane and wrap, 6 px a frame.
			block(px - (plane.getCount() - 1) * 4 + i * 8, py - 14 - GameCanvas.stateFrame * 6 % 100, 4, 10, 0xFFFF60, 15);
		}
		int[] boosts = { PlayerStats.firstPlaneBoost, PlayerStats.secondPlaneBoost, PlayerStats.thirdPlaneBoost };
		Sprite[] flames = { PlayerStats.firstPlaneSprite, PlayerStats.secondPlaneSprite, PlayerStats.thirdPlaneSprite };
		if (boosts[planeIndex] != 0) {
			PlayerStats.boostTimer++;
			// boostTimer counts up here, so the flame flickers 6, 9 or 12 px tall.
			block(px, py + 16, 8, 6 + PlayerStats.boostTimer % 3 * 3, 0xFF8000, 15);
			flames[planeIndex].x = ViewBounds.x + px;
			flames[planeIndex].y = ViewBounds.y + py + 10;
			flames[planeIndex].update();
			flames[planeIndex].setPose(0);
		}
	}
}
