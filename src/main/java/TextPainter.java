/**
 * Text laid out in fixed cells: the help and about pages, the dialog buffer and the menu title.
 */
public final class TextPainter {

	private static final int PER_LINE = 13;
	private static final int LINES_PER_PAGE = 12;

	static String helpText = "方向键：移动战机，战机自动射击\n"
		+ "0键：使用保险，清除敌方子弹并重创所有敌机\n"
		+ "*键：能量满时释放超级火力\n"
		+ "#键：召唤/收回僚机(购买僚机后)\n"
		+ "1键：有奖励卡时进入翻牌，选一张领取奖励\n"
		+ "左右软键：游戏中打开菜单\n"
		+ "击落敌机得分并积累能量，拾取奖励卡与火力道具。被击中损失一条命，刚出场与受伤后短暂无敌，命用完游戏结束。\n"
		+ "集齐3个超级战机组件或购买超级战机后可使用超级战机。通关第一关后需购买开通关卡才能继续。\n"
		+ "左右键翻页，右软键返回。";
	static String aboutText = "竖版飞行射击游戏\n版本：1.0\n十个关卡，三架战机可选。\n右软键返回。";
	static int page;
	static int pageCount;
	/** The frame that last drew a page: a page not drawn the frame before opens at its start. */
	private static int drawnFrame = -2;

	/** Draws page `page` of text (the first when the page was not shown the frame before), cut at line breaks and every PER_LINE characters. */
	static void drawPage(String text)
	{
		// The page is kept only when stateFrame is exactly one past the last drawn frame. Any gap,
		// such as leaving and reopening the screen, starts at page 0.
		if (GameCanvas.stateFrame != drawnFrame + 1) {
			page = 0;
		}
		drawnFrame = GameCanvas.stateFrame;
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		// The <= also splits the text after the last line break, so that last piece is never
		// dropped.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String[] pieces = Painter.splitLines(text.substring(start, end), PER_LINE);
			for (int i = 0; i < pieces.length; i++) {
				lines.addElement(pieces[i]);
			}
			start = end + 1;
		}
		// Ceiling division: 13 lines give 2 pages and 12 give 1.
		pageCount = (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
		Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
		Painter.draw(2, 6, ViewBounds.x, ViewBounds.y, (byte)0, (byte)0, 0);
		// i % LINES_PER_PAGE restarts each page at y + 30. Lines sit 20 apart, so the twelfth is
		// at y + 250.
		for (int i = page * LINES_PER_PAGE; i < Math.min(lines.size(), (page + 1) * LINES_PER_PAGE); i++) {
			Painter.draw((String)lines.elementAt(i), ViewBounds.x + 14, ViewBounds.y + 30 + i % LINES_PER_PAGE * 20, (byte)0, 16777215, 1);
		}
		// Each arrow shows only where a page lies that way.
		if (page > 0) {
			Painter.draw(2, 12, ViewBounds.x + 13, ViewBounds.y + 270, 0, 0, 25, 34, (byte)0, (byte)0, 1);
		}
		if (page < pageCount - 1) {
			Painter.draw(2, 12, ViewBounds.x + 202, ViewBounds.y + 270, 0, 0, 25, 34, (byte)0, (byte)1, 1);
		}
		Painter.draw((page + 1) + "/" + pageCount, ViewBounds.x + 120, ViewBounds.y + 300, (byte)3, 16777215, 1);
		Painter.draw(2, 19, ViewBounds.x + 240 - 68, ViewBounds.y + 320 - 23, (byte)0, (byte)0, 1);
		GameCanvas.drawSoftKeys(null, "返回", 2);
	}

	/** Puts the characters of text in row 0 of the buffer. */
	static void wrap(String text, char[][] out)
	{
		// Only row 0 is replaced; the other rows of out keep what they held.
		out[0] = text.toCharArray();
	}

	/** Draws text from character `from` on, perLine characters a line, lineH apart. */
	static void drawText(String text, int x, int y, int lineH, int from, int z, int perLine, byte anchor)
	{
		Painter.draw(new char[][] { text.toCharArray() }, x, y, GameCanvas.fontHeight, lineH, from, text.length(), perLine, anchor, z);
	}
}
