/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run loop folds the key
 * presses and releases gathered by keyPressed and keyReleased into per-frame masks, counts down
 * the timed mode and repaints about every 62 ms. paint draws into a 240x320 off-screen image
 * through updateAndRender, a switch on screenState that drives the loading, splash, menu, mission
 * map, play, results and ending screens, then copies that image to the display. Resource files are
 * unpacked by an LZMA range decoder into the single DataInputStream that openFile and closeFile
 * manage, and settings and progress persist in two record stores. Nearly all state is static and
 * shared by these methods, so a step usually relies on fields that an earlier state or step has
 * set.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    // Range decoder input buffer and state
    private static byte[] compressedInput;
    /**
     * Count of readable bytes in compressedInput. Once compressedPos reaches it, readByte answers
     * 255 instead of throwing, so a short payload keeps decoding with 0xFF filler bytes.
     */
    private static int compressedLength;
    /**
     * The range coder's range. A long keeps the unsigned 32-bit value and
     * its <<8 normalisation from overflowing.
     */
    private static long rangeSize;
    /**
     * The range coder's code value, the input bits that currently lie inside the range. It is a
     * long for the same reason as rangeSize, because decodeBit and the direct-bit loop shift it
     * left by 8 when they refill.
     */
    private static long codeValue;
    // Decoder output buffer
    private static byte[] decompressedData;
    /**
     * Read position in compressedInput. Only readByte advances it, and decompress resets it to 0
     * before priming the coder with five bytes.
     */
    private static int compressedPos;
    /**
     * Adaptive bit probabilities, 11-bit chances of a 0 where 2048 would mean certain. decompress
     * lays the model out as: match flags from 0, repeat flags at 192, 204, 216 and 228,
     * short-repeat flags from 240, distance-slot trees from 432, distance bits from 688, align
     * bits from 802, match lengths from 818, repeat lengths from 1332 and literals from 1846.
     */
    private static short[] probabilities;
    private static Sprite currentMenu = null;
    /**
     * Nine x,y pixel pairs, one per mission. drawMissionMap reads pair level << 1, so mission 2
     * reads entries 4 and 5, the point (89, 172), both for its marker and as the cursor target.
     */
    private static int[] levelMarkerXY = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics screenGraphics;
    private static Image bufferImage;
    /**
     * The static initializer creates the 240x320 image and keeps its Graphics here. paint points
     * mainGraphics at it, every drawing helper draws through mainGraphics, and paint then copies
     * the image to the screen in one drawImage.
     */
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
    private static Sprite helpSprite;
    private static boolean repaintRequested = false;
    private static boolean running;
    private static long lastTickTime;
    public static long gameTime;
    private static boolean fadeIn = true;
    private static boolean redisplayPending = false;
    private static int keysHeld;
    public static int keyCode;
    private static int lastKeyCode;
    private static int keyHoldTime;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    public static int entityCount;
    public static int[] entityIndices;
    public static Entity[] entities;
    private static int activeEntityCount;
    private static int freeEntitySlot;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int[][] tileMap;
    public static int[] tileFlags;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int heading;
    public static int throttle;
    public static Entity playerEntity;
    private static boolean shadowsEnabled;
    public static Entity cameraTarget;
    public static byte[][][] spriteData = new byte[111][][];
    public static int spriteCount;
    public static int loadedSpriteCount;
    public static int pendingSprite = -1;
    public static int pendingFrame = -1;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraAngle;
    public static boolean canAnimate = true;
    static int stateCounter;
    private static boolean needsRepaint = false;
    public static int pressedKeys;
    public static Random random = new Random();
    private static String[] texts;
    public static Sprite[] sprites = new Sprite[63];
    private static boolean spritesLoaded;
    public static int lockProgress;
    public static boolean soundEnabled = true;
    private static boolean soundPlaying;
    static int soundId;
    static int soundVolume;
    private static int lastUnlockedLevel = 0;
    /**
     * The running canvas, set in the constructor and in startGame; paint sends its synthesised
     * direction keys through instance.keyPressed.
     */
    private static GameCanvas instance;
    private static int languageIndex = 0;
    /**
     * Codes indexed by currentLanguage, in the same order as the picker in state 21 and the locale
     * switches. handleNodeAction builds the file name from "/" plus the code, so currentLanguage 1
     * opens "/FR".
     */
    private static String[] languageCodes = {"EN", "FR", "IT", "DE", "SP"};
    /**
     * True whenever the canvas width is not 240, as set by startGame and sizeChanged; paint then
     * draws only a notice instead of the game.
     */
    private static boolean wrongScreenWidth = false;
    private static boolean initDone = false;
    private static long lastFrameTime;
    private static long pauseTime = 0L;
    private static boolean keyLocked = false;
    private static boolean hasFocus = false;
    private static boolean timerRunning = false;
    private static long timerStart = 0L;
    /**
     * Length of the timed mode in milliseconds. run copies it into pauseStart, and the start
     * action in updateMenu compares the two to tell whether any time has been used yet.
     */
    private static long timeLimit = 93000L;
    /**
     * Time of the previous countdown tick in run. 0 means there has been no tick yet, so the first
     * tick subtracts nothing.
     */
    private static long dropTimer = 0L;
    /**
     * Filled by the constructor from save slot 0, so it is 5 minus the stored count, 5 before any
     * record exists, or 0 after a read error. updateMenu shows it, and the start action goes on to
     * a mission only while it is above 0.
     */
    private static int credits = 0;
    /**
     * Holds the application property name at first; the constructor replaces it with that
     * property's value, which may be null. Both exit actions copy it into appUrl before they stop
     * the main loop.
     */
    private static String fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
    public static String appUrl = null;
    /**
     * SAVE_SLOT_C, SAVE_SLOT_A, saveSlotB and languageSlot index the 3-byte record in
     * saveFileName: slot 0 is a counter that reads back as 5 minus its value, slot 1 is only ever
     * written as 0, and slot 2 holds the language.
     */
    public static int SAVE_SLOT_C = 0;
    public static int SAVE_SLOT_A = 0;
    private static int saveSlotB = 1;
    public static int languageSlot = 2;
    private static int saveRecordSize = 3;
    /**
     * Store of the 3-byte settings record used by loadSaveValue and storeSaveValue. Game progress
     * is kept apart, in the "/hawx" store that saveOrLoadRecord reads and writes.
     */
    private static String saveFileName = "HAWX.sav";
    private static boolean saving = false;
    private static RecordStore saveStore;
    private static Image splashImage = null;
    public static boolean paused = false;
    private static int menuState = -2;
    private static int currentLanguage = 0;
    private static int menuTimer = 0;
    private static Sprite fontSprite = null;
    private static String messageText = null;
    private static String titleText = null;
    private static boolean messageVisible = false;
    private static int messageTimer;
    static int gameState;
    private static boolean stateChanged;
    static boolean gameOver;
    private static long stateStartTime;
    private static int selectedItem = -1;
    private static int scrollOffset = 0;
    private static int[][] helpTextIds = {{1163, 1164}, {1165, 1166}, {1167}, {1168}, {1169}, {1170}, {1171}, {1172}};
    static int wingmanCount;
    private static byte[] planeSpriteIds = {5, 6, 58, 7, 41};
    private static int selectedWeapon;
    private static int selectedMission;
    private static Entity lockedTarget;
    private static boolean targetLocked;
    private static boolean missileWarning;
    private static byte[] menuStars;
    private static byte[] menuPointerIds;
    private static int descriptionY;
    private static int zoomLevel;
    static int missionId;
    static boolean missionComplete;
    static boolean missionFailed;
    static int objectiveCount;
    static boolean objectiveDone;
    static int enemiesLeft;
    static int alliesLeft;
    static int slideInWidth;
    private static int hudX;
    private static int hudY;
    private static int hudAlpha;
    private static boolean hudVisible;
    private static int radarRange;
    private static int radarX;
    private static Sprite hudSprite;
    private static int radarY;
    private static int radarZoom;
    private static int radarTick;
    private static int blinkTick;
    private static int flashTick;
    private static byte[] tileBuffer;
    static int[] colors;
    private static int shakeX;
    private static int shakeY;
    public static byte[] levelBytes;
    private static int[] palette;
    private static byte[] collisionMap;
    public static Entity leadEnemy;
    public static byte[][] levelLayers;
    private static int layerCount;
    static Entity bossEntity;
    public static int[] medals;
    public static final int[] pitchLimits;
    private static int[] rollLimits;
    public static final int[] cameraLimits;
    private static String playerName;
    private static String rankName;
    private static byte[] unlockedPlanes;
    private static int weaponIndex;
    private static int missileCount;
    private static int flareCount;
    private static int gunHeat;
    static short[] enemyX;
    static byte[] enemyType;
    static short[] enemyY;
    static byte[] enemyState;
    public static int enemyCount;
    private static int spawnTimer;
    private static int waveIndex;
    private static int waveTimer;
    private static int tileBufferOffsetY;
    private static int tileBufferOffsetX;
    private static Sprite explosionSprite;
    private static Sprite smokeSprite;
    private static Graphics backgroundGraphics;
    public static int kills;
    public static int shotsFired;
    public static int shotsHit;
    public static int damageTaken;
    public static int missionTime;
    public static int bonusScore;
    private static Sprite backgroundImage = null;
    public static int totalScore;
    public static int rankLevel;
    private static String codeString;
    private static int[] keyHistory;
    private static boolean codePending;
    private static int keyHistoryPos;
    private static boolean cheatEnabled;
    private static byte[] cheatSequence;
    private static boolean cheatActive;
    private static int cheatIndex;
    private static int cheatTimer;
    public static int fontHeight;
    public static int lineSpacing;
    private static int softKeyLeft;
    private static boolean softKeysVisible;
    private static int softKeyRight;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static boolean popupEnabled;
    private static int popupTimer;
    private static boolean popupVisible;
    private static boolean confirmVisible;
    private static boolean confirmResult;
    private static int[] textLineOffsets;
    private static String wrappedText;
    private static int textScroll;
    private static int textLines;
    private static int textPage;
    private static int textPages;
    private static boolean textDone;
    public static int borderSize;
    public static int difficultyChoice;
    public static int bonusCount;
    public static boolean debugMode;
    private static char[] charBuffer;
    static boolean hintShown;
    private static RecordStore scoreStore;
    private static int[] levelOrder;
    private static int[] levelCounts;
    static byte[] saveData;
    private static byte[] optionFlags;
    private static byte[] highscoreData;
    private static byte saveVersion;
    public static int currentTrack;
    private static GameThread audio;
    public static boolean audioEnabled;
    private static boolean audioReady;
    private static int pendingTrack;
    public static DataInputStream resourceStream;
    private static final Random gameRandom;
    private static int[] starX;
    private static Image translucentRow;
    private static int transitionLength;
    private static int blurRadius;
    private static Image horizonImage;
    private static int[] horizonColors;
    private static int[] skyColors;
    private static Graphics horizonGraphics;
    public static int horizonY;
    private static int horizonOffset;
    public static boolean cloudsEnabled;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int viewportOffset;
    private static boolean letterboxActive;
    private static byte[] blurDivideTable;
    private static int blurTableRadius;
    private static boolean audioFirstPlay;
    /** Start time of the current frame. */
    private static long                  frameTime      = 0;
    /** Number of frames the game has been running. */
    public static long animTick;
    private static boolean isPaused = false;
    /** Keys currently held down. */
    public static int                            downKeys;
    /** Keys pressed or held in this frame. */
    public static int                               heldKeys;
    /** Keys released since the last frame. */
    private static int                      releasedKeys;
    /** Key presses collected until the next frame. */
    private static int                   pendingPresses;
    /** Key releases collected until the next frame. */
    private static int         pendingReleases;
    public static int                               keyRepeat                      = 0;
    public static int                               freeSlots[];
    public static int   bulletCount;
    public static Sprite[] menus = new Sprite[63];
    private static boolean                          canvasHidden                   = false;
    static int                                      cursorIndex  = 0;
    private static long             currentTimeMs = 0;
    /** Time left in the timed mode, in milliseconds. */
    private static long pauseStart = 0L;
    private static boolean loading  = false;
    public static Entity  activeSprite;
    public static int                               currentNode;
    public static int                         cursorY;
    private static boolean canResume;
	private static boolean fading;
    private static Image groundImage;
    public static boolean capturing;
    private static Graphics snapshotGraphics;
    private static int[] snapshotPixels;
    private static int[] blurPixels;
    private static int transitionFrame;
    private static Graphics savedGraphics;
    private static int firstActor;
    private static int endActor;
    public static int actorCount;
    public static int activeCount;
    public static int actorGroups[][];
    public static int entityGridCount[];
    public static int bonusFlag;
    public static int frameIndex;
    public static int wingmanSlot2;
    public static int wingmanSlot1;
    public static int menuSelection;
    public static int funds;
    public static int cameraXUnits;
    public static byte chunkData[][][] = new byte[111][][];
    public static int currentValue;
    public static int flashFrames = -1;
    public static int itemCount;
    public static int hitCount;
    public static int depth;
    public static int musicVolume;
    private static String stringTable[];
    private static boolean autoFire2;
    static int dialogTimer;
    private static boolean continueAvailable = false;
    private static int screenStep = -2;
    private static Sprite loadingSprite = null;
    private static boolean vibrationEnabled;
    private static String splashText = null;
    private static String splashCaption = null;
    private static boolean optionsInitDone = false;
    private static int splashFrame;
    static int aiDifficulty;
    static boolean gameOver2;
    private static long flagBits;
    private static int previousState = -1;
    private static int helpPage = 0;
    static Entity planePreviews[] = new Entity[5];
    static int selectedPlane;
    /**
     * Sprite ids of the selectable planes; selectedPlane indexes this array and planePreviews.
     */
    private static byte planeTypes[] = {
        5, 6, 58, 7, 41
    };
    private static int planeNameX;
    private static Entity helperSprite;
    private static int tutorialCounter;
    private static boolean bombHeld;
    static boolean exitRequested;
    static boolean exitRequested2;
    static boolean controlsInverted;
    private static Sprite backgroundSprite;
    private static int subStep;
    private static int bgOffsetY;
    private static int explosionCount;
    private static int levelRecordCount;
    public static byte actorFlags[];
    private static byte actorStatus[];
    static Entity cameraFocus;
    public static int levelScore;
    public static int armorLevel;
    public static int bonusB;
    private static int blinkTimer;
    private static int tutorialStep;
    private static boolean pressedConfirm;
    private static int highlightY;
    private static boolean fadeOut;
    private static String creditsText;
    public static int textBoxStart;
    public static int textBoxEnd;
    public static boolean soundReady;
    public static int playingTrack = -1;
    public static boolean autoFire;
    public static int currentLevel;
    public static int cameraPosY;
    public static int shakeFrames = -1;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int lastSpawnX;
    private static int flashFrame;
    private static int flashLength;
    private static boolean cameraFrozen;
    private static int flashIndex;
    private static String levelName;
    private static String levelNameAlt;
    private static byte[] mapTiles;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    public static int mapWidthFixed;
    private static int bufferTileX;
    private static int bufferTileY;
    private static int effectDuration;
    private static int effectFrame;
    private static boolean bossDefeated;
    private static Sprite frontTiles;
    private static Sprite backTiles;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    private static int textOffset;
    private static int textDirection;
    private static int blinkCounter;
    public static int fadeLevel2;
    public static int targetIndex = -1, secondaryTargetIndex = -1;
    public static int levelTimer, levelFrames;
    static int textBoxTimer;
    static int[] recordOffsets;
    public static int[] groupPositions;
    public static int[] groupCells;
    private static int[] emptyBounds;
    public static int targetTotal;
    private static int creditsHeight;
    private static boolean fireHeld;
    private static int creditsScrollSpeed;
    private static int[] blockBounds;
    public static byte[][] animationFrames;
    private static int animationCount;
    private static int unloadIndex;
    static int textBoxFirstId;
    static int textBoxPages;
    static int textBoxPage;
    private static boolean spawnPending;
    public static int explosionCount2, debrisCount2, particleCount;
    private static boolean skipRequested;
    private static int lastKeyMask;
    private static int checkpointCount;
    static short[] wordOffsets;
    static byte[] dictionaryBytes;
    static short[] prefixOffsets;
    static byte[] prefixBytes;
    static int entryCount;
    private static Image lockImage = null;
    private static byte[] nodeTable;
    private static int pauseMenuIndex;
    private static int latchedKey;
    private static boolean helpOpen;
    private static int[] fadeBuffer;
    private static int fadeLevel;
    private static int fadeTimer;
    private static int creditsEndY;
    private static int resumeTrack;
	private static byte recordSlot;
	private static int[] rowBuffer;
	private static RecordStore progressStore;

    static {
        menuStars = new byte[]{4, 1, 1, 4, 2, 3, 2, 2, 3, 4};
        menuPointerIds = new byte[]{50, 37, 36, 38, 48};
        descriptionY = 286;
        zoomLevel = 1;
        slideInWidth = 240;
        radarX = 0;
        radarY = 0;
        radarZoom = 0;
        radarTick = 0;
        blinkTick = 0;
        flashTick = 0;
        pitchLimits = new int[]{-5, -15, 5, 15};
        rollLimits = new int[]{-5, -30, 5, 30};
        cameraLimits = new int[]{-8, -30, 8, 80};
        codeString = "";
        keyHistory = new int[32];
        codePending = false;
        cheatEnabled = false;
        cheatActive = false;
        softKeyLeft = 0;
        softKeyRight = 0;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupEnabled = true;
        popupVisible = false;
        confirmVisible = false;
        confirmResult = false;
        textLineOffsets = null;
        wrappedText = null;
        textScroll = 0;
        textLines = 0;
        textPage = 0;
        textPages = 0;
        textDone = false;
        borderSize = 11;
        debugMode = false;
        charBuffer = new char[6];
        hintShown = true;
        scoreStore = null;
        levelOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        levelCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        saveData = new byte[184];
        optionFlags = new byte[56];
        highscoreData = new byte[120];
        saveVersion = 0;
        currentTrack = -1;
        pendingTrack = -1;
        gameRandom = new Random(System.currentTimeMillis());
        bufferWidth = 40;
        bufferHeight = 320 - 2 * bufferWidth;
        viewportOffset = 0;
        blurDivideTable = new byte[13056];
        audioFirstPlay = true;
    }

    public static void openUrl(String url) {
        String target = url;
        try {
            ((MIDlet) GloftHAWX.instance).platformRequest(target);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public GameCanvas() {
        running = true;
        instance = this;
        Display.getDisplay(GloftHAWX.instance).setCurrent(this);
        new Thread(this).start();
        credits = loadSaveValue(0);
        fullVersionUrlKey = ((MIDlet) GloftHAWX.instance).getAppProperty(fullVersionUrlKey);
    }

    private static int readByte() {
        if (compressedPos == compressedLength) {
            return 255;
        }
        return compressedInput[compressedPos++] & 0xff;
    }

    private static int decodeBit(int probIndex) {
        long bound = (rangeSize >> 11) * probabilities[probIndex];
        if (codeValue < bound) {
            rangeSize = bound;
            int delta = 2048 - probabilities[probIndex];
            probabilities[probIndex] += delta >> 5;
            if (rangeSize < 16777216L) {
                codeValue = codeValue << 8 | readByte();
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= bound;
        codeValue -= bound;
        probabilities[probIndex] -= probabilities[probIndex] >> 5;
        if (rangeSize < 16777216L) {
            codeValue = codeValue << 8 | readByte();
            rangeSize <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int baseIndex, int numBits) {
        int symbol = 1;
        for (int bitsLeft = numBits; bitsLeft > 0; --bitsLeft) {
            symbol = (symbol << 1) + decodeBit(baseIndex + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Decodes a match length offset. Values 0-7 come from a per-posState
     * 3-bit tree, 8-15 from a second per-posState tree 128 slots later, and 16-271 from a shared
     * 8-bit tree. Slots probIndex and probIndex+1 hold the two choice bits.
     */
    private static int decodeLength(int probIndex, int posState) {
        if (decodeBit(probIndex) == 0) {
            return decodeBitTree(probIndex + 2 + (posState << 3), 3);
        }
        if (decodeBit(probIndex + 1) == 0) {
            return 8 + decodeBitTree(probIndex + 2 + 128 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(probIndex + 2 + 256, 8);
    }

    private static int decodeReverseBitTree(int baseIdx, int numBits) {
        int node = 1;
        int result = 0;
        for (int bitNo = 0; bitNo < numBits; ++bitNo) {
            int bit = decodeBit(baseIdx + node);
            node = (node << 1) + bit;
            result |= bit << bitNo;
        }
        return result;
    }

    // Decodes an LZMA block (13-byte header followed by the compressed payload) into decompressedData.
    private static void decompress(byte[] packed) {
        byte[] header = new byte[13];
        byte[] payload = new byte[packed.length - 13];
        System.arraycopy(packed, 0, header, 0, 13);
        System.arraycopy(packed, 13, payload, 0, payload.length);
        int[] props = new int[5];
        for (int j = 0; j < 5; ++j) {
            props[j] = header[j] & 0xff;
        }
        int outSize = 0;
        for (int k = 0; k < 4; ++k) {
            outSize += (header[k + 5] & 0xff) << (k << 3);
        }
        int propsByte = props[0];
        int pbBits = 0;
        while (propsByte >= 45) {
            propsByte -= 45;
            ++pbBits;
        }
        int lpBits = 0;
        while (propsByte >= 9) {
            propsByte -= 9;
            ++lpBits;
        }
        int lcBits = propsByte;
        int probTotal = 1846 + (768 << lcBits + lpBits);
        decompressedData = new byte[outSize];
        probabilities = new short[probTotal];
        int probDouble = probTotal << 1;
        int payloadLength = payload.length;
        int probCount2 = 1846 + (768 << lcBits + lpBits);
        int state = 0;
        int afterMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pbBits) - 1;
        int lpMask = (1 << lpBits) - 1;
        if (probDouble >= probCount2 << 1) {
            for (int j = 0; j < probCount2; ++j) {
                probabilities[j] = 1024;
            }
            compressedInput = payload;
            compressedLength = payloadLength;
            compressedPos = 0;
            codeValue = 0L;
            rangeSize = 0xFFFFFFFFL;
            for (int k = 0; k < 5; ++k) {
                codeValue = codeValue << 8 | readByte();
            }
            while (outPos < outSize) {
                int posBits = outPos & pbMask;
                if (decodeBit((state << 4) + posBits) == 0) {
                    int litBase = 1846 + 768 * (((outPos & lpMask) << lcBits) + ((prevByte & 0xff) >> 8 - lcBits));
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }
                    if (afterMatch != 0) {
                        byte matchByte = decompressedData[outPos - rep0];
                        int symbol = 1;
                        do {
                            int matchBit = matchByte >> 7 & 1;
                            matchByte <<= 1;
                            int bitValue = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
                            symbol = symbol << 1 | bitValue;
                            if (matchBit != bitValue) {
                                while (symbol < 256) {
                                    symbol = symbol << 1 | decodeBit(litBase + symbol);
                                }
                                break;
                            }
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                        afterMatch = 0;
                    } else {
                        int symbol = 1;
                        do {
                            symbol = symbol << 1 | decodeBit(litBase + symbol);
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                    }
                    decompressedData[outPos++] = (byte)prevByte;
                    continue;
                }
                afterMatch = 1;
                int length;
                if (decodeBit(state + 192) == 1) {
                    if (decodeBit(state + 204) == 0) {
                        if (decodeBit(240 + (state << 4) + posBits) == 0) {
                            state = state < 7 ? 9 : 11;
                            prevByte = decompressedData[outPos - rep0] & 0xff;
                            decompressedData[outPos++] = (byte)prevByte;
                            continue;
                        }
                    } else {
                        int repTmp;
                        if (decodeBit(state + 216) == 0) {
                            repTmp = rep1;
                        } else {
                            if (decodeBit(state + 228) == 0) {
                                repTmp = rep2;
                            } else {
                                repTmp = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = repTmp;
                    }
                    length = decodeLength(1332, posBits);
                    state = state < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    length = decodeLength(818, posBits);
                    int posSlot;
                    if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                        int numBits = (posSlot >> 1) - 1;
                        int base = (2 | posSlot & 1) << numBits;
                        if (posSlot < 14) {
                            rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, numBits);
                        } else {
                            int numDirect = numBits - 4;
                            long rangeTmp = rangeSize;
                            long codeTmp = codeValue;
                            int directBits = 0;
                            for (int bitCount = numDirect; bitCount > 0; --bitCount) {
                                rangeTmp >>= 1;
                                directBits <<= 1;
                                if (codeTmp >= rangeTmp) {
                                    codeTmp -= rangeTmp;
                                    directBits |= 1;
                                }
                                if (rangeTmp < 16777216L) {
                                    rangeTmp <<= 8;
                                    codeTmp = codeTmp << 8 | readByte();
                                }
                            }
                            rangeSize = rangeTmp;
                            codeValue = codeTmp;
                            rep0 = base + (directBits << 4) + decodeReverseBitTree(802, 4);
                        }
                    } else {
                        rep0 = posSlot;
                    }
                    ++rep0;
                }
                length += 2;
                do {
                    prevByte = decompressedData[outPos - rep0] & 0xff;
                    decompressedData[outPos++] = (byte)prevByte;
                } while (--length > 0 && outPos < outSize);
            }
        }
        // Only the decoded output survives, in decompressedData. The input and the model are dropped
        // before collection.
        probabilities = null;
        compressedInput = null;
        System.gc();
    }

    static InputStream openCompressedStream(String resourcePath) {
        try {
            DataInputStream stream;
            byte[] data = new byte[(stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath))).readInt()];
            stream.readFully(data);
            stream.close();
            GameCanvas.decompress(data);
            ByteArrayInputStream resultStream = new ByteArrayInputStream(decompressedData);
            decompressedData = null;
            return resultStream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final void startGame() {
        running = true;
        if (audio == null) {
            audio = new GameThread();
            audio.start();
        }
        instance = this;
        GameCanvas.initDone = false;
        // A width of exactly 240 clears wrongScreenWidth and any other width sets it. sizeChanged
        // applies the same rule.
        if (getWidth() == 240) {
            GameCanvas.wrongScreenWidth = false;
            return;
        }
        GameCanvas.wrongScreenWidth = true;
    }

    public final void refresh() {
        if (redisplayPending) {
            redisplayPending = false;
            Display.getDisplay(GloftHAWX.instance).setCurrent(this);
        }
        repaint();
    }

    public static void pause() {
        redisplayPending = true;
    }

    public static void sleep(int ms) {
        if (ms <= 0) {
            ms = 1;
        }
        try {
            Thread.sleep(ms);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    protected final void sizeChanged(int width, int height) {
        if (width == 240) {
            GameCanvas.wrongScreenWidth = false;
            this.showNotify();
            return;
        }
        GameCanvas.wrongScreenWidth = true;
        this.hideNotify();
    }

    // Slot languageSlot and saveSlotB return the stored byte; other slots return 5 minus the stored count.
    public static synchronized byte loadSaveValue(int mode) {
        outer: {
            noRecords: {
                mode1: {
                    byte savedValue;
                    selected: {
                        byte invertedValue;
                        try {
                            if ((saveStore = RecordStore.openRecordStore(saveFileName, true)).getNumRecords() <= 0) {
                                saveStore.closeRecordStore();
                                saveStore = null;
                                if (mode == languageSlot) {
                                    break outer;
                                } else if (mode == saveSlotB) break mode1;
                                break noRecords;
                            }
                            byte[] record = saveStore.getRecord(1);
                            saveStore.closeRecordStore();
                            saveStore = null;
                            if (mode == languageSlot || mode == saveSlotB) {
                                savedValue = record[mode];
                                break selected;
                            }
                            invertedValue = (byte)(5 - record[mode]);
                        }
                        catch (Exception ex) {
                            try {
                                saveStore.closeRecordStore();
                                saveStore = null;
                            }
                            catch (Exception ignored) {}
                            return 0;
                        }
                        finally {
                            try {
                                saveStore.closeRecordStore();
                                saveStore = null;
                            }
                            catch (Exception ignored) {}
                        }
                        return invertedValue;
                    }
                    try {
                        saveStore.closeRecordStore();
                        saveStore = null;
                    }
                    catch (Exception ex) {}
                    return savedValue;
                }
                try {
                    saveStore.closeRecordStore();
                    saveStore = null;
                }
                catch (Exception ex) {}
                return 0;
            }
            try {
                saveStore.closeRecordStore();
                saveStore = null;
            }
            catch (Exception ex) {}
            return 5;
        }
        try {
            saveStore.closeRecordStore();
            saveStore = null;
        }
        catch (Exception ex) {}
        return -1;
    }

    public static synchronized void storeSaveValue(int mode) {
        try {
            // The first write creates the single record (id 1) with only this slot set. On this
            // path the language slot gets languageIndex, while later writes use currentLanguage.
            if ((saveStore = RecordStore.openRecordStore(saveFileName, true)).getNumRecords() <= 0) {
                byte[] newRecord = new byte[saveRecordSize];
                if (mode == languageSlot) {
                    newRecord[mode] = (byte)languageIndex;
                } else if (mode == saveSlotB) {
                    newRecord[mode] = 0;
                } else {
                    newRecord[mode] = 1;
                }
                saveStore.addRecord(newRecord, 0, newRecord.length);
            } else {
                byte[] record = saveStore.getRecord(1);
                if (mode == languageSlot) {
                    record[mode] = (byte)currentLanguage;
                } else if (mode == saveSlotB) {
                    record[mode] = 0;
                } else {
                    ++record[mode];
                }
                saveStore.setRecord(1, record, 0, record.length);
            }
            saveStore.closeRecordStore();
            saveStore = null;
        }
        catch (Exception ex) {}
        finally {
            try {
                saveStore.closeRecordStore();
                saveStore = null;
            }
            catch (Exception ignored) {}
        }
    }

    public final void paint(final Graphics g)
    {

    	mainGraphics = g;
        
        mainGraphics = bufferGraphics;
        if(initDone && wrongScreenWidth && menus[20] != null)
    	{
        	mainGraphics.setColor(0);
    		mainGraphics.fillRect(0, 0, getWidth(),getHeight());
    		drawString(getString(1062), 0, (getHeight() >> 1) - 20, getWidth(), 1, false, 1);
    		return;
    	}
    	// Turn the pressed directions into numeric key presses, diagonals included.
    	if ((GloftHAWX.instance.upPressed || GloftHAWX.instance.leftPressed || GloftHAWX.instance.downPressed || GloftHAWX.instance.rightPressed) && screenState == 5)
    	{
    		// Runs on every paint while a direction is held, so the key is sent again each frame.
    		// A diagonal sends its own key alone, and only diagonals set the Sent flags.
    		if(GloftHAWX.instance.upPressed || GloftHAWX.instance.leftPressed)
    		{
    			if(GloftHAWX.instance.upPressed && GloftHAWX.instance.leftPressed)
    			{
    				instance.keyPressed(KEY_NUM1);
    				GloftHAWX.instance.upLeftSent = true;
    			}
    			else if(GloftHAWX.instance.leftPressed && !GloftHAWX.instance.downPressed)
    			{
                    instance.keyPressed(KEY_NUM4);
    			}
    			else if(GloftHAWX.instance.upPressed && !GloftHAWX.instance.rightPressed) {
                    instance.keyPressed(KEY_NUM2);
    			}
    		}
    		if(GloftHAWX.instance.upPressed || GloftHAWX.instance.rightPressed)
    		{
    			if(GloftHAWX.instance.upPressed && GloftHAWX.instance.rightPressed)
    			{
    				instance.keyPressed(KEY_NUM3);
    				GloftHAWX.instance.upRightSent = true;
    			}
    			else if(GloftHAWX.instance.rightPressed && !GloftHAWX.instance.downPressed) {
                    instance.keyPressed(KEY_NUM6);
    			}
    		}
    		if(GloftHAWX.instance.downPressed || GloftHAWX.instance.leftPressed)
    		{
    			if(GloftHAWX.instance.downPressed && GloftHAWX.instance.leftPressed)
    			{
    				instance.keyPressed(KEY_NUM7);
    				GloftHAWX.instance.downLeftSent = true;
    			}
    			else if(GloftHAWX.instance.downPressed && !GloftHAWX.instance.rightPressed) {
                    instance.keyPressed(KEY_NUM8);
    			}
    		}
    		if(GloftHAWX.instance.downPressed && GloftHAWX.instance.rightPressed)
    		{
    			instance.keyPressed(KEY_NUM9);
    			GloftHAWX.instance.downRightSent = true;
    		}
    	}
        if(canResume && screenState >= 1)
        {
        	// Only a running transition holds the snapshot buffers that are redrawn here.
        	if(groundImage != null)
        		captureSnapshot();
        	canResume = false;
        	mainGraphics.setClip(0, 0,240,320);
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 240,320);
        }
        try
        {
    	
            // Transition runs over transitionLength frames, with transitionFrame as the frame index. The first
            // 15 frames widen the border, frame 15 resets input, and the last 14 frames narrow the
            // border again.
            if(capturing && (screenState == 5))
            {
                if(transitionFrame < 15)
                {
                    //blur
                    borderSize += bufferWidth / 15;
                    playerEntity.posY += transitionFrame * (-8192 - playerEntity.posY) / 15;
                }
                else if(transitionFrame == 15)
                {
                	
                	resetInputState();
                	fading = false;
                    playerEntity.setAnimation(9);
                }
                else if(transitionFrame > transitionLength - 15)
                {
                    //unblur
                    borderSize -= bufferWidth / 15;
                    playerEntity.posY += (transitionFrame - (transitionLength - 15)) * (40960 - playerEntity.posY) / 15;
                    playerEntity.posX = 30976;
                }
                else
                {
                    // transitionLength / 2 is zero when transitionLength is below 2, which throws. The catch below
                    // swallows that, and the buffer is still shown.
                    if(transitionFrame == transitionLength / 2)
                    {
                    	
                    	resetInputState();
                        
                        playerEntity.setAnimation(9);
                        playerEntity.posX = 30976;
                        
                        playerEntity.posY = 20*4096;
                        fading = true;
                    }
                    borderSize = bufferWidth;
                        
                    if(transitionFrame < transitionLength / 2)
                    {
                        playerEntity.posY -= 3*1024;
                        //zoom in
                        blurRadius = 1 + (((24 * transitionFrame) / (transitionLength / 2)));
                    }
                    else
                    {
                        //zoom out
                        blurRadius = 1 + (((24 * (transitionLength - transitionFrame)) / (transitionLength / 2)));
                    }
                    groundImage.getRGB(snapshotPixels, 0, 240, 0, bufferWidth, 240, bufferHeight);
                    
                    blurRows(snapshotPixels, blurPixels, 240, 0, bufferHeight, blurRadius);
                    blurRows(blurPixels, snapshotPixels, bufferHeight, 0, 240, blurRadius);
                }
                transitionFrame++;
                if(transitionFrame >= transitionLength)
                {
                    snapshotGraphics = null;
                    snapshotPixels = null;
                    blurPixels = null;
                    groundImage = null;
                    transitionFrame = 0;
                	 capturing = false;
                	 fading = false;
                	 canAnimate = true;
                }

            }

	        updateAndRender();
        
        }
        catch (Exception e) {
            e.printStackTrace();
		}

        g.drawImage(bufferImage, 0, 0, 0);
        GloftHAWX.instance.onPaintFinished();
    }

    private static void drawSoftKeys(int left, int right)
    {
        if(!GloftHAWX.showSoftKeys)
            return;
        if(left != -1)
        {
            if(left == 1224)
            {
                menus[20].measureText(getString(1224));
                currentMenu.paintFrame(mainGraphics, 1, Sprite.textWidth, 295, 0);
            } else
            {
                currentMenu.paintFrame(mainGraphics, 1, 18, 295, 0);
            }
        } else
        if(right != -1)
        {
            if(right == 1013)
            {
                menus[20].measureText(getString(1013));
                currentMenu.paintFrame(mainGraphics, 4, 240 - Sprite.textWidth - 25, 295, 0);
            } 
            else
            {
               if(1 + currentNode + cursorY != 21) 
                    currentMenu.paintFrame(mainGraphics, 4, 200, 295, 0);
            }
        }
    }

	public final void run()
	{
		pauseStart = timeLimit;
		currentLanguage = loadSaveValue(languageSlot);
        
		try
		{

			setFullScreenMode(true);
			while (running)
			{
				frameTime = System.currentTimeMillis();
				if (System.currentTimeMillis() - lastFrameTime > 2000)
				{
					DeviceControl.setLights(0, 100);
					lastFrameTime = System.currentTimeMillis();
				}
				
				/* Store all of the pressed/held/released keys. */
				pressedKeys = pendingPresses;
				releasedKeys = pendingReleases;
				downKeys |= pressedKeys;
				downKeys &= ~releasedKeys;
				pendingPresses = 0;
				pendingReleases = 0;
				keyRepeat++;
				heldKeys = 0;
				heldKeys |= downKeys;
				heldKeys |= pressedKeys;
				if (isShown() && !canvasHidden)
				{
					currentTimeMs = System.currentTimeMillis();
					// Count down the timed mode; a gap of more than 2 s is not counted.
					if (screenState == 5 && screenState != 10 && canAnimate)
		            {
		            	if(pauseStart <= 0)
		                {
		                	screenState = 9999;
		                }
		            	if(System.currentTimeMillis() - dropTimer <= 2000 && dropTimer != 0)
		                {
		            		pauseStart -= System.currentTimeMillis() - dropTimer;
		                }
		            	dropTimer = System.currentTimeMillis();
		            }
					
					repaint();
					serviceRepaints();
					
					System.currentTimeMillis();
					
					// Hold each frame to about 62 ms.
					if((activeSprite == null || !loading))
					{
						do
						{
		                    sleep(1);
		                    Math.abs((frameTime + 62) - System.currentTimeMillis());
						}
						while (System.currentTimeMillis() < frameTime + 62);
					}
					
					animTick++;
				}
				else
				{
					sleep(1);
				}
			}
			GameThread.running = false;
			Display.getDisplay(GloftHAWX.instance).setCurrent(null);
			GloftHAWX.instance.destroyApp(true);
			GloftHAWX.instance.notifyDestroyed();
			GloftHAWX.instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Runs one frame of the screen state machine on screenState. Most states reuse
     * screenStep and subStep as step counters, and the message panel chosen through msgId
     * is drawn after the state's own drawing.
     */
    private void updateAndRender()
    {
        try
        {
            int msgId = -1;
            if(previousState != screenState)
            {
                previousState = screenState;
                resetTextScroll();
            }
            switch(screenState)
            {
                case 0: // '\0'
                    screenState = 17;
                    break;

                case 1: // '\001'
                    if(!optionsInitDone)
                    {
                        Options.init(GloftHAWX.instance, this, 240, 320);
                        optionsInitDone = true;
                    }
                    // Stage lengths are 48, 48, 35, 35 and 48
                    // frames, so the sequence ends on frame 214. It keeps counting after that, so
                    // reaching this state again skips straight to the last branch.
                    if(splashFrame < 48)
                    {
                        fillScreenRect(0xffffff, -1, 0, 0, getWidth(), getHeight());
                        backgroundImage.paintFrame(mainGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        initDone = true;
                    } else
                    if(splashFrame < 96)
                    {
                        fillScreenRect(0, -1, 0, 0, getWidth(), getHeight());
                        backgroundImage.paintFrame(mainGraphics, 3, getWidth() >> 1, getHeight() >> 1, 0);
                    } else
                    if(splashFrame < 131)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        drawString(splashText, 10, 65, 220, 1, false, 1);
                    } else
                    if(splashFrame < 166)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        backgroundImage.paintFrame(mainGraphics, 1, 120, 160, 0);
                        drawString(splashCaption, 0, 200, 240, 1, false, 1);
                    } else
                    if(splashFrame < 214)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        backgroundImage.paintFrame(mainGraphics, 2, 120, 160, 0);
                    } else
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        backgroundImage = null;
                        splashText = null;
                        splashCaption = null;
                        if(currentMenu == null)
                        {
                            try
                            {
                                openFile("/spr5");
                            }
                            catch(Exception ex)
                            {
                                System.out.println("Load file 'cm' fail !");
                            }
                            if(resourceStream != null)
                            {
                                byte tag;
                                for(tag = resourceStream.readByte(); tag != 'A'; tag = resourceStream.readByte());
                                if(tag == 'A')
                                {
                                    if(resourceStream.readInt() > 0)
                                    {
                                        currentMenu = new Sprite();
                                        currentMenu.load(resourceStream);
                                        currentMenu.prepare(0, 0, -1, -1, true);
                                    }
                                    closeFile();
                                }
                            }
                        }
                        // A negative currentLanguage means no language was chosen yet, so the language
                        // picker (state 21) is shown first. Both paths then start the staged load
                        // of state 2 at step 1.
                        if(currentLanguage < 0)
                        {
                            screenStep = 1;
                            drawLoadingBar(1, 4);
                            screenState = 21;
                        } else
                        {
                            screenState = 2;
                            screenStep = 1;
                            drawLoadingBar(1, 4);
                        }
                    }
                    splashFrame++;
                    break;

                case 2: // '\002'
                    fillScreenRect(0, -1, 0, 0, 240, 320);
                    // screenStep is the load step here: 1 resources, 2 opens /cm2, 3 to 5
                    // read its blocks in file order, then 0 enters the main menu on the next
                    // frame. The reads depend on the stream position, so steps 3 to 5 cannot be
                    // reordered.
                    if(screenStep > 0)
                    {
                        drawLoadingBar(screenStep, 4);
                        if(currentMenu == null)
                        {
                            try
                            {
                                openFile("/spr5");
                            }
                            catch(Exception ex)
                            {
                                System.out.println("Load file 'cm' fail !");
                            }
                            if(resourceStream != null)
                            {
                                byte tag;
                                for(tag = resourceStream.readByte(); tag != 'A'; tag = resourceStream.readByte());
                                if(tag == 'A')
                                {
                                    if(resourceStream.readInt() > 0)
                                    {
                                        currentMenu = new Sprite();
                                        currentMenu.load(resourceStream);
                                        currentMenu.prepare(0, 0, -1, -1, true);
                                    }
                                    closeFile();
                                }
                            }
                        }
                    }
                    if(screenStep == 0)
                    {
                        drawString(new StringBuffer().append(getString(1007)).append(getString(1008)).toString(), 0, 156, 240, 1, false, 1);
                        // Zero in saveData[181] means music off. The stored byte is read unsigned,
                        // so a value of 200 stays 200 rather than -56.
                        musicVolume = saveData[181] & 0xff;
                        setNodeField(14, 6, 0);
                        screenState = 3;
                        playMusic(18);
                        enterNode(3, 0);
                    } else
                    if(screenStep == 1)
                    {
                        loadResources();
                    } else
                    if(screenStep == 2)
                    {
                        try
                        {
                            openFile("/cm2");
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    } else
                    if(screenStep == 3)
                    {
                        skipInt(resourceStream);
                        readFrameData(resourceStream);
                    } else
                    if(screenStep == 4)
                    {
                        skipInt(resourceStream);
                        readCompressedTable(resourceStream);
                    } else
                    if(screenStep == 5)
                    {
                        skipInt(resourceStream);
                        readByteArrays(resourceStream);
                        screenStep = 0;
                    }
                    if(screenStep > 0)
                    {
                        screenStep++;
                        collectGarbage();
                    }
                    break;

                case 3: // '\003'
                    updateMenu();
                    break;

                case 4: // '\004'
                    drawLoadProgress();
                    updateLoadState();
                    drawChoiceButtons(true, 255, 255);
                    break;

                case 5: // '\005'
                    debugMode = true;
                    if(!fading)
                    {
                        int updateCount = actorCount;
                        if(dialogTimer > 0)
                        {
                            dialogTimer--;
                            stopAudio();
                            playMusic(17);
                        } else
                        {
                            if(playingTrack == 17)
                            {
                                GameThread.stopPlayer(17);
                            }
                            if(playingTrack != 0 && !playerEntity.removed && autoFire && !gameOver2)
                            {
                                playMusic(0);
                            } else
                            if(!audio.isPlaying())
                            {
                                playLevelMusic();
                            }
                        }
                        // Rebuild the update list and the per-group entity lists for this frame
                        entityGridCount = new int[actorGroups.length];
                        actorGroups[playerEntity.group][entityGridCount[playerEntity.group]++] = bonusFlag;
                        for(int idx = 0; idx < levelRecordCount; idx++)
                        {
                            // A spawn point spawns only when none of bits 0x01, 0x02, 0x20 and
                            // 0x80 is set and its bounds overlap the view.
                            if((actorFlags[idx] & 2) == 0 && (actorFlags[idx] & 0x20) == 0 && (actorFlags[idx] & 1) == 0 && (actorFlags[idx] & 0x80) == 0 && isRecordOnScreen(idx))
                            {
                                spawnEntity(idx, 0);
                            }
                        }

                        for(int slot = firstActor; slot < endActor; slot++)
                        {
                            if((actorStatus[slot] & 0x80) != 0)
                            {
                                if(entities[slot].removed)
                                {
                                    if(entities[slot].linked)
                                    {
                                        if(entities[slot].previous != null)
                                        {
                                            entities[slot].previous.nextIndex = entities[slot].nextIndex;
                                        }
                                        if(entities[slot].nextIndex != -1)
                                        {
                                            entities[entities[slot].nextIndex].previous = entities[slot].previous;
                                        }
                                        if(entities[slot].hasChildren)
                                        {
                                            actorFlags[entities[slot].spawnIndex] &= 0xf7;
                                        }
                                    }
                                    clearSlot(slot);
                                    if(entities[slot].spawnIndex != -1)
                                    {
                                        actorFlags[entities[slot].spawnIndex] |= 2;
                                    }
                                } else
                                if(entities[slot].persistent)
                                {
                                    freeSlots[updateCount++] = slot;
                                    int groupIdx;
                                    if((groupIdx = entities[slot].group) >= 0)
                                    {
                                        actorGroups[groupIdx][entityGridCount[groupIdx]++] = slot;
                                    }
                                } else
                                {
                                    if(!entities[slot].keepOffscreen)
                                    {
                                        if(isOnScreen(entities[slot]))
                                        {
                                            if(entities[slot].type == 2)
                                            {
                                                freeSlots[updateCount++] = slot;
                                                continue;
                                            }
                                            entities[slot].advance(false);
                                            int groupIdx;
                                            if((groupIdx = entities[slot].group) >= 0)
                                            {
                                                actorGroups[groupIdx][entityGridCount[groupIdx]++] = slot;
                                            }
                                            freeSlots[updateCount++] = slot;
                                            continue;
                                        }
                                        if(!entities[slot].removeOffscreen)
                                        {
                                            continue;
                                        }
                                    } else
                                    if(isOnScreen(entities[slot]) || !entities[slot].removeOffscreen)
                                    {
                                        freeSlots[updateCount++] = slot;
                                        int groupIdx;
                                        if((groupIdx = entities[slot].group) >= 0)
                                        {
                                            actorGroups[groupIdx][entityGridCount[groupIdx]++] = slot;
                                        }
                                        continue;
                                    }
                                    entities[slot].removed = true;
                                }
                            }
                        }

                        if(autoFire2)
                        {
                            autoFire2 = false;
                        }
                        activeCount = updateCount;
                        for(int idx = frameIndex; idx < entities.length; idx++)
                        {
                            if(!entities[idx].removed)
                            {
                                if(entities[idx].flags == 0x80000050)
                                {
                                    if(!isOnScreen(entities[idx]) && entities[idx].removeOffscreen && !entities[idx].persistent)
                                    {
                                        entities[idx].removed = true;
                                    }
                                } else
                                if((entities[idx].flags & 0xff0000) == 0 && !isOnScreen(entities[idx]) && !entities[idx].persistent)
                                {
                                    entities[idx].removed = true;
                                }
                            }
                            if(entities[idx].removed)
                            {
                                Entity swap = entities[idx];
                                entities[idx] = entities[frameIndex];
                                entities[frameIndex] = swap;
                                entities[idx].slotIndex = idx;
                                entities[frameIndex].slotIndex = frameIndex;
                                frameIndex++;
                            }
                        }

                        for(int idx = frameIndex; idx < entities.length; idx++)
                        {
                            freeSlots[updateCount++] = idx;
                            int groupIdx = entities[idx].group;
                            actorGroups[groupIdx][entityGridCount[groupIdx]++] = idx;
                        }

                        enemyCount = updateCount;
                        if(activeSprite == null)
                        {
                            for(int idx = 0; idx < updateCount; idx++)
                            {
                                entities[freeSlots[idx]].update();
                            }

                            if(!playerEntity.removed && aiDifficulty > 0)
                                aiDifficulty--;
                        } else
                        {
                            canAnimate = false;
                            cameraFocus.follow();
                            if(playerEntity.state != 10 && playerEntity.state != 11 && playerEntity.state != 12)
                            {
                                playerEntity.setState(0);
                            }
                            Entity.updateCutscene();
                            if(isKeyPressed(0x100000))
                            {
                                loading = true;
                                pressedKeys = 0;
                                canAnimate = true;
                                for(; !Entity.cutsceneDone; Entity.updateCutscene());
                            }
                            if(Entity.cutsceneDone)
                            {
                                activeSprite.removed = true;
                                activeSprite = null;
                                Entity.endCutscene();
                                loading = false;
                                canAnimate = true;
                            }
                            entities[wingmanSlot2].update();
                            entities[wingmanSlot1].update();
                            for(int idx = 0; idx < updateCount; idx++)
                            {
                                if(entities[freeSlots[idx]].type != 2 && entities[freeSlots[idx]].type != 4 && entities[freeSlots[idx]].type != 51)
                                {
                                    if(entities[freeSlots[idx]].type == 28 && entities[freeSlots[idx]].flags != 0x24000000 && entities[freeSlots[idx]].flags != 0x25000000 && entities[freeSlots[idx]].flags != 0x26000000)
                                    {
                                        entities[freeSlots[idx]].advance(true);
                                    } else
                                    if(entities[freeSlots[idx]].type == 9)
                                    {
                                        if(entities[freeSlots[idx]].flags == 21)
                                        {
                                            entities[freeSlots[idx]].posX = playerEntity.posX;
                                            entities[freeSlots[idx]].posY = playerEntity.posY;
                                        } else
                                        {
                                            entities[freeSlots[idx]].removed = true;
                                        }
                                    }
                                } else
                                {
                                    entities[freeSlots[idx]].update();
                                }
                            }

                            if(aiDifficulty < 5)
                                aiDifficulty++;
                        }
                    }
                    if(screenState == 5 && (activeSprite == null || !loading))
                    {
                        renderWorld(true);
                    }
                    if(isKeyPressed(0x200000) && canAnimate && screenState != 10)
                    {
                        screenState = 3;
                        stopAudio();
                        enterNode(19, 0);
                    }
                    if(dialogTimer > 0)
                    {
                        menus[20].drawString(getString(1118), -5, 30, 240, 8, false, 1);
                        drawAnimatedSprite(14, 8, animTick, 150, 45);
                        menus[14].paintFrame(mainGraphics, 9, (cursorIndex - dialogTimer) * menus[14].getAnimLength(9) / cursorIndex, 150, 45, 0, 0, 0);
                    }
                    break;

                case 6: // '\006'
                    continueAvailable = false;
                    screenState = 9999;
                    break;

                case 7: // '\007'
                    if(!gameOver)
                    {
                        drawMenuBackground(0);
                        drawAnimatedSprite(37, 4, 0L, 120, 100);
                        drawString(getString(1115), 0, 90, 240, 1, false, 1);
                        drawString(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 0, 140, 240, 1, false, 3);
                    } else
                    {
                        renderWorld(false);
                        drawFadeScreen();
                        drawMenuBackground(1);
                        setClipRect(mainGraphics, 0, 0, 240, 320);
                        drawAnimatedSprite(37, 7, 0L, 120, 100);
                        drawString(getString(1115), 0, (25 - fontHeight) / 2, 240, 1, false, 1);
                        if(screenStep == 1)
                        {
                            drawString(new StringBuffer().append(getString(1007)).append(getString(1010)).toString(), 45, 120, 150, 1, false, 1);
                        } else
                        {
                            drawString(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 45, 130, 150, 1, false, 1);
                        }
                    }
                    if(isKeyPressed(0x200000))
                    {
                        // Restart (step 1) restores stage, hit count and depth from the values kept
                        // in bgOffsetY, explosionCount and cameraXUnits before reloading. Any other
                        // step saves the record and goes to the closing screen.
                        if(screenStep == 1)
                        {
                            screenState = 3;
                            Entity.stage = bgOffsetY;
                            hitCount = explosionCount;
                            depth = cameraXUnits;
                            resetGame();
                            loadResources();
                            enterNode(3, 0);
                            playMusic(18);
                            screenStep = 0;
                        } else
                        {
                            audio.stopCurrent();
                            saveOrLoadRecord(true);
                            screenState = 9999;
                        }
                    } else
                    if(isKeyPressed(0x100000))
                    {
                        screenStep = 0;
                        screenState = 3;
                        if(!gameOver)
                        {
                            enterNode(3, 0);
                        } else
                        {
                            enterNode(19, 0);
                        }
                    }
                    drawChoiceButtons(true, 288, 289);
                    break;

                case 8: // '\b'
                    drawMenuBackground(0);
                    msgId = 1113;
                    if(screenStep >= 0)
                    {
                        drawString(getString(1023), 15, 91, 240, 4, false, 4);
                        drawString(new StringBuffer().append(screenStep > 0 ? currentValue : scaledStep(currentValue, subStep, 10)).append("%").toString(), 0, 91, 225, 8, false, 3);
                    }
                    if(screenStep >= 1)
                    {
                        drawString(getString(1024), 15, 115, 240, 4, false, 4);
                        // scoreWeights holds 7 values per difficultyChoice row. Example: difficultyChoice
                        // 2 starts at 14, so offset 5 reads entry 19.
                        drawString(new StringBuffer().append(formatNumber(Entity.noHitBonus == 300 ? 1 : 0)).append(" x ").append(formatNumber(GameData.scoreWeights[difficultyChoice * 7 + 5])).toString(), 0, 115, 225, 8, false, 3);
                    }
                    if(screenStep >= 2)
                    {
                        drawString(getString(1025), 15, 139, 240, 4, false, 4);
                        drawString(new StringBuffer().append(formatNumber(screenStep > 2 ? 0 : scaledStep(0, subStep, 5))).append(" x ").append(formatNumber(GameData.scoreWeights[difficultyChoice * 7 + 4])).toString(), 0, 139, 225, 8, false, 3);
                    }
                    if(screenStep >= 3)
                    {
                        drawString(getString(1026), 15, 163, 240, 4, false, 4);
                        drawString(new StringBuffer().append(formatNumber(screenStep > 3 ? bonusB : scaledStep(bonusB, subStep, 10))).append(" x ").append(formatNumber(GameData.scoreWeights[difficultyChoice * 7 + 3])).toString(), 0, 163, 225, 8, false, 3);
                    }
                    if(screenStep >= 4)
                    {
                        drawString(getString(1027), 15, 187, 240, 4, false, 4);
                        drawString(new StringBuffer().append(formatNumber(screenStep > 4 ? armorLevel : scaledStep(armorLevel, subStep, 5))).append(" x ").append(formatNumber(GameData.scoreWeights[difficultyChoice * 7 + 2])).toString(), 0, 187, 225, 8, false, 3);
                    }
                    if(screenStep >= 5)
                    {
                        drawString(getString(1029), 15, 211, 240, 4, false, 4);
                        drawString(formatNumber(screenStep > 5 ? levelScore : scaledStep(levelScore, subStep, 10)), 0, 211, 225, 8, false, 3);
                    }
                    if(screenStep >= 6)
                    {
                        drawString(getString(1028), 15, 251, 240, 4, false, 4);
                        drawAnimatedSprite(37, bonusCount, animTick, 220, 251);
                    }
                    if(screenStep >= 7)
                    {
                        drawString(getString(1030), 15, 275, 240, 4, false, 4);
                        drawString(formatNumber(screenStep > 7 ? totalScore : scaledStep(totalScore, subStep, 10)), 0, 275, 225, 8, false, 3);
                    }
                    // The old value is compared before the increment, so each result row counts up
                    // over 11 frames (subStep 0 to 10) before the next row appears.
                    if(subStep++ == 10)
                    {
                        subStep = 0;
                        screenStep++;
                        cloudsEnabled = false;
                    }
                    if(screenStep > 7)
                    {
                        fadeIn = true;
                    }
                    if(isKeyPressed(0x202010) && screenStep > 7)
                    {
                        screenStep = 0;
                        subStep = 0;
                        boolean allDone = markSlotVisited();
                        // The unlocked mission and the best score are kept in the record.
                        saveOrLoadRecord(true);
                        if(allDone)
                        {
                            currentLevel = 0;
                            resetInputState();
                            screenState = 19;
                            enterNode(3, 0);
                            playMusic(18);
                            screenStep = 0;
                        } else
                        {
                            screenState = 16;
                            int found = 0;
                            while(found == 0)
                            {
                                currentLevel = (currentLevel + 1) % 9;
                                int levelIdx = levelOrder[currentLevel];
                                int levelBit = levelCounts[currentLevel];
                                if((optionFlags[levelIdx] & 0x20) == 0)
                                {
                                    currentLevel = -1;
                                    continue;
                                }
                                if((optionFlags[levelIdx] & 1 << levelBit) == 0)
                                {
                                    found = 1;
                                }
                            }
                            screenStep = 6;
                            descriptionY = 286;
                            collectGarbage();
                            pressedKeys = 0;
                            downKeys = 0;
                            pendingPresses = 0;
                            pendingReleases = 0;
                        }
                    } else
                    if(isKeyPressed(0x202010) && screenStep <= 7)
                    {
                        screenStep = 8;
                        pressedKeys = 0;
                        pendingPresses = 0;
                    }
                    drawChoiceButtons(true, 255, 289);
                    break;

                case 10: // '\n'
                    renderWorld(false);
                    drawMenuBackground(1);
                    if(exitRequested && !exitRequested2)
                    {
                        drawTextPage();
                    }
                    if(exitRequested2)
                    {
                        // Once exit is confirmed, one frame shows the notice and sets subStep to
                        // 5, so the next frame returns to play and resets the flags.
                        if(subStep > 4)
                        {
                            screenState = 5;
                            subStep = 0;
                            exitRequested2 = false;
                            exitRequested = false;
                            pressedKeys = 0;
                            break;
                        }
                        if(controlsInverted && !exitRequested)
                        {
                            fillScreenRect(0, -1, 0, 236, 240, 21);
                            drawString(getString(1056), 0, 240, 240, 1, false, 0);
                        }
                        subStep = 5;
                        break;
                    }
                    if(isKeyPressed(0x100000))
                    {
                        exitRequested2 = true;
                        exitRequested = false;
                        textBoxStart = 0;
                        textBoxEnd = 0;
                        soundReady = false;
                    }
                    break;

                case 12: // '\f'
                    int textY;
                    if(gameOver)
                    {
                        renderWorld(false);
                        drawFadeScreen();
                        drawMenuBackground(1);
                        msgId = -1;
                        textY = 105;
                    } else
                    {
                        drawMenuBackground(0);
                        msgId = 786432;
                        textY = 115;
                    }
                    drawAnimatedSprite(37, 6, 0L, 120, 90);
                    if(GloftHAWX.zeemoteEnabled)
                    {
                        String text = "";
                        for(int lineIdx = 0; lineIdx < helpTextIds[helpPage].length; lineIdx++)
                        {
                            text = new StringBuffer().append(text).append(getString(helpTextIds[helpPage][lineIdx])).append("^").toString();
                        }

                        drawString(text, 40, textY, 160, 1, false, 0);
                        if(helpTextIds.length > 1)
                        {
                            drawAnimatedSprite(37, 10, animTick, 5, 160);
                            drawAnimatedSprite(37, 9, animTick, 226, 160);
                        }
                        if(isKeyPressed(4100) && --helpPage < 0)
                        {
                            helpPage = helpTextIds.length - 1;
                        }
                        if(isKeyPressed(16392))
                        {
                            helpPage = (helpPage + 1) % helpTextIds.length;
                        }
                    } else
                    {
                        drawString(new StringBuffer().append(getString(1159)).append("^").append(getString(1160)).append("^").append(getString(1161)).append("^").append(getString(1162)).toString(), 40, textY, 160, 1, false, 0);
                    }
                    if(isKeyPressed(0x100000))
                    {
                        helpPage = 0;
                        screenState = 3;
                        if(gameOver)
                        {
                            enterNode(19, 0);
                        } else
                        {
                            enterNode(3, 0);
                        }
                    }
                    drawChoiceButtons(true, 288, 255);
                    break;

                case 13: // '\r'
                    if(backgroundSprite != null)
                    {
                        backgroundSprite.paintFrame(mainGraphics, 1, 0, 0, 0, 0, 0, 0);
                    }
                    msgId = 983040;
                    drawCredits();
                    if(isKeyPressed(0x100000))
                    {
                        screenState = 3;
                        screenStep = 0;
                        creditsText = null;
                        enterNode(3, 0);
                    }
                    drawChoiceButtons(true, 288, 255);
                    break;

                case 14: // '\016'
                    drawMenuBackground(0);
                    msgId = 917504;
                    setClipRect(mainGraphics, 0, 87, 240, 233);
                    // screenStep is the scroll offset here, growing by 10 per frame up to
                    // 90. Rows are drawn only once their y reaches 70.
                    if(screenStep < 90)
                    {
                        screenStep += 10;
                    }
                    for(int idx = 0; idx < 10; idx++)
                    {
                        if(screenStep + idx * 20 >= 70)
                        {
                            drawString(new StringBuffer().append(getString(1036)).append(idx + 1).toString(), 4, screenStep + idx * 20, 240, 4, false, 0);
                            if(highscoreData[idx * 12] != 0)
                            {
                                drawString(readName(highscoreData, idx * 12 + 2), 68, screenStep + idx * 20, 240, 4, false, 0);
                                drawString(formatNumber(readBigEndianInt(highscoreData, (idx * 12 + 2) + 6)), 0, screenStep + idx * 20, 236, 8, false, 1);
                            } else
                            {
                                drawString("--", 68, screenStep + idx * 20, 240, 4, false, 0);
                                drawString("--", 0, screenStep + idx * 20, 236, 8, false, 1);
                            }
                        }
                    }

                    if(pressedKeys != 0)
                    {
                        screenStep = 90;
                    }
                    if(isKeyPressed(0x100000))
                    {
                        screenState = 3;
                        enterNode(3, 0);
                        screenStep = 0;
                    }
                    drawChoiceButtons(true, 288, 255);
                    break;

                case 15: // '\017'
                    stopAudio();
                    menuTimer = 0;
                    if(isKeyPressed(4100))
                    {
                        menuTimer = 23;
                    } else
                    if(isKeyPressed(1025))
                    {
                        menuTimer = 21;
                    } else
                    if(isKeyPressed(0x10002))
                    {
                        menuTimer = 32;
                    } else
                    if(isKeyPressed(16392))
                    {
                        menuTimer = 24;
                    } else
                    if(isKeyPressed(0x202010))
                    {
                        menuTimer = 25;
                    } else
                    if(isKeyPressed(0x100000))
                    {
                        menuTimer = 26;
                    }
                    if(Options.handleKey(menuTimer))
                    {
                        screenState = 3;
                        loadResources();
                        enterNode(3, 0);
                        playMusic(18);
                    }
                    menuTimer = 0;
                    Options.paint(mainGraphics);
                    break;

                case 16: // '\020'
                    drawMenuBackground(0);
                    if(screenStep == 0)
                    {
                        msgId = 1115;
                        drawString(getString(1012), 0, 110, 240, 1, false, 2);
                        drawChoiceButtons(true, 288, 289);
                        if(isKeyPressed(0x200000))
                        {
                            resetProgress();
                            saveOrLoadRecord(true);
                            difficultyChoice = 1;
                            screenStep = 1;
                        }
                        if(isKeyPressed(0x100000))
                        {
                            screenState = 3;
                            enterNode(3, 0);
                        }
                    } else
                    if(screenStep == 1)
                    {
                        drawAnimatedSprite(37, 4, 0L, 120, 100);
                        msgId = 1116;
                        int optionCount = saveData[179] != 1 ? 3 : 4;
                        int optionY = 51 + (206 - optionCount * fontHeight - (optionCount - 1) * (30 - fontHeight)) / 2;
                        int selectedY = 0;
                        for(int opt = 0; opt < optionCount; opt++)
                        {
                            if(difficultyChoice == opt)
                            {
                                selectedY = (optionY + fontHeight / 2) - 1;
                                drawAnimatedSprite(37, 3, animTick, 120, selectedY);
                                drawAnimatedSprite(37, 1, animTick, 120, selectedY);
                                drawString(getString(opt + 1100), 0, optionY, 240, 1, false, animTick % 10L < 5L ? 1 : 0);
                            } else
                            {
                                drawAnimatedSprite(37, 2, animTick, 120, (optionY + fontHeight / 2) - 1);
                                drawString(getString(opt + 1100), 0, optionY, 240, 1, false, 0);
                            }
                            if(saveData[178] == 1 && saveData[179] == 1 && opt == 3)
                            {
                                drawAnimatedSprite(37, 15, animTick, 187, optionY);
                            }
                            optionY += 30;
                        }

                        highlightY += clampScrollStep(selectedY - highlightY);
                        drawAnimatedSprite(37, 0, animTick, 0, highlightY);
                        drawString(new StringBuffer().append(getString(1019)).append("  ").append(GameData.startValues[difficultyChoice] != -1 ? new StringBuffer().append("").append(GameData.startValues[difficultyChoice]).toString() : getString(1021)).toString(), 0, 215, 240, 1, false, 1);
                        if(fadeIn)
                        {
                            if(isKeyPressed(0x202010))
                            {
                                // resetProgress runs before the choice is stored, so difficultyChoice is
                                // saved beforehand and put back.
                                int savedChoice = difficultyChoice;
                                resetProgress();
                                difficultyChoice = savedChoice;
                                screenStep = 7;
                                optionFlags[9] = (byte)difficultyChoice;
                                subStep = 0;
                                if(difficultyChoice == 3)
                                {
                                    saveData[178] = 0;
                                }
                                Entity.stage = 0;
                                currentLevel = 0;
                                hitCount = 2;
                                selectedPlane = 0;
                                for(int charIdx = 0; charIdx < 6; charIdx++)
                                {
                                    optionFlags[charIdx + 14] = (byte)charBuffer[charIdx];
                                }

                                saveOrLoadRecord(true);
                            } else
                            if(isKeyPressed(0x100000))
                            {
                                screenState = 3;
                                enterNode(3, 0);
                            } else
                            if(isKeyPressed(1025))
                            {
                                difficultyChoice = (difficultyChoice + optionCount - 1) % optionCount;
                            } else
                            if(isKeyPressed(0x10002))
                            {
                                difficultyChoice = (difficultyChoice + 1) % optionCount;
                            }
                        }
                        drawChoiceButtons(true, 288, 289);
                    } else
                    if(screenStep == 7)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        stopAudio();
                        drawLoadingBar(subStep, 5);
                        // Loads one plane per frame: subStep 1 to 5 maps to planeTypes[0..4].
                        // Step 6 finishes loading and sets subStep to -1, so the increment below
                        // leaves 0 before plane selection starts.
                        if(subStep != 0)
                        {
                            if(subStep >= 1 && subStep <= 5)
                            {
                                planePreviews[subStep - 1] = new Entity();
                                planePreviews[subStep - 1].type = planeTypes[subStep - 1];
                                planePreviews[subStep - 1].posX = 30720;
                                planePreviews[subStep - 1].posY = 79360;
                                menus[planeTypes[subStep - 1]] = new Sprite(planeTypes[subStep - 1]);
                                menus[planeTypes[subStep - 1]].queueImages(3);
                                Sprite.register(menus[planeTypes[subStep - 1]]);
                                planePreviews[subStep - 1].setState(7);
                            } else
                            if(subStep == 6)
                            {
                                Sprite.finishLoading(3, 300);
                                selectedPlane = 0;
                                screenStep = 3;
                                planeNameX = 0;
                                subStep = -1;
                            }
                        }
                        subStep++;
                        collectGarbage();
                    } else
                    if(screenStep == 3)
                    {
                        msgId = -1;
                        drawPlaneSelect();
                        if(fadeIn)
                        {
                            if(isKeyPressed(0x202010))
                            {
                                for(int idx = 0; idx < planeTypes.length; idx++)
                                {
                                    planePreviews[idx] = null;
                                    if(idx != selectedPlane)
                                    {
                                        unloadResource(planeTypes[idx]);
                                    }
                                }

                                Entity.stage = 0;
                                currentLevel = 0;
                                depth = GameData.startValues[difficultyChoice];
                                hitCount = 2;
                                if(fadeOut)
                                {
                                    screenStep = 6;
                                    descriptionY = 286;
                                } else
                                {
                                    screenStep = 4;
                                    descriptionY = 286;
                                }
                                for(int idx = 0; idx < 6; idx++)
                                {
                                    optionFlags[idx + 14] = (byte)charBuffer[idx];
                                }
                                saveOrLoadRecord(true);
                            } else
                            if(isKeyPressed(0x100000))
                            {
                                for(int idx = 0; idx < planeTypes.length; idx++)
                                {
                                    planePreviews[idx] = null;
                                    unloadResource(planeTypes[idx]);
                                }
                                screenStep = 1;
                            } else
                            if(isKeyPressed(16392))
                            {
                                planeNameX = 0;
                                selectedPlane = (selectedPlane + 1) % planeTypes.length;
                                if(hintShown && selectedPlane == 4)
                                {
                                    selectedPlane = 0;
                                }
                            } else
                            if(isKeyPressed(4100))
                            {
                                planeNameX = 0;
                                if(selectedPlane == 0)
                                {
                                    selectedPlane = planeTypes.length;
                                }
                                selectedPlane = (selectedPlane - 1) % planeTypes.length;
                                if(hintShown && selectedPlane == 4)
                                {
                                    selectedPlane = 3;
                                }
                            }
                        }
                        drawChoiceButtons(true, 288, 289);
                    } else
                    if(screenStep == 4)
                    {
                        msgId = -1;
                        drawString(new StringBuffer().append(getString(1007)).append(getString(1009)).toString(), 0, 140, 240, 1, false, 3);
                        if(isKeyPressed(0x100000))
                        {
                            screenStep = 6;
                            descriptionY = 286;
                        } else
                        if(isKeyPressed(0x202010))
                        {
                            screenStep = 5;
                            tutorialStep = 0;
                        }
                        drawChoiceButtons(true, 290, 289);
                    } else
                    if(screenStep == 8)
                    {
                        msgId = -1;
                        drawAnimatedSprite(37, 4, 0L, 120, 100);
                        drawString(getString(1220), 45, 140, 150, 1, false, 3);
                        if(isKeyPressed(0x100000))
                        {
                            screenStep = 6;
                            descriptionY = 286;
                            soundEnabled = false;
                            saveOrLoadRecord(true);
                        } else
                        if(isKeyPressed(0x200000))
                        {
                            screenStep = 6;
                            descriptionY = 286;
                            soundEnabled = true;
                            saveOrLoadRecord(true);
                        }
                        setNodeField(15, 6, soundEnabled ? 0 : 1);
                        drawChoiceButtons(true, 290, 289);
                    } else
                    if(screenStep == 5)
                    {
                        msgId = -1;
                        drawAnimatedSprite(37, 24, animTick, 120, 89);
                        drawAnimatedSprite(37, 0, animTick, 0, 120);
                        drawString(getString(1173), 0, 34, 240, 1, false, 2);
                        setClipRect(mainGraphics, 0, 0, 240, 320);
                        updateTutorial();
                        if(isKeyPressed(0x100000))
                        {
                            if(tutorialStep > 1)
                            {
                                tutorialStep--;
                            } else
                            {
                                tutorialStep = 0;
                                playerEntity = null;
                                helperSprite = null;
                                screenStep = 6;
                                descriptionY = 286;
                            }
                            tutorialCounter = 0;
                        } else
                        if(isKeyPressed(0x200000) || tutorialCounter > 30)
                        {
                            if(tutorialStep == 4)
                            {
                                screenStep = 8;
                                bombHeld = false;
                                tutorialStep = 0;
                                playerEntity = null;
                                helperSprite = null;
                                pressedKeys = 0;
                            } else
                            {
                                if(tutorialStep == 3)
                                {
                                    bombHeld = false;
                                }
                                tutorialStep++;
                            }
                            tutorialCounter = 0;
                        }
                        if(tutorialCounter > 0)
                        {
                            tutorialCounter++;
                        }
                        drawChoiceButtons(true, 288, 289);
                    } else
                    if(screenStep == 6)
                    {
                        lastUnlockedLevel = 0;
                        int unlockIncrements[] = {
                            0, 1, 1, 1, 1, 1, 1, 1, 1
                        };
                        int idx = 0;
                        do
                        {
                            if(idx >= 9 || (optionFlags[idx] & 0x20) == 0)
                            {
                                break;
                            }
                            lastUnlockedLevel += unlockIncrements[idx];
                            idx++;
                        } while(true);
                        msgId = -1;
                        drawMissionMap(lastUnlockedLevel);
                        if(lastUnlockedLevel >= 1)
                        {
                            drawAnimatedSprite(37, 10, animTick, 24, 20);
                            drawAnimatedSprite(37, 9, animTick, 207, 20);
                        }
                        if(blinkTimer <= 0 && screenStep == 6)
                        {
                            if(isKeyPressed(0x100000))
                            {
                                screenState = 3;
                                enterNode(3, 0);
                            } else
                            if(isKeyPressed(0x202010))
                            {
                                screenState = 4;
                                screenStep = 0;
                            } else
                            if(isKeyPressed(4100))
                            {
                                int prevSel = currentLevel;
                                // Left from 0 wraps to the highest unlocked level and right from
                                // it wraps to 0. descriptionY is set only when the selection
                                // really changes.
                                if(currentLevel == 0)
                                {
                                    currentLevel = lastUnlockedLevel;
                                } else
                                {
                                    currentLevel--;
                                }
                                if(currentLevel != prevSel)
                                {
                                    descriptionY = 286;
                                }
                            } else
                            if(isKeyPressed(16392))
                            {
                                int prevSel = currentLevel;
                                if(currentLevel == lastUnlockedLevel)
                                {
                                    currentLevel = 0;
                                } else
                                {
                                    currentLevel++;
                                }
                                if(currentLevel != prevSel)
                                {
                                    descriptionY = 286;
                                }
                            }
                        }
                        drawChoiceButtons(true, 288, 289);
                    }
                    break;

                case 17: // '\021'
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0xffffff);
                    mainGraphics.fillRect(0, 0, 240, 320);
                    // The loading screen moves one step per frame. Step -2 reads the record, opens
                    // the string file for the saved language (currentLanguage; 0 or below means
                    // English), loads the strings and opens /cm. Each later step reads one tagged
                    // chunk from /cm until the -1 tag switches to the splash state.
                    if(screenStep == -2)
                    {
                        try
                        {
                            saveOrLoadRecord(false);
                            if(currentLanguage <= 0)
                            {
                                Messages.getInstance().setLocale("en-US");
                                openFile("/EN");
                            }
                            // The currentLanguage-to-file mapping must match the order of the language
                            // picker in state 21, which stores languageIndex into currentLanguage.
                            if(currentLanguage == 1)
                            {
                                Messages.getInstance().setLocale("fr-FR");
                                openFile("/FR");
                            }
                            if(currentLanguage == 2)
                            {
                                Messages.getInstance().setLocale("it-IT");
                                openFile("/IT");
                            }
                            if(currentLanguage == 3)
                            {
                                Messages.getInstance().setLocale("de-DE");
                                openFile("/DE");
                            }
                            if(currentLanguage == 4)
                            {
                                Messages.getInstance().setLocale("es-ES");
                                openFile("/SP");
                            }
                            readStringTable(resourceStream);
                            closeFile();
                            openFile("/cm");
                        }
                        catch(Exception ex)
                        {
                            System.out.println("Load file 'cm' fail !");
                        }
                    } else
                    if(screenStep != -1 && resourceStream != null)
                    {
                        byte tag;
                        if((tag = resourceStream.readByte()) == 1)
                        {
                            resourceStream.readInt();
                            backgroundImage = new Sprite();
                            backgroundImage.load(resourceStream);
                            backgroundImage.prepare(0, 0, -1, -1, true);
                        } else
                        if(tag == -1)
                        {
                            try
                            {
                                loadNodeTable(resourceStream);
                                setNodeField(15, 6, soundEnabled ? 0 : 1);
                                closeFile();
                                splashText = getString(1003);
                                splashCaption = getString(1002);
                            }
                            catch(Exception ex)
                            {
                                System.out.println("menu resource or logo error!");
                            }
                            mainGraphics.setColor(0);
                            mainGraphics.fillRect(0, 0, 240, 320);
                            screenState = 1;
                            if(menus[37] == null)
                            {
                                menus[37] = new Sprite(37);
                                Sprite.register(menus[37]);
                                menus[37].queueImages(2);
                            }
                            Sprite.finishLoading(2, 300);
                        } else
                        {
                            if(resourceStream.readInt() > 0)
                            {
                                menus[tag] = new Sprite();
                                menus[tag].load(resourceStream);
                                // Bit mask of sprite ids that get registered after loading
                                if((0x508422200c442e0L & 1L << tag) != 0L)
                                {
                                    Sprite.register(menus[tag]);
                                }
                                if(tag == 28)
                                {
                                    menus[tag].prepare(0, 0, -1, -1, true);
                                } else
                                {
                                    menus[tag].queueImages(2);
                                }
                            }
                        }
                    }
                    screenStep++;
                    collectGarbage();
                    break;

                case 19: // '\023'
                    updateEnding();
                    break;

                case 21: // '\025'
                    int highlight = 4;
                    fillScreenRect(0, -1, 0, 0, 240, 320);
                    switch(languageIndex)
                    {
                        case 0: // '\0'
                            highlight = 3;
                            break;

                        case 1: // '\001'
                            highlight = 3;
                            break;

                        case 2: // '\002'
                            highlight = 3;
                            break;

                        case 3: // '\003'
                            highlight = 3;
                            break;

                        case 4: // '\004'
                            highlight = 3;
                            break;
                    }
                    drawString(getString(1050), -1, 65, 240, 1, false, 4);
                    drawString(getString(1051), -1, 100, 240, 1, false, 4);
                    drawString(getString(1052), -1, 135, 240, 1, false, 4);
                    drawString(getString(1053), -1, 170, 240, 1, false, 4);
                    drawString(getString(1054), -1, 205, 240, 1, false, 4);
                    switch(languageIndex)
                    {
                        case 0: // '\0'
                            drawString(getString(1050), -1, 65, 240, 1, false, highlight);
                            break;

                        case 1: // '\001'
                            drawString(getString(1051), -1, 100, 240, 1, false, highlight);
                            break;

                        case 2: // '\002'
                            drawString(getString(1052), -1, 135, 240, 1, false, highlight);
                            break;

                        case 3: // '\003'
                            drawString(getString(1053), -1, 170, 240, 1, false, highlight);
                            break;

                        case 4: // '\004'
                            drawString(getString(1054), -1, 205, 240, 1, false, highlight);
                            break;
                    }
                    if(isKeyPressed(1025) && --languageIndex < 0)
                    {
                        languageIndex = 4;
                    }
                    if(isKeyPressed(0x10002) && ++languageIndex > 4)
                    {
                        languageIndex = 0;
                    }
                    drawChoiceButtons(true, 255, 289);
                    if(isKeyPressed(0x202010))
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        currentLanguage = languageIndex;
                        storeSaveValue(languageSlot);
                        stringTable = null;
                        switch(languageIndex)
                        {
                            case 0: // '\0'
                                Messages.getInstance().setLocale("en-US");
                                openFile("/EN");
                                break;

                            case 1: // '\001'
                                Messages.getInstance().setLocale("fr-FR");
                                openFile("/FR");
                                break;

                            case 2: // '\002'
                                Messages.getInstance().setLocale("it-IT");
                                openFile("/IT");
                                break;

                            case 3: // '\003'
                                Messages.getInstance().setLocale("de-DE");
                                openFile("/DE");
                                break;

                            case 4: // '\004'
                                Messages.getInstance().setLocale("es-ES");
                                openFile("/SP");
                                break;
                        }
                        readStringTable(resourceStream);
                        closeFile();
                        screenState = 2;
                        screenStep = 1;
                        drawLoadingBar(1, 4);
                        collectGarbage();
                    }
                    break;

                case 9999:
                    loadResources();
                    drawMenuBackground(0);
                    if(continueAvailable)
                    {
                        drawString(getString(1257), 0, 140, 240, 1, false, 1);
                        drawString(getString(1258), 0, 155, 240, 1, false, 1);
                        drawString(getString(1259), 0, 170, 240, 1, false, 1);
                        if(GloftHAWX.zeemoteEnabled)
                        {
                            drawString(getString(1264), 0, 185, 240, 1, false, 1);
                        } else
                        {
                            drawString(getString(1260), 0, 185, 240, 1, false, 1);
                        }
                    } else
                    {
                        drawString(getString(1254), 0, 140, 240, 1, false, 1);
                        if(GloftHAWX.zeemoteEnabled)
                        {
                            drawString(getString(1263), 0, 155, 240, 1, false, 1);
                        } else
                        {
                            drawString(getString(1255), 0, 155, 240, 1, false, 1);
                        }
                        drawString(getString(1256), 0, 170, 240, 1, false, 1);
                    }
                    if(isKeyPressed(0x202010))
                    {
                        appUrl = fullVersionUrlKey;
                        running = false;
                    }
                    if(isKeyPressed(0x100000))
                    {
                        if(continueAvailable)
                        {
                            screenState = 3;
                        } else
                        {
                            running = false;
                        }
                        continueAvailable = false;
                    }
                    drawChoiceButtons(true, 288, 289);
                    break;
            }
            flushKeyBuffer();
            if(msgId != -1)
            {
                setClipRect(mainGraphics, 0, 0, 240, 320);
                if((msgId >> 16) == 11)
                {
                    drawString(msgId >= 0x10000 ? getString((msgId >> 16) + 221) : getString(msgId), 0, 90, 240, 1, false, 2);
                } else
                {
                    drawString(msgId >= 0x10000 ? getString((msgId >> 16) + 221) : getString(msgId), 0, 70, 240, 1, false, 2);
                }
            }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static void drawFadeScreen() {
        setClipRect(mainGraphics, 0, 0, 240, 320);
        fillTranslucentRect(mainGraphics, 0, 0, 240, 320, 0, 50);
    }

    private static void playLevelMusic() {
        int type = -1;
        if (GameCanvas.levelName.indexOf("D_") != -1 || GameCanvas.levelName.indexOf("A_") != -1) {
            type = 2;
        } else if (GameCanvas.levelName.indexOf("J_") != -1 || GameCanvas.levelName.indexOf("M_") != -1) {
            type = 4;
        } else if (GameCanvas.levelName.indexOf("CT_") != -1) {
            type = 3;
        } else if (GameCanvas.levelName.indexOf("C_") != -1) {
            type = 1;
        }
        if (playingTrack != type) {
            playMusic(type);
        }
    }

    /**
     * This is a staged loader that does one step per call. screenStep selects the step and
     * then advances by one until it reaches 100. Steps 2 to 5 read "/lv<n>" in file order (map,
     * entity bytes, two names), so they must not be reordered.
     */
    private static void updateLoadState() {
        try {
            if (screenStep == 0) {
                resetGame();
            } else if (screenStep == 1) {
                GameCanvas.backBuffer2 = Image.createImage(256, 336);
                GameCanvas.backGraphics = GameCanvas.backBuffer2.getGraphics();
                if (GameCanvas.backgroundSprite != null) {
                    GameCanvas.backgroundSprite.paintFrame(backGraphics, 3, 0, 0, 0, 0, 0, 0);
                    GameCanvas.backgroundSprite = null;
                }
            } else if (screenStep == 2) {
                openFile(new StringBuffer().append("/lv").append(currentLevel).toString());
            } else if (screenStep == 3) {
                // The file header has a leading int and two unsigned shorts that are not used,
                // then the width and height in 16-pixel tiles. mapWidthFixed is the pixel width in 8.8
                // fixed point, so a 30-tile map gives 480 px and 122880. Each tile takes 3 bytes.
                resourceStream.readInt();
                DataInputStream stream = resourceStream;
                try {
                    stream.readUnsignedShort();
                    stream.readUnsignedShort();
                    mapWidth = stream.readUnsignedShort();
                    mapHeight = stream.readUnsignedShort();
                    mapPixelWidth = mapWidth << 4;
                    mapPixelHeight = mapHeight << 4;
                    mapWidthFixed = mapPixelWidth << 8;
                    mapTiles = new byte[mapWidth * mapHeight * 3];
                    stream.readFully(mapTiles);
                } catch (Exception e) {
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0);
                    mainGraphics.fillRect(0, 0, 1, 1);
                }
                frameIndex = 0;
            } else if (screenStep == 4) {
                resourceStream.readInt();
                GameCanvas.levelBytes = new byte[resourceStream.readUnsignedShort()];
                resourceStream.readFully(levelBytes);
                buildEntityTable();
            } else if (screenStep == 5) {
                GameCanvas.levelName = null;
                GameCanvas.levelNameAlt = null;
                GameCanvas.levelName = resourceStream.readUTF();
                GameCanvas.levelNameAlt = resourceStream.readUTF();
                closeFile();
            } else if (screenStep == 6) {
                audio.loadSounds(0);
            } else if (screenStep == 7) {
                try {
                    frontTiles = new Sprite();
                    openFile(levelName);
                    frontTiles.load(resourceStream);
                    closeFile();
                } catch (Exception e) {
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0);
                    mainGraphics.fillRect(0, 0, 1, 1);
                }
            } else if (screenStep == 8) {
                try {
                    backTiles = new Sprite();
                    openFile(levelNameAlt);
                    backTiles.load(resourceStream);
                    closeFile();
                } catch (Exception e) {
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0);
                    mainGraphics.fillRect(0, 0, 1, 1);
                }
            } else if (screenStep == 9) {
                int frontPalette = 0;
                int backPalette = 0;
                // Slot five uses palette 1 for both tile sets. All other slots use palette 0.
                if (isOnSlotFive()) {
                    frontPalette = 1;
                    backPalette = 1;
                }
                frontTiles.prepare(frontPalette, 0, -1, -1, true);
                frontTiles.setCurrentPalette(frontPalette);
                backTiles.prepare(backPalette, 0, -1, -1, true);
                backTiles.setCurrentPalette(backPalette);
            } else if (screenStep == 10) {
                helpSprite = new Sprite();
                openFile("/H.bs");
                helpSprite.load(resourceStream);
                closeFile();
            } else if (screenStep == 11) {
                openFile("/spr");
                flagBits |= 0x1000000400c000L;
            } else if (screenStep >= 12 && screenStep < 80) {
                if (resourceStream != null) {
                    byte spriteId;
                    if ((spriteId = resourceStream.readByte()) >= 0) {
                        int size;
                        if ((size = resourceStream.readInt()) > 0) {
                            if ((flagBits & 1L << spriteId) != 0L && spriteId < menus.length) {
                                if (menus[spriteId] == null) {
                                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(spriteId).toString());
                                    menus[spriteId] = new Sprite(resourceStream);
                                    // These constant masks pick which ids get register, which
                                    // get cache mode 3, and which skip cache building.
                                    if ((0x508422200c442e0L & 1L << spriteId) != 0L) {
                                        Sprite.register(menus[spriteId]);
                                    }
                                    if ((0x4000200008408e0L & 1L << spriteId) != 0L) {
                                        menus[spriteId].queueImages(3);
                                    } else if ((0x10000000400000L & 1L << spriteId) == 0L) {
                                        if (spriteId == 55) {
                                            menus[spriteId].setPaletteAlpha(0, 128);
                                        }
                                        int palette;
                                        if (spriteId == 51) {
                                            menus[spriteId].prepare(1, 0, -1, -1, true);
                                        } else if (spriteId == 56) {
                                            if (isOnSlotFive()) {
                                                menus[spriteId].prepare(5, 0, -1, -1, false);
                                                menus[spriteId].prepare(6, 0, -1, -1, true);
                                            } else {
                                                menus[spriteId].prepare(0, 0, -1, -1, false);
                                                menus[spriteId].prepare(1, 0, -1, -1, false);
                                                menus[spriteId].prepare(2, 0, -1, -1, false);
                                                menus[spriteId].prepare(3, 0, -1, -1, false);
                                                menus[spriteId].prepare(4, 0, -1, -1, true);
                                            }
                                        } else {
                                            // Across every branch, the final prepare call
                                            // for a sprite is the only one that passes true.
                                            for (palette = 0; palette < menus[spriteId].paletteCount; palette++) {
                                                if (palette == menus[spriteId].paletteCount - 1) {
                                                    menus[spriteId].prepare(palette, 0, -1, -1, true);
                                                } else {
                                                    menus[spriteId].prepare(palette, 0, -1, -1, false);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    resourceStream.skipBytes(size);
                                }
                            } else {
                                resourceStream.skipBytes(size);
                            }
                        }
                    } else if (spriteId <= -2) {
                        System.out.println("Close stream");
                        openFile(new StringBuffer().append("/spr").append(-spriteId).toString());
                        System.out.println(new StringBuffer().append("Open stream: /spr").append(-spriteId).toString());
                    } else if (spriteId == -1) {
                        closeFile();
                    }
                }
            } else if (screenStep == 80) {
                Sprite.finishLoading(3, 300);
                flagBits = 0L;
            } else if (screenStep == 81) {
                initPool();
            } else if (screenStep >= 100 && isKeyPressed(8208)) {
                closeFile();
                startLevel(false);
                resetInputState();
                screenState = 5;
                GameCanvas.backgroundSprite = null;
                screenStep = -1;
                unloadResource(3);
            }
            if (screenStep < 100) {
                screenStep++;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void drawLoadProgress() {
        drawMenuBackground(0);
        drawMissionMap(lastUnlockedLevel);
        if (screenStep >= 100) {
            if (blinkCounter++ % 10 < 5) {
                if (GloftHAWX.zeemoteEnabled) {
                    drawString(getString(1265), 0, 299, 240, 1, false, 3);
                    return;
                }
                drawString(getString(1043), 0, 299, 240, 1, false, 3);
                return;
            }
        } else {
            menus[3].paintFrame(mainGraphics, 4, screenStep * menus[3].getAnimLength(4) / 100, 120, 303, 0, 0, 0);
        }
    }

    private static void renderWorld(boolean animate) {
        if (!capturing) {
            Graphics screen = mainGraphics;
            // flashFrames counts down and whitens the screen on even values. This only happens
            // when no shake is active.
            if (shakeFrames < 0 && flashFrames >= 0 && flashFrames-- % 2 == 0 && animate) {
                fillScreenRect(16777215, -1, 0, 0, 240, 320);
            } else {
                int prev;
                int camY = GameCanvas.cameraPosY >> 8;
                if (GameCanvas.shakeFrames >= 0 && animate) {
                    camY += GameCanvas.shakeFrames % 2 == 0 ? -3 : 3;
                    GameCanvas.shakeFrames--;
                }
                int camX = GameCanvas.cameraX >> 8;
                int baseY = camY;
                int baseX = camX;
                int tileX;
                int tileXEnd = (tileX = camX >> 4) + 15;
                int tileY;
                int tileYEnd = (tileY = baseY >> 4) + 20;
                if (bossDefeated || ((prev = bufferTileX) > tileX ? prev - tileX : tileX - prev) > 16 || ((prev = bufferTileY) > tileY ? prev - tileY : tileY - prev) > 21) {
                    bossDefeated = false;
                    if (!Entity.mapJumped) {
                        bufferTileX = tileX;
                        bufferTileY = tileY;
                        effectDuration = tileXEnd;
                        effectFrame = tileYEnd;
                        drawTileMap(tileX, tileY, tileXEnd, tileYEnd);
                    }
                }
                if (Entity.mapJumped) {
                    if (bufferTileY != tileY) {
                        tileBufferOffsetY += (bufferTileY << 4) - (tileY << 4);
                    } else {
                        tileBufferOffsetX += (bufferTileX << 4) - (tileX << 4);
                    }
                    bufferTileX = tileX;
                    bufferTileY = tileY;
                    effectDuration = tileXEnd;
                    effectFrame = tileYEnd;
                    Entity.mapJumped = false;
                }
                int from;
                int to;
                if (bufferTileX != tileX) {
                    if (bufferTileX < tileX) {
                        from = effectDuration + 1;
                        to = tileXEnd;
                    } else {
                        from = tileX;
                        to = bufferTileX - 1;
                    }
                    drawTileMap(from, tileY, to, tileYEnd);
                    bufferTileX = tileX;
                    effectDuration = tileXEnd;
                }
                if (bufferTileY != tileY) {
                    if (bufferTileY < tileY) {
                        from = effectFrame + 1;
                        to = tileYEnd;
                    } else {
                        from = tileY;
                        to = bufferTileY - 1;
                    }
                    drawTileMap(tileX, from, tileXEnd, to);
                    bufferTileY = tileY;
                    effectFrame = tileYEnd;
                }
                int srcX = (baseX + tileBufferOffsetX) % 256;
                int srcY;
                if ((srcY = (baseY + tileBufferOffsetY) % 336) < 0) {
                    srcY += 336;
                }
                if (srcX < 0) {
                    srcX += 256;
                }
                int wrapX = (baseX + 240 + tileBufferOffsetX) % 256;
                int wrapY;
                if ((wrapY = (baseY + 320 + tileBufferOffsetY) % 336) < 0) {
                    wrapY += 336;
                }
                if (wrapX < 0) {
                    wrapX += 256;
                }
                if (wrapX > srcX) {
                    if (wrapY > srcY) {
                        drawClippedImage(srcX, srcY, 240, 320, 0, 0);
                    } else {
                        drawClippedImage(srcX, srcY, 240, 320 - wrapY, 0, 0);
                        drawClippedImage(srcX, 0, 240, wrapY, 0, 320 - wrapY);
                    }
                } else if (wrapY > srcY) {
                    drawClippedImage(srcX, srcY, 240 - wrapX, 320, 0, 0);
                    drawClippedImage(0, srcY, wrapX, 320, 240 - wrapX, 0);
                } else {
                    drawClippedImage(srcX, srcY, 240 - wrapX, 320 - wrapY, 0, 0);
                    drawClippedImage(srcX, 0, 240 - wrapX, wrapY, 0, 320 - wrapY);
                    drawClippedImage(0, srcY, wrapX, 320 - wrapY, 240 - wrapX, 0);
                    drawClippedImage(0, 0, wrapX, wrapY, 240 - wrapX, 320 - wrapY);
                }
            }
            setClipRect(screen, 0, 0, 240, 320);
            int item;
            for (int group = 0; group < actorGroups.length; group++) {
                for (item = 0; item < entityGridCount[group]; item++) {
                    if (mainGraphics != snapshotGraphics || (entities[actorGroups[group][item]] != playerEntity && entities[actorGroups[group][item]].type != 9))
                        entities[actorGroups[group][item]].paint(screen, animate);
                }
            }
            if (mainGraphics == snapshotGraphics)
                return;
            setClipRect(screen = capturing ? savedGraphics : mainGraphics, 0, 0, 240, 320);

            drawAnimatedSprite(14, 0, 0L, 0, 0);
            if (GloftHAWX.zeemoteEnabled)
                currentMenu.paintFrame(mainGraphics, 4, 14, 300, 0);

            for (item = 0; item <= hitCount; item++) {
                int iconY = 9;
                if (item < 3) {
                    drawAnimatedSprite(14, 1, 0L, 11 + item * 14, iconY);
                } else {
                    drawAnimatedSprite(14, 1, 0L, 229 - (5 - item) * 14 - 1, iconY);
                }
            }
            if (lastSpawnX != hitCount) {
                cameraFrozen = true;
                flashIndex = Math.max(lastSpawnX, hitCount);
                flashLength = lastSpawnX > hitCount ? 9 : 8;
                lastSpawnX = hitCount;
                flashFrame = 0;
            }
            if (cameraFrozen) {
                int iconX = 11 + flashIndex * 14;
                if (flashIndex >= 3) {
                    iconX = 229 - (5 - flashIndex) * 14;
                }
                drawAnimatedSprite(14, 2, flashFrame, iconX, 9);
                if (flashFrame++ >= flashLength) {
                    flashFrame = 0;
                    cameraFrozen = false;
                }
            }
            if (lockProgress < 3) {
                menus[14].paintFrame(screen, 6, lockProgress * menus[14].getAnimLength(6) / 3, 40, 310, 0, 0, 0);
            } else {
                drawAnimatedSprite(14, 7, animTick, 40, 310);
            }
            if (Entity.healthGauge < 300) {
                menus[14].paintFrame(screen, 4, Entity.healthGauge * menus[14].getAnimLength(4) / 300, 130, 310, 0, 0, 0);
            } else {
                drawAnimatedSprite(14, 5, animTick, 130, 310);
            }
            if (Entity.warningActive) {
                setClipRect(mainGraphics, 0, 0, 240, 320);
                drawAnimatedSprite(25, 3, animTick, 120, 0);
                drawAnimatedSprite(25, 4, animTick, 120, 320);
            }
        } else {
            Graphics screen = mainGraphics;
            if (borderSize != bufferWidth) {
                screen.drawImage(GameCanvas.groundImage, 0, 0, 0);
            } else {
                screen.drawRGB(GameCanvas.snapshotPixels, 0, 240, 0, bufferWidth, 240, bufferHeight, true);
            }
            playerEntity.paint(mainGraphics, true);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, borderSize);
            screen.fillRect(0, 320 - borderSize, 240, borderSize);
        }
        if (aiDifficulty > 0) {
            int barHeight = aiDifficulty << 2;
            int shake = 0;
            if (GameCanvas.shakeFrames >= 0 && animate) {
                shake = GameCanvas.shakeFrames % 2 == 0 ? 2 : -2;
            }
            fillScreenRect(0, -1, 0, 0, 240, barHeight - shake + 5);
            fillScreenRect(0, -1, 0, 320 - barHeight - shake, 240, 320);
            if (aiDifficulty == 5 && !playerEntity.finished && animate) {
                drawChoiceButtons(true, 100, 255);
            }
        }
    }

    private static void drawAnimatedSprite(int spriteId, int frame, long tick, int x, int y) {
        if (menus[spriteId] != null) {
            menus[spriteId].paintFrame(mainGraphics, frame, (int) (tick % menus[spriteId].getAnimLength(frame)), x, y, 0, 0, 0);
        }
    }

    private static void drawPlaneSelect() {
        int spacing = 160 / (planeTypes.length - 1);
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawAnimatedSprite(37, 8, animTick, 0, 0);
        drawString(getString(1057), 0, 20, 240, 1, false, 2);

        for (int index = 0; index < planeTypes.length; index++) {
            if (hintShown && index == planeTypes.length - 1) {
                drawAnimatedSprite(37, 22, animTick, 40 + index * spacing, 230);
            } else {
                drawAnimatedSprite(planeTypes[index], 7, animTick, 40 + index * spacing, 230);
            }
            if (index == selectedPlane) {
                drawAnimatedSprite(37, 16, animTick, 40 + index * spacing, 230);
            }
        }
        setClipRect(mainGraphics, 80, 56, 80, 157);

        for (int index = 0; index < planeTypes.length; index++) {
            if (index == selectedPlane) {
                if (planePreviews[index].posY != 40960) {
                    planePreviews[index].posY -= 7680;
                }
            } else if (planePreviews[index].posY != 79360) {
                planePreviews[index].posY -= 7680;
            }
            if (planePreviews[index].posY < 0) {
                planePreviews[index].posY = 79360;
            }
            planePreviews[index].paint(mainGraphics, true);
        }
        if (planePreviews[selectedPlane].posY == 40960) {
            drawAnimatedSprite(9, menuPointerIds[selectedPlane], animTick, planePreviews[selectedPlane].posX >> 8, planePreviews[selectedPlane].posY >> 8);
        }
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawAnimatedSprite(37, selectedPlane + 17, animTick, 5, 185);
        drawString(getString(1058), 180, 151, 240, 4, false, 1);
        drawString(getString(1059), 180, 185, 240, 4, false, 1);
        int rowY = 180;
        for (int star = 1; star <= 4; star++) {
            int frameLeft = 294;
            if (menuStars[selectedPlane << 1] < star) {
                frameLeft = 293;
            }
            menus[20].paintFrame(mainGraphics, frameLeft, rowY, 168, 0);
            int frameRight = 294;
            if (menuStars[(selectedPlane << 1) + 1] < star) {
                frameRight = 293;
            }
            menus[20].paintFrame(mainGraphics, frameRight, rowY, 200, 0);
            rowY += 14;
        }
        int textEnd = drawString(getString(1154 + selectedPlane), planeNameX, 286, 65535, 4, false, 1);
        planeNameX -= 2;
        if (textEnd < 0) {
            planeNameX = 240;
        }
        setClipRect(mainGraphics, 0, 0, 240, 320);
    }

    private static void drawMissionMap(int selected) {
        // levelMarkerXY holds an x,y pair per level. The cursor eases toward the current level's pair
        // and counts as at target only when both match.
        mapCursorX += clampScrollStep(levelMarkerXY[currentLevel << 1] - mapCursorX);
        mapCursorY += clampScrollStep(levelMarkerXY[(currentLevel << 1) + 1] - mapCursorY);
        int atTarget = mapCursorX == levelMarkerXY[currentLevel << 1] && mapCursorY == levelMarkerXY[(currentLevel << 1) + 1] ? 1 : 0;
        drawAnimatedSprite(3, 0, animTick, 120, 0);

        for (int slot = 0; slot < 9; slot++) {
            int baseFrame = 6;
            int optionIndex = levelOrder[slot];
            int bitIndex = levelCounts[slot];
            if ((optionFlags[optionIndex] & 1 << bitIndex) != 0) {
                baseFrame = 7;
            }
            if ((optionFlags[optionIndex] & '\u0020') == 0) {
                baseFrame = 7;
            }
            if (blinkTimer > 0 && blinkTimer <= 8 && blinkTimer % 4 < 2 && (currentLevel == 1 || currentLevel == 3 || currentLevel == 6 || currentLevel == 8)) {
                baseFrame = 7;
            }
            drawAnimatedSprite(3, baseFrame, animTick, levelMarkerXY[slot << 1], levelMarkerXY[(slot << 1) + 1]);
        }

        if (animTick % 6L < 3L && !allSlotsVisited()) {
            drawAnimatedSprite(3, 5, animTick, levelMarkerXY[selected << 1], levelMarkerXY[(selected << 1) + 1]);
        }
        mainGraphics.setClip(19, 73, 201, 140);
        drawAnimatedSprite(3, atTarget != 0 ? 3 : 2, animTick / 2L, mapCursorX, mapCursorY);
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        mainGraphics.setColor(16763904);
        drawLine(mapCursorX, 73, mapCursorX, 213);
        drawLine(19, mapCursorY, 220, mapCursorY);
        mainGraphics.setClip(0, 0, 240, 320);
        String title = getString(1073 + currentLevel * 3);
        menus[20].measureText(title);

        if (Sprite.textWidth < 162) {
            drawString(title, 0, 20, 240, 1, false, 2);
        } else {
            mainGraphics.setClip(38, 16, 162, 20);
            int scroll;
            if ((scroll = Sprite.textWidth - 162) < 10) {
                scroll = 10;
            }
            if ((textOffset += textDirection) >= scroll) {
                textDirection = -1;
            } else if (textOffset <= -scroll) {
                textDirection = 1;
            }
            drawString(title, textOffset, 20, 240, 1, false, 2);
            mainGraphics.setClip(0, 0, 240, 320);
        }
        drawString(getString(1073 + currentLevel * 3 + 1), 0, 40, 240, 1, false, 1);
        drawString(getString(1184 + (currentLevel << 1)), 21, 40 + fontHeight + 4, 240, 4, false, 1);
        drawString(getString(1185 + (currentLevel << 1)), 0, 40 + fontHeight + 4, 218, 8, false, 1);
        drawAnimatedSprite(3, 1, animTick, 120, 260);
        descriptionY--;
        mainGraphics.setClip(0, 234, 240, 52);
        if (drawString(getString(1073 + currentLevel * 3 + 2), 5, descriptionY, 230, 1, false, 1) >> 16 < 234) {
            descriptionY = 286;
        }
        mainGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Runs one step of the tutorial, chosen by tutorialStep (0 to 4). Each step picks its caption
     * string id, and a second id set is used when GloftHAWX.zeemoteEnabled is on.
     */
    private static void updateTutorial()
    {
        int captionId = 1174;
        if(GloftHAWX.zeemoteEnabled)
        {
            captionId = 1180;
        }

        boolean followPlayer = false;
        switch(tutorialStep)
        {
        case 0:
            playerEntity = new Entity();
            playerEntity.type = planeTypes[selectedPlane];
            playerEntity.setAnimation(0);
            playerEntity.posX = 0x7900;
            playerEntity.posY = 0xa000;
            helperSprite = new Entity();
            helperSprite.type = 50;
            helperSprite.posX = -61440;
            helperSprite.posY = -81920;
            tutorialStep = 1;
            tutorialCounter = 0;
            break;

        case 1:
            captionId = 1174;
            if(GloftHAWX.zeemoteEnabled)
            {
                captionId = 1180;
            }
            helperSprite.type = 50;
            // In steps 1 to 4, tutorialCounter counts how many times the step's action was performed.
            playerEntity.setAnimation(playerEntity.computeAnimation(true));
            if(isKeyPressed(87055))
            {
                tutorialCounter++;
            }
            break;

        case 2:
            captionId = 1175;
            if(GloftHAWX.zeemoteEnabled)
            {
                captionId = 1181;
            }
            playerEntity.setAnimation(playerEntity.computeAnimation(true));
            if(helperSprite.type != 9)
            {
                helperSprite.type = 9;
                helperSprite.setAnimation(menuPointerIds[selectedPlane]);
                helperSprite.animActive = true;
                playerEntity.cooldown = 0;
                fireHeld = false;
            }
            if(isKeyPressed(8208) && helperSprite.animActive)
            {
                helperSprite.state = -1;
                helperSprite.setAnimation(menuPointerIds[selectedPlane]);
                tutorialCounter++;
                fireHeld = true;
            }
            if(fireHeld)
            {
                captionId = 1178;
            }
            if(tutorialCounter > 0 && !helperSprite.animActive)
            {
                tutorialCounter = 29;
            }
            followPlayer = true;
            if(helperSprite.animActive)
            {
                followPlayer = false;
                helperSprite.posX = -61440;
                helperSprite.posY = -81920;
            }
            break;

        case 3:
            captionId = 1176;
            if(GloftHAWX.zeemoteEnabled)
            {
                captionId = 1182;
            }
            if(helperSprite.type != 28)
            {
                helperSprite.type = 28;
                helperSprite.setAnimation(29);
                helperSprite.animActive = true;
            }
            if(isKeyPressed(256) && helperSprite.animActive)
            {
                helperSprite.state = -1;
                helperSprite.setAnimation(62);
                helperSprite.posX = 0x7900;
                helperSprite.posY = 0xa000;
                tutorialCounter++;
                bombHeld = false;
            }
            if(helperSprite.animActive)
            {
                helperSprite.posX = -61440;
                helperSprite.posY = -81920;
            }
            playerEntity.setAnimation(playerEntity.computeAnimation(true));
            break;

        case 4:
            captionId = 1177;
            if(GloftHAWX.zeemoteEnabled)
            {
                captionId = 1183;
            }
            if(helperSprite.type != 9)
            {
                helperSprite.type = 9;
                helperSprite.setAnimation(0);
                helperSprite.animActive = true;
            }
            if(isKeyPressed(262144) && !bombHeld)
            {
                helperSprite.setAnimation(73);
                bombHeld = true;
            }
            if(bombHeld)
            {
                captionId = 1179;
            }
            followPlayer = true;
            if(helperSprite.animActive)
            {
                followPlayer = false;
                helperSprite.posX = -61440;
                helperSprite.posY = -81920;
                if(bombHeld)
                {
                    tutorialCounter++;
                    screenStep = 8;
                }
            }
            playerEntity.setAnimation(playerEntity.computeAnimation(true));
            break;
        }
        // keep the player inside the tutorial area (8.8 fixed point)
        if(playerEntity.posX + playerEntity.collisionBox[2] + 0x1600 > 51200)
        {
            playerEntity.posX = 51200 - playerEntity.collisionBox[2] - 0x1600;
        } else
        if(playerEntity.posX + playerEntity.collisionBox[0] - 0x1600 < 10240)
        {
            playerEntity.posX = 10240 - playerEntity.collisionBox[0] + 0x1600;
        }
        if(playerEntity.posY + playerEntity.collisionBox[3] + 0x1900 + 1536 > 68608)
        {
            playerEntity.posY = 68608 - playerEntity.collisionBox[3] - 0x1900 - 1536;
        } else
        if(playerEntity.posY + playerEntity.collisionBox[1] - 1536 < 20480)
        {
            playerEntity.posY = 20480 - playerEntity.collisionBox[1] + 1536;
        }
        setClipRect(mainGraphics, 40, 80, 160, 188);
        playerEntity.paint(mainGraphics, true);
        if(followPlayer)
        {
            helperSprite.posX = playerEntity.posX;
            helperSprite.posY = playerEntity.posY;
        }
        helperSprite.paint(mainGraphics, true);
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawString(getString(captionId), 0, 280, 240, 1, false, 0);
    }

    /**
     * Scrolls the credits. screenStep is the scroll offset in pixels, and creditsScrollSpeed
     * is the step per frame.
     */
    private static void drawCredits()
    {
        setClipRect(mainGraphics, 0, 90, 240, 190);
        if(Entity.isKeyHeld(0x10002))
        {
            if(++creditsScrollSpeed >= 8)
            {
                creditsScrollSpeed = 8;
            }
        } else
        if(Entity.isKeyHeld(1025))
        {
            creditsScrollSpeed--;
            if(screenStep < 160)
            {
                if(creditsScrollSpeed <= 0)
                {
                    creditsScrollSpeed = 0;
                }
            } else
            if(creditsScrollSpeed <= -2)
            {
                creditsScrollSpeed = -2;
            }
        } else
        if(creditsScrollSpeed == 0)
        {
            creditsScrollSpeed = 1;
        }
        if(creditsText == null)
        {
            creditsText = getString(1148);
            creditsText += "^";
            creditsText += getString(1147) + GloftHAWX.appVersion;
            creditsText += "^";
            for(int i = 1; i < 2; i++)
            {
                creditsText += getString(1149);
                creditsText += "^";
            }

            creditsHeight = menus[20].getTextHeight(creditsText, 240);
        }
        if(screenStep < (320 + creditsHeight) - 90)
        {
            if(creditsScrollSpeed < 0 && screenStep < 160)
            {
                creditsScrollSpeed = 0;
            }
            screenStep += creditsScrollSpeed;
        } else
        {
            screenStep = 0;
        }
        drawString(creditsText, 0, 320 - screenStep, 240, 1, false, 1);
        setClipRect(mainGraphics, 0, 0, 240, 320);
    }

    /**
     * Draws one page of a paged text box. textBoxPage is the page index and is added to
     * textBoxFirstId to get the string id.
     */
    private static void drawTextPage()
    {
        // Any of these pressedKeys bits forces the page timer to expire on this frame.
        if((pressedKeys & 0x202010) != 0)
        {
            textBoxTimer = 50;
        }
        if(textBoxTimer >= 50)
        {
            textBoxTimer = 0;
            if(soundReady)
            {
                if(textBoxPage == textBoxPages - 1)
                {
                    exitRequested2 = true;
                    exitRequested = false;
                    textBoxStart = textBoxEnd = 0;
                    soundReady = false;
                    return;
                }
                getString(textBoxFirstId + textBoxPage).substring(textBoxStart, textBoxEnd);
                soundReady = false;
                textBoxPage++;
                textBoxStart = textBoxEnd = 0;
            } else
            {
                // Without soundReady, expiry copies textBoxEnd into textBoxStart and stays on the
                // page.
                textBoxStart = textBoxEnd;
            }
        }
        int boxY = 140;
        if(textBoxPages == 1)
        {
            boxY = 40;
        }
        int boxHeight = 71;
        int lineColor = 0xffffff;
        int boxColor = 0xc6ff;
        setClipRect(mainGraphics, 0, 0, 240, 320);
        fillTranslucentRect(mainGraphics, 0, boxY, 240, boxHeight, boxColor, 70);
        mainGraphics.setColor(lineColor);
        drawLine(0, boxY - 1, 240, boxY - 1);
        drawLine(0, boxY + boxHeight, 240, boxY + boxHeight);
        helpSprite.paintFrame(mainGraphics, 0, 0, slideInWidth, boxY + 5, 0, 0, 0);
        // slideInWidth drops by 50 per frame down to 7. The text is
        // drawn only once it has reached 7.
        if(slideInWidth == 7)
        {
            int textHeight = menus[20].getTextHeight(getString(textBoxFirstId + textBoxPage).substring(textBoxStart), 172);
            // The text height is capped at the 71 px box so that it centres vertically. For
            // example, textHeight = 31 puts the text at boxY + 3 + 20.
            if(textHeight > 71)
            {
                textHeight = 71;
            }
            drawString(getString(textBoxFirstId + textBoxPage), 65, boxY + 3 + (71 - textHeight) / 2, 172, 4, true, 3);
        }
        if(slideInWidth > 7)
        {
            slideInWidth -= 50;
            if(slideInWidth < 7)
            {
                slideInWidth = 7;
            }
            textBoxTimer--;
        }
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawString(getString(1013), -1, 305, 240, 8, false, 1);
        drawSoftKeys(-1, 1013);
        drawString(getString(1224), 0, 305, 240, 4, false, 1);
        drawSoftKeys(1224, -1);
    }

    /**
     * Fills done/total of the 240 px bar, so total must be non-zero. For example, done = 3 and
     * total = 4 gives 180 px. The product done*240 is plain int arithmetic.
     */
    private static void drawLoadingBar(int done, int total)
    {
        drawString(getString(1056), 0, 260, 240, 1, false, 1);
        fillScreenRect(0xffffff, -1, 0, 277, 240, 1);
        fillScreenRect(0xffdf, -1, 0, 277, (done * 240) / total, 1);
    }

    private static void resetGame()
    {
        levelBytes = null;
        recordOffsets = null;
        actorFlags = null;
        blockBounds = null;
        freeSlots = null;
        entities = null;
        actorStatus = null;
        groupPositions = null;
        groupCells = null;
        frameIndex = bulletCount = wingmanSlot1 = wingmanSlot2 = menuSelection = explosionCount2 = fadeLevel2 = debrisCount2 = particleCount = firstActor = endActor = actorCount = activeCount = enemyCount = 0;
        targetIndex = secondaryTargetIndex = -1;
        levelTimer = levelFrames = 0;
        // unloadIndex is reused here as the loop index and set back to 0 afterwards. Menus 28, 9,
        // 20, 37 and 3 stay loaded and everything else is unloaded.
        for(unloadIndex = 0; unloadIndex < menus.length; unloadIndex++)
        {
            if(unloadIndex != 28 && unloadIndex != 9 && unloadIndex != 20 && unloadIndex != 37 && unloadIndex != 3)
            {
                unloadResource(unloadIndex);
            }
        }

        unloadIndex = 0;
        Sprite.clearCache(3);
        backBuffer2 = null;
        backGraphics = null;
        decompressedData = null;
        frontTiles = backTiles = null;
        Entity.lastBullet = null;
        Entity.sharedData = null;
        actorGroups = null;
        playerEntity = cameraTarget = activeSprite = cameraFocus = null;
        animTick = 0L;
        autoFire = gameOver2 = false;
        if(Entity.frameCache != null)
        {
            for(int i = 0; i < Entity.frameCache.length; i++)
            {
                Entity.frameCache[i] = null;
            }

        }
        if(Entity.shadowCache != null)
        {
            for(int j = 0; j < Entity.shadowCache.length; j++)
            {
                Entity.shadowCache[j] = null;
            }

        }
        if(Entity.effectCache != null)
        {
            for(int k = 0; k < Entity.effectCache.length; k++)
            {
                Entity.effectCache[k] = null;
            }

        }
        helpSprite = null;
        audio.stopCurrent();
        Entity.objectCount = 0;
        System.gc();
        sleep(1);
    }

    private static void unloadResource(int spriteId)
    {
        if(menus[spriteId] != null)
        {
            menus[spriteId].unload();
        }
        menus[spriteId] = null;
    }

    static void loadResources()
    {
        if(backgroundSprite == null)
        {
            try
            {
                backgroundSprite = new Sprite();
                openFile("/S.bs");
                backgroundSprite.load(resourceStream);
                backgroundSprite.prepare(0, 0, -1, -1, false);
                backgroundSprite.prepare(1, 0, -1, -1, false);
                backgroundSprite.prepare(2, 0, -1, -1, true);
                closeFile();
            }
            catch(Exception _ex)
            {
                mainGraphics.setClip(0, 0, 240, 320);
                mainGraphics.setColor(0);
                mainGraphics.fillRect(0, 0, 1, 1);
            }
        }
        if(menus[3] == null)
        {
            menus[3] = new Sprite(3);
            Sprite.register(menus[3]);
            menus[3].prepare(0, 0, -1, -1, false);
            menus[3].prepare(1, 0, -1, -1, true);
        }
        audio.loadSounds(-2);
    }

    public static void releaseStageAssets()
    {
        if(currentLevel == 1)
        {
            unloadResource(13 + 8);
            unloadResource(25 - 14);
            unloadResource(26 - 13);
            unloadResource(28 - 13);
            unloadResource(29);
            unloadResource(7 + 9);
        } else
        if(currentLevel == 3)
        {
            unloadResource(29 - 8);
            unloadResource(29 - 21);
            unloadResource(41 - 9);
            unloadResource(14 + 21);
            unloadResource(33 - 7);
            unloadResource(47 - 7);
            unloadResource(19 - 7);
            unloadResource(46 - 3);
        } else
        if(currentLevel == 6)
        {
            unloadResource(25 - 14);
            unloadResource(33 - 7);
            unloadResource(41 - 9);
            unloadResource(29 - 8);
            unloadResource(26 - 13);
            unloadResource(28 - 13);
            unloadResource(48 - 3);
            unloadResource(46 - 3);
            unloadResource(17);
        } else
        if(currentLevel == 8)
        {
            unloadResource(18);
            unloadResource(29 - 21);
            unloadResource(29 - 8);
            unloadResource(26 - 13);
            unloadResource(28 - 13);
            unloadResource(46 - 3);
            unloadResource(41 - 9);
            unloadResource(52 - 3);
        }
        System.gc();
        sleep(1);
    }

    public static void collectGarbage()
    {
        System.gc();
        sleep(1);
    }

    private static void startLevel(boolean flag)
    {
        canAnimate = false;
        textBoxStart = 0;
        textBoxEnd = 0;
        soundReady = false;
        cameraTarget = null;
        Entity.lockTimer = Entity.lockCount = Entity.lockTarget = 0;
        Entity.missileReady = Entity.specialReady = false;
        Entity.lockedTarget1 = Entity.lockedTarget2 = Entity.trackedTarget1 = Entity.trackedTarget2 = -1;
        Entity.specialActive = false;
        Entity.specialTimer = 0;
        Entity.specialTarget = -1;
        Entity.erActive = gameOver2 = false;
        cameraXUnits = Entity.score;
        bgOffsetY = hitCount;
        explosionCount = depth;
        actorGroups = null;
        System.gc();
        sleep(1);
        actorGroups = new int[7][];
        for(int k = 0; k < 7; k++)
        {
            if(k == 6)
            {
                actorGroups[k] = new int[300];
            } else
            {
                actorGroups[k] = new int[100];
            }

        }
        int j = Entity.checkpoint;
        cameraFocus.posX = groupPositions[j << 1];
        cameraFocus.posY = groupPositions[(j << 1) + 1];
        cameraX = cameraFocus.posX - 0x7900;
        cameraPosY = cameraFocus.posY - 0xa000;
        Entity.cameraSpeed = groupCells[(j * 9 + 8) - 1] / 8;
        Entity.startAltitude = groupCells[(j * 9 + 7) - 1] / 8;
        Entity.savedCheckpoint = Entity.checkpoint;
        Entity.savedAltitude = Entity.startAltitude;
        Entity.savedSpeed = Entity.cameraSpeed;
        playerEntity.refresh(false);
        playerEntity.isProjectile = false;
        playerEntity.isPlayer = true;
        playerEntity.type = planeTypes[selectedPlane];
        playerEntity.resetState();
        Entity.savedScore = Entity.score;
        // The two wingmen get the two looks that the player's selectedPlane does not use. For
        // example, 1 gives 2 and 0.
        entities[wingmanSlot1].setAnimation((selectedPlane + 1) % 3);
        entities[wingmanSlot2].setAnimation((selectedPlane + 2) % 3);
        targetTotal = 0;
        difficultyChoice = 0;
        spawnTimer = 0;
        spawnPending = false;
        bulletCount = entities.length;
        bossDefeated = true;
        lastSpawnX = hitCount;
        cameraFrozen = false;
        tileBufferOffsetY = 0;
        tileBufferOffsetX = 0;
        Entity.bossActive = false;
        initPoolFlags();
        Entity.resetLevel();
        Entity.levelFlagSet = (groupCells[(j * 9 + 9) - 1] & 0x10) != 0;
    }

    private static boolean isRecordOnScreen(int i)
    {
        if(cameraPosY > blockBounds[(i << 2) + 3])
        {
            return false;
        }
        if(cameraPosY + 0x14000 < blockBounds[(i << 2) + 1])
        {
            return false;
        }
        if(cameraX > blockBounds[(i << 2) + 2])
        {
            return false;
        }
        return cameraX + 0xf000 >= blockBounds[i << 2];
    }

    public static boolean isOnScreen(Entity sprite)
    {
        if(sprite.type == 23 && sprite.params[2] != -1)
        {
            if(cameraPosY > sprite.posY + (GameData.boundsTable[sprite.params[2]] << 8))
            {
                return false;
            }
        } else
        if(cameraPosY > sprite.posY + (sprite.bounds[3] << 8))
        {
            return false;
        }
        if(cameraPosY + 0x14000 < sprite.posY + (sprite.bounds[1] << 8))
        {
            return false;
        }
        if(cameraX > sprite.posX + (sprite.bounds[2] << 8))
        {
            return false;
        }
        if(cameraX + 0xf000 < sprite.posX + (sprite.bounds[0] << 8))
        {
            return false;
        }
        sprite.visible = true;
        return true;
    }

    /**
     * Returns the new slot, or -1 if record is negative, no slot is free, or the loaded actor is not
     * alive. A dead actor's slot is released again.
     */
    static int spawnSprite(int record)
    {
        if(record < 0)
        {
            return -1;
        }
        int slot;
        if((slot = findFreeSlot(0)) == -1)
        {
            return -1;
        }
        entities[slot].load(record, levelBytes);
        actorStatus[slot] |= 0x80;
        if(entities[slot].type == 4 && entities[slot].state == 1)
        {
            (activeSprite = entities[slot]).activate();
            return slot;
        }
        if(!entities[slot].alive)
        {
            actorStatus[slot] = 0;
            return -1;
        }
        entities[slot].posX = cameraX + entities[slot].offsetX;
        entities[slot].posY = cameraPosY + entities[slot].offsetY;
        entities[slot].refresh(false);
        spawnChildren(slot);
        if(entities[slot].type == 29)
        {
            for(int k = 0; k <= 4; k++)
            {
                if(entities[slot].params[k + 4] != -1)
                {
                    int child = spawnEntity(entities[slot].params[k + 4] & 0xff, 0);
                    entities[child].parent = entities[slot];
                    entities[child].health = (4 * GameData.healthTable[Entity.difficulty]) / 100;
                    entities[child].alive = true;
                    entities[slot].params[k + 4] = (byte)child;
                }
            }

        }
        return slot;
    }

    static int spawnChildSprite(int i, int j, Entity sprite)
    {
        int k;
        if((k = findFreeSlot(0)) == -1)
        {
            return -1;
        }
        entities[k].load(i, levelBytes);
        actorStatus[k] |= 0x80;
        if(entities[k].type == 4 && entities[k].state == 1)
        {
            (activeSprite = entities[k]).activate();
            return k;
        }
        if(!entities[k].alive)
        {
            actorStatus[k] = 0;
            return -1;
        }
        if((sprite.type == 33 || sprite.type == 46) && j != 10)
        {
            entities[k].posX = sprite.posX + entities[k].offsetX;
            entities[k].posY = sprite.posY + entities[k].offsetY;
            if(j == 34)
            {
                entities[k].parent = sprite;
            }
        } else
        if(sprite.type == 46 && j == 10)
        {
            entities[k].posX = sprite.posX + (entities[k].params[3] << 1 << 8);
            entities[k].posY = sprite.posY + (entities[k].params[4] << 1 << 8);
        } else
        {
            entities[k].posX = cameraX + entities[k].offsetX;
            entities[k].posY = cameraPosY + entities[k].offsetY;
        }
        entities[k].refresh(false);
        spawnChildren(k);
        if(entities[k].type == 29)
        {
            for(int l = 0; l <= 4; l++)
            {
                if(entities[k].params[l + 4] != -1)
                {
                    int i1 = spawnEntity(entities[k].params[l + 4] & 0xffff, 0);
                    entities[i1].parent = entities[k];
                    entities[i1].health = (4 * GameData.healthTable[Entity.difficulty]) / 100;
                    entities[i1].alive = true;
                    entities[k].params[l + 4] = (byte)i1;
                }
            }

        }
        return k;
    }

    static void initSprite(int i, int j)
    {
        if(bulletCount == endActor)
        {
            bulletCount++;
        }
        bulletCount--;
        if((j & 0x7fff0000) != 0)
        {
            entities[bulletCount].type = 28;
            entities[bulletCount].power = entities[i].power;
            if(entities[i].type == 33 || entities[i].type == 34)
            {
                entities[bulletCount].power = 6;
            }
        } else
        {
            entities[bulletCount].type = 9;
            entities[bulletCount].power = 6;
        }
        entities[bulletCount].bulletData = j;
        entities[bulletCount].wasHit = false;
        entities[bulletCount].isDying = false;
        entities[bulletCount].isExploding = false;
        entities[bulletCount].isFlipped = false;
        entities[bulletCount].isLocked = false;
        entities[bulletCount].isTargeted = false;
        entities[bulletCount].visible = false;
        entities[bulletCount].isShielded = false;
        entities[bulletCount].isGrounded = false;
        entities[bulletCount].isProjectile = true;
        entities[bulletCount].isPlayer = false;
        entities[bulletCount].parent = null;
        entities[bulletCount].state = -1;
        entities[bulletCount].lockIndex = -1;
        entities[bulletCount].timer = 0;
        entities[bulletCount].pathIndex = -1;
        entities[bulletCount].animFrame = -1;
        entities[bulletCount].bounds = emptyBounds;
        entities[bulletCount].health = 0;
        entities[bulletCount].speed = 0;
        entities[bulletCount].velocityX = 0;
        entities[bulletCount].velocityY = 0;
        entities[bulletCount].accelX = 0;
        entities[bulletCount].accelY = 0;
        entities[bulletCount].ownerIndex = -1;
        Entity.lastBullet = entities[bulletCount];
    }

    private static void readByteArrays(DataInputStream datainputstream)
    {
        try
        {
            animationCount = datainputstream.readShort();
            animationFrames = new byte[animationCount][];
            for(int i = 0; i < animationCount; i++)
            {
                short length = datainputstream.readShort();
                animationFrames[i] = new byte[length];
                datainputstream.readFully(animationFrames[i], 0, length);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void buildEntityTable() {
        try {
            entities = null;

            checkpointCount = 0;
            // The leading big-endian short is the record count. Records start at byte 2, and
            // recordOffsets keeps each record's start offset.
            actorFlags = new byte[levelRecordCount = readShort(levelBytes, 0)];
            blockBounds = new int[levelRecordCount << 2];

            recordOffsets = new int[levelRecordCount];
            entities = new Entity[216];
            actorStatus = new byte[216];

            int offset = 2;
            Entity entity = new Entity();
            for (int index = 0; index < levelRecordCount; index++) {
                recordOffsets[index] = offset;
                entity.load(index, levelBytes);
                int kind = entity.type;

                int gi;
                boolean found = false;

                for (gi = 0; gi < planeTypes.length; gi++)
                    if (kind == planeTypes[gi]) {
                        found = true;
                        break;
                    }
                if (found) {
                    // Every kind listed in planeTypes sets the bit of planeTypes[selectedPlane]
                    // instead of its own, so selectedPlane must stay in 0 to 4. A long shift only
                    // uses the low 6 bits of its count, so kinds of 64 and above would land on
                    // lower bits.
                    flagBits |= 1L << planeTypes[selectedPlane];
                } else
                    flagBits |= 1L << kind;

                if (entity.hidden) {

                    actorFlags[index] |= 0x80;
                }

                if (entity.hasChildren) {

                    actorFlags[index] |= 0x40;
                }

                if (entity.linked) {

                    actorFlags[index] |= 0x20;
                } else
                    actorFlags[index] |= 0x10;

                actorFlags[index] |= 0x1;

                if ((entity.linked) || (entity.hidden)) {

                } else {
                    actorFlags[index] &= -2;
                    // Bounds are left, top, right and bottom. The bounds are shifted into the same
                    // 8-bit fixed-point scale as the position, so posX 2560 with bounds[0] 4 gives
                    // a left edge of 2560 + 1024 = 3584.
                    blockBounds[(index << 2)] = entity.posX + (entity.bounds[0] << 8);
                    blockBounds[(index << 2) + 1] = entity.posY + (entity.bounds[1] << 8);
                    blockBounds[(index << 2) + 2] = entity.posX + (entity.bounds[2] << 8);

                    if (entity.type == 23 && entity.params[2] != -1)
                        blockBounds[(index << 2) + 3] = entity.posY + (GameData.boundsTable[entity.params[2]] << 8);
                    else {
                        blockBounds[(index << 2) + 3] = entity.posY + (entity.bounds[3] << 8);
                    }
                }
                switch (kind) {
                    case 0:
                        cameraFocus = entity;
                        entities[0] = entity;
                        entity = new Entity();
                        break;
                    case 1:
                        checkpointCount++;
                        break;
                    case 3:
                        entities[1] = entity;
                        entity = new Entity();
                        break;
                    case 5:
                        bonusFlag = 2;

                        entities[2] = entity;
                        playerEntity = entity;
                        entity = new Entity();
                        playerEntity.children = new Entity[5];
                        break;
                    case 9:

                        if (entity.hidden) {
                            entities[3] = entity;

                            entities[3].tag = -1;
                            entity = new Entity();
                        }
                        break;
                    case 12:

                        // The first kind-12 record seen while wingmanSlot1 is still 0 fills slot 4,
                        // flipped. Any later one fills slot 5.
                        if (wingmanSlot1 == 0) {
                            wingmanSlot1 = 4;
                            entities[4] = entity;
                            entities[4].isFlipped = true;
                        } else {
                            wingmanSlot2 = 5;
                            entities[5] = entity;
                            entities[5].isFlipped = false;
                        }
                        entity = new Entity();
                        break;
                }
                offset += 1 + levelBytes[offset];
            }

            if (currentLevel == 5) {

                flagBits |= 0x20000000000L;
            }

            groupPositions = new int[(checkpointCount << 1) + 2];
            groupCells = new int[(checkpointCount) * 9];

            // Walks the group chain from Entity.startIndex through nextIndex, copying each group's
            // position and params[1..9]. A -1 pair after the last group marks the end.
            entity.load(Entity.startIndex, levelBytes);
            for (int index = 0; index < checkpointCount + 1; index++) {
                groupPositions[index << 1] = entity.posX;
                groupPositions[(index << 1) + 1] = entity.posY;

                System.arraycopy(entity.params, 1, groupCells, index * 9, 9);
                if (entity.nextIndex == -1) {

                    groupPositions[(index << 1) + 2] = -1;
                    groupPositions[(index << 1) + 3] = -1;

                    break;
                }
                entity.load(entity.nextIndex, levelBytes);
            }
            Entity.startIndex = 0;

        } catch (Exception e) {

            mainGraphics.setClip(0, 0, 240, 320);
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 1, 1);

        }
    }

    private static void readStringTable(DataInputStream dataInputStream)
            {
        try {
            short count = dataInputStream.readShort();

            if (stringTable != null) {
                for (int i = 0; i < count; i++)
                    dataInputStream.readUTF();
            } else {
                stringTable = new String[count];
                for (int i = 0; i < count; i++) {
                    if (i > 243)
                        stringTable[i - 1] = dataInputStream.readUTF();
                    else
                        stringTable[i] = dataInputStream.readUTF();
                }
            }
        } catch (Exception e) {

            mainGraphics.setClip(0, 0, 240, 320);
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 1, 1);

        }
    }

    public static String getString(int id) {
        if (id >= 1000)
            return GameCanvas.stringTable[id - 1000];

        return GameCanvas.stringTable[id];
    }

    private static void initPool() {
        // Slots 0 to 5 hold the fixed entities from buildEntityTable. Slots 6 to 85 are the actor
        // pool that findFreeSlot draws from, and 86 to 215 are preallocated with params arrays.
        // buildEntityTable must run before this.
        actorCount = 6;

        firstActor = 6;
        endActor = 86;
        frameIndex = 216;

        for (int slot = firstActor; slot < frameIndex; slot++) {
            entities[slot] = new Entity();
        }


        initPoolFlags();
        freeSlots = new int[216];
        for (int i = 0; i < firstActor; i++)
            freeSlots[i] = i;
    }

    private static void initPoolFlags() {
        for (int i = 0; i < firstActor; i++)
            entities[i].slotIndex = i;
        for (int slot = firstActor; slot < frameIndex; slot++) {
            entities[slot].bounds = new int[4];
            entities[slot].offsets = new int[4];
            // Only slots from endActor up get an params array here.
            if (slot >= endActor)
                entities[slot].params = new int[10];
            entities[slot].type = 9;
            entities[slot].spawnIndex = -1;
            entities[slot].slotIndex = slot;

            actorStatus[slot] = 0;
        }
    }

    public static int spawnEntity(int record, int startSlot) {
        int slot;
        if ((slot = findFreeSlot(startSlot)) == -1) {

            return -1;
        }

        entities[slot].load(record, levelBytes);


        actorStatus[slot] |= 0x80;

        // This marks the level record itself as live.
        actorFlags[record] |= 0x1;

        spawnChildren(slot);

        if (entities[slot].type == 2) {
            if (autoFire2) {

                entities[slot].paused = true;
            } else if (!entities[slot].isLocked) {
                for (int j = 0; j < 4; j++) {
                    if (entities[slot].params[j] != -1)
                        spawnSprite(entities[slot].params[j] & 0xffff);
                }
            }
        } else if (entities[slot].type == 35) {
            if (entities[slot].nextIndex != -1) {
                int child = spawnEntity(entities[slot].nextIndex, 0);
                entities[child].parent = entities[slot];
            }
        } else if (entities[slot].type == 33) {

            if (entities[slot].params[1] != -1) {
                int child = spawnEntity(entities[slot].params[1] & 0xffff, 0);
                entities[child].parent = entities[slot];
                entities[slot].params[1] = (byte) child;
            }

            for (int j = entities[slot].params.length - 6; j >= 2; j--) {
                if (entities[slot].params[j] != -1) {
                    int child = spawnEntity(entities[slot].params[j] & 0xffff, 0);
                    entities[child].parent = entities[slot];
                    entities[slot].params[j] = (byte) child;
                }
            }
        } else if (entities[slot].type == 16) {
            if (entities[slot].nextIndex != -1) {

                {
                    // If the linked record is already live, nextIndex is relinked to the pool slot
                    // holding it, or to -1 if no slot holds it. The early return skips spawning a
                    // second copy.
                    if ((actorFlags[entities[slot].nextIndex] & 1) != 0) {
                        int s;
                        for (s = firstActor; s < endActor; s++) {

                            if (entities[s].spawnIndex == entities[slot].nextIndex) {
                                entities[slot].nextIndex = s;
                                break;
                            }
                        }

                        if (s == endActor) {
                            entities[slot].nextIndex = -1;
                        }

                        return slot;
                    } else {
                        int child = spawnEntity(entities[slot].nextIndex, 0);
                        // Before this point nextIndex held a record index; from here on it holds a
                        // pool slot.
                        entities[slot].nextIndex = child;
                    }
                }

            }
        } else if (entities[slot].type == 50) {

            for (int j = 3; j <= 5; j++) {
                if (entities[slot].params[j] != -1) {
                    int child = spawnEntity(entities[slot].params[j] & 0xffff, 0);
                    entities[child].parent = entities[slot];
                    // Kind-50 children start hidden, and each child's slot replaces its record
                    // index in params[3..5].
                    entities[child].hidden = true;
                    entities[slot].params[j] = (byte) child;
                }
            }
        } else if (entities[slot].type == 18) {

            // Kind 18 is placed relative to cameraX and cameraPosY plus its offsets, not at its
            // stored position.
            entities[slot].posX = GameCanvas.cameraX + entities[slot].offsetX;
            entities[slot].posY = GameCanvas.cameraPosY + entities[slot].offsetY;
            entities[slot].refresh(false);
        }

        return slot;
    }

    private static void clearSlot(int slot) {

        actorStatus[slot] = 0;
    }

    // first slot from start (or from the first actor slot) whose in-use bit is clear
    private static int findFreeSlot(int start) {
        int result = -1;

        int slot = start == 0 ? firstActor : start;

        for (; slot < endActor; slot++) {
            if ((actorStatus[slot] & 0x80) == 0) {
                result = slot;
                break;
            }
        }

        if (result == -1)
            System.out.println("OUT OF POOL SIZE");

        return result;
    }

    private static void spawnChildren(int slot) {
        if (entities[slot].hasChildren) {

            actorFlags[entities[slot].spawnIndex] |= 8;
            Entity parent;
            int count = (parent = entities[slot]).params[GameData.countIndex[parent.type]];
            int kind = parent.type;
            int free;
            for (int n = 0; n < count && (free = findFreeSlot(0)) != -1; n++) {

                actorStatus[free] |= 0x80;

                // The children form a chain: each new child is linked from the previous one. Its
                // position is the previous one's plus its own params offsets shifted left by 8.
                parent.nextIndex = free;
                Entity child;

                (child = parent.spawn(free)).posX = parent.posX + (child.params[GameData.countIndex[child.type] + 1] << 8);
                child.posY = parent.posY + (child.params[GameData.countIndex[child.type] + 2] << 8);

                child.refresh(false);

                child.linked = true;
                parent = child;

                if ((((kind == 8) || (kind == 54)) && (GameData.spawnMax[GameCanvas.difficultyChoice]) > 0 && ((n + 1) % (GameData.spawnMax[GameCanvas.difficultyChoice] + 1) != 0)))
                    parent.skipMarker = -1;
            }
        }
    }

    private static void readCompressedTable(DataInputStream dataInputStream) {
        try {
            int count = dataInputStream.readUnsignedShort();

            byte[] offsets = new byte[count << 1];
            dataInputStream.readFully(offsets);

            int[] sizes = new int[count];
            // The scratch sizes cap the totals at 2048 word offset slots, 16384 dictionary
            // bytes and 2048 prefix bytes. Each array is trimmed to its exact length after the
            // loop.
            wordOffsets = new short[2048];
            dictionaryBytes = new byte[16384];
            prefixOffsets = new short[count];
            prefixBytes = new byte[2048];

            entryCount = count;

            int pos = count;
            int dictPos = 0;
            int strPos = 0;
            int prev = 0;
            for (int i = 0; i < count; i++) {
                if (i > 0)
                    prev = readShort(offsets, i - 1 << 1);
                sizes[i] = readShort(offsets, i << 1) - prev;
            }

            for (int i = 0; i < count; i++) {
                // The first count slots of wordOffsets give where entry i's word offsets begin.
                // The rest hold word start offsets into dictionaryBytes.
                wordOffsets[i] = (short) pos;

                byte[] entry = new byte[sizes[i]];
                dataInputStream.readFully(entry);

                int prefixLen = entry[0] & 255;


                int wordCount = readShort(entry, prefixLen + 1);

                if (prefixLen == 0)
                    prefixOffsets[i] = (short) strPos;
                else {
                    prefixOffsets[i] = (short) strPos;
                    System.arraycopy(entry, 1, prefixBytes, strPos, prefixLen);
                    strPos += prefixLen;
                }
                int prev2 = 0;
                for (int w = 0; w < wordCount; w++) {
                    if (w > 0)
                        prev2 = readShort(entry, (w << 1) + 1 + prefixLen);
                    int len = readShort(entry, (w + 1 << 1) + 1 + prefixLen) - prev2;
                    wordOffsets[pos++] = (short) dictPos;
                    System.arraycopy(entry, 1 + prefixLen + 2 + (wordCount << 1) + prev2, dictionaryBytes, dictPos, len);
                    dictPos += len;
                }
            }

            short[] freqs = new short[pos];
            System.arraycopy(wordOffsets, 0, freqs, 0, pos);
            wordOffsets = freqs;

            byte[] dict = new byte[dictPos];
            System.arraycopy(dictionaryBytes, 0, dict, 0, dictPos);
            dictionaryBytes = dict;

            byte[] samples = new byte[strPos];
            System.arraycopy(prefixBytes, 0, samples, 0, strPos);
            prefixBytes = samples;
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    // tile coordinates wrap around the 256x336 back buffer
    private static void drawTileMap(int startX, int startY, int endX, int endY) {
        int y;
        if ((y = ((startY << 4) + tileBufferOffsetY) % 336) < 0)
        {
            y += 336;
        }

        for (int row = startY; row <= endY; row++) {
            int x;
            if ((x = ((startX << 4) + tileBufferOffsetX) % 256) < 0) {
                x += 256;
            }

            for (int col = startX; col <= endX; col++) {
                int idx;
                if ((idx = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (row * mapWidth + col) * 3 : -1) >= 0) {
                    for (int layer = 0; layer < 2; layer++) {
                        int tile;
                        if ((tile = mapTiles[idx + 1 + layer] & 255) != 255) {
                            int flagA = mapTiles[idx] & 128 / (1 << (layer << 1));
                            int flagB = mapTiles[idx] & 64 / (1 << (layer << 1));

                            int isFront;
                            Sprite layerSprite;
                            // Layer 0 draws from frontTiles and layer 1 from backTiles. A
                            // null sprite, or a tile at or beyond its frameCount, leaves the cell
                            // undrawn.
                            if (((isFront = layer == 0 ? 1 : 0) != 0 ? frontTiles : backTiles) != null) {
                                int mask = 0;
                                if (flagA != 0) {
                                    mask = 1;
                                }
                                if (flagB != 0) {
                                    mask |= 2;
                                }
                                backGraphics.setClip(x, y, 16, 16);
                                layerSprite = isFront != 0 ? frontTiles : backTiles;

                                if (tile < layerSprite.frameCount) {
                                    layerSprite.paintFrame(backGraphics, tile, x, y, mask);
                                }
                            }
                        }
                    }
                }
                if ((x += 16) >= 256) {
                    x -= 256;
                }
            }
            if ((y += 16) >= 336) {
                y -= 336;
            }
        }
    }

    private static void drawClippedImage(int srcX, int srcY, int w, int h, int dstX, int dstY) {
        setClipRect(mainGraphics, dstX, dstY, w, dstY + h <= 320 ? h : 320 - dstY);
        // Shifting by the source point puts buffer point (srcX, srcY) at
        // (dstX, dstY).
        mainGraphics.drawImage(backBuffer2, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillScreenRect(int color, int x1, int y1, int x2, int y2, int h) {
        GameCanvas.setClipRect(GameCanvas.mainGraphics, 0, 0, 240, 320);
        GameCanvas.mainGraphics.setColor(color);
        GameCanvas.mainGraphics.fillRect(0, x2, y2, h);
    }

    public static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        mainGraphics.drawLine(x1, y1, x2, y2);
    }

    public static void updateScore() {
        int pct;
        // The percentage is capped at 100 and raised to 1 when anything was collected, so 3 of 400
        // gives 0 and then 1. When targetTotal is 0 and currentValue is not negative, the cap
        // applies before any division.
        if ((pct = targetTotal <= currentValue ? 100 : 100 * currentValue / targetTotal) == 0 && currentValue > 0)
            pct = 1;
        currentValue = pct;


        // scoreWeights has 7 entries per difficultyChoice: a full bonus, a per-percent bonus, a
        // per-armor weight, a per-bonusB weight, a weight multiplied by 0, an extra bonus when
        // noHitBonus is 300, and a percent scale for levelScore.
        int bonus = currentValue == 100 ? GameData.scoreWeights[difficultyChoice * 7] : GameData.scoreWeights[difficultyChoice * 7 + 1] * currentValue;
        totalScore = (levelScore = levelScore * GameData.scoreWeights[difficultyChoice * 7 + 6] / 100) + bonus + armorLevel * GameData.scoreWeights[difficultyChoice * 7 + 2] + bonusB * GameData.scoreWeights[difficultyChoice * 7 + 3] + 0 * GameData.scoreWeights[difficultyChoice * 7 + 4];

        if (Entity.noHitBonus == 300) {
            totalScore += GameData.scoreWeights[difficultyChoice * 7 + 5];
        }

        if (readBigEndianInt(optionFlags, 20 + (currentLevel << 2)) < totalScore) {

            writeInt(optionFlags, 20 + (currentLevel << 2), totalScore);
        }

        int sum = 0;
        for (int i = 0; i < 9; sum += readBigEndianInt(optionFlags, 20 + i * 4), i++) ;

        levelScore = totalScore;
        totalScore = sum;

        bonusCount = 14;

        if (levelScore >= GameData.rankThresholds[currentLevel * 3] * GameData.scoreWeights[difficultyChoice * 7 + 6] / 100)
            bonusCount = 13;
        if (levelScore >= GameData.rankThresholds[1 + (currentLevel * 3)] * GameData.scoreWeights[difficultyChoice * 7 + 6] / 100)
            bonusCount = 12;
        if (levelScore >= GameData.rankThresholds[2 + (currentLevel * 3)] * GameData.scoreWeights[difficultyChoice * 7 + 6] / 100)
            bonusCount = 11;
    }

    public static boolean qualifiesForRank(boolean flag) {
        int sum = 0;
        for (int i = 0; i < 9; sum += readBigEndianInt(optionFlags, 20 + i * 4), i++) ;
        int rank;
        for (rank = 0; rank < 10; rank++) {
            // highscoreData holds 10 records of 12 bytes. A first byte of 0 is a free place and ends
            // the search, and a record's score is the int at its byte 8.
            if (highscoreData[rank * 12] == 0) {
                break;
            }

            if (sum >= readBigEndianInt(highscoreData, 2 + rank * 12 + 6))
                break;
        }

        if (rank < 10) {
            (charBuffer = new char[6])[0] = 'A';
            charBuffer[1] = 'A';
            charBuffer[2] = 'A';

            return true;
        }
        return false;
    }

    private static int readBigEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte) value;
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset] = (byte) (value >>> 24);
    }

    static int readShort(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
    }

    private static void readFrameData(DataInputStream dataInputStream) {
        try {
            int count = dataInputStream.readUnsignedShort();
            dataInputStream.readFully(new byte[count << 1]);

            byte n;
            for (int i = 0; i < 111; i++) {
                n = dataInputStream.readByte();

                chunkData[i] = new byte[n][13];
                for (int j = 0; j < n; j++)
                    dataInputStream.readFully(chunkData[i][j], 0, 13);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private static int getKeyMask(int key) {
        if (key < 0)
            key = -key;
        switch (key) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 1048576;
            case KEY_POUND:
                return 524288;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return 256 << key - KEY_NUM0;
            case KEY_STAR:
                return 262144;
        }
        return 0;
    }

    private static void flushKeyBuffer() {
        if (codePending) {
            codeString = "";
            for (int i = 0; i < keyHistoryPos - 1; i++)
                codeString = codeString + Integer.toString(keyHistory[i]);
            keyHistoryPos = 0;
            codePending = false;
        }
    }

    protected final void keyPressed(int key) {
        if (currentNode + 1 + cursorY == 21)
            if (key == -7) {
                return;
            }

        if ((keyCode = key - 50) == 6)
            if (GloftHAWX.zeemoteEnabled && GloftHAWX.active) {
                keyCode = 1;
            }

        lastKeyMask = getKeyMask(key);
        // pendingPresses accumulates every pressed mask until resetInputState clears it, while
        // lastKeyMask holds only the latest.
        pendingPresses |= lastKeyMask;
        keyRepeat = 0;

    }

    protected final void keyReleased(int key) {

        if (currentNode + 1 + cursorY == 21)
            if (key == -7) {
                return;
            }

        // Every release is stored in the ring as key - KEY_NUM0, so digit keys store 0 to 9 and other
        // keys store other values.
        keyHistory[keyHistoryPos] = key - KEY_NUM0;

        if (key == KEY_POUND) {
            codePending = true;
        }

        if (++keyHistoryPos >= keyHistory.length)
            keyHistoryPos = 0;

        if (screenState == 15) {

            menuTimer = 0;
            return;
        }

        // pendingReleases accumulates the masks of released keys.
        pendingReleases |= getKeyMask(key);
        keyRepeat = 0;
        lastKeyMask = 0;


    }

    public static void resetInputState() {
        if (screenState == 15) {
            menuTimer = 0;
            return;
        }

        pendingPresses = 0;

        downKeys = 0;
        lastKeyMask = 0;

        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Reads an unsigned 16-bit node count, then 7 bytes per node, so up to 65535 nodes (458745
     * bytes). If the read fails, the error is only printed: nodeTable stays as it was, or is left
     * allocated but partly filled.
     */
    private static void loadNodeTable(DataInputStream in) {
        try {
            int nodeCount = in.readUnsignedShort();
            nodeTable = new byte[nodeCount * 7];
            in.readFully(nodeTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateMenu() {
        if (!gameOver) {
            drawMenuBackground(0);
            if (currentNode != 13) {
                drawFooter();
            }
            if (currentNode != 13 && currentTimeMs % 1000L > 500L) {
                drawString(new StringBuffer().append(getString(1261)).append(credits).toString(), 0, 31, 240, 1, false, 1);
            }
        } else {
            renderWorld(false);
            drawFadeScreen();
            drawMenuBackground(1);
            setClipRect(mainGraphics, 0, 0, 240, 320);
        }

        drawChoices();

        if (pauseMenuIndex == 0) {
            if (pressedKeys != 0) {
                pauseMenuIndex = 1;
            }
            return;
        }

        int cursorMax = getNodeField(currentNode, 5);
        int nodeIndex = currentNode + cursorY + 1;
        int nodeType = getNodeField(nodeIndex, 4);

        if (fadeIn) {
            if (isKeyPressed(65538)) {
                cursorY = (cursorY + 1 + cursorMax) % cursorMax;
                if (getNodeField(currentNode + cursorY + 1, 0) + 8 == 8 && optionFlags[11] == 0) {
                    cursorY = (cursorY + 1 + cursorMax) % cursorMax;
                }

                if (getNodeField(currentNode + cursorY + 1, 0) + 8 == 19) {
                    cursorY = (cursorY + 1 + cursorMax) % cursorMax;
                }

                if (!Options.hasExtraContent() && getNodeField(currentNode + cursorY + 1, 0) + 8 == 11) {
                    cursorY = (cursorY + 1 + cursorMax) % cursorMax;
                }
            }

            if (isKeyPressed(1025)) {
                cursorY = (cursorY - 1 + cursorMax) % cursorMax;
                if (getNodeField(currentNode + cursorY + 1, 0) + 8 == 8 && optionFlags[11] == 0) {
                    cursorY = (cursorY - 1 + cursorMax) % cursorMax;
                }

                if (getNodeField(currentNode + cursorY + 1, 0) + 8 == 19) {
                    cursorY = (cursorY - 1 + cursorMax) % cursorMax;
                }

                if (!Options.hasExtraContent() && getNodeField(currentNode + cursorY + 1, 0) + 8 == 11) {
                    cursorY = (cursorY - 1 + cursorMax) % cursorMax;
                }
            }

            if (isKeyPressed(2105360)) {
                latchedKey = 2105360;
            }

            if (isKeyPressed(1048576)) {
                latchedKey = 1048576;
            }
        }

        if (latchedKey == 2105360) {
            latchedKey = 0;

            switch (nodeType) {
                case 1: {
                    int selected = getNodeField(nodeIndex, 5);
                    setNodeField(selected, 3, currentNode);
                    setNodeField(selected, 4, cursorY);
                    enterNode(selected, 0);
                    handleNodeAction(false);
                    break;
                }
                case 2: {
                    int selected = getNodeField(nodeIndex, 5);
                    switch (selected) {
                        case 0:
                            screenState = 7;
                            screenStep = 1;
                            break;
                        case 1:
                            if (credits > 0) {
                                if (pauseStart == timeLimit) {
                                    hitCount = 2;
                                    Entity.stage = 0;
                                }

                                difficultyChoice = 1;
                                screenState = 4;
                                break;
                            }
                            continueAvailable = false;
                            screenState = 9999;
                            break;
                        case 2:
                            screenState = 7;
                            screenStep = 0;
                            break;
                        case 3:
                            screenState = 12;
                            break;
                        case 4:
                            screenState = 13;
                            screenStep = 0;
                            break;
                        case 5:
                            continueAvailable = true;
                            screenState = 9999;
                            break;
                        case 6:
                            backgroundSprite = null;
                            audio.stopCurrent();
                            // currentLanguage indexes languageCodes, so a negative value is clamped
                            // before use. case 18 in handleNodeAction keeps the upper bound at 4.
                            if (currentLanguage < 0) {
                                currentLanguage = 0;
                            }

                            Options.launch(getString(1056), currentLanguage);

                            screenState = 15;
                            saveData[177] = 0;
                            saveOrLoadRecord(true);
                            break;
                        case 7:
                            screenState = 16;
                            screenStep = 6;
                            descriptionY = 286;
                            fadeOut = true;
                            break;
                        case 8:
                            screenState = 14;
                            screenStep = 0;
                            break;
                        case 9:
                            // A new campaign asks first, then goes through the difficulty, the
                            // plane choice and the training question to the map.
                            screenState = 16;
                            screenStep = 0;
                            fadeOut = false;
                            break;
                        default:
                            break;
                    }

                    handleNodeAction(true);
                    break;
                }
                case 3: {
                    int offset = getNodeField(nodeIndex, 6);
                    int listNode = getNodeField(nodeIndex, 5);
                    int optionCount = getNodeField(listNode, 5);
                    setNodeField(nodeIndex, 6, (offset + 1 + optionCount) % optionCount);
                    handleNodeAction(true);
                    resetTextScroll();
                    break;
                }
                default:
                    break;
            }
        }

        if (latchedKey == 1048576) {   // back key (0x100000)
            latchedKey = 0;
            handleNodeAction(false);
            byte parentNode = nodeTable[currentNode * 7 + 3];
            if (parentNode > 0) {
                enterNode(parentNode, 0);
            }
        }
    }

    private static void enterNode(int nodeId, int mode) {
        currentNode = nodeId;
        cursorY = 0;

        // Entering node 3 clears gameOver and starts the cursor on its third item. Entering node
        // 19 sets gameOver, which switches drawMenuBackground and drawChoices to the top and bottom bar
        // layout.
        if (nodeId == 3) {
            unloadResource(planeTypes[selectedPlane]);
            gameOver = false;
            cursorY = 2;
        } else if (nodeId == 19) {
            gameOver = true;
        }

        highlightY = 0;
    }

    // node records are 7 bytes each
    private static void setNodeField(int nodeId, int field, int value) {
        nodeTable[nodeId * 7 + field] = (byte) value;
    }

    private static int getNodeField(int nodeId, int field) {
        // The mask makes fields unsigned (0..255). The parent lookup in updateMenu reads the raw
        // byte instead, so there a stored id of 128 or more reads as negative.
        return nodeTable[nodeId * 7 + field] & 0xff;
    }

    /**
     * draws the background and the screen bars
     * @param pauseHud 0 draws the background and the bottom bar, otherwise the top and bottom bars with the title
     */
    private static void drawMenuBackground(int pauseHud) {
        setClipRect(mainGraphics, 0, 0, 240, 320);

        if (pauseHud == 0 && pauseMenuIndex != 0) {

            // background image
            if (backgroundSprite != null) {
                // && binds tighter than ||, so screenState 8 always uses frame 1, whatever
                // screenStep is.
                if (screenStep != 6 && screenStep != 5 && screenStep != 3 && screenState != 4 || screenState == 8) {
                    backgroundSprite.paintFrame(mainGraphics, 1, 0, 0, 0, 0, 0, 0);
                } else {
                    backgroundSprite.paintFrame(mainGraphics, 3, 0, 0, 0, 0, 0, 0);
                }

            } else if (backBuffer2 != null) {
                mainGraphics.drawImage(backBuffer2, 0, 0, 0);
            }
        }

        if (pauseHud == 0) {
            fillScreenRect(0, -1, 0, 304, 240, 16);
            return;
        }

        fillScreenRect(0, -1, 0, 0, 240, 25);
        fillScreenRect(0, -1, 0, 299, 240, 21);

        // title in the top bar
        if (gameOver) {
            if (screenState == 12) {
                drawString(getString(1233), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
                return;
            }
            if (currentNode == 13) {
                drawString(getString(1234), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
                return;
            }
            if (screenState == 3) {
                drawString(getString(1031), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
            }
        }
    }

    private static void drawChoices() {
        closeFile();
        int cursorTarget = 0;
        setClipRect(mainGraphics, 0, 0, 240, 320);
        if (pauseMenuIndex == 0) {

            if (backgroundSprite != null) {
                backgroundSprite.paintFrame(mainGraphics, 0, 0, 0, 0, 0, 0, 0);
                if (blinkCounter++ % 10 < 5) {
                    drawString(getString(1006), 0, 280, 240, 1, false, 1);
                }
                drawFooter();
                return;
            }

        } else {

            int itemY = 88;
            int spacing = 26;
            int optionCount = getNodeField(currentNode, 5);
            if (gameOver) {
                itemY = (320 - optionCount * 26) / 2;
                spacing = 26;
                drawAnimatedSprite(37, 4, animTick, 120, itemY + 2);
            } else if (!gameOver && getNodeField(currentNode + 1, 4) == 3) {
                itemY = 51 + (200 - optionCount * fontHeight - (optionCount - 1) * (30 - fontHeight)) / 2;
                spacing = 30;
                drawString(getString(234), 0, 50, 240, 1, false, 2);
                drawAnimatedSprite(37, 7, 0L, 120, 85);
            }
            if (currentNode == 3) {
                int titleFrame = 6;
                if (optionFlags[11] == 0) {
                    titleFrame--;
                }

                if (!Options.hasExtraContent()) {
                    titleFrame--;
                }

                titleFrame++;
                drawAnimatedSprite(37, titleFrame, animTick, 120, itemY);
            }

            for (int item = 0; item < optionCount; item++) {
                int nodeIndex = currentNode + 1 + item;
                int optionType = getNodeField(nodeIndex, 0);
                int nodeType = getNodeField(nodeIndex, 4);
                int highlight = 0;
                // Same hiding rules as the cursor steps in updateMenu. A hidden row is neither
                // drawn nor given a row position.
                if ((optionType + 8 != 8 || optionFlags[11] != 0) && optionType + 8 != 19) {
                    String label = getString(optionType + 221 + 8);
                    int variant;
                    if ((variant = Options.getVariant()) != -1 && optionType + 8 == 11) {
                        if (variant == 1) {
                            label = getString(optionType + 221 + 28 - 11 + 8);
                        } else if (variant == 2) {
                            label = getString(optionType + 221 + 29 - 11 + 8);
                        }
                    }

                    if (nodeType == 3) {
                        if (optionType + 8 == 18) {
                            int valueId = getNodeField(getNodeField(nodeIndex, 5) + 1 + getNodeField(nodeIndex, 6), 0);
                            label = new StringBuffer().append(label).append(": ").append(getString(valueId + 221)).toString();
                        } else if (optionType + 8 == 20) {
                            String value;
                            if (GloftHAWX.zeemoteEnabled) {
                                value = getString(1221);
                            } else {
                                value = getString(1222);
                            }
                            label = new StringBuffer().append(label).append(": ").append(value).toString();
                        } else if (optionType + 8 == 21) {
                            if (currentLanguage < 0) {
                                currentLanguage = 0;
                            }
                            String value = languageCodes[currentLanguage];
                            label = new StringBuffer().append(label).append(": ").append(value).toString();
                        } else if (optionType + 8 == 17) {
                            String value;
                            if (musicVolume == 0) {
                                value = getString(1222);
                            } else {
                                value = getString(1221);
                            }
                            label = new StringBuffer().append(label).append(": ").append(value).toString();
                        }
                    }

                    if (optionType + 8 != 11 || Options.hasExtraContent()) {
                        if (cursorY == item) {
                            highlight = animTick % 10L < 5L ? 1 : 0;
                            cursorTarget = itemY + fontHeight / 2 - 1;
                        }

                        drawAnimatedSprite(37, cursorY == item ? 3 : 2, animTick, 120, itemY + fontHeight / 2 - 1);
                        if (nodeType != 3 && nodeType != 2) {
                            drawString(label, 0, itemY, 240, 1, false, highlight);
                        } else {
                            menus[20].measureText(label);
                            if (Sprite.textWidth < 155) {
                                drawString(label, 0, itemY, 240, 1, false, highlight);
                            } else if (cursorY != item) {
                                drawString(new StringBuffer().append(label.substring(0, 17)).append("...").toString(), 0, itemY,
                                        240, 1, false, highlight);
                            } else {
                                // the selected long label scrolls back and forth inside its box
                                mainGraphics.setClip(45, itemY - 4, 155, 20);
                                int scrollLimit;
                                if ((scrollLimit = Sprite.textWidth - 155) < 10) {
                                    scrollLimit = 10;
                                }

                                if ((textOffset += textDirection) >= scrollLimit) {
                                    textDirection = -1;
                                } else if (textOffset <= -scrollLimit) {
                                    textDirection = 1;
                                }

                                drawString(label, textOffset, itemY, 240, 1, false, highlight);
                                mainGraphics.setClip(0, 0, 240, 320);
                            }
                        }

                        if (optionType + 8 == 14) {
                            try {
                                if (lockImage == null) {
                                    lockImage = Image.createImage("/lock.png");
                                }

                                if (lockImage != null) {
                                    mainGraphics.drawImage(lockImage, 180, itemY - 2, 0);
                                }
                            } catch (Exception e) {
                                System.out.println(new StringBuffer().append("lock exception ").append(e.toString()).toString());
                                lockImage = null;
                            }
                        }

                        if (optionType + 8 == 11) {
                            if (!Options.hasExtraContent()) {
                                continue;
                            }

                            if (saveData[177] == 1) {
                                drawAnimatedSprite(37, 15, animTick, 192, itemY);
                            }
                        }

                        itemY += spacing;
                    }
                }
            }

            highlightY += clampScrollStep(cursorTarget - highlightY);
            drawAnimatedSprite(37, 0, animTick, 0, highlightY);
            drawChoiceButtons(false, 255, 255);
        }
    }

    private static void resetTextScroll() {
        textOffset = 0;
        textDirection = 1;
    }

    private static int clampScrollStep(int delta) {
        int sign;
        if (delta > 0) {
            sign = 1;
        } else if (delta == 0) {
            sign = 0;
        } else {
            sign = -1;
        }

        int step;
        if ((step = delta * sign) > 40) {
            step = 20;
        } else if (step >= 20) {
            step = 14;
        } else if (step >= 7) {
            step = step * 40 / 100 + 1;
        } else if (step > 1) {
            step = 1;
        }

        return step * sign;
    }

    private static void drawChoiceButtons(boolean useGiven, int rightIcon, int leftIcon) {
        int nodeIndex = currentNode + 1 + cursorY;
        menus[20].setCurrentPalette(1);

        if (!useGiven) {
            rightIcon = getNodeField(currentNode + 1 + cursorY, 2);
            leftIcon = getNodeField(currentNode + 1 + cursorY, 3);
            if (rightIcon == 2) {
                rightIcon = 288;
            }

            if (rightIcon == 3) {
                rightIcon = 290;
            }

            if (leftIcon != 255) {
                leftIcon = 289;
            }
        }

        int softkeyX = 228;
        if (rightIcon == 288) {
            softkeyX = 226;
        }

        if (rightIcon != 255) {
            if (rightIcon == 100) {
                drawString(getString(1013), -1, 305, 240, 8, false, 1);
                drawSoftKeys(-1, 1013);
            } else {
                drawSoftKeys(-1, 1);
                if (nodeIndex != 21) {
                    menus[20].paintFrame(mainGraphics, rightIcon, softkeyX, 307, 0);
                }
            }
        }

        if (leftIcon != 255) {
            drawSoftKeys(1, -1);
            menus[20].paintFrame(mainGraphics, leftIcon, 2, 307, 0);
        }

        menus[20].setCurrentPalette(0);
    }

    private static void handleNodeAction(boolean selected) {
        int nodeIndex = currentNode + 1 + cursorY;

        if (selected) {

            switch (nodeIndex) {
                case 5:
                    appUrl = fullVersionUrlKey;
                    running = false;
                    return;
                case 6:
                    currentLevel = 0;
                    return;
                case 14:
                    if (musicVolume == 0) {
                        musicVolume = GameThread.maxVolume;
                    } else {
                        musicVolume = 0;
                    }

                    audio.stopCurrent();

                    try {
                        audio.loadSounds(-2);

                        for (int i = 0; i < 10; i++) {
                            sleep(1);
                        }
                    } catch (Exception e) {
                    }

                    playMusic(19);
                    saveOrLoadRecord(true);
                    return;
                case 15:
                    // Index 0 in the list kept in field 6 means sound on. updateMenu has already
                    // cycled that index before calling here.
                    soundEnabled = getNodeField(15, 6) == 0;
                    saveOrLoadRecord(true);
                    return;
                case 17:
                    helpOpen = true;
                    if (GloftHAWX.zeemoteEnabled) {
                        GloftHAWX.instance.disconnectZeemote();
                        return;
                    }
                    GloftHAWX.instance.connectZeemote();
                    return;
                case 18:
                    if (++currentLanguage > 4) {
                        currentLanguage = 0;
                    }

                    stringTable = null;
                    storeSaveValue(languageSlot);

                    openFile(new StringBuffer().append("/").append(languageCodes[currentLanguage]).toString());
                    readStringTable(resourceStream);
                    closeFile();
                    switch (currentLanguage) {
                        case 0:
                            Messages.getInstance().setLocale("en-US");
                            openFile("/EN");
                            return;
                        case 1:
                            Messages.getInstance().setLocale("fr-FR");
                            openFile("/FR");
                            return;
                        case 2:
                            Messages.getInstance().setLocale("it-IT");
                            openFile("/IT");
                            return;
                        case 3:
                            Messages.getInstance().setLocale("de-DE");
                            openFile("/DE");
                            return;
                        case 4:
                            Messages.getInstance().setLocale("es-ES");
                            openFile("/SP");
                            return;
                        default:
                            return;
                    }
                case 20:
                    appUrl = fullVersionUrlKey;
                    running = false;
                    return;
                case 21:
                    screenState = 5;
                    gameOver = false;
                    if (canResume && resumeTrack >= 0) {
                        audio.play(resumeTrack);
                        resumeTrack = -1;
                        return;
                    }
                    break;
                case 25:
                    return;
                default:
                    break;
            }
            return;
        }

        // back
        if (currentNode == 19) {
            screenState = 5;
            if (resumeTrack >= 0) {
                audio.play(resumeTrack);
                resumeTrack = -1;
            }
            gameOver = false;
        }
    }

    /**
     * @param keyMask key mask
     * @return is key pressed
     */
    public static boolean isKeyPressed(int keyMask) {
        if ((pressedKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    private static void drawFade(int fadeLevel) {
        int[] buffer = fadeBuffer;
        int alpha = fadeLevel * 100 / 256 * 255 / 100;
        int length = buffer.length;

        for (int i = 0; i < length; i++) {
            buffer[i] &= 0xffffff;

            // keep the key colours fully transparent
            if (buffer[i] != 16711935 && buffer[i] != 16253176) {
                buffer[i] |= alpha << 24;
            }
        }

        mainGraphics.drawImage(Image.createRGBImage(fadeBuffer, 240, 224, true), 0, 76, 0);
    }

    /**
     * Steps the fading text screens and the scrolling text screen that follows them.
     */
    private static void updateEnding() {
        switch (screenStep) {
            case 0:
                if (backgroundSprite.paletteImages[1] != null) {
                    for (int i = 0; i < backgroundSprite.paletteImages[1].length; i++) {
                        backgroundSprite.paletteImages[1][i] = null;
                    }

                    backgroundSprite.paletteImages[1] = null;
                }

                if (backBuffer2 == null) {
                    backBuffer2 = Image.createImage(240, 224);
                }

                backGraphics = mainGraphics;
                mainGraphics = backBuffer2.getGraphics();
                mainGraphics.setColor(16711935);
                mainGraphics.fillRect(0, 0, 240, 224);
                drawString(getString(1000), 0, 5, 240, 1, false, 1);
                fadeBuffer = new int[53760];
                backBuffer2.getRGB(fadeBuffer, 0, 240, 0, 0, 240, 224);
                mainGraphics = backGraphics;
                screenStep++;
                fadeLevel = 0;
                fadeTimer = 0;
                skipRequested = false;
                break;
            case 1:
            case 4:
            case 7:
                if (backgroundSprite != null) {
                    backgroundSprite.paintFrame(mainGraphics, 2, 0, 0, 0, 0, 0, 0);
                }

                drawFade(fadeLevel);
                fadeLevel += 6;
                if (isKeyPressed(1048576)) {
                    fadeLevel = 256;
                    skipRequested = true;
                }

                if (fadeLevel > 255) {
                    fadeLevel = 255;
                    fadeTimer = 0;
                    screenStep++;
                }

                drawChoiceButtons(true, 100, 255);
                return;
            case 2:
            case 5:
            case 8:
                fadeTimer++;
                if (isKeyPressed(1048576)) {
                    skipRequested = true;
                }

                if (skipRequested) {
                    fadeTimer = 99999;
                }

                if (screenStep != 2 && screenStep != 5) {
                    if (fadeTimer >= 30) {
                        fadeTimer = 0;
                        screenStep++;
                        creditsText = null;
                        creditsText = new StringBuffer().append(getString(1001)).append("^^^^^^^^").toString();

                        for (int i = 0; i < 6; i++) {
                            creditsText = new StringBuffer().append(creditsText).append(getString(i + 1148)).toString();
                            creditsText = new StringBuffer().append(creditsText).append("^").toString();
                        }

                        if (Options.hasExtraContent()) {
                            creditsText = new StringBuffer().append(creditsText).append("^").toString();
                            creditsText = new StringBuffer().append(creditsText).append(getString(1042)).toString();
                        } else {
                            creditsText = new StringBuffer().append(creditsText).append("^^^").toString();
                        }

                        creditsHeight = menus[20].getTextHeight(creditsText, 240);
                    }
                } else if (fadeTimer >= 220) {
                    fadeTimer = 0;
                    screenStep++;
                }

                if (backgroundSprite != null) {
                    backgroundSprite.paintFrame(mainGraphics, 2, 0, 0, 0, 0, 0, 0);
                }

                drawFade(fadeLevel);
                drawChoiceButtons(true, 100, 255);
                return;
            case 3:
            case 6:
                if (backgroundSprite != null) {
                    backgroundSprite.paintFrame(mainGraphics, 2, 0, 0, 0, 0, 0, 0);
                }

                drawFade(fadeLevel);
                fadeLevel -= 6;
                if (isKeyPressed(1048576)) {
                    skipRequested = true;
                }

                if (skipRequested) {
                    fadeLevel = -1;
                    skipRequested = false;
                }

                if (fadeLevel < 0) {
                    backGraphics = mainGraphics;
                    mainGraphics = backBuffer2.getGraphics();
                    mainGraphics.setColor(16711935);
                    mainGraphics.fillRect(0, 0, 240, 224);
                    if (screenStep == 3) {
                        drawString(getString(1071), 0, 55, 240, 1, false, 1);
                    } else {
                        drawString(getString(1001), 0, 55, 240, 1, false, 1);
                    }

                    fadeBuffer = new int[53760];
                    backBuffer2.getRGB(fadeBuffer, 0, 240, 0, 0, 240, 224);
                    mainGraphics = backGraphics;
                    fadeLevel = 0;
                    fadeTimer = 0;
                    screenStep++;
                }

                drawChoiceButtons(true, 100, 255);
                return;
            case 9:
                mainGraphics.setClip(0, 0, 240, 320);
                if (backgroundSprite != null) {
                    backgroundSprite.paintFrame(mainGraphics, 2, 0, 0, 0, 0, 0, 0);
                }

                mainGraphics.setClip(0, 76, 240, 224);
                drawString(creditsText, 0, 131 - fadeTimer, 240, 1, false, 1);
                if ((fadeTimer += 2) > creditsHeight) {
                    fadeTimer -= 2;
                    creditsEndY = 131 - fadeTimer;
                    backBuffer2 = null;
                    backGraphics = null;
                    fadeBuffer = null;
                    fadeTimer = 0;
                    screenStep++;
                    mainGraphics.setClip(0, 0, 240, 320);
                    return;
                }
                return;
            case 10:
                if (!Options.hasExtraContent()) {
                    screenStep = 0;
                    creditsText = null;
                    screenState = 3;
                    backgroundSprite = null;
                    loadResources();
                    enterNode(3, 0);
                    playMusic(18);
                    return;
                }

                if (backgroundSprite != null) {
                    backgroundSprite.paintFrame(mainGraphics, 2, 0, 0, 0, 0, 0, 0);
                }

                mainGraphics.setClip(0, 76, 240, 224);
                drawString(creditsText, 0, creditsEndY, 240, 1, false, 1);
                mainGraphics.setClip(0, 0, 240, 320);
                if (++fadeTimer > 5) {
                    fadeTimer = 0;
                } else if (fadeTimer >= 2) {
                    drawString(getString(1043), 0, 226, 240, 1, false, 1);
                }

                if (isKeyPressed(8208)) {
                    creditsText = null;
                    screenStep = 0;
                    backgroundSprite = null;
                    audio.stopCurrent();
                    if (currentLanguage < 0) {
                        currentLanguage = 0;
                    }

                    Options.launch(getString(1056), currentLanguage);

                    screenState = 15;
                }
                return;
            default:
                return;
        }
    }

	public static int drawString(String text, int x, int y, int width,
			int style, boolean bold, int mode) {
		return menus[20].drawString(text, x, y, width, style, bold, mode);
	}

	/**
	 * Check whether the tile at the given fixed-point position is solid
	 */
	public static boolean isSolidAt(int x, int y) {
		int tx = x >> 8;
		int ty = y >> 8;
		tx >>= 4;
		ty >>= 4;
		int tileId = 0;
		if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
			int offset = (ty * mapWidth + tx) * 3;
			tileId = mapTiles[offset] & 0xF;
		}
		if (tileId == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Read a null-terminated string of at most 6 characters from a byte array
	 */
	private static String readName(byte[] data, int offset) {
		char[] chars = new char[6];

		int i;
		for (i = 0; i < 6; ++i) {
			char ch = (char) data[offset + i];
			if (ch == '\0')
				break;

			chars[i] = ch;
		}

		return String.valueOf(chars, 0, i);
	}

	/**
	 * Mark current level slot as visited and check if all slots are complete
	 * 
	 * @return true when every slot has been completed at least once
	 */
	static boolean markSlotVisited() {
		int slotIndex = levelOrder[currentLevel];
		int slotBit = levelCounts[currentLevel];
		boolean unlockedNextScene;
		unlockedNextScene = false;
		optionFlags[slotIndex] |= 1 << slotBit;

		switch (currentLevel) {
		case 0:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 1:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 2:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 3:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 4:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 5:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 6:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 7:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		case 8:
			if ((optionFlags[slotIndex] & 1) == 1)
				unlockedNextScene = true;
			break;
		default:
			break;
		}

		if (unlockedNextScene) {
			optionFlags[slotIndex + 1] |= 0x20;
			blinkTimer = 12;
		}

		return allSlotsVisited();
	}

	private static boolean allSlotsVisited()
	{
		boolean allDone = true;
		for (int i = 0; i < 9; i++) {
			int slot = levelOrder[i];
			int bit = levelCounts[i];
			if ((optionFlags[slot] & 1 << bit) == 0) {
				allDone = false;
				break;
			}
		}

		return allDone;
	}

	private static void resetProgress()
	{
		optionFlags = new byte[56];

		optionFlags[0] = (byte) (1 << 5);
		optionFlags[9] = 1;
		optionFlags[10] = 0;
		optionFlags[11] = 0;
		optionFlags[13] = 0;
		selectedPlane = 0;
		depth = 0;
		difficultyChoice = 1;
	}

	private static void transferSave(boolean load) {
		if (load) {
			System.arraycopy(saveData, 0, optionFlags, 0, 56);
			System.arraycopy(saveData, 56, highscoreData, 0, 120);
			hintShown = saveData[176] == 1;
		} else {
			System.arraycopy(optionFlags, 0, saveData, 0, 56);
			System.arraycopy(highscoreData, 0, saveData, 56, 120);

			saveData[176] = hintShown ? (byte) 1 : (byte) 0;
		}
	}

	static void saveOrLoadRecord(boolean isWrite) {
        try
        {
            progressStore = RecordStore.openRecordStore("/hawx", true);
            if(progressStore.getNumRecords() < 1)
            {
                progressStore.addRecord(null, 0, 0);
                for(recordSlot = 0; recordSlot < 3; recordSlot++)
                {
                    resetProgress();
                    for(int i = 0; i < optionFlags.length; i++)
                        saveData[recordSlot * optionFlags.length + i] = optionFlags[i];

                }

                recordSlot = 0;
                for(int entry = 0; entry < 10; entry++)
                {
                    saveData[56 + entry * 12] = 1;
                    saveData[56 + entry * 12 + 1] = (byte)(Math.abs(random.nextInt()) % 3);
                    char[][] defaultNames = {"ALPHA ".toCharArray(), "BRAVO ".toCharArray(), "DELTA ".toCharArray(), "EAGLE ".toCharArray(), "FALCON".toCharArray(),
                            "GHOST ".toCharArray(), "HORNET".toCharArray(), "RAVEN ".toCharArray(), "SABRE ".toCharArray(), "VIPER ".toCharArray()};
                    byte[] nameBytes = new byte[6];
                    for(int i = 0; i < 6; i++)
                        nameBytes[i] = (byte)defaultNames[entry][i];

                    System.arraycopy(nameBytes, 0, saveData, 56 + entry * 12 + 2, 6);
                    int[] defaultScores = {50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000, 10000, 5000};
                    writeInt(saveData, 56 + entry * 12 + 2 + 6, defaultScores[entry]);
                }

                saveData[176] = 1;
                saveData[177] = 1;
                saveData[178] = 1;
                saveData[179] = 0;
                saveData[180] = 1;
                saveData[183] = 1;
                saveData[181] = (byte)GameThread.maxVolume;
                saveData[182] = 0;
                progressStore.setRecord(1, saveData, 0, saveData.length);
            }
            if(isWrite)
            {
                optionFlags[12] = (byte)hitCount;
                optionFlags[13] = (byte)Entity.difficulty;
                optionFlags[10] = (byte)selectedPlane;
                optionFlags[11] = 0;
                optionFlags[9] = (byte)difficultyChoice;
                saveData[180] = (byte)(soundEnabled ? 1 : 0);
                saveData[183] = (byte)(audioReady ? 1 : 0);
                saveData[181] = (byte)musicVolume;
                saveData[182] = (byte)(paused ? 1 : 0);
                transferSave(false);
                progressStore.setRecord(1, saveData, 0, saveData.length);
            } else
            if(progressStore.getNumRecords() > 0)
            {
                progressStore.getRecord(1, saveData, 0);
                transferSave(true);
                if(allSlotsVisited())
                    resetProgress();
                int level;
                for(level = 0; level < 9; level++)
                {
                    int slot = levelOrder[level];
                    int bit = levelCounts[level];
                    if((optionFlags[slot] & 1 << bit) == 0)
                        break;
                }

                currentLevel = level;
                selectedPlane = optionFlags[10];
                hitCount = optionFlags[12];
                depth = 0;
                difficultyChoice = optionFlags[9];
                Entity.difficulty = optionFlags[13];
                soundEnabled = saveData[180] == 1;
                audioReady = saveData[183] == 1;
                paused = saveData[182] == 1;
            }
            progressStore.closeRecordStore();
            return;
        }
        catch(Exception ex)
        {
            try
            {
                progressStore.closeRecordStore();
            }
            catch(Exception ignored) {}
        	mainGraphics.setClip(0, 0, 240, 320);
        	mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 1, 1);
        }
    }

	public static void playMusic(int musicId) {
		if (musicVolume == 0)
			return;
		if (musicId < 0)
			return;
		audio.play(musicId);
	}

	private static void stopAudio()
	{
		audio.stopCurrent();
	}

	// pause event
	protected final void hideNotify() {
		resetInputState();
		if (canvasHidden) {
			return;
		}
		canResume = true;
		canvasHidden = true;
		if (playingTrack == -1 && GameThread.requested == -1) {
			resumeTrack = -1;
		} else {

			if (audio.isPlaying()) {

				resumeTrack = playingTrack;
			} else {
				resumeTrack = -1;
			}

			if (!GameThread.isLooping(playingTrack))
				resumeTrack = -1;
			audio.stopCurrent();
			GameThread.requested = -1;
			GameThread.pendingStop = -1;
		}

		if (!helpOpen) {
			GloftHAWX.instance.restoreGame();
		}

		helpOpen = false;
	}

	// resume event
	protected final void showNotify() {
		if (!canvasHidden)
			return;
		sleep(10);

		canvasHidden = false;
		frameTime = System.currentTimeMillis();
		System.currentTimeMillis();
		System.currentTimeMillis();
		pressedKeys = 0;
		releasedKeys = pressedKeys;
		downKeys = pressedKeys;
		pendingPresses = pressedKeys;
		pendingReleases = pressedKeys;

		if (screenState == 4) {
			subStep = 5;
		}

		if (screenState == 5 && canAnimate) {
			screenState = 3;
			enterNode(19, 0);
			audio.stopCurrent();
		} else if (canResume) {
			if ((screenState == 3 && gameOver) || screenState == 12
					|| screenState == 4 || screenState == 15
					|| screenState == 6 || screenState == 8
					|| screenState == 7) {
				audio.stopCurrent();
			} else if (resumeTrack >= 0) {
				audio.play(resumeTrack);
			}

		}

		canResume = true;
	}

	/**
	 * Returns step * (target / steps), with steps capped at target and the
	 * result capped at target
	 */
	private static int scaledStep(int target, int step, int steps) {
		if (target == 0) {
			return target;
		}

		if (target < steps) {
			steps = target;
		}

		int result = step * (target / steps);
		if (result > target) {
			return target;
		}

		return result;
	}

	/**
	 * Open a resource file as the current input stream
	 */
	static void openFile(String name) {
		try {
			closeFile();

			resourceStream = new DataInputStream(openCompressedStream(name));

		} catch (Exception ex) {
			System.out.println("Open File Error..." + name);
			ex.printStackTrace();
		}
	}

	/**
	 * Close current resource file
	 */
	static void closeFile() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
				System.out.println("Close File Error...");
				ex.printStackTrace();
			}

			resourceStream = null;
		}
	}

	/**
	 * Read unsigned 16-bit integer from stream (little-endian)
	 */
	public static int readUnsignedShort(DataInputStream stream) {
		try {
			int lo = stream.read() & 0xFF;
			int hi = stream.read() & 0xFF;
			return lo + (hi << 8);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Read signed 16-bit integer from stream (little-endian)
	 */
	public static short readShort(DataInputStream stream) {
		try {
			int lo = stream.read() & 0xFF;
			int hi = stream.read() & 0xFF;
			return (short) (lo + (hi << 8));
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Read signed 16-bit integer from byte array (big-endian)
	 */
	static short readShortAt(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	/**
	 * Read 32-bit integer from stream (little-endian)
	 */
	public static int readLittleInt(DataInputStream stream) {
		try {
			int b0 = stream.read() & 0xFF;
			int b1 = stream.read() & 0xFF;
			int b2 = stream.read() & 0xFF;
			int b3 = stream.read() & 0xFF;
			return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Skip 4 bytes (read int and discard)
	 */
	private static void skipInt(DataInputStream stream) {
		try {
			stream.readInt();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Random integer in range [min, max]
	 */
	public static final int randomRange(int min, int max) {
		int range = max - min + 1;
		if (max == min)
			return max;

		int val = gameRandom.nextInt();
		if (val < 0)
			val = -val;

		return min + (val % range);
	}

	/**
	 * Fill a horizontal region with translucent overlay
	 */
	private static void fillTranslucentRect(Graphics g, int x, int y,
			int width, int height, int color, int opacity) {
		int alpha = opacity * 255 / 100;
		int blue = color & 0xFF;
		int green = color >> 8 & 0xFF;
		int red = color >> 16 & 0xFF;

		if (rowBuffer == null || rowBuffer.length < width) {
			rowBuffer = new int[width];
		}

		int len = rowBuffer.length;
		int pixel = (alpha << 24) + (red << 16) + (green << 8) + blue;
		for (int i = 0; i < len; i++) {
			if (rowBuffer[i] == pixel)
				break;
			rowBuffer[i] = pixel;
		}

		translucentRow = Image.createRGBImage(rowBuffer, width, 1, true);

		for (int row = 0; row < height; row++) {
			g.drawRegion(translucentRow, 0, 0, width, 1, 0, x, y + row, 0);
		}
	}

	public static void startFade(int fadeType) {
		if (capturing || fadeType < 2) {
			return;
		}
		
		if (groundImage == null) {
			groundImage = Image.createImage(240, 320);
			snapshotPixels = new int[240 * bufferHeight];
			blurPixels = new int[240 * bufferHeight];
			snapshotGraphics = groundImage.getGraphics();
		}
		borderSize = 0;
		transitionLength = 60;
		transitionFrame = 0;
		captureSnapshot();
		fading = true;
		canAnimate = false;
	}

	private static void captureSnapshot() {
		int idx = frameIndex;

		// mark entities as needing redraw
		for (; idx < entities.length; idx++) {
			if ((entities[idx].audioReady & 0xFFFF) != 0) {
				entities[idx].redraw = true;
			}
		}

		capturing = false;
		savedGraphics = mainGraphics;
		mainGraphics = snapshotGraphics;

		renderWorld(false);

		groundImage.getRGB(snapshotPixels, 0, 240, 0, bufferWidth, 240,
				bufferHeight);

		mainGraphics = savedGraphics;
		capturing = true;
	}

	/**
	 * Horizontal box blur pass over pixel rows; the output is written
	 * transposed, one column per source row
	 */
	private static void blurRows(int[] srcPixels, int[] destPixels, int width,
			int height, int stride, int radius) {
		int rightMax = width - 1;
		int boxSize = radius + radius + 1;
		if (blurTableRadius != radius) {
			for (int i = 0; i < boxSize * 256; i++)
				blurDivideTable[i] = (byte) (i / boxSize);

			blurTableRadius = radius;
		}

		for (int offset = 0, row = 0; row < stride; offset += width, row++) {
			int destIdx = row;
			int aSum = 0;
			int rSum = 0;
			int gSum = 0;
			int bSum = 0;

			for (int col = -radius; col <= radius; col++) {
				int srcIdx = col >= 0 ? (col <= rightMax ? col : rightMax) : 0;
				int pixel = srcPixels[offset + srcIdx];
				aSum += pixel >>> 24;
				rSum += (pixel >> 16) & 0xFF;
				gSum += (pixel >> 8) & 0xFF;
				bSum += pixel & 0xFF;
			}

			for (int col = 0; col < width; col++) {
				destPixels[destIdx] = (blurDivideTable[aSum] & 0xFF) << 24
						| (blurDivideTable[rSum] & 0xFF) << 16
						| (blurDivideTable[gSum] & 0xFF) << 8
						| blurDivideTable[bSum] & 0xFF;

				int addIdx = col + radius + 1;
				if (addIdx > rightMax) {
					addIdx = rightMax;
				}

				int subIdx = col - radius;
				if (subIdx < 0) {
					subIdx = 0;
				}

				int addPixel = srcPixels[offset + addIdx];
				int subPixel = srcPixels[offset + subIdx];
				aSum += (addPixel >>> 24) - (subPixel >>> 24);
				rSum += ((addPixel & 0xFF0000) - (subPixel & 0xFF0000)) >> 16;
				gSum += ((addPixel & 0x00FF00) - (subPixel & 0x00FF00)) >> 8;
				bSum += (addPixel & 0x0000FF) - (subPixel & 0x0000FF);
				destIdx += stride;
			}

		}
	}

	private static String formatNumber(int n) {
		String separator = ",";
		String result = "";

		int value = n <= 0 ? -n : n;
		int group = 0;

		do {
			if (group == 3) {
				result = separator + result;
				group = 0;
			}

			result = "" + value % 10 + result;
			group++;
		} while ((value /= 10) > 0);

		if (n < 0) {
			result = "-" + result;
		}

		return result;
	}

	private static void drawFooter() {
		drawString(getString(1032), 0, 320 - fontHeight, 240, 1, false, 1);
	}

	private static boolean isOnSlotFive() {
		if (currentLevel == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Rethrows a RuntimeException or Error as it is and wraps anything else
	 */
	private static RuntimeException rethrow(Throwable thrown) {
		if (thrown instanceof RuntimeException)
			throw (RuntimeException) thrown;
		if (thrown instanceof Error)
			throw (Error) thrown;
		return new RuntimeException(thrown.toString());
	}
}
