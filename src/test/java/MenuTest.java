import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The first start, the title menu, the pause menu, hiding the canvas and the music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static StrategyGameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.start();
	}

	@Test
	public void a_firstStartShowsLogoSoundPromptIntroAndTitle() throws Exception {
		// Settings kept from an earlier run are read at the start.
		SaveStore store = new SaveStore();
		store.open("ctrl");
		store.put("value", "1");
		store.close();
		Image logo = GameDriver.paint();
		assertEquals(0, StrategyGameCanvas.screenMode);
		assertEquals("the logo in the middle", 0x2255aa, GameDriver.pixel(logo, 120, 160));
		GameDriver.press(-7);
		GameDriver.waitForScreen(-1);
		assertFalse(StrategyGameCanvas.firstKeyLayout);
		assertTrue(StrategyGameCanvas.firstRun);
		// Sound on: the title music starts with the intro.
		GameDriver.press(-7);
		GameDriver.waitForScreen(11);
		assertFalse(MusicPlayer.muted);
		assertEquals(Player.STARTED, canvas.titleMusicPlayer.players[0].getState());
		// Hiding the canvas stops the intro music, showing it again restarts it.
		Main.display.setCurrent(new Form("other"));
		GameDriver.waitFor("the music stops", state(canvas.titleMusicPlayer.players[0], Player.PREFETCHED));
		Main.display.setCurrent(canvas);
		GameDriver.waitFor("the music restarts", state(canvas.titleMusicPlayer.players[0], Player.STARTED));
		// On the first run the intro cannot be skipped.
		GameDriver.action(Canvas.FIRE);
		assertEquals(11, StrategyGameCanvas.screenMode);
		GameDriver.waitForScreen(13);
		GameDriver.press(-7);
		GameDriver.waitForScreen(3);
		store.open("ctrl");
		assertEquals("0", SaveStore.get("first"));
		store.close();
		// Without a save, Continue is passed over: down leads to Help.
		GameDriver.action(Canvas.DOWN);
		openAndLeave(3);
		GameDriver.action(Canvas.UP);
	}

	@Test
	public void b_pauseMenuInBattle() throws Exception {
		GameDriver.action(Canvas.FIRE);
		waitForScript();
		assertEquals("stage 0 music plays in the opening", Player.STARTED, canvas.musicPlayer.players[0].getState());
		GameDriver.skipScript();
		GameDriver.waitForPhase(27);
		GameDriver.beginTurn();
		GameDriver.press(-7);
		assertTrue(StrategyGameCanvas.paused);
		// Help, then settings, each back to the pause menu.
		GameDriver.action(Canvas.DOWN);
		openAndLeave(2);
		GameDriver.action(Canvas.DOWN);
		openAndLeave(2);
		assertTrue(StrategyGameCanvas.paused);
		GameDriver.press(-6);
		assertFalse("resumed", StrategyGameCanvas.paused);
		// The pause icon pauses too; the main menu item asks first.
		GameDriver.tap(5, 5);
		assertTrue(StrategyGameCanvas.paused);
		GameDriver.action(Canvas.UP);
		askDeclineAndConfirm(2);
		GameDriver.waitForScreen(3);
	}

	@Test
	public void c_titleMenuAndSettings() throws Exception {
		// With a save, Continue is in the list: two steps down to Help.
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.DOWN);
		// Help by a tap on its box, and its text scrolls.
		GameDriver.tap(120, 175 + 2 * 20 + 9);
		GameDriver.waitForScreen(8);
		GameDriver.action(Canvas.DOWN);
		GameDriver.press(-6);
		GameDriver.waitForScreen(3);
		// Settings: sound off, the other key layout, tips off; the last two are stored.
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(8);
		GameDriver.action(Canvas.FIRE);
		assertTrue(MusicPlayer.muted);
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		assertTrue(StrategyGameCanvas.firstKeyLayout);
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		assertFalse(StrategyGameCanvas.tipsEnabled);
		SaveStore store = new SaveStore();
		store.open("ctrl");
		assertEquals("0", SaveStore.get("value"));
		assertEquals("1", SaveStore.get("tip"));
		store.close();
		GameDriver.press(-6);
		GameDriver.waitForScreen(3);
	}

	@Test
	public void d_hidingTheCanvasPausesTheBattle() throws Exception {
		// A save now exists: a new game asks first.
		for (int i = 0; i < 3; i++) {
			GameDriver.action(Canvas.UP);
		}
		GameDriver.action(Canvas.FIRE);
		assertEquals(9, StrategyGameCanvas.screenMode);
		GameDriver.action(Canvas.FIRE);
		waitForScript();
		assertFalse("sound is off", canvas.musicPlayer.players[0].getState() == Player.STARTED);
		GameDriver.skipScript();
		GameDriver.waitForPhase(27);
		GameDriver.beginTurn();
		Main.display.setCurrent(new Form("other"));
		GameDriver.waitFor("the pause", new GameDriver.Condition() {
			public boolean holds() {
				return StrategyGameCanvas.paused;
			}
		});
		Main.display.setCurrent(canvas);
		GameDriver.frames(3);
		assertTrue("still paused when shown again", StrategyGameCanvas.paused);
		GameDriver.press(-6);
		assertFalse(StrategyGameCanvas.paused);
		GameDriver.press(-7);
		GameDriver.action(Canvas.UP);
		GameDriver.action(Canvas.FIRE);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(3);
	}

	@Test
	public void e_aboutAndExit() throws Exception {
		// About, then Exit: asked, declined, asked again and confirmed.
		for (int i = 0; i < 4; i++) {
			GameDriver.action(Canvas.DOWN);
		}
		openAndLeave(3);
		GameDriver.action(Canvas.DOWN);
		askDeclineAndConfirm(3);
		GameDriver.waitFor("the MIDlet ends", new GameDriver.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Main.instance;
			}
		});
	}

	// The item under the cursor asks first (screen 7): -6 declines, back to the given screen; the
	// same item again, and fire confirms.
	private static void askDeclineAndConfirm(int declinedTo) throws InterruptedException {
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(7);
		GameDriver.press(-6);
		GameDriver.waitForScreen(declinedTo);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(7);
		GameDriver.action(Canvas.FIRE);
	}

	// Opens the menu item under the cursor (help, settings or about) and leaves it with -6.
	private static void openAndLeave(int backTo) throws InterruptedException {
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(8);
		GameDriver.press(-6);
		GameDriver.waitForScreen(backTo);
	}

	private static void waitForScript() throws InterruptedException {
		GameDriver.waitFor("the opening script", new GameDriver.Condition() {
			public boolean holds() {
				return StrategyGameCanvas.skipMode;
			}
		});
	}

	private static GameDriver.Condition state(final Player player, final int state) {
		return new GameDriver.Condition() {
			public boolean holds() {
				return player.getState() == state;
			}
		};
	}
}
