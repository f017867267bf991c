import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the canvas, shows it and starts its loop thread; later
 * calls only show it again. The payment forms reach the canvas through canvas.
 */
public class Main extends MIDlet {

	static Main instance;
	static Display display;
	static StrategyGameCanvas canvas;

	public Main() {
		instance = this;
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		if (canvas == null) {
			try {
				canvas = new StrategyGameCanvas();
			} catch (Exception exception) {
				reportError(exception);
				return;
			}
			display.setCurrent(canvas);
			new Thread(canvas).start();
			return;
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			if (canvas.musicPlayer != null) {
				canvas.musicPlayer.stop();
			}
			if (canvas.titleMusicPlayer != null) {
				canvas.titleMusicPlayer.stop();
			}
		}
		notifyDestroyed();
	}

	/**
	 * Called from the canvas's paint on every failing frame, so it only logs.
	 */
	static void reportError(Exception exception) {
		System.out.println("error: " + exception);
	}
}
