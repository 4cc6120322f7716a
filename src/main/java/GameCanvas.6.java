import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the entity pool, level records, input masks and scores are shared by
 * every method here.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long frameStart;
    private static long codeValue;
    private static Sprite currentMenu = null;
    private static int[] sizeTable = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics backBuffer;
    private static Image bufferImage;
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
    public static long animTick;
    private static boolean loaded = false;
    public static int cursorIndex2;
    private static int frameCounter;
    public static int heldKeys;
    private static int keyCode;
    private static int dragX;
    private static int dragY;
    private static int cameraPosition;
    public static int keyRepeat;
    public static int[] freeSlots;
    public static Entity[] entities;
    private static int firstActor;
    private static int endActor;
    public static int actorCount;
    public static int enemyCount;
    public static int bonusFlag;
    public static int frameIndex;
    public static int bombCount;
    public static int bulletCount;
    public static Entity playerEntity;
    public static byte[][][] chunkData = new byte[111][][];
    public static int cameraX;
    public static int cameraX2;
    public static int stage = -1;
    public static int lastLoadLevel = -1;
    public static int itemCount;
    public static int viewX;
    public static int depth;
    private static String[] stringTable;
    private static boolean autoFire2;
    public static int comboCount;
    private static GameCanvas instance;
    private static long frameTime2 = 0L;
    private static int menuTimer = 0;
    private static long flagBits;
    static int difficulty3;
    private static byte[] enemyTypes = {5, 6, 58, 7, 41};
    private static Sprite backgroundSprite;
    private static byte[] levelBytes;
    static int[] radarValues;
    private static int gameMode;
    private static int lastMenuItem;
    public static byte[] actorFlags;
    private static int[] blockBounds;
    private static byte[] actorStatus;
    static Entity cameraFocus;
    public static int[] groupPositions;
    public static int[] groupCells;
    private static byte[] mapTiles;
    private static int mapWidth;
    private static int mapHeight;
    static short[] frequencyTable;
    static byte[] dictionaryBytes;
    static short[] stringOffsets;
    static byte[] sampleData;
    static int sampleRate;
    private static int bossHealth;
    private static int bossPhase;
    private static Sprite bossScreen;
    private static Sprite gameOverScreen;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    public static int comboCount2;
    public static int currentValue;
    public static int totalScore;
    public static int levelScore;
    public static int armorLevel;
    public static int bonusB;
    public static int bonusCount;
    private static String codeString;
    private static int[] keyHistory;
    private static boolean codePending;
    private static int fogDensity;
    public static int currentNode;
    public static int cursorY;
    private static char[] charBuffer;
    private static byte[] optionFlags;
    private static byte[] highscoreData;
    public static int currentLevel;

    private static void buildEntityTable() {
        try {
            entities = null;

            lastMenuItem = 0;
            // The leading big-endian short is the record count. Records start at byte 2, and
            // radarValues keeps each record's start offset.
            actorFlags = new byte[gameMode = readShort(levelBytes, 0)];
            blockBounds = new int[gameMode << 2];

            radarValues = new int[gameMode];
            entities = new Entity[216];
            actorStatus = new byte[216];

            int offset = 2;
            // One scratch Entity is reused for every record. It is replaced only after being
            // stored in one of the reserved slots 0 to 5, so those slots never share it.
            Entity entity = new Entity();
            for (int index = 0; index < gameMode; index++) {
                radarValues[index] = offset;
                entity.load(index, levelBytes);
                int kind = entity.kind;

                int gi;
                boolean found = false;

                for (gi = 0; gi < enemyTypes.length; gi++)
                    if (kind == enemyTypes[gi]) {
                        found = true;
                        break;
                    }
                if (found) {
                    // Every kind listed in enemyTypes sets the bit of enemyTypes[difficulty3]
                    // instead of its own, so difficulty3 must stay in 0 to 4. A long shift only
                    // uses the low 6 bits of its count, so kinds of 64 and above would land on
                    // lower bits.
                    flagBits |= 1L << enemyTypes[difficulty3];
                } else
                    flagBits |= 1L << kind;

                if (entity.hidden) {

                    actorFlags[index] |= 0x80;
                }

                if (entity.hasChildren) {

                    actorFlags[index] |= 0x40;
                }

                if (entity.spawned) {

                    actorFlags[index] |= 0x20;
                } else
                    actorFlags[index] |= 0x10;

                // Bit 0 marks a record that must not be spawned from the level again; spawnEntity
                // sets it and kind 16 tests it. Here it stays set only for spawned or hidden
                // records.
                actorFlags[index] |= 0x1;

                if ((entity.spawned) || (entity.hidden)) {

                } else {
                    actorFlags[index] &= -2;
                    // Bounds are left, top, right and bottom. The stats are shifted into the same
                    // 8-bit fixed-point scale as the position, so posX 2560 with stats[0] 4 gives
                    // a left edge of 2560 + 1024 = 3584.
                    blockBounds[(index << 2)] = entity.posX + (entity.stats[0] << 8);
                    blockBounds[(index << 2) + 1] = entity.posY + (entity.stats[1] << 8);
                    blockBounds[(index << 2) + 2] = entity.posX + (entity.stats[2] << 8);

                    if (entity.kind == 23 && entity.args[2] != -1)
                        blockBounds[(index << 2) + 3] = entity.posY + (GameData.xTable[entity.args[2]] << 8);
                    else {
                        blockBounds[(index << 2) + 3] = entity.posY + (entity.stats[3] << 8);
                    }
                }
                switch (kind) {
                    case 0:
                        cameraFocus = entity;
                        entities[0] = entity;
                        entity = new Entity();
                        break;
                    case 1:
                        lastMenuItem++;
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

                        // The first kind-12 record seen while bombCount is still 0 fills slot 4,
                        // flipped. Any later one fills slot 5.
                        if (bombCount == 0) {
                            bombCount = 4;
                            entities[4] = entity;
                            entities[4].flipped = true;
                        } else {
                            bulletCount = 5;
                            entities[5] = entity;
                            entities[5].flipped = false;
                        }
                        entity = new Entity();
                        break;
                }
                // Each record is one length byte plus that many bytes. The length is read as a
                // signed byte, so a record must stay under 128 bytes.
                offset += 1 + levelBytes[offset];
            }

            if (currentLevel == 5) {

                // Forces bit 41 of flagBits on for level 5.
                flagBits |= 0x20000000000L;
            }

            groupPositions = new int[(lastMenuItem << 1) + 2];
            groupCells = new int[(lastMenuItem) * 9];

            // Walks the group chain from Entity.startIndex through nextLink, copying each group's
            // position and args[1..9]. A -1 pair after the last group marks the end.
            entity.load(Entity.startIndex, levelBytes);
            for (int index = 0; index < lastMenuItem + 1; index++) {
                groupPositions[index << 1] = entity.posX;
                groupPositions[(index << 1) + 1] = entity.posY;

                System.arraycopy(entity.args, 1, groupCells, index * 9, 9);
                if (entity.nextLink == -1) {

                    groupPositions[(index << 1) + 2] = -1;
                    groupPositions[(index << 1) + 3] = -1;

                    break;
                }
                entity.load(entity.nextLink, levelBytes);
            }
            // The next walk starts at record 0 unless a caller sets startIndex again.
            Entity.startIndex = 0;

        } catch (Exception e) {

            // On any parse failure the tables stay partly built, and the only visible effect is
            // one black pixel at the top-left.
            mainGraphics.setClip(0, 0, 240, 320);
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 1, 1);

        }
    }

    private static void readStringTable(DataInputStream dataInputStream)
            {
        try {
            short count = readStreamShort(dataInputStream);

            // Strings that are already loaded are still read and discarded, so the stream stays
            // aligned for the reads that follow.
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
        // Ids of 1000 and above index the same table minus 1000, so 1005 and 5 return the same
        // string.
        if (id >= 1000)
            return GameCanvas.stringTable[id - 1000];

        return GameCanvas.stringTable[id];
    }

    private static void initPool() {
        // Slots 0 to 5 hold the fixed entities from buildEntityTable. Slots 6 to 85 are the actor
        // pool that findFreeSlot draws from, and 86 to 215 are preallocated with args arrays.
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
        // Slots 0 to 5 must already be filled by buildEntityTable, or this throws.
        for (int i = 0; i < firstActor; i++)
            entities[i].index = i;
        for (int slot = firstActor; slot < frameIndex; slot++) {
            entities[slot].stats = new int[4];
            entities[slot].offsets = new int[4];
            // Only slots from endActor up get an args array here.
            if (slot >= endActor)
                entities[slot].args = new int[10];
            entities[slot].kind = 9;
            entities[slot].parentIndex = -1;
            entities[slot].index = slot;

            actorStatus[slot] = 0;
        }
    }

    public static int spawnEntity(int offset, int parentSlot) {
        int slot;
        if ((slot = findFreeSlot(parentSlot)) == -1) {

            return -1;
        }

        entities[slot].load(offset, levelBytes);


        // The slot must be marked in use before spawnChildren runs, because spawnChildren calls
        // findFreeSlot(0) and would otherwise get this same slot back.
        actorStatus[slot] |= 0x80;

        // offset is a record index, so this marks the level record itself as live.
        actorFlags[offset] |= 0x1;

        spawnChildren(slot);

        if (entities[slot].kind == 2) {
            if (autoFire2) {

                entities[slot].paused = true;
            } else if (!entities[slot].locked) {
                for (int j = 0; j < 4; j++) {
                    if (entities[slot].args[j] != -1)
                        spawnSprite(entities[slot].args[j] & 0xffff);
                }
            }
        } else if (entities[slot].kind == 35) {
            if (entities[slot].nextLink != -1) {
                int child = spawnEntity(entities[slot].nextLink, 0);
                entities[child].owner = entities[slot];
            }
        } else if (entities[slot].kind == 33) {

            if (entities[slot].args[1] != -1) {
                int child = spawnEntity(entities[slot].args[1] & 0xffff, 0);
                entities[child].owner = entities[slot];
                // Pool slots are below 86, so the byte cast keeps the slot number.
                entities[slot].args[1] = (byte) child;
            }

            for (int j = entities[slot].args.length - 6; j >= 2; j--) {
                if (entities[slot].args[j] != -1) {
                    int child = spawnEntity(entities[slot].args[j] & 0xffff, 0);
                    entities[child].owner = entities[slot];
                    entities[slot].args[j] = (byte) child;
                }
            }
        } else if (entities[slot].kind == 16) {
            if (entities[slot].nextLink != -1) {

                {
                    // If the linked record is already live, nextLink is relinked to the pool slot
                    // holding it, or to -1 if no slot holds it. The early return skips spawning a
                    // second copy.
                    if ((actorFlags[entities[slot].nextLink] & 1) != 0) {
                        int s;
                        for (s = firstActor; s < endActor; s++) {

                            if (entities[s].parentIndex == entities[slot].nextLink) {
                                entities[slot].nextLink = s;
                                break;
                            }
                        }

                        if (s == endActor) {
                            entities[slot].nextLink = -1;
                        }

                        return slot;
                    } else {
                        int child = spawnEntity(entities[slot].nextLink, 0);
                        // Before this point nextLink held a record index; from here on it holds a
                        // pool slot.
                        entities[slot].nextLink = child;
                    }
                }

            }
        } else if (entities[slot].kind == 50) {

            for (int j = 3; j <= 5; j++) {
                if (entities[slot].args[j] != -1) {
                    int child = spawnEntity(entities[slot].args[j] & 0xffff, 0);
                    entities[child].owner = entities[slot];
                    // Kind-50 children start hidden, and each child's slot replaces its record
                    // index in args[3..5].
                    entities[child].hidden = true;
                    entities[slot].args[j] = (byte) child;
                }
            }
        } else if (entities[slot].kind == 18) {

            // Kind 18 is placed relative to cameraX and cameraX2 plus its offsets, not at its
            // stored position.
            entities[slot].posX = GameCanvas.cameraX + entities[slot].offsetX;
            entities[slot].posY = GameCanvas.cameraX2 + entities[slot].offsetY;
            entities[slot].setup(false);
        }

        return slot;
    }

    private static void clearSlot(int slot) {

        actorStatus[slot] = 0;
    }

    // first slot from start (or from the first actor slot) whose in-use bit is clear
    private static int findFreeSlot(int start) {
        int result = -1;

        int i;
        int k = start == 0 ? firstActor : start;
        i = k;

        // Slots from endActor up are never returned. A result of -1 means the actor pool is full.
        for (; k < endActor; k++) {
            if ((actorStatus[k] & 0x80) == 0) {
                result = k;
                break;
            }
        }

        if (result == -1)
            System.out.println("OUT OF POOL SIZE");

        return result;
    }

    private static void spawnChildren(int slot) {
        if (entities[slot].hasChildren) {

            actorFlags[entities[slot].parentIndex] |= 8;
            Entity parent;
            int count = (parent = entities[slot]).args[GameData.countIndex[parent.kind]];
            int kind = parent.kind;
            int free;
            // The loop stops early when the pool runs out, leaving fewer than count children.
            for (int n = 0; n < count && (free = findFreeSlot(0)) != -1; n++) {

                // Marked in use before spawning, so the next findFreeSlot call skips this slot.
                actorStatus[free] |= 0x80;

                // The children form a chain: each new child is linked from the previous one. Its
                // position is the previous one's plus its own args offsets shifted left by 8.
                parent.nextLink = free;
                Entity child;

                (child = parent.spawn(free)).posX = parent.posX + (child.args[GameData.countIndex[child.kind] + 1] << 8);
                child.posY = parent.posY + (child.args[GameData.countIndex[child.kind] + 2] << 8);

                child.setup(false);

                child.spawned = true;
                parent = child;

                // For kinds 8 and 54, every (spawnMax+1)th child keeps its skipMarker. With
                // spawnMax 2, children 0, 1, 3 and 4 get -1, while 2 and 5 do not.
                if ((((kind == 8) || (kind == 54)) && (GameData.spawnMax[GameCanvas.comboCount]) > 0 && ((n + 1) % (GameData.spawnMax[GameCanvas.comboCount] + 1) != 0)))
                    parent.skipMarker = -1;
            }
        }
    }

    /**
     * Layout: a count, then count cumulative end shorts, then count entries. Each entry is a
     * prefix length byte, the prefix, a word count short, the word end shorts, and then the word
     * bytes.
     */
    private static void readCompressedTable(DataInputStream dataInputStream) {
        try {
            int count = dataInputStream.readUnsignedShort();

            byte[] offsets = new byte[count << 1];
            dataInputStream.readFully(offsets);

            int[] sizes = new int[count];
            // The scratch sizes cap the totals at 2048 frequencyTable slots, 16384 dictionary
            // bytes and 2048 prefix bytes. Each array is trimmed to its exact length after the
            // loop.
            frequencyTable = new short[2048];
            dictionaryBytes = new byte[16384];
            stringOffsets = new short[count];
            sampleData = new byte[2048];

            // sampleRate keeps the entry count.
            sampleRate = count;

            int pos = count;
            int dictPos = 0;
            int strPos = 0;
            int prev = 0;
            for (int i = 0; i < count; i++) {
                if (i > 0)
                    prev = readShort(offsets, i - 1 << 1);
                // Ends are cumulative, so ends of 10 and 25 give sizes 10 and 15.
                sizes[i] = readShort(offsets, i << 1) - prev;
            }

            for (int i = 0; i < count; i++) {
                // The first count slots of frequencyTable give where entry i's word offsets begin.
                // The rest hold word start offsets into dictionaryBytes.
                frequencyTable[i] = (short) pos;

                byte[] entry = new byte[sizes[i]];
                dataInputStream.readFully(entry);

                int prefixLen = entry[0] & 255;


                int wordCount = readShort(entry, prefixLen + 1);

                if (prefixLen == 0)
                    stringOffsets[i] = (short) strPos;
                else {
                    stringOffsets[i] = (short) strPos;
                    System.arraycopy(entry, 1, sampleData, strPos, prefixLen);
                    strPos += prefixLen;
                }
                int prev2 = 0;
                for (int w = 0; w < wordCount; w++) {
                    if (w > 0)
                        prev2 = readShort(entry, (w << 1) + 1 + prefixLen);
                    int len = readShort(entry, (w + 1 << 1) + 1 + prefixLen) - prev2;
                    frequencyTable[pos++] = (short) dictPos;
                    System.arraycopy(entry, 1 + prefixLen + 2 + (wordCount << 1) + prev2, dictionaryBytes, dictPos, len);
                    dictPos += len;
                }
            }

            short[] freqs = new short[pos];
            System.arraycopy(frequencyTable, 0, freqs, 0, pos);
            frequencyTable = null;
            frequencyTable = freqs;

            byte[] dict = new byte[dictPos];
            System.arraycopy(dictionaryBytes, 0, dict, 0, dictPos);
            dictionaryBytes = null;
            dictionaryBytes = dict;

            byte[] samples = new byte[strPos];
            System.arraycopy(sampleData, 0, samples, 0, strPos);
            sampleData = null;
            sampleData = samples;
        } catch (Exception e) {
            Exception ex = e;

            e.printStackTrace();
        }

    }

    // tile coordinates wrap around the 256x336 back buffer
    private static void drawTileMap(int startX, int startY, int endX, int endY) {
        int y;
        // Java's % keeps the sign of the left operand, so a negative result is moved back into
        // range. For example, startY -1 with offset 0 gives -16, which becomes 320.
        if ((y = ((startY << 4) + bossHealth) % 336) < 0)
        {
            y += 336;
        }

        // Cells outside the map draw nothing but still advance the wrapped position.
        for (int row = startY; row <= endY; row++) {
            int x;
            if ((x = ((startX << 4) + bossPhase) % 256) < 0) {
                x += 256;
            }

            for (int col = startX; col <= endX; col++) {
                int idx;
                // Each map cell is 3 bytes: a flag byte, then one tile per layer, where 255 means
                // empty.
                if ((idx = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (row * mapWidth + col) * 3 : -1) >= 0) {
                    for (int layer = 0; layer < 2; layer++) {
                        int tile;
                        if ((tile = mapTiles[idx + 1 + layer] & 255) != 255) {
                            // Division binds tighter than &, so layer 0 tests bits 128 and 64 of
                            // the flag byte and layer 1 tests bits 32 and 16.
                            int flagA = mapTiles[idx] & 128 / (1 << (layer << 1));
                            int flagB = mapTiles[idx] & 64 / (1 << (layer << 1));

                            int isFront;
                            Sprite lm;
                            // Layer 0 draws from bossScreen and layer 1 from gameOverScreen. A
                            // null sprite, or a tile at or beyond its frameCount, leaves the cell
                            // undrawn.
                            if (((isFront = layer == 0 ? 1 : 0) != 0 ? bossScreen : gameOverScreen) != null) {
                                int mask = 0;
                                if (flagA != 0) {
                                    mask = 1;
                                }
                                if (flagB != 0) {
                                    mask |= 2;
                                }
                                backGraphics.setClip(x, y, 16, 16);
                                lm = isFront != 0 ? bossScreen : gameOverScreen;

                                if (tile < lm.frameCount) {
                                    lm.paintFrame(backGraphics, tile, x, y, mask);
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
        // The clip height is cut at the bottom of the 320-pixel screen.
        setClipRect(mainGraphics, dstX, dstY, w, dstY + h <= 320 ? h : 320 - dstY);
        Image img = backBuffer2;
        // Anchor 20 is TOP|LEFT. Shifting by the source point puts buffer point (srcX, srcY) at
        // (dstX, dstY).
        mainGraphics.drawImage(img, dstX - srcX, dstY - srcY, 20);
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
        // gives 0 and then 1. When comboCount2 is 0 and currentValue is not negative, the cap
        // applies before any division.
        if ((pct = comboCount2 <= currentValue ? 100 : 100 * currentValue / comboCount2) == 0 && currentValue > 0)
            pct = 1;
        currentValue = pct;


        // scoreWeights has 7 entries per comboCount: a full bonus, a per-percent bonus, a
        // per-armor weight, a per-bonusB weight, a weight multiplied by 0, an extra bonus when
        // gameTick is 300, and a percent scale for levelScore.
        int bonus = currentValue == 100 ? GameData.scoreWeights[comboCount * 7] : GameData.scoreWeights[comboCount * 7 + 1] * currentValue;
        totalScore = (levelScore = levelScore * GameData.scoreWeights[comboCount * 7 + 6] / 100) + bonus + armorLevel * GameData.scoreWeights[comboCount * 7 + 2] + bonusB * GameData.scoreWeights[comboCount * 7 + 3] + 0 * GameData.scoreWeights[comboCount * 7 + 4];

        if (Entity.gameTick == 300) {
            totalScore += GameData.scoreWeights[comboCount * 7 + 5];
        }

        int best;
        // Best scores are 4-byte big-endian ints starting at byte 20, one per level. Their sum
        // over 9 levels becomes totalScore, while levelScore keeps this run's score.
        if ((best = readInt2(optionFlags, 20 + (currentLevel << 2))) < totalScore) {

            writeInt(optionFlags, 20 + (currentLevel << 2), totalScore);
        }

        int sum = 0;
        for (int i = 0; i < 9; sum += readInt2(optionFlags, 20 + i * 4), i++) ;

        levelScore = totalScore;
        totalScore = sum;

        bonusCount = 14;

        // The thresholds are scaled by the same percent as levelScore. Each passed check overrides
        // the one before, so bonusCount ends between 14 and 11.
        if (levelScore >= GameData.rankThresholds[currentLevel * 3] * GameData.scoreWeights[comboCount * 7 + 6] / 100)
            bonusCount = 13;
        if (levelScore >= GameData.rankThresholds[1 + (currentLevel * 3)] * GameData.scoreWeights[comboCount * 7 + 6] / 100)
            bonusCount = 12;
        if (levelScore >= GameData.rankThresholds[2 + (currentLevel * 3)] * GameData.scoreWeights[comboCount * 7 + 6] / 100)
            bonusCount = 11;
    }

    public static boolean qualifiesForRank(boolean flag) {
        int sum = 0;
        for (int i = 0; i < 9; sum += readInt2(optionFlags, 20 + i * 4), i++) ;
        int rank;
        for (rank = 0; rank < 10; rank++) {
            // highscoreData holds 10 records of 12 bytes. A first byte of 0 ends the search, and a
            // record's score is the int at its byte 8.
            if (highscoreData[rank * 12] == 0) {
                if (rank != 0)
                    rank = 10;
                break;
            }

            if (sum >= readInt2(highscoreData, 2 + rank * 12 + 6))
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

    private static int readInt2(byte[] bytes, int offset) {
        // Big-endian, matching writeInt.
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte) value;
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) (value >> 16);
        // >>> and >> give the same byte after the cast.
        bytes[offset] = (byte) (value >>> 24);
    }

    static int readShort(byte[] bytes, int offset) {
        // The result is unsigned, from 0 to 65535.
        return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
    }

    private static void readFrameData(DataInputStream dataInputStream) {
        try {
            int count = dataInputStream.readUnsignedShort();
            // The offset table is skipped. After it come 111 groups, each with a count byte
            // followed by that many 13-byte records.
            dataInputStream.readFully(new byte[count << 1]);

            byte n;
            for (int i = 0; i < 111; i++) {
                // The count is signed, so a value above 127 makes the array size negative, and the
                // exception ends the read.
                n = dataInputStream.readByte();

                chunkData[i] = new byte[n][13];
                for (int j = 0; j < n; j++)
                    dataInputStream.read(chunkData[i][j], 0, 13);
            }
        } catch (Exception e) {
            Exception ex = e;

            e.printStackTrace();
        }
    }

    private static int getKeyMask(int key) {
        // Negative codes fold onto positive ones, so -1 and 1 give the same mask.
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
            case 35:
                return 524288;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits '0' to '9' map to bits 8 to 17; '5' gives 256 << 5 = 8192.
                return 256 << key - 48;
            case 42:
                return 262144;
        }
        return 0;
    }

    private static void flushKeyBuffer() {
        if (codePending) {
            codeString = "";
            for (int i = 0; i < fogDensity - 1; i++)
                codeString = codeString + Integer.toString(keyHistory[i]);
            fogDensity = 0;
            codePending = false;
        }
    }

    protected final void keyPressed(int key) {
        int sum;
        if ((sum = currentNode + 1 + cursorY) == 21)
            if (key == -7) {
                return;
            }

        if ((keyCode = key - 50) == 6)
            if (GloftHAWX.zeemoteEnabled && GloftHAWX.active) {
                keyCode = 1;
            }

        cameraPosition = getKeyMask(key);
        // dragX accumulates every pressed mask until resetInputState clears it, while
        // cameraPosition holds only the latest.
        dragX |= cameraPosition;
        keyRepeat = 0;

    }

    protected final void keyReleased(int key) {

        int sum;
        if ((sum = currentNode + 1 + cursorY) == 21)
            if (key == 7) {
                return;
            }

        // Every release is stored in the ring as key - 48, so digit keys store 0 to 9 and other
        // keys store other values.
        keyHistory[fogDensity] = key - 48;

        if (key == 35) {
            codePending = true;
        }

        if (++fogDensity >= keyHistory.length)
            fogDensity = 0;

        // On screen 15 a release only resets menuTimer and sets no release bits.
        if (screenState == 15) {

            menuTimer = 0;
            return;
        }

        // dragY accumulates the masks of released keys.
        dragY |= getKeyMask(key);
        keyRepeat = 0;
        cameraPosition = 0;


    }

    public static void resetInputState() {
        // On screen 15 input state is left as it is, and only menuTimer restarts.
        if (screenState == 15) {
            menuTimer = 0;
            return;
        }

        dragX = 0;

        cursorIndex2 = 0;
        cameraPosition = 0;

        frameCounter = 0;
        heldKeys = 0;
    }

}
