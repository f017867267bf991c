import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 0: the opening script and the battle, through the real canvas. Unit 1 is the player's
 * 情怡 (type 0, level 1), unit 30 an enemy soldier (type 1, level 0), unit 4 the enemy 幻灭 (type 4, level 0).
 * Last, 幻灭's special as an ally in stage 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static StrategyGameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		canvas = GameDriver.startAtTitle();
	}

	@Test
	public void a_newGamePlaysTheOpeningScript() throws Exception {
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitFor("the first dialogue line", new GameDriver.Condition() {
			public boolean holds() {
				return StrategyGameCanvas.skipMode && StrategyGameCanvas.viewMode == 3;
			}
		});
		GameMap map = canvas.map;
		// The opening scroll ends with cell (3, 14) in the middle of the screen.
		assertEquals(120 - (3 * 32 + 16), map.offsetX);
		assertEquals(160 - (14 * 8 + 8), map.offsetY);
		assertEquals("the first speaker is 幻灭", 4, canvas.textUnitType);
		final BattleUnit heroine = GameDriver.unit(1);
		final BattleUnit soldier = GameDriver.unit(30);
		final BattleUnit boss = GameDriver.unit(4);
		assertEquals(6, soldier.col);
		boolean walked = false, soldierGone = false, buffed = false, special = false;
		long end = System.currentTimeMillis() + 40000;
		while (StrategyGameCanvas.skipMode && System.currentTimeMillis() < end) {
			walked |= heroine.col == 2 && heroine.row == 13 && !heroine.moving;
			soldierGone |= soldier.removed;
			buffed |= boss.actionState == 6;
			special |= boss.animating;
			if (StrategyGameCanvas.viewMode == 3 || soldier.col == 1 && boss.actionState == 0 && !boss.animating) {
				GameDriver.action(Canvas.FIRE);
			}
			Thread.sleep(20);
		}
		assertFalse("the script ended", StrategyGameCanvas.skipMode);
		assertTrue("情怡 walked one cell up-left", walked);
		assertTrue("the soldier left the map", soldierGone);
		assertEquals("and appeared at (1, 11)", 11, soldier.row);
		assertTrue("幻灭 was buffed", buffed);
		assertTrue("幻灭 played his special", special);
		GameDriver.waitForPhase(27);
		assertEquals("the battle roster comes from 0.rdd", 3, heroine.col);
		assertEquals(14, heroine.row);
		assertEquals(2, map.enemies.size());
		assertEquals(1, map.players.size());
	}

	@Test
	public void b_playerTurnThenEnemyTurn() throws Exception {
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(28);
		GameMap map = canvas.map;
		BattleUnit heroine = GameDriver.unit(1);
		BattleUnit soldier = GameDriver.unit(30);
		BattleUnit boss = GameDriver.unit(4);
		assertEquals(heroine, canvas.selectedUnit);
		// The cursor walks the staggered cells up-left to the soldier and shows his panel.
		GameDriver.action(Canvas.UP);
		assertEquals(2, canvas.cursorCol);
		assertEquals(13, canvas.cursorRow);
		GameDriver.action(Canvas.UP);
		GameDriver.action(Canvas.UP);
		assertEquals(soldier, canvas.highlightUnit);
		// His range shows only while the key is held.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(canvas.getKeyCode(Canvas.FIRE));
		GameDriver.frames(3);
		assertEquals(33, canvas.phase);
		assertEquals(1, map.moveMarks[1][11]);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(canvas.getKeyCode(Canvas.FIRE));
		GameDriver.waitForPhase(28);
		for (int i = 0; i < 3; i++) {
			GameDriver.action(Canvas.DOWN);
		}
		assertEquals(heroine, canvas.highlightUnit);
		// Select, step, and take the step back.
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(6);
		GameDriver.action(Canvas.UP);
		GameDriver.waitFor("the step", GameDriver.idle(heroine));
		assertEquals(2, heroine.col);
		assertEquals(heroine.id, map.unitGrid[13 * map.cols + 2]);
		GameDriver.press(-6);
		GameDriver.waitForPhase(28);
		assertEquals(3, heroine.col);
		assertEquals(14, heroine.row);
		assertEquals(-128, map.unitGrid[13 * map.cols + 2]);
		assertEquals(heroine.id, map.unitGrid[14 * map.cols + 3]);
		// Two steps up-left face the soldier, who faces her: 60 % of attack 24.
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(6);
		walkUp(heroine, 2);
		assertTrue(canvas.attackTargets.contains(soldier));
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(0);
		assertEquals(2, soldier.marker);
		assertEquals(14, soldier.previewDamage);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitFor("the hit", GameDriver.idle(soldier));
		assertEquals(50 - 14, soldier.hp);
		// Her only unit has acted: the enemies move and attack, then it is her turn again.
		final int bossCol = boss.col, bossRow = boss.row;
		GameDriver.waitForPhase(28);
		assertTrue("the soldier hit back", heroine.hp < heroine.maxHp);
		assertTrue("幻灭 moved", boss.col != bossCol || boss.row != bossRow);
	}

	@Test
	public void c_damageFollowsFacingAndBuffs() throws Exception {
		GameDriver.playStage(0);
		BattleUnit heroine = GameDriver.unit(1);
		BattleUnit soldier = GameDriver.unit(30);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(6);
		walkUp(heroine, 2);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(0);
		assertEquals("face to face", 14, soldier.previewDamage);
		assertEquals("from behind", 24, preview(soldier, 0));
		assertEquals("from the side", 19, preview(soldier, 2));
		heroine.attackUp = true;
		assertEquals("attack up doubles", 48, preview(soldier, 0));
		heroine.attackUp = false;
		soldier.defenseUp = true;
		assertEquals("defence up halves", 12, preview(soldier, 0));
		soldier.defenseUp = false;
		// Her magic heals a third of her maximum hp, paid in mp.
		heroine.hp = 30;
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(31);
		GameDriver.action(Canvas.FIRE);
		assertEquals(34 - 8, heroine.mp);
		GameDriver.waitFor("the heal", new GameDriver.Condition() {
			public boolean holds() {
				return canvas.phase != 32;
			}
		});
		assertEquals(30 + 100 / 3, GameDriver.unit(1).hp);
	}

	@Test
	public void d_killGivesExperienceAndLevelUp() throws Exception {
		GameDriver.playStage(0);
		GameMap map = canvas.map;
		final BattleUnit heroine = GameDriver.unit(1);
		final BattleUnit soldier = GameDriver.unit(30);
		soldier.hp = 5;
		heroine.exp = 80;
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(6);
		walkUp(heroine, 2);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(0);
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitFor("the soldier leaves the map", new GameDriver.Condition() {
			public boolean holds() {
				return soldier.removed;
			}
		});
		assertTrue(soldier.deathFinished);
		assertFalse(map.enemies.contains(soldier));
		assertEquals(-128, map.unitGrid[11 * map.cols + 1]);
		// A level above him: 30 exp, 110 in all, so she rises to level index 2 and keeps 10.
		GameDriver.waitFor("the level-up count", new GameDriver.Condition() {
			public boolean holds() {
				return heroine.level == 2 && StrategyGameCanvas.viewMode == 4;
			}
		});
		assertEquals(10, heroine.exp);
		assertEquals(BattleUnit.hpTable[0][2], heroine.maxHp);
		assertEquals(BattleUnit.hpTable[0][2], heroine.hp);
		assertEquals(BattleUnit.attackTable[0][2], heroine.attack);
		assertEquals(BattleUnit.mpTable[0][2], heroine.mp);
		assertNull("nothing new to learn at level index 2", heroine.levelUpText());
		heroine.level = 1;
		assertNotNull("the special comes at level index 1", heroine.levelUpText());
		heroine.level = 2;
	}

	@Test
	public void e_staggeredGeometry() throws Exception {
		GameMap map = canvas.map;
		// Odd rows are shifted half a tile right.
		assertArrayCell(2, 13, map.neighbor(3, 14, (byte)0, false));
		assertArrayCell(2, 11, map.neighbor(2, 12, (byte)3, false));
		assertArrayCell(1, 13, map.neighbor(2, 12, (byte)2, false));
		assertArrayCell(2, 15, map.neighbor(2, 14, (byte)1, false));
		assertArrayCell(4, 14, map.neighbor(3, 13, (byte)1, false));
		assertNull(map.neighbor(0, 0, (byte)0, false));
		assertNull(map.neighbor(7, 19, (byte)1, false));
		assertTrue("a fresh array each call", map.neighbor(3, 14, (byte)0, false) != map.neighbor(3, 14, (byte)0, false));
		assertEquals("stage 0's rock", 2, map.neighbor(6, 5, (byte)0, false)[2]);
		assertTrue(map.isBlocked(6, 4, false, false));
		assertFalse("the cursor passes everywhere on the map", map.isBlocked(6, 4, false, true));
		assertTrue(map.isBlocked(-1, 4, false, true));
		BattleUnit heroine = GameDriver.unit(1);
		assertFalse(map.isBlocked(heroine.col, heroine.row, false, false));
		assertTrue("a unit blocks only when units count", map.isBlocked(heroine.col, heroine.row, true, false));
		assertEquals(0, GameMap.directionTo((byte)3, (byte)14, (byte)1, (byte)11));
		assertEquals(1, GameMap.directionTo((byte)1, (byte)11, (byte)3, (byte)14));
		assertEquals(3, GameMap.directionTo((byte)2, (byte)12, (byte)4, (byte)10));
		assertEquals(2, GameMap.directionTo((byte)2, (byte)12, (byte)1, (byte)13));
		assertEquals(0, GameMap.relativeFacing((byte)3, (byte)3));
		assertEquals(2, GameMap.relativeFacing((byte)0, (byte)1));
		assertEquals(2, GameMap.relativeFacing((byte)3, (byte)2));
		assertEquals(1, GameMap.relativeFacing((byte)0, (byte)3));
	}

	@Test
	public void f_tapsInBattleAndTheEnemyAtTheMapEdge() throws Exception {
		// 情怡 at the right edge facing up-left: no cell behind her nor up-right of her. The soldier
		// stands down-left of her, and 幻灭 can reach only the cell in front of her.
		GameDriver.loadStage(0);
		final BattleUnit heroine = GameDriver.unit(1);
		final BattleUnit soldier = GameDriver.unit(30);
		final BattleUnit boss = GameDriver.unit(4);
		GameDriver.onEventThread(new Runnable() {
			public void run() {
				heroine.moveTo((byte)7, (byte)13);
				heroine.setDirection((byte)0);
				soldier.moveTo((byte)7, (byte)14);
				boss.moveTo((byte)7, (byte)11);
			}
		});
		GameDriver.beginTurn();
		// The skip button's corner, and a title menu box (新游戏), do nothing in battle.
		GameDriver.tap(235, 315);
		GameDriver.tap(120, 184);
		GameDriver.waitForPhase(28);
		assertEquals(2, StrategyGameCanvas.screenMode);
		assertEquals(2, canvas.map.enemies.size());
		GameDriver.endTheRound();
		GameDriver.waitForPhase(28);
		assertEquals("幻灭 walked to her front", 12, boss.row);
		assertEquals(7, boss.col);
	}

	@Test
	public void g_sunsetFistHitsEachNeighbourByItsFacing() throws Exception {
		PaymentService.confirm(0);
		GameDriver.playStage(1);
		final BattleUnit fist = GameDriver.unit(4);
		final BattleUnit soldier = GameDriver.unit(31);
		final BattleUnit archer = GameDriver.unit(32);
		// 幻灭 takes 情怡's cell under the cursor, the soldier facing him up-left, the archer up-right
		// with its back to him and its defence doubled.
		GameDriver.onEventThread(new Runnable() {
			public void run() {
				GameDriver.unit(1).moveTo((byte)0, (byte)19);
				fist.moveTo((byte)3, (byte)14);
				fist.setMode((byte)2);
				fist.setDirection((byte)0);
				soldier.moveTo((byte)2, (byte)13);
				soldier.setDirection((byte)1);
				archer.moveTo((byte)3, (byte)13);
				archer.setDirection((byte)3);
				archer.defenseUp = true;
			}
		});
		GameDriver.action(Canvas.FIRE);
		GameDriver.waitForPhase(6);
		GameDriver.chooseMenuItem(1);
		GameDriver.waitForPhase(28);
		assertEquals("face to face: 60 %", fist.attack * 6 / 10, soldier.maxHp - soldier.hp);
		assertEquals("from behind, halved by defence", fist.attack / 2, archer.maxHp - archer.hp);
	}

	private static void assertArrayCell(int col, int row, byte[] cell) {
		assertEquals(col, cell[0]);
		assertEquals(row, cell[1]);
	}

	// Turns the target and moves the menu cursor away and back, which renews the preview.
	private static int preview(BattleUnit target, int direction) throws InterruptedException {
		target.direction = (byte)direction;
		GameDriver.action(Canvas.DOWN);
		GameDriver.action(Canvas.UP);
		return target.previewDamage;
	}

	private static void walkUp(BattleUnit unit, int steps) throws InterruptedException {
		for (int i = 0; i < steps; i++) {
			GameDriver.action(Canvas.UP);
			GameDriver.waitFor("a step", GameDriver.idle(unit));
		}
		GameDriver.waitForPhase(6);
	}
}
