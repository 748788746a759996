/*
 * Drives the game one scene at a time on its own thread. run holds the canvas monitor and swaps in
 * the queued scene when it differs from the current one. It then stores the frame time in the
 * static frameDelta, flushes queued key input, requests a repaint and waits until paint has drawn
 * the scene and called notifyAll. stateFlags is a bit set changed by updateFlags. Only while it
 * equals runningFlag does the loop ask the scene isDone, and a false answer ends the loop and the
 * MIDlet.
 */
package fensaro.game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** 
 * game canvas and main loop
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	private KeyInput inputHandler;
    private GameScreen currentScene;
    private GameScreen nextScene;
    /**
     * Bit set built from the flag constants below; runningFlag alone is the normal play state.
     */
    private int stateFlags = 0;
    private final int pauseFlag = 16;
    private final int overlayFlag = 32;
    private final int modalFlag = 64;
    private final int runningFlag = 1;
    private final int activeFlag = 2;
    private final int stoppedFlag = 4;
    public static byte[] heapBlock;
    public static int frameDelta;
    public static long lastFrameTime;
    
    public GameCanvas()
    {
        GameUtil.canvas = this;
        initialize();
    }
    
    private void initialize()
    {
    	inputHandler = new KeyInput();
        stateFlags = runningFlag;
        Scene.screenWidth = getWidth();
        Scene.screenHeight = getHeight();
        GameUtil.resetClip( this );
    }

    protected void showNotify()
    {
        if ( currentScene != null )
        {
            currentScene.pause();
        }
    }

    protected void hideNotify()
    {
        if ( currentScene != null )
        {
            currentScene.resume();
        }
    }
    
    /**
     * resume true adds the modal or overlay bit, first turning any state without activeFlag into
     * activeFlag alone and showing the scene. resume false, only while active, removes that bit,
     * and once neither bit is left it returns to runningFlag and hides the scene. Example:
     * setActive(true) then pauseApp gives 2|32|64 = 98, and both added bits must be removed before
     * play resumes.
     */
    public void updateFlags( boolean resume, boolean modal )
    {
        if ( resume )
        {
            if ( (stateFlags & activeFlag) == 0 )
            {
                stateFlags = activeFlag;
                if ( currentScene != null )
                {
                    currentScene.setVisible( true );
                }
            }
            stateFlags |= modal ? modalFlag : overlayFlag;
        }
        else if ( (stateFlags & activeFlag) != 0 )
        {
            stateFlags &= modal ? ~modalFlag : ~overlayFlag;
            // + binds tighter than &, so this tests the modal and overlay bits together.
            if ( (stateFlags & modalFlag + overlayFlag) == 0 )
            {
                stateFlags = runningFlag;
                if ( currentScene != null )
                {
                    currentScene.setVisible( false );
                }
            }
        }
    }

    public void setActive( boolean active )
    {
        updateFlags( active, false );
    }
    
    protected void keyPressed( int keyCode )
    {
        int gameAction = 0;
        try
        {
            // getGameAction throws IllegalArgumentException for a key code it does not accept; the
            // press is still queued, with game action 0.
            gameAction = getGameAction( keyCode );
        }
        catch ( IllegalArgumentException invalidKeyCode )
        {
        }
        inputHandler.queuePress( keyCode, gameAction );
    }

    protected void keyReleased( int keyCode )
    {
        int gameAction = 0;
        try
        {
            // Same fallback to game action 0 as for a press.
            gameAction = getGameAction( keyCode );
        }
        catch ( IllegalArgumentException invalidKeyCode )
        {
        }
        inputHandler.queueRelease( keyCode, gameAction );
    }
    
    public void setNextScene( GameScreen scene )
    {
        // The switch happens on the loop thread at the top of its next iteration, not here.
        nextScene = scene;
    }

    public void run()
    {
        // The loop keeps the monitor except inside wait, which is what lets the synchronized paint
        // run and wake it.
        synchronized ( this )
        {
            while ( true )
            {
                try 
                {
                    // The outgoing scene gets start() and is dropped before System.gc, so its
                    // memory can go before the new scene's update runs; the new scene is then
                    // handed to the input handler.
                    if ( currentScene != nextScene && (stateFlags & pauseFlag) == 0 )
                    {
                        if ( currentScene != null )
                        {
                        	currentScene.start();
                            currentScene = null;
                        }
                        System.gc();
                        currentScene = nextScene;
                        currentScene.update();
                        inputHandler.setScreen( currentScene );
                    }
                    long lastTime = lastFrameTime;            
                    lastFrameTime = System.currentTimeMillis();
                    // Elapsed milliseconds since the previous frame, clamped at 0 so a clock that
                    // steps backwards never gives a negative delta.
                    frameDelta = Math.max( (int)(lastFrameTime - lastTime), 0 );
                    inputHandler.flush();
                    
                    boolean flag = true;
                    // In any other state, such as active with an overlay or modal bit, the scene
                    // is only repainted and never asked whether it is done.
                    if ( stateFlags == runningFlag )
                    {
                        flag = currentScene.isDone();
                    }
                    if ( flag )
                    {
                        repaint();
                    }
                    else
                    {
                        // Setting stoppedFlag before returning matters because the finally block
                        // still runs on return.
                        stateFlags = stoppedFlag;
                        GameUtil.getMidlet().notifyDestroyed();
                        return;
                    }
                }
                finally
                {
                    try
                    {
                        // Once the loop has ended there is no frame left to wait for.
                        if ( stateFlags != stoppedFlag )
                        {
                            wait(); // wait for the frame to be painted
                        }
                    }
                    catch ( InterruptedException e )
                    {
                    }
                }
            }
        }
    }
    
    synchronized protected void paint( Graphics g )
    {
        try
        {
            if ( currentScene != null )
            {
            	currentScene.render( g );
            }
        }
        finally
        {
            notifyAll(); // notify the main thread that rendering is finished
        }
    }    
   
    /** allocate the shared byte buffer */
    public static void allocateHeap( int bytes )
    {
        // Replaces the single shared buffer, dropping this class's reference to the previous one
        // before System.gc.
        heapBlock = new byte[ bytes ];
        System.gc();
    }

    public static byte[] getHeap( int bytes )
    {
        // Returns the buffer from the last allocateHeap call, or null before any, whatever size is
        // asked for.
        return heapBlock;
    }
}
