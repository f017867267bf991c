/*
 * Runs a turn-based tactics game on one canvas. screenMode chooses what paint draws and how
 * keyPressed and pointerPressed react, and paint does more than draw: in battle it calls
 * updateGameState, which advances the phase state machine for menus, movement, enemy AI, deaths
 * and level-ups once per frame. run() repaints every frameDelay ms, and while screenMode is 1 it
 * calls updateLoadState; that method does the loading chosen by bootMode after changeScreen has
 * opened a loading screen, and advanceScreenState then picks the next screen. Cut-scenes are read
 * by loadScript into scriptQueue, taken one event at a time by processScriptEvent and waited on
 * each frame by updateEvents. Movement and AI use a square grid of map cells around a unit
 * (moveCells, pathGrid), which findPath walks.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * It implements Runnable so that run() can serve as the frame loop. Battle state lives in instance
 * fields, while screen size, fade flags and a few settings are static.
 */
public final class StrategyGameCanvas extends BaseCanvas implements Runnable {

	// 脚本条目类型：0 为文本行，2 为字节数据，-1 为无数据
	public static final byte[] entryKinds = {0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, -1, -1};
	// 脚本条目序号对应的事件代码
	public static final byte[] entryCodes = {-108, -106, 2, -93, -109, 8, -4, -107, -103, -110, -98, -97, -96, -104, -105, -95, -94};
	/**
	 * paintTitle sizes every menu box from the length of the first item. keyPressed and paintTitle
	 * treat index 1 (continue) as unavailable while no save record exists.
	 */
	private static final String mainMenuItems[] = {"开始游戏", "继续游戏", "游戏帮助", "游戏设置", "关于游戏", "退出游戏"};
	/**
	 * handlePauseMenuSelect maps indexes 0 to 3 to resume, help, settings and return to the main
	 * menu, so reordering this array needs that switch changed too.
	 */
	private static final String pauseMenuItems[] = {"返回游戏", "游戏帮助", "系统设置", "主菜单"};
	public SpriteSheet attackTipSprites;
	public SpriteSheet bombSprites;
	public SpriteSheet goodsSprites;
	public SpriteSheet loadSprites;
	public FrameSprite levelUpSprite;
	public SpriteSheet sleepSprites;
	/**
	 * Filled by loadActionData with one byte array per script entry type; a null element marks an
	 * entry stored with length -1. In this class only the length of each array is used, as the row
	 * width when loadScript reads byte payloads.
	 */
	public static byte actionData[][];
	/**
	 * Battle sub-state, read every frame by updateGameState and by handleKey for input; the
	 * numeric cases in those two switches are its only meanings.
	 */
	public byte phase;
	private byte stepDx, stepDy;
	private byte bannerOffset;
	private String bannerText;
	private byte bannerTimer;
	/**
	 * Set by startFade: true makes fadeScreen black out its area, false leaves the picture as it
	 * is.
	 */
	public static boolean fadeDark;
	/**
	 * Once startFade has set it, fadeScreen reports the fade as ready on every call.
	 */
	public static boolean fadeActive;
	/**
	 * The unit receiving the current hit: the special-attack target in phase 30, the last unit hit
	 * by attackAll, the victim of an auto-controlled unit's attack in phase 8, or the unit passed
	 * to handleUnitDeath.
	 */
	private BattleUnit focusUnit;
	/**
	 * Attack cells for directions 0 to 3, built by buildPathTables from getFrontCells;
	 * findTargetInRange scans them in that order.
	 */
	public byte[][][] pathTable;
	private byte attackIndex;
	private byte frameCounter;
	private boolean fromBattle;
	/**
	 * Set by fadeScreen once a started fade has been drawn; the mission and defeat screens in
	 * keyPressed check it before they react to keys.
	 */
	private static boolean fadeDone;
	/**
	 * Top-level screen: -1 sound prompt, 0 logos, 1 loading, 2 battle, 3 title menu, 4 mission
	 * start, 5 defeat, 6 victory, 7 quit confirmation, 8 help or settings, 9 delete-record
	 * confirmation, 11 intro story, 12 ending credits, 13 press-any-key cover, 14 stage-end fade,
	 * 15 tip popup, 17 payment result.
	 */
	public static byte screenMode;
	/**
	 * Map cell under the selection cursor. paintCursor converts it to pixels, and moveCursorTo
	 * moves it one neighbour at a time.
	 */
	public int cursorCol, cursorRow;
	/**
	 * A side*side grid in row-major order, built by buildRangeGrid, whose centre element is the
	 * unit's own cell; elements outside the diamond-shaped range or off the map are null.
	 */
	public byte[][] moveCells;
	public static boolean tipsEnabled = true;
	public static boolean firstKeyLayout = true;
	/**
	 * Code of the script event now in progress; updateEvents checks it every frame to decide when
	 * the event has finished.
	 */
	private byte pendingCode;
	/**
	 * Enemy whose turn is running during the AI phases 9, 10, 12, 13 and 24.
	 */
	public BattleUnit currentUnit;
	/**
	 * The player unit taking its turn, or the unit a script event last acted on.
	 */
	public BattleUnit selectedUnit;
	/**
	 * Unit shown in the status panel by drawUnitPanel; null hides the panel.
	 */
	public BattleUnit highlightUnit;
	/**
	 * Frame countdown that updateEvents runs down before it fetches the next script event. Group
	 * effects set it to 20, and wait events set it to their payload value.
	 */
	private byte waitFrames;
	private int[] splashDelays;
	public static GraphicsUtil renderer;
	/**
	 * True once the current dialog line has been shown to its end, so the next confirm key moves
	 * to the next line instead of the next chunk.
	 */
	boolean messageEnd;
	boolean hasColonPrefix;
	private byte lineIndex;
	private boolean dialogOpen;
	private byte lineCount;
	/**
	 * Most characters taken from a dialog line per confirm. drawScriptText wraps them at half this
	 * width, so 28 gives two rows of 14.
	 */
	byte charsPerLine;
	byte textUnitType;
	String textLine;
	private byte sceneType;
	/**
	 * Script events in order. Each event is a code as a decimal string, followed for codes with a
	 * payload by a String[] or byte[][]; loadScript always ends the queue with "-111". endScript
	 * sets it to null.
	 */
	private Vector scriptQueue;
	private String[] scriptLines;
	/**
	 * Experience left after a level-up (exp minus 100); the level-up animation counts exp down to
	 * this value.
	 */
	private byte levelUpBonus;
	public static FrameSprite deadSprite;
	public FrameSprite arrowSprite;
	private byte introDelay;
	private boolean creditsDone;
	private boolean creditsReady;
	/**
	 * firstPick makes findNextStep record the first step of a path search in firstCellCol and
	 * firstCellRow; useFallbackPath makes a repeat search refuse that cell once.
	 */
	private boolean firstPick;
	private byte firstCellCol;
	private byte firstCellRow;
	private boolean backgroundDrawn;
	private boolean introDone;
	private int bgOffsetY = 20;
	private Form currentForm;
	public static boolean paused;
	public byte stage;
	/**
	 * Sub-mode of the battle screen: 3 dialog, 4 battle or script action, 6 level-up animation, 13
	 * fade after a script, 14 stage opening fade.
	 */
	public static byte viewMode;
	private boolean needsRefresh;
	/**
	 * First visible line of the help or staff text. paintSubScreen shows 9 lines, so with 24 lines
	 * menuScroll stops at 15.
	 */
	private byte menuScroll;
	private byte menuTotal;
	public boolean drawOverlay;
	public Image victoryImage;
	public Image defeatImage;
	public FrameSprite buttonSprite;
	public static Image cornerImage;
	private Image coverImage;
	private Image cgImage;
	public Image badgeImage;
	private int bgHeight;
	public Image lockImage;
	public Image pauseImage;
	public static Image shadowImage;
	public Image skipImage;
	public Image stateImage;
	public boolean pendingAnim;
	private boolean bannerShown;
	private boolean canAttack;
	public static boolean skipMode;
	private boolean attackPending;
	public static boolean firstRun;
	private boolean bossDefeated;
	public boolean initialized;
	private boolean hasRecord;
	private boolean loadDone;
	/**
	 * Width in px of the filled part of the loading bar; loadTotal is the full bar width, set to
	 * screenWidth by changeScreen.
	 */
	public static int loadProgress;
	public static int loadTotal;
	private boolean loadReady;
	/**
	 * Keeps the repaint thread started by changeScreen alive; updateLoadState clears it when
	 * loading is complete.
	 */
	public static boolean repaintLoop;
	/**
	 * What updateLoadState loads and what advanceScreenState shows next: 0 and 6 boot assets, 1
	 * payment, 2 new stage, 3 credits, 4 saved stage, 5 return to the title menu.
	 */
	private static byte bootMode;
	private Image[] logoImages;
	private byte logoIndex;
	private byte logoTimer;
	/**
	 * Index into map.players of the unit chosen as the magic target in phase 31.
	 */
	private byte magicTargetIndex;
	public GameMap map;
	/**
	 * Turns remaining on timed stages: 10 for stage 5, 5 for stage 10, 0 elsewhere. nextUnit shows
	 * and decrements it at the start of each round.
	 */
	private byte turnsLeft;
	/**
	 * 1 help text, 2 settings, 3 staff credits; handleSubScreenKey also has a branch for 0.
	 */
	private byte subScreen;
	/**
	 * Greyed-out entries of the action menu. Only entries 1 and 2 are ever updated, from the
	 * unit's hasSpecial and hasMagic.
	 */
	public boolean[] menuGrey;
	private byte menuCursor;
	/**
	 * Hit boxes of the menu rows last drawn by paintTitle or paintPauseMenu, read by
	 * pointerPressed; six slots fit the longer main menu.
	 */
	private static int menuX[] = new int[6];
	private static int menuY[] = new int[6];
	private static int menuH, menuW;
	public String[] attackNames;
	public byte attackCursor;
	private byte optionCursor;
	/**
	 * Music resource number per stage, loaded as "/res/<n>.mid".
	 */
	private static final byte[] musicResIds = {1, 2, 3, 4, 3, 1, 3, 2, 5, 7, 6, 2};
	public Image rectImage;
	/**
	 * Map resource number per stage, loaded as "/res/<n>.mpd"; several stages share a map.
	 */
	private static final byte[] mapResIds = {0, 0, 0, 1, 2, 2, 2, 1, 1, 1, 1, 1};
	private PaymentService rng;
	private boolean blinkHidden;
	private byte blinkTimer;
	static Image digitImage;
	private byte arrowOffset;
	private byte endingState;
	/**
	 * Per stage: 0 plays the ending script a<stage><endingState>.bin when the stage finishes, and
	 * non-zero moves straight to the next stage.
	 */
	private static final byte[] stageBinFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Path returned by findPathFallback: byte[2] map cells from the first step to the goal, passed
	 * to setPath.
	 */
	public Vector pathNodes;
	/**
	 * Range grid built with side + 2, one cell wider on each side than moveCells, so that findPath
	 * has a border ring to walk through.
	 */
	public byte[][] pathGrid;
	private byte animFrame;
	/**
	 * Position and facing saved when a unit is selected in enterMapSelection; restoreUnitState
	 * uses them to undo a move.
	 */
	public int savedX;
	public int savedY;
	public byte savedCol;
	public byte savedRow;
	public byte savedDir;
	/**
	 * Blocks repeated key handling on the mission and defeat screens until enterOpening clears it.
	 */
	private boolean keyLatch;
	public byte actionStep;
	public BattleUnit targetUnit;
	private BattleUnit aiTarget;
	/**
	 * Ids of the units touched by the last group script event; updateEvents clears their effects
	 * when its wait ends.
	 */
	byte queuedUnits[];
	/**
	 * Turn counter shared by nextUnit for players and advanceTurn for enemies; each resets it to 0
	 * when its side has finished.
	 */
	private byte unitIndex;
	private BattleUnit buffTarget;
	private boolean running;
	private String messageText;
	public String pendingText;
	public static int screenHeight;
	public static int screenWidth;
	private boolean useFallbackPath;
	private byte frameDelay;
	private byte paymentResult;
	MusicPlayer musicPlayer;
	private MusicPlayer creditsMusicPlayer;
	MusicPlayer titleMusicPlayer;
	/**
	 * Current and target map scroll positions in px for a -105 script event; updateEvents steps
	 * them 4 px per frame.
	 */
	private int slideX, slideY;
	/**
	 * Per stage: 0 means the stage opens with script a<stage>0.bin, otherwise its unit record is
	 * loaded directly.
	 */
	private static final byte[] stageScriptFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private int slideTargetX, slideTargetY;
	private byte waitCounter;
	/**
	 * Which of the five stage-0 tutorial tips have already been shown.
	 */
	private boolean[] cueShown;
	/**
	 * Slide offset of the victory and defeat windows; endLevelSuccess sets it to 20.
	 */
	private int resultOffset;
	public boolean hasHiddenItems;
	private boolean promptShown;
	private boolean levelUpShown;
	private int coverX;
	private int coverY = 50;
	private boolean scriptBusy;
	private int creditsScroll;
	private static int textBaseX = 5;
	private static int textBaseY;
	private Vector pendingUnits;
	public Vector attackTargets;
	/**
	 * Typewriter state: textSource is typed one character per frame from textPos, wrapping every
	 * textWrap characters.
	 */
	private byte textWrap;
	private byte storyIndex;
	private short textPos;
	private short textLen;
	private int textStartX;
	private String textSource;
	private int textX;
	private int textY;
	private String[] storyLines;

