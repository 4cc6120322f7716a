import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{

	public static boolean capturing;
	private static byte[] levelData;
	private static byte dirtyFlag;
	public static String appUrl = null;
	public static int SAVE_SLOT_A = 0;

	private static Sprite currentMenu = null;
	private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();

	
	public static Graphics mainGraphics;
	private static Graphics snapshotGraphics;
	private static Graphics backBuffer;
	private static boolean paused = false;
	
	public static int comboCount;
	private static byte[] levelData2;
	private static int[] sizeTable = {};
	private static String[] stringTable;
	
	private static GameCanvas instance;
	
	private static int currentLevel_unused_guard;
	static boolean hintShown;
	private static boolean helpOpen;
	private static boolean creditsShown;
	public static boolean canAnimate = true;
	private static int[] blurPixels;
	private static boolean gameOver;
	private static int bulletSpeed; 
	private static int nightLevel;
	private static boolean canResume;
	private static GameThread audio;
	public static int heldKeys;
	private static long frameStart;

	static int difficulty3;
	private static int bgOffsetX;
	private static int levelProgress;
	private static int dragX;
	private static int dragY;
	
	public static int armorLevel;
	private static int blinkTimer;
	private static long frameTime;
	public static int cursorIndex2;
	
	private static int frameCounter;
	public static int keyRepeat;
	public static int fontHeight;
	public static int[] freeSlots;
	public static Entity[] entities;
	public static int[] entityGridCount;
	public static int frameIndex;
	public static int bombCount;
	public static int hitCount;
	public static int depth;
	public static boolean soundEnabled = true;
	public static int difficulty;
	public static Random random = new Random();
	public static Sprite[] menus = new Sprite[63];

	public static DataInputStream resourceStream;
	private static int bufferWidth;
	private static int bufferHeight;
	private static int borderSize;
	
	private static boolean fading;
	private static boolean audioReady;
	private static final Random gameRandom = new Random();
	private static byte[] audioBuffer;
	private static int audioOffset;
	private static int[] levelOrder;
	private static int[] levelCounts;
	private static int[] rowBuffer;
	private static Image cloudImage;
    private static int cloudX;
    private static Image groundImage;
    private static int[] snapshotPixels;

	
	public static int currentLevelId;
	private static RecordStore r;
	public static byte[][][] chunkData = new byte[111][][];
	private static byte[] mapTiles;

	private static int mapWidth, mapHeight;
	
	public static int currentLevel;

	static int dialogTimer;
	static int cursorIndex;
	
	public static int screenState;
	
	private static String errorText = null;
	
	public static Entity playerEntity;

	public static Entity cameraTarget;

	public static int drawString(String text, int x, int y, int width,
			int style, boolean flag, int mode) {
		return menus[20].drawString(text, x, y, width, style, flag, mode);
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
		difficulty3 = 0;
		depth = 0;
		comboCount = 1;
	}

	private static byte[] optionFlags;
	private static byte[] highscoreData;
	static byte[] saveData;

	private static void transferSave(boolean direction) {
		if (direction) {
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
            r = RecordStore.openRecordStore("/hawx", true);
            if(r.getNumRecords() < 1)
            {
                r.addRecord(null, 0, 0);
                for(dirtyFlag = 0; dirtyFlag < 3; dirtyFlag++)
                {
                    resetProgress();
                    for(int i = 0; i < optionFlags.length; i++)
                        saveData[dirtyFlag * optionFlags.length + i] = optionFlags[i];

                }

                dirtyFlag = 0;
                for(int entry = 0; entry < 10; entry++)
                {
                    saveData[56 + entry * 12] = 1;
                    saveData[56 + entry * 12 + 1] = (byte)(Math.abs(random.nextInt()) % 3);
                    char[][] defaultNames = {};
                    byte[] nameBytes = new byte[6];
                    for(int i = 0; i < 6; i++)
                        nameBytes[i] = (byte)defaultNames[entry][i];

                    System.arraycopy(nameBytes, 0, saveData, 56 + entry * 12 + 2, 6);
                    int[] defaultScores = {};
                    writeInt(saveData, 56 + entry * 12 + 2 + 6, defaultScores[entry]);
                }

                saveData[176] = 1;
                saveData[177] = 1;
                saveData[178] = 1;
                saveData[179] = 0;
                saveData[180] = 1;
                saveData[183] = 1;
                saveData[181] = (byte)GameThread.musicState;
                saveData[182] = 0;
                r.setRecord(1, saveData, 0, saveData.length);
            }
            if(isWrite)
            {
                optionFlags[12] = (byte)hitCount;
                optionFlags[13] = (byte)Entity.difficulty;
                optionFlags[10] = (byte)difficulty3;
                optionFlags[11] = 0;
                optionFlags[9] = (byte)comboCount;
                saveData[180] = (byte)(soundEnabled ? 1 : 0);
                saveData[183] = (byte)(audioReady ? 1 : 0);
                saveData[181] = (byte)difficulty;
                saveData[182] = (byte)(paused ? 1 : 0);
                transferSave(false);
                r.setRecord(1, saveData, 0, saveData.length);
            } else
            if(r.getNumRecords() > 0)
            {
                r.getRecord(1, saveData, 0);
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
                difficulty3 = optionFlags[10];
                hitCount = optionFlags[12];
                depth = 0;
                comboCount = optionFlags[9];
                Entity.difficulty = optionFlags[13];
                soundEnabled = saveData[180] == 1;
                audioReady = saveData[183] == 1;
                paused = saveData[182] == 1;
            }
            r.closeRecordStore();
            return;
        }
        catch(Exception ex)
        {
        	mainGraphics.setClip(0, 0, 240, 320);
        	mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 1, 1);
        }
    }

	public static void playMusic(int musicId) {
		if (difficulty == 0)
			return;
		if (musicId < 0)
			return;
		GameThread.play(musicId);
	}

	private static void stopAudio()
	{
		audio.stop();
	}

	// pause event
	protected final void hideNotify() {
		resetInputState();
		if (creditsShown) {
			return;
		}
		canResume = true;
		creditsShown = true;
		if (currentLevelId == -1 && GameThread.currentTrack == -1) {
			nightLevel = -1;
		} else {

			if (audio.hasTrack()) {

				nightLevel = currentLevelId;
			} else {
				nightLevel = -1;
			}

			if (!GameThread.canPlay(currentLevelId))
				nightLevel = -1;
			audio.stop();
			GameThread.currentTrack = -1;
			GameThread.pendingTrack = -1;
		}

		if (!helpOpen) {
			GloftHAWX.instance.restoreGame();
		}

		helpOpen = false;
	}

	// resume event
	protected final void showNotify() {
		if (!creditsShown)
			return;
		sleep(10);

		creditsShown = false;
		frameTime = System.currentTimeMillis();
		System.currentTimeMillis();
		System.currentTimeMillis();
		frameCounter = 0;
		levelProgress = frameCounter;
		cursorIndex2 = frameCounter;
		dragX = frameCounter;
		dragY = frameCounter;

		if (screenState == 4) {
			bgOffsetX = 5;
		}

		if (screenState == 5 && canAnimate) {
			screenState = 3;
			enterNode(19, 0);
			audio.stop();
		} else if (canResume) {
			if ((screenState == 3 && gameOver) || screenState == 12
					|| screenState == 4 || screenState == 15
					|| screenState == 6 || screenState == 8
					|| screenState == 7) {
				audio.stop();
			} else if (nightLevel >= 0) {
				GameThread.play(nightLevel);
			}

		}

		canResume = true;
	}

	/**
	 * Returns divisor * (delta / total), with total capped at delta and the
	 * result capped at delta
	 */
	private static int scaledStep(int delta, int divisor, int total) {
		if (delta == 0) {
			return delta;
		}

		if (delta < total) {
			total = delta;
		}

		int result = divisor * (delta / total);
		if (result > delta) {
			return delta;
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
		int b = color & 0xFF;
		int g2 = color >> 8 & 0xFF;
		int r = color >> 16 & 0xFF;

		if (rowBuffer == null || rowBuffer.length < width) {
			rowBuffer = new int[width];
		}

		int len = rowBuffer.length;
		int pixel = (alpha << 24) + (r << 16) + (g2 << 8) + b;
		for (int i = 0; i < len; i++) {
			if (rowBuffer[i] == pixel)
				break;
			rowBuffer[i] = pixel;
		}

		cloudImage = Image.createRGBImage(rowBuffer, width, 1, true);

		for (int row = 0; row < height; row++) {
			g.drawRegion(cloudImage, 0, 0, width, 1, 0, x, y + row, 0);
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
		cloudX = 60;
		bulletSpeed = 0;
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
		backBuffer = mainGraphics;
		mainGraphics = snapshotGraphics;

		renderWorld(false);

		groundImage.getRGB(snapshotPixels, 0, 240, 0, bufferWidth, 240,
				bufferHeight);

		mainGraphics = backBuffer;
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
		if (audioOffset != radius) {
			for (int i = 0; i < boxSize * 256; i++)
				audioBuffer[i] = (byte) (i / boxSize);

			audioOffset = radius;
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
				destPixels[destIdx] = (audioBuffer[aSum] & 0xFF) << 24
						| (audioBuffer[rSum] & 0xFF) << 16
						| (audioBuffer[gSum] & 0xFF) << 8
						| audioBuffer[bSum] & 0xFF;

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
		String prefix = ",";
		String result = "";

		int value = n <= 0 ? -n : n;
		int group = 0;

		do {
			if (group == 3) {
				result = prefix + result;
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

	private static void drawHeader() {
		drawString(getString(1032), 0, 320 - fontHeight, 240, 1, false, 1);
	}

	private static boolean isOnSlotFive() {
		if (currentLevel == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
