import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    // Range decoder input buffer and state
    private static byte[] levelData;
    private static int compressedLength;
    /**
     * This holds the range coder's range, not a time. A long keeps the unsigned 32-bit value and
     * its <<8 normalisation from overflowing.
     */
    private static long frameStart;
    /**
     * This is the range coder's code value, compared against the split point in decodeBit.
     */
    private static long codeValue;
    // Decoder output buffer
    private static byte[] levelData2;
    private static int compressedPos;
    private static short[] probabilities;
    private static Sprite currentMenu = null;
    private static int[] sizeTable = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics screenGraphics;
    private static Image bufferImage;
    /**
     * The off-screen buffer is fixed at 240x320 at class load, whatever the canvas size.
     */
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
    private static Sprite helpSprite;
    private static boolean repaintRequested = false;
    private static boolean running;
    private static long lastTickTime;
    public static long gameTime;
    private static boolean firstFrame = true;
    private static boolean loaded = false;
    public static int keyPressed;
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
    public static int altitude;
    public static int heading;
    public static int speed;
    public static int throttle;
    public static Entity playerEntity;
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
    public static int frameCounter;
    public static Random random = new Random();
    private static String[] texts;
    public static Sprite[] sprites = new Sprite[63];
    private static boolean spritesLoaded;
    public static int loadProgress;
    public static boolean soundEnabled = true;
    private static boolean soundPlaying;
    static int soundId;
    static int soundVolume;
    private static int menuAnimTick = 0;
    private static GameCanvas instance;
    private static int languageIndex = 0;
    private static String[] languageCodes = {"EN", "FR", "IT", "DE", "SP"};
    private static boolean assetsLoaded = false;
    private static boolean initDone = false;
    private static long lastFrameTime;
    private static long pauseTime = 0L;
    private static boolean timerRunning = false;
    private static long timerStart = 0L;
    private static long timeLimit = 93000L;
    private static long dropTimer = 0L;
    private static int credits = 0;
    private static String fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
    public static String appUrl = null;
    /**
     * Save slots are byte indices into record 1, so each must stay below saveRecordSize.
     */
    public static int SAVE_SLOT_A = 0;
    private static int saveSlotB = 1;
    public static int saveSlotLanguage = 2;
    private static int saveRecordSize = 3;
    private static String saveFileName = "HAWX.sav";
    private static boolean saving = false;
    private static RecordStore saveStore;
    private static Image splashImage = null;
    public static boolean paused = false;
    private static int pendingLanguage = 0;
    private static int menuState = -2;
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
    static Entity[] wingmen = new Entity[5];
    static int wingmanCount;
    private static byte[] planeSpriteIds = {5, 6, 58, 7, 41};
    private static byte[] planeStats;
    private static byte[] planeIconIds;
    private static int selectedPlane;
    private static int selectedWeapon;
    private static int selectedMission;
    private static int menuLineY;
    private static Entity lockedTarget;
    private static boolean targetLocked;
    private static int lockTimer;
    private static boolean missileWarning;
    private static int zoomLevel;
    static int missionId;
    static boolean missionComplete;
    static boolean missionFailed;
    static int objectiveCount;
    static boolean objectiveDone;
    static int enemiesLeft;
    static int alliesLeft;
    static int screenWidth;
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
    public static int[] scores;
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
    public static int score;
    static short[] enemyX;
    static byte[] enemyType;
    static short[] enemyY;
    static byte[] enemyState;
    static int enemyCount;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int waveIndex;
    private static int waveTimer;
    private static boolean bossActive;
    private static int bossHealth;
    private static int bossPhase;
    private static Sprite explosionSprite;
    private static Sprite smokeSprite;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    public static int kills;
    public static int shotsFired;
    public static int shotsHit;
    public static int damageTaken;
    public static int missionTime;
    public static int bonusScore;
    public static int totalScore;
    public static int rankLevel;
    private static String inputText;
    private static int[] keyBuffer;
    private static boolean inputActive;
    private static int inputCursor;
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
    public static int comboCount;
    public static int bonusCount;
    public static boolean debugMode;
    private static char[] nameChars;
    static boolean firstRun;
    private static RecordStore scoreStore;
    private static int[] rankOrder;
    private static int[] rankScores;
    static byte[] saveData;
    private static byte[] optionsData;
    private static byte[] progressData;
    private static byte saveVersion;
    public static int currentTrack;
    private static GameThread audio;
    public static boolean audioEnabled;
    private static boolean audioReady;
    private static int pendingTrack;
    public static DataInputStream resourceStream;
    private static final Random gameRandom;
    private static int[] starX;
    private static Image cloudImage;
    private static int cloudX;
    private static int cloudY;
    private static Image horizonImage;
    private static int[] horizonColors;
    private static int[] skyColors;
    private static Graphics horizonGraphics;
    public static int horizonY;
    private static int horizonOffset;
    public static boolean cloudsEnabled;
    private static int letterboxHeight;
    private static int viewportHeight;
    private static int viewportOffset;
    private static boolean letterboxActive;
    private static byte[] audioBuffer;
    private static int audioOffset;
    private static boolean audioFirstPlay;

    static {
        String[] aircraftNames = {"F22", "Rafale", "EF-2000", "Saab-35", "Su-47"};
        planeStats = new byte[]{4, 1, 1, 4, 2, 3, 2, 2, 3, 4};
        planeIconIds = new byte[]{50, 37, 36, 38, 48};
        menuLineY = 286;
        zoomLevel = 1;
        screenWidth = 240;
        int[] shadeColors = {9945270, 9945270, 5930416, 3098673, 1979736, 3098673, 3098673};
        int[] highlightColors = {16777215, 16777215, 16234260, 16152576, 11749632, 16152576, 16152576};
        radarX = 0;
        radarY = 0;
        radarZoom = 0;
        radarTick = 0;
        blinkTick = 0;
        flashTick = 0;
        pitchLimits = new int[]{-5, -15, 5, 15};
        rollLimits = new int[]{-5, -30, 5, 30};
        cameraLimits = new int[]{-8, -30, 8, 80};
        inputText = "";
        keyBuffer = new int[32];
        inputActive = false;
        String[] codeStrings = {"37", "46", "79", "41", "42", "66", "99", "98", "123", "133"};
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
        nameChars = new char[6];
        char[] letterRange = {'A', 'Z', '['};
        char[] keypadLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
        firstRun = true;
        scoreStore = null;
        rankOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        rankScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        saveData = new byte[184];
        optionsData = new byte[56];
        progressData = new byte[120];
        saveVersion = 0;
        byte[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        byte[] riffTag = {82, 73, 70, 70};
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        currentTrack = -1;
        pendingTrack = -1;
        gameRandom = new Random(System.currentTimeMillis());
        letterboxHeight = 40;
        // 320 - 2*40 = 240 rows between the two bars.
        viewportHeight = 320 - 2 * letterboxHeight;
        viewportOffset = 0;
        audioBuffer = new byte[13056];
        audioFirstPlay = true;
    }

    public static void openUrl(String url) {
        String target = url;
        // Errors from platformRequest are swallowed, and its boolean result is discarded.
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
        // The property name is overwritten with its value, so this lookup works only once. The
        // result is null when the descriptor lacks the property.
        fullVersionUrlKey = ((MIDlet) GloftHAWX.instance).getAppProperty(fullVersionUrlKey);
    }

    private static int readByte() {
        // Past the end of the input this yields 0xFF instead of throwing, so decoding never stops
        // on an index error here.
        if (compressedPos == compressedLength) {
            return 255;
        }
        return levelData[compressedPos++] & 0xff;
    }

    private static int decodeBit(int probIndex) {
        // The range is split in proportion to an 11-bit probability, where 2048 means certain. The
        // range is shifted down by 11 first so the product stays within 32 bits.
        long bound = (frameStart >> 11) * (long) probabilities[probIndex];
        if (codeValue < bound) {
            frameStart = bound;
            int delta = 2048 - probabilities[probIndex];
            // A 0 moves the probability 1/32 of the way toward 2048 and a 1 moves it 1/32 toward
            // 0, so frequent bits consume less range.
            probabilities[probIndex] += delta >> 5;
            // Once the range falls below 2^24 one more input byte is shifted in, keeping at least
            // 24 bits of precision. Both branches must normalise the same way.
            if (frameStart < 16777216L) {
                codeValue = codeValue << 8 | (long)readByte();
                frameStart <<= 8;
            }
            return 0;
        }
        frameStart -= bound;
        codeValue -= bound;
        probabilities[probIndex] -= probabilities[probIndex] >> 5;
        if (frameStart < 16777216L) {
            codeValue = codeValue << 8 | (long)readByte();
            frameStart <<= 8;
        }
        return 1;
    }

    private static int decodeBitTree(int baseIndex, int numBits) {
        // Starting at 1 gives every prefix its own tree node index, and the leading 1 is removed
        // at the end. For 3 bits read as 1,0,1 the symbol goes 1, 3, 6, 13, and 13 - 8 gives 5.
        int symbol = 1;
        for (int bitsLeft = numBits; bitsLeft > 0; --bitsLeft) {
            symbol = (symbol << 1) + decodeBit(baseIndex + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * This decodes a match length offset, not a distance. Values 0-7 come from a per-posState
     * 3-bit tree, 8-15 from a second per-posState tree 128 slots later, and 16-271 from a shared
     * 8-bit tree. Slots probIndex and probIndex+1 hold the two choice bits.
     */
    private static int decodeDistance(int probIndex, int posState) {
        if (decodeBit(probIndex) == 0) {
            return decodeBitTree(probIndex + 2 + (posState << 3), 3);
        }
        if (decodeBit(probIndex + 1) == 0) {
            return 8 + decodeBitTree(probIndex + 2 + 128 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(probIndex + 2 + 256, 8);
    }

    /**
     * Bits arrive least significant first while the tree index still grows from the top, so three
     * bits 1,1,0 give 3, not 6.
     */
    private static int decodeDirectBits(int baseIdx, int numBits) {
        int m = 1;
        int result = 0;
        for (int bitNo = 0; bitNo < numBits; ++bitNo) {
            int bit = decodeBit(baseIdx + m);
            m = (m << 1) + bit;
            result |= bit << bitNo;
        }
        return result;
    }

    // Decodes an LZMA block (13-byte header followed by the compressed payload) into levelData2.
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
        // Only the low four bytes of the 8-byte size field are read, little-endian. Header bytes
        // 1-4 and 9-12 are ignored, and the whole output buffer is allocated up front.
        for (int k = 0; k < 4; ++k) {
            outSize += (header[k + 5] & 0xff) << (k << 3);
        }
        int propsByte = props[0];
        int pbCount = 0;
        // The properties byte packs pb*45 + lp*9 + lc. For example, 93 gives pb=2, lp=0, lc=3.
        while (propsByte >= 45) {
            propsByte -= 45;
            ++pbCount;
        }
        int lpCount = 0;
        while (propsByte >= 9) {
            propsByte -= 9;
            ++lpCount;
        }
        int lcCount = propsByte;
        // This is 1846 model probabilities plus 768 per literal context. lc=3, lp=0 gives 1846 +
        // 6144 = 7990 entries.
        int probTotal = 1846 + (768 << lcCount + lpCount);
        levelData2 = new byte[outSize];
        probabilities = new short[probTotal];
        int outputSize = outSize;
        byte[] payloadCopy = payload;
        int pbBits = pbCount;
        int lpBits = lpCount;
        int lcBits = lcCount;
        int probDouble = probTotal << 1;
        int payloadLength = payloadCopy.length;
        int probCount2 = 1846 + (768 << lcBits + lpBits);
        // Probability layout: 0 is-match (16 per state), 192/204/216/228 rep selectors, 240
        // short-rep, 432 distance slots (64 per length state), 688 mid-distance bits, 802 align
        // bits, 818 match lengths, 1332 rep lengths, 1846 literals.
        short[] probs = probabilities;
        int state = 0;
        int afterMatch = 0;
        int prevByte = 0;
        // rep0 to rep3 hold distance plus one, because copies read from outPos - rep0. A value of
        // 1 means the previous byte.
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pbBits) - 1;
        int lpMask = (1 << lpBits) - 1;
        if (probDouble >= probCount2 << 1) {
            for (int j = 0; j < probCount2; ++j) {
                // 1024 is a probability of one half on the 11-bit scale.
                probs[j] = 1024;
            }
            int compressedLen = payloadLength;
            byte[] payloadRef = payloadCopy;
            levelData = payloadCopy;
            compressedLength = compressedLen;
            compressedPos = 0;
            codeValue = 0L;
            // The range starts at its full 32-bit width, and five input bytes prime the code value
            // as the LZMA stream format requires.
            frameStart = 0xFFFFFFFFL;
            for (int k = 0; k < 5; ++k) {
                codeValue = codeValue << 8 | (long)readByte();
            }
            while (outPos < outputSize) {
                int posBits = outPos & pbMask;
                if (decodeBit(0 + (state << 4) + posBits) == 0) {
                    // The low lp bits of the position and the top lc bits of the previous byte
                    // select one of the 768-entry literal tables.
                    int litBase = 1846 + '\u0300' * (((outPos & lpMask) << lcBits) + ((prevByte & 0xff) >> 8 - lcBits));
                    // State after a literal: states 0-3 go to 0, 4-9 drop by 3, and 10-11 drop by
                    // 6.
                    if (state < 4) {
                        state = 0;
                    } else if (state < 10) {
                        state -= 3;
                    } else {
                        state -= 6;
                    }
                    // The literal right after a match is decoded against the byte at rep0. While
                    // decoded bits equal that byte's bits, the (matchBit+1)<<8 sub-tables are
                    // used. After the first mismatch the plain tree takes over.
                    if (afterMatch != 0) {
                        byte matchByte = levelData2[outPos - rep0];
                        int probIdx = litBase;
                        int symbol = 1;
                        do {
                            int matchBit = matchByte >> 7 & 1;
                            matchByte <<= 1;
                            int bitValue = decodeBit(probIdx + (matchBit + 1 << 8) + symbol);
                            symbol = symbol << 1 | bitValue;
                            if (matchBit != bitValue) {
                                while (symbol < 256) {
                                    symbol = symbol << 1 | decodeBit(probIdx + symbol);
                                }
                                break;
                            }
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                        afterMatch = 0;
                    } else {
                        int symbol = 1;
                        int probIdx = litBase;
                        do {
                            symbol = symbol << 1 | decodeBit(probIdx + symbol);
                        } while (symbol < 256);
                        prevByte = symbol & 0xff;
                    }
                    levelData2[outPos++] = (byte)prevByte;
                    continue;
                }
                afterMatch = 1;
                int length;
                if (decodeBit(state + 192) == 1) {
                    if (decodeBit(state + 204) == 0) {
                        // Short rep copies one byte from rep0 and decodes no length.
                        if (decodeBit(240 + (state << 4) + posBits) == 0) {
                            state = state < 7 ? 9 : 11;
                            prevByte = levelData2[outPos - rep0] & 0xff;
                            levelData2[outPos++] = (byte)prevByte;
                            continue;
                        }
                    } else {
                        // A rep1-rep3 hit moves the chosen distance to rep0 and shifts the more
                        // recent ones down, so the four slots stay ordered by recency.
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
                    length = decodeDistance(1332, posBits);
                    state = state < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    // For a new match the length is decoded before the distance, because the slot
                    // tree is chosen by min(length, 3).
                    length = decodeDistance(818, posBits);
                    int posSlot;
                    if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                        // Slots from 4 up give base = (2 | slot&1) << (slot/2 - 1). Slot 9 gives 3
                        // extra bits and base 24, so distances 24-31.
                        int numBits = (posSlot >> 1) - 1;
                        int base = (2 | posSlot & 1) << numBits;
                        if (posSlot < 14) {
                            rep0 = base + decodeDirectBits(base + 688 - posSlot - 1, numBits);
                        } else {
                            // Slots 14 and up read all but the low 4 extra bits as
                            // fixed-probability bits straight off the range coder. The remaining 4
                            // bits are reverse-coded align bits.
                            int numDirect = numBits - 4;
                            long rangeTmp = frameStart;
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
                                    codeTmp = codeTmp << 8 | (long)readByte();
                                }
                            }
                            frameStart = rangeTmp;
                            codeValue = codeTmp;
                            rep0 = base + (directBits << 4) + decodeDirectBits(802, 4);
                        }
                    } else {
                        rep0 = posSlot;
                    }
                    // This converts the decoded distance to the distance-plus-one form the copy
                    // uses.
                    ++rep0;
                }
                // The shortest match is 2 bytes.
                length += 2;
                // The copy stops at the declared output size even if the match is longer. It may
                // overlap its own output when rep0 is smaller than the length, which repeats a
                // pattern.
                do {
                    prevByte = levelData2[outPos - rep0] & 0xff;
                    levelData2[outPos++] = (byte)prevByte;
                } while (--length > 0 && outPos < outputSize);
            }
        }
        // Only the decoded output survives, in levelData2. The input and the model are dropped
        // before collection.
        probabilities = null;
        levelData = null;
        System.gc();
    }

    private static InputStream openCompressedStream(String resourcePath) {
        try {
            DataInputStream stream;
            int readInt;
            // The resource starts with a big-endian 4-byte length, followed by that many bytes of
            // an LZMA block with a 13-byte header. Any failure returns null.
            byte[] data = new byte[readInt = (stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath))).readInt()];
            stream.readFully(data);
            stream.close();
            GameCanvas.decompress(data);
            ByteArrayInputStream resultStream = new ByteArrayInputStream(levelData2);
            // ByteArrayInputStream reads the decoded array directly. Clearing the static field
            // leaves the stream as its only holder.
            levelData2 = null;
            return resultStream;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final void startGame() {
        running = true;
        audio = new GameThread();
        ((Thread)audio).start();
        instance = this;
        GameCanvas.initDone = false;
        // A width of exactly 240 clears assetsLoaded and any other width sets it. sizeChanged
        // applies the same rule.
        if (((Displayable) this).getWidth() == 240) {
            GameCanvas.assetsLoaded = false;
            return;
        }
        GameCanvas.assetsLoaded = true;
    }

    public final void refresh() {
        // This flag is set by pause(). The next refresh puts this canvas back on the display
        // before repainting.
        if (loaded) {
            loaded = false;
            Display.getDisplay(GloftHAWX.instance).setCurrent(this);
        }
        ((Canvas)this).repaint();
    }

    public static void pause() {
        loaded = true;
    }

    public static void sleep(int ms) {
        // Non-positive delays become 1 ms, and an interrupt just ends the sleep early.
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
        // This uses the same width test as startGame and also calls showNotify or hideNotify
        // directly.
        if (width == 240) {
            GameCanvas.assetsLoaded = false;
            this.showNotify();
            return;
        }
        GameCanvas.assetsLoaded = true;
        this.hideNotify();
    }

    // Slot saveSlotLanguage and saveSlotB return the stored byte; other slots return 5 minus the stored count.
    public static byte loadSaveValue(int mode) {
        outer: {
            noRecords: {
                mode1: {
                    byte savedValue;
                    selected: {
                        byte invertedValue;
                        try {
                            // With no record yet, the language slot gives -1 and slot B gives 0.
                            // Any other slot gives 5, matching 5 minus an unwritten count of 0.
                            if ((saveStore = RecordStore.openRecordStore(saveFileName, true)).getNumRecords() <= 0) {
                                saveStore.closeRecordStore();
                                saveStore = null;
                                if (mode == saveSlotLanguage) {
                                    break outer;
                                } else if (mode == saveSlotB) break mode1;
                                break noRecords;
                            }
                            byte[] record = saveStore.getRecord(1);
                            saveStore.closeRecordStore();
                            saveStore = null;
                            if (mode == saveSlotLanguage || mode == saveSlotB) {
                                savedValue = record[mode];
                                break selected;
                            }
                            // For example, a stored count of 2 yields 3.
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

    public static void storeSaveValue(int mode) {
        try {
            // The first write creates the single record (id 1) with only this slot set. On this
            // path the language slot gets languageIndex, while later writes use pendingLanguage.
            if ((saveStore = RecordStore.openRecordStore(saveFileName, true)).getNumRecords() <= 0) {
                byte[] newRecord = new byte[saveRecordSize];
                if (mode == saveSlotLanguage) {
                    newRecord[mode] = (byte)languageIndex;
                } else if (mode == saveSlotB) {
                    newRecord[mode] = 0;
                } else {
                    newRecord[mode] = 1;
                }
                saveStore.addRecord(newRecord, 0, newRecord.length);
            } else {
                byte[] record = saveStore.getRecord(1);
                if (mode == saveSlotLanguage) {
                    record[mode] = (byte)pendingLanguage;
                } else if (mode == saveSlotB) {
                    record[mode] = 0;
                } else {
                    // Each call counts up by one with no cap, and the byte wraps to -128 after
                    // 127.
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
}
