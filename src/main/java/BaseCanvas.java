import javax.microedition.lcdui.Canvas;

/**
 * The full-screen MIDP 2.0 canvas that StrategyGameCanvas draws on; it draws its own soft keys.
 */
public abstract class BaseCanvas extends Canvas {

	protected BaseCanvas() {
		setFullScreenMode(true);
	}
}
