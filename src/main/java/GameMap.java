import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle map: a staggered grid of cells, its terrain and the units on it. Odd rows shift half a
 * tile right, and rows are half a tile high apart. Directions: 0 up-left, 1 down-right, 2 down-left,
 * 3 up-right.
 */
public class GameMap {

	// Every unit by "" + id. It outlives clear(), so units keep their level and experience from
	// stage to stage; a new game (stage 0) starts it afresh.
	static Hashtable units = new Hashtable();
	static String[] unitNames = {"情怡", "士兵", "光明", "弓手", "幻灭", "飞雪", "无欢", "修罗", "夜叉", "妖兵", "残剑", "封印石", "幻术师"};

	Vector players = new Vector();
	Vector enemies = new Vector();
	// Every unit of the current block, in record order, removed ones included.
	private Vector roster = new Vector();
	byte[] unitGrid;
	int cols, rows;
	int tileWidth, tileHeight;
	int offsetX, offsetY;
	byte[] heightIndex;
	int[] heightOffsets;
	Image[] portraits;
	byte[][] moveMarks;
	byte[][] attackMarks;
	boolean attackMode;
	boolean cursorVisible;
	boolean letterbox;
	boolean scrolling;
	StrategyGameCanvas canvas;
	SpriteSheet magicSprites;
	private int[] tileColors;
	private byte[] tiles;
	private byte[] terrain;
	private byte[][] objects;
	private byte[][] shownMarks;
	private int viewX, viewY, viewWidth, viewHeight;
	private int scrollX, scrollY;

	public GameMap(StrategyGameCanvas canvas) throws IOException {
		this.canvas = canvas;
		portraits = new Image[unitNames.length];
		for (int i = 0; i < portraits.length; i++) {
			portraits[i] = Image.createImage("/res/head" + i + ".png");
		}
		magicSprites = new SpriteSheet("/res/magic.dat", "/res/magic.png");
		viewWidth = StrategyGameCanvas.screenWidth;
		viewHeight = StrategyGameCanvas.screenHeight;
	}

	/**
	 * Reads a .mpd map: bytes cols, rows, tileWidth, tileHeight; a byte count of tile kinds and an
	 * int RGB colour for each; a byte count of height offsets and a byte of pixels for each; then
	 * rows * cols bytes each (row * cols + col) of tile kind (-1 none), height index (-1 flat) and
	 * terrain (2 or more blocks).
	 */
	public void init(StrategyGameCanvas canvas, String path) throws IOException {
		this.canvas = canvas;
		if (canvas.stage == 0) {
			units.clear();
		}
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		cols = in.readByte();
		rows = in.readByte();
		tileWidth = in.readByte();
		tileHeight = in.readByte();
		tileColors = new int[in.readByte()];
		for (int i = 0; i < tileColors.length; i++) {
			tileColors[i] = in.readInt();
		}
		heightOffsets = new int[in.readByte()];
		for (int i = 0; i < heightOffsets.length; i++) {
			heightOffsets[i] = in.readByte();
		}
		tiles = readBytes(in, rows * cols);
		heightIndex = readBytes(in, rows * cols);
		terrain = readBytes(in, rows * cols);
		in.close();
		unitGrid = new byte[rows * cols];
		for (int i = 0; i < unitGrid.length; i++) {
			unitGrid[i] = -128;
		}
		moveMarks = new byte[cols][rows];
		attackMarks = new byte[cols][rows];
		objects = new byte[0][];
		// The map starts centred in the view.
		offsetX = viewX + (viewWidth - cols * tileWidth - tileWidth / 2) / 2;
		offsetY = viewY + (viewHeight - rows * tileHeight / 2 - tileHeight / 2) / 2;
	}

