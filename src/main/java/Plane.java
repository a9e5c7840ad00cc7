/**
 * A plane: the three that can be played (GameEngine.players, slot 2 the super fighter) and the
 * plane-select previews (GameEngine.menuPlanes). In play, count is its lives and protection the
 * frames left in which a hit costs nothing; y is its centre, kept on screen. The preview counts
 * its shot streams.
 */
public final class Plane {

	private static final int SPEED = 5;

	private final int index;
	int x = 120;
	private int y = 280;
	private int count = 4;
	private int width = 20;
	private int height = 20;
	private int money;
	private int protection;
	private int dx;
	private int dy;

	Plane(int index)
	{
		this.index = index;
	}

	int getCount() { return count; }
	void setCount(int count) { this.count = count; }
	int getY() { return y; }
	void setY(int y) { this.y = y; }
	int getWidth() { return width; }
	void setWidth(int width) { this.width = width; }
	int getHeight() { return height; }
	void setHeight(int height) { this.height = height; }
	int getMoney() { return money; }
	void setMoney(int money) { this.money = money; }
	int getProtection() { return protection; }
	void setProtection(int protection) { this.protection = protection; }

	/** Back to the start of a stage: bottom centre, full lives (more with the super armor), protected. */
	void reset()
	{
		x = 120;
		y = 280;
		dx = 0;
		dy = 0;
		// Five lives with the super armor (item 2) bought, otherwise three.
		count = ItemShop.locked[2] == 0 ? 5 : 3;
		protection = 40;
	}

	/** Every key pressed in play. */
	void pressKey(int key)
	{
		switch (key) {
		case -1:
			dy = -SPEED;
			break;
		case -2:
			dy = SPEED;
			break;
		case -3:
			dx = -SPEED;
			break;
		case -4:
			dx = SPEED;
			break;
		case -6:
		case -7:
			GameCanvas.changeState((byte)3, 0);
			break;
		case 109:
			if (PlayerStats.insurance <= 0) {
				GameCanvas.showNotice(0);
				break;
			}
			PlayerStats.insurance--;
			// the insurance flashes the screen as it clears the enemy fire
			GameCanvas.flashing = true;
			GameEngine.clearEnemyFire();
			break;
		case 117:
			if (PlayerStats.energy < PlayerStats.FULL_ENERGY) {
				GameCanvas.showNotice(1);
				break;
			}
			if (ItemShop.locked[4] != 0) {
				// With the endless energy item (4) bought, the energy stays full after super fire.
				PlayerStats.energy = 0;
			}
			PlayerStats.superFireReady = false;
			// Super fire lasts 100 frames, counted down in play.
			PlayerStats.boostTimer = 100;
			break;
		case 106:
			if (ItemShop.locked[1] == 0) {
				PlayerStats.wingmanCalled = !PlayerStats.wingmanCalled;
			}
			break;
		case 114:
			if (PlayerStats.bonusCount > 0) {
				PlayerStats.bonusCount--;
				// a bonus card opens the card round
				GameCanvas.startBattle(-1);
			}
			break;
		default:
			break;
		}
	}

	/** A direction key let go stops the plane. */
	void releaseKey(int key)
	{
		// Any negative key code or one of these four stops movement on both axes, whichever
		// direction was held.
		if (key < 0 || key == 98 || key == 102 || key == 104 || key == 116) {
			dx = 0;
			dy = 0;
		}
	}

	/** One step of firepower; past four, the next weapon level once it is enabled. */
	void increaseFirePower()
	{
		if (PlayerStats.firepowerLevel < 4) {
			PlayerStats.firepowerLevel++;
		} else if ((PlayerStats.weaponLevel == 0 && PlayerStats.weapon2LevelEnabled) || (PlayerStats.weaponLevel == 1 && PlayerStats.weapon3LevelEnabled)) {
			PlayerStats.weaponLevel++;
			PlayerStats.firepowerLevel = 0;
		}
	}

	/** Moves, counts down the protection and fires: every fourth frame, every second in super fire. */
	void update(int frame)
	{
		// Keeps the centre within x 10..230 and y 30..300.
		x = Math.max(10, Math.min(230, x + dx));
		y = Math.max(30, Math.min(300, y + dy));
		if (protection > 0) {
			protection--;
		}
		boolean superFire = PlayerStats.boostTimer > 0;
		// frame is the stage frame count, so the firing rhythm follows stageProgress.
		if (frame % (superFire ? 2 : 4) != 0) {
			return;
		}
		// Firepower 4 gives 3 shots, and super fire always gives 5.
		int shots = superFire ? 5 : 1 + PlayerStats.firepowerLevel / 2;
		// index / 2 adds 1 only for the super fighter: weapon level 1 there gives damage 3.
		int damage = superFire ? 5 : 1 + PlayerStats.weaponLevel + index / 2;
		for (int i = 0; i < shots; i++) {
			// Shots are 10 px apart and centred on x: three fall at x - 10, x and x + 10.
			GameEngine.addShot(x - (shots - 1) * 5 + i * 10, y - height / 2, damage);
		}
		if (PlayerStats.wingmanCalled) {
			GameEngine.addShot(x + 24, y, damage);
		}
	}
}
