import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the host does, and drives the real
 * canvas with keys, taps and paints through the emulator's event queue.
 */
class GameDriver {

	static StrategyGameCanvas canvas;

	interface Condition {
		boolean holds();
	}

	static StrategyGameCanvas start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "Main"});
		waitFor("the canvas is shown", new Condition() {
			public boolean holds() {
				return Main.display != null && Main.canvas != null && Main.display.getCurrent() == Main.canvas;
			}
		});
		canvas = Main.canvas;
		return canvas;
	}

	/**
	 * Starts as on a later launch (the first-run flag already written), so the intro can be
	 * skipped, and goes on to the title menu.
	 */
	static StrategyGameCanvas startAtTitle() throws Exception {
		start();
		SaveStore store = new SaveStore();
		store.open("ctrl");
		store.put("first", "0");
		store.close();
		press(-7);
		waitForScreen(-1);
		press(-6);
		action(Canvas.FIRE);
		waitForScreen(13);
		press(-7);
		waitForScreen(3);
		return canvas;
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		waitFor(what, condition, 40);
	}

	static void waitFor(String what, Condition condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what + " (stage " + canvas.stage + ", screen " + StrategyGameCanvas.screenMode + ", view " + StrategyGameCanvas.viewMode + ", phase " + canvas.phase + ", skip " + StrategyGameCanvas.skipMode + ", paused " + StrategyGameCanvas.paused + ", enemies " + (canvas.map == null ? -1 : canvas.map.enemies.size()) + ")");
			}
			Thread.sleep(20);
		}
	}

	static void waitForScreen(final int mode) throws InterruptedException {
		waitFor("screenMode " + mode, new Condition() {
			public boolean holds() {
				return StrategyGameCanvas.screenMode == mode;
			}
		});
	}

	static void waitForPhase(final int phase) throws InterruptedException {
		Condition reached = new Condition() {
			public boolean holds() {
				dismissTip();
				return StrategyGameCanvas.screenMode == 2 && StrategyGameCanvas.viewMode == 4 && !StrategyGameCanvas.skipMode
						&& !StrategyGameCanvas.paused && canvas.phase == phase;
			}
		};
		waitFor("phase " + phase, reached);
		// A tutorial tip may come up on the next frames.
		frames(3);
		waitFor("phase " + phase, reached);
	}

	static void frames(int n) throws InterruptedException {
		Thread.sleep(n * 70L);
	}

	static void press(int keyCode) throws InterruptedException {
		// The release goes to the same display even when the press has already ended the MIDlet.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		frames(2);
	}

	static void action(int gameAction) throws InterruptedException {
		press(canvas.getKeyCode(gameAction));
	}

	static void tap(int x, int y) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		frames(2);
	}

	// Stage 0 shows each tutorial tip once (screen 15); -6 closes it.
	static void dismissTip() {
		if (StrategyGameCanvas.screenMode == 15) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-6);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-6);
			long end = System.currentTimeMillis() + 5000;
			while (StrategyGameCanvas.screenMode == 15 && System.currentTimeMillis() < end) {
				Thread.yield();
			}
		}
	}

	// The unit stands still: no walk, animation or hit reaction.
	static Condition idle(final BattleUnit unit) {
		return new Condition() {
			public boolean holds() {
				dismissTip();
				return unit.actionState == 0 && !unit.moving && !unit.busy;
			}
		};
	}

	/**
	 * Runs code on the emulator's event thread, between paints, and waits for it.
	 */
	static void onEventThread(final Runnable code) throws InterruptedException {
		final boolean[] done = {false};
		Main.display.callSerially(new Runnable() {
			public void run() {
				code.run();
				done[0] = true;
			}
		});
		waitFor("the event thread", new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	// From free movement: opens the action menu and picks an item.
	static void chooseMenuItem(int item) throws InterruptedException {
		action(Canvas.FIRE);
		waitForPhase(0);
		for (int i = 0; i < item; i++) {
			action(Canvas.DOWN);
		}
		action(Canvas.FIRE);
	}

	// The selected unit stays where it is and ends the round for all (menu item 4).
	static void endTheRound() throws InterruptedException {
		action(Canvas.FIRE);
		waitForPhase(6);
		chooseMenuItem(4);
	}

	static Image paint() throws InterruptedException {
		final Image image = Image.createImage(240, 320);
		onEventThread(new Runnable() {
			public void run() {
				canvas.paint(image.getGraphics());
			}
		});
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * Loads a stage as a new stage is loaded, skips its opening script with the skip button and
	 * closes the mission box: the first player unit's turn (phase 28).
	 */
	static void playStage(final int stage) throws Exception {
		loadStage(stage);
		beginTurn();
	}

	static void beginTurn() throws InterruptedException {
		action(Canvas.FIRE);
		waitForPhase(28);
	}

	/**
	 * Loads a stage and skips its opening script: the mission box (phase 27).
	 */
	static void loadStage(final int stage) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				try {
					canvas.stage = (byte)stage;
					canvas.changeScreen((byte)2);
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}
		});
		skipScript();
		waitForPhase(27);
	}

	static void skipScript() throws InterruptedException {
		waitFor("script playback", new Condition() {
			public boolean holds() {
				return StrategyGameCanvas.screenMode == 2 && StrategyGameCanvas.skipMode;
			}
		});
		// The upper left of the skip button, outside the right soft key.
		tap(185, 300);
	}

	static BattleUnit unit(int id) {
		return canvas.map.unitById((byte)id);
	}
}
