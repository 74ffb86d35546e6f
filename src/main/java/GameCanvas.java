import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* The game's canvas: the screen machine, input, drawing and the shared state of every screen */

class GameCanvas extends Canvas implements Runnable {
	static GameCanvas instance;
	static int pauseCount;
	static Random random = new Random();
	static int screenWidth;
	static int screenHeight;

	/* screen ids (goTo) without a screen of their own in the other files */
	static final int SCREEN_TITLE = 1;

	static int gameState = -1;
	static int redrawFlags;
	static int tickDelay = 100;
	static int statusFlags;
	static boolean soundOn = true;
	static int musicOn = 2;

	/* key bits: bit n = digit n, 10 '*', 11 '#', 12 left soft, 13 right soft, 14 fire, 15-18 left/right/up/down */
	static long keysLatched;
	static long keysPressed;
	static long keysHeld;
	static long repeatsLatched;
	static long keysRepeated;

	MIDlet midlet;
	Display display;
	GameLoop loop;
	Image buffer;
	long lastFrame;

	GameCanvas(MIDlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		instance = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public void run() {
		goTo(SCREEN_TITLE);
		loop = new GameLoop(this);
		loop.run();
	}

	void pause() {
		pauseCount = 1;
	}

	protected void showNotify() {
		pauseCount = 0;
		redrawFlags |= 0xFFFFFFFF;
	}

	void destroy() {
		if (loop != null)
			loop.running = false;
	}

	/* called by the GameLoop: runs the screen updates that are due, then paints */
	synchronized void tick() {
		long now = System.currentTimeMillis();
		int frames = (int) ((now - lastFrame) / tickDelay);
		if (frames < 1 || lastFrame == 0)
			frames = 1;
		if (frames > 5)
			frames = 5;
		lastFrame = now;
		for (int i = 0; i < frames; i++)
			frame();
		repaint();
		serviceRepaints();
	}

	void frame() {
		keysPressed = keysLatched;
		keysLatched = 0;
		keysRepeated = repeatsLatched;
		repeatsLatched = 0;
		updateScreen();
	}

	static void setTickDelay(int ms) {
		tickDelay = ms;
	}

	protected void paint(Graphics g) {
		if (buffer == null || buffer.getWidth() != screenWidth || buffer.getHeight() != screenHeight) {
			buffer = Image.createImage(screenWidth, screenHeight);
			redrawFlags |= 0xFFFFFFFF;
		}
		synchronized (this) {
			paintScreen(buffer.getGraphics());
			redrawFlags = 0;
		}
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		redrawFlags |= 0xFFFFFFFF;
	}

	/* input */

	static long keyBit(int keyCode) {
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

	protected void keyPressed(int keyCode) {
		long bit = keyBit(keyCode);
		keysLatched |= bit;
		keysHeld |= bit;
	}

	protected void keyRepeated(int keyCode) {
		repeatsLatched |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(keyCode);
	}

	/* the second mask is the keypad turned for a landscape screen */
	static boolean isPressed(long mask, long rotatedMask) {
		return (keysPressed & (screenHeight < screenWidth ? rotatedMask : mask)) != 0;
	}

	static boolean isHeld(long mask, long rotatedMask) {
		return (keysHeld & (screenHeight < screenWidth ? rotatedMask : mask)) != 0;
	}

	static InputStream openResource(String name) {
		return GameCanvas.class.getResourceAsStream("/" + name);
	}

	/* the screen machine: screen ids (goTo) and command codes (runCommand) are two number spaces */

	static void goTo(int screen) {
		gameState = screen;
		redrawFlags |= 0xFFFFFFFF;
		switch (screen) {
		}
	}

	static void runCommand(int code) {
		switch (code) {
		}
	}

	static void updateScreen() {
		switch (gameState) {
		case SCREEN_TITLE:
			break;
		}
	}

	static void paintScreen(Graphics g) {
		switch (gameState) {
		case SCREEN_TITLE:
			drawTitle(g);
			break;
		}
	}

	/* the title: the game's name and a line asking for a key */
	static void drawTitle(Graphics g) {
		g.setColor(0x15100D);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TextUtil.setFont(1);
		TextUtil.drawText(g, 0, screenWidth >> 1, screenHeight / 3, 3);
		TextUtil.setFont(0);
		TextUtil.drawText(g, 1, screenWidth >> 1, screenHeight * 2 / 3, 3);
	}
}
