import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{           
    private static byte[] levelBytes;
    private static long lastFrameTime;
    private static long frameDuration;
    private static byte[] resourceBytes;
    private static short[] shortTable;
    private static Sprite currentMenu = null;
    private static int[] sizeTable = {
                34 * 4, 69 * 2, 37 * 4, 19 * 7, 89,
                43 * 4, 87, 23 * 7, 80, 100 * 2,
                76, 25 * 5, 72, 69 * 2, 29 * 2,
                67 * 2, 52, 43 * 3
            };

    public static int screenState;
    public static Graphics mainGraphics;
    private static Graphics backBuffer;
    private static Sprite helpSprite;
    public static long animTick;
    private static boolean isPaused = false;
    
    public static int cursorIndex2;
    private static int frameCounter;

    public static int heldKeys;
    public static int[] freeSlots;
    public static Entity[] entities;
    private static int firstActor, endActor;
    public static int actorCount, activeCount, enemyCount;
    public static int[][] actorGroups;
    public static int frameIndex, bulletCount, wingmanSlot1, wingmanSlot2, menuSelection, fadeLevel2;
    public static int mapWidth, mapHeight;
    public static int cameraX, cameraX2;
    public static int targetIndex = -1, secondaryTargetIndex = -1;
    public static int levelTimer, levelFrames, scrollOffsetY, explosionTotal, bonusTotal;
    public static Sprite[] menus = new Sprite[63];
    public static boolean canAnimate = true;
    static int stateCounter;
    private static boolean needsRepaint = false;
    private static long pauseTime = 0L;
    private static boolean keyLocked = false;
    private static boolean hasFocus = false;
    private static int currentLevelIndex = -2;
    private static Sprite loadingSprite = null;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled;
    static boolean gameOver2;
    static int difficulty3;
    private static byte[] enemyTypes = {5, 6, 58, 7, 41};
    private static byte[] helperAnimations;
    static int difficultyLevel;
    private static int spawnTimer;
    static int[] radarValues;
    public static Entity activeSprite;
    public static int[] groupPositions;
    public static int[] groupCells;
    private static int[] emptyBounds;
    private static byte[] levelData2;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    public static int comboCount;
    public static int comboCount2;
    private static String creditsText;
    private static int creditsHeight;
    public static int maxBombs;
    public static int maxMissiles;
    public static DataInputStream resourceStream;
    
    /**
     * Runs one step of the tutorial, chosen by confirmIndex (0 to 4). Each step picks its caption
     * string id, and a second id set is used when GloftHAWX.zeemoteEnabled is on.
     */
    private static void updateIntro()
    {
        int text = 1174;
        if(GloftHAWX.zeemoteEnabled)
        {
            text = 1180;
        }

        boolean flag = false;
        switch(confirmIndex)
        {
        // Step 0 only builds the two actors and then moves on to step 1 straight away. Positions
        // are 8.8 fixed point: 0x7900 is 121 px and 0xa000 is 160 px.
        case 0:
            playerEntity = new Entity();
            playerEntity.type = enemyTypes[difficulty3];
            playerEntity.setAnimation(0);
            playerEntity.posX = 0x7900;
            playerEntity.posY = 0xa000;
            helperSprite = new Entity();
            helperSprite.type = 50;
            // -61440 and -81920 are -240 px and -320 px, which parks the helper one full screen
            // off the top-left.
            helperSprite.posX = -61440;
            helperSprite.posY = -81920;
            confirmIndex = 1;
            healthPoints = 0;
            break;

        case 1:
            text = 1174;
            if(GloftHAWX.zeemoteEnabled)
            {
                text = 1180;
            }
            helperSprite.type = 50;
            // In steps 1 to 4, healthPoints counts how many times the step's action was performed.
            playerEntity.setAnimation(playerEntity.computeAnimation(true));
            if(isKeyPressed(87055))
            {
                healthPoints++;
            }
            break;

        case 2:
            text = 1175;
            if(GloftHAWX.zeemoteEnabled)
            {
                text = 1181;
            }
            playerEntity.setAnimation(playerEntity.computeAnimation(true));
            if(helperSprite.type != 9)
            {
                helperSprite.type = 9;
                helperSprite.setAnimation(helperAnimations[difficulty3]);
                helperSprite.animActive = true;
                playerEntity.cooldown = 0;
                fireHeld = false;
            }
            // A press counts only while the helper's animation is still running. This keeps one
            // press from being counted again on later frames.
            if(isKeyPressed(8208) && helperSprite.animActive)
            {
                helperSprite.state = -1;
                helperSprite.setAnimation(helperAnimations[difficulty3]);
                healthPoints++;
                fireHeld = true;
            }
            if(fireHeld)
            {
                text = 1178;
            }
            // Once the helper's animation has ended after at least one press, the counter jumps
            // straight to 29.
            if(healthPoints > 0 && !helperSprite.animActive)
            {
                healthPoints = 29;
            }
            // The helper follows the player only after its animation has finished. While it is
            // animating it stays parked off screen.
            flag = true;
            if(helperSprite.animActive)
            {
                flag = false;
                helperSprite.posX = -61440;
                helperSprite.posY = -81920;
            }
            break;

        case 3:
            text = 1176;
            if(GloftHAWX.zeemoteEnabled)
            {
                text = 1182;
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
                healthPoints++;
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
            text = 1177;
            if(GloftHAWX.zeemoteEnabled)
            {
                text = 1183;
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
                text = 1179;
            }
            flag = true;
            if(helperSprite.animActive)
            {
                flag = false;
                helperSprite.posX = -61440;
                helperSprite.posY = -81920;
                // The press is counted on every frame for as long as the bomb is held and the
                // helper is animating.
                if(bombHeld)
                {
                    healthPoints++;
                    currentLevelIndex = 8;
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
        // The bounds below match the clip rect 40,80,160,188, which is x 40..200 and y 80..268 px.
        // For example, 51200 is 200 px and 68608 is 268 px. The 0x1600 (22 px), 0x1900 (25 px) and
        // 1536 (6 px) are extra margins added to the collision box.
        if(playerEntity.posY + playerEntity.collisionBox[3] + 0x1900 + 1536 > 68608)
        {
            playerEntity.posY = 68608 - playerEntity.collisionBox[3] - 0x1900 - 1536;
        } else
        if(playerEntity.posY + playerEntity.collisionBox[1] - 1536 < 20480)
        {
            playerEntity.posY = 20480 - playerEntity.collisionBox[1] + 1536;
        }
        // Actors are clipped to the tutorial window. The full 240x320 clip is restored before the
        // caption is drawn.
        setClipRect(mainGraphics, 40, 80, 160, 188);
        playerEntity.paint(mainGraphics, true);
        if(flag)
        {
            helperSprite.posX = playerEntity.posX;
            helperSprite.posY = playerEntity.posY;
        }
        helperSprite.paint(mainGraphics, true);
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawString(getString(text), 0, 280, 240, 1, false, 0);
    }

    /**
     * Scrolls the credits. currentLevelIndex is the scroll offset in pixels, and menuCursorSpeed
     * is the step per frame.
     */
    private static void drawCredits()
    {
        setClipRect(mainGraphics, 0, 90, 240, 190);
        // Holding one key group speeds the scroll up to at most 8 px per frame. The other group
        // slows it and can reverse it to -2, but only once the offset has reached 160. Below 160
        // the scroll can only stop.
        if(Entity.isKeyHeld(0x10002))
        {
            if(++menuCursorSpeed >= 8)
            {
                menuCursorSpeed = 8;
            }
        } else
        if(Entity.isKeyHeld(1025))
        {
            menuCursorSpeed--;
            if(currentLevelIndex < 160)
            {
                if(menuCursorSpeed <= 0)
                {
                    menuCursorSpeed = 0;
                }
            } else
            if(menuCursorSpeed <= -2)
            {
                menuCursorSpeed = -2;
            }
        } else
        if(menuCursorSpeed == 0)
        {
            menuCursorSpeed = 1;
        }
        // The text and its wrapped height are built once and then cached. They stay cached across
        // calls because nothing here clears them.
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
        // The offset wraps to 0 once the text's bottom has passed the top of the clip at y 90. For
        // example, with a creditsHeight of 400 it wraps at 630.
        if(currentLevelIndex < (320 + creditsHeight) - 90)
        {
            // This stops a reverse scroll from running the text back below the 160 px offset.
            if(menuCursorSpeed < 0 && currentLevelIndex < 160)
            {
                menuCursorSpeed = 0;
            }
            currentLevelIndex += menuCursorSpeed;
        } else
        {
            currentLevelIndex = 0;
        }
        // The text starts at the bottom of the screen (y 320) and rises as the offset grows.
        drawString(creditsText, 0, 320 - currentLevelIndex, 240, 1, false, 1);
        setClipRect(mainGraphics, 0, 0, 240, 320);
    }

    /**
     * Draws one page of a paged text box. fuelLeft is the page index and is added to
     * countdownTimer to get the string id.
     */
    private static void drawTextPage()
    {
        // Any of these frameCounter bits forces the page timer to expire on this frame.
        if((frameCounter & 0x202010) != 0)
        {
            difficultyLevel = 50;
        }
        if(difficultyLevel >= 50)
        {
            difficultyLevel = 0;
            if(soundReady)
            {
                if(fuelLeft == ammoLeft - 1)
                {
                    exitRequested2 = true;
                    exitRequested = false;
                    maxBombs = maxMissiles = 0;
                    soundReady = false;
                    return;
                }
                getString(countdownTimer + fuelLeft).substring(maxBombs, maxMissiles);
                soundReady = false;
                fuelLeft++;
                maxBombs = maxMissiles = 0;
            } else
            {
                // Without soundReady, expiry copies maxMissiles into maxBombs and stays on the
                // page.
                maxBombs = maxMissiles;
            }
        }
        int i = 140;
        // A single-page box is drawn at y 40 instead of 140.
        if(ammoLeft == 1)
        {
            i = 40;
        }
        int j = 70;
        int l = 71;
        int i1 = 240;
        int j1 = i;
        int k1 = 0;
        int l1 = 0xffffff;
        int i2 = 0xc6ff;
        setClipRect(mainGraphics, 0, 0, 240, 320);
        fillTranslucentRect(mainGraphics, 0, j1, 240, l, i2, 70);
        mainGraphics.setColor(l1);
        drawLine(0, j1 - 1, 240, j1 - 1);
        drawLine(0, j1 + l, 240, j1 + l);
        helpSprite.paintFrame(mainGraphics, 0, 0, screenWidth, i + 5, 0, 0, 0);
        // screenWidth is the slide-in width, which drops by 50 per frame down to 7. The text is
        // drawn only once it has reached 7.
        if(screenWidth == 7)
        {
            int k = 0;
            k = menus[20].getTextHeight(getString(countdownTimer + fuelLeft).substring(maxBombs), 172);
            // The text height is capped at the 71 px box so that it centres vertically. For
            // example, k = 31 puts the text at i + 3 + 20.
            if(k > 71)
            {
                k = 71;
            }
            drawString(getString(countdownTimer + fuelLeft), 65, i + 3 + (71 - k) / 2, 172, 4, true, 3);
        }
        if(screenWidth > 7)
        {
            screenWidth -= 50;
            if(screenWidth < 7)
            {
                screenWidth = 7;
            }
            // The timer is held back while the box is still sliding in.
            difficultyLevel--;
        }
        setClipRect(mainGraphics, 0, 0, 240, 320);
        drawString(getString(1013), -1, 305, 240, 8, false, 1);
        drawSoftKeys(-1, 1013);
        drawString(getString(1224), 0, 305, 240, 4, false, 1);
        drawSoftKeys(1224, -1);
    }

    /**
     * Fills i/j of the 240 px bar, so j must be non-zero. For example, i = 3 and j = 4 gives 180
     * px. The product i*240 is plain int arithmetic.
     */
    private static void drawLoadingBar(int i, int j)
    {
        drawString(getString(1056), 0, 260, 240, 1, false, 1);
        fillScreenRect(0xffffff, -1, 0, 277, 240, 1);
        fillScreenRect(0xffdf, -1, 0, 277, (i * 240) / j, 1);
    }

    /**
     * Drops all level state before the next load.
     */
    private static void resetGame()
    {
        levelData = null;
        radarValues = null;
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
        // cameraLeft is reused here as the loop index and set back to 0 afterwards. Menus 28, 9,
        // 20, 37 and 3 stay loaded and everything else is unloaded.
        for(cameraLeft = 0; cameraLeft < menus.length; cameraLeft++)
        {
            if(cameraLeft != 28 && cameraLeft != 9 && cameraLeft != 20 && cameraLeft != 37 && cameraLeft != 3)
            {
                unloadResource(cameraLeft);
            }
        }

        cameraLeft = 0;
        Sprite.clearCache(3);
        backBuffer2 = null;
        backGraphics = null;
        levelData2 = null;
        bossScreen = gameOverScreen = null;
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
        // Worker threads are stopped before the collection so that they hold no references to the
        // released data.
        GameThread.stopAll();
        Entity.objectCount = 0;
        System.gc();
        sleep(1);
    }

    /**
     * Safe on an empty slot. The slot is always nulled.
     */
    private static void unloadResource(int i)
    {
        if(menus[i] != null)
        {
            menus[i].unload();
        }
        menus[i] = null;
    }

    /**
     * Loads the shared background and menu 3 only if they are not present yet.
     */
    private static void loadResources()
    {
        if(backgroundSprite == null)
        {
            try
            {
                // backgroundSprite is assigned before the file is read. If the load throws, it
                // stays non-null, so this block does not run again.
                backgroundSprite = new Sprite();
                openFile("/S.bs");
                backgroundSprite.load(resourceStream);
                backgroundSprite.buildCache(0, 0, -1, -1, false);
                backgroundSprite.buildCache(1, 0, -1, -1, false);
                backgroundSprite.buildCache(2, 0, -1, -1, true);
                closeFile();
            }
            catch(Exception _ex)
            {
                // On failure, the only visible result is a 1 px black fill at the origin.
                mainGraphics.setClip(0, 0, 240, 320);
                mainGraphics.setColor(0);
                mainGraphics.fillRect(0, 0, 1, 1);
            }
        }
        if(menus[3] == null)
        {
            menus[3] = new Sprite(3);
            Sprite.loadSprite(menus[3]);
            menus[3].buildCache(0, 0, -1, -1, false);
            menus[3].buildCache(1, 0, -1, -1, true);
        }
        audio.playSound(-2);
    }

    public static void releaseStageAssets()
    {
        // Frees the menus that belong to stage currentLevel. The indices are written as sums, so
        // 13 + 8 is menu 21 and 25 - 14 is menu 11.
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

    /**
     * Prepares play from the saved checkpoint in Entity.checkpoint. cameraFocus, playerEntity,
     * entities, groupPositions and groupCells must already be loaded.
     */
    private static void startLevel(boolean flag)
    {
        canAnimate = false;
        maxBombs = 0;
        maxMissiles = 0;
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
        bgOffsetY = scrollOffsetY;
        explosionCount = explosionTotal;
        // The old groups are released and collected before the new ones are allocated, so both
        // never sit in the heap together. Six groups hold 100 slots and the last holds 300.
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
        // groupPositions holds an x,y pair per checkpoint. groupCells holds 9 values per
        // checkpoint: entry 7 is the start speed, entry 6 the altitude, and entry 8 the flag word.
        // Speed and altitude are divided by 8.
        cameraFocus.worldX = groupPositions[j << 1];
        cameraFocus.worldY = groupPositions[(j << 1) + 1];
        // This puts the focus at 121,160 px inside the view.
        cameraX = cameraFocus.worldX - 0x7900;
        cameraX2 = cameraFocus.worldY - 0xa000;
        Entity.startSpeed = groupCells[(j * 9 + 8) - 1] / 8;
        Entity.startAltitude = groupCells[(j * 9 + 7) - 1] / 8;
        Entity.savedCheckpoint = Entity.checkpoint;
        Entity.savedAltitude = Entity.startAltitude;
        Entity.savedSpeed = Entity.startSpeed;
        playerEntity.refresh(false);
        playerEntity.isProjectile = false;
        playerEntity.isPlayer = true;
        playerEntity.type = enemyTypes[difficulty3];
        playerEntity.resetState();
        Entity.savedScore = Entity.score;
        // The two wingmen get the two looks that the player's difficulty3 does not use. For
        // example, 1 gives 2 and 0.
        entities[wingmanSlot1].setAnimation((difficulty3 + 1) % 3);
        entities[wingmanSlot2].setAnimation((difficulty3 + 2) % 3);
        comboCount2 = 0;
        comboCount = 0;
        spawnTimer = 0;
        spawnPending = false;
        // Bullets are taken downward from the end of entities, starting here.
        bulletCount = entities.length;
        bossDefeated = true;
        lastSpawnX = scrollOffsetY;
        cameraFrozen = false;
        bossHealth = 0;
        bossPhase = 0;
        Entity.bossActive = false;
        initPoolFlags();
        Entity.resetLevel();
        Entity.levelFlagSet = (groupCells[(j * 9 + 9) - 1] & 0x10) != 0;
    }

    /**
     * blockBounds holds left, top, right, bottom per block, in 8.8 fixed point. The view is 0xf000
     * by 0x14000, which is 240 by 320 px. Touching edges count as overlapping.
     */
    private static boolean overlapsTile(int i)
    {
        if(cameraX2 > blockBounds[(i << 2) + 3])
        {
            return false;
        }
        if(cameraX2 + 0x14000 < blockBounds[(i << 2) + 1])
        {
            return false;
        }
        if(cameraX > blockBounds[(i << 2) + 2])
        {
            return false;
        }
        return cameraX + 0xf000 >= blockBounds[i << 2];
    }


    /**
     * Bounds are in whole pixels and are shifted into 8.8 before comparing. For type 23 with
     * params[2] set, the bottom edge comes from GameData.boundsTable.
     */
    public static boolean isOnScreen(Entity sprite)
    {
        if(sprite.type == 23 && sprite.params[2] != -1)
        {
            if(cameraX2 > sprite.worldY + (GameData.boundsTable[sprite.params[2]] << 8))
            {
                return false;
            }
        } else
        if(cameraX2 > sprite.worldY + (sprite.bounds[3] << 8))
        {
            return false;
        }
        if(cameraX2 + 0x14000 < sprite.worldY + (sprite.bounds[1] << 8))
        {
            return false;
        }
        if(cameraX > sprite.worldX + (sprite.bounds[2] << 8))
        {
            return false;
        }
        if(cameraX + 0xf000 < sprite.worldX + (sprite.bounds[0] << 8))
        {
            return false;
        }
        // visible is only ever set to true here. Clearing it is left to other code.
        sprite.visible = true;
        return true;
    }


    /**
     * Returns the new slot, or -1 if id i is negative, no slot is free, or the loaded actor is not
     * alive. A dead actor's slot is released again.
     */
    static int spawnSprite(int i)
    {
        if(i < 0)
        {
            return -1;
        }
        int j;
        if((j = findFreeSlot(0)) == -1)
        {
            return -1;
        }
        entities[j].load(i, levelData);
        actorStatus[j] |= 0x80;
        // A type 4 actor in state 1 becomes activeSprite and keeps its loaded position.
        if(entities[j].type == 4 && entities[j].state == 1)
        {
            (activeSprite = entities[j]).activate();
            return j;
        }
        if(!entities[j].alive)
        {
            actorStatus[j] = 0;
            return -1;
        }
        entities[j].worldX = cameraX + entities[j].offsetX;
        entities[j].worldY = cameraX2 + entities[j].offsetY;
        entities[j].refresh(false);
        spawnChildren(j);
        // A type 29 actor spawns up to five children listed in params[4..8], and each child's slot
        // is written back in place. Child health is 4% of the table value, so 250 gives 10. The
        // byte store keeps slot numbers unchanged only below 128.
        if(entities[j].type == 29)
        {
            for(int k = 0; k <= 4; k++)
            {
                if(entities[j].params[k + 4] != -1)
                {
                    int l = spawnEntity(entities[j].params[k + 4] & 0xff, 0);
                    entities[l].parent = entities[j];
                    entities[l].health = (4 * GameData.healthTable[difficulty]) / 100;
                    entities[l].alive = true;
                    entities[j].params[k + 4] = (byte)l;
                }
            }

        }
        return j;
    }

    
    /**
     * Same as spawnSprite, but placement depends on the spawning sprite and on j.
     */
    static int spawnChildSprite(int i, int j, Entity sprite)
    {
        int k;
        if((k = findFreeSlot(0)) == -1)
        {
            return -1;
        }
        entities[k].load(i, levelData);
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
        // Children of types 33 and 46 are placed relative to that sprite. Only j == 34 also links
        // it as the parent.
        if((sprite.type == 33 || sprite.type == 46) && j != 10)
        {
            entities[k].worldX = sprite.worldX + entities[k].offsetX;
            entities[k].worldY = sprite.worldY + entities[k].offsetY;
            if(j == 34)
            {
                entities[k].parent = sprite;
            }
        } else
        if(sprite.type == 46 && j == 10)
        {
            // With j == 10, params 3 and 4 are halved pixel offsets. For example, 5 becomes 10 px,
            // which is 2560 in 8.8.
            entities[k].worldX = sprite.worldX + (entities[k].params[3] << 1 << 8);
            entities[k].worldY = sprite.worldY + (entities[k].params[4] << 1 << 8);
        } else
        {
            entities[k].worldX = cameraX + entities[k].offsetX;
            entities[k].worldY = cameraX2 + entities[k].offsetY;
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
                    entities[i1].health = (4 * GameData.healthTable[difficulty]) / 100;
                    entities[i1].alive = true;
                    entities[k].params[l + 4] = (byte)i1;
                }
            }

        }
        return k;
    }

    
    /**
     * Takes the next bullet slot downward from bulletCount and resets every field, since the slot
     * is reused. When bulletCount already equals endActor, the increment cancels the decrement, so
     * the lowest bullet slot is overwritten instead of crossing into actor slots.
     */
    static void initSprite(int i, int j)
    {
        if(bulletCount == endActor)
        {
            bulletCount++;
        }
        bulletCount--;
        // Any of the high bits in j makes a type 28 shot with the shooter's power, which is 6 for
        // types 33 and 34. Otherwise it is a type 9 shot with power 6.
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

    
    /**
     * The format is a short count, then for each entry a short length followed by that many bytes.
     * On an exception, the entries read so far are kept and the rest stay null.
     */
    private static void readByteArrays(DataInputStream datainputstream)
    {
        try
        {
            animationCount = datainputstream.readShort();
            animationFrames = new byte[animationCount][];
            for(int i = 0; i < animationCount; i++)
            {
                short word0 = datainputstream.readShort();
                animationFrames[i] = new byte[word0];
                datainputstream.read(animationFrames[i], 0, word0);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static Entity helperSprite;
    private static boolean confirmPressed, loading;
    private static boolean fireHeld, bombHeld;
    private static int healthPoints, menuCursorSpeed;
    
    private static int[] blockBounds;
    public static byte[] actorFlags;
    private static byte[] actorStatus;
    public static byte[][] animationFrames;
    private static int animationCount;
    private static int lastSpawnX;     
    private static int cameraLeft;
    private static byte[] levelData;

    private static int confirmIndex;
    private static boolean pressedConfirm;
    static boolean exitRequested;
    static boolean exitRequested2;
    static int countdownTimer;
    static int ammoLeft;
    static int fuelLeft;
    static int screenWidth;

    
    private static boolean spawnPending;    
    public static Entity playerEntity;
    private static boolean shadowsEnabled;
    private static int bossPhase;



    private static int cameraXUnits;
    public static Entity cameraTarget;
    static Entity cameraFocus;
    private static Sprite backgroundSprite;
    private static int bgOffsetY;


    private static boolean bossDefeated;
    private static boolean cameraFrozen;
    private static int bossHealth;
    private static Sprite bossScreen;
    private static Sprite gameOverScreen;
    public static int explosionCount2, debrisCount2, particleCount;
    private static int explosionCount;

    private static boolean fadeIn;
    private static boolean fadeOut;


    private static boolean skipRequested;

    public static boolean soundReady;

    private static GameThread audio;
    public static boolean autoFire;
    private static boolean canResume;

    public static int difficulty;

    public static int currentLevel;
    private static boolean fading;

}
