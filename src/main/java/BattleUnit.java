import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit on the battle map. GameMap builds it from a unit record and calls update and draw once
 * per frame; the canvas drives it through the methods below and polls its flags.
 */
public class BattleUnit {

	// Per type: 0 情怡, 1 士兵, 2 光明, 3 弓手, 4 幻灭, 5 飞雪, 6 无欢, 7 修罗, 8 夜叉, 9 妖兵,
	// 10 残剑, 11 封印石 (an object), 12 幻术师. Levels are stored from 0 to 8.
	private static final int[] baseHp = {92, 50, 100, 55, 75, 90, 95, 150, 130, 70, 85, 20, 60};
	private static final int[] hpGrowth = {8, 7, 7, 6, 7, 8, 7, 1, 3, 7, 8, 0, 6};
	private static final int[] baseAttack = {21, 12, 22, 13, 16, 20, 20, 30, 28, 16, 21, 0, 12};
	private static final int[] attackGrowth = {3, 2, 3, 2, 3, 3, 3, 2, 2, 2, 3, 0, 2};
	private static final int[] baseMp = {30, 10, 20, 10, 25, 30, 25, 40, 35, 10, 20, 0, 30};
	private static final int[] mpGrowth = {4, 2, 3, 2, 3, 4, 3, 2, 2, 2, 3, 0, 3};
	static int[][] hpTable = new int[13][9];
	static int[][] attackTable = new int[13][9];
	static int[][] mpTable = new int[13][9];
	static {
		for (int t = 0; t < 13; t++) {
			for (int l = 0; l < 9; l++) {
				hpTable[t][l] = Math.min(160, baseHp[t] + hpGrowth[t] * l);
				attackTable[t][l] = baseAttack[t] + attackGrowth[t] * l;
				mpTable[t][l] = baseMp[t] + mpGrowth[t] * l;
			}
		}
	}
	// Side of the diamond a unit moves in (odd), its attack pattern (0 adjacent, 1 the two cells
	// beyond the adjacent one, 2 two cells) and its magic (1 heal, 2 attack up, 3 defence up).
	private static final byte[] moveRanges = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 5};
	private static final byte[] attackTypes = {0, 0, 0, 1, 2, 0, 0, 2, 0, 0, 2, 0, 1};
	private static final byte[] magicTypes = {1, 3, 2, 3, 2, 1, 3, 2, 3, 2, 2, 1, 3};
	static String[] specialNames = {"落日拳", "重击", "破军斩", "连珠箭", "旋风斩", "飞雪剑", "催眠掌", "修罗斩", "夜叉爪", "妖火", "残影剑", "无", "幻术"};
	static String[] magicNames = {"回春术", "铁壁", "战意", "铁壁", "狂怒", "治愈", "铁壁", "狂怒", "铁壁", "狂怒", "战意", "无", "铁壁"};
	static String[] specialDescs = {
		"凝聚全身之力，重创正面的敌人。", "用力一击，重创正面的敌人。", "威力加倍的斩击，重创正面的敌人。", "连发数箭，射向正面的敌人。",
		"挥剑旋转，攻击四周所有的敌人。", "剑光如雪，重创正面的敌人。", "一掌击出，使第一个敌人昏睡。", "魔刃横扫，重创正面的敌人。",
		"利爪撕裂正面的敌人。", "妖火焚烧正面的敌人。", "残影连斩，重创正面的敌人。", "", "幻术迷惑正面的敌人。"
	};
	static String[] magicDescs = {
		"为一名我方角色回复三分之一体力。", "使一名我方角色受到的伤害减半。", "使一名我方角色的攻击力加倍。", "使一名我方角色受到的伤害减半。",
		"使一名我方角色的攻击力加倍。", "为一名我方角色回复三分之一体力。", "使一名我方角色受到的伤害减半。", "使一名我方角色的攻击力加倍。",
		"使一名我方角色受到的伤害减半。", "使一名我方角色的攻击力加倍。", "使一名我方角色的攻击力加倍。", "", "使一名我方角色受到的伤害减半。"
	};
	static int[] specialLevels = {1, 8, 2, 8, 2, 1, 2, 8, 8, 8, 2, 8, 8};
	static int[] magicLevels = {1, 8, 3, 8, 3, 2, 3, 8, 8, 8, 3, 8, 8};
	static int[] specialCost = {10, 10, 12, 10, 15, 10, 12, 15, 15, 10, 12, 0, 10};
	static int[] magicCost = {8, 8, 10, 8, 10, 8, 10, 10, 10, 8, 10, 0, 8};
	static String[] defeatLines = {
		"哥哥……我还不能倒下……", "呃啊……", "光明绝不会就此倒下……", "箭……用完了……", "可恶……魔法的力量……",
		"飞雪……对不起……", "无欢……还会回来的……", "不可能……", "夜叉……败了……", "呜……", "师父……", "", "幻术……破了……"
	};

	// actionState values.
	private static final byte IDLE = 0;
	private static final byte WALK = 1;
	private static final byte ATTACK = 2;
	private static final byte SPECIAL = 3;
	private static final byte DEAD = 5;
	private static final byte BUFF = 6;
	private static final byte GONE = 9;
	private static final byte LEVEL_UP = 11;
	// Frame counts.
	private static final int STEP_FRAMES = 4;
	private static final int ATTACK_FRAMES = 8;
	private static final int SPECIAL_FRAMES = 12;
	private static final int HIT_FRAME = 6;
	private static final int HURT_FRAMES = 6;
	private static final int DEATH_FRAMES = 12;

	// A body picture per type.
	private static Image[] bodies = new Image[13];

	byte type;
	byte id;
	byte faction;
	int col, row;
	int pixelX, pixelY;
	byte direction;
	int hp, maxHp, mp, attack, exp;
	byte level;
	byte expReward;
	byte moveRange;
	byte attackType;
	byte magicType;
	byte actionState;
	byte savedState;
	byte marker;
	byte previewDamage;
	int pendingMoves;
	int camp;
	boolean selected;
	boolean sleeping;
	boolean done;
	boolean autoControlled;
	boolean busy;
	boolean removed;
	boolean moving;
	boolean animating;
	boolean hitFrame;
	boolean deathFinished;
	boolean attackUp;
	boolean defenseUp;
	boolean blinking;
	boolean stunned;
	boolean scripted;
	boolean hasSpecial;
	boolean hasMagic;
	boolean canSpecial;

	private GameMap map;
	private StrategyGameCanvas canvas;
	private int frame;
	private boolean magicTarget;
	private Vector path = new Vector();
	private int stepFrame;
	private int fromX, fromY;
	// The direction held in free movement, -1 when released.
	private byte heldDir = -1;
	private boolean freeMove;
	private BattleUnit hitTarget;
	private byte hitDamage;
	private int hurtTimer;
	private int shownDamage;
	private int damageTimer;
	// Set by appear(): the fall ends with the unit leaving the map.
	private boolean falling;
	private int breakTimer;

	public BattleUnit(GameMap map) {
		this.map = map;
		this.canvas = map.canvas;
	}

	/**
	 * Takes a unit record (see GameMap.load). Level and experience come from the record, unless
	 * keep holds the unit's own, or restore reads them from the save; the other stats come from the
	 * tables, and the battle state starts afresh.
	 */
	void setup(byte[] record, boolean keep, boolean restore) throws IOException {
		id = record[0];
		type = record[1];
		faction = record[2];
		col = record[3];
		row = record[4];
		direction = record[5];
		if (!keep) {
			level = record[6];
			exp = 0;
		}
		autoControlled = record[7] != 0;
		camp = record[8];
		if (restore && faction == 0) {
			try {
				SaveStore store = new SaveStore();
				store.open("rms");
				level = (byte)SaveStore.getInt("lv" + id, level);
				exp = SaveStore.getInt("ex" + id, exp);
				store.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (bodies[type] == null) {
			bodies[type] = Image.createImage("/res/role" + type + ".png");
		}
		moveRange = moveRanges[type];
		attackType = attackTypes[type];
		magicType = magicTypes[type];
		pixelX = map.cellX(col, row);
		pixelY = map.cellY(row);
		actionState = IDLE;
		frame = 0;
		path.removeAllElements();
		heldDir = -1;
		marker = 0;
		pendingMoves = 0;
		hurtTimer = 0;
		damageTimer = 0;
		breakTimer = 0;
		hitTarget = null;
		selected = sleeping = done = busy = removed = moving = animating = hitFrame = false;
		deathFinished = attackUp = defenseUp = blinking = stunned = scripted = falling = false;
		setMode(level);
	}

	/**
	 * Sets the level and takes hp, attack and mp at full from the tables.
	 */
	public void setMode(byte newLevel) {
		level = newLevel;
		maxHp = hp = hpTable[type][level];
		attack = attackTable[type][level];
		mp = mpTable[type][level];
		refreshSkills();
	}

	private void refreshSkills() {
		hasSpecial = level >= specialLevels[type];
		hasMagic = level >= magicLevels[type];
		canSpecial = hasSpecial;
	}

	/**
	 * Keeps level and experience in the save ("rms"), read back by setup when restoring.
	 */
	public void saveStats() throws Exception {
		SaveStore store = new SaveStore();
		store.open("rms");
		store.put("lv" + id, "" + level);
		store.put("ex" + id, "" + exp);
		store.close();
	}

	/**
	 * After a level-up: names a special or magic learnt at the new level, else null.
	 */
	public String levelUpText() {
		refreshSkills();
		if (level == specialLevels[type]) {
			return "学会特技：" + specialNames[type] + "！";
		}
		if (level == magicLevels[type]) {
			return "学会魔法：" + magicNames[type] + "！";
		}
		return null;
	}

	public void addExp(byte reward) {
		exp += reward;
	}

	/**
	 * Marks the unit as chosen; magic true while it is being picked as a magic target.
	 */
	public void select(boolean magic) {
		selected = true;
		magicTarget = magic;
	}

	public void setDirection(byte dir) {
		direction = dir;
	}

	/**
	 * Walks the cells of the path ({col, row} from the first step to the goal), moving stays true
	 * until the goal is reached. A null or empty path is no move.
	 */
	public void setPath(Vector cells) {
		freeMove = false;
		walk(cells);
	}

	private void walk(Vector cells) {
		if (cells == null || cells.size() == 0) {
			return;
		}
		path.removeAllElements();
		for (int i = 0; i < cells.size(); i++) {
			path.addElement(cells.elementAt(i));
		}
		byte[] goal = (byte[])path.lastElement();
		clearCell();
		map.unitGrid[goal[1] * map.cols + goal[0]] = id;
		moving = true;
		actionState = WALK;
		stepFrame = 0;
	}

	/**
	 * Free movement: key 1, 6, 2 and 5 turn to direction 0, 1, 2 and 3 and step that way onto a
	 * free cell of the move range, one step after another while the key is held.
	 */
	public void handleMoveKey(int keyCode, int key) {
		switch (key) {
			case 1:
				heldDir = 0;
				break;
			case 6:
				heldDir = 1;
				break;
			case 2:
				heldDir = 2;
				break;
			case 5:
				heldDir = 3;
				break;
			default:
				return;
		}
		if (actionState == IDLE) {
			step(heldDir);
		}
	}

	private void step(byte dir) {
		direction = dir;
		freeMove = true;
		byte[] next = map.neighbor(col, row, dir, false);
		if (next != null && map.moveMarks[next[0]][next[1]] == 1 && !map.isBlocked(next[0], next[1], true, false)) {
			Vector cells = new Vector();
			cells.addElement(new byte[] {next[0], next[1]});
			walk(cells);
			return;
		}
		setFrontCells(canvas.getFrontCells((byte)col, (byte)row, direction, attackType));
	}

	public void stopMove() {
		heldDir = -1;
	}

	/**
	 * Takes the cells the unit attacks and makes the units on them, other than own ones and those
	 * gone, the canvas's attack targets.
	 */
	public void setFrontCells(byte[][] cells) {
		canvas.resetTargetList((byte)0, true);
		canvas.hasHiddenItems = false;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null) {
				byte other = map.unitGrid[cells[i][1] * map.cols + cells[i][0]];
				BattleUnit unit;
				if (other != -128 && (unit = map.unitById(other)).faction != 0 && unit.actionState != GONE) {
					unit.marker = 1;
					canvas.attackTargets.addElement(unit);
					if (unit.faction == 2) {
						canvas.hasHiddenItems = true;
					}
				}
			}
		}
	}

	/**
	 * Undo of a move: back to the given state, standing still.
	 */
	public void restoreState(byte state) {
		actionState = state;
		frame = 0;
		moving = false;
		path.removeAllElements();
		heldDir = -1;
	}

	/**
	 * Puts the id back on the grid at the unit's cell, off any other.
	 */
	public void refreshCell(byte unitId) {
		clearCell();
		map.unitGrid[row * map.cols + col] = unitId;
	}

	private void clearCell() {
		for (int i = 0; i < map.unitGrid.length; i++) {
			if (map.unitGrid[i] == id) {
				map.unitGrid[i] = -128;
			}
		}
	}

	public void attack() {
		actionState = ATTACK;
		frame = 0;
		animating = true;
	}

	/**
	 * An attack whose damage lands on the target at the animation's hit frame.
	 */
	public void attackTarget(boolean unused, BattleUnit target, byte damage) {
		attack();
		hitTarget = target;
		hitDamage = damage;
	}

	public void playSpecial() {
		actionState = SPECIAL;
		frame = 0;
		animating = true;
		hitFrame = false;
	}

	/**
	 * Loses hp and plays the hit reaction; busy lasts until it ends. An object brought to 0 hp
	 * breaks then.
	 */
	public void takeDamage(byte damage) {
		hp -= damage;
		shownDamage = damage;
		damageTimer = 12;
		marker = 0;
		hurtTimer = HURT_FRAMES;
		busy = true;
	}

	public void die() {
		actionState = DEAD;
		frame = 0;
		deathFinished = false;
		animating = false;
		moving = false;
	}

	/**
	 * Takes the unit off the map: out of the side lists and off the grid.
	 */
	public void remove(boolean off) {
		removed = off;
		if (off) {
			map.players.removeElement(this);
			map.enemies.removeElement(this);
			clearCell();
			selected = false;
		}
	}

	/**
	 * Script -110: the unit leaves the map at once.
	 */
	public void vanish() {
		actionState = GONE;
		remove(true);
	}

	/**
	 * Script -103: the unit falls and then leaves the map; playback waits for removed.
	 */
	public void appear() {
		hp = 0;
		die();
		falling = true;
	}

	/**
	 * Script -107: the unit stands on the cell, back on the map if it had left it.
	 */
	public void moveTo(byte newCol, byte newRow) {
		clearCell();
		col = newCol;
		row = newRow;
		pixelX = map.cellX(col, row);
		pixelY = map.cellY(row);
		map.unitGrid[row * map.cols + col] = id;
		removed = false;
		deathFinished = false;
		actionState = IDLE;
		Vector side = faction == 0 ? map.players : faction == 1 ? map.enemies : null;
		if (side != null && !side.contains(this)) {
			side.addElement(this);
		}
	}

	/**
	 * Plays the effect of magic kind 1 heal, 2 attack up or 3 defence up; the canvas applies it.
	 */
	public void applyBuff(byte kind) {
		actionState = BUFF;
		frame = 0;
	}

	public void resetEffects() {
		if (actionState == BUFF) {
			actionState = IDLE;
		}
	}

	public void resetPose() {
		if (actionState == IDLE) {
			frame = 0;
		}
	}

	/**
	 * One frame of the unit's animations.
	 */
	void update() {
		hitFrame = false;
		frame++;
		switch (actionState) {
			case WALK:
				walkStep();
				break;
			case ATTACK:
				if (frame == HIT_FRAME && hitTarget != null) {
					hitTarget.takeDamage(hitDamage);
					hitTarget = null;
				}
				if (frame >= ATTACK_FRAMES) {
					animating = false;
					actionState = IDLE;
				}
				break;
			case SPECIAL:
				hitFrame = frame == HIT_FRAME;
				if (frame >= SPECIAL_FRAMES) {
					animating = false;
					actionState = IDLE;
				}
				break;
			case DEAD:
				if (frame >= DEATH_FRAMES && !deathFinished) {
					deathFinished = true;
					if (falling) {
						remove(true);
					}
				}
				break;
			default:
				break;
		}
		if (hurtTimer > 0 && --hurtTimer == 0) {
			busy = false;
			if (hp <= 0 && faction == 2 && !removed) {
				breakOpen();
			}
		}
		if (damageTimer > 0) {
			damageTimer--;
		}
		if (breakTimer > 0) {
			breakTimer--;
		}
		if (pendingMoves > 0) {
			pendingMoves--;
		}
	}

	private void walkStep() {
		if (stepFrame == 0) {
			if (path.size() == 0) {
				moving = false;
				actionState = IDLE;
				if (freeMove) {
					if (heldDir >= 0) {
						step(heldDir);
					} else {
						setFrontCells(canvas.getFrontCells((byte)col, (byte)row, direction, attackType));
					}
				}
				return;
			}
			byte[] next = (byte[])path.elementAt(0);
			path.removeElementAt(0);
			direction = GameMap.directionTo((byte)col, (byte)row, next[0], next[1]);
			fromX = pixelX;
			fromY = pixelY;
			col = next[0];
			row = next[1];
		}
		stepFrame++;
		pixelX = fromX + (map.cellX(col, row) - fromX) * stepFrame / STEP_FRAMES;
		pixelY = fromY + (map.cellY(row) - fromY) * stepFrame / STEP_FRAMES;
		if (stepFrame >= STEP_FRAMES) {
			stepFrame = 0;
		}
	}

	/**
	 * An object at 0 hp breaks and leaves the map. One hiding something (camp not 0) gives it to
	 * the unit that broke it with a normal attack, through the canvas's phase 29: camp 4 ends the
	 * stage, camp 1 restores the finder's hp.
	 */
	private void breakOpen() {
		actionState = GONE;
		breakTimer = 10;
		remove(true);
		BattleUnit finder = canvas.selectedUnit;
		if (camp != 0 && finder != null && canvas.phase == 8 && !map.attackMode) {
			finder.camp = camp;
			finder.pendingMoves = 20;
			if (camp == 1) {
				finder.hp = finder.maxHp;
			}
			canvas.beginUnitTurn();
		}
	}

	/**
	 * Draws the unit standing on its cell, with its overlays.
	 */
	void draw(Graphics g) {
		int x = pixelX + map.offsetX + map.tileWidth / 2;
		int y = pixelY + map.offsetY + map.tileHeight / 2 - map.raise(col, row);
		if (breakTimer > 0) {
			canvas.bombSprites.setAnimation(0);
			canvas.bombSprites.draw(g, x, y);
		}
		if (removed) {
			return;
		}
		Image body = bodies[type];
		int top = y - body.getHeight();
		g.drawImage(StrategyGameCanvas.shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		if (selected) {
			g.setColor(magicTarget ? 0x00ff00 : 0xffff00);
			g.drawArc(x - 12, y - 5, 24, 10, 0, 360);
		}
		if (actionState == DEAD) {
			StrategyGameCanvas.deadSprite.drawFrame(g, x - 7, y - 34, 1, Math.min(frame / 4, 2) + 1);
			return;
		}
		if (actionState == GONE || (blinking || hurtTimer > 0) && frame % 2 == 0) {
			return;
		}
		int bodyX = x - body.getWidth() / 2;
		if (stunned) {
			bodyX += frame % 2 * 2 - 1;
		}
		// Attacks lean towards the facing: left for 0 and 2, right for 1 and 3.
		boolean right = direction == 1 || direction == 3;
		if (animating && frame % 4 < 2) {
			bodyX += right ? 2 : -2;
		}
		if (right) {
			GraphicsUtil.drawTransformed(g, body, bodyX, top, 8192);
		} else {
			g.drawImage(body, bodyX, top, 0);
		}
		// A stripe above the head tells the sides apart.
		g.setColor(faction == 0 ? 0x3399ff : faction == 1 ? 0xff3333 : 0xcccccc);
		g.fillRect(bodyX, top - 3, body.getWidth(), 2);
		if (sleeping || stunned) {
			canvas.sleepSprites.setAnimation(0);
			canvas.sleepSprites.draw(g, x, top - 4);
		}
		if (marker == 2) {
			StrategyGameCanvas.drawDigits(g, "" + previewDamage, x - 6, top - 16, 1);
		} else if (marker == 1) {
			g.drawImage(canvas.badgeImage, x, top - 4, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (damageTimer > 0) {
			StrategyGameCanvas.drawDigits(g, "" + shownDamage, x - 6, top - 16 - (12 - damageTimer), 1);
		}
		if (actionState == BUFF) {
			map.magicSprites.setAnimation(0);
			map.magicSprites.draw(g, x, y);
		}
		if (actionState == LEVEL_UP) {
			canvas.levelUpSprite.drawFrame(g, x - 12, y - 97, 1, frame % 2 + 1);
		}
		if (pendingMoves > 0) {
			canvas.goodsSprites.setAnimation(0);
			canvas.goodsSprites.draw(g, x, top - 8);
		}
	}
}
