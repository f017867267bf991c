import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Victory, defeat, the payment wall, saving and continuing, and every stage up to the credits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageFlowTest {

	static StrategyGameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.startAtTitle();
	}

	@Test
	public void a_victoryAndClosingScriptMeetThePaymentWall() throws Exception {
		GameDriver.action(Canvas.FIRE);
		winStage0();
		final BattleUnit soldier = GameDriver.unit(30);
		Displayable form = finishClosingScript();
		assertTrue("a01's soldier fell and left", soldier.removed);
		assertTrue(form instanceof PaymentScreen);
		assertEquals(0, canvas.stage);
		// Buying sends the SMS, which MicroEmulator cannot: the purchase fails.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(((PaymentScreen)form).buyCommand, form);
		GameDriver.waitFor("the failure form", new GameDriver.Condition() {
			public boolean holds() {
				return Main.display.getCurrent() instanceof ResultScreen;
			}
		});
		assertFalse(PaymentService.isUnlocked());
		assertFalse(new PaymentService().purchase() == 0);
		ResultScreen result = (ResultScreen)Main.display.getCurrent();
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(result.backCommand, result);
		GameDriver.waitForScreen(3);
		assertEquals(canvas, Main.display.getCurrent());
	}

	@Test
	public void b_defeatRetriesFromTheSaveOrLeaves() throws Exception {
		// Continue replays stage 0 from its save.
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		GameDriver.skipScript();
		GameDriver.waitForPhase(27);
		loseStage0();
		GameDriver.press(-7);
		GameDriver.skipScript();
		assertEquals(0, canvas.stage);
		GameDriver.waitForPhase(27);
		loseStage0();
		GameDriver.press(-6);
		GameDriver.waitForScreen(3);
	}

	@Test
	public void c_unlockedGameSavesEachStageAndContinueRestoresIt() throws Exception {
		PaymentService.confirm(0);
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		winStage0();
		finishClosingScript();
		GameDriver.skipScript();
		assertEquals(1, canvas.stage);
		// 30 for each of the two kills, both a level below her.
		assertEquals(60, GameDriver.unit(1).exp);
		GameDriver.waitForPhase(27);
		GameDriver.unit(1).exp = 99;
		GameDriver.unit(1).level = 4;
		// Back to the menu through the pause menu, and continue.
		GameDriver.press(-7);
		assertTrue(StrategyGameCanvas.paused);
		GameDriver.action(Canvas.UP);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(7);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(3);
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		GameDriver.skipScript();
		assertEquals(1, canvas.stage);
		assertEquals(60, GameDriver.unit(1).exp);
		assertEquals(1, GameDriver.unit(1).level);
		assertEquals(BattleUnit.hpTable[0][1], GameDriver.unit(1).hp);
	}

	@Test
	public void d_everyStageToTheCredits() throws Exception {
		GameDriver.waitForPhase(27);
		for (int stage = 1; stage <= 11; stage++) {
			assertEquals(stage, canvas.stage);
			if (stage == 2) {
				// Stage 2 is won once 飞雪 (type 5) falls, her soldier still standing.
				winByKilling(-1, 5);
				GameDriver.waitForScreen(6);
				assertEquals(1, canvas.map.enemies.size());
			} else if (stage == 5) {
				winStage5AtTheSpring();
			} else if (stage == 10) {
				loseStage10OnTurns();
			} else {
				winByKilling(((BattleUnit)canvas.map.enemies.lastElement()).id);
				GameDriver.waitForScreen(6);
			}
			if (stage != 10) {
				GameDriver.press(-7);
			}
			if (stage == 11) {
				break;
			}
			if (stage != 9) {
				finishClosingScript();
			}
			GameDriver.skipScript();
			GameDriver.waitForPhase(27);
		}
		finishClosingScript();
		GameDriver.waitForScreen(12);
		// A key leaves only once the roll has ended.
		long end = System.currentTimeMillis() + 90000;
		while (StrategyGameCanvas.screenMode == 12 && System.currentTimeMillis() < end) {
			GameDriver.press(-7);
			Thread.sleep(500);
		}
		GameDriver.waitForScreen(3);
	}

	/**
	 * Skips stage 0's opening and plays its battle with the keys alone, as a player would, up to the
	 * result box, which it leaves. Each turn she heals when at 40 % hp or less; else she walks to the
	 * free cell beside an enemy where she hits hardest (behind, then the side, then face to face),
	 * on a par the weakest enemy, and attacks; with no such cell in reach she waits for them.
	 */
	private static void winStage0() throws Exception {
		GameDriver.skipScript();
		GameDriver.waitForPhase(27);
		GameDriver.beginTurn();
		final BattleUnit heroine = GameDriver.unit(1);
		for (int round = 1; StrategyGameCanvas.screenMode != 6; round++) {
			assertTrue("stage 0 is won in a few rounds", round <= 12);
			GameDriver.action(Canvas.FIRE);
			GameDriver.waitForPhase(6);
			if (heroine.hp * 10 <= heroine.maxHp * 4) {
				GameDriver.chooseMenuItem(2);
				GameDriver.waitForPhase(31);
				GameDriver.action(Canvas.FIRE);
			} else if (!attackFromTheBestCell(heroine)) {
				GameDriver.chooseMenuItem(5);
			}
			GameDriver.waitFor("her next turn or the victory", new GameDriver.Condition() {
				public boolean holds() {
					GameDriver.dismissTip();
					return StrategyGameCanvas.screenMode == 6 || StrategyGameCanvas.screenMode == 2 && StrategyGameCanvas.viewMode == 4
							&& canvas.phase == 28 && canvas.selectedUnit == heroine && !heroine.busy;
				}
			});
		}
		assertTrue("she wins well before she falls", heroine.hp * 4 > heroine.maxHp);
		GameDriver.press(-7);
	}

	private static boolean attackFromTheBestCell(BattleUnit unit) throws Exception {
		GameMap map = canvas.map;
		int best = 0;
		Vector steps = null;
		byte facing = 0;
		for (int i = 0; i < map.enemies.size(); i++) {
			BattleUnit enemy = (BattleUnit)map.enemies.elementAt(i);
			for (byte dir = 0; dir < 4; dir++) {
				byte[] cell = map.neighbor(enemy.col, enemy.row, dir, false);
				Vector way = cell == null ? null : stepsTo(unit, cell[0], cell[1]);
				byte face = GameMap.reverseDirection(dir);
				int score = (3 - GameMap.relativeFacing(face, enemy.direction)) * 1000 - enemy.hp;
				if (way != null && score > best) {
					best = score;
					steps = way;
					facing = face;
				}
			}
		}
		if (steps == null) {
			return false;
		}
		for (int i = 0; i < steps.size(); i++) {
			GameDriver.action(KEYS[((Byte)steps.elementAt(i)).byteValue()]);
			GameDriver.waitFor("a step", GameDriver.idle(unit));
		}
		// A key towards an occupied cell only turns her to face it.
		GameDriver.action(KEYS[facing]);
		GameDriver.waitForPhase(6);
		GameDriver.chooseMenuItem(0);
		return true;
	}

	// The direction keys of the default layout, by direction 0 to 3.
	private static final int[] KEYS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};

	/**
	 * The directions that walk the unit to (col, row) over free cells of its move range, none when
	 * it stands there, or null when it cannot get there.
	 */
	private static Vector stepsTo(BattleUnit unit, int col, int row) {
		GameMap map = canvas.map;
		// The direction taken into each cell reached, plus 1.
		byte[][] cameBy = new byte[map.cols][map.rows];
		cameBy[unit.col][unit.row] = -1;
		Vector queue = new Vector();
		queue.addElement(new byte[] {(byte)unit.col, (byte)unit.row});
		for (int i = 0; i < queue.size(); i++) {
			byte[] cell = (byte[])queue.elementAt(i);
			for (byte dir = 0; dir < 4; dir++) {
				byte[] next = map.neighbor(cell[0], cell[1], dir, false);
				if (next != null && cameBy[next[0]][next[1]] == 0 && map.moveMarks[next[0]][next[1]] == 1
						&& !map.isBlocked(next[0], next[1], true, false)) {
					cameBy[next[0]][next[1]] = (byte)(dir + 1);
					queue.addElement(next);
				}
			}
		}
		if (cameBy[col][row] == 0) {
			return null;
		}
		Vector steps = new Vector();
		while (col != unit.col || row != unit.row) {
			byte dir = (byte)(cameBy[col][row] - 1);
			steps.insertElementAt(new Byte(dir), 0);
			byte[] back = map.neighbor(col, row, GameMap.reverseDirection(dir), false);
			col = back[0];
			row = back[1];
		}
		return steps;
	}

	private static void winStage5AtTheSpring() throws Exception {
		// Kills never end stage 5; breaking the seal stone at the spring (camp 4) does.
		final BattleUnit stone = GameDriver.unit(41);
		GameDriver.onEventThread(new Runnable() {
			public void run() {
				stone.hp = 1;
				BattleUnit heroine = (BattleUnit)canvas.map.players.elementAt(0);
				heroine.moveTo((byte)3, (byte)7);
				heroine.setDirection((byte)0);
			}
		});
		attackWithFirstUnit();
		GameDriver.waitForScreen(6);
		assertTrue(stone.removed);
		assertEquals(4, GameDriver.unit(1).camp);
	}

	private static void loseStage10OnTurns() throws Exception {
		// Five rounds; the sixth never starts, and the loss plays a101, which leads to stage 11.
		GameDriver.beginTurn();
		long end = System.currentTimeMillis() + 90000;
		while (StrategyGameCanvas.screenMode != 14) {
			assertTrue("the turns run out", System.currentTimeMillis() < end);
			if (StrategyGameCanvas.screenMode == 2 && canvas.phase == 28 && canvas.selectedUnit == canvas.highlightUnit) {
				GameDriver.endTheRound();
			}
			if (StrategyGameCanvas.viewMode == 3) {
				GameDriver.action(Canvas.FIRE);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * From the mission box: takes every enemy but the target off the map (or, with target -1, leaves
	 * them all and aims at the one of type keepType), leaves the target 1 hp and the first player
	 * unit facing it from below, then attacks.
	 */
	private static void winByKilling(final int targetId, final int keepType) throws Exception {
		GameDriver.onEventThread(new Runnable() {
			public void run() {
				Vector enemies = canvas.map.enemies;
				BattleUnit target = null;
				for (int i = enemies.size() - 1; i >= 0; i--) {
					BattleUnit enemy = (BattleUnit)enemies.elementAt(i);
					if (enemy.id == targetId || enemy.type == keepType) {
						target = enemy;
					} else if (keepType < 0) {
						enemy.remove(true);
					}
				}
				target.hp = 1;
				byte[] below = canvas.map.neighbor(target.col, target.row, (byte)1, false);
				BattleUnit heroine = (BattleUnit)canvas.map.players.elementAt(0);
				heroine.moveTo(below[0], below[1]);
				heroine.setDirection((byte)0);
				// No level-up: after one, the battle goes on while enemies remain.
				heroine.exp = 0;
			}
		});
		attackWithFirstUnit();
	}

	private static void winByKilling(int targetId) throws Exception {
		winByKilling(targetId, -1);
	}

	private static void attackWithFirstUnit() throws InterruptedException {
		GameDriver.beginTurn();
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(6);
		GameDriver.chooseMenuItem(0);
	}

	// Stage 0 with 1 hp left: she ends the round, the soldier walks up and strikes.
	private static void loseStage0() throws Exception {
		GameDriver.unit(1).hp = 1;
		GameDriver.beginTurn();
		GameDriver.endTheRound();
		GameDriver.waitFor("her defeat line", new GameDriver.Condition() {
			public boolean holds() {
				return StrategyGameCanvas.viewMode == 3;
			}
		});
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForScreen(5);
		assertTrue(GameDriver.unit(1).deathFinished);
		GameDriver.frames(3);
	}

	/**
	 * Plays a closing script through its dialogue; returns what is shown once it has ended.
	 */
	private static Displayable finishClosingScript() throws InterruptedException {
		GameDriver.waitFor("the closing script", new GameDriver.Condition() {
			public boolean holds() {
				return StrategyGameCanvas.skipMode;
			}
		});
		// The next stage's opening may follow at once: it has the next stage number.
		final int stage = canvas.stage;
		long end = System.currentTimeMillis() + 40000;
		while (StrategyGameCanvas.skipMode && canvas.stage == stage) {
			if (StrategyGameCanvas.viewMode == 3) {
				GameDriver.press(-6);
			}
			assertTrue("the script ends", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// After the closing fade (view 13) comes the next stage, the credits or a form.
		GameDriver.waitFor("what follows the script", new GameDriver.Condition() {
			public boolean holds() {
				return Main.display.getCurrent() != canvas || StrategyGameCanvas.screenMode != 2 || StrategyGameCanvas.viewMode != 13
						|| canvas.stage != stage;
			}
		});
		GameDriver.frames(2);
		return Main.display.getCurrent();
	}
}
