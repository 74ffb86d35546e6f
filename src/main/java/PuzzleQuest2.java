/*
 * The first startApp builds the GameCanvas, shows it and runs it on a new thread; later calls only
 * show it again. Pause and destroy are passed on to the canvas, and pause is passed on only while
 * GameCanvas.pauseCount is zero or less.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleQuest2 extends MIDlet {

	public void startApp() {
		if (gameCanvas == null) {
			display = Display.getDisplay(this);
			app = this;
			gameCanvas = new GameCanvas(this, display);
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		} else {
			display = Display.getDisplay(this);
			app = this;
			display.setCurrent(gameCanvas);
		}

	}

	public void pauseApp() {
		if (GameCanvas.pauseCount <= 0 && gameCanvas != null)
			gameCanvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (gameCanvas != null)
			gameCanvas.destroy();
	}

	public static PuzzleQuest2 app;
	public static Display display;
	public static GameCanvas gameCanvas;

}
