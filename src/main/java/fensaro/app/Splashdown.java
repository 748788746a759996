/*
 * Starts the game as a MIDlet. The first startApp builds the shared GameCanvas, queues the main
 * screen, shows the canvas and starts its loop thread, while pauseApp and later starts set and
 * clear the canvas's modal flag.
 */
package fensaro.app;

import fensaro.game.GameCanvas;
import fensaro.game.GameUtil;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Splashdown extends MIDlet
{
	public static GameCanvas gameCanvas;
	
	public Splashdown()
	{
		GameUtil.setMidlet( this );
	}
	
	protected void startApp()
	{		
        if ( gameCanvas == null )
		{
			gameCanvas = new GameCanvas();
	        gameCanvas.setNextScene( new MainScreen( true ) );			
			Display.getDisplay( this ).setCurrent( gameCanvas );
			new Thread( gameCanvas ).start();
		}
		else
		{
			// A later startApp, after pauseApp added the modal flag, removes it again.
			gameCanvas.updateFlags( false, true );
		}
	}

	protected void destroyApp( boolean unconditional )
	{
	}

	protected void pauseApp()
	{
		gameCanvas.updateFlags( true, true );
	}
}
