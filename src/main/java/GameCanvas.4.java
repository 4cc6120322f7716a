import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] levelData;
    private static long frameStart;
    private static long codeValue;
    private static byte[] levelData2;
    private static AnimSprite currentMenu = null;
    private static int[] sizeTable = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics backBuffer;
    private static Graphics bufferGraphics = (((GameCanvas) null).bufferImage = Image.createImage(240, 320)).getGraphics();
    private static AnimSprite helpSprite;
    private static boolean paused = false;
    public static long animTick;
    private static boolean firstFrame = true;
    public static int cursorIndex2;
    public static int heldKeys;
    public static int[] freeSlots;
    public static Actor[] entities;
    public static int actorCount;
    public static int[][] actorGroups;
    public static int[] entityGridCount;
    public static int frameIndex;
    public static int bulletCount;
    public static int bombCount;
    public static int cameraXUnits;
    public static Actor playerEntity;
    public static int cameraX;
    public static int cameraX2;
    public static int lastMenuItem = -1;
    public static int lastLoadLevel = -1;
    public static int hitCount;
    public static AnimSprite[] menus = new AnimSprite[63];
    private static int menuAnimTick = 0;
    private static int currentLevelIndex = -2;
    static int aiDifficulty;
    private static long flagBits;
    static Actor[] enemyList = new Actor[5];
    static int difficulty3;
    private static byte[] enemyTypes = {5, 6, 58, 7, 41};
    private static byte[] menuStars;
    private static byte[] menuPointerIds;
    private static int lastFireTime;
    private static int cursorX;
    private static int burstCount;
    private static int pendingScreen;
    private static int lastSpawnX;
    private static int flashFrame;
    private static int flashLength;
    private static boolean cameraFrozen;
    private static int flashIndex;
    private static AnimSprite backgroundSprite;
    private static byte[] levelBytes;
    private static String levelName;
    private static String levelNameAlt;
    private static byte[] mapTiles;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    public static int hudOffset;
    private static int effectTimer;
    private static int effectLevel;
    private static int effectDuration;
    private static int effectFrame;
    private static boolean bossDefeated;
    private static int bossHealth;
    private static int bossPhase;
    private static AnimSprite bossScreen;
    private static AnimSprite gameOverScreen;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    public static int loadProgress;
    private static int blinkTimer;
    private static int textOffset;
    private static int textDirection;
    private static int blinkCounter;
    public static int fontHeight;
    static boolean hintShown;
    private static int[] levelOrder;
    private static int[] levelCounts;
    private static byte[] optionFlags;
    private static SoundPlayer audio;
    public static DataInputStream resourceStream;
    private static Image groundImage;
    private static int[] snapshotPixels;
    private static Graphics snapshotGraphics;
    public static int currentLevel;
    public static boolean capturing;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int borderSize;

    public static void drawFadeScreen() {
        setClipRect(mainGraphics, 0, 0, 240, 320);
        fillTranslucentRect(mainGraphics, 0, 0, 240, 320, 0, 50);
    }

    /**
     * The level name picks the music type by substring. If no marker matches, the type stays -1
     * and is still passed on. Music restarts only when that type is not already playing.
     */
    private static void chooseResourceType() {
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
        if (!SoundPlayer.isPlaying(type)) {
            playMusic(type);
        }
    }

    /**
     * This is a staged loader that does one step per call. currentLevelIndex selects the step and
     * then advances by one until it reaches 100. Steps 2 to 5 read "/lv<n>" in file order (map,
     * entity bytes, two names), so they must not be reordered.
     */
    private static void updateLoadState() {
        try {
            audio.update();
            if (currentLevelIndex == 0) {
                resetGame();
            } else if (currentLevelIndex == 1) {
                GameCanvas.backBuffer2 = Image.createImage(256, 336);
                GameCanvas.backGraphics = GameCanvas.backBuffer2.getGraphics();
                if (GameCanvas.backgroundSprite != null) {
                    GameCanvas.backgroundSprite.paintAnimFrame(backGraphics, 3, 0, 0, 0, 0, 0, 0);
                    GameCanvas.backgroundSprite = null;
                }
            } else if (currentLevelIndex == 2) {
                // For example, currentLevel 3 opens "/lv3". Steps 3, 4 and 5 continue reading this
                // same stream.
                openFile(new StringBuffer().append("/lv").append(currentLevel).toString());
            } else if (currentLevelIndex == 3) {
                // The file header has a leading int and two unsigned shorts that are not used,
                // then the width and height in 16-pixel tiles. hudOffset is the pixel width in 8.8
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
                    hudOffset = mapPixelWidth << 8;
                    mapTiles = new byte[mapWidth * mapHeight * 3];
                    stream.readFully(mapTiles);
                } catch (Exception e) {
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0);
                    mainGraphics.fillRect(0, 0, 0 + 1, 0 + 1);
                }
                frameIndex = 0;
            } else if (currentLevelIndex == 4) {
                int length;
                resourceStream.readInt();
                // The entity block is prefixed by an unsigned short, so it holds at most 65535
                // bytes.
                GameCanvas.levelBytes = new byte[(length = resourceStream.readUnsignedShort())];
                resourceStream.readFully(levelBytes);
                buildEntityTable();
            } else if (currentLevelIndex == 5) {
                // These two names are used as file names by steps 7 and 8. The file is closed
                // here, after the last read from "/lv<n>".
                GameCanvas.levelName = null;
                GameCanvas.levelNameAlt = null;
                GameCanvas.levelName = resourceStream.readUTF();
                GameCanvas.levelNameAlt = resourceStream.readUTF();
                closeFile();
            } else if (currentLevelIndex == 6) {
                audio.stop(0);
            } else if (currentLevelIndex == 7) {
                try {
                    bossScreen = new AnimSprite();
                    openFile(levelName);
                    bossScreen.load(resourceStream);
                    closeFile();
                } catch (Exception e) {
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0);
                    mainGraphics.fillRect(0, 0, 0 + 1, 0 + 1);
                }
            } else if (currentLevelIndex == 8) {
                try {
                    gameOverScreen = new AnimSprite();
                    openFile(levelNameAlt);
                    gameOverScreen.load(resourceStream);
                    closeFile();
                } catch (Exception e) {
                    mainGraphics.setClip(0, 0, 240, 320);
                    mainGraphics.setColor(0);
                    mainGraphics.fillRect(0, 0, 0 + 1, 0 + 1);
                }
            } else if (currentLevelIndex == 9) {
                int bossPalette = 0;
                int overPalette = 0;
                // Slot five uses palette 1 for both screens. All other slots use palette 0.
                if (isOnSlotFive()) {
                    bossPalette = 1;
                    overPalette = 1;
                }
                bossScreen.buildCacheImages(bossPalette, 0, -1, -1, true);
                bossScreen.setCurrentPalette(bossPalette);
                gameOverScreen.buildCacheImages(overPalette, 0, -1, -1, true);
                gameOverScreen.setCurrentPalette(overPalette);
            } else if (currentLevelIndex == 10) {
                helpSprite = new AnimSprite();
                openFile("/H.bs");
                helpSprite.load(resourceStream);
                closeFile();
            } else if (currentLevelIndex == 11) {
                openFile("/spr");
                // Opens the first sprite pack and adds ids to flagBits. Only ids whose bit is set
                // are decoded in steps 12 to 79.
                flagBits |= 0x1000000400c000L;
            } else if (currentLevelIndex >= 12 && currentLevelIndex < 80) {
                // Each of steps 12 to 79 handles one record. An id of 0 or more is followed by an
                // int size and the payload. An id of -2 or below switches to "/spr<-id>". An id of
                // -1 closes the stream. If the size is 0 or less, nothing more is read.
                if (resourceStream != null) {
                    byte spriteId;
                    if ((spriteId = resourceStream.readByte()) >= 0) {
                        int size;
                        if ((size = resourceStream.readInt()) > 0) {
                            // The shift uses only the low 6 bits of the id, so the spriteId <
                            // menus.length test is what keeps indexing inside the 63-entry array.
                            if ((flagBits & 1L << spriteId) != 0L && spriteId < menus.length) {
                                if (menus[spriteId] == null) {
                                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(spriteId).toString());
                                    menus[spriteId] = new AnimSprite(resourceStream);
                                    // These constant masks pick which ids get prepareSprite, which
                                    // get cache mode 3, and which skip cache building.
                                    if ((0x508422200c442e0L & 1L << spriteId) != 0L) {
                                        AnimSprite.prepareSprite(menus[spriteId]);
                                    }
                                    if ((0x4000200008408e0L & 1L << spriteId) != 0L) {
                                        menus[spriteId].setCacheMode(3);
                                    } else if ((0x10000000400000L & 1L << spriteId) == 0L) {
                                        if (spriteId == 55) {
                                            menus[spriteId].setPaletteAlpha(0, 128);
                                        }
                                        int palette;
                                        if (spriteId == 51) {
                                            menus[spriteId].buildCacheImages(1, 0, -1, -1, true);
                                        } else if (spriteId == 56) {
                                            if (isOnSlotFive()) {
                                                menus[spriteId].buildCacheImages(5, 0, -1, -1, false);
                                                menus[spriteId].buildCacheImages(6, 0, -1, -1, true);
                                            } else {
                                                menus[spriteId].buildCacheImages(0, 0, -1, -1, false);
                                                menus[spriteId].buildCacheImages(1, 0, -1, -1, false);
                                                menus[spriteId].buildCacheImages(2, 0, -1, -1, false);
                                                menus[spriteId].buildCacheImages(3, 0, -1, -1, false);
                                                menus[spriteId].buildCacheImages(4, 0, -1, -1, true);
                                            }
                                        } else {
                                            // Across every branch, the final buildCacheImages call
                                            // for a sprite is the only one that passes true.
                                            for (palette = 0; palette < (menus[spriteId]).paletteCount; palette++) {
                                                if (palette == menus[spriteId].paletteCount - 1) {
                                                    menus[spriteId].buildCacheImages(palette, 0, -1, -1, true);
                                                } else {
                                                    menus[spriteId].buildCacheImages(palette, 0, -1, -1, false);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // An id that is already loaded or not flagged still has its
                                    // payload skipped, so the stream stays aligned on the next
                                    // record.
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
            } else if (currentLevelIndex == 80) {
                AnimSprite.finishLoading(3, 300);
                // Clearing flagBits means a later load requests only the ids that step 11 sets
                // again.
                flagBits = 0L;
            } else if (currentLevelIndex == 81) {
                initPool();
            } else if (currentLevelIndex >= 100 && isKeyPressed(8208)) {
                closeFile();
                startLevel(false);
                resetInputState();
                screenState = 5;
                GameCanvas.backgroundSprite = null;
                currentLevelIndex = -1;
                unloadResource(3);
            }
            // Values of 100 or more are not incremented, so the loader waits there instead of
            // running past the wait step.
            if (currentLevelIndex < 100) {
                currentLevelIndex++;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private static void drawLoadProgress() {
        drawHud(0);
        drawCharacterSelect(menuAnimTick);
        if (currentLevelIndex >= 100) {
            // The prompt is visible on 5 of every 10 calls.
            if (blinkCounter++ % 10 < 5) {
                if (GloftHAWX.zeemoteEnabled) {
                    drawString(getString(1265), 0, 299, 240, 1, false, 3);
                    return;
                }
                drawString(getString(1043), 0, 299, 240, 1, false, 3);
                return;
            }
        } else {
            // The bar frame scales the step over 100. For example, step 50 with 20 frames gives
            // frame 10.
            int progress = currentLevelIndex;
            int total = 100;
            menus[3].paintAnimFrame(mainGraphics, 4, progress * menus[3].getAnimFrameCount(4) / total, 120, 303, 0, 0, 0);
        }
    }

    private static void renderWorld(boolean animate) {
        if (!capturing) {
            Graphics screen = mainGraphics;
            // lastMenuItem counts down and whitens the screen on even values. This only happens
            // when no shake is active.
            if (lastLoadLevel < 0 && lastMenuItem >= 0 && lastMenuItem-- % 2 == 0 && animate) {
                fillScreenRect(16777215, -1, 0, 0, 240, 320);
            } else {
                int prev;
                // The camera is in 8.8 fixed point. It is shifted by 8 to get pixels and by 4 more
                // to get 16-pixel tiles. During a shake, Y moves by ±3 px on alternate frames.
                int camY = GameCanvas.cameraX2 >> 8;
                if (GameCanvas.lastLoadLevel >= 0 && animate) {
                    camY += GameCanvas.lastLoadLevel % 2 == 0 ? -3 : 3;
                    GameCanvas.lastLoadLevel--;
                }
                int camX = GameCanvas.cameraX >> 8;
                int baseY = camY;
                int baseX = camX;
                int tileX;
                // A screen is 240/16 = 15 tiles wide and 320/16 = 20 tiles tall. The inclusive
                // ends give 16 columns and 21 rows, which fill the 256x336 wrap buffer.
                int tileXEnd = (tileX = camX >> 4) + 15;
                int tileY;
                int tileYEnd = (tileY = baseY >> 4) + 20;
                // If the camera moved farther than the buffer holds since the last draw, the whole
                // visible area is redrawn.
                if (bossDefeated || ((prev = effectTimer) > tileX ? prev - tileX : tileX - prev) > 16 || ((prev = effectLevel) > tileY ? prev - tileY : tileY - prev) > 21) {
                    bossDefeated = false;
                    if (!Actor.mapJumped) {
                        effectTimer = tileX;
                        effectLevel = tileY;
                        effectDuration = tileXEnd;
                        effectFrame = tileYEnd;
                        drawTileMap(tileX, tileY, tileXEnd, tileYEnd);
                    }
                }
                // After a map jump the buffer is kept and the wrap offsets absorb the tile shift
                // instead. Only one axis is adjusted: Y if its tile row changed, otherwise X.
                if (Actor.mapJumped) {
                    if (effectLevel != tileY) {
                        bossHealth += (effectLevel << 4) - (tileY << 4);
                    } else {
                        bossPhase += (effectTimer << 4) - (tileX << 4);
                    }
                    effectTimer = tileX;
                    effectLevel = tileY;
                    effectDuration = tileXEnd;
                    effectFrame = tileYEnd;
                    Actor.mapJumped = false;
                }
                int from;
                int to;
                // Only the columns newly exposed by horizontal movement are drawn. Rows are
                // handled the same way below.
                if (effectTimer != tileX) {
                    if (effectTimer < tileX) {
                        from = effectDuration + 1;
                        to = tileXEnd;
                    } else {
                        from = tileX;
                        to = effectTimer - 1;
                    }
                    drawTileMap(from, tileY, to, tileYEnd);
                    effectTimer = tileX;
                    effectDuration = tileXEnd;
                }
                if (effectLevel != tileY) {
                    if (effectLevel < tileY) {
                        from = effectFrame + 1;
                        to = tileYEnd;
                    } else {
                        from = tileY;
                        to = effectLevel - 1;
                    }
                    drawTileMap(tileX, from, tileXEnd, to);
                    effectLevel = tileY;
                    effectFrame = tileYEnd;
                }
                // Java's % can return negatives, so both origins are brought back into the range 0
                // to 255 and 0 to 335.
                int srcX = (baseX + bossPhase) % 256;
                int srcY;
                if ((srcY = (baseY + bossHealth) % 336) < 0) {
                    srcY += 336;
                }
                if (srcX < 0) {
                    srcX += 256;
                }
                int wrapX = (baseX + 240 + bossPhase) % 256;
                int wrapY;
                if ((wrapY = (baseY + 320 + bossHealth) % 336) < 0) {
                    wrapY += 336;
                }
                if (wrapX < 0) {
                    wrapX += 256;
                }
                // The screen rectangle wraps on an axis when its end is not past its start. For
                // example, srcX 200 gives wrapX 184, so 56 px come from 200 to 255 and 184 px from
                // 0.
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
                    // When drawing into the snapshot, the player and type-9 actors are left out,
                    // and the HUD below is skipped.
                    if (mainGraphics != snapshotGraphics || (entities[actorGroups[group][item]] != playerEntity && entities[actorGroups[group][item]].type != 9))
                        entities[actorGroups[group][item]].paint(screen, animate);
                }
            }
            if (mainGraphics == snapshotGraphics)
                return;
            setClipRect(screen = capturing ? backBuffer : mainGraphics, 0, 0, 240, 320);

            drawAnimatedSprite(14, 0, 0L, 0, 0);
            if (GloftHAWX.zeemoteEnabled)
                currentMenu.paintFrame(mainGraphics, 4, 14, 300, 0);

            // The first three icons are placed from the left at 11 + i*14. Later icons are
            // right-aligned, so item 3 sits at x 200.
            for (item = 0; item <= hitCount; item++) {
                int iconY = 9;
                if (item < 3) {
                    drawAnimatedSprite(14, 1, 0L, 11 + item * 14, iconY);
                } else {
                    drawAnimatedSprite(14, 1, 0L, 229 - (5 - item) * 14 - 1, iconY);
                }
            }
            // A change in hitCount plays a flash on the icon at the larger of the old and new
            // index. It runs 9 frames when the count drops and 8 when it rises.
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
            // Levels 0 to 2 pick a bar frame scaled over 3. Level 3 plays a looping animation. The
            // gauge is scaled over 300 in the same way.
            if (loadProgress < 3) {
                menus[14].paintAnimFrame(screen, 6, loadProgress * menus[14].getAnimFrameCount(6) / 3, 40, 310, 0, 0, 0);
            } else {
                drawAnimatedSprite(14, 7, animTick, 40, 310);
            }
            if (Actor.gaugeValue < 300) {
                menus[14].paintAnimFrame(screen, 4, Actor.gaugeValue * menus[14].getAnimFrameCount(4) / 300, 130, 310, 0, 0, 0);
            } else {
                drawAnimatedSprite(14, 5, animTick, 130, 310);
            }
            if (Actor.warningActive) {
                setClipRect(mainGraphics, 0, 0, 240, 320);
                drawAnimatedSprite(25, 3, animTick, 120, 0);
                drawAnimatedSprite(25, 4, animTick, 120, 320);
            }
        } else {
            Graphics screen = mainGraphics;
            // In capture mode, the saved image or snapshot pixels are drawn with the player on
            // top, then borderSize-high black bars.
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
            // The bars are 4 px per level, so level 5 gives 20 px. They shift by 2 px opposite to
            // the shake.
            int barHeight = aiDifficulty << 2;
            int shake = 0;
            if (GameCanvas.lastLoadLevel >= 0 && animate) {
                shake = GameCanvas.lastLoadLevel % 2 == 0 ? 2 : -2;
            }
            fillScreenRect(0, -1, 0, 0, 240, barHeight - shake + 5);
            fillScreenRect(0, -1, 0, 320 - barHeight - shake, 240, 320);
            if (aiDifficulty == 5 && !playerEntity.finished && animate) {
                drawChoiceButtons(true, 100, 255);
            }
        }
    }

    /**
     * Sprites that are not loaded are ignored. The tick is taken modulo the frame count so the
     * animation loops.
     */
    private static void drawAnimatedSprite(int spriteId, int frame, long tick, int x, int y) {
        if (menus[spriteId] != null) {
            menus[spriteId].paintAnimFrame(mainGraphics, frame, (int) (tick % menus[spriteId].getAnimFrameCount(frame)), x, y, 0, 0, 0);
        }
    }

    private static void drawMenu() {
        // Five entries across 160 px give a spacing of 40, so icons sit at x 40 to 200.
        int spacing = 160 / (enemyTypes.length - 1);
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawAnimatedSprite(37, 8, animTick, 0, 0);
        drawString(getString(1057), 0, 20, 240, 1, false, 2);

        for (int index = 0; index < enemyTypes.length; index++) {
            if (hintShown && index == enemyTypes.length - 1) {
                drawAnimatedSprite(37, 22, animTick, 40 + index * spacing, 230);
            } else {
                drawAnimatedSprite(enemyTypes[index], 7, animTick, 40 + index * spacing, 230);
            }
            if (index == difficulty3) {
                drawAnimatedSprite(37, 16, animTick, 40 + index * spacing, 230);
            }
        }
        setClipRect(mainGraphics, 80, 56, 80, 157);

        // posY is 8.8 fixed point and moves 30 px per frame. 79360 (310 px) is 5 steps above 40960
        // (160 px), so the selected entry stops exactly there. Others fall below 0 and reset to
        // 79360.
        for (int index = 0; index < enemyTypes.length; index++) {
            if (index == difficulty3) {
                if (enemyList[index].posY != 40960) {
                    enemyList[index].posY -= 7680;
                }
            } else if (enemyList[index].posY != 79360) {
                enemyList[index].posY -= 7680;
            }
            if (enemyList[index].posY < 0) {
                enemyList[index].posY = 79360;
            }
            enemyList[index].paint(mainGraphics, true);
        }
        if (enemyList[difficulty3].posY == 40960) {
            drawAnimatedSprite(9, menuPointerIds[difficulty3], animTick, enemyList[difficulty3].posX >> 8, enemyList[difficulty3].posY >> 8);
        }
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawAnimatedSprite(37, difficulty3 + 17, animTick, 5, 185);
        drawString(getString(1058), 180, 151, 240, 4, false, 1);
        drawString(getString(1059), 180, 185, 240, 4, false, 1);
        int rowY = 180;
        for (int star = 1; star <= 4; star++) {
            int frameLeft = 294;
            // menuStars holds two ratings per entry. A star uses frame 294 when the rating reaches
            // it and 293 otherwise.
            if (menuStars[difficulty3 << 1] < star) {
                frameLeft = 293;
            }
            menus[20].paintFrame(mainGraphics, frameLeft, rowY, 168, 0);
            int frameRight = 294;
            if (menuStars[(difficulty3 << 1) + 1] < star) {
                frameRight = 293;
            }
            menus[20].paintFrame(mainGraphics, frameRight, rowY, 200, 0);
            rowY += 14;
        }
        // The marquee moves 2 px left per frame. It restarts at x 240 when drawString returns a
        // negative value.
        int textWidth = drawString(getString(1154 + difficulty3), lastFireTime, 286, 65535, 4, false, 1);
        lastFireTime -= 2;
        if (textWidth < 0) {
            lastFireTime = 240;
        }
        setClipRect(mainGraphics, 0, 0, 240, 320);
    }

    private static void drawCharacterSelect(int selected) {
        // sizeTable holds an x,y pair per level. The cursor eases toward the current level's pair
        // and counts as at target only when both match.
        cursorX += clampScrollStep(sizeTable[currentLevel << 1] - cursorX);
        burstCount += clampScrollStep(sizeTable[(currentLevel << 1) + 1] - burstCount);
        int atTarget = cursorX == sizeTable[currentLevel << 1] && burstCount == sizeTable[(currentLevel << 1) + 1] ? 1 : 0;
        drawAnimatedSprite(3, 0, animTick, 120, 0);

        for (int slot = 0; slot < 9; slot++) {
            int baseFrame = 6;
            int optionIndex = levelOrder[slot];
            int bitIndex = levelCounts[slot];
            // A slot is drawn with frame 7 if its bit in optionFlags is set, if bit 0x20 is clear,
            // or during the blink on levels 1, 3, 6 and 8.
            if ((optionFlags[optionIndex] & 1 << bitIndex) != 0) {
                baseFrame = 7;
            }
            if ((optionFlags[optionIndex] & '\u0020') == 0) {
                baseFrame = 7;
            }
            if (blinkTimer > 0 && blinkTimer <= 8 && blinkTimer % 4 < 2 && (currentLevel == 1 || currentLevel == 3 || currentLevel == 6 || currentLevel == 8)) {
                baseFrame = 7;
            }
            drawAnimatedSprite(3, baseFrame, animTick, sizeTable[slot << 1], sizeTable[(slot << 1) + 1]);
        }

        // The selected marker shows for 3 of every 6 ticks until all slots are visited.
        if (animTick % 6L < 3L && !allSlotsVisited()) {
            drawAnimatedSprite(3, 5, animTick, sizeTable[selected << 1], sizeTable[(selected << 1) + 1]);
        }
        mainGraphics.setClip(19, 73, 201, 140);
        drawAnimatedSprite(3, atTarget != 0 ? 3 : 2, animTick / 2L, cursorX, burstCount);
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        mainGraphics.setColor(16763904);
        drawLine(cursorX, 73, cursorX, 213);
        drawLine(19, burstCount, 220, burstCount);
        mainGraphics.setClip(0, 0, 240, 320);
        // There are three strings per level from 1073 and two from 1184. For example, level 2 uses
        // 1079 to 1081 and 1188 to 1189.
        String title = getString(1073 + currentLevel * 3);
        menus[20].measureText(title);

        if (AnimSprite.textWidth < 162) {
            drawString(title, 0, 20, 240, 1, false, 2);
        } else {
            mainGraphics.setClip(38, 16, 162, 20);
            int scroll;
            // Titles of 162 px or wider bounce between -scroll and +scroll. The scroll is at least
            // 10.
            if ((scroll = AnimSprite.textWidth - 162) < 10) {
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
        pendingScreen--;
        mainGraphics.setClip(0, 234, 240, 52);
        int textPos;
        // The description scrolls up 1 px per frame. When the high 16 bits of the result fall
        // above the clip top at 234, it restarts at 286, the bottom of the clip.
        if ((textPos = drawString(getString(1073 + currentLevel * 3 + 2), 5, pendingScreen, 230, 1, false, 1)) >> 16 < 234) {
            pendingScreen = 286;
        }
        mainGraphics.setClip(0, 0, 240, 320);
    }
}
