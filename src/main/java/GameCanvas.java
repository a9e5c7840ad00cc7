/*
 * Runs the game's whole screen flow on one full-screen canvas: paint draws one frame for the
 * current drawState, and keyPressed routes each key by the same drawState, so the two switches
 * must stay in step. Each paint bumps stateFrame, ticks GameEngine, advances any fade, draws the
 * state's screen into a 240x320 offscreen image, then adds the active overlay (message box,
 * dialog, menu or gift banner) and the effects, and copies the buffer to the screen. Screens
 * change through changeState, which records the previous state and can run a fifteen-frame fade.
 * Nearly all state is static and shared with GameEngine, ItemShop, PlayerStats and SaveStore.
 * Timers advance once per painted frame, so animation speed follows the paint rate.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas{
	
	static boolean active = true;
	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; fontHeight and
	 * charWidth are measured from this font in the static block.
	 */
	private static Font font = Font.getFont(0, 0, 8);
	public static int fontHeight;
	/**
	 * Screen id read by both paint and keyPressed. Negative ids form the startup chain -4, -3, -2,
	 * and -1 is a plain loading text.
	 */
	static byte drawState;
	/**
	 * State that was current before the last changeState call; leaving loading state 1 does not
	 * overwrite it, so it keeps the state from before the loading screen.
	 */
	static byte preDrawState;
	/**
	 * Target that a mode 2 fade switches drawState to once its last fade frame has been drawn.
	 */
	private static byte newDrawState;
	/**
	 * Per-state frame counter. changeState resets it to 0, and only the states that need it
	 * advance it.
	 */
	private static int stateTime;
	/**
	 * Global frame counter, bumped once per paint; blink and strip animations take it modulo small
	 * numbers.
	 */
	static int stateFrame;
	GameEngine engine;
	static GameCanvas instance;
	ItemShop shop;
	/**
	 * Offscreen buffer of the full 240x320 screen; paint draws into it and copies it out at the
	 * end of each frame.
	 */
	static Image offscreen;
	private static Graphics bufferGraphics;
	private static boolean offscreenEnabled;
	/**
	 * Number of cards in the current card round, set by startBattle; the card position tables only
	 * hold 2 or 3 entries.
	 */
	private static byte unitCount;
	private static byte selectedIndex;
	/**
	 * Step of the card round drawn by drawBattleResult; it runs 1 to 8, and 9 marks a finished
	 * round.
	 */
	private static byte phase;
	private static byte phaseFrame;
	private static byte animFrame;
	private static byte phaseTick;
	/**
	 * Horizontal offsets of the outer left and right cards from the screen centre while the cards
	 * spread and gather.
	 */
	private static short leftOffset;
	private static short rightOffset;
	private static byte[] units;
	private static String[] itemNames;
	/**
	 * Reward index of the card last taken, or -1 while no card has been taken in the current
	 * round.
	 */
	static byte lastReward;
	public static boolean keyDown;
	/**
	 * Fade style from the last changeState: 0 switches at once, 1 switches at once and plays the
	 * fade in reverse, 2 fades first and switches at the end.
	 */
	private static byte transitionMode;
	private static boolean hasSave;
	/**
	 * Fifteen overlay colours, one per fade frame, so a fade lasts fifteen painted frames.
	 */
	private static int[] fadeColors;
	private static byte fadeIndex;
	private static boolean fading;
	private Image pageImage;
	/**
	 * Where the sound prompt (state 4) returns: 0 to the title menu, 1 to the in-game menu.
	 */
	private byte pendingAction = 0;
	/**
	 * Frame counter of the short notice box; 0 means hidden, and showNotice starts it at 1.
	 */
	private static byte noticeTimer;
	private static short noticeValue;
	/**
	 * Cursor shared by many screens (title, in-game menu, shop list, plane select, stage map);
	 * every screen resets it to 0 when it is left.
	 */
	static short menuIndex;
	/**
	 * Current lengths of the three stat bars on the plane select screen; they grow each frame
	 * toward the row of gaugeMax picked by GameEngine.planeIndex.
	 */
	private int[] gaugeValues = { 0, 0, 0 };
	/**
	 * Bar maximum per plane (row) and per stat (column); every 25 units fill one of four bar
	 * segments.
	 */
	private int[][] gaugeMax = { { 40, 40, 60 }, { 60, 60, 60 }, { 100, 100, 100 } };
	/**
	 * Source rectangles of a lit and an unlit bar segment, both 16x11.
	 */
	private int[][] barRects = { { 0, 0, 16, 11 }, { 16, 0, 16, 11 } };
	/**
	 * Four animated icons on the plane select screen, created once by resetSprites.
	 */
	private Sprite[] sprites = new Sprite[4];
	/**
	 * Vertical wobble between -3 and 3 shared by the plane select images; bobDirection says
	 * whether it is rising or falling.
	 */
	private static byte bobOffset;
	private static byte bobDirection;
	static boolean newGame;
	static boolean fromSave;
	/**
	 * Set once the preview counter on the plane select screen has reached 6; it then holds energy
	 * at full and sets the chosen plane's boost flag.
	 */
	private static boolean gaugeFull;
	static boolean ready;
	/**
	 * Entry animation step 0 to 9 on the plane select screen; it indexes the offset tables in
	 * drawShop, and 9 means every panel is in place.
	 */
	private static int slideIndex;
	private static int slideTimer;
	/**
	 * Position 0 to 9 in the carousel tables of drawShop; 9 is the rest position for the next
	 * direction and 0 for the previous one.
	 */
	private static int slideStep;
	/**
	 * Carousel direction: 1 after choosing the previous plane, 2 after the next one, 0 when no
	 * move has been made.
	 */
	private static byte slideDirection;
	static boolean inShop;
	static boolean useLastSave;
	/**
	 * Flags for the three collected parts, set by rewards 5, 6 and 7; shuffleUnits stops dealing a
	 * card whose part is already set.
	 */
	static byte[] unlockFlags;
	private byte introTimer = 24;
	/**
	 * One row per stage: map x, map y and the image id drawn on the map; GameEngine.rank indexes
	 * it.
	 */
	private static short[][] stagePositions;
	/**
	 * One flag per row of stagePositions; set rows get their stage image on the map, and a new
	 * game starts with only stage 0 set.
	 */
	static byte[] purchased;
	private static Sprite playerSprite;
	static int pendingPurchase;
	static boolean loaded;
	static boolean quitPending;
	/**
	 * Vertical slide of the in-game menu and shop list; it starts at -200, and keys are ignored
	 * until the slide has settled.
	 */
	private short scrollY = -200;
	static boolean detailShown;
	private byte subIndex = 0;
	private byte blinkFrame = 0;
	static boolean allowLoad;
	static boolean rewardPending;
	/**
	 * Maps each title menu row to the label strip it shows; changeState swaps the first two when a
	 * save exists.
	 */
	private static byte[] order;
	private static byte animState;
	private static byte animTick;
	/**
	 * Title menu row x positions; even rows start off the right edge at 400, odd rows off the left
	 * edge at -160.
	 */
	private static short[] slideX;
	static boolean flashing;
	static byte flashFrame;
	static byte flashFrame2;
	static byte overlayMode;
	private static byte giftType;
	private static byte giftAction;
	private static short giftX;
	/**
	 * Gift banner step: 1 sliding in, 2 waiting for its key, 3 sliding out, 4 applying the effect,
	 * 0 done.
	 */
	private static byte giftPhase;
	static boolean usedGift;
	byte keyHandled = 0;
	/**
	 * Index into slideOffsets for the message box; step 3 is the centred, waiting position.
	 */
	private static byte messageStep;
	private static char[][][] messages;
	/**
	 * Message box x offset per step: three steps slide in from the right, step 3 waits centred,
	 * four steps slide out to the left, and reaching the array length closes the box.
	 */
	private int[] slideOffsets = { 120, 60, 30, 0, -30, -60, -120, -240 };
	/**
	 * Characters per text line in the dialog; times visibleLines it gives the page size, 11 x 2 =
	 * 22 characters.
	 */
	private static byte linesPerPage;
	private static byte visibleLines;
	/**
	 * Dialog text as wrapped by TextPainter.wrap; only the length of its first array is used as
	 * the text length.
	 */
	private static char[][] textLines;
	/**
	 * scrollStart and scrollEnd bound the dialog characters shown; scrollEnd grows one per frame
	 * up to one page past scrollStart.
	 */
	private static int scrollStart;
	private static int scrollEnd;
	private static int portrait;
	private static int dialogSide;
	private static String speaker;
	/**
	 * Set by the dialog key and consumed by the next paint, so page turns happen in paint, not in
	 * the key handler.
	 */
	private static boolean advanceRequested;
	/**
	 * Selected row of the pop-up menu; -1 after a cancel.
	 */
	static int menuCursor;
	private static String menuTitle;
	private static String[] menuItems;
	private static boolean menuCancelable;
	/**
	 * State to return to when the pause screen (9) is left.
	 */
	private byte savedState;
	static boolean wasInBackground;
	/**
	 * saveX and saveY hold the music track and loop to restore when sound is switched back on.
	 */
	private static int saveX;
	private static int saveY;
	/**
	 * Width of one wide glyph, used to centre lines of a known glyph count.
	 */
	private static int charWidth;
	private static String[] stageNames;
	private static String[] stageDescriptions;
	/**
	 * Entry shown on the info screen (state 28), cycling through stageNames.
	 */
	private int stageIndex;
	private byte infoTimer;
	/**
	 * Glyphs per row when the restart warning (state 30) is split into rows.
	 */
	private byte charsPerLine = 11;
	static
	  {
	    Font.getFont(0, 0, 0);
	    Font.getFont(0, 0, 16);
	    // fontHeight comes from the small font, which every text line in this class is spaced by.
	    fontHeight = font.getHeight();
	    drawState = -4;
	    preDrawState = -4;
	    newDrawState = -4;
	    stateTime = 0;
	    stateFrame = 0;
	    offscreenEnabled = true;
	    // offscreenEnabled is set just above, so the 240x320 buffer and its Graphics are always
	    // created here.
	    if (offscreenEnabled)
	    {
	      offscreen = Image.createImage(240, 320);
	      bufferGraphics = offscreen.getGraphics();
	    }
	    
	    unitCount = 0;
	    selectedIndex = 0;
	    phase = 0;
	    phaseFrame = 0;
	    animFrame = 0;
	    phaseTick = 0;
	    leftOffset = 0;
	    rightOffset = 0;
	    
	    // Reward names in the order applyItem handles them: index 0 to 4 are ordinary rewards, 5
	    // to 7 the three parts.
	    itemNames = new String[] {"火力+2", "火力+4", "保险X1", "能量", "分数2000", "超级战机组件1", "超级战机组件2", "超级战机组件3" };
	    lastReward = -1;
	    keyDown = false;
	    fadeColors = new int[] { 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216 };
	    noticeTimer = 0;
	    noticeValue = 0;
	    menuIndex = 0;
	    bobOffset = 0;
	    bobDirection = 0;
	    newGame = true;
	    fromSave = true;
	    gaugeFull = false;
	    ready = false;
	    slideIndex = 0;
	    slideTimer = 0;
	    inShop = false;
	    useLastSave = false;
	    unlockFlags = new byte[] { 0, 0, 0 };
	    // Ten rows, matching the ten flags in purchased.
	    stagePositions = new short[][] { { 67, 236, 75 }, 
	      { 144, 229, 76 }, 
	      { 61, 166, 77 }, 
	      { 38, 90, 78 }, 
	      { 69, 32, 79 }, {125, 61, 80 },{196, 50, 81},
	      { 208, 113, 103 }, 
	      { 196, 183, 104 }, 
	      { 132, 131, 105 } };
	    purchased = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	    pendingPurchase = 0;
	    loaded = false;
	    quitPending = false;
	    detailShown = false;
	    allowLoad = false;
	    rewardPending = false;
	    order = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	    animState = 1;
	    animTick = 0;
	    // Starting x of the eight title rows, alternating off-screen right and off-screen left;
	    // drawTitleMenu resets to these after each choice.
	    slideX = new short[] { 400, -160, 400, -160, 400, -160, 400, -160 };
	    flashing = false;
	    flashFrame = 0;
	    flashFrame2 = 0;
	    giftType = 0;
	    giftAction = 0;
	    // A gift banner starts two screen widths to the right and slides in from there.
	    giftX = 480;
	    giftPhase = 0;
	    usedGift = false;
	    
	    linesPerPage = 11;
	    visibleLines = 2;
	    textLines = new char[2][];
	    wasInBackground = false;
	    saveX = 0;
	    
	    font.getHeight();
	    // A wide glyph gives the advance of the wide text used in the centred lines of state 28.
	    charWidth = font.charWidth('字');
	    stageNames = new String[] { "愤怒的小鸡", "拳王2012格斗之王", "机甲神龟-复仇利刃"};
	    stageDescriptions = new String[] { "设计巧妙的关卡场景，夸张搞笑的小鸡技能，带给你全新的体验！", "全新的格斗模式，超爽的打击特效，华丽的技能连招", "儿时最经典的FC游戏完美重制手机版，带给你不一样的感动！"};
	    
	  }  
	public GameCanvas()
	  {
	    setFullScreenMode(true);
	    // instance is set first, so it is already non-null while GameEngine and ItemShop are
	    // constructed.
	    instance = this;
	    this.engine = new GameEngine();
	    this.shop = new ItemShop();
	  }
	
	protected final void paint(Graphics graphics)
	  {
	    // Without the offscreen buffer everything is drawn straight onto the screen Graphics.
	    if (!offscreenEnabled) {
	      bufferGraphics = graphics;
	    }
	    // The clip is reset to the whole screen each frame before anything is drawn.
	    bufferGraphics.setClip(0, 0, 240, 320);
	    bufferGraphics.setFont(font);
	    
	    stateFrame += 1;
	    // The engine update runs every frame, whatever the state, before any drawing.
	    GameEngine.update();
	    
	    if (fading)
	    {
	      // Mode 1 walks the colours from the end: the first fade frame uses entry 14 and the last
	      // entry 0; mode 2 goes from 0 to 14.
	      int color = fadeColors[(transitionMode == 1 ? fadeColors.length - 1 - fadeIndex : fadeIndex)];
	      Painter.draw(ViewBounds.x, ViewBounds.y, ViewBounds.width, ViewBounds.height, color, 8000);
	      // After the fifteenth fade frame drawState takes newDrawState; for mode 1 this is the
	      // state already shown, for mode 2 it is the actual switch.
	      if (++fadeIndex >= fadeColors.length)
	      {
	        drawState = newDrawState;
	        fading = false;
	        fadeIndex = 0;
	      }
	    }
	    
	    if (flashing)
	    {
	      short[] offsets = { 0, 0, -2, -2, 0, 0, -30, -30, -80, -80, -150, -150};
	      // The flash ends after as many frames as offsets holds, twelve.
	      if (++flashFrame >= offsets.length)
	      {
	        flashing = false;
	        flashFrame = 0;
	      }
	    }
	    
	    switch (drawState)
	    {
	      case -4:
	        // stateTime is 0 only on the first frame after entering the state, so the resource
	        // load starts once.
	        if (stateTime == 0) {
	          GameEngine.loadResources((byte)0);
	        }
	        fillScreen(bufferGraphics, 16777215);
	        // The splash image is loaded on the first frame and drawn from the second frame on.
	        if (pageImage == null) {
	          pageImage = Painter.loadImage("/sp.png");
	        } else {
	          bufferGraphics.drawImage(pageImage, 120, 160, 3);
	        }
	        // The splash stays at least 20 frames and until resources are ready; stage tables are
	        // loaded just before moving on, and pageImage is cleared so the next splash loads its
	        // own image.
	        if ((++stateTime >= 20) && (GameEngine.resourcesReady))
	        {
	          StageLoader.loadTables();
	          StageLoader.loadStages();
	          changeState((byte)-3, 0);
	          pageImage = null;
	        }
	        break;
	        
	      case -3:
	        if (stateTime == 0) {
	          // Same scheme as the first splash, with resource group 6 and a black background,
	          // then the music prompt follows.
	          GameEngine.loadResources((byte)6);
	        }
	        fillScreen(bufferGraphics, 0);
	        if (pageImage == null) {
	          pageImage = Painter.loadImage("/cp.png");
	        } else {
	          bufferGraphics.drawImage(pageImage, 120, 160, 3);
	        }
	        if ((++stateTime >= 20) && (GameEngine.resourcesReady))
	        {
	          changeState((byte)-2, 0);
	          pageImage = null;
	        }
	        break;
	        
	      case -2:
	        // State -2 draws the same prompt as state 4, but keyPressed gives the two different
	        // actions.
	        drawMusicPrompt();
	        break;
	      case -1:
	        fillScreen(bufferGraphics, 0);
	        drawLoading(ViewBounds.x, ViewBounds.y);
	        break;
	      case 0:
		      Painter.draw(2, 0, ViewBounds.x, ViewBounds.y, (byte)0, (byte)0, 0);
		      // blinkFrame runs 1 to 9 and then 0, so values 0 to 5 show the first strip for six
		      // frames out of ten and 6 to 9 the second strip for four.
		      blinkFrame = ((byte)(blinkFrame + 1));
		      if (blinkFrame >= 10)
		      {
		        blinkFrame = 0;
		      }
		      if (blinkFrame <= 5)
		      {
		        Painter.draw(2, 3, ViewBounds.x + 120, ViewBounds.y + 285, 0, 0, 113, 17, (byte) 4, (byte) 0, 0);
		      }
		      else
		      {
		    	  Painter.draw(2, 3, ViewBounds.x + 120, ViewBounds.y + 285, 0, 17, 113, 17, (byte) 4, (byte) 0, 0);
		      }
	        break;
	      case 1:
			    Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
	    	  // n = (stateFrame % 6) / 2 gives 0, 1, 2, each for two frames, so the text carries
	    	  // one to three dots.
	    	  int n = (stateFrame % 6) / 2;
			    Painter.draw(new StringBuffer().append("加载中").append(n == 0 ? "." : n == 1 ? ".." : "...").toString(), 0 + ViewBounds.width / 2, 0 + ViewBounds.height / 2, (byte)4, 16777215, 0);
			    // stateTime is 1 on the second frame in this state, so one frame of the loading
			    // text has been drawn before the load call.
			    if (stateTime == 1) {
			  	  GameEngine.loadResources(GameEngine.loadJob);
			    }
			    stateTime++;
	        break;
	      case 2:
	        drawShop(0);
	        break;
	      case 3:
	    	  drawStageSelectTitle(1000);
	        break;
	      case 4:
	    	  drawMusicPrompt();
	        break;
	      case 5:
	    	  TextPainter.drawPage(TextPainter.helpText);
	    	  break;
	      case 6:
	    	  TextPainter.drawPage(TextPainter.aboutText);
	    	  break;
	      case 7:
	    	  // Game logic runs only in this state; the result screen (20) renders the engine
	    	  // without updating it.
	    	  GameEngine.updateGame();
		      engine.render(bufferGraphics);
	        break;
	      case 8:
	    	  fillScreen(bufferGraphics, 0);
	    	  break;
	      case 9:
	    	  Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
			    // Both pause lines take a different colour on one frame in three.
			    Painter.draw("暂 停", ViewBounds.x+120, ViewBounds.y+160, (byte)3, stateFrame % 3 == 0 ? 16711680:16777215, 1);
			    Painter.draw("按右软键返回", ViewBounds.x+120, ViewBounds.y+160+30, (byte)3, stateFrame % 3 == 0 ? 16711680:16777215, 1);
	        break;
	      case 14:
	      {
	        short[] offsets = {-150, -150, -50, -50, 0, 0, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0};
	        // Only the length of offsets is read: after sixteen frames the state moves to loading
	        // state 1.
	        if (++flashFrame2 >= offsets.length)
	        {
	          flashFrame2 = 0;
	          changeState((byte)1, 0);
	        }
	        break;
	      }
	      case 16:
	    	  fillScreen(bufferGraphics, 0);
	    	  drawClearedScreenText();
	        break;
	      case 17:
	        fillScreen(bufferGraphics, 0);
	        break;
	      case 18:
			    drawTitleMenu(0);
	        break;
	      case 20:
	      	engine.render(bufferGraphics);
	      	drawBattleResult();
	      	break;
	      case 21:
	        drawBonusPanel(0);
	        break;
	      case 22:
	        drawStageMap(0);
	        break;
	      case 23:
	    	  drawStageIntro(1000);
	      	break;
	      case 24:
	    	  fillScreen(bufferGraphics, 0);
	        break;
	      case 25:
	    	  Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
			    Painter.draw("是否退出游戏", ViewBounds.x + 120, ViewBounds.y + 160, (byte)4, 16777215, 0);
			    drawSoftKeys("是", "否", 0);
	      break;
	      case 28:
	      {
	        int x1 = ViewBounds.x;
	        int y1 = ViewBounds.y;
	        fillScreen(bufferGraphics, 0);
	        Painter.draw(9, 3 + stageIndex, x1 + 32, y1 + 30, (byte)0, (byte)0, 1);
	        // The name is centred as if it were nine wide glyphs, and the description is wrapped
	        // into ten-glyph lines centred the same way.
	        Painter.draw(stageNames[stageIndex], x1 + (240 - 9 * charWidth) / 2, y1 + 110, (byte)0, 16777215, 1);
	        String[] descLines = Painter.splitLines(stageDescriptions[stageIndex], 10);
	        for (int i = 0; i < descLines.length; i++) {
	          Painter.draw(descLines[i], x1 + (240 - 10 * charWidth) / 2, y1 + 130 + i * 20, (byte)0, 16777215, 1);
	        }
	        Painter.draw(9, 2, x1 + 40, y1 + 30 + 165 + 10, (byte)0, (byte)0, 1);
	        Painter.draw(9, 1, x1 + 67, y1 + 255, (byte)0, (byte)0, 1);
	        // The bar width is infoTimer doubled, so it grows to about 100 pixels before the entry
	        // changes.
	        Painter.draw(x1 + 70, y1 + 258, infoTimer << 1, 3, true, (byte)0, 16711680, 1);
	        Painter.draw(9, 0, x1 + 3 + (stateTime % 4 < 2 ? 0 : -1), y1 + 220, (byte)0, (byte)0, 1);
	        Painter.draw(9, 0, x1 + 240 - 18 + (stateTime % 4 < 2 ? 0 : 1), y1 + 220, (byte)0, (byte)1, 1);
	        // Every 51 frames the entry advances, wrapping from the last name back to the first;
	        // left and right keys reset this timer.
	        if (++infoTimer > 50)
	        {
	          infoTimer = 0;
	          stageIndex = stageIndex == stageNames.length - 1 ? 0 : stageIndex + 1;
	        }
	        Painter.draw("免费下载", ViewBounds.x + 5, ViewBounds.y + 320 - 1, (byte)2, 16776192, 50);
	        Painter.draw("返回菜单", ViewBounds.x + 240 - 5, ViewBounds.y + 320 - 1, (byte)8, 16776192, 50);
	      	break;
	      }
	      case 29:
	    	  GameEngine.resetView(0, 0);
			    Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
			    Painter.draw("是否返回主菜单", 120, 130, (byte)4, 16777215, 0);
			    drawSoftKeys("确定", "返回", 0);
	    	  break;
	      case 30:
	    	  fillScreen(bufferGraphics, 0);
	    	  String text = "重新开始游戏会清除存档，是否重新开始(游戏中购买的道具将清零)";
	    	  // The row count is length / 11 + 1; a 30-glyph text gives rows 0 to 10, 11 to 21 and
	    	  // 22 to 29, and a length that is a multiple of 11 adds an empty last row.
	    	  for(int row = 0; row < text.length() / charsPerLine+1; row++) {
	    		  Painter.draw(text.substring(row * charsPerLine,  (row + 1) * charsPerLine > text.length() ? text.length() : (row+1) *charsPerLine), ViewBounds.x+120, ViewBounds.y+160-30+row*20, (byte)3, 16777215, 8000);
	    		}
		      Painter.draw("是", ViewBounds.x, ViewBounds.y+320, (byte)2, 16777215, 8000);
		      Painter.draw("否", ViewBounds.x+240, ViewBounds.y+320, (byte)8, 16777215, 8000);
	        break;
	      case 99:
	    	  shop.render(ViewBounds.x, ViewBounds.y, 7000);
	    	  break;
	      default:
	        break;
	    }

	    // Overlays are not drawn on the pause screen, so pausing hides any open box.
	    if (drawState != 9) {
	      switch (overlayMode)
	      {
	        case 1:
	          drawMessage(ViewBounds.x, ViewBounds.y, 7000);
	          break;
	        case 2:
	        {
	    	      int x = ViewBounds.x;
	    	      int y = ViewBounds.y + 26;
	    	      // Character positions in scrollStart and scrollEnd are compared with this
	    	      // length.
	    	      int textLength = textLines[0].length;
	    	      // Example with 30 characters: the first page reveals up to 22; a key then sets
	    	      // scrollStart to 22 and the rest reveals up to 30; the next key closes the
	    	      // dialog.
	    	      if (advanceRequested)
	    	      {
	    	        advanceRequested = false;
	    	        // Everything is shown, so the key closes the dialog and the break skips
	    	        // drawing it this frame.
	    	        if (scrollEnd >= textLength) {
	    	          overlayMode = 0;
	                  break;
	    	        }
	    	        else if (scrollEnd < scrollStart + linesPerPage * visibleLines) {
	    	          scrollEnd = Math.min(scrollStart + linesPerPage * visibleLines, textLength);
	    	        }
	    	        else {
	    	          // The page is complete, so the next page starts where this one ended.
	    	          scrollStart = scrollEnd;
	    	        }
	    	      }
	    	      drawDialogFrame(x, y + 320 - 23, 7000);
	    	      // Side 0 anchors the portrait at the left edge; side 1 anchors it at the right
	    	      // edge and mirrors it.
	    	      Painter.draw(4, portrait, x + (dialogSide == 0 ? 0 : 240), y + 320 - 23 - 73, dialogSide == 0 ? (byte)2 : (byte)8, dialogSide == 0 ? (byte)0 : (byte)1, 7000);
	    	      // The literal string "null" means no speaker name is drawn.
	    	      if (!speaker.equals("null")) {
	    	        Painter.draw(speaker, x + (dialogSide == 1 ? 10 : 145), y + 320 - 73 - 23 + 3, (byte)0, 3091200, 16777215, 7000);
	    	      }
	    	      Painter.draw(textLines, 20, y + 320 - 49 - 23, fontHeight, 20, scrollStart, scrollEnd, linesPerPage, (byte)0, 7000);
	    	      // Typewriter effect: one more character per frame until the page or the text
	    	      // ends.
	    	      if (scrollEnd < Math.min(scrollStart + linesPerPage * visibleLines, textLength)) {
	    	        scrollEnd += 1;
	    	      }
	          break;
	        }
	        case 4:
	          drawMenu(ViewBounds.x, ViewBounds.y, 6000);
	          break;
	        case 7:
	        {
	    	      int x1 = ViewBounds.x;
	    	      int y1 = ViewBounds.y + 160;
	    	      // Sliding in takes twelve frames: 480 down to 120 in steps of 30. The banner
	    	      // then holds in phase 2 until keyPressed moves it to phase 3.
	    	      if (giftPhase == 1)
	    	      {
	    	        giftX -= 30;
	    	        if (giftX <= 120)
	    	        {
	    	          giftX = 120;
	    	          giftPhase = 2;
	    	        }
	    	      }
	    	      // Sliding out takes eight frames, from 120 to -120.
	    	      if (giftPhase == 3)
	    	      {
	    	        giftX -= 30;
	    	        if (giftX <= -120)
	    	        {
	    	          giftX = -120;
	    	          giftPhase = 4;
	    	        }
	    	      }
	    	      if (giftPhase == 4)
	    	      {
	    	        overlayMode = 0;
	    	        // Gift type 0 switches control to player slot 2, copying position, size, money
	    	        // and protection from the previous slot before setting Y to 4.
	    	        if (giftType == 0)
	    	        {
	    	          GameEngine.prevPlayerIndex = GameEngine.playerIndex;
	    	          GameEngine.playerIndex = 2;
	    	          GameEngine.players[GameEngine.playerIndex].setCount(GameEngine.players[GameEngine.prevPlayerIndex].getCount() - 1);
	    	          GameEngine.players[GameEngine.playerIndex].setY(GameEngine.players[GameEngine.prevPlayerIndex].getY() - 1);
	    	          GameEngine.players[GameEngine.playerIndex].setWidth(GameEngine.players[GameEngine.prevPlayerIndex].getWidth());
	    	          GameEngine.players[GameEngine.playerIndex].setHeight(GameEngine.players[GameEngine.prevPlayerIndex].getHeight());
	    	          GameEngine.players[GameEngine.playerIndex].setMoney(GameEngine.players[GameEngine.prevPlayerIndex].getMoney());
	    	          GameEngine.players[GameEngine.playerIndex].setProtection(GameEngine.players[GameEngine.prevPlayerIndex].getProtection());
	    	          GameEngine.players[GameEngine.playerIndex].setY(4);
	    	        }
	    	        // Gift types 1 to 3 replay the same key codes to the player that keyPressed
	    	        // accepts to dismiss them.
	    	        if (giftType == 1) {
	    	          GameEngine.players[GameEngine.playerIndex].pressKey(114);
	    	        } else if (giftType == 2) {
	    	          GameEngine.players[GameEngine.playerIndex].pressKey(117);
	    	        } else if (giftType == 3) {
	    	          GameEngine.players[GameEngine.playerIndex].pressKey(109);
	    	        }
	    	        // Resetting the phase keeps the effect from being applied again on a later
	    	        // frame.
	    	        giftPhase = 0;
	    	      }
	    	      // Types 108 and up are shop items, named by PlayerStats.itemNames[giftType -
	    	      // 108]; the break skips the banner art below, and these banners do not slide.
	    	      if (giftType >= 108)
	    	      {
	    	    	  Painter.draw(PlayerStats.itemNames[giftType - 108], ViewBounds.x + 120, ViewBounds.y + 160, (byte)3, 16777215, 8010);
	    	    	  Painter.draw("恭喜获得", ViewBounds.x + 120, ViewBounds.y + 160 - 30, (byte)3, 16777215, 8010);
	    	    	  Painter.draw(ViewBounds.x + 1, ViewBounds.y + 160 - 61, 238, 125, true, (byte)0, 8512511, 8009);
	    	    	  Painter.draw(ViewBounds.x + 2, ViewBounds.y + 160 + 1 - 61, 236, 122, true, (byte)0, 3644, 8009);
	    	    	  break;
	    	      }
	    	      // Actions 46, 47, 48 and 123 are text banners with a portrait at the right;
	    	      // dialogSide is forced to 1 here, which also affects the next dialog drawn.
	    	      if ((giftAction == 46) || (giftAction == 47) || (giftAction == 48) || (giftAction == 123))
	    	      {
	    	        dialogSide = 1;
	    	        Painter.draw(4, 38, x1 + giftX + 120, y1 + 25, dialogSide == 0 ? (byte)2 : (byte)8, dialogSide == 0 ? (byte)0 : (byte)1, 7000);
	    	      }
	    	      if ((giftAction != 46) && (giftAction != 47) && (giftAction != 48) && (giftAction != 123))
	    	      {
	    	        Painter.draw(4, giftAction, x1 + giftX, y1 + 50, (byte)4, (byte)0, 8010);
	    	      }
	    	      else
	    	      {
	    	        String[] banners = { "按1键领取奖励", "按*键释放超级火力", "按#键召唤/切换僚机！" };
	    	        // Actions 46, 47 and 48 index banners 0, 1 and 2; action 123 has its own text.
	    	        Painter.draw(giftAction == 123 ? "按0键释放保险" : banners[giftAction - 46], ViewBounds.x + 120, y1 + 50, (byte)3, 3981626, 8010);
	    	      }
	    	      Painter.draw(ViewBounds.x + 1, y1 - 25 + 50, 238, 67, true, (byte)4, 8512511, 8009);
	    	      Painter.draw(ViewBounds.x + 2, y1 - 25 + 1 + 50, 236, 64, true, (byte)4, 3644, 8009);
	          break;
	        }
	        default:
	          break;
	      }
	    }

	    if ((drawState != 9) && (drawState != 24)) {
	      // Effects are left out on the pause screen and in state 24.
	      EffectPlayer.drawAll();
	    }
	    // Queued drawing is flushed into the buffer before the buffer is copied to the screen.
	    Painter.flush(bufferGraphics);
	    if (offscreenEnabled) {
	    	Painter.draw(graphics, 10000, 0, 0, 0, 0, 240, 320, (byte)0, 4, 0);
	    }
	  }
	
	 /**
	  * Fills the array with values in 0..range-1 with no duplicates, redrawing (i--) whenever a
	  * value clashes with an earlier slot or is excluded. Unlocked bonus units 5, 6 and 7 are
	  * excluded, and 6 is also excluded on rank 0. The array length must not exceed the count of
	  * allowed values, or this never ends. For example, with all three units unlocked and range
	  * 7 only 0 to 4 remain, so at most five slots can be filled.
	  */
	 private static void shuffleUnits(byte[] cards, int range)
	  {
	    for (int i = 0; i < cards.length; i++)
	    {
	      cards[i] = ((byte)GameEngine.random(range));
	      // The exclusion tests sit inside the j loop, so they run on its first pass; any failed
	      // test steps i back by one and the outer loop redraws the same slot.
	      for (int j = 0; j < cards.length; j++) {
	        if ((unlockFlags[0] == 1) && (cards[i] == 5))
	        {
	          i--;
	          break;
	        }
	        if ((unlockFlags[1] == 1) && (cards[i] == 6))
	        {
	          i--;
	          break;
	        }
	        if ((unlockFlags[2] == 1) && (cards[i] == 7))
	        {
	          i--;
	          break;
	        }
	        if ((cards[i] == 6) && (GameEngine.rank == 0))
	        {
	          i--;
	          break;
	        }
	        if ((cards[i] != cards[j]) || (i == j)) {
	          continue;
	        }
	        i--;
	        break;
	      }
	    }
	  }
	 
	 public static void startBattle(int count)
	  {
	    // Image group 11 holds the result backdrop (61) and the card face sheet (63).
	    Painter.loadImages(11, new String[] { "61", "63" });
	    lastReward = -1;
	    changeState((byte)20, 0);
	    // -1 asks for a random round of 2 or 3 cards from GameEngine.randomRange(2, 3).
	    if (count == -1) {
	      unitCount = ((byte)GameEngine.randomRange(2, 3));
	    } else {
	      unitCount = ((byte)count);
	    }
	    selectedIndex = 0;
	    phase = 1;
	    phaseFrame = 0;
	    animFrame = 0;
	    phaseTick = 0;
	    leftOffset = 0;
	    rightOffset = 0;
	    units = new byte[unitCount];
	    // Two-card rounds only deal the ordinary rewards 0 to 4.
	    if (unitCount == 2) {
	      shuffleUnits(units, 5);
	    } else if ((GameEngine.rank == 0) && (unlockFlags[0] == 0) && (ItemShop.locked[0] != 0)) {
	      shuffleUnits(units, 5);
	      units[GameEngine.random(3)] = 5;
	    } else if (ItemShop.locked[0] == 0) {
	      shuffleUnits(units, 5);
	    } else {
	      // Otherwise parts may be dealt, with shuffleUnits filtering out parts already collected
	      // and part 6 on rank 0.
	      shuffleUnits(units, 7);
	    }
	  }
	 
	 private void drawBattleResult()
	  {
	    // Five source strips 50, 24, 2, 24 and 50 pixels wide; stepping through them draws a card
	    // narrowing and widening again.
	    int[][] cardFrames = { { 0, 0, 50, 74 }, 
	      { 50, 0, 24, 74 }, 
	      { 74, 0, 2, 74 }, 
	      { 76, 0, 24, 74 }, 
	      { 100, 0, 50, 74 } };
	    // The two-card x values are 120 plus or minus 50 and the three-card ones 120 plus or minus
	    // 65, the same end points the spread animation stops at.
	    short[] twoCardX = { 70, 170 };
	    short[] threeCardX = { 55, 120, 185 };
	    
	    Painter.draw(ViewBounds.x, ViewBounds.y, ViewBounds.width, ViewBounds.height, 1996488704, 43);
	    if (ItemShop.locked[0] != 0) {
	      Painter.draw(11, 61, ViewBounds.x, ViewBounds.y, (byte)0, (byte)0, 43);
	    }
	    Painter.draw(ViewBounds.x+1, ViewBounds.y+160-61, 238, 125, true, (byte)0, 8512511, 43);
	    Painter.draw(ViewBounds.x+2, ViewBounds.y+160+1-61, 236, 122, true, (byte)0, 3644, 43);
	    Painter.draw(4, 50, ViewBounds.x+8, ViewBounds.y + 99, (byte)0, (byte)0, 44);
	    if (phase == 1)
	    {
	      // Cards spread 5 pixels per frame, so three cards need thirteen frames to reach 65, then
	      // the round waits 21 more frames.
	      leftOffset -= 5;
	      if (leftOffset <= (unitCount == 3 ? -65 : -50)) {
	        leftOffset = ((short)(unitCount == 3 ? -65 : -50));
	      }
	      rightOffset += 5;
	      if (rightOffset >= (unitCount == 3 ? 65 : 50)) {
	        rightOffset = ((short)(unitCount == 3 ? 65 : 50));
	      }
	      if ((leftOffset == (unitCount == 3 ? -65 : -50)) && (++phaseTick > 20))
	      {
	        phaseTick = 0;
	        phase = 2;
	      }
	      Painter.draw(4, 35, ViewBounds.x+120 + leftOffset, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      Painter.draw(4, 35, ViewBounds.x+120 + rightOffset, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      if (unitCount == 3) {
	    	  Painter.draw(4, 35, ViewBounds.x+120, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      }
	    }
	    else if (phase == 2)
	    {
	      // phaseFrame steps through the strips and stays on the last one.
	      if (++phaseFrame > cardFrames.length - 1) {
	        phaseFrame = ((byte)(cardFrames.length - 1));
	      }
	      // Faces are shown only while the last strip is up, and after 51 more frames the cards
	      // turn back.
	      if (phaseFrame == cardFrames.length - 1)
	      {
	        for (int i = 0; i < units.length; i++) {
	          Painter.draw(11, 63, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, units[i] * 45, 0, 45, 59, (byte)4, (byte)0, 100);
	        }
	        if (++phaseTick > 50)
	        {
	          phaseTick = 0;
	          phase = 3;
	        }
	      }
	      for (int i = 0; i < unitCount; i++) {
	    	  Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[phaseFrame], (byte)4, (byte)0, 45);
	      }
	    }
	    else if (phase == 3)
	    {
	      if (--phaseFrame <= 0) {
	        phaseFrame = 0;
	      }
	      // Once the cards are face down again for 21 frames, they are reordered so the faces just
	      // seen move to new places.
	      if ((phaseFrame == 0) && (++phaseTick > 20))
	      {
	        phaseTick = 0;
	        phase = 4;
	        // The old faces are copied first because units is overwritten in place; permutation
	        // gets unitCount distinct positions from shuffleUnits.
	        byte[] faces = new byte[unitCount];
	        for (int i = 0; i < faces.length; i++) {
	          faces[i] = units[i];
	        }
	        byte[] permutation = new byte[unitCount];
	        shuffleUnits(permutation, unitCount);
	        for (int j = 0; j < units.length; j++) {
	          units[j] = faces[permutation[j]];
	        }
	      }
	      for (int i = 0; i < unitCount; i++) {
	    	  Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[phaseFrame], (byte)4, (byte)0, 45);
	      }
	    }
	    else if (phase == 4)
	    {
	      // The cards gather back to the centre, then spread again in phase 5 and wait for the
	      // player in phase 6.
	      leftOffset += 5;
	      if (leftOffset >= 0) {
	        leftOffset = 0;
	      }
	      rightOffset -= 5;
	      if (rightOffset <= 0) {
	        rightOffset = 0;
	      }
	      if ((leftOffset == 0) && (++phaseTick > 20))
	      {
	        phaseTick = 0;
	        phase = 5;
	      }
	      Painter.draw(4, 35, ViewBounds.x+120 + leftOffset, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      Painter.draw(4, 35, ViewBounds.x+120 + rightOffset, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      if (unitCount == 3) {
	    	  Painter.draw(4, 35, ViewBounds.x+120, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      }
	    }
	    else if (phase == 5)
	    {
	      leftOffset -= 5;
	      if (leftOffset <= (unitCount == 3 ? -65 : -50)) {
	        leftOffset = ((short)(unitCount == 3 ? -65 : -50));
	      }
	      rightOffset += 5;
	      if (rightOffset >= (unitCount == 3 ? 65 : 50)) {
	        rightOffset = ((short)(unitCount == 3 ? 65 : 50));
	      }
	      if ((leftOffset == (unitCount == 3 ? -65 : -50)) && (++phaseTick > 10))
	      {
	        phaseTick = 0;
	        phase = 6;
	      }
	      Painter.draw(4, 35, ViewBounds.x+120 + leftOffset, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      Painter.draw(4, 35, ViewBounds.x+120 + rightOffset, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      if (unitCount == 3) {
	    	  Painter.draw(4, 35, ViewBounds.x+120, ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      }
	    }
	    else if (phase == 6)
	    {
	      // Two arrows 14 pixels either side of the selected card; the second is the first drawn
	      // with transform 3.
	      Painter.draw(4, 60, ViewBounds.x+(unitCount == 2 ? twoCardX[selectedIndex] : threeCardX[selectedIndex]) - 14, ViewBounds.y+160, (byte)4, (byte)0, 100);
	      Painter.draw(4, 60, ViewBounds.x+(unitCount == 2 ? twoCardX[selectedIndex] : threeCardX[selectedIndex]) + 14, ViewBounds.y+160, (byte)4, (byte)3, 100);
	      for (int i = 0; i < unitCount; i++) {
	        Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	      }
	      Painter.draw(4, 4, ViewBounds.x+95, ViewBounds.y+160+42, (byte)0, (byte)0, 100);
	    }
	    else if (phase == 7)
	    {
	      // Only the selected card turns over in phase 7.
	      if (++phaseFrame > cardFrames.length - 1) {
	        phaseFrame = ((byte)(cardFrames.length - 1));
	      }
	      if (phaseFrame == cardFrames.length - 1)
	      {
	    	  Painter.draw(11, 63, ViewBounds.x + (unitCount == 2 ? twoCardX[selectedIndex] : threeCardX[selectedIndex]), ViewBounds.y+160, units[selectedIndex] * 45, 0, 45, 59, (byte)4, (byte)0, 100);
	        // phaseTick is still 0 on the first frame the face is shown, so the effect spawns
	        // once.
	        if (phaseTick == 0) {
	          EffectPlayer.spawn(ViewBounds.x + (unitCount == 2 ? twoCardX[selectedIndex] : threeCardX[selectedIndex]), ViewBounds.y+160, 22, 0, 120);
	        }
	        if (++phaseTick > 20)
	        {
	          phaseTick = 0;
	          phase = 8;
	        }
	      }
	      for (int i = 0; i < unitCount; i++) {
	        if (i == selectedIndex) {
	        	Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[phaseFrame], (byte)4, (byte)0, 45);
	        } else {
	        	Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[0], (byte)4, (byte)0, 45);
	        }
	      }
	    }
	    else if (phase == 8)
	    {
	      // animFrame turns the other cards over while the chosen one stays on the last strip of
	      // phaseFrame.
	      if (++animFrame > cardFrames.length - 1) {
	        animFrame = ((byte)(cardFrames.length - 1));
	      }
	      if (animFrame == cardFrames.length - 1)
	      {
	        for (int i = 0; i < units.length; i++) {
	          if (i != selectedIndex) {
	            Painter.draw(11, 63, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, units[i] * 45, 0, 45, 59, (byte)4, (byte)0, 100);
	          }
	        }
	        // A part card (unit 5) waits 21 frames, any other reward 41, before the reward is
	        // applied.
	        if (++phaseTick > (units[selectedIndex] == 5 ? 20 : 40))
	        {
	          lastReward = units[selectedIndex];
	          // false means an insurance card adds nothing from this round.
	          applyItem(units[selectedIndex], false);
	          phase = 9;
	          phaseTick = 0;
	          // The reward is saved right away. Ordinary rewards return to play with protection 20,
	          // while bonus units 5 to 7 go to the bonus panel.
	          SaveStore.save(0);
	          if ((units[selectedIndex] != 5) && (units[selectedIndex] != 6) && (units[selectedIndex] != 7))
	          {
	            changeState((byte)7, 0);
	            GameEngine.players[GameEngine.playerIndex].setProtection(20);
	          }
	          else
	          {
	            Painter.loadGroup(11);
	            changeState((byte)21, 0);
	          }
	        }
	      }
	      Painter.draw(11, 63, ViewBounds.x + (unitCount == 2 ? twoCardX[selectedIndex] : threeCardX[selectedIndex]), ViewBounds.y+160, units[selectedIndex] * 45, 0, 45, 59, (byte)4, (byte)0, 100);
	      Painter.draw("获得:", ViewBounds.x+48, ViewBounds.y+160+42, (byte)0, 12800525, 100);
	      Painter.draw(itemNames[units[selectedIndex]], ViewBounds.x+83, ViewBounds.y+160+42, (byte)0, 485600, 100);
	      for (int i = 0; i < unitCount; i++) {
	        if (i == selectedIndex) {
	        	Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[phaseFrame], (byte)4, (byte)0, 45);
	        } else {
	        	Painter.draw(4, 35, ViewBounds.x + (unitCount == 2 ? twoCardX[i] : threeCardX[i]), ViewBounds.y+160, cardFrames[animFrame], (byte)4, (byte)0, 45);
	        }
	      }
	    }
	  }
	 
	 /**
	  * Applies reward index 0 to 7 (see itemNames). Index 2 adds insurance only when withInsurance
	  * is true; the card round passes false, so it has no effect there. Unknown indexes do
	  * nothing.
	  */
	 public static void applyItem(int index, boolean withInsurance)
	  {
	    switch (index)
	    {
	    case 0: 
	      // Index 0 calls increaseFirePower twice and index 1 four times, matching the +2 and +4
	      // names.
	      GameEngine.players[GameEngine.playerIndex].increaseFirePower();
	      GameEngine.players[GameEngine.playerIndex].increaseFirePower();
	      break;
	    case 1: 
	      GameEngine.players[GameEngine.playerIndex].increaseFirePower();
	      GameEngine.players[GameEngine.playerIndex].increaseFirePower();
	      GameEngine.players[GameEngine.playerIndex].increaseFirePower();
	      GameEngine.players[GameEngine.playerIndex].increaseFirePower();
	      break;
	    case 2: 
	      if (withInsurance) {
	        ItemShop.addInsurance(1);
	      }
	      break;
	    case 3: 
	      // Energy is set straight to PlayerStats.FULL_ENERGY, not added to.
	      PlayerStats.energy = PlayerStats.FULL_ENERGY;
	      break;
	    case 4: 
	      PlayerStats.score += 2000;
	      break;
	    case 5: 
	      unlockFlags[0] = 1;
	      break;
	    case 6: 
	      unlockFlags[1] = 1;
	      break;
	    case 7: 
	      unlockFlags[2] = 1;
	      break;
	    default:
	      break;
	    }
	  }
	  
	 private static void drawLoading(int x, int y)
	  {
	    String str = "初始加载中";
	    // stateTime % 8 / 2 gives 0 to 3 dots, each count held for two frames; this method
	    // advances stateTime itself.
	    int i = stateTime % 8 / 2;
	    for (int j = 1; j <= i; j++) {
	      str = str.concat(".");
	    }
	    Painter.draw(str, x + 240 - 120, y + 320, (byte)2, 16777215, 7000);
	    stateTime += 1;
	  }
	  
	  /**
	   * Arrow keys and their numeric-pad twins are folded onto one set of codes first, so every
	   * handler below only tests -1 to -4. For example, key 104 and -4 both become -4.
	   */
	  public final void keyPressed(int keyCode)
	  {
	    // map the directional keys to the codes used by the game
	    switch (keyCode)
	    {
	    case -4: 
	    case 104: 
	      keyCode = -4;
	      break;
	    case -3: 
	    case 102: 
	      keyCode = -3;
	      break;
	    case -2: 
	    case 98: 
	      keyCode = -2;
	      break;
	    case -1: 
	    case 116: 
	      keyCode = -1;
	      break;
	    default:
	      break;
	    }
	    if (drawState == 9)
	    {
	      // Only keys -7 and -11 leave the pause: drawState returns to savedState and the current
	      // track restarts; every other key is dropped.
	      if ((keyCode == -7) || (keyCode == -11))
	      {
	        drawState = savedState;
	        InputController.play(InputController.currentTrack, InputController.currentLoop);
	        keyDown = false;
	      }
	      return;
	    }

	    // an open overlay takes every key
	    if (overlayMode != 0)
	    {
	      switch (overlayMode)
	      {
	        case 1:
	          // Keys only matter while the box waits centred at step 3; step 4 starts its slide
	          // out.
	          if (messageStep == 3) {
	            messageStep = 4;
	          }
	          break;
	        case 2:
	        	switch (keyCode)
	            {
	              // Only -5 and 103 advance the dialog, and the work happens in the next paint.
	              case -5: 
	              case 103: 
	                advanceRequested = true;
	                break;
	              default:
	                break;
	            }
	          break;
	        case 4:
	          switch (keyCode)
	          {
	          case -7: 
	            // A cancel is only allowed on cancelable menus and leaves menuCursor at -1 so the
	            // caller can tell it from a choice.
	            if (menuCancelable)
	            {
	              overlayMode = 0;
	              menuCursor = -1;
	            }
	            break;
	          case -6: 
	          // Confirm closes the menu with menuCursor still on the chosen row.
	          case -5: 
	            overlayMode = 0;
	            break;
	          // Up and down stop at the ends instead of wrapping.
	          case -2: 
	            menuCursor = Math.min(menuCursor + 1, menuItems.length - 1);
	            break;
	          case -1: 
	            menuCursor = Math.max(menuCursor - 1, 0);
	            break;
	          default:
	            break;
	          }
	          break;
				case 7:
					// keyHandled ends as 0 after one of the four gift keys and as 1 after any
					// other key.
					keyHandled = 0;
					switch (keyCode) {
					case 106:
						// Each gift key only completes the banner of its own type, and only while
						// it waits in phase 2.
						if ((giftPhase == 2) && (giftType == 0)) {
							giftPhase = 3;
							PlayerStats.superFighterCalled = 1;
						}
						break;
					case 109:
						if ((giftPhase == 2) && (giftType == 3)) {
							giftPhase = 3;
						}
						break;
					case 114:
						if ((giftPhase == 2) && (giftType == 1)) {
							giftPhase = 3;
						}
						break;
					case 117:
						if ((giftPhase == 2) && (giftType == 2)) {
							giftPhase = 3;
							PlayerStats.wingmanCalled = true;
						}
						break;
					default:
						keyHandled = 1;
						// Shop item banners (types 108 to 113) accept any other key and buy item
						// giftType - 108.
						if ((giftPhase == 2) && (giftType == 108)) {
							ItemShop.purchase(0);
							usedGift = true;
							giftPhase = 3;
						}
						else if ((giftPhase == 2) && (giftType == 109)) {
							ItemShop.purchase(1);
							giftPhase = 3;
						}
						else if ((giftPhase == 2) && (giftType == 110)) {
							ItemShop.purchase(2);
							giftPhase = 3;
						}
						else if ((giftPhase == 2) && (giftType == 111)) {
							// Item 3 is refused once insurance is above 89, with one message at
							// exactly 99 and another below it; the banner still leaves.
							if (PlayerStats.insurance > 89) {
								showMessages(new String[] { PlayerStats.insurance == 99 ? "保险已达到上限！": "保险已接近上限！"});
							} else {
								ItemShop.purchase(3);
							}
							giftPhase = 3;
						}
						else if ((giftPhase == 2) && (giftType == 112)) {
							ItemShop.purchase(4);
							giftPhase = 3;
						}
						else if ((giftPhase == 2) && (giftType == 113)) {
							ItemShop.purchase(5);
							giftPhase = 3;
						}
						break;
					}
					break;
				default:
					break;
			}
	      return;
	    }
	    
	    // With InputState.enabled false, keys are ignored in every state.
	    if (!InputState.enabled) {
	      return;
	    }
	    // keyDown stays set until keyReleased or the next changeState.
	    if ((keyCode == -5) || (keyCode == -6)) {
	      keyDown = true;
	    }
	    switch (drawState)
	    {
	    case -2:
	      switch (keyCode) {
	      // -7 turns music off, clears the saved track and loop, stops playback, then loads image
	      // 23 and hands over to GameEngine.switchState.
	      case -7: 
	        InputController.muted = 1;
	        saveX = 0;
	        InputController.currentTrack = 0;
	        InputController.currentLoop = -1;
	        saveY = -1;
	        InputController.stop();
	        Painter.loadImages(1, new String[] { "23" });
	        GameEngine.switchState((byte)7, (byte)0);
	        break;
	      case -6: 
	      // Confirm turns music on at volume 60 with track 0 and loop -1 before the same
	      // hand-over.
	      case -5: 
	        InputController.volume = 60;
	        InputController.muted = 0;
	        InputController.play(0, -1);
	        Painter.loadImages(1, new String[] { "23" });
	        GameEngine.switchState((byte)7, (byte)0);
	        break;
	      default:
	        break;
	      }
	      break;
	    case 0:
		      switch (keyCode)
		      {
		      case -5: 
		      case 103: 
		        GameEngine.switchState((byte)8, (byte)18);
		        break;
		      default:
		        break;
		      }
	    	break;
	    case 2:
	    	handleShopKey(keyCode);
	    	break;
	    case 3:
		      // Keys are ignored until drawStageSelectTitle has slid the menu down to 0.
		      if (scrollY >= 0)
		      {
		        switch (keyCode)
		        {
		        // The back key also puts scrollY back at -200 so the slide replays next time.
		        case -7: 
		          GameEngine.switchState((byte)15, (byte)7);
		          menuIndex = 0;
		          scrollY = -200;
		          break;
		        case -6: 
		        case -5: 
		        case 103: 
		          scrollY = -200;
		          switch (menuIndex)
		          {
		          case 0:
		        	// Entry 0 is refused on rank 0.
		        	this.keyHandled = 0;
			        if (GameEngine.rank == 0)
			        {
			          showMessages(new String[] { "此功能未开启" });
			          break;
			        }
			        changeState((byte)23, 0);
			        break;
		          case 1:
			        changeState((byte)7, 0);
			        break;
		          case 2:
		        	// pendingAction 1 makes the sound prompt return here, and the current track
		        	// and loop are kept so turning sound on resumes them.
		        	pendingAction = 1;
			        saveX = InputController.currentTrack;
			        saveY = InputController.currentLoop;
			        changeState((byte)4, 0);
			        break;
		          case 3:
		        	// subIndex 1 makes the help page's back key return to this menu instead of the
		        	// title.
		        	subIndex = 1;
				    resetSprites();
				    newGame = true;
				    flashFrame = 0;
				    flashFrame2 = 0;
				    Painter.loadImages(2, new String[] { "6", "12", "19" });
				    changeState((byte)5, 0);
		        	break;
		          case 4:
		        	changeState((byte)29, 0);
		        	break;
		          default:
		            break;
		          }
		          menuIndex = 0;
		          break;
		        case -2: 
		        case 98: 
		          // The five entries 0 to 4 wrap at both ends.
		          if (menuIndex < 4) {
		            menuIndex += 1;
		          } else {
		            menuIndex = 0;
		          }
		          break;
		        case -1: 
		        case 116: 
		          if (menuIndex > 0) {
		            menuIndex -= 1;
		          } else {
		            menuIndex = 4;
		          }
		          break;
		        default:
		          break;
		        }
		      }
		      break;
	    case 4:
		      switch (keyCode)
		      {
		      case -7: 
		        // Sound off: stop playback, then return as pendingAction says.
		        InputController.volume = 0;
		        resetSprites();
		        InputController.muted = 1;
		        InputController.volume = 0;
		        InputController.stop();
		        if (pendingAction == 0) {
		          changeState((byte)18, 0);
		        } else {
		          changeState((byte)3, 0);
		        }
		        break;
		      case -6: 
		      case -5: 
		    	resetSprites();
				InputController.volume = 60;
				wasInBackground = true;
		        InputController.muted = 0;
		        // The saved track resumes first; coming from the title, track 0 then replaces it.
		        InputController.play(saveX, saveY);
		        if (pendingAction == 0) {
		          InputController.play(0, -1);
		          changeState((byte)18, 0);
		        } else {
		          changeState((byte)3, 0);
		        }
		        break;
		      default:
		        break;
		      }
	    	break;
	    case 5:
	    case 6:
		      switch (keyCode)
		      {
		      case -7: 
		        // subIndex 0 means the page was opened from the title, so back goes there;
		        // otherwise it returns to the in-game menu.
		        if (subIndex == 0)
		        {
		          resetSprites();
		          flashFrame = 0;
		          flashFrame2 = 0;
		          changeState((byte)18, 0);
		        }
		        else
		        {
		          changeState((byte)3, 0);
		        }
		        break;
		      case -4: 
		      case 104: 
		    	  // Page changes stop at the first and last page.
		    	  if (TextPainter.page < TextPainter.pageCount - 1) {
			        	TextPainter.page++;
			      }
		    	  break;
		      case -3: 
		      case 102: 
		        if (TextPainter.page > 0) {
		        	TextPainter.page--;
		        }
		        break;
		      default:
		        break;
		      }
	    	break;
	    case 7:
    		// During gameplay the raw key code is passed straight to the player's key
    		// handler. These are the same codes the gift banners assign (109, 114, 117).
    		GameEngine.players[GameEngine.playerIndex].pressKey(keyCode);
    		break;
	    case 8:
	    	break;
	    case 12:
	    	break;
	    case 18:
	      // Keys count only while animState is 4, after the rows have slid in.
	      if (animState == 4)
	      {
	        switch (keyCode)
	        {
	        case -6: 
	        case -5: 
	        case 103: 
	          // Row 1 needs a save in slot 0; without one a message is shown and the menu stays.
	          if ((menuIndex == 1) && (!SaveStore.load(0)))
	          {
	        	  showMessages(new String[] { "没有存档" });
	            break;
	          }
	          // animState 5 slides the rows out, and drawTitleMenu runs the chosen row's action
	          // when the slide ends.
	          animState = 5;
	          break;
	        case -4: 
	        case -2: 
	        case 98: 
	        case 104: 
	          // All eight rows wrap at both ends.
	          if (menuIndex < order.length - 1) {
	            menuIndex += 1;
	          } else {
	            menuIndex = 0;
	          }
	          break;
	        case -3: 
	        case -1: 
	        case 102: 
	        case 116: 
	          if (menuIndex > 0) {
	            menuIndex -= 1;
	          } else {
	            menuIndex = ((short)(order.length - 1));
	          }
	          break;
	        default:
	          break;
	        }
	      }
	      break;
	    case 20:
	      // Cards can be chosen only in phase 6, after the shuffle animation.
	      if (phase == 6) {
	        switch (keyCode)
	        {
	        case -6: 
	        case -5: 
	        case 103: 
	          phase = 7;
	          // In a rank 0 round with the super fighter not owned and part 0 not collected, the
	          // part 5 card is swapped under the chosen card, so that round always gives part 5.
	          if ((GameEngine.rank == 0) && (unlockFlags[0] == 0) && (ItemShop.locked[0] != 0)) {
	            for (int i = 0; i < units.length; i++) {
	              if (units[i] == 5)
	              {
	                byte card = units[selectedIndex];
	                units[selectedIndex] = units[i];
	                units[i] = card;
	                return;
	              }
	            }
	          }
	          break;
	        case -4: 
	        case 104: 
	          // The selection wraps across the unitCount cards.
	          if (++selectedIndex > unitCount - 1) {
	            selectedIndex = 0;
	          }
	          break;
	        case -3: 
	        case 102: 
	          if (--selectedIndex < 0) {
	            selectedIndex = ((byte)(unitCount - 1));
	          }
	          break;
	        default:
	          break;
	        }
	      }
	      break;
	    case 21:
	    	handleBonusKey(keyCode);
	    	break;
	    case 22:
		      switch (keyCode)
		      {
		      case -7: 
		        menuIndex = 0;
		        quitPending = true;
		        // menuIndex was just set to 0, so planeIndex becomes 0.
		        GameEngine.planeIndex = (byte)menuIndex;
		        Painter.releaseGroup(10);
		        GameEngine.switchState((byte)3, (byte)2);
		        resetSprites();
		        gaugeFull = false;
		        PlayerStats.firstPlaneBoost = 0;
		        PlayerStats.secondPlaneBoost = 0;
		        PlayerStats.thirdPlaneBoost = 0;
		        PlayerStats.firstPlaneSprite.frame = 0;
		        PlayerStats.firstPlaneSprite.loopsPlayed = 0;
		        PlayerStats.secondPlaneSprite.frame = 0;
		        PlayerStats.secondPlaneSprite.loopsPlayed = 0;
		        PlayerStats.thirdPlaneSprite.frame = 0;
		        PlayerStats.thirdPlaneSprite.loopsPlayed = 0;
		        PlayerStats.boostTimer = 0;
		        PlayerStats.energy = 0;
		        slideIndex = 0;
		        slideTimer = 0;
		        slideStep = 9;
		        slideDirection = 0;
		        break;
		      case -6: 
		      case -5: 
		      case 103: 
		        // Without item 6, a player who is not on a new game is offered that purchase
		        // instead of starting, and pendingPurchase is set.
		        if ((ItemShop.locked[6] != 0) && (!newGame))
		        {
		          ItemShop.purchase(6);
		          pendingPurchase = 1;
		          break;
		        }
		        GameEngine.prepareStage();
		        // A new game without the super fighter goes to the bonus panel first; otherwise
		        // newGame is cleared and the stage starts.
		        if (newGame && ItemShop.locked[0] != 0) {
		          Painter.releaseGroup(10);
		          Painter.loadGroup(11);
		          System.out.println("bbbbbbbbbbbbbb");
		          GameEngine.switchState((byte)-1, (byte)21);
		          resetSprites();
		        } else {
		          newGame = false;
		          System.out.println("bbbbbbbbbbbbbbaaaaaaaaaaaaaaaaaaaaaaaaaa");
		          // drawStageMap keeps menuIndex equal to GameEngine.rank, so this assignment
		          // leaves the rank as it was.
		          GameEngine.rank = ((byte)menuIndex);
		          GameEngine.restored = false;
		          GameEngine.switchState((byte)2, (byte)7);
		        }
		        menuIndex = 0;
		        break;
		      case -4: 
		      case -3: 
		        break;
		      default:
		        break;
		      }
	    	break;
	    case 23:
	    	 // Keys count only after drawStageIntro has settled scrollY at -35.
	    	 if (scrollY >= -35)
		        {
		          switch (keyCode)
		          {
		          case -7: 
		            detailShown = false;
		            GameEngine.switchState((byte)15, (byte)7);
		            scrollY = -200;
		            menuIndex = 0;
		            break;
		          case -6: 
		          case -5: 
		          case 103: 
		            // Items 0, 1, 2, 4 and 5 can be bought once; a bought item gives a message
		            // instead of a purchase.
		            if ((menuIndex == 0) && (ItemShop.locked[0] == 0))
		            {
		              showMessages(new String[] { "已购买超级战机" });
		              break;
		            }
		            if ((menuIndex == 1) && (ItemShop.locked[1] == 0))
		            {
		              showMessages(new String[] { "已购买僚机" });
		              break;
		            }
		            if ((menuIndex == 2) && (ItemShop.locked[2] == 0))
		            {
		              showMessages(new String[] { "已购买超级护甲" });
		              break;
		            }
		            if ((menuIndex == 4) && (ItemShop.locked[4] == 0))
		            {
		              showMessages(new String[] { "已购买无尽能量" });
		              break;
		            }
		            if ((menuIndex == 5) && (ItemShop.locked[5] == 0))
		            {
		              showMessages(new String[] { "已购买终极火力" });
		              break;
		            }
		            instance.keyHandled = 0;
		            // Item 3 can be bought repeatedly until insurance goes above 89.
		            if ((menuIndex == 3) && (PlayerStats.insurance > 89)) {
		              showMessages(new String[] { PlayerStats.insurance == 99 ? "保险已达到上限！" : "保险已接近上限！"});
		              break;
		            }
			        ItemShop.purchase(menuIndex);
			        scrollY = -200;
			        menuIndex = 0;
			        break;
		          case -2: 
		          case 98: 
		            // The six entries 0 to 5 wrap at both ends.
		            if (menuIndex < 5) {
		              menuIndex += 1;
		            } else {
		              menuIndex = 0;
		            }
		            break;
		          case -1: 
		          case 116: 
		            if (menuIndex > 0) {
		              menuIndex -= 1;
		            } else {
		              menuIndex = 5;
		            }
		            break;
		          default:
		            break;
		          }
		        }
		        break;
	    case 24:
	    	break;
	    case 25:
		      switch (keyCode)
		      {
		      case -7: 
		        changeState((byte)18, 0);
		        break;
		      case -6: 
		      case -5: 
		        // Confirm quits through GMIDlet.quit; back returns to the title.
		        GMIDlet.quit();
		        break;
		      default:
		        break;
		      }
	    	break;
	    case 27:
	    	break;
	    case 28:
		      switch (keyCode)
		      {
		      case -7: 
		    	  // -7 shows loading state 1 and asks the engine to return to the title (18).
		    	  changeState((byte)1, 0);
		    	  GameEngine.switchState((byte)5, (byte)18);
		        break;
		      case -6: 
		        GMIDlet.instance.openGame(stageIndex);
		        break;
		      // Left and right change the entry and restart the auto-advance timer.
		      case -4: 
		        infoTimer = 0;
		    	stageIndex = stageIndex == stageNames.length - 1 ? 0 : stageIndex + 1;
		        break;
		      case -3: 
		    	infoTimer = 0;
			    stageIndex = stageIndex == 0 ? stageNames.length - 1 : stageIndex - 1;
				break;
		      default:
		        break;
		      }
	      break;
	    case 29:
		      switch (keyCode)
		      {
		      case -7: 
		        changeState((byte)3, 0);
		        break;
		      case -6: 
		        // Confirm goes back to the main menu and replaces the record and item queues with
		        // empty vectors.
		        GameEngine.switchState((byte)3, (byte)18);
		        RecordList.records = new Vector();
			    ItemQueue.queue = new Vector();
			    ItemQueue.pending = new Vector();
			    PendingQueue.queue = new Vector();
		        break;
		      default:
		        break;
		      }
	    	break;
	    case 30:
		      switch (keyCode)
		      {
		      case -7: 
		        changeState((byte)18, 0);
		        break;
		      case -6: 
		        // Without item 6 the restart only resets rank and stage flags and goes to the map;
		        // otherwise it clears everything as a new game does.
		        if (ItemShop.locked[6] != 0) {
			      createPlayerSprite();
			      GameEngine.switchState((byte)13, (byte)22);
			      GameEngine.rank = 0;
				  purchased = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			      break;
			    }
		    	GameEngine.stageProgress = 0;
			    fromSave = false;
			    newGame = true;
			    quitPending = false;
			    GameEngine.switchState((byte)9, (byte)2);
			    resetSprites();
			    slideIndex = 0;
			    slideTimer = 0;
			    slideStep = 9;
			    slideDirection = 0;
			    useLastSave = false;
			    PlayerStats.bonusCount = 0;
			    PlayerStats.superFireReady = false;
			    PlayerStats.wingmanCalled = false;
			    purchased = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			    unlockFlags = new byte[] { 0, 0, 0 };
			    GameEngine.rank = 0;
			    menuIndex = 0;
			    GameEngine.planeIndex = 0;
		    	break;
		      default:
		        break;
		      }
	      break;
	    case 99:
	    	shop.handleKey(keyCode);
	    	break;
	    default:
	    	break;
	    }
	  }
	  
	  public final void keyReleased(int keyCode)
	  {
	    // Any release clears keyDown; only gameplay also forwards the release to the player.
	    keyDown = false;
	    switch (drawState)
	    {
	      case 7: 
	        GameEngine.players[GameEngine.playerIndex].releaseKey(keyCode);
	        break;
	      default:
	        break;
	    }
	  }
	  
	  public static void changeState(byte state, int mode)
	  {
		   // Entering the title menu reloads slot 0 each time; with a save, rows 0 and 1 swap
		   // labels and hasSave tells drawTitleMenu which start path to take.
		   if (state == 18) {
			      if (SaveStore.load(0))
			      {
			        order = new byte[] { 1, 0, 2, 3, 4, 5, 6, 7 };
			        hasSave = true;
			      }
			      else
			      {
			        order = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
			        hasSave = false;
			      }
			    }
	    stateTime = 0;
	    // Leaving the loading screen does not overwrite preDrawState, so it keeps the state from
	    // before the load.
	    if (drawState != 1) {
	      preDrawState = drawState;
	    }
	    transitionMode = ((byte)mode);
	    // Mode 0 switches at once; mode 1 switches and reverses the fade over the new screen; mode
	    // 2 keeps the old screen under the fade and switches when it ends. Other modes change
	    // nothing.
	    switch (transitionMode)
	    {
	      case 0: 
	        drawState = state;
	        fading = false;
	        break;
	      case 1:
	        drawState = state;
	        // falls through: the fade also runs after the immediate switch
	      case 2:
	        newDrawState = state;
	        fadeIndex = 0;
	        fading = true;
	        break;
	      default:
	        break;
	    }
	    // Clearing keyDown here keeps a key held during a switch from counting on the new screen.
	    keyDown = false;
	  }
	  
	  private void drawMusicPrompt()
	  {
	    // The view is reset to the origin so the prompt's fixed coordinates land on screen.
	    GameEngine.resetView(0, 0);
	    Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
	    Painter.draw("是否开启音乐", 120, 130, (byte)4, 16777215, 0);
	    Painter.draw("(关闭音乐可使得游戏", 120, 160, (byte)4, 16777215, 0);
	    Painter.draw("更加流畅)", 120, 190, (byte)4, 16777215, 0);
	    drawSoftKeys("开启", "关闭", 0);
	  }
	  
	  public static void showNotice(int value)
	  {
	    // Each call restarts the notice; value 0 selects the insurance text and any other value
	    // the energy text.
	    noticeTimer = 1;
	    noticeValue = ((short)value);
	  }
	  
	  public static void drawNotice()
	  {
	    if (noticeTimer >= 1)
	    {
	      // The box shows for timer values 2 to 23, twenty-two calls, then the timer is cleared;
	      // drawing happens only on calls from outside this class.
	      noticeTimer = ((byte)(noticeTimer + 1));
	      if (noticeTimer < 24)
	      {
	    	  Painter.draw(ViewBounds.x, ViewBounds.y+160+30, 238, 67, true, (byte)2, 8512511, 8000);
	    	  Painter.draw(ViewBounds.x+1, ViewBounds.y+160-1+30, 236, 64, true, (byte)2, 3644, 8000);
	    	  Painter.draw(noticeValue == 0 ? "保险数量不足！" : "能量未满！", ViewBounds.x+120, ViewBounds.y+160, (byte)4, 11429887, 8000);
	      }
	      else
	      {
	        noticeTimer = 0;
	      }
	    }
	  }
	  
	  public final void resetSprites()
	  {
	    // Zeroing the gauges makes the stat bars grow again from empty.
	    for (int i = 0; i < gaugeValues.length; i++) {
	      gaugeValues[i] = 0;
	    }
	    // The four icons are created once; later calls only rewind their frames.
	    if (sprites[0] == null)
	    {
	      sprites[0] = new Sprite((short)46);
	      sprites[0].x = 170;
	      sprites[0].y = 48;
	      sprites[0].loops = 3;sprites[0].loopsPlayed = 3;
	      sprites[0].anchor = 3;
	      sprites[0].visible = true;
	      
	      sprites[1] = new Sprite((short)47);
	      sprites[1].x = 170;
	      sprites[1].y = 93;
	      sprites[1].loops = 3;sprites[1].loopsPlayed = 3;
	      sprites[1].anchor = 3;
	      sprites[1].visible = true;
	      
	      sprites[2] = new Sprite((short)48);
	      sprites[2].x = 170;
	      sprites[2].y = 138;
	      sprites[2].loops = 3;sprites[2].loopsPlayed = 3;
	      sprites[2].anchor = 3;
	      sprites[2].visible = true;
	      
	      sprites[3] = new Sprite((short)45);
	      sprites[3].x = 157;
	      sprites[3].y = 227;
	      // The fourth icon uses -1 for loops, the other three use 3.
	      sprites[3].loops = -1;sprites[3].loopsPlayed = -1;
	      sprites[3].anchor = 3;
	      sprites[3].visible = true;
	    }
	    sprites[0].frame = 0;
	    sprites[1].frame = 0;
	    sprites[2].frame = 0;
	    sprites[3].frame = 0;
	  }
	  
	  private void drawShop(int z)
	  {
	    // inShop stays set after this screen; handleBonusKey reads it to choose its exit.
	    inShop = true;
	    Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 132116, 0);
	    // headerOffsets, previewOffsets and panelOffsets are indexed by slideIndex, so the header
	    // drops in from -36, the preview from the left and the panels from the right, each
	    // reaching 0 at index 9.
	    int[] headerOffsets = { -36, -36, -27, -27, -18, -18, -9, -9, 0, 0 };
	    Painter.draw(2, 5, ViewBounds.x, ViewBounds.y + 1 + headerOffsets[slideIndex], (byte)0, (byte)0, 0);
	    Painter.draw(2, 20, ViewBounds.x + 6, ViewBounds.y + 7 + headerOffsets[slideIndex], (byte)0, (byte)0, 0);
	    int[] previewOffsets = { -200, -200, -110, -110, -70, -70, -30, -30, 0, 0 };
	    int[] panelOffsets = { 300, 300, 60, 60, 40, 40, 20, 20, 0, 0 };
	    for (int i = 0; i < 3; i++){
	      // Gauges grow 3 per frame and may overshoot by up to 2 for one frame: 39 becomes 42,
	      // then 40 on the next frame.
	      if (gaugeValues[i] >= gaugeMax[GameEngine.planeIndex][i]) {
	        gaugeValues[i] = gaugeMax[GameEngine.planeIndex][i];
	      } else {
	        gaugeValues[i] += 3;
	      }
	      int j = panelOffsets[slideIndex];
	      int m;
	      // Lit segments while growing: 31 gives 31 / 25 + 1 = 2 lit and 2 unlit. Multiples of 25
	      // and values of 100 or more use gaugeMax / 25 instead, so 100 lights all four.
	      if (((gaugeValues[i] % 25) != 0) && (gaugeValues[i] < 100))
	      {
	        m = gaugeValues[i] / 25 + 1;
	        for (int k = 0; k < m; k++){
	        	Painter.draw(2, 10, j + ViewBounds.x + 168 + k * 14, 0 + ViewBounds.y + 62 + i * 48, barRects[0], (byte)2, (byte)0, 102);
	        }
	        for (int k = m; k < 4; k++){
	        	Painter.draw(2, 10, j + ViewBounds.x + 168 + k * 14, 0 + ViewBounds.y + 62 + i * 48, barRects[1], (byte)2, (byte)0, 102);
	        }
	      }
	      else
	      {
	        m = gaugeMax[GameEngine.planeIndex][i] / 25;
	        for (int k = 0; k < m; k++){
	        	Painter.draw(2, 10, j + ViewBounds.x + 168 + k * 14, 0 + ViewBounds.y + 62 + i * 48, barRects[0], (byte)2, (byte)0, 102);
	        }
	        for (int k = m; k < 4; k++){
	        	Painter.draw(2, 10, j + ViewBounds.x + 168 + k * 14, 0 + ViewBounds.y + 62 + i * 48, barRects[1], (byte)2, (byte)0, 102);
	        }
	      }
	    }
	    // The wobble moves one pixel every second frame between -3 and 3.
	    if (stateFrame % 2 == 0)
	    {
	      if (bobDirection == 0)
	      {
	        if (++bobOffset >= 3) {
	          bobDirection = 1;
	        }
	      }
	      else if ((bobDirection == 1) && (--bobOffset <= -3))
	      {
	        bobDirection = 0;
	      }
	    }
	    if (sprites != null) {
	      for (int i = 0; i < sprites.length; i++) {
	        if (i == 3)
	        {
	          // The fourth icon is updated only when the carousel rests at step 0 or 9.
	          if ((slideStep == 0) || (slideStep == 9))
	          {
	            // Its x and its base y depend on which plane is selected, and it slides in with
	            // the panels.
	            sprites[i].x = ((menuIndex != 0) && (menuIndex != 2) ? 162 : 157) + panelOffsets[slideIndex];
	            sprites[i].y = (menuIndex == 0 ? 227 + bobOffset : 215 + bobOffset);
	            sprites[i].update();
	            sprites[i].setPose(2);
	          }
	        }
	        else
	        {
	          sprites[i].x = 170 + panelOffsets[slideIndex];
	          sprites[i].update();
	          sprites[i].setPose(2);
	        }
	      }
	    }
	    // incomingOffsets runs from 240 down to 0 and outgoingOffsets from 0 to -240 over the same
	    // ten steps.
	    int[] incomingOffsets = { 240, 240, 170, 170, 100, 100, 50, 50, 0, 0 };
	    int[] outgoingOffsets = { 0, 0, -50, -50, -100, -100, -170, -170, -240, -240 };
	    // During a carousel move the incoming plane slides by incomingOffsets and, once the panel is
	    // in, the outgoing one by outgoingOffsets. slideDirection picks which neighbour is shown.
	    if (menuIndex == 2) {
	      if (slideDirection == 2)
	      {
	        Painter.draw(2, 18, ViewBounds.x+24 + panelOffsets[slideIndex] + incomingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        // The outgoing neighbour is drawn only once the entry slide is complete.
	        if (slideIndex >= panelOffsets.length - 1) {
	          Painter.draw(2, 32, ViewBounds.x+24 + panelOffsets[slideIndex] + outgoingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        }
	      }
	      else
	      {
	        Painter.draw(2, 32, ViewBounds.x+24 + panelOffsets[slideIndex] + incomingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        if (slideIndex >= panelOffsets.length - 1) {
	          Painter.draw(2, 1, ViewBounds.x+24 + panelOffsets[slideIndex] + outgoingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        }
	      }
	    } else if (menuIndex == 1) {
	      if (slideDirection == 2)
	      {
	        Painter.draw(2, 1, ViewBounds.x+24 + panelOffsets[slideIndex] + incomingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        if (slideIndex >= panelOffsets.length - 1) {
	          Painter.draw(2, 18, ViewBounds.x+24 + panelOffsets[slideIndex] + outgoingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        }
	      }
	      else
	      {
	        Painter.draw(2, 18, ViewBounds.x+24 + panelOffsets[slideIndex] + incomingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        if (slideIndex >= panelOffsets.length - 1) {
	          Painter.draw(2, 32, ViewBounds.x+24 + panelOffsets[slideIndex] + outgoingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        }
	      }
	    } else if (menuIndex == 0) {
	      if (slideDirection == 2)
	      {
	        Painter.draw(2, 32, ViewBounds.x+24 + panelOffsets[slideIndex] + incomingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        if (slideIndex >= panelOffsets.length - 1) {
	          Painter.draw(2, 1, ViewBounds.x+24 + panelOffsets[slideIndex] + outgoingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        }
	      }
	      else
	      {
	        Painter.draw(2, 1, ViewBounds.x+24 + panelOffsets[slideIndex] + incomingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        if (slideIndex >= panelOffsets.length - 1) {
	          Painter.draw(2, 18, ViewBounds.x+24 + panelOffsets[slideIndex] + outgoingOffsets[slideStep], ViewBounds.y+180 + bobOffset, (byte)0, (byte)0, 3);
	        }
	      }
	    }
	    Painter.draw(2, 7, ViewBounds.x+120, ViewBounds.y+292, (byte)3, (byte)0, 0);
	    Painter.draw(2, menuIndex == 0 ? 23 : 24, ViewBounds.x+120, ViewBounds.y+292, (byte)3, (byte)0, 1);
	    // The side arrows show only once the third gauge is full.
	    if (gaugeValues[2] >= gaugeMax[GameEngine.planeIndex][2])
	    {
	    	Painter.draw(2, 12, ViewBounds.x+13 - bobOffset, ViewBounds.y+220, stateFrame/2%2*25, 0, 25, 34, (byte)0, (byte)0, 0);
	    	Painter.draw(2, 12, ViewBounds.x+207 + bobOffset, ViewBounds.y+220, stateFrame/2%2*25, 0, 25, 34, (byte)0, (byte)1, 0);
	    }
	    Painter.draw(2, 4, ViewBounds.x, ViewBounds.y+320 - 23, (byte)0, (byte)0, 0);
	    Painter.draw(2, 19, ViewBounds.x+240 - 68, ViewBounds.y+320 - 23, (byte)0, (byte)0, 0);
	    // stage preview is drawn inside its own clip
	    Painter.setClip(ViewBounds.x+11, ViewBounds.y+37, 135, 150, 15);
        // The last argument is true once the entry slide has finished.
        GameEngine.drawPreview(previewOffsets[slideIndex], 0, slideIndex == panelOffsets.length - 1);
        Painter.setClip(ViewBounds.x, ViewBounds.y, 240, 320, 15);
        Painter.draw(2, 27, ViewBounds.x+103 + previewOffsets[slideIndex], ViewBounds.y+46, (byte)0, (byte)0, 25);
		  if (gaugeFull) {
			  Painter.draw(2, 31, ViewBounds.x+110, ViewBounds.y+54, (byte)0, (byte)0, 25);
		  } else {
			  Painter.draw(2, 29, ViewBounds.x+111 + previewOffsets[slideIndex], ViewBounds.y+52, (byte)0, (byte)0, 25);
			  Painter.drawNumber(GameEngine.menuPlanes[menuIndex][0].getCount(), 2, 28, ViewBounds.x+129 + previewOffsets[slideIndex], ViewBounds.y+53, 10, 1, (byte)0, 100);
		  }
		  // Every 40 frames the preview counter rises by 1 up to 6; from the 4 that handleShopKey
		  // sets, two rises and one more check make gaugeFull true.
		  if ((stateFrame % 40 == 0) && (!gaugeFull))
		  {
		      if (GameEngine.menuPlanes[menuIndex][0].getCount() < 6)
		      {
		    	  EffectPlayer.spawn(ViewBounds.x+ 111 - 5, ViewBounds.y+52 - 5, 29, 0, 100); 
		        GameEngine.menuPlanes[menuIndex][0].setCount(GameEngine.menuPlanes[menuIndex][0].getCount() + 1);
		      }
		      else
		      {
		        gaugeFull = true;
		      }
		  }
		  // While full, energy is held at full and the boost flag of the selected plane is set
		  // once.
		  if (gaugeFull)
		  {
		    PlayerStats.energy = PlayerStats.FULL_ENERGY;
		    if (menuIndex == 0)
		    {
		      if (PlayerStats.firstPlaneBoost == 0) {
		        PlayerStats.firstPlaneBoost = 1;
		      }
		    }
		    else if (menuIndex == 1)
		    {
		      if (PlayerStats.secondPlaneBoost == 0) {
		        PlayerStats.secondPlaneBoost = 1;
		      }
		    }
		    else if ((menuIndex == 2) && (PlayerStats.thirdPlaneBoost == 0)) {
		      PlayerStats.thirdPlaneBoost = 1;
		    }
		  }
		  // slideTimer is not reset here, so after the first eleven frames every frame advances
		  // slideIndex and slideStep.
		  if (++slideTimer >= 12)
	    {
	      // Icon frames are rewound while the panels are still sliding, and slideIndex then stays
	      // at 9.
	      if (++slideIndex >= panelOffsets.length) {
	        slideIndex = (panelOffsets.length - 1);
	      } else {
	        sprites[0].frame = 0;
	        sprites[1].frame = 0;
	        sprites[2].frame = 0;
	        sprites[3].frame = 0;
	      }
	      // Direction 1 walks slideStep up to 9 and direction 2 down to 0, one step per frame.
	      if (slideDirection == 1)
	      {
	        if (++slideStep >= incomingOffsets.length) {
	          slideStep = (incomingOffsets.length - 1);
	          return;
	        }
	      }
	      else if ((slideDirection == 2) && (--slideStep <= 0))
	      {
	        slideStep = 0;
	      }
	    }
	  }
	  
	  private void handleShopKey(int keyCode)
	  {
		    // Keys are ignored until all three gauges have reached their maximum.
		    for (int i = 0; i < 3; i++) {
		      if (gaugeValues[i] < gaugeMax[GameEngine.planeIndex][i]) {
		        return;
		      }
		    }
		    switch (keyCode)
		    {
		    case -7: 
		      // Back goes to the title and clears the gauge, boost and preview state so the screen
		      // restarts cleanly.
		      GameEngine.switchState((byte)10, (byte)18);
		      resetSprites();
		      gaugeFull = false;
		      PlayerStats.firstPlaneBoost = 0;
		      PlayerStats.secondPlaneBoost = 0;
		      PlayerStats.thirdPlaneBoost = 0;
		      PlayerStats.firstPlaneSprite.frame = 0;
		      PlayerStats.firstPlaneSprite.loopsPlayed = 0;
		      PlayerStats.secondPlaneSprite.frame = 0;
		      PlayerStats.secondPlaneSprite.loopsPlayed = 0;
		      PlayerStats.thirdPlaneSprite.frame = 0;
		      PlayerStats.thirdPlaneSprite.loopsPlayed = 0;
		      PlayerStats.boostTimer = 0;
		      PlayerStats.energy = 0;
		      GameEngine.menuPlanes[0][0].setCount(4);
		      GameEngine.menuPlanes[1][0].setCount(4);
		      GameEngine.menuPlanes[2][0].setCount(4);
		      menuIndex = 0;
		      GameEngine.planeIndex = 0;
		      return;
		    case -6: 
		    case -5: 
		    case 103: 
		      // Plane 1 needs shop item 6 and plane 2 needs the super fighter (item 0); otherwise
		      // a message is shown.
		      if ((ItemShop.locked[6] != 0) && (menuIndex == 1))
		      {
		        showMessages(new String[] { "需要购买开通关卡才能开启"});
		        return;
		      }
		      if ((menuIndex == 2) && (ItemShop.locked[0] != 0))
		      {
		        showMessages(new String[] { "集齐3个部件后开启"});
		        return;
		      }
		      System.out.println("00000000");
		      // A continuing player goes straight to the stage map; useLastSave picks which
		      // loading mode is passed.
		      if (!newGame) {
		    	  System.out.println("11111111");
		    	  if (useLastSave) {
		    	    System.out.println("22222222");
		    	    GameEngine.switchState((byte)1, (byte)22);
		    	  } else {
		    	    System.out.println("33333333");
		    	    GameEngine.switchState((byte)-1, (byte)22);
		    	  }
		    	  System.out.println("44444444");
		    	  createPlayerSprite();
		    	  System.out.println("66666666");
				  resetSprites();
		      } else { 
		    	  System.out.println("55555555");
		    	  // A new game with the super fighter owned marks stages 0 to the current rank as
		    	  // reached; rank 2 sets the first three flags.
		    	  if (ItemShop.locked[0] == 0) {
		    		  System.out.println("88888888");
					  createPlayerSprite();
					  System.out.println(new StringBuffer().append("engine.gameRank==").append(GameEngine.rank).toString());
					  for (int i = 0; i < purchased.length; i++) {
					    if (i <= GameEngine.rank) {
					      purchased[i] = 1;
					    } else {
					      purchased[i] = 0;
					    }
					  }
					  // The four icon images are released before leaving for the map.
					  Painter.releaseImage(3, 46);
					  Painter.releaseImage(3, 47);
					  Painter.releaseImage(3, 45);
					  Painter.releaseImage(3, 48);
					  GameEngine.switchState((byte)1, (byte)22);
					  PlayerStats.firstPlaneBoost = 0;
					  PlayerStats.secondPlaneBoost = 0;
					  PlayerStats.thirdPlaneBoost = 0;
					  PlayerStats.firstPlaneSprite.frame = 0;
					  PlayerStats.firstPlaneSprite.loopsPlayed = 0;
					  PlayerStats.secondPlaneSprite.frame = 0;
					  PlayerStats.secondPlaneSprite.loopsPlayed = 0;
					  PlayerStats.thirdPlaneSprite.frame = 0;
					  PlayerStats.thirdPlaneSprite.loopsPlayed = 0;
					  PlayerStats.boostTimer = 0;
					  System.out.println(new StringBuffer().append("engine.gameRank111==").append(GameEngine.rank).toString());
					  return;
		    	  }
		    	  System.out.println("7777777777");
		    	  // A new game without the super fighter goes to the bonus panel with preDrawState
		    	  // set to 2.
		    	  preDrawState = 2;
		    	  Painter.loadGroup(11);
		    	  GameEngine.switchState((byte)1, (byte)21);
		    	  resetSprites();
		      }
		      // After either start path the preview counters go back to 4 and the gauge and boost
		      // state is cleared.
		      GameEngine.menuPlanes[0][0].setCount(4);
		      GameEngine.menuPlanes[1][0].setCount(4);
		      GameEngine.menuPlanes[2][0].setCount(4);
		      gaugeFull = false;
		      PlayerStats.firstPlaneBoost = 0;
		      PlayerStats.secondPlaneBoost = 0;
		      PlayerStats.thirdPlaneBoost = 0;
		      PlayerStats.firstPlaneSprite.frame = 0;
		      PlayerStats.firstPlaneSprite.loopsPlayed = 0;
		      PlayerStats.secondPlaneSprite.frame = 0;
		      PlayerStats.secondPlaneSprite.loopsPlayed = 0;
		      PlayerStats.thirdPlaneSprite.frame = 0;
		      PlayerStats.thirdPlaneSprite.loopsPlayed = 0;
		      PlayerStats.boostTimer = 0;
		      PlayerStats.energy = 0;
		      break;
		    case -4: 
		    case -2: 
		    case 98: 
		    case 104: 
		      // Next plane wraps 0, 1, 2; the carousel starts at step 9 with direction 2 and the
		      // gauges refill.
		      if (menuIndex < 2) {
		        menuIndex += 1;
		      } else {
		        menuIndex = 0;
		      }
		      GameEngine.planeIndex = ((byte)menuIndex);
		      GameEngine.menuPlanes[0][0].setCount(4);
		      GameEngine.menuPlanes[1][0].setCount(4);
		      GameEngine.menuPlanes[2][0].setCount(4);
		      resetSprites();
		      gaugeFull = false;
		      PlayerStats.firstPlaneBoost = 0;
		      PlayerStats.secondPlaneBoost = 0;
		      PlayerStats.thirdPlaneBoost = 0;
		      PlayerStats.firstPlaneSprite.frame = 0;
		      PlayerStats.firstPlaneSprite.loopsPlayed = 0;
		      PlayerStats.secondPlaneSprite.frame = 0;
		      PlayerStats.secondPlaneSprite.loopsPlayed = 0;
		      PlayerStats.thirdPlaneSprite.frame = 0;
		      PlayerStats.thirdPlaneSprite.loopsPlayed = 0;
		      PlayerStats.boostTimer = 0;
		      PlayerStats.energy = 0;
		      slideDirection = 2;
		      slideStep = 9;
		      return;
		    case -3: 
		    case -1: 
		    case 102: 
		    case 116: 
		      // Previous plane wraps 2, 1, 0; the carousel starts at step 0 with direction 1.
		      if (menuIndex > 0) {
		        menuIndex -= 1;
		      } else {
		        menuIndex = 2;
		      }
		      GameEngine.planeIndex = ((byte)menuIndex);
		      GameEngine.menuPlanes[0][0].setCount(4);
		      GameEngine.menuPlanes[1][0].setCount(4);
		      GameEngine.menuPlanes[2][0].setCount(4);
		      resetSprites();
		      gaugeFull = false;
		      PlayerStats.firstPlaneBoost = 0;
		      PlayerStats.secondPlaneBoost = 0;
		      PlayerStats.thirdPlaneBoost = 0;
		      PlayerStats.firstPlaneSprite.frame = 0;
		      PlayerStats.firstPlaneSprite.loopsPlayed = 0;
		      PlayerStats.secondPlaneSprite.frame = 0;
		      PlayerStats.secondPlaneSprite.loopsPlayed = 0;
		      PlayerStats.thirdPlaneSprite.frame = 0;
		      PlayerStats.thirdPlaneSprite.loopsPlayed = 0;
		      PlayerStats.boostTimer = 0;
		      PlayerStats.energy = 0;
		      slideDirection = 1;
		      slideStep = 0;
		      return;
		    default:
		      break;
		    }
		  }
	  
	  private void drawBonusPanel(int z)
	  {
	    // Nothing is drawn until the panel background in group 11 is loaded.
	    if (Painter.getImage(11, 61) == null) {
	      return;
	    }
	    Painter.draw(11, 61, ViewBounds.x, ViewBounds.y, (byte)0, (byte)0, 0);
	    // Parts 0, 1 and 2 sit at these points; their source x (m + 5) * 45 is the same strip as
	    // reward cards 5 to 7 in the card sheet.
	    int[][] partPositions = { { 28, 43 }, { 50, 211 }, { 180, 193 } };
	    if (introTimer > 0)
	    {
	      // For the first 24 frames collected parts blink by skipping every third frame.
	      if (stateFrame % 3 != 0) {
	        for (int m = 0; m < unlockFlags.length; m++) {
	          if (unlockFlags[m] == 1) {
	        	  Painter.draw(11, 63, ViewBounds.x+10 + partPositions[m][0], ViewBounds.y+42 + partPositions[m][1], (m+5)* 45, 0, 45, 59, (byte)4, (byte)0, 0);
	          }
	        }
	      }
	      if (--introTimer <= -1) {
	        introTimer = -1;
	      }
	    }
	    else
	    {
	      for (int m = 0; m < unlockFlags.length; m++) {
	        if (unlockFlags[m] == 1) {
	        	Painter.draw(11, 63, ViewBounds.x+10 + partPositions[m][0], ViewBounds.y+42 + partPositions[m][1], (m+5)* 45, 0, 45, 59, (byte)4, (byte)0, 0);
	        }
	      }
	    }
	    // On a new game a prompt box with a blinking strip is drawn over the parts.
	    if (newGame)
	    {
	    	Painter.draw(ViewBounds.x, ViewBounds.y+200-83, 238, 67, true, (byte)4, 8512511, 0);
	    	Painter.draw(ViewBounds.x+1, ViewBounds.y+200-83+1, 236, 64, true, (byte)4, 3644, 0);
	        Painter.draw(11, 68, ViewBounds.x+120, ViewBounds.y+150, (byte)4, (byte)0, 0);
	      blinkFrame = ((byte)(blinkFrame + 1));
	      if (blinkFrame >= 10) {
	        blinkFrame = 0;
	      }
	      if (blinkFrame <= 5)
	      {
	    	  Painter.draw(11, 87, ViewBounds.x+120, ViewBounds.y+285+14, 0, 0, 109, 17, (byte)4, (byte)0, 0);
	      }
	      else
	      {
	    	  Painter.draw(11, 87, ViewBounds.x+120, ViewBounds.y+285+14, 0, 17, 109, 17, (byte)4, (byte)0, 0);
	      }
	    }
	    // The footer image is loaded when first needed.
	    if (Painter.getImage(4, 64) == null) {
	      Painter.loadImages(4, new String[] { "64" });
	    }
	    Painter.draw(4, 64, ViewBounds.x, ViewBounds.y+320 - 23, (byte)0, (byte)0, 0);
	    // The animated button shows only after part 0 is collected and outside a new game.
	    if ((unlockFlags[0] != 0) && (!newGame))
	    {
	    	Painter.draw(11, 62, ViewBounds.x+240 - 73, ViewBounds.y+320 - 28, 0, stateFrame / 3 % 3 * 24, 69, 24, (byte)0, (byte)0, 0);
	    }
	  }
	  
	  private void handleBonusKey(int keyCode)
	  {
		  // Keys are ignored during the intro blink when any part has been collected.
		  for (int i = 0; i < unlockFlags.length; i++) {
			     if ((unlockFlags[i] == 1) && (introTimer > 0)) {
			    	 return;
			     }
		  }
		  switch (keyCode)
		  {
		  case -7: 
			  // Back refuses with a message when the super fighter is owned, and otherwise offers
			  // it for purchase when part 0 is collected and this is not a new game.
			  if (ItemShop.locked[0] == 0)
			  {
			    showMessages(new String[] { "已购买超级战机" });
			    return;
			  }
			  if ((unlockFlags[0] != 0) && (!newGame))
			  {
			    ItemShop.purchase(0);
			    return;
			  }
			  break;
		  case -6: 
		  case -5: 
		  case 103: 
			  // Confirm leaves the panel; the exit is chosen in order by inShop, usedGift,
			  // rewardPending, then whether items 6 and 0 are owned.
			  newGame = false;
			  GameEngine.players[GameEngine.planeIndex].reset();
			  Painter.releaseGroup(11);
			  if (inShop)
			  {
			    flashFrame = 0;
			    System.out.println("11111111111111111111111");
			    GameEngine.switchState((byte)11, (byte)7);
			  }
			  else if (usedGift)
			  {
			    System.out.println("2222222222222");
			    changeState((byte)7, 0);
			    usedGift = false;
			  }
			  else if (rewardPending)
			  {
			    System.out.println("33333333333333333");
			    GameEngine.switchState((byte)15, (byte)7);
			    rewardPending = false;
			  }
			  else if (ItemShop.locked[6] != 0)
			  {
			    ItemShop.purchase(6);
			  }
			  else if (ItemShop.locked[0] == 0)
			  {
			    System.out.println("cxxxxxxxxxxxxcccc");
			    GameEngine.switchState((byte)11, (byte)7);
			  }
			  else
			  {
			    System.out.println("44444444444444444444444");
			    GameEngine.switchState((byte)11, (byte)7);
			    GameEngine.players[GameEngine.playerIndex].setProtection(20);
			  }
			  // The intro blink is rearmed for the next visit.
			  introTimer = 24;
			  return;
		  default: 
			  // Any other key only clears newGame, which hides the prompt box.
			  if (newGame) {
			    newGame = false;
			  }
			  break;
		  }
	  }

	public static void createPlayerSprite()
	  {
	    Painter.loadGroup(10);
	    // The cursor jumps to the current rank, which must be a valid row of stagePositions.
	    menuIndex = GameEngine.rank;
	    playerSprite = new Sprite((short)50);
		playerSprite.x = ViewBounds.x + stagePositions[menuIndex][0];
		playerSprite.y = ViewBounds.y + stagePositions[menuIndex][1];
	    playerSprite.loopsPlayed = 0;playerSprite.loops = 0;
		playerSprite.anchor = 3;
		playerSprite.visible = true;
	  }
	  
	  private static void drawStageMap(int z)
	  {
		  // menuIndex is forced to the rank every frame, so the map always shows the current
		  // stage.
		  if (menuIndex != GameEngine.rank) {
			  menuIndex = GameEngine.rank;
		  }
	    Painter.draw(10, 73, ViewBounds.x, ViewBounds.y, (byte)0, (byte)0, 0);
	    // The progress marker moves 15 pixels per stage; rank 3 puts it at x 45 + 45 = 90.
	    Painter.draw(ViewBounds.x + 45 + menuIndex * 15, ViewBounds.y + 271, 12, 9, true, (byte)0, 13206799, 0);
	    Painter.draw(10, 74, ViewBounds.x+stagePositions[menuIndex][0], ViewBounds.y+stagePositions[menuIndex][1]+25, (byte)4, (byte)0, 0);
		for (int i = 0; i < purchased.length; i++) {
			// Reached stages draw their image; a -1 image id would skip it.
			if ((purchased[i] == 1) && (stagePositions[i][2] != -1)) {
				Painter.draw(10, stagePositions[i][2], ViewBounds.x+stagePositions[i][0], ViewBounds.y+stagePositions[i][1], (byte)4, (byte)0, 0);
			} 
		}
		playerSprite.x = ViewBounds.x+stagePositions[menuIndex][0];
		playerSprite.y = ViewBounds.y + stagePositions[menuIndex][1];
	    playerSprite.update();
	    playerSprite.setPose(0);
		
	    // Crosshair: two horizontal bars start 27 pixels either side of the stage point and two
	    // vertical bars 24 pixels above and below, each 320 long so they reach off screen.
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0]-27-320, ViewBounds.y+stagePositions[menuIndex][1], 320, 3, true, (byte)0, 11630954, 0);
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0]-28-318, ViewBounds.y+stagePositions[menuIndex][1]+1, 318, 1, true, (byte)0, 16755829, 0);
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0]+27, ViewBounds.y+stagePositions[menuIndex][1], 320, 3, true, (byte)0, 11630954, 0);
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0]+28, ViewBounds.y+stagePositions[menuIndex][1]+1, 318, 1, true, (byte)0, 16755829, 0);
	    
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0], ViewBounds.y+stagePositions[menuIndex][1]-24-320, 3, 320, true, (byte)0, 11630954, 0);
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0]+1, ViewBounds.y+stagePositions[menuIndex][1]-25-318, 1, 318, true, (byte)0, 16755829, 0);
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0], ViewBounds.y+stagePositions[menuIndex][1]+24, 3, 320, true, (byte)0, 11630954, 0);
	    Painter.draw(ViewBounds.x+stagePositions[menuIndex][0]+1, ViewBounds.y+stagePositions[menuIndex][1]+25, 1, 318, true, (byte)0, 16755829, 0);
	    
	    // Both footer images are loaded when first needed.
	    if (Painter.getImage(4, 64) == null) {
	      Painter.loadImages(4, new String[] { "64" });
	    }
	    if (Painter.getImage(4, 120) == null) {
	      Painter.loadImages(4, new String[] { "120" });
	    }
	    Painter.draw(4, 64, ViewBounds.x, ViewBounds.y+320 - 23, (byte)0, (byte)0, 0);
	    Painter.draw(4, 120, ViewBounds.x+240 - 68, ViewBounds.y+320 - 23, (byte)0, (byte)0, 0);
	  }

	  private void drawStageIntro(int z)
	  {
		  Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
	    if (!detailShown) {
	      detailShown = true;
	    }
	    // The list slides down 30 per frame from -200 and is clamped at -35 on the sixth frame.
	    scrollY += 30;
	    if (scrollY >= -35) {
	      scrollY = -35;
	    }
        Painter.draw(12, 106, ViewBounds.x+42, ViewBounds.y+56+scrollY, (byte)0, (byte)0, 1000);
	    Painter.draw(12, 21, ViewBounds.x+98, ViewBounds.y+67+scrollY, (byte)0, (byte)0, 1000);
	    // Arrows sit 32 pixels per row below the first row, either side of the labels.
	    Painter.draw(12, 1, ViewBounds.x+120+5 -36, ViewBounds.y+113+4+ (menuIndex << 5) +scrollY, (byte)4, (byte)0, 1000);
	    Painter.draw(12, 1, ViewBounds.x+120+5 +36, ViewBounds.y+113+4+ (menuIndex << 5) +scrollY, (byte)4, (byte)3, 1000);
	    
	    // Six label strips; the first is 28 high and the rest 17.
	    short[][] stageMenu = {{0, 0, 86, 28}, {0, 28, 86, 17}, {0, 45,  86, 17}, {0,  62, 86, 17},
	    		{0,  79,  86, 17}, {0,  96, 86, 17}};
	    for (int i = 0; i < stageMenu.length; i++) {
	    	Painter.draw(12, 6, ViewBounds.x+120+3, ViewBounds.y+113+4+ (i << 5)+scrollY, stageMenu[i], (byte)4, (byte)0, 1000);
	    }
	    Painter.draw(4, 82, ViewBounds.x, ViewBounds.y+320 - 23, (byte)0, (byte)0, 1000);
		Painter.draw(4, 83, ViewBounds.x+240 - 68, ViewBounds.y+320 - 23, (byte)0, (byte)0, 1000);
	  }
	  
	  private void drawStageSelectTitle(int z)
	  {
	    // The menu slides down 30 per frame and settles at 0 after seven frames.
	    scrollY += 30;
	    if (scrollY >= 0) {
	      scrollY = 0;
	    }
	    Painter.draw(ViewBounds.x, ViewBounds.y, 240, 320, true, (byte)0, 0, 0);
	    Painter.draw(12, 106, ViewBounds.x+42, ViewBounds.y+53+scrollY, 0, 0, 163, 202, (byte)0, (byte)0, 1000);
		Painter.draw(12, 106, ViewBounds.x+42, ViewBounds.y+53+scrollY+171, 0, 202, 163, 42, (byte)0, (byte)0, 1000);
		Painter.draw(12, 22, ViewBounds.x+98+5, ViewBounds.y+65+scrollY+6, (byte)0, (byte)0, 1000);
	    // Cursor rows are 30 apart, 4 pixels higher on row 0 and 1 lower on rows 3 and 4, to line
	    // up with labels spaced 31 apart.
	    Painter.draw(12, 1, ViewBounds.x+120+5 -36, ViewBounds.y+113+4+ menuIndex * 30 +scrollY+(menuIndex == 0 ? -4 :0) +(menuIndex != 3 && menuIndex != 4 ? 0 : 1), (byte)4, (byte)0, 1000);
	    Painter.draw(12, 1, ViewBounds.x+120+5 +36, ViewBounds.y+113+4+ menuIndex * 30 +scrollY+(menuIndex == 0 ? -4 :0) +(menuIndex != 3 && menuIndex != 4 ? 0 : 1), (byte)4, (byte)3, 1000);
	    // Rows 1 to 4 draw the highlighted label from image 25 for the selected row and image 24
	    // for the others.
	    if (menuIndex != 0) {
	    	Painter.draw(12, 25, ViewBounds.x+120+3, ViewBounds.y+113+4+ menuIndex * 31 +scrollY, 0, (menuIndex-1)* 18, 76, 18, (byte)4, (byte)0, 1000);
	    }
	    // Row 0's label cycles through five strips, changing every two frames.
	    Painter.draw(12, 23, ViewBounds.x+120+3, ViewBounds.y+111-3+scrollY+7, 0, (stateFrame / 2 % 5)* 18, 69, 18, (byte)4, (byte)0, 1000);
	    for (int i = 1; i < 5; i++) {
			if (i != menuIndex) {
				Painter.draw(12, 24, ViewBounds.x+120+3, ViewBounds.y+113+4+ i * 31 +scrollY, 0, (i-1)* 18, 76, 18, (byte)4, (byte)0, 1000);
			}
	    }
        Painter.draw(4, 82, ViewBounds.x, ViewBounds.y+320 - 23, (byte)0, (byte)0, 1000);
	    Painter.draw(12, 19, ViewBounds.x+240 - 68, ViewBounds.y+320 - 23, (byte)0, (byte)0, 1);
	  }

	private void drawTitleMenu(int z)
	  {
	    Painter.draw(2, 0, ViewBounds.x, ViewBounds.y, (byte)0, (byte)0, 0);
	    Painter.draw(ViewBounds.x, ViewBounds.y, ViewBounds.width, ViewBounds.height, 1996488704, 0);
	    for (int i = 0; i < slideX.length; i++)
	    {
	      // Rows slide in 30 per frame; both even and odd rows reach 120 on the eleventh frame
	      // (even 400, 370 ... 130, 100, 120; odd -160 ... 110, 140, 120).
	      if (animState == 1)
	      {
	        if (i % 2 == 0) {
	          if (slideX[i] <= 120) {
	            slideX[i] = 120;
	          } else {
	            slideX[i] -= 30;
	          }
	        }
	        else if (slideX[i] >= 120) {
	          slideX[i] = 120;
	          animState = 2;
	        } else {
	          slideX[i] += 30;
	        }
	      	Painter.draw(2, 21, ViewBounds.x+slideX[i], ViewBounds.y+50 + order[i] * 33, new short[]{0,27, 115, 27}, (byte)3, (byte)0, 0);
	      }
	      else if (animState == 2)
	      {
	        Painter.draw(2, 21, ViewBounds.x+slideX[i], ViewBounds.y+50 + order[i] * 33, new short[]{0,27, 115, 27}, (byte)3, (byte)0, 0);
	      	// animTick rises once per row, up to eight per frame, and animTick / 6 picks strips 0
	      	// to 2.
	      	Painter.draw(2, 15, ViewBounds.x+slideX[i], ViewBounds.y+50 + order[i] * 33, 0, 17 * (animTick / 6), 159, 17, (byte)3, (byte)0, 0);
	        // It passes 16 within three frames, and the remaining rows of that frame are drawn by
	        // the animState 4 branch.
	        if (++animTick >= 17) {
	          animState = 4;
	        }
	      }
	      else if (animState == 4)
	      {
	        if (menuIndex == i)
	        {
	          // The selected row's background shows its lit strip except on frames where
	          // stateFrame % 6 is 0.
	          Painter.draw(2, 21, ViewBounds.x+120, ViewBounds.y+50 + i * 33, stateFrame % 6 != 0 && menuIndex == i ? new short[]{0,0, 115, 27} : new short[]{ 0,27, 115, 27}, (byte)3, (byte)0, 0);
	          Painter.draw(2, 17, ViewBounds.x+120, ViewBounds.y+55 + i * 33, 0, order[i] * 17, 90, 17, (byte)3, (byte)0, 0);
	        }
	        else
	        {
	        	 Painter.draw(2, 21, ViewBounds.x+120, ViewBounds.y+50 + i * 33, new short[]{0,27, 115, 27}, (byte)3, (byte)0, 0);
	        	 Painter.draw(2, 17, ViewBounds.x+120, ViewBounds.y+55 + i * 33, 0, order[i] * 17, 90, 17, (byte)3, (byte)0, 0);
	        }
	      }
	      else if (animState == 5)
	      {
	        // Rows slide out 30 per frame, even rows right to 320 and odd rows left to -80; row 0
	        // reaches 320 on the eighth frame and sets animState 6.
	        if (i % 2 == 0) {
	          if (slideX[i] >= 320)
	          {
	            slideX[i] = 320;
	            animState = 6;
	          }
	          else
	          {
	            slideX[i] += 30;
	          }
	        }
	        else if (slideX[i] <= -80) {
	          slideX[i] = -80;
	        } else {
	          slideX[i] -= 30;
	        }
		    Painter.draw(2, 15, ViewBounds.x+slideX[i], ViewBounds.y+50 + order[i] * 33, 0, 17, 159, 17, (byte)3, (byte)0, 0);
	      }
	      else if (animState == 6)
	      {
	        // The action runs once: the next row of the same loop sees animState 6, and this
	        // branch sets it back to 1 before any later row.
	        switch (menuIndex)
	        {
	        case 0:
	        	// With no save, starting clears progress, parts and stage flags and opens plane
	        	// select as a new game.
	        	if (!hasSave)
	        	{
	        		GameEngine.stageProgress = 0;
	        		fromSave = false;
	        		newGame = true;
	        		quitPending = false;
	        		GameEngine.switchState((byte)9, (byte)2);
	        		resetSprites();
	        		slideIndex = 0;
	        		slideTimer = 0;
	        		slideStep = 9;
	        		slideDirection = 0;
	        		useLastSave = false;
	        		PlayerStats.bonusCount = 0;
	        		PlayerStats.superFireReady = false;
	        		PlayerStats.wingmanCalled = false;
	        		purchased = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	        		unlockFlags = new byte[] { 0, 0, 0 };
	        		GameEngine.rank = 0;
	        		menuIndex = 0;
	        		GameEngine.planeIndex = 0;
	        		break;
	        	}
	            // With a save, progress flags and SaveStore are reset first, then the save decides
	            // where to go.
	            fromSave = true;
	            newGame = true;
	            PlayerStats.superFireReady = false;
	            PlayerStats.wingmanCalled = false;
	            purchased = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	            unlockFlags = new byte[] { 0, 0, 0 };
	            GameEngine.rank = 0;
	            SaveStore.reset();
	            // With item 6 owned the save is loaded and the stage map opens.
	            if (ItemShop.locked[6] == 0) {
	            	SaveStore.load(0);
	            	System.out.println("ST_MENUCHOOSEbbbbbbbbbbbbb============");
	            	GameEngine.switchState((byte)13, (byte)22);
	            	break;
	            }
	            // allowLoad loads the save and continues at once, to the map or, failing that, to
	            // the bonus panel.
	            if (allowLoad) {
	            	newGame = false;
	            	SaveStore.load(0);
	            	if (ItemShop.locked[6] != 0 && !newGame) {
	            	    createPlayerSprite();
	            	    GameEngine.switchState((byte)13, (byte)22);
	            	    break;
	            	}
	            	Painter.loadGroup(11);
	            	System.out.println("bbbbbbbbbbbbbbbbbbbbbbb");
	           	    GameEngine.switchState((byte)1, (byte)21);
	           	    break;
	            }
	            // records[0][1] decides whether plane select continues from the last save.
	            if (SaveStore.records[0][1] == 0) {
	       	    	useLastSave = false;
	       	    } else {
	       	    	useLastSave = true;
	       	    	SaveStore.load(0);
	       	    	System.out.println("aaaaaaaaaaaaaaaaaaaa");
	       	    }
	            GameEngine.switchState((byte)-1, (byte)2);
	            resetSprites();
	            slideIndex = 0;
	            slideTimer = 0;
	            slideStep = 9;
	            slideDirection = 0;
	            menuIndex = 0;
	            GameEngine.planeIndex = 0;
	            break;
	        case 1:
	          // Row 1 asks for confirmation first, since restarting clears the save.
	          changeState((byte)30, 0);
	          break;
	        case 2:
	          resetSprites();
	          flashFrame = 0;
	          flashFrame2 = 0;
	          newGame = true;
	          subIndex = 0;
	          changeState((byte)5, 0);
	          break;
	        case 3:
	        	subIndex = 0;
	        	changeState((byte)6, 0);
	        	break;
	        case 4: 
	          pendingAction = 0;
	          saveX = InputController.currentTrack;
	          saveY = InputController.currentLoop;
	          changeState((byte)4, 0);
	          break;
	        case 5:
	        	changeState((byte)1, 0);
			    GameEngine.switchState((byte)4, (byte)28);
	        	break;
	        case 6:
	          GMIDlet.instance.openMore();
	          break;
	        case 7:
	          changeState((byte)25, 0);
	          break;
	        default:
	          break;
	        }
	        // Cursor, animation and row positions are reset so the menu slides in again next time.
	        menuIndex = 0;
	        animState = 1;
	        animTick = 0;
	        for (int j = 0; j < slideX.length; j++)
	        {
	          if (j % 2 == 0) {
	            slideX[j] = 400;
	          } else {
	            slideX[j] = -160;
	          }
	        }
	      }
	    }
	  }

	private void drawClearedScreenText()
	  {
	    // The view is reset so the fixed text positions are on screen; after 30 frames the title
	    // menu returns.
	    ViewBounds.setOrigin(0, 0);
	    GameEngine.resetView(0, 0);
	    String[] lines = { "已通关", "敬请期待下一部", "感谢使用！" };
	    for (int m = 0; m < lines.length; m++) {
	    	Painter.draw(lines[m], 120, 130 + m * 20, (byte)4, 16777215, 20);
	    }
	    if (++stateTime >= 30) {
	      changeState((byte)18, 0);
	    }
	  }
	  
    private static void fillScreen(Graphics graphics, int color)
	  {
    	// Draws straight onto the given Graphics rather than through Painter.
    	graphics.setColor(color);
    	graphics.fillRect(0, 0, 240, 320);
	  }
  
  public static void drawSoftKeys(String left, String right, int z)
	  {
	    // Either label may be null to leave that side empty.
	    if (left != null) {
	    	Painter.draw(left, ViewBounds.x + 2, ViewBounds.y + 320 - 2, (byte)2, 16775337, z);
	    }
	    if (right != null) {
	    	Painter.draw(right, ViewBounds.x + 240 - 2, ViewBounds.y + 320 - 2, (byte)8, 16775337, z);
	    }
	  }
	  
	  /**
	   * Splits into 8-character pieces, with the last one shorter. For example, a 17-character
	   * string gives pieces of 8, 8 and 1. width is not used.
	   */
	  public static String[] wrapText(String text, int width)
	  {
		  byte b;
	    // (length + 7) / 8 rounds up, so an empty string gives an empty array.
	    String[] pieces = new String[b = (byte)((text.length() + 8 - 1) / 8)];
	    for (int i = 0; i < b; i++) {
	      pieces[i] = text.substring(i << 3, Math.min((i << 3) + 8, text.length()));
	    }
	    return pieces;
	  }
	  
	  public static void showGift(int type, int action)
	  {
		System.out.println(new StringBuffer().append("礼物===========").append(type).toString());
	    // Each gift restarts from two screen widths to the right in phase 1.
	    overlayMode = 7;
	    giftType = ((byte)type);
	    giftAction = ((byte)action);
	    giftX = 480;
	    giftPhase = 1;
	    // Type 1 resets the firepower and weapon levels when the banner opens, before its key is
	    // pressed.
	    if (giftType == 1)
	    {
	      PlayerStats.firepowerLevel = 0;
	      PlayerStats.weaponLevel = 0;
	      PlayerStats.weapon2LevelEnabled = true;
	      PlayerStats.weapon3LevelEnabled = true;
	    }
	  }
	  
	  public static void showMessages(String[] ms)
	  {
	    messageStep = 0;
	    int i;
	    // Each message becomes a two-row char array filled by TextPainter.wrap, and the box starts
	    // its slide at step 0.
	    messages = new char[i = ms.length][2][];
	    for (int j = 0; j < i; j++)
	    {
	    	TextPainter.wrap(ms[j], messages[j]);
	    }
	    overlayMode = 1;
	  }
	  
	  private void drawMessage(int offsetX, int offsetY, int z)
	  {
	    // Nothing is drawn until showMessages has run once.
	    if (messages == null) {
	      return;
	    }
	    int centerY = offsetY + 160;
	    // The box is a 41-pixel band between two 1-pixel lines, all shifted by the current slide
	    // offset.
	    Painter.draw(offsetX + slideOffsets[messageStep], centerY + 12 + 30 + 3 + 17 - 45 - 32, 240, 1, true, (byte)0, 8050682, 7000);
	    Painter.draw(offsetX + slideOffsets[messageStep], centerY + 12 + 30 + 3 + 18 - 45 - 32, 240, 41, true, (byte)0, 2757429, 7000);
	    Painter.draw(offsetX + slideOffsets[messageStep], centerY + 12 + 30 + 3 + 17 + 42 - 45 - 32, 240, 1, true, (byte)0, 8050682, 7000);
	    int centerX = offsetX + 120 + slideOffsets[messageStep];
	    int startY = centerY - fontHeight / 2;
	    for (int i = 0; i < messages.length; i++) {
	      // A single message wraps at 11 per row; several messages use 99, which keeps each on one
	      // row.
	      Painter.draw(messages[i], centerX, startY + fontHeight * i - 1, fontHeight, fontHeight, messages.length == 1 ? 11 : 99, (byte)3, 7000);
	    }
	    // the box stays at step 3 until a key is pressed
	    if (messageStep != 3)
	    {
	      messageStep += 1;
	    }
	    // At step 8 the box closes; a finished shop purchase is completed, and on plane select
	    // with plane 2 chosen and the super fighter not owned, its purchase is offered.
	    if (messageStep == slideOffsets.length)
	    {
	      overlayMode = 0;
	      if ((drawState == 99) && (ItemShop.step == 6)) {
	        ItemShop.finish();
	      }
	      if ((drawState == 2) && (GameEngine.planeIndex == 2) && (ItemShop.locked[0] != 0))
	      {
	        keyHandled = 2;
	        ItemShop.purchase(0);
	      }
	    }
	  }
	  
	  public static void showDialog(int portrait, int dialogSide, int cmd, String speaker, String text)
	  {
		  GameCanvas.portrait = portrait;
		  GameCanvas.dialogSide = dialogSide;
	    // The reveal restarts at character 0 for each new dialog.
	    scrollStart = 0;
	    scrollEnd = 0;
	    GameCanvas.speaker = speaker;
	    if (!speaker.equals("null")) {
	    }
	    // The text is wrapped into the shared textLines, replacing any previous dialog.
	    TextPainter.wrap(text, textLines);
	    overlayMode = 2;
	  }
	  
	  private static void drawDialogFrame(int x, int y, int z)
	  {
		// Border rectangle 238x67, then a 236x64 fill one pixel in.
		Painter.draw(x + 1, y - 5, 238, 67, true, (byte)2, 8512511, z);
	    Painter.draw(x + 2, y - 5 - 1, 236, 64, true, (byte)2, 3644, z);
	  }
	  
	  static void showMenu(String title, String[] items, boolean cancelable)
	  {
	    menuTitle = title;
	    menuItems = items;
	    // The cursor starts on the first item each time a menu opens.
	    menuCursor = 0;
	    menuCancelable = cancelable;
	    overlayMode = 4;
	  }
	  
	  private static void drawMenu(int offsetX, int offsetY, int z)
	  {
		  // The menu is seven line-heights wide and one line-height per item tall, plus 4, and
		  // centred on screen.
		  int menuWidth = 7 * fontHeight + 4;
		  int menuHeight = menuItems.length * fontHeight + 4;
		  int menuX = offsetX + (240 - menuWidth) / 2;
		  int menuY = offsetY + (320 - menuHeight) / 2;
		  int[] cursorColors = { 5453607, 6833457, 8147514, 6833457 };
		  // The cursor bar colour cycles through four values, one per frame.
		  Painter.draw(menuX + 3, menuY + 3 + menuCursor * fontHeight, menuWidth - 6, (menuHeight - 7) / menuItems.length, true, (byte)0, cursorColors[stateFrame % cursorColors.length], 6000);
		  for (int i = 0; i < menuItems.length; i++) {
			  Painter.draw(menuItems[i], menuX + menuWidth / 2, menuY + 2 + fontHeight / 2 + i * fontHeight, (byte)4, i == menuCursor ? 16777215 : 0, 6000);
		  }
		  // The literal string "null" means no title frame is drawn.
		  if (!menuTitle.equals("null"))
		  {
		    drawDialogFrame(offsetX, offsetY + 320, 6000);
		    TextPainter.drawText(menuTitle, offsetX + 10, offsetY + 320 - 42, 20, 0, 6000, linesPerPage, (byte)0);
		  }
	  }
	  
	  public final void showNotify()
	  {
		  // Both visibility callbacks pause the same way: gameplay-range states other than pause
		  // and shop are saved, music stops and the pause screen shows; keyPressed resumes.
		  if ((drawState >= 0) && (drawState != 9) && (drawState != 99)) {
		      savedState = drawState;
		      drawState = 9;
		      InputController.stop();
		      wasInBackground = true;
		  }
		  repaint();
	  }
	  
	  public final void hideNotify()
	  {
		  // A negative startup state or the shop (99) is left running without a pause.
		  if ((drawState >= 0) && (drawState != 9) && (drawState != 99)) {
		      savedState = drawState;
		      drawState = 9;
		      InputController.stop();
		      wasInBackground = true;
		  }
		  repaint();
	  }

	  public final void pointerPressed(int x, int y)
	  {
	  }
	  
	  protected final void pointerReleased(int x, int y)
	  {
	  }
	  
	  public final void pointerDragged(int x, int y)
	  {
	  }
}
