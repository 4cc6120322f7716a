import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] resourceData;
    private static long lastFrameTime;
    private static byte[] packData;
    private static Sprite loadingSprite = null;
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics backBuffer;
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
    private static boolean running;
    public static long animTick;
    private static int frameCounter;
    public static int keyRepeat;
    public static int[] freeSlots;
    public static int actorCount;
    public static int[][] actorGroups;
    public static int frameIndex;
    public static int bulletCount;
    public static int bombCount;
    public static int cameraX;
    public static int viewX;
    public static int hitCount;
    public static int depth;
    public static boolean soundEnabled = true;
    public static int difficulty;
    public static Random random = new Random();
    private static String[] stringTable;
    public static Sprite[] menus = new Sprite[63];
    public static int comboCount;
    private static String[] languageCodes = {"EN", "FR", "IT", "DE", "SP"};
    private static long currentTimeMs = 0L;
    private static boolean continueAvailable = false;
    private static long pauseStart = 0L;
    private static long timeLimit = 93000L;
    private static int credits = 0;
    private static String fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
    public static String appUrl = null;
    public static int SAVE_SLOT_C = 0;
    public static int difficulty2 = 2;
    private static Image hudImage = null;
    private static int bestLevel = 0;
    private static int currentLevelIndex = -2;
    static int difficulty3;
    private static byte[] enemyTypes = {5, 6, 58, 7, 41};
    private static int pendingScreen;
    private static Sprite backgroundSprite;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    private static byte[] mapBytes;
    public static int currentNode;    // current menu node (id)
    public static int cursorY;        // selected item within the current node
    private static int pauseMenuIndex;
    private static boolean gameOver;
    private static int rotationSpeed;
    private static int textOffset;
    private static int textDirection;
    private static int blinkCounter;
    private static boolean fadeIn;
    private static int loadProgress2;
    private static boolean fadeOut;
    private static boolean helpOpen;
    private static int[] fadeBuffer;
    private static String creditsText;
    private static int fadeLevel;
    private static int fadeTimer;
    private static int accuracyBonus;
    private static int creditsHeight;
    private static boolean skipRequested;
    public static int fontHeight;
    static byte[] saveData;
    private static byte[] optionFlags;
    private static GameThread audio;
    private static boolean canResume;
    private static int nightLevel;
    public static DataInputStream dis;
    public static int currentLevel;

    /**
     * Reads an unsigned 16-bit node count, then 7 bytes per node, so up to 65535 nodes (458745
     * bytes). If the read fails, the error is only printed: mapBytes stays as it was, or is left
     * allocated but partly filled.
     */
    private static void loadNodeTable(DataInputStream in) {
        try {
            int nodeCount = in.readUnsignedShort();
            mapBytes = new byte[nodeCount * 7];
            in.readFully(mapBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateGame() {
        if (!gameOver) {
            drawHud(0);
            if (currentNode != 13) {
                drawHeader();
            }
            // The credits line is shown only during the second half of each second, so it blinks
            // once per second.
            if (currentNode != 13 && currentTimeMs % 1000L > 500L) {
                drawString(new StringBuffer().append(getString(1261)).append(credits).toString(), 0, 31, 240, 1, false, 1);
            }
        } else {
            dimScreen(false);
            drawGameFrame();
            drawHud(1);
            setMapClip(mainGraphics, 0, 0, 240, 320);
        }

        drawChoices();

        // The first frame shows the title screen. Any key switches to the menu, and the early
        // return stops that same press from also moving the cursor.
        if (pauseMenuIndex == 0) {
            if (frameCounter != 0) {
                pauseMenuIndex = 1;
            }
            return;
        }

        // A node header holds its item count in field 5, and its items follow at currentNode+1 ..
        // currentNode+count. Field 4 of an item is its kind: 1 opens a child node, 2 runs an
        // action, 3 cycles a value.
        int cursorMax = getNodeField(currentNode, 5);
        int nodeIndex = currentNode + cursorY + 1;
        int nodeType = getNodeField(nodeIndex, 4);

        if (fadeIn) {
            if (isKeyPressed(65538)) {
                // Adding cursorMax before the modulo keeps the result non-negative in both
                // directions, e.g. with 4 items, 3 -> 0 going forward and 0 -> 3 going back. A
                // node with 0 items would divide by zero.
                cursorY = (cursorY + 1 + cursorMax) % cursorMax;
                // Hidden rows are stepped over once per rule. These are the same rules drawChoices
                // uses to leave rows out, so the cursor never rests on a row that is not drawn, as
                // long as no two rows hidden by the same rule are adjacent.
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

            // Confirm and back presses are latched here and handled below. Input is read only
            // while fadeIn is set.
            if (isKeyPressed(2105360)) {
                loadProgress2 = 2105360;
            }

            if (isKeyPressed(1048576)) {
                loadProgress2 = 1048576;
            }
        }

        if (loadProgress2 == 2105360) {
            loadProgress2 = 0;

            switch (nodeType) {
                case 1: {
                    // Saves the node to return to in the child's field 3. The back handling reads
                    // that byte as the parent id.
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
                            currentLevelIndex = 1;
                            break;
                        case 1:
                            // Continue needs at least one credit. With none it falls through to
                            // screen 9999 with continueAvailable cleared.
                            if (credits > 0) {
                                if (pauseStart == timeLimit) {
                                    hitCount = 2;
                                    Entity.phase = 0;
                                }

                                comboCount = 1;
                                screenState = 4;
                                break;
                            }
                            continueAvailable = false;
                            screenState = 9999;
                            break;
                        case 2:
                            screenState = 7;
                            currentLevelIndex = 0;
                            break;
                        case 3:
                            screenState = 12;
                            break;
                        case 4:
                            screenState = 13;
                            currentLevelIndex = 0;
                            break;
                        case 5:
                            continueAvailable = true;
                            screenState = 9999;
                            break;
                        case 6:
                            backgroundSprite = null;
                            audio.stopAll();
                            // bestLevel indexes languageCodes, so a negative value is clamped
                            // before use. case 18 in handleNodeAction keeps the upper bound at 4.
                            if (bestLevel < 0) {
                                bestLevel = 0;
                            }

                            Options.launch(getString(1056), bestLevel);

                            screenState = 15;
                            saveData[177] = 0;
                            saveOrLoadRecord(true);
                            break;
                        case 7:
                            screenState = 16;
                            currentLevelIndex = 6;
                            pendingScreen = 286;
                            fadeOut = true;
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
                    // Field 6 holds the chosen index into the value list node, wrapping at that
                    // list's item count. It is written before handleNodeAction runs, so that
                    // method already sees the new value.
                    setNodeField(nodeIndex, 6, (offset + 1 + optionCount) % optionCount);
                    handleNodeAction(true);
                    resetTextScroll();
                    break;
                }
                default:
                    break;
            }
        }

        if (loadProgress2 == 1048576) {   // back key (0x100000)
            loadProgress2 = 0;
            handleNodeAction(false);
            // Read as a signed byte: a root node stores 0, so back does nothing there, and a
            // parent id of 128 or more would also be ignored.
            byte parentNode = mapBytes[currentNode * 7 + 3];
            if (parentNode > 0) {
                enterNode(parentNode, 0);
            }
        }
    }

    private static void enterNode(int nodeId, int mode) {
        currentNode = nodeId;
        cursorY = 0;

        // Entering node 3 clears gameOver and starts the cursor on its third item. Entering node
        // 19 sets gameOver, which switches drawHud and drawChoices to the top and bottom bar
        // layout.
        if (nodeId == 3) {
            unloadResource(enemyTypes[difficulty3]);
            gameOver = false;
            cursorY = 2;
        } else if (nodeId == 19) {
            gameOver = true;
        }

        // Resetting the cursor sprite's y to 0 makes it slide in from the top toward the first
        // target.
        rotationSpeed = 0;
    }

    // node records are 7 bytes each
    private static void setNodeField(int iId, int iField, int iValue) {
        // Stores only the low 8 bits. getNodeField reads fields back as 0..255, so values above
        // 255 do not round-trip, e.g. 300 comes back as 44.
        mapBytes[iId * 7 + iField] = (byte) iValue;
    }

    private static int getNodeField(int iId, int iField) {
        // The mask makes fields unsigned (0..255). The parent lookup in updateGame reads the raw
        // byte instead, so there a stored id of 128 or more reads as negative.
        return mapBytes[iId * 7 + iField] & 0xff;
    }

    /**
     * draws the background and the screen bars
     * @param pauseHud 0 draws the background and the bottom bar, otherwise the top and bottom bars with the title
     */
    private static void drawHud(int pauseHud) {
        setMapClip(mainGraphics, 0, 0, 240, 320);

        if (pauseHud == 0 && pauseMenuIndex != 0) {

            // background image
            if (backgroundSprite != null) {
                // && binds tighter than ||, so screenState 8 always uses frame 1, whatever
                // currentLevelIndex is.
                if (currentLevelIndex != 6 && currentLevelIndex != 5 && currentLevelIndex != 3 && screenState != 4 || screenState == 8) {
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
        // Closes any file left open, including the language file reopened by case 18 of
        // handleNodeAction.
        closeFile();
        int cursorTarget = 0;
        setMapClip(mainGraphics, 0, 0, 240, 320);
        if (pauseMenuIndex == 0) {

            if (backgroundSprite != null) {
                backgroundSprite.paintFrame(mainGraphics, 0, 0, 0, 0, 0, 0, 0);
                if (blinkCounter++ % 10 < 5) {
                    drawString(getString(1006), 0, 280, 240, 1, false, 1);
                }
                drawHeader();
                return;
            }

        } else {

            int itemY = 88;
            int spacing = 26;
            int optionCount = getNodeField(currentNode, 5);
            if (gameOver) {
                // Centres the rows vertically, e.g. 4 items: (320 - 104) / 2 = 108.
                itemY = (320 - optionCount * 26) / 2;
                spacing = 26;
                drawAnimatedSprite(37, 4, animTick, 120, itemY + 2);
            } else if (!gameOver && getNodeField(currentNode + 1, 4) == 3) {
                // Centres rows of fontHeight text with 30 px pitch inside a 200 px band starting
                // at y 51. With fontHeight 16 and 3 items: 51 + (200 - 48 - 28) / 2 = 113.
                itemY = 51 + (200 - optionCount * fontHeight - (optionCount - 1) * (30 - fontHeight)) / 2;
                spacing = 30;
                drawString(getString(234), 0, 50, 240, 1, false, 2);
                drawAnimatedSprite(37, 7, 0L, 120, 85);
            }
            if (currentNode == 3) {
                // One frame per number of visible items: all rows shown gives 7, and each hidden
                // row lowers it by one, down to 5.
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
                // Same hiding rules as the cursor steps in updateGame. A hidden row is neither
                // drawn nor given a row position.
                if ((optionType + 8 != 8 || optionFlags[11] != 0) && optionType + 8 != 19) {
                    // Labels are strings from id 229 on, e.g. optionType 3 -> 232. Variants 1 and
                    // 2 of that row use 249 and 250.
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
                            // Looks up the label of the chosen value: list node + 1 + the index
                            // kept in field 6.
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
                            if (bestLevel < 0) {
                                bestLevel = 0;
                            }
                            String value = languageCodes[bestLevel];
                            label = new StringBuffer().append(label).append(": ").append(value).toString();
                        } else if (optionType + 8 == 17) {
                            String value;
                            if (difficulty == 0) {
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
                            // Vertical centre of the selected row; the cursor sprite eases toward
                            // it below.
                            cursorTarget = itemY + fontHeight / 2 - 1;
                        }

                        drawAnimatedSprite(37, cursorY == item ? 3 : 2, animTick, 120, itemY + fontHeight / 2 - 1);
                        if (nodeType != 3 && nodeType != 2) {
                            drawString(label, 0, itemY, 240, 1, false, highlight);
                        } else {
                            menus[20].measureString(label);
                            // Labels narrower than the 155 px box at x 45 are drawn whole. Wider
                            // ones are cut to 17 characters plus "..." unless selected.
                            if (Sprite.stringWidth < 155) {
                                drawString(label, 0, itemY, 240, 1, false, highlight);
                            } else if (cursorY != item) {
                                drawString(new StringBuffer().append(label.substring(0, 17)).append("...").toString(), 0, itemY,
                                        240, 1, false, highlight);
                            } else {
                                // the selected long label scrolls back and forth inside its box
                                mainGraphics.setClip(45, itemY - 4, 155, 20);
                                int scrollLimit;
                                // The selected long label swings 1 px per frame between
                                // -scrollLimit and +scrollLimit, with at least 10 px of travel.
                                // E.g. a 200 px label swings -45..45.
                                if ((scrollLimit = Sprite.stringWidth - 155) < 10) {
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
                                if (hudImage == null) {
                                    // The lock image is loaded on first use only. After a failure
                                    // it is set back to null, so loading is retried and the error
                                    // printed on every frame.
                                    hudImage = Image.createImage("/lock.png");
                                }

                                if (hudImage != null) {
                                    mainGraphics.drawImage(hudImage, 180, itemY - 2, 0);
                                }
                            } catch (Exception e) {
                                System.out.println(new StringBuffer().append("lock exception ").append(e.toString()).toString());
                                hudImage = null;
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

            // Moves the cursor a bounded step toward its target each frame instead of jumping
            // there.
            rotationSpeed += clampScrollStep(cursorTarget - rotationSpeed);
            drawAnimatedSprite(37, 0, animTick, 0, rotationSpeed);
            drawChoiceButtons(false, 255, 255);
        }
    }

    private static void resetTextScroll() {
        textOffset = 0;
        textDirection = 1;
    }

    /**
     * Maps a distance to a step that never overshoots: over 40 gives 20; 20..40 gives 14; 7..19
     * gives 40% + 1 (10 -> 5, 19 -> 8); 2..6 gives 1; 0 and 1 stay unchanged. The sign is restored
     * at the end.
     */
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
            // Field 2 picks the right icon and field 3 the left; 255 means none. A right value of
            // 2 or 3 is remapped to a frame, and any left value other than 255 becomes frame 289.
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
            // A right value of 100 draws string 1013 as text instead of an icon frame.
            if (rightIcon == 100) {
                drawString(getString(1013), -1, 305, 240, 8, false, 1);
                drawSoftKeys(-1, 1013);
            } else {
                drawSoftKeys(-1, 1);
                if (nodeIndex != 21) {
                    menus[20].drawFrame(mainGraphics, rightIcon, softkeyX, 307, 0);
                }
            }
        }

        if (leftIcon != 255) {
            drawSoftKeys(1, -1);
            menus[20].drawFrame(mainGraphics, leftIcon, 2, 307, 0);
        }

        menus[20].setCurrentPalette(0);
    }

    private static void handleNodeAction(boolean selected) {
        // The cases below switch on the absolute node index of the selected row, so they depend on
        // the node table's layout.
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
                    if (difficulty == 0) {
                        difficulty = GameThread.defaultVolume;
                    } else {
                        difficulty = 0;
                    }

                    audio.stopAll();

                    try {
                        // Sound-loading errors are ignored, and the short sleeps give the sound
                        // time to load before it is played.
                        GameThread.loadSound(19);

                        for (int i = 0; i < 10; i++) {
                            sleep(1);
                        }
                    } catch (Exception e) {
                    }

                    playMusic(19);
                    saveOrLoadRecord(true);
                    return;
                case 15:
                    // Index 0 in the list kept in field 6 means sound on. updateGame has already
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
                    // Cycles the language index through 0..4 so it stays inside languageCodes.
                    if (++bestLevel > 4) {
                        bestLevel = 0;
                    }

                    // The old table is dropped before the new language file is read into it.
                    stringTable = null;
                    storeSaveValue(difficulty2);

                    openFile(new StringBuffer().append("/").append(languageCodes[bestLevel]).toString());
                    readStringTable(dis);
                    closeFile();
                    switch (bestLevel) {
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
                    if (canResume && nightLevel >= 0) {
                        audio.playTrack(nightLevel);
                        nightLevel = -1;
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
            if (nightLevel >= 0) {
                audio.playTrack(nightLevel);
                nightLevel = -1;
            }
            gameOver = false;
        }
    }

    /**
     * @param keyIndex key mask
     * @return is key pressed
     */
    public static boolean isKeyPressed(int keyIndex) {
        // True if any bit of the mask is held, so a mask with several bits, like 2105360, matches
        // any one of them.
        if ((frameCounter & keyIndex) != 0) {
            return true;
        }
        return false;
    }

    private static void drawFade(int fadeLevel) {
        int[] buffer = fadeBuffer;
        // Integer steps scale 0..255 into an alpha value, e.g. fadeLevel 128 -> 50 -> 127, and 255
        // -> 99 -> 252. Alpha therefore never reaches 255.
        int alpha = fadeLevel * 100 / 256 * 255 / 100;
        int length = buffer.length;

        for (int i = 0; i < length; i++) {
            // Old alpha is cleared first, so the same buffer can be redrawn each frame with a new
            // alpha.
            buffer[i] &= 0xffffff;

            // keep the key colours fully transparent
            if (buffer[i] != 16711935 && buffer[i] != 16253176) {
                buffer[i] |= alpha << 24;
            }
        }

        // 240 x 224 pixels drawn at y 76, matching the 53760-entry buffer.
        mainGraphics.drawRGB(fadeBuffer, 0, 240, 0, 76, 240, 224, true);
    }

    /**
     * Steps the fading text screens and the scrolling text screen that follows them.
     */
    private static void updateTransition() {
        // States: 0 renders the first text; 1, 4 and 7 fade it in; 2, 5 and 8 hold it; 3 and 6
        // fade out and render the next text; 9 scrolls the credits; 10 waits for a key.
        switch (currentLevelIndex) {
            case 0:
                // Clears the references to palette 1's images before the off-screen buffer is
                // allocated.
                if (backgroundSprite.paletteImages[1] != null) {
                    for (int i = 0; i < backgroundSprite.paletteImages[1].length; i++) {
                        backgroundSprite.paletteImages[1][i] = null;
                    }

                    backgroundSprite.paletteImages[1] = null;
                }

                if (backBuffer2 == null) {
                    backBuffer2 = Image.createImage(240, 224);
                }

                // mainGraphics is pointed at the off-screen image so drawString renders into it.
                // It must be restored before leaving this state.
                backGraphics = mainGraphics;
                mainGraphics = backBuffer2.getGraphics();
                // The fill uses one of the colours drawFade keeps fully transparent, so only the
                // text pixels fade.
                mainGraphics.setColor(16711935);
                mainGraphics.fillRect(0, 0, 240, 224);
                drawString(getString(1000), 0, 5, 240, 1, false, 1);
                fadeBuffer = new int[53760];
                backBuffer2.getRGB(fadeBuffer, 0, 240, 0, 0, 240, 224);
                mainGraphics = backGraphics;
                currentLevelIndex++;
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
                // At 6 per frame a full fade in takes about 43 frames.
                fadeLevel += 6;
                // Skipping jumps straight to full opacity. skipRequested stays set, so the next
                // hold state ends at once.
                if (isKeyPressed(1048576)) {
                    fadeLevel = 256;
                    skipRequested = true;
                }

                if (fadeLevel > 255) {
                    fadeLevel = 255;
                    fadeTimer = 0;
                    currentLevelIndex++;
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

                // States 2 and 5 hold for 220 frames; state 8 holds for 30, then builds the
                // credits text.
                if (currentLevelIndex != 2 && currentLevelIndex != 5) {
                    if (fadeTimer >= 30) {
                        fadeTimer = 0;
                        currentLevelIndex++;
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

                        // The wrapped height of the credits bounds the scroll in state 9.
                        creditsHeight = menus[20].getWrappedHeight(creditsText, 240);
                    }
                } else if (fadeTimer >= 220) {
                    fadeTimer = 0;
                    currentLevelIndex++;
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
                    // Skipping ends the fade out on this frame, and clearing the flag lets the
                    // next text fade in normally.
                    fadeLevel = -1;
                    skipRequested = false;
                }

                if (fadeLevel < 0) {
                    backGraphics = mainGraphics;
                    mainGraphics = backBuffer2.getGraphics();
                    mainGraphics.setColor(16711935);
                    mainGraphics.fillRect(0, 0, 240, 224);
                    if (currentLevelIndex == 3) {
                        drawString(getString(1071), 0, 55, 240, 1, false, 1);
                    } else {
                        drawString(getString(1001), 0, 55, 240, 1, false, 1);
                    }

                    fadeBuffer = new int[53760];
                    backBuffer2.getRGB(fadeBuffer, 0, 240, 0, 0, 240, 224);
                    mainGraphics = backGraphics;
                    fadeLevel = 0;
                    fadeTimer = 0;
                    currentLevelIndex++;
                }

                drawChoiceButtons(true, 100, 255);
                return;
            case 9:
                mainGraphics.setClip(0, 0, 240, 320);
                if (backgroundSprite != null) {
                    backgroundSprite.paintFrame(mainGraphics, 2, 0, 0, 0, 0, 0, 0);
                }

                mainGraphics.setClip(0, 76, 240, 224);
                // The text starts at y 131 and rises 2 px per frame until it has moved past
                // creditsHeight.
                drawString(creditsText, 0, 131 - fadeTimer, 240, 1, false, 1);
                if ((fadeTimer += 2) > creditsHeight) {
                    fadeTimer -= 2;
                    // Keeps the final text position so state 10 draws the credits where the scroll
                    // stopped.
                    accuracyBonus = 131 - fadeTimer;
                    backBuffer2 = null;
                    backGraphics = null;
                    fadeBuffer = null;
                    fadeTimer = 0;
                    currentLevelIndex++;
                    mainGraphics.setClip(0, 0, 240, 320);
                    return;
                }
                return;
            case 10:
                // Without extra content the sequence ends here and returns to menu node 3.
                if (!Options.hasExtraContent()) {
                    currentLevelIndex = 0;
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
                drawString(creditsText, 0, accuracyBonus, 240, 1, false, 1);
                mainGraphics.setClip(0, 0, 240, 320);
                // fadeTimer runs 1..5 and resets at 6, so the prompt shows on 4 frames out of
                // every 6.
                if (++fadeTimer > 5) {
                    fadeTimer = 0;
                } else if (fadeTimer >= 2) {
                    drawString(getString(1043), 0, 226, 240, 1, false, 1);
                }

                if (isKeyPressed(8208)) {
                    creditsText = null;
                    currentLevelIndex = 0;
                    backgroundSprite = null;
                    audio.stopAll();
                    if (bestLevel < 0) {
                        bestLevel = 0;
                    }

                    Options.launch(getString(1056), bestLevel);

                    screenState = 15;
                }
                return;
            default:
                return;
        }
    }
}
