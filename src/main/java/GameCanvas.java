/*
 * Runs a MIDP throwing game on a canvas. The player aims and charges a block, throws it at figures
 * walking across several depth rows, and earns points multiplied by a hit streak. A worker thread
 * started in showNotify loops in run: it calls paintFrame(null) to advance updateGame by the
 * elapsed milliseconds, requests a repaint, then waits until drawScene clears frameReady, so
 * updating and drawing take turns under the same lock. updateGame moves through phase 0 intro, 1
 * play, 2 hit reaction, 3 level result and 4 final rating, while subState tracks the block as
 * held, charging, flying, hit or missed. Images and frame tables are rebuilt from packed resource
 * streams and mostly kept across restarts, and saveState and loadState write and read the play
 * state as one fixed sequence of fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game logic runs only while state is 2. In any other state showNotify, paint and run defer to
 * BaseCanvas, which also supplies style, strings, points, paused, leaveKey and the text helpers
 * used here.
 */
public final class GameCanvas extends BaseCanvas
  implements Runnable
{
  private Thread gameThread;
  /**
   * Cleared by hideNotify or at the end of phases 3 and 4. run leaves its loop when it drops, then
   * reports the phase to the listener.
   */
  private boolean running;
  /**
   * Set by run after each update and cleared at the end of drawScene or when drawing throws. run
   * sleeps in 33 ms steps while it stays set.
   */
  private boolean frameReady;
  private long lastTick;
  /**
   * Milliseconds since the previous update. run caps it at 100, so a stall advances the game by at
   * most 100 ms at once.
   */
  private int frameDelta;
  public int screenWidth;
  public int screenHeight;
  private int centerX;
  private int centerY;
  private int digitHeight;
  /**
   * One pixel less than a digit image's width, so neighbouring HUD digits overlap by one column.
   */
  private int digitStep;
  private boolean keyLeft;
  private boolean keyRight;
  /**
   * Set by a press of FIRE, DOWN, 5 or 8 and never cleared on release. handleInput and the phase
   * timelines consume it, so each press acts once.
   */
  private boolean keyAction;
  /**
   * Result screen images, indexed by screenIndex 0 to 2 and loaded on demand in phases 3 and 4.
   */
  public static String[] imagePaths = { "/j", "/a", "/h" };

  /**
   * Pixel heights above the screen bottom, one per row. objects[1] indexes this array. Entry 5
   * (147) is the full scale for flight distance and entry 6 (160) bounds hitIndex. For row 3 the
   * height in distance units is 102 * 1024 / 147 = 710.
   */
  private static final int[] heightLevels = { 
    10, 20, 48, 102, 144, 147, 160 };
  /**
   * Values fall from 1024 at index 0 to 0 at index 15. drawClock reads the table forwards for one
   * coordinate of a hand and backwards for the other, within each 15-mark quarter of the dial.
   */
  private static final int[] sineTable = { 1024, 1018, 1002, 974, 935, 887, 828, 761, 685, 602, 512, 416, 316, 213, 
    107, 0 };
  /**
   * Fill colours for the thrown block. restart, and the end of each hit or miss pause, pick one at
   * random.
   */
  private static final int[] colorPalette = { 16777215, 16761024, 12648384, 12632319, 16761087, 16777152, 12648447 };
  /**
   * setupLevel takes the top colour from one index y. For a different index w it takes the bottom
   * fill from topPalette[w] and the accent from bottomPalette[w], so the upper and lower areas
   * never share a colour.
   */
  private static final int[] topPalette = { 11324884, 16118926, 11981996 };
  private static final int[] bottomPalette = { 9217965, 13158260, 9743756 };
  private MidiPlayer music = new MidiPlayer(this);

  private Image edgeImage;
  private Image hudImage;
  /**
   * Two side frames, used at layers 3 and 2. Each is drawn plain at the left edge and mirrored at
   * the right edge.
   */
  private Sprite[] edgeSprites;
  private Image[] screenImages;
  private Image[] digitImages;
  private Image[] iconImages;
  /**
   * Five HUD slots along hudTop: 0 is the icon the marker walks out of, 1 a slider bar (used
   * twice), 2 the clock and 3 a plain icon. The value -1 appears only while setupLevel fills the
   * slots.
   */
  private int[] slotTypes;
  private int slotSpacing;
  private int slotStartX;
  private int hudTop;
  private int topColor;
  private int bottomColor;
  private int accentColor;
  /**
   * Ten scenery rows of {order, icon, x, y offset from layer top, layer, draw pass}. Column 0 of
   * the first itemCount rows is a shuffled index into the table that names which rows to draw.
   */
  private short[][] itemTable;
  private byte itemCount;
  private Image[] partImages;
  private Sprite[] cellSprites;
  private Sprite[] pointerSprites;
  private Sprite[] markerSprites;
  /**
   * For each kind and group, frames of 5-short records: cell sprite index, x, y, and an x and y
   * shift applied in proportion to the progress within the frame, out of 1024.
   */
  private short[][][][] spriteFrames;
  /**
   * Uses the same record layout for the thrower. A zero count in the resource leaves a null entry.
   */
  private short[][][][] trackFrames;
  /**
   * Line lists for each pose. Each line is six bytes: joint a with its x and y offset, then joint
   * b with its x and y offset. A joint is a record index of the pose.
   */
  private byte[][][][] hitboxes;
  /**
   * Thrower x in pixels: 640/1024 of the width, less 44. On a 176-pixel screen that is 110 - 44 =
   * 66.
   */
  private int buttonX;
  /**
   * Raw bytes of the five level map files, loaded once.
   */
  private byte[][] levelData;
  /**
   * Each row holds nine ints. [0] is x in 1024ths of the width, or Integer.MAX_VALUE while off
   * screen. [1] is the row, and [2] the direction, where 0 enters from the right and moves left.
   * [3] is the edge margin, [5] the kind for pointsFor and [6] a time stamp. [7] is the state: 0
   * waiting, 1 walking, 2 hit, 3 gone. [8] is a pose flag.
   */
  private int[][] objects = null;
  private int objectCount = 0;
  private Random random = new Random();
  private int gameTime = 0;
  private int phase = 0;
  /**
   * 1 is the timed game with random batches; 0 is the five map levels with a hit quota.
   */
  private int mode = 1;
  /**
   * Block state: 0 held, 1 charging, 2 in flight, 3 after a hit, 4 after a miss.
   */
  private int subState = 0;
  /**
   * Charge, in milliseconds held. It is capped at 1024 when the block is thrown and then serves as
   * the flight scale in updateHit.
   */
  private int trackProgress = 0;

  /**
   * Aim captured at the throw. The block's x runs from 640 toward it as distance grows to 1024.
   */
  private int targetX = 0;

  /**
   * Flight time in ms during subState 2. In subStates 3 and 4 it is reused as the start time stamp
   * of the hit or miss pause.
   */
  private int distance = 0;

  private int hitX = 0;

  /**
   * Distance used for height tests. checkHit moves it to the struck row after a hit.
   */
  private int hitDistance = 0;

  /**
   * Height of the block along its arc, in 1024ths. Above 1024 the block passes over targets; below
   * 0 the throw ends.
   */
  private int hitPower = 0;

  /**
   * Highest row the block has risen past, so drawScene paints the block just after that row.
   */
  private int hitIndex = 0;

  private int endTimer = 0;

  private int bgColor = 0;

  /**
   * Random targets from 0 to 511 that sliderP and sliderQ move toward. New targets are picked
   * every 15000 ms of play.
   */
  private int sliderTargetP = 0;

  private int sliderTargetQ = 0;

  private int sliderP = 0;

  private int sliderQ = 0;

  private int resetTime = 0;

  private boolean showHitFlash = false;

  private int aim = 0;

  private int hitKind = 0;

  private int hitTime = 0;

  /**
   * Game time at which the marker leaves the spawn icon. Once 10240 ms have passed since then,
   * drawScene sets it 30720 to 50176 ms ahead.
   */
  private int nextSpawn = 0;

  private int pointerX = 0;

  private int pointerLeft = 0;

  private boolean showProgress = false;

  private int totalTargets = 0;

  /**
   * Good hits needed to pass a level in mode 0.
   */
  private int requiredHits = 0;

  /**
   * Count of good hits: one per positive target, never below zero, shown as two digits.
   */
  private int score = 0;

  /**
   * Streak multiplier from 1 to 99. Each good hit raises it; a bad hit or a miss resets it to 1.
   */
  private int multiplier = 1;

  /**
   * Object struck last, or -1. While it is set, the HUD blinks the last points and multiplier;
   * phase 1 clears it after 2048 ms.
   */
  private int lastHitIndex = -1;

  private int lastHitTime = 0;

  /**
   * Play time in ms since phase 1 began. It drives the hint image slide.
   */
  private int introTime = 0;

  /**
   * Flipped by run about every 166 ms, for blinking HUD digits and hit objects.
   */
  private boolean blink = false;

  private int frameTimer = 0;
  private int level = 0;

  private String hudText;

  private int textWidth;

  private int textHeight;

  /**
   * 0 for a failed level, 2 for a passed one, or the rating h / 3 in phase 4.
   */
  private int screenIndex;

  private String[] overlayText = new String[2];

  /**
   * Sum of totalTargets over finished levels or games. It divides totalBonus for the rating.
   */
  private int totalScore = 0;

  /**
   * Sum of score over the same levels or games.
   */
  private int totalBonus = 0;

  /**
   * Value of points at level start, restored when the level is failed.
   */
  private int savedScore = 0;

  private int lastMultiplier = 1;

  private int lastPoints = 0;

  private int[][][] levelObjects;

  private int levelIndex;

  private boolean showBoxes = false;

  private Image[] bonusImages;

  /**
   * Scratch values for isqrt, kept in fields rather than locals.
   */
  public int isqrtResult;

  public int isqrtBit;

  public int isqrtIter;

  public int isqrtTrial;
  /**
   * Keypad word result from takeKey, or -1. Phase 1 acts on it and then resets it.
   */
  private int pendingKey = -1;
  private boolean showMemory = false;

  /**
   * Built once, on first use, by crc32Of and shared by every image.
   */
  private static long[] crcTable = null;

  /**
   * Caches the screen size and layout anchors, loads the music and registers seven keypad words;
   * phase 1 acts on pendingKey values 0 to 6. An exception silently skips whatever setup follows
   * it.
   */
  public final void layoutScreen() {
    try {
      style.titleColor = 16777215;
      style.textColor = 16777215;

      this.screenWidth = getWidth();
      this.screenHeight = getHeight();
      this.buttonX = (640 * this.screenWidth / 1024);
      this.buttonX -= 44;
      // The lower 160 pixels form the ground area; the HUD icon row sits on this line.
      this.hudTop = (this.screenHeight - 160);
      this.centerX = (this.screenWidth / 2);
      this.centerY = (this.screenHeight / 2);

      this.music.load();
      addKeypadWord("end");
      addKeypadWord("badend");
      addKeypadWord("goodend");
      addKeypadWord("greatend");
      addKeypadWord("complete");
      addKeypadWord("freemem");
      addKeypadWord("mrkelly");

      style.alertColor = 16711680;
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Starts a fresh game in the given mode. Level, points and totals are zeroed before restart so
   * level 0 begins from nothing. The gauge is set to 100 even if restart throws, so a loading
   * screen finishes.
   */
  public final void setMode(int mode, Gauge accumulator) {
    try {
      this.mode = mode;
      this.level = 0;
      this.points = 0;
      this.totalScore = 0;
      this.totalBonus = 0;
      this.multiplier = 1;
      restart(accumulator);
    } catch (Exception localException) {
    }
    accumulator.setValue(100);
  }

  /**
   * Prepares the current level. Resources load before setupLevel, which measures icon widths, and
   * level files load before parseLevel reads them. An error aborts silently, leaving later fields
   * unchanged.
   */
  private void restart(Gauge accumulator) {
    try {
      this.overlayText[0] = null;
      this.overlayText[1] = null;

      loadResources(accumulator);
      loadSpriteData();

      loadLevelFiles();

      accumulator.setValue(97);

      this.gameTime = 0;
      this.subState = 0;
      this.trackProgress = 0;
      this.targetX = 0;
      this.bgColor = colorPalette[(Math.abs(this.random.nextInt()) % 7)];
      this.aim = 512;
      this.score = 0;
      this.totalTargets = 0;
      this.sliderP = 0;
      this.sliderQ = 0;
      this.sliderTargetP = 0;
      this.sliderTargetQ = 0;

      this.lastHitIndex = -1;

      // Snapshot that phase 3 uses to undo this level's points and multiplier if the level is
      // failed.
      this.savedScore = this.points;
      this.lastMultiplier = this.multiplier;

      setupLevel();

      this.phase = 0;
    } catch (Exception localException) {
    }
  }

  /**
   * Serialises the play state as ints, booleans, one byte and shorts, in a fixed order that
   * loadState must mirror field for field. Each object row is written as nine ints. Returns null
   * if anything throws, including when objects or itemTable is null.
   */
  public final byte[] saveState(Gauge accumulator) {
    byte[] saved = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      accumulator.setValue(20);
      dos.writeInt(this.level);
      dos.writeInt(this.mode);

      dos.writeInt(this.objects.length);
      for (int i = 0; i < this.objects.length; i++) {
        for (int j = 0; j < this.objects[i].length; j++) {
          dos.writeInt(this.objects[i][j]);
        }
      }
      dos.writeInt(this.objectCount);
      dos.writeInt(this.gameTime);
      dos.writeInt(this.phase);
      dos.writeInt(this.subState);
      dos.writeInt(this.trackProgress);
      dos.writeInt(this.distance);
      dos.writeInt(this.hitX);
      dos.writeInt(this.hitDistance);
      dos.writeInt(this.hitPower);

      dos.writeInt(this.bgColor);
      dos.writeInt(this.hitIndex);
      dos.writeInt(this.endTimer);
      dos.writeInt(this.targetX);
      dos.writeInt(this.sliderTargetP);
      dos.writeInt(this.sliderTargetQ);
      dos.writeInt(this.sliderP);
      dos.writeInt(this.sliderQ);
      dos.writeInt(this.resetTime);
      dos.writeBoolean(this.showHitFlash);
      dos.writeInt(this.aim);
      dos.writeInt(this.hitKind);
      dos.writeInt(this.hitTime);
      dos.writeBoolean(this.showProgress);
      dos.writeInt(this.totalTargets);
      dos.writeInt(this.requiredHits);
      dos.writeInt(this.score);
      dos.writeInt(this.multiplier);

      dos.writeInt(this.lastHitIndex);
      dos.writeInt(this.lastHitTime);
      dos.writeInt(this.lastMultiplier);
      dos.writeInt(this.lastPoints);
      dos.writeInt(this.totalScore);
      dos.writeInt(this.totalBonus);
      dos.writeInt(this.savedScore);
      dos.writeInt(this.lastMultiplier);

      dos.writeInt(this.levelIndex);

      dos.writeInt(this.points);

      dos.writeInt(this.nextSpawn);
      dos.writeInt(this.pointerX);
      dos.writeInt(this.pointerLeft);

      // Only column 0 of itemTable, the drawing order, is stored. The other columns are rebuilt by
      // setupLevel during loadState's restart.
      dos.writeByte(this.itemCount);
      for (int i = 0; i < this.itemTable.length; i++) {
        dos.writeShort(this.itemTable[i][0]);
      }

      dos.writeInt(this.bottomColor);
      dos.writeInt(this.accentColor);
      dos.writeInt(this.topColor);

      saved = baos.toByteArray();
    } catch (Exception localException) {
    }
    return saved;
  }

  /**
   * Reads what saveState wrote. restart runs first to load resources and build a random level,
   * then every stored field overwrites it, so a saved game keeps its objects, colours and scenery
   * order. Object rows are read as nine ints, and itemTable must already have the length restart
   * gave it.
   */
  public final void loadState(byte[] saved, Gauge accumulator) throws Exception {
    try {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saved));

      this.level = dis.readInt();
      this.mode = dis.readInt();

      restart(accumulator);

      this.objects = new int[dis.readInt()][9];
      for (int i = 0; i < this.objects.length; i++) {
        for (int j = 0; j < this.objects[i].length; j++) {
          this.objects[i][j] = dis.readInt();
        }
      }
      this.objectCount = dis.readInt();
      this.gameTime = dis.readInt();
      this.phase = dis.readInt();
      this.subState = dis.readInt();
      this.trackProgress = dis.readInt();
      this.distance = dis.readInt();
      this.hitX = dis.readInt();
      this.hitDistance = dis.readInt();
      this.hitPower = dis.readInt();
      this.bgColor = dis.readInt();
      this.hitIndex = dis.readInt();
      this.endTimer = dis.readInt();
      this.targetX = dis.readInt();
      this.sliderTargetP = dis.readInt();
      this.sliderTargetQ = dis.readInt();
      this.sliderP = dis.readInt();
      this.sliderQ = dis.readInt();
      this.resetTime = dis.readInt();
      this.showHitFlash = dis.readBoolean();
      this.aim = dis.readInt();
      this.hitKind = dis.readInt();
      this.hitTime = dis.readInt();
      this.showProgress = dis.readBoolean();
      this.totalTargets = dis.readInt();
      this.requiredHits = dis.readInt();
      this.score = dis.readInt();
      this.multiplier = dis.readInt();

      this.lastHitIndex = dis.readInt();
      this.lastHitTime = dis.readInt();
      this.lastMultiplier = dis.readInt();
      this.lastPoints = dis.readInt();
      this.totalScore = dis.readInt();
      this.totalBonus = dis.readInt();
      this.savedScore = dis.readInt();
      this.lastMultiplier = dis.readInt();

      this.levelIndex = dis.readInt();

      this.points = dis.readInt();

      this.nextSpawn = dis.readInt();
      this.pointerX = dis.readInt();
      this.pointerLeft = dis.readInt();

      this.itemCount = dis.readByte();
      for (int i = 0; i < this.itemTable.length; i++) {
        this.itemTable[i][0] = dis.readShort();
      }

      this.bottomColor = dis.readInt();
      this.accentColor = dis.readInt();
      this.topColor = dis.readInt();

      dis.close();
    } catch (Exception localException) {
    }
    accumulator.setValue(100);
  }

  /**
   * Loads each sprite and image set only while it is still null, so restarts reuse them. The min
   * and max values passed to loadImages split the gauge across 0 to 93. screenImages becomes an
   * empty three-slot array on every call, and the edge and HUD images are reloaded each time.
   */
  private void loadResources(Gauge accumulator) {
    if (this.cellSprites == null) {
      Image[] frames = loadImages(getClass().getResourceAsStream("l"), accumulator, 0, 64);
      this.cellSprites = new Sprite[frames.length];
      for (int i = 0; i < this.cellSprites.length; i++) {
        this.cellSprites[i] = new Sprite(frames[i]);
      }
    }
    if (this.partImages == null) {
      this.partImages = loadImages(getClass().getResourceAsStream("m"), accumulator, 64, 75);
    }
    if (this.pointerSprites == null) {
      Image[] frames = loadImages(getClass().getResourceAsStream("o"), accumulator, 75, 80);
      this.pointerSprites = new Sprite[frames.length];
      for (int i = 0; i < this.pointerSprites.length; i++) {
        this.pointerSprites[i] = new Sprite(frames[i]);
      }
    }
    if (this.markerSprites == null) {
      Image[] frames = loadImages(getClass().getResourceAsStream("f"), accumulator, 80, 85);
      this.markerSprites = new Sprite[frames.length];
      for (int i = 0; i < this.markerSprites.length; i++) {
        this.markerSprites[i] = new Sprite(frames[i]);
      }
    }
    if (this.iconImages == null) {
      this.iconImages = loadImages(getClass().getResourceAsStream("n"), accumulator, 85, 92);
      System.out.println("loaded n and length is " + this.iconImages.length);
    }
    System.out.println("loaded n");
    if (this.digitImages == null) {
      this.digitImages = loadImages(getClass().getResourceAsStream("d"), accumulator, 92, 93);
      this.digitHeight = this.digitImages[0].getHeight();
      this.digitStep = (this.digitImages[0].getWidth() - 1);
    }
    System.out.println("loaded d");
    System.out.println("load graphics called");
    this.screenImages = new Image[3];

    if (this.bonusImages == null) {
      // The range 93 to 93 is empty, so loadImages does not move the gauge while reading this set.
      this.bonusImages = loadImages(getClass().getResourceAsStream("b"), accumulator, 93, 93);
    }
    System.out.println("kellycube = " + this.bonusImages.length);

    try {
      this.edgeImage = Image.createImage("/k");
      Image[] frames = loadImages(getClass().getResourceAsStream("c"), accumulator, 93, 94);
      this.edgeSprites = new Sprite[frames.length];
      for (int i = 0; i < frames.length; i++) {
        this.edgeSprites[i] = new Sprite(frames[i]);
      }
      this.hudImage = Image.createImage("/g");
      accumulator.setValue(95);
    } catch (Exception localException) {
    }
  }

  /**
   * Drops image references to make room for the result screens; the next restart reloads them.
   * screenImages keeps its array with emptied slots, which phases 3 and 4 fill right after calling
   * this.
   */
  public final void releaseImages() {
    try {
      this.edgeImage = null;
      this.hudImage = null;
      int i;
      if (this.cellSprites != null) {
        for (i = 0; i < this.cellSprites.length; i++) {
          this.cellSprites[i] = null;
        }
        this.cellSprites = null;
      }
      if (this.partImages != null) {
        for (i = 0; i < this.partImages.length; i++) {
          this.partImages[i] = null;
        }
        this.partImages = null;
      }
      if (this.edgeSprites != null) {
        for (i = 0; i < this.edgeSprites.length; i++) {
          this.edgeSprites[i] = null;
        }
        this.edgeSprites = null;
      }
      if (this.pointerSprites != null) {
        for (i = 0; i < this.pointerSprites.length; i++) {
          this.pointerSprites[i] = null;
        }
        this.pointerSprites = null;
      }
      if (this.markerSprites != null) {
        for (i = 0; i < this.markerSprites.length; i++) {
          this.markerSprites[i] = null;
        }
        this.markerSprites = null;
      }
      if (this.screenImages != null) {
        for (i = 0; i < this.screenImages.length; i++) {
          this.screenImages[i] = null;
        }
      }
      if (this.iconImages != null) {
        for (i = 0; i < this.iconImages.length; i++) {
          this.iconImages[i] = null;
        }
        this.iconImages = null;
      }
      if (this.digitImages != null) {
        for (i = 0; i < this.digitImages.length; i++) {
          this.digitImages[i] = null;
        }
        this.digitImages = null;
      }
    } catch (Exception localException) {
    }
  }

  /**
   * Reads three nested tables, each count an unsigned byte. spriteFrames and hitboxes go by kind,
   * then group, then frame or pose, then records; trackFrames also allows zero counts, stored as
   * null. A failed read keeps what was built so far and is ignored.
   */
  private void loadSpriteData()
  {
    if (this.spriteFrames == null) {
      InputStream in = getClass().getResourceAsStream("e");
      try {
        DataInputStream stream = new DataInputStream(in);
        int size = stream.readByte() & 0xFF;
        this.spriteFrames = new short[size][][][];
        for (int i = 0; i < size; i++) {
          int size1 = stream.readByte() & 0xFF;
          this.spriteFrames[i] = new short[size1][][];
          for (int k = 0; k < size1; k++) {
            int size2 = stream.readByte() & 0xFF;
            this.spriteFrames[i][k] = new short[size2][];
            for (int m = 0; m < size2; m++) {
              int size3 = stream.readByte() & 0xFF;
              // Five shorts per record, in the layout described at spriteFrames.
              this.spriteFrames[i][k][m] = new short[5 * size3];
              for (int n = 0; n < size3; n++) {
                this.spriteFrames[i][k][m][(n * 5 + 0)] = stream.readShort();
                this.spriteFrames[i][k][m][(n * 5 + 1)] = stream.readShort();
                this.spriteFrames[i][k][m][(n * 5 + 2)] = stream.readShort();
                this.spriteFrames[i][k][m][(n * 5 + 3)] = stream.readShort();
                this.spriteFrames[i][k][m][(n * 5 + 4)] = stream.readShort();
              }
            }
          }
        }
        stream.close();
      }
      catch (Exception localException1)
      {
      }
    }

    if (this.trackFrames == null) {
      InputStream in = getClass().getResourceAsStream("p");
      try {
        DataInputStream stream = new DataInputStream(in);
        int size = stream.readByte() & 0xFF;
        this.trackFrames = new short[size][][][];
        for (int i = 0; i < size; i++) {
          int size1 = stream.readByte() & 0xFF;
          this.trackFrames[i] = new short[size1][][];
          for (int k = 0; k < size1; k++) {
            int size2 = stream.readByte() & 0xFF;
            if (size2 == 0) {
              this.trackFrames[i][k] = null;
            }
            else {
              this.trackFrames[i][k] = new short[size2][];
              for (int m = 0; m < size2; m++) {
                int size3 = stream.readByte() & 0xFF;
                if (size3 == 0) {
                  this.trackFrames[i][k][m] = null;
                }
                else {
                  this.trackFrames[i][k][m] = new short[5 * size3];
                  for (int n = 0; n < size3; n++) {
                    this.trackFrames[i][k][m][(n * 5 + 0)] = stream.readShort();
                    this.trackFrames[i][k][m][(n * 5 + 1)] = stream.readShort();
                    this.trackFrames[i][k][m][(n * 5 + 2)] = stream.readShort();
                    this.trackFrames[i][k][m][(n * 5 + 3)] = stream.readShort();
                    this.trackFrames[i][k][m][(n * 5 + 4)] = stream.readShort();
                  }
                }
              }
            }
          }
        }
        stream.close();
      }
      catch (Exception localException2)
      {
      }
    }

    if (this.hitboxes == null) {
      InputStream in = getClass().getResourceAsStream("q");
      try {
        DataInputStream stream = new DataInputStream(in);
        int size = stream.readByte() & 0xFF;
        this.hitboxes = new byte[size][][][];
        for (int i = 0; i < size; i++) {
          int size1 = stream.readByte() & 0xFF;
          this.hitboxes[i] = new byte[size1][][];
          for (int k = 0; k < size1; k++) {
            int size2 = stream.readByte() & 0xFF;
            this.hitboxes[i][k] = new byte[size2][];
            for (int m = 0; m < size2; m++) {
              int size3 = stream.readByte() & 0xFF;
              this.hitboxes[i][k][m] = new byte[size3];
              for (int n = 0; n < size3; n++) {
                this.hitboxes[i][k][m][n] = stream.readByte();
              }
            }
          }
        }
        stream.close();
      }
      catch (Exception localException3)
      {
      }
    }
  }

  /**
   * Reads /level0.map to /level4.map whole, 64 bytes at a time, into levelData. A file that fails
   * to read leaves its slot null.
   */
  private void loadLevelFiles()
  {
    if (this.levelData == null) {
      this.levelData = new byte[5][];
      int offset = 0;
      byte[] temp = new byte[64];
      for (int i = 0; i < 5; i++) {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/level" + i + ".map"));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          int length;
          for (; (length = dis.read(temp)) > 0; baos.write(temp, 0, length));
          baos.close();
          dis.close();
          this.levelData[i] = baos.toByteArray();
        }
        catch (IOException localIOException)
        {
        }
      }
    }
  }

  /**
   * Rebuilds the current level while keeping level, mode, points and totals, none of which restart
   * touches.
   */
  public final void reset(Gauge accumulator)
  {
    restart(accumulator);
    accumulator.setValue(100);
  }

  /**
   * Clears held keys so a press made before hiding does not carry over. Outside the game screen
   * BaseCanvas handles the call. Otherwise a new thread starts unless the game is paused or
   * already running; a thread that is still alive only has running set again rather than gaining a
   * second one.
   */
  public final void showNotify()
  {
    clearKeys();

    if (this.state != 2) {
      super.showNotify();
    }
    else {
      if ((!this.paused) && (!this.running)) {
        if (this.gameThread == null) {
          this.running = true;
          this.gameThread = new Thread(this);
          this.gameThread.start();
        } else if (this.gameThread.isAlive())
        {
          this.running = true;
        }
        else {
          this.running = true;
          this.gameThread = new Thread(this);
          this.gameThread.start();
        }
      }

      this.music.resume();
    }
  }

  /**
   * Clearing running ends run's loop after its current frame.
   */
  public final void hideNotify()
  {
    super.hideNotify();
    this.music.stop();
    this.running = false;
  }

  public final void paint(Graphics g) {
    if (this.state != 2) try { super.paint(g);
      } catch (Exception localException) {
      } 
    else
      paintFrame(g);
  }

  /**
   * Synchronized, so an update from run (where g is null) and drawing from paint never overlap. A
   * drawing error clears frameReady so run stops waiting.
   */
  private synchronized void paintFrame(Graphics g)
  {
    if (g == null) {
      updateFrame();
    }
    else try { drawScene(g); } catch (Exception localException) {
        this.frameReady = false;
      }
  }

  private void updateFrame() {
    try {
      updateGame(this.frameDelta);
    } catch (Exception localException) {
    }
  }

  /**
   * Mixes each 8-bit channel from a toward b by alpha percent. For example, a red of 0 moving
   * toward 255 at alpha 8 gives 0 + 255 * 8 / 100 = 20.
   */
  private static int blendColor(int a, int b, int alpha) {
    int ar = a >> 16 & 0xFF; int ag = a >> 8 & 0xFF; int ab = a & 0xFF;

    int br = b >> 16 & 0xFF; int bg = b >> 8 & 0xFF; int bb = b & 0xFF;
    return ((ar + (br - ar) * alpha / 100 & 0xFF) << 16) + (
      (ag + (bg - ag) * alpha / 100 & 0xFF) << 8) + (
      (ab + (bb - ab) * alpha / 100 & 0xFF));
  }

  /**
   * In phases 3 and 4, paints the result image and two overlay lines on white. Otherwise it paints
   * the lower and upper areas, the HUD icon row, the layers from 7 down to 0 with objects and the
   * flying block, the thrower, the held block, the HUD, the intro text and the hint. It ends by
   * clearing frameReady, which releases run for the next update.
   */
  public final void drawScene(Graphics g)
  {
    g.setClip(0, 0, getWidth(), getHeight());
    if ((this.phase == 3) || (this.phase == 4)) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, getHeight());
      if ((this.screenImages != null) && (this.screenImages[this.screenIndex] != null))
      {
        int imgY = getHeight() - this.screenImages[this.screenIndex].getHeight();
        g.drawImage(this.screenImages[this.screenIndex], 0, imgY, 0);
      }
      if (this.overlayText[0] != null) {
        drawText(g, this.overlayText[0], style.font, this.centerX, this.digitHeight, 17, false, true, true);
      }
      if (this.overlayText[1] != null) {
        drawText(g, this.overlayText[1], style.font, this.centerX, getHeight() - this.digitHeight - measureHeight(this.overlayText[1]), 17, false, true, true);
      }
    }
    else
    {
      g.setColor(this.bottomColor);
      g.fillRect(0, this.hudTop, this.screenWidth, this.screenHeight);
      if (this.showProgress) {
        // While charging, a lighter band rises from the ground line. Its top is at hudTop + (1024
        // - trackProgress) * 147 / 1024, so at full charge it starts at hudTop. Four thinner,
        // brighter bands, each (16 - i) * trackProgress / 1024 pixels tall, mark its edge.
        g.setColor(blendColor(this.bottomColor, 16777215, 8));
        g.fillRect(0, this.hudTop + Math.max(1024 - this.trackProgress, 0) * heightLevels[5] / 1024, this.screenWidth, this.screenHeight);
        for (int i = 4; i < 11; i += 2) {
          g.setColor(blendColor(this.bottomColor, 16777215, i * 4));
          g.fillRect(0, this.hudTop + Math.max(1024 - this.trackProgress, 0) * heightLevels[5] / 1024, this.screenWidth, (16 - i) * this.trackProgress / 1024);
        }
      }
      g.setColor(this.topColor);
      g.fillRect(0, 0, this.screenWidth, this.hudTop);
      g.setColor(8355711);
      g.drawLine(0, this.hudTop, this.screenWidth, this.hudTop);

      // Icons stand on the hudTop line, their bottom row overlapping it by one pixel.
      int y = this.hudTop + 1 - this.iconImages[0].getHeight();
      // m is the ms since nextSpawn. It is negative before the marker appears, and between 0 and
      // 4096 the spawn icon is swapped for icon 10.
      int x = this.slotStartX; int j = -1; int k = -1; int m = this.gameTime - this.nextSpawn;
      // Rescheduling happens here, during drawing: 10240 ms after a spawn, the next one is set
      // 30720 to 50176 ms ahead.
      if (m > 10240) {
        this.nextSpawn = (this.gameTime + Math.abs(this.random.nextInt()) % 20 * 1024 + 30720);
        m = this.gameTime - this.nextSpawn;
      }
      for (int i = 0; i < this.slotTypes.length; i++) {
        if (this.slotTypes[i] == 2)
        {
          drawClock(g, x + this.iconImages[this.slotTypes[i]].getWidth() / 2, y + this.iconImages[this.slotTypes[i]].getHeight() / 2);
        }
        else {
          if (this.slotTypes[i] == 0) {
            this.pointerLeft = x;
            this.pointerX = (x + this.iconImages[this.slotTypes[i]].getWidth() / 2);

            if ((m > 0) && (m < 4096) && (this.phase != 0))
              g.drawImage(this.iconImages[10], x, y, 0);
            else {
              g.drawImage(this.iconImages[0], x, y, 0);
            }
          }
          else
          {
            g.drawImage(this.iconImages[this.slotTypes[i]], x, y, 0);
          }
          if (this.slotTypes[i] == 1) {
            // j and k record the x positions of the first and second slider slots.
            if (j == -1) j = x; else {
              k = x;
            }
          }
        }
        x += this.iconImages[this.slotTypes[i]].getWidth() + this.slotSpacing;
      }
      // Sliders fill upward inside icon 1, with a 2-pixel border. A value v fills v * barHeight /
      // 1024 pixels, so the 0 to 511 targets fill at most half the bar.
      int barHeight = this.iconImages[1].getHeight() - 4;
      g.setColor(8355711);
      if (this.sliderP != 0) {
        g.fillRect(j + 2, y + barHeight + 2 - this.sliderP * barHeight / 1024, this.iconImages[1].getWidth() - 4, this.sliderP * barHeight / 1024);
      }
      if (this.sliderQ != 0) {
        g.fillRect(k + 2, y + barHeight + 2 - this.sliderQ * barHeight / 1024, this.iconImages[1].getWidth() - 4, this.sliderQ * barHeight / 1024);
      }

      if ((this.phase != 3) && (this.phase != 4))
      {
        if ((this.phase != 0) && (m > 0)) {
          // Walk frames cycle 0, 1, 2, 1 every 128 ms, offset to marker frames 8 to 10.
          int frame = m / 128 % 4;
          if (frame == 3) frame = 1;
          frame += 8;
          // After 2048 ms the marker walks along hudTop at screenWidth pixels per 4096 ms:
          // rightward when nextSpawn is odd, leftward when it is even. Before that it slides from
          // a quarter screen right of the icon centre to the centre and drops 16 pixels, clipped
          // to the inside of icon 10.
          if (m > 2048) {
            if ((this.nextSpawn & 0x1) != 0)
              drawMarker(g, 1, frame, this.pointerX + (m - 2048) * this.screenWidth / 4096, this.hudTop + 3);
            else
              drawMarker(g, 0, frame, this.pointerX - (m - 2048) * this.screenWidth / 4096, this.hudTop + 3);
          }
          else {
            g.setClip(this.pointerLeft + 1, y + 1, this.iconImages[10].getWidth() - 2, 100);
            drawMarker(g, 0, frame, this.pointerX - (m / 2 - 1024) * this.screenWidth / 4096, this.hudTop + 3 + (m - 2048) / 128);
            g.setClip(0, 0, this.screenWidth, getHeight());
          }
        }
        g.setColor(0);
        if (this.subState == 2)
          try
          {
            // The accent-coloured copy is drawn at ground level without the bounce term,
            // underneath the block that is painted later.
            int lift = heightLevels[5] * this.distance / 1024;
            drawSolidBlock(g, this.hitX * this.screenWidth / 1024, this.screenHeight - lift, 16, 32, this.targetX - 640, 0, 1024, this.accentColor, this.accentColor);
          }
          catch (Exception localException)
          {
          }
      }
      // Layers are painted from 7 down to 0, so lower-numbered rows cover higher ones. Scenery is
      // added at layers 3 and 2, at fixed offsets of 170 and 139 pixels above the bottom.
      for (int i = 7; i >= 0; i--) {
        if (i == 3) {
          int top = this.screenHeight - 170;
          this.edgeSprites[0].setTransform(0);
          this.edgeSprites[0].setPosition(0, top);
          this.edgeSprites[0].paint(g);
          this.edgeSprites[0].setTransform(2);

          this.edgeSprites[0].setPosition(getWidth() - this.edgeSprites[0].getWidth(), top);
          this.edgeSprites[0].paint(g);

          // Pass a = 0 and then a = 1 orders the items within one layer by their column 5.
          for (int a = 0; a < 2; a++) {
            for (int n = 0; n < this.itemCount; n++) {
              short item = this.itemTable[n][0];
              if ((this.itemTable[item][5] == a) && (this.itemTable[item][4] == i))
                g.drawImage(this.iconImages[this.itemTable[item][1]], this.itemTable[item][2], this.itemTable[item][3] + top, 0);
            }
          }
        }
        if (i == 2) {
          int top = this.screenHeight - 139;
          this.edgeSprites[1].setTransform(0);
          this.edgeSprites[1].setPosition(0, top);
          this.edgeSprites[1].paint(g);
          this.edgeSprites[1].setTransform(2);

          this.edgeSprites[1].setPosition(getWidth() - this.edgeSprites[1].getWidth(), top);
          this.edgeSprites[1].paint(g);

          for (int a = 0; a < 2; a++) {
            for (int n = 0; n < this.itemCount; n++) {
              short item = this.itemTable[n][0];
              if ((this.itemTable[item][5] == a) && (this.itemTable[item][4] == i))
                g.drawImage(this.iconImages[this.itemTable[item][1]], this.itemTable[item][2], this.itemTable[item][3] + top, 0);
            }
          }
        }
        if ((this.objects != null) && (this.phase != 3) && (this.phase != 4))
        {
          for (int n = 0; n < this.objects.length; n++)
            if ((this.objects[n][1] == i) && ((this.objects[n][7] == 1) || ((this.objects[n][7] == 2) && ((this.gameTime - this.objects[n][6] < 1024) || (this.blink))))) {
              // x is scaled from 1024ths to pixels; y is the row's height above the bottom. A
              // small base is drawn under each object.
              int ox = this.objects[n][0] * this.screenWidth / 1024; int oy = this.screenHeight - heightLevels[this.objects[n][1]];
              g.setColor(this.accentColor);
              g.fillRect(ox - 9, oy - 2, 18, 4);
              g.fillRect(ox - 6, oy - 3, 12, 6);
              if (this.objects[n][7] == 2) {
                if (this.objects[n][5] == 7)
                  drawPointer(g, ox, oy, n, 3);
                else {
                  int frame = (this.gameTime - this.objects[n][6]) / 100;
                  int anim = (this.gameTime - this.objects[n][6]) % 100 * 1024 / 100;

                  // Hit animations use groups 2 and 3; rows above 3 use the second group of each
                  // pair.
                  drawPart(g, ox, oy, this.objects[n][5], ((i > 3) ? 1 : 0) + 2, frame, anim, this.objects[n][2] == 0);
                }
              }
              else if (this.objects[n][5] == 7)
                drawPointer(g, ox, oy, n, 2);
              else if (this.objects[n][5] == 8) {
                int frame;
                // With showBoxes on, kind 8 uses 16 bonus frames at 128 ms each, reversed for
                // direction 0. Otherwise it uses 8 marker frames at 50 ms each. A non-zero [8]
                // holds it on frame 0.
                if (this.showBoxes) {
                  if (this.objects[n][8] == 0)
                    frame = (this.gameTime - this.objects[n][6]) / 128 % 16;
                  else {
                    frame = 0;
                  }
                  if (this.objects[n][2] == 0) {
                    frame = (16 - frame) % 16;
                  }
                  g.drawImage(this.bonusImages[frame], ox - 11, oy - 26, 0);
                }
                else {
                  if (this.objects[n][8] == 0)
                    frame = (this.gameTime - this.objects[n][6]) / 50 % 8;
                  else {
                    frame = 0;
                  }
                  drawMarker(g, this.objects[n][2], frame, ox, oy);
                }
              }
              else {
                int frame = (this.gameTime - this.objects[n][6]) / 100;
                int anim = (this.gameTime - this.objects[n][6]) % 100 * 1024 / 100;

                drawPart(g, ox, oy, this.objects[n][5], (i > 3) ? 1 : 0, frame, anim, this.objects[n][2] == 0);
              }
            }
          // The block is painted right after row hitIndex + 1. Rows at or below hitIndex are
          // painted later and so cover it.
          if ((this.hitIndex + 1 == i) && (this.subState == 2))
          {
            int lift = heightLevels[5] * this.distance / 1024;
            // bounce lifts the block by up to 38 pixels per 1024 of hitPower. The squash argument,
            // (1024 - distance) * 1024 / trackProgress, flattens it as it travels: at distance 512
            // after a 1024 charge it is 512.
            int bounce = 38 * this.hitPower / 1024;

            drawSolidBlock(g, this.hitX * this.screenWidth / 1024, this.screenHeight - lift - bounce, 16, 32, this.targetX - 640, 0, (1024 - this.distance) * 1024 / this.trackProgress, 0, this.bgColor);
          }
        }
      }
      g.setColor(16777215);
      g.drawImage(this.hudImage, 0, this.screenHeight - this.hudImage.getHeight(), 0);
      if (this.phase == 2) {
        int pose = 0;
        // Phase 2 poses: hitKind 4 gives pose 1, hitKind 2 gives pose 2, and anything else gives
        // pose 0.
        if (this.hitKind == 2) pose = 2; else if (this.hitKind == 2) pose = 3; else if (this.hitKind == 4) pose = 1;
        drawThrowerPose(g, pose, this.buttonX, this.screenHeight);
      }
      else {
        drawThrower(g, this.buttonX, this.screenHeight, this.aim, (this.subState == 2) || (this.subState == 3) || (this.subState == 4));
      }
      // The held block. While charging it sinks by up to heightLevels[1] / 2 = 10 pixels and
      // shifts sideways in proportion to 640 - aim. At rest it sits 15 pixels above the row 1
      // line, at 640/1024 of the width.
      if ((this.subState == 1) || (this.subState == 0))
      {
        int dip = 0; int dx = 0;
        if (this.subState == 1) {
          dip = heightLevels[1] * this.trackProgress / 1024 / 2;
          dx = heightLevels[1] * this.trackProgress / heightLevels[5] / 2;
        }
        int blockX = 640 + dx * (640 - this.aim) / 1024;
        blockX = blockX * this.screenWidth / 1024;

        int blockY = this.screenHeight - heightLevels[1] + dip - 15;

        // These lines tilt the block with the aim. (2 * aim - 1024)^2 / 1024 reaches 1024 at aim 0
        // or 1024, which gives a 3-pixel shift; aim 512 gives no shift.
        int adjust = 2 * this.aim - 1024;
        adjust = adjust * adjust / 1024;
        dx = adjust * 3 / 1024;
        adjust = (this.aim - 512) * 3 / 1024;

        drawSolidBlock(g, blockX - dx, blockY + adjust, 16, 32, this.aim - 640, 0, 1024, 0, this.bgColor);
      }
      drawHud(g);
      if (this.phase == 0) {
        // The intro layout splits the free height into thirds: the level title at h in mode 0, and
        // the boxed hudText at 2h plus one digit row.
        int h = (this.screenHeight - this.digitHeight - this.textHeight) / 3;
        if (this.mode == 0) {
          drawText(g, wrapText(joinText(this.strings[1], this.strings[0], styleText("" + (this.level + 1), style.smallFont)), this.screenWidth - 5), style.font, this.centerX, h, 17, true, true, true);
        }

        g.setColor(0);
        g.fillRoundRect((this.screenWidth - this.textWidth) / 2 - 6, h * 2 + this.digitHeight - 6, this.textWidth + 12, this.textHeight + 12, 12, 12);
        g.setColor(16777215);
        g.fillRoundRect((this.screenWidth - this.textWidth) / 2 - 5, h * 2 + this.digitHeight - 5, this.textWidth + 10, this.textHeight + 10, 12, 12);
        drawText(g, this.hudText, style.font, this.centerX, h * 2 + this.digitHeight, 17, false, false, false);
      }

      // The hint image stays for 3072 ms, then slides down out of view by 5120 ms; leaveKey picks
      // the corner.
      if ((isInGame()) && (this.introTime < 5120)) {
        int yOff = (this.introTime - 3072) * this.edgeImage.getHeight() / 2048;
        if (yOff < 0) {
          yOff = 0;
        }
        // A leaveKey of -6 puts the hint at the left corner and -7 at the right corner; any other
        // value draws no hint.
        if (this.leaveKey == -6) {
          g.drawImage(this.edgeImage, -1, this.screenHeight - this.edgeImage.getHeight() + yOff, 20);
        } else if (this.leaveKey == -7)
        {
          g.drawImage(this.edgeImage, this.screenWidth + 1 - this.edgeImage.getWidth(), this.screenHeight - this.edgeImage.getHeight() + yOff, 20);
        }
      }
      g.setColor(16773200);
    }

    if (this.paused) {
      drawText(g, wrapText(this.strings[14], this.screenWidth - 5), style.font, this.centerX, this.centerY, 17, true, true, true);
    }

    if (this.state == 2) {
      this.frameReady = false;
    }
  }

  /**
   * Anchored at bottom centre; a non-zero mirrored mirrors it.
   */
  private void drawMarker(Graphics g, int mirrored, int frame, int dx, int dy)
  {
    Sprite sprite = this.markerSprites[frame];
    if (mirrored == 0)
      sprite.setTransform(0);
    else {
      sprite.setTransform(2);
    }
    sprite.setPosition(dx - sprite.getWidth() / 2, dy - sprite.getHeight());
    sprite.paint(g);
  }

  /**
   * [8] = 0 picks the moving pose (sprite 1) and anything else the still pose (sprite 0). Sprite top
   * sits on top, offset to the facing side.
   */
  private void drawPointer(Graphics g, int dx, int dy, int i, int top) {
    int pose = 1;
    if (this.objects[i][8] != 0) {
      pose = 0;
    }
    int mx = 0;
    if (this.objects[i][2] != 0) {
      this.pointerSprites[pose].setTransform(0);
      this.pointerSprites[top].setTransform(0);
      // The top sprite sits one pixel down into the body. Facing right it is 14 or 15 pixels in
      // from the left; mirrored it is 7 or 6. The extra pixel is for the moving pose.
      mx = 14 + (pose == 1 ? 1 : 0);
    } else {
      this.pointerSprites[pose].setTransform(2);
      this.pointerSprites[top].setTransform(2);
      mx = 7 - (pose == 1 ? 1 : 0);
    }
    this.pointerSprites[pose].setPosition(dx - this.pointerSprites[pose].getWidth() / 2, dy - this.pointerSprites[pose].getHeight());

    this.pointerSprites[top].setPosition(this.pointerSprites[pose].getX() + mx, this.pointerSprites[pose].getY() - this.pointerSprites[top].getHeight() + 1);

    this.pointerSprites[pose].paint(g);
    this.pointerSprites[top].paint(g);
  }

  /**
   * Draws one figure from spriteFrames[kind][group]. frame picks the record list, and part, from 0
   * to 1023, moves each cell that fraction of its shift, with rounding. Kind 8 shares kind 7's
   * frames. Errors from absent data are swallowed, so a bad index just skips the drawing.
   */
  private void drawPart(Graphics g, int x, int y, int kind, int group, int frame, int part, boolean left)
  {
    try
    {
      if (kind == 8) kind--;
      short[] records;
      int dx;
      Sprite sprite;
      int dy;
      // Hit groups stop looping. Kind 5 holds its last frame as soon as it reaches it. Other kinds
      // play one full pass plus all but the last frame again, then hold the last. part is zeroed
      // so the held frame stays still.
      if (group > 1) {
        if (kind == 5) {
          if (frame >= this.spriteFrames[kind][group].length - 1) {
            frame = this.spriteFrames[kind][group].length - 1;
            part = 0;
          }
        }
        else if (frame >= 2 * this.spriteFrames[kind][group].length - 1) {
          frame = this.spriteFrames[kind][group].length - 1;
          part = 0;
        }
      }
      frame %= this.spriteFrames[kind][group].length;
      records = this.spriteFrames[kind][group][frame];

      for (int n = 0; n < records.length / 5; n++) {
        // The shift is rounded to the nearest pixel: part 512 and a shift of 7 give (3584 + 512) /
        // 1024 = 4.
        dx = (part * records[(5 * n + 3)] + 512) / 1024;
        dy = (part * records[(5 * n + 4)] + 512) / 1024;
        sprite = this.cellSprites[records[(5 * n + 0)]];
        if (left) {
          sprite.setTransform(2);
          // Mirrored cells are placed by their right edge, reflecting the offsets around x.
          sprite.setPosition(x - records[(5 * n + 1)] - dx - sprite.getWidth(), y + records[(5 * n + 2)] + dy);
        }
        else {
          sprite.setTransform(0);
          sprite.setPosition(x + records[(5 * n + 1)] + dx, y + records[(5 * n + 2)] + dy);
        }
        sprite.paint(g);
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Draws the thrower for poseAim, clamped to 0..1023. Body parts go behind the arm lines when
   * aiming right of 512 and in front otherwise. The last part is the held block, placed
   * separately.
   */
  private void drawThrower(Graphics g, int x, int y, int poseAim, boolean thrown) {
    try {
      if (poseAim < 0) poseAim = 0;
      if (poseAim > 1023) poseAim = 1023;
      boolean left = poseAim > 512;

      // The aim maps to animation time 600 to 999. Aim 640 gives 850: frame 8, modulo the frame
      // count, with w = 512, halfway through its shift.
      int anim = 600 + 400 * poseAim / 1024;
      int z = anim / 100 % this.trackFrames[0][0].length;
      int w = anim % 100 * 1024 / 100;
      short[] records = this.trackFrames[0][0][z];

      int[] tmpx = new int[records.length / 5];
      int[] tmpy = new int[records.length / 5];
      // The last record is the block, which is placed separately below, so this loop stops one
      // short.
      for (int n = 0; n < tmpx.length - 1; n++) {
        tmpx[n] = ((w * records[(n * 5 + 3)] + 512) / 1024);
        tmpy[n] = ((w * records[(n * 5 + 4)] + 512) / 1024);
        tmpx[n] += x + records[(n * 5 + 1)];
        tmpy[n] += y + records[(n * 5 + 2)];
      }

      if (left) {
        for (int n = 0; n < tmpx.length - 1; n++) {
          g.drawImage(this.partImages[records[(n * 5 + 0)]], tmpx[n], tmpy[n], 0);
        }
      }

      int a = tmpx.length - 1;
      if (this.subState == 1) {
        int dip = heightLevels[1] * this.trackProgress / 1024 / 2; int dx = heightLevels[1] * this.trackProgress / heightLevels[5] / 2;

        tmpx[a] = (640 + dx * (640 - this.aim) / 1024);
        tmpx[a] = (tmpx[a] * this.screenWidth / 1024);
        tmpy[a] = (this.screenHeight - heightLevels[1] + dip - 15);
      } else {
        tmpx[a] = (640 * this.screenWidth / 1024);
        tmpy[a] = (this.screenHeight - heightLevels[1] - 15);
      }

      int adjust = 2 * this.aim - 1024;
      adjust = adjust * adjust / 1024;
      x = adjust * 3 / 1024;
      y = (this.aim - 512) * 3 / 1024;

      tmpx[a] -= 10 + x;
      tmpy[a] -= (5 - y);

      // When thrown, the block image comes from frame 1 and is offset by the difference between
      // its frame 1 and frame 0 positions. The lines still join the frame-0 placement.
      Image block = this.partImages[this.trackFrames[0][0][(thrown ? 1 : 0)][(5 * a + 0)]];

      if (thrown)
        g.drawImage(block, tmpx[a] + this.trackFrames[0][0][1][(a * 5 + 1)] - this.trackFrames[0][0][0][(a * 5 + 1)], tmpy[a] + this.trackFrames[0][0][1][(a * 5 + 2)] - this.trackFrames[0][0][0][(a * 5 + 2)], 0);
      else {
        g.drawImage(block, tmpx[a], tmpy[a], 0);
      }

      // Lines join the record positions computed above, so they follow the body and the held
      // block.
      byte[][] lines = this.hitboxes[0][0];

      // temporarily shift the first joint by the aim offset, restored after drawing
      lines[0][1] -= x;
      lines[0][2] += y;

      if (lines != null) {
        for (int n = 0; n < lines.length; n++) {
          byte[] line = lines[n];

          drawSlope(g, tmpx[line[0]] + line[1], tmpy[line[0]] + line[2], tmpx[line[3]] + line[4], tmpy[line[3]] + line[5]);
        }
      }

      // The restore is required because the line table is shared and read again on every frame.
      lines[0][1] += x;
      lines[0][2] -= y;

      if (!left)
        for (int n = 0; n < tmpx.length - 1; n++)
          g.drawImage(this.partImages[records[(n * 5 + 0)]], tmpx[n], tmpy[n], 0); 
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Loops the pose frames by ms since hitTime, 100 ms per frame with shifts inside each frame,
   * drawing every record and then its lines. With no line list for the pose, only the images are
   * drawn.
   */
  private void drawThrowerPose(Graphics g, int pose, int x, int y)
  {
    try
    {
      g.setColor(0);
      int h = this.gameTime - this.hitTime;
      int i = h / 100 % this.trackFrames[0][pose].length;
      int anim = h % 100 * 1024 / 100;
      short[] records = this.trackFrames[0][pose][i];
      int[] tmpx = new int[records.length / 5];
      int[] tmpy = new int[records.length / 5];
      for (int n = 0; n < tmpx.length; n++) {
        tmpx[n] = ((anim * records[(5 * n + 3)] + 512) / 1024);
        tmpy[n] = ((anim * records[(5 * n + 4)] + 512) / 1024);
        tmpx[n] += x + records[(5 * n + 1)];
        tmpy[n] += y + records[(5 * n + 2)];
        g.drawImage(this.partImages[records[(5 * n + 0)]], tmpx[n], tmpy[n], 0);
      }

      byte[][] lines = this.hitboxes[0][pose];
      if (lines != null) {
        for (int n = 0; n < lines.length; n++) {
          byte[] line = lines[n];
          drawSlope(g, tmpx[line[0]] + line[1], tmpy[line[0]] + line[2], tmpx[line[3]] + line[4], tmpy[line[3]] + line[5]);
        }
      }
    }
    catch (Exception localException) {
    }
  }

  // integer square root, bit by bit
  private final int isqrt(int value) {
    // Digit-by-digit method: a trial bit starts at 2^30 and drops two places per step over 16
    // steps, which covers any non-negative int. The result is the floor of the root, so
    // isqrt(1024) and isqrt(1025) are both 32.
    this.isqrtResult = 0;
    this.isqrtBit = 1073741824;
    for (this.isqrtIter = 16; this.isqrtIter > 0; this.isqrtIter -= 1) {
      this.isqrtTrial = (this.isqrtResult | this.isqrtBit);
      this.isqrtResult >>= 1;
      if (value >= this.isqrtTrial) {
        value -= this.isqrtTrial;
        this.isqrtResult |= this.isqrtBit;
      }
      this.isqrtBit >>= 2;
    }
    return this.isqrtResult;
  }

  /**
   * Draws a tilted box of thickness and length. slope/1024 is the lean per unit of length,
   * and squash flattens it vertically to at most half. The side face is drawn only when the fill
   * and outline colours differ.
   */
  private void drawSolidBlock(Graphics g, int bx, int by, int thickness, int length, int slope, int width, int squash, int outlineColor, int fillColor)
  {
    // dx is the sideways lean, and dist normalises the axis. With slope 0, length 32, thickness 16
    // and squash 1024 the values are xa = 8, ya = 0, xb = 0, zb = 16 and y = by + 2.
    int dx = -slope * length / 1024;
    if (squash > 1024) {
      squash = 1024;
    }

    int dy = length;
    // Length of the lean vector; with slope 0 and length = 32 it is 32.
    int dist = isqrt(dy * dy + dx * dx);
    int xa = dy * thickness / dist / 2;
    int ya = dx * thickness / dist / 2;
    int x = bx + dx * 5 / dist;
    int y = by + dy * 5 / dist * squash / 2048;

    int xb = dx * 32 / dist;
    int yb = dy * 32 / dist;

    int zb = yb * squash / 2048;
    int yadds = ya * squash / 2048;

    // The side face is length / 6 lines fanning from below the base centre to the apex: 5 lines
    // for length 32.
    if (fillColor != outlineColor) {
      g.setColor(fillColor);

      int h = length / 6;
      for (dy = 0; dy < h; dy++) {
        g.drawLine(x, y + dy, x - xb, y - zb);
      }
      g.setColor(outlineColor);
      g.drawLine(x - xb, y - zb, x, y + length / 6);
      g.drawLine(x, y, x, y + length / 6);
    }

    g.setColor(fillColor);

    // The fill is split at the base corners. Scanlines from the apex row y - zb down to the higher
    // corner narrow toward the apex; the rest run from the base edge to the far side. The branch
    // follows the sign of yadds, which tells which base corner is higher.
    if (yadds <= 0)
    {
      int h = y - zb;
      for (dy = y + yadds; h < dy; h++) {
        g.drawLine(x - xb + (xb - xa) * (h - y + zb) / (zb + yadds), h, x - xb + (xb + xa) * (h - y + zb) / (zb + yadds), h);
      }

      h = y + yadds;
      for (dy = y - yadds; h < dy; h++) {
        g.drawLine(x - xa + (xa + xa) * (h - y - yadds) / (-2 * yadds), h, x - xb + (xb + xa) * (h - y + zb) / (zb + yadds), h);
      }

    }
    else
    {
      int h = y - zb;
      for (dy = y - yadds; h < dy; h++) {
        g.drawLine(x - xb + (xb + xa) * (h - y + zb) / (zb - yadds), h, x - xb + (xb - xa) * (h - y + zb) / (zb - yadds), h);
      }

      h = y - yadds;
      for (dy = y + yadds; h < dy; h++) {
        g.drawLine(x + xa - (xa + xa) * (h - y + yadds) / (2 * yadds), h, x - xb + (xb - xa) * (h - y + zb) / (zb - yadds), h);
      }

    }

    // The outline is the base, the axis to the apex, and both base corners joined to the apex.
    g.setColor(outlineColor);
    g.drawLine(x - xa, y + yadds, x + xa, y - yadds);
    g.drawLine(x - xb, y - zb, x, y);

    g.drawLine(x - xa, y + yadds, x - xb, y - zb);
    g.drawLine(x + xa, y - yadds, x - xb, y - zb);
  }

  /**
   * White is filled from the line down to the lower end and on to the screen bottom, then the
   * black line is drawn on top.
   */
  private void drawSlope(Graphics g, int xa, int ya, int xb, int yb) {
    int maxY = Math.max(ya, yb);
    // The XOR swap puts the left end first.
    if (xa > xb) {
      xa ^= xb; xb ^= xa; xa ^= xb;
      ya ^= yb; yb ^= ya; ya ^= yb;
    }

    g.setColor(16777215);
    // Slope in 1024ths of a pixel per column. From (0,10) to (4,18) it is 8 * 1024 / 4 = 2048, two
    // rows per column; each column is filled from one row under the line down to maxY.
    int yStep = xb == xa ? 0 : (yb - ya) * 1024 / (xb - xa);
    int y = (ya + 1) * 1024;
    for (int x = xa; x < xb; x++) {
      g.fillRect(x, y / 1024, 1, maxY - y / 1024);
      y += yStep;
    }
    g.fillRect(xa, maxY, xb - xa, this.screenHeight - maxY);
    g.setColor(0);
    g.drawLine(xa, ya, xb, yb);
  }

  /**
   * Draws icon 2 centred on x, y, with hands set from System.currentTimeMillis. The minute hand is
   * 4 pixels long; the hour hand's 4 * 1024 / 1500 gives at most 2.
   */
  private void drawClock(Graphics g, int x, int y)
  {
    long minutes = System.currentTimeMillis() / 1000L / 60L;
    int minute = (int)(minutes % 60L);
    // The hour in steps of 12 minutes on the 60 marks of the dial.
    int hour = (int)((minutes - minute) / 12L % 60L) + minute / 12;

    int m = (this.iconImages[2].getWidth() - 1) / 2;
    g.drawImage(this.iconImages[2], x - m, y - m, 0);
    g.setColor(0);
    // Each quarter of the dial reads sineTable forwards for one coordinate and backwards for the
    // other. Minute 20 falls in case 1: dx = 4 * sineTable[5] / 1024 = 3 and dy = 4 *
    // sineTable[10] / 1024 = 2, down and to the right.
    switch (minute / 15) {
    case 0:
      g.drawLine(x, y, x + 4 * sineTable[(15 - minute)] / 1024, y - 4 * sineTable[minute] / 1024);
      break;
    case 1:
      g.drawLine(x, y, x + 4 * sineTable[(minute - 15)] / 1024, y + 4 * sineTable[(30 - minute)] / 1024);
      break;
    case 2:
      g.drawLine(x, y, x - 4 * sineTable[(45 - minute)] / 1024, y + 4 * sineTable[(minute - 30)] / 1024);
      break;
    case 3:
      g.drawLine(x, y, x - 4 * sineTable[(minute - 45)] / 1024, y - 4 * sineTable[(60 - minute)] / 1024);
    }

    switch (hour / 15) {
    case 0:
      g.drawLine(x, y, x + 4 * sineTable[(15 - hour)] / 1500, y - 4 * sineTable[hour] / 1500);
      break;
    case 1:
      g.drawLine(x, y, x + 4 * sineTable[(hour - 15)] / 1500, y + 4 * sineTable[(30 - hour)] / 1500);
      break;
    case 2:
      g.drawLine(x, y, x - 4 * sineTable[(45 - hour)] / 1500, y + 4 * sineTable[(hour - 30)] / 1500);
      break;
    case 3:
      g.drawLine(x, y, x - 4 * sineTable[(hour - 45)] / 1500, y - 4 * sineTable[(60 - hour)] / 1500);
    }
  }

  /**
   * Draws the score (two digits) at the left, then the mode's counter, the points centred in seven
   * digits, and the multiplier at the right edge. The charge bar and free memory are added when
   * set. Glyphs 10, 11 and 12 precede negative last points, the multiplier and the required hits.
   */
  private void drawHud(Graphics g) {
    int x = (this.screenWidth - 7 * this.digitStep) / 2;
    for (int i = 1000000; i > 0; i /= 10) {
      g.drawImage(this.digitImages[(this.points / i % 10)], x, 3, 0);
      x += this.digitStep;
    }
    g.drawImage(this.digitImages[(this.score / 10 % 10)], 3, 3, 0);
    g.drawImage(this.digitImages[(this.score % 10)], 3 + this.digitStep, 3, 0);

    if (this.mode == 1)
    {
      int gameTimeLeft = 0;
      if ((this.phase == 2) || (this.phase == 1)) {
        // Time counts down from 300 in units of 1024 ms: gameTime 204800 leaves (307200 - 204800)
        // / 1024 = 100.
        gameTimeLeft = (307200 - this.gameTime) / 1024;
      }
      if (this.phase == 0) {
        gameTimeLeft = 300;
      }
      boolean showTime = true;
      if ((gameTimeLeft <= 10) && (gameTimeLeft >= 1) && (this.phase != 2) && (!this.paused))
      {
        // In the last ten units the time is shown and hidden in alternating 512 ms spans,
        // following bit 512.
        showTime = (307200 - this.gameTime & 0x200) != 0;
      }

      if (showTime) {
        g.drawImage(this.digitImages[(gameTimeLeft / 100 % 10)], 3 * this.digitStep, 3, 0);
        g.drawImage(this.digitImages[(gameTimeLeft / 10 % 10)], 4 * this.digitStep, 3, 0);
        g.drawImage(this.digitImages[(gameTimeLeft / 1 % 10)], 5 * this.digitStep, 3, 0);
      }
    }

    if (this.mode == 0) {
      // Mode 0 shows requiredHits after glyph 12, next to the score.
      g.drawImage(this.digitImages[12], 3 + this.digitStep * 2, 3, 0);
      g.drawImage(this.digitImages[(this.requiredHits / 10 % 10)], 3 + this.digitStep * 3 + 1, 3, 0);
      g.drawImage(this.digitImages[(this.requiredHits % 10)], 3 + this.digitStep * 4 + 1, 3, 0);
    }

    if (this.showProgress) {
      g.setColor(0);
      g.fillRect(3, 17, 43, 8);
      g.setColor(16777215);
      g.fillRect(4, 18, 41, 5);
      g.setColor(16711680);
      // The charge bar's fill is 39 pixels at 1024 ms, so 512 ms fills 19.
      g.fillRect(5, 19, 39 * Math.min(this.trackProgress, 1024) / 1024, 3);
    }
    int shownMultiplier = 0;
    // Right after a hit, the multiplier that applied to it blinks along with the points it earned;
    // otherwise the current multiplier shows steadily.
    if (this.lastHitIndex != -1) {
      shownMultiplier = this.lastMultiplier;
    } else {
      shownMultiplier = this.multiplier;
    }
    if ((this.lastHitIndex == -1) || ((this.lastHitIndex != -1) && (this.blink))) {
      x = this.screenWidth - 3 - this.digitStep;
      g.drawImage(this.digitImages[(shownMultiplier / 1 % 10)], x, 3, 0);
      g.drawImage(this.digitImages[(shownMultiplier / 10 % 10)], x - this.digitStep, 3, 0);

      g.drawImage(this.digitImages[11], x - 1 - 2 * this.digitStep, 3, 0);
    }
    if ((this.lastHitIndex != -1) && (this.blink)) {
      // lastPoints is the base value before the multiplier. It is drawn as three digits left of
      // the multiplier, with glyph 10 further left when negative, so -300 shows glyph 10 and then
      // 300.
      int shownPoints = this.lastPoints; x -= 2 + 3 * this.digitStep;
      if (shownPoints < 0) {
        shownPoints = -shownPoints;
        g.drawImage(this.digitImages[10], x - 3 * this.digitStep, 3, 0);
      }
      g.drawImage(this.digitImages[(shownPoints / 1 % 10)], x, 3, 0);
      g.drawImage(this.digitImages[(shownPoints / 10 % 10)], x - this.digitStep, 3, 0);
      g.drawImage(this.digitImages[(shownPoints / 100 % 10)], x - 2 * this.digitStep, 3, 0);
    }
    if (this.showMemory) {
      // The memory readout requests a collection on every frame it is shown, then prints free
      // bytes capped at 9999999.
      System.gc();
      long avail = Runtime.getRuntime().freeMemory();
      x = 10;
      if (avail > 9999999L) avail = 9999999L;
      for (int i = 1000000; i > 0; i /= 10) {
        g.drawImage(this.digitImages[((int)(avail / i) % 10)], x, 40, 0);
        x += this.digitStep;
      }
    }
  }

  /**
   * Game loop for state 2. It waits one second, then each pass measures the elapsed ms, toggles
   * blink after more than 166 ms, caps the step at 100, updates under the paint lock, and waits
   * for drawScene to clear frameReady. When running drops, phase 3 sends commandOk and phase 4
   * sends commandBack to the listener; other phases just stop.
   */
  public final void run()
  {
    if (this.state != 2) {
      super.run();
    }
    else {
      try {
        Thread.sleep(1000L);
      }
      catch (InterruptedException localInterruptedException)
      {
      }

      this.lastTick = System.currentTimeMillis();
      while (this.running) {
        this.frameDelta = (int)(System.currentTimeMillis() - this.lastTick);

        this.frameTimer += this.frameDelta;
        if (this.frameTimer > 166) {
          this.frameTimer = 0;
          this.blink = (!this.blink);
        }

        if (this.frameDelta > 100) {
          this.frameDelta = 100;
        }
        // lastTick is taken before the update, so update and drawing time count toward the next
        // frameDelta.
        this.lastTick = System.currentTimeMillis();
        paintFrame(null);
        if (this.running) {
          this.frameReady = true;
          repaint();
          try {
            while ((this.frameReady) && (this.running)) {
              Thread.sleep(33L);
            }
          }
          catch (InterruptedException localInterruptedException1)
          {
          }
        }
      }

      if (this.phase == 3) this.listener.commandAction(this.commandOk, this);
      if (this.phase == 4) this.listener.commandAction(this.commandBack, this);
    }
  }

  /**
   * Frees the music, object rows, level bytes and frame tables. The load methods rebuild the
   * tables because they check for null.
   */
  public final void releaseAll()
  {
    this.music.release();
    try {
      if (this.objects != null) {
        for (int i = 0; i < this.objects.length; i++) {
          if (this.objects[i] != null) {
            this.objects[i] = null;
          }
        }
      }
      if (this.levelData != null) {
        for (int i = 0; i < this.levelData.length; i++) {
          this.levelData[i] = null;
        }
        this.levelData = null;
      }
      this.spriteFrames = null;
      this.trackFrames = null;
      this.hitboxes = null;
    } catch (Exception localException) {
    }
  }

  public final boolean isInGame() {
    // Phases 1 and 2; drawScene also uses this to show the hint image.
    return (this.phase == 1) || (this.phase == 2);
  }

  private void clearKeys() {
    this.keyLeft = (this.keyAction = this.keyRight = false);
  }

  /**
   * In the game screen and unpaused: UP and 2 centre the aim at 512, 1 and 3 jump it to 0 and
   * 1024, LEFT or 4 and RIGHT or 6 start steering, and FIRE, DOWN, 5 and 8 request an action. In
   * the game screen, every press also goes to takeKey, paused or not.
   */
  public final void KEYPRESSED(int keyCode) {
    super.KEYPRESSED(keyCode);
    if (this.state == 2) {
      if (!this.paused) {
        switch (getGameAction(keyCode)) {
        case UP:
          this.aim = 512;
          break;
        case LEFT:
          this.keyLeft = true;
          break;
        case RIGHT:
          this.keyRight = true;
          break;
        case DOWN:
          this.keyAction = true;
          break;
        case FIRE:
          this.keyAction = true;
          break;
        default:
          switch (keyCode) {
          case KEY_NUM1:
            this.aim = 0;
            break;
          case KEY_NUM2:
            this.aim = 512;
            break;
          case KEY_NUM3:
            this.aim = 1024;
            break;
          case KEY_NUM4:
            this.keyLeft = true;
            break;
          case KEY_NUM5:
            this.keyAction = true;
            break;
          case KEY_NUM6:
            this.keyRight = true;
            break;
          case KEY_NUM8:
            this.keyAction = true;
          }
        }
      }
      this.pendingKey = takeKey(keyCode);
    }
  }

  /**
   * Only steering is held, and releasing it stops. Actions are one-shot, so nothing needs clearing
   * for them.
   */
  public final void KEYRELEASED(int keyCode) {
    switch (getGameAction(keyCode)) {
    case LEFT:
      this.keyLeft = false;
      break;
    case RIGHT:
      this.keyRight = false;
      break;
    default:
      switch (keyCode) {
      case KEY_NUM4:
        this.keyLeft = false;
        break;
      case KEY_NUM6:
        this.keyRight = false;
      }
    }
  }

  /**
   * Builds a level's layout: the objects (a random batch in mode 1, wave 0 of the map in mode 0),
   * the intro text and its size, the colours, the HUD slot order and the scenery. It must run
   * after resources load, because it reads icon widths.
   */
  private void setupLevel()
  {
    try {
      if (this.mode == 1) {
        spawnObjects(Math.abs(this.random.nextInt()) % 3 + 2);

        this.hudText = wrapText(this.strings[15] + style.separator + this.strings[19], this.screenWidth - this.screenWidth / 8);
      }

      if (this.mode == 0) {
        parseLevel(this.level);
        loadLevel(0);
        this.hudText = this.strings[15] + style.separator + this.strings[18];

        // The title is joined with the required hit count and then with the target total.
        this.hudText = joinText(this.hudText, this.strings[0], styleText("" + this.requiredHits, style.smallFont));

        this.hudText = joinText(this.hudText, this.strings[0] + styleText("2", style.smallFont), styleText("" + this.totalTargets, style.smallFont));

        this.hudText = wrapText(this.hudText, this.screenWidth - this.screenWidth / 8);
      }

      this.textWidth = measureWidth(this.hudText);
      this.textHeight = measureHeight(this.hudText);

      int y = Math.abs(this.random.nextInt()) % 3;
      this.topColor = topPalette[y];
      int w;
      // Draws again until w differs from y.
      for (w = y; w == y; w = Math.abs(this.random.nextInt()) % 3);
      this.bottomColor = topPalette[w];
      this.accentColor = bottomPalette[w];

      // Type 0 goes to position 1, 2 or 3. Each remaining type (1 twice, then 2 and 3) starts at a
      // random position and steps to the next free one, so all five positions end up filled.
      this.slotTypes = new int[] { -1, -1, -1, -1, -1 };
      int h = Math.abs(this.random.nextInt()) % 3 + 1;
      this.slotTypes[h] = 0;
      for (h = Math.abs(this.random.nextInt()) % this.slotTypes.length; this.slotTypes[h] != -1; h = ((h + 1) % this.slotTypes.length));
      // Overwritten by drawScene when it lays out slot type 0.
      this.pointerX = (-h);
      this.slotTypes[h] = 1;
      for (h = Math.abs(this.random.nextInt()) % this.slotTypes.length; this.slotTypes[h] != -1; h = ((h + 1) % this.slotTypes.length));
      this.slotTypes[h] = 1;
      for (h = Math.abs(this.random.nextInt()) % this.slotTypes.length; this.slotTypes[h] != -1; h = ((h + 1) % this.slotTypes.length));
      this.slotTypes[h] = 2;
      for (h = Math.abs(this.random.nextInt()) % this.slotTypes.length; this.slotTypes[h] != -1; h = ((h + 1) % this.slotTypes.length));
      this.slotTypes[h] = 3;

      // Spacing spreads the row over 90% of the width with four gaps, at least 6 pixels each.
      // slotStartX then centres the whole row using that spacing.
      this.slotSpacing = ((this.screenWidth * 9 / 10 - 2 * this.iconImages[1].getWidth() - this.iconImages[0].getWidth() - this.iconImages[2].getWidth() - this.iconImages[3].getWidth()) / 4);
      if (this.slotSpacing < 6) this.slotSpacing = 6;
      this.slotStartX = ((this.screenWidth - 2 * this.iconImages[1].getWidth() - this.iconImages[0].getWidth() - this.iconImages[2].getWidth() - this.iconImages[3].getWidth() - 4 * this.slotSpacing) / 2);

      // Rows 0 to 4 are fixed placements; rows 5 to 9 are filled below as their mirror images.
      this.itemTable = new short[][] { { 0, 4, 0, 30, 2, 1 }, { 1, 8, 8, 23, 3, 0 }, { 2, 7, -17, 8, 2, 0 }, { 3, 9, 3, 27, 2, 0 }, { 4, 5, 24, 15, 2, 1 }, { 5, 0, 0, 0, 0, 0 }, { 6, 0, 0, 0, 0, 0 }, { 7, 0, 0, 0, 0, 0 }, { 8, 0, 0, 0, 0, 0 }, { 9, 0, 0, 0, 0, 0 } };

      // mirror the first five items onto the right side
      for (h = 5; h < 10; h++) {
        this.itemTable[h][1] = this.itemTable[(h - 5)][1];
        // Mirrored x is measured from the right edge: x 8 with a 20-pixel icon on a 176-pixel
        // screen gives 176 - 8 - 20 = 148.
        this.itemTable[h][2] = ((short)(this.screenWidth - this.itemTable[(h - 5)][2] - this.iconImages[this.itemTable[h][1]].getWidth()));

        this.itemTable[h][3] = this.itemTable[(h - 5)][3];
        this.itemTable[h][4] = this.itemTable[(h - 5)][4];
        this.itemTable[h][5] = this.itemTable[(h - 5)][5];
      }
      // Seventy random swaps of column 0 shuffle the drawing order. The XOR swap needs i != j,
      // which the test ensures.
      for (h = 0; h < 70; h++) {
        int i = Math.abs(this.random.nextInt()) % this.itemTable.length;
        int j = Math.abs(this.random.nextInt()) % this.itemTable.length;
        if (i != j) {
          this.itemTable[i][0] ^= this.itemTable[j][0]; this.itemTable[j][0] ^= this.itemTable[i][0]; this.itemTable[i][0] ^= this.itemTable[j][0];
        }
      }

      // Between 5 and 8 entries of the shuffled order are drawn.
      this.itemCount = ((byte)(5 + Math.abs(this.random.nextInt()) % 4));
      // keep at most one visible item of kind 4
      int first = -1;
      for (h = 0; h < this.itemCount; h++) {
        if (this.itemTable[this.itemTable[h][0]][1] == 4) {
          if (first == -1) {
            first = h;
          }
          else {
            byte last = this.itemCount;
            this.itemTable[first][0] ^= this.itemTable[last][0];
            this.itemTable[last][0] ^= this.itemTable[first][0];
            this.itemTable[first][0] ^= this.itemTable[last][0];
            first = last;
          }
        }
      }
      this.music.onEndOfMedia();
    }
    catch (Exception localException) {
    }
  }

  /**
   * Creates n walkers for mode 1. kinds becomes a random permutation of 0 to 8. A random start j
   * is redrawn until the n consecutive kinds from j, wrapping around, include one with positive
   * points. Each object starts off screen and enters 1024 ms after the one before.
   */
  private void spawnObjects(int n) {
    this.objectCount = n;
    this.objects = new int[this.objectCount][9];

    int[] kinds = new int[9];
    int i = 0; int j = 0;
    for (i = 0; i < kinds.length; i++) {
      kinds[i] = -1;
    }
    // Reseeds the shared Random from the clock; later colour and slot picks also draw from this
    // seed.
    this.random = new Random(System.currentTimeMillis());
    for (i = 0; i < kinds.length; i++) {
      for (j = Math.abs(this.random.nextInt()) % kinds.length; kinds[j] != -1; j = ((j + 1) % kinds.length));
      kinds[j] = i;
    }

    int start = 0;
    // start counts positive kinds in the window and is not reset between tries. Since it only
    // grows from 0, the first window holding any positive kind ends the loop.
    while (start == 0) {
      j = Math.abs(this.random.nextInt()) % kinds.length;
      for (i = 0; i < this.objectCount; i++) {
        if (pointsFor(kinds[((i + j) % kinds.length)]) > 0) {
          start++;
        }
      }
    }

    for (i = 0; i < this.objectCount; i++) {
      this.objects[i][5] = kinds[((i + j) % kinds.length)];
      // A margin of 32 pixels, expressed in 1024ths of the width: 32768 / 176 = 186 on a 176-pixel
      // screen.
      this.objects[i][3] = (32768 / this.screenWidth);
      this.objects[i][2] = (Math.abs(this.random.nextInt()) % 2);
      this.objects[i][6] = (1024 * (i + 1) + this.gameTime);

      this.objects[i][7] = 0;
      this.objects[i][0] = Integer.MAX_VALUE;

      switch (this.objects[i][5]) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 5:
      case 6:
        // Kinds 2, 7 and 8 always walk on row 3; the rest walk on rows 2 to 4.
        this.objects[i][1] = (2 + Math.abs(this.random.nextInt()) % 3);
        break;
      case 2:
      case 7:
      case 8:
        this.objects[i][1] = (3);
        break;
      }
      // totalTargets counts every kind except 5, 6 and 8, across all batches, and feeds the rating
      // at game end.
      if ((this.objects[i][5] != 5) && (this.objects[i][5] != 6) && (this.objects[i][5] != 8))
      {
        this.totalTargets += 1;
      }
    }
  }

  /**
   * Copies wave n of the parsed map into objects, offsetting each stored delay by the current
   * gameTime so the wave starts now. The parsed template stays unchanged for later use.
   */
  private void loadLevel(int n) {
    this.objectCount = this.levelObjects[n].length;
    this.objects = new int[this.objectCount][9];
    for (int i = 0; i < this.objectCount; i++) {
      System.arraycopy(this.levelObjects[n][i], 0, this.objects[i], 0, this.levelObjects[n][i].length);
      this.objects[i][0] = Integer.MAX_VALUE;
      this.objects[i][6] += this.gameTime;
      this.objects[i][7] = 0;
      this.objects[i][3] = (32768 / this.screenWidth);
    }
  }

  /**
   * Reads a map: a 3-digit ASCII width and height, then height rows of width bytes each. In each
   * row, byte 1 is the kind, byte 2 the row and byte 3 '?' for direction 0. Rows are grouped into
   * waves, each object spawning 1024 ms after the one before it. An error stops parsing silently;
   * levelIndex is reset either way.
   */
  private void parseLevel(int level)
  {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(this.levelData[level]);

      // '0' is 48, so header bytes 0 1 0 0 0 5 give width 10 and height 5.
      int w = (bais.read() - 48) * 100 + (bais.read() - 48) * 10 + (bais.read() - 48);
      int h = (bais.read() - 48) * 100 + (bais.read() - 48) * 10 + (bais.read() - 48);

      short[][] states = new short[h][w];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          states[y][x] = ((short)bais.read());
        }
      }
      bais.close();

      // Each non-'?' row closes a wave that holds it and the '?' rows just before it. Rows A, ?,
      // ?, B give waves of 1 and 3 rows; trailing '?' rows form no wave.
      int parts = 0; int i = 0;
      Vector lines = new Vector();
      int length = 0;

      // rows starting with '?' continue the current wave
      for (int y = 0; y < h; y++) {
        length++;
        if (states[y][0] != 63) {
          parts++;
          lines.addElement(new Integer(length));
          length = 0;
        }
      }

      this.levelObjects = new int[parts][][];

      for (int k = 0; k < this.levelObjects.length; k++) {
        this.levelObjects[k] = new int[((Integer)lines.elementAt(k)).intValue()][9];
        for (int m = 0; m < this.levelObjects[k].length; m++) {
          this.levelObjects[k][m][5] = states[i][1];
          this.levelObjects[k][m][6] = (1024 * m);
          this.levelObjects[k][m][1] = states[i][2];

          this.levelObjects[k][m][2] = 1;
          if (states[i][3] == 63) {
            this.levelObjects[k][m][2] = 0;
          }
          this.levelObjects[k][m][7] = 0;
          if (pointsFor(this.levelObjects[k][m][5]) > 0) {
            this.totalTargets += 1;
          }
          i++;
        }
      }
      // The quota is 20% of the targets at level 0, plus 15 percentage points per level: 10
      // targets at level 2 need 50 * 10 / 100 = 5.
      this.requiredHits = ((level * 15 + 20) * this.totalTargets / 100);
    } catch (Exception localException) {
    }
    this.levelIndex = 0;
  }

  /**
   * Points per object kind. Kind 8 and unknown kinds score 0, and only positive kinds count as
   * good hits.
   */
  private static final int pointsFor(int index) {
    switch (index) {
    case 0:
      return 999;
    case 1:
      return -300;
    case 2:
      return 300;
    case 3:
      return -200;
    case 4:
      return 200;
    case 5:
      return -500;
    case 6:
      return 200;
    case 7:
      return 300;
    case 8:
      return 0;
    }return 0;
  }

  /**
   * Advances each object by its state. A waiting object enters at its side at its spawn time, a
   * walking one moves by the ms since its stamp, and a hit one is retired 3072 ms after the hit.
   * updateGame counts retired objects (state 3) as inactive.
   */
  private void updateObjects(int ms)
  {
    for (int i = 0; i < this.objectCount; i++)
      switch (this.objects[i][7]) {
      case 0:
        if (this.gameTime >= this.objects[i][6]) {
          this.objects[i][6] = this.gameTime;
          this.objects[i][7] = 1;
          if (this.objects[i][2] == 0)
            this.objects[i][0] = (1024 + this.objects[i][3]);
          else {
            this.objects[i][0] = (-this.objects[i][3]);
          }
          if (this.objects[i][5] == 8) this.objects[i][8] = 1;
        }
        break;
      case 1:
        if (this.objects[i][5] == 8) {
          this.objects[i][8] = 0;
          if (this.objects[i][7] == 1) {
            // Kind 8 reacts to a block in flight below its row. crossX is where the block will
            // reach the row's height, and m is where the walker will be by then. If that point
            // lies from 128 behind to 64 ahead of the walker, the stamp moves back so it walks at
            // double speed; if it lies 64 to 384 ahead, the stamp moves forward so the walker
            // stands still.
            int h = heightLevels[this.objects[i][1]] * 1024 / heightLevels[5];
            if ((this.subState == 2) && (this.distance < h)) {
              int crossX = 640 + (this.targetX - 640) * h / 1024;
              int m = (this.gameTime - this.objects[i][6] + h - this.distance) / 8 - this.objects[i][3];

              if (this.objects[i][2] == 0) crossX = 1024 - crossX;
              if ((crossX > m - 128) && (crossX <= m + 64)) {
                this.objects[i][6] -= ms;

                this.objects[i][8] = 0;
              } else if ((crossX > m + 64) && (crossX <= m + 128 + 256)) {
                this.objects[i][6] += ms;
                this.objects[i][8] = 1;
              }
            }
          }
        }
        // Walking speed is 1024 units per 8192 ms, doubled for kinds 0 and 2. Crossing the screen
        // with margin 186 takes about (1024 + 2 * 186) * 8 = 11168 ms at normal speed.
        int m = (this.gameTime - this.objects[i][6]) / 8 - this.objects[i][3];
        if ((this.objects[i][5] == 2) || (this.objects[i][5] == 0)) m *= 2;
        if (this.objects[i][5] == 7) {
          // Kind 7 strides. In each 340-unit cycle of 2m, the first 170 units go at 4/3 speed and
          // the rest at 2/3, meeting at 226, with [8] marking the half. For m = 100, mod 200 gives
          // (200 + 170) * 2 / 3 = 246.
          int mod = m * 2 % 340; int adjust = m * 2 - mod;
          if (mod < 170) {
            mod = mod * 4 / 3;
            this.objects[i][8] = 0;
          } else {
            mod = (mod + 170) * 2 / 3;
            this.objects[i][8] = 1;
          }
          m = adjust + mod;
        }
        // Passing the far edge by more than one margin retires the object.
        if (m > 1024 + this.objects[i][3]) {
          this.objects[i][6] = this.gameTime;
          this.objects[i][7] = 3;
        }
        if (this.objects[i][2] == 0)
          this.objects[i][0] = (1024 - m);
        else {
          this.objects[i][0] = m;
        }
        break;
      case 2:
        if (this.gameTime - this.objects[i][6] > 3072) {
          this.objects[i][7] = 3;
          this.objects[i][0] = Integer.MAX_VALUE;
        }
      }
  }

  private void updateSubState(long ms) {
    switch (this.subState) {
    case 1:
      if (this.showProgress) {
        this.trackProgress = ((int)(this.trackProgress + ms));
        // The charge keeps growing past 1024. Holding it more than 1228 ms without throwing
        // cancels the charge back to idle; a throw made before then uses at most 1024.
        if ((this.trackProgress > 1228) && (!this.keyAction)) {
          this.showProgress = false;
          this.subState = 0;
        }
      }
      break;
    case 2:
      // During flight distance counts ms. The throw ends as a miss when the arc drops below 0 or
      // the range passes 1024, which also resets the streak. distance then becomes the pause's
      // start time.
      this.distance = ((int)(this.distance + ms));
      updateHit();
      boolean ended = false;
      if (this.hitPower < 0) ended = true;
      if (this.hitDistance > 1024) ended = true;
      if (ended) {
        vibrate(50, 500);
        this.subState = 4;
        this.endTimer = this.gameTime;
        this.distance = this.gameTime;
        this.multiplier = 1;
        this.lastMultiplier = 1;
      }

      checkHit();
      break;
    case 3:
    case 4:
      this.endTimer = ((int)(this.endTimer + ms));
      // Hit and miss pauses end 1024 ms after their start stamp, returning to idle with a new
      // block colour.
      if (this.gameTime - this.distance > 1024) {
        this.trackProgress = 0; this.subState = 0;
        this.bgColor = colorPalette[(Math.abs(this.random.nextInt()) % 7)];
      }
      break;
    }
  }

  /**
   * Derives the block's position from distance and trackProgress. x runs linearly from 640 to
   * targetX at distance 1024. A weak throw (under 512) falls from 1024 as a parabola, reaching 0
   * at about 1.41 times trackProgress. A strong throw with trackProgress 1024 gives 1024 at
   * distance 0, a peak of 2048 at 512, and 0 at 1024.
   */
  private void updateHit() {
    this.hitDistance = this.distance;
    this.hitX = (640 + this.distance * (this.targetX - 640) / 1024);

    if (this.trackProgress < 512) {
      this.hitPower = (1024 - 512 * this.distance * this.distance / this.trackProgress / this.trackProgress);
    } else {
      this.hitPower = this.distance - this.trackProgress / 2;
      this.hitPower *= this.hitPower;
      this.hitPower = this.hitPower * this.trackProgress / (this.trackProgress * this.trackProgress / 4);
      if (this.distance > this.trackProgress / 2) {
        this.hitPower = (this.hitPower * (this.trackProgress + 1024) / 1024);
      }
      this.hitPower = (this.trackProgress + 1024 - this.hitPower);
    }

    // hitIndex is the highest row whose height is under 160 * distance / 1024. Distance 512 gives
    // 80, which rows 0 to 2 are under, so hitIndex becomes 2.
    int limit = heightLevels[6] * this.distance / 1024;
    for (int i = 0; i < heightLevels.length; i++)
      if (heightLevels[i] < limit)
        this.hitIndex = i;
  }

  /**
   * Finds a walking target, other than kind 8, within 75 units across and 120 units of height of
   * the block; the last such object in the array wins. A block whose arc is above 1024 passes over
   * it.
   */
  private void checkHit()
  {
    int struck = -1;
    updateHit();
    for (int i = 0; i < this.objects.length; i++)
      if ((this.objects[i] != null) && (this.objects[i][7] == 1) && (this.objects[i][5] != 8)) {
        int h = heightLevels[this.objects[i][1]] * 1024 / heightLevels[5];
        if ((Math.abs(this.hitX - this.objects[i][0]) < 75) && (Math.abs(this.hitDistance - h) < 120)) {
          struck = i;
        }
      }
    if (struck != -1) {
      if (this.hitPower > 1024)
        struck = -1;
    }
    if (struck != -1) {
      this.objects[struck][7] = 2;
      this.objects[struck][6] = this.gameTime;
      this.subState = 3;
      this.distance = this.gameTime;
      // hitDistance and hitX move to the struck row so the block rests there: row 3 gives 4 * 1024
      // / 8 + 42 = 554.
      this.hitDistance = ((this.objects[struck][1] + 1) * 1024 / 8 + 42);
      this.hitX = (512 + this.hitDistance * (this.targetX - 512) / 1024);
      this.showHitFlash = true;
      vibrate(50, 500);

      // A good hit adds its value times the current multiplier, then raises the multiplier: with
      // multiplier 3, a 300 target adds 900 and leaves multiplier 4. Values over 250 also start
      // the phase 2 reaction.
      if (pointsFor(this.objects[struck][5]) > 0) {
        if (pointsFor(this.objects[struck][5]) > 250) {
          this.hitKind = (this.random.nextInt() > 0 ? 2 : 2);
          this.phase = 2;
          this.hitTime = this.gameTime;
        }
        this.score += 1;
        this.points += pointsFor(this.objects[struck][5]) * this.multiplier;
        this.lastMultiplier = this.multiplier;
        this.lastPoints = pointsFor(this.objects[struck][5]);
        this.multiplier += 1;
        if (this.multiplier > 99) this.multiplier = 99;

        this.lastHitIndex = struck;
        this.lastHitTime = this.gameTime;
      } else {
        this.hitKind = 4;
        this.phase = 2;
        this.hitTime = this.gameTime;

        this.score -= 1;
        this.lastHitIndex = struck;
        this.lastHitTime = this.gameTime;

        if (this.score < 0) this.score = 0;
        this.points += pointsFor(this.objects[struck][5]) * this.multiplier;
        if (this.points < 0) this.points = 0;
        this.lastMultiplier = this.multiplier;
        this.lastPoints = pointsFor(this.objects[struck][5]);
        this.multiplier = 1;
      }
    }
  }

  /**
   * Applies one step of input. An action starts charging from idle or after a hit or miss, throws
   * while charging, and is dropped during flight. Steering moves the aim by 1 per ms held, between
   * -256 and 1280, so holding LEFT for a second from 512 stops at -256 rather than -488.
   */
  private void handleInput(long ms) {
    if (this.keyAction) {
      this.keyAction = false;
      switch (this.subState) {
      case 0:
      case 3:
      case 4:
        this.showProgress = true;
        this.subState = 1;
        this.trackProgress = 0;
        break;
      case 1:
        this.showProgress = false;
        this.showHitFlash = false;
        this.subState = 2;
        this.targetX = this.aim;
        this.distance = 0;
        // A charge held past 1024 ms throws as 1024.
        this.trackProgress = Math.min(this.trackProgress, 1024);
      case 2:
      }
    }

    if (this.keyLeft) {
      this.aim = ((int)(this.aim - ms));
      if (this.aim < -256) this.aim = -256;
    }
    if (this.keyRight) {
      this.aim = ((int)(this.aim + ms));
      if (this.aim > 1280) this.aim = 1280;
    }
  }

  /**
   * Advances the active phase by ms. Only phases 0 and 1 advance gameTime as play time. Phase 2
   * holds it and shifts time stamps back instead, and phases 3 and 4 reuse gameTime as their own
   * timeline. An exception silently aborts the rest of the step.
   */
  private void updateGame(long ms) {
    try {
      int activeObjects;
      int m;
      switch (this.phase) {
      case 0:
        this.gameTime += (int)ms;
        // Kept 5120 ms ahead so the marker stays hidden during the intro. The intro ends after
        // 10240 ms or on an action.
        this.nextSpawn = (this.gameTime + 5120);
        if ((this.gameTime > 10240) || (this.keyAction)) {
          this.keyAction = false;
          this.gameTime = 0;
          this.resetTime = this.gameTime;
          this.nextSpawn = (this.gameTime + Math.abs(this.random.nextInt()) % 20 * 1024 + 30720);
          this.phase = 1;
          this.introTime = 0;
        }
        break;
      case 1:
        boolean quit = false;
        // pendingKey 0 quits; 1 quits with score 0; 2 quits with half the targets; 3 quits with
        // all of them; 4 quits with all and sets level 4. Value 5 toggles the memory readout and 6
        // switches kind 8 between bonus images and marker frames.
        if (this.pendingKey != -1) {
          if (this.pendingKey == 0)
            quit = true;
          else if (this.pendingKey == 1) {
            quit = true;
            this.score = 0;
          }
          else if (this.pendingKey == 2) {
            quit = true;
            this.score = (this.totalTargets / 2);
          }
          else if (this.pendingKey == 3) {
            quit = true;
            this.score = this.totalTargets;
          }
          else if (this.pendingKey == 4) {
            quit = true;
            this.score = this.totalTargets;
            this.level = 4;
          }
          else if (this.pendingKey == 5)
            this.showMemory = (!this.showMemory);
          else if (this.pendingKey == 6) {
            this.showBoxes = (!this.showBoxes);
          }

          this.pendingKey = -1;
        }

        activeObjects = 0;
        for (int i = 0; i < this.objectCount; i++)
          if (this.objects[i][7] != 3) activeObjects++;
        if (this.mode == 1) {
          // Mode 1 spawns a new batch as soon as all objects are gone. It ends after 307200 ms
          // (300 units of 1024 ms) or on a quit, adding the game to the totals.
          if (activeObjects == 0)
          {
            spawnObjects(Math.abs(this.random.nextInt()) % 3 + 2);
          }

          if ((this.gameTime > 307200) || (quit)) {
            this.phase = 4;
            this.gameTime = 0;

            this.totalScore += this.totalTargets;
            this.totalBonus += this.score;
          }
        }

        if (this.mode == 0) {
          if (quit) {
            this.phase = 3;
            this.overlayText[0] = null;
            this.overlayText[1] = null;
            this.gameTime = 0;
            this.resetTime = 0;
          }

          // Mode 0 loads the next wave when the current one is cleared, and ends the level after
          // the last wave.
          if (activeObjects == 0) {
            this.levelIndex += 1;
            if (this.levelIndex < this.levelObjects.length) {
              loadLevel(this.levelIndex);
            } else {
              this.phase = 3;
              this.overlayText[0] = null;
              this.overlayText[1] = null;
              this.gameTime = 0;
              this.resetTime = 0;
            }

          }

        }

        if ((this.lastHitIndex != -1) && (this.gameTime - this.lastHitTime > 2048)) {
          this.lastHitIndex = -1;
        }
        this.introTime = ((int)(this.introTime + ms));

        // advance the simulation in steps of at most 5 ms
        while (ms > 0L) {
          // A 12 ms frame runs as steps of 5, 5 and 2 ms, so movement and hit tests happen at
          // least every 5 ms of game time.
          if (ms > 5) {
            this.gameTime += 5;
            handleInput(5L);
            updateObjects(5);
            updateSubState(5L);
            ms -= 5L;
          }
          else {
            this.gameTime += (int)ms;
            handleInput(ms);
            updateObjects((int)ms);
            updateSubState(ms);
            ms = 0L;
          }
        }
        if ((this.phase == 1) || (this.phase == 2)) {
          // Every 15000 ms the sliders jump to their old targets and new targets are picked. Each
          // frame then moves a slider by up to half the ms since that reset.
          if (this.gameTime - this.resetTime > 15000) {
            this.resetTime = this.gameTime;
            this.sliderP = this.sliderTargetP;
            this.sliderQ = this.sliderTargetQ;
            this.sliderTargetP = (Math.abs(this.random.nextInt()) % 512);
            this.sliderTargetQ = (Math.abs(this.random.nextInt()) % 512);
          }
          if ((m = Math.min((this.gameTime - this.resetTime) / 2, Math.abs(this.sliderTargetP - this.sliderP))) != 0)
          {
            if (this.sliderTargetP > this.sliderP)
              this.sliderP += m;
            else {
              this.sliderP -= m;
            }
          }
          if ((m = Math.min((this.gameTime - this.resetTime) / 2, Math.abs(this.sliderTargetQ - this.sliderQ))) > 0)
          {
            if (this.sliderTargetQ > this.sliderQ)
              this.sliderQ += m;
            else
              this.sliderQ -= m;
          }
        }
        break;
      case 2:
        // gameTime is not advanced here, so hitTime and the hit objects' stamps move back by ms
        // instead. gameTime - hitTime therefore still grows, and the reaction ends after 1536 ms.
        this.hitTime = ((int)(this.hitTime - ms));

        for (m = 0; m < this.objectCount; m++) {
          if (this.objects[m][7] == 2) {
            this.objects[m][6] = ((int)(this.objects[m][6] - ms));
          }
        }
        if (this.gameTime - this.hitTime > 1536) {
          this.phase = 1;
          this.showProgress = false;
          clearKeys();
        }
        break;
      case 3:
        try {
          // Level result timeline in ms, each stage skippable by an action: at 1000 the outcome
          // and image, at limit the points text, at limit + 2000 the verdict, and at 10000 the
          // next step. limit is 4000 when the image loaded and 1200 when it did not.
          int limit = 1200;
          if ((this.screenImages != null) && (this.screenImages[this.screenIndex] != null)) {
            limit = 4000;
          }
          if (this.gameTime < 1000) {
            this.gameTime += this.frameDelta;
            if ((this.gameTime >= 1000) || (this.keyAction)) {
              this.gameTime = 1000;
              this.keyAction = false;

              if (this.mode == 0) {
                this.screenIndex = 0;

                // A mode 0 pass means the score reached the quota. The level counter moves on, and
                // this level's targets and good hits join the totals.
                if (this.score >= this.requiredHits) {
                  this.screenIndex = 2;
                  this.level += 1;

                  this.totalScore += this.totalTargets;
                  this.totalBonus += this.score;
                }
              }
              // Images are released first to make room for the full-screen picture.
              releaseImages();
              try {
                if (this.screenImages[this.screenIndex] == null) {
                  this.screenImages[this.screenIndex] = Image.createImage(imagePaths[this.screenIndex]);
                }
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
              this.overlayText[0] = null;
              this.overlayText[1] = null;
            }

          }
          else if (this.gameTime < limit) {
            this.gameTime += this.frameDelta;
            if ((this.gameTime >= limit) || (this.keyAction)) {
              this.gameTime = limit;
              this.keyAction = false;

              this.overlayText[0] = wrapText(this.strings[2] + style.accent + joinText(this.strings[16], this.strings[0], styleText("" + this.points, style.smallFont)), this.screenWidth - 5);
            }
          }
          else if (this.gameTime < limit + 2000) {
            this.gameTime += this.frameDelta;
            if ((this.gameTime >= limit + 2000) || (this.keyAction)) {
              this.gameTime = (limit + 2000);
              this.keyAction = false;

              if (this.screenIndex == 0) {
                // A failed level gives back the points and multiplier it earned, so the next
                // restart replays it from savedScore.
                this.points = this.savedScore;
                this.multiplier = this.lastMultiplier;
                this.overlayText[1] = wrapText(this.strings[3], this.screenWidth - 5);
              }
              else {
                this.overlayText[1] = wrapText(this.strings[4], this.screenWidth - 5);
              }
            }
          }
          else if (this.gameTime < 10000) {
            this.gameTime += this.frameDelta;
            if ((this.gameTime >= 10000) || (this.keyAction)) {
              this.gameTime = 10000;
              this.keyAction = false;
              if (this.screenImages != null) this.screenImages[this.screenIndex] = null;

              // Once level 5 is reached, the game moves to the rating at its 5000 ms stage with
              // the text set here. Any other result stops the loop, and run then sends commandOk.
              if (this.level == 5) {
                this.phase = 4;
                this.gameTime = 5000;
                int h = 0;
                if (this.totalScore > 0) {
                  // The rating h is ten times good hits over targets, computed in 10-bit fixed
                  // point and capped at 8. For 7 of 10: (7 << 10) / 10 = 716 and 7160 >> 10 = 6,
                  // giving screen 6 / 3 = 2 and text strings[11].
                  if ((h = 10 * ((this.totalBonus << 10) / this.totalScore) >> 10) > 8) {
                    h = 8;
                  }
                }
                this.screenIndex = (h / 3);
                try {
                  if (this.screenImages[this.screenIndex] == null) {
                    this.screenImages[this.screenIndex] = Image.createImage(imagePaths[this.screenIndex]);
                  }
                }
                catch (Exception localException1)
                {
                }
                this.overlayText[0] = wrapText(joinText(this.strings[17], this.strings[0], this.strings[(5 + h)]), this.screenWidth - 5);

                this.overlayText[1] = null;
              } else {
                this.running = false;
              }
            }
          } } catch (Exception localException2) {
        }
        break;
      case 4:
        // Final timeline, used for mode 1 and after the last level: rating image at 2000, rating
        // text at 5000, verdict at 7000. At 10000 running stops and run sends commandBack.
        if (this.gameTime < 2000) {
          this.gameTime += this.frameDelta;
          if ((this.gameTime >= 2000) || (this.keyAction)) {
            this.gameTime = 2000;
            this.keyAction = false;
            int h = 0;
            if (this.totalScore > 0) {
              if ((h = 10 * ((this.totalBonus << 10) / this.totalScore) >> 10) > 8) {
                h = 8;
              }
            }
            this.screenIndex = (h / 3);
            releaseImages();
            try {
              if ((this.screenImages != null) && (this.screenImages[this.screenIndex] == null))
              {
                this.screenImages[this.screenIndex] = Image.createImage(imagePaths[this.screenIndex]);
              }
            }
            catch (Exception localException3)
            {
            }
            this.overlayText[0] = null;
            this.overlayText[1] = null;
          }
        } else if (this.gameTime < 5000) {
          this.gameTime += this.frameDelta;
          if ((this.gameTime >= 5000) || (this.keyAction)) {
            this.gameTime = 5000;
            this.keyAction = false;
            int h = 0;
            if (this.totalScore > 0) {
              h = 10 * ((this.totalBonus << 10) / this.totalScore) >> 10;
            }
            if (h > 8) h = 8;
            this.overlayText[0] = wrapText(joinText(this.strings[17], this.strings[0], this.strings[(5 + h)]), this.screenWidth - 5);
          }
        }
        else if (this.gameTime < 7000) {
          this.gameTime += this.frameDelta;
          if ((this.gameTime >= 7000) || (this.keyAction)) {
            this.gameTime = 7000;
            this.keyAction = false;
            if (this.screenIndex == 0) {
              this.overlayText[1] = wrapText(this.strings[3], this.screenWidth - 5);
            }
            else {
              this.overlayText[1] = wrapText(this.strings[4], this.screenWidth - 5);
            }
          }
        }
        else if (this.gameTime < 10000) {
          this.gameTime += this.frameDelta;
          if ((this.gameTime >= 10000) || (this.keyAction)) {
            this.gameTime = 10000;
            this.keyAction = false;
            if (this.screenImages != null) this.screenImages[this.screenIndex] = null;
            this.running = false;
          }
        }
      }
    }
    catch (Exception localException4)
    {
    }
  }

  /**
   * Draws menu captions itself unless the style asks for the default. Each entry of menuItems[3]
   * holds a string and an int array whose [3] is its x and whose [1] is a further offset. Captions
   * on the left half move 2 pixels right, those on the right half 2 pixels left, and each is
   * clipped to 3/7 of the width on the last text line.
   */
  public final void paintTexts(Graphics g) {
    if (style.useDefaultPaint) {
      super.paintTexts(g);
      return;
    }

    int y = this.listTop - 2;
    for (int i = 0; i < ((Object[][])this.menuItems[3]).length; i++) {
      int leftOffset = this.listLeft;
      if (((int[])((Object[][])this.menuItems[3])[i][1])[3] < getWidth() >> 1) leftOffset += 2; else {
        leftOffset -= 2;
      }
      g.setClip(leftOffset + ((int[])((Object[][])this.menuItems[3])[i][1])[3], y + getHeight() - style.lineHeight, getWidth() / 7 * 3, style.lineHeight);

      drawText(g, (String)((Object[][])this.menuItems[3])[i][0], style.font, leftOffset + ((int[])((Object[][])this.menuItems[3])[i][1])[3] + ((int[])((Object[][])this.menuItems[3])[i][1])[1], y + getHeight() - style.lineHeight, 20, false, true, true);

      g.setClip(0, 0, getWidth(), getHeight());
    }
  }

  // Rebuilds PNG images from the packed resource format (shared palette, raw indexed rows)
  private static final Image[] loadImages(InputStream in, Gauge accumulator, int minVal, int maxVal) {
    // Stream layout: a 16-bit count, a flag byte, a palette size byte and that many RGB triples.
    // Then each image has a type byte; type 0 is followed by a 16-bit width and height, width *
    // height palette indexes and one trailing byte. Images of any other type stay null. A read
    // error returns the array filled so far, or null if the count was never read.
    Image[] images = null;

    int range = maxVal - minVal;

    try {
      char count;
      // The image count is 16-bit big-endian; count is kept for the gauge arithmetic.
      images = new Image[count = (char)(in.read() << 8 | in.read())];

      // trnsPos packs header fields: bits 3 to 6 give the bit depth and bits 0 to 2 the colour
      // type. Both 67 and -61 yield 8 and 3, meaning palette-indexed pixels. Bit 7, set only in
      // -61, adds a transparency chunk.
      int trnsPos = 67;
      if (in.read() != 0) {
        trnsPos = -61;
      }
      byte[] plte = new byte[in.read() * 3];
      int i = 0;
      for (i = 0; i < plte.length; i++)
        plte[i] = ((byte)in.read());
      int type = 0;
      for (i = 0; i < images.length; i++) {
        if ((type = in.read()) == 0)
        {
          int w = in.read() << 8 | in.read();
          int h = in.read() << 8 | in.read();

          // Each row gets a leading filter byte of 0, which accounts for the extra h.
          int length = w * h + h;

          int colours = plte.length / 3;
          // Buffer size: 41 bytes for the signature, header chunk and start of the palette chunk;
          // the palette; its 4-byte CRC; 13 for the optional transparency chunk; 12 for the data
          // chunk's length, type and CRC; 11 for the zlib wrapper; the rows; and 12 for the end
          // chunk.
          byte[] png = new byte[41 + colours * 3 + 4 + ((trnsPos & 0x80) > 0 ? 13 : 0) + 12 + 11 + length + 12];

          png[0] = -119;
          png[1] = 80;
          png[2] = 78;
          png[3] = 71;
          png[4] = 13;
          png[5] = 10;
          png[6] = 26;
          png[7] = 10;

          png[8] = 0;
          png[9] = 0;
          png[10] = 0;
          png[11] = 13;
          png[12] = 73;
          png[13] = 72;
          png[14] = 68;
          png[15] = 82;
          png[16] = (byte)(w >> 24);
          png[17] = (byte)(w >> 16);
          png[18] = (byte)(w >> 8);
          png[19] = (byte)w;
          png[20] = (byte)(h >> 24);
          png[21] = (byte)(h >> 16);
          png[22] = (byte)(h >> 8);
          png[23] = (byte)h;
          png[24] = (byte)(trnsPos >> 3 & 0xF);
          png[25] = (byte)(trnsPos & 0x7);

          // The header CRC covers its type and 13 data bytes, offsets 12 to 28.
          int crc = crc32Of(png, 12, 29);
          png[29] = (byte)(crc >> 24);
          png[30] = (byte)(crc >> 16);
          png[31] = (byte)(crc >> 8);
          png[32] = (byte)crc;

          png[33] = ((byte)(colours * 3 >> 24));
          png[34] = ((byte)(colours * 3 >> 16));
          png[35] = ((byte)(colours * 3 >> 8));
          png[36] = ((byte)(colours * 3));
          png[37] = 80;
          png[38] = 76;
          png[39] = 84;
          png[40] = 69;
          System.arraycopy(plte, 0, png, 41, colours * 3);
          int n = 41 + colours * 3;
          crc = crc32Of(png, 37, n);
          png[(n++)] = (byte)(crc >> 24);
          png[(n++)] = (byte)(crc >> 16);
          png[(n++)] = (byte)(crc >> 8);
          png[(n++)] = (byte)crc;

          // crcPos tracks where the next chunk's type starts, which is also where its CRC begins.
          int crcPos = 37 + (12 + colours * 3);
          if ((trnsPos & 0x80) > 0) {
            // Transparency chunk: the three high length bytes stay 0 and the low byte is 1. Its
            // single alpha byte is left at 0, so palette index 0 is fully transparent.
            n += 3;
            png[(n++)] = 1;
            png[(n++)] = 116;
            png[(n++)] = 82;
            png[(n++)] = 78;
            png[(n++)] = 83;
            n++;

            crc = crc32Of(png, crcPos, n);
            png[(n++)] = (byte)(crc >> 24);
            png[(n++)] = (byte)(crc >> 16);
            png[(n++)] = (byte)(crc >> 8);
            png[(n++)] = (byte)crc;

            crcPos += 13;
          }

          // The data chunk's length is the rows plus 11: 2 bytes of zlib header, 5 of stored-block
          // header and 4 of Adler-32.
          crc = 11 + length;

          png[(n++)] = (byte)(crc >> 24);
          png[(n++)] = (byte)(crc >> 16);
          png[(n++)] = (byte)(crc >> 8);
          png[(n++)] = (byte)crc;

          png[(n++)] = 73;
          png[(n++)] = 68;
          png[(n++)] = 65;
          png[(n++)] = 84;

          png[(n++)] = 120;
          png[(n++)] = -38;
          // A single final stored deflate block. Its 16-bit length and that length's complement
          // follow, little-endian, so the rows must fit in 65535 bytes.
          png[(n++)] = 1;

          png[(n++)] = (byte)(length & 0xFF);
          png[(n++)] = (byte)(length >> 8 & 0xFF);
          png[(n++)] = (byte)((length ^ 0xFF) & 0xFF);
          png[(n++)] = (byte)((length >> 8 ^ 0xFF) & 0xFF);

          for (int y = 0; y < h; y++) {
            png[(n++)] = 0;
            for (int x = 0; x < w; x++) {
              png[(n++)] = ((byte)in.read());
            }
          }
          // Adler-32 of the stored block
          int s1 = 1; int s2 = 0;
          for (int k = n - length; k < n; k++) {
            s1 = (s1 + (png[k] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
          }

          int adler = (s2 << 16) + s1;
          png[(n++)] = (byte)(adler >> 24 & 0xFF);
          png[(n++)] = (byte)(adler >> 16 & 0xFF);
          png[(n++)] = (byte)(adler >> 8 & 0xFF);
          png[(n++)] = (byte)(adler & 0xFF);

          crc = crc32Of(png, crcPos, n);
          png[(n++)] = (byte)(crc >> 24);
          png[(n++)] = (byte)(crc >> 16);
          png[(n++)] = (byte)(crc >> 8);
          png[(n++)] = (byte)crc;

          // The end chunk has length 0 and a fixed CRC, so both are written without computing
          // anything.
          n += 4;
          png[(n++)] = 73;
          png[(n++)] = 69;
          png[(n++)] = 78;
          png[(n++)] = 68;

          png[(n++)] = -82;
          png[(n++)] = 66;
          png[(n++)] = 96;
          png[(n++)] = -126;

          images[i] = Image.createImage(png, 0, png.length);
          // Skips the one trailing byte stored after each image's pixels.
          in.read();
        }
        // The gauge moves every third image, from minVal toward maxVal: image 30 of 60 over 0 to
        // 64 sets it to 32.
        if ((i % 3 == 0) && (range != 0))
          accumulator.setValue(minVal + i * range / count);
      }
      in.close();
    }
    catch (Exception e) {
      System.out.println("holy crap");
      e.printStackTrace();
    }
    return images;
  }

  // CRC-32 over bytes[start..end)
  private static final int crc32Of(byte[] bytes, int start, int end) {
    // The table is built once with the reflected polynomial 0xEDB88320 and reused by all calls.
    // This gives the standard CRC-32 that PNG chunks use, with the register starting and ending
    // inverted.
    if (crcTable == null) {
      crcTable = new long[256];
      for (int i = 0; i < 256; i++) {
        long crc = i;
        for (int j = 0; j < 8; j++) {
          if ((crc & 0x1L) == 1L)
            crc = 0xEDB88320L ^ crc >> 1;
          else {
            crc >>= 1;
          }
        }
        crcTable[i] = crc;
      }

    }

    long crc = 4294967295L;
    for (int i = start; i < end; i++) {
      // bytes[i] is sign-extended, but the & 0xFF after the XOR keeps only the low byte, so the
      // index stays within 0 to 255.
      crc = crcTable[((int)((crc ^ bytes[i]) & 0xFF))] ^ crc >> 8;
    }
    return (int)(crc ^ 0xFFFFFFFFL);
  }
}
