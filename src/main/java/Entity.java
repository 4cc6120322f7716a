import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Members the game uses; the behaviour is filled in by the resources/play work.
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
    public static int startSpeed;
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
    public static int timeBonus;
    public static boolean mapJumped;
    public static int gaugeValue;
    public static boolean warningActive;

    public int type;
    public int posX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int[] params;
    public int[] bounds;
    public int[] offsets;
    public int[] collisionBox;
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

    public static void updateCutscene() {
    }

    public static void endCutscene() {
    }

    public static boolean isKeyHeld(int mask) {
        return false;
    }

    public static void resetLevel() {
    }

    public void load(int offset, byte[] data) {
    }

    public void activate() {
    }

    public void refresh(boolean flag) {
    }

    public void resetState() {
    }

    public void setState(int state) {
    }

    public void setAnimation(int animation) {
    }

    public int computeAnimation(boolean flag) {
        return 0;
    }

    public void update() {
    }

    public void advance(boolean flag) {
    }

    public void follow() {
    }

    public Entity spawn(int slot) {
        return null;
    }

    public void paint(Graphics g, boolean animate) {
    }
}
