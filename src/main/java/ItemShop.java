/**
 * The item shop's purchase screen (state 99): it offers one item, asks the billing service on
 * confirm, and returns to the screen that opened it. Items 0-5 are PlayerStats.itemNames, item 6
 * opens the later stages; insurance (3) is bought ten at a time and never locks.
 */
public final class ItemShop {

	/** 1 while the item is not bought. */
	static byte[] locked = { 1, 1, 1, 1, 1, 1, 1 };
	/** 0 while the offer waits for a key, 6 once its answer is shown. */
	static int step;
	private static int item;

	static void purchase(int item)
	{
		ItemShop.item = item;
		step = 0;
		GameCanvas.changeState((byte)99, 0);
	}

	void render(int x, int y, int z)
	{
		Painter.draw(x, y, 240, 320, true, (byte)0, 0, z);
		Painter.draw(item == 6 ? "开通关卡" : PlayerStats.itemNames[item], x + 120, y + 120, (byte)4, 16776192, z);
		Painter.draw(item == 3 ? "购买10个保险？" : "是否购买？", x + 120, y + 150, (byte)4, 16777215, z);
		if (step == 0) {
			GameCanvas.drawSoftKeys("确定", "返回", z);
		}
	}

	void handleKey(int key)
	{
		if (step != 0) {
			return;
		}
		switch (key) {
		case -6:
		case -5:
			// step becomes 6 before the payment, so a second key press cannot pay twice.
			step = 6;
			if (!BillingService.pay(item)) {
				GameCanvas.showMessages(new String[] { "购买未成功" });
				break;
			}
			if (item == 3) {
				addInsurance(10);
			} else {
				// Insurance never unlocks; every other item is marked bought for good.
				locked[item] = 0;
			}
			// Saved at once, so a purchase survives the game being closed.
			SaveStore.save(0);
			GameCanvas.showMessages(new String[] { "购买成功" });
			break;
		case -7:
			finish();
			break;
		default:
			break;
		}
	}

	/** Back to the screen that opened the shop. */
	static void finish()
	{
		GameCanvas.changeState(GameCanvas.preDrawState, 0);
	}

	static void addInsurance(int count)
	{
		// Capped at 99: 95 plus 10 gives 99.
		PlayerStats.insurance = Math.min(PlayerStats.insurance + count, 99);
	}
}
