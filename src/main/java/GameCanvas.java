/*
 * Runs the game's screen as a state machine keyed on the static byte state, with the thread
 * started in the constructor driving run: each tick updates the current scene, paints it
 * synchronously and sleeps out the rest of frameDelay. A scene change sets pendingState and calls
 * prepareLoading, which shows the loading animation and starts a SceneLoader thread; that thread
 * calls initScene to drop the old scene's images and build the new one, then sets contentReady,
 * and run switches state to pendingState. keyPressed and onMenuSelect move the player through main
 * menu, game type, soil, item and ground screens into a MainGame or BonusGame, then to the result
 * and high-score screens. Sprite animations are drawn from part tables cached in resourceCache,
 * and high scores persist in one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Two texts, picked by main-menu items 3 and 4 through aboutTexts[item - 3] and wrapped by
	 * showTextDialog to screenWidth - 20 pixels.
	 */
	public static final String[] aboutTexts = new String[] {
			"\n\n\n\n\n- 游戏背景 -\n在全部的六站比赛中都获得冠军的选手可以"
					+ "分享价值百万美元的黄金。在这云集了众多田径顶尖选手的赛场上，"
					+ "你的位置在哪里？挑战自我，超越对手，百万黄金在向你招手！\n\n"
					+ "-操作说明-\n方向键：\n切换菜单选项\n数字4/6键：\n"
					+ "依游戏提示按键进行加速\n数字5键：\n标枪项目中进行投掷\n\n",
			"公司名称:\n示例游戏工作室\n网址:\nhttp://www.studio.example "
					+ "\n客服电话及邮箱:\n000-00000000\nservice@studio.example"
					+ "\n\n" };
    /**
     * Current scene id. -1 ends the run loop and makes paint, repaintFrame and keyReleased return
     * at once. SCENE_MAIN_MENU + 1 is the settled main menu reached after the slide-in, and
     * SCENE_GAME to SCENE_GAME + 2 are the three MainGame levels.
     */
    public static byte state;
    /**
     * State to go back to when hideSystemMenu runs. showTextDialog stores it too, but closing the
     * dialog sets SCENE_MAIN_MENU + 1 directly.
     */
    public static byte savedState;
    /**
     * State shown before the pause screen; hidePauseScreen restores it and then resets it to -1.
     */
    public static byte pauseReturnState;
	/**
	 * Scene that SceneLoader builds through initScene and that run switches to once contentReady
	 * is set. It must be set before prepareLoading, because the loader thread reads it as soon as
	 * it starts.
	 */
	public static byte pendingState;
	/**
	 * True from prepareLoading until finishLoading. keyPressed drops every key while it is set,
	 * except the key that leaves the pause screen.
	 */
	public static boolean loading;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Scene ids stored in state. Some states are offsets of these: SCENE_MAIN_MENU + 1 (52) is the
	 * settled main menu, and SCENE_GAME + 1 and + 2 (101, 102) are the other two MainGame levels.
	 */
	private static final int SCENE_HIGH_SCORE = 20;
	private static final int SCENE_LOGO = 50;
	private static final byte SCENE_MAIN_MENU = 51;
	private static final int SCENE_TEXT_DIALOG = 55;
	private static final int SCENE_INTRO = 57;
	private static final int SCENE_LOADING = 60;
	private static final int SCENE_SYSTEM_MENU = 61;
	private static final int SCENE_RESULT = 62;
	private static final int SCENE_GAME_TYPE = 67;
	private static final int SCENE_PAUSE = 68;
	private static final int SCENE_GROUND = 69;
	private static final int SCENE_SOIL = 70;
	private static final int SCENE_ITEM = 71;
	private static final int SCENE_GAME = 100;
	private static final int SCENE_BONUS_GAME = 103;

	/**
	 * Target length of one run-loop frame in milliseconds; run sleeps frameDelay minus the time
	 * the frame took.
	 */
	public static int frameDelay;
	/**
	 * Fixed at 176 by the constructor rather than read from the device, and every layout position
	 * in paint is based on these two values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static Random random;
	public Image logoImage;
	public Image selectImage;

	// Main menu resources
	public Image backgroundImage;
	public Image foregroundImage;
	public Image barImage;
	public Image[] textImages;
	public Image soilTitleImage;
	public Image soundImage;

	public Image[] soundImages;
	public Image pointImage;

	public Image systemTextImage;
	public Image sceneBackgroundImage;
	public Image bottomBarImage;
	public Image soilForegroundImage;
	public Image itemForegroundImage;
	public Image groundForegroundImage;
	public Image groundPointImage;
	public Image groundTextImage;
	public Image[] flagImages;
	public Image sceneTitleImage;
	public Image resultHelpImage;
	public Image resultItemForegroundImage;
	public Image resultTimeImage;
	public Image unitImage;
	public Image pauseImage;
	public Image scoreHelpImage;
	public Image scoreItemForegroundImage;
	public Image scoreTitleImage;
	public Image scoreTimeImage;
	public Image scoreTextImage;
	public static Image dialogImage;

	// Loading resources
	public static Image loadingImage;
	/**
	 * Column order for the loading animation. paint cycles loadingFrameIndex through 1, 2, 3, 0,
	 * which shows columns 1, 2, 1, 0 of loadingImage, each 46 pixels wide.
	 */
	public byte[] loadingSequence = new byte[] { 0, 1, 2, 1 };
	public static byte loadingFrameIndex;

	// Animation resources
	public static String[] resourceNames = new String[] { "head.png",
			"body0.png", "body1.png", "body2.png", "body3.png", "run.bin",
			"point.png", "point.bin", "gavelockHead.png", "gavelock0.png",
			"gavelock1.png", "gavelock2.png", "gavelock3.png",
			"gavelock.bin", "gave.png", "gave.bin" };
	/**
	 * Runs parallel to resourceNames and is filled lazily by loadResource. releaseImages clears it
	 * at the start of every scene build, so a scene must preload its animations again.
	 */
	public static Object[] resourceCache;
	/**
	 * Set to false by showSystemMenu, which keeps drawAnimation from advancing frames while the
	 * menu covers the game; hideSystemMenu sets it back to true.
	 */
	public static boolean animationsRunning = true;
    public Menu systemMenu, mainMenu, gameTypeMenu, groundMenu, soilMenu, itemMenu, textDialog;
	/**
	 * Resting x of the three menu bars on the main-menu and game-type screens. The slide-in in
	 * paint clamps each bar to its value here.
	 */
	public int[] reelX = new int[] { 73, 34, 57 };
	/**
	 * Handshake between the loader thread and run. prepareLoading clears it, and the last step of
	 * initScene sets it.
	 */
	public static boolean contentReady;
	public static MidiPlayer sound;
	/**
	 * Sound choice shown by the sound icon on the main menu. It is toggled by main-menu item 2 and
	 * set by the intro screen's keys.
	 */
	public static boolean isSound = true;
	/**
	 * True from the main-menu build until a ground entry is chosen. While it is set, leaving the
	 * pause screen pauses the music again.
	 */
	public boolean inMenus;
	public long startTime;
	/**
	 * Logo timing: phase 0 shows the first logo region for at least 1 s, phase 1 shows the second
	 * for at least 4 s, and phase 2 moves to SCENE_INTRO.
	 */
	public int introPhase;
	/**
	 * Counts paints, not run ticks. It drives the main-menu slide-in (0 to 20) and the blinking
	 * marker on the ground screen.
	 */
	public int animFrame;
	/**
	 * Marker position for each ground-menu cursor value 0..5; paint adds 24 to the y value to sit
	 * on groundForegroundImage.
	 */
	public int[] groundXs = new int[] {61, 101, 89, 93, 78, 101};
	public int[] groundYs = new int[] {49, 63, 55, 17, 44, 41};
	
	public MainGame mainGame;
	public BonusGame bonusGame;
	/**
	 * One row per MainGame level, chosen by state - SCENE_GAME and passed to MainGame.init. Each
	 * row starts with 0, ends with 2, and holds 1 in between; the rows are 19, 38 and 80 entries
	 * long.
	 */
	public int[][] levelData = new int[][] {
			{0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 2},
			{0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 2},
			{0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 2},
	};
	/**
	 * Index 0..11 into the twelve flags chosen on the soil screen. The value % 4 also picks the
	 * target body for MainGame and the argument to BonusGame.init.
	 */
	public static int selectedSoil;
	/**
	 * Cursor of the game-type menu. 0 runs a series of six events ending at the high-score screen;
	 * any other value plays one event and returns to the main menu.
	 */
	public static int gameMode;
	/**
	 * Item chosen on the item screen, 0..3. It selects the high-score row and the game: 0..2 load
	 * MainGame levels and 3 loads BonusGame.
	 */
	public static int selectedItem;
	/**
	 * Event counter for series mode, 0..5 while playing. The result screen increments it, and the
	 * main-menu build resets it to 0.
	 */
	public static int eventIndex;
	/**
	 * Points for finishing place, indexed by the game's soil.level - 1: level 1 adds 10 to
	 * lastScore, level 4 adds 6.
	 */
	public int[] placePoints = new int[] {10, 8, 7, 6};
	/**
	 * Score of the event just played, shown on the result screen through formatScore.
	 */
	public int currentScore;
	/**
	 * Sum of place points over the events played since the main menu. initScene compares it with
	 * the high-score table, and the name entry stores it there.
	 */
	public int lastScore;
	/**
	 * Four rows, one per selectedItem, each with five entries in descending order. highScoreNames
	 * and highScoreFlags run in parallel with it.
	 */
	public static int[][] highScores = new int[][] {
			{56, 54, 52, 50, 48},
			{56, 54, 52, 50, 48},
			{56, 54, 52, 50, 48},
			{56, 54, 52, 50, 48}
	};
    /**
     * Each name is three letters A..Z. drawHighScores draws each letter from scoreTextImage at
     * column (letter - 'A') * 16.
     */
    public static String[][] highScoreNames = new String[][] {
			{"AAA", "AAA", "AAA", "AAA", "AAA"},
			{"BBB", "BBB", "BBB", "BBB", "BBB"},
			{"CCC", "CCC", "CCC", "CCC", "CCC"},
			{"DDD", "DDD", "DDD", "DDD", "DDD"}
	};
	/**
	 * Flag numbers 1..12; drawHighScores draws flagImages[value - 1], so a 0 here would index -1.
	 */
	public static int[][] highScoreFlags = new int[][] {
			{5, 11, 12, 3, 10},
			{5, 11, 3, 2, 10},
			{5, 3, 11, 9, 10},
			{9, 10, 2, 3, 6}
	};
	/**
	 * Letters being edited on the high-score screen. They persist between entries, so a new entry
	 * starts with the previous name.
	 */
	public static char[] nameChars = new char[] {'A', 'A', 'A'};
	public int nameCursor;
	/**
	 * Row taken by the new score on the high-score screen, or -1 when lastScore beats no entry.
	 */
	public int scoreRank;
	/**
	 * Incremented once per run tick in SCENE_HIGH_SCORE. drawHighScores hides the letter under the
	 * cursor when blinkTick % 6 is 0..2, so it blinks with a 6-tick period.
	 */
	public int blinkTick;
	/**
	 * x positions of the three column titles on the high-score screen.
	 */
	public int[] scoreXs = new int[] {5, 60, 130};
	/**
	 * True while a new high score's name is being entered. It switches the high-score keys from
	 * table browsing to letter editing.
	 */
	public boolean enteringName = false;
    static {
		// The returned font is not kept; only the medium font in the font field is used for
		// drawing.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		GameCanvas.random = new Random();
		// Sized to match resourceNames, so each resource index has one cache slot.
		GameCanvas.resourceCache = new Object[resourceNames.length];
	}

    public GameCanvas() {
		this.setFullScreenMode(true);
        // Fixed size. All drawing positions and the clip reset in drawImageRegion depend on these
        // values.
        screenWidth = 176;
		screenHeight = 208;
		// Hands Menu a static reference to this canvas before any Menu is created.
		Menu.canvas = this;
		this.logoImage = loadImage("/Image/logo.png");
        this.soundImage = loadImage("/Image/main/sound.png");
		this.selectImage = loadImage("/Image/main/select.png");
		// Starts at the logo; run moves on to SCENE_INTRO once introPhase passes 1.
		state = SCENE_LOGO;
		GameCanvas.sound = new MidiPlayer("/Image/mainSound.mid", "audio/midi");
        frameDelay = 75;
		// Reference time for the logo phases in run; each phase resets it when it ends.
		this.startTime = System.currentTimeMillis();
		// Started last so the images, state and sound are set before the first run tick and paint.
		new Thread(this).start();
	}

	/**
	 * Needs pendingState set beforehand. It shows the loading scene while a SceneLoader thread
	 * builds the next scene; the loader is given Launcher.canvas rather than this instance.
	 */
	private static void prepareLoading() {
        // Cleared before the loader starts, so a true value left over from the previous scene
        // cannot end this load early.
        contentReady = false;
        loadingImage = loadImage("/Image/loading.png");
        // The SceneLoader constructor starts its thread at once. Its run calls initScene with the
        // current pendingState, so the build can overlap the two lines below.
        new SceneLoader(Launcher.canvas);
		GameCanvas.loadingFrameIndex = 0;
		GameCanvas.state = SCENE_LOADING;
        loading = true;
	}

	/**
	 * Called from run once contentReady is set, on the run thread, before state switches to
	 * pendingState.
	 */
	private static void finishLoading() {
		loadingImage = null;
        loading = false;
        System.gc();
	}

	/**
	 * Returns null when the image cannot be created and prints the path. Drawing a null image
	 * throws inside paint, where the catch drops the rest of that frame.
	 */
	public static Image loadImage(final String fileName) {
		Image image = null;
		try {
			image = Image.createImage(fileName);
		} catch (Exception ex) {
			System.out.println("fileName " + fileName);
		}
		return image;
	}

	/**
	 * Reads a binary sprite file. It has a type byte, an ignored byte, and a part table of 5
	 * values per part. Then come the frames, each with optional 4-byte clip rectangles chosen by
	 * the type and a list of 4-value parts. Last come the sequences, each a list of frame and
	 * duration pairs. Any exception makes it return null.
	 */
	private static SpriteData loadSpriteData(final String s) {
		try {
			final SpriteData spriteData = new SpriteData();
            final DataInputStream openResourceStream = openResourceStream(s);
            // Type byte: 1 means clipRects per frame, 2 means altClipRects, 3 means both; other
            // values read no rectangles.
            final byte byte1 = openResourceStream.readByte();
			openResourceStream.readByte();
            final int unsignedShort = openResourceStream.readUnsignedShort();
            // Flat table; entry i starts at 5 * i as resource slot, source x, source y, width and
            // height, which is the layout drawSprite reads.
            spriteData.partTable = new short[unsignedShort * 5];
            for (int i = 0; i < unsignedShort; ++i) {
                spriteData.partTable[5 * i] = (short) openResourceStream.readUnsignedShort();
                spriteData.partTable[5 * i + 1] = (short) openResourceStream.readUnsignedShort();
                spriteData.partTable[5 * i + 2] = (short) openResourceStream.readUnsignedShort();
                spriteData.partTable[5 * i + 3] = (short) openResourceStream.readUnsignedByte();
                spriteData.partTable[5 * i + 4] = (short) openResourceStream.readUnsignedByte();
			}
            final int unsignedShort2 = openResourceStream.readUnsignedShort();
            // One part list per frame; the frame index stored in a sequence selects the row here.
            spriteData.frameParts = new short[unsignedShort2][];
			switch (byte1) {
			case 1:
                spriteData.clipRects = new byte[unsignedShort2][];
                spriteData.mirroredClipRects = new byte[unsignedShort2][];
				break;
			case 2:
                spriteData.altClipRects = new byte[unsignedShort2][];
                spriteData.mirroredAltClipRects = new byte[unsignedShort2][];
				break;
			case 3:
                spriteData.clipRects = new byte[unsignedShort2][];
                spriteData.altClipRects = new byte[unsignedShort2][];
                spriteData.mirroredClipRects = new byte[unsignedShort2][];
                spriteData.mirroredAltClipRects = new byte[unsignedShort2][];
				break;
			}
            for (int i = 0; i < unsignedShort2; ++i) {
                switch (byte1) {
                    case 1:
                    case 3:
                        spriteData.clipRects[i] = new byte[4];
                        spriteData.mirroredClipRects[i] = new byte[4];
                        openResourceStream.read(spriteData.clipRects[i], 0, 4);
                        break;
                }
                switch (byte1) {
                    case 2:
                    case 3:
                        spriteData.altClipRects[i] = new byte[4];
                        spriteData.mirroredAltClipRects[i] = new byte[4];
                        openResourceStream.read(spriteData.altClipRects[i], 0, 4);
                        break;
                }
                // After the last frame of a type-1 file, every clip rectangle is mirrored about x
                // = 0. Left and right are negated and swapped, and the other two bytes are copied,
                // so {-5, 0, 10, 20} becomes {-10, 0, 5, 20}.
                if (byte1 == 1 && i == unsignedShort2 - 1) {
                    for (int j = 0; j < spriteData.clipRects.length; ++j) {
                        spriteData.mirroredClipRects[j][0] = (byte) (-spriteData.clipRects[j][2]);
                        spriteData.mirroredClipRects[j][2] = (byte) (-spriteData.clipRects[j][0]);
                        spriteData.mirroredClipRects[j][1] = spriteData.clipRects[j][1];
                        spriteData.mirroredClipRects[j][3] = spriteData.clipRects[j][3];
                    }
                }
                // Number of parts in this frame; each takes 4 slots in frameParts[i].
                final int unsignedByte = openResourceStream.readUnsignedByte();
                spriteData.frameParts[i] = new short[unsignedByte * 4];
				for (int k = 0; k < unsignedByte * 4; ++k) {
					// The first value of each part is a 16-bit part index; the flip flags and the
					// x and y offsets are signed bytes.
					if (k % 4 == 0) {
                        spriteData.frameParts[i][k] = openResourceStream.readShort();
					} else {
                        spriteData.frameParts[i][k] = openResourceStream.readByte();
					}
				}
			}
            final int unsignedShort3 = openResourceStream.readUnsignedShort();
            // One length and one pair list per sequence; a sequence of n steps takes 2n values.
            spriteData.sequenceLengths = new byte[unsignedShort3];
            spriteData.sequenceFrames = new short[unsignedShort3][];
            for (int i = 0; i < unsignedShort3; ++i) {
                final int unsignedByte2 = openResourceStream.readUnsignedByte();
                spriteData.sequenceLengths[i] = (byte) unsignedByte2;
                spriteData.sequenceFrames[i] = new short[unsignedByte2 * 2];
				for (int l = 0; l < unsignedByte2 * 2; ++l) {
					// Even slots hold the frame index and odd slots the number of advanceAnimation
					// calls that frame lasts.
					if (l % 2 == 0) {
                        spriteData.sequenceFrames[i][l] = openResourceStream.readShort();
					} else {
                        spriteData.sequenceFrames[i][l] = openResourceStream.readByte();
					}
				}
			}
            closeStream(openResourceStream);
            return spriteData;
        } catch (Exception ex) {
			return null;
		}
	}

	/**
	 * getResourceAsStream gives null for a missing path, so the first read in loadSpriteData
	 * throws and that method returns null.
	 */
	private static DataInputStream openResourceStream(final String s)
			throws Exception {
		return new DataInputStream(GameCanvas.class.getResourceAsStream(s));
	}

	private static void closeStream(final DataInputStream dataInputStream)
			throws Exception {
		dataInputStream.close();
        System.gc();
	}

	/**
	 * Animation.state holds the current frame at [0], the sequence at [1], the step within it at
	 * [2] and a tick counter at [3]. spriteId's last entry must be a loaded SpriteData slot.
	 */
	public static void drawAnimation(final Graphics graphics,
			final Animation animation, final int x, final int y) {
        // The current frame is drawn before advancing, so a new frame first shows on the next
        // call. While animationsRunning is false, animations stay frozen and looped keeps its last
        // value.
        drawSprite(animation.spriteId, graphics, x, y, animation.state[0], false, false);
        if (GameCanvas.animationsRunning) {
            animation.looped = advanceAnimation(animation);
        }
	}

	/**
	 * Each frame lists its parts as 4 shorts: part index, flip flags, x offset and y offset. Each
	 * part-table entry is 5 shorts: resource slot, source x, source y, width and height. spriteId
	 * maps that slot to a resourceCache index.
	 */
	private static void drawSprite(final int[] spriteId, final Graphics graphics,
			final int x, final int y, final int frame, final boolean flipX,
			final boolean flipY) {
		// getCachedSprite does not load anything, so the sprite's resources must already be in
		// resourceCache; otherwise the next line throws.
		final SpriteData cachedSprite = getCachedSprite(spriteId);
        final short[] parts = cachedSprite.frameParts[frame];
        final short[] partTable = cachedSprite.partTable;
		for (int length = parts.length, i = 0; i < length; i += 4) {
			// Masked to 0..65535 before scaling, so indices above 32767 stored as negative shorts
			// still reach the right part-table entry.
			final int part = 5 * (parts[i] & 0xFFFF);
			final int flags = parts[i + 1] & 0xFF;
			// the part table refers to an entry of the sprite's resource list
			final int slot = spriteId[partTable[part]];
			final short srcX = partTable[part + 1];
			final short srcY = partTable[part + 2];
			final short width = partTable[part + 3];
			final short height = partTable[part + 4];
			// A part's own flags XOR the whole-sprite flip: bit 0 flips X and bit 1 flips Y. A
			// part already mirrored by its flag is drawn unmirrored when the sprite is flipped.
			final boolean partFlipX = flipX ^ (flags & 0x1) != 0x0;
			final boolean partFlipY = flipY ^ (flags & 0x2) != 0x0;
			// Offsets are mirrored about the anchor point, so a part 10 pixels right of x ends 10
			// pixels left of it when flipX is set.
			final int partX = x + (flipX ? (-parts[i + 2]) : parts[i + 2]);
			final int partY = y + (flipY ? (-parts[i + 3]) : parts[i + 3]);
			// X only is TRANS_MIRROR, Y only is TRANS_MIRROR_ROT180 (a vertical flip), and both is
			// TRANS_ROT180.
			final int renderTransform = partFlipX
					? (partFlipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
					: (partFlipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
			// A flipped part is shifted back by its size so it covers the mirrored span. With
			// offset 10 and width 20, the unflipped part covers x+10..x+30; flipped, partX is x-10
			// and it is drawn at x-30, covering x-30..x-10. Anchor 0 is taken as top-left.
			graphics.drawRegion((Image) GameCanvas.resourceCache[slot], srcX, srcY,
					width, height, renderTransform, partX - (partFlipX ? width : 0), partY
							- (partFlipY ? height : 0), 0);
		}
	}

	/**
	 * Returns true only on the call that wraps past the sequence's last step. The step changes
	 * once the tick count reaches its duration: a duration of 3 gives ticks 1, 2 and then 3, so
	 * the step moves on every third call. Durations of 0 or 1 advance on every call.
	 */
	private static boolean advanceAnimation(final Animation animation) {
		boolean wrapped = false;
		final SpriteData cachedSprite = getCachedSprite(animation.spriteId);
		++animation.state[3];
		if (animation.state[3] < cachedSprite.sequenceFrames[animation.state[1]][(animation.state[2] << 1)
				+ 1]) {
			return false;
		}
		++animation.state[2];
		if (animation.state[2] > cachedSprite.sequenceLengths[animation.state[1]] - 1) {
			// A loopFrame other than -1 makes later loops restart from that step instead of step
			// 0, which lets a lead-in play once.
			animation.state[2] = (animation.loopFrame != -1) ? animation.loopFrame
					: 0;
			wrapped = true;
		}
		// Stored as the frame drawSprite uses, so a new step first appears on the next
		// drawAnimation.
		animation.state[0] = getFrameIndex(cachedSprite,
				animation.state[1], animation.state[2]);
		animation.state[3] = 0;
		return wrapped;
	}

	private static int getFrameIndex(final SpriteData spriteData,
			final int sequence, final int step) {
		// The even slot of the step's pair, masked to its low byte, so frame indices run 0..255.
		return spriteData.sequenceFrames[sequence][step << 1] & 0xFF;
	}

	private static void setAnimationSequence(final Animation animation,
			final int sequence, final boolean force) {
		// Unless force is set, choosing the sequence already playing does nothing, so a caller can
		// set it every tick without restarting it.
		if (sequence != animation.state[1] || force) {
			animation.state[1] = sequence;
			animation.state[2] = 0;
			animation.state[3] = 0;
			animation.state[0] = getCachedSprite(animation.spriteId).sequenceFrames[animation.state[1]][animation.state[2] << 1] & 0xFF;
			animation.looped = false;
		}
	}

	/**
	 * Loops until state becomes -1. Each pass updates the current scene, paints it, then sleeps so
	 * a pass lasts about frameDelay ms. Any exception ends the loop and is printed.
	 */
	public final void run() {
		try {
			while (GameCanvas.state != -1) {
				final long currentTimeMillis = System.currentTimeMillis();
				switch (GameCanvas.state) {
				case SCENE_HIGH_SCORE:
					++blinkTick;
					break;
				// Time is checked in whole seconds by integer division, so each phase waits at
				// least 1 s and 4 s respectively.
				case SCENE_LOGO:
					if (this.introPhase == 0) {
						if ((System.currentTimeMillis() - this.startTime) / 1000L >= 1) {
							++this.introPhase;
							this.startTime = System.currentTimeMillis();
						}
						break;
					}
					if (this.introPhase == 1) {
						if ((System.currentTimeMillis() - this.startTime) / 1000L >= 4) {
							++this.introPhase;
							this.startTime = System.currentTimeMillis();
						}
						break;
					}
					// Reached on the tick after phase 1 ends, when introPhase is 2.
					GameCanvas.state = SCENE_INTRO;
					break;
				case SCENE_TEXT_DIALOG:
					if (this.textDialog != null) {
						this.textDialog.update();
					}
					break;
				case SCENE_LOADING:
					// Set by the loader at the end of initScene, so the new state is entered only
					// after its images and menus exist.
					if (contentReady) {
                        finishLoading();
						GameCanvas.state = GameCanvas.pendingState;
                    }
					break;
				// The three level states share one MainGame, and state - SCENE_GAME only decided
				// which levelData row it got.
				case SCENE_GAME:
				case SCENE_GAME + 1:
				case SCENE_GAME + 2:
					mainGame.update();
					break;
				case SCENE_BONUS_GAME:
					bonusGame.update();
					break;
                }
				// repaintFrame waits for the paint to finish, so the elapsed time below includes
				// drawing.
				this.repaintFrame();
				final long elapsed = System.currentTimeMillis() - currentTimeMillis;
				// A frame over 75 ms skips the sleep. Otherwise it sleeps frameDelay - elapsed: 20
				// ms of work with frameDelay 75 sleeps 55 ms.
				if (elapsed > 75L) {
					continue;
				}
				try {
                    Thread.sleep(GameCanvas.frameDelay - elapsed);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
	}

	/**
	 * Always restarts the sequence, even when it is already playing, and records it in
	 * animation.index.
	 */
	public static void setAnimationIndex(final Animation animation, final int index) {
		setAnimationSequence(animation, index, true);
		animation.index = index;
	}

	/**
	 * Skipped when already paused. Otherwise pauseReturnState would be overwritten with
	 * SCENE_PAUSE, and leaving the pause would land back in it. Skipped after exit too, where
	 * hiding the canvas would restart the stopped game.
	 */
	public final void hideNotify() {
        if (GameCanvas.state != SCENE_PAUSE && GameCanvas.state != -1) {
            this.showPauseScreen();
        }
	}

	/**
	 * Adds per-character widths one by one instead of measuring the string as a whole.
	 */
	public static int stringWidth(final String s, final Font font) {
		int n = 0;
		for (int i = 0; i < s.length(); ++i) {
			n += font.charWidth(s.charAt(i));
		}
		return n;
	}

	// Draws the whole image mirrored horizontally.
	public static void drawMirroredImage(final Graphics graphics, final Image image,
			final int n, final int n2) {
		// Anchor 20 is TOP | LEFT, so (n, n2) is the top-left corner of the mirrored image.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
				n, n2, 20);
	}

	// Draws digits from a glyph strip; ':' and '.' are glyphs 10 and 11.
	public static void drawNumber(final Graphics graphics, final Image image,
			final String s, final int x, final int y, final int cellWidth,
			final int spacing) {
		// Saved because each digit below sets its own clip, and restored after the loop.
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			// A digit shifts the strip its value in cells left, so '7' shifts it 7 cells left. A
			// space shifts it right, outside the cell, and leaves that cell blank.
			final int cellX = i * (cellWidth + spacing) + x;
			switch (c) {
			case ':':
				graphics.setClip(cellX, y, cellWidth, image.getHeight());
				graphics.drawImage(image, cellX - 10 * cellWidth, y, 20);
				break;
			case '.':
				graphics.setClip(cellX, y, cellWidth, image.getHeight());
				graphics.drawImage(image, cellX - 11 * cellWidth, y, 20);
				break;
			default:
				graphics.setClip(cellX, y, cellWidth, image.getHeight());
				graphics.drawImage(image,
						cellX - (c - '0') * cellWidth, y, 20);
				break;
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Splits text into lines no wider than maxWidth in most cases. Runs of ASCII letters are kept
	 * whole as words. Any other character except space and newline is placed singly and may break
	 * a line before it. A newline ends the line, and the last line is always added, so an empty
	 * string gives one empty line.
	 */
	public static String[] wrapText(final String s, int maxWidth, final Font font) {
		final Vector vector = new Vector();
		final StringBuffer sb2 = new StringBuffer();
		final StringBuffer sb3 = new StringBuffer();
		for (int i = 0; i < s.length(); ++i) {
			final char charAt = s.charAt(i);
            // Only A..Z and a..z build words; digits and CJK characters fall to the last branch
            // and are placed one at a time.
            if ((charAt >= 'A' && charAt <= 'Z') || (charAt >= 'a' && charAt <= 'z')) {
				sb2.append(charAt);
			} else if (charAt == '\n') {
				if (sb2.length() != 0) {
					if (font.stringWidth(sb2.toString())
							+ font.stringWidth(sb3.toString()) > maxWidth) {
						vector.addElement(sb3.toString());
						// delete clamps its end to the current length, so deleting up to
						// capacity() empties the buffer.
						sb3.delete(0, sb3.capacity());
						sb3.append(sb2.toString());
					} else {
						sb3.append(sb2.toString());
					}
					sb2.delete(0, sb2.capacity());
				}
				vector.addElement(sb3.toString());
				sb3.delete(0, sb3.capacity());
			} else if (charAt == ' ') {
				if (sb2.length() != 0) {
					if (font.stringWidth(sb2.toString())
							+ font.stringWidth(sb3.toString()) > maxWidth) {
						vector.addElement(sb3.toString());
						sb3.delete(0, sb3.capacity());
						sb3.append(sb2.toString());
					} else {
						sb3.append(sb2.toString());
					}
					sb2.delete(0, sb2.capacity());
				}
				sb3.append(charAt);
			} else {
				if (sb2.length() != 0) {
					if (font.stringWidth(sb2.toString())
							+ font.stringWidth(sb3.toString()) > maxWidth) {
						vector.addElement(sb3.toString());
						sb3.delete(0, sb3.capacity());
						sb3.append(sb2.toString());
					} else {
						sb3.append(sb2.toString());
					}
					sb2.delete(0, sb2.capacity());
				} else if (font.stringWidth(sb3.toString()) >= maxWidth) {
					vector.addElement(sb3.toString());
					sb3.delete(0, sb3.capacity());
				}
				sb3.append(charAt);
			}
		}
		// Whatever remains is the last line, even if empty.
		vector.addElement(sb3.toString());
		sb3.delete(0, sb3.capacity());
		final String[] array = new String[vector.size()];
		for (int j = 0; j < vector.size(); ++j) {
			array[j] = (String) vector.elementAt(j);
		}
		return array;
	}

	/**
	 * Called first by initScene. It nulls the scene images and clears the animation cache;
	 * selectImage is not released because most scenes draw it.
	 */
	private void releaseImages() {
        logoImage = null;
        backgroundImage = null;
        foregroundImage = null;
        barImage = null;
        bottomBarImage = null;
        groundForegroundImage = null;
        groundTextImage = null;
        textImages = null;
        soundImage = null;
        soundImages = null;
        flagImages = null;
        groundPointImage = null;
        sceneTitleImage = null;
        sceneBackgroundImage = null;
        soilTitleImage = null;
        unitImage = null;
        resultHelpImage = null;
        resultItemForegroundImage = null;
        itemForegroundImage = null;
        resultTimeImage = null;
        soilForegroundImage = null;
        scoreHelpImage = null;
        scoreItemForegroundImage = null;
        pointImage = null;
        scoreTitleImage = null;
        scoreTimeImage = null;
        scoreTextImage = null;
		clearResourceCache();
        System.gc();
	}

	/**
	 * Codes 20, 22 and KEY_NUM5 confirm. The ground screen uses this test, and name entry accepts
	 * the same three.
	 */
	public static boolean isSelectKey(final int n) {
		if (n != 22 && n != KEY_NUM5 && n != 20) {
			return false;
		}
		return true;
	}

	/**
	 * The dialog text is wrapped to screenWidth - 20 pixels, and scrolling is turned on only when
	 * it gives more than 10 lines.
	 */
	private void showTextDialog(final String s) {
		GameCanvas.dialogImage = loadImage("/Image/main/help.png");
        final String[] wrapText = wrapText(s, screenWidth - 20, font);
        textDialog = new Menu(null, wrapText, -5, 5, 10, 1, screenWidth);
        this.textDialog.locked = false;
		if (wrapText.length > 10) {
            this.textDialog.scrollable = true;
		}
        savedState = state;
        GameCanvas.state = SCENE_TEXT_DIALOG;
	}

	public final void keyPressed(int n) {
		// Negative codes are folded into positive ones, so the cases below match codes of either
		// sign.
		n = Math.abs(n);
		// Checked before the loading test, so the pause screen can be left even while a scene is
		// loading.
		if (GameCanvas.state == SCENE_PAUSE && n == 21) {
			this.hidePauseScreen();
			return;
		}
		if (GameCanvas.loading) {
			return;
		}
		switch (GameCanvas.state) {
		case SCENE_HIGH_SCORE:
			if (enteringName) {
				switch (n) {
				// Codes 1 and KEY_NUM2 step the letter back and wrap from A to Z; codes 6 and
				// KEY_NUM8 step forward and wrap from Z to A.
				case 1:
				case KEY_NUM2:
					if (nameChars[nameCursor] == 'A') {
						nameChars[nameCursor] = 'Z';
					} else {
						--nameChars[nameCursor];
					}
					break;
				case 2:
				case KEY_NUM4:
					if (nameCursor > 0) {
						--nameCursor;
					}
					break;
				case 5:
				case KEY_NUM6:
					if (nameCursor < nameChars.length - 1) {
						++nameCursor;
					}
					break;
				case 6:
				case KEY_NUM8:
					if (nameChars[nameCursor] == 'Z') {
						nameChars[nameCursor] = 'A';
					} else {
						++nameChars[nameCursor];
					}
					break;
				// initScene already shifted the table and placed lastScore at scoreRank. This sets
				// the entered name there and writes all three tables to the record store.
				case 20:
				case 22:
				case KEY_NUM5:
					final StringBuffer sb = new StringBuffer();
					for (int i = 0; i < nameChars.length; ++i) {
						sb.append(nameChars[i]);
					}
					highScoreNames[selectedItem][scoreRank] = new String(
							sb);
					highScores[selectedItem][scoreRank] = lastScore;
					saveHighScores();
					enteringName = false;
					loadMainMenuScene();
					break;
				// Leaves without calling saveHighScores, so nothing is written to the record
				// store.
				case 21:
					enteringName = false;
					loadMainMenuScene();
					break;
				}
			} else {
				if (n == KEY_NUM4 || n == 2) {
					// The test sees the old value: 0 becomes -1 and is reset to 3, so the four
					// tables wrap.
					if (selectedItem-- <= 0) {
						selectedItem = 3;
					}
				} else if (n == KEY_NUM6 || n == 5) {
					// 3 becomes 4 and is reset to 0.
					if (selectedItem++ >= 3) {
						selectedItem = 0;
					}
				} else if (n == 21) {
					loadMainMenuScene();
				}
			}
			break;
		case SCENE_MAIN_MENU + 1:
			this.mainMenu.handleKey(n);
			break;
		case SCENE_TEXT_DIALOG:
			this.textDialog.handleKey(n);
			// The dialog's handleKey runs first; code 21 then drops the dialog and its image and
			// returns to the settled main menu.
			if (n == 21) {
				this.textDialog = null;
				this.mainMenu.reset();
				GameCanvas.dialogImage = null;
				GameCanvas.state = SCENE_MAIN_MENU + 1;
			}
			this.repaint();
			break;
		case SCENE_INTRO:
			// 22 turns sound off and 21 turns it on; both go to the main menu.
			if (n == 22) {
				GameCanvas.isSound = false;
				GameCanvas.sound.pause();
				loadMainMenuScene();
			} else if (n == 21) {
				GameCanvas.isSound = true;
				GameCanvas.sound.resume();
				loadMainMenuScene();
			}
			break;
		case SCENE_SYSTEM_MENU:
			this.systemMenu.handleKey(n);
			if (n == 21) {
				this.hideSystemMenu();
			}
			break;
		case SCENE_RESULT:
			if (n == 22) {
				// In series mode the post-increment tests the old index. After event 5 the index
				// becomes 6 and the high-score screen opens; earlier events go back to the ground
				// screen for the next event.
				if (gameMode == 0) {
					if (GameCanvas.eventIndex++ >= 5) {
						loadHighScoreScene();
					} else {
						loadGroundScene();
					}
				} else {
					loadMainMenuScene();
				}
			}
			break;
		case SCENE_GAME_TYPE:
			this.gameTypeMenu.handleKey(n);
			if (n == 21) {
				loadMainMenuScene();
			}
			break;
		case SCENE_GROUND:
			this.groundMenu.handleKey(n);
			// Backing out is blocked during a series after the first event. paint shows the back
			// icon under the same condition.
			if (n == 21 && (gameMode != 0 || eventIndex == 0)) {
				loadItemScene();
			}
			// A select here calls onMenuSelect directly with the ground cursor, but only while the
			// menu is unlocked.
			if (isSelectKey(n) && !this.groundMenu.locked) {
				this.onMenuSelect(this.groundMenu, this.groundMenu.getCursor());
			}
			break;
		case SCENE_SOIL:
			this.soilMenu.handleKey(n);
			if (n == 21) {
				loadGameTypeScene();
			}
			break;
		case SCENE_ITEM:
			this.itemMenu.handleKey(n);
			if (n == 21) {
				loadSoilScene();
			}
			break;
		case SCENE_GAME:
		case SCENE_GAME + 1:
		case SCENE_GAME + 2:
			// The game sees every key first; codes 22 and 21 then open the system menu or the
			// pause screen on top of it.
			mainGame.handleKey(n);
			if (n == 22) {
				this.showSystemMenu();
				break;
			}
			if (n == 21) {
				this.showPauseScreen();
				break;
			}
			break;
		case SCENE_BONUS_GAME:
			bonusGame.handleKey(n);
			if (n == 22) {
				this.showSystemMenu();
				break;
			}
			if (n == 21) {
				this.showPauseScreen();
				break;
			}
			break;
		}
    }

	public final void keyReleased(final int n) {
		if (GameCanvas.state == -1) {
			return;
		}
		// The key code is not passed on; whichever game objects exist are told a key was released.
		if (mainGame != null) {
			mainGame.onKeyReleased();
		}
		if (bonusGame != null) {
			bonusGame.onKeyReleased();
		}
	}

	public final void onMenuSelect(final Object menu, final int item) {
		if (menu == mainMenu) {
			switch (item) {
			case 0:
				loadGameTypeScene();
				break;
			case 1:
				loadHighScoreScene();
				break;
			case 2:
				// Toggled sound also resumes or pauses the player right away.
				isSound = !isSound;
				if (isSound) {
					sound.resume();
				} else {
					sound.pause();
				}
				break;
			case 3:
			case 4:
				this.showTextDialog(aboutTexts[item - 3]);
				break;
			case 5:
                // Set before exiting so run and paint stop drawing.
                GameCanvas.state = -1;
				if (GameCanvas.sound != null) {
                    GameCanvas.sound.resume();
				}
				Launcher.exit();
				break;
			}
			return;
		}
		if (menu == groundMenu) {
			// Starting a game resumes the music and clears inMenus, so leaving a later pause no
			// longer pauses the music.
			sound.resume();
            inMenus = false;
			// The game is picked by selectedItem, not by the ground cursor that was passed in:
			// items 0..2 load MainGame levels and item 3 loads BonusGame.
			switch (selectedItem) {
			case 0:
				loadMainGame();
				break;
			case 1:
				loadMainGameAlt();
				break;
			case 2:
				loadMainGameAlt2();
				break;
			case 3:
				loadBonusGame();
				break;
			}
			return;
		}
		// Forward order is main menu, game type, soil, item, ground, game. The back code 21 in
		// keyPressed walks the same chain in reverse.
		if (menu == gameTypeMenu) {
			gameMode = item;
			loadSoilScene();
			return;
		}
		if (menu == itemMenu) {
			selectedItem = item;
			loadGroundScene();
			return;
		}
		if (menu == soilMenu) {
			selectedSoil = item;
			loadItemScene();
			return;
		}
		if (menu == systemMenu) {
			// System menu entries: 0 resumes the game, 1 returns to the main menu, 2 exits.
			switch (item) {
			case 0:
                this.hideSystemMenu();
				break;
			case 1:
                this.returnToMenu();
				break;
			case 2:
                GameCanvas.state = -1;
				if (GameCanvas.sound != null) {
                    GameCanvas.sound.resume();
				}
				Launcher.exit();
				break;
			}
		}
	}

	/**
	 * Each loader sets pendingState before prepareLoading, which starts the thread that reads it.
	 */
	private static void loadGameTypeScene() {
        GameCanvas.pendingState = SCENE_GAME_TYPE;
		prepareLoading();
	}

	private static void loadSoilScene() {
        GameCanvas.pendingState = SCENE_SOIL;
		prepareLoading();
	}

	private static void loadItemScene() {
        GameCanvas.pendingState = SCENE_ITEM;
		prepareLoading();
	}

	private static void loadGroundScene() {
		GameCanvas.pendingState = SCENE_GROUND;
		prepareLoading();
	}

	private static void loadMainGame() {
		pendingState = SCENE_GAME;
		prepareLoading();
	}

	private static void loadMainGameAlt() {
        GameCanvas.pendingState = SCENE_GAME + 1;
		prepareLoading();
	}

	private static void loadMainGameAlt2() {
        GameCanvas.pendingState = SCENE_GAME + 2;
		prepareLoading();
	}

	private static void loadBonusGame() {
        GameCanvas.pendingState = SCENE_BONUS_GAME;
		prepareLoading();
	}

	public static void loadResultScene() {
		pendingState = SCENE_RESULT;
		prepareLoading();
	}

	private static void loadHighScoreScene() {
		pendingState = SCENE_HIGH_SCORE;
		prepareLoading();
	}

    private static void loadMainMenuScene() {
        GameCanvas.pendingState = SCENE_MAIN_MENU;
        prepareLoading();
    }

	/**
	 * Runs on the SceneLoader thread. It releases the previous scene, loads the images and menu
	 * for scene n, and sets contentReady at the end. Images that fail to load are left null and
	 * show up later in paint.
	 */
	public final void initScene(final int n) {
        releaseImages();
		switch (n) {
		case SCENE_HIGH_SCORE:
            scoreHelpImage = loadImage("/Image/main/help.png");
            scoreTitleImage = loadImage("/Image/score/scoreTitle.png");
            scoreTextImage = loadImage("/Image/score/scoreText.png");
            scoreTimeImage = loadImage("/Image/time.png");
            scoreItemForegroundImage = loadImage("/Image/main/itemFg.png");
			flagImages = new Image[12];
			for (int l = 0; l < flagImages.length; ++l) {
				flagImages[l] = loadImage("/Image/flag/Q0" + (l + 1) + ".png");
			}
            pointImage = loadImage("/Image/system/point.png");
            // Reset so a visit with no new record leaves scoreRank at -1, which matches no row in
            // drawHighScores.
            scoreRank = -1;
			// Read first so the comparison uses the stored table rather than the defaults.
			loadHighScores();
			for (int n2 = 0; n2 < highScores[selectedItem].length; ++n2) {
				// Takes the first row strictly beaten, so a tie does not displace an entry. With
				// {56, 54, 52, 50, 48} and lastScore 53, the new score goes to rank 2.
				if (lastScore > highScores[selectedItem][n2]) {
					enteringName = true;
					scoreRank = n2;
					break;
				}
			}
			if (enteringName) {
				nameCursor = 0;
				int n3 = 0;
				// Swaps upward from the bottom row, moving rows scoreRank..3 down one place and
				// bringing the old last row to scoreRank, where it is overwritten. For rank 2 it
				// swaps rows 4 and 3, then 3 and 2, in all three tables.
				for (int n4 = highScores[selectedItem].length - 1; n4 > scoreRank; --n4) {
					n3 = highScores[selectedItem][n4];
					highScores[selectedItem][n4] = highScores[selectedItem][n4 - 1];
					highScores[selectedItem][n4 - 1] = n3;
					final String s = highScoreNames[selectedItem][n4];
					highScoreNames[selectedItem][n4] = highScoreNames[selectedItem][n4 - 1];
					highScoreNames[selectedItem][n4 - 1] = s;
					final int flag = highScoreFlags[selectedItem][n4];
					highScoreFlags[selectedItem][n4] = highScoreFlags[selectedItem][n4 - 1];
					highScoreFlags[selectedItem][n4 - 1] = flag;
				}
				highScores[selectedItem][scoreRank] = lastScore;
				// The flag stored is its number, selectedSoil + 1, which drawHighScores
				// turns back into a flag index.
				highScoreFlags[selectedItem][scoreRank] = selectedSoil + 1;
			}
			break;
		case SCENE_MAIN_MENU:
			// Going back to the main menu drops both game objects and resets the per-run counters,
			// which ends any series in progress.
			mainGame = null;
			bonusGame = null;
            System.gc();
            selectedItem = 0;
			currentScore = 0;
			lastScore = 0;
            eventIndex = 0;
            animationsRunning = true;
			animFrame = 0;
			backgroundImage = loadImage("/Image/main/mainBg.png");
			foregroundImage = loadImage("/Image/main/mainFg.png");
			barImage = loadImage("/Image/main/mainBar.png");
			pointImage = loadImage("/Image/main/mainPoint.png");
			textImages = new Image[3];
            soundImages = new Image[2];
			textImages[0] = loadImage("/Image/main/mainText0.png");
			textImages[1] = loadImage("/Image/main/mainText1.png");
			textImages[2] = loadImage("/Image/main/mainText2.png");
            soundImages[0] = loadImage("/Image/main/isSound0.png");
            soundImages[1] = loadImage("/Image/main/isSound1.png");
            // The player is paused on every main-menu build, whatever isSound is.
            sound.pause();
            // inMenus stays true from here until a game is chosen; hidePauseScreen reads it.
            inMenus = true;
            mainMenu = new Menu(new Image[6], 4, 4, 6, 1);
			break;
		case SCENE_RESULT:
			if (mainGame != null) {
                // The finishing place comes from the game's soil.level and must be 1..4 to index
                // placePoints.
                lastScore += placePoints[mainGame.soil.level - 1];
                // Packs the two score parts as scoreHigh * 100 + scoreLow, which formatScore shows
                // as scoreHigh.scoreLow: 12 and 5 give 1205, shown as "12.05".
                currentScore = mainGame.scoreHigh * 100
                        + mainGame.scoreLow;
                // Read the scores before finish is called; both references are then dropped.
                mainGame.finish();
            } else if (bonusGame != null) {
                lastScore += placePoints[bonusGame.soil.level - 1];
                currentScore = bonusGame.score;
                bonusGame.finish();
            }
            mainGame = null;
            bonusGame = null;
            System.gc();
            resultHelpImage = loadImage("/Image/main/help.png");
            resultItemForegroundImage = loadImage("/Image/main/itemFg.png");
            resultTimeImage = loadImage("/Image/time.png");
			// Flags are numbered from 1 in their file names, so flagImages[k] holds Q0(k + 1).png.
			flagImages = new Image[12];
			for (int k = 0; k < flagImages.length; ++k) {
				flagImages[k] = loadImage("/Image/flag/Q0" + (k + 1) + ".png");
			}
            unitImage = loadImage("/Image/unit.png");
			break;
		case SCENE_GAME_TYPE:
			backgroundImage = loadImage("/Image/main/mainBg.png");
			foregroundImage = loadImage("/Image/main/mainFg.png");
			barImage = loadImage("/Image/main/mainBar.png");
			textImages = new Image[2];
			textImages[0] = loadImage("/Image/main/gameType0.png");
			textImages[1] = loadImage("/Image/main/gameType1.png");
            gameTypeMenu = new Menu(new Image[2], 3, 3, 2, 1);
			break;
		case SCENE_GROUND:
			animFrame = 0;
            sceneBackgroundImage = loadImage("/Image/main/mainBg.png");
			bottomBarImage = loadImage("/Image/main/bar.png");
			groundForegroundImage = loadImage("/Image/main/groundFg.png");
			groundPointImage = loadImage("/Image/main/groundPoint.png");
			soilTitleImage = loadImage("/Image/main/soilTitle.png");
			pointImage = loadImage("/Image/main/point.png");
			textImages = new Image[6];
			for (int i = 0; i < textImages.length; ++i) {
				textImages[i] = loadImage("/Image/main/ground" + i + ".png");
			}
            groundTextImage = loadImage("/Image/main/groundText.png");
			sceneTitleImage = loadImage("/Image/main/groundTitle.png");
            groundMenu = new Menu(new Image[6], 3, 3, 1, 6);
			// In series mode the ground menu opens on the current event and is unlocked, which
			// lets keyPressed pass its select to onMenuSelect.
			if (gameMode == 0) {
                // In mode 0 the cursor starts on the current event, eventIndex 0..5, one per
                // ground entry.
                groundMenu.cursor = eventIndex;
                groundMenu.locked = false;
			}
			break;
		case SCENE_SOIL:
            sceneBackgroundImage = loadImage("/Image/main/mainBg.png");
			soilTitleImage = loadImage("/Image/main/soilTitle.png");
			flagImages = new Image[12];
			for (int j = 0; j < flagImages.length; ++j) {
				flagImages[j] = loadImage("/Image/flag/Q0" + (j + 1) + ".png");
			}
			sceneTitleImage = loadImage("/Image/main/soil.png");
			soilForegroundImage = loadImage("/Image/main/soilFg.png");
			bottomBarImage = loadImage("/Image/main/bar.png");
            soilMenu = new Menu(new Image[12], 3, 3, 3, 4);
            // The twelve flags sit in a 3-row by 4-column grid, matching how paint reads the
            // cursor.
            soilMenu.wrapAround = true;
			break;
		case SCENE_ITEM:
            sceneBackgroundImage = loadImage("/Image/main/help.png");
			soilTitleImage = loadImage("/Image/main/soilTitle.png");
			sceneTitleImage = loadImage("/Image/main/itemTitle.png");
			itemForegroundImage = loadImage("/Image/main/itemFg.png");
			pointImage = loadImage("/Image/main/point.png");
			bottomBarImage = loadImage("/Image/main/bar.png");
            itemMenu = new Menu(new Image[4], 3, 3, 4, 1);
			break;
		case SCENE_GAME:
		case SCENE_GAME + 1:
		case SCENE_GAME + 2:
			mainGame = new MainGame();
			// Body ids 0..3 are shuffled, then the player's choice, selectedSoil % 4, is moved to
			// index 2: selectedSoil 6 puts body 2 there.
			final int[] bodies = new int[] { 0, 1, 2, 3 };
			shuffleWithTarget(bodies, GameCanvas.selectedSoil % 4);
            // Level row 0, 1 or 2 comes from the state offset n - SCENE_GAME.
            mainGame.init(levelData[n - SCENE_GAME], bodies);
			break;
		case SCENE_BONUS_GAME:
            bonusGame = new BonusGame();
            bonusGame.init(selectedSoil % 4);
            break;
        }
		// Set even when some images failed to load, so run still leaves the loading scene.
		GameCanvas.contentReady = true;
    }

	/**
	 * Loads each index that is not cached yet; indices already in resourceCache are left as they
	 * are.
	 */
	public static void preloadResources(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			loadResource(array[i]);
		}
	}

	private static void clearResourceCache() {
		for (int i = 0; i < GameCanvas.resourceCache.length; ++i) {
			GameCanvas.resourceCache[i] = null;
		}
	}

	/**
	 * Loads on first request only. A name with neither extension leaves the slot null.
	 */
	private static Object loadResource(final int n) {
		if (GameCanvas.resourceCache[n] == null) {
			final String s = resourceNames[n];
			if (s.endsWith("png")) {
				GameCanvas.resourceCache[n] = loadImage("/Image/" + s);
			} else if (s.endsWith("bin")) {
				GameCanvas.resourceCache[n] = loadSpriteData("/Image/" + s);
			}
		}
		return GameCanvas.resourceCache[n];
	}

	private static SpriteData getCachedSprite(final int[] array) {
		// The last entry of a spriteId array is the SpriteData slot; this only reads the cache and
		// never loads.
		return (SpriteData) GameCanvas.resourceCache[array[array.length - 1]];
	}

	// Shuffles the array, then moves the target value to index 2.
	private static void shuffleWithTarget(final int[] array,
			final int n) {
		int n2 = 0;
		// Each pass swaps a random index below i with i - 1, shuffling from the end.
		for (int i = array.length; i > 0; --i) {
			n2 = Math.abs(random.nextInt()) % i;
			final int n3 = array[n2];
			array[n2] = array[i - 1];
			array[i - 1] = n3;
		}
		// Moves the first copy of n to index 2; when n is absent the array stays shuffled. Arrays
		// need at least 3 entries.
		for (int j = 0; j < array.length; ++j) {
			if (array[j] == n) {
				final int n4 = array[j];
				array[j] = array[2];
				array[2] = n4;
				break;
			}
		}
	}

	private void repaintFrame() {
		if (GameCanvas.state == -1) {
			return;
		}
		this.repaint();
		// serviceRepaints blocks until paint has run, so the run loop cannot start the next update
		// mid-paint.
		this.serviceRepaints();
	}

	/**
	 * Any exception thrown while drawing is caught and dropped, so a missing image leaves the rest
	 * of that frame undrawn instead of ending the loop.
	 */
	public final void paint(final Graphics graphics) {
		if ( GameCanvas.state == -1 ) {
			return;
			}
		try {
			graphics.setFont(GameCanvas.font);
			int n = 0;
			switch (GameCanvas.state) {
			case SCENE_HIGH_SCORE:
                graphics.drawImage(scoreHelpImage, 0, 0, 20);
                // Row selectedItem of the item strip, 22 pixels high, names which table is shown.
                drawImageRegion(graphics, scoreItemForegroundImage, (screenWidth - scoreItemForegroundImage.getWidth()) / 2, 10,
                        0, selectedItem * 22, 73, 22);
				graphics.drawImage(pointImage, screenWidth - 15, 17, 20);
				drawMirroredImage(graphics, pointImage, 4, 17);
				for (int n14 = 0; n14 < 3; ++n14) {
                    drawImageRegion(graphics, scoreTitleImage, scoreXs[n14],
                            45, 0, n14 * 15, 31, 15);
                }
                drawHighScores(graphics, scoreRank, nameCursor, 0);
				if (enteringName) {
                    drawImageRegion(graphics, selectImage, screenWidth - 20,
                            screenHeight - 24, 0, 0, 20, 20);
                }
                drawImageRegion(graphics, selectImage, 0, screenHeight - 24,
                        20, 0, 20, 20);
				break;
			case SCENE_LOGO:
				graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.logoImage == null) {
                    return;
                }
				// The logo is centred horizontally. Phase 0 shows rows 0..89 of logoImage and
				// later phases show rows 90..216.
				n = (screenWidth - this.logoImage.getWidth()) >> 1;
				if (this.introPhase == 0) {
                    drawImageRegion(graphics, this.logoImage, n,
                            (screenHeight - 90) >> 1, 0, 0, 137, 90);
				} else {
                    drawImageRegion(graphics, this.logoImage, n,
                            (screenHeight - 127) >> 1, 0, 90, 137, 127);
				}
				break;
			case SCENE_MAIN_MENU:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				// Frames 0..4 lower the foreground 18 pixels a frame until its bottom is at y =
				// 72, the resting place used afterwards.
				if (animFrame < 5) {
					graphics.drawImage(foregroundImage,
                            (screenWidth - foregroundImage.getWidth()) / 2,
                            -foregroundImage.getHeight() + animFrame * 18, 20);
				} else if (animFrame < 17) {
					graphics.drawImage(foregroundImage,
                            (screenWidth - foregroundImage.getWidth()) / 2,
                            -foregroundImage.getHeight() + 72, 20);
					// Frames 5..16 slide the bars in from the right at 20 pixels a frame, each
					// clamped at its reelX. Bar 0 is at 76 at frame 10 and stops at 73 from frame
					// 11; bars 1 and 2 start 40 and 100 pixels further right, so they arrive
					// later.
					graphics.drawImage(
							barImage,
                            (screenWidth - (animFrame - 5) * 20) <= reelX[0] ? reelX[0]
									: (screenWidth - (animFrame - 5) * 20), 96,
							20);
					graphics.drawImage(
							barImage,
                            (screenWidth - (animFrame - 5) * 20 + 40) <= reelX[1] ? reelX[1]
									: (screenWidth - (animFrame - 5) * 20 + 40),
							127, 20);
					graphics.drawImage(barImage,
                            (screenWidth - (animFrame - 5) * 20 + 100) <= reelX[2] ? reelX[2]
									: (screenWidth - (animFrame - 5) * 20 + 100),
							158, 20);
				} else if (animFrame < 21) {
					graphics.drawImage(foregroundImage,
                            (screenWidth - foregroundImage.getWidth()) / 2,
                            -foregroundImage.getHeight() + 72, 20);
					graphics.drawImage(barImage, reelX[0], 96, 20);
					graphics.drawImage(barImage, reelX[1], 127, 20);
					graphics.drawImage(barImage, reelX[2], 158, 20);
					// Neighbours of the cursor wrap, so the rows above and below show the last and
					// the first entry at the ends.
					int n5 = this.mainMenu.getCursor() - 1;
					int n6 = this.mainMenu.getCursor() + 1;
					if (n5 < 0) {
                        n5 = mainMenu.itemCount - 1;
					}
					if (n6 > this.mainMenu.itemCount - 1) {
						n6 = 0;
					}
                    drawImageRegion(graphics, textImages[1], reelX[0] + 10, 99,
                            0, n5 * 20, 91, 20);
                    drawImageRegion(graphics, textImages[0], reelX[1] + 19,
                            130, 0, this.mainMenu.getCursor() * 20, 91, 20);
                    drawImageRegion(graphics, textImages[1], reelX[2] + 20,
                            161, 0, n6 * 20, 91, 20);
					// The highlight overlay is drawn on even frames only, so it flickers during
					// frames 17..20.
					if (animFrame % 2 == 0) {
                        drawImageRegion(graphics, textImages[2], reelX[0] + 10,
                                99, 0, 40, 91, 20);
                        drawImageRegion(graphics, textImages[2], reelX[1] + 19,
                                130, 0, 0, 91, 20);
                        drawImageRegion(graphics, textImages[2], reelX[2] + 20,
                                161, 0, 20, 91, 20);
					}
                    drawImageRegion(graphics, pointImage, reelX[0] + 50, 80,
                            15, 0, 15, 11);
                    drawImageRegion(graphics, pointImage, reelX[0] + 50, 192,
                            0, 0, 15, 11);
					// The slide-in ends at frame 20, and the settled main-menu state redraws the
					// same layout without animation.
					if (animFrame == 20) {
                        GameCanvas.state = SCENE_MAIN_MENU + 1;
					}
				}
				++animFrame;
				break;
                case SCENE_MAIN_MENU + 1:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				graphics.drawImage(foregroundImage,
                        (screenWidth - foregroundImage.getWidth()) / 2,
                        -foregroundImage.getHeight() + 72, 20);
				graphics.drawImage(barImage, reelX[0], 96, 20);
				graphics.drawImage(barImage, reelX[1], 127, 20);
				graphics.drawImage(barImage, reelX[2], 158, 20);
				n = this.mainMenu.getCursor() - 1;
				int n7 = this.mainMenu.getCursor() + 1;
				if (n < 0) {
                    n = mainMenu.itemCount - 1;
				}
				if (n7 > this.mainMenu.itemCount - 1) {
					n7 = 0;
				}
                drawImageRegion(graphics, textImages[1], reelX[0] + 10, 99, 0,
                        n * 20, 91, 20);
                drawImageRegion(graphics, textImages[0], reelX[1] + 19, 130,
                        0, this.mainMenu.getCursor() * 20, 91, 20);
                drawImageRegion(graphics, textImages[1], reelX[2] + 20, 161,
                        0, n7 * 20, 91, 20);
				// The sound icon follows whichever row shows entry 2: the top row, the bottom row
				// or the centre row.
				if (n == 2) {
                    drawImageRegion(graphics, soundImages[1], 150, 99, 0,
                            (GameCanvas.isSound ? 1 : 0) * 20, 21, 20);
				} else if (n7 == 2) {
                    drawImageRegion(graphics, soundImages[1], 142, 161, 0,
                            (GameCanvas.isSound ? 1 : 0) * 20, 21, 20);
                } else if (this.mainMenu.getCursor() == 2) {
					drawImageRegion(graphics, soundImages[0],
							118, 130, 0, (GameCanvas.isSound ? 1 : 0) * 20,
							21, 20);
				}
                drawImageRegion(graphics, pointImage, reelX[0] + 50, 80, 15,
                        0, 15, 11);
                drawImageRegion(graphics, pointImage, reelX[0] + 50, 192, 0,
                        0, 15, 11);
				break;
			case SCENE_TEXT_DIALOG:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(GameCanvas.dialogImage, 0, 0, 20);
                this.textDialog.draw(graphics);
                drawImageRegion(graphics, selectImage, 0,
                        screenHeight - selectImage.getHeight() - 2, 20, 0, 20,
                        20);
				break;
			case SCENE_INTRO:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(soundImage,
                        (screenWidth - soundImage.getWidth()) / 2,
						70, 20);
                drawImageRegion(graphics, selectImage, screenWidth - 20,
                        screenHeight - selectImage.getHeight() - 2, 0, 0, 20,
                        20);
                drawImageRegion(graphics, selectImage, 0,
                        screenHeight - selectImage.getHeight() - 2, 40, 0, 20,
                        20);
				break;
			case SCENE_LOADING:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				// The post-increment walks the index 1, 2, 3, then past 3 back to 0, giving frames
				// 1, 2, 1, 0 of loadingSequence.
				if (GameCanvas.loadingFrameIndex++ > 2) {
					GameCanvas.loadingFrameIndex = 0;
                }
                drawImageRegion(graphics, GameCanvas.loadingImage, 5,
                        screenHeight - 60,
                        this.loadingSequence[GameCanvas.loadingFrameIndex]
									* 46, 0, 46, 54);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("加载中...", 60, screenHeight - 30, 20);
				break;
			case SCENE_SYSTEM_MENU:
			case SCENE_GAME:
			case SCENE_GAME + 1:
			case SCENE_GAME + 2:
			case SCENE_BONUS_GAME:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Whichever game exists is drawn underneath, which keeps the game visible behind
                // the system menu.
                if (mainGame != null) {
					mainGame.draw(graphics);
				}
                if (bonusGame != null) {
					bonusGame.draw(graphics);
				}
				if (GameCanvas.state == SCENE_SYSTEM_MENU) {
					final int n8 = (screenWidth - systemTextImage.getWidth()) / 2;
                    graphics.drawImage(systemTextImage, n8, 50, 20);
                    // The pointer pair marks the cursor row, 22 pixels apart from y = 55, one on
                    // each side of the menu text.
                    graphics.drawImage(pointImage, n8,
                            55 + this.systemMenu.getCursor() * 22, 20);
                    drawMirroredImage(
                            graphics,
                            pointImage,
                            n8 + systemTextImage.getWidth() - 11,
                            55 + this.systemMenu.getCursor() * 22);
                    drawImageRegion(graphics, selectImage, screenWidth - 20,
                            screenHeight - selectImage.getHeight() - 2, 0, 0,
                            20, 20);
                    drawImageRegion(graphics, selectImage, 0,
                            screenHeight - selectImage.getHeight() - 2, 20, 0,
                            20, 20);
				}
				break;
			case SCENE_RESULT:
                graphics.drawImage(resultHelpImage, 0, 0, 20);
                drawImageRegion(
						graphics,
                        resultItemForegroundImage,
                        (screenWidth - resultItemForegroundImage
                                .getWidth()) / 2, 60, 0,
						selectedItem * 22, 73, 22);
				// The stored flag index is drawn next to the event score, and the unit icon
				// switches column when selectedItem is 3.
				graphics.drawImage(flagImages[selectedSoil], 30, 90, 20);
                drawNumber(
                        graphics,
                        resultTimeImage,
                        formatScore(currentScore), 80, 90, 9, 0);
				if (selectedItem == 3) {
                    drawImageRegion(graphics, unitImage, 140, 90, 15, 0, 15,
                            15);
				} else {
                    drawImageRegion(graphics, unitImage, 140, 90, 0, 0, 15, 15);
				}
                drawImageRegion(graphics, selectImage, screenWidth - 20,
                        screenHeight - 24, 0, 0, 20, 20);
				break;
			case SCENE_GAME_TYPE:
				graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backgroundImage, 0, 0, 20);
				graphics.drawImage(foregroundImage,
                        (screenWidth - foregroundImage.getWidth()) / 2,
                        -foregroundImage.getHeight() + 72, 20);
				graphics.drawImage(barImage, reelX[0], 96, 20);
				graphics.drawImage(barImage, reelX[1], 127, 20);
				graphics.drawImage(barImage, reelX[2], 158, 20);
				n = this.gameTypeMenu.getCursor() - 1;
				int n9 = this.gameTypeMenu.getCursor() + 1;
				if (n < 0) {
                    n = gameTypeMenu.itemCount - 1;
				}
				if (n9 > this.gameTypeMenu.itemCount - 1) {
					n9 = 0;
				}
                drawImageRegion(graphics, textImages[1], reelX[0] + 10, 99, 0,
                        n * 20, 91, 20);
                drawImageRegion(graphics, textImages[0], reelX[1] + 19, 130,
                        0, this.gameTypeMenu.getCursor() * 20, 91, 20);
                drawImageRegion(graphics, textImages[1], reelX[2] + 20, 161,
                        0, n9 * 20, 91, 20);
                drawImageRegion(graphics, selectImage, screenWidth - 20,
                        screenHeight - 24, 0, 0, 20, 20);
                drawImageRegion(graphics, selectImage, 0, screenHeight - 24,
                        20, 0, 20, 20);
				break;
			case SCENE_PAUSE:
				graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, (screenHeight - pauseImage.getHeight()) / 2, 20);
				drawImageRegion(graphics, selectImage, 0,
                        screenHeight - selectImage.getHeight() - 2, 20, 0, 20,
                        20);
				break;
			case SCENE_GROUND:
                graphics.drawImage(sceneBackgroundImage, 0, 0, 20);
				graphics.drawImage(soilTitleImage, 0, 0, 20);
                graphics.drawImage(sceneTitleImage, 5, 3, 20);
                graphics.drawImage(groundForegroundImage, 0, 24, 20);
				// The marker shows on two of every three paints, making it blink at the chosen
				// ground.
				if (animFrame % 3 < 2) {
					graphics.drawImage(
							groundPointImage,
                            groundXs[groundMenu.getCursor()],
                            groundYs[groundMenu.getCursor()] + 24, 20);
				}
                drawImageRegion(graphics, groundTextImage, 0, 27, 0,
                        groundMenu.getCursor() * 15, 71, 15);
                graphics.drawImage(bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), 20);
				// Frames the ground picture with two black and two yellow rectangles, starting at
				// the vertical centre of the screen.
				final int n10 = (screenWidth - textImages[0].getWidth())
						/ 2;
				graphics.setColor(0);
				graphics.drawRect(n10 - 4, screenHeight / 2 - 4, 87, 87);
				graphics.drawRect(n10 - 1, screenHeight / 2 - 1, 81, 81);
				graphics.setColor(0xFFFF00);
				graphics.drawRect(n10 - 3, screenHeight / 2 - 3, 85, 85);
				graphics.drawRect(n10 - 2, screenHeight / 2 - 2, 83, 83);
                graphics.drawImage(textImages[groundMenu.getCursor()], n10,
                        screenHeight / 2, 20);
                drawImageRegion(graphics, pointImage, n10 - 46,
                        screenHeight / 2 + 30, 0, 0, 39, 26);
                drawImageRegion(graphics, pointImage,
                        n10 + textImages[0].getWidth() + 7, screenHeight / 2
								+ 30, 39, 0, 39, 26);
                drawImageRegion(graphics, selectImage, screenWidth - 20, screenHeight - 24, 0, 0, 20, 20);
				if (gameMode != 0 || eventIndex == 0) {
					drawImageRegion(graphics, selectImage, 0, screenHeight - 24, 20, 0, 20, 20);
					}
				++animFrame;
				break;
			case SCENE_SOIL:
                graphics.drawImage(sceneBackgroundImage, 0, 0, 20);
				graphics.drawImage(soilTitleImage, 0, 0, 20);
                graphics.drawImage(sceneTitleImage, 5, 3, 20);
                graphics.drawImage(soilForegroundImage, 0, 24, 20);
				// Flags are drawn row by row: flag n11 * 4 + n12 at column n12 (34 pixels apart)
				// and row n11 (19 pixels apart).
				for (int n11 = 0; n11 < 3; ++n11) {
					for (int n12 = 0; n12 < 4; ++n12) {
						graphics.drawImage(flagImages[n11 * 4 + n12], n12 * 34
								+ 22, n11 * 19 + 113, 20);
                    }
                }
                // The cursor box uses the same grid. Cursor 6 is column 2, row 1, so the black box
                // sits at x = 88, y = 130.
                n = soilMenu.getCursor();
				graphics.setColor(0);
				graphics.drawRect(n % 4 * 34 + 20, n / 4 * 19 + 111, 33, 18);
				graphics.setColor(0xFFFF00);
				graphics.drawRect(n % 4 * 34 + 21, n / 4 * 19 + 112, 31, 16);
                graphics.drawImage(bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), 20);
                drawImageRegion(graphics, selectImage, screenWidth - 20, screenHeight - 24, 0, 0, 20, 20);
                drawImageRegion(graphics, selectImage, 0, screenHeight - 24, 20, 0, 20, 20);
				break;
			case SCENE_ITEM:
                graphics.drawImage(sceneBackgroundImage, 0, 0, 20);
				graphics.drawImage(soilTitleImage, 0, 0, 20);
                graphics.drawImage(sceneTitleImage, 5, 3, 20);
				final int n13 = (screenWidth - itemForegroundImage.getWidth())
						/ 2;
				// The four item rows are 28 pixels apart, and the pointers sit 5 pixels above each
				// row to centre on it.
				for (n = 0; n < 4; ++n) {
                    drawImageRegion(graphics, itemForegroundImage, n13, 50 + n * 28, 0, n * 22, 73, 22);
                }
                drawImageRegion(graphics, pointImage, n13 - 41,
                        45 + 28 * this.itemMenu.getCursor(), 0, 0, 39, 26);
                drawImageRegion(graphics, pointImage, n13
						+ itemForegroundImage.getWidth() + 2, 45 + 28
						* this.itemMenu.getCursor(), 39, 0, 39, 26);
                graphics.drawImage(bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), 20);
                drawImageRegion(graphics, selectImage, screenWidth - 20, screenHeight - 24, 0, 0, 20, 20);
                drawImageRegion(graphics, selectImage, 0, screenHeight - 24, 20, 0, 20, 20);
				break;
			default:
				return;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Row n is the one being edited and draws its letters from nameChars; n2 is the letter that
	 * blinks; n3 is set as the colour. With the fixed screen, rows are 22 pixels apart from y =
	 * 70, letters start at x = 4 with 14-pixel steps, flags sit at x = 58 and scores at x = 134.
	 */
	private void drawHighScores(final Graphics graphics, final int n,
			final int n2, final int n3) {
		graphics.setColor(n3);
		final int n4 = screenWidth / 6 - 10
				* GameCanvas.nameChars.length;
		final int n5 = (screenHeight - 70)
						/ GameCanvas.highScoreNames[0].length - 5;
		final int n6 = screenWidth / 6 * 5 - 21;
		final int n8 = screenWidth / 6 * 2;
        for (byte b = 0; b < GameCanvas.highScoreNames[selectedItem].length; ++b) {
			if (b == n) {
                for (byte b2 = 0; b2 < GameCanvas.highScoreNames[selectedItem][b]
						.length(); ++b2) {
					// The cursor letter is drawn only when blinkTick % 6 is 3..5.
					if (b2 != n2 || blinkTick % 6 > 2) {
                        drawImageRegion(graphics, scoreTextImage,
                                n4 + b2 * 7 * 2 + 5, 70 + n5 * b, (nameChars[b2] - 'A')
										* 16, 0, 16, 11);
					}
				}
            } else {
                for (byte b3 = 0; b3 < GameCanvas.highScoreNames[selectedItem][b]
						.length(); ++b3) {
                    drawImageRegion(graphics, scoreTextImage,
                            n4 + b3 * 7 * 2 + 5, 70 + n5 * b, (GameCanvas.highScoreNames[selectedItem][b]
										.charAt(b3) - 'A') * 16, 0, 16, 11);
				}
			}
            drawNumber(graphics, scoreTimeImage,
                    String.valueOf(GameCanvas.highScores[selectedItem][b]),
                    n6 + 10, 70 + n5 * b, 9, 0);
            // Stored flag numbers start at 1 and image indices at 0, hence the -1.
            graphics.drawImage(flagImages[GameCanvas.highScoreFlags[selectedItem][b] - 1], n8, 70 + n5 * b, 20);
		}
	}

	/**
	 * Pads the first value to three characters with a leading space and the second to two digits:
	 * (5, 7) gives " 05:07", (42, 30) gives " 42:30" and (123, 9) gives "123:09".
	 */
	public static String formatTime(final int n, final int n2) {
		String s;
		if (n < 10) {
			s = new StringBuffer(" 0").append(String.valueOf(n)).append(":")
					.toString();
		} else if (n < 100) {
			s = new StringBuffer(" ").append(String.valueOf(n)).append(":")
					.toString();
		} else {
			s = new StringBuffer(String.valueOf(n)).append(":")
					.toString();
		}
		String string;
		if (n2 < 10) {
			string = new StringBuffer(s).append("0")
					.append(String.valueOf(n2)).toString();
		} else {
			string = new StringBuffer(s).append(
					String.valueOf(n2)).toString();
		}
		return string;
	}

	/**
	 * The value counts hundredths: 1205 gives "12.05" and 1234 gives "12.34".
	 */
	public static String formatScore(final int n) {
		String s = String.valueOf(n / 100);
		s = new StringBuffer(s).append(".").toString();
		// the hundredths always take two digits
		if (n % 100 >= 0 && n % 100 < 10) {
			s = new StringBuffer(s).append("0").toString();
		}
		return new StringBuffer(s).append(String.valueOf(n % 100)).toString();
	}

	private void returnToMenu() {
		loadMainMenuScene();
	}

	/**
	 * The menu overlays the running game. run stops updating the game in SCENE_SYSTEM_MENU, and
	 * animationsRunning false stops its animations advancing, while paint still draws it
	 * underneath. pointImage is replaced by the system menu's version.
	 */
	private void showSystemMenu() {
        systemTextImage = loadImage("/Image/system/systemText.png");
        pointImage = loadImage("/Image/system/point.png");
        systemMenu = new Menu(new Image[3], 0, 0, 3, 1);
        animationsRunning = false;
        // Keeps the game's state so hideSystemMenu can return to the same game.
        savedState = state;
        GameCanvas.state = SCENE_SYSTEM_MENU;
	}

	/**
	 * Drops the overlay images and restores the saved state; savedState is then reset to -1.
	 */
	private void hideSystemMenu() {
        systemTextImage = null;
        systemMenu = null;
        pointImage = null;
        System.gc();
        animationsRunning = true;
        state = savedState;
        savedState = -1;
	}

	/**
	 * Record layout, row by row: 20 score ints, 20 UTF names, then 20 flag ints. loadHighScores
	 * must read the same order. Errors are dropped, so a failed save leaves no trace.
	 */
	private static void saveHighScores() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(
                byteArrayOutputStream);
		try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("110SC", true);
            for (int i = 0; i < highScores.length; ++i) {
                for (int j = 0; j < highScores[0].length; ++j) {
                    dataOutputStream.writeInt(highScores[i][j]);
				}
			}
            for (int i = 0; i < highScoreNames.length; ++i) {
                for (int j = 0; j < highScoreNames[0].length; ++j) {
                    dataOutputStream.writeUTF(highScoreNames[i][j]);
				}
			}
            for (int i = 0; i < highScoreFlags.length; ++i) {
                for (int j = 0; j < highScoreFlags[0].length; ++j) {
                    dataOutputStream.writeInt(highScoreFlags[i][j]);
				}
			}
            // Record 1 is overwritten when the store has records. Otherwise the first record added
            // to a new store gets id 1, which loadHighScores reads.
            if (openRecordStore.getNumRecords() > 0) {
				openRecordStore.setRecord(1,
                        byteArrayOutputStream.toByteArray(), 0,
                        byteArrayOutputStream.toByteArray().length);
			} else {
				openRecordStore.addRecord(byteArrayOutputStream.toByteArray(),
                        0, byteArrayOutputStream.toByteArray().length);
			}
			openRecordStore.closeRecordStore();
        } catch (Exception ex) {
		}
	}

	/**
	 * Reads record 1 in the order saveHighScores wrote it. Any failure, such as a store with no
	 * records yet, is dropped, and entries not yet read keep their previous values.
	 */
	private static void loadHighScores() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("110SC", true);
			final byte[] record = openRecordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    record);
            final DataInputStream dataInputStream = new DataInputStream(
                    byteArrayInputStream);
            for (int i = 0; i < highScores.length; ++i) {
                for (int j = 0; j < highScores[0].length; ++j) {
                    GameCanvas.highScores[i][j] = dataInputStream.readInt();
				}
			}
            for (int i = 0; i < highScoreNames.length; ++i) {
                for (int j = 0; j < highScoreNames[0].length; ++j) {
                    GameCanvas.highScoreNames[i][j] = dataInputStream
							.readUTF();
				}
			}
            for (int i = 0; i < highScoreFlags.length; ++i) {
                for (int j = 0; j < highScoreFlags[0].length; ++j) {
                    GameCanvas.highScoreFlags[i][j] = dataInputStream.readInt();
				}
			}
        } catch (Exception ex) {
		}
		try {
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void showPauseScreen() {
		if (GameCanvas.sound != null) {
            GameCanvas.sound.resume();
		}
        this.pauseImage = loadImage("/Image/system/pause.png");
        // Whatever scene was showing becomes the return target.
        GameCanvas.pauseReturnState = GameCanvas.state;
        GameCanvas.state = SCENE_PAUSE;
	}

	/**
	 * The player is paused again only when returning to the main menu, or while inMenus is set,
	 * which holds from the main menu until a game starts.
	 */
	private void hidePauseScreen() {
        this.pauseImage = null;
        System.gc();
		if (GameCanvas.pauseReturnState == SCENE_MAIN_MENU || this.inMenus) {
            GameCanvas.sound.pause();
		}
        GameCanvas.state = GameCanvas.pauseReturnState;
        GameCanvas.pauseReturnState = -1;
	}

    /**
     * Clips to the w by h destination rectangle and shifts the image so that source point (sx, sy)
     * lands at (x, y): with 20-pixel cells, sx = 20 shows the second cell. Afterwards the clip is
     * reset to the whole screen rather than to its previous value.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

}