	/**
	 * Sets a 240x320 screen and starts on the logo screen, with one logo held for 110 frames. The
	 * attack menu labels and the graphics helper are created here, before any asset loading.
	 */
	public StrategyGameCanvas() throws Exception {
		coverX = 50;
		bgHeight = 100;
		backgroundDrawn = false;
		introDelay = 0;
		introDone = false;
		arrowOffset = 0;
		scriptLines = null;
		charsPerLine = 28;
		textUnitType = 0;
		running = true;
		frameDelay = 60;
		cueShown = new boolean[]{false, false, false, false, false};
		attackNames = new String[]{"攻    击", "落日拳", "魔    法", "任    务", "全    停", "结    束"};
		menuGrey = new boolean[]{false, false, false, false, false, false};
		rng = new PaymentService();
		renderer = new GraphicsUtil();
		logoIndex = 0;
		logoTimer = 0;
		screenWidth = 240;
		screenHeight = 320;
		try {
			logoImages = new Image[]{Image.createImage("/res/logo2.png")};
			splashDelays = new int[]{110};
			screenMode = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Switches to the loading screen (mode 1) and arms updateLoadState for the given bootMode;
	 * run() does the actual loading once paintLoading has drawn a frame. Mode 4 reads the saved
	 * stage number first so that loadStage(true) opens the right stage.
	 */
	public final void changeScreen(byte mode) throws Exception {
		if (mode == 4) {
			loadPlanRecord();
		}
		if (musicPlayer != null) {
			musicPlayer.stop();
		}
		screenMode = 1;
		bootMode = mode;
		coverImage = null;
		loadProgress = 0;
		loadTotal = screenWidth;
		loadReady = false;
		loadDone = false;
		initialized = false;
		// This thread repaints every 20 ms so the loading bar keeps moving while run() is busy
		// inside updateLoadState. It checks repaintLoop only after repainting, so at least one
		// repaint always happens, and one last repaint follows once the flag is cleared.
		new Thread() {
			private final StrategyGameCanvas canvas;
			{
				canvas = StrategyGameCanvas.this;
				repaintLoop = true;
			}

			public final void run() {
				while (true) {
					try {
						canvas.repaint(0, 0, StrategyGameCanvas.screenWidth, StrategyGameCanvas.screenHeight);
						if (!repaintLoop) {
							break;
						}
						Thread.sleep(20L);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				canvas.repaint(0, 0, StrategyGameCanvas.screenWidth, StrategyGameCanvas.screenHeight);
			}
		}
		.start();
	}

	/**
	 * Called when the canvas is hidden. A battle is paused, which stops its music, and the intro
	 * and credits music is stopped; showNotify restarts only those last two.
	 */
	public final void hideNotify() {
		switch (screenMode) {
			case 2:
				pauseGame();
				break;
			case 11:
				titleMusicPlayer.stop();
				break;
			case 12:
				creditsMusicPlayer.stop();
				break;
			default:
				break;
		}
	}

	public final void showNotify() {
		switch (screenMode) {
			case 11:
				titleMusicPlayer.play(0, 1);
				break;
			case 12:
				creditsMusicPlayer.play(0, 1);
				break;
			default:
				break;
		}
	}

	/**
	 * Each branch may also advance state, such as logo timers and result slides. Exceptions are
	 * reported and swallowed so the next frame is still painted.
	 */
	public final void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		try {
			int i, j;
			switch (screenMode) {
				case -1:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawAlignedText(graphics, "是否要开启游戏音效?", 0, screenHeight / 2 - 10, (byte)2, new int[]{
						0xffffff, 0x666666
					});
					drawSoftKeys(graphics, "", "取消");
					break;
				case 0:
					// After the last logo the loader runs with bootMode 6, which loads the boot
					// assets and then opens the sound prompt.
					if (logoIndex >= logoImages.length) {
						logoImages = null;
						changeScreen((byte)6);
						return;
					}
					// The last logo is drawn on black, earlier ones on white.
					graphics.setColor(logoIndex == logoImages.length - 1 ? 0 : 0xffffff);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					i = (screenWidth - logoImages[logoIndex].getWidth()) / 2;
					j = (screenHeight - logoImages[logoIndex].getHeight()) / 2;
					graphics.drawImage(logoImages[logoIndex], i, j, 0);
					// Each logo stays for splashDelays frames, 110 for the only one; any key skips
					// it through keyPressed.
					if (logoTimer >= splashDelays[logoIndex]) {
						logoIndex++;
						logoTimer = 0;
					} else {
						logoTimer++;
					}
					break;
				case 1:
					paintLoading(graphics);
					break;
				case 2:
					paintScreen(graphics);
					break;
				case 3:
					paintTitle(graphics);
					break;
				case 4:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					// Mode 4 is left on its first frame: enterMission switches to the battle
					// screen with the stage opening fade.
					keyLatch = true;
					enterMission();
					break;
				case 5:
					if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
						int defeatX = (screenWidth - 100) / 2;
						int defeatY = (screenHeight - 30) / 3 + 30;
						graphics.drawImage(defeatImage, defeatX + (100 - defeatImage.getWidth()) / 2, defeatY + (30 - defeatImage.getHeight()) / 2, 0);
						drawWindow(graphics, defeatX, defeatY + resultOffset, 100, 30, new boolean[] {false, false, false, false}, true);
						drawAlignedText(graphics, "任务失败!", 60, defeatY + resultOffset + 2, (byte)1, new int[] {0xffffff, 0});
						drawAlignedText(graphics, "是否要重新开始战斗?", 35, screenHeight - 50, (byte)1, new int[] {0xffffff, 0});
						drawSoftKeys(graphics, "", "");
					}
					break;
				case 6:
					map.draw(graphics, renderer);
					int victoryWidth = screenWidth - 10;
					j = (screenWidth - victoryWidth) / 2;
					int victoryY = (screenHeight - 30) / 2;
					graphics.drawImage(victoryImage, j + (victoryWidth - victoryImage.getWidth()) / 2 + resultOffset, victoryY + (30 - victoryImage.getHeight()) / 2, 0);
					drawWindow(graphics, j, victoryY + resultOffset, victoryWidth, 30, new boolean[] {false, false, false, false}, true);
					drawAlignedText(graphics, "恭喜，任务完成！", j + 10 - resultOffset, victoryY + 4, (byte)1, new int[] {0xffffff, 0xffffff});
					// The victory window slides back 9 px per frame from 20: 20, 11, 2, -7, then
					// it is clamped to 0.
					if (resultOffset > 0) {
						resultOffset -= 9;
					} else {
						resultOffset = 0;
					}
					drawSoftKeys(graphics, "", null);
					break;
				case 7:
					if (!fromBattle) {
						graphics.drawImage(coverImage, 0, 0, 0);
					}
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawAlignedText(graphics, "确定要" + (fromBattle ? "退出战斗?" : "退出游戏?"), 40, screenHeight / 2 - 10, (byte)2, new int[]{0xffffff, 0x666666});
					drawSoftKeys(graphics, "", "");
					break;
				case 8:
					paintSubScreen(graphics);
					break;
				case 9:
					graphics.drawImage(coverImage, 0, 0, 0);
					GraphicsUtil.fillAlphaPolygon(graphics, new int[] {0, screenWidth, screenWidth, 0}, new int[] {0, 0, screenHeight, screenHeight}, 0x88000000);
					int halfHeight = screenHeight / 2;
					drawAlignedText(graphics, "游戏记录将会被删除", 40, screenHeight - halfHeight, (byte)2, new int[] {0xff0000, 0xffffff});
					drawAlignedText(graphics, "要继续？", 40, (screenHeight - halfHeight) + 18 + 3, (byte)2, new int[] {0xff0000, 0xffffff});
					drawSoftKeys(graphics, "", "");
					break;
				case 11:
					paintIntro(graphics);
					break;
				case 12:
					j = 55;
					int creditsX = (screenWidth - 150) / 2;
					// Credits run in two parts. The ending text scrolls until no line is left,
					// then a still closing page is drawn and creditsReady lets keyPressed leave.
					if (creditsDone) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						j -= 15;
						if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
							String endLines[] = new String[] {
								"神雕传奇", "幻魔归来", "", "全剧终", "", "更多精彩游戏", "-www.nimbus.example"
							};
							for (int line = 0; line < endLines.length; line++) {
								drawAlignedText(graphics, endLines[line], creditsX + 9, j, (byte)2, new int[] {16777215, 6710886});
								j += 20;
							}
							drawSoftKeys(graphics, "", null);
							creditsReady = true;
						}
						return;
					}
					graphics.drawImage(coverImage, 0, 0, 0);
					drawLetterbox(graphics, 50);
					if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
						graphics.setClip(0, 50, screenWidth, (screenHeight - 50) - 50);
						String lines[] = getEndingText();
						// The first line starts at the bottom edge of the clip area and moves up 2
						// px per frame; each line sits 20 px below the one before it.
						int lineY = (screenHeight - 50) - creditsScroll;
						boolean lineShown = false;
						for (int line = 0; line < lines.length; line++) {
							// A line counts as visible while its bottom (y + 18) is below y = 55,
							// so scrolling goes on until the last line's bottom passes that edge.
							if (lineY + 18 > 55 || lineY < screenHeight - 50 && lineY + 18 > 55) {
								drawAlignedText(graphics, lines[line], creditsX + 9, lineY, (byte)1, new int[] {0xffffff, 0});
								lineShown = true;
							}
							lineY += 20;
						}
						if (lineShown) {
							creditsScroll += 2;
						} else {
							creditsDone = true;
							startFade(true, 0);
						}
					}
					break;
				case 13:
					graphics.drawImage(coverImage, 0, 0, 0);
					int promptY = screenHeight - 35;
					if (!blinkHidden) {
						drawAlignedText(graphics, "按任意键开始游戏！", 40, promptY + 2, (byte)2, new int[] {0xffffff, 0});
					}
					// The prompt toggles every 8 frames and is hidden while blinkHidden is true.
					if (blinkTimer >= 8) {
						blinkTimer = 0;
						blinkHidden = !blinkHidden;
					}
					blinkTimer++;
					break;
				case 14:
					// Mode 14 waits for the stage-end fade, then plays the ending script or moves
					// on.
					if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
						loadStageOrFinish();
					}
					break;
				case 15:
					map.draw(graphics, renderer);
					// The tip popup keeps running the battle phase underneath it. This is skipped
					// while levelUpShown is set, which viewMode 6 sets when it shows the level-up
					// text.
					if (!levelUpShown) {
						updateGameState(graphics, selectedUnit);
					}
					int tipY = screenHeight - 60;
					drawLetterbox(graphics, 60);
					drawWrappedText(graphics, pendingText, 5, tipY + 5, (byte)14, 16776960);
					break;
				case 17:
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					// A zero paymentResult is success; any other result switches the display to a
					// ResultScreen form.
					if (paymentResult == 0) {
						drawAlignedText(graphics, "付费成功！", 0, screenHeight / 2 - 18, (byte)2, new int[]{16777215, 6710886});
						drawAlignedText(graphics, "按确定键继续游戏！", 0, screenHeight / 2, (byte)2, new int[]{16777215, 6710886});
					} else {
						currentForm = null;
						currentForm = new ResultScreen();
						Main.display.setCurrent(currentForm);
					}
					drawSoftKeys(graphics, "", null);
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			Main.reportError(exception);
			exception.printStackTrace();
		}
		graphics.setColor(0xffffff);
	}

	/**
	 * Paints the battle screen for the current viewMode, then the pause button and any banner on
	 * top; while paused, only the pause menu is drawn.
	 */
	private void paintScreen(Graphics graphics) throws Exception {
		if (paused) { //界面已暂停
			paintPauseMenu(graphics);
			return;
		}
		switch (viewMode) {
			case 3: //脚本剧情播放中
				map.draw(graphics, renderer);
				drawLetterbox(graphics, 50);
				drawScriptText(graphics);
				if (skipMode) {
					graphics.drawImage(skipImage, screenWidth - skipImage.getWidth(), screenHeight - skipImage.getHeight(), 0);
				}
				break;
			case 4: //战斗中
				if (!drawOverlay) {
					map.draw(graphics, renderer);
				}
				if (skipMode) {
					updateEvents(graphics);
					graphics.drawImage(skipImage, screenWidth - skipImage.getWidth(), screenHeight - skipImage.getHeight(), 0);
				} else {
					updateGameState(graphics, selectedUnit);
					drawUnitPanel(graphics);
				}
				break;
			case 6: //升级后属性逐步增长
				map.draw(graphics, renderer);
				drawLetterbox(graphics, 40);
				highlightUnit = selectedUnit;
				drawUnitPanel(graphics);
				boolean hpDone = false;
				boolean attackDone = false;
				boolean mpDone = false;
				boolean expDone = false;
				// Level-up animation, one step per frame. exp falls by 5 until it reaches
				// levelUpBonus (130 exp gives a bonus of 30: 130, 125, … 35, then 30), then hp,
				// attack and mp each rise by 1 until they reach the tables at the new level.
				if (selectedUnit.exp <= levelUpBonus) {
					selectedUnit.exp = levelUpBonus;
					expDone = true;
				} else {
					selectedUnit.exp -= 5;
				}
				if (expDone) {
					if (selectedUnit.hp < BattleUnit.hpTable[selectedUnit.type][selectedUnit.level]) {
						selectedUnit.hp++;
					} else {
						hpDone = true;
					}
					if (selectedUnit.attack < BattleUnit.attackTable[selectedUnit.type][selectedUnit.level]) {
						selectedUnit.attack++;
					} else {
						attackDone = true;
					}
					if (selectedUnit.mp < BattleUnit.mpTable[selectedUnit.type][selectedUnit.level]) {
						selectedUnit.mp++;
					} else {
						mpDone = true;
					}
				}
				// When all four have finished, the unit's level-up text is shown once through the
				// tip popup (mode 15). paint comes back here afterwards with levelUpShown set, and
				// the battle goes on.
				if (hpDone && attackDone && mpDone && expDone) {
					String msg = selectedUnit.levelUpText();
					if (msg != null && !levelUpShown) {
						levelUpShown = true;
						pendingText = msg;
						screenMode = 15;
						return;
					}
					// Both paths end in nextUnit unless no enemies remain and shouldEndStage
					// agrees, which ends the stage.
					viewMode = 4;
					selectedUnit.actionState = 0;
					if (map.enemies.size() > 0) {
						nextUnit();
						break;
					}
					if (shouldEndStage()) {
						endLevelSuccess();
						break;
					}
					nextUnit();
				}
				break;
			case 13:
				// viewMode 13 follows endScript. Once the fade starts, runScene acts on the
				// sceneType read at the end of the script file.
				if (needsRefresh) {
					drawLetterbox(graphics, 15);
				}
				if (fadeScreen(graphics, 0, 15, screenWidth, screenHeight - 30)) {
					runScene();
				}
				break;
			case 14:
				map.draw(graphics, renderer);
				drawLetterbox(graphics, 15);
				if (fadeScreen(graphics, 0, 15, screenWidth, screenHeight - 30)) {
					// Stage opening: a stage whose flag is 0 starts its opening script, and any
					// other stage goes straight to the mission description.
					if (stageScriptFlags[stage] == 0) {
						startScript();
						break;
					}
					returnToBattle();
				}
				break;
			default:
				break;
		}
		graphics.drawImage(pauseImage, 0, 0, 0);
		drawBanner(graphics);
	}

	/**
	 * Advances the battle by one frame according to phase and draws the menus and tips that belong
	 * to it. Player input moves phase between 0, 6, 28, 31 and 33 through handleKey, and attacks
	 * resolve in 8 and 30. Enemies and auto-controlled allies run the AI phases 9 to 13 and 21 to
	 * 26, deaths run 19 and 20, and nextUnit and advanceTurn hand control between the sides.
	 */
	private void updateGameState(Graphics graphics, BattleUnit unit) throws Exception {
		switch (phase) {
			case 0: //弹出技能菜单状态
				{
					// Menu entries 1 and 2 take their names from the unit's type; their grey flags
					// come from hasSpecial and hasMagic.
					attackNames[1] = BattleUnit.specialNames[selectedUnit.type];
					attackNames[2] = BattleUnit.magicNames[selectedUnit.type];
					drawMenuBox(graphics, attackCursor, attackNames, menuGrey);
					menuGrey[1] = !selectedUnit.hasSpecial;
					menuGrey[2] = !selectedUnit.hasMagic;
					int panelWidth = screenWidth;
					String extraText = "";
					String text = "";
					switch (attackCursor) {
						case 0: //攻击
							extraText = "攻击正面的敌人。";
							map.showMarks(map.attackMarks);
							break;
						case 1:	//落日拳
							extraText = BattleUnit.specialDescs[selectedUnit.type];
							if (menuGrey[1]) {
								// Levels are shown plus one, as in the status panel, so a table
								// value of 2 appears as level 3.
								text = (BattleUnit.specialLevels[selectedUnit.type] + 1) + "级后获取！";
							}
							map.showMarks(map.attackMarks);
							break;
						case 2: //魔法
							extraText = BattleUnit.magicDescs[selectedUnit.type];
							if (menuGrey[2]) {
								text = (BattleUnit.magicLevels[selectedUnit.type] + 1) + "级后获取！";
							}
							break;
						case 3: //任务
							extraText = getMissionText();
							break;
						case 4: //全部待命
							extraText = "结束本回合我方所有角色的行动。";
							break;
						case 5: //结束当前角色
							extraText = "结束当前角色的行动。";
							break;
						default:
							break;
					}
					// The hint box spans the screen width and sits 10 px above the bottom; it is
					// only drawn when menu tips are enabled in settings.
					int boxX = (screenWidth - panelWidth) / 2;
					int boxY = screenHeight - 70 - 10;
					if (tipsEnabled) {
						drawWindow(graphics, boxX, boxY, panelWidth, 70, new boolean[] {
							true, false, false, true
						}, true);
						drawWrappedText(graphics, extraText, boxX + 8, boxY + 6, (byte)14, 0xffcc00);
						drawOutlinedText(graphics, text, boxX + 8, boxY + 70 - 18 - 5, 0xff0000);
					}
					highlightUnit = null;
					drawSoftKeys(graphics, null, "");
					return;
				}
			case 2: //移动脚本后
				if (!selectedUnit.moving) {
					selectedUnit.select(false);
				} else {
					map.cursorVisible = true;
				}
				highlightUnit = null;
				return;
			case 6: //自由走动状态
				// Free movement: the move range is shown, and in stage 0 each tutorial tip appears
				// once, depending on whether targets are in reach.
				showMoveMarks();
				actionStep = 0;
				highlightUnit = null;
				drawSoftKeys(graphics, null, "");
				showTipOnce("方向键移动角色，中间键弹出操作菜单！", (byte)1);
				if (stage == 0) {
					if (attackTargets.size() > 0) {
						if (hasHiddenItems) {
							showTipOnce("有些物品中隐藏着特殊的道具，击碎可获取！", (byte)3);
						} else {
							showTipOnce("敌人头上出现标志，表示可以攻击，中间键弹出菜单，选择攻击！", (byte)2);
						}
					}
					return;
				}
				break;
			case 8:  //攻击状态
				highlightUnit = null;
				// attackPending marks a special attack started by castOrAttack. Once the fade is
				// ready the special animation plays, and all targets are damaged on its hit frame
				// (doubled for type 2). After every animation is idle, deaths, a level-up or the
				// next unit follow.
				if (attackPending) { 	//战斗攻击动画
					map.attackMode = true;
					drawOverlay = true;
					//界面出现黑色，然后再次绘制地图
					if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
						if (pendingAnim) {	//界面出现黑色遮罩后，才显示攻击动作！
							pendingAnim = false;
							selectedUnit.playSpecial();
						}
						if (selectedUnit.hitFrame) {
							attackAll(attackTargets, selectedUnit.type == 2);
						}
						drawOverlay = true;
						map.draw(graphics, renderer);
						if (!selectedUnit.animating && allUnitsIdle(attackTargets)) {
							if (!collectDeadUnits(attackTargets) && !tryLevelUp(selectedUnit)) {
								nextUnit();
							}
							attackPending = false;
							map.attackMode = false;
							drawOverlay = false;
						}
					} else {
						map.draw(graphics, renderer);
						map.attackMode = false;
					}
				} else if (!selectedUnit.animating && !focusUnit.busy) {
					// An auto-controlled attack goes through attackFocusUnit and does not fill
					// attackTargets, so its victim is checked through focusUnit and sent straight
					// to the death phase 20.
					if (selectedUnit.autoControlled && focusUnit.hp <= 0) {
						frameCounter = 0;
						focusUnit.die();
						if (pendingUnits == null) {
							pendingUnits = new Vector();
						}
						pendingUnits.removeAllElements();
						pendingUnits.addElement(focusUnit);
						phase = 20;
					} else if (!collectDeadUnits(attackTargets) && !tryLevelUp(selectedUnit)) {
						nextUnit();
					}
				}
				selectedUnit.attackUp = false;
				return;
			case 9: //走向攻击目标
				// Enemy AI: -1 idles for 20 frames in phase 13, 1 attacks from where the unit
				// stands, and 2 or 3 walk along pathNodes in phase 12.
				switch (decideTargetAction(currentUnit, map.players)) {
					case -1: //不可达
						aiTarget = null;
						phase = 13;
						waitCounter = 0;
						break;
					case 1: //已在攻击位置
						performAttack(currentUnit, aiTarget);
						break;
					case 2: //可到达攻击位置
					case 3: //有可达路径
						currentUnit.select(false);
						currentUnit.setPath(pathNodes);
						phase = 12;
						break;
					default:
						break;
				}
				return;
			case 10: //攻击结算
				// aiTarget stays busy from performAttack until its hit reaction ends.
				if (!currentUnit.animating && !aiTarget.busy) {
					// A player unit at zero hp first says its defeat line. promptShown stops the
					// line from repeating when the dialog closes and this phase runs again; the
					// death is then handled.
					if (aiTarget.hp <= 0) {
						if (!aiTarget.autoControlled && !promptShown) {
							promptShown = true;
							showScript(new String[]{aiTarget.id + ":" + BattleUnit.defeatLines[aiTarget.type]});
							return;
						}
						handleUnitDeath(aiTarget);
					} else if (currentUnit.sleeping) {
						currentUnit.sleeping = false;
						phase = 13;
						waitCounter = 0;
						currentUnit = aiTarget;
					} else {
						advanceTurn();
					}
					return;
				}
				break;
			case 12: //角色移动中
				// After walking, the unit attacks the planned target if it reached a cell next to
				// it. Otherwise it attacks any player now inside one of its four attack
				// directions, and failing that play passes to the next enemy.
				if (!currentUnit.moving && canAttack) {
					performAttack(currentUnit, aiTarget);
					return;
				}
				if (!currentUnit.moving) {
					if (findTargetInRange(currentUnit, map.players)) {
						performAttack(currentUnit, targetUnit);
					} else {
						advanceTurn();
					}
					return;
				}
				break;
			case 13: //显示攻击目标状态
			case 24: //休息状态
				// The unit is shown asleep for 20 frames, then the next enemy moves.
				currentUnit.sleeping = true;
				waitCounter++;
				if (waitCounter >= 20) {
					currentUnit.sleeping = false;
					advanceTurn();
					return;
				}
				break;
			case 19: //我方角色倒下
				// 18 frames after a death, once its animation is done, the unit is removed and
				// play goes on. If it was the last player or a type 5 unit, the stage fails
				// instead.
				if (frameCounter >= 18) {
					if (aiTarget.deathFinished) {
						if (map.players.size() > 1 && aiTarget.type != 5) {
							aiTarget.remove(true);
							advanceTurn();
						} else {
							endLevelFailure();
						}
					}
					return;
				}
				frameCounter++;
				return;
			case 20: //敌方角色倒下
				// Dead enemies get 18 frames. removeDeadUnits returns true on the first call in
				// which nothing is left to remove, and only then is each one's expReward added to
				// selectedUnit.
				if (frameCounter >= 18) {
					if (removeDeadUnits()) {
						for (int i = 0; i < pendingUnits.size(); i++) {
							BattleUnit hit = (BattleUnit)pendingUnits.elementAt(i);
							selectedUnit.addExp(hit.expReward);
						}
						if (!tryLevelUp(selectedUnit)) {
							if (shouldEndStage()) {
								endLevelSuccess();
								return;
							}
							nextUnit();
						}
						return;
					}
					return;
				}
				frameCounter++;
				return;
			case 21: //自动行动的我方角色
				// Auto-controlled allies use the enemy AI against map.enemies; with no option they
				// rest for 15 frames in phase 26.
				switch (decideTargetAction(selectedUnit, map.enemies)) {
					case -1: //不可达
						phase = 26;
						waitCounter = 0;
						break;
					case 1: //已在攻击位置
						focusUnit = aiTarget;
						attackFocusUnit();
						break;
					case 2: //可到达攻击位置
					case 3: //有可达路径
						selectedUnit.select(false);
						selectedUnit.setPath(pathNodes);
						phase = 23;
						break;
					default:
						break;
				}
				return;
			case 23: //角色走向攻击位置
				if (!selectedUnit.moving && canAttack) {
					focusUnit = aiTarget;
					attackFocusUnit();
					return;
				}
				if (!selectedUnit.moving) {
					nextUnit();
					return;
				}
				break;
			case 25: //等待指令状态
				// Here a path-only result (3) is handled like no result: the unit idles in phase
				// 13 instead of walking.
				switch (decideTargetAction(currentUnit, map.enemies)) {
					case -1: //不可达
					case 3: //有可达路径
						phase = 13;
						waitCounter = 0;
						currentUnit.sleeping = false;
						break;
					case 1: //已在攻击位置
						performAttack(currentUnit, aiTarget);
						break;
					case 2: //可到达攻击位置
						currentUnit.select(false);
						currentUnit.setPath(pathNodes);
						phase = 12;
						break;
					default:
						break;
				}
				return;
			case 26: //角色休息状态
				waitCounter++;
				if (waitCounter >= 15) {
					selectedUnit.sleeping = false;
					nextUnit();
					return;
				}
				break;
			case 27: //弹出任务描述状态
				{
					int boxWidth = screenWidth - 5;
					int boxY = (screenHeight - 70) / 2;
					int boxX = (screenWidth - boxWidth) / 2;
					drawWindow(graphics, boxX, boxY, boxWidth, 70, new boolean[] {
						false, false, false, false
					}, true);
					drawWrappedText(graphics, getMissionText(), boxX + 10, boxY + 15, (byte)14, 0xffcc00);
					drawSoftKeys(graphics, null, "");
					break;
				}
			// Phase 31 draws its soft keys and falls through to phase 28 to show the cursor and
			// the tip.
			case 31: //弹出法术菜单
				drawSoftKeys(graphics, null, "");
			case 28: //游历地图状态
				map.cursorVisible = true;
				showTipOnce("方向键选择角色，中间键确认！", (byte)0);
				return;
			case 29:
				// Phase 29 waits until the unit has used up its pending moves; a unit of camp 4
				// that finishes them wins the stage.
				if (selectedUnit.pendingMoves <= 0) {
					if (selectedUnit.camp == 4) {
						endLevelSuccess();
					} else if (!tryLevelUp(selectedUnit)) {
						nextUnit();
					}
					return;
				}
				break;
			// The type 4 special hits its targets one by one. Each pass plays the special facing
			// the next target in attackTargets, damages it on the hit frame and advances
			// attackIndex; once all are hit and idle, deaths and level-ups are resolved.
			case 30: //追加攻击播放动画
				highlightUnit = null;
				map.attackMode = true;
				drawOverlay = true;
				//界面出现黑色，然后再次绘制地图
				if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
					if (pendingAnim) {
						focusUnit = (BattleUnit)attackTargets.elementAt(attackIndex);
						pendingAnim = false;
						selectedUnit.setDirection(GameMap.directionTo((byte)selectedUnit.col, (byte)selectedUnit.row, (byte)focusUnit.col, (byte)focusUnit.row));
						selectedUnit.playSpecial();
					}
					if (selectedUnit.hitFrame) {
						focusUnit.takeDamage((byte)computeDamage(selectedUnit, focusUnit));
						attackIndex++;
					}
					drawOverlay = true;
					map.draw(graphics, renderer);
					if (!selectedUnit.animating) {
						if (attackIndex >= attackTargets.size()) {
							if (allUnitsIdle(attackTargets)) {
								if (!collectDeadUnits(attackTargets) && !tryLevelUp(selectedUnit)) {
									nextUnit();
								}
								attackPending = false;
								map.attackMode = false;
								drawOverlay = false;
							}
						} else {
							pendingAnim = true;
						}
					}
					return;
				}
				map.draw(graphics, renderer);
				map.attackMode = false;
				return;
			case 32: //法术生效
				drawLetterbox(graphics, 40);
				// After 20 frames the buff is applied. A heal adds a third of maxHp, capped at
				// maxHp: with maxHp 90 and hp 70 it gives 100, capped to 90. Doubling attack and
				// doubling defense replace each other.
				if (waitCounter++ >= 20) {
					switch (selectedUnit.magicType) {
						case 1: //回复三分之一HP
							buffTarget.hp += buffTarget.maxHp / 3;
							buffTarget.hp = buffTarget.hp > buffTarget.maxHp ? buffTarget.maxHp : buffTarget.hp;
							break;
						case 2: //攻击加倍
							buffTarget.defenseUp = false;
							buffTarget.attackUp = true;
							break;
						case 3: //防御加倍
							buffTarget.attackUp = false;
							buffTarget.defenseUp = true;
							break;
						default:
							break;
					}
					buffTarget.actionState = 0;
					nextUnit();
					return;
				}
				break;
			case 33: //查看敌方角色
				showMoveMarks();
				actionStep = 0;
				return;
			default:
				break;
		}
	}

	/**
	 * Plays the intro story. A picture scrolls inside a window while story lines are typed below
	 * it one after another, and a fade then leads to the cover screen (mode 13).
	 */
	private void paintIntro(Graphics graphics) {
		if (!backgroundDrawn) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (introDone) {
			if (fadeScreen(graphics, 0, 0, screenWidth, screenHeight)) {
				storyLines = null;
				cgImage = null;
				screenMode = 13;
			}
			return;
		}

		coverX = (screenWidth - cgImage.getWidth()) / 2;
		graphics.setClip(coverX, coverY, screenWidth, bgHeight);
		// The picture starts with its bottom 20 px below the window and moves down 1 px per frame
		// until its top reaches coverY. With a 300 px picture, coverY 50 and bgHeight 100, it
		// starts at y -130 and moves for 180 frames.
		int imageY = (coverY - cgImage.getHeight() + bgHeight) + bgOffsetY;
		graphics.drawImage(cgImage, coverX, imageY, 0);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, coverY);

		if (!backgroundDrawn) {
			graphics.fillRect(coverX, coverY + bgHeight, screenWidth, (screenHeight - coverY - bgHeight));
			backgroundDrawn = true;
		}

		// Because of the short-circuit, introDelay only counts after a line is fully typed, so
		// each line stays 30 more frames before the text area is cleared for the next one.
		if (typeNextChar(graphics) && introDelay++ >= 30) {
			if (storyIndex >= storyLines.length) {
				introDone = true;
				startFade(true, 16777215);
				return;
			}
			graphics.fillRect(coverX, coverY + bgHeight, screenWidth, (screenHeight - coverY - bgHeight));
			startTypewriter(textBaseX, textBaseY, storyLines[storyIndex], (byte)11);
			storyIndex++;
		}

		if (imageY < coverY) {
			bgOffsetY++;
		}
	}

	/**
	 * Returns true on every call once startFade has been called, and for a dark fade fills the
	 * given area with black first; x, y, w and h only bound that fill.
	 */
	private static boolean fadeScreen(Graphics graphics, int x, int y, int w, int h) {
		if (fadeActive) {
			if (fadeDark) {
				graphics.setColor(0);
				graphics.fillRect(x, y, w, h);
				fadeDone = true;
				return true;
			} else {
				fadeDone = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the help, staff or settings page chosen by subScreen over a black screen inside a
	 * framed window.
	 */
	private void paintSubScreen(Graphics graphics) throws Exception {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawWindow(graphics, 5, 5, screenWidth - 10, screenHeight - 10, new boolean[]{false, true, true, false}, true);
		int boxY = 0;
		switch (subScreen) {
			case 1:
			case 3:
				String textLines[] = null;
				int textLeft = (screenWidth - 150) / 2;
				boxY = (screenHeight - 170) / 2;
				if (subScreen == 1) {
					textLines = new String[] {
						"游戏描述", "", "  爱丝哥蒙国大将军修-", "  罗阴谋叛乱，用计挑-", "  唆幽冥城城主幻灭，-", "  天空城主光明，幻灭-", "  的妹妹情怡冲入幽冥-", "  地域，解救出幻灭，-", "  并挫败修罗的阴谋。-", "", "游戏规则", "", "  玩家操纵我方角色，-", "  完成每个关卡特定任-", "  务，方可过关。-", "", "操作帮助", "", "一：方向键和数字键-", "      盘2，4，6，8，-", "      控制己方的人物-", "      移动，选择对应-", "      特技。-", "二：确定键确认操作。-"
					};
				} else {
					textLines = getStaffCredits();
				}
				menuTotal = (byte)textLines.length;
				// Arrows show when more lines lie above or below the 9 on screen.
				if (menuScroll > 0) {
					arrowSprite.drawFrame(graphics, screenWidth / 2 - 9, (boxY + 170) - 10, 1, 3);
				}
				if (menuScroll + 9 < menuTotal) {
					arrowSprite.drawFrame(graphics, screenWidth / 2 - 9, (boxY + 170) - 2, 1, 2);
				}
				boxY -= 3;
				for (int i = 0; i < 9; i++) {
					drawAlignedText(graphics, textLines[i + menuScroll], textLeft, boxY, (byte)2, new int[]{0xffffff, 0x666666});
					boxY += 18;
				}
				drawSoftKeys(graphics, null, "");
				return;
			case 2:
				boxY = 60;
				int optionX = (screenWidth - 110) / 2;
				for (int option = 0; option < 3; option++) {
					switch (option) {
						case 0:
							drawOutlinedText(graphics, "音      效 | " + (MusicPlayer.muted ? "关" : "开"), optionX + 10, boxY + 5, option == optionCursor ? 0xff0000 : 0xffffff);
							break;
						case 1:
							drawOutlinedText(graphics, "方向控制 | " + (firstKeyLayout ? "方案1" : "方案2"), optionX + 10, boxY + 5, option == optionCursor ? 0xff0000 : 0xffffff);
							break;
						case 2:
							drawOutlinedText(graphics, "菜单说明 | " + (tipsEnabled ? "开" : "关"), optionX + 10, boxY + 5, option == optionCursor ? 0xff0000 : 0xffffff);
							break;
						default:
							break;
					}
					boxY += 20;
				}
				// While the key-layout option is selected, a table shows which number key moves in
				// each diagonal direction under the current layout.
				if (optionCursor == 1) {
					boxY += 10;
					drawOutlinedText(graphics, "左上:" + (firstKeyLayout ? "2" : "4"), optionX + 10, boxY + 4, 0xffffff);
					drawOutlinedText(graphics, "右上:" + (firstKeyLayout ? "6" : "2"), optionX + 70, boxY + 4, 0xffffff);
					drawOutlinedText(graphics, "左下:" + (firstKeyLayout ? "4" : "8"), optionX + 10, boxY + 24, 0xffffff);
					drawOutlinedText(graphics, "右下:" + (firstKeyLayout ? "8" : "6"), optionX + 70, boxY + 24, 0xffffff);
				}
				drawAlignedText(graphics, "确认键更改设置", optionX - 2, screenHeight - 40, (byte)2, new int[]{
					0xffff00, 0x666666
				});
				drawSoftKeys(graphics, "", "");
				break;
			default:
				break;
		}
	}

	/**
	 * Called from run() on each frame while loading. The initialized flag makes each bootMode's
	 * work run once; modes 2 and 4 wait for the renderer, and mode 5 retries until at least 150 KB
	 * is free after garbage collection. When the loading bar is full, advanceScreenState opens the
	 * next screen.
	 */
	private void updateLoadState() throws Exception {
		if (!initialized) {
			switch (bootMode) {
				case 0:
				case 6:
					String recordExist = readRecordValue("rms", "record");
					// hasRecord is true when "record" holds "0", the value saveProgress writes.
					// The title menu allows continuing only then.
					hasRecord = recordExist != null && recordExist.equals("0");
					// A stored "1" turns menu tips off and selects the second key layout, and a
					// missing or other value keeps the defaults; handleSubScreenKey writes these
					// same values.
					String tipValue = readRecordValue("ctrl", "tip");
					tipsEnabled = tipValue == null || !tipValue.equals("1");
					String controlValue = readRecordValue("ctrl", "value");
					firstKeyLayout = controlValue == null || !controlValue.equals("1");
					String firstValue = readRecordValue("ctrl", "first");
					// firstRun is true only when the "first" key is absent, and the key is written
					// right away, so only the first launch counts. While firstRun is true the
					// intro cannot be skipped.
					firstRun = firstValue == null;
					saveRecordValue("ctrl", "first", "0");
					loadAssets();
					cgImage = Image.createImage("/res/cg");
					coverImage = Image.createImage("/res/cover.png");
					titleMusicPlayer = new MusicPlayer(new String[]{"/res/0.mid"});
					initialized = true;
					loadProgress = loadTotal;
					repaintLoop = false;
					break;
				case 1: //付费
					initialized = true;
					// purchase() is called up to four times and stops at the first non-zero
					// result; confirm(0) follows only when all four calls returned 0. This mode
					// never sets loadProgress, so the bar fills at its own pace.
					for (int i = 0; i < 4; i++) {
						paymentResult = rng.purchase();
						if (paymentResult != 0) {
							break;
						}
					}
					if (paymentResult == 0) {
						PaymentService.confirm(0);
					}
					break;
				case 2: //新关卡
					if (renderer == null) {
						break;
					}
					loadStage(false);
					saveProgress();
					initialized = true;
					loadProgress = loadTotal;
					repaintLoop = false;
					break;
				case 3: //片尾字幕
					creditsScroll = 0;
					map.clear();
					coverImage = Image.createImage("/res/cover.png");
					creditsMusicPlayer = new MusicPlayer(new String[]{"/res/1.mid"});
					initialized = true;
					loadProgress = loadTotal;
					repaintLoop = false;
					break;
				case 4: //读取进度
					if (renderer == null) {
						break;
					}
					loadStage(true);
					initialized = true;
					loadProgress = loadTotal;
					repaintLoop = false;
					break;
				case 5:
					try {
						map.clear();
						scriptQueue.removeAllElements();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					System.gc();
					// Leaving initialized false makes the next frame collect garbage and check
					// again.
					if (Runtime.getRuntime().freeMemory() / 1024L < 150L) {
						break;
					}
					coverImage = Image.createImage("/res/cover.png");
					initialized = true;
					loadProgress = loadTotal;
					repaintLoop = false;
					break;
				default:
					break;
			}
		}
		repaint(0, 0, screenWidth, screenHeight);
		if (loadDone) {
			advanceScreenState();
		}
	}

	/**
	 * Draws a non-negative number from a strip of 7x10 px glyphs. For each digit, the clip is set
	 * to a 7 px cell at cellX and the strip is shifted left by 7 * digit, so that digit's glyph
	 * shows in the cell; cells are spacing + 6 px apart. For "25" at x 10 with spacing 1, the 2 is
	 * drawn with the strip at -4 and the 5 with the strip at 17 - 35 = -18. A negative value draws
	 * nothing.
	 */
	public static final void drawDigits(Graphics graphics, String numericText, int x, int y, int spacing) {
		if (numericText.startsWith("-")) {
			return;
		}
		int cellX = x;
		int end = 1;
		int length = numericText.length();
		if (numericText.equals("0")) {
			graphics.setClip(x, y, 7, 10);
			graphics.drawImage(digitImage, x, y, 0);
		} else {
			for (int pos = 0; pos < length; pos++) {
				int digit = Integer.parseInt(numericText.substring(pos, end));
				int stripX = cellX - 7 * digit;
				graphics.setClip(stripX + 7 * digit, y, 7, 10);
				graphics.drawImage(digitImage, stripX, y, 0);
				end++;
				cellX += spacing + 7 - 1;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Mission goal shown in the action menu and in the mission popup; stages not listed use the
	 * default goal.
	 */
	private String getMissionText() {
		String desc = null;
		switch (stage) {
			case 1:
			case 3:
				desc = "击败所有的敌人。";
				break;
			case 2:
				desc = "击败飞雪，说明真相";
				break;
			case 5:
				desc = "在10个回合内找到天空清泉，解救光明";
				break;
			case 6:
				desc = "打败夜叉，获取解药";
				break;
			case 4:
				desc = "击败所有的敌人，保护飞雪的生命";
				break;
			case 10:
				desc = "在五个回合内打败修罗";
				break;
			case 9:
				desc = "打败修罗和他的手下";
				break;
			case 0:
				desc = "打败幻灭，使其觉醒";
				break;
			default:
				desc = "击败所有的敌人。";
				break;
		}
		return desc;
	}

	/**
	 * Blacks out a band of the given height at the top and at the bottom and tells the map that
	 * letterbox bars are showing. The result is always true.
	 */
	private boolean drawLetterbox(Graphics graphics, int height) {
		map.letterbox = true;
		int bottomY = screenHeight - height;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, height);
		graphics.fillRect(0, bottomY, screenWidth, height);
		return true;
	}

	/**
	 * Frame loop: each tick repaints, runs the loading work in mode 1 once paintLoading has drawn
	 * a frame, and sleeps frameDelay ms (60).
	 */
	public final void run() {
		while (running) {
			synchronized (this) {
				try {
					this.repaint(0, 0, screenWidth, screenHeight);
					switch (screenMode) {
						case 1: //游戏正在加载内容
							if (!loadReady) {
								break;
							}
							updateLoadState();
							break;
						default:
							break;
					}
					Thread.sleep(frameDelay);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Marks every target at zero hp outside faction 2 as dying and sets its expReward from the
	 * level gap to selectedUnit. The same level gives 40; one, two, or three or more levels below
	 * give 30, 25 and 20. A stronger victim gives 40 plus 10 per level, up to 70, and 80 from four
	 * levels up. Any death switches to phase 20.
	 */
	private boolean collectDeadUnits(Vector units) throws Exception {
		boolean isDead = false;
		if (pendingUnits == null) {
			pendingUnits = new Vector(4);
		}
		pendingUnits.removeAllElements();
		for (int k = 0; k < units.size(); k++) {
			BattleUnit unit = (BattleUnit)units.elementAt(k);
			if (unit.hp <= 0 && unit.faction != 2) {
				isDead = true;
				unit.die();
				byte levelDiff;
				if ((levelDiff = (byte)(selectedUnit.level - unit.level)) == 0) {
					unit.expReward = 40;
				} else if (levelDiff > 0) {
					if (levelDiff >= 3) {
						unit.expReward = 20;
					} else {
						switch (levelDiff) {
							case 1:
								unit.expReward = 30;
								break;
							case 2:
								unit.expReward = 25;
								break;
							default:
								break;
						}
					}
				} else if (levelDiff < 0) {
					if (levelDiff <= -4) {
						unit.expReward = 80;
					} else {
						unit.expReward = (byte) (40 + Math.abs(levelDiff) * 10);
					}
				}
				if (unit.faction == 2) {
					unit.expReward = 0;
				}
				pendingUnits.addElement(unit);
			}
		}
		// Phase 20 counts 18 frames from frameCounter 0, and bossDefeated is rebuilt from scratch
		// by removeDeadUnits.
		if (isDead) {
			phase = 20;
			bossDefeated = false;
			frameCounter = 0;
			return true;
		}
		return false;
	}

	/**
	 * Removes queued units whose death animation has finished. Returns true only on a call where
	 * nothing was removed, so phase 20 awards experience one frame after the last removal.
	 * bossDefeated records whether a type 5 unit was among them.
	 */
	private boolean removeDeadUnits() {
		boolean anyRemoved = false;
		for (int i = 0; i < pendingUnits.size(); i++) {
			BattleUnit unit = (BattleUnit)pendingUnits.elementAt(i);
			if (!unit.removed && unit.deathFinished && unit.actionState != 9) {
				bossDefeated |= unit.type == 5;
				anyRemoved = true;
				unit.remove(true);
			}
		}
		if (!anyRemoved) {
			return true;
		}
		return false;
	}

	/**
	 * Only stage 0 shows tips. Each cue index appears at most once, and the text goes to the tip
	 * popup, mode 15.
	 */
	private void showTipOnce(String text, byte cue) {
		if (stage != 0) {
			return;
		}
		if (cueShown[cue] && stage == 0) { //第一关的提示只显示一次
			return;
		}
		pendingText = text;
		cueShown[cue] = true;
		screenMode = 15;
	}

	//主菜单
	public final void returnToMainMenu() throws Exception {
		// bootMode 5 frees the map and the script and reloads the cover before the title menu
		// returns.
		map.clear();
		menuCursor = 0;
		changeScreen((byte)5);
	}

	/**
	 * Pause menu keys: -6 resumes and restarts the music during a script, up and down wrap around
	 * the four items, and fire or -7 selects.
	 */
	private void handlePauseKey(int keyCode, int action) {
		if (keyCode == -6) {
			try {
				if (skipMode) {
					musicPlayer.play(0, -1);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			paused = false;
			return;
		}
		if (action != FIRE && keyCode != -7) {
			switch (action) {
				case UP:
					if (menuCursor > 0) {
						menuCursor--;
					} else {
						menuCursor = (byte)(pauseMenuItems.length - 1);
					}
					break;
				case DOWN:
					if (menuCursor < pauseMenuItems.length - 1) {
						menuCursor++;
					} else {
						menuCursor = 0;
					}
					break;
				default:
					break;
			}
		} else {
			handlePauseMenuSelect(menuCursor);
		}
	}

	private void handlePauseMenuSelect(int item) {
		switch (item) {
			case 0: //返回游戏
				try {
					// Music is restarted only when it is not already playing.
					if (musicPlayer.players[0].getState() != Player.STARTED) {
						musicPlayer.play(0, -1);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				paused = false;
				break;
			case 1:
				setSubScreen(true, (byte)1);
				break;
			case 2:
				setSubScreen(true, (byte)2);
				break;
			case 3:
				openQuitConfirm(true);
				break;
			default:
				break;
		}
	}

	//战斗中的键盘监听
	private void handleKey(int keyCode, int gaction) throws Exception {
		// During a script only fire or -6 are used here, and only to close a hint message (-106).
		if (skipMode) {
			if (gaction == 8 || keyCode == -6) {
				switch (pendingCode) {
					case -106:
						processScriptEvent();
						break;
					default:
						break;
				}
			}
			return;
		}
		switch (phase) {
			//显示行动菜单
			case 0:
				// In the action menu -6 goes back to free movement, with the unit's front cells
				// marked again.
				if (keyCode == -6) {
					updateFrontCells(selectedUnit);
					phase = 6;
					return;
				}
				switch (gaction) {
					case UP:
						if (attackCursor <= 0) {
							attackCursor = (byte)(attackNames.length - 1);
						} else {
							attackCursor--;
						}
						break;
					case DOWN:
						if (attackCursor < attackNames.length - 1) {
							attackCursor++;
						} else {
							attackCursor = 0;
						}
						break;
					case FIRE:
						if (menuGrey[attackCursor]) {
							return;
						}
						switch (attackCursor) {
							case 0: //攻击
								castOrAttack(false);
								break;
							case 1: //落日拳
								if (selectedUnit.mp >= BattleUnit.specialCost[selectedUnit.type]) {
									castOrAttack(true);
								} else {
									showBanner("您的法力不够！");
								}
								break;
							case 2: //专属魔法
								if (selectedUnit.mp >= BattleUnit.magicCost[selectedUnit.type]) {
									magicTargetIndex = (byte)map.players.indexOf(selectedUnit);
									phase = 31;
									moveCursorToUnit(selectedUnit);
								} else {
									showBanner("您的法力不够！");
								}
								break;
							case 4: //结束本回合
								clearDoneFlags();
								unitIndex = 0;
								advanceTurn();
								break;
							case 5: //结束单位行动
								nextUnit();
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				// After any key the target preview is refreshed for the entry under the cursor.
				// Attack and special show damage numbers, and the type 4 special targets all
				// adjacent units; other entries clear the target markers.
				if (attackCursor <= 1) {
					if (selectedUnit.type == 4) {
						if (attackCursor == 1) {
							collectAdjacentUnits(selectedUnit);
						} else {
							updateFrontCells(selectedUnit);
						}
					}
					// Scale 2 applies only to the type 2 special, matching the doubled damage
					// attackAll gives that type.
					previewTargetDamage((byte)(selectedUnit.type == 2 ? attackCursor + 1 : 1));
					return;
				}
				resetTargetList((byte)0, false);
				return;
			case 6: //移动状态
				int key = mapKey(gaction);
				// The 5 key is an alternative confirm. The position is committed only
				// while actionState is 0.
				if (key == FIRE || keyCode == KEY_NUM5) {
					if (selectedUnit.actionState == 0) {
						buildPathTables(selectedUnit);
						setState((byte)0);
						previewTargetDamage((byte)1);
					}
				} else if (keyCode == -6) {
					// -6 cancels: the markers are cleared, the unit goes back to its saved cell
					// and facing, and the cursor phase 28 resumes.
					if (selectedUnit.actionState == 0) {
						resetTargetList((byte)0, true);
						restoreUnitState();
						phase = 28;
					}
				} else { //监听角色移动
					selectedUnit.handleMoveKey(keyCode, key);
				}
				return;
			case 27:
				if (gaction != FIRE && keyCode != -6) {
					break;
				}
				resetTurn();
				break;
			case 28: //游历地图状态
				// Directions are 0 up, 1 down, 2 left, 3 right, after mapKey has applied the key
				// layout.
				switch (mapKey(gaction)) {
					case UP: //上移
						moveCursorTo((byte)0);
						break;
					case LEFT: //左移
						moveCursorTo((byte)2);
						break;
					case RIGHT: //右移
						moveCursorTo((byte)3);
						break;
					case DOWN: //下移
						moveCursorTo((byte)1);
						break;
					case FIRE: //点击
						enterMapSelection();
						break;
					default:
						break;
				}
				return;
			case 31: //弹出法术菜单
				if (keyCode == -6) {
					phase = 0;
					moveCursorToUnit(selectedUnit);
					selectedUnit.select(true);
					return;
				}
				switch (gaction) {
					case UP:
					case LEFT:
					case RIGHT:
					case DOWN:
						// Any direction key moves to the next player, wrapping at the end of
						// map.players.
						magicTargetIndex++;
						if (magicTargetIndex >= map.players.size()) {
							magicTargetIndex = 0;
						}
						BattleUnit unit = (BattleUnit)map.players.elementAt(magicTargetIndex);
						moveCursorToUnit(unit);
						unit.select(true);
						break;
					case FIRE:
						// Fire spends the magic cost at once; the buff itself is applied 20 frames
						// later in phase 32.
						phase = 32;
						BattleUnit unit2 = (BattleUnit)map.players.elementAt(magicTargetIndex);
						selectedUnit.mp -= BattleUnit.magicCost[selectedUnit.type];
						switch (selectedUnit.magicType) {
							case 1:
								unit2.applyBuff((byte)1);
								showBanner("体力增加！");
								break;
							case 2:
								unit2.applyBuff((byte)2);
								showBanner("攻击加倍！");
								break;
							case 3:
								unit2.applyBuff((byte)3);
								showBanner("防御加倍！");
								break;
							default:
								break;
						}
						waitCounter = 0;
						buffTarget = unit2;
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Fire or -6 shows the next chunk of the current line, or the next line once the current one
	 * is finished. After the last line the dialog closes and the script or the battle continues.
	 */
	private void handleDialogKey(int keyCode, int gaction) throws Exception {
		if (gaction == FIRE || keyCode == -6) {
			if (messageEnd) {
				if (lineIndex < lineCount - 1) {
					lineIndex++;
					parseScriptLine();
				} else { //结束对白
					dialogOpen = false;
					if (skipMode) {
						processScriptEvent();
					} else {
						viewMode = 4;
					}
				}
				return;
			}
			parseScriptLine();
		}
	}

	//处理对白播放
	private void parseScriptLine() {
		// A line may start with "id:", naming the speaking unit by its key in GameMap.units. The
		// stored line is rewritten in place: the prefix is removed, and each shown chunk of
		// charsPerLine characters is cut off. Later calls therefore continue the same line with the
		// same speaker; a 40-character line shows 28, then the last 12 with messageEnd set.
		try {
			if (scriptLines[lineIndex].indexOf(":") != -1) {//有说话人
				hasColonPrefix = true;
			} else {
				hasColonPrefix = false;
			}
			if (hasColonPrefix) {
				hasColonPrefix = false;
				byte unitId = Byte.parseByte(scriptLines[lineIndex].substring(0, scriptLines[lineIndex].indexOf(":")));
				if (selectedUnit != null) {
					selectedUnit.selected = false;
				}
				selectedUnit = ((BattleUnit)GameMap.units.get("" + unitId));
				textUnitType = selectedUnit.type;
				selectedUnit.select(false);
				scriptLines[lineIndex] = scriptLines[lineIndex].substring(scriptLines[lineIndex].indexOf(":") + 1);
				if (scriptLines[lineIndex].length() > charsPerLine) {
					messageEnd = false;
					textLine = scriptLines[lineIndex].substring(0, charsPerLine);
					scriptLines[lineIndex] = scriptLines[lineIndex].substring(charsPerLine);
				} else {
					textLine = scriptLines[lineIndex];
					messageEnd = true;
				}
			} else {
				if (scriptLines[lineIndex].length() > charsPerLine) {
					messageEnd = false;
					textLine = scriptLines[lineIndex].substring(0, charsPerLine);
					scriptLines[lineIndex] = scriptLines[lineIndex].substring(charsPerLine);
				} else {
					textLine = scriptLines[lineIndex];
					messageEnd = true;
				}
			}
		} catch (Exception exception) {
			// A line that fails to parse is printed, and the exception does not stop the dialog.
			System.out.println(scriptLines[lineIndex]);
			exception.printStackTrace();
		}
	}

	/**
	 * Draws a vertical menu in a 65 px window at the top right, 18 px per row, with a highlight
	 * box behind the selected row and grey text for disabled rows.
	 */
	private void drawMenuBox(Graphics graphics, byte select, String menu[], boolean grey[]) {
		int boxX = screenWidth - 65;
		int boxY = 10;
		int itemHeight = 18;
		int menuLen = menu.length;
		int menuTop = 0;
		drawWindow(graphics, boxX - 5, menuTop, 65, menuLen * itemHeight + 18, new boolean[]{false, false, false, false}, true);
		for (int i = 0; i < menuLen; i++) {
			if (i == select) {
				drawWindow(graphics, boxX - 3, boxY - 5, 61, 25, new boolean[]{false, false, false, false}, false);
			}
			graphics.setColor(grey[i] ? 0xcccccc : 0xffffff);
			graphics.drawString(menu[i], boxX + 2, boxY - 2, 0);
			boxY += itemHeight;
		}
	}

	/**
	 * Draws the main menu over the cover picture and records each row's hit box for
	 * pointerPressed. Rows are 20 px apart, starting at (screenHeight - 110) / 2 + 70, which is
	 * 175 on a 320 px screen, and the box width is 4 * 15 + 15 = 75 px.
	 */
	private void paintTitle(Graphics graphics) {
		graphics.drawImage(coverImage, 0, 0, 0);
		int boxY = (screenHeight - 110) / 2;
		boxY += 20;
		boxY += 50;

		int currentY = boxY;
		int boxWidth = mainMenuItems[0].length() * 15 + 15;
		menuW = boxWidth;
		menuH = 18;
		int boxX = (screenWidth - boxWidth) / 2;
		for (int i = 0; i < mainMenuItems.length; i++) {
			menuX[i] = boxX;
			menuY[i] = currentY;

			if (i == menuCursor) {
				graphics.setColor(0x00cc00);
				graphics.drawRect(boxX, currentY, boxWidth, 18);
				drawAlignedText(graphics, mainMenuItems[i], 0, currentY, (byte)2, new int[]{
					0x00cc00, 0x000000
				});
			} else {
				graphics.setColor(0xffffff);
				graphics.drawRect(boxX, currentY, boxWidth, 18);
				// Continue is greyed while there is no save record.
				drawAlignedText(graphics, mainMenuItems[i], 0, currentY, (byte)2, new int[]{
					i == 1 && !hasRecord ? 0xcccccc : 0x6f9154, 0x000000
				});
			}
			if (i == menuCursor) {
				graphics.setColor(0x00cc00);
				graphics.drawRect(boxX, currentY, boxWidth, 18);
			}
			currentY += 20;
		}
		drawSoftKeys(graphics, "", null);
	}

	/**
	 * Lines starting with "-" are centred as narrow text without the dash, and lines ending with
	 * "-" keep their given x; see drawAlignedText.
	 */
	private static String[] getStaffCredits() {
		return new String[] {
			"     Nimbus Studio（中国）-", "倾情奉献", "", "公司网站", "-www.nimbus.example", "客服邮箱", "-service@nimbus.example", "", "制作组", "", "监制", "-Alex", "", "策划", "-Blake", "-Alex", "-Casey", "", "美术", "-Casey", "-Drew", "-E.F", "", "音乐", "-Gray", "", "程序", "-Alex", "-Hale", "-J.K", "", "发行", "-Lane", "", "测试", "-Game.tester", "", "版本", "-1.0"
		};
	}

	private static String[] getEndingText() {
		return new String[] {
			"大将军修罗的阴谋", "终于被挫败了，爱", "丝哥蒙国重又恢复", "了往日的宁静。战", "后，光明和情怡结", "为夫妇，收养了保", "卫战中的遗孤残剑", "返回天空城，传其", "平生所学....", "", "-Nimbus Studio", "中国", "倾情奉献", "", "公司网站", "-www.nimbus.example", "客服邮箱", "-service@nimbus.example", "", "制作组", "", "监制", "-Alex", "", "策划", "-Blake", "-Alex", "-Casey", "", "美术", "-Casey", "-Drew", "-E.F", "", "音乐", "-Gray", "", "程序", "-Alex", "-Hale", "-J.K", "", "发行", "-Lane", "", "测试", "-Game.tester", "", "版本", "-1.0"
		};
	}

	/**
	 * Draws the loading screen and grows the bar 10 px per frame while it is at most loadTotal - 4
	 * px wide: a 240 px bar goes 0, 10, … 230, 240 and stops. loadDone is set when the bar is
	 * full, and loadReady, set after the first frame, lets run() start the load work.
	 */
	private void paintLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (bootMode == 2 || bootMode == 4) {
			loadSprites.setAnimation(0);
			// Stage pictures go up to index 9; stages 10 and later use that one.
			loadSprites.drawIndexed(graphics, screenWidth / 2, screenHeight / 2, stage >= 10 ? 9 : (int)stage);
		}
		if (bootMode == 1) {
			drawAlignedText(graphics, "发送中", 0, screenHeight / 2 - 18, (byte)2, new int[]{
				16777215, 0
			});
		}
		int barX = (screenWidth - loadTotal) / 2;
		int barY = screenHeight - 30;
		graphics.setColor(3867392);
		graphics.fillRect(barX, barY, loadTotal, 12);
		graphics.setColor(16777189);
		graphics.fillRect(barX, barY + 1, loadProgress, 9);
		if (loadProgress <= loadTotal - 4) {
			loadProgress += 10;
		}
		loadDone = loadProgress >= loadTotal;
		loadReady = true;
	}

	/**
	 * After the opening script (sceneType 0), the stage's unit record is loaded and the mission
	 * description opens.
	 */
	private void startStageBattle() throws Exception {
		map.loadRecord("/res/" + stage + ".rdd", false);
		returnToBattle();
	}

	private void startCredits() throws Exception {
		changeScreen((byte)3);
		creditsReady = false;
		creditsDone = false;
	}

	/**
	 * Converts the cursor cell to pixels on a staggered map: rows are half a tile high, and odd
	 * rows shift half a tile right. With 32x16 tiles, cell (3, 5) is at x 96 + 16 = 112 and y 40,
	 * plus the map offset. The tip sprite is lifted by the cell's height offset when the cell has
	 * one.
	 */
	public final void paintCursor(Graphics graphics) {
		int cellX = cursorCol * map.tileWidth + map.offsetX;
		int cellY = cursorRow * map.tileHeight / 2 + map.offsetY;
		if (cursorRow % 2 != 0) {
			cellX += map.tileWidth / 2;
		}
		int centerY = cellY + map.tileHeight / 2;
		int centerX = cellX + map.tileWidth / 2; //地图焦点
		// actionStep is set to 0 just before the switch, so the tip sprite is drawn on every call.
		actionStep = 0;
		switch (actionStep) {
			case 0:
			case 3:
				{
					byte heightIndex = map.heightIndex[cursorRow * map.cols + cursorCol];
					attackTipSprites.setAnimation(1);
					attackTipSprites.draw(graphics, centerX, heightIndex >= 0 ? (centerY - map.heightOffsets[heightIndex]) : centerY);
				}
			case 1:
			case 2:
				break;
			default:
				break;
		}
		animFrame++;
		if (animFrame >= 5) {
			animFrame = 0;
		}
	}

	//角色状态栏
	private void drawUnitPanel(Graphics graphics) {
		// Faction 2 units get no panel, and the mp and exp bars appear only for player units that
		// are not auto-controlled. The level is shown plus one.
		if (highlightUnit != null && highlightUnit.faction != 2) {
			int boxY = screenHeight - stateImage.getHeight() - 5;
			graphics.drawImage(stateImage, 0, boxY, 0);
			boxY += 5;
			drawHpBar(graphics, 69, boxY + 26, highlightUnit, (byte)1, (byte)1);
			if (highlightUnit.faction == 0 && !highlightUnit.autoControlled) {
				drawMpBar(graphics, 69, boxY + 36, highlightUnit, (byte)1);
				drawExpBar(graphics, 50, boxY + 43, highlightUnit, (byte)1, (byte)1);
			}
			drawOutlinedText(graphics, "" + (highlightUnit.level + 1), 54, boxY + 5, 0xffffff);
			drawUnitIcon(graphics, -5, boxY - 7, highlightUnit.type);
			if (viewMode != 6) {
				drawOutlinedText(graphics, GameMap.unitNames[highlightUnit.type], 70, boxY + 5, 16776960);
			}
		}
	}

	private void drawUnitIcon(Graphics graphics, int x, int y, int index) {
		if (map.portraits[index] != null) {
			graphics.drawImage(map.portraits[index], x, y, 0);
		}
	}

	private static boolean allUnitsIdle(Vector units) {
		for (int i = 0; i < units.size(); i++) {
			BattleUnit unit = (BattleUnit)units.elementAt(i);
			if (unit.busy) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the text into rows of maxLen characters, 18 px apart: 30 characters at 14 give rows
	 * of 14, 14 and 2.
	 */
	private void drawWrappedText(Graphics graphics, String str, int x, int y, byte maxLen, int color) {
		int startX = x;
		int nextY = y;
		graphics.setColor(color);
		String text = str;
		while (text.length() > maxLen) {
			drawOutlinedText(graphics, text.substring(0, maxLen), startX, nextY, color);
			nextY += 18;
			text = text.substring(maxLen);
		}
		if (text.length() > 0) {
			drawOutlinedText(graphics, text, startX, nextY, color);
		}
	}

	/**
	 * Types one 15 px character per call and starts a new row every textWrap characters: with 11,
	 * characters 0 to 10 fill the first row and character 11 starts the second. Returns true once
	 * every character has been drawn.
	 */
	private boolean typeNextChar(Graphics graphics) {
		if (textPos >= textLen) {
			return true;
		}
		String ch = textSource.substring(textPos, textPos + 1);
		if (textPos != 0 && textPos % textWrap == 0) {
			textX = textStartX;
			textY += 18;
		}
		drawOutlinedText(graphics, ch, textX, textY, 0xffffff);
		textX += 15;
		textPos++;
		return false;
	}

	/**
	 * Stage 2 is won by defeating the type 5 unit, stage 5 never through this check (it ends in
	 * phase 29), and the others when no enemy is left.
	 */
	private boolean shouldEndStage() {
		if (stage == 2 && bossDefeated) {
			return true;
		}
		if (stage == 5) {
			return false;
		}
		if (map.enemies.size() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * endingState picks the ending script a<stage><endingState>.bin. Stage 10 skips the victory
	 * screen and goes straight to the stage-end fade with state 2.
	 */
	private void endLevelSuccess() {
		endingState = 1;
		resultOffset = 20;
		startFade(true, 0);
		screenMode = 6;
		if (stage == 10) {
			endingState = 2;
			screenMode = 14;
		}
	}

	/**
	 * Losing stage 10 still ends it like a win, but with endingState 1, so a101.bin plays instead
	 * of a102.bin.
	 */
	private void endLevelFailure() {
		if (stage == 10) {
			endLevelSuccess();
			endingState = 1;
			return;
		}
		screenMode = 5;
		startFade(true, 16777215);
	}

	/**
	 * The banner opens over four frames: bannerOffset goes 10, 6, 2, -2, the window grows from 15
	 * to 39 px high, and the text appears once the offset is no longer positive. It is hidden
	 * after the frame in which bannerTimer reaches 8, about nine frames in all.
	 */
	private void drawBanner(Graphics graphics) {
		if (bannerShown) {
			int bannerWidth = screenWidth - 40;
			drawWindow(graphics, 0, 2 + bannerOffset, bannerWidth, 35 - bannerOffset * 2, new boolean[] {
				false, false, false, false
			}, true);
			if (bannerTimer >= 8) {
				bannerShown = false;
			}
			bannerTimer++;
			if (bannerOffset > 0) {
				bannerOffset -= 4;
				return;
			}
			drawShadowText(graphics, bannerText, 8, 9, 0xffffff, true);
			bannerOffset = 0;
		}
	}

	private void showUnitView() {
		viewMode = 4;
		highlightUnit = selectedUnit;
	}

	public final void beginUnitTurn() {
		phase = 29;
	}

	/**
	 * Restarts the banner animation; a second call replaces the text of a banner still showing.
	 */
	private void showBanner(String string) {
		bannerShown = true;
		bannerTimer = 0;
		bannerText = string;
		bannerOffset = 10;
	}

	/**
	 * The bar width in px is exp scaled by num / den, capped at 100.
	 */
	private static void drawExpBar(Graphics graphics, int x, int y, BattleUnit unit, byte num, byte den) {
		int expWidth = unit.exp * num / den;
		int maxWidthByExp = 100 * num / den;
		graphics.setColor(6858090);
		graphics.fillRect(x - 1, y + 1, maxWidthByExp + 2, 4);
		graphics.setColor(351752);
		graphics.drawRect(x - 1, y + 1, maxWidthByExp + 2, 4);
		int barWidth = expWidth > 100 ? 100 : expWidth;
		graphics.drawRect(x, y + 1, barWidth, 4);
		if (barWidth <= 2) {
			return;
		}
		drawColorBox(graphics, x, y + 2, barWidth, 2, new int[] {
			972054, 13695064
		});
	}

	/**
	 * The frame width is the table hp at the unit's level for player units under manual control,
	 * and maxHp for all others; the fill is 1 px per hp at scale 1. Below 3 px only a red 1 px
	 * mark is drawn.
	 */
	private static void drawHpBar(Graphics graphics, int x, int y, BattleUnit unit, byte num, byte den) {
		int hpWidth = unit.hp * num / den;
		int maxWidthByHp = 0;
		if (unit.faction == 0) {
			if (unit.autoControlled) {
				maxWidthByHp = unit.maxHp;
			} else {
				maxWidthByHp = (BattleUnit.hpTable[unit.type][unit.level] * num) / den;
			}
		} else {
			maxWidthByHp = unit.maxHp;
		}
		graphics.setColor(10904933);
		graphics.fillRect(x - 1, y + 1, maxWidthByHp + 2, 6);
		graphics.setColor(7670796);
		graphics.drawRect(x - 1, y + 1, maxWidthByHp + 2, 6);

		graphics.drawRect(x, y + 1, hpWidth, 6);
		if (hpWidth <= 2) {
			graphics.setColor(0xff0000);
			graphics.fillRect(x + 1, y + 2 + 1, 1, 4);
			return;
		}
		drawColorBox(graphics, x, y + 2, hpWidth, 4, new int[] {
			13500416, 16711680, 16733151
		});
	}

	/**
	 * Like drawHpBar, but the frame is the table mp at the unit's level times scale, and nothing
	 * is filled below 3 px.
	 */
	private static void drawMpBar(Graphics graphics, int x, int y, BattleUnit unit, byte scale) {
		int mpWidth = unit.mp * scale;
		int maxWidthByMp = BattleUnit.mpTable[unit.type][unit.level] * scale;
		graphics.setColor(5671358);
		graphics.fillRect(x - 1, y + 1, maxWidthByMp + 2, 4);
		graphics.setColor(338770);
		graphics.drawRect(x - 1, y + 1, maxWidthByMp + 2, 4);
		graphics.drawRect(x, y + 1, mpWidth, 4);
		if (mpWidth <= 2) {
			return;
		}
		drawColorBox(graphics, x, y + 2, mpWidth, 2, new int[] {
			26367, 1225727
		});
	}

	/**
	 * Draws nested outlines that shrink by 1 px per colour and draws the last colour as a single
	 * top line: with three colours, that is outlines at insets 0 and 1 and a line at inset 2.
	 * Widths of 1 or 2 get one outline in the second-to-last colour.
	 */
	private static void drawColorBox(Graphics graphics, int x, int y, int width, int height, int colors[]) {
		int inset = 0;
		int colorCount = colors.length;
		if (width <= 0) {
			return;
		}
		if (width <= 2) {
			graphics.setColor(colors[colorCount - 2]);
			graphics.drawRect(x, y, width, height);
		} else {
			for (int k = 0; k < colorCount; k++) {
				graphics.setColor(colors[k]);
				if (k == colorCount - 1) {
					graphics.drawLine(x + inset, y + inset, (x + width) - inset, y + inset);
				} else {
					graphics.drawRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
				}
				inset++;
			}
		}
	}

	// 暂停菜单
	private void paintPauseMenu(Graphics graphics) throws Exception {
		// Draws the pause menu full screen and records each row's hit box for pointerPressed.
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawWindow(graphics, 5, 5, screenWidth - 10, screenHeight - 10, new boolean[]{false, false, false, false}, true);
		int textX = (screenWidth - 100) / 2;
		int currentY = (screenWidth - 22 * pauseMenuItems.length) / 2;
		currentY += 15;
		int boxWidth = mainMenuItems[0].length() * 15 + 15;
		int boxX = (screenWidth - boxWidth) / 2;
		for (int i = 0; i < pauseMenuItems.length; i++) {
			menuX[i] = boxX;
			menuY[i] = currentY + 3;
			if (i == menuCursor) {
				graphics.setColor(0x00cc00);
				graphics.drawRect(boxX, currentY + 3, boxWidth, 18);
				drawAlignedText(graphics, pauseMenuItems[i], textX + 25, currentY + 3, (byte)2, new int[]{0xff0000, 0x666666});
			} else {
				graphics.setColor(0xffffff);
				graphics.drawRect(boxX, currentY + 3, boxWidth, 18);
				drawAlignedText(graphics, pauseMenuItems[i], textX + 25, currentY + 3, (byte)2, new int[]{0xffffff, 0x666666});
			}
			currentY += 22;
		}
		drawSoftKeys(graphics, "", "");
	}

	/**
	 * Pausing only happens on the battle screen; the music stays stopped until the player resumes.
	 */
	private void pauseGame() {
		if (screenMode == 2) {
			paused = true;
			try {
				if (musicPlayer != null) {
					musicPlayer.stop();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Only stops the music; turning sound back on does not restart it here.
	 */
	private void stopMusicIfMuted() {
		if (MusicPlayer.muted && musicPlayer != null) {
			musicPlayer.stop();
		}
	}

	private static void toggleSoundFlag() {
		MusicPlayer.muted = !MusicPlayer.muted;
	}

	/**
	 * A special needs targets, the unlocked skill and enough mp. It then spends mp, starts the
	 * dark fade and lets phase 8 (or phase 30 for type 4) play it. A normal attack deals its
	 * damage at once through beginAttackSequence.
	 */
	private void castOrAttack(boolean useSpecial) {
		if (attackTargets.size() <= 0) {
			showBanner("没有攻击对象!");
			return;
		}
		if (useSpecial) {
			if (!selectedUnit.canSpecial) {
				showBanner("等级不够!");
				return;
			}
			if (selectedUnit.mp < BattleUnit.specialCost[selectedUnit.type]) {
				showBanner("您的魔法值不够!");
				return;
			}
			attackPending = true;
			pendingAnim = true;
			startFade(true, 0);
			selectedUnit.mp -= BattleUnit.specialCost[selectedUnit.type];
			if (selectedUnit.type == 4) { //落日拳
				collectAdjacentUnits(selectedUnit);
				phase = 30;
				attackIndex = 0;
				return;
			}
			phase = 8;
			return;
		}
		beginAttackSequence(attackTargets);
	}

	/**
	 * Prepares a stage: the map, music and layer are loaded for stage, and the turn limits are
	 * set. restore is passed on to loadScript or loadRecord. In stage 0 every player unit starts
	 * with 0 exp, and all but faction 2 are set to mode 1.
	 */
	private void loadStage(boolean restore) throws Exception {
		if (attackTargets == null) {
			attackTargets = new Vector(5);
		}
		scriptBusy = false;
		if (map == null) {
			map = new GameMap(this);
		}
		map.clear();
		map.init(this, "/res/" + mapResIds[stage] + ".mpd");
		if (titleMusicPlayer != null) {
			titleMusicPlayer.release(0);
			titleMusicPlayer = null;
		}
		if (musicPlayer != null) {
			musicPlayer.release(0);
			musicPlayer = null;
		}
		musicPlayer = new MusicPlayer(new String[] {"/res/" + musicResIds[stage] + ".mid"});
		map.loadLayer("/res/" + stage + ".bin", 0);
		map.resetView(0, 0, screenWidth, screenHeight);
		drawOverlay = false;
		map.attackMode = false;
		map.letterbox = false;
		paused = false;
		if (stage == 5) {
			turnsLeft = 10;
		} else if (stage == 10) {
			turnsLeft = 5;
		} else {
			turnsLeft = 0;
		}
		if (stageScriptFlags[stage] == 0) {
			loadScript("/res/a" + stage + "0.bin", restore);
			if (stage == 0) {
				for (int i = 0; i < map.players.size(); i++) {
					BattleUnit unit = (BattleUnit)map.players.elementAt(i);
					if (unit.faction != 2) {
						unit.setMode((byte)1);
					}
					unit.exp = 0;
				}
			}
			return;
		}
		map.loadRecord("/res/" + stage + ".rdd", restore);
	}

	/**
	 * Runs each frame during a script: checks whether the effect of pendingCode has finished and,
	 * if so, fetches the next event.
	 */
	private void updateEvents(Graphics graphics) throws Exception {
		eventSwitch: {
			switch (pendingCode) {
				case -110:
				case -98:
				case -97:
				case -96:
					if (waitFrames-- <= 0) {
						// Group effects decrement waitFrames here and again below, so it falls by
						// two per frame: from 20, the units' effects are cleared and the next
						// event is fetched on the 11th frame.
						for (int i = 0; i < queuedUnits.length; i++) {
							BattleUnit unit = map.unitById(queuedUnits[i]);
							unit.blinking = false;
							unit.sleeping = false;
							unit.stunned = false;
							unit.resetEffects();
							unit.resetPose();
						}
					}
					break;
				case -109:
					highlightUnit = null;
					if (!map.scrolling) {
						processScriptEvent();
					}
					break eventSwitch;
				case -107:
					if (!selectedUnit.removed) {
						processScriptEvent();
					}
					break eventSwitch;
				case -106:
					drawDialog(graphics, messageText);
					break eventSwitch;
				case -105: //移动地图
					// slideX and slideY move 4 px per frame towards their targets, and the map
					// offset moves with them.
					if (slideX != slideTargetX) {
						map.offsetX += stepDx;
						slideX -= stepDx;
					}
					if (slideY != slideTargetY) {
						map.offsetY += stepDy;
						slideY -= stepDy;
					}
					if (slideX == slideTargetX && slideY == slideTargetY) {
						processScriptEvent();
					}
					break eventSwitch;
				case -104:
					// A wait event decrements waitFrames once per frame: a value of 5 fetches the
					// next event on the 6th frame.
					break;
				case -103:
					if (selectedUnit.removed) {
						processScriptEvent();
					}
					break eventSwitch;
				case -95:
				case -94: //渐变
					if (fadeScreen(graphics, 0, 15, screenWidth, screenHeight - 30)) {
						processScriptEvent();
					}
					break eventSwitch;
				case -93:
				case 2: //脚本移动
					highlightUnit = null;
					if (!selectedUnit.moving) {
						processScriptEvent();
					}
					break eventSwitch;
				case -4:
					if (!selectedUnit.animating) {
						processScriptEvent();
					}
					drawLetterbox(graphics, 40);
					break eventSwitch;
				case 8:
					if (!selectedUnit.animating) {
						processScriptEvent();
					}
					break eventSwitch;
				case 16:
					if (frameCounter >= 15) {
						if (selectedUnit.deathFinished) {
							selectedUnit.remove(true);
							processScriptEvent();
						}
						break eventSwitch;
					}
					frameCounter++;
					break eventSwitch;
				default:
					break eventSwitch;
			}
			if (waitFrames-- <= 0) {
				processScriptEvent();
			}
		}
		frameCounter++;
	}

	/**
	 * skipMode marks script playback. Keys and taps act as script controls until endScript
	 * clears it.
	 */
	private void startScript() {
		screenMode = 2;
		viewMode = 4;
		skipMode = true;
		try {
			musicPlayer.play(0, -1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		try {
			processScriptEvent();
		} catch (Exception exception2) {
			exception2.printStackTrace();
		}
	}

	/**
	 * A new game always begins at stage 0 with bootMode 2, which saves progress as soon as the
	 * stage is loaded.
	 */
	private void startNewGame() throws Exception {
		stage = 0;
		changeScreen((byte)2);
	}

	/**
	 * Builds the four attack-direction tables for the unit and returns true for the first unit of
	 * the list found inside one of them, checking direction 0 first; that unit goes into
	 * targetUnit.
	 */
	private boolean findTargetInRange(BattleUnit unit, Vector units) {
		buildPathTables(unit);
		for (int dir = 0; dir < 4; dir++) {
			for (int i = 0; i < units.size(); i++) {
				BattleUnit unit2 = (BattleUnit)units.elementAt(i);
				if (indexOfCell(pathTable[dir], (byte)unit2.col, (byte)unit2.row) >= 0) {
					targetUnit = unit2;
					return true;
				}
			}
		}
		return false;
	}

	//重置我方所有角色的行动状态，开始新回合
	private void resetTurn() {
		// Starts a new player round: the view is reset, every player unit is marked not done, and
		// the first one gets its turn.
		unitIndex = 0;
		map.resetView(0, 0, screenWidth, screenHeight);
		highlightUnit = null;
		clearDoneFlags();
		nextUnit();
	}

	/**
	 * Picks the screen that follows loading: the title for 0 and 5, the payment result for 1,
	 * mission start for 2 and 4, credits with music for 3, and the sound prompt for 6.
	 */
	private void advanceScreenState() {
		switch (bootMode) {
			case 0:
			case 5:
				screenMode = 3;
				return;
			case 1:
				screenMode = 17;
				break;
			case 2:
				enterOpening();
				return;
			case 3: //播放片尾音乐
				creditsMusicPlayer.play(0, 1);
				startFade(false, 0);
				screenMode = 12;
				return;
			case 4:
				enterOpening();
				return;
			case 6:
				screenMode = -1;
				return;
			default:
				break;
		}
	}

	/**
	 * Loads the shared images and sprites used by battle and menus; it runs once at boot, in
	 * bootMode 0 or 6.
	 */
	private void loadAssets() throws Exception {
		digitImage = Image.createImage("/res/nums.png");
		deadSprite = new FrameSprite("/res/dead.png", 15, 34);
		buttonSprite = new FrameSprite("/res/button.png", 48, 24);
		shadowImage = Image.createImage("/res/shadow.png");
		new SpriteSheet("/res/magic.dat", "/res/magic.png");
		goodsSprites = new SpriteSheet("/res/goods.dat", "/res/goods.png");
		attackTipSprites = new SpriteSheet("/res/atip.dat", "/res/atip.png");
		bombSprites = new SpriteSheet("/res/bom1.dat", "/res/bom1.png");
		victoryImage = Image.createImage("/res/rat_tip.png");
		defeatImage = Image.createImage("/res/eat_tip.png");
		arrowSprite = new FrameSprite("/res/jiantou.png", 18, 18);
		sleepSprites = new SpriteSheet("/res/sleep.dat", "/res/sleep.png");
		cornerImage = Image.createImage("/res/corner1.png");
		rectImage = Image.createImage("/res/rect.png");
		badgeImage = Image.createImage("/res/18.png");
		stateImage = Image.createImage("/res/state.png");
		lockImage = Image.createImage("/res/lock.png");
		loadActionData("/res/action.bin");
		levelUpSprite = new FrameSprite("/res/lup.png", 25, 97);
		loadSprites = new SpriteSheet("/res/load.dat", "/res/load.png");
		skipImage = Image.createImage("/res/skip.png");
		pauseImage = Image.createImage("/res/pause.png");
	}

	/**
	 * Opens the named store, reads the key through SaveStore's static get and closes the store;
	 * any exception yields null.
	 */
	private static String readRecordValue(String storeName, String key) {
		String result = null;
		try {
			SaveStore rs = new SaveStore();
			rs.open(storeName);
			result = SaveStore.get(key);
			rs.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	private static void saveRecordValue(String storeName, String key, String value) {
		try {
			SaveStore rs = new SaveStore();
			rs.open(storeName);
			rs.put(key, value);
			rs.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets every target's marker to status and, when reset is true, empties the list.
	 */
	public final void resetTargetList(byte status, boolean reset) {
		for (int i = 0; i < attackTargets.size(); i++) {
			BattleUnit unit = (BattleUnit)attackTargets.elementAt(i);
			unit.marker = status;
		}
		if (reset) {
			attackTargets.removeAllElements();
		}
	}

	private void clearDoneFlags() {
		for (int i = 0; i < map.players.size(); i++) {
			BattleUnit unit = (BattleUnit)map.players.elementAt(i);
			unit.done = false;
		}
	}

	/**
	 * Undoes an unconfirmed move, using the position saved by enterMapSelection.
	 */
	private void restoreUnitState() {
		selectedUnit.restoreState(selectedUnit.savedState);
		selectedUnit.col = savedCol;
		selectedUnit.row = savedRow;
		selectedUnit.pixelX = savedX;
		selectedUnit.pixelY = savedY;
		selectedUnit.refreshCell(selectedUnit.id);
		selectedUnit.select(false);
		selectedUnit.setDirection(savedDir);
		highlightUnit = selectedUnit;
	}

	private void openQuitConfirm(boolean fromPause) {
		fromBattle = fromPause;
		screenMode = 7;
	}

	/**
	 * Under the second layout the game actions are rotated (up becomes right, right down, left up,
	 * down left), matching the diagonals shown in settings.
	 */
	private int mapKey(int code) {
		int mapped = code;
		if (!firstKeyLayout) {
			switch (code) {
				case UP: //上
					mapped = RIGHT;
					break;
				case RIGHT: //右
					mapped = DOWN;
					break;
				case LEFT: //左
					mapped = UP;
					break;
				case DOWN: //下
					mapped = LEFT;
					break;
				default:
					break;
			}
		}
		return mapped;
	}

	/**
	 * doubled gives twice the damage. A type 6 special puts the first faction 1 target to sleep and
	 * stops there, so later targets in the list take no damage in this call.
	 */
	private void attackAll(Vector units, boolean doubled) {
		for (int i = 0; i < units.size(); i++) {
			BattleUnit unit = (BattleUnit)units.elementAt(i);
			focusUnit = unit;
			unit.takeDamage(doubled ? (byte)(computeDamage(selectedUnit, unit) * 2)
								: (byte)computeDamage(selectedUnit, unit));
			if (attackPending && selectedUnit.type == 6 && unit.faction == 1) {
				unit.sleeping = true;
				return;
			}
		}
	}

	/**
	 * scale only multiplies the previewed damage.
	 */
	private void previewTargetDamage(byte scale) {
		for (int i = 0; i < attackTargets.size(); i++) {
			BattleUnit unit = (BattleUnit)attackTargets.elementAt(i);
			if (unit.faction != 2) {
				byte damage = (byte)(computeDamage(selectedUnit, unit) * scale);
				if (unit.faction != 2) {
					unit.marker = 2;
				}
				unit.previewDamage = damage;
			}
		}
	}

	/**
	 * Only cells inside moveCells count. An attacker already standing on the cell attacks at once;
	 * otherwise a path to the cell is stored in pathNodes.
	 */
	private boolean tryAttackPath(byte coordinates[], BattleUnit attacker, BattleUnit target) {
		if (coordinates == null) {
			return false;
		}
		int index = indexOfCell(moveCells, coordinates[0], coordinates[1]);
		if (index > -1 && (coordinates[0] == attacker.col && coordinates[1] == attacker.row)) {
			attacker.select(false);
			performAttack(attacker, target);
			return true;
		}
		if (index > -1) {
			pathNodes = findPathFallback(index, attacker.moveRange);
			if (pathNodes != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Succeeds when the cell is unblocked, inside moveCells and reachable, leaving the path in
	 * pathNodes.
	 */
	private boolean tryMoveTo(byte cell[], BattleUnit unit) {
		if (cell != null) {
			if (map.isBlocked(cell[0], cell[1], true, false)) {
				return false;
			}
			int index;
			if ((index = indexOfCell(moveCells, cell[0], cell[1])) > -1) {
				pathNodes = findPathFallback(index, unit.moveRange);
				if (pathNodes != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Damage is applied to all targets before the attack animation starts; phase 8 then waits for
	 * the animations.
	 */
	private void beginAttackSequence(Vector units) {
		attackAll(units, false);
		phase = 8;
		selectedUnit.attack();
	}

	/**
	 * Tries the cell behind the target first, then its two sides from sideDirections, then its
	 * front. Returns 1 when the attacker already stands on one of them, 2 when a path to one was
	 * stored in pathNodes, and -1 otherwise. The target itself must lie inside moveCells to be
	 * considered.
	 */
	private byte classifyAttack(BattleUnit attacker, BattleUnit target) {
		int index;
		if ((index = indexOfCell(moveCells, (byte)target.col, (byte)target.row)) > -1) {
			byte backDir = GameMap.reverseDirection(target.direction);
			byte coordinates[];
			if ((coordinates = map.neighbor(target.col, target.row, backDir, true)) != null && coordinates[0] == attacker.col && coordinates[1] == attacker.row) {
				return 1;
			}
			if (coordinates != null && !map.isBlocked(coordinates[0], coordinates[1], true, false) && tryAttackPath(coordinates, attacker, target)) {
				return 2;
			}
			byte sideDir = sideDirections(target.direction)[0];
			byte coordinates2[];
			if ((coordinates2 = map.neighbor(target.col, target.row, sideDir, true)) != null && coordinates2[0] == attacker.col && coordinates2[1] == attacker.row) {
				return 1;
			}
			if (coordinates2 != null && !map.isBlocked(coordinates2[0], coordinates2[1], true, false) && tryAttackPath(coordinates2, attacker, target)) {
				return 2;
			}
			byte sideDir2 = sideDirections(target.direction)[1];
			byte coordinates3[];
			if ((coordinates3 = map.neighbor(target.col, target.row, sideDir2, true)) != null && coordinates3[0] == attacker.col && coordinates3[1] == attacker.row) {
				return 1;
			}
			if (coordinates3 != null && !map.isBlocked(coordinates3[0], coordinates3[1], true, false) && tryAttackPath(coordinates3, attacker, target)) {
				return 2;
			}
			byte frontDir = target.direction;
			byte coordinates4[];
			if ((coordinates4 = map.neighbor(target.col, target.row, frontDir, true)) != null && coordinates4[0] == attacker.col && coordinates4[1] == attacker.row) {
				return 1;
			}
			if (coordinates4 != null && !map.isBlocked(coordinates4[0], coordinates4[1], true, false) && tryAttackPath(coordinates4, attacker, target)) {
				return 2;
			}
		}
		return -1;
	}

	//角色动作与表现的解析
	private void loadActionData(String fileName) throws Exception {
		// File format: an int count, then for each entry a length byte (-1 leaves the entry null)
		// followed by that many bytes.
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(fileName));
		int count = dataInputStream.readInt();
		actionData = new byte[count][];
		for (int j = 0; j < count; j++) {
			byte length;
			if ((length = dataInputStream.readByte()) != -1) {
				actionData[j] = new byte[length];
				actionData[j] = GameMap.readBytes(dataInputStream, length);
			}
		}
		dataInputStream.close();
	}

	/**
	 * Index -1, from a tap outside every row, selects nothing. New game asks before overwriting an
	 * existing record (mode 9), and continue only works when a record exists.
	 */
	private void handleMenuSelect(int item) throws Exception {
		switch (item) {
			case 0: //开始游戏
				if (hasRecord) {
					screenMode = 9;
					return;
				}
				startNewGame();
				return;
			case 1: //继续游戏
				if (hasRecord) {
					changeScreen((byte)4);
					return;
				}
				break;
			case 2: //游戏帮助
				setSubScreen(false, (byte)1);
				return;
			case 3: //游戏设置
				setSubScreen(false, (byte)2);
				return;
			case 4: //关于游戏
				setSubScreen(false, (byte)3);
				return;
			case 5: //退出游戏
				openQuitConfirm(false);
				break;
			default:
				break;
		}
	}

	private void processScriptEvent() throws Exception {
		// Does nothing while the map scrolls, while the queue is empty, or while a call is already
		// in progress (scriptBusy).
		if (map.scrolling) {
			return;
		}
		if (scriptQueue.size() <= 0) {
			return;
		}
		if (scriptBusy) {
			return;
		}
		scriptBusy = true;
		viewMode = 4;
		// The code is removed from the queue before its payload, and each case then removes its
		// own payload; codes -95, -94 and -111 have none.
		byte code = Byte.parseByte((String)scriptQueue.elementAt(0));
		pendingCode = code;
		scriptQueue.removeElementAt(0);
		if (selectedUnit != null) {
			selectedUnit.selected = false;
		}
		queuedUnits = null;
		switch (code) {
			case -111: //脚本结束
				endScript();
				scriptBusy = false;
				return;
			case -110:
			case -107:
			case -103:
			case -98:
			case -97:
			case -96:
				{
					BattleUnit unit = null;
					// Group effect: each row starts with a unit id, and for -107 two more bytes
					// give the cell to move to.
					byte plans[][] = (byte[][])scriptQueue.elementAt(0);
					queuedUnits = new byte[plans.length];
					for (int i = 0; i < plans.length; i++) {
						unit = map.unitById(plans[i][0]);
						queuedUnits[i] = plans[i][0];
						switch (code) {
							case -110:
								unit.vanish();
								break;
							case -107:
								unit.moveTo(plans[i][1], plans[i][2]);
								break;
							case -103:
								unit.appear();
								break;
							case -98:
								unit.applyBuff((byte)2);
								break;
							case -97:
								unit.blinking = true;
								break;
							case -96:
								unit.stunned = true;
								break;
							default:
								break;
						}
					}
					// The last unit of the group becomes selectedUnit, which updateEvents watches
					// for -107 and -103.
					selectedUnit = unit;
					selectedUnit.select(false);
					scriptQueue.removeElementAt(0);
					waitFrames = 20;
					break;
				}
			case -109: //设置朝向
				{
					byte plans[][] = (byte[][])scriptQueue.elementAt(0);
					for (int i = 0; i < plans.length; i++) {
						BattleUnit unit = map.unitById(plans[i][0]);
						unit.setDirection(plans[i][1]);
					}
					scriptQueue.removeElementAt(0);
					showUnitView();
					break;
				}
			case -108: //对白
				{
					String lines[] = (String[])scriptQueue.elementAt(0);
					scriptQueue.removeElementAt(0);
					showScript(lines);
					break;
				}
			case -106: //提示文字
				showUnitView();
				messageText = ((String[])scriptQueue.elementAt(0))[0];
				scriptQueue.removeElementAt(0);
				break;
			case -105: //移动地图
				{
					byte planxy[] = ((byte[][])scriptQueue.elementAt(0))[0];
					map.centerOn(planxy[0], planxy[1], true);
					// Cells are converted to map pixels as in paintCursor, and the step signs make
					// the map offset move towards the target, 4 px per frame.
					slideX = planxy[0] * map.tileWidth;
					if (planxy[1] % 2 != 0) {
						slideX += map.tileWidth / 2;
					}
					slideY = planxy[1] * map.tileHeight / 2;
					slideTargetX = planxy[2] * map.tileWidth;
					if (planxy[3] % 2 != 0) {
						slideTargetX += map.tileWidth / 2;
					}
					slideTargetY = planxy[3] * map.tileHeight / 2;
					stepDx = (byte)(slideX == slideTargetX ? 0 : slideX > slideTargetX ? 4 : -4);
					stepDy = (byte)(planxy[1] == planxy[3] ? 0 : planxy[1] > planxy[3] ? 4 : -4);
					scriptQueue.removeElementAt(0);
					break;
				}
			case -104: //等待
				// A wait event's single byte is the number of frames to wait.
				waitFrames = ((byte[][])scriptQueue.elementAt(0))[0][0];
				scriptQueue.removeElementAt(0);
				break;
			case -95:
				startFade(true, 0);
				break;
			case -94:
				startFade(false, 0);
				break;
			case -93:
			case 2: //移动角色
				{
					byte plans[][] = (byte[][])scriptQueue.elementAt(0);
					boolean chosen = false;
					BattleUnit unit = null;
					for (int i = 0; i < plans.length; i++) {
						byte plan[] = plans[i];
						unit = map.unitById(plan[0]);
						// A row whose fourth byte is 1 names the unit to follow; without one, the
						// last unit of the list is used.
						if (plan[3] == 1) {
							if (selectedUnit != null) {
								selectedUnit.selected = false;
							}
							selectedUnit = unit;
							unit.select(false);
							chosen = true;
						}
						unit.setPath(getReachablePath(unit, plan[1], plan[2]));
						if (code == -93) {
							unit.scripted = true;
						}
					}
					if (!chosen) {
						selectedUnit = unit;
					}
					showUnitView();
					scriptQueue.removeElementAt(0);
					break;
				}
			case -4:
				{
					byte plans[][] = (byte[][])scriptQueue.elementAt(0);
					for (int i = 0; i < plans.length; i++) {
						BattleUnit unit = map.unitById(plans[i][0]);
						unit.playSpecial();
						selectedUnit = unit;
					}
					selectedUnit.select(false);
					showUnitView();
					scriptQueue.removeElementAt(0);
					break;
				}
			case 8: //攻击
				{
					byte plans[][] = (byte[][])scriptQueue.elementAt(0);
					for (int i = 0; i < plans.length; i++) {
						BattleUnit attacker = map.unitById(plans[i][0]);
						attacker.attack();
						BattleUnit target = map.unitById(plans[i][1]);
						// Script attacks deal no damage; only the hit reaction plays.
						target.takeDamage((byte)0);
						selectedUnit = attacker;
					}
					showUnitView();
					scriptQueue.removeElementAt(0);
					break;
				}
			default:
				break;
		}
		// pendingCode is set again and frameCounter reset so that updateEvents starts waiting on
		// this event from frame 0.
		scriptBusy = false;
		pendingCode = code;
		frameCounter = 0;
	}

	/**
	 * Hint message window at the bottom, 14 characters per row, with the animated arrow.
	 */
	private void drawDialog(Graphics graphics, String text) {
		graphics.setColor(0xffff00);
		int boxY = screenHeight - 78;
		drawWindow(graphics, 0, screenHeight - 78 - 5, screenWidth, 78, new boolean[] {
			true, false, false, true
		}, true);
		drawWrappedText(graphics, text, 8, boxY + 6, (byte)14, 0xffff00);
		paintDialogArrows(graphics, null, "skip");
	}

	/**
	 * arrowOffset cycles through 0 to 4 so that the arrow bobs by a few pixels.
	 */
	private void paintDialogArrows(Graphics graphics, String leftText, String rightText) {
		int boxY = screenHeight - 12 - 5;
		if (leftText != null && !leftText.equals("")) {
			arrowSprite.drawFrame(graphics, screenWidth - 12 - 5, boxY, 1, 1);
		}
		if (rightText != null && rightText.equals("skip")) {
			arrowSprite.drawFrame(graphics, 5, boxY + arrowOffset, 1, 2);
		} else if (rightText != null && !rightText.equals("")) {
			arrowSprite.drawFrame(graphics, 5, boxY + arrowOffset, 1, 2);
		}
		arrowOffset++;
		if (arrowOffset >= 5) {
			arrowOffset = 0;
		}
	}

	/**
	 * Opens a dialog on the first of the lines; viewMode 3 sends keys to handleDialogKey and
	 * painting to drawScriptText.
	 */
	private void showScript(String lines[]) {
		highlightUnit = null;
		lineIndex = 0;
		scriptLines = lines;
		messageEnd = false;
		lineCount = (byte)scriptLines.length;
		dialogOpen = true;
		hasColonPrefix = true;
		parseScriptLine();
		viewMode = 3;
	}

	/**
	 * Ends script playback: the rest of the queue is dropped, the scene fade (viewMode 13) starts,
	 * the stage music is released, and scriptQueue is set to null so that loadScript builds a new
	 * one.
	 */
	private void endScript() {
		skipMode = false;
		scriptQueue.removeAllElements();
		startSceneFade();
		if (musicPlayer != null) {
			try {
				musicPlayer.release(0);
				musicPlayer.stop();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		musicPlayer = null;
		scriptQueue = null;
		needsRefresh = true;
	}

	private void enterMission() {
		screenMode = 2;
		viewMode = 14;
		startFade(false, 0);
	}

	/**
	 * Enemy attack: the attacker turns to the target and damage is applied at once; a type 12
	 * attacker also puts the target to sleep. Phase 10 waits for both animations.
	 */
	private void performAttack(BattleUnit attacker, BattleUnit target) {
		attacker.setDirection(GameMap.directionTo((byte)attacker.col, (byte)attacker.row, (byte)target.col, (byte)target.row));
		attacker.attack();
		target.takeDamage((byte)computeDamage(attacker, target));
		aiTarget = target;
		aiTarget.busy = true;
		if (attacker.type == 12) {
			target.sleeping = true;
		}
		phase = 10;
		promptShown = false;
	}

	/**
	 * Recomputes the unit's move range and searches for a path to the given cell.
	 */
	private Vector getReachablePath(BattleUnit unit, byte col, byte row) {
		byte side = unit.moveRange;
		computeMoveRange(unit, side);
		return findPathFallback(indexOfCell(moveCells, col, row), side);
	}

	private void enterOpening() {
		keyLatch = false;
		screenMode = 4;
		startFade(false, 0);
	}

	private void setUnitAndState(BattleUnit battleUnit, byte state) {
		computeMoveRange(battleUnit, battleUnit.moveRange);
		phase = state;
	}

	/**
	 * Advances only when PaymentService reports the game unlocked; otherwise a PaymentScreen form
	 * replaces the canvas and the stage stays the same.
	 */
	private void advanceToNextStage() throws Exception {
		if (PaymentService.isUnlocked()) {
			stage++;
			changeScreen((byte)2);
			return;
		}
		currentForm = null;
		currentForm = new PaymentScreen();
		Main.display.setCurrent(currentForm);
	}

	/**
	 * Opens the battle with the mission description (phase 27); confirming it calls resetTurn.
	 */
	private void returnToBattle() {
		screenMode = 2;
		viewMode = 4;
		unitIndex = 0;
		resultOffset = 20;
		phase = 27;
		highlightUnit = null;
	}

	/**
	 * sceneType is the last byte of the script file: 0 starts the battle, 1 the next stage, 2 the
	 * credits.
	 */
	private void runScene() throws Exception {
		switch (sceneType) {
			case 0:
				startStageBattle();
				break;
			case 1:
				advanceToNextStage();
				break;
			case 2: //片尾字幕
				startCredits();
				break;
			default:
				break;
		}
		needsRefresh = false;
	}

	/**
	 * Stages whose flag is 0 play their ending script, whose scene type then decides what follows.
	 */
	private void loadStageOrFinish() throws Exception {
		if (stageBinFlags[stage] == 0) {
			loadScript("/res/a" + stage + "" + endingState + ".bin", false);
			startScript();
			return;
		}
		advanceToNextStage();
	}

	/**
	 * The cursor only moves onto cells that map.isBlocked does not reject, and it recentres the
	 * map when it does. The unit under the cursor, if any (a grid value of -128 means none),
	 * becomes the panel unit.
	 */
	private void moveCursorTo(byte dir) {
		byte coordinates[];
		if ((coordinates = map.neighbor(cursorCol, cursorRow, dir, false)) != null) {
			if (!map.isBlocked(coordinates[0], coordinates[1], false, true)) {
				cursorCol = coordinates[0];
				cursorRow = coordinates[1];
				map.centerOn((byte)cursorCol, (byte)cursorRow, true);
			}
			byte unitId;
			if ((unitId = map.unitGrid[cursorRow * map.cols + cursorCol]) != -128) {
				highlightUnit = (BattleUnit)GameMap.units.get("" + unitId);
				return;
			}
			map.resetView(0, 0, screenWidth, screenHeight);
			highlightUnit = null;
		}
	}

	/**
	 * Selecting a manually controlled player that has not acted enters movement (phase 6) and
	 * saves its position for a cancel. Selecting an enemy shows its move range (phase 33) until
	 * the key is released.
	 */
	private void enterMapSelection() {
		byte unitId = map.unitGrid[cursorRow * map.cols + cursorCol];
		if (unitId != -128) {
			BattleUnit selected = (BattleUnit)GameMap.units.get("" + unitId);
			if (map.players.contains(selected) && !selected.autoControlled) {
				if (!selected.done) { //本回合尚未行动
					selectedUnit.selected = false;
					selectedUnit = selected;
					selectedUnit.select(false);
					setUnitAndState(selectedUnit, (byte)6); //进入移动状态
					updateFrontCells(selectedUnit);
					savedCol = (byte)selectedUnit.col;
					savedRow = (byte)selectedUnit.row;
					savedDir = selectedUnit.direction;
					savedX = selectedUnit.pixelX;
					savedY = selectedUnit.pixelY;
				}
				return;
			}
			if (map.enemies.contains(selected)) {
				setUnitAndState(selected, (byte)33); //查看敌方角色
			}
		}
	}

	/**
	 * Gives the next enemy its turn, or starts a new player round once every enemy has moved;
	 * sleeping enemies only wait (phase 24).
	 */
	private void advanceTurn() {
		if (currentUnit != null) {
			currentUnit.selected = false;
		}
		if (unitIndex >= map.enemies.size()) {
			resetTurn();
			return;
		}
		currentUnit = (BattleUnit)map.enemies.elementAt(unitIndex);
		currentUnit.select(false);
		highlightUnit = null;
		if (currentUnit.sleeping) {
			aiTarget = null;
			phase = 24;
			waitCounter = 0;
		} else {
			phase = 9;
		}
		unitIndex++;
	}

	/**
	 * Arms fadeScreen; dark chooses a black fill.
	 */
	private void startFade(boolean dark, int color) {
		fadeDark = dark;
		fadeActive = true;
		fadeDone = false;
	}

	/**
	 * Looks for any reachable cell in the half of the move range that faces a target, in the
	 * target's direction from the unit. half is side * side / 2 + 1, which is 13 for side 5.
	 */
	private boolean hasReachableTarget(BattleUnit unit, Vector targets) {
		for (int i = 0; i < targets.size(); i++) {
			BattleUnit unit2 = (BattleUnit)targets.elementAt(i);
			byte dir = GameMap.directionTo((byte)unit.col, (byte)unit.row, (byte)unit2.col, (byte)unit2.row);
			int half = moveCells.length / 2 + 1;
			switch (dir) {
				case 0:
					for (int j = 0; j < half; j++) {
						if (tryMoveTo(moveCells[j], unit)) {
							return true;
						}
					}
					break;
				case 1:
					for (int j = moveCells.length - 1; j > half; j--) {
						if (tryMoveTo(moveCells[j], unit)) {
							return true;
						}
					}
					break;
				case 2:
					{
						byte side = unit.moveRange;
						int column = 0;
						// Directions 2 and 3 walk the grid column by column from the bottom row
						// upwards. For side 5, direction 2 tries 20, 15, 10, 5, then 21, 16, 11, 6
						// and so on; direction 3 tries 24, 19, 14, 9, then 23, 18 and so on.
						int index = side * (side - 1) + 0;
						for (int j = 0; j < half; j++) {
							if (tryMoveTo(moveCells[index], unit)) {
								return true;
							}
							if ((index -= side) < side) {
								column++;
								index = side * (side - 1) + column;
							}
						}
						break;
					}
				case 3:
					{
						byte side = unit.moveRange;
						int column = 0;
						int index = side * side - 1 - 0;
						for (int j = 0; j < half; j++) {
							if (tryMoveTo(moveCells[index], unit)) {
								return true;
							}
							if ((index -= side) < side) {
								column++;
								index = side * side - 1 - column;
							}
						}
						break;
					}
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Returns 1 when the unit already stands on an attack cell, 2 when it can reach one (canAttack
	 * is set), 3 when it can at least move towards a target, and -1 when none applies or an
	 * exception occurs. aiTarget is left on the last target examined.
	 */
	private byte decideTargetAction(BattleUnit unit, Vector targets) {
		// The map is centred on the unit before its move range is computed.
		try {
			map.centerOn((byte)unit.col, (byte)unit.row, false);
			computeMoveRange(unit, unit.moveRange);
			for (int i = 0; i < targets.size(); i++) {
				BattleUnit unit2 = (BattleUnit)targets.elementAt(i);
				if (unit2 != unit) {
					byte result = classifyAttack(unit, unit2);
					aiTarget = unit2;
					switch (result) {
						case 1:
							return 1;
						case 2:
							canAttack = true;
							return 2;
						default:
							break;
					}
				}
			}
			canAttack = false;
			if (hasReachableTarget(unit, targets)) {
				return 3;
			}
			return -1;
		} catch (Exception exception) {
			exception.printStackTrace();
			return -1;
		}
	}

	/**
	 * Runs findPath and, if it fails, repeats it once while refusing the first cell the first
	 * attempt chose.
	 */
	private Vector findPathFallback(int cellIndex, byte side) {
		Vector path = null;
		firstPick = true;
		path = findPath(cellIndex, side);
		if (path == null) {
			useFallbackPath = true;
			path = findPath(cellIndex, side);
		}
		return path;
	}

	/**
	 * Chooses the next step of a path from (startX, startY) inside pathGrid. Each of the four
	 * neighbours is scored by scorePathStep on its distance to (targetX, targetY). Cells that are
	 * off the grid, visited, blocked or refused by the fallback get 2 * pathSize, which is more
	 * than any real score, so they win only when nothing else is left, and the null result then
	 * ends the search. Ties go to the lowest direction.
	 */
	private byte[] findNextStep(byte startX, byte startY, byte targetX, byte targetY, byte pathSize, Vector visitedCells) {
		int costs[] = new int[4];
		byte directionCoords[][] = new byte[4][];
		byte stepPoint[][] = new byte[4][];

		for (int i = 0; i < 4; i++) {
			directionCoords[i] = neighborCell(startX, startY, (byte)i, pathSize);
			if (directionCoords[i] != null) {
				byte nextX = directionCoords[i][0];
				byte nextY = directionCoords[i][1];
				if (useFallbackPath && nextX == firstCellCol && nextY == firstCellRow) {
					useFallbackPath = false;
					costs[i] = (pathSize + pathSize);
					continue;
				}
				if (visitedCells.contains((nextX + "" + nextY))) {
					costs[i] = (pathSize + pathSize);
					continue;
				}
				byte coordinates[] = null;
				try {
					coordinates = pathGrid[nextY * pathSize + nextX];
				} catch (Exception exception) {
					exception.printStackTrace();
					return null;
				}
				if (coordinates != null && !map.isBlocked(coordinates[0], coordinates[1], false, false)) {
					stepPoint[i] = new byte[4];
					stepPoint[i][0] = coordinates[0];
					stepPoint[i][1] = coordinates[1];
					stepPoint[i][2] = nextX;
					stepPoint[i][3] = nextY;
					costs[i] = scorePathStep(nextX, nextY, targetX, targetY, startX, startY);
				} else {
					costs[i] = (pathSize + pathSize);
				}
			} else {
				costs[i] = (pathSize + pathSize);
			}
		}
		int bestCost = costs[0];
		int bestDir = 0;
		for (int i = 0; i < 4; i++) {
			if (costs[i] < bestCost) {
				bestDir = i;
				bestCost = costs[i];
			}
		}
		// The first call of a search remembers its chosen neighbour so that findPathFallback can
		// refuse it on the second attempt.
		if (firstPick) {
			firstCellCol = directionCoords[bestDir][0];
			firstCellRow = directionCoords[bestDir][1];
			firstPick = false;
		}
		return stepPoint[bestDir];
	}

	/**
	 * Walks from the unit's own cell at the centre of the padded pathGrid to the chosen
	 * moveCells entry. Each step goes to the lowest-scoring neighbour. Returns the map cells from
	 * the first step to the goal, or null when no usable neighbour is left.
	 */
	private Vector findPath(int cellIndex, byte side) {
		Vector visited = new Vector();
		Vector path = new Vector();
		// pathGrid is built with side + 2, one ring wider than moveCells, so grid coordinates here
		// are moveCells coordinates plus 1. For side 5 the width is 7, the centre is (3, 3), and
		// moveCells index 7 becomes (3, 2).
		byte pathWidth = (byte)(side + 2);
		byte targetX = (byte)(side / 2 + 1);
		byte targetY = (byte)(side / 2 + 1);
		byte startX = (byte)(cellIndex % side + 1);
		byte startY = (byte)(cellIndex / side + 1);
		path.addElement(pathGrid[targetY * pathWidth + targetX]);
		visited.addElement(targetX + "" + targetY);
		byte goalCell[] = pathGrid[startY * pathWidth + startX];
		byte step[];
		do {
			if ((step = findNextStep(targetX, targetY, startX, startY, pathWidth, visited)) == null) {
				return null;
			}
			path.addElement(new byte[] {
				step[0], step[1]
			});
			visited.addElement(step[2] + "" + step[3]);
			targetX = step[2];
			targetY = step[3];
		} while (step[0] != goalCell[0] || step[1] != goalCell[1]);
		path.removeElementAt(0);
		return path;
	}

	/**
	 * Side directions for a facing: 0 or 1 gives {2, 3}, 2 or 3 gives {0, 1}, and any other value
	 * gives {0, 0}.
	 */
	private static byte[] sideDirections(byte dir) {
		byte sides[] = new byte[2];
		switch (dir) {
			case 0:
			case 1:
				sides[0] = 2;
				sides[1] = 3;
				break;
			case 2:
			case 3:
				sides[0] = 0;
				sides[1] = 1;
				break;
			default:
				break;
		}
		return sides;
	}

	/**
	 * Neighbour inside a size x size grid: 0 up, 1 down, 2 left, 3 right; null at the grid edge.
	 */
	private static byte[] neighborCell(byte col, byte row, byte direction, byte size) {
		switch (direction) {
			case 0:
				if (row > 0) {
					return (new byte[] {
						col, (byte)(row - 1)
					});
				}
				break;
			case 1:
				if (row < size - 1) {
					return (new byte[] {
						col, (byte)(row + 1)
					});
				}
				break;
			case 2:
				if ((col % size) > 0) {
					return (new byte[] {
						(byte)(col - 1), row
					});
				}
				break;
			case 3:
				if ((col % size) < size - 1) {
					return (new byte[] {
						(byte)(col + 1), row
					});
				}
				break;
			default:
				break;
		}
		return null;
	}

	/**
	 * Manhattan distance from the candidate (x1, y1) to the goal (x2, y2), plus 1 when the current
	 * cell (x3, y3) shares the goal's column or row and the candidate moves further away along it.
	 * With goal (3, 1) and current (3, 3), candidate (3, 4) scores 4 and candidate (2, 3) scores
	 * 3.
	 */
	private static int scorePathStep(byte x1, byte y1, byte x2, byte y2, byte x3, byte y3) {
		int dist = Math.abs(x2 - x1) + Math.abs(y2 - y1);
		if (x3 == x2) {
			if (y3 > y2 && y1 > y3) {
				dist++;
			} else if (y3 < y2 && y1 < y3) {
				dist++;
			}
		} else if (y3 == y2) {
			if (x3 > x2 && x1 > x3) {
				dist++;
			} else if (x3 < x2 && x1 < x3) {
				dist++;
			}
		}
		return dist;
	}

	/**
	 * Damage is the attacker's attack scaled by facing: full from the front, 80 % from the side
	 * and 60 % from behind, in integer steps, so attack 25 gives 25, 20 and 15. An attack of 0 or
	 * 1 ignores facing. attackUp doubles the result, and the target's defenseUp halves it,
	 * rounding down.
	 */
	private static int computeDamage(BattleUnit attacker, BattleUnit target) {
		byte direction = GameMap.relativeFacing(attacker.direction, target.direction);
		int damage = 0;
		if (attacker.attack <= 1) {
			damage = attacker.attack;
		} else {
			switch (direction) {
				case 0:	//前方
					damage = attacker.attack;
					break;
				case 1:	//侧身
					damage = attacker.attack * 100 / 10 * 8 / 100;
					break;
				case 2:	//背身
					damage = attacker.attack * 100 / 10 * 6 / 100;
					break;
				default:
					break;
			}
		}
		if (attacker.attackUp) {
			damage *= 2;
		}
		if (target.defenseUp) {
			damage /= 2;
		}
		return damage;
	}

	/**
	 * Builds a line of pathLen map cells centred on the start cell. Index pathLen / 2 is the
	 * start, higher indices step in direction 3 (or 1 when not horizontal) and lower ones in
	 * direction 2 (or 0). Each side stops at the first neighbour that is missing or whose third
	 * byte is 2 or more, leaving null entries.
	 */
	private byte[][] buildRowCells(byte startX, byte startY, int pathLen, boolean horizontal) {
		byte[][] rows = new byte[pathLen][];
		byte half = (byte)(pathLen / 2);
		byte backX = (byte)(pathLen / 2);
		byte forwardX = (byte)(pathLen / 2);
		rows[pathLen / 2] = new byte[] {
			startX, startY
		};
		byte cursor[] = {
			startX, startY
		};
		byte cursor2[] = {
			startX, startY
		};
		for (int i = 0; i < half; i++) {
			backX++;
			forwardX--;
			if (cursor != null) {
				byte next[];
				if ((next = map.neighbor(cursor[0], cursor[1], horizontal ? (byte)3 : (byte)1, false)) != null && next[2] < 2) {
					rows[backX] = new byte[2];
					rows[backX][0] = next[0];
					rows[backX][1] = next[1];
					cursor[0] = next[0];
					cursor[1] = next[1];
				} else {
					cursor = null;
				}
			}
			if (cursor2 != null) {
				byte next[];
				if ((next = map.neighbor(cursor2[0], cursor2[1], horizontal ? (byte)2 : (byte)0, false)) != null && next[2] < 2) {
					rows[forwardX] = new byte[2];
					rows[forwardX][0] = next[0];
					rows[forwardX][1] = next[1];
					cursor2[0] = next[0];
					cursor2[1] = next[1];
				} else {
					cursor2 = null;
				}
			}
		}
		return rows;
	}

	/**
	 * Builds a diamond of cells: the middle row spans the full width, and each inner column gets a
	 * vertical run of 3, 5, … cells centred on that row, narrowing again after the middle. For
	 * side 5 the columns hold 1, 3, 5, 3 and 1 cells, 13 in all, stored at row * side + column.
	 */
	private byte[][] buildRangeGrid(BattleUnit unit, byte side) {
		byte coords[][] = new byte[side * side][];
		byte rowA[][] = buildRowCells((byte)unit.col, (byte)unit.row, side, true);
		for (int i = 0; i < side; i++) {
			int j = (side / 2) * side + i;
			if (rowA[i] != null) {
				coords[j] = new byte[2];
				coords[j][0] = rowA[i][0];
				coords[j][1] = rowA[i][1];
			}
		}

		int span = 3;
		for (int i = 1; i < side - 1; i++) {
			int pivot = (side / 2) - (span / 2);
			int centerIndex = (side / 2) * side + i;
			if (coords[centerIndex] != null) {
				byte column[][] = buildRowCells(coords[centerIndex][0], coords[centerIndex][1], span, false);
				for (int j = pivot; j < pivot + span; j++) {
					int cellIndex = j * side + i;
					if (column[j - pivot] != null) {
						coords[cellIndex] = new byte[2];
						coords[cellIndex][0] = column[j - pivot][0];
						coords[cellIndex][1] = column[j - pivot][1];
					}
				}
			}
			if (i >= side / 2) {
				span -= 2;
			} else {
				span += 2;
			}
		}

		return coords;
	}

	// 标记角色正面的攻击格子
	private void updateFrontCells(BattleUnit unit) {
		// attackType and facing decide which cells in front of the unit getFrontCells marks.
		unit.setFrontCells(getFrontCells((byte)unit.col, (byte)unit.row, unit.direction, unit.attackType));
	}

	// 计算四个方向的攻击格子
	private void buildPathTables(BattleUnit unit) {
		// Clears all attack marks, then marks the attack cells of all four directions.
		byte col = (byte)unit.col;
		byte row = (byte)unit.row;
		byte attackType = unit.attackType;
		for (int i = 0; i < map.cols; i++) {
			for (int j = 0; j < map.rows; j++) {
				map.attackMarks[i][j] = 0;
			}
		}
		pathTable = new byte[4][][];
		pathTable[0] = getFrontCells(col, row, (byte)0, attackType);
		pathTable[1] = getFrontCells(col, row, (byte)1, attackType);
		pathTable[2] = getFrontCells(col, row, (byte)2, attackType);
		pathTable[3] = getFrontCells(col, row, (byte)3, attackType);
	}

	private void computeMoveRange(BattleUnit unit, byte side) {
		fillMoveRange(unit, side);
	}

	// 计算可移动范围并在地图上标记
	private void fillMoveRange(BattleUnit unit, byte side) {
		// Only unblocked cells get a move mark, but the unit's own cell is always marked. pathGrid
		// is rebuilt at side + 2 so the pathfinder has a one-cell border around the move range.
		moveCells = null;
		moveCells = new byte[side * side][];
		for (int i = 0; i < map.cols; i++) {
			for (int j = 0; j < map.rows; j++) {
				map.moveMarks[i][j] = 0;
			}
		}
		moveCursorToUnit(unit);
		moveCells = null;
		moveCells = buildRangeGrid(unit, side);
		int count = side * side;
		for (int i = 0; i < count; i++) {
			byte cell[];
			if ((cell = moveCells[i]) != null && !map.isBlocked(cell[0], cell[1], true, false)) {
				map.moveMarks[cell[0]][cell[1]] = 1;
			}
		}
		if (map.moveMarks[unit.col][unit.row] != 1) {
			map.moveMarks[unit.col][unit.row] = 1;
		}
		pathGrid = null;
		pathGrid = buildRangeGrid(unit, (byte)(side + 2));
	}

	/**
	 * Linear search for a cell that skips null entries; returns its index or -1.
	 */
	private static int indexOfCell(byte cells[][], byte col, byte row) {
		if (cells == null) {
			return -1;
		}
		int i = 0;
		int length = cells.length;
		do {
			byte cell[];
			if ((cell = cells[i]) != null && cell[0] == col && cell[1] == row) {
				return i;
			}
		} while (++i < length);
		return -1;
	}

	// 收集四周可攻击的单位
	private void collectAdjacentUnits(BattleUnit unit) {
		// Collects every unit on the four neighbouring cells that is not faction 0 and not in
		// actionState 9.
		attackTargets.removeAllElements();
		for (int i = 0; i < 4; i++) {
			byte cell[];
			byte id;
			BattleUnit other;
			if ((cell = map.neighbor((byte)unit.col, (byte)unit.row, (byte)i, true)) != null
					&& (id = map.unitGrid[cell[1] * map.cols + cell[0]]) != -128
					&& (other = (BattleUnit)GameMap.units.get(id + "")).faction != 0 && other.actionState != 9) {
				attackTargets.addElement(other);
			}
		}
	}

	private void showMoveMarks() {
		map.showMarks(map.moveMarks);
	}

	// 对白：头像、说话人与文字
	private void drawScriptText(Graphics graphics) {
		// Speaker portrait and name with the current chunk below; nothing is drawn while the map
		// scrolls.
		if (map.scrolling) {
			return;
		}
		int boxY = screenHeight - 80;
		drawUnitIcon(graphics, 5, screenHeight - 80 - 30, textUnitType);
		drawOutlinedText(graphics, GameMap.unitNames[textUnitType] + ":", 68, boxY + 10, 16763904);
		boxY += 30;
		drawWrappedText(graphics, textLine, 5, boxY, (byte)(charsPerLine / 2), 16777215);
	}

	private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color) {
		drawShadowText(graphics, text, x, y, color, true);
	}

	/**
	 * The shadow is a black copy 1 px right and 1 px down.
	 */
	public static final void drawShadowText(Graphics graphics, String text, int x, int y, int color, boolean shadow) {
		if (shadow) {
			graphics.setColor(0);
			graphics.drawString(text, x + 1, y + 1, 0);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	// 以"-"开头的文字按窄字符居中，以"-"结尾的文字不居中，其余按宽字符居中
	private int drawAlignedText(Graphics graphics, String text, int x, int y, byte mode, int colors[]) {
		// Width estimates are 8 px per character for dash-prefixed text and 15 px otherwise, so a
		// 4-character line on a 240 px screen starts at (240 - 60) / 2 = 90. Returns the x used.
		int drawX = x;
		if (text.startsWith("-")) {
			drawX = (screenWidth - text.length() * 8) / 2;
			text = text.substring(1, text.length());
		} else if (text.endsWith("-")) {
			text = text.substring(0, text.length() - 1);
		} else {
			drawX = (screenWidth - text.length() * 15) / 2;
		}
		switch (mode) {
			case 0:
				graphics.setColor(colors[0]);
				graphics.drawString(text, drawX, y, 0);
				break;
			case 1:
				drawShadowText(graphics, text, drawX, y, colors[0], true);
				break;
			case 2:
				drawOutlinedText(graphics, text, drawX, y, colors[0]);
				break;
			default:
				break;
		}
		return drawX;
	}

	/**
	 * A null label hides its button. Confirm is drawn at the right and cancel at the left, and the
	 * cancel frame depends on whether the label equals the cancel literal; label text is never
	 * drawn.
	 */
	private void drawSoftKeys(Graphics graphics, String confirmText, String cancelText) {
		int boxY = screenHeight - 20;
		if (confirmText != null) {
			buttonSprite.drawFrame(graphics, screenWidth - buttonSprite.frameWidth, boxY, 1, 1);
		}
		if (cancelText != null) {
			if (cancelText.equals("取消")) {
				buttonSprite.drawFrame(graphics, 0, boxY, 1, 3);
				return;
			}
			buttonSprite.drawFrame(graphics, 0, boxY, 1, 2);
		}
	}

	/**
	 * Draws a window frame of three nested outlines plus a translucent fill, and a corner image at
	 * each corner whose flag is set, in the order top-left, top-right, bottom-left, bottom-right.
	 */
	private static void drawWindow(Graphics graphics, int x, int y, int width, int height, boolean corners[], boolean fill) {
		int innerX = x + 1;
		int innerY = y + 1;
		int innerW = width - 2;
		int innerH = height - 2;
		graphics.setColor(3606528);
		graphics.drawRect(innerX + 1, innerY + 1, innerW - 3, innerH - 3);
		graphics.setColor(13487073);
		graphics.drawRect(innerX + 2, innerY + 2, innerW - 5, innerH - 5);
		graphics.setColor(3809600);
		graphics.drawRect(innerX + 3, innerY + 3, innerW - 7, innerH - 7);
		graphics.drawRect(innerX + 4, innerY + 4, innerW - 9, innerH - 9);
		if (fill) {
			GraphicsUtil.fillAlphaPolygon(graphics, new int[]{x + 5, x + 5 + (width - 11), x + 5 + (width - 11), x + 5},
					new int[]{y + 5, y + 5, y + 5 + (height - 11), y + 5 + (height - 11)}, 1996488704);
		}
		Image image;
		if ((image = cornerImage) == null) {
			return;
		}
		int cornerSize = image.getWidth();
		if (corners[0]) {
			GraphicsUtil.drawTransformed(graphics, image, x, y, 16384);
		}
		if (corners[1]) {
			GraphicsUtil.drawTransformed(graphics, image, x + width - cornerSize, y, 180);
		}
		if (corners[2]) {
			graphics.drawImage(image, x, y + height - cornerSize, 0);
		}
		if (corners[3]) {
			GraphicsUtil.drawTransformed(graphics, image, x + width - cornerSize, y + height - cornerSize, 8192);
		}
	}

	/**
	 * -6 returns to the battle or to the title, depending on where the page was opened. Help and
	 * staff pages scroll within their 9 visible lines, and in settings fire or -7 changes the
	 * selected option.
	 */
	private void handleSubScreenKey(int keyCode, int action) {
		if (keyCode == -6) {
			screenMode = fromBattle ? (byte)2 : (byte)3;
			return;
		}
		switch (subScreen) {
			case 0:
				if (action == LEFT) {
					if (optionCursor > 0) {
						optionCursor--;
					} else {
						optionCursor = (byte)(map.players.size() - 1);
					}
					return;
				}
				if (action == RIGHT) {
					if (optionCursor < map.players.size() - 1) {
						optionCursor++;
					} else {
						optionCursor = 0;
					}
					return;
				}
				break;
			case 1:
			case 3:
				if (action == UP) {
					if (menuScroll > 0) {
						menuScroll--;
					}
					return;
				}
				if (action == DOWN) {
					if (menuScroll + 9 < menuTotal) {
						menuScroll++;
					}
					return;
				}
				break;
			case 2:
				if (action != FIRE && keyCode != -7) {
					if (action == UP) {
						if (optionCursor > 0) {
							optionCursor--;
						}
						return;
					}
					if (action == DOWN && optionCursor < 2) {
						optionCursor++;
					}
					break;
				}
				switch (optionCursor) {
					case 0:
						toggleSoundFlag();
						stopMusicIfMuted();
						break;
					case 1:
						firstKeyLayout = !firstKeyLayout;
						// Saved as "0" or "1", the values updateLoadState reads at boot; the sound
						// setting is not saved.
						saveRecordValue("ctrl", "value", firstKeyLayout ? "0" : "1");
						break;
					case 2:
						tipsEnabled = !tipsEnabled;
						saveRecordValue("ctrl", "tip", tipsEnabled ? "0" : "1");
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Dispatches a key by screenMode: -7 and fire confirm, -6 goes back.
	 */
	protected final void keyPressed(int keyCode) {
		// pointerPressed sends taps on the lower-left and lower-right buttons as -6 and -7.
		int gameAction = getGameAction(keyCode);
		try {
			switch (screenMode) {
				// Confirm turns sound on and starts the title music, and -6 mutes; both go on to
				// the intro story.
				case -1: //是否开启音效
					if (keyCode != -7 && gameAction != FIRE) {
						if (keyCode == -6) {
							MusicPlayer.muted = true;
							screenMode = 11;
							startIntro();
						}
						return;
					}
					MusicPlayer.muted = false;
					titleMusicPlayer.play(0, 1);
					startIntro();
					return;
				case 0:
					logoIndex++;
					logoTimer = 0;
					return;
				case 2:
					if (!paused && keyCode == -7) {
						menuCursor = 0;
						pauseGame();
						return;
					}
					if (paused) {
						handlePauseKey(keyCode, gameAction);
						return;
					}
					// The # key is ignored in battle.
					if (keyCode == KEY_POUND) {
						return;
					}
					switch (viewMode) {
						case 3:
							if (dialogOpen) {
								handleDialogKey(keyCode, gameAction);
							}
							return;
						case 4:
							handleKey(keyCode, gameAction);
							return;
						default:
							return;
					}
				case 3: //主菜单
					if (gameAction != FIRE && keyCode != -7) {
						switch (gameAction) {
							case UP:
								if (menuCursor > 0) {
									// Without a record the cursor jumps over continue (index 1) in
									// both directions.
									if (!hasRecord && menuCursor == 2) {
										menuCursor = 0;
										return;
									}
									menuCursor--;
									return;
								}
								menuCursor = (byte)(mainMenuItems.length - 1);
								return;
							case DOWN:
								if (menuCursor < mainMenuItems.length - 1) {
									if (!hasRecord && menuCursor == 0) {
										menuCursor = 2;
										return;
									}
									menuCursor++;
									return;
								}
								menuCursor = 0;
								return;
							default:
								return;
						}
					}
					handleMenuSelect(menuCursor);
					return;
				case 4:
					if (keyCode != -7 && gameAction != FIRE || (!fadeDone || keyLatch)) {
						return;
					}
					keyLatch = true;
					startFade(true, 0);
					return;
				case 5: //任务失败
					// Retrying reloads the saved stage (bootMode 4); -6 returns to the title menu.
					if (!fadeDone && keyLatch) {
						break;
					}
					keyLatch = true;
					if (keyCode != -7 && gameAction != FIRE) {
						if (keyCode == -6) {
							returnToMainMenu();
						}
						return;
					}
					changeScreen((byte)4);
					return;
				case 6: //任务完成
					if (keyCode != -7 && gameAction != FIRE) {
						return;
					}
					screenMode = 14;
					startFade(true, 0);
					return;
				case 7: //退出确认
					if (keyCode == -6) {
						screenMode = fromBattle ? (byte)2 : (byte)3;
						return;
					}
					if (keyCode != -7 && gameAction != FIRE) {
						return;
					}
					if (fromBattle) {
						returnToMainMenu();
						return;
					}
					Main.instance.destroyApp(true);
					return;
				case 8:
					handleSubScreenKey(keyCode, gameAction);
					return;
				case 9: //删除记录确认
					if (keyCode == -6) {
						screenMode = 3;
						return;
					}
					if (keyCode != -7 && gameAction != FIRE) {
						return;
					}
					startNewGame();
					return;
				case 11: //片头
					// The intro can only be skipped after the first launch.
					if (!firstRun && gameAction == FIRE) {
						introDone = true;
						startFade(true, 16777215);
					}
					return;
				case 12: //片尾
					// Keys only act once the closing page of the credits is showing.
					if (keyCode != -7 && gameAction != FIRE || !creditsReady) {
						return;
					}
					creditsMusicPlayer.release(0);
					returnToMainMenu();
					return;
				case 13:
					titleMusicPlayer.stop();
					screenMode = 3;
					return;
				case 15:
					if (keyCode != -6 && gameAction != FIRE) {
						return;
					}
					screenMode = 2;
					return;
				case 17:
					if (keyCode != -7 && gameAction != 8) {
						return;
					}
					if (paymentResult == 0) {
						advanceToNextStage();
						return;
					}
					returnToMainMenu();
					return;
				default:
					return;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Releasing any key stops the selected unit from walking, so the enemy range view of phase 33
	 * lasts only while the key is held.
	 */
	protected final void keyReleased(int keyCode) {
		getGameAction(keyCode);
		if (selectedUnit != null) {
			selectedUnit.stopMove();
		}
		if (screenMode == 2 && viewMode == 4 && phase == 33) {
			phase = 28;
		}
	}

	/**
	 * Turns taps into actions: the pause icon at the top left, the pause and title menu rows, the
	 * skip icon at the bottom right during a script, and the two bottom buttons as keys -6 and -7.
	 * The right button is ignored in the battle view while not paused.
	 */
	protected final void pointerPressed(int x, int y) {
		try {
			menuHit: {
				switch (screenMode) {
					case 2:
						if (!paused) {
							if (x >= 0 && y >= 0 && x <= pauseImage.getWidth() && y <= pauseImage.getHeight()) {
								menuCursor = 0;
								pauseGame();
								return;
							}
						} else if (paused) {
							for (int i = 0; i < pauseMenuItems.length; i++) {
								if (x >= menuX[i] && y >= menuY[i] && x <= menuX[i] + menuW && y <= menuY[i] + menuH) {
									handlePauseMenuSelect(i);
									return;
								}
							}
						}
						switch (viewMode) {
							case 3:
							case 4:
								if (x >= screenWidth - skipImage.getWidth() && y >= screenHeight - skipImage.getHeight() && x <= screenWidth && y <= screenHeight) {
									if (skipMode && !paused) {
										endScript();
										return;
									}
								}
								break;
							default:
								break;
						}
						break menuHit;
					case 3:
						break;
					default:
						break menuHit;
				}
				// On the title menu a tap outside every row gives -1, which handleMenuSelect
				// ignores.
				int selected = -1;
				for (int i = 0; i < mainMenuItems.length; i++) {
					if (x >= menuX[i] && y >= menuY[i] && x <= menuX[i] + menuW && y <= menuY[i] + menuH) {
						selected = i;
						break;
					}
				}
				handleMenuSelect(selected);
			}
			if (x >= 0 && y >= screenHeight - buttonSprite.frameHeight && x <= buttonSprite.frameWidth && y <= screenHeight) {
				keyPressed(-6);
			} else if (x >= screenWidth - buttonSprite.frameWidth && y >= screenHeight - buttonSprite.frameHeight && x <= screenWidth && y <= screenHeight && (screenMode != 2 || viewMode != 4 || paused)) {
				keyPressed(-7);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads a script file: map data through map.load, an int event count, then for each event an
	 * entry byte, a row count (-1 for no payload) and the payload. "-111" is appended as the end
	 * event, and the trailing byte is the sceneType used by runScene.
	 */
	private void loadScript(String fileName, boolean restore) throws Exception {
		if (scriptQueue == null) {
			scriptQueue = new Vector();
		} else {
			scriptQueue.removeAllElements();
		}
		map.resetScript();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(fileName));
		map.load(stream, restore, false);
		int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			byte entry = stream.readByte();
			byte code = entryCodes[entry];
			scriptQueue.addElement("" + code);
			byte sizes[] = actionData[entry];
			byte rowCount;
			if ((rowCount = stream.readByte()) > -1) {
				int length = sizes.length;
				switch (entryKinds[entry]) {
					case 0:
						{
							String lines[] = new String[rowCount];
							for (int j = 0; j < rowCount; j++) {
								lines[j] = stream.readUTF();
							}
							scriptQueue.addElement(lines);
							break;
						}
					case 2:
						{
							byte rows[][] = new byte[rowCount][];
							for (int j = 0; j < rowCount; j++) {
								rows[j] = GameMap.readBytes(stream, length);
							}
							scriptQueue.addElement(rows);
							break;
						}
					default:
						break;
				}
			}
		}
		scriptQueue.addElement("-111");
		sceneType = stream.readByte();
		stream.close();
	}

	/**
	 * Reads the saved stage number, 0 when none was stored.
	 */
	private void loadPlanRecord() {
		try {
			SaveStore rs = new SaveStore();
			rs.open("rms");
			stage = (byte)SaveStore.getInt("plan", 0);
			rs.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void moveCursorToUnit(BattleUnit unit) {
		cursorCol = unit.col;
		cursorRow = unit.row;
	}

	/**
	 * Auto-controlled allies attack through the unit's attackTarget with the damage already
	 * computed; phase 8 waits for it.
	 */
	private void attackFocusUnit() {
		selectedUnit.setDirection(GameMap.directionTo((byte)selectedUnit.col, (byte)selectedUnit.row, (byte)focusUnit.col, (byte)focusUnit.row));
		selectedUnit.attackTarget(false, focusUnit, (byte)computeDamage(selectedUnit, focusUnit));
		phase = 8;
	}

	/**
	 * The unit's side decides the death phase: 19 for players, 20 for enemies.
	 */
	private void handleUnitDeath(BattleUnit unit) throws Exception {
		unit.select(false);
		unit.die();
		phase = map.players.contains(unit) ? (byte)19 : (byte)20;
		focusUnit = unit;
		frameCounter = 0;
	}

	/**
	 * Levels up once exp reaches 100, never past level index 8: 130 exp gives a new level and a
	 * levelUpBonus of 30. maxHp follows the table at once, while the viewMode 6 animation raises
	 * hp, attack and mp.
	 */
	private boolean tryLevelUp(BattleUnit unit) {
		if (unit.exp >= 100 && unit.level < 8) {
			levelUpShown = false;
			viewMode = 6;
			showBanner("等级上升！");
			levelUpBonus = (byte)(unit.exp - 100);
			unit.actionState = 11;
			unit.level++;
			unit.maxHp = BattleUnit.hpTable[unit.type][unit.level];
			return true;
		}
		return false;
	}

	/**
	 * Stores "record" as "0", which is read back as a present record, and the stage number; each
	 * player unit then saves its own stats.
	 */
	private void saveProgress() {
		try {
			SaveStore rs = new SaveStore();
			rs.open("rms");
			rs.put("record", "0");
			hasRecord = true;
			rs.put("plan", "" + stage);
			rs.close();
			if (map != null) {
				for (int i = 0; i < map.players.size(); i++) {
					((BattleUnit)map.players.elementAt(i)).saveStats();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * fromPause records where -6 should return.
	 */
	private void setSubScreen(boolean fromPause, byte screen) {
		subScreen = screen;
		screenMode = 8;
		fromBattle = fromPause;
		optionCursor = 0;
		menuScroll = 0;
	}

	private void setState(byte state) {
		attackCursor = 0;
		phase = state;
		highlightUnit = null;
	}

	/**
	 * Starts the intro with its first text, placed under the picture window, and queues the
	 * remaining story lines for paintIntro.
	 */
	private void startIntro() {
		screenMode = 11;
		textBaseX = (screenWidth - cgImage.getWidth()) / 2;
		textBaseY = coverY + bgHeight + 20;
		startTypewriter(textBaseX, textBaseY,
				"\u65e0\u6781\u7ecf\u8fc7\u957f\u5e74\u5f81\u6218\uff0c\u7ec8\u4e8e\u7edf\u4e00\u7231\u4e1d\u54e5\u8499\u56fd\uff0c\u5149\u660e\uff0c\u5e7b\u706d\uff0c\u65e0\u6b22\u4e09\u5927\u52c7\u58eb\u5efa\u7acb\u5404\u81ea\u57ce\u6c60\u3002\u4fee\u7f57\u62c5\u4efb\u5927\u5c06\u519b\uff0c\u534f\u52a9\u6cbb\u7406\u738b\u57ce\u3002",
				(byte)11);
		storyLines = new String[] {
			"\u5927\u5c06\u519b\u4fee\u7f57\u5bf9\u5e7d\u51a5\u57ce\u4e3b\u5e7b\u706d\u65bd\u52a0\u9b54\u6cd5\uff0c\u63a7\u5236\u5e7b\u706d\u7684\u5fc3\u667a\uff0c\u8bf1\u5bfc\u5176\u53db\u4e71\u3002",
			"\u5e7d\u51a5\u57ce\u4e3b\u5e7b\u706d\u7684\u59b9\u59b9\uff0c\u60c5\u6021\uff0c\u8eb2\u8fc7\u4fee\u7f57\u7684\u523a\u6740\uff0c\u6bc5\u7136\u524d\u5f80\u5e7d\u51a5\u57ce\uff0c\u60f3\u8981\u63a2\u660e\u54e5\u54e5\u53db\u4e71\u7684\u539f\u56e0\u3002",
			"\u540c\u65f6\uff0c\u5929\u7a7a\u57ce\uff0c\u65e0\u91cf\u57ce\u53d7\u5927\u5c06\u519b\u4fee\u7f57\u7684\u547d\u4ee4\uff0c\u7edf\u5e05\u5927\u519b\uff0c\u6d69\u6d69\u8361\u8361\u6740\u5411\u5e7d\u51a5\u57ce\u3002"
		};
	}

	/**
	 * Resets the typewriter; introDelay restarts, so the next line waits 30 frames after typing
	 * ends.
	 */
	private void startTypewriter(int x, int y, String text, byte wrap) {
		introDelay = 0;
		textX = x;
		textY = y;
		textSource = text;
		textPos = 0;
		textWrap = wrap;
		textStartX = x;
		textLen = (short)text.length();
	}

	// 切换到下一个我方角色
	private void nextUnit() {
		// Gives the turn to the first player not yet done. unitIndex counts the turns handed out,
		// and once it reaches the number of players the enemies' round starts. The previous unit
		// is marked done only from the second call of a round.
		if (selectedUnit != null) {
			selectedUnit.selected = false;
		}
		if (unitIndex >= map.players.size()) {
			clearDoneFlags();
			unitIndex = 0;
			advanceTurn();
			return;
		}
		if (unitIndex > 0) {
			selectedUnit.done = true;
		}
		for (int i = 0; i < map.players.size(); i++) {
			BattleUnit unit = (BattleUnit)map.players.elementAt(i);
			if (!unit.done) {
				selectedUnit = unit;
				selectedUnit.select(false);
				break;
			}
		}
		// At the start of a round on a timed stage, a count of 0 fails the stage. Otherwise the
		// banner shows the count before it is decremented, so stage 5 shows 10 down to 1 and fails
		// at the start of the 11th round.
		if (unitIndex == 0) {
			switch (stage) {
				case 5:
					if (turnsLeft <= 0) {
						endLevelFailure();
						return;
					}
					break;
				case 10:
					if (turnsLeft <= 0) {
						endLevelFailure();
						return;
					}
					break;
				default:
					break;
			}
			if (stage == 5 || stage == 10) {
				showBanner("剩余" + turnsLeft-- + "回合!");
			}
		}
		// Auto-controlled allies act through the AI (phase 21), sleeping ones rest for 15 frames
		// (phase 26), and all others get the cursor on their cell (phase 28).
		if (selectedUnit.autoControlled) {
			highlightUnit = null;
			phase = 21;
		} else {
			if (selectedUnit.sleeping) {
				phase = 26;
				waitCounter = 0;
				unitIndex++;
				return;
			}
			phase = 28;
			cursorCol = (byte)selectedUnit.col;
			cursorRow = (byte)selectedUnit.row;
			highlightUnit = selectedUnit;
		}
		viewMode = 4;
		unitIndex++;
	}

	/**
	 * Fades out after a script; paintScreen in viewMode 13 then calls runScene.
	 */
	private void startSceneFade() {
		viewMode = 13;
		startFade(true, 0);
	}

	// 按攻击类型取得某方向上的攻击格子
	public final byte[][] getFrontCells(byte col, byte row, byte dir, byte attackType) {
		// Attack patterns by type, one entry per cell ahead: 0 hits the adjacent cell, 1 skips it
		// and hits the next two, 2 hits the two nearest. The walk stops at the first blocked or
		// missing cell, and every hit cell is marked in attackMarks.
		byte pattern[] = null;
		switch (attackType) {
			case 0:
				pattern = new byte[]{1};
				break;
			case 1:
				pattern = new byte[]{0, 1, 1};
				break;
			case 2:
				pattern = new byte[]{1, 1};
				break;
			default:
				break;
		}
		int length = pattern.length;
		byte cells[][] = new byte[length][];
		byte cell[];
		if ((cell = map.neighbor(col, row, dir, true)) == null) {
			return cells;
		}
		for (int i = 0; i < length; i++) {
			if (i != 0) {
				cell = map.neighbor(cell[0], cell[1], dir, true);
			}
			if (cell == null || map.isBlocked(cell[0], cell[1], false, false)) {
				break;
			}
			if (pattern[i] != 0) {
				cells[i] = cell;
				map.attackMarks[cell[0]][cell[1]] = 1;
			} else {
				cells[i] = null;
			}
		}
		return cells;
	}
}
