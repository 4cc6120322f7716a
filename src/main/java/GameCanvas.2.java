import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static long                          storedTime;
    /** Sprite used to draw the soft key labels. */
    private static Sprite                        currentMenu                  = null;
    /** Current screen of the game. */
    public static int                            screenState;
    /** Graphics the game draws into. */
    public static Graphics                       mainGraphics;
    /** Off-screen buffer the game draws into. */
    private static Image                         bufferImage;
    private static Graphics bufferGraphics = (bufferImage = Image.createImage(240,320)).getGraphics();
    /** Indicates that the game loop is running. */
    private static boolean running;
    /** Start time of the current frame. */
    private static long                  frameTime      = 0;
    /** Number of frames the game has been running. */
    public static long animTick;
    private static boolean                               firstFrame                   = true;
    /** Keys currently held down. */
    public static int                            cursorIndex2;
    /** Keys pressed since the last frame. */
    private static int         					 frameCounter;
    /** Keys pressed or held in this frame. */
    public static int                               heldKeys;
    /** Keys released since the last frame. */
    private static int                      levelProgress;
    /** Key presses collected until the next frame. */
    private static int                   dragX;
    /** Key releases collected until the next frame. */
    private static int         dragY;
    public static int                               keyRepeat                      = 0;
    public static int                               freeSlots[];
    public static int   bulletCount;
    public static int                               bombCount;
    public static Entity  playerEntity;
    public static Sprite[] menus = new Sprite[63];
    public static boolean                           canAnimate                   = true;
    private static boolean                          creditsShown                   = false;
    static int                                      cursorIndex  = 0;
    private static GameCanvas instance;
    private static boolean initDone    = false;
    private static boolean assetsLoaded           = false;
    /** Last time the backlight was refreshed. */
    private static long                          lastFrameTime                = 0;
    private static long             frameTime2 = 0;
    /** Time left in the timed mode, in milliseconds. */
    private static long pauseStart = 0L;
    /** Starting time of the timed mode, in milliseconds. */
    private static long timeLimit = 93000L;
    private static long dropTimer = 0L;
    public static int                           difficulty2                       = 2;
    private static int bestLevel = 0;
    private static boolean loading  = false;
    public static Entity  activeSprite;
    public static int                               currentNode;
    public static int                         cursorY;
    private static boolean canResume;


    public final void paint(final Graphics g)
    {

    	mainGraphics = g;
        
        // Everything is drawn off-screen and copied to g at the end of paint.
        mainGraphics = bufferGraphics;
        if(initDone && assetsLoaded && menus[20] != null)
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
    		// Only diagonals set the Sent flags.
    		if(GloftHAWX.instance.upPressed || GloftHAWX.instance.leftPressed)
    		{
    			if(GloftHAWX.instance.upPressed && GloftHAWX.instance.leftPressed)
    			{
    				instance.keyPressed(KEY_NUM1);
    				GloftHAWX.instance.upLeftSent = true;
    			}
    			else if(GloftHAWX.instance.leftPressed)
    			{
                    instance.keyPressed(KEY_NUM4);
    			}
    			else if(GloftHAWX.instance.upPressed) {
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
    			else if(GloftHAWX.instance.rightPressed) {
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
    			else if(GloftHAWX.instance.downPressed) {
                    instance.keyPressed(KEY_NUM8);
    			}
    		}
    		if(GloftHAWX.instance.downPressed && GloftHAWX.instance.rightPressed)
    		{
    			instance.keyPressed(KEY_NUM9);
    			GloftHAWX.instance.downRightSent = true;
    		}
    	}
        // The clip is reset to the whole 240x320 buffer before the black fill, so the fill covers
        // the whole buffer after the snapshot.
        if(canResume && screenState >= 1)
        {
        	captureSnapshot();
        	canResume = false;
        	mainGraphics.setClip(0, 0,240,320);
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, 240,320);
        }
        try
        {
    	
            // Transition runs over cloudX frames, with bulletSpeed as the frame index. The first
            // 15 frames widen the border, frame 15 resets input, and the last 14 frames narrow the
            // border again.
            if(capturing && (screenState == 5))
            {
                if(bulletSpeed < 15)
                {
                    //blur
                    borderSize += bufferWidth / 15;
                    // The fraction of the remaining distance grows each frame, from 0/15 at frame
                    // 0 to 14/15 at frame 14. For example, posY 0 at frame 10 moves by 10 * -8192
                    // / 15 = -5461.
                    playerEntity.posY += bulletSpeed * (-8192 - playerEntity.posY) / 15;
                }
                else if(bulletSpeed == 15)
                {
                	
                	resetInputState();
                	fading = false;
                    playerEntity.setAnimation(9);
                }
                else if(bulletSpeed > cloudX - 15)
                {
                    //unblur
                    borderSize -= bufferWidth / 15;
                    playerEntity.posY += (bulletSpeed - (cloudX - 15)) * (40960 - playerEntity.posY) / 15;
                    playerEntity.posX = 30976;
                }
                else
                {
                    // cloudX / 2 is zero when cloudX is below 2, which throws. The catch below
                    // swallows that, and the buffer is still shown.
                    if(bulletSpeed == cloudX / 2)
                    {
                    	
                    	resetInputState();
                        
                        playerEntity.setAnimation(9);
                        playerEntity.posX = 30976;
                        
                        playerEntity.posY = 20*4096;
                        fading = true;
                    }
                    borderSize = bufferWidth;
                        
                    if(bulletSpeed < cloudX / 2)
                    {
                        playerEntity.posY -= 3*1024;
                        //zoom in
                        cloudY = 1 + (((24 * bulletSpeed) / (cloudX / 2)));
                    }
                    else
                    {
                        //zoom out
                        cloudY = 1 + (((24 * (cloudX - bulletSpeed)) / (cloudX / 2)));
                    }
                    // Reads bufferHeight rows of 240 pixels starting at row bufferWidth, so
                    // snapshotPixels needs at least 240 * bufferHeight entries.
                    groundImage.getRGB(snapshotPixels, 0, 240, 0, bufferWidth, 240, bufferHeight);
                    
                    blurRows(snapshotPixels, blurPixels, 240, 0, bufferHeight, cloudY);
                    blurRows(blurPixels, snapshotPixels, bufferHeight, 0, 240, cloudY);
                }
                bulletSpeed++;
                // Frees the snapshot buffers and re-enables animation once the transition ends.
                if(bulletSpeed >= cloudX)
                {
                    snapshotGraphics = null;
                    snapshotPixels = null;
                    blurPixels = null;
                    groundImage = null;
                    bulletSpeed = 0;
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

        // Anchor 0 places the buffer at the top-left corner.
        g.drawImage(bufferImage, 0, 0, 0);
        GloftHAWX.instance.onPaintFinished();
    }

    private static void drawSoftKeys(int left, int right)
    {
        if(!GloftHAWX.showSoftKeys)
            return;
        // The right key is drawn only when there is no left key.
        if(left != -1)
        {
            if(left == 1224)
            {
                menus[20].measureText(getString(1224));
                // The x position is Sprite.textWidth, read right after measuring this label.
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
                // Right-aligns the label, 25 pixels from the right edge.
                currentMenu.paintFrame(mainGraphics, 4, 240 - Sprite.textWidth - 25, 295, 0);
            } 
            else
            {
                int k = 1 + currentNode;
                k += cursorY;
               // The right key is hidden when 1 + currentNode + cursorY equals 21.
               if(k != 21) 
                    currentMenu.paintFrame(mainGraphics, 4, 200, 295, 0);
            }
        }
    }
    
    private static int[] sizeTable = {
		136, 138, 148, 133, 89, 172,
		87, 161, 80, 200,
		76, 125, 72, 138,
		58, 134, 52, 129
	}; 
	

	public final void run()
	{
		pauseStart = timeLimit;
		bestLevel = loadSaveValue(difficulty2);
        
		try
		{

			setFullScreenMode(true);
			while (running)
			{
				frameTime = System.currentTimeMillis();
				if (System.currentTimeMillis() - lastFrameTime > 2000)
				{
					// Refreshed every 2 s so the backlight stays on during play.
					DeviceControl.setLights(0, 100);
					lastFrameTime = System.currentTimeMillis();
				}
				
				/* Store all of the pressed/held/released keys. */
				frameCounter = dragX;
				levelProgress = dragY;
				cursorIndex2 |= frameCounter;
				cursorIndex2 &= ~levelProgress;
				dragX = 0;
				dragY = 0;
				keyRepeat++;
				heldKeys = 0;
				heldKeys |= cursorIndex2;
				heldKeys |= frameCounter;
				if (isShown() && !creditsShown)
				{
					frameTime2 = System.currentTimeMillis();
					// Count down the timed mode; a gap of more than 2 s is not counted.
					if (screenState == 5 && screenState != 10 && canAnimate)
		            {
		            	if(pauseStart <= 0)
		                {
		                	screenState = 9999;
		                }
		            	// The expiry check runs before this frame's time is subtracted, so
		            	// screenState becomes 9999 one frame after pauseStart reaches zero. At 62
		            	// ms per frame, the 93000 ms limit lasts about 1500 frames.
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
						// Busy-waits until 62 ms have passed since frameTime, about 16 frames per
						// second. The wait is skipped while loading with activeSprite set.
						do
						{
		                    sleep(1);
		                    Math.abs((frameTime + 62) - System.currentTimeMillis());
						}
						while (System.currentTimeMillis() < frameTime + 62);
					}
					
					// Counts only frames that were actually painted.
					animTick++;
				}
				else
				{
					// While hidden or showing credits, dropTimer is not updated, so a pause longer
					// than 2 s is not taken off the timer.
					sleep(1);
				}
			}
			// GloftHAWX.instance is cleared last because the calls before it go through it.
			GameThread.active = false;
			Display.getDisplay(GloftHAWX.instance).setCurrent(null);
			GloftHAWX.instance.destroyApp(true);
			GloftHAWX.instance.notifyDestroyed();
			GloftHAWX.instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static boolean fading;
    private static Image groundImage;
    public static boolean capturing;

    private static Graphics snapshotGraphics;
    private static int[] snapshotPixels;
    private static int[] blurPixels;
    private static int bulletSpeed;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int borderSize;
    private static int cloudX;
    private static int cloudY;
}
