/*
 * Runs the whole game on one full-screen canvas: screenId selects what paint draws and how
 * keyPressed reacts, and most game logic advances inside paint, one step per frame. The run loop
 * repaints every sleepMs milliseconds; while screenId is 1 it calls updateInit, which does the
 * work loadMode asks for, and once paintLoading has drawn a full bar afterInit moves to the next
 * screen. Inside the battle screen, gameMode picks dialog, battle, level-up or fade handling, and
 * phase picks the current turn step for player units, AI-driven allies and enemies. Cutscenes come
 * from scene files that loadScene turns into scriptQueue, which advanceCommand pops and runCommand
 * waits on.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameMainCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Per script object type, how loadScene reads the rows that follow a command's row count: 0
   * reads UTF strings into a String[], 2 reads byte rows whose length is actionData[type].length,
   * and any other value reads nothing after the count.
   */
  public static final byte[] argTypes = { 0, 0, 2, 2, 2, 2, 2, 2, 2, 
    2, 2, 2, 2, 2, 2, -1, -1 };
  /**
   * Maps the type byte read from a scene file to the command id that is queued as a string and
   * switched on in advanceCommand and runCommand; the same type byte indexes argTypes and
   * actionData.
   */
  public static final byte[] objectIds = { -108, -106, 2, -93, -109, 8, 
    -4, -107, -103, -110, -98, -97, -96, -104, -105, -95, -94 };
  /**
   * Title menu labels in cursor order; index 1 is drawn grey and jumped over by the cursor while
   * hasRecord is false.
   */
  private static final String[] mainMenu = { "开始游戏", 
    "继续游戏", "游戏帮助", "游戏设置", "关于游戏", "退出游戏" };
  /**
   * handlePauseKey treats index 0 as resume, 1 and 2 as the help and settings pages and 3 as
   * leaving the battle.
   */
  private static final String[] pauseMenu = { "返回游戏", "游戏帮助", 
    "系统设置", "主菜单" };
  public SpriteSheet attackTip;
  public SpriteSheet bombSprite;
  public SpriteSheet goodsSprite;
  public SpriteSheet loadSprite;
  public ImageSprite levelUpSprite;
  public SpriteSheet sleepSprite;
  /**
   * Per script object type, the byte block read by loadActionData; loadScene uses only its length,
   * as the row width of type-2 arguments. Entries stay null where the file gave length -1.
   */
  public static byte[][] actionData;
  /**
   * Battle step while gameMode is 4, read every frame by runPhase and on keys by handleKey; each
   * step's method sets the next value.
   */
  public byte phase;
  /**
   * Pixels the cutscene pan moves per frame on each axis, 4, -4 or 0, set by command -105 in
   * advanceCommand.
   */
  private byte cameraStepX;
  private byte cameraStepY;
  /**
   * Slide-in offset of the banner frame; paintBanner lowers it by 4 per frame from 10.
   */
  private byte bannerOffset;
  private String bannerText;
  /**
   * Frames the banner has been shown; it is hidden after the frame on which this reaches 8.
   */
  private byte bannerTimer;
  /**
   * Direction and ARGB colour of the fade that fadeScreen draws; setFade resets both together with
   * fadeDone.
   */
  public static boolean fadeIn;
  public static int fadeColor;
  /**
   * Unit hit by the player-side attack being resolved; phase 8 waits for its hurt flag to clear.
   */
  private Hero attackTarget;
  /**
   * Attack cells for each of the four directions, filled by computeMoveMaps; the first index is
   * the direction.
   */
  public byte[][][] moveMaps;
  private byte attackIndex;
  /**
   * Frame counter for waits: death animations in phases 19 and 20 and cutscene command 16;
   * advanceCommand resets it after each command.
   */
  private byte waitCounter;
  /**
   * Whether the exit or menu screen was opened from battle, which decides where the right soft key
   * returns and what confirming an exit does.
   */
  private boolean inBattle;
  /**
   * Set when fadeScreen finishes a fade; keyPressed on screens 4 and 5 checks it.
   */
  private static boolean fadeDone;
  /**
   * Top-level screen: -1 sound prompt, 0 logo, 1 loading, 2 battle, 3 title menu, 4 mission entry,
   * 5 defeat, 6 victory, 7 exit confirmation, 8 help or settings page, 9 overwrite confirmation,
   * 11 intro, 12 credits, 13 press-any-key title, 14 fade to the next scene, 15 tip, 17 payment
   * result.
   */
  public static byte screenId;
  /**
   * Map cell under the selection cursor as column and row; on odd rows the cursor is drawn half a
   * tile to the right.
   */
  public int cursorX;
  public int cursorY;
  /**
   * size*size grid of map cells (column, row) around a unit, row-major with the unit at the centre
   * index, built by buildPathMap; null entries could not be reached or lie off the map.
   */
  public byte[][] reachable;
  /**
   * Stored as "1" under ctrl/tip when switched off; any other stored value, or none, means on.
   */
  public static boolean tipsOn = true;
  /**
   * Scheme 1 when true; when false mapKey turns arrow keys a quarter turn. Stored as "1" under
   * ctrl/value for scheme 2.
   */
  public static boolean numpadDirection = true;
  /**
   * Id of the cutscene command runCommand is waiting on.
   */
  private byte commandId;
  public Hero enemyHero;
  public Hero selectedHero;
  public Hero infoHero;
  /**
   * Countdown for timed cutscene commands; runCommand decrements it every frame.
   */
  private byte commandTimer;
  /**
   * Frames each logo image stays on screen, matched by index to logoImages.
   */
  private int[] logoDelays;
  /**
   * DirectGraphics of the current paint, refreshed at the start of paint; paintFrame and
   * fadeScreen need it for translucent fills.
   */
  public static DirectGraphics directGraphics;
  /**
   * False while readScriptLine has split the current dialog line and part of it is still held in
   * scriptLines.
   */
  boolean lineComplete;
  /**
   * Set when the dialog line begins with a unit id and a colon; readScriptLine uses it and clears
   * it.
   */
  boolean speakerPending;
  /**
   * Index into scriptLines of the dialog line being shown; lineCount holds the number of lines.
   */
  private byte lineIndex;
  private boolean scriptActive;
  private byte lineCount;
  /**
   * Characters shown per dialog chunk; paintDialog prints each chunk as two rows of half this
   * length.
   */
  byte charsPerLine;
  /**
   * Hero type of the speaker, used as index for its portrait and name.
   */
  byte speakerId;
  String currentLine;
  /**
   * What runEndAction does after a scene, read as the last byte of the scene file: 0 restores the
   * chapter record and returns to the map, 1 moves to the next chapter, 2 shows the ending.
   */
  private byte endAction;
  /**
   * Cutscene queue: each command id as a decimal string, followed by its argument object when rows
   * were read, ending with "-111".
   */
  private Vector scriptQueue;
  private String[] scriptLines;
  /**
   * Experience left after the 100 points used for a level-up; the level-up mode counts exp down to
   * it.
   */
  private byte levelUpExp;
  public static ImageSprite deadSprite;
  public ImageSprite arrowSprite;
  /**
   * Frames waited after a story line has finished typing before the next one starts.
   */
  private byte textDelay;
  private boolean creditsScrolled;
  private boolean creditsDone;
  /**
   * aimPending asks evalDirections to record its first chosen step in blockedCol and blockedRow;
   * if that search fails, pickPath sets retryPath so the second search scores that step as worst.
   */
  private boolean aimPending;
  private byte blockedCol;
  private byte blockedRow;
  /**
   * The area below the intro picture is cleared once here and afterwards only when a new story
   * line starts.
   */
  private boolean introBottomCleared;
  private boolean introSkipped;
  /**
   * Pixels the intro picture has moved down inside its clip window.
   */
  private int introScroll = 20;
  private Form form;
  public static boolean paused;
  public byte chapter;
  public static byte gameMode;
  /**
   * Set by endScript so the post-script fade keeps the letterbox bars until runEndAction clears
   * it.
   */
  private boolean scriptEnded;
  /**
   * First line shown on a help or about page; nine lines are visible at a time.
   */
  private byte helpScroll;
  private byte helpLines;
  /**
   * Set during full-screen skill fades so paintGame does not paint the map before runPhase paints
   * it over the fade.
   */
  public boolean redrawMap;
  public Image victoryImage;
  public Image defeatImage;
  public ImageSprite buttonSprite;
  public static Image cornerImage;
  private Image coverImage;
  private Image introImage;
  public Image badgeImage;
  /**
   * Height of the clip window the intro picture scrolls through.
   */
  private int introHeight;
  public Image lockImage;
  public static Image shadowImage;
  public Image stateImage;
  public Image tipRoleImage;
  /**
   * Set when a skill starts so its first frame after the fade starts the skill animation once;
   * phase 30 sets it again for each following target.
   */
  public boolean spellPending;
  private boolean bannerActive;
  /**
   * Set by planAction when it found a free cell next to aiTarget, so the walking phases attack on
   * arrival.
   */
  private boolean reachedTarget;
  /**
   * True while a scene script runs; key input then only advances text commands, and paintGame runs
   * runCommand instead of runPhase.
   */
  public static boolean cutsceneMode;
  /**
   * True while a skill's fade and hits are being played in phase 8 or 30.
   */
  private boolean spellActive;
  /**
   * True when no ctrl/first record existed at start; the intro then cannot be skipped.
   */
  public static boolean firstRun;
  /**
   * Set by hideNotify; the run loop stops repainting while it is true.
   */
  private boolean hidden;
  /**
   * Set when a removed dead unit was of type 5; isLevelOver ends chapter 2 on it.
   */
  private boolean keyEnemyDown;
  /**
   * Guards updateInit so each load mode's work runs once while the bar is finishing.
   */
  public boolean initDone;
  /**
   * True when the rms record under "record" equals "0", meaning a saved chapter exists.
   */
  private boolean hasRecord;
  /**
   * loadBarFull and loadBarDrawn are set by paintLoading; the run loop waits for a first drawn bar
   * before loading, and afterInit runs only once a paint has seen the bar full.
   */
  private boolean loadBarFull;
  /**
   * Loading bar fill and total width in pixels; loadScreen sets loadMax to the screen width.
   */
  public static int loadProgress;
  public static int loadMax;
  private boolean loadBarDrawn;
  /**
   * Keeps the helper thread started by loadScreen repainting every 20 ms until updateInit clears
   * it.
   */
  public static boolean loadingRepaint;
  /**
   * What the loading screen loads and where afterInit goes next, passed to loadScreen.
   */
  private static byte loadMode;
  private Image[] logoImages;
  /**
   * Logo being shown and the frames it has been on screen.
   */
  private byte logoIndex;
  private byte logoFrame;
  /**
   * Index into playerUnits of the unit the magic cursor is on.
   */
  private byte magicTargetIndex;
  public MapManager map;
  /**
   * Rounds left in timed chapters: 10 in chapter 5, 5 in chapter 10, 0 elsewhere.
   */
  private byte remainTurns;
  /**
   * Page shown on screen 8: 1 help, 2 settings, 3 about.
   */
  private byte menuType;
  /**
   * Greyed entries of attackMenu, same indices; the skill and magic entries follow the selected
   * unit.
   */
  public boolean[] menuDisabled;
  private byte menuIndex;
  public String[] attackMenu;
  public byte attackCursor;
  private byte selectIndex;
  /**
   * Music file number per chapter, used as /res/<n>.mid.
   */
  private static final byte[] musicIds = { 1, 2, 3, 4, 3, 1, 3, 2, 5, 7, 6, 2 };
  public Image rectImage;
  /**
   * Map file number per chapter, used as /res/<n>.mpd; several chapters share one map.
   */
  private static final byte[] mapFileIds = { 0, 0, 0, 1, 2, 2, 2, 1, 1, 1, 1, 1 };
  private Licence licence;
  /**
   * The title prompt toggles blinkHidden whenever blinkTimer reaches 8 frames.
   */
  private boolean blinkHidden;
  private byte blinkTimer;
  static Image numberImage;
  /**
   * Bobbing offset for the arrow sprites, cycling 0 to 4.
   */
  private byte arrowOffset;
  /**
   * Follow-up scene number that loadNextScene loads after a chapter ends.
   */
  private byte sceneIndex;
  /**
   * Chapters whose entry is 1 skip the follow-up scene after a win and go straight to nextChapter.
   */
  private static final byte[] skipScene = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Cells a unit will walk, from pickPath; planAction and its helpers leave the chosen route here.
   */
  public Vector pathNodes;
  /**
   * Same diamond as reachable but built two cells wider (width size+2), so findCellsInRange can
   * step one cell past the reach grid's edge.
   */
  public byte[][] cellData;
  private byte cursorFrame;
  /**
   * Position of the selected unit when it was selected, restored by undoMove when the player backs
   * out.
   */
  public int savedPosX;
  public int savedPosY;
  public byte savedCol;
  public byte savedRow;
  public byte savedDir;
  private boolean keyDown;
  public byte cursorMode;
  /**
   * First target found by findTargetInMoveMaps.
   */
  public Hero nearestTarget;
  /**
   * Unit the current AI move aims at or has just hit; planAction sets it for every target it
   * tries.
   */
  private Hero aiTarget;
  /**
   * Ids of the units changed by the last multi-unit command; runCommand clears their flags when
   * its timer runs out.
   */
  byte[] pendingIds;
  /**
   * Turn steps taken in the current round, used as index into playerUnits or enemyUnits depending
   * on whose round it is.
   */
  private byte heroTurn;
  /**
   * Unit receiving the magic chosen in phase 31.
   */
  private Hero magicTarget;
  /**
   * One-frame slide of the title menu after a cursor move: paintMainMenu draws the items shifted
   * by menuScrollOffset and clears the flag.
   */
  private boolean menuScrolling;
  private byte menuScrollOffset;
  private boolean running;
  /**
   * Text of the running -106 command.
   */
  private String commandText;
  public String tipText;
  public static int screenHeight;
  public static int screenWidth;
  private boolean retryPath;
  /**
   * x remembered by drawCenteredString for lines ending in "-".
   */
  private static short alignX;
  /**
   * Milliseconds the run loop sleeps between frames.
   */
  private byte sleepMs;
  /**
   * Result of the last licence check; 0 is shown as success on screen 17.
   */
  private byte paymentState;
  MusicPlayer music;
  private MusicPlayer endingMusic;
  MusicPlayer sound;
  /**
   * Camera pan position and target, in the pixel coordinates of the staggered map.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Per chapter, 0 means the chapter opens with its a<chapter>0.bin scene; any other value loads
   * the .rdd record and skips the opening script.
   */
  private static final byte[] noIntroScript = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private int cameraTargetX;
  private int cameraTargetY;
  /**
   * Frame counter for the AI waiting phases and for magic application.
   */
  private byte timer;
  /**
   * One flag per tutorial hint index 0 to 4, so each hint is shown once.
   */
  private boolean[] tipShown;
  /**
   * Slide offset for the objective panel and victory banner: starting at 20 and dropping by 9 per
   * frame, they are drawn at 20, 11, 2 and -7 before it settles at 0.
   */
  private int offsetY;
  /**
   * Chooses which chapter 0 hint phase 6 shows when targets are in range.
   */
  public boolean hasHiddenItems;
  /**
   * Keeps phase 10 from showing a fallen unit's last words more than once.
   */
  private boolean cmdSent;
  /**
   * True once the level-up tip has been shown for the current level-up.
   */
  private boolean levelUpTipShown;
  /**
   * Top of the intro clip window.
   */
  private int introTop = 20;
  /**
   * Re-entry guard for advanceCommand.
   */
  private boolean commandBusy;
  /**
   * Pixels the credits have scrolled up.
   */
  private int creditsY;
  /**
   * Units that died in the current exchange; phase 20 removes them and awards their experience.
   */
  private Vector deadHeroes;
  /**
   * Targets of the selected unit; phase 0 previews damage on them and attacks hit them.
   */
  public Vector enemies;
  private byte introLineChars;
  private byte lineChars;
  private byte storyIndex;
  /**
   * Typewriter state for the intro story: text, next character index and length, characters per
   * row and pen position; setText resets it and typeNextChar advances it.
   */
  private short textPos;
  private short textLen;
  private short textBaseX;
  private short textBaseY;
  private int lineStartX;
  private String textInfo;
  private int textX;
  private int textY;
  private String[] storyLines;

  /**
   * Fixes the screen at 176 by 208 and sets up a single logo shown for 110 frames; all other
   * resources are loaded later through loadScreen.
   */
  public GameMainCanvas() throws Exception
  {
    this.introHeight = 100;
    this.introBottomCleared = false;
    this.textDelay = 0;
    this.introSkipped = false;
    this.textBaseX = 15;
    this.textBaseY = 130;
    this.introLineChars = 11;
    this.arrowOffset = 0;
    this.scriptLines = null;
    this.charsPerLine = 26;
    this.speakerId = 0;
    this.running = true;
    this.sleepMs = 60;
    this.tipShown = new boolean[] { false, false, false, false, false };
    this.attackMenu = new String[] { "攻   击", "落日拳", "魔   法", "任   务", "全   停", "结   束" };
    this.menuDisabled = new boolean[] { false, false, false, false, false, false };
    this.licence = new Licence();
    this.logoIndex = 0;
    this.logoFrame = 0;
    screenWidth = 176;
    screenHeight = 208;
    try {
      this.logoImages = new Image[] { Image.createImage("/res/logo2.png") };
      this.logoDelays = new int[] { 110 };
      screenId = 0;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Switches to battle drawing and shows the selected unit in the status panel; cutscene commands
   * call it after changing selectedHero.
   */
  private void showSelectedHero()
  {
    gameMode = 4;
    this.infoHero = this.selectedHero;
  }

  /**
   * Starts the player round from the first unmoved unit: resets the step counter and the view,
   * clears moved flags, then lets nextTurnStep choose the unit.
   */
  private void startPlayerRound()
  {
    this.heroTurn = 0;
    this.map.setView(0, 0, screenWidth, screenHeight);
    this.infoHero = null;
    clearMoved();
    nextTurnStep();
  }

  /**
   * Sets the unit's path to the cells it can hit straight ahead; getMoveCells also marks them in
   * attackMarks.
   */
  private void updateFrontCells(Hero hero)
  {
    hero.setPath(getMoveCells((byte)hero.col, (byte)hero.row, hero.direction, hero.moveType));
  }

  /**
   * Starts the banner; paintBanner then draws it at offsets 10, 6, 2 and -2 with heights 10, 18,
   * 26 and 34, writes the text from the fourth frame on, and stops after nine frames.
   */
  private void showBanner(String text)
  {
    this.bannerActive = true;
    this.bannerTimer = 0;
    this.bannerText = text;
    this.bannerOffset = 10;
  }

  /**
   * fadeScreen reads the alpha from the top byte: a fade in starts fully transparent and darkens,
   * any other fade starts at alpha 0xEE and clears; the colour's own bits are ORed in below.
   */
  private void setFade(boolean fadingIn, int color)
  {
    fadeIn = fadingIn;
    fadeColor = fadingIn ? 0 | color : 0xee000000 | color;
    fadeDone = false;
  }

  /**
   * Normal attack: damage lands on every target at once before the attacker animates; phase 8 then
   * waits for the animations.
   */
  private void startAttack(Vector targets)
  {
    applyHeroEffect(targets, false);
    this.phase = 8;
    this.selectedHero.startAttack();
  }

  /**
   * Handles the attack and skill menu entries. Mana is spent before the effect; type 4 skills hit
   * each adjacent enemy in turn through phase 30, others play the faded skill in phase 8 with
   * spellActive set.
   */
  private void performAction(boolean useSkill)
  {
    // An empty target list only shows a banner and leaves the menu open.
    if (this.enemies.size() <= 0) {
      showBanner("没有攻击对象!");
      return;
    }
    if (useSkill) {
      if (!this.selectedHero.skillLevelReached) {
        showBanner("等级不够!");
        return;
      }
      if (this.selectedHero.mp < Hero.skillMpCost[this.selectedHero.type]) {
        showBanner("您的魔法值不够!");
        return;
      }
      this.spellActive = true;
      this.spellPending = true;
      setFade(true, 0);
      this.selectedHero.mp -= Hero.skillMpCost[this.selectedHero.type];
      if (this.selectedHero.type == 4) {
        collectAdjacentTargets(this.selectedHero);
        this.phase = 30;
        this.attackIndex = 0;
        return;
      }
      this.phase = 8;
      return;
    }
    startAttack(this.enemies);
  }

  /**
   * Looks for a target standing on one of the unit's attack cells, checking directions 0 to 3 and
   * within each the targets in list order; the first match is left in nearestTarget.
   */
  private boolean findTargetInMoveMaps(Hero hero, Vector targets)
  {
    computeMoveMaps(hero);
    for (int i = 0; i < 4; i++) {
      for (int n = 0; n < targets.size(); n++) {
        Hero target = (Hero)targets.elementAt(n);
        if (indexOfCell(this.moveMaps[i], (byte)target.col, (byte)target.row) >= 0) {
          this.nearestTarget = target;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Puts the selected unit back where it stood when selected and gives it its base state, so a
   * move can be cancelled.
   */
  private void undoMove()
  {
    this.selectedHero.setState(this.selectedHero.baseState);
    this.selectedHero.col = this.savedCol;
    this.selectedHero.row = this.savedRow;
    this.selectedHero.posX = this.savedPosX;
    this.selectedHero.posY = this.savedPosY;
    this.selectedHero.refreshSprite(this.selectedHero.id);
    this.selectedHero.setFocus(false);
    this.selectedHero.setDirection(this.savedDir);
    this.infoHero = this.selectedHero;
  }

  /**
   * Clears every attack mark and rebuilds the four directional attack lists; getMoveCells marks
   * the cells it returns, so the map ends up showing all four directions.
   */
  private void computeMoveMaps(Hero hero)
  {
    byte col = (byte)hero.col;
    byte row = (byte)hero.row;
    byte moveType = hero.moveType;
    for (int i = 0; i < this.map.cols; i++) {
      for (int j = 0; j < this.map.rows; j++) {
        this.map.attackMarks[i][j] = 0;
      }
    }
    this.moveMaps = new byte[4][][];
    this.moveMaps[0] = getMoveCells(col, row, (byte)0, moveType);
    this.moveMaps[1] = getMoveCells(col, row, (byte)1, moveType);
    this.moveMaps[2] = getMoveCells(col, row, (byte)2, moveType);
    this.moveMaps[3] = getMoveCells(col, row, (byte)3, moveType);
  }

  private void computeReach(Hero hero, byte size)
  {
    buildReachable(hero, size);
  }

  /**
   * Fills reachable and cellData for the unit and marks unblocked reachable cells in moveMarks;
   * the unit's own cell is marked regardless of isBlocked. Also moves the cursor onto the unit.
   */
  private void buildReachable(Hero hero, byte size)
  {
    this.reachable = null;
    this.reachable = new byte[size * size][];
    for (int i = 0; i < this.map.cols; i++) {
      for (int j = 0; j < this.map.rows; j++) {
        this.map.moveMarks[i][j] = 0;
      }
    }
    setCursorTo(hero);
    this.reachable = null;
    this.reachable = buildPathMap(hero, size);
    int count = size * size;
    for (int i = 0; i < count; i++) {
      byte[] cell;
      if ((cell = this.reachable[i]) != null && !this.map.isBlocked(cell[0], cell[1], true, false)) {
        this.map.moveMarks[cell[0]][cell[1]] = 1;
      }
    }
    if (this.map.moveMarks[hero.col][hero.row] != 1) {
      this.map.moveMarks[hero.col][hero.row] = 1;
    }
    // cellData has a one-cell border on each side; findCellsInRange adds 1 to reach-grid
    // coordinates to index it.
    this.cellData = null;
    this.cellData = buildPathMap(hero, (byte)(size + 2));
  }

  /**
   * True when some reachable cell can be walked to, leaving that route in pathNodes. The scan
   * order depends on the direction to each target so cells on its side are tried first; half the
   * grid plus one cell is tried per target.
   */
  private boolean canReachAny(Hero hero, Vector targets)
  {
    for (int i = 0; i < targets.size(); i++) {
      Hero target = (Hero)targets.elementAt(i);
      byte dir = MapManager.directionTo((byte)hero.col, (byte)hero.row, (byte)target.col, (byte)target.row);
      // With size 5 there are 25 entries, so 13 are tried.
      int half = this.reachable.length / 2 + 1;
      switch (dir) {
      // Direction 0: entries from the start of the grid, the top rows first.
      case 0:
        for (int j = 0; j < half; j++) {
          if (canAttackFrom(this.reachable[j], hero)) {
            return true;
          }
        }
        break;
      // Direction 1: entries from the end of the grid backward.
      case 1:
        for (int j = this.reachable.length - 1; j > half; j--) {
          if (canAttackFrom(this.reachable[j], hero)) {
            return true;
          }
        }
        break;
      // Columns from the left, each from the bottom row upward: for size 5 the indices are 20, 15,
      // 10, 5, then 21, 16, 11, 6 and so on.
      case 2:
        {
          byte size = hero.moveRange;
          int column = 0;
          int index = size * (size - 1) + 0;
          for (int n = 0; n < half; n++) {
            if (canAttackFrom(this.reachable[index], hero)) {
              return true;
            }
            if ((index -= size) < size) {
              column++;
              index = size * (size - 1) + column;
            }
          }
          break;
        }
      // The same walk starting from the right-hand column: 24, 19, 14, 9, then 23, 18 and so on
      // for size 5.
      case 3:
        {
          byte size = hero.moveRange;
          int column = 0;
          int index = size * size - 1 - 0;
          for (int n = 0; n < half; n++) {
            if (canAttackFrom(this.reachable[index], hero)) {
              return true;
            }
            if ((index -= size) < size) {
              column++;
              index = size * size - 1 - column;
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
   * Rates how the unit can engage the target: 1 if it already stands on a neighbour of the target,
   * 2 if tryAttackTarget found a route to a free neighbour, -1 if the target is outside reachable
   * or no neighbour works. Neighbours are tried behind the target first, then its two sides, then
   * its front.
   */
  private byte getAttackType(Hero hero, Hero target)
  {
    if (indexOfCell(this.reachable, (byte)target.col, (byte)target.row) > -1) {
      byte back = MapManager.oppositeDirection(target.direction);
      byte[] cell;
      if ((cell = this.map.neighbor(target.col, target.row, back, true)) != null && cell[0] == hero.col && cell[1] == hero.row) {
        return 1;
      }
      if (cell != null && !this.map.isBlocked(cell[0], cell[1], true, false) && tryAttackTarget(cell, hero, target)) {
        return 2;
      }
      byte side1 = getOffsets(target.direction)[0];
      byte[] cell1;
      if ((cell1 = this.map.neighbor(target.col, target.row, side1, true)) != null && cell1[0] == hero.col && cell1[1] == hero.row) {
        return 1;
      }
      if (cell1 != null && !this.map.isBlocked(cell1[0], cell1[1], true, false) && tryAttackTarget(cell1, hero, target)) {
        return 2;
      }
      byte side2 = getOffsets(target.direction)[1];
      byte[] cell2;
      if ((cell2 = this.map.neighbor(target.col, target.row, side2, true)) != null && cell2[0] == hero.col && cell2[1] == hero.row) {
        return 1;
      }
      if (cell2 != null && !this.map.isBlocked(cell2[0], cell2[1], true, false) && tryAttackTarget(cell2, hero, target)) {
        return 2;
      }
      byte front = target.direction;
      byte[] cell3;
      if ((cell3 = this.map.neighbor(target.col, target.row, front, true)) != null && cell3[0] == hero.col && cell3[1] == hero.row) {
        return 1;
      }
      if (cell3 != null && !this.map.isBlocked(cell3[0], cell3[1], true, false) && tryAttackTarget(cell3, hero, target)) {
        return 2;
      }
    }
    return -1;
  }

  /**
   * A cell is usable when it is unblocked, lies in reachable and pickPath can build a route to it;
   * the route is left in pathNodes.
   */
  private boolean canAttackFrom(byte[] cell, Hero hero)
  {
    if (cell != null) {
      if (this.map.isBlocked(cell[0], cell[1], true, false)) {
        return false;
      }
      int index;
      if ((index = indexOfCell(this.reachable, cell[0], cell[1])) > -1) {
        this.pathNodes = pickPath(index, hero.moveRange);
        if (this.pathNodes != null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Acts on FIRE in cursor mode; empty cells hold -128 in occupants. An own, player-controlled
   * unit that has not moved becomes the selection, enters phase 6 and has its position saved for
   * undo, while a moved one is ignored. An enemy only has its range shown in phase 33.
   */
  private void confirmMove()
  {
    byte occupant;
    if ((occupant = this.map.occupants[this.cursorY * this.map.cols + this.cursorX]) != -128) {
      // heroesById is keyed by the unit id written as a decimal string.
      Hero target = (Hero)MapManager.heroesById.get(new StringBuffer().append("").append(occupant).toString());
      if (this.map.playerUnits.contains(target) && !target.aiControlled) {
        if (!target.moved) {
          this.selectedHero.focused = false;
          this.selectedHero = target;
          this.selectedHero.setFocus(false);
          selectHero(this.selectedHero, (byte)6);
          updateFrontCells(this.selectedHero);
          this.savedCol = (byte)this.selectedHero.col;
          this.savedRow = (byte)this.selectedHero.row;
          this.savedDir = this.selectedHero.direction;
          this.savedPosX = this.selectedHero.posX;
          this.savedPosY = this.selectedHero.posY;
        }
        return;
      }
      if (this.map.enemyUnits.contains(target)) {
        selectHero(target, (byte)33);
      }
    }
  }

  /**
   * Sets every target's stance; with clear the list is emptied afterwards.
   */
  public final void setEnemyStance(byte stance, boolean clear)
  {
    for (int i = 0; i < this.enemies.size(); i++) {
      Hero hero = (Hero)this.enemies.elementAt(i);
      hero.stance = stance;
    }
    if (clear) {
      this.enemies.removeAllElements();
    }
  }

  private void clearMoved()
  {
    for (int i = 0; i < this.map.playerUnits.size(); i++) {
      Hero hero = (Hero)this.map.playerUnits.elementAt(i);
      hero.moved = false;
    }
  }

  /**
   * Opens the exit confirmation; from battle, confirming returns to the title, otherwise it ends
   * the MIDlet.
   */
  private void setExit(boolean inBattle)
  {
    this.inBattle = inBattle;
    screenId = 7;
  }

  /**
   * Linear search for a cell by column and row, returning its index or -1. The first element is
   * read before the length test, so a non-null array must hold at least one element.
   */
  private static int indexOfCell(byte[][] cells, byte col, byte row)
  {
    if (cells == null) {
      return -1;
    }
    int index = 0;
    int length = cells.length;
    do {
      byte[] cell;
      if ((cell = cells[index]) != null && cell[0] == col && cell[1] == row) {
        return index;
      }
    } while (++index < length);
    return -1;
  }

  // Alternative key layout: rotates the diagonal directions
  private int mapKey(int key)
  {
    // Key values here are MIDP game actions. FIRE passes through unchanged.
    int mapped = key;
    // Scheme 2 turns each arrow a quarter turn clockwise: up acts as right, right as down, down as
    // left and left as up.
    if (!numpadDirection) {
      switch (key) {
      case UP:
        mapped = RIGHT;
        break;
      case LEFT:
        mapped = UP;
        break;
      case RIGHT:
        mapped = DOWN;
        break;
      case DOWN:
        mapped = LEFT;
        break;
      default:
        break;
      }
    }
    return mapped;
  }

  /**
   * Score of a candidate step toward the target, lower is better: the Manhattan distance, plus one
   * when the start already shares a row or column with the target and the step moves away along
   * that line. Example: start (2,2), target (2,0): step (2,3) scores 3+1=4 and step (1,2) scores
   * 3, so the sideways step wins the tie the distance alone would give.
   */
  private static int hitScore(byte fromCol, byte fromRow, byte toCol, byte toRow, byte startCol, byte startRow)
  {
    int score = Math.abs(toCol - fromCol) + Math.abs(toRow - fromRow);
    if (startCol == toCol) {
      if (startRow > toRow && fromRow > startRow) {
        score++;
      } else if (startRow < toRow && fromRow < startRow) {
        score++;
      }
    } else if (startRow == toRow) {
      if (startCol > toCol && fromCol > startCol) {
        score++;
      } else if (startCol < toCol && fromCol < startCol) {
        score++;
      }
    }
    return score;
  }

  /**
   * Replaces the contents of enemies with the units on the four neighbouring cells whose side is
   * not 0 and whose state is not 9.
   */
  private void collectAdjacentTargets(Hero hero)
  {
    this.enemies.removeAllElements();
    for (int i = 0; i < 4; i++) {
      byte[] cell;
      byte occupant;
      Hero target;
      if ((cell = this.map.neighbor((byte)hero.col, (byte)hero.row, (byte)i, true)) != null
          && (occupant = this.map.occupants[cell[1] * this.map.cols + cell[0]]) != -128
          && (target = (Hero)MapManager.heroesById.get(new StringBuffer().append(occupant).append("").toString())).side != 0 && target.state != 9) {
        this.enemies.addElement(target);
      }
    }
  }

  /**
   * Shows the next chunk of the current dialog line. A line of the form id:text first makes that
   * unit the speaker and focus. Text longer than charsPerLine is cut: the first chunk goes to
   * currentLine and the rest stays in scriptLines with lineComplete false, so a 30-character line
   * shows 26 characters, then the remaining 4.
   */
  private void readScriptLine()
  {
    try {
      if (this.scriptLines[this.lineIndex].indexOf(":") != -1) {
        this.speakerPending = true;
      } else {
        this.speakerPending = false;
      }
      if (this.speakerPending) {
        this.speakerPending = false;
        String line;
        byte id = Byte.parseByte((line = this.scriptLines[this.lineIndex]).substring(0, line.indexOf(":")));
        if (this.selectedHero != null) {
          this.selectedHero.focused = false;
        }
        this.selectedHero = (Hero)MapManager.heroesById.get(new StringBuffer().append("").append(id).toString());
        this.speakerId = this.selectedHero.type;
        this.selectedHero.setFocus(false);
        this.scriptLines[this.lineIndex] = this.scriptLines[this.lineIndex].substring(this.scriptLines[this.lineIndex].indexOf(":") + 1);
        String text;
        if ((text = this.scriptLines[this.lineIndex]).length() > this.charsPerLine) {
          this.lineComplete = false;
          this.currentLine = text.substring(0, this.charsPerLine);
          this.scriptLines[this.lineIndex] = this.scriptLines[this.lineIndex].substring(this.charsPerLine);
        } else {
          this.currentLine = text;
          this.lineComplete = true;
        }
      } else {
        String text;
        if ((text = this.scriptLines[this.lineIndex]).length() > this.charsPerLine) {
          this.lineComplete = false;
          this.currentLine = text.substring(0, this.charsPerLine);
          this.scriptLines[this.lineIndex] = this.scriptLines[this.lineIndex].substring(this.charsPerLine);
        } else {
          this.currentLine = text;
          this.lineComplete = true;
        }
      }
    } catch (Exception ex) {
      // A line that fails to parse is printed; currentLine keeps whatever was set before the
      // failure.
      System.out.println(this.scriptLines[this.lineIndex]);
      ex.printStackTrace();
    }
  }

  /**
   * Runs one frame of the battle step chosen by phase, painting menus and panels and moving on.
   * Player steps: 28 cursor, 6 moving, 33 enemy range, 0 action menu, 8 attack or skill, 30 spin
   * skill, 31 and 32 magic, 29 state effect, 27 objective panel. AI steps: 9, 12, 10, 13 and 24
   * for enemies, 21, 23 and 26 for AI-controlled allies; 19 and 20 resolve deaths.
   */
  private void runPhase(Graphics g, Hero hero) throws Exception
  {
    switch (this.phase) {
    case 0:
      {
        // The skill and magic labels depend on the unit type; the disabled flags are updated after
        // painting, so a change shows from the next frame.
        this.attackMenu[1] = Hero.skillNames[this.selectedHero.type];
        this.attackMenu[2] = Hero.magicNames[this.selectedHero.type];
        paintActionMenu(g, this.attackCursor, this.attackMenu, this.menuDisabled);
        this.menuDisabled[1] = !this.selectedHero.skillAvailable;
        this.menuDisabled[2] = !this.selectedHero.magicAvailable;
        int width = screenWidth - 15;
        String desc = "";
        String note = "";
        switch (this.attackCursor) {
        case 0:
          desc = "对正面的敌人发起攻击。";
          this.map.markArea(this.map.attackMarks);
          break;
        case 1:
          desc = Hero.skillDescriptions[this.selectedHero.type];
          if (this.menuDisabled[1]) {
            // Levels are stored from zero, so the required level is shown one higher, as the
            // status panel does.
            note = new StringBuffer().append(Hero.skillLevels[this.selectedHero.type] + 1).append("级后获取！").toString();
          }
          this.map.markArea(this.map.attackMarks);
          break;
        case 2:
          desc = Hero.magicDescriptions[this.selectedHero.type];
          if (this.menuDisabled[2]) {
            note = new StringBuffer().append(Hero.magicLevels[this.selectedHero.type] + 1).append("级后获取！").toString();
          }
          break;
        case 3:
          desc = getChapterText();
          break;
        case 4:
          desc = "结束本回合我方所有角色的行动。";
          break;
        case 5:
          desc = "结束当前角色的行动。";
          break;
        default:
          break;
        }
        // The description box sits 10 pixels above the bottom edge and is 60 pixels tall.
        int y = screenHeight - 60 - 10;
        if (tipsOn) {
          paintFrame(g, 5, y, width, 60, new boolean[] { true, false, false, true }, true);
          paintSubtitle(g, desc, 13, y + 9, (byte)12, 16763904);
          drawOutlinedString(g, note, 13, y + 60 - 19, 16711680, 16777215);
        }
        this.infoHero = null;
        paintSoftKeysLR(g, null, "");
        return;
      }
    case 2:
      if (!this.selectedHero.walking) {
        this.selectedHero.setFocus(false);
      } else {
        this.map.showCursor = true;
      }
      this.infoHero = null;
      return;
    // Moving: shows the move area; tutorial hints appear only in chapter 0 because showHint
    // ignores other chapters.
    case 6:
      showMoveArea();
      this.cursorMode = 0;
      this.infoHero = null;
      paintSoftKeysLR(g, null, "");
      showHint("方向键移动角色，中间键，数字键5弹出操作菜单！", (byte)1);
      if (this.chapter == 0) {
        if (this.enemies.size() > 0) {
          if (this.hasHiddenItems) {
            showHint("有些物品中隐藏特殊的道具，击碎后可获取！", (byte)3);
          } else {
            showHint("敌人头上出现标志，表示可以攻击，中间键弹出菜单，选择攻击！", (byte)2);
          }
        }
        return;
      }
      break;
    // Player attack resolution. For a skill the screen darkens through fadeScreen first; once
    // dark, the first frame starts the skill, damage lands on each hit frame (doubled for type 2),
    // and when the animation and all hurt effects end, deaths or a level-up are handled or the
    // turn passes on.
    case 8:
      this.infoHero = null;
      if (this.spellActive) {
        this.map.fading = true;
        this.redrawMap = true;
        if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
          if (this.spellPending) {
            this.spellPending = false;
            this.selectedHero.startSkill();
          }
          if (this.selectedHero.hitFrame) {
            applyHeroEffect(this.enemies, this.selectedHero.type == 2);
          }
          this.redrawMap = true;
          this.map.paint(g, directGraphics);
          if (!this.selectedHero.attacking && allHeroesDone(this.enemies)) {
            if (!collectDeadHeroes(this.enemies) && !tryLevelUp(this.selectedHero)) {
              nextTurnStep();
            }
            this.spellActive = false;
            this.map.fading = false;
            this.redrawMap = false;
          }
        } else {
          this.map.paint(g, directGraphics);
          this.map.fading = false;
        }
      } else if (!this.selectedHero.attacking && !this.attackTarget.hurt) {
        if (this.selectedHero.aiControlled && this.attackTarget.hp <= 0) {
          this.waitCounter = 0;
          this.attackTarget.startDeath();
          if (this.deadHeroes == null) {
            this.deadHeroes = new Vector();
          }
          this.deadHeroes.removeAllElements();
          this.deadHeroes.addElement(this.attackTarget);
          this.phase = 20;
        } else if (!collectDeadHeroes(this.enemies) && !tryLevelUp(this.selectedHero)) {
          nextTurnStep();
        }
      }
      // Cleared on every frame of this phase, so the doubling from an attack buff ends once an
      // attack has reached this phase.
      this.selectedHero.attackUp = false;
      return;
    // Enemy planning against the player units; planAction's result codes decide between attacking,
    // walking and waiting.
    case 9:
      switch (planAction(this.enemyHero, this.map.playerUnits)) {
      case -1:
        this.aiTarget = null;
        this.phase = 13;
        this.timer = 0;
        break;
      case 1:
        startHeroAction(this.enemyHero, this.aiTarget);
        break;
      case 2:
      case 3:
        this.enemyHero.setFocus(false);
        this.enemyHero.setPath(this.pathNodes);
        this.phase = 12;
        break;
      default:
        break;
      }
      return;
    case 10:
      // aiTarget holds the unit that was hit; startHeroAction stores the target in it.
      if (!this.enemyHero.attacking && !this.aiTarget.hurt) {
        // A player-controlled victim first says its death line through the dialog; gameMode
        // returns to 4 afterwards and this phase runs again, now killing the unit because cmdSent
        // is set.
        if (this.aiTarget.hp <= 0) {
          if (!this.aiTarget.aiControlled && !this.cmdSent) {
            this.cmdSent = true;
            showScriptLines(new String[] { new StringBuffer().append(this.aiTarget.id).append(":").append(Hero.deathLines[this.aiTarget.type]).toString() });
            return;
          }
          killHero(this.aiTarget);
        } else if (this.enemyHero.waiting) {
          this.enemyHero.waiting = false;
          this.phase = 13;
          this.timer = 0;
          this.enemyHero = this.aiTarget;
        } else {
          nextEnemyTurn();
        }
        return;
      }
      break;
    case 12:
      // reachedTarget was set by planAction when a cell next to aiTarget was found. Otherwise the
      // unit still gets a chance to hit anything within its attack cells from where it stopped.
      if (!this.enemyHero.walking && this.reachedTarget) {
        startHeroAction(this.enemyHero, this.aiTarget);
        return;
      }
      if (!this.enemyHero.walking) {
        if (findTargetInMoveMaps(this.enemyHero, this.map.playerUnits)) {
          startHeroAction(this.enemyHero, this.nearestTarget);
        } else {
          nextEnemyTurn();
        }
        return;
      }
      break;
    // Enemy wait: 20 frames with the waiting flag shown, then the next enemy.
    case 13:
    case 24:
      this.enemyHero.waiting = true;
      this.timer++;
      if (this.timer >= 20) {
        this.enemyHero.waiting = false;
        nextEnemyTurn();
        return;
      }
      break;
    // Player unit death: after 18 frames and the death animation, the unit is removed and the
    // enemies continue, unless it was the last player unit or of type 5, which fails the mission.
    case 19:
      if (this.waitCounter >= 18) {
        if (this.aiTarget.deathDone) {
          if (this.map.playerUnits.size() > 1 && this.aiTarget.type != 5) {
            this.aiTarget.setRemoved(true);
            nextEnemyTurn();
          } else {
            failMission();
          }
        }
        return;
      }
      this.waitCounter++;
      return;
    // Enemy deaths: after 18 frames, resolveDeaths removes finished units; once a call removes
    // nobody, each dead unit's reward goes to the selected unit, then a level-up, a win or the
    // next turn step follows.
    case 20:
      if (this.waitCounter >= 18) {
        if (resolveDeaths()) {
          for (int i = 0; i < this.deadHeroes.size(); i++) {
            Hero dead = (Hero)this.deadHeroes.elementAt(i);
            this.selectedHero.gainExp(dead.expReward);
          }
          if (!tryLevelUp(this.selectedHero)) {
            if (isLevelOver()) {
              completeMission();
              return;
            }
            nextTurnStep();
          }
          return;
        }
        return;
      }
      this.waitCounter++;
      return;
    // AI-controlled ally planning against enemy units: attack at once, walk then attack, walk
    // only, or wait 15 frames in phase 26.
    case 21:
      switch (planAction(this.selectedHero, this.map.enemyUnits)) {
      case -1:
        this.phase = 26;
        this.timer = 0;
        break;
      case 1:
        this.attackTarget = this.aiTarget;
        attackTargetHero();
        break;
      case 2:
      case 3:
        this.selectedHero.setFocus(false);
        this.selectedHero.setPath(this.pathNodes);
        this.phase = 23;
        break;
      default:
        break;
      }
      return;
    // After the ally walked: it attacks if it reached a cell next to aiTarget, otherwise its step
    // ends.
    case 23:
      if (!this.selectedHero.walking && this.reachedTarget) {
        this.attackTarget = this.aiTarget;
        attackTargetHero();
        return;
      }
      if (!this.selectedHero.walking) {
        nextTurnStep();
        return;
      }
      break;
    case 25:
      switch (planAction(this.enemyHero, this.map.enemyUnits)) {
      case -1:
      case 3:
        this.phase = 13;
        this.timer = 0;
        this.enemyHero.waiting = false;
        break;
      case 1:
        startHeroAction(this.enemyHero, this.aiTarget);
        break;
      case 2:
        this.enemyHero.setFocus(false);
        this.enemyHero.setPath(this.pathNodes);
        this.phase = 12;
        break;
      default:
        break;
      }
      return;
    // Pause of 15 frames for an ally that had nothing to do or is waiting.
    case 26:
      this.timer++;
      if (this.timer >= 15) {
        this.selectedHero.waiting = false;
        nextTurnStep();
        return;
      }
      break;
    // Mission objective panel sliding into place by offsetY; handleKey leaves it on FIRE or the
    // right soft key.
    case 27:
      {
        int width = screenWidth - 20;
        int y = (screenHeight - 70) / 2;
        int x = (screenWidth - width) / 2;
        paintFrame(g, x, y + this.offsetY, width, 70, new boolean[] { true, false, false, true }, true);
        paintSubtitle(g, getChapterText(), x + 15, y + 15 + this.offsetY, (byte)10, 16763904);
        g.drawImage(this.tipRoleImage, x - 5, y - 35 + (70 - this.tipRoleImage.getHeight()) / 2 - this.offsetY, 0);
        if (this.offsetY > 0) {
          this.offsetY -= 9;
        } else {
          this.offsetY = 0;
        }
        paintSoftKeysLR(g, null, "");
        break;
      }
    // Magic target selection draws the soft key icon and then shares the cursor handling of phase
    // 28.
    case 31:
      paintSoftKeysLR(g, null, "");
    case 28:
      this.map.showCursor = true;
      showHint("方向键选择角色，中间键，数字键5确认选择！", (byte)0);
      return;
    // Waits for the unit's effect timer; effect type 4 wins the mission.
    case 29:
      if (this.selectedHero.effectTimer <= 0) {
        if (this.selectedHero.effectType == 4) {
          completeMission();
        } else if (!tryLevelUp(this.selectedHero)) {
          nextTurnStep();
        }
        return;
      }
      break;
    // Spin skill: the targets from collectAdjacentTargets are hit one at a time. Each time the
    // animation ends with targets left, spellPending is set so the next frame turns to the next
    // target and starts the skill again; after the last, deaths or a level-up are handled as in
    // phase 8.
    case 30:
      this.infoHero = null;
      this.map.fading = true;
      this.redrawMap = true;
      if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
        if (this.spellPending) {
          this.attackTarget = (Hero)this.enemies.elementAt(this.attackIndex);
          this.spellPending = false;
          this.selectedHero.setDirection(MapManager.directionTo((byte)this.selectedHero.col, (byte)this.selectedHero.row, (byte)this.attackTarget.col, (byte)this.attackTarget.row));
          this.selectedHero.startSkill();
        }
        if (this.selectedHero.hitFrame) {
          this.attackTarget.takeDamage((byte)computeDamage(this.selectedHero, this.attackTarget));
          this.attackIndex++;
        }
        this.redrawMap = true;
        this.map.paint(g, directGraphics);
        if (!this.selectedHero.attacking) {
          if (this.attackIndex >= this.enemies.size()) {
            if (allHeroesDone(this.enemies)) {
              if (!collectDeadHeroes(this.enemies) && !tryLevelUp(this.selectedHero)) {
                nextTurnStep();
              }
              this.spellActive = false;
              this.map.fading = false;
              this.redrawMap = false;
            }
          } else {
            this.spellPending = true;
          }
        }
        return;
      }
      this.map.paint(g, directGraphics);
      this.map.fading = false;
      return;
    // Magic lands once the letterbox has shown for 21 frames, since the counter is compared before
    // it is incremented. Type 1 heals a third of max HP, capped at max; types 2 and 3 give attack
    // or defense doubling, each replacing the other.
    case 32:
      paintLetterbox(g, 40);
      if (this.timer++ >= 20) {
        switch (this.selectedHero.magicType) {
        case 1:
          this.magicTarget.hp += this.magicTarget.maxHp / 3;
          this.magicTarget.hp = this.magicTarget.hp > this.magicTarget.maxHp ? this.magicTarget.maxHp : this.magicTarget.hp;
          break;
        case 2:
          this.magicTarget.defenseUp = false;
          this.magicTarget.attackUp = true;
          break;
        case 3:
          this.magicTarget.attackUp = false;
          this.magicTarget.defenseUp = true;
          break;
        default:
          break;
        }
        this.magicTarget.state = 0;
        nextTurnStep();
        return;
      }
      break;
    // Shows the enemy's move area while its key is held; keyReleased returns to phase 28.
    case 33:
      showMoveArea();
      this.cursorMode = 0;
      return;
    default:
      break;
    }
  }

  private void paintBanner(Graphics g)
  {
    if (this.bannerActive) {
      int width = screenWidth - 40;
      paintFrame(g, 0, 2 + this.bannerOffset, width, 30 - this.bannerOffset * 2, new boolean[] { false, false, false, false }, true);
      if (this.bannerTimer >= 8) {
        this.bannerActive = false;
      }
      this.bannerTimer++;
      if (this.bannerOffset > 0) {
        this.bannerOffset -= 4;
        return;
      }
      drawShadowString(g, this.bannerText, 8, 9, 16777215, true);
      this.bannerOffset = 0;
    }
  }

  /**
   * Draws one step of the current fade over the area and returns true once it has finished; the
   * alpha is the top byte, isolated with ~0xffffff. It moves by 0x22 per call: a fade in draws at
   * 0x00 up to 0xCC and on the eighth call fills the area with colour 0; a fade out draws at 0xEE
   * down to 0x44 and reports completion on the seventh call without drawing. Later calls keep
   * returning true.
   */
  private static boolean fadeScreen(Graphics g, int x, int y, int width, int height)
  {
    if (directGraphics == null) {
      directGraphics = DirectUtils.getDirectGraphics(g);
    }
    if (fadeIn) {
      if ((fadeColor & ~0xffffff) == -301989888) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        fadeDone = true;
        return true;
      }
      directGraphics.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, fadeColor);
      fadeColor += 570425344;
    } else {
      if ((fadeColor & ~0xffffff) == 570425344) {
        fadeDone = true;
        return true;
      }
      directGraphics.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, fadeColor);
      fadeColor -= 570425344;
    }
    return false;
  }

  /**
   * Runs one frame of the cutscene command in commandId and calls advanceCommand when it is
   * finished. Cases that leave with break commands decide for themselves; those ending with a
   * plain break reach the shared countdown below, which advances once commandTimer has run out.
   */
  private void runCommand(Graphics g) throws Exception
  {
    paintLetterbox(g, 15);
    commands: {
      switch (this.commandId) {
      case -110:
      case -98:
      case -97:
      case -96:
        // For these commands the counter drops twice per frame, here and in the shared countdown,
        // so the 20 set by advanceCommand runs out on the 11th frame; that frame undoes the units'
        // flags and starts the next command.
        if (this.commandTimer-- <= 0) {
          for (int i = 0; i < this.pendingIds.length; i++) {
            Hero hero;
            (hero = this.map.heroAt(this.pendingIds[i])).hiddenFlag = false;
            hero.waiting = false;
            hero.showFlag = false;
            hero.resetSprite();
            hero.updateSprite();
          }
        }
        break;
      case -109:
        this.infoHero = null;
        if (!this.map.blocked) {
          advanceCommand();
        }
        break commands;
      // Waits until the unit is no longer busy after being placed.
      case -107:
        if (!this.selectedHero.busy) {
          advanceCommand();
        }
        break commands;
      case -106:
        paintCommandText(g, this.commandText);
        break commands;
      // Camera pan: shifts the map offset by the step each frame until both axes reach their
      // targets.
      case -105:
        if (this.cameraX != this.cameraTargetX) {
          this.map.offsetX += this.cameraStepX;
          this.cameraX -= this.cameraStepX;
        }
        if (this.cameraY != this.cameraTargetY) {
          this.map.offsetY += this.cameraStepY;
          this.cameraY -= this.cameraStepY;
        }
        if (this.cameraX == this.cameraTargetX && this.cameraY == this.cameraTargetY) {
          advanceCommand();
        }
        break commands;
      case -104:
        break;
      // Advances as soon as the unit reports busy.
      case -103:
        if (this.selectedHero.busy) {
          advanceCommand();
        }
        break commands;
      // Fades inside the letterbox; the next command starts when the fade reports done.
      case -95:
      case -94:
        if (fadeScreen(g, 0, 15, screenWidth, screenHeight - 30)) {
          advanceCommand();
        }
        break commands;
      case -93:
      case 2:
        this.infoHero = null;
        if (!this.selectedHero.walking) {
          advanceCommand();
        }
        break commands;
      // Waits for the skill animation, with taller letterbox bars while it plays.
      case -4:
        if (!this.selectedHero.attacking) {
          advanceCommand();
        }
        paintLetterbox(g, 40);
        break commands;
      case 8:
        if (!this.selectedHero.attacking) {
          advanceCommand();
        }
        break commands;
      // Waits 15 frames and then for the selected unit's death animation, then removes it.
      case 16:
        if (this.waitCounter >= 15) {
          if (this.selectedHero.deathDone) {
            this.selectedHero.setRemoved(true);
            advanceCommand();
          }
          break commands;
        }
        this.waitCounter++;
        break commands;
      default:
        break commands;
      }
      if (this.commandTimer-- <= 0) {
        advanceCommand();
      }
    }
    // Counts every frame, including those of commands that do not use it.
    this.waitCounter++;
  }

  /**
   * Draws text with a one-pixel outline: the outline colour at the eight surrounding offsets, then
   * the main colour on top.
   */
  private static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outline)
  {
    g.setColor(outline);
    g.drawString(text, x - 1, y - 1, 0);
    g.drawString(text, x, y - 1, 0);
    g.drawString(text, x + 1, y - 1, 0);
    g.drawString(text, x - 1, y, 0);
    g.drawString(text, x + 1, y, 0);
    g.drawString(text, x - 1, y + 1, 0);
    g.drawString(text, x, y + 1, 0);
    g.drawString(text, x + 1, y + 1, 0);
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  private void showMoveArea()
  {
    this.map.markArea(this.map.moveMarks);
  }

  /**
   * Draws the cursor marker on the staggered map: rows are half a tile tall and odd rows shift
   * half a tile right; the marker is lifted by heightTable when the cell's height id is 0 or more.
   */
  public final void paintCursor(Graphics g)
  {
    int x = this.cursorX * this.map.tileWidth + this.map.offsetX;
    int y = this.cursorY * this.map.tileHeight / 2 + this.map.offsetY;
    if (this.cursorY % 2 != 0) {
      x += this.map.tileWidth / 2;
    }
    int baseY = y + this.map.tileHeight / 2;
    int centerX = x + this.map.tileWidth / 2;
    this.cursorMode = 0;
    switch (this.cursorMode) {
    case 0:
    case 3:
      {
        byte height = this.map.heightIds[this.cursorY * this.map.cols + this.cursorX];
        this.attackTip.setAnimation(1);
        this.attackTip.paint(g, centerX, height >= 0 ? baseY - this.map.heightTable[height] : baseY);
      }
    case 1:
    case 2:
      break;
    default:
      break;
    }
    this.cursorFrame++;
    if (this.cursorFrame >= 5) {
      this.cursorFrame = 0;
    }
  }

  /**
   * Draws screen 8: the help and about pages show nine lines from helpScroll, with arrows when
   * text lies above or below; the settings page lists three options with the current one in red.
   */
  private void paintMenuScreen(Graphics g) throws Exception
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    paintFrame(g, 5, 5, screenWidth - 10, screenHeight - 10, new boolean[] { false, true, true, false }, true);
    switch (this.menuType) {
    case 1:
    case 3:
      {
        int x = (screenWidth - 150) / 2;
        int y = (screenHeight - 170) / 2;
        String[] lines;
        if (this.menuType == 1) {
          lines = new String[] { "         游 戏 描 述", "",
              "      爱丝哥蒙国大将军修",
              "罗阴谋叛乱，用计挑唆幽",
              "冥城城主幻灭，天空城主",
              "光明，幻灭的妹妹情怡冲",
              "入幽冥地域，解救出幻灭，",
              "并挫败修罗的阴谋。", "",
              "         游 戏 规 则", "",
              "      玩家操纵我方角色，",
              "完成每个关卡特定任务，",
              "方可过关。", "", "         操 作 帮 助", "",
              "一.方向键和数字键盘2，",
              "    4，6，8，控制己方",
              "    的人物移动。选择对",
              "    应的特技。",
              "二.确定键（数字键5）确",
              "    认对应的功能。",
              "三.返回:右软键。",
              "四.＃键跳过动画。" };
        } else {
          lines = getAboutText();
        }
        // Kept for handleMenuScreenKey, which stops scrolling once the last line is in view.
        this.helpLines = (byte)lines.length;
        if (this.helpScroll > 0) {
          this.arrowSprite.paint(g, screenWidth / 2 - 9, y + 170 - 10 - 2, 1, 3);
        }
        if (this.helpScroll + 9 < this.helpLines) {
          this.arrowSprite.paint(g, screenWidth / 2 - 9, y + 170 - 2 - 2, 1, 2);
        }
        y += 7;
        for (int i = 0; i < 9; i++) {
          drawOutlinedString(g, lines[i + this.helpScroll], x + 9, y, 16777215, 6710886);
          y += 15;
        }
        paintSoftKeysLR(g, null, "");
        return;
      }
    case 2:
      {
        int y = 50;
        int x = (screenWidth - 110) / 2;
        for (int i = 0; i < 3; i++) {
          switch (i) {
          case 0:
            drawOutlinedString(g,
                new StringBuffer().append("音      效 | ")
                .append(MusicPlayer.muted ? "关" : "开").toString(), x + 10, y + 5,
                i == this.selectIndex ? 16711680 : 16777215, 6710886);
            break;
          case 1:
            drawOutlinedString(g,
                new StringBuffer().append("方向控制 | ")
                .append(numpadDirection ? "方案1" : "方案2").toString(), x + 10, y + 5,
                i == this.selectIndex ? 16711680 : 16777215, 6710886);
            break;
          case 2:
            drawOutlinedString(g,
                new StringBuffer().append("菜单说明 | ")
                .append(tipsOn ? "开" : "关").toString(), x + 10, y + 5,
                i == this.selectIndex ? 16711680 : 16777215, 6710886);
            break;
          default:
            break;
          }
          y += 20;
        }
        // For the control scheme option, a key chart shows which number keys move diagonally in
        // the chosen scheme.
        if (this.selectIndex == 1) {
          y += 10;
          drawOutlinedString(g, new StringBuffer().append("左上:").append(numpadDirection ? "2" : "4").toString(),
              x + 10, y + 4, 16777215, 6710886);
          drawOutlinedString(g, new StringBuffer().append("右上:").append(numpadDirection ? "6" : "2").toString(),
              x + 70, y + 4, 16777215, 6710886);
          drawOutlinedString(g, new StringBuffer().append("左下:").append(numpadDirection ? "4" : "8").toString(),
              x + 10, y + 17, 16777215, 6710886);
          drawOutlinedString(g, new StringBuffer().append("右下:").append(numpadDirection ? "8" : "6").toString(),
              x + 70, y + 17, 16777215, 6710886);
        }
        drawOutlinedString(g, "按确认键更改设置方案", x - 2, screenHeight - 40,
            16776960, 6710886);
        paintSoftKeysLR(g, "", "");
        break;
      }
    default:
      break;
    }
  }

  /**
   * Any non-empty left label shows a bobbing arrow at the bottom left; "skip" on the right shows a
   * bobbing arrow, any other non-empty right label a still one.
   */
  private void paintArrows(Graphics g, String left, String right)
  {
    int y = screenHeight - 12 - 5;
    if (left != null && !left.equals("")) {
      this.arrowSprite.paint(g, 5, y + this.arrowOffset, 1, 2);
    }
    if (right != null && right.equals("skip")) {
      this.arrowSprite.paint(g, screenWidth - 12 - 5, y + this.arrowOffset, 1, 2);
    } else if (right != null && !right.equals("")) {
      this.arrowSprite.paint(g, screenWidth - 12 - 5, y, 1, 1);
    }
    this.arrowOffset++;
    if (this.arrowOffset >= 5) {
      this.arrowOffset = 0;
    }
  }

  /**
   * Draws the speaker's portrait, name and current chunk; nothing is drawn while the map reports
   * itself blocked.
   */
  private void paintDialog(Graphics g)
  {
    if (this.map.blocked) {
      return;
    }
    int y = screenHeight - 75;
    paintPortrait(g, 5, screenHeight - 75 - 30, this.speakerId);
    drawOutlinedString(g, new StringBuffer().append(MapManager.heroNames[this.speakerId]).append(":").toString(), 68, y + 15, 16763904, 6710886);
    y += 30;
    // The chunk is printed in two rows of charsPerLine/2 characters.
    paintSubtitle(g, this.currentLine, 5, y, (byte)(this.charsPerLine / 2), 16777215);
    paintArrows(g, null, "skip");
  }

  /**
   * The bar is 100*num/den pixels wide and fills one pixel per experience point at scale 1,
   * matching the 100 points tryLevelUp needs; fills above 100 are drawn at 100, and fills of 2 or
   * less get no gradient.
   */
  private static void paintExpBar(Graphics g, int x, int y, Hero hero, byte num, byte den)
  {
    int fill = hero.exp * num / den;
    int width = 100 * num / den;
    g.setColor(6858090);
    g.fillRect(x - 1, y + 1, width + 2, 4);
    g.setColor(351752);
    g.drawRect(x - 1, y + 1, width + 2, 4);
    int length = fill > 100 ? 100 : fill;
    g.drawRect(x, y + 1, length, 4);
    if (length <= 2) {
      return;
    }
    paintBarFill(g, x, y + 2, length, 2, new int[] { 972054, 13695064 });
  }

  /**
   * Intro frame: the picture scrolls down inside a window while the story types out below, one
   * character per frame. A fully typed line stays 16 more frames, then the text area is cleared
   * for the next line; after the last one a fade starts and screen 13 follows.
   */
  private void paintIntro(Graphics g)
  {
    if (this.introSkipped) {
      if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
        this.storyLines = null;
        this.introImage = null;
        screenId = 13;
      }
      return;
    }
    g.setClip(0, this.introTop, screenWidth, this.introHeight);
    // The picture starts bottom-aligned in the window and moves down one pixel per frame until its
    // top reaches introTop: with a 300-pixel picture, top 20, height 100 and scroll 20 it starts
    // at -160 and scrolls for 180 frames.
    int y = this.introTop - this.introImage.getHeight() + this.introHeight + this.introScroll;
    g.drawImage(this.introImage, 0, y, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, this.introTop);
    if (!this.introBottomCleared) {
      g.fillRect(0, this.introTop + this.introHeight, screenWidth, screenHeight - this.introTop - this.introHeight);
      this.introBottomCleared = true;
    }
    if (typeNextChar(g) && this.textDelay++ >= 15) {
      if (this.storyIndex >= this.storyLines.length) {
        this.introSkipped = true;
        setFade(true, 16777215);
        return;
      }
      g.fillRect(0, this.introTop + this.introHeight, screenWidth, screenHeight - this.introTop - this.introHeight);
      setText(this.textBaseX, this.textBaseY, this.storyLines[this.storyIndex], this.introLineChars);
      this.storyIndex++;
    }
    if (y < this.introTop) {
      this.introScroll++;
    }
  }

  /**
   * Draws screen 2 by gameMode: 3 dialog over the map, 4 battle or cutscene, 6 level-up count, 13
   * fade after a script, 14 fade into the mission. The pause menu replaces everything while
   * paused; the banner is drawn last, on top.
   */
  private void paintGame(Graphics g) throws Exception
  {
    if (paused) {
      paintPauseMenu(g);
      return;
    }
    switch (gameMode) {
    case 3:
      this.map.paint(g, directGraphics);
      paintLetterbox(g, 15);
      paintDialog(g);
      break;
    case 4:
      if (!this.redrawMap) {
        this.map.paint(g, directGraphics);
      }
      if (cutsceneMode) {
        runCommand(g);
        break;
      }
      runPhase(g, this.selectedHero);
      paintStatusPanel(g, directGraphics);
      break;
    // Level-up animation: exp counts down 5 per frame to levelUpExp, then HP, attack and MP rise
    // one per frame toward the new level's table values. Example: 115 exp with levelUpExp 15
    // reaches 15 after 20 frames and the stats start rising on the next.
    case 6:
      {
        this.map.paint(g, directGraphics);
        paintLetterbox(g, 40);
        this.infoHero = this.selectedHero;
        paintStatusPanel(g, directGraphics);
        boolean hpDone = false;
        boolean attackDone = false;
        boolean mpDone = false;
        boolean expDone = false;
        if (this.selectedHero.exp <= this.levelUpExp) {
          this.selectedHero.exp = this.levelUpExp;
          expDone = true;
        } else {
          this.selectedHero.exp -= 5;
        }
        if (expDone) {
          if (this.selectedHero.hp < Hero.maxHpTable[this.selectedHero.type][this.selectedHero.level]) {
            this.selectedHero.hp++;
          } else {
            hpDone = true;
          }
          if (this.selectedHero.attackPower < Hero.attackTable[this.selectedHero.type][this.selectedHero.level]) {
            this.selectedHero.attackPower++;
          } else {
            attackDone = true;
          }
          if (this.selectedHero.mp < Hero.maxMpTable[this.selectedHero.type][this.selectedHero.level]) {
            this.selectedHero.mp++;
          } else {
            mpDone = true;
          }
        }
        // When all four are done, a level-up message is shown once through the tip screen; back on
        // screen 2 this check repeats and then continues the turn or ends the mission.
        if (hpDone && attackDone && mpDone && expDone) {
          String message;
          if ((message = this.selectedHero.getLevelUpMessage()) != null && !this.levelUpTipShown) {
            this.levelUpTipShown = true;
            this.tipText = message;
            screenId = 15;
            return;
          }
          gameMode = 4;
          this.selectedHero.state = 0;
          if (this.map.enemyUnits.size() > 0) {
            nextTurnStep();
            break;
          }
          if (isLevelOver()) {
            completeMission();
            break;
          }
          nextTurnStep();
        }
        break;
      }
    case 13:
      // After endScript: fades, then runs the scene's end action.
      if (this.scriptEnded) {
        paintLetterbox(g, 15);
      }
      if (fadeScreen(g, 0, 15, screenWidth, screenHeight - 30)) {
        runEndAction();
      }
      break;
    // Fading into a mission: plays the opening script for chapters that have one, else goes to the
    // objective panel.
    case 14:
      this.map.paint(g, directGraphics);
      paintLetterbox(g, 15);
      if (fadeScreen(g, 0, 15, screenWidth, screenHeight - 30)) {
        if (noIntroScript[this.chapter] == 0) {
          startScript();
          break;
        }
        returnToMap();
      }
      break;
    default:
      break;
    }
    paintBanner(g);
  }

  /**
   * One pixel per HP: the frame is the unit's max HP wide, or for side-0 units not under AI
   * control their level's table value times num/den. A fill of 2 pixels or less becomes a small
   * red mark.
   */
  private static void paintHpBar(Graphics g, int x, int y, Hero hero, byte num, byte den)
  {
    int fill = hero.hp * num / den;
    int width;
    if (hero.side == 0) {
      width = hero.aiControlled ? hero.maxHp : Hero.maxHpTable[hero.type][hero.level] * num / den;
    } else {
      width = hero.maxHp;
    }
    g.setColor(10904933);
    g.fillRect(x - 1, y + 1, width + 2, 6);
    g.setColor(7670796);
    g.drawRect(x - 1, y + 1, width + 2, 6);
    g.drawRect(x, y + 1, fill, 6);
    if (fill <= 2) {
      g.setColor(16711680);
      g.fillRect(x + 1, y + 3, 1, 4);
      return;
    }
    paintBarFill(g, x, y + 2, fill, 4, new int[] { 13500416, 16711680, 16733151 });
  }

  /**
   * The strings only decide whether an icon is drawn: null hides it, any other value draws the
   * left or right button frame.
   */
  private void paintSoftKeysLR(Graphics g, String left, String right)
  {
    int y = screenHeight - 20;
    if (left != null) {
      this.buttonSprite.paint(g, 7, y, 1, 1);
    }
    if (right != null) {
      this.buttonSprite.paint(g, screenWidth - 17 - 7, y, 1, 2);
    }
  }

  /**
   * Menu at the top right with 13 pixels per entry; the cursor row gets an inner frame and
   * disabled entries are grey.
   */
  private void paintActionMenu(Graphics g, byte cursor, String[] items, boolean[] disabled)
  {
    int x = screenWidth - 50;
    int y = 10;
    int length = items.length;
    paintFrame(g, x - 5, 0, 55, length * 13 + 17, new boolean[] { false, false, false, false }, true);
    for (int i = 0; i < length; i++) {
      if (i == cursor) {
        paintFrame(g, x - 2, y - 5, 48, 20, new boolean[] { false, false, false, false }, false);
      }
      g.setColor(disabled[i] ? 13421772 : 16777215);
      g.drawString(items[i], x + 5, y, 0);
      y += 13;
    }
  }

  /**
   * Loading screen frame: the bar grows 3 pixels per frame while at least 4 short of loadMax.
   * updateInit sets the bar full when its work is done, and the paint that draws it full sets
   * loadBarFull, which lets afterInit run.
   */
  private void paintLoading(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (loadMode == 2 || loadMode == 4) {
      this.loadSprite.setAnimation(0);
      // Chapter picture frame; chapters from 10 on share frame 9.
      this.loadSprite.paintFrame(g, screenWidth / 2, screenHeight / 2, this.chapter >= 10 ? 9 : (int)this.chapter);
    }
    if (loadMode == 1) {
      drawCenteredString(g, "发送中", 0, screenHeight / 2 - 13, (byte)2, new int[] { 16777215, 0 });
    }
    int x = (screenWidth - loadMax) / 2;
    int y = screenHeight - 30;
    g.setColor(3867392);
    g.fillRect(x, y, loadMax, 12);
    g.setColor(16777189);
    g.fillRect(x, y + 1, loadProgress, 10);
    if (loadProgress <= loadMax - 4) {
      loadProgress += 3;
    }
    this.loadBarFull = loadProgress >= loadMax;
    this.loadBarDrawn = true;
  }

  /**
   * One pixel per MP times scale, against the level's maximum from the table; fills of 2 or less
   * get no gradient.
   */
  private static void paintMpBar(Graphics g, int x, int y, Hero hero, byte scale)
  {
    int fill = hero.mp * scale;
    int width = Hero.maxMpTable[hero.type][hero.level] * scale;
    g.setColor(5671358);
    g.fillRect(x - 1, y + 1, width + 2, 4);
    g.setColor(338770);
    g.drawRect(x - 1, y + 1, width + 2, 4);
    g.drawRect(x, y + 1, fill, 4);
    if (fill <= 2) {
      return;
    }
    paintBarFill(g, x, y + 2, fill, 2, new int[] { 26367, 1225727 });
  }

  /**
   * Draws the title menu as a wheel of three visible items, the current one in the middle in a
   * larger font. For one frame after a move the items are shifted by menuScrollOffset and the
   * items two places away are drawn too, giving a short slide. Continue is grey without a save.
   */
  private void paintMainMenu(Graphics g)
  {
    g.drawImage(this.coverImage, 0, 0, 0);
    int y = (screenHeight - 110) / 2 + 20;
    int x = (screenWidth - 100) / 2;
    y += 65;
    this.arrowSprite.paint(g, screenWidth / 2 - 9, y - 8 - this.arrowOffset, 1, 3);
    y += 7;
    g.setClip(0, y - 2, screenWidth, 53);
    if (this.menuScrolling) {
      // Indices wrap, so above the first item comes the last.
      drawOutlinedString(g, mainMenu[this.menuIndex - 2 < 0 ? mainMenu.length - 1 : this.menuIndex - 2], x + 25, y - 17 + this.menuScrollOffset,
          this.menuIndex - 2 == 1 && !this.hasRecord ? 13421772 : 7311700, 0);
    }
    for (int i = 0; i < 3; i++) {
      switch (i) {
      case 0:
        drawOutlinedString(g, mainMenu[this.menuIndex - 1 < 0 ? mainMenu.length - 1 : this.menuIndex - 1], x + 25, this.menuScrolling ? y + this.menuScrollOffset : y,
            this.menuIndex - 1 == 1 && !this.hasRecord ? 13421772 : 7311700, 0);
        break;
      case 1:
        g.setFont(Font.getFont(0, 1, 0));
        drawOutlinedString(g, mainMenu[this.menuIndex], x + 18, this.menuScrolling ? y + this.menuScrollOffset : y - 2, 52224, 0);
        g.setFont(Font.getFont(0, 1, 8));
        break;
      case 2:
        drawOutlinedString(g, mainMenu[this.menuIndex + 1 >= mainMenu.length ? 0 : this.menuIndex + 1], x + 25, this.menuScrolling ? y + this.menuScrollOffset : y,
            this.menuIndex + 1 == 1 && !this.hasRecord ? 13421772 : 7311700, 0);
        break;
      default:
        break;
      }
      y += 17;
    }
    if (this.menuScrolling) {
      drawOutlinedString(g, mainMenu[this.menuIndex + 2 >= mainMenu.length ? 0 : this.menuIndex + 2], x + 25, y + this.menuScrollOffset,
          this.menuIndex + 2 == 1 && !this.hasRecord ? 13421772 : 7311700, 0);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    this.arrowSprite.paint(g, screenWidth / 2 - 9, y - 5 + this.arrowOffset, 1, 2);
    this.arrowOffset++;
    if (this.arrowOffset >= 5) {
      this.arrowOffset = 0;
    }
    this.menuScrolling = false;
    paintSoftKeysLR(g, "", null);
  }

  // A leading "-" centres by narrow glyphs, a trailing "+" stores the position for following "-" lines
  private int drawCenteredString(Graphics g, String text, int left, int top, byte style, int[] colors)
  {
    // Wide glyphs count as 12 pixels and narrow ones as 5: a 10-character line on the 176-pixel
    // screen starts at x (176-120)/2 = 28. The x used is returned.
    int y = top;
    int x;
    if (text.startsWith("-")) {
      x = (screenWidth - text.length() * 5) / 2;
      text = text.substring(1, text.length());
    } else if (text.endsWith("+")) {
      text = text.substring(0, text.length() - 1);
      alignX = (short)(x = (screenWidth - text.length() * 12) / 2);
    } else if (text.endsWith("-")) {
      text = text.substring(0, text.length() - 1);
      x = alignX;
    } else {
      x = (screenWidth - text.length() * 12) / 2;
    }
    switch (style) {
    case 0:
      g.setColor(colors[0]);
      g.drawString(text, x, y, 0);
      break;
    case 1:
      drawShadowString(g, text, x, y, colors[0], true);
      break;
    case 2:
      drawOutlinedString(g, text, x, y, colors[0], colors[1]);
      break;
    default:
      break;
    }
    return x;
  }

  /**
   * Draws a non-negative number from the digit strip in numberImage, 7 by 10 pixels per digit: for
   * each digit the strip is shifted left by 7 times the digit and clipped to one cell, and the pen
   * then moves spacing+6 pixels. Text starting with "-" draws nothing.
   */
  public static final void drawNumber(Graphics g, String text, int x, int y, int spacing)
  {
    if (text.startsWith("-")) {
      return;
    }
    int drawX = x;
    int end = 1;
    int length = text.length();
    if (!text.equals("0")) {
      for (int i = 0; i < length; i++) {
        // substring(i, end) with end one ahead yields one digit; a non-digit character would
        // throw.
        int digit = Integer.parseInt(text.substring(i, end));
        int imageX = drawX - 7 * digit;
        g.setClip(imageX + 7 * digit, y, 7, 10);
        g.drawImage(numberImage, imageX, y, 0);
        end++;
        drawX += spacing + 7 - 1;
      }
    } else {
      g.setClip(x, y, 7, 10);
      g.drawImage(numberImage, x, y, 0);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Red marks the current item; the last item is set 5 pixels further right.
   */
  private void paintPauseMenu(Graphics g) throws Exception
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    paintFrame(g, 5, 5, screenWidth - 10, screenHeight - 10, new boolean[] { false, false, false, false }, true);
    int x = (screenWidth - 100) / 2;
    int y = (screenWidth - 17 * pauseMenu.length) / 2 + 15;
    for (int i = 0; i < pauseMenu.length; i++) {
      if (i == pauseMenu.length - 1) {
        if (i == this.menuIndex) {
          drawOutlinedString(g, pauseMenu[i], x + 30, y + 3, 16711680, 6710886);
        } else {
          drawOutlinedString(g, pauseMenu[i], x + 30, y + 3, 16777215, 6710886);
        }
      } else if (i == this.menuIndex) {
        drawOutlinedString(g, pauseMenu[i], x + 25, y + 3, 16711680, 6710886);
      } else {
        drawOutlinedString(g, pauseMenu[i], x + 25, y + 3, 16777215, 6710886);
      }
      y += 17;
    }
    paintSoftKeysLR(g, "", "");
  }

  /**
   * Fills a bar with nested one-pixel rectangles, one per colour, each inset one pixel more; the
   * last colour is drawn as a single line along the inner top. Widths of 1 or 2 are only outlined
   * in the second-to-last colour.
   */
  private static void paintBarFill(Graphics g, int x, int y, int width, int height, int[] colors)
  {
    int inset = 0;
    int length = colors.length;
    if (width <= 0) {
      return;
    }
    if (width <= 2) {
      g.setColor(colors[length - 2]);
      g.drawRect(x, y, width, height);
      return;
    }
    for (int i = 0; i < length; i++) {
      g.setColor(colors[i]);
      if (i == length - 1) {
        g.drawLine(x + inset, y + inset, x + width - inset, y + inset);
      } else {
        g.drawRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
      }
      inset++;
    }
  }

  private void paintPortrait(Graphics g, int x, int y, int index)
  {
    if (this.map.portraits[index] != null) {
      g.drawImage(this.map.portraits[index], x, y, 0);
    }
  }

  /**
   * Status panel for infoHero along the bottom: HP for any shown unit, MP and experience only for
   * player-controlled units, level shown as level+1. Units of side 2 get no panel, and the name is
   * hidden during the level-up count.
   */
  private void paintStatusPanel(Graphics g, DirectGraphics dg)
  {
    if (dg == null) {
      DirectUtils.getDirectGraphics(g);
    }
    if (this.infoHero != null && this.infoHero.side != 2) {
      int y = screenHeight - this.stateImage.getHeight() - 5;
      g.drawImage(this.stateImage, 0, y, 0);
      y += 5;
      paintHpBar(g, 57, y + 28, this.infoHero, (byte)1, (byte)1);
      if (this.infoHero.side == 0 && !this.infoHero.aiControlled) {
        paintMpBar(g, 69, y + 36, this.infoHero, (byte)1);
        paintExpBar(g, 50, y + 43, this.infoHero, (byte)1, (byte)1);
      }
      drawOutlinedString(g, new StringBuffer().append("").append(this.infoHero.level + 1).toString(), 53, y + 9, 16777215, 0);
      paintPortrait(g, -5, y - 7, this.infoHero.type);
      if (gameMode != 6) {
        drawOutlinedString(g, MapManager.heroNames[this.infoHero.type], 70, y + 10, 16776960, 0);
      }
    }
  }

  public static final void drawShadowString(Graphics g, String text, int x, int y, int color, boolean shadow)
  {
    if (shadow) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, 0);
    }
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  /**
   * Wraps text every width characters onto rows 13 pixels apart: a 30-character text with width 13
   * prints rows of 13, 13 and 4.
   */
  private static void paintSubtitle(Graphics g, String text, int x, int top, byte width, int color)
  {
    int y = top;
    g.setColor(color);
    String rest;
    for (rest = text; rest.length() > width; rest = rest.substring(width)) {
      drawOutlinedString(g, rest.substring(0, width), x, y, color, 0);
      y += 13;
    }
    if (rest.length() > 0) {
      drawOutlinedString(g, rest, x, y, color, 0);
    }
  }

  /**
   * Draws the next character of the story line and returns true once all are drawn. Characters
   * advance 13 pixels; every lineChars characters the pen returns to lineStartX and moves 14
   * pixels down.
   */
  private boolean typeNextChar(Graphics g)
  {
    if (this.textPos >= this.textLen) {
      return true;
    }
    String ch = this.textInfo.substring(this.textPos, this.textPos + 1);
    if (this.textPos != 0 && this.textPos % this.lineChars == 0) {
      this.textX = this.lineStartX;
      this.textY += 14;
    }
    drawOutlinedString(g, ch, this.textX, this.textY, 16777215, 6710886);
    this.textX += 13;
    this.textPos++;
    return false;
  }

  private void paintCommandText(Graphics g, String text)
  {
    g.setColor(16776960);
    int y = screenHeight - 60;
    paintFrame(g, 0, screenHeight - 60 - 5, screenWidth, 60, new boolean[] { true, false, false, true }, true);
    paintSubtitle(g, text, 10, y + 8, (byte)13, 16776960);
    paintArrows(g, null, "skip");
  }

  /**
   * Ends the cutscene at its end marker or when skipped: the queue is dropped, a fade starts in
   * gameMode 13 and the scene music is released. paintGame calls runEndAction when the fade
   * completes.
   */
  private void endScript()
  {
    cutsceneMode = false;
    this.scriptQueue.removeAllElements();
    fadeOutScript();
    if (this.music != null) {
      try {
        this.music.release(0);
        this.music.stop();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    this.music = null;
    this.scriptQueue = null;
    this.scriptEnded = true;
  }

  /**
   * Damage is applied at once, before the attack animation. aiTarget is set to the target, and
   * phase 10 waits on it. A type 12 attacker leaves its target waiting, so the target sits out its
   * next action.
   */
  private void startHeroAction(Hero hero, Hero target)
  {
    hero.setDirection(MapManager.directionTo((byte)hero.col, (byte)hero.row, (byte)target.col, (byte)target.row));
    hero.startAttack();
    target.takeDamage((byte)computeDamage(hero, target));
    this.aiTarget = target;
    this.aiTarget.hurt = true;
    if (hero.type == 12) {
      target.waiting = true;
    }
    this.phase = 10;
    this.cmdSent = false;
  }

  /**
   * Finds targets with no HP left, starts their death animation and sets their experience reward
   * from the level gap to the selected unit, then moves to phase 20. Same level gives 40; a dead
   * unit 1, 2 or 3+ levels lower gives 30, 25 or 20; one k levels higher gives 40+10k up to 70,
   * and 4 or more levels higher gives 80. Example: selected level 2, dead unit level 4 gives 60.
   */
  private boolean collectDeadHeroes(Vector targets) throws Exception
  {
    boolean found = false;
    if (this.deadHeroes == null) {
      this.deadHeroes = new Vector(4);
    }
    this.deadHeroes.removeAllElements();
    for (int i = 0; i < targets.size(); i++) {
      Hero hero;
      if ((hero = (Hero)targets.elementAt(i)).hp <= 0 && hero.side != 2) {
        found = true;
        hero.startDeath();
        byte diff;
        if ((diff = (byte)(this.selectedHero.level - hero.level)) == 0) {
          hero.expReward = 40;
        } else if (diff > 0) {
          if (diff >= 3) {
            hero.expReward = 20;
          } else {
            switch (diff) {
            case 1:
              hero.expReward = 30;
              break;
            case 2:
              hero.expReward = 25;
              break;
            default:
              break;
            }
          }
        } else if (diff < 0) {
          if (diff <= -4) {
            hero.expReward = 80;
          } else {
            hero.expReward = (byte)(40 + Math.abs(diff) * 10);
          }
        }
        if (hero.side == 2) {
          hero.expReward = 0;
        }
        this.deadHeroes.addElement(hero);
      }
    }
    if (found) {
      this.phase = 20;
      // keyEnemyDown is worked out again by resolveDeaths for this batch.
      this.keyEnemyDown = false;
      this.waitCounter = 0;
      return true;
    }
    return false;
  }

  /**
   * For a neighbour cell of the target that lies in reachable: if the unit already stands there it
   * attacks at once; otherwise it tries to build a route, left in pathNodes. Returns false for
   * null, unreachable or unroutable cells.
   */
  private boolean tryAttackTarget(byte[] cell, Hero hero, Hero target)
  {
    if (cell == null) {
      return false;
    }
    int index;
    if ((index = indexOfCell(this.reachable, cell[0], cell[1])) > -1 && cell[0] == hero.col && cell[1] == hero.row) {
      hero.setFocus(false);
      startHeroAction(hero, target);
      return true;
    }
    if (index > -1) {
      this.pathNodes = pickPath(index, hero.moveRange);
      if (this.pathNodes != null) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Applies the selected unit's damage to each target, doubled when asked; attackTarget ends on
   * the last unit hit. During a type 6 skill the first side-1 target is made to wait and the loop
   * stops there, so targets after it take no damage.
   */
  private void applyHeroEffect(Vector targets, boolean doubled)
  {
    for (int i = 0; i < targets.size(); i++) {
      Hero target = (Hero)targets.elementAt(i);
      this.attackTarget = target;
      target.takeDamage(doubled ? (byte)(computeDamage(this.selectedHero, target) * 2) : (byte)computeDamage(this.selectedHero, target));
      if (this.spellActive && this.selectedHero.type == 6 && target.side == 1) {
        target.waiting = true;
        return;
      }
    }
  }

  /**
   * Back to the title: clears the map and loads in mode 5, which reloads the cover picture.
   */
  public final void returnToMainMenu() throws Exception
  {
    this.map.reset();
    this.menuIndex = 0;
    loadScreen((byte)5);
  }

  /**
   * Draws a framed panel: four nested border rectangles, an optional translucent black fill
   * through DirectGraphics, and the corner picture on the corners flagged in corners (top-left,
   * top-right, bottom-left, bottom-right). The picture is drawn as is at bottom-left and flipped
   * or rotated by DirectGraphics for the others, so directGraphics must already exist.
   */
  private static void paintFrame(Graphics g, int x, int y, int width, int height, boolean[] corners, boolean fill)
  {
    int innerX = x + 1;
    int innerY = y + 1;
    int innerWidth = width - 2;
    int innerHeight = height - 2;
    g.setColor(3606528);
    g.drawRect(innerX + 1, innerY + 1, innerWidth - 3, innerHeight - 3);
    g.setColor(13487073);
    g.drawRect(innerX + 2, innerY + 2, innerWidth - 5, innerHeight - 5);
    g.setColor(3809600);
    g.drawRect(innerX + 3, innerY + 3, innerWidth - 7, innerHeight - 7);
    g.drawRect(innerX + 4, innerY + 4, innerWidth - 9, innerHeight - 9);
    if (fill) {
      directGraphics.fillPolygon(new int[] { x + 5, x + 5 + (width - 11), x + 5 + (width - 11), x + 5 }, 0,
          new int[] { y + 5, y + 5, y + 5 + (height - 11), y + 5 + (height - 11) }, 0, 4, 1996488704);
    }
    Image image;
    if ((image = cornerImage) == null) {
      return;
    }
    int size = image.getWidth();
    if (corners[0]) {
      directGraphics.drawImage(image, x, y, 0, 16384);
    }
    if (corners[1]) {
      directGraphics.drawImage(image, x + width - size, y, 0, 180);
    }
    if (corners[2]) {
      g.drawImage(image, x, y + height - size, 0);
    }
    if (corners[3]) {
      directGraphics.drawImage(image, x + width - size, y + height - size, 0, 8192);
    }
  }

  /**
   * Loads the credits in mode 3 and resets the credit flags.
   */
  private void showEnding() throws Exception
  {
    loadScreen((byte)3);
    this.creditsDone = false;
    this.creditsScrolled = false;
  }

  private void fadeOutScript()
  {
    gameMode = 13;
    setFade(true, 0);
  }

  /**
   * scriptEnded is cleared after the action so the letterbox bars stop.
   */
  private void runEndAction() throws Exception
  {
    switch (this.endAction) {
    case 0:
      loadChapterDefault();
      break;
    case 1:
      nextChapter();
      break;
    case 2:
      showEnding();
      break;
    default:
      break;
    }
    this.scriptEnded = false;
  }

  /**
   * Shows the defeat screen with a fade. In chapter 10 a loss instead goes through completeMission
   * and then sets follow-up scene 1, while a win there leads to scene 2.
   */
  private void failMission()
  {
    if (this.chapter == 10) {
      completeMission();
      this.sceneIndex = 1;
      return;
    }
    screenId = 5;
    this.sound.play(9, 1);
    setFade(true, 16777215);
  }

  /**
   * Starts the victory screen; FIRE there fades to screen 14, which loads follow-up scene 1.
   * Chapter 10 skips the victory screen and goes to scene 2 directly.
   */
  private void completeMission()
  {
    this.sceneIndex = 1;
    this.sound.play(8, 1);
    this.offsetY = 20;
    setFade(true, 0);
    screenId = 6;
    if (this.chapter == 10) {
      this.sceneIndex = 2;
      screenId = 14;
    }
  }

  /**
   * Scene files are named from chapter and scene index: chapter 3 scene 1 is /res/a31.bin, chapter
   * 10 scene 2 is /res/a102.bin.
   */
  private void loadNextScene() throws Exception
  {
    if (skipScene[this.chapter] == 0) {
      loadScene(new StringBuffer().append("/res/a").append(this.chapter).append("").append(this.sceneIndex).append(".bin").toString(), false);
      startScript();
      return;
    }
    nextChapter();
  }

  /**
   * Tutorial hints appear only in chapter 0, each index once; the tip screen returns to battle on
   * FIRE or the right soft key.
   */
  private void showHint(String text, byte index)
  {
    if (this.chapter != 0) {
      return;
    }
    if (this.tipShown[index] && this.chapter == 0) {
      return;
    }
    this.tipText = text;
    this.tipShown[index] = true;
    screenId = 15;
    this.sound.play(0, 1);
  }

  /**
   * Text of the about page, shown nine lines at a time.
   */
  private static String[] getAboutText()
  {
    return new String[] { " Aurora（中国）倾情奉献", "",
        "      Aurora（中国）是来",
        "自中国，美国，日本三方",
        "的游戏制作人共同发起，",
        "致力于国际化，高品质移",
        "动游戏的开发和发行。", "",
        "           公司网站", "       www.aurora.example", "           客服邮箱",
        "     service@aurora.example", "", "           制 作 组", "", "       监制: Alan",
        "       策划: Brian", "              Alan", "              Colin",
        "       美术: Colin", "              Dora", "              E.F", "       音乐: Gary",
        "       程序: Alan", "              Henry", "              I.K", "       发行: Jason",
        "       测试: Test Lab", "", "          版本: 1.0" };
  }

  /**
   * Attack cells in one direction, walking neighbour by neighbour. The pattern gives which steps
   * hit: type 0 the adjacent cell, type 2 the next two, type 1 skips the adjacent cell and hits
   * the two after it. The walk stops at the first missing or blocked cell, leaving later entries
   * null; each hit cell is also marked in attackMarks.
   */
  public final byte[][] getMoveCells(byte col, byte row, byte direction, byte moveType)
  {
    byte[] pattern = null;
    switch (moveType) {
    case 0:
      pattern = new byte[] { 1 };
      break;
    case 1:
      pattern = new byte[] { 0, 1, 1 };
      break;
    case 2:
      pattern = new byte[] { 1, 1 };
      break;
    default:
      break;
    }
    int length;
    byte[][] cells = new byte[length = pattern.length][];
    byte[] cell;
    if ((cell = this.map.neighbor(col, row, direction, true)) == null) {
      return cells;
    }
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        cell = this.map.neighbor(cell[0], cell[1], direction, true);
      }
      if (cell == null || this.map.isBlocked(cell[0], cell[1], false, false)) {
        break;
      }
      if (pattern[i] != 0) {
        cells[i] = cell;
        this.map.attackMarks[cell[0]][cell[1]] = 1;
      } else {
        cells[i] = null;
      }
    }
    return cells;
  }

  /**
   * Picks the next step of a route inside cellData's grid. Each of the four neighbouring grid
   * positions gets hitScore unless it is off the grid, already visited, the recorded first step on
   * a retry, or an empty or blocked map cell, all of which score size+size. The lowest score wins,
   * ties going to the lower direction. Returns map column, map row, grid column and grid row, or
   * null when the winner was unusable or cellData could not be read.
   */
  private byte[] evalDirections(byte col, byte row, byte targetCol, byte targetRow, byte size, Vector visited)
  {
    int[] scores = new int[4];
    byte[][] steps = new byte[4][];
    byte[][] paths = new byte[4][];
    for (int i = 0; i < 4; i++) {
      steps[i] = stepCell(col, row, (byte)i, size);
      if (steps[i] != null) {
        byte stepCol = steps[i][0];
        byte stepRow = steps[i][1];
        if (this.retryPath && stepCol == this.blockedCol && stepRow == this.blockedRow) {
          this.retryPath = false;
          scores[i] = size + size;
        } else if (visited.contains(new StringBuffer().append(stepCol).append("").append(stepRow).toString())) {
          scores[i] = size + size;
        } else {
          byte[] cell;
          try {
            cell = this.cellData[stepRow * size + stepCol];
          } catch (Exception ex) {
            ex.printStackTrace();
            return null;
          }
          if (cell != null && !this.map.isBlocked(cell[0], cell[1], false, false)) {
            paths[i] = new byte[4];
            paths[i][0] = cell[0];
            paths[i][1] = cell[1];
            paths[i][2] = stepCol;
            paths[i][3] = stepRow;
            scores[i] = hitScore(stepCol, stepRow, targetCol, targetRow, col, row);
          } else {
            scores[i] = size + size;
          }
        }
      } else {
        scores[i] = size + size;
      }
    }
    int best = scores[0];
    int bestIndex = 0;
    for (int i = 0; i < 4; i++) {
      if (scores[i] < best) {
        bestIndex = i;
        best = scores[i];
      }
    }
    // Only the first call after pickPath records its choice, for a possible retry.
    if (this.aimPending) {
      this.blockedCol = steps[bestIndex][0];
      this.blockedRow = steps[bestIndex][1];
      this.aimPending = false;
    }
    return paths[bestIndex];
  }

  private static String[] getCredits()
  {
    return new String[] { "      大将军修罗的阴谋终",
        "于被挫败了，爱丝哥蒙国",
        "重又恢复了往日的宁静。",
        "战后，光明和情怡结为夫",
        "妇，收养了保卫战中的遗",
        "孤（残剑），返回天空城，",
        "传其平生所学，潜心授徒......", "",
        "       Aurora（中国）", "           倾情奉献", "",
        "           公司网站", "       www.aurora.example", "           客服邮箱",
        "     service@aurora.example", "", "           制 作 组", "", "       监制: Alan", "",
        "       策划: Brian", "               Alan", "               Colin", "",
        "       美术: Colin", "               Dora", "               E.F", "",
        "       音乐: Gary", "", "       程序: Alan", "               Henry",
        "               I.K", "", "       发行: Jason", "       测试: Test Lab" };
  }

  /**
   * The two side directions of a facing: directions 0 and 1 lie on one axis and 2 and 3 on the
   * other, so the sides of one pair are the other pair.
   */
  private static byte[] getOffsets(byte direction)
  {
    byte[] offsets = new byte[2];
    switch (direction) {
    case 0:
    case 1:
      offsets[0] = 2;
      offsets[1] = 3;
      break;
    case 2:
    case 3:
      offsets[0] = 0;
      offsets[1] = 1;
      break;
    default:
      break;
    }
    return offsets;
  }

  /**
   * Damage from attack power and relative facing: facing 0 gives full power, 1 gives 80% and 2
   * gives 60%, rounded down through integer steps; powers of 1 or less ignore facing, and other
   * facing values give 0. An attack buff doubles, a defense buff halves. Example: power 13 gives
   * 13, 10 or 7.
   */
  private static int computeDamage(Hero attacker, Hero defender)
  {
    byte facing = MapManager.relativeFacing(attacker.direction, defender.direction);
    int damage = 0;
    if (attacker.attackPower <= 1) {
      damage = attacker.attackPower;
    } else {
      switch (facing) {
      case 0:
        damage = attacker.attackPower;
        break;
      case 1:
        damage = attacker.attackPower * 100 / 10 * 8 / 100;
        break;
      case 2:
        damage = attacker.attackPower * 100 / 10 * 6 / 100;
        break;
      default:
        break;
      }
    }
    if (attacker.attackUp) {
      damage *= 2;
    }
    if (defender.defenseUp) {
      damage /= 2;
    }
    return damage;
  }

  /**
   * Neighbour position in the local grid: 0 up, 1 down, 2 left, 3 right, or null at the edge.
   */
  private static byte[] stepCell(byte col, byte row, byte direction, byte size)
  {
    switch (direction) {
    case 0:
      if (row > 0) {
        return new byte[] { col, (byte)(row - 1) };
      }
      break;
    case 1:
      if (row < size - 1) {
        return new byte[] { col, (byte)(row + 1) };
      }
      break;
    case 2:
      if (col % size > 0) {
        return new byte[] { (byte)(col - 1), row };
      }
      break;
    case 3:
      if (col % size < size - 1) {
        return new byte[] { (byte)(col + 1), row };
      }
      break;
    default:
      break;
    }
    return null;
  }

  /**
   * Route for a scripted walk to a map cell: rebuilds reachable around the unit and routes to the
   * cell's index in it.
   */
  private Vector computeReachVector(Hero hero, byte col, byte row)
  {
    byte size = hero.moveRange;
    computeReach(hero, size);
    return pickPath(indexOfCell(this.reachable, col, row), size);
  }

  /**
   * A straight run of size cells centred on the given cell, extended half the length each way with
   * map neighbours (directions 3 and 2 when horizontal, 1 and 0 otherwise). A side stops at the
   * first missing neighbour or one whose third byte is 2 or more; its remaining slots stay null.
   */
  private byte[][] buildCorridor(byte col, byte row, int size, boolean horizontal)
  {
    byte[][] cells = new byte[size][];
    byte half = (byte)(size / 2);
    byte forward = (byte)(size / 2);
    byte backward = (byte)(size / 2);
    cells[size / 2] = new byte[] { col, row };
    byte[] next = { col, row };
    byte[] back = { col, row };
    for (int i = 0; i < half; i++) {
      forward++;
      backward--;
      if (next != null) {
        byte[] cell;
        if ((cell = this.map.neighbor(next[0], next[1], horizontal ? (byte)3 : (byte)1, false)) != null && cell[2] < 2) {
          cells[forward] = new byte[2];
          cells[forward][0] = cell[0];
          cells[forward][1] = cell[1];
          next[0] = cell[0];
          next[1] = cell[1];
        } else {
          next = null;
        }
      }
      if (back != null) {
        byte[] cell;
        if ((cell = this.map.neighbor(back[0], back[1], horizontal ? (byte)2 : (byte)0, false)) != null && cell[2] < 2) {
          cells[backward] = new byte[2];
          cells[backward][0] = cell[0];
          cells[backward][1] = cell[1];
          back[0] = cell[0];
          back[1] = cell[1];
        } else {
          back = null;
        }
      }
    }
    return cells;
  }

  // Builds a diamond of reachable cells: a centre row, then widening and narrowing columns
  private byte[][] buildPathMap(Hero hero, byte size)
  {
    // For size 5 the centre row fills entries 10 to 14; columns 1 to 3 are filled 3, 5 and 3 cells
    // tall, and columns 0 and 4 only on the centre row, giving a diamond of radius 2.
    byte[][] cells = new byte[size * size][];
    byte[][] line = buildCorridor((byte)hero.col, (byte)hero.row, size, true);
    for (int i = 0; i < size; i++) {
      int index = size / 2 * size + i;
      if (line[i] != null) {
        cells[index] = new byte[2];
        cells[index][0] = line[i][0];
        cells[index][1] = line[i][1];
      }
    }
    int width = 3;
    for (int i = 1; i < size - 1; i++) {
      int top = size / 2 - width / 2;
      int center = size / 2 * size + i;
      if (cells[center] != null) {
        byte[][] column = buildCorridor(cells[center][0], cells[center][1], width, false);
        for (int j = top; j < top + width; j++) {
          int index = j * size + i;
          if (column[j - top] != null) {
            cells[index] = new byte[2];
            cells[index][0] = column[j - top][0];
            cells[index][1] = column[j - top][1];
          }
        }
      }
      if (i >= size / 2) {
        width -= 2;
      } else {
        width += 2;
      }
    }
    return cells;
  }

  /**
   * Reads one key from a named store; returns null when an exception occurs.
   */
  private static String readRecord(String name, String key)
  {
    String record = null;
    try {
      SettingsStore store;
      (store = new SettingsStore()).open(name);
      record = SettingsStore.get(key);
      store.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return record;
  }

  /**
   * Objective text per chapter, empty for chapters without one.
   */
  private String getChapterText()
  {
    String text = "";
    switch (this.chapter) {
    case 0:
      text = "打败幻灭，使其觉醒。";
      break;
    case 1:
    case 3:
      text = "击败所有的敌人。";
      break;
    case 2:
      text = "击败飞雪，说明真相。";
      break;
    case 4:
      text = "击败所有的敌人，保护飞雪的生命。";
      break;
    case 5:
      text = "在10个回合内找到天空清泉，解救光明。";
      break;
    case 6:
      text = "打败夜叉，获取解药。";
      break;
    case 9:
      text = "打败修罗和他的手下。";
      break;
    case 10:
      text = "dddd在五个回合内打败修罗。";
      break;
    default:
      break;
    }
    return text;
  }

  /**
   * Called by MIDP when the canvas is hidden: stops repainting, pauses a running battle, and stops
   * the intro sound or ending music that showNotify restarts.
   */
  public final void hideNotify()
  {
    this.hidden = true;
    switch (screenId) {
    case 2:
      pauseGame();
      break;
    case 11:
      this.sound.stop();
      return;
    case 12:
      this.endingMusic.stop();
      return;
    default:
      break;
    }
  }

  /**
   * Starts a dialog in gameMode 3 with the first chunk of the first line; handleScript steps
   * through the rest.
   */
  private void showScriptLines(String[] lines)
  {
    this.infoHero = null;
    this.lineIndex = 0;
    this.scriptLines = lines;
    this.lineComplete = false;
    this.lineCount = (byte)this.scriptLines.length;
    this.scriptActive = true;
    this.speakerPending = true;
    readScriptLine();
    gameMode = 3;
  }

  /**
   * True when no unit in the list is still in its hurt animation.
   */
  private static boolean allHeroesDone(Vector heroes)
  {
    for (int i = 0; i < heroes.size(); i++) {
      Hero hero;
      if ((hero = (Hero)heroes.elementAt(i)).hurt) {
        return false;
      }
    }
    return true;
  }

  /**
   * Win check after kills: chapter 2 ends when its type-5 unit falls, chapter 5 never ends this
   * way, and other chapters end when no enemies remain.
   */
  private boolean isLevelOver()
  {
    if (this.chapter == 2 && this.keyEnemyDown) {
      return true;
    }
    if (this.chapter == 5) {
      return false;
    }
    if (this.map.enemyUnits.size() <= 0) {
      return true;
    }
    return false;
  }

  /**
   * Removes each dead unit that is not busy, has finished its death animation and whose state is
   * not 9, setting keyEnemyDown from each removed unit's type, so the last one decides. Returns
   * true when this call removed nobody.
   */
  private boolean resolveDeaths()
  {
    boolean pending = false;
    for (int i = 0; i < this.deadHeroes.size(); i++) {
      Hero hero;
      if (!(hero = (Hero)this.deadHeroes.elementAt(i)).busy && hero.deathDone && hero.state != 9) {
        this.keyEnemyDown = hero.type == 5;
        pending = true;
        hero.setRemoved(true);
      }
    }
    if (!pending) {
      return true;
    }
    return false;
  }

  /**
   * Battle keys while gameMode is 4. During a cutscene only FIRE or the right soft key acts, and
   * only on a text command. Otherwise the phase decides: menu navigation in 0, moving in 6,
   * leaving the objective panel in 27, cursor moves in 28 and magic targets in 31.
   */
  private void handleKey(int key, int action) throws Exception
  {
    if (cutsceneMode) {
      if (action == FIRE || key == -7) {
        switch (this.commandId) {
        case -106:
          advanceCommand();
          break;
        default:
          break;
        }
      }
      return;
    }
    switch (this.phase) {
    case 0:
      // Right soft key closes the menu and returns to moving.
      if (key == -7) {
        updateFrontCells(this.selectedHero);
        this.phase = 6;
        return;
      }
      switch (action) {
      case UP:
        if (this.attackCursor <= 0) {
          this.attackCursor = (byte)(this.attackMenu.length - 1);
          break;
        }
        this.attackCursor--;
        break;
      case DOWN:
        if (this.attackCursor < this.attackMenu.length - 1) {
          this.attackCursor++;
          break;
        }
        this.attackCursor = 0;
        break;
      case FIRE:
        if (this.menuDisabled[this.attackCursor]) {
          return;
        }
        switch (this.attackCursor) {
        case 0:
          performAction(false);
          break;
        case 1:
          if (this.selectedHero.mp >= Hero.skillMpCost[this.selectedHero.type]) {
            performAction(true);
            break;
          }
          showBanner("您的法力不够！");
          break;
        case 2:
          if (this.selectedHero.mp >= Hero.magicMpCost[this.selectedHero.type]) {
            this.magicTargetIndex = (byte)this.map.playerUnits.indexOf(this.selectedHero);
            this.phase = 31;
            setCursorTo(this.selectedHero);
            break;
          }
          showBanner("您的法力不够！");
          break;
        // Ends the whole round: every unit counts as unmoved again and the enemies start.
        case 4:
          clearMoved();
          this.heroTurn = 0;
          nextEnemyTurn();
          break;
        case 5:
          nextTurnStep();
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      // After any menu key the damage preview follows the cursor: attack and skill entries mark
      // targets with their damage, doubled for a type 2 skill, and a type 4 skill previews on all
      // adjacent enemies; other entries clear the marks.
      if (this.attackCursor <= 1) {
        if (this.selectedHero.type == 4) {
          if (this.attackCursor == 1) {
            collectAdjacentTargets(this.selectedHero);
          } else {
            updateFrontCells(this.selectedHero);
          }
        }
        previewDamage((byte)(this.selectedHero.type == 2 ? this.attackCursor + 1 : 1));
        return;
      }
      setEnemyStance((byte)0, false);
      return;
    case 6:
      {
        int mapped;
        // The '5' key confirms just like fire.
        if ((mapped = mapKey(action)) != FIRE && key != KEY_NUM5) {
          // Right soft key cancels the move while the unit is idle: targets are dropped, the unit
          // returns to its saved cell and the cursor phase resumes.
          if (key == -7) {
            if (this.selectedHero.state == 0) {
              setEnemyStance((byte)0, true);
              undoMove();
              this.phase = 28;
            }
            return;
          }
          this.selectedHero.handleMove(key, mapped);
          return;
        }
        // FIRE or 5 opens the action menu with attack cells and damage preview, only while the
        // unit is idle.
        if (this.selectedHero.state == 0) {
          computeMoveMaps(this.selectedHero);
          resetMenu((byte)0);
          previewDamage((byte)1);
        }
        return;
      }
    case 27:
      if (action != FIRE && key != -7) {
        break;
      }
      startPlayerRound();
      break;
    case 28:
      switch (mapKey(action)) {
      case UP:
        moveCursor((byte)0);
        break;
      case LEFT:
        moveCursor((byte)2);
        break;
      case RIGHT:
        moveCursor((byte)3);
        break;
      case DOWN:
        moveCursor((byte)1);
        break;
      case FIRE:
        confirmMove();
        break;
      default:
        break;
      }
      return;
    case 31:
      if (key == -7) {
        this.phase = 0;
        setCursorTo(this.selectedHero);
        this.selectedHero.setFocus(true);
        return;
      }
      // Any direction moves to the next player unit, wrapping; FIRE spends mana, applies the buff
      // and lets phase 32 finish it.
      switch (action) {
      case UP:
      case LEFT:
      case RIGHT:
      case DOWN:
        {
          this.magicTargetIndex++;
          if (this.magicTargetIndex >= this.map.playerUnits.size()) {
            this.magicTargetIndex = 0;
          }
          Hero hero = (Hero)this.map.playerUnits.elementAt(this.magicTargetIndex);
          setCursorTo(hero);
          hero.setFocus(true);
          break;
        }
      case FIRE:
        {
          this.phase = 32;
          Hero hero = (Hero)this.map.playerUnits.elementAt(this.magicTargetIndex);
          this.selectedHero.mp -= Hero.magicMpCost[this.selectedHero.type];
          switch (this.selectedHero.magicType) {
          case 1:
            hero.applyBuff((byte)1);
            showBanner("体力增加！");
            break;
          case 2:
            hero.applyBuff((byte)2);
            showBanner("攻击加倍！");
            break;
          case 3:
            hero.applyBuff((byte)3);
            showBanner("防御加倍！");
            break;
          default:
            break;
          }
          this.sound.play(5, 1);
          this.timer = 0;
          this.magicTarget = hero;
          break;
        }
      default:
        break;
      }
      return;
    default:
      break;
    }
  }

  /**
   * Keys on screen 8: the right soft key goes back, up and down scroll help pages within their
   * length, and on the settings page FIRE or the left soft key toggles the highlighted option and
   * stores it.
   */
  private void handleMenuScreenKey(int key, int action)
  {
    if (key == -7) {
      screenId = this.inBattle ? (byte)2 : (byte)3;
      return;
    }
    switch (this.menuType) {
    case 0:
      if (action == LEFT) {
        if (this.selectIndex > 0) {
          this.selectIndex--;
        } else {
          this.selectIndex = (byte)(this.map.playerUnits.size() - 1);
        }
        return;
      }
      if (action == RIGHT) {
        if (this.selectIndex < this.map.playerUnits.size() - 1) {
          this.selectIndex++;
        } else {
          this.selectIndex = 0;
        }
        return;
      }
      break;
    case 1:
    case 3:
      if (action == UP) {
        if (this.helpScroll > 0) {
          this.helpScroll--;
        }
        return;
      }
      if (action == DOWN) {
        if (this.helpScroll + 9 < this.helpLines) {
          this.helpScroll++;
        }
        return;
      }
      break;
    case 2:
      if (action != FIRE && key != -6) {
        if (action == UP) {
          if (this.selectIndex > 0) {
            this.selectIndex--;
          }
          return;
        }
        if (action == DOWN && this.selectIndex < 2) {
          this.selectIndex++;
        }
        break;
      }
      switch (this.selectIndex) {
      case 0:
        // The sound option flips the mute flag, then stops all music when muted or plays a click
        // when not.
        toggleSound();
        toggleMusic();
        break;
      case 1:
        numpadDirection = !numpadDirection;
        writeRecord("ctrl", "value", numpadDirection ? "0" : "1");
        break;
      case 2:
        tipsOn = !tipsOn;
        writeRecord("ctrl", "tip", tipsOn ? "0" : "1");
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
   * FIRE or the right soft key: if the current line still has text left, shows the next chunk;
   * otherwise goes to the next line, or after the last line hands control back to the cutscene or
   * the battle.
   */
  private void handleScript(int key, int action) throws Exception
  {
    if (action == FIRE || key == -7) {
      if (this.lineComplete) {
        if (this.lineIndex < this.lineCount - 1) {
          this.lineIndex++;
          readScriptLine();
        } else {
          this.scriptActive = false;
          if (cutsceneMode) {
            advanceCommand();
          } else {
            gameMode = 4;
          }
        }
        return;
      }
      readScriptLine();
    }
  }

  /**
   * Pause menu keys: the right soft key resumes, restarting cutscene music; FIRE or the left soft
   * key picks an item; up and down wrap.
   */
  private void handlePauseKey(int key, int action)
  {
    if (key == -7) {
      try {
        if (cutsceneMode) {
          this.music.play(0, -1);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      paused = false;
      return;
    }
    if (action != FIRE && key != -6) {
      switch (action) {
      case UP:
        if (this.menuIndex > 0) {
          this.menuIndex--;
          return;
        }
        this.menuIndex = (byte)(pauseMenu.length - 1);
        return;
      case DOWN:
        if (this.menuIndex < pauseMenu.length - 1) {
          this.menuIndex++;
          return;
        }
        this.menuIndex = 0;
        break;
      default:
        break;
      }
      return;
    }
    switch (this.menuIndex) {
    case 0:
      try {
        // The music is restarted only if it is not already playing.
        if (this.music.players[0].getState() != Player.STARTED) {
          this.music.play(0, -1);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      paused = false;
      break;
    case 1:
      setMenu(true, (byte)1);
      break;
    case 2:
      setMenu(true, (byte)2);
      break;
    case 3:
      setExit(true);
      break;
    default:
      break;
    }
  }

  /**
   * Key codes -6 and -7 are the left and right soft keys. action is the MIDP game action. Errors
   * anywhere in the handler are only printed.
   */
  protected final void keyPressed(int key)
  {
    int action = getGameAction(key);
    try {
      switch (screenId) {
      // Sound prompt: the left soft key or FIRE turns sound on, the right soft key starts muted;
      // both go on to the intro.
      case -1:
        if (key != -6 && action != FIRE) {
          if (key == -7) {
            MusicPlayer.muted = true;
            screenId = 11;
            showIntro();
          }
          return;
        }
        MusicPlayer.muted = false;
        this.sound.play(1, 1);
        showIntro();
        return;
      case 0:
        this.logoIndex++;
        this.logoFrame = 0;
        return;
      // Battle: the left soft key pauses. The # key ends a running cutscene; other keys go to the
      // dialog or battle handler for the current gameMode.
      case 2:
        if (!paused && key == -6) {
          this.menuIndex = 0;
          pauseGame();
          return;
        }
        if (paused) {
          handlePauseKey(key, action);
          return;
        }
        if (key == KEY_NUM0 || key != KEY_POUND) {
          switch (gameMode) {
          case 3:
            if (this.scriptActive) {
              handleScript(key, action);
            }
            return;
          case 4:
            handleKey(key, action);
            return;
          default:
            return;
          }
        }
        if (cutsceneMode) {
          endScript();
        }
        return;
      // Title menu: without a save the cursor jumps over continue in both directions.
      case 3:
        if (action != FIRE && key != -6) {
          switch (action) {
          case UP:
            if (this.menuIndex > 0) {
              if (!this.hasRecord && this.menuIndex == 2) {
                this.menuIndex = 0;
              } else {
                this.menuIndex--;
              }
            } else {
              this.menuIndex = (byte)(mainMenu.length - 1);
            }
            scrollMenu(true);
            return;
          case DOWN:
            if (this.menuIndex < mainMenu.length - 1) {
              if (!this.hasRecord && this.menuIndex == 0) {
                this.menuIndex = 2;
              } else {
                this.menuIndex++;
              }
            } else {
              this.menuIndex = 0;
            }
            scrollMenu(false);
            return;
          default:
            return;
          }
        }
        switch (this.menuIndex) {
        case 0:
          // Starting a new game over a save asks for confirmation on screen 9 first.
          if (this.hasRecord) {
            screenId = 9;
            break;
          }
          newGame();
          break;
        case 1:
          if (this.hasRecord) {
            loadScreen((byte)4);
          }
          break;
        case 2:
          setMenu(false, (byte)1);
          break;
        case 3:
          setMenu(false, (byte)2);
          break;
        case 4:
          setMenu(false, (byte)3);
          break;
        case 5:
          setExit(false);
          break;
        default:
          break;
        }
        this.sound.play(0, 1);
        return;
      case 4:
        if (key != -6 && action != FIRE || (!fadeDone || this.keyDown)) {
          return;
        }
        this.keyDown = true;
        setFade(true, 0);
        return;
      // Defeat screen: confirming reloads the saved chapter, the right soft key goes to the title.
      case 5:
        if (!fadeDone && this.keyDown) {
          break;
        }
        this.keyDown = true;
        if (key != -6 && action != FIRE) {
          if (key == -7) {
            returnToMainMenu();
          }
          return;
        }
        loadScreen((byte)4);
        return;
      case 6:
        if (key != -6 && action != FIRE) {
          return;
        }
        screenId = 14;
        setFade(true, 0);
        return;
      case 7:
        if (key == -7) {
          screenId = this.inBattle ? (byte)2 : (byte)3;
          return;
        }
        if (key != -6 && action != FIRE) {
          return;
        }
        if (this.inBattle) {
          returnToMainMenu();
          return;
        }
        Main.midlet.destroyApp(true);
        return;
      case 8:
        handleMenuScreenKey(key, action);
        return;
      case 9:
        if (key == -7) {
          screenId = 3;
          return;
        }
        if (key != -6 && action != FIRE) {
          return;
        }
        newGame();
        return;
      // The intro can only be skipped after the first run.
      case 11:
        if (!firstRun && action == FIRE) {
          this.introSkipped = true;
          setFade(true, 16777215);
        }
        return;
      case 12:
        if (key != -6 && action != FIRE || !this.creditsDone) {
          return;
        }
        this.endingMusic.release(0);
        returnToMainMenu();
        return;
      case 13:
        this.sound.play(0, 1);
        screenId = 3;
        return;
      case 15:
        if (key != -7 && action != FIRE) {
          return;
        }
        screenId = 2;
        return;
      // Payment result: action 8 is FIRE. With state 0 confirming goes to the next chapter,
      // otherwise to the title.
      case 17:
        if (key != -6 && action != 8) {
          return;
        }
        if (this.paymentState == 0) {
          nextChapter();
          return;
        }
        returnToMainMenu();
        return;
      default:
        return;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Any release stops the selected unit moving; in phase 33 it also ends the enemy range view.
   */
  protected final void keyReleased(int key)
  {
    getGameAction(key);
    if (this.selectedHero != null) {
      this.selectedHero.stopMove();
    }
    try {
      switch (screenId) {
      case 2:
        switch (gameMode) {
        case 4:
          switch (this.phase) {
          case 33:
            this.phase = 28;
            return;
          default:
            return;
          }
        default:
          return;
        }
      default:
        break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Performs the work of the current loadMode once, then marks the bar full and repaints;
   * afterInit runs on a later call, once a paint has drawn the full bar. Modes 2 and 4 wait until
   * a paint has fetched directGraphics.
   */
  private void updateInit() throws Exception
  {
    if (!this.initDone) {
      switch (loadMode) {
      case 0:
      case 6:
        {
          // Reads the save flag and settings; the first-run record is written straight away, so
          // later starts allow skipping the intro.
          String record = readRecord("rms", "record");
          this.hasRecord = record != null && record.equals("0");
          String tips;
          tipsOn = (tips = readRecord("ctrl", "tip")) == null || !tips.equals("1");
          String value;
          numpadDirection = (value = readRecord("ctrl", "value")) == null || !value.equals("1");
          firstRun = readRecord("ctrl", "first") == null;
          writeRecord("ctrl", "first", "0");
          loadImages();
          this.introImage = Image.createImage(getClass().getResourceAsStream("/res/cg"));
          this.coverImage = Image.createImage("/res/cover.png");
          this.sound = new MusicPlayer(new String[] { "/res/button1.mid", "/res/0.mid", "/res/hit1.mid", "/res/pet1.mid",
              "/res/callup.mid", "/res/levelup.mid", "/res/up.mid", "/res/down.mid",
              "/res/actiontip1.mid", "/res/actiontip2.mid" });
          this.initDone = true;
          break;
        }
      case 1:
        this.initDone = true;
        for (int i = 0; i < 4; i++) {
          this.paymentState = this.licence.verify();
          if (this.paymentState != 0) {
            break;
          }
        }
        if (this.paymentState == 0) {
          Licence.confirm(0);
        }
        break;
      case 2:
        if (directGraphics == null) {
          break;
        }
        loadChapterAssets(false);
        saveProgress();
        this.initDone = true;
        break;
      case 3:
        this.creditsY = 0;
        this.map.reset();
        this.coverImage = Image.createImage("/res/cover.png");
        this.endingMusic = new MusicPlayer(new String[] { "/res/1.mid" });
        this.initDone = true;
        break;
      case 4:
        if (directGraphics == null) {
          break;
        }
        loadChapterAssets(true);
        this.initDone = true;
        break;
      case 5:
        this.coverImage = Image.createImage("/res/cover.png");
        this.initDone = true;
        break;
      default:
        break;
      }
    }
    loadProgress = loadMax;
    loadingRepaint = false;
    repaint();
    if (this.loadBarFull) {
      afterInit();
    }
  }

  /**
   * Reads an int count, then per entry a length byte followed by that many bytes; a length of -1
   * leaves the entry null.
   */
  private void loadActionData(String path) throws Exception
  {
    DataInputStream stream;
    int count;
    actionData = new byte[count = (stream = new DataInputStream(getClass().getResourceAsStream(path)))
        .readInt()][];
    for (int i = 0; i < count; i++) {
      byte length;
      if ((length = stream.readByte()) != -1) {
        actionData[i] = new byte[length];
        actionData[i] = MapManager.readBytes(stream, length);
      }
    }
    stream.close();
  }

  /**
   * Loads a scene file: map data, then an int count of commands, each a type byte and a row-count
   * byte (-1 for none) followed by the rows in the form argTypes gives. Each command queues its id
   * string and, when rows were read, its argument object; the "-111" end marker follows, and the
   * file's last byte is the end action.
   */
  private void loadScene(String path, boolean restore) throws Exception
  {
    if (this.scriptQueue == null) {
      this.scriptQueue = new Vector();
    } else {
      this.scriptQueue.removeAllElements();
    }
    this.map.clear();
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
    this.map.loadData(stream, restore, false);
    int count = stream.readInt();
    for (int i = 0; i < count; i++) {
      byte type = stream.readByte();
      byte id = objectIds[type];
      this.scriptQueue.addElement(new StringBuffer().append("").append(id).toString());
      byte[] format = actionData[type];
      byte rows;
      if ((rows = stream.readByte()) > -1) {
        int length = format.length;
        switch (argTypes[type]) {
        case 0:
          {
            String[] lines = new String[rows];
            for (int j = 0; j < rows; j++) {
              lines[j] = stream.readUTF();
            }
            this.scriptQueue.addElement(lines);
            break;
          }
        case 2:
          {
            byte[][] args = new byte[rows][];
            for (int j = 0; j < rows; j++) {
              args[j] = MapManager.readBytes(stream, length);
            }
            this.scriptQueue.addElement(args);
            break;
          }
        default:
          break;
        }
      }
    }
    this.scriptQueue.addElement("-111");
    this.endAction = stream.readByte();
    stream.close();
  }

  /**
   * Next screen per loadMode: 0 and 5 the title, 1 the payment result, 2 and 4 mission entry, 3
   * credits with music, 6 the sound prompt.
   */
  private void afterInit()
  {
    switch (loadMode) {
    case 0:
    case 5:
      screenId = 3;
      break;
    case 1:
      screenId = 17;
      return;
    case 2:
      resumeGame();
      return;
    case 3:
      this.endingMusic.play(0, 1);
      setFade(false, 0);
      screenId = 12;
      return;
    case 4:
      resumeGame();
      return;
    case 6:
      screenId = -1;
      return;
    default:
      break;
    }
  }

  /**
   * Loads the chapter's map, music and objects, resets fading and pause, sets the turn limit, then
   * either queues the opening scene or restores the chapter record.
   */
  private void loadChapterAssets(boolean restore) throws Exception
  {
    if (this.enemies == null) {
      this.enemies = new Vector(5);
    }
    this.commandBusy = false;
    if (this.map == null) {
      this.map = new MapManager(this);
    }
    this.map.reset();
    this.map.loadMap(this, new StringBuffer().append("/res/").append(mapFileIds[this.chapter]).append(".mpd").toString());
    if (this.music != null) {
      this.music.release(0);
    }
    this.music = null;
    this.music = new MusicPlayer(new String[] { new StringBuffer().append("/res/").append(musicIds[this.chapter]).append(".mid").toString() });
    this.map.loadObjects(new StringBuffer().append("/res/").append(this.chapter).append(".bin").toString(), 0);
    this.map.setView(0, 0, screenWidth, screenHeight);
    this.redrawMap = false;
    this.map.fading = false;
    paused = false;
    if (this.chapter == 5) {
      this.remainTurns = 10;
    } else if (this.chapter == 10) {
      this.remainTurns = 5;
    } else {
      this.remainTurns = 0;
    }
    if (noIntroScript[this.chapter] == 0) {
      loadScene(new StringBuffer().append("/res/a").append(this.chapter).append("0.bin").toString(), restore);
      // Chapter 0 sets every unit's experience to 0 and all but side-2 units to level 1.
      if (this.chapter == 0) {
        for (int i = 0; i < this.map.playerUnits.size(); i++) {
          Hero hero;
          if ((hero = (Hero)this.map.playerUnits.elementAt(i)).side != 2) {
            hero.setLevel((byte)1);
          }
          hero.exp = 0;
        }
        return;
      }
      return;
    }
    this.map.loadRecord(new StringBuffer().append("/res/").append(this.chapter).append(".rdd").toString(), restore);
  }

  /**
   * Reads the saved chapter number; on failure chapter keeps its current value.
   */
  private void loadPlan()
  {
    try {
      SettingsStore store;
      (store = new SettingsStore()).open("rms");
      this.chapter = (byte)SettingsStore.getInt("plan", 0);
      store.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void loadImages() throws Exception
  {
    numberImage = Image.createImage("/res/nums.png");
    deadSprite = new ImageSprite("/res/dead.png", 15, 34);
    this.buttonSprite = new ImageSprite("/res/button.png", 17, 14);
    shadowImage = Image.createImage("/res/shadow.png");
    new SpriteSheet("/res/magic.dat", "/res/magic.png");
    this.goodsSprite = new SpriteSheet("/res/goods.dat", "/res/goods.png");
    this.attackTip = new SpriteSheet("/res/atip.dat", "/res/atip.png");
    this.bombSprite = new SpriteSheet("/res/bom1.dat", "/res/bom1.png");
    this.victoryImage = Image.createImage("/res/rat_tip.png");
    this.tipRoleImage = Image.createImage("/res/tipRole.png");
    this.defeatImage = Image.createImage("/res/eat_tip.png");
    this.arrowSprite = new ImageSprite("/res/jiantou.png", 18, 18);
    this.sleepSprite = new SpriteSheet("/res/sleep.dat", "/res/sleep.png");
    cornerImage = Image.createImage("/res/corner1.png");
    this.rectImage = Image.createImage("/res/rect.png");
    this.badgeImage = Image.createImage("/res/18.png");
    this.stateImage = Image.createImage("/res/state.png");
    this.lockImage = Image.createImage("/res/lock.png");
    loadActionData("/res/action.bin");
    this.levelUpSprite = new ImageSprite("/res/lup.png", 25, 97);
    this.loadSprite = new SpriteSheet("/res/load.dat", "/res/load.png");
  }

  /**
   * Moves the cursor to the neighbour in the given direction if that cell is not blocked, centring
   * the map on it. The status panel then shows the unit under the cursor, or nothing on an empty
   * cell, which also resets the view.
   */
  private void moveCursor(byte direction)
  {
    byte[] cell;
    if ((cell = this.map.neighbor(this.cursorX, this.cursorY, direction, false)) != null) {
      if (!this.map.isBlocked(cell[0], cell[1], false, true)) {
        this.cursorX = cell[0];
        this.cursorY = cell[1];
        this.map.centerOn((byte)this.cursorX, (byte)this.cursorY, true);
      }
      byte occupant;
      if ((occupant = this.map.occupants[this.cursorY * this.map.cols + this.cursorX]) != -128) {
        this.infoHero = (Hero)MapManager.heroesById.get(new StringBuffer().append("").append(occupant).toString());
        return;
      }
      this.map.setView(0, 0, screenWidth, screenHeight);
      this.infoHero = null;
    }
  }

  private void newGame() throws Exception
  {
    this.chapter = 0;
    loadScreen((byte)2);
  }

  /**
   * Advances only when registered; otherwise the activation form replaces the canvas.
   */
  private void nextChapter() throws Exception
  {
    if (Licence.isRegistered()) {
      this.chapter++;
      loadScreen((byte)2);
      return;
    }
    this.form = null;
    this.form = new ActivationForm();
    Main.display.setCurrent(this.form);
  }

  /**
   * Draws the current screen and, on many screens, advances its logic for the frame. The font is
   * bold small on every screen; exceptions go to the application's error handler.
   */
  public final void paint(Graphics g)
  {
    directGraphics = DirectUtils.getDirectGraphics(g);
    g.setFont(Font.getFont(0, 1, 8));
    try {
      switch (screenId) {
      case -1:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedString(g, "是否要开启游戏音效?", 30, screenHeight - 120, 16777215,
            6710886);
        paintSoftKeysLR(g, "", "");
        return;
      case 0:
        {
          // After the last logo, loading mode 6 starts, which reads the settings and then asks
          // about sound.
          if (this.logoIndex >= this.logoImages.length) {
            this.logoImages = null;
            loadScreen((byte)6);
            return;
          }
          // The last logo is shown on black, earlier ones on white.
          g.setColor(this.logoIndex == this.logoImages.length - 1 ? 0 : 16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          int x = (screenWidth - this.logoImages[this.logoIndex].getWidth()) / 2;
          int y = (screenHeight - this.logoImages[this.logoIndex].getHeight()) / 2;
          g.drawImage(this.logoImages[this.logoIndex], x, y, 0);
          if (this.logoFrame >= this.logoDelays[this.logoIndex]) {
            this.logoIndex++;
            this.logoFrame = 0;
            return;
          }
          this.logoFrame++;
          return;
        }
      case 1:
        directGraphics = DirectUtils.getDirectGraphics(g);
        paintLoading(g);
        return;
      case 2:
        paintGame(g);
        return;
      case 3:
        paintMainMenu(g);
        return;
      // Mission entry clears the screen and switches straight to the battle screen's mission fade.
      case 4:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.keyDown = true;
        enterMission();
        return;
      case 5:
        if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
          int x = (screenWidth - 100) / 2;
          int y = (screenHeight - 20) / 3 + 30;
          g.drawImage(this.defeatImage, x + (100 - this.defeatImage.getWidth()) / 2, y + (20 - this.defeatImage.getHeight()) / 2, 0);
          paintFrame(g, x, y + this.offsetY, 100, 20, new boolean[] { false, false, false, false }, true);
          drawShadowString(g, "任务失败!", 60, y + 4, 16777215, true);
          drawShadowString(g, "是否要重新开始战斗?", 35, screenHeight - 30, 16777215,
              true);
          paintSoftKeysLR(g, "", "");
        }
        return;
      case 6:
        {
          this.map.paint(g, directGraphics);
          int x = (screenWidth - 100) / 2;
          int y = (screenHeight - 20) / 2;
          g.drawImage(this.victoryImage, x + (100 - this.victoryImage.getWidth()) / 2 + this.offsetY, y + (20 - this.victoryImage.getHeight()) / 2, 0);
          paintFrame(g, x, y + this.offsetY, 100, 20, new boolean[] { false, false, false, false }, true);
          drawShadowString(g, "恭喜,任务完成!", x + 10 - this.offsetY, y + 4, 16777215, true);
          if (this.offsetY > 0) {
            this.offsetY -= 9;
          } else {
            this.offsetY = 0;
          }
          paintSoftKeysLR(g, "", null);
          return;
        }
      case 7:
        if (!this.inBattle) {
          g.drawImage(this.coverImage, 0, 0, 0);
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedString(g,
            new StringBuffer().append("确定要")
            .append(this.inBattle ? "退出战斗?" : "退出游戏?").toString(), 45,
            screenHeight - 120, 16777215, 6710886);
        paintSoftKeysLR(g, "", "");
        return;
      case 8:
        paintMenuScreen(g);
        return;
      case 9:
        {
          g.drawImage(this.coverImage, 0, 0, 0);
          int height = screenHeight;
          int width = screenWidth;
          directGraphics.fillPolygon(new int[] { 0, 0 + width, 0 + width, 0 }, 0, new int[] { 0, 0, 0 + height, 0 + height }, 0, 4,
              -2013265920);
          drawOutlinedString(g, "记录将会被删除，要继续？", 20,
              screenHeight - 115, 16711680, 16777215);
          paintSoftKeysLR(g, "", "");
          return;
        }
      case 11:
        paintIntro(g);
        return;
      case 12:
        {
          int y = 55;
          int x = (screenWidth - 150) / 2;
          // Once the credits have scrolled out, a fade leads to the closing card, after which a
          // confirm returns to the title.
          if (this.creditsScrolled) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
              String[] lines = { "    神雕传奇2-幻魔归来",
                  "         （全剧终）", "", "",
                  "        更多精彩游戏", "       www.aurora.example" };
              for (int i = 0; i < lines.length; i++) {
                drawOutlinedString(g, lines[i], x + 9, y, 16777215, 6710886);
                y += 16;
              }
              paintSoftKeysLR(g, "", null);
              this.creditsDone = true;
            }
            break;
          }
          g.drawImage(this.coverImage, 0, 0, 0);
          paintLetterbox(g, 50);
          directGraphics.fillPolygon(new int[] { 0, 0 + screenWidth, 0 + screenWidth, 0 }, 0, new int[] { 50, 50, screenHeight - 50, screenHeight - 50 },
              0, 4, 1996488704);
          if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
            g.setClip(0, 50, screenWidth, screenHeight - 50 - 50);
            String[] lines;
            int length = (lines = getCredits()).length;
            int lineY = screenHeight - 50 - this.creditsY;
            boolean visible = false;
            for (int i = 0; i < length; i++) {
              // A line is drawn while its bottom is below y 55; scrolling goes on 2 pixels per
              // frame until the last line has passed above that, then the closing fade starts.
              if (lineY + 12 > 55 || lineY < screenHeight - 50 && lineY + 12 > 55) {
                drawShadowString(g, lines[i], x + 9, lineY, 16777215, false);
                visible = true;
              }
              lineY += 16;
            }
            if (visible) {
              this.creditsY += 2;
              return;
            }
            this.creditsScrolled = true;
            setFade(true, 0);
            return;
          }
          return;
        }
      case 13:
        {
          g.drawImage(this.coverImage, 0, 0, 0);
          int y = screenHeight - 35;
          if (!this.blinkHidden) {
            drawOutlinedString(g, "按任意键开始游戏！", 40, y + 2, 16777215,
                0);
          }
          // The prompt blinks every 8 frames.
          if (this.blinkTimer >= 8) {
            this.blinkTimer = 0;
            this.blinkHidden = !this.blinkHidden;
          }
          this.blinkTimer++;
          return;
        }
      case 14:
        if (fadeScreen(g, 0, 0, screenWidth, screenHeight)) {
          loadNextScene();
        }
        return;
      // Tip screen over the battle; the battle step keeps running behind it except during the
      // level-up tip.
      case 15:
        {
          this.map.paint(g, directGraphics);
          if (!this.levelUpTipShown) {
            runPhase(g, this.selectedHero);
          }
          int y = screenHeight - 50;
          paintLetterbox(g, 50);
          paintSubtitle(g, this.tipText, 10, y + 8, (byte)13, 16776960);
          paintArrows(g, null, "skip");
          return;
        }
      case 17:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Any non-zero licence state replaces the canvas with the error form.
        if (this.paymentState == 0) {
          drawCenteredString(g, "付费成功！", 0, screenHeight / 2 - 13, (byte)2,
              new int[] { 16777215, 6710886 });
          drawCenteredString(g, "按确定键继续游戏！", 0, screenHeight / 2, (byte)2,
              new int[] { 16777215, 6710886 });
        } else {
          this.form = null;
          this.form = new PaymentErrorForm();
          Main.display.setCurrent(this.form);
        }
        paintSoftKeysLR(g, "", null);
        return;
      default:
        return;
      }
    } catch (Exception ex) {
      Main.handleError(ex);
      ex.printStackTrace();
    }
  }

  /**
   * Pauses only in battle and stops the chapter music; the pause menu restarts it on resume.
   */
  private void pauseGame()
  {
    if (screenId == 2) {
      paused = true;
      try {
        if (this.music != null) {
          this.music.stop();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void setCursorTo(Hero hero)
  {
    this.cursorX = hero.col;
    this.cursorY = hero.row;
  }

  /**
   * Attack used for AI-controlled allies: turns to the target, starts the attack with the computed
   * damage and waits in phase 8.
   */
  private void attackTargetHero()
  {
    this.selectedHero.setDirection(MapManager.directionTo((byte)this.selectedHero.col, (byte)this.selectedHero.row, (byte)this.attackTarget.col, (byte)this.attackTarget.row));
    this.selectedHero.attack(false, this.attackTarget, (byte)computeDamage(this.selectedHero, this.attackTarget));
    this.phase = 8;
  }

  /**
   * Starts a death; phase 19 handles player units, which may fail the mission, and phase 20 the
   * others.
   */
  private void killHero(Hero hero) throws Exception
  {
    hero.setFocus(false);
    hero.startDeath();
    this.phase = this.map.playerUnits.contains(hero) ? (byte)19 : (byte)20;
    this.attackTarget = hero;
    this.waitCounter = 0;
  }

  /**
   * Enters phase 29, which waits on the selected unit's effect timer.
   */
  public final void startStateAnimation()
  {
    this.phase = 29;
    this.sound.play(5, 1);
  }

  /**
   * Levels up at 100 experience while the level index is below 8, switching to the level-up count
   * in gameMode 6. Experience is not reduced here; the count brings it down to exp-100, for
   * example 130 to 30.
   */
  private boolean tryLevelUp(Hero hero)
  {
    if (hero.exp >= 100 && hero.level < 8) {
      this.levelUpTipShown = false;
      gameMode = 6;
      showBanner("等级上升！");
      this.sound.play(5, 1);
      this.levelUpExp = (byte)(hero.exp - 100);
      hero.state = 11;
      hero.level++;
      hero.maxHp = Hero.maxHpTable[hero.type][hero.level];
      return true;
    }
    return false;
  }

  /**
   * Chooses an AI move against targets. 1: a target is adjacent, attack now (aiTarget holds it).
   * 2: a free cell next to a target can be reached, so walk pathNodes and attack on arrival
   * (reachedTarget). 3: some cell towards a target can be reached, so walk with no planned attack.
   * -1: nothing to do, also on any exception. Targets earlier in the list win.
   */
  private byte planAction(Hero hero, Vector targets)
  {
    try {
      // Centres the view on the unit and rebuilds reachable around it before judging targets.
      this.map.centerOn((byte)hero.col, (byte)hero.row, false);
      computeReach(hero, hero.moveRange);
      for (int i = 0; i < targets.size(); i++) {
        Hero target;
        if ((target = (Hero)targets.elementAt(i)) != hero) {
          byte type = getAttackType(hero, target);
          this.aiTarget = target;
          switch (type) {
          case 1:
            return 1;
          case 2:
            this.reachedTarget = true;
            return 2;
          default:
            break;
          }
        }
      }
      // No target could be engaged this turn; a route toward one still lets the unit close in.
      this.reachedTarget = false;
      if (canReachAny(hero, targets)) {
        return 3;
      }
      return -1;
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }
  }

  private void scrollMenu(boolean up)
  {
    this.menuScrolling = true;
    this.menuScrollOffset = up ? (byte)7 : (byte)-7;
  }

  /**
   * Black bars of the given height at top and bottom; always returns true.
   */
  private boolean paintLetterbox(Graphics g, int height)
  {
    int bottom = screenHeight - height;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, height);
    g.fillRect(0, bottom, screenWidth, height);
    return true;
  }

  /**
   * Frame loop: repaints unless hidden, drives loading on screen 1 once a bar has been drawn, then
   * sleeps sleepMs, all while holding the canvas lock.
   */
  public final void run()
  {
    while (this.running) {
      synchronized (this) {
        try {
          if (!this.hidden) {
            repaint();
            switch (screenId) {
            case 1:
              if (!this.loadBarDrawn) {
                break;
              }
              updateInit();
              break;
            default:
              break;
            }
          }
          Thread.sleep(this.sleepMs);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Stores the save flag "0" and the chapter in the rms store, then asks each player unit to save
   * its own state.
   */
  private void saveProgress()
  {
    try {
      SettingsStore store;
      (store = new SettingsStore()).open("rms");
      store.put("record", "0");
      this.hasRecord = true;
      store.put("plan", new StringBuffer().append("").append(this.chapter).toString());
      store.close();
      if (this.map != null) {
        for (int i = 0; i < this.map.playerUnits.size(); i++) {
          ((Hero)this.map.playerUnits.elementAt(i)).saveState();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void writeRecord(String name, String key, String value)
  {
    try {
      SettingsStore store;
      (store = new SettingsStore()).open(name);
      store.put(key, value);
      store.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds a route from the centre of the reach grid to the cell at index, greedily taking
   * evalDirections' best step until the goal map cell is reached. Grid coordinates are shifted by
   * one into cellData, whose width is size+2: for size 5 and index 7 the start is (3,3) and the
   * target (3,2). Returns the map cells after the start, or null if a step fails.
   */
  private Vector findCellsInRange(int index, byte size)
  {
    Vector visited = new Vector();
    Vector path = new Vector();
    byte width = size;
    byte startCol = (byte)(size / 2 + 1);
    byte startRow = (byte)(width / 2 + 1);
    byte targetCol = (byte)(index % width + 1);
    byte targetRow = (byte)(index / width + 1);
    byte stride = (byte)(size + 2);
    path.addElement(this.cellData[startRow * stride + startCol]);
    // Visited positions are keyed by column and row written one after the other.
    visited.addElement(new StringBuffer().append(startCol).append("").append(startRow).toString());
    byte col = startCol;
    byte row = startRow;
    byte[] goal = this.cellData[targetRow * stride + targetCol];
    byte[] step;
    do {
      if ((step = evalDirections(col, row, targetCol, targetRow, stride, visited)) == null) {
        return null;
      }
      path.addElement(new byte[] { step[0], step[1] });
      visited.addElement(new StringBuffer().append(step[2]).append("").append(step[3]).toString());
      col = step[2];
      row = step[3];
    } while (step[0] != goal[0] || step[1] != goal[1]);
    path.removeElementAt(0);
    return path;
  }

  /**
   * Routes to the grid index; if the first attempt fails, tries again with its first step ruled
   * out.
   */
  private Vector pickPath(int index, byte size)
  {
    this.aimPending = true;
    Vector path;
    if ((path = findCellsInRange(index, size)) == null) {
      this.retryPath = true;
      path = findCellsInRange(index, size);
    }
    return path;
  }

  private void setMenu(boolean inBattle, byte menuType)
  {
    this.menuType = menuType;
    screenId = 8;
    this.inBattle = inBattle;
    this.selectIndex = 0;
    this.helpScroll = 0;
  }

  /**
   * Marks each target not on side 2 with stance 2 and the damage it would take, multiplied by
   * scale.
   */
  private void previewDamage(byte scale)
  {
    for (int i = 0; i < this.enemies.size(); i++) {
      Hero target;
      if ((target = (Hero)this.enemies.elementAt(i)).side != 2) {
        byte damage = (byte)(computeDamage(this.selectedHero, target) * scale);
        if (target.side != 2) {
          target.stance = 2;
        }
        target.pendingDamage = damage;
      }
    }
  }

  private void resetMenu(byte phase)
  {
    this.attackCursor = 0;
    this.phase = phase;
    this.infoHero = null;
  }

  /**
   * Restarts the intro sound or ending music when the canvas is shown again; the run loop resumes
   * repainting.
   */
  public final void showNotify()
  {
    this.hidden = false;
    switch (screenId) {
    case 11:
      this.sound.play(1, 1);
      return;
    case 12:
      this.endingMusic.play(0, 1);
      break;
    default:
      break;
    }
  }

  /**
   * Enters the battle screen at the objective panel, phase 27, with the panel sliding in from
   * offset 20.
   */
  private void returnToMap()
  {
    screenId = 2;
    gameMode = 4;
    this.heroTurn = 0;
    this.offsetY = 20;
    this.phase = 27;
    this.infoHero = null;
  }

  /**
   * Starts a cutscene: battle screen in cutscene mode, scene music looping, first command taken
   * from the queue.
   */
  private void startScript()
  {
    screenId = 2;
    gameMode = 4;
    cutsceneMode = true;
    try {
      this.music.play(0, -1);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      advanceCommand();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * After loading a chapter: screen 4 with a fade out; its paint moves on to the mission fade.
   */
  private void resumeGame()
  {
    this.keyDown = false;
    screenId = 4;
    setFade(false, 0);
  }

  private void selectHero(Hero hero, byte phase)
  {
    computeReach(hero, hero.moveRange);
    this.phase = phase;
  }

  /**
   * Shows the intro with the first story line typing; paintIntro types the rest.
   */
  private void showIntro()
  {
    screenId = 11;
    this.storyLines = new String[] { "无极经过长年征战，终于统一爱丝哥蒙国，光明，幻灭，无欢三大勇士建立各自城池。修罗担任大将军，协助治理王城。",
        "大将军修罗对幽冥城主幻灭施加魔法，控制幻灭的心智，诱导其叛乱。",
        "幽冥城主幻灭的妹妹，情怡，躲过修罗的刺杀，毅然前往幽冥城，想要探明哥哥叛乱的原因。",
        "同时，天空城，无量城受大将军修罗的命令，统帅大军，浩浩荡荡杀向幽冥城。" };
    setText(this.textBaseX, this.textBaseY, this.storyLines[this.storyIndex], this.introLineChars);
    this.storyIndex++;
  }

  /**
   * gameMode 14 fades in the mission and then starts its script or objective panel.
   */
  private void enterMission()
  {
    screenId = 2;
    gameMode = 14;
    setFade(false, 0);
  }

  /**
   * Switches to the loading screen for a mode, stopping music and dropping the cover picture; mode
   * 4 first reads the saved chapter. A helper thread repaints every 20 ms until updateInit clears
   * loadingRepaint, then repaints once more.
   */
  public final void loadScreen(byte mode) throws Exception
  {
    if (mode == 4) {
      loadPlan();
    }
    if (this.music != null) {
      this.music.stop();
    }
    screenId = 1;
    loadMode = mode;
    this.coverImage = null;
    loadProgress = 0;
    loadMax = screenWidth;
    this.loadBarDrawn = false;
    this.loadBarFull = false;
    this.initDone = false;
    new Thread()
    {
      private final GameMainCanvas canvas;

      {
        this.canvas = GameMainCanvas.this;
        loadingRepaint = true;
      }

      // An exception while waiting restarts the loop; the thread ends after the final repaint.
      public final void run()
      {
        while (true) {
          try {
            while (true) {
              this.canvas.repaint();
              if (!loadingRepaint) {
                break;
              }
              Thread.sleep(20L);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            continue;
          }
          this.canvas.repaint();
          return;
        }
      }
    }.start();
  }

  /**
   * End action 0: restores the chapter record and goes to the objective panel.
   */
  private void loadChapterDefault() throws Exception
  {
    this.map.loadRecord(new StringBuffer().append("/res/").append(this.chapter).append(".rdd").toString(), false);
    returnToMap();
  }

  /**
   * Resets the typewriter to draw text from (x, y), wrapping every chars characters.
   */
  private void setText(int x, int y, String text, byte chars)
  {
    this.textDelay = 0;
    this.textX = x;
    this.textY = y;
    this.textInfo = text;
    this.textPos = 0;
    this.lineChars = chars;
    this.lineStartX = x;
    this.textLen = (short)text.length();
  }

  /**
   * Hands the turn to the next enemy in enemyUnits, or back to the player round once all have
   * acted. A waiting enemy sits out its turn in phase 24; others plan in phase 9.
   */
  private void nextEnemyTurn()
  {
    if (this.enemyHero != null) {
      this.enemyHero.focused = false;
    }
    if (this.heroTurn >= this.map.enemyUnits.size()) {
      startPlayerRound();
      return;
    }
    this.enemyHero = (Hero)this.map.enemyUnits.elementAt(this.heroTurn);
    this.enemyHero.setFocus(false);
    this.infoHero = null;
    if (this.enemyHero.waiting) {
      this.aiTarget = null;
      this.phase = 24;
      this.timer = 0;
    } else {
      this.phase = 9;
    }
    this.heroTurn++;
  }

  private void toggleMusic()
  {
    if (MusicPlayer.muted) {
      if (this.music != null) {
        this.music.stop();
      }
      this.sound.stop();
      return;
    }
    this.sound.play(0, 1);
  }

  private static void toggleSound()
  {
    MusicPlayer.muted = !MusicPlayer.muted;
  }

  /**
   * Moves to the next player-side unit. heroTurn counts steps in the round; once it reaches the
   * number of player units the enemies start. The unit that just acted is marked moved and the
   * first unmoved unit is chosen; AI-controlled units plan in phase 21, waiting ones sit out in
   * phase 26, and others get the cursor in phase 28.
   */
  private void nextTurnStep()
  {
    if (this.selectedHero != null) {
      this.selectedHero.focused = false;
    }
    if (this.heroTurn >= this.map.playerUnits.size()) {
      clearMoved();
      this.heroTurn = 0;
      nextEnemyTurn();
      return;
    }
    if (this.heroTurn > 0) {
      this.selectedHero.moved = true;
    }
    for (int i = 0; i < this.map.playerUnits.size(); i++) {
      Hero hero;
      if (!(hero = (Hero)this.map.playerUnits.elementAt(i)).moved) {
        this.selectedHero = hero;
        this.selectedHero.setFocus(false);
        break;
      }
    }
    // At the start of each round, timed chapters show the rounds left and count down; a round
    // starting with none left fails the mission. Chapter 5 shows 10 first and fails at the start
    // of its eleventh round.
    if (this.heroTurn == 0) {
      switch (this.chapter) {
      case 5:
        if (this.remainTurns <= 0) {
          failMission();
          return;
        }
        break;
      case 10:
        if (this.remainTurns <= 0) {
          failMission();
          return;
        }
        break;
      default:
        break;
      }
      if (this.chapter == 5 || this.chapter == 10) {
        showBanner(new StringBuffer().append("剩余").append(this.remainTurns--).append("回合!").toString());
      }
    }
    if (this.selectedHero.aiControlled) {
      this.infoHero = null;
      this.phase = 21;
    } else {
      if (this.selectedHero.waiting) {
        this.phase = 26;
        this.timer = 0;
        this.heroTurn++;
        return;
      }
      this.phase = 28;
      this.cursorX = (byte)this.selectedHero.col;
      this.cursorY = (byte)this.selectedHero.row;
      this.infoHero = this.selectedHero;
    }
    gameMode = 4;
    this.heroTurn++;
  }

  /**
   * Takes the next command from scriptQueue and starts it; runCommand then waits for it to finish.
   * Nothing happens while the map is blocked, the queue is empty or another call is in progress.
   * Commands with arguments also remove their argument object after the id.
   */
  private void advanceCommand() throws Exception
  {
    if (this.map.blocked) {
      return;
    }
    if (this.scriptQueue.size() <= 0) {
      return;
    }
    if (this.commandBusy) {
      return;
    }
    this.commandBusy = true;
    gameMode = 4;
    byte id = Byte.parseByte((String)this.scriptQueue.elementAt(0));
    this.commandId = id;
    this.scriptQueue.removeElementAt(0);
    if (this.selectedHero != null) {
      this.selectedHero.focused = false;
    }
    this.pendingIds = null;
    switch (id) {
    case -111:
      endScript();
      this.commandBusy = false;
      return;
    // Per-unit changes applied to every listed unit, the last of which becomes the focus; for
    // -110, -98, -97 and -96 runCommand undoes the flags when commandTimer runs out.
    case -110:
    case -107:
    case -103:
    case -98:
    case -97:
    case -96:
      {
        Hero hero = null;
        byte[][] args = (byte[][])this.scriptQueue.elementAt(0);
        this.pendingIds = new byte[args.length];
        for (int i = 0; i < args.length; i++) {
          hero = this.map.heroAt(args[i][0]);
          this.pendingIds[i] = args[i][0];
          switch (id) {
          case -110:
            hero.die();
            break;
          case -107:
            hero.placeAt(args[i][1], args[i][2]);
            break;
          case -103:
            hero.zeroHp();
            break;
          case -98:
            hero.applyBuff((byte)2);
            break;
          case -97:
            hero.hiddenFlag = true;
            break;
          case -96:
            hero.showFlag = true;
            break;
          default:
            break;
          }
        }
        this.selectedHero = hero;
        this.selectedHero.setFocus(false);
        this.scriptQueue.removeElementAt(0);
        this.commandTimer = 20;
        break;
      }
    case -109:
      {
        byte[][] args = (byte[][])this.scriptQueue.elementAt(0);
        for (int i = 0; i < args.length; i++) {
          this.map.heroAt(args[i][0]).setDirection(args[i][1]);
        }
        this.scriptQueue.removeElementAt(0);
        showSelectedHero();
        break;
      }
    case -108:
      {
        String[] lines = (String[])this.scriptQueue.elementAt(0);
        this.scriptQueue.removeElementAt(0);
        showScriptLines(lines);
        break;
      }
    case -106:
      showSelectedHero();
      this.commandText = ((String[])this.scriptQueue.elementAt(0))[0];
      this.scriptQueue.removeElementAt(0);
      break;
    // Pan from one cell to another: cells map to pixels as column*tileWidth, plus half a tile on
    // odd rows, and row*tileHeight/2.
    case -105:
      {
        byte[] args = ((byte[][])this.scriptQueue.elementAt(0))[0];
        this.map.centerOn(args[0], args[1], true);
        this.cameraX = args[0] * this.map.tileWidth;
        if (args[1] % 2 != 0) {
          this.cameraX += this.map.tileWidth / 2;
        }
        this.cameraY = args[1] * this.map.tileHeight / 2;
        this.cameraTargetX = args[2] * this.map.tileWidth;
        if (args[3] % 2 != 0) {
          this.cameraTargetX += this.map.tileWidth / 2;
        }
        this.cameraTargetY = args[3] * this.map.tileHeight / 2;
        // The step is 4 when moving to a lower x or y position. cameraX and cameraY move towards the
        // target while the map offset moves the opposite way.
        this.cameraStepX = (byte)(this.cameraX == this.cameraTargetX ? 0 : this.cameraX > this.cameraTargetX ? 4 : -4);
        this.cameraStepY = (byte)(args[1] == args[3] ? 0 : args[1] > args[3] ? 4 : -4);
        this.scriptQueue.removeElementAt(0);
        break;
      }
    case -104:
      this.commandTimer = ((byte[][])this.scriptQueue.elementAt(0))[0][0];
      this.scriptQueue.removeElementAt(0);
      break;
    case -95:
      setFade(true, 0);
      break;
    case -94:
      setFade(false, 0);
      break;
    // Walk commands: each row is unit id, target column, target row and a focus flag; -93 also
    // marks the unit as scripted. Without a focus flag the last unit listed gets the focus.
    case -93:
    case 2:
      {
        byte[][] args = (byte[][])this.scriptQueue.elementAt(0);
        boolean focused = false;
        Hero hero = null;
        for (int i = 0; i < args.length; i++) {
          byte[] arg = args[i];
          hero = this.map.heroAt(arg[0]);
          if (arg[3] == 1) {
            if (this.selectedHero != null) {
              this.selectedHero.focused = false;
            }
            this.selectedHero = hero;
            hero.setFocus(false);
            focused = true;
          }
          hero.setPath(computeReachVector(hero, arg[1], arg[2]));
          if (id == -93) {
            hero.scripted = true;
          }
        }
        if (!focused) {
          this.selectedHero = hero;
        }
        showSelectedHero();
        this.scriptQueue.removeElementAt(0);
        break;
      }
    // Each listed unit starts its skill animation; runCommand waits for the last one.
    case -4:
      {
        byte[][] args = (byte[][])this.scriptQueue.elementAt(0);
        for (int i = 0; i < args.length; i++) {
          Hero hero;
          (hero = this.map.heroAt(args[i][0])).startSkill();
          this.selectedHero = hero;
        }
        this.selectedHero.setFocus(false);
        showSelectedHero();
        this.scriptQueue.removeElementAt(0);
        break;
      }
    // Each row names an attacker and a target; the target only plays a hurt reaction with 0
    // damage.
    case 8:
      {
        byte[][] args = (byte[][])this.scriptQueue.elementAt(0);
        for (int i = 0; i < args.length; i++) {
          Hero hero;
          (hero = this.map.heroAt(args[i][0])).startAttack();
          this.map.heroAt(args[i][1]).takeDamage((byte)0);
          this.selectedHero = hero;
        }
        showSelectedHero();
        this.scriptQueue.removeElementAt(0);
        break;
      }
    default:
      break;
    }
    // commandId and waitCounter are set again so runCommand starts fresh on this command.
    this.commandBusy = false;
    this.commandId = id;
    this.waitCounter = 0;
  }
}
