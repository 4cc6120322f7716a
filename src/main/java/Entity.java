import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object of the play: the camera focus, the mission director, the player's plane, the
 * wingmen, enemies, ground targets, shots, missiles, explosions and the cut-scenes. Positions
 * are 8.8 fixed point in world pixels; the view's top-left is GameCanvas.cameraX, cameraPosY.
 *
 * A level record (GameCanvas.levelBytes from offset recordOffsets[i], after its length byte), all
 * big-endian:
 * u8 kind; u8 flags (1 hidden, 2 hasChildren, 4 linked, 8 first checkpoint, 16 mission target,
 * 32 starts in state 1); s16 x, s16 y (px); s8 bounds left, top, right, bottom (px, relative to
 * the position); s16 nextIndex (record index, -1 none); u8 n; n x s16 params[1..n] (the others
 * are 0).
 *
 * Kinds (a kind is also the id of the sprite it paints with): 0 camera focus, 1 checkpoint
 * (params[8] the camera speed x 8 in 8.8 per frame), 3 mission director (params[1] and params[2]
 * the start and end cut-scene records), 4 cut-scene (params[1] its length in frames, params[2] 1
 * for the mission's end), 5 the player's plane, 9 the player's shots, 11 enemy fighter, 12
 * wingman, 13 ground target, 15 explosion, 26 missile, 28 enemy shots. Fighters and targets
 * take params[1] health, params[2] speed (px per frame), params[3] frames between shots,
 * params[4] the number of fighters flying with it and params[5], params[6] their offsets (px).
 */
public final class Entity {
    public static boolean cutsceneDone;
    public static Entity lastBullet;
    public static byte[] sharedData;
    public static Image[] frameCache;
    public static Image[] shadowCache;
    public static Image[] effectCache;
    public static int objectCount;
    public static int lockTimer;
    public static int lockCount;
    public static int lockTarget;
    public static boolean missileReady;
    public static boolean specialReady;
    public static int lockedTarget1;
    public static int lockedTarget2;
    public static int trackedTarget1;
    public static int trackedTarget2;
    public static boolean specialActive;
    public static int specialTimer;
    public static int specialTarget;
    public static boolean erActive;
    public static int score;
    public static int checkpoint;
    public static int cameraSpeed;
    public static int startAltitude;
    public static int savedCheckpoint;
    public static int savedAltitude;
    public static int savedSpeed;
    public static int savedScore;
    public static boolean bossActive;
    public static boolean levelFlagSet;
    public static int startIndex;
    /** Game difficulty, saved in optionFlags[13]. */
    public static int difficulty;
    public static int stage;
    /** 300 while the player's plane has taken no hit; the results count it as one bonus. */
    public static int noHitBonus;
    public static boolean mapJumped;
    public static int healthGauge;
    public static boolean warningActive;

    public int type;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int[] params;
    public int[] bounds;
    public int[] offsets;
    public int[] collisionBox = new int[4];
    public int slotIndex;
    public int spawnIndex;
    public int nextIndex;
    public Entity previous;
    public Entity parent;
    public Entity[] children;
    public int group;
    public int flags;
    public int state;
    public int tag;
    public int skipMarker;
    public int audioReady;
    public int health;
    public int power;
    public int cooldown;
    public int bulletData;
    public int lockIndex;
    public int timer;
    public int pathIndex;
    public int animFrame;
    public int speed;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public int ownerIndex;
    public boolean removed;
    public boolean persistent;
    public boolean keepOffscreen;
    public boolean removeOffscreen;
    public boolean linked;
    public boolean hasChildren;
    public boolean hidden;
    public boolean paused;
    public boolean redraw;
    public boolean finished;
    public boolean alive;
    public boolean visible;
    public boolean animActive;
    public boolean isProjectile;
    public boolean isPlayer;
    public boolean wasHit;
    public boolean isDying;
    public boolean isExploding;
    public boolean isFlipped;
    public boolean isLocked;
    public boolean isTargeted;
    public boolean isShielded;
    public boolean isGrounded;

    private int animation;
    private boolean target;

    // Frames a target must stay ahead of the plane before it is locked.
    private static final int LOCK_FRAMES = 9;
    private static final int[] SHOT_BOUNDS = {-2, -4, 2, 4};
    // How far the camera moved this frame, so the player's plane keeps its place in the view.
    private static int scrollX;
    private static int scrollY;
    private static int targetsHit;
    private static int endTimer;
    private static int missileTimer;

    public static void updateCutscene() {
        Entity scene = GameCanvas.activeSprite;
        Entity plane = GameCanvas.playerEntity;
        // The plane climbs into the view at the start and out of it at the end.
        if (scene.params[2] == 0) {
            plane.posY = GameCanvas.cameraFocus.posY + 0x5000 + (scene.params[1] - scene.timer) * 0x400;
        } else {
            plane.posY -= 0x600;
        }
        plane.setAnimation(0);
        if (++scene.timer >= scene.params[1]) {
            cutsceneDone = true;
        }
    }

    public static void endCutscene() {
        if (GameCanvas.playerEntity.finished) {
            // The mission is won: its score goes to the results screen.
            GameCanvas.armorLevel = GameCanvas.playerEntity.health;
            GameCanvas.updateScore();
            checkpoint = 0;
            GameCanvas.screenState = 8;
            GameCanvas.releaseStageAssets();
            GameCanvas.loadResources();
        }
    }

    public static boolean isKeyHeld(int mask) {
        return (GameCanvas.heldKeys & mask) != 0;
    }

    /** Called by startLevel once the fixed entities are placed. */
    public static void resetLevel() {
        targetsHit = 0;
        endTimer = 0;
        missileTimer = 0;
        scrollX = scrollY = 0;
        noHitBonus = 300;
        healthGauge = 300;
        warningActive = false;
        GameCanvas.lockProgress = 0;
        GameCanvas.currentValue = 0;
        GameCanvas.levelScore = 0;
        GameCanvas.bonusB = 0;
        GameCanvas.armorLevel = 0;
        // The mission's targets are the records flagged as such.
        for (int i = 0; i < GameCanvas.recordOffsets.length; i++) {
            if ((GameCanvas.levelBytes[GameCanvas.recordOffsets[i] + 2] & 16) != 0) {
                GameCanvas.targetTotal++;
            }
        }
    }

    public void load(int index, byte[] data) {
        int p = GameCanvas.recordOffsets[index] + 1;
        type = data[p] & 0xff;
        int f = data[p + 1];
        hidden = (f & 1) != 0;
        hasChildren = (f & 2) != 0;
        linked = (f & 4) != 0;
        if ((f & 8) != 0) {
            startIndex = index;
        }
        target = (f & 16) != 0;
        state = (f & 32) != 0 ? 1 : 0;
        posX = (short) ((data[p + 2] << 8) | (data[p + 3] & 0xff)) << 8;
        posY = (short) ((data[p + 4] << 8) | (data[p + 5] & 0xff)) << 8;
        if (bounds == null) {
            bounds = new int[4];
        }
        for (int i = 0; i < 4; i++) {
            bounds[i] = data[p + 6 + i];
        }
        nextIndex = (short) ((data[p + 10] << 8) | (data[p + 11] & 0xff));
        if (params == null) {
            params = new int[10];
        }
        int n = data[p + 12];
        for (int i = 1; i < 10; i++) {
            params[i] = i <= n ? (short) ((data[p + 11 + i * 2] << 8) | (data[p + 12 + i * 2] & 0xff)) : 0;
        }
        spawnIndex = index;
        health = params[1];
        power = 8;
        speed = params[2] << 8;
        offsetX = offsetY = 0;
        velocityX = velocityY = 0;
        timer = cooldown = animFrame = animation = 0;
        flags = 0;
        parent = previous = null;
        removed = isDying = wasHit = finished = isProjectile = isPlayer = false;
        alive = true;
        persistent = type == 4;
        keepOffscreen = false;
        removeOffscreen = type == 11;
        switch (type) {
            case 13:
                group = 0;
                break;
            case 11:
                group = 3;
                break;
            default:
                group = -1;
        }
        refresh(false);
    }

    public void activate() {
        // A cut-scene: the letterbox bars close in and GameCanvas runs updateCutscene.
        cutsceneDone = false;
        timer = 0;
        persistent = true;
        group = -1;
        GameCanvas.playerEntity.finished = params[2] != 0;
    }

    public void refresh(boolean flag) {
        for (int i = 0; i < 4; i++) {
            collisionBox[i] = bounds[i] << 8;
        }
    }

    public void resetState() {
        // The player's plane, placed in the lower part of the view.
        posX = GameCanvas.cameraFocus.posX;
        posY = GameCanvas.cameraFocus.posY + 0x5000;
        health = GameData.healthTable[difficulty];
        group = 2;
        state = 0;
        alive = true;
        removed = isDying = finished = false;
        setAnimation(0);
    }

    public void setState(int state) {
        this.state = state;
        setAnimation(state);
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        animFrame = 0;
        animActive = true;
    }

    /**
     * The plane's banking animation for the keys held: 0 level, 1 left, 2 right. With move set
     * the keys also move it, 3 px a frame; keypad 1, 3, 7 and 9 count for both their directions.
     */
    public int computeAnimation(boolean move) {
        int dx = 0;
        int dy = 0;
        if (isKeyHeld(0x9204)) {
            dx = -0x300;
        } else if (isKeyHeld(0x24808)) {
            dx = 0x300;
        }
        if (isKeyHeld(0xe01)) {
            dy = -0x300;
        } else if (isKeyHeld(0x38002)) {
            dy = 0x300;
        }
        if (move) {
            posX += dx;
            posY += dy;
        }
        return dx < 0 ? 1 : dx > 0 ? 2 : 0;
    }

    public void update() {
        if (removed) {
            return;
        }
        switch (type) {
            case 0:
                follow();
                break;
            case 3:
                direct();
                break;
            case 12:
                posX = GameCanvas.playerEntity.posX + (isFlipped ? -0x2000 : 0x2000);
                posY = GameCanvas.playerEntity.posY + 0x1800;
                break;
            case 9:
            case 26:
            case 28:
                if (isProjectile) {
                    fly();
                }
                break;
            case 11:
                posY += speed;
                posX += GameCanvas.playerEntity.posX > posX ? 0x80 : -0x80;
                shoot();
                break;
            case 13:
                shoot();
                break;
            case 15:
                if (++timer > 8) {
                    removed = true;
                }
                break;
            default:
                if (isPlayer) {
                    steer();
                }
        }
    }

    /** Counts the frames this actor has been in view; its shots are timed on it. */
    public void advance(boolean coast) {
        if (coast) {
            posX += velocityX;
            posY += velocityY;
        } else {
            timer++;
        }
    }

    /**
     * The camera focus moves toward the next checkpoint of the level's chain at the speed of the
     * one last passed, and the view follows it inside the map.
     */
    public void follow() {
        int next = checkpoint + 1;
        int oldX = GameCanvas.cameraX;
        int oldY = GameCanvas.cameraPosY;
        if (GameCanvas.groupPositions[next << 1] != -1) {
            int tx = GameCanvas.groupPositions[next << 1];
            int ty = GameCanvas.groupPositions[(next << 1) + 1];
            posX += step(tx - posX, cameraSpeed);
            posY += step(ty - posY, cameraSpeed);
            if (posX == tx && posY == ty) {
                checkpoint = next;
                cameraSpeed = GameCanvas.groupCells[next * 9 + 7] / 8;
            }
        }
        GameCanvas.cameraX = Math.max(0, Math.min(GameCanvas.mapWidthFixed - 0xf000, posX - 0x7900));
        GameCanvas.cameraPosY = Math.max(0, posY - 0xa000);
        scrollX = GameCanvas.cameraX - oldX;
        scrollY = GameCanvas.cameraPosY - oldY;
    }

    public Entity spawn(int slot) {
        // A fighter flying with this one: a copy linked behind it in the chain.
        Entity child = GameCanvas.entities[slot];
        child.type = type;
        if (child.params == null) {
            child.params = new int[10];
        }
        System.arraycopy(params, 0, child.params, 0, 10);
        child.params[4] = 0;
        if (child.bounds == null) {
            child.bounds = new int[4];
        }
        System.arraycopy(bounds, 0, child.bounds, 0, 4);
        child.refresh(false);
        child.spawnIndex = spawnIndex;
        child.previous = this;
        child.nextIndex = -1;
        child.hasChildren = child.hidden = child.target = false;
        child.health = health;
        child.speed = speed;
        child.power = power;
        child.group = group;
        child.timer = child.cooldown = child.animFrame = child.animation = child.flags = 0;
        child.removed = child.isDying = child.isProjectile = child.isPlayer = false;
        child.alive = true;
        child.persistent = child.keepOffscreen = false;
        child.removeOffscreen = removeOffscreen;
        return child;
    }

    public void paint(Graphics g, boolean animate) {
        Sprite sprite = GameCanvas.menus[type];
        if (removed || isDying || sprite == null) {
            return;
        }
        int x = posX >> 8;
        int y = posY >> 8;
        // Objects of the level are placed in the world; the menus' planes (slot 0) on the screen.
        if (slotIndex != 0) {
            x -= GameCanvas.cameraX >> 8;
            y -= GameCanvas.cameraPosY >> 8;
        }
        sprite.paintFrame(g, animation, animFrame, x, y, 0, 0, 0);
        if (animate && ++animFrame >= sprite.getAnimLength(animation)) {
            animFrame = 0;
            animActive = false;
        }
        if (slotIndex != 0 && (slotIndex == lockedTarget1 || slotIndex == lockTarget && lockTimer > 0)) {
            // The lock-on box closes in while the lock builds up.
            int r = 12 + (slotIndex == lockedTarget1 ? 0 : LOCK_FRAMES - lockTimer) * 2;
            g.setColor(slotIndex == lockedTarget1 ? 0xff0000 : 0xffff00);
            g.drawRect(x - r, y - r, r * 2, r * 2);
        }
    }

    private static int step(int distance, int max) {
        return distance > max ? max : distance < -max ? -max : distance;
    }

    /** The player's plane: keys, view limits, guns, lock-on and missiles. */
    private void steer() {
        if (isDying) {
            return;
        }
        posX += scrollX;
        posY += scrollY;
        setAnimation(computeAnimation(true));
        posX = Math.max(GameCanvas.cameraX + 0x1000, Math.min(GameCanvas.cameraX + 0xe000, posX));
        posY = Math.max(GameCanvas.cameraPosY + 0x3000, Math.min(GameCanvas.cameraPosY + 0x12000, posY));
        if (GameCanvas.isSolidAt(posX, posY)) {
            // Flown into the hills.
            hit(health);
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        boolean firing = isKeyHeld(0x2010);
        if (firing && cooldown == 0) {
            fire(slotIndex, 0, posX, posY - 0x1000, 0, -0xa00);
            cooldown = 3;
            GameCanvas.playMusic(7);
        }
        // The nearest enemy ahead is tracked; held for LOCK_FRAMES it becomes the locked target.
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 6; i < 86; i++) {
            Entity e = GameCanvas.entities[i];
            if (e.alive && !e.removed && e.health > 0 && (e.type == 11 || e.type == 13) && e.posY < posY && GameCanvas.isOnScreen(e)) {
                int d = Math.abs(e.posX - posX) + (posY - e.posY);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
        }
        if (best != lockTarget) {
            lockTarget = best;
            lockTimer = 0;
        } else if (best != -1 && lockTimer < LOCK_FRAMES) {
            lockTimer++;
        }
        if (best != -1 && lockTimer == LOCK_FRAMES && lockedTarget1 != best) {
            lockedTarget2 = lockedTarget1;
            lockedTarget1 = best;
            lockCount++;
        }
        if (lockedTarget1 != -1 && !GameCanvas.entities[lockedTarget1].alive) {
            lockedTarget1 = lockedTarget2 = -1;
        }
        missileReady = lockedTarget1 != -1;
        GameCanvas.lockProgress = missileReady ? 3 : lockTimer * 3 / LOCK_FRAMES;
        if (missileTimer > 0) {
            missileTimer--;
        } else if (missileReady && (firing || isKeyHeld(256))) {
            fire(slotIndex, 0, posX, posY, 0, -0x400);
            lastBullet.type = 26;
            lastBullet.power = 20;
            lastBullet.group = 5;
            lastBullet.lockIndex = lockedTarget1;
            trackedTarget1 = lockedTarget1;
            missileTimer = 10;
            GameCanvas.playMusic(8);
        }
        healthGauge = health * 300 / GameData.healthTable[difficulty];
        warningActive = health * 4 < GameData.healthTable[difficulty];
    }

    /** The director of the mission (kind 3): the cut-scenes, the win and the loss. */
    private void direct() {
        if (timer++ == 0) {
            GameCanvas.spawnSprite(params[1]);
        }
        Entity plane = GameCanvas.playerEntity;
        if (plane.isDying) {
            if (++endTimer > 24) {
                checkpoint = 0;
                GameCanvas.screenState = 7;
                GameCanvas.releaseStageAssets();
                GameCanvas.loadResources();
            }
        } else if (targetsHit >= GameCanvas.targetTotal && GameCanvas.activeSprite == null && !plane.finished) {
            GameCanvas.spawnSprite(params[2]);
        }
    }

    /** Enemies shoot at the player's plane every params[3] frames while in view. */
    private void shoot() {
        Entity plane = GameCanvas.playerEntity;
        if (params[3] > 0 && timer % params[3] == params[3] - 1 && !plane.isDying) {
            int dx = plane.posX - posX;
            int dy = plane.posY - posY;
            int d = Math.max(Math.abs(dx), Math.abs(dy)) >> 8;
            if (d > 0) {
                fire(slotIndex, 0x10000, posX, posY, dx * 4 / d, dy * 4 / d);
            }
        }
    }

    /** Takes a pool entity for a shot or an effect, moving at vx, vy. */
    private static void fire(int owner, int data, int x, int y, int vx, int vy) {
        GameCanvas.bulletCount = GameCanvas.frameIndex;
        GameCanvas.initSprite(owner, data);
        GameCanvas.frameIndex = GameCanvas.bulletCount;
        Entity shot = lastBullet;
        shot.posX = x;
        shot.posY = y;
        shot.velocityX = vx;
        shot.velocityY = vy;
        shot.bounds = SHOT_BOUNDS;
        shot.group = 6;
        shot.flags = 0;
        shot.removed = false;
        shot.alive = true;
        shot.persistent = false;
        shot.hidden = false;
        shot.animation = shot.animFrame = 0;
        shot.slotIndex = GameCanvas.frameIndex;
    }

    /** Shots and missiles: move, home on the locked target, hit. */
    private void fly() {
        if (type == 26 && lockIndex != -1) {
            Entity t = GameCanvas.entities[lockIndex];
            if (t.alive && t.health > 0) {
                velocityX += step(t.posX - posX, 0x100);
                velocityY += step(t.posY - posY, 0x100);
                velocityX = step(velocityX, 0x800);
                velocityY = step(velocityY, 0x800);
            }
        }
        posX += velocityX;
        posY += velocityY;
        if (type == 28) {
            Entity plane = GameCanvas.playerEntity;
            if (!plane.isDying && touches(plane)) {
                removed = true;
                plane.hit(power);
            }
            return;
        }
        for (int i = 6; i < 86; i++) {
            Entity e = GameCanvas.entities[i];
            if (e.alive && !e.removed && e.health > 0 && (e.type == 11 || e.type == 13) && touches(e)) {
                removed = true;
                e.hit(power);
                return;
            }
        }
    }

    private boolean touches(Entity e) {
        return posX + (bounds[2] << 8) >= e.posX + (e.bounds[0] << 8) && posX + (bounds[0] << 8) <= e.posX + (e.bounds[2] << 8)
                && posY + (bounds[3] << 8) >= e.posY + (e.bounds[1] << 8) && posY + (bounds[1] << 8) <= e.posY + (e.bounds[3] << 8);
    }

    /** Takes health; at none the entity explodes and counts toward the mission. */
    private void hit(int damage) {
        wasHit = true;
        health -= damage;
        if (isPlayer) {
            noHitBonus = 0;
            if (health <= 0) {
                health = 0;
                isDying = true;
                healthGauge = 0;
                explode();
            }
            return;
        }
        if (health > 0) {
            return;
        }
        alive = false;
        removed = true;
        explode();
        int points = type == 13 ? 300 : 100;
        score += points;
        GameCanvas.levelScore += points;
        if (target) {
            targetsHit++;
            GameCanvas.currentValue++;
        } else {
            GameCanvas.bonusB++;
        }
        if (slotIndex == lockedTarget1) {
            lockedTarget1 = lockedTarget2 = -1;
        }
    }

    private void explode() {
        fire(slotIndex, 0, posX, posY, 0, 0);
        lastBullet.type = 15;
        lastBullet.group = 4;
        lastBullet.bounds = bounds;
        lastBullet.persistent = true;
        GameCanvas.playMusic(9);
    }
}
