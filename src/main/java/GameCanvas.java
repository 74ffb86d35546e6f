/*
 * Runs the game as a fixed-tick state machine on a full-screen canvas. run opens the title screen
 * and hands control to GameLoop, whose tick runs up to five frame calls under the canvas lock and
 * then paints. Each frame turns the keys latched by the event-thread key handlers into this
 * frame's presses, runs one deferred event, then runs the current screen's update. goTo,
 * pushScreen, back and openScreen change the screen: they keep a back stack, drop the old lists
 * and text box, and build the new screen's menu, whose entries call runCommand with their codes.
 * Apart from the loop, the buffer and the frame time, all state is static and shared by every
 * screen.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* The game's canvas: the screen machine, input, lists, text boxes, drawing, sprites and loading, and the
   shared state of every screen */

class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set by the constructor; keyBit, prepareStart and the exit command reach the canvas through
	 * it, so it must be built first.
	 */
	static GameCanvas instance;
	/**
	 * Set to 1 by pause and back to 0 by showNotify.
	 */
	static int pauseCount;
	static Random random = new Random();
	/**
	 * sizeChanged updates these; paint rebuilds its buffer whenever they no longer match it.
	 */
	static int screenWidth;
	static int screenHeight;
	/* below this height the item card leaves out the price */
	static int tallHeight = 300;

	/* screen ids (goTo) of the screens that have no id in the other files; the others are 27 monster intro,
	   39 shop, 46 quick play, 49 monster pick, 50 the in-game menu, 55 forge list, 57 spell learned,
	   58 stat preview, 59 item info, 62 stat detail, 65 forge preview, 66 monster list loader,
	   69 items left behind, 70 board, 73 minigame help, 75 board loader */
	static final int SCREEN_TITLE = 1;
	static final int SCREEN_MAIN = 2;
	static final int SCREEN_SLOTS = 3;
	static final int SCREEN_CREATE = 4;
	static final int SCREEN_CLASS = 5;
	static final int SCREEN_STATUS = 7;
	static final int SCREEN_EQUIP = 8;
	static final int SCREEN_SPELLS = 9;
	static final int SCREEN_JOURNAL = 10;
	static final int SCREEN_LOOT = 11;
	static final int SCREEN_STASH = 12;
	static final int SCREEN_REWARD = 13;
	static final int SCREEN_HEAL = 14;
	static final int SCREEN_SOUND = 15;
	static final int SCREEN_CREDITS = 16;
	static final int SCREEN_LEVELUP = 17;
	static final int SCREEN_STATPOINT = 18;
	static final int SCREEN_FORGE = 19;
	static final int SCREEN_VERSUS = 20;
	static final int SCREEN_STORY = 21;
	static final int SCREEN_RESULTS = 22;
	static final int SCREEN_PAUSE = 23;
	static final int SCREEN_SHOPS = 24;
	/**
	 * goTo empties the back stack on this screen and on SCREEN_MAIN, and back falls to one of them
	 * when the stack is empty.
	 */
	static final int SCREEN_HUB = 50;

	/* command codes (runCommand) of the lists that GameCanvas builds */
	static final int CMD_PLAY = 200;
	static final int CMD_OPTIONS = 201;
	static final int CMD_CREDITS = 202;
	static final int CMD_EXIT = 203;
	static final int CMD_STORY = 210;
	static final int CMD_STATUS = 211;
	static final int CMD_EQUIP = 212;
	static final int CMD_SPELLS = 213;
	static final int CMD_JOURNAL = 214;
	static final int CMD_SHOPS = 215;
	static final int CMD_FORGE = 216;
	static final int CMD_HEAL = 217;
	static final int CMD_QUICKBATTLE = 218;
	static final int CMD_QUICKPLAY = 219;
	static final int CMD_MAINMENU = 220;
	/**
	 * CMD_SHOP to CMD_SHOP + 5 are the six shop entries; runCommand finds the stock list for code
	 * - CMD_SHOP in TileMap.slotOffsets.
	 */
	static final int CMD_SHOP = 230;
	static final int CMD_RESUME = 240;
	static final int CMD_QUIT = 241;
	static final int CMD_LEAVE = 242;
	static final int CMD_FIGHT = 243;
	static final int CMD_START = 244;

	/* the first text id of the strings that GameCanvas shows itself */
	static final int TEXT = 4170;

	/**
	 * -1 is no screen: skippedByBack treats it as below SCREEN_MAIN, so the first goTo pushes
	 * nothing.
	 */
	static int gameState = -1;
	/**
	 * Every change sets all bits; paint sets them all anyway before drawing and clears them
	 * afterwards.
	 */
	static int redrawFlags;
	/**
	 * Milliseconds per frame; tick divides the time elapsed by it to find how many frames to run.
	 */
	static int tickDelay = 100;
	static int statusFlags;
	/**
	 * Bit value 8 sends prepareSave to the reward screen.
	 */
	static int stateFlags;
	static int frameCounter;
	static boolean soundOn = true;
	static int musicVolume = 2;
	/* bit 0 music on, bit 1 sound on */
	static int soundMode = 3;
	/* the music was on when the board opened or paused */
	static boolean boardMusicOn;
	static boolean cursorVisible = true;
	/* the board's music alternates between its two tracks */
	static boolean altMusicTrack;
	static boolean bigMatch;
	static int backgroundColor = 0x15100D;

	/* key bits: bit n = digit n, 10 '*', 11 '#', 12 left soft, 13 right soft, 14 fire, 15-18 left/right/up/down */
	static long keysLatched;
	/**
	 * The keys latched since the previous frame, valid for one frame only.
	 */
	static long keysPressed;
	/**
	 * Set on press, cleared on release, so it shows what is down right now.
	 */
	static long keysHeld;
	static long repeatsLatched;
	static long keysRepeated;

	/* the screen stack that "back" (command 2) returns through, and a deferred event */
	static int[] screenStack = new int[16];
	/**
	 * The number of entries in screenStack; pushes stop at 16.
	 */
	static int stackDepth;
	/**
	 * One slot: a second postEvent before the next frame replaces the first.
	 */
	static int pendingEvent;
	static int[][] menuCodes = { { CMD_FIGHT, CMD_FIGHT } };
	static int menuIndex;
	/**
	 * The title that drawBackground shows on the menu screens.
	 */
	static int titleId;

	/* lists: the staging fields, then layoutItems appends a PagedList */
	static PagedList[] lists = new PagedList[8];
	static int listCount;
	static int listLeft;
	static int listTop;
	static int listWidth;
	static int listHeight;
	static int listMode;
	static int itemCount;
	/**
	 * PagedList gets itemCount / columnCount rows, so itemCount should be a multiple of it.
	 */
	static int columnCount = 1;
	static int listFlags;
	static int initialSelection;
	static int rowSpacing;
	static int centerX;
	static int listBackgroundColor = 0x15100D;
	static int spinnerState = 1;
	static int bannerState;
	/**
	 * The list that has the focus; moveCursor moves it.
	 */
	static int menuCursor;
	static String[] itemLabels;
	static int[] itemIcons;
	static int[] itemIds;
	static int[] itemKinds;
	static int[] itemConfirmCodes;
	static int[] itemSelectCodes;
	static int[] itemTrends;
	static int[] colAnchors;
	static int[] colWidthHints;
	static byte[] itemFlags;
	static boolean[] itemChecked;
	static boolean listEnabled = true;
	static boolean scrollViewport;

	/* the scrolling text box, and the message dialog */
	static short[] boxText;
	static int boxX;
	static int boxY;
	static int boxWidth;
	static int boxHeight;
	static int boxAnchor;
	/**
	 * The first wrapped line shown; scrollTextBox keeps it from 0 to where the last line just
	 * fits.
	 */
	static int boxFirstLine;
	static int dialogState;
	static boolean dialogOpen;

	/**
	 * Text ids of the two soft key labels; openScreen resets them to 154 and 136.
	 */
	static int leftSoftKey = 154;
	static int rightSoftKey = 154;

	/* sprites and loading */
	static Sprite[] sprites = new Sprite[200];
	/**
	 * Step counter of the loaders: the story loader stops after step 19, the board loader after
	 * step 11, and drawLoading fills its bar over 20 steps.
	 */
	static int loadStep;
	static int loadProgress;
	/**
	 * -1 shows no text under the loading bar.
	 */
	static int loadingText = -1;
	static boolean loading;

	/* achievements, statistics ([0] all heroes, [1 + class]; kinds 0 xp, 1 gold, 2 wins, 3 losses, 4 the xp of
	   addExperienceStatistic), results */
	static boolean[] achievements = new boolean[7];
	static int[][] statistics = new int[5][5];
	static boolean achievementsEnabled = true;
	static boolean perfectBattle;
	/**
	 * drawResults shows text TEXT + 29 + this when bit 32 of resultFlags is set, so it must be 0
	 * or more by then.
	 */
	static int lastAchievement = -1;
	/**
	 * Bit value 1 is a battle won, 4 a level up and 32 an achievement; each gives drawResults one
	 * more line.
	 */
	static int resultFlags;
	static boolean skipReward;
	static boolean campaignMode;
	/* a battle opens with its monster's intro and the VS splash */
	static boolean introEnabled = true;

	/* the session */
	static int heroClass;
	static int playerIndex;
	/**
	 * A hero is loaded: back with an empty stack and prepareSave then return to the hub rather
	 * than to the main menu or to quick play.
	 */
	static boolean saveReady;
	static int storyProgress;
	static int lastSaveSlot = -1;
	static boolean optionFlag;

	GameLoop loop;
	/**
	 * Off-screen image: each paint draws the whole screen into it, then copies it to the display
	 * in one call.
	 */
	Image buffer;
	/**
	 * 0 makes the next tick run a single frame, whatever time has passed.
	 */
	long lastFrame;

	/**
	 * The size is read after full-screen mode is set, so it covers the whole display.
	 */
	GameCanvas(MIDlet midlet, Display display) {
		instance = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
	}

	/**
	 * The title is opened before the loop starts, so the first frame already has a screen to
	 * update and paint.
	 */
	public void run() {
		goTo(SCREEN_TITLE);
		loop = new GameLoop(this);
		loop.run();
	}

	/**
	 * On the board in BattleController mode 4, the pause screen opens on the next frame through
	 * event 32 rather than here on the system thread.
	 */
	void pause() {
		pauseCount = 1;
		TextUtil.stopSounds();
		if (gameState == 70 && BattleController.mode == 4)
			postEvent(32);
	}

	/**
	 * The screen may have been covered, so everything is redrawn.
	 */
	protected void showNotify() {
		pauseCount = 0;
		redrawFlags |= 0xFFFFFFFF;
	}

	/**
	 * The loop stops once its current tick ends, since tick checks running between frames.
	 */
	void destroy() {
		if (loop != null)
			loop.running = false;
		TextUtil.stopSounds();
	}

	/* called by the GameLoop: runs the screen updates that are due, then paints */
	void tick() {
		// Example with tickDelay 100: 350 ms since the last tick runs 3 frames, 20 ms still runs
		// 1, and 2 s runs 20, cut to 5, so a long stall never makes the game race to catch up.
		long now = System.currentTimeMillis();
		int frames = (int) ((now - lastFrame) / tickDelay);
		if (frames < 1 || lastFrame == 0)
			frames = 1;
		if (frames > 5)
			frames = 5;
		lastFrame = now;
		// The key handlers lock the same canvas, so no key bit changes in the middle of a frame.
		synchronized (this) {
			for (int i = 0; i < frames && loop.running; i++)
				frame();
		}
		// serviceRepaints waits until paint has run, so each tick ends with the frame on screen.
		repaint();
		serviceRepaints();
	}

	void frame() {
		// A key pressed and released between two frames still counts as pressed for this one
		// frame.
		keysPressed = keysLatched;
		keysLatched = 0;
		keysRepeated = repeatsLatched;
		repeatsLatched = 0;
		frameCounter++;
		// The event runs before the screen update, so a screen it opens is updated in the same
		// frame.
		if (pendingEvent != 0) {
			int event = pendingEvent;
			pendingEvent = 0;
			runEvent(event);
		}
		updateScreen();
	}

	static void setTickDelay(int ms) {
		tickDelay = ms;
	}

	/* the menus' frame delay, after a board's faster one */
	static void resetTimers() {
		tickDelay = 100;
	}

	/**
	 * The next tick runs one frame instead of catching up the loading time, and keys pressed
	 * meanwhile are dropped.
	 */
	static void prepareStart() {
		instance.lastFrame = 0;
		clearInput();
	}

	/* the board (mode 1) opens with the move hint shown or hidden */
	static void setMode(int mode, boolean hidden) {
		cursorVisible = !hidden;
	}

	static void refreshView() {
		redrawFlags |= 0xFFFFFFFF;
	}

	/* the lists a board used are let go */
	static void freeMemory() {
		for (int i = 0; i < lists.length; i++)
			lists[i] = null;
		listCount = 0;
	}

	/**
	 * An interruption only ends the wait early.
	 */
	static void waitMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	protected void paint(Graphics g) {
		// A new buffer is also needed after sizeChanged.
		if (buffer == null || buffer.getWidth() != screenWidth || buffer.getHeight() != screenHeight) {
			buffer = Image.createImage(screenWidth, screenHeight);
			redrawFlags |= 0xFFFFFFFF;
		}
		// The lock keeps a frame from changing the state while it is drawn.
		synchronized (this) {
			Graphics b = buffer.getGraphics();
			/* every frame repaints the whole screen */
			redrawFlags = 0xFFFFFFFF;
			paintScreen(b);
			// The screens may have narrowed the clip, and the soft key bar must be drawn in full.
			b.setClip(0, 0, screenWidth, screenHeight);
			// The title screen has no soft key bar.
			if (gameState != SCREEN_TITLE)
				drawSoftKeys(b);
			redrawFlags = 0;
		}
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * paint notices that the buffer no longer fits and builds a new one.
	 */
	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		centerX = w >> 1;
		redrawFlags |= 0xFFFFFFFF;
	}

	/* input */

	static long keyBit(int keyCode) {
		// Example: KEY_NUM5 gives 1 << 5 = 32. The raw codes -6 and -7 are tested before
		// getGameAction, and a key that maps to nothing gives 0 and sets no bit.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1L << (keyCode - KEY_NUM0);
		if (keyCode == KEY_STAR)
			return 1L << 10;
		if (keyCode == KEY_POUND)
			return 1L << 11;
		if (keyCode == -6)
			return 1L << 12;
		if (keyCode == -7)
			return 1L << 13;
		switch (instance.getGameAction(keyCode)) {
		case FIRE:
			return 1L << 14;
		case LEFT:
			return 1L << 15;
		case RIGHT:
			return 1L << 16;
		case UP:
			return 1L << 17;
		case DOWN:
			return 1L << 18;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		long bit = keyBit(keyCode);
		// Latched for the next frame and held until released.
		keysLatched |= bit;
		keysHeld |= bit;
	}

	protected synchronized void keyRepeated(int keyCode) {
		repeatsLatched |= keyBit(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		// Only the held bit goes; a press already latched is still seen by the next frame.
		keysHeld &= ~keyBit(keyCode);
	}

	/* the second mask is the keypad turned for a landscape screen */
	static boolean isPressed(long mask, long rotatedMask) {
		// The screen counts as landscape when it is wider than tall. Example: 131076 is up or 2
		// and 131136 is up or 6, so landscape scrolls up with 6 instead of 2.
		return (keysPressed & (screenHeight < screenWidth ? rotatedMask : mask)) != 0;
	}

	static boolean isHeld(long mask, long rotatedMask) {
		return (keysHeld & (screenHeight < screenWidth ? rotatedMask : mask)) != 0;
	}

	static boolean isKeyRepeated(long mask, long rotatedMask) {
		return (keysRepeated & (screenHeight < screenWidth ? rotatedMask : mask)) != 0;
	}

	static boolean isKeyHeld() {
		return keysHeld != 0;
	}

	static void clearInput() {
		keysLatched = keysPressed = keysHeld = repeatsLatched = keysRepeated = 0;
	}

	static InputStream openResource(String name) {
		// The leading slash makes the name absolute, from the root of the application's resources.
		return GameCanvas.class.getResourceAsStream("/" + name);
	}

	/* the screen machine: screen ids (goTo) and command codes (runCommand) are two number spaces */

	/* screens that "back" does not return to: loaders, the board and the screens that lead into it */
	static boolean skippedByBack(int screen) {
		// Anything below SCREEN_MAIN is skipped, so the title and the starting -1 never go on the
		// stack.
		return screen < SCREEN_MAIN || screen == 66 || screen == 75 || screen == 70 || screen == 27
				|| screen == SCREEN_VERSUS || screen == SCREEN_STORY || screen == SCREEN_RESULTS || screen == SCREEN_PAUSE
				|| screen == SCREEN_LEVELUP || screen == 57 || screen == 73 || screen == 69;
	}

	/* a screen that stands on the stack is returned to: what stands above it goes */
	static void goTo(int screen) {
		// Example: with stack [50, 10], goTo(10) from screen 59 finds 10 at index 1, leaves [50]
		// and opens 10; then goTo(8) finds no 8, pushes 10 to give [50, 10] and opens 8. The main
		// menu and the hub empty the stack, a screen equal to the current one is not pushed, and a
		// full stack takes nothing more.
		int depth = stackDepth;
		while (depth > 0 && screenStack[depth - 1] != screen)
			depth--;
		if (screen == SCREEN_MAIN || screen == SCREEN_HUB)
			stackDepth = 0;
		else if (depth > 0)
			stackDepth = depth - 1;
		else if (!skippedByBack(gameState) && gameState != screen && stackDepth < screenStack.length)
			screenStack[stackDepth++] = gameState;
		openScreen(screen);
	}

	/* the screen is remembered, so that "back" returns to it */
	static void pushScreen(int screen) {
		// Unlike goTo, the current screen is pushed even when it is a skipped one or already on
		// the stack.
		if (stackDepth < screenStack.length)
			screenStack[stackDepth++] = gameState;
		openScreen(screen);
	}

	static void back() {
		// openScreen is called directly, so going back pushes nothing.
		openScreen(stackDepth > 0 ? screenStack[--stackDepth] : saveReady ? SCREEN_HUB : SCREEN_MAIN);
	}

	/* each change of screen starts with no lists, no text box and the default soft keys */
	static void openScreen(int screen) {
		// Lists, the text box and the redraw bits are reset before the screen's own setup, which
		// builds its lists afresh.
		gameState = screen;
		listCount = 0;
		itemCount = 0;
		boxText = null;
		redrawFlags |= 0xFFFFFFFF;
		setSoftKeys(154, 136);
		switch (screen) {
		case SCREEN_MAIN:
			// With saveReady cleared, back from an empty stack now leads to the main menu, not the
			// hub.
			saveReady = false;
			campaignMode = false;
			TextUtil.stopSounds();
			openMenu(TEXT + 37, TEXT + 1, new int[] { CMD_PLAY, CMD_OPTIONS, CMD_CREDITS, CMD_EXIT });
			// Set after openMenu, since the labels differ from the defaults just set.
			setSoftKeys(135, 154);
			break;
		case SCREEN_HUB:
			campaignMode = false;
			openMenu(TEXT + 5, TEXT + 6, new int[] { CMD_STORY, CMD_STATUS, CMD_EQUIP, CMD_SPELLS, CMD_JOURNAL, CMD_SHOPS,
					CMD_FORGE, CMD_HEAL, CMD_QUICKBATTLE, CMD_QUICKPLAY, CMD_OPTIONS, CMD_MAINMENU });
			setSoftKeys(135, 154);
			break;
		case SCREEN_SHOPS:
			openMenu(323, 388, new int[] { CMD_SHOP, CMD_SHOP + 1, CMD_SHOP + 2, CMD_SHOP + 3, CMD_SHOP + 4,
					CMD_SHOP + 5 });
			break;
		case SCREEN_PAUSE:
			openMenu(TEXT + 18, TEXT + 19, new int[] { CMD_RESUME, CMD_QUIT });
			setSoftKeys(135, 154);
			break;
		case SCREEN_SLOTS:
			GameState.loadAllSaves();
			ItemMenuScreen.openSlotMenu();
			break;
		case SCREEN_CREATE:
			ItemMenuScreen.openCreateHero();
			break;
		case SCREEN_CLASS:
			ItemMenuScreen.openClassInfo();
			break;
		case SCREEN_STORY:
			// The story loader starts at step 1; updateScreen runs its steps through
			// GameData.runStep.
			loadStep = 1;
			setLoading(true);
			break;
		case SCREEN_STATUS:
			ItemMenuScreen.openStatusMenu();
			break;
		case SCREEN_EQUIP:
			ItemMenuScreen.openEquipMenu();
			break;
		case SCREEN_SPELLS:
			ItemMenuScreen.openSkillList();
			break;
		case SCREEN_JOURNAL:
			GameData.markQuests();
			ItemMenuScreen.openJournalMenu();
			break;
		case SCREEN_LOOT:
			ItemMenuScreen.openLootMenu();
			break;
		case SCREEN_STASH:
			ItemMenuScreen.openStashMenu();
			break;
		case SCREEN_REWARD:
			ItemMenuScreen.openRewardList();
			break;
		case SCREEN_HEAL:
			ItemMenuScreen.updateHealKeys();
			break;
		case SCREEN_SOUND:
			ItemMenuScreen.openSoundMenu();
			break;
		case SCREEN_CREDITS:
			ItemMenuScreen.layoutCredits();
			break;
		case SCREEN_LEVELUP:
			ItemMenuScreen.prepareLevelUpText();
			break;
		case SCREEN_STATPOINT:
			ItemMenuScreen.openStatChoice();
			break;
		case SCREEN_FORGE:
			ItemMenuScreen.openUpgradeDetail();
			break;
		case SCREEN_VERSUS:
			ItemMenuScreen.resetPositions();
			setSoftKeys(154, 154);
			break;
		case SCREEN_RESULTS:
			setSoftKeys(135, 154);
			break;
		case 27:
			menuIndex = 0;
			ItemMenuScreen.openMonsterIntro();
			setSoftKeys(135, 154);
			break;
		case 39:
			ItemMenuScreen.openShopMenu();
			break;
		case 46:
			ItemMenuScreen.openQuickPlay();
			break;
		case 49:
			ItemMenuScreen.openMonsterPick();
			break;
		case 55:
			ItemMenuScreen.openUpgradeList();
			break;
		case 57:
			ItemMenuScreen.openSkillLearned();
			setSoftKeys(135, 154);
			break;
		case 58:
			ItemMenuScreen.openStatPreview();
			break;
		case 62:
			ItemMenuScreen.openStatDetail();
			break;
		case 69:
			ItemMenuScreen.layoutLootFooter();
			// Two entries: CMD_LEAVE, and 2, which is back.
			listMode = 0;
			itemCount = 2;
			itemLabels = new String[] { TextUtil.getString(TEXT + 21), TextUtil.getString(TEXT + 22) };
			itemConfirmCodes = new int[] { CMD_LEAVE, 2 };
			layoutItems();
			break;
		case 70:
			BattleController.startLevel();
			break;
		case 73:
			if (campaignMode)
				BattleController.setNextBoard(GameData.opTable[GameData.currentRow][1], 1);
			setSoftKeys(TEXT + 36, 136);
			break;
		case 75:
			// A mode set in GameData is copied into the next board once and cleared, so a later
			// load does not reuse it.
			if (GameData.mode != 0) {
				BattleController.nextBoardType = GameData.mode;
				BattleController.nextBoardLevel = GameData.modeArg;
				GameData.mode = 0;
			}
			loadStep = 1;
			break;
		}
	}

	/* a list of text entries under a title, each running its command */
	static void openMenu(int title, int firstLabel, int[] codes) {
		titleId = title;
		// 20-pixel side margins, the top just under the 28-pixel title bar, and the height leaves
		// room for the 26-pixel soft key bar and 45 more pixels.
		setListArea(20, 40, screenWidth - 40, screenHeight - 26 - 45);
		listMode = 0;
		// Labels are consecutive text ids from firstLabel, one per code, so the codes set both how
		// many entries there are and what they run.
		itemCount = codes.length;
		itemLabels = new String[itemCount];
		for (int i = 0; i < itemCount; i++)
			itemLabels[i] = TextUtil.getString(firstLabel + i);
		itemConfirmCodes = codes;
		listFlags = 16;
		layoutItems();
	}

	static void updateScreen() {
		switch (gameState) {
		case SCREEN_TITLE:
			if (keysPressed != 0)
				startGame();
			break;
		case SCREEN_MAIN:
		case SCREEN_HUB:
		case SCREEN_SHOPS:
		case SCREEN_PAUSE:
			// A list that answers -3 ends this frame's update at once.
			for (int i = 0; i < listCount; i++)
				if (lists[i].handleInput() == -3)
					return;
			// The right soft key, bit 13 = 8192, acts as back; on the pause screen it resumes, and
			// on the main menu it does nothing.
			if (isPressed(8192L, 8192L) && gameState != SCREEN_MAIN)
				runCommand(gameState == SCREEN_PAUSE ? CMD_RESUME : 2);
			break;
		case SCREEN_SLOTS:
			ItemMenuScreen.handleSlotInput();
			break;
		case SCREEN_CREATE:
			ItemMenuScreen.handleCreateHeroInput();
			break;
		case SCREEN_CLASS:
			ItemMenuScreen.handleClassInfoInput();
			break;
		case SCREEN_STORY:
			// A hero continued (campaignMode false) leaves for the hub when the loader reaches
			// step 19, before that step runs.
			if (loadStep == 19 && !campaignMode) {
				goTo(SCREEN_HUB);
				break;
			}
			GameData.runStep();
			// A finished story load returns through back only if no event is pending and the step
			// has not already opened another screen.
			if (loadStep > 19 && gameState == SCREEN_STORY && pendingEvent == 0)
				back();
			break;
		case SCREEN_STATUS:
			if (!dialogUpdate())
				ItemMenuScreen.handleStatusInput();
			break;
		case SCREEN_EQUIP:
			if (!dialogUpdate())
				ItemMenuScreen.handleEquipInput();
			break;
		case SCREEN_SPELLS:
			ItemMenuScreen.handleSkillInput();
			break;
		case SCREEN_JOURNAL:
			if (!dialogUpdate())
				ItemMenuScreen.handleJournalInput();
			break;
		case SCREEN_LOOT:
			ItemMenuScreen.handleLootInput();
			break;
		case SCREEN_STASH:
			ItemMenuScreen.handleStashInput();
			break;
		case SCREEN_REWARD:
			ItemMenuScreen.handleRewardInput();
			break;
		case SCREEN_HEAL:
			ItemMenuScreen.handleHealInput();
			break;
		case SCREEN_SOUND:
			ItemMenuScreen.handleSoundInput();
			break;
		case SCREEN_CREDITS:
			ItemMenuScreen.handleCreditsInput();
			if (isPressed(8192L, 8192L))
				runCommand(2);
			break;
		case SCREEN_LEVELUP:
			ItemMenuScreen.handleLevelUpInput();
			break;
		case SCREEN_STATPOINT:
			ItemMenuScreen.handleStatChoiceInput();
			break;
		case SCREEN_FORGE:
			ItemMenuScreen.handleUpgradeDetailInput();
			break;
		case SCREEN_VERSUS:
			ItemMenuScreen.animateVersus();
			break;
		case SCREEN_RESULTS:
			// 20512 is fire, the left soft key or 5: bits 14, 12 and 5.
			if (isPressed(20512L, 20512L))
				afterResults();
			break;
		case 27:
			ItemMenuScreen.handleMonsterIntroInput();
			break;
		case 39:
			ItemMenuScreen.handleShopInput();
			break;
		case 46:
			ItemMenuScreen.handleQuickPlayInput();
			break;
		case 49:
			ItemMenuScreen.handleMonsterPickInput();
			break;
		case 55:
			ItemMenuScreen.handleUpgradeListInput();
			break;
		case 57:
			ItemMenuScreen.handleSkillLearnedInput();
			break;
		case 58:
			ItemMenuScreen.handleStatPreviewInput();
			break;
		case 59:
		case 65:
			if (scrollTextBox())
				redrawFlags |= 0xFFFFFFFF;
			if (isPressed(8192L, 8192L))
				runCommand(2);
			break;
		case 62:
			ItemMenuScreen.handleStatDetailInput();
			break;
		case 66:
			ItemMenuScreen.runLoadStep();
			break;
		case 69:
			ItemMenuScreen.pollLists();
			if (isPressed(8192L, 8192L))
				runCommand(2);
			break;
		case 70:
			BattleController.updateState();
			break;
		case 73:
			if (isPressed(20512L, 20512L))
				runCommand(CMD_START);
			else if (isPressed(8192L, 8192L))
				runCommand(2);
			break;
		case 75:
			BattleController.advanceStep();
			// The gameState check keeps a screen opened by the step itself from being replaced by
			// the board.
			if (loadStep > 11 && gameState == 75)
				goTo(70);
			break;
		}
	}

	/* the message dialog that a first visit opens over a screen: true while it takes the keys; once closed, the
	   screen has its own soft keys back */
	static boolean dialogUpdate() {
		if (!dialogOpen)
			return false;
		// True is returned even on the frame the dialog closes, so the screen's own handler starts
		// only on the next frame.
		if (GameData.updateMessage())
			setSoftKeys(154, 136);
		return true;
	}

	static void paintScreen(Graphics g) {
		// Each screen starts from the full clip and the default font and colour, whatever the last
		// one left set.
		g.setClip(0, 0, screenWidth, screenHeight);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		switch (gameState) {
		case SCREEN_TITLE:
			drawTitle(g);
			break;
		case SCREEN_MAIN:
		case SCREEN_HUB:
		case SCREEN_SHOPS:
		case SCREEN_PAUSE:
			drawBackground(g, 0, titleId);
			for (int i = 0; i < listCount; i++)
				lists[i].paint(g, screenWidth >> 1);
			break;
		case SCREEN_SLOTS:
			ItemMenuScreen.drawSlot(g);
			break;
		case SCREEN_CREATE:
			ItemMenuScreen.drawCreateHero(g);
			break;
		case SCREEN_CLASS:
			ItemMenuScreen.drawClassInfo(g);
			break;
		case SCREEN_STATUS:
			ItemMenuScreen.drawStatus(g);
			break;
		case SCREEN_EQUIP:
			ItemMenuScreen.drawEquipList(g);
			break;
		case SCREEN_SPELLS:
			ItemMenuScreen.drawSkillList(g);
			break;
		case SCREEN_JOURNAL:
			ItemMenuScreen.drawJournal(g);
			break;
		case SCREEN_LOOT:
		case SCREEN_STASH:
			ItemMenuScreen.drawLootList(g);
			break;
		case SCREEN_REWARD:
			ItemMenuScreen.drawRewardList(g);
			break;
		case SCREEN_HEAL:
			ItemMenuScreen.drawHeal(g);
			break;
		case SCREEN_SOUND:
			ItemMenuScreen.drawSoundMenu(g);
			break;
		case SCREEN_CREDITS:
			ItemMenuScreen.drawCredits(g);
			break;
		case SCREEN_LEVELUP:
			ItemMenuScreen.drawLevelUp(g);
			break;
		case SCREEN_STATPOINT:
			ItemMenuScreen.drawStatChoice(g);
			break;
		case SCREEN_FORGE:
			ItemMenuScreen.drawUpgradeDetail(g);
			break;
		case SCREEN_VERSUS:
			ItemMenuScreen.drawVersus(g);
			break;
		case SCREEN_RESULTS:
			drawResults(g);
			break;
		case 27:
			ItemMenuScreen.drawMonsterIntro(g);
			break;
		case 39:
			ItemMenuScreen.drawShopList(g);
			break;
		case 46:
			ItemMenuScreen.drawQuickPlay(g);
			break;
		case 49:
			ItemMenuScreen.drawMonsterPick(g);
			break;
		case 55:
			ItemMenuScreen.drawUpgradeList(g);
			break;
		case 57:
			ItemMenuScreen.drawSkillLearned(g);
			break;
		case 58:
			ItemMenuScreen.drawStatPreview(g);
			break;
		case 59:
			ItemMenuScreen.drawItemInfo(g);
			break;
		case 62:
			ItemMenuScreen.drawStatDetail(g);
			break;
		case 65:
			ItemMenuScreen.drawUpgradePreview(g);
			break;
		case 69:
			ItemMenuScreen.drawLootHint(g);
			for (int i = 0; i < listCount; i++)
				lists[i].paint(g, screenWidth >> 1);
			break;
		case 70:
			BattleController.paint(g);
			break;
		case 73:
			ItemMenuScreen.drawMinigameHelp(g);
			break;
		default:
			// Every screen id without its own case, among them the loaders 21, 66 and 75, shows
			// the loading bar.
			drawLoading(g);
			break;
		}
		// The dialog is drawn last, over the screen.
		if (dialogOpen)
			GameData.drawMessage(g, false);
	}

	/* the title: the game's name and a line asking for a key */
	static void drawTitle(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TextUtil.setFont(1);
		TextUtil.drawText(g, TEXT + 37, screenWidth >> 1, screenHeight / 3, 3);
		TextUtil.setFont(0);
		TextUtil.drawText(g, 1, screenWidth >> 1, screenHeight * 2 / 3, 3);
	}

	static void drawLoading(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TextUtil.drawText(g, TEXT, screenWidth >> 1, screenHeight >> 1, 3);
		// Example: loadProgress 40 and loadStep 10 give 40 + 10 * 60 / 20 = 70 %; step 20 reaches
		// 100 %, and the result is capped there.
		int progress = Math.min(100, loadProgress + loadStep * (100 - loadProgress) / 20);
		g.setColor(0x9A8677);
		// drawRect covers width + 1 pixels, so outline and fill both span screenWidth - 40.
		g.drawRect(20, (screenHeight >> 1) + 20, screenWidth - 41, 8);
		g.fillRect(20, (screenHeight >> 1) + 20, (screenWidth - 40) * progress / 100, 9);
		if (loadingText != -1)
			TextUtil.drawWrapped(g, loadingText, 10, (screenHeight >> 1) + 40, screenWidth - 20,
					screenHeight - 26 - (screenHeight >> 1) - 40, 0, 17);
	}

	/* the end of a battle: won or lost, experience, gold, level up, an achievement */
	static void drawResults(Graphics g) {
		drawBackground(g, 0, (resultFlags & 1) != 0 ? TEXT + 23 : TEXT + 24);
		int y = 50;
		// Parameter 12 fills the number into the next text drawn.
		TextUtil.setParam(12, "" + BattleController.experienceReward);
		TextUtil.drawText(g, TEXT + 25, screenWidth >> 1, y, 17);
		// Gold is shown only for a battle won; each further line goes lineHeight + 4 pixels lower.
		if ((resultFlags & 1) != 0) {
			y += TextUtil.lineHeight + 4;
			TextUtil.setParam(12, "" + BattleController.goldReward);
			TextUtil.drawText(g, TEXT + 26, screenWidth >> 1, y, 17);
		}
		if ((resultFlags & 4) != 0) {
			y += TextUtil.lineHeight + 4;
			TextUtil.drawText(g, TEXT + 27, screenWidth >> 1, y, 17);
		}
		if ((resultFlags & 32) != 0) {
			y += TextUtil.lineHeight + 4;
			TextUtil.drawText(g, TEXT + 28, screenWidth >> 1, y, 17);
			TextUtil.drawText(g, TEXT + 29 + lastAchievement, screenWidth >> 1, y + TextUtil.lineHeight, 17);
		}
	}

	static void startGame() {
		// The global state, the saves and every table are loaded before any screen needs them.
		GameState.loadGlobalState();
		GameState.loadAllSaves();
		GameData.loadExpTable();
		GameState.spellUnlocks = GameState.loadShortMatrix(16);
		ItemEffects.spellTable = GameState.loadByteMatrix(17);
		TileMap.equipSlotByKind = GameState.loadShortArray(18);
		TileMap.baseValues = GameState.loadShortArray(19);
		TileMap.owners = GameState.loadByteArray(20);
		TileMap.minLevels = GameState.loadByteArray(21);
		TileMap.maxLevels = GameState.loadByteArray(22);
		TileMap.actionCosts = GameState.loadByteArray(23);
		TileMap.weaponDamage = GameState.loadByteArray(24);
		TileMap.forgeMaterials = GameState.loadByteMatrix(25);
		TileMap.loadCodes();
		loadImage(2);
		loadImage(12);
		loadImage(16);
		loadImage(26);
		// Sheet 16 must be loaded first: it becomes the sheet that every PagedList draws with.
		PagedList.uiSheet = sprites[16];
		goTo(SCREEN_MAIN);
	}

	/* deferred events: 32 pauses the board, 64 shows a minigame's help, 68 loads the board */
	static void postEvent(int event) {
		pendingEvent = event;
	}

	static void runEvent(int event) {
		switch (event) {
		case 32:
			TextUtil.stopSounds();
			goTo(SCREEN_PAUSE);
			break;
		case 0x40:
			// 0x40 is event 64: the help text for the board's type, shown through the message
			// dialog.
			showMessage(1233 + BattleController.boardType);
			BattleController.nextMode = 16;
			GameData.openMessage();
			break;
		case 68:
			// Already on the help screen, nothing happens; otherwise a board type of 0 goes
			// straight to the loader 75, any other to the help screen 73.
			if (gameState != 73)
				goTo(BattleController.nextBoardType == 0 ? 75 : 73);
			break;
		}
	}

	static void runCommand(int code) {
		// The selection of the topmost list, or 0 when the screen has none.
		int sel = listCount > 0 ? lists[listCount - 1].getSelected() : 0;
		switch (code) {
		case 2:
			back();
			break;
		case 16:
			campaignMode = false;
			BattleController.initLevel(BattleController.monsterId, 0);
			break;
		case 19:
			ItemMenuScreen.takeStashItem();
			break;
		case 79:
			ItemMenuScreen.storeStashItem();
			break;
		case 29:
			TextUtil.stopSounds();
			goTo(SCREEN_HUB);
			break;
		case 33:
			ItemMenuScreen.pendingId = itemIds[lists[0].getSelected()];
			ItemMenuScreen.needsRefresh = true;
			goTo(SCREEN_STASH);
			break;
		case 34:
			// The chosen base stat gains one point, and max HP is recomputed, since it may depend
			// on it.
			GameState.baseStats[ItemMenuScreen.chosenStat]++;
			GameData.refreshMaxHp();
			GameState.isDirty = true;
			goTo(SCREEN_LEVELUP);
			break;
		case 46:
			buy(lists[1].getSelected());
			break;
		case 52:
			GameState.sellItem(TileMap.listCodes[lists[1].getSelected()]);
			GameState.isDirty = true;
			ItemMenuScreen.openShopList(3);
			break;
		case 49:
			GameState.clearSlot(GameState.currentSlot);
			GameState.setSlotValue(GameState.currentSlot, -1);
			GameState.saveGlobalState();
			// openScreen rebuilds the slot screen without touching the back stack.
			openScreen(SCREEN_SLOTS);
			break;
		case 50:
			heroClass = 0;
			GameState.portraits[GameState.currentSlot] = 0;
			goTo(SCREEN_CREATE);
			break;
		case 55:
			GameState.loadSlot(GameState.currentSlot, true);
			heroClass = GameState.classIds[GameState.currentSlot];
			playStory();
			/* a hero continued opens at the camp: the loader stops before the story step */
			campaignMode = false;
			break;
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			campaignMode = false;
			BattleController.setNextBoard(code - 55, ItemMenuScreen.difficulty);
			break;
		case 65:
		case 66:
			equip(TileMap.listCodes[lists[1].getSelected()], code == 65);
			break;
		case 73:
			forge();
			break;
		case 74:
			soundOn = lists[0].getSelected() == 0;
			musicChanged();
			break;
		case 82:
			musicVolume = lists[1].getSelected();
			musicChanged();
			break;
		case 76:
			ItemMenuScreen.takeLoot();
			break;
		case 78:
			ItemMenuScreen.storeLoot();
			break;
		case 77:
			TileMap.selectedIndex = TileMap.listCodes[lists[0].getSelected()];
			goTo(SCREEN_FORGE);
			break;
		case 80:
			// Toggles the selected spell, then updates its row mark and the left soft key: 177
			// while active, 176 while a spell slot is free, else 154.
			if (GameState.skillActive[sel])
				GameState.removeActiveSkill(sel);
			else
				GameState.addActiveSkill(sel);
			GameState.isDirty = true;
			lists[listCount - 1].rowMarks[sel] = (byte) (GameState.skillActive[sel] ? 1 : 0);
			setSoftKeys(GameState.skillActive[sel] ? 177 : GameState.activeCount < BattleController.SPELL_SLOTS ? 176 : 154, 136);
			break;
		case 81:
			// Entry 1 opens the class screen; otherwise the focus moves on, and the last list gets
			// soft key 264.
			if (ItemMenuScreen.selected == 1) {
				goTo(SCREEN_CLASS);
			} else if (moveCursor(true) == listCount - 1) {
				setSoftKeys(264, 136);
			}
			break;
		case 85:
			GameState.names[GameState.currentSlot] = rowText(0, lists[0].getSelected());
			break;
		case 86:
			heroClass = lists[1].getSelected();
			GameState.resetSlot(heroClass);
			redrawFlags |= 0xFFFFFFFF;
			break;
		case 87:
			GameState.portraits[GameState.currentSlot] = (byte) lists[2].getSelected();
			// Portrait 0 takes the male names, any other the female ones; the name list is
			// reloaded and its selection becomes the hero's name.
			String[] names = lists[2].getSelected() == 0 ? GameState.maleNames : GameState.femaleNames;
			lists[0].loadRows(names, names.length);
			GameState.names[GameState.currentSlot] = names[lists[0].getSelected()];
			redrawFlags |= 0xFFFFFFFF;
			break;
		case 88:
			GameState.resetSlot(heroClass);
			GameState.setSlotValue(GameState.currentSlot, 0);
			ItemMenuScreen.selected = 0;
			playStory();
			break;
		case 90:
			BattleController.monsterId = ItemMenuScreen.monsterKeys[sel];
			// The monster's portrait is loaded only the first time it is needed.
			if (sprites[GameData.monsterPortraits[BattleController.monsterId]] == null)
				loadImage(GameData.monsterPortraits[BattleController.monsterId]);
			ItemMenuScreen.layoutMonsterInfo();
			break;
		case 91:
			ItemMenuScreen.difficulty = sel + 1;
			break;
		case 111:
			// Selections 0 and 1 stay as they are and 2 or more move up by one, so 2 gives 3 and
			// index 2 is never picked.
			ItemMenuScreen.minigameIndex = lists[0].getSelected() > 1 ? lists[0].getSelected() + 1 : lists[0].getSelected();
			break;
		case 92:
			ItemMenuScreen.resetListCount();
			break;
		case 93:
			ItemMenuScreen.openAttributeList();
			break;
		case 94:
			ItemMenuScreen.openManaList();
			break;
		case 95:
			ItemMenuScreen.openBonusList();
			break;
		case 96:
			ItemMenuScreen.openRateList();
			break;
		case 97:
			listCount = 1;
			ItemMenuScreen.openJournalList();
			break;
		case 98:
			listCount = 1;
			ItemMenuScreen.openCompletedQuestList();
			break;
		case 99:
			ItemMenuScreen.refreshEquipList();
			break;
		case 100:
		case 102:
			listCount = 1;
			BattleController.setupMenuItems(code == 100);
			break;
		case 101:
		case 103:
			listCount = 1;
			BattleController.setupSideMenu(code == 101);
			break;
		case 104:
			BattleController.applySelection();
			break;
		case 105:
			ItemMenuScreen.openShopList(2);
			break;
		case 106:
			ItemMenuScreen.openShopList(3);
			break;
		case 107:
			ItemMenuScreen.openLootList((byte) 0);
			break;
		case 108:
			ItemMenuScreen.openLootList((byte) 3);
			break;
		case 110:
			GameState.currentSlot = (byte) lists[0].getSelected();
			ItemMenuScreen.openSlotActions();
			break;
		case 112:
			back();
			break;
		case 124:
			ItemMenuScreen.openStashList((byte) 0);
			break;
		case 125:
			ItemMenuScreen.openStashList((byte) 3);
			break;
		case CMD_PLAY:
			goTo(SCREEN_SLOTS);
			break;
		case CMD_OPTIONS:
			goTo(SCREEN_SOUND);
			break;
		case CMD_CREDITS:
			goTo(SCREEN_CREDITS);
			break;
		case CMD_EXIT:
			instance.destroy();
			PuzzleQuest2.app.notifyDestroyed();
			break;
		case CMD_STORY:
			playStory();
			break;
		case CMD_STATUS:
			goTo(SCREEN_STATUS);
			break;
		case CMD_EQUIP:
			goTo(SCREEN_EQUIP);
			break;
		case CMD_SPELLS:
			goTo(SCREEN_SPELLS);
			break;
		case CMD_JOURNAL:
			goTo(SCREEN_JOURNAL);
			break;
		case CMD_SHOPS:
			goTo(SCREEN_SHOPS);
			break;
		case CMD_FORGE:
			ItemMenuScreen.openUpgradeMenu();
			break;
		case CMD_HEAL:
			goTo(SCREEN_HEAL);
			break;
		case CMD_QUICKBATTLE:
			ItemMenuScreen.resetForLoad();
			break;
		case CMD_QUICKPLAY:
			goTo(46);
			break;
		case CMD_MAINMENU:
			// The hero is synced and saved with the globals before leaving for the main menu.
			GameData.syncState();
			GameState.saveSlot(GameState.currentSlot, true);
			GameState.saveGlobalState();
			goTo(SCREEN_MAIN);
			break;
		case CMD_SHOP:
		case CMD_SHOP + 1:
		case CMD_SHOP + 2:
		case CMD_SHOP + 3:
		case CMD_SHOP + 4:
		case CMD_SHOP + 5:
			int type = 0;
			// The first shop type whose offset matches the entry; if the type two further on has
			// the same offset, the hero's tier picks among them.
			while (TileMap.slotOffsets[type] != code - CMD_SHOP)
				type++;
			if (type + 2 < TileMap.slotOffsets.length && TileMap.slotOffsets[type + 2] == code - CMD_SHOP)
				type += GameData.getTierIndex();
			TileMap.openStockList(type);
			break;
		case CMD_RESUME:
			goTo(70);
			break;
		case CMD_QUIT:
			BattleController.unloadLevel();
			// A quick-play board, outside the campaign, returns to quick play; a story battle
			// returns to the hub.
			goTo(BattleController.boardType != 0 && !campaignMode ? 46 : SCREEN_HUB);
			break;
		case CMD_LEAVE:
			// Sprite 54 is let go before moving on.
			sprites[54] = null;
			prepareSave();
			break;
		case CMD_FIGHT:
			goTo(SCREEN_VERSUS);
			break;
		case CMD_START:
			goTo(75);
			break;
		}
	}

	static String rowText(int list, int row) {
		return TextUtil.toText(lists[list].rowData[row]);
	}

	/* the hero's next story step: the campaign loader, then the step's battle or minigame */
	static void playStory() {
		// Sets saveReady and campaignMode, remembers the slot and clears the message, before the
		// story loader opens.
		saveReady = true;
		campaignMode = true;
		lastSaveSlot = GameState.currentSlot;
		GameData.messageId = 0;
		goTo(SCREEN_STORY);
	}

	static void buy(int row) {
		int code = TileMap.stock[TileMap.currentList][row];
		int price = TileMap.computeValue(code);
		// A purchase is refused, with nothing changed, when gold is short or the inventory already
		// holds 24 items.
		if (GameState.gold[GameState.currentSlot] < price || GameState.inventoryCount >= 24)
			return;
		GameState.gold[GameState.currentSlot] -= price;
		GameState.addItem(code);
		TileMap.removeStockItem(row, TileMap.currentList);
		GameState.isDirty = true;
		// The list is reopened so that it shows the stock without the item sold.
		ItemMenuScreen.openShopList(2);
	}

	/* an inventory item goes into its equipment slot (a two-handed one into both hands, a
	   one-handed one into the hand of the tab), or out of it */
	static void equip(int slot, boolean on) {
		// Example: a two-hander fills slots 2 and 3; equipping a one-handed item (51) with
		// filterType 2 then puts it in slot 2 and, since slot 3 still holds a two-handed item,
		// empties slot 3. With on false, only the slots holding this item are emptied.
		int type = GameState.getItemEquipSlot(slot);
		for (int i = 0; i < 6; i++) {
			boolean fits = i == type || type == 50 && (i == 2 || i == 3) || type == 51 && i == TileMap.filterType;
			// Emptied are the slots holding this item, and, when equipping, the slots it fits and
			// a hand holding a two-handed item when the new item also goes in a hand.
			if (GameState.equipSlots[i] == slot || on && (fits || (i == 2 || i == 3) && GameState.equipSlots[i] != -1
					&& GameState.getItemEquipSlot(GameState.equipSlots[i]) == 50 && (type == 50 || type == 51 || type == 2 || type == 3)))
				GameState.equipSlots[i] = -1;
			if (on && fits)
				GameState.equipSlots[i] = (byte) slot;
		}
		GameState.isDirty = true;
		ItemMenuScreen.refreshEquipList();
	}

	/* the forge: the materials and gold are taken and the item goes up a quality (its variant) */
	static void forge() {
		int slot = TileMap.selectedIndex;
		int item = GameState.inventory[slot];
		// If trySpend fails, the item and the inventory stay unchanged.
		if (!TileMap.trySpend(item, false))
			return;
		// Kind and level are kept; only the variant goes up by one.
		GameState.inventory[slot] = TileMap.encode(TileMap.getKind(item), TileMap.getLevel(item), TileMap.getVariant(item) + 1);
		GameState.isDirty = true;
		back();
	}

	static void musicChanged() {
		// Example: volume 2 with sound on gives mode 3; volume 0 with sound on gives 2, and the
		// sounds playing stop.
		soundMode = (musicVolume > 0 ? 1 : 0) | (soundOn ? 2 : 0);
		if (musicVolume == 0)
			TextUtil.stopSounds();
	}

	/* after the results: the loot of a battle won, else on with the story */
	static void showResults() {
		TextUtil.stopSounds();
		goTo(SCREEN_RESULTS);
	}

	static void afterResults() {
		// Only a battle won on board type 0 goes through the loot screen first.
		if ((resultFlags & 1) != 0 && BattleController.boardType == 0) {
			ItemMenuScreen.firstVisit = true;
			goTo(SCREEN_LOOT);
		} else {
			GameState.isDirty = true;
			prepareSave();
		}
	}

	/* the story goes on after a step won, the reward of its quest is chosen, and a level up gives a stat point,
	   then shows the new level and spell */
	static void prepareSave() {
		// A step won in the campaign advances the row and raises the story progress, never
		// lowering it, and saves; the won bit is cleared so a second call cannot advance again.
		if (campaignMode && (resultFlags & 1) != 0) {
			GameData.applyPoolItem();
			GameData.currentRow++;
			if (GameData.getTierIndex() > storyProgress)
				setStoryProgress(GameData.getTierIndex());
			GameData.syncState();
			GameState.saveSlot(GameState.currentSlot, true);
			GameState.saveGlobalState();
			resultFlags &= ~1;
		}
		campaignMode = false;
		// Reward, then stat point, then back to the hub or quick play: each clears its bit, so
		// each later call goes one step further.
		if ((stateFlags & 8) != 0) {
			stateFlags &= ~8;
			goTo(SCREEN_REWARD);
		} else if ((resultFlags & 4) != 0) {
			resultFlags &= ~4;
			goTo(SCREEN_STATPOINT);
		} else {
			goTo(saveReady ? SCREEN_HUB : 46);
		}
	}

	/* the board's sides are set: a battle starts with no result yet */
	static void prepareBattle() {
		resultFlags = 0;
		perfectBattle = true;
		bigMatch = false;
		playerIndex = 0;
	}

	/* a minigame's reward: materials, more for the bigger games */
	static void giveMaterials(boolean big) {
		int count = big ? 3 : 1;
		// One random material is added per roll: 3 for a big game, 1 for any other.
		for (int i = 0; i < count; i++)
			GameState.addMaterial(TileMap.randomMaterial(), 1);
	}

	static void refreshMenus() {
		// Rebuilds the current screen's lists; the back stack is not touched.
		openScreen(gameState);
	}

	static void setStoryProgress(int progress) {
		storyProgress = progress;
	}

	/* statistics and achievements */

	static void addStat(int stat, int kind, int amount) {
		// stat and kind must lie within 0 to 4, the size of statistics.
		statistics[stat][kind] += amount;
	}

	static void addExperienceStatistic(int stat, int amount) {
		statistics[stat][4] += amount;
	}

	static boolean hasAchievement(int id) {
		return achievements[id];
	}

	static void unlockAchievement(int id) {
		achievements[id] = true;
		// The unlock is saved at once with the global state.
		GameState.saveGlobalState();
	}

	/* loading */

	static void setLoading(boolean on) {
		loading = on;
	}

	static void resetLoad() {
		loadStep = 0;
		loadProgress = 0;
		loadingText = -1;
	}

	static void setLoadProgress(int percent) {
		loadProgress = percent;
	}

	/* the text that the loading screen shows */
	static void setLoadingText(int textId) {
		loadingText = textId;
	}

	static void clearState() {
		resetLoad();
		resetState();
	}

	static void resetState() {
		listCount = 0;
		dialogOpen = false;
		dialogState = 0;
	}

	/* sprite i of the bank "s": its descriptor in block i, its image in block i + 1 */
	static void loadResource(int i, boolean buildFrames, boolean keep) {
		// The bank is opened on each call; loadImage closes it afterwards, and a sprite already in
		// slot i is replaced.
		ResourceReader.open("s", 200, TextUtil.sIndex);
		Sprite sprite = new Sprite();
		ResourceReader.seekTo(i);
		sprite.loadData();
		sprite.loadFromBytes(ResourceReader.readBlock(i + 1), 0);
		sprites[i] = sprite;
	}

	static void loadImage(int i) {
		loadResource(i, false, false);
		ResourceReader.close();
	}

	/* lists */

	static void setListArea(int x, int y, int w, int h) {
		listLeft = x;
		listTop = y;
		listWidth = w;
		listHeight = h;
	}

	/* the staged fields become lists[listCount++], and return to their defaults (the ids and kinds stay: the
	   screens read them back); a list with no rows runs no codes */
	static void layoutItems() {
		// With no rows, the codes are dropped, so an empty list runs nothing.
		if (itemCount == 0)
			itemConfirmCodes = itemSelectCodes = null;
		short[][] rows = new short[itemCount][];
		for (int i = 0; i < itemCount; i++)
			rows[i] = TextUtil.toChars(itemLabels[i] == null ? "" : itemLabels[i]);
		PagedList list = new PagedList();
		list.load(listLeft, listTop, listWidth, listHeight, (byte) listMode, itemCount / columnCount, columnCount, rows,
				itemIcons, listEnabled, 12, itemFlags, itemIds, itemKinds, itemChecked, itemConfirmCodes, itemSelectCodes, scrollViewport,
				listFlags, initialSelection, colAnchors, colWidthHints, false, itemTrends);
		// lists holds eight, so a screen can build at most eight lists.
		lists[listCount++] = list;
		itemCount = 0;
		columnCount = 1;
		listFlags = 0;
		initialSelection = 0;
		listEnabled = true;
		scrollViewport = false;
		itemLabels = null;
		itemIcons = itemConfirmCodes = itemSelectCodes = itemTrends = colAnchors = colWidthHints = null;
		itemFlags = null;
		itemChecked = null;
	}

	static void clearMenus() {
		listCount = 0;
	}

	/* the focus moves to the next or the previous list; returns the list that has it */
	static int moveCursor(boolean down) {
		// The last enabled list is taken as the one with the focus.
		for (int i = 0; i < listCount; i++)
			if (lists[i].isEnabled())
				menuCursor = i;
		lists[menuCursor].setScrollMode(lists[menuCursor].scrollViewport, false);
		// Wraps around: with 3 lists and the focus on 2, down gives 0 and up gives (2 + 2) % 3 =
		// 1. listCount must not be 0.
		menuCursor = (menuCursor + (down ? 1 : listCount - 1)) % listCount;
		lists[menuCursor].setScrollMode(lists[menuCursor].scrollViewport, true);
		redrawFlags |= 0xFFFFFFFF;
		return menuCursor;
	}

	static int firstListSelection() {
		return lists[0].getSelected();
	}

	/* the text box: one wrapped text, scrolled with up and down */

	static void openTextBox(int x, int y, int w, int h, int textId, int anchor) {
		// The text is looked up by id, then shown like any other text.
		openTextBoxChars(x, y, w, h, TextUtil.getTextShorts(textId), anchor);
	}

	static void openTextBoxChars(int x, int y, int w, int h, short[] text, int anchor) {
		boxText = text;
		boxX = x;
		boxY = y;
		boxWidth = w;
		boxHeight = h;
		boxAnchor = anchor;
		// A new text always starts at its first line.
		boxFirstLine = 0;
	}

	static void drawTextBox(Graphics g) {
		if (boxText == null)
			return;
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		g.setColor(backgroundColor);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		// The vertical centre bit is removed from the anchor, so the text is laid out from the
		// box's top.
		TextUtil.drawWrapped(g, boxText, boxX, boxY, boxWidth, boxHeight, boxFirstLine, boxAnchor & ~Graphics.VCENTER);
	}

	/* scrolls the text box; true when it moved */
	static boolean scrollTextBox() {
		if (boxText == null)
			return false;
		TextUtil.setFont(0);
		int lines = TextUtil.countLines(boxText, boxWidth);
		if (isPressed(131076L, 131136L) && boxFirstLine > 0) {
			boxFirstLine--;
			return true;
		}
		if (isPressed(262400L, 262160L) && (lines - boxFirstLine) * TextUtil.lineHeight > boxHeight) {
			boxFirstLine++;
			return true;
		}
		return false;
	}

	/* the message dialog: GameData draws and pages it */
	static void showMessage(int textId) {
		// Only the text is queued; runEvent then opens the dialog through GameData.openMessage.
		GameData.pendingMessageId = textId;
		dialogState = 0;
	}

	static void closeDialog() {
		dialogOpen = false;
		GameData.messageId = 0;
		redrawFlags |= 0xFFFFFFFF;
	}

	/* drawing */

	static void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	static void drawSoftKeys(Graphics g) {
		g.setColor(0x2B1E16);
		// A 26-pixel bar at the bottom; every screen keeps clear of it.
		g.fillRect(0, screenHeight - 26, screenWidth, 26);
		g.setColor(0x9A8677);
		g.drawLine(0, screenHeight - 26, screenWidth, screenHeight - 26);
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		// Anchor 6 is LEFT | VCENTER and 10 is RIGHT | VCENTER, both centred on the bar at y =
		// height - 13.
		TextUtil.drawText(g, leftSoftKey, 4, screenHeight - 13, 6);
		TextUtil.drawText(g, rightSoftKey, screenWidth - 4, screenHeight - 13, 10);
	}

	/* the bar above the soft keys */
	static void drawSoftKeyBar(Graphics g, int x, int y, int w) {
		g.setColor(0x2B1E16);
		g.fillRect(x, y, w, TextUtil.lineHeight + 8);
		g.setColor(0x9A8677);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y + TextUtil.lineHeight + 7, x + w, y + TextUtil.lineHeight + 7);
	}

	static void setFlashColor(int rgb) {
		backgroundColor = rgb;
		redrawFlags |= 0xFFFFFFFF;
	}

	/* the screen's background and its title bar */
	static void drawBackground(Graphics g, int style, int title) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Style 10 uses a darker fill; any other style uses backgroundColor, which setFlashColor
		// can change.
		g.setColor(style == 10 ? 0x1F1712 : backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight - 26);
		g.setColor(0x3A2A1E);
		// A 28-pixel title bar with a line under it and the title centred at y 14.
		g.fillRect(0, 0, screenWidth, 28);
		g.setColor(0x9A8677);
		g.drawLine(0, 28, screenWidth, 28);
		TextUtil.setFont(1);
		TextUtil.setColor(0);
		TextUtil.drawText(g, title, screenWidth >> 1, 14, 3);
		TextUtil.setFont(0);
	}

	/* an icon of the icon sheet 12 */
	static void drawIconAt(Graphics g, int icon, int x, int y) {
		sprites[12].drawFrame(g, icon, x, y, 0);
	}

	static void drawIcon(Graphics g, int sheet, int frame, int x, int y) {
		sprites[sheet].drawFrame(g, frame, x, y, 0);
	}

	static void drawTextAt(Graphics g, int textId, int x, int y) {
		TextUtil.setFont(1);
		TextUtil.drawText(g, textId, x, y, 3);
		TextUtil.setFont(0);
	}

	static void drawHeaderText(Graphics g, int textId, int x, int y, int w) {
		g.setColor(0x3A2A1E);
		g.fillRect(x, y, w, TextUtil.lineHeight + 2);
		TextUtil.drawText(g, textId, x + (w >> 1), y + 1, 17);
	}

	static void drawTextStrip(Graphics g, int x, int y, int w, int textId) {
		TextUtil.drawWrapped(g, textId, x, y, w, TextUtil.countLines(textId, w) * TextUtil.lineHeight, 0, 17);
	}

	static void drawSubtitle(Graphics g, int x, int y, int w, String s) {
		TextUtil.drawText(g, TextUtil.toChars(s), x, y, 20);
	}

	static void drawLabel(Graphics g, int textId, int textX, int anchor, int barX, int barY, int barW) {
		drawLabelText(g, TextUtil.getTextShorts(textId), textX, anchor, barX, barY, barW);
	}

	static void drawLabelText(Graphics g, short[] text, int textX, int anchor, int barX, int barY, int barW) {
		g.setColor(0x3A2A1E);
		g.fillRect(barX, barY, barW, TextUtil.lineHeight + 4);
		// Only the anchor's horizontal bits are kept; the text always hangs from the bar's top, 2
		// pixels in.
		TextUtil.drawText(g, text, textX, barY + 2, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
	}

	/* a text in a cell, centred on the cell's height */
	static void drawTextCell(Graphics g, int x, int y, int w, int h, String s, int anchor) {
		// The x is the cell's right edge, its centre or its left edge, by the anchor's horizontal
		// bits; the text is always centred on the cell's height.
		int tx = (anchor & Graphics.RIGHT) != 0 ? x + w : (anchor & Graphics.HCENTER) != 0 ? x + (w >> 1) : x;
		TextUtil.drawText(g, TextUtil.toChars(s), tx, y + (h >> 1), (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.VCENTER);
	}

	/* a text block in a box; returns the y below it */
	static int drawTextBlock(Graphics g, int x, int y, int w, int h, int textId, int anchor) {
		TextUtil.drawWrapped(g, textId, x, y, w, h, 0, anchor);
		return y + h;
	}

	/* the current hero's portrait */
	static void drawPortrait(Graphics g, int x, int y) {
		// The portrait comes from the hero's class and chosen portrait, and is loaded the first
		// time it is drawn.
		int id = GameState.heroPortraits[GameState.classIds[GameState.currentSlot]][GameState.portraits[GameState.currentSlot]];
		if (sprites[id] == null)
			loadImage(id);
		sprites[id].drawFrame(g, 0, x, y, 0);
	}

	/* a translucent fill: the colour's top byte is its alpha */
	static void fillPanel(Graphics g, int x, int y, int w, int h, int argb) {
		// One row of pixels is filled once and drawn h times, with alpha blending on; example:
		// 0x80000000 is black at about half strength.
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}
}