	/**
	 * Reads the objects standing on cells: a byte count, then bytes col, row, tile kind and terrain
	 * for each. An object is drawn in its kind's colour, and its terrain replaces the cell's.
	 */
	public void loadLayer(String path, int layer) throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		objects = new byte[in.readByte()][];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = readBytes(in, 4);
			terrain[objects[i][1] * cols + objects[i][0]] = objects[i][3];
		}
		in.close();
	}

	/**
	 * Reads a unit block, as it stands at the head of each script and in each .rdd: a byte count,
	 * then for each unit the bytes id, type, faction (0 own side, 1 enemy, 2 object), col, row,
	 * direction, level, auto (1 under AI) and camp. A unit already on the own side keeps its level
	 * and experience; with restore, own units take theirs from the save.
	 */
	public void load(DataInputStream in, boolean restore, boolean unused) throws IOException {
		players.removeAllElements();
		enemies.removeAllElements();
		roster.removeAllElements();
		for (int i = 0; i < unitGrid.length; i++) {
			unitGrid[i] = -128;
		}
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			byte[] record = readBytes(in, 9);
			BattleUnit unit = (BattleUnit)units.get("" + record[0]);
			boolean keep = unit != null && unit.faction == 0 && record[2] == 0;
			if (unit == null) {
				unit = new BattleUnit(this);
				units.put("" + record[0], unit);
			}
			unit.setup(record, keep, restore);
			roster.addElement(unit);
			if (unit.faction == 0) {
				players.addElement(unit);
			} else if (unit.faction == 1) {
				enemies.addElement(unit);
			}
			unitGrid[unit.row * cols + unit.col] = unit.id;
		}
		canvas.hasHiddenItems = false;
	}

	public void loadRecord(String path, boolean restore) throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		load(in, restore, false);
		in.close();
	}

	/**
	 * Drops the map, its units and every request; draw does nothing until the next init.
	 */
	public void clear() {
		tiles = null;
		objects = null;
		shownMarks = null;
		players.removeAllElements();
		enemies.removeAllElements();
		roster.removeAllElements();
		attackMode = false;
		cursorVisible = false;
		scrolling = false;
		letterbox = false;
	}

	/**
	 * Called before a script's unit block is read.
	 */
	public void resetScript() {
		scrolling = false;
		cursorVisible = false;
		attackMode = false;
		shownMarks = null;
	}

	/**
	 * Sets the screen area the map is shown in; the map does not move.
	 */
	public void resetView(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		shownMarks = null;
	}

	/**
	 * Brings the cell to the middle of the view: at once, or a few pixels each frame while
	 * scrolling.
	 */
	public void centerOn(int col, int row, boolean immediate) {
		scrollX = viewX + viewWidth / 2 - (cellX(col, row) + tileWidth / 2);
		scrollY = viewY + viewHeight / 2 - (cellY(row) + tileHeight / 2);
		if (immediate) {
			offsetX = scrollX;
			offsetY = scrollY;
			scrolling = false;
		} else {
			scrolling = true;
		}
	}

	/**
	 * Shows the cells marked 1 on the next draw only.
	 */
	public void showMarks(byte[][] marks) {
		shownMarks = marks;
	}

	/**
	 * The cell next to (col, row) in direction dir as a new {col, row, terrain}, or null off the
	 * map.
	 */
	public byte[] neighbor(int col, int row, byte dir, boolean attack) {
		int odd = row & 1;
		int c, r;
		switch (dir) {
			case 0:
				c = col - 1 + odd;
				r = row - 1;
				break;
			case 1:
				c = col + odd;
				r = row + 1;
				break;
			case 2:
				c = col - 1 + odd;
				r = row + 1;
				break;
			case 3:
				c = col + odd;
				r = row - 1;
				break;
			default:
				return null;
		}
		if (c < 0 || r < 0 || c >= cols || r >= rows) {
			return null;
		}
		return new byte[] {(byte)c, (byte)r, terrain[r * cols + c]};
	}

	/**
	 * Off the map is blocked. For the cursor (cursor true) every cell on the map is open; otherwise
	 * terrain 2 or more blocks, and with units true so does a unit.
	 */
	public boolean isBlocked(int col, int row, boolean withUnits, boolean cursor) {
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return true;
		}
		if (cursor) {
			return false;
		}
		if (terrain[row * cols + col] >= 2) {
			return true;
		}
		return withUnits && unitGrid[row * cols + col] != -128;
	}

	public BattleUnit unitById(byte id) {
		return (BattleUnit)units.get("" + id);
	}

	/**
	 * The direction from the first cell towards the second, along the axis where it lies farther.
	 * Directions 2 and 3 run along one diagonal axis (u), 0 and 1 along the other (v).
	 */
	public static byte directionTo(byte col1, byte row1, byte col2, byte row2) {
		int x1 = col1 * 2 + (row1 & 1);
		int x2 = col2 * 2 + (row2 & 1);
		int du = ((x2 - row2) - (x1 - row1)) / 2;
		int dv = ((x2 + row2) - (x1 + row1)) / 2;
		if (Math.abs(dv) >= Math.abs(du)) {
			return dv < 0 ? (byte)0 : (byte)1;
		}
		return du > 0 ? (byte)3 : (byte)2;
	}

	public static byte reverseDirection(byte dir) {
		return (byte)(dir ^ 1);
	}

	/**
	 * 0 when both face the same way (the attacker is behind the target), 2 when they face each
	 * other, 1 from the side.
	 */
	public static byte relativeFacing(byte attackerDir, byte targetDir) {
		if (attackerDir == targetDir) {
			return 0;
		}
		if (attackerDir == reverseDirection(targetDir)) {
			return 2;
		}
		return 1;
	}

	public static byte[] readBytes(DataInputStream in, int n) throws IOException {
		byte[] bytes = new byte[n];
		in.readFully(bytes);
		return bytes;
	}

	int cellX(int col, int row) {
		return col * tileWidth + (row & 1) * tileWidth / 2;
	}

	int cellY(int row) {
		return row * tileHeight / 2;
	}

	// Pixels the cell is raised by.
	int raise(int col, int row) {
		byte h = heightIndex[row * cols + col];
		return h >= 0 ? heightOffsets[h] : 0;
	}

	/**
	 * Paints terrain, objects, the marks and cursor asked for since the last draw and the units,
	 * and moves every unit on by one frame. During a special attack (attackMode) only the attacker
	 * and its targets are drawn.
	 */
	public void draw(Graphics g, GraphicsUtil renderer) {
		if (tiles == null) {
			return;
		}
		if (!attackMode) {
			g.setColor(0);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					byte kind = tiles[r * cols + c];
					if (kind >= 0) {
						drawCell(g, c, r, tileColors[kind]);
					}
				}
			}
			for (int i = 0; i < objects.length; i++) {
				int x = cellX(objects[i][0], objects[i][1]) + offsetX + tileWidth / 4;
				int y = cellY(objects[i][1]) + offsetY - raise(objects[i][0], objects[i][1]) - tileHeight / 2;
				g.setColor(tileColors[objects[i][2]]);
				g.fillRect(x, y, tileWidth / 2, tileHeight);
				g.setColor(0);
				g.drawRect(x, y, tileWidth / 2, tileHeight);
			}
			if (shownMarks != null) {
				int color = shownMarks == moveMarks ? 0x660066ff : 0x66ff0000;
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						if (shownMarks[c][r] == 1) {
							int x = cellX(c, r) + offsetX;
							int y = cellY(r) + offsetY - raise(c, r);
							GraphicsUtil.fillAlphaPolygon(g, new int[] {x + tileWidth / 2, x + tileWidth, x + tileWidth / 2, x},
									new int[] {y, y + tileHeight / 2, y + tileHeight, y + tileHeight / 2}, color);
						}
					}
				}
			}
		}
		// Units nearer the bottom are drawn later, over those behind them.
		BattleUnit[] sorted = new BattleUnit[roster.size()];
		roster.copyInto(sorted);
		for (int i = 1; i < sorted.length; i++) {
			BattleUnit unit = sorted[i];
			int j = i - 1;
			for (; j >= 0 && sorted[j].pixelY > unit.pixelY; j--) {
				sorted[j + 1] = sorted[j];
			}
			sorted[j + 1] = unit;
		}
		for (int i = 0; i < sorted.length; i++) {
			sorted[i].update();
			if (!attackMode || sorted[i] == canvas.selectedUnit || canvas.attackTargets.contains(sorted[i])) {
				sorted[i].draw(g);
			}
		}
		if (cursorVisible && !attackMode) {
			canvas.paintCursor(g);
		}
		cursorVisible = false;
		shownMarks = null;
		letterbox = false;
		if (scrolling) {
			offsetX += Math.max(-8, Math.min(8, scrollX - offsetX));
			offsetY += Math.max(-8, Math.min(8, scrollY - offsetY));
			scrolling = offsetX != scrollX || offsetY != scrollY;
		}
	}

	// A diamond in the tile box, raised by the cell's height, with its side below.
	private void drawCell(Graphics g, int c, int r, int color) {
		int x = cellX(c, r) + offsetX;
		int y = cellY(r) + offsetY;
		int h = raise(c, r);
		int cx = x + tileWidth / 2;
		int cy = y + tileHeight / 2;
		if (h > 0) {
			g.setColor((color >> 1) & 0x7f7f7f);
			g.fillRect(x, cy - h, tileWidth, h);
			g.fillTriangle(x, cy, x + tileWidth, cy, cx, y + tileHeight);
			y -= h;
			cy -= h;
		}
		g.setColor(color);
		g.fillTriangle(cx, y, x + tileWidth, cy, x, cy);
		g.fillTriangle(x, cy, x + tileWidth, cy, cx, y + tileHeight);
		g.setColor((color >> 1) & 0x7f7f7f);
		g.drawLine(cx, y, x + tileWidth, cy);
		g.drawLine(x, cy, cx, y);
	}
}
