import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    private static byte levelData[];
    private static long frameStart;
    private static long codeValue;
    private static byte levelData2[];
    private static short probabilities[];
    private static Sprite currentMenu = null;
    private static int sizeTable[] = {
        136, 138, 148, 133, 89, 172, 87, 161, 80, 200,
        76, 125, 72, 138, 58, 134, 52, 129
    };
    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics backBuffer;
    private static Image bufferImage;
    /**
     * Created during class initialisation, so the 240x320 buffer exists before any instance.
     */
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
    private static Sprite helpSprite;
    private static boolean paused = false;
    private static boolean running;
    public static long animTick;
    private static boolean firstFrame = true;
    private static boolean loaded = false;
    public static int cursorIndex2;
    private static int frameCounter;
    private static int dragX;
    private static int dragY;
    public static int keyRepeat;
    public static int freeSlots[];
    public static Entity entities[];
    private static int firstActor;
    private static int endActor;
    public static int actorCount;
    public static int activeCount;
    public static int enemyCount;
    public static int actorGroups[][];
    public static int entityGridCount[];
    public static int bonusFlag;
    public static int frameIndex;
    public static int bulletCount;
    public static int bombCount;
    public static int menuSelection;
    public static int funds;
    public static int cameraXUnits;
    public static Entity playerEntity;
    /**
     * Holds 111 entries; the index range 0..110 is fixed by this size.
     */
    public static byte chunkData[][][] = new byte[111][][];
    public static int currentValue;
    public static int lastMenuItem = -1;
    public static int itemCount;
    public static int viewX;
    public static int cameraX;
    public static int depth;
    public static boolean soundEnabled = true;
    public static int armorLevel;
    public static Random random = new Random();
    private static String stringTable[];
    /**
     * Indexed directly by sprite tag read from resource files, so tags must be below 63.
     */
    public static Sprite menus[] = new Sprite[63];
    private static boolean autoFire2;
    public static int comboCount;
    public static boolean canAnimate = true;
    static int dialogTimer;
    static int cursorIndex;
    private static int menuAnimTick = 0;
    private static int languageIndex = 0;
    private static boolean initDone = false;
    private static long lastFrameTime;
    private static boolean continueAvailable = false;
    private static long pauseStart = 0L;
    private static String fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
    public static String appUrl = null;
    public static int difficulty2 = 2;
    public static boolean debugMode = false;
    private static int bestLevel = 0;
    /**
     * Step counter shared by several states; -2 is the first step of the loading screen.
     */
    private static int currentLevelIndex = -2;
    private static int menuTimer = 0;
    private static Sprite backgroundImage = null;
    private static String errorText = null;
    private static String loadingText2 = null;
    private static boolean logoLoaded = false;
    private static int creditsY;
    static int aiDifficulty;
    private static boolean loading;
    static boolean gameOver2;
    private static long flagBits;
    private static int previousState = -1;
    private static int helpPage = 0;
    /**
     * One row per help page; each row lists the string ids joined into that page.
     */
    private static int helpTextIds[][] = {
        {
            1163, 1164
        }, {
            1165, 1166
        }, {
            1167
        }, {
            1168
        }, {
            1169
        }, {
            1170
        }, {
            1171
        }, {
            1172
        }
    };
    static Entity enemyList[] = new Entity[5];
    static int selectedPlane;
    /**
     * Sprite ids of the selectable planes; selectedPlane indexes this array and enemyList.
     */
    private static byte enemyTypes[] = {
        5, 6, 58, 7, 41
    };
    private static int lastFireTime;
    private static int pendingScreen;
    private static Entity helperSprite;
    private static int healthPoints;
    private static boolean bombHeld;
    static boolean exitRequested;
    static boolean exitRequested2;
    static boolean controlsInverted;
    private static Sprite backgroundSprite;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int explosionCount;
    private static int debrisCount;
    private static int gameMode;
    public static byte actorFlags[];
    private static byte actorStatus[];
    public static Entity activeSprite;
    static Entity cameraFocus;
    public static int statPercent;
    public static int statFinal;
    public static int statScore;
    public static int statCountB;
    public static int statCountA;
    public static int statIcon;
    private static boolean cloudsEnabled;
    private static int blinkTimer;
    private static int confirmIndex;
    private static boolean gameOver;
    private static int rotationSpeed;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static String creditsText;
    public static int fontHeight;
    public static int maxBombs;
    public static int maxMissiles;
    public static boolean soundReady;
    private static char charBuffer[];
    static boolean hintShown;
    private static int levelOrder[];
    private static int levelCounts[];
    static byte saveData[];
    private static byte optionFlags[];
    private static byte highscoreData[];
    public static int currentLevelId;
    private static GameThread audio;
    public static boolean autoFire;
    public static DataInputStream resourceStream;
    public static int currentLevel;
    private static boolean fading;
    private static boolean audioReady;

    /**
     * Runs one frame of the screen state machine on screenState. Most states reuse
     * currentLevelIndex and bgOffsetX as step counters, and the message panel chosen through msgId
     * is drawn after the state's own drawing.
     */
    private void updateAndRender()
    {
        try
        {
            int msgId = -1;
            // Text scrolling is reset only on the first frame of a new state.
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
                    if(!logoLoaded)
                    {
                        Options.init(GloftHAWX.instance, this, 240, 320);
                        logoLoaded = true;
                    }
                    // creditsY counts splash frames. Stage lengths are 48, 48, 35, 35 and 48
                    // frames, so the sequence ends on frame 214. It keeps counting after that, so
                    // reaching this state again skips straight to the last branch.
                    if(creditsY < 48)
                    {
                        fillScreenRect(0xffffff, -1, 0, 0, getWidth(), getHeight());
                        backgroundImage.paintFrame(mainGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
                        initDone = true;
                    } else
                    if(creditsY < 96)
                    {
                        fillScreenRect(0, -1, 0, 0, getWidth(), getHeight());
                        backgroundImage.paintFrame(mainGraphics, 3, getWidth() >> 1, getHeight() >> 1, 0);
                    } else
                    if(creditsY < 131)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        drawString(errorText, 10, 65, 220, 1, false, 1);
                    } else
                    if(creditsY < 166)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        backgroundImage.paintFrame(mainGraphics, 1, 120, 160, 0);
                        drawString(loadingText2, 0, 200, 240, 1, false, 1);
                    } else
                    if(creditsY < 214)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        backgroundImage.paintFrame(mainGraphics, 2, 120, 160, 0);
                    } else
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        backgroundImage = null;
                        errorText = null;
                        loadingText2 = null;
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
                                // Skips bytes up to the first 'A' marker. At end of stream
                                // readByte throws EOFException, which the outer handler rethrows.
                                for(tag = resourceStream.readByte(); tag != 'A'; tag = resourceStream.readByte());
                                if(tag == 'A')
                                {
                                    int size;
                                    if((size = resourceStream.readInt()) > 0)
                                    {
                                        currentMenu = new Sprite();
                                        currentMenu.load(resourceStream);
                                        currentMenu.prepare(0, 0, -1, -1, true);
                                    }
                                    closeFile();
                                }
                            }
                        }
                        // A negative bestLevel means no language was chosen yet, so the language
                        // picker (state 21) is shown first. Both paths then start the staged load
                        // of state 2 at step 1.
                        if(bestLevel < 0)
                        {
                            currentLevelIndex = 1;
                            startFade(1, 4);
                            screenState = 21;
                        } else
                        {
                            screenState = 2;
                            currentLevelIndex = 1;
                            startFade(1, 4);
                        }
                    }
                    creditsY++;
                    break;

                case 2: // '\002'
                    fillScreenRect(0, -1, 0, 0, 240, 320);
                    // currentLevelIndex is the load step here: 1 resources, 2 opens /cm2, 3 to 5
                    // read its blocks in file order, then 0 enters the main menu on the next
                    // frame. The reads depend on the stream position, so steps 3 to 5 cannot be
                    // reordered.
                    if(currentLevelIndex > 0)
                    {
                        startFade(currentLevelIndex, 4);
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
                                    int size;
                                    if((size = resourceStream.readInt()) > 0)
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
                    if(currentLevelIndex == 0)
                    {
                        drawString(new StringBuffer().append(getString(1007)).append(getString(1008)).toString(), 0, 156, 240, 1, false, 1);
                        // Zero in saveData[181] means unset, so the default is stored. The stored
                        // byte is read unsigned, so a value of 200 stays 200 rather than -56.
                        if(saveData[181] == 0)
                        {
                            armorLevel = GameThread.defaultLevel;
                            saveData[181] = (byte)GameThread.defaultLevel;
                        } else
                        {
                            armorLevel = saveData[181] & 0xff;
                        }
                        setNodeField(14, 6, 0);
                        screenState = 3;
                        playMusic(18);
                        enterNode(3, 0);
                    } else
                    if(currentLevelIndex == 1)
                    {
                        loadResources();
                    } else
                    if(currentLevelIndex == 2)
                    {
                        try
                        {
                            openFile("/cm2");
                        }
                        catch(Exception ex)
                        {
                            Exception trace = ex;
                            ex.printStackTrace();
                        }
                    } else
                    if(currentLevelIndex == 3)
                    {
                        skipInt(resourceStream);
                        readFrameData(resourceStream);
                    } else
                    if(currentLevelIndex == 4)
                    {
                        skipInt(resourceStream);
                        readCompressedTable(resourceStream);
                    } else
                    if(currentLevelIndex == 5)
                    {
                        skipInt(resourceStream);
                        readByteArrays(resourceStream);
                        currentLevelIndex = 0;
                    }
                    if(currentLevelIndex > 0)
                    {
                        currentLevelIndex++;
                        collectGarbage();
                    }
                    break;

                case 3: // '\003'
                    updateGame();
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
                        // Entries below actorCount in freeSlots are kept, and this frame's update
                        // list is appended after them. activeCount marks where the actor slots end
                        // and enemyCount where the pool entries end.
                        int freeCount = actorCount;
                        if(dialogTimer > 0)
                        {
                            dialogTimer--;
                            stopAudio();
                            playMusic(17);
                        } else
                        {
                            if(currentLevelId == 17)
                            {
                                GameThread.stopSound(17);
                            }
                            if(!GameThread.isPlaying(0) && !playerEntity.removed && autoFire && !gameOver2)
                            {
                                playMusic(0);
                            } else
                            if(!audio.isActive())
                            {
                                chooseResourceType();
                            }
                        }
                        // Rebuild the update list and the per-group entity lists for this frame
                        entityGridCount = new int[actorGroups.length];
                        // Counters start at zero every frame, so each group list is rebuilt. The
                        // player's group list always starts with bonusFlag.
                        actorGroups[playerEntity.group][entityGridCount[playerEntity.group]++] = bonusFlag;
                        for(int idx = 0; idx < gameMode; idx++)
                        {
                            // A spawn point spawns only when none of bits 0x01, 0x02, 0x20 and
                            // 0x80 is set and it overlaps a tile.
                            if((actorFlags[idx] & 2) == 0 && (actorFlags[idx] & 0x20) == 0 && (actorFlags[idx] & 1) == 0 && (actorFlags[idx] & 0x80) == 0 && overlapsTile(idx))
                            {
                                spawnEntity(idx, 0);
                            }
                        }

                        // Walks the actor slots flagged 0x80 in actorStatus. A removed entity is
                        // unlinked and cleared. A persistent one is always updated and grouped.
                        // Others are updated while on screen; off screen they are skipped but
                        // kept, unless removeOffscreen is set, in which case they fall through and
                        // are marked removed for the next frame.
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
                                            // The chain mixes an object link backwards (previous)
                                            // with an index link forwards (nextIndex); both sides
                                            // are patched so the chain skips this slot. -1 ends
                                            // the chain.
                                            entities[slot].previous.nextIndex = entities[slot].nextIndex;
                                        }
                                        if(entities[slot].nextIndex != -1)
                                        {
                                            entities[entities[slot].nextIndex].previous = entities[slot].previous;
                                        }
                                        if(entities[slot].attachedCount > 0)
                                        {
                                            // Clears bit 0x08 of the spawn point's flags when the
                                            // entity had attachments, keeping all other bits.
                                            actorFlags[entities[slot].spawnIndex] &= 0xf7;
                                        }
                                    }
                                    clearSlot(slot);
                                    if(entities[slot].spawnIndex != -1)
                                    {
                                        // Bit 2 marks the spawn point as used. The spawn scan
                                        // above skips points with bit 2, so a removed entity does
                                        // not respawn from that point through this path.
                                        actorFlags[entities[slot].spawnIndex] |= 2;
                                    }
                                } else
                                if(entities[slot].persistent)
                                {
                                    freeSlots[freeCount++] = slot;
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
                                                // On-screen type 2 actors join the update list, but
                                                // they are neither advanced here nor added to a
                                                // group list.
                                                freeSlots[freeCount++] = slot;
                                                continue;
                                            }
                                            entities[slot].advance(false);
                                            int groupIdx;
                                            if((groupIdx = entities[slot].group) >= 0)
                                            {
                                                actorGroups[groupIdx][entityGridCount[groupIdx]++] = slot;
                                            }
                                            freeSlots[freeCount++] = slot;
                                            continue;
                                        }
                                        if(!entities[slot].removeOffscreen)
                                        {
                                            continue;
                                        }
                                    } else
                                    if(isOnScreen(entities[slot]) || !entities[slot].removeOffscreen)
                                    {
                                        freeSlots[freeCount++] = slot;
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
                        activeCount = freeCount;
                        // Partitions the entity pool so removed entities collect in front of
                        // frameIndex and live ones stay from frameIndex to the end. Entries
                        // between frameIndex and idx are already checked and live, so the swap
                        // only ever brings a checked live entity to idx. Example: frameIndex 3,
                        // entry 3 live, entry 4 removed: they swap and frameIndex becomes 4.
                        // frameIndex only grows, so pool slots are never handed back here.
                        for(int idx = frameIndex; idx < entities.length; idx++)
                        {
                            if(!entities[idx].removed)
                            {
                                // Entities with exactly this flags value are dropped off screen
                                // only when removeOffscreen is set. Others are dropped off screen
                                // whenever bits 16 to 23 of flags are all zero. Persistent
                                // entities are never dropped in either case.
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
                                // Entities move in the array, so slotIndex is rewritten for both;
                                // anything holding a pool position must read slotIndex again after
                                // this loop.
                                entities[idx].slotIndex = idx;
                                entities[frameIndex].slotIndex = frameIndex;
                                frameIndex++;
                            }
                        }

                        for(int idx = frameIndex; idx < entities.length; idx++)
                        {
                            freeSlots[freeCount++] = idx;
                            int groupIdx = entities[idx].group;
                            // Unlike the actor slots above, group is used here without a >= 0
                            // check, so every live pool entity must belong to a group.
                            actorGroups[groupIdx][entityGridCount[groupIdx]++] = idx;
                        }

                        enemyCount = freeCount;
                        if(activeSprite == null)
                        {
                            for(int idx = 0; idx < freeCount; idx++)
                            {
                                entities[freeSlots[idx]].update();
                            }

                            // aiDifficulty counts down to 0 in normal play while the player lives,
                            // and back up to at most 5 during a cutscene.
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
                                frameCounter = 0;
                                canAnimate = true;
                                // Skipping runs the whole remaining cutscene inside this one
                                // frame. loading stays true meanwhile, so the world is not drawn.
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
                            entities[bulletCount].update();
                            entities[bombCount].update();
                            for(int idx = 0; idx < freeCount; idx++)
                            {
                                // During a cutscene only types 2, 4 and 51 get a full update. Type
                                // 28 is advanced unless its flags hold one of the three listed
                                // values. Type 9 follows the player when its flags are 21 and is
                                // removed otherwise.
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
                                            entities[freeSlots[idx]].x = playerEntity.x;
                                            entities[freeSlots[idx]].y = playerEntity.y;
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
                    // Pause is refused while canAnimate is false, so a running cutscene cannot be
                    // paused.
                    if(isKeyPressed(0x200000) && canAnimate && screenState != 10)
                    {
                        screenState = 3;
                        GameThread.pauseSound(currentLevelId);
                        stopAudio();
                        enterNode(19, 0);
                    }
                    if(dialogTimer > 0)
                    {
                        menus[20].drawText(getString(1118), -5, 30, 240, 8, false, 1);
                        drawAnimatedSprite(14, 8, animTick, 150, 45);
                        // Bar width is frame width * elapsed / cursorIndex, multiplied first so
                        // integer division keeps precision. Example: cursorIndex 60, dialogTimer
                        // 15, width 100 gives 45 * 100 / 60 = 75. cursorIndex must be non-zero
                        // while dialogTimer is positive.
                        menus[14].paintModule(mainGraphics, 9, (cursorIndex - dialogTimer) * menus[14].getFrameWidth(9) / cursorIndex, 150, 45, 0, 0, 0);
                    }
                    break;

                case 6: // '\006'
                    continueAvailable = false;
                    screenState = 9999;
                    break;

                case 7: // '\007'
                    if(!gameOver)
                    {
                        drawHud(0);
                        drawAnimatedSprite(37, 4, 0L, 120, 100);
                        drawString(getString(1115), 0, 90, 240, 1, false, 1);
                        drawString(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 0, 140, 240, 1, false, 3);
                    } else
                    {
                        renderWorld(false);
                        drawFadeScreen();
                        drawHud(1);
                        drawPanel(mainGraphics, 0, 0, 240, 320);
                        drawAnimatedSprite(37, 7, 0L, 120, 100);
                        drawString(getString(1115), 0, (25 - fontHeight) / 2, 240, 1, false, 1);
                        if(currentLevelIndex == 1)
                        {
                            drawString(new StringBuffer().append(getString(1007)).append(getString(1010)).toString(), 45, 120, 150, 1, false, 1);
                        } else
                        {
                            drawString(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 45, 130, 150, 1, false, 1);
                        }
                    }
                    if(isKeyPressed(0x200000))
                    {
                        // Restart (step 1) restores stage, camera and depth from the values kept
                        // in bgOffsetY, explosionCount and debrisCount before reloading. Any other
                        // step saves the record and goes to the closing screen.
                        if(currentLevelIndex == 1)
                        {
                            screenState = 3;
                            Entity.stage = bgOffsetY;
                            cameraX = explosionCount;
                            depth = debrisCount;
                            resetGame();
                            loadResources();
                            enterNode(3, 0);
                            playMusic(18);
                            currentLevelIndex = 0;
                        } else
                        {
                            audio.shutdown();
                            saveOrLoadRecord(true);
                            screenState = 9999;
                        }
                    } else
                    if(isKeyPressed(0x100000))
                    {
                        currentLevelIndex = 0;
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
                    drawHud(0);
                    msgId = 1113;
                    if(currentLevelIndex >= 0)
                    {
                        drawString(getString(1023), 15, 91, 240, 4, false, 4);
                        drawString(new StringBuffer().append(currentLevelIndex > 0 ? statPercent : scaledStep(statPercent, bgOffsetX, 10)).append("%").toString(), 0, 91, 225, 8, false, 3);
                    }
                    if(currentLevelIndex >= 1)
                    {
                        drawString(getString(1024), 15, 115, 240, 4, false, 4);
                        // scoreMultipliers holds 7 values per comboCount row. Example: comboCount
                        // 2 starts at 14, so offset 5 reads entry 19.
                        drawString(new StringBuffer().append(formatNumber(Entity.timeBonus == 300 ? 1 : 0)).append(" x ").append(formatNumber(GameData.scoreMultipliers[comboCount * 7 + 5])).toString(), 0, 115, 225, 8, false, 3);
                    }
                    if(currentLevelIndex >= 2)
                    {
                        drawString(getString(1025), 15, 139, 240, 4, false, 4);
                        drawString(new StringBuffer().append(formatNumber(currentLevelIndex > 2 ? 0 : scaledStep(0, bgOffsetX, 5))).append(" x ").append(formatNumber(GameData.scoreMultipliers[comboCount * 7 + 4])).toString(), 0, 139, 225, 8, false, 3);
                    }
                    if(currentLevelIndex >= 3)
                    {
                        drawString(getString(1026), 15, 163, 240, 4, false, 4);
                        drawString(new StringBuffer().append(formatNumber(currentLevelIndex > 3 ? statCountA : scaledStep(statCountA, bgOffsetX, 10))).append(" x ").append(formatNumber(GameData.scoreMultipliers[comboCount * 7 + 3])).toString(), 0, 163, 225, 8, false, 3);
                    }
                    if(currentLevelIndex >= 4)
                    {
                        drawString(getString(1027), 15, 187, 240, 4, false, 4);
                        drawString(new StringBuffer().append(formatNumber(currentLevelIndex > 4 ? statCountB : scaledStep(statCountB, bgOffsetX, 5))).append(" x ").append(formatNumber(GameData.scoreMultipliers[comboCount * 7 + 2])).toString(), 0, 187, 225, 8, false, 3);
                    }
                    if(currentLevelIndex >= 5)
                    {
                        drawString(getString(1029), 15, 211, 240, 4, false, 4);
                        drawString(formatNumber(currentLevelIndex > 5 ? statScore : scaledStep(statScore, bgOffsetX, 10)), 0, 211, 225, 8, false, 3);
                    }
                    if(currentLevelIndex >= 6)
                    {
                        drawString(getString(1028), 15, 251, 240, 4, false, 4);
                        drawAnimatedSprite(37, statIcon, animTick, 220, 251);
                    }
                    if(currentLevelIndex >= 7)
                    {
                        drawString(getString(1030), 15, 275, 240, 4, false, 4);
                        drawString(formatNumber(currentLevelIndex > 7 ? statFinal : scaledStep(statFinal, bgOffsetX, 10)), 0, 275, 225, 8, false, 3);
                    }
                    // The old value is compared before the increment, so each result row counts up
                    // over 11 frames (bgOffsetX 0 to 10) before the next row appears.
                    if(bgOffsetX++ == 10)
                    {
                        bgOffsetX = 0;
                        currentLevelIndex++;
                        cloudsEnabled = false;
                    }
                    if(currentLevelIndex > 7)
                    {
                        firstFrame = true;
                    }
                    if(isKeyPressed(0x202010) && currentLevelIndex > 7)
                    {
                        currentLevelIndex = 0;
                        bgOffsetX = 0;
                        if(markSlotVisited())
                        {
                            currentLevel = 0;
                            resetInputState();
                            screenState = 3;
                            enterNode(3, 0);
                            playMusic(18);
                            currentLevelIndex = 0;
                        } else
                        {
                            screenState = 16;
                            int found = 0;
                            // Searches the next level in a 0..8 ring whose bit levelCounts[n] is
                            // still clear in optionFlags[levelOrder[n]]. A level without bit 0x20
                            // restarts the search at 0. The loop ends only if some reachable level
                            // has 0x20 set and its bit clear.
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
                            currentLevelIndex = 6;
                            pendingScreen = 286;
                            collectGarbage();
                            frameCounter = 0;
                            cursorIndex2 = 0;
                            dragX = 0;
                            dragY = 0;
                        }
                    } else
                    if(isKeyPressed(0x202010) && currentLevelIndex <= 7)
                    {
                        currentLevelIndex = 8;
                        frameCounter = 0;
                        dragX = 0;
                    }
                    drawChoiceButtons(true, 255, 289);
                    break;

                case 10: // '\n'
                    renderWorld(false);
                    drawHud(1);
                    if(exitRequested && !exitRequested2)
                    {
                        drawTextPage();
                    }
                    if(exitRequested2)
                    {
                        // Once exit is confirmed, one frame shows the notice and sets bgOffsetX to
                        // 5, so the next frame returns to play and resets the flags.
                        if(bgOffsetX > 4)
                        {
                            screenState = 5;
                            bgOffsetX = 0;
                            exitRequested2 = false;
                            exitRequested = false;
                            frameCounter = 0;
                            break;
                        }
                        if(controlsInverted && !exitRequested)
                        {
                            fillScreenRect(0, -1, 0, 236, 240, 21);
                            drawString(getString(1056), 0, 240, 240, 1, false, 0);
                        }
                        bgOffsetX = 5;
                        break;
                    }
                    if(isKeyPressed(0x100000))
                    {
                        exitRequested2 = true;
                        exitRequested = false;
                        maxBombs = 0;
                        maxMissiles = 0;
                        soundReady = false;
                    }
                    break;

                case 12: // '\f'
                    int textY;
                    if(gameOver)
                    {
                        renderWorld(false);
                        drawFadeScreen();
                        drawHud(1);
                        msgId = -1;
                        textY = 105;
                    } else
                    {
                        drawHud(0);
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
                        // Left steps back with wrap to the last page and right steps forward
                        // modulo the page count. Example: with 8 pages, page 0 goes back to 7.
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
                        backgroundSprite.paintModule(mainGraphics, 1, 0, 0, 0, 0, 0, 0);
                    }
                    msgId = 983040;
                    drawCredits();
                    if(isKeyPressed(0x100000))
                    {
                        screenState = 3;
                        currentLevelIndex = 0;
                        creditsText = null;
                        enterNode(3, 0);
                    }
                    drawChoiceButtons(true, 288, 255);
                    break;

                case 14: // '\016'
                    drawHud(0);
                    msgId = 917504;
                    drawPanel(mainGraphics, 0, 87, 240, 233);
                    // currentLevelIndex is the scroll offset here, growing by 10 per frame up to
                    // 90. Rows are drawn only once their y reaches 70.
                    if(currentLevelIndex < 90)
                    {
                        currentLevelIndex += 10;
                    }
                    for(int idx = 0; idx < 10; idx++)
                    {
                        if(currentLevelIndex + idx * 20 >= 70)
                        {
                            drawString(new StringBuffer().append(getString(1036)).append(idx + 1).toString(), 4, currentLevelIndex + idx * 20, 240, 4, false, 0);
                            // Each highscore record is 12 bytes: byte 0 non-zero marks it used,
                            // the name starts at offset 2 and the score at offset 8. Example:
                            // record 3 has its name at byte 38 and its score at 44.
                            if(highscoreData[idx * 12] != 0)
                            {
                                drawString(readName(highscoreData, idx * 12 + 2), 68, currentLevelIndex + idx * 20, 240, 4, false, 0);
                                drawString(formatNumber(readInt2(highscoreData, (idx * 12 + 2) + 6)), 0, currentLevelIndex + idx * 20, 236, 8, false, 1);
                            } else
                            {
                                drawString("--", 68, currentLevelIndex + idx * 20, 240, 4, false, 0);
                                drawString("--", 0, currentLevelIndex + idx * 20, 236, 8, false, 1);
                            }
                        }
                    }

                    if(frameCounter != 0)
                    {
                        currentLevelIndex = 90;
                    }
                    if(isKeyPressed(0x100000))
                    {
                        screenState = 3;
                        enterNode(3, 0);
                        currentLevelIndex = 0;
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
                    // Keys are turned into codes for Options. A true result means Options is
                    // finished, and control goes back to the main menu.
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
                    drawHud(0);
                    if(currentLevelIndex == 0)
                    {
                        msgId = 1115;
                        drawString(getString(1012), 0, 110, 240, 1, false, 2);
                        drawChoiceButtons(true, 288, 289);
                        if(isKeyPressed(0x200000))
                        {
                            resetProgress();
                            saveOrLoadRecord(true);
                            comboCount = 1;
                            currentLevelIndex = 1;
                        }
                        if(isKeyPressed(0x100000))
                        {
                            screenState = 3;
                            enterNode(3, 0);
                        }
                    } else
                    if(currentLevelIndex == 1)
                    {
                        drawAnimatedSprite(37, 4, 0L, 120, 100);
                        msgId = 1116;
                        int optionCount = saveData[179] != 1 ? 3 : 4;
                        // Centres optionCount rows, 30 px apart, inside a 206 px band starting at
                        // y 51. Example: 4 options and fontHeight 16 give 51 + (206 - 64 - 42) / 2
                        // = 101, so the rows sit at 101, 131, 161 and 191.
                        int optionY = 51 + (206 - optionCount * fontHeight - (optionCount - 1) * (30 - fontHeight)) / 2;
                        int selectedY = 0;
                        for(int opt = 0; opt < optionCount; opt++)
                        {
                            if(comboCount == opt)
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

                        rotationSpeed += scrollStep(selectedY - rotationSpeed);
                        drawAnimatedSprite(37, 0, animTick, 0, rotationSpeed);
                        String line;
                        // A startValues entry of -1 shows string 1021 instead of a number.
                        drawString(line = new StringBuffer().append(getString(1019)).append("  ").append(GameData.startValues[comboCount] != -1 ? new StringBuffer().append("").append(GameData.startValues[comboCount]).toString() : getString(1021)).toString(), 0, 215, 240, 1, false, 1);
                        if(fadeIn)
                        {
                            if(isKeyPressed(0x202010))
                            {
                                // resetProgress runs before the choice is stored, so comboCount is
                                // saved beforehand and put back.
                                int savedChoice = comboCount;
                                resetProgress();
                                comboCount = savedChoice;
                                currentLevelIndex = 7;
                                optionFlags[9] = (byte)comboCount;
                                bgOffsetX = 0;
                                if(comboCount == 3)
                                {
                                    saveData[178] = 0;
                                }
                                Entity.stage = 0;
                                currentLevel = 0;
                                cameraX = 2;
                                selectedPlane = 0;
                                // The six name characters go to optionFlags[14..19]; the byte cast
                                // keeps only the low 8 bits of each char.
                                for(int slotIdx = 0; slotIdx < 6; slotIdx++)
                                {
                                    optionFlags[slotIdx + 14] = (byte)charBuffer[slotIdx];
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
                                // Adding optionCount - 1 instead of subtracting 1 keeps the
                                // remainder non-negative. Example: 0 with 4 options gives 3.
                                comboCount = (comboCount + optionCount - 1) % optionCount;
                            } else
                            if(isKeyPressed(0x10002))
                            {
                                comboCount = (comboCount + 1) % optionCount;
                            }
                        }
                        drawChoiceButtons(true, 288, 289);
                    } else
                    if(currentLevelIndex == 7)
                    {
                        fillScreenRect(0, -1, 0, 0, 240, 320);
                        stopAudio();
                        startFade(bgOffsetX, 5);
                        // Loads one plane per frame: bgOffsetX 1 to 5 maps to enemyTypes[0..4].
                        // Step 6 finishes loading and sets bgOffsetX to -1, so the increment below
                        // leaves 0 before plane selection starts.
                        if(bgOffsetX != 0)
                        {
                            if(bgOffsetX >= 1 && bgOffsetX <= 5)
                            {
                                enemyList[bgOffsetX - 1] = new Entity();
                                enemyList[bgOffsetX - 1].type = enemyTypes[bgOffsetX - 1];
                                enemyList[bgOffsetX - 1].x = 30720;
                                enemyList[bgOffsetX - 1].y = 79360;
                                menus[enemyTypes[bgOffsetX - 1]] = new Sprite(enemyTypes[bgOffsetX - 1]);
                                menus[enemyTypes[bgOffsetX - 1]].loadImages(3);
                                Sprite.register(menus[enemyTypes[bgOffsetX - 1]]);
                                enemyList[bgOffsetX - 1].setState(7);
                            } else
                            if(bgOffsetX == 6)
                            {
                                Sprite.finishLoading(3, 300);
                                selectedPlane = 0;
                                currentLevelIndex = 3;
                                lastFireTime = 0;
                                bgOffsetX = -1;
                            }
                        }
                        bgOffsetX++;
                        collectGarbage();
                    } else
                    if(currentLevelIndex == 3)
                    {
                        msgId = -1;
                        updateScore();
                        if(fadeIn)
                        {
                            if(isKeyPressed(0x202010))
                            {
                                for(int idx = 0; idx < enemyTypes.length; idx++)
                                {
                                    enemyList[idx] = null;
                                    // Leaving with a choice unloads every plane except the
                                    // selected one. Backing out unloads all of them.
                                    if(idx != selectedPlane)
                                    {
                                        unloadResource(enemyTypes[idx]);
                                    }
                                }

                                Entity.stage = 0;
                                currentLevel = 0;
                                depth = GameData.startValues[comboCount];
                                cameraX = 2;
                                if(fadeOut)
                                {
                                    currentLevelIndex = 6;
                                    pendingScreen = 286;
                                } else
                                {
                                    currentLevelIndex = 4;
                                    pendingScreen = 286;
                                }
                                for(int idx = 0; idx < 6; idx++)
                                {
                                    optionFlags[idx + 14] = (byte)charBuffer[idx];
                                }
                                saveOrLoadRecord(true);
                            } else
                            if(isKeyPressed(0x100000))
                            {
                                for(int idx = 0; idx < enemyTypes.length; idx++)
                                {
                                    enemyList[idx] = null;
                                    unloadResource(enemyTypes[idx]);
                                }
                                currentLevelIndex = 1;
                            } else
                            if(isKeyPressed(16392))
                            {
                                lastFireTime = 0;
                                selectedPlane = (selectedPlane + 1) % enemyTypes.length;
                                if(hintShown && selectedPlane == 4)
                                {
                                    selectedPlane = 0;
                                }
                            } else
                            if(isKeyPressed(4100))
                            {
                                lastFireTime = 0;
                                if(selectedPlane == 0)
                                {
                                    // Raising 0 to the length before subtracting keeps % away from
                                    // -1. Example: 0 becomes 5, then 4. With hintShown, index 4 is
                                    // skipped in both directions.
                                    selectedPlane = enemyTypes.length;
                                }
                                selectedPlane = (selectedPlane - 1) % enemyTypes.length;
                                if(hintShown && selectedPlane == 4)
                                {
                                    selectedPlane = 3;
                                }
                            }
                        }
                        drawChoiceButtons(true, 288, 289);
                    } else
                    if(currentLevelIndex == 4)
                    {
                        msgId = -1;
                        drawString(new StringBuffer().append(getString(1007)).append(getString(1009)).toString(), 0, 140, 240, 1, false, 3);
                        if(isKeyPressed(0x100000))
                        {
                            currentLevelIndex = 6;
                            pendingScreen = 286;
                        } else
                        if(isKeyPressed(0x202010))
                        {
                            currentLevelIndex = 5;
                            confirmIndex = 0;
                        }
                        drawChoiceButtons(true, 290, 289);
                    } else
                    if(currentLevelIndex == 8)
                    {
                        msgId = -1;
                        drawAnimatedSprite(37, 4, 0L, 120, 100);
                        drawString(getString(1220), 45, 140, 150, 1, false, 3);
                        if(isKeyPressed(0x100000))
                        {
                            currentLevelIndex = 6;
                            pendingScreen = 286;
                            soundEnabled = false;
                            saveOrLoadRecord(true);
                        } else
                        if(isKeyPressed(0x200000))
                        {
                            currentLevelIndex = 6;
                            pendingScreen = 286;
                            soundEnabled = true;
                            saveOrLoadRecord(true);
                        }
                        setNodeField(15, 6, soundEnabled ? 0 : 1);
                        drawChoiceButtons(true, 290, 289);
                    } else
                    if(currentLevelIndex == 5)
                    {
                        msgId = -1;
                        drawAnimatedSprite(37, 24, animTick, 120, 89);
                        drawAnimatedSprite(37, 0, animTick, 0, 120);
                        drawString(getString(1173), 0, 34, 240, 1, false, 2);
                        drawPanel(mainGraphics, 0, 0, 240, 320);
                        updateIntro();
                        if(isKeyPressed(0x100000))
                        {
                            if(confirmIndex > 1)
                            {
                                confirmIndex--;
                            } else
                            {
                                confirmIndex = 0;
                                playerEntity = null;
                                helperSprite = null;
                                currentLevelIndex = 6;
                                pendingScreen = 286;
                            }
                            healthPoints = 0;
                        } else
                        if(isKeyPressed(0x200000) || healthPoints > 30)
                        {
                            if(confirmIndex == 4)
                            {
                                currentLevelIndex = 8;
                                bombHeld = false;
                                confirmIndex = 0;
                                playerEntity = null;
                                helperSprite = null;
                                frameCounter = 0;
                            } else
                            {
                                if(confirmIndex == 3)
                                {
                                    bombHeld = false;
                                }
                                confirmIndex++;
                            }
                            healthPoints = 0;
                        }
                        if(healthPoints > 0)
                        {
                            healthPoints++;
                        }
                        drawChoiceButtons(true, 288, 289);
                    } else
                    if(currentLevelIndex == 6)
                    {
                        menuAnimTick = 0;
                        int arr[] = {
                            0, 1, 1, 1, 1, 1, 1, 1, 1
                        };
                        int idx = 0;
                        // Counts unlocked levels from index 1 on, stopping at the first one
                        // without bit 0x20; index 0 adds nothing. Example: levels 0 to 2 unlocked
                        // and 3 locked gives 2, so the selection wraps within 0..2.
                        do
                        {
                            if(idx >= 9 || (optionFlags[idx] & 0x20) == 0)
                            {
                                break;
                            }
                            menuAnimTick += arr[idx];
                            idx++;
                        } while(true);
                        msgId = -1;
                        drawCharacterSelect(menuAnimTick);
                        if(menuAnimTick >= 1)
                        {
                            drawAnimatedSprite(37, 10, animTick, 24, 20);
                            drawAnimatedSprite(37, 9, animTick, 207, 20);
                        }
                        // Input is ignored until blinkTimer runs out.
                        if(blinkTimer <= 0 && currentLevelIndex == 6)
                        {
                            if(isKeyPressed(0x100000))
                            {
                                screenState = 3;
                                enterNode(3, 0);
                            } else
                            if(isKeyPressed(0x202010))
                            {
                                screenState = 4;
                                currentLevelIndex = 0;
                            } else
                            if(isKeyPressed(4100))
                            {
                                int prevSel = currentLevel;
                                // Left from 0 wraps to the highest unlocked level and right from
                                // it wraps to 0. pendingScreen is set only when the selection
                                // really changes.
                                if(currentLevel == 0)
                                {
                                    currentLevel = menuAnimTick;
                                } else
                                {
                                    currentLevel--;
                                }
                                if(currentLevel != prevSel)
                                {
                                    pendingScreen = 286;
                                }
                            } else
                            if(isKeyPressed(16392))
                            {
                                int prevSel = currentLevel;
                                if(currentLevel == menuAnimTick)
                                {
                                    currentLevel = 0;
                                } else
                                {
                                    currentLevel++;
                                }
                                if(currentLevel != prevSel)
                                {
                                    pendingScreen = 286;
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
                    // the string file for the saved language (bestLevel; 0 or below means
                    // English), loads the strings and opens /cm. Each later step reads one tagged
                    // chunk from /cm until the -1 tag switches to the splash state.
                    if(currentLevelIndex == -2)
                    {
                        try
                        {
                            saveOrLoadRecord(false);
                            if(bestLevel <= 0)
                            {
                                Messages.getInstance().setLocale("en-US");
                                openFile("/EN");
                            }
                            // The bestLevel-to-file mapping must match the order of the language
                            // picker in state 21, which stores languageIndex into bestLevel.
                            if(bestLevel == 1)
                            {
                                Messages.getInstance().setLocale("fr-FR");
                                openFile("/FR");
                            }
                            if(bestLevel == 2)
                            {
                                Messages.getInstance().setLocale("it-IT");
                                openFile("/IT");
                            }
                            if(bestLevel == 3)
                            {
                                Messages.getInstance().setLocale("de-DE");
                                openFile("/DE");
                            }
                            if(bestLevel == 4)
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
                    if(currentLevelIndex != -1 && resourceStream != null)
                    {
                        byte tag;
                        // readByte is signed, so a 0xFF tag reads as -1 and ends the resource
                        // list. Any other tag other than 1 indexes menus, which has 63 entries, so
                        // tags must lie in 0..62.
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
                                errorText = getString(1003);
                                loadingText2 = getString(1002);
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
                                menus[37].loadImages(2);
                            }
                            Sprite.finishLoading(2, 300);
                        } else
                        {
                            int size;
                            if((size = resourceStream.readInt()) > 0)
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
                                    menus[tag].loadImages(2);
                                }
                            }
                        }
                    }
                    currentLevelIndex++;
                    collectGarbage();
                    break;

                case 19: // '\023'
                    updateTransition();
                    break;

                case 21: // '\025'
                    int highlight = 4;
                    fillScreenRect(0, -1, 0, 0, 240, 320);
                    // Every language gets highlight style 3; the default of 4 is never kept for
                    // values 0 to 4.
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
                    // All names are drawn in style 4 first, then the selected one is drawn again
                    // on top with the highlight.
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
                        bestLevel = languageIndex;
                        setNodeField_B(difficulty2);
                        // The old table is dropped before the new language file is read.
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
                        currentLevelIndex = 1;
                        startFade(1, 4);
                        collectGarbage();
                    }
                    break;

                case 9999:
                    // loadResources is called on every frame this screen is shown.
                    loadResources();
                    drawHud(0);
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
                        // appUrl receives the attribute name held in fullVersionUrlKey, and the
                        // main loop stops.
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
            finishFrame();
            if(msgId != -1)
            {
                drawPanel(mainGraphics, 0, 0, 240, 320);
                int textId;
                // msgId carries two encodings. Below 0x10000 it is a direct string id (1113, 1115,
                // 1116). Above that the upper 16 bits pick string id + 221: 786432 >> 16 = 12
                // gives string 233, 917504 gives 14 and string 235, 983040 gives 15 and string
                // 236. Upper value 11 gets the lower y of 90.
                if((textId = msgId >> 16) == 11)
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
            // Checked exceptions such as IOException from resource reads leave the frame
            // unchecked; the throw keyword tells the compiler this path does not return.
            throw rethrowUnchecked(t);
        }
    }
}
